package dev.servereditor.paper

/**
 * The colours chat lines are written in.
 */
object Palette {

    const val ACCENT = 10540287

    const val GOOD = 8776334

    const val BAD = 16758960

    const val WARN = 16765286

    const val MAIN = 16777215

    const val MUTED = 13948116

    const val FAINT = 12766166

    /** Every palette colour. */
    val ALL: List<Int> = listOf(10540287, 8776334, 16758960, 16765286, 16777215, 13948116, 12766166)

    /** Text that may keep naming the plugin: its directory under plugins. */
    val KEEPS_NAME: List<String> = listOf("plugins/server-editor")
}
