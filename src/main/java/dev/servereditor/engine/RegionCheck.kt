package dev.servereditor.engine

/** Whether a region of that name exists. */
fun interface RegionCheck {
    fun exists(name: String): Boolean
}
