package me.telbera.libaums.core

import android.content.Context
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.util.Log
import me.telbera.libaums.core.driver.BlockDeviceDriver
import me.telbera.libaums.core.driver.BlockDeviceDriverFactory
import me.telbera.libaums.core.driver.scsi.commands.sense.MediaNotInserted
import me.telbera.libaums.core.partition.Partition
import me.telbera.libaums.core.partition.PartitionTable
import me.telbera.libaums.core.partition.PartitionTableFactory
import me.telbera.libaums.core.usb.UsbCommunication
import me.telbera.libaums.core.usb.UsbCommunicationFactory

/**
 * This class represents a usb mass storage device.
 * Use [UsbMassStorageDevice.getMassStorageDevices] or [getMassStorageDevices] to get a list
 * of available devices.
 * Do not forget to [init] the device before using it!
 *
 * @property usbManager The [UsbManager] instance.
 * @property usbDevice The underlying [UsbDevice].
 * @property usbInterface The mass storage [UsbInterface].
 * @property inEndpoint The [UsbEndpoint] for reading.
 * @property outEndpoint The [UsbEndpoint] for writing.
 * @property partitions The mapped list of [Partition]s.
 */
@Suppress("unused")
class UsbMassStorageDevice private constructor(
    private val usbManager: UsbManager,
    val usbDevice: UsbDevice,
    private val usbInterface: UsbInterface,
    private val inEndpoint: UsbEndpoint,
    private val outEndpoint: UsbEndpoint
) {
    private lateinit var usbCommunication: UsbCommunication
    private var inited = false

    /**
     * Unset until init() succeeds; reading it earlier throws.
     */
    lateinit var partitions: List<Partition>

    /**
     * Initializes the device. This device must have permission to access.
     * Throws [IllegalStateException] otherwise!
     */
    fun init() {
        // Permission is checked before any USB communication is opened.
        if (!usbManager.hasPermission(usbDevice)) {
            throw IllegalStateException("Missing permission to access usb device: $usbDevice")
        }
        setupDevice()
        inited = true
    }

    private fun setupDevice() {
        usbCommunication = UsbCommunicationFactory.createUsbCommunication(usbManager, usbDevice,
                usbInterface, outEndpoint, inEndpoint)

        val buffer = ByteArray(1)

        // Get Max LUN class request
        usbCommunication.controlTransfer(
                UsbConstants.USB_DIR_IN or UsbConstants.USB_TYPE_CLASS or 0x01, 0xFE,
                0, usbInterface.id, buffer, buffer.size)

        Log.i(TAG, "MAX LUN ${buffer[0]}")

        // The range is inclusive: one driver per LUN, 0 through the reported maximum.
        val blockDevices = (0..buffer[0]).map {
            BlockDeviceDriverFactory.createBlockDevice(usbCommunication, it.toByte())
        }

        // LUNs reporting no media are skipped. Any other init failure closes the communication
        // and propagates out of init(), and inited stays false.
        partitions = blockDevices.mapNotNull { blockDevice ->
            try {
                blockDevice.init()
            } catch(e: MediaNotInserted) {
                return@mapNotNull null
            } catch(e: Exception) {
                usbCommunication.close()
                throw e
            }
            // Entries that createPartition maps to null are dropped. The per-LUN lists are
            // flattened into one list.
            initPartitions(PartitionTableFactory.createPartitionTable(blockDevice), blockDevice)
        }.flatten()
    }

    private fun initPartitions(partitionTable: PartitionTable,
        blockDevice: BlockDeviceDriver): List<Partition> = partitionTable.partitionTableEntries.mapNotNull { Partition.createPartition(it, blockDevice) }

    /**
     * Causes the underlying [UsbCommunication] to close its resources.
     * Use [init] to start using the mass storage device again.
     */
    fun close() {
        // Requires a prior init(); otherwise usbCommunication is uninitialised and this throws.
        usbCommunication.close()
        inited = false
    }

    companion object {
        /**
         * Under the USB mass storage class, subclass 0x06 is the SCSI transparent command set and
         * protocol 0x50 is Bulk-Only Transport.
         */
        private const val INTERFACE_SUBCLASS = 0x06
        private const val INTERFACE_PROTOCOL = 0x50

        private const val TAG = "UsbMassStorageDevice"

        /**
         * Gets a list of [UsbMassStorageDevice] of a [UsbDevice].
         *
         * @param context The current context to access an [UsbManager].
         * @return The possible empty list of mass storage devices which are connected to an [UsbDevice].
         */
        @JvmStatic
        fun UsbDevice.getMassStorageDevices(context: Context): List<UsbMassStorageDevice> {
            val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager

            val usbMassStorageDevices = mutableListOf<UsbMassStorageDevice?>()

            (0..interfaceCount-1).asSequence()
                    .map { getInterface(it) }
                    .filter { it.interfaceClass == UsbConstants.USB_CLASS_MASS_STORAGE
                            && it.interfaceSubclass == INTERFACE_SUBCLASS
                            && it.interfaceProtocol == INTERFACE_PROTOCOL }
                    .forEach { usbInterface ->
                        Log.i(TAG, "Found usb interface: $usbInterface")

                        // A mismatch is only logged; endpoints are still chosen by type and
                        // direction below.
                        if (usbInterface.endpointCount != 2) {
                            Log.w(TAG, "Interface endpoint count != 2")
                        }

                        var inEndpoint: UsbEndpoint? = null
                        var outEndpoint: UsbEndpoint? = null

                        for (i in 0..usbInterface.endpointCount-1) {
                            val endpoint = usbInterface.getEndpoint(i)
                            Log.i(TAG, "Found usb endpoint: $endpoint")
                            // Non-bulk endpoints are ignored. If several bulk endpoints share a
                            // direction, the last one wins.
                            if (endpoint.type == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                                if (endpoint.direction == UsbConstants.USB_DIR_OUT) {
                                    outEndpoint = endpoint
                                } else {
                                    inEndpoint = endpoint
                                }
                            }
                        }

                        var device: UsbMassStorageDevice? = null
                        if (inEndpoint != null && outEndpoint != null) {
                            device = UsbMassStorageDevice(usbManager, this, usbInterface,
                                    inEndpoint, outEndpoint)
                        } else {
                            Log.e(TAG, "Not all needed endpoints found. In: ${inEndpoint != null}, Out: ${outEndpoint != null}")
                        }
                        // A null entry marks an interface missing an endpoint; these are removed
                        // when the list is returned.
                        usbMassStorageDevices.add(device)
                    }

            return usbMassStorageDevices.filterNotNull()
        }

        /**
         * Gets a list of available [UsbMassStorageDevice]s.
         *
         * @param context The current context.
         * @return A array of available mass storage devices, this array may be empty if no device was
         * found.
         */
        @JvmStatic
        fun getMassStorageDevices(context: Context): Array<UsbMassStorageDevice> {
            val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager

            val usbMassStorageDevices = mutableListOf<UsbMassStorageDevice>()

            usbManager.deviceList
                    .asSequence()
                    .forEach { entry ->
                        Log.i(TAG, "found usb device: $entry")
                        // A device with several matching interfaces contributes one entry per
                        // interface.
                        usbMassStorageDevices.addAll(entry.value.getMassStorageDevices(context))
                    }

            return usbMassStorageDevices.toTypedArray()
        }
    }
}
