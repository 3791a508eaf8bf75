package dev.servereditor.paper

import dev.servereditor.engine.BodyPart
import dev.servereditor.engine.EconomyHost
import dev.servereditor.engine.EntityValue
import dev.servereditor.engine.ErrorRecord
import dev.servereditor.engine.GiveStack
import dev.servereditor.engine.HologramHost
import dev.servereditor.engine.IfOccupied
import dev.servereditor.engine.LocationValue
import dev.servereditor.engine.LookTarget
import dev.servereditor.engine.MenuHost
import dev.servereditor.engine.NoMenus
import dev.servereditor.engine.OnlinePlayer
import dev.servereditor.engine.PlaceholderHost
import dev.servereditor.engine.Platform
import dev.servereditor.engine.PlayerValue
import dev.servereditor.engine.RtValue
import dev.servereditor.engine.WorldException
import dev.servereditor.engine.WorldGuardHost
import dev.servereditor.paper.integrations.PaperIntegrations
import net.kyori.adventure.text.Component
import net.kyori.adventure.text.minimessage.MiniMessage
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer
import net.kyori.adventure.title.Title
import net.kyori.adventure.util.Ticks
import org.bukkit.Bukkit
import org.bukkit.Location
import org.bukkit.Material
import org.bukkit.attribute.Attribute
import org.bukkit.entity.Entity
import org.bukkit.inventory.Inventory
import org.bukkit.inventory.ItemStack
import org.bukkit.plugin.java.JavaPlugin
import java.util.UUID

/**
 * [Platform] backed by a live Paper server.
 *
 * Under the test seam the side effects are CAPTURED per player instead of touching the server: [captured]
 * for plain messages, [capturedActionBars] for action bars, [capturedCommands] for commands, and so on,
 * so a test can assert on them directly.
 */
class PaperPlatform(
    private val plugin: JavaPlugin,
    override val holograms: HologramHost,
    override val menus: MenuHost = NoMenus,
) : Platform {
    /** Test seam: plain message text per player, in arrival order; a player with an entry here is not messaged on the server. */
    val captured = HashMap<UUID, MutableList<String>>()

    /** Test seam: action-bar text sent per player, independent from chat so each can be asserted on. */
    val capturedActionBars = HashMap<UUID, MutableList<String>>()

    /** Test seam: items given per player, keyed by uuid like the text seams. */
    val capturedItems = HashMap<UUID, MutableList<ItemStack>>()

    /** Test seam: explosions as their position and whether they set fire. */
    var explosions: MutableList<Pair<LocationValue, Boolean>>? = null

    /** Test seam: the power each explosion went off with, positionally matching [explosions]. */
    var explosionPowers: MutableList<Float>? = null

    /** Test seam: the formatted messages per player, alongside the plain text in [captured]. */
    val capturedComponents = HashMap<UUID, MutableList<Component>>()

    /** Test seam: the formatted action-bar texts per player, arrival order preserved. */
    val capturedActionBarComponents = HashMap<UUID, MutableList<Component>>()

    /** Test seam: commands run as captured players, as (player, command). */
    val capturedCommands: MutableList<Pair<UUID, String>> = ArrayList()

    /** Test seam: global chat lines in arrival order; capturing here stops the real broadcast. */
    var capturedBroadcasts: MutableList<String>? = null

    /** Test seam: titles per player as "title | subtitle | fadeIn, stay, fadeOut" text, arrival order preserved. */
    val capturedTitles = HashMap<UUID, MutableList<String>>()

    /** Test seam: sound requests per player as "sound volume pitch" text, arrival order preserved. */
    val capturedSounds = HashMap<UUID, MutableList<String>>()

    /** Test seam: heal/feed requests per player as "heal feed" text, arrival order preserved. */
    val capturedHeals = HashMap<UUID, MutableList<String>>()

    /** Optional external-plugin bindings. */
    var integrations: PaperIntegrations? = null

    /** Test seam: a fake economy used instead of the integration's one. */
    var testEconomy: EconomyHost? = null

    /** Test seam: a fake placeholder host used instead of the integration's one. */
    var testPlaceholders: PlaceholderHost? = null

    /** Test seam: pretend players by uuid so position tests need no online server players. */
    val fakePlayers = HashMap<UUID, LocationValue>()

    /** Test seam: a fake eye position per player for [lookTarget]. */
    val fakeEyes = HashMap<UUID, Location>()

    /** Test seam: teleport requests for pretend players, in order -- target, destination, keepFacing. */
    val fakeTeleports: MutableList<Triple<UUID, LocationValue, Boolean>> = ArrayList()

    /** Test seam: supply an inventory per user, so inventory tests touch no server. */
    val testInventories = HashMap<UUID, Inventory>()

    /** Test seam: supply feet per user for the overflow drop when no player entity exists. */
    val testFeet = HashMap<UUID, Location>()

    /** Test seam: experience grants per player that is not online, summed. */
    val capturedExperience = HashMap<UUID, Int>()

    /** Test seam: console error lines as plain text, in arrival order. */
    var consoleErrors: MutableList<String>? = null

    /** The debug logging switch; volatile since it may be read and written from different threads. */
    @Volatile var debugMode: Boolean = false

    /** Test seam: debug lines in arrival order. */
    var capturedDebug: MutableList<String>? = null

    override fun runCommandAs(player: PlayerValue, command: String): Boolean {
        // Command capture is keyed on the message seam [captured], not on [capturedCommands], so
        // registering a player for messages also stops their commands.
        if (captured.containsKey(player.uuid)) {
            capturedCommands.add(player.uuid to command)
            return true
        }
        val p = Bukkit.getPlayer(player.uuid) ?: return false
        // Runs on the main thread, as the player's own chat command
        Bukkit.getScheduler().runTask(plugin, Runnable { if (p.isOnline) p.chat("/$command") })
        return true
    }

    override fun sendMessage(player: PlayerValue, miniMessage: String): Boolean {
        val message = MiniMessage.miniMessage().deserialize(miniMessage)
        // Capture happens only when the player already has an entry; the component list is created
        // on first use.
        captured[player.uuid]?.let {
            capturedComponents.getOrPut(player.uuid) { mutableListOf() }.add(message)
            it.add(PlainTextComponentSerializer.plainText().serialize(message))
            return true
        }
        val p = Bukkit.getPlayer(player.uuid) ?: return false
        p.sendMessage(message)
        return true
    }

    override fun sendActionBar(player: PlayerValue, miniMessage: String): Boolean {
        val message = MiniMessage.miniMessage().deserialize(miniMessage)
        capturedActionBars[player.uuid]?.let {
            capturedActionBarComponents.getOrPut(player.uuid) { mutableListOf() }.add(message)
            it.add(PlainTextComponentSerializer.plainText().serialize(message))
            return true
        }
        val p = Bukkit.getPlayer(player.uuid) ?: return false
        p.sendActionBar(message)
        return true
    }

    override fun broadcast(miniMessage: String) {
        val message = MiniMessage.miniMessage().deserialize(miniMessage)
        // A non-null list replaces the real broadcast entirely.
        capturedBroadcasts?.let {
            it.add(PlainTextComponentSerializer.plainText().serialize(message))
            return
        }
        Bukkit.broadcast(message)
    }

    override val worldGuard: WorldGuardHost? get() = integrations?.worldGuardHost
    /**
     * Test hosts take priority over the integration's hosts.
     */
    override val economy: EconomyHost? get() = testEconomy ?: integrations?.economyHost
    override val placeholders: PlaceholderHost? get() = testPlaceholders ?: integrations?.placeholderHost

    override fun broadcastEach(render: (PlayerValue?) -> String) {
        val mm = MiniMessage.miniMessage()
        // Capture still walks the real online roster. Player lines get a "name: " prefix, and the
        // console rendering is added last without one.
        capturedBroadcasts?.let { out ->
            for (p in Bukkit.getOnlinePlayers())
                out.add("${p.name}: " + PlainTextComponentSerializer.plainText()
                    .serialize(mm.deserialize(render(playerValue(p)))))
            out.add(PlainTextComponentSerializer.plainText()
                .serialize(mm.deserialize(render(null))))
            return
        }
        // Rendered per player against the online roster; the console gets the rendering for no player.
        for (p in Bukkit.getOnlinePlayers()) p.sendMessage(mm.deserialize(render(playerValue(p))))
        Bukkit.getConsoleSender().sendMessage(mm.deserialize(render(null)))
    }

    override fun showTitle(player: PlayerValue, title: String, subtitle: String, fadeInTicks: Int, stayTicks: Int, fadeOutTicks: Int): Boolean {
        val mm = MiniMessage.miniMessage()
        // Plain text is what the capture compares, mirroring sendMessage.
        val plain = PlainTextComponentSerializer.plainText()
        val t = mm.deserialize(title)
        val sub = mm.deserialize(subtitle)
        capturedTitles[player.uuid]?.let {
            it.add("${plain.serialize(t)} | ${plain.serialize(sub)} | $fadeInTicks, $stayTicks, $fadeOutTicks")
            return true
        }
        val p = Bukkit.getPlayer(player.uuid) ?: return false
        // Ticks.duration converts game ticks at 50 ms each, so 20 ticks is one second.
        val times = Title.Times.times(
            Ticks.duration(fadeInTicks.toLong()),
            Ticks.duration(stayTicks.toLong()),
            Ticks.duration(fadeOutTicks.toLong()),
        )
        p.showTitle(Title.title(t, sub, times))
        return true
    }

    override fun playSound(player: PlayerValue, sound: String, volume: Double, pitch: Double): Boolean {
        capturedSounds[player.uuid]?.let {
            it.add("$sound $volume $pitch")
            return true
        }
        val p = Bukkit.getPlayer(player.uuid) ?: return false
        // The sound key is lowercased only for the real server; the capture keeps the string as
        // given.
        p.playSound(p.location, sound.lowercase(), volume.toFloat(), pitch.toFloat())
        return true
    }

    override fun healFeed(player: PlayerValue, heal: Boolean, feed: Boolean): Boolean {
        capturedHeals[player.uuid]?.let {
            it.add("$heal $feed")
            return true
        }
        val p = Bukkit.getPlayer(player.uuid) ?: return false
        // Heal to max health; feed to full hunger and saturation.
        if (heal) p.getAttribute(Attribute.MAX_HEALTH)?.let { p.health = it.value }
        // 20 is a full hunger bar; saturation is set to the same value.
        if (feed) { p.foodLevel = 20; p.saturation = 20f }
        return true
    }

    /** Where an item can go: the test seam first, then the online player's inventory. */
    fun inventoryOf(uuid: UUID): Inventory? =
        testInventories[uuid] ?: Bukkit.getPlayer(uuid)?.inventory

    /** Where overflowing stacks are dropped: explicit feet first, then the online player's location. */
    fun feetOf(uuid: UUID): Location? =
        testFeet[uuid] ?: Bukkit.getPlayer(uuid)?.location

    /** Gives experience to an online player; otherwise the amount is summed into [capturedExperience]. */
    fun giveExperience(uuid: UUID, amount: Int) {
        val p = Bukkit.getPlayer(uuid)
        // merge stores the first grant as is and combines later ones with AddExperience.
        if (p != null) p.giveExp(amount) else capturedExperience.merge(uuid, amount, AddExperience)
    }

    /** The entity behind a player or entity reference, if it is still there. */
    private fun entityFor(target: RtValue): Entity? = when (target) {
        is PlayerValue -> Bukkit.getPlayer(target.uuid)
        is EntityValue -> Bukkit.getEntity(target.uuid)?.takeIf { it.isValid }
        else -> null
    }

    /**
     * Fake players come after the real ones and are named "fake-" plus the first 8 characters of
     * their uuid.
     */
    override fun onlinePlayers(): List<OnlinePlayer> =
        Bukkit.getOnlinePlayers().map { OnlinePlayer(playerValue(it), locationValue(it.location)) } +
            fakePlayers.map { (uuid, loc) -> OnlinePlayer(PlayerValue(uuid, "fake-${uuid.toString().take(8)}"), loc) }

    override fun locationOf(target: RtValue, part: BodyPart): LocationValue? {
        // Fake players answer from their simulated position first.
        if (target is PlayerValue) fakePlayers[target.uuid]?.let { return it }
        return PaperWorld.locationOf(entityFor(target) ?: return null, part)
    }

    /**
     * Fake players are moved and recorded in [fakeTeleports]. Real entities go through [PaperWorld.teleport];
     * a refused teleport still counts as success and is only logged at debug level.
     */
    override fun teleport(target: RtValue, to: LocationValue, keepFacing: Boolean): Boolean {
        // This runs before the fake-player branch, so fake players get the same world check as
        // real ones.
        PaperWorld.world(to.world)  // validates the world before anything moves
        if (target is PlayerValue && target.uuid in fakePlayers) {
            val old = fakePlayers.getValue(target.uuid)
            // With keepFacing, the old yaw and pitch are kept. [fakeTeleports] records the
            // requested location, not the stored one.
            fakePlayers[target.uuid] = if (keepFacing) to.copy(yaw = old.yaw, pitch = old.pitch) else to
            fakeTeleports.add(Triple(target.uuid, to, keepFacing))
            return true
        }
        val entity = entityFor(target) ?: return false
        // A refused teleport still returns true, since the target existed.
        if (!PaperWorld.teleport(entity, to, keepFacing)) debug("teleport of ${entity.type} to $to was refused (a plugin canceled it, or it has passengers)")
        return true
    }

    override fun blockTypeAt(at: LocationValue): String =
        PaperWorld.blockType(at)

    override fun setBlock(at: LocationValue, type: String, ifOccupied: IfOccupied): Boolean =
        PaperWorld.setBlock(at, type, ifOccupied)

    override fun lookTarget(player: PlayerValue, maxDistance: Double, fluids: Boolean): LookTarget? {
        // Fake eyes are traced with no player entity, so a fake eye position takes priority over a
        // real player.
        fakeEyes[player.uuid]?.let { return PaperWorld.look(it, null, maxDistance, fluids) }
        val p = Bukkit.getPlayer(player.uuid) ?: return null
        return PaperWorld.look(p.eyeLocation, p, maxDistance, fluids)
    }

    /** Same material, and the same item tag unless [tag] is empty. */
    private fun matches(stack: ItemStack?, material: Material, tag: String): Boolean =
        stack != null && stack.type == material && (tag.isEmpty() || itemTag(stack) == tag)

    override fun countItems(player: PlayerValue, material: String, tag: String): Int? {
        val inv = inventoryOf(player.uuid) ?: return null
        // An unknown material counts as 0; null means only that no inventory was found.
        val m = Material.matchMaterial(material) ?: return 0
        // The !! holds because matches rejects null slots.
        return inv.contents.filter { matches(it, m, tag) }.sumOf { it!!.amount }
    }

    override fun takeItems(player: PlayerValue, material: String, tag: String, amount: Int): Boolean? {
        val inv = inventoryOf(player.uuid) ?: return null
        // An unknown material is false, not null, matching countItems.
        val m = Material.matchMaterial(material) ?: return false
        // The full count is checked before any slot changes, so nothing is taken unless the whole
        // amount is there. The !! holds because the inventory was found just above.
        if (countItems(player, material, tag)!! < amount) return false
        var left = amount
        for (i in 0 until inv.size) {
            if (left == 0) break
            val stack = inv.getItem(i) ?: continue
            if (!matches(stack, m, tag)) continue
            val n = minOf(left, stack.amount)
            left -= n
            // A stack covering the rest is cleared; otherwise the slot gets a smaller copy. For
            // example, 10 left from a stack of 64 leaves 54 in the slot.
            if (n == stack.amount) inv.setItem(i, null) else inv.setItem(i, stack.asQuantity(stack.amount - n))
        }
        return true
    }

    override fun giveItems(player: PlayerValue, items: List<GiveStack>): Boolean {
        // Resolve all names before touching anything: a typo must not half-fill an inventory.
        val stacks = items.map { spec ->
            val m = Material.matchMaterial(spec.material)
            // This throws before the inventory lookup, so a bad name fails even when the player is
            // offline.
            if (m == null || !m.isItem || m.isAir) throw WorldException("'${spec.material}' is not an item")
            makeItem(m, spec.name, spec.lore, spec.amount, "")
        }
        val inv = inventoryOf(player.uuid) ?: return false
        // Feet are resolved before any item is added, so returning false here leaves the inventory
        // untouched.
        val feet = feetOf(player.uuid) ?: return false    // overflow drops here
        for (stack in stacks) {
            var left = stack.amount
            while (left > 0) {
                // Stacks are added in chunks no larger than the material's max stack size. For
                // example, 100 of a 64-stack item goes in as 64, then 36.
                val n = minOf(left, stack.type.maxStackSize)
                left -= n
                // addItem hands back what did not fit, and those stacks are dropped at the feet
                // rather than lost.
                val overflow = inv.addItem(stack.asQuantity(n))
                overflow.values.forEach { feet.world.dropItem(feet, it) }
            }
        }
        return true
    }
    override fun log(message: String) = plugin.logger.info(message)

    /** The component goes to the console; its plain text is also captured when [consoleErrors] is set. */
    override fun consoleError(record: ErrorRecord, repeats: Int) {
        val line = Messages.consoleError(record, repeats)
        consoleErrors?.add(PlainTextComponentSerializer.plainText().serialize(line))
        // Errors are written at info level through the component logger, and the capture does not
        // suppress this.
        plugin.componentLogger.info(line)
    }
    override fun debug(message: String) {
        // Debug lines are captured whether or not [debugMode] is on.
        capturedDebug?.add(message)
        // Logged at info level only in debug mode, otherwise at fine level.
        if (debugMode) plugin.logger.info("[debug] $message") else plugin.logger.fine(message)
    }
}
