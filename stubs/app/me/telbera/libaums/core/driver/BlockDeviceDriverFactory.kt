package me.telbera.libaums.core.driver

import me.telbera.libaums.core.usb.UsbCommunication

/**
 * A small stand-in for libaums' BlockDeviceDriverFactory (libaums is served by no registry here):
 * every LUN is driven as a SCSI block device.
 */
object BlockDeviceDriverFactory {

    fun createBlockDevice(usbCommunication: UsbCommunication, lun: Byte): BlockDeviceDriver =
        BlockDeviceDriver(usbCommunication, lun)
}
