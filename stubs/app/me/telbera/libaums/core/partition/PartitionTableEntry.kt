package me.telbera.libaums.core.partition

/**
 * A small stand-in for libaums' PartitionTableEntry (libaums is served by no registry here):
 * one used slot of the MBR, its addresses in blocks.
 */
class PartitionTableEntry(
    val partitionType: Int,
    val logicalBlockAddress: Long,
    val totalNumberOfSectors: Long
)
