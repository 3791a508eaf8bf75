package dev.servereditor.protocol

/** Puts region lists in one order, so that an unchanged list compares equal. */
object RegionSources {
    fun normalize(list: List<RegionInfo>): List<RegionInfo> =
        list.distinct().sortedWith(compareBy({ it.source }, { it.world }, { it.name }))
}
