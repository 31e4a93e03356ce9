package me.telbera.libaums.core.partition

import me.telbera.libaums.core.driver.BlockDeviceDriver

/**
 * A small stand-in for libaums' Partition (libaums is served by no registry here): a volume of
 * the MBR on its block device, without a file system.
 */
class Partition private constructor(
    val entry: PartitionTableEntry,
    val blockDevice: BlockDeviceDriver
) {
    companion object {
        /** Extended partitions (types 0x05, 0x0F, 0x85) only hold other partitions. */
        private val CONTAINER_TYPES = setOf(0x05, 0x0F, 0x85)

        /** Returns null for an entry that is no volume. */
        @JvmStatic
        fun createPartition(entry: PartitionTableEntry, blockDevice: BlockDeviceDriver): Partition? =
            if (entry.partitionType in CONTAINER_TYPES) null else Partition(entry, blockDevice)
    }
}
