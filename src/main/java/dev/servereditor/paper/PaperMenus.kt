package dev.servereditor.paper

import dev.servereditor.engine.ClickKind
import dev.servereditor.engine.Engine
import dev.servereditor.engine.MenuGuard
import dev.servereditor.engine.MenuHost
import dev.servereditor.engine.PlayerValue
import dev.servereditor.engine.ShownItem
import dev.servereditor.engine.ShownMenu
import dev.servereditor.engine.WorldException
import java.util.UUID
import net.kyori.adventure.text.Component
import net.kyori.adventure.text.format.TextDecoration
import net.kyori.adventure.text.minimessage.MiniMessage
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer
import org.bukkit.Bukkit
import org.bukkit.Material
import org.bukkit.NamespacedKey
import org.bukkit.entity.Player
import org.bukkit.event.EventHandler
import org.bukkit.event.EventPriority
import org.bukkit.event.Listener
import org.bukkit.event.inventory.ClickType
import org.bukkit.event.inventory.InventoryClickEvent
import org.bukkit.event.inventory.InventoryCloseEvent
import org.bukkit.event.inventory.InventoryDragEvent
import org.bukkit.event.inventory.InventoryInteractEvent
import org.bukkit.event.inventory.InventoryMoveItemEvent
import org.bukkit.event.inventory.InventoryOpenEvent
import org.bukkit.event.player.PlayerQuitEvent
import org.bukkit.inventory.Inventory
import org.bukkit.inventory.ItemStack
import org.bukkit.persistence.PersistentDataType
import org.bukkit.plugin.java.JavaPlugin

/**
 * [MenuHost] over Bukkit inventories. Every inventory a script shows carries a [MenuHolder] as its
 * holder, and every interaction event on such an inventory is canceled, at lowest priority and again
 * at highest, so no click or drag can take an item out or put one in.
 */
class PaperMenus(
    private val plugin: JavaPlugin,
    /** Resolved at each use. */
    private val engine: () -> Engine,
    private val trace: (String) -> Unit = {},
) : MenuHost, Listener {

    /** Every player a menu is (or was instructed to be) open for and its current holder. */
    private val current = HashMap<UUID, MenuHolder>()

    /**
     * How many clicks are being delivered into the script: window opens and closes requested while
     * this is positive are queued and run on a scheduled task once the click is over.
     */
    private var inClick = 0
    // Actions held back while a click is being delivered. They are handed to the scheduler as one
    // task when the outermost click ends.
    private val queued = ArrayDeque<() -> Unit>()

    /** Unit-test support: players that need no real server round trips, and what was done instead. */
    val testPlayers = HashSet<UUID>()
    val testOpen = HashMap<UUID, Inventory>()
    val testCloses = HashMap<UUID, MutableList<String?>>()

    fun holderOf(player: UUID): MenuHolder? = current[player]

    override fun open(player: PlayerValue, session: Long, menu: ShownMenu): Boolean {
        val holder = MenuHolder(player.uuid, session, menu.title)
        val inv = build(menu, holder)
        trace("menu '${menu.menuId}' session $session: inventory built (${inv.size} slots, ${menu.items.size} items) for ${player.name}")
        // Test players are registered directly, with no scheduling and no session check.
        if (player.uuid in testPlayers) {
            current[player.uuid] = holder
            testOpen[player.uuid] = inv
            return true
        }
        val p = Bukkit.getPlayer(player.uuid)
        trace("menu '${menu.menuId}' session $session: online check for ${player.name}: ${if (p?.isOnline == true) "online" else "not online, nothing shown"}")
        // This returns false only when no player object is found. A player who is found but
        // offline still reaches show, which checks isOnline and shows nothing.
        if (p == null) return false
        show(p, holder, inv, "menu '${menu.menuId}' session $session")
        return true
    }

    /**
     * Opens the window right away, or, when called inside a click, on a task scheduled after the
     * click is over.
     */
    private fun show(p: Player, holder: MenuHolder, inv: Inventory, what: String) {
        if (inClick > 0) trace("$what: inside a click, the window opens at the end of the tick")
        // Opening or closing an inventory from inside an InventoryClickEvent is unreliable in
        // Bukkit, so a window requested during a click opens on a later task.
        later {
            // By then the script may have ended the session. A window must never open for a
            // session that no longer exists.
            val open = engine().menus.session(p.uniqueId)?.id
            if (!p.isOnline) {
                trace("$what: ${p.name} left before the window could open")
                return@later
            }
            if (open != holder.session) {
                trace("$what: not shown: the open menu session of ${p.name} is ${open ?: "none"}, not ${holder.session}")
                return@later
            }
            // The holder is registered before openInventory. That call closes the previous window,
            // and onClose must then see that window as stale rather than as the player ending the
            // session. This matters when a title change replaces a window of the same session.
            current[p.uniqueId] = holder
            holder.openedTick = Bukkit.getCurrentTick()
            trace("$what: openInventory called for ${p.name}")
            val view = p.openInventory(inv)
            // Another plugin can cancel the open; verify the window is actually ours before
            // reporting success.
            if (p.openInventory.topInventory.getHolder(false) === holder) {
                trace("$what: window open (${view?.type})")
            } else {
                trace("$what: window NOT open after openInventory (another plugin canceled InventoryOpenEvent?); the menu ends")
                // The entry is removed only if it is still this holder, so a newer window
                // registered meanwhile is kept.
                if (current[p.uniqueId] === holder) current.remove(p.uniqueId)
                engine().menus.closed(p.uniqueId, holder.session)
            }
        }
    }

    override fun update(player: PlayerValue, session: Long, menu: ShownMenu): Boolean {
        val holder = current[player.uuid]?.takeIf { it.session == session } ?: return false
        // With an unchanged title the items are refilled in the existing window and no new window
        // opens.
        if (holder.title == menu.title) {
            fill(holder.inv, menu)
            return true
        }
        // The title changed: the client only changes a title on a new window.
        val h = MenuHolder(player.uuid, session, menu.title)
        val inv = build(menu, h)
        if (player.uuid in testPlayers) {
            current[player.uuid] = h
            testOpen[player.uuid] = inv
            return true
        }
        val p = Bukkit.getPlayer(player.uuid) ?: return false
        trace("menu '${menu.menuId}' session $session: the title changed, a new window replaces the old one")
        show(p, h, inv, "menu '${menu.menuId}' session $session")
        return true
    }

    override fun close(player: PlayerValue, session: Long, notice: String?) {
        val holder = current[player.uuid]?.takeIf { it.session == session }
        // The entry is removed before the window closes, so onClose sees the window as stale and
        // does not report the close back to the engine.
        if (holder != null) current.remove(player.uuid)
        if (player.uuid in testPlayers) {
            testOpen.remove(player.uuid)
            testCloses.getOrPut(player.uuid) { ArrayList() }.add(notice)
            return
        }
        val p = Bukkit.getPlayer(player.uuid) ?: return
        val why = if (notice != null) "with a notice" else "a script asked"
        trace("menu session $session of ${player.name}: closed by the plugin ($why)")
        later {
            // The window is closed only if it is still this session's. With no matching holder
            // nothing is closed, but the notice is still sent.
            if (holder != null && p.openInventory.topInventory.getHolder(false) === holder) {
                p.closeInventory(InventoryCloseEvent.Reason.PLUGIN)
            }
            if (notice != null) p.sendMessage(MiniMessage.miniMessage().deserialize(notice))
        }
    }

    /** Runs now, or at the end of the current click, but never inside one. */
    private fun later(action: () -> Unit) {
        // Inside a click the action is only queued; flush hands it to the scheduler once the click
        // is over.
        if (inClick == 0) action() else queued.addLast(action)
    }

    private fun flush() {
        // Nothing is scheduled while the plugin is disabled, since the scheduler rejects tasks
        // from a disabled plugin.
        if (queued.isEmpty() || !plugin.isEnabled) return
        // The queue is copied and emptied first. Actions run by the task find inClick at zero and
        // run at once instead of queueing.
        val work = queued.toList()
        queued.clear()
        Bukkit.getScheduler().runTask(plugin, Runnable { work.forEach { it() } })
    }

    fun build(menu: ShownMenu, holder: MenuHolder): Inventory {
        val inv = Bukkit.createInventory(holder, menu.size, mm(menu.title))
        holder.inv = inv
        fill(inv, menu)
        return inv
    }

    private fun fill(inv: Inventory, menu: ShownMenu) {
        // Every slot the menu does not name ends up empty, so an update also clears items the
        // script dropped.
        val contents = arrayOfNulls<ItemStack>(menu.size)
        for ((slot, item) in menu.items) {
            // Slots outside the inventory are skipped silently. For example, a size of 27 keeps
            // only slots 0 to 26.
            if (slot in 0 until menu.size) contents[slot] = stack(item)
        }
        inv.setContents(contents)
    }

    /** Returns the menu holder if this event happens on a menu at all (the top inventory clicked or dragged into). */
    private fun menuOf(e: InventoryInteractEvent): MenuHolder? =
        e.view.topInventory.getHolder(false) as? MenuHolder

    @EventHandler(priority = EventPriority.LOWEST)
    fun onClick(e: InventoryClickEvent) {
        val holder = menuOf(e) ?: return
        // The click is canceled before any other check, so it stays canceled even if the slot is
        // rejected or the script throws.
        e.isCancelled = true
        // A menu item on the cursor never stays with the player.
        if (isMenuItem(e.cursor)) e.view.cursor = null
        // Only a slot that MenuGuard maps to a script slot reaches the script.
        val slot = MenuGuard.scriptSlot(
            e.rawSlot, e.view.topInventory.size,
            e.whoClicked.uniqueId == holder.owner, current[e.whoClicked.uniqueId] === holder,
        ) ?: return
        clicked(e.whoClicked.uniqueId, holder.session, slot, clickKind(e.click))
    }

    /**
     * Delivers one click into the script with the engine calls contained (see [inClick]).
     */
    fun clicked(player: UUID, session: Long, slot: Int, kind: ClickKind) {
        // The counter nests, and only the outermost click flushes the queue. The finally block
        // keeps it balanced when the engine throws.
        inClick++
        try {
            engine().menuClick(player, slot, kind, session)
        } finally {
            inClick--
            if (inClick == 0) flush()
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    fun onClickAgain(e: InventoryClickEvent) {
        // The click is canceled again in case a plugin between LOWEST and HIGHEST uncanceled it.
        if (menuOf(e) != null) e.isCancelled = true
    }

    @EventHandler(priority = EventPriority.LOWEST)
    fun onDrag(e: InventoryDragEvent) {
        if (menuOf(e) != null) e.isCancelled = true
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    fun onDragAgain(e: InventoryDragEvent) {
        if (menuOf(e) != null) e.isCancelled = true
    }

    /** Hoppers and droppers must not move items in or out of a menu at all. */
    @EventHandler(priority = EventPriority.LOWEST)
    fun onMove(e: InventoryMoveItemEvent) {
        // A move is blocked when either side is a menu.
        if (e.source.getHolder(false) is MenuHolder || e.destination.getHolder(false) is MenuHolder) e.isCancelled = true
    }

    @EventHandler(priority = EventPriority.MONITOR)
    fun onClose(e: InventoryCloseEvent) {
        val holder = e.inventory.getHolder(false) as? MenuHolder ?: return
        val who = e.player.uniqueId
        // openedTick is only set in show. While it is negative, the duration is left out of the
        // trace.
        val after = if (holder.openedTick < 0) "" else ", ${Bukkit.getCurrentTick() - holder.openedTick} ticks after it opened"
        // Only the window still registered for this player may end their session: a replaced or
        // already ended window must never be mistaken for a player closing.
        val stale = current[who] !== holder
        trace("menu session ${holder.session} of ${e.player.name}: window closed, reason ${e.reason}$after${if (stale) " (not the current window: already ended or replaced, nothing to do)" else ""}")
        if (stale) return
        current.remove(who)
        engine().menus.closed(who, holder.session)
    }

    /** Reports when another plugin canceled the opening of a menu window. */
    @EventHandler(priority = EventPriority.MONITOR)
    fun onOpen(e: InventoryOpenEvent) {
        val holder = e.inventory.getHolder(false) as? MenuHolder ?: return
        if (e.isCancelled) trace("menu session ${holder.session} of ${e.player.name}: InventoryOpenEvent was canceled by another plugin, no window")
    }

    @EventHandler(priority = EventPriority.MONITOR)
    fun onQuit(e: PlayerQuitEvent) {
        // The entry is dropped without telling the engine.
        current.remove(e.player.uniqueId)
    }

    companion object {
        fun clickKind(c: ClickType): ClickKind = when (c) {
            ClickType.LEFT -> ClickKind.LEFT
            ClickType.RIGHT -> ClickKind.RIGHT
            ClickType.SHIFT_LEFT -> ClickKind.SHIFT_LEFT
            ClickType.SHIFT_RIGHT -> ClickKind.SHIFT_RIGHT
            ClickType.MIDDLE -> ClickKind.MIDDLE
            ClickType.NUMBER_KEY -> ClickKind.NUMBER_KEY
            // Both drop variants count as one kind.
            ClickType.DROP, ClickType.CONTROL_DROP -> ClickKind.DROP
            ClickType.DOUBLE_CLICK -> ClickKind.DOUBLE_CLICK
            else -> ClickKind.OTHER
        }

        /** Parses MiniMessage text with italic turned off unless the text sets it itself. */
        private fun mm(s: String): Component =
            MiniMessage.miniMessage().deserialize(s).decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE)

        fun stack(item: ShownItem): ItemStack {
            val material = Material.matchMaterial(item.material)
                ?: throw WorldException("'${item.material}' is not an item that can be shown in a menu")
            // Materials that are not items, and air, are rejected rather than shown as empty
            // slots.
            if (!material.isItem || material.isAir) {
                throw WorldException("'${item.material}' is not an item that can be shown in a menu")
            }
            // The amount is clamped: 0 becomes 1 and 150 becomes 99.
            val stack = ItemStack(material, item.amount.coerceIn(1, 99))
            stack.editMeta { meta ->
                if (!item.name.isNullOrEmpty()) meta.displayName(mm(item.name))
                if (item.lore.isNotEmpty()) meta.lore(item.lore.map(::mm))
                if (item.glow) meta.setEnchantmentGlintOverride(true)
                // Marks the item as written by the script into a menu, see isMenuItem.
                meta.persistentDataContainer.set(MENU_ITEM, PersistentDataType.BYTE, 1)
            }
            return stack
        }

        fun isMenuItem(stack: ItemStack?): Boolean {
            if (stack == null || stack.type.isAir) return false
            // Only the presence of the key is checked, not its value.
            return stack.itemMeta?.persistentDataContainer?.has(MENU_ITEM, PersistentDataType.BYTE) == true
        }

        /** The plain text of an item's display name, or null if it has none. */
        fun plainName(stack: ItemStack): String? {
            val name = stack.itemMeta?.displayName() ?: return null
            return PlainTextComponentSerializer.plainText().serialize(name)
        }
    }
}

/** The PDC key which marks an item as a menu item. */
val MENU_ITEM: NamespacedKey = NamespacedKey.fromString("server-editor:menu_item")!!
