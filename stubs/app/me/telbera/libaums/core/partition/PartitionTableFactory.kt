package me.telbera.libaums.core.partition

import me.telbera.libaums.core.driver.BlockDeviceDriver
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * A small stand-in for libaums' PartitionTableFactory (libaums is served by no registry here):
 * reads the MBR partition table of block 0.
 */
object PartitionTableFactory {

    fun createPartitionTable(blockDevice: BlockDeviceDriver): PartitionTable {
        val block = ByteArray(blockDevice.blockSize)
        blockDevice.read(0, block)
        val mbr = ByteBuffer.wrap(block).order(ByteOrder.LITTLE_ENDIAN)
        if (block.size < 512 || mbr.getShort(510) != 0xAA55.toShort()) {
            throw IOException("No MBR partition table in block 0")
        }
        // Four 16-byte slots from offset 446; type 0 marks an unused slot.
        val entries = (0 until 4).mapNotNull { slot ->
            val offset = 446 + 16 * slot
            val type = block[offset + 4].toInt() and 0xFF
            if (type == 0) null
            else PartitionTableEntry(type, mbr.getInt(offset + 8).toLong() and 0xFFFFFFFFL,
                mbr.getInt(offset + 12).toLong() and 0xFFFFFFFFL)
        }
        return PartitionTable(entries)
    }
}
