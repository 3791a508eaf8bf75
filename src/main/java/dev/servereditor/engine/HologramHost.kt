package dev.servereditor.engine

import java.util.UUID

/** The seam between leaderboards and the cards that show them in the world. */
interface HologramHost {
    /** Paints or creates the card; false if it could not be placed. */
    fun place(spec: HologramSpec, text: String): Boolean

    /** Repaints the card. */
    fun update(spec: HologramSpec, text: String)

    /** Erases the card with this [HologramSpec.key]. */
    fun remove(key: String)

    /** The last known name of a player. */
    fun nameOf(owner: UUID): String?

    /** Re-keys the cards of a renamed script. */
    fun renameScript(from: String, to: String) {}
}
