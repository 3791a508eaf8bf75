package dev.servereditor.graph

/** Where a named region comes from: the plug-in's own regions or WorldGuard's. */
object RegionSource {
    val ALL: Set<String> = setOf("server-editor", "worldguard")
}
