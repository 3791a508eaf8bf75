package dev.servereditor.engine

/**
 * The seam between the interpreter's menu statements and the GUI that renders them.
 * Menus are identified by a [session] id.
 */
interface MenuHost {
    /** Shows [menu] to [player] under [session]. */
    fun open(player: PlayerValue, session: Long, menu: ShownMenu): Boolean

    /** Redraws [menu]; reports whether it could be shown under [session]. */
    fun update(player: PlayerValue, session: Long, menu: ShownMenu): Boolean

    /** Ends [session] for [player], optionally telling them [notice]. */
    fun close(player: PlayerValue, session: Long, notice: String?)
}
