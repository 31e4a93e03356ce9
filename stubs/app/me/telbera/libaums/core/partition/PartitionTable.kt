package me.telbera.libaums.core.partition

/**
 * A small stand-in for libaums' PartitionTable (libaums is served by no registry here).
 */
class PartitionTable(val partitionTableEntries: List<PartitionTableEntry>)
