package me.telbera.libaums.core.driver

import me.telbera.libaums.core.driver.scsi.commands.sense.MediaNotInserted
import me.telbera.libaums.core.usb.UsbCommunication
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * A small stand-in for libaums' BlockDeviceDriver (libaums is served by no registry here):
 * one LUN of a SCSI device spoken to over USB bulk-only transport (a CBW out, the data in,
 * a CSW in).
 */
class BlockDeviceDriver internal constructor(
    private val usbCommunication: UsbCommunication,
    private val lun: Byte
) {
    private var tag = 0

    var blockSize = 0
        private set
    var blocks = 0L
        private set

    /**
     * INQUIRY, TEST UNIT READY and READ CAPACITY(10). Throws [MediaNotInserted] when the LUN has
     * no medium, [IOException] on any other failure.
     */
    fun init() {
        val inquiry = ByteArray(36)
        command(byteArrayOf(INQUIRY, 0, 0, 0, inquiry.size.toByte(), 0), inquiry)
        // Only direct-access block devices (peripheral qualifier and device type 0) are supported.
        if (inquiry[0].toInt() != 0) {
            throw IOException("Unsupported peripheral device type ${inquiry[0]}")
        }
        command(ByteArray(6), null)  // TEST UNIT READY
        val capacity = ByteArray(8)
        command(byteArrayOf(READ_CAPACITY_10, 0, 0, 0, 0, 0, 0, 0, 0, 0), capacity)
        val response = ByteBuffer.wrap(capacity)
        blocks = (response.getInt(0).toLong() and 0xFFFFFFFFL) + 1
        blockSize = response.getInt(4)
    }

    /** Reads whole blocks from [blockAddress] on into [buffer], whose size is a multiple of [blockSize]. */
    fun read(blockAddress: Long, buffer: ByteArray) {
        val count = buffer.size / blockSize
        val cb = ByteBuffer.allocate(10)
        cb.put(READ_10).put(0).putInt(blockAddress.toInt()).put(0).putShort(count.toShort())
        command(cb.array(), buffer)
    }

    /** Runs [cb]; when it fails, REQUEST SENSE tells why, and a UNIT ATTENTION is retried once. */
    private fun command(cb: ByteArray, data: ByteArray?, retry: Boolean = true) {
        if (transfer(cb, data)) return
        val sense = ByteArray(18)
        if (!transfer(byteArrayOf(REQUEST_SENSE, 0, 0, 0, sense.size.toByte(), 0), sense)) {
            throw IOException("REQUEST SENSE failed")
        }
        val key = sense[2].toInt() and 0x0F
        val asc = sense[12].toInt() and 0xFF
        when {
            key == SENSE_NOT_READY && asc == ASC_MEDIUM_NOT_PRESENT -> throw MediaNotInserted()
            key == SENSE_UNIT_ATTENTION && retry -> command(cb, data, false)
            else -> throw IOException("SCSI command %02X failed: sense key %X, ASC %02X, ASCQ %02X"
                .format(cb[0], key, asc, sense[13]))
        }
    }

    /** One bulk-only transport exchange; true when the CSW reports success. */
    private fun transfer(cb: ByteArray, data: ByteArray?): Boolean {
        val length = data?.size ?: 0
        val cbw = ByteBuffer.allocate(CBW_SIZE).order(ByteOrder.LITTLE_ENDIAN)
        cbw.putInt(CBW_SIGNATURE).putInt(++tag).putInt(length)
            .put(if (length > 0) DIRECTION_IN else 0.toByte()).put(lun).put(cb.size.toByte()).put(cb)
        usbCommunication.bulkOutTransfer(cbw.array(), CBW_SIZE)
        if (data != null) usbCommunication.bulkInTransfer(data, length)

        val csw = ByteArray(CSW_SIZE)
        if (usbCommunication.bulkInTransfer(csw, CSW_SIZE) != CSW_SIZE) throw IOException("Short CSW")
        val status = ByteBuffer.wrap(csw).order(ByteOrder.LITTLE_ENDIAN)
        if (status.getInt(0) != CSW_SIGNATURE || status.getInt(4) != tag) throw IOException("Invalid CSW")
        return when (csw[12].toInt()) {
            0 -> true
            1 -> false
            else -> throw IOException("Phase error")
        }
    }

    private companion object {
        const val CBW_SIGNATURE = 0x43425355
        const val CSW_SIGNATURE = 0x53425355
        const val CBW_SIZE = 31
        const val CSW_SIZE = 13
        const val DIRECTION_IN = 0x80.toByte()

        const val INQUIRY: Byte = 0x12
        const val REQUEST_SENSE: Byte = 0x03
        const val READ_CAPACITY_10: Byte = 0x25
        const val READ_10: Byte = 0x28

        const val SENSE_NOT_READY = 0x02
        const val SENSE_UNIT_ATTENTION = 0x06
        const val ASC_MEDIUM_NOT_PRESENT = 0x3A
    }
}
