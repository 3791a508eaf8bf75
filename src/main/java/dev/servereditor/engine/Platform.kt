package dev.servereditor.engine

import kotlin.collections.emptyList

/**
 * The environment side of the player-facing I/O: the part the platform module must provide.
 *
 * The engine talks to the platform only in these terms and data types. The implementation receives
 * the opaque [PlayerValue.uuid] and resolves the actual player from it itself.
 */
interface Platform {

    /**
     * Sends [miniMessage] to the chat of [player]. The MiniMessage string is passed as-is (the platform
     * is responsible for deserializing it). Returns `false` if the addressee is unknown.
     */
    fun sendMessage(player: PlayerValue, miniMessage: String): Boolean

    /** Shows [miniMessage] in the action bar of [player]. Returns `false` if the addressee is unknown. */
    fun sendActionBar(player: PlayerValue, miniMessage: String): Boolean

    /** Broadcasts [miniMessage] to all players. Does nothing by default. */
    fun broadcast(miniMessage: String) {}

    /**
     * Writes one error to the server console. Gets only the given [ErrorRecord] - the platform builds
     * the line itself.
     */
    fun consoleError(record: ErrorRecord, repeats: Int)

    /** Technical message to the log. Not from the graph. */
    fun log(message: String)

    /** Technical runtime trace message for the debug log. */
    fun debug(message: String)

    /**
     * Shows a player a title (title/subtitle + display time). [title]/[subtitle] - MiniMessage strings;
     * subtitle can be empty. Returns `false` if the addressee is unknown.
     */
    fun showTitle(
        player: PlayerValue,
        title: String,
        subtitle: String,
        fadeInTicks: Int,
        stayTicks: Int,
        fadeOutTicks: Int,
    ): Boolean = false

    /**
     * Plays the [sound] at the player's position. Returns `false` if the addressee is unknown or the
     * sound could not be played.
     */
    fun playSound(player: PlayerValue, sound: String, volume: Double, pitch: Double): Boolean = false

    /**
     * Restores health to the maximum and/or fills hunger depending on the flags. Returns
     * `false` if the addressee is unknown.
     */
    fun healFeed(player: PlayerValue, heal: Boolean, feed: Boolean): Boolean = false

    /**
     * Host that renders holograms near the player. Default - a blank
     * implementation (draws nothing).
     */
    val holograms: HologramHost
        get() = NoHolograms

    /** Players currently on the server - a snapshot at the moment of the query. */
    fun onlinePlayers(): List<OnlinePlayer> = emptyList()

    /**
     * Position of an actor's body part. Returns `null` if the actor is unknown, is not present
     * in the world, or the platform cannot resolve the requested part.
     */
    fun locationOf(target: RtValue, part: BodyPart): LocationValue? = null

    /**
     * Moves an actor. [to] - place of arrival. [keepFacing] - keep the head orientation (if `false`,
     * the facing is taken from [to]). Returns `false` if the target is not in the
     * world or the teleport did not happen.
     */
    fun teleport(target: RtValue, to: LocationValue, keepFacing: Boolean): Boolean = false

    /**
     * Block type at [at]. Throws [WorldException] if
     * the world is not available.
     */
    fun blockTypeAt(at: LocationValue): String = throw WorldException(
        "this platform has no world",
    )

    /**
     * Puts a block of the given [type] at [at]; [ifOccupied] decides what happens when the place
     * is already taken. Throws [WorldException] if the world is not available.
     */
    fun setBlock(at: LocationValue, type: String, ifOccupied: IfOccupied): Boolean =
        throw WorldException(
            "this platform has no world",
        )

    /** What [player] is looking at within [maxDistance]; `null` if nothing or unsupported. */
    fun lookTarget(
        player: PlayerValue,
        maxDistance: Double,
        fluids: Boolean,
    ): LookTarget? = null

    /**
     * Host that renders chest menus. Default
     * - a blank implementation.
     */
    val menus: MenuHost
        get() = NoMenus

    /**
     * Counts items of [material] with [tag] in the inventory of [player].
     * A snapshot at the moment of the request; `null` if unsupported.
     */
    fun countItems(player: PlayerValue, material: String, tag: String): Int? = null

    /**
     * Takes [amount] items of [material] with [tag] from [player]; `null` if unsupported.
     */
    fun takeItems(player: PlayerValue, material: String, tag: String, amount: Int): Boolean? =
        null

    /**
     * Gives [items] to [player]. One stack - one [GiveStack].
     *
     * Returns `false` if the addressee is unknown.
     */
    fun giveItems(player: PlayerValue, items: List<GiveStack>): Boolean = false

    /** Interface to WorldGuard. `null` if not available. */
    val worldGuard: WorldGuardHost?
        get() = null

    /** Interface to the economy. `null` if not available. */
    val economy: EconomyHost?
        get() = null

    /** Interface to PlaceholderAPI. `null` if not available. */
    val placeholders: PlaceholderHost?
        get() = null

    /**
     * Sends each player the text produced by [render]. By default [render] is called once
     * with `null` and the result is passed to [broadcast].
     */
    fun broadcastEach(render: (PlayerValue?) -> String) =
        broadcast(render(null))

    /** Runs [command] on behalf of [player]. Returns `false` if not supported. */
    fun runCommandAs(player: PlayerValue, command: String): Boolean = false
}
