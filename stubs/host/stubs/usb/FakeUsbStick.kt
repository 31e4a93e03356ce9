package stubs.usb

import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * A stand-in for a USB stick, which these machines lack: a bulk-only mass storage device whose
 * LUNs are in-memory disks (null: no medium). It answers each CBW sent to its bulk out endpoint
 * with the SCSI data and a CSW on its bulk in endpoint. [ShadowFakeUsbDeviceConnection] routes a
 * connection's transfers here; [mbrDisk] builds a disk image with an MBR.
 */
class FakeUsbStick(name: String, private val luns: List<ByteArray?>,
                   interfaceClass: Int = UsbConstants.USB_CLASS_MASS_STORAGE) {

    val device: UsbDevice = usbDevice(name, interfaceClass)

    /** Data and CSW phases waiting to be read from the bulk in endpoint. */
    private val inPhases = ArrayDeque<ByteArray>()
    private var inOffset = 0
    private var sense = byteArrayOf(0, 0, 0)

    init {
        attached[name] = this
    }

    /** Class requests: GET MAX LUN only. */
    fun controlTransfer(requestType: Int, request: Int, buffer: ByteArray?, length: Int): Int {
        if (requestType != 0xA1 || request != 0xFE || buffer == null || length < 1) return -1
        buffer[0] = (luns.size - 1).toByte()
        return 1
    }

    fun bulkOut(buffer: ByteArray, offset: Int, length: Int): Int {
        val cbw = ByteBuffer.wrap(buffer, offset, length).slice().order(ByteOrder.LITTLE_ENDIAN)
        if (length != 31 || cbw.getInt(0) != 0x43425355) return -1
        val tag = cbw.getInt(4)
        val expected = cbw.getInt(8)
        val lun = cbw.get(13).toInt()
        val cb = ByteArray(cbw.get(14).toInt()).also { cbw.position(15); cbw.get(it) }
        val data = if (lun < luns.size) scsi(cb, luns[lun]) else fail(ILLEGAL_REQUEST, 0x25)
        val sent = data?.copyOf(minOf(data.size, expected)) ?: ByteArray(0)
        if (expected > 0) inPhases.addLast(sent)
        val csw = ByteBuffer.allocate(13).order(ByteOrder.LITTLE_ENDIAN)
        csw.putInt(0x53425355).putInt(tag).putInt(expected - sent.size).put((if (data == null) 1 else 0).toByte())
        inPhases.addLast(csw.array())
        return length
    }

    fun bulkIn(buffer: ByteArray, offset: Int, length: Int): Int {
        val phase = inPhases.firstOrNull() ?: return -1
        val count = minOf(length, phase.size - inOffset)
        System.arraycopy(phase, inOffset, buffer, offset, count)
        inOffset += count
        if (inOffset == phase.size) {
            inPhases.removeFirst()
            inOffset = 0
        }
        return count
    }

    /** Runs one SCSI command on [disk]; null when it fails, its sense then kept for REQUEST SENSE. */
    private fun scsi(cb: ByteArray, disk: ByteArray?): ByteArray? {
        val command = ByteBuffer.wrap(cb)
        when (cb[0].toInt()) {
            0x12 -> return ByteArray(36).also {
                it[1] = 0x80.toByte()  // removable
                it[4] = 31
                "FAKE    USB STICK       1.00".toByteArray().copyInto(it, 8)
            }
            0x03 -> return ByteArray(18).also {
                it[0] = 0x70
                it[2] = sense[0]
                it[7] = 10
                it[12] = sense[1]
                it[13] = sense[2]
                sense = byteArrayOf(0, 0, 0)
            }
        }
        if (disk == null) return fail(NOT_READY, 0x3A)
        val blocks = disk.size / BLOCK_SIZE
        return when (cb[0].toInt()) {
            0x00 -> ByteArray(0)
            0x25 -> ByteBuffer.allocate(8).putInt(blocks - 1).putInt(BLOCK_SIZE).array()
            0x28 -> {
                val lba = command.getInt(2)
                val count = command.getShort(7).toInt() and 0xFFFF
                if (lba < 0 || lba + count > blocks) fail(ILLEGAL_REQUEST, 0x21)
                else disk.copyOfRange(lba * BLOCK_SIZE, (lba + count) * BLOCK_SIZE)
            }
            else -> fail(ILLEGAL_REQUEST, 0x20)
        }
    }

    private fun fail(key: Int, asc: Int): ByteArray? {
        sense = byteArrayOf(key.toByte(), asc.toByte(), 0)
        return null
    }

    companion object {
        const val BLOCK_SIZE = 512
        private const val NOT_READY = 0x02
        private const val ILLEGAL_REQUEST = 0x05

        private val attached = HashMap<String, FakeUsbStick>()

        fun of(device: UsbDevice): FakeUsbStick = attached.getValue(device.deviceName)

        /** A disk of [blocks] blocks whose MBR lists one partition of each of [types], in equal parts after block 0. */
        fun mbrDisk(blocks: Int, vararg types: Int): ByteArray {
            val disk = ByteArray(blocks * BLOCK_SIZE)
            val mbr = ByteBuffer.wrap(disk).order(ByteOrder.LITTLE_ENDIAN)
            val size = (blocks - 1) / types.size
            types.forEachIndexed { i, type ->
                val entry = 446 + 16 * i
                disk[entry + 4] = type.toByte()
                mbr.putInt(entry + 8, 1 + i * size).putInt(entry + 12, size)
            }
            mbr.putShort(510, 0xAA55.toShort())
            return disk
        }

        private fun usbDevice(name: String, interfaceClass: Int): UsbDevice {
            val usbInterface = UsbInterface(0, 0, null, interfaceClass, 0x06, 0x50)
            usbInterface.setEndpoints(arrayOf(
                UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
                UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)))
            val configuration = UsbConfiguration(1, null, 0x80, 50)
            configuration.setInterfaces(arrayOf(usbInterface))
            return UsbDevice.Builder(name, 0x1234, 0x5678, 0, 0, 0, "Fake", "USB stick", "1.00",
                arrayOf(configuration), "1", false, false, false, false, false)
                .build(object : IUsbSerialReader.Stub() {
                    override fun getSerial(packageName: String?) = "1"
                })
        }
    }
}
