package dev.servereditor.paper

import dev.servereditor.ServerEditorPlugin
import dev.servereditor.engine.LocationValue
import dev.servereditor.engine.PlayerValue
import dev.servereditor.engine.RegionBook
import dev.servereditor.engine.RegionNames
import dev.servereditor.engine.RegionTracker
import dev.servereditor.engine.Selection
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.UUID
import net.kyori.adventure.text.Component
import org.bukkit.Bukkit
import org.bukkit.Color
import org.bukkit.Location
import org.bukkit.Material
import org.bukkit.NamespacedKey
import org.bukkit.Particle
import org.bukkit.command.CommandSender
import org.bukkit.entity.Player
import org.bukkit.event.EventHandler
import org.bukkit.event.EventPriority
import org.bukkit.event.Listener
import org.bukkit.event.block.Action
import org.bukkit.event.block.BlockBreakEvent
import org.bukkit.event.player.PlayerInteractEvent
import org.bukkit.event.player.PlayerJoinEvent
import org.bukkit.event.player.PlayerMoveEvent
import org.bukkit.event.player.PlayerQuitEvent
import org.bukkit.inventory.EquipmentSlot
import org.bukkit.inventory.ItemStack
import org.bukkit.persistence.PersistentDataType

/** The PDC key which marks an item as a wand. */
val WAND_TAG: NamespacedKey = NamespacedKey.fromString("server-editor:wand")!!

/**
 * Everything about regions that needs the server and the files on disk. The shape of the
 * rules lives in the engine (RegionBook, Selection and RegionTracker); this part reads events, turns
 * positions into records and writes the file.
 */
class PaperRegions(private val plugin: ServerEditorPlugin, val book: RegionBook) : Listener {
    /**
     * Holds each player's current region membership. It is cleared whenever nobody listens for
     * region events or no region exists.
     */
    val tracker = RegionTracker(book)
    /**
     * One selection per player, created on the first corner and removed on quit.
     */
    val selections = HashMap<UUID, Selection>()
    /**
     * A variable so the warning can be redirected; by default it goes to the plugin logger.
     */
    var warn: (String) -> Unit = { plugin.logger.warning(it) }

    private val file get() = File(plugin.dataFolder, "regions.json")

    /** Read regions.json if it exists. An unreadable file is moved aside with a warning. */
    fun loadFile() {
        val source = file
        // A missing file is not an error: the book simply stays empty.
        if (!source.isFile) return
        try {
            book.load(source.readText())
        } catch (exception: IllegalArgumentException) {
            // Only IllegalArgumentException from the book counts as unreadable; any other failure
            // propagates.
            moveAside(source, exception)
        }
    }

    /** Move an unreadable file out of the way, then say so. */
    private fun moveAside(source: File, exception: IllegalArgumentException) {
        val moved = File(plugin.dataFolder, "regions.json.broken")
        // REPLACE_EXISTING overwrites any earlier .broken file, so only the latest unreadable copy
        // is kept.
        Files.move(source.toPath(), moved.toPath(), StandardCopyOption.REPLACE_EXISTING)
        warn("regions.json could not be read (${exception.message}); it was moved to ${moved.name} and no regions are loaded")
    }

    /** Write the text to regions.json on the io executor, through a temporary file. */
    fun write(text: String) {
        // The folder is read here, on the calling thread, before the task runs on the io executor.
        val dir = plugin.dataFolder
        plugin.io.execute {
            try {
                dir.mkdirs()
                val temporary = File(dir, "regions.json.tmp")
                temporary.writeText(text)
                // Writing a temporary file and then moving it atomically leaves regions.json
                // holding either the old text or the new, never a partial write. A filesystem
                // without atomic moves throws here, and that is logged below.
                Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
            } catch (exception: Exception) {
                // A failed save is only logged; the regions in memory are unchanged and the file
                // keeps its previous content.
                plugin.logger.warning("Could not save regions.json: $exception")
            }
        }
    }

    // The wand ------------------------------------------------------------------------------------

    /** A blaze rod marked as the selection wand. */
    fun wandItem(): ItemStack {
        val item = makeItem(
            Material.BLAZE_ROD, "<gold><bold>Cube Code wand", listOf(
                "<gray>Left click a block: corner 1",
                "<gray>Right click a block: corner 2",
                "<gray>Then /servereditor region save \\<name>",
            ), 1, "",
        )
        // isWand checks only this tag and the material; the name and lore do not count.
        item.editMeta { it.persistentDataContainer.set(WAND_TAG, PersistentDataType.BYTE, 1) }
        return item
    }

    fun isWand(stack: ItemStack?): Boolean {
        if (stack == null || stack.type != Material.BLAZE_ROD) return false
        val meta = stack.itemMeta ?: return false
        return meta.persistentDataContainer.has(WAND_TAG, PersistentDataType.BYTE)
    }

    fun giveWand(sender: CommandSender) {
        if (sender !is Player) {
            sender.sendMessage(Messages.playersOnly())
            return
        }
        // A non-empty spill means the inventory was full. The reply mentions it, and the wand
        // lands at the player's feet.
        val spill = sender.inventory.addItem(wandItem())
        tell(sender, Messages.wandGiven(spill.isNotEmpty()))
        spill.values.forEach { sender.world.dropItem(sender.location, it) }
    }

    /**
     * Set one corner of the player's selection and report what happened.
     * Returns the lines of the reply.
     */
    fun setCorner(player: UUID, which: Int, world: String, x: Int, y: Int, z: Int): List<Component> {
        val selection = selections.getOrPut(player) { Selection() }
        val corner = Selection.Corner(world, x, y, z)
        // The flag from set says whether the other corner was dropped, and the reply reports it.
        val droppedOther = selection.set(which, corner)
        return Messages.cornerSet(which, corner, selection, droppedOther)
    }

    // The wand events -----------------------------------------------------------------------------

    @EventHandler(priority = EventPriority.HIGH)
    fun onWand(e: PlayerInteractEvent) {
        // Off-hand interactions are ignored, so one click never sets a corner twice.
        if (e.hand != EquipmentSlot.HAND || !isWand(e.item)) return
        // Cancelled before the action and permission checks, so any use of the wand does nothing
        // else, even air clicks or a use by someone without permission.
        e.isCancelled = true
        val corner = when (e.action) {
            Action.LEFT_CLICK_BLOCK -> 1
            Action.RIGHT_CLICK_BLOCK -> 2
            else -> return
        }
        val block = e.clickedBlock ?: return
        if (!e.player.hasPermission("servereditor.admin")) {
            e.player.sendMessage(Messages.noPermission("servereditor"))
            return
        }
        setCorner(e.player.uniqueId, corner, block.world.name, block.x, block.y, block.z).forEach { e.player.sendMessage(it) }
    }

    /** Holding the wand breaks no blocks. */
    @EventHandler(priority = EventPriority.HIGH)
    fun onWandBreak(e: BlockBreakEvent) {
        // Only the main hand counts; a wand in the off hand does not stop breaking.
        if (isWand(e.player.inventory.itemInMainHand)) e.isCancelled = true
    }

    /** Show the selection outline to everyone who is holding the wand in it. */
    fun showSelections() {
        for ((playerId, selection) in selections) {
            val player = Bukkit.getPlayer(playerId) ?: continue
            // The world comes from whichever corner exists; with no corner nothing is drawn.
            val world = (selection.first ?: selection.second)?.world ?: continue
            if (world != player.world.name || !isWand(player.inventory.itemInMainHand)) continue
            // Capped at MAX_PARTICLES points per selection on each call.
            for ((x, y, z) in selection.outline(MAX_PARTICLES)) {
                player.spawnParticle(Particle.DUST, x, y, z, 1, 0.0, 0.0, 0.0, 0.0, DUST)
            }
        }
    }

    // The command ---------------------------------------------------------------------------------

    private fun tell(sender: CommandSender, lines: List<Component>) = lines.forEach { sender.sendMessage(it) }

    /** The sub-commands of "region". */
    fun command(sender: CommandSender, args: List<String>) {
        when (args.firstOrNull()) {
            "save" -> {
                // The name is checked before the sender type, so the console also gets the usage
                // for a bare "save".
                val name = args.getOrNull(1) ?: return tell(sender, Messages.regionUsage())
                if (sender !is Player) return sender.sendMessage(Messages.playersOnly())
                save(sender, selections[sender.uniqueId], name)
            }

            "list" -> list(sender)
            "delete" -> delete(sender, args.getOrNull(1) ?: return tell(sender, Messages.regionUsage()))
            else -> tell(sender, Messages.regionUsage())
        }
    }

    /** Save the selection as a region, or say exactly why not. */
    fun save(sender: CommandSender, selection: Selection?, typed: String) {
        // Names are lowercased before validation and storage, so "Spawn" and "spawn" are one
        // region. Replies still quote the typed form.
        val name = typed.lowercase()
        if (!RegionNames.valid(name)) return sender.sendMessage(Messages.regionBadName(typed))
        // This is null both when there is no selection and when toRegion gives none; the reply
        // receives the selection so it can tell which case applies.
        val region = selection?.toRegion(name)
        if (region == null) {
            tell(sender, Messages.regionNeedsSelection(selection))
            return
        }
        // Saving under an existing name replaces that region, and the reply says so.
        val replaced = book.save(region)
        tell(sender, Messages.regionSaved(region, replaced, plugin.waitingForRegion(name)))
    }

    private fun list(sender: CommandSender) {
        val all = book.all()
        tell(sender, Messages.regionList(all, all.associate { it.name to plugin.scriptsUsingRegion(it.name) }))
    }

    /** Delete a region, and say which scripts were using it. */
    fun delete(sender: CommandSender, typed: String) {
        val name = typed.lowercase()
        // Looked up before deleting, so the reply can still name the scripts that used the region.
        val used = plugin.scriptsUsingRegion(name)
        val removed = book.delete(name)
        if (removed == null) {
            tell(sender, Messages.regionMissing(typed, book.all().map { it.name }))
            return
        }
        tell(sender, Messages.regionDeleted(removed, used))
    }

    fun tabComplete(args: List<String>): List<String> {
        // Sub-commands match case-sensitively; region names are matched against the lowercased
        // input.
        if (args.size == 1) return listOf("save", "list", "delete").filter { it.startsWith(args[0]) }
        if (args.size == 2 && args[0] in setOf("save", "delete")) {
            val typed = args[1].lowercase()
            return book.all().map { it.name }.filter { it.startsWith(typed) }
        }
        return emptyList()
    }

    // Events --------------------------------------------------------------------------------------

    /** Whether a move crossed into another block or world. */
    private fun blockChanged(from: Location, to: Location) =
        from.world != to.world || from.blockX != to.blockX || from.blockY != to.blockY || from.blockZ != to.blockZ

    /** Work out the region changes now, then dispatch them on the next tick. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    fun onMove(e: PlayerMoveEvent) {
        val to = e.to
        val from = e.from
        // Moves within the same block, such as turning the head, stop here before any region work.
        if (!blockChanged(from, to)) return
        // MONITOR with ignoreCancelled means only moves that really happen are tracked.
        val changes = transitions(e.player.uniqueId, e.player.name, from, to)
        if (changes.isEmpty()) return
        plugin.server.scheduler.runTask(plugin, Runnable { for ((type, fired) in changes) plugin.dispatch(type, fired) })
    }

    /**
     * What one move does to the regions, as the events to fire. Empty when nothing is
     * subscribed or no region exists, so an idle server never builds a record at all.
     */
    fun transitions(uuid: UUID, name: String, from: Location, to: Location): List<Pair<String, Fired>> {
        val listening = plugin.router.subscribers(ENTERS).isNotEmpty() || plugin.router.subscribers(LEAVES).isNotEmpty()
        if (!listening || book.size == 0) {
            // Clearing while idle keeps no stale membership around until someone subscribes again.
            tracker.clear()
            return emptyList()
        }
        val present = tracker.moved(
            uuid, from.world!!.name, from.x, from.y, from.z,
            to.world!!.name, to.x, to.y, to.z,
        )
        if (!present.any) return emptyList()
        val player = PlayerValue(uuid, name)
        // Only the block position is recorded; the remaining fields keep their defaults.
        val spot = LocationValue(to.world!!.name, to.blockX.toDouble(), to.blockY.toDouble(), to.blockZ.toDouble())
        // Leaves come before enters, so moving from one region into another fires the leave first.
        val leaving = present.left.map { LEAVES to regionFired(player, it.name, spot, to.world!!.name) }
        val entering = present.entered.map { ENTERS to regionFired(player, it.name, spot, to.world!!.name) }
        return leaving + entering
    }

    /** Joining is placing, not moving. */
    @EventHandler(priority = EventPriority.MONITOR)
    fun onJoin(e: PlayerJoinEvent) = place(e.player)

    @EventHandler(priority = EventPriority.MONITOR)
    fun onQuit(e: PlayerQuitEvent) {
        // Quitting drops the tracked membership and the selection, so a rejoining player starts
        // with no corners.
        tracker.forget(e.player.uniqueId)
        selections.remove(e.player.uniqueId)
    }

    fun place(p: Player) {
        // Records the starting position without producing any enter events.
        p.location.let { tracker.place(p.uniqueId, it.world.name, it.x, it.y, it.z) }
    }

    companion object {
        const val ENTERS = "player_enters_region"
        const val LEAVES = "player_leaves_region"

        /** Upper bound on the outline points drawn for one selection. */
        private const val MAX_PARTICLES = 400
        private val DUST = Particle.DustOptions(Color.fromRGB(0xFFC857), 1.2f)
    }
}
