package me.telbera.libaums.core.usb

import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import java.io.IOException

/**
 * A small stand-in for libaums' UsbCommunication (libaums is served by no registry here):
 * the claimed mass storage interface of an opened device and its two bulk endpoints.
 */
class UsbCommunication internal constructor(
    private val connection: UsbDeviceConnection,
    private val usbInterface: UsbInterface,
    private val outEndpoint: UsbEndpoint,
    private val inEndpoint: UsbEndpoint
) {

    fun controlTransfer(requestType: Int, request: Int, value: Int, index: Int,
                        buffer: ByteArray, length: Int): Int =
        connection.controlTransfer(requestType, request, value, index, buffer, length, TRANSFER_TIMEOUT)

    /** Sends the first [length] bytes of [buffer] to the bulk out endpoint. */
    fun bulkOutTransfer(buffer: ByteArray, length: Int) {
        var sent = 0
        while (sent < length) {
            val count = connection.bulkTransfer(outEndpoint, buffer, sent, length - sent, TRANSFER_TIMEOUT)
            if (count <= 0) throw IOException("Bulk out transfer failed: $count")
            sent += count
        }
    }

    /**
     * Reads up to [length] bytes from the bulk in endpoint into [buffer]; a short packet ends
     * the transfer early. Returns the number of bytes read.
     */
    fun bulkInTransfer(buffer: ByteArray, length: Int): Int {
        var received = 0
        while (received < length) {
            val wanted = length - received
            val count = connection.bulkTransfer(inEndpoint, buffer, received, wanted, TRANSFER_TIMEOUT)
            if (count < 0) throw IOException("Bulk in transfer failed: $count")
            received += count
            if (count < wanted) break
        }
        return received
    }

    fun close() {
        connection.releaseInterface(usbInterface)
        connection.close()
    }

    private companion object {
        const val TRANSFER_TIMEOUT = 5000
    }
}
