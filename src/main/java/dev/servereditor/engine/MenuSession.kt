package dev.servereditor.engine

import dev.servereditor.graph.Menu

/**
 * A menu currently open for a player: the viewer, the script and menu it
 * renders, the world it was opened in, and the last image it sent.
 */
class MenuSession internal constructor(
    val id: Long,
    val player: PlayerValue,
    val script: LoadedScript,
    val menu: Menu,
    val world: String?,
    shown: ShownMenu,
) {
    /**
     * The last [ShownMenu] this session reported. Internal so only this
     * module advances it.
     */
    var shown: ShownMenu = shown
        /**
         * Readable anywhere, but only code in this module can replace the shown image.
         */
        internal set
}
