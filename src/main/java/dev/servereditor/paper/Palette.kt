package dev.servereditor.paper

/**
 * The colours chat lines are written in.
 */
object Palette {

    /**
     * Each value is a 24-bit 0xRRGGBB colour. Add any new colour to ALL as well.
     */
    const val ACCENT = 0xA0D4FF

    const val GOOD = 0x85EA8E

    const val BAD = 0xFFB8B0

    const val WARN = 0xFFD166

    const val MAIN = 0xFFFFFF

    const val MUTED = 0xD4D4D4

    const val FAINT = 0xC2CBD6

    /** Every palette colour. */
    val ALL: List<Int> = listOf(ACCENT, GOOD, BAD, WARN, MAIN, MUTED, FAINT)

    /** Text that may keep naming the plugin: its directory under plugins. */
    val KEEPS_NAME: List<String> = listOf("plugins/server-editor")
}
