package me.telbera.libaums.core.usb

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import java.io.IOException

/**
 * A small stand-in for libaums' UsbCommunicationFactory (libaums is served by no registry here):
 * opens the device and claims its mass storage interface.
 */
object UsbCommunicationFactory {

    fun createUsbCommunication(usbManager: UsbManager, usbDevice: UsbDevice, usbInterface: UsbInterface,
                               outEndpoint: UsbEndpoint, inEndpoint: UsbEndpoint): UsbCommunication {
        val connection = usbManager.openDevice(usbDevice) ?: throw IOException("Could not open $usbDevice")
        if (!connection.claimInterface(usbInterface, true)) {
            connection.close()
            throw IOException("Could not claim interface ${usbInterface.id}")
        }
        return UsbCommunication(connection, usbInterface, outEndpoint, inEndpoint)
    }
}
