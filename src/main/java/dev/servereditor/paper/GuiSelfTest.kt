/*
 * Runs the chest-menu self-test against the live plugin. It starts script triggers directly
 * through the engine, reads the opened inventories back from the plugin's test maps, and fires
 * real Bukkit inventory events through the plugin manager using proxy players and proxy views. run
 * chooses a phase from the hooks: phase one marks three test players, seeds one balance, waits
 * until saved coins can be read, and then runs the API, build, click, item and version checks in
 * that order. The checks depend on each other: the click checks reuse menus the build checks
 * opened, and the purchase leaves rich with 15 coins, which phase two expects after a restart.
 * Each check returns null on success or a problem string put together with expect and all.
 */
package dev.servereditor.paper

import dev.servereditor.ServerEditorPlugin
import dev.servereditor.engine.ClickKind
import dev.servereditor.engine.Engine
import dev.servereditor.engine.ListValue
import dev.servereditor.engine.NumberValue
import dev.servereditor.engine.PlayerValue
import dev.servereditor.engine.Run
import dev.servereditor.engine.RunStatus
import dev.servereditor.graph.TypeRef
import dev.servereditor.graph.ValueType

import java.io.File
import java.lang.reflect.Proxy
import java.util.UUID

import net.kyori.adventure.text.Component
import net.kyori.adventure.text.format.TextDecoration
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer

import org.bukkit.Bukkit
import org.bukkit.Material
import org.bukkit.World
import org.bukkit.entity.Item
import org.bukkit.entity.Player
import org.bukkit.event.EventPriority
import org.bukkit.event.HandlerList
import org.bukkit.event.inventory.ClickType
import org.bukkit.event.inventory.InventoryAction
import org.bukkit.event.inventory.InventoryClickEvent
import org.bukkit.event.inventory.InventoryCloseEvent
import org.bukkit.event.inventory.InventoryDragEvent
import org.bukkit.event.inventory.InventoryMoveItemEvent
import org.bukkit.event.inventory.InventoryType
import org.bukkit.inventory.Inventory
import org.bukkit.inventory.InventoryView
import org.bukkit.inventory.ItemStack

/**
 * The chest-menu self-test, in two phases: the first builds menus and drives real Bukkit
 * inventories and event objects against them; the second, after a restart, checks that the
 * saved coins show in the menu.
 */
class GuiSelfTest(private val plugin: ServerEditorPlugin, private val t: SelfTestHooks) {

    /**
     * Set by run and invoked through t.after once the last check of the phase has been scheduled,
     * so the caller learns when the test finishes.
     */
    private var done: () -> Unit = {}
    /**
     * Scripts written here by the checks are picked up by plugin.reloadScripts, and each is
     * deleted again once its check is done.
     */
    private val scriptsDir = File(plugin.dataFolder, "scripts")
    private val plain = PlainTextComponentSerializer.plainText()
    /**
     * The declared type used for every read and write of the saved "coins" value, so phase one and
     * phase two address the same entry.
     */
    private val NUMBER = TypeRef(ValueType.NUMBER)

    /**
     * The format fills the last two digits of the UUID's final group with n, zero-padded: n = 1
     * gives a final group of 000000000501, so each test player gets a distinct, repeatable UUID.
     */
    private fun fake(n: Int, name: String): PlayerValue =
        PlayerValue(UUID.fromString("5e1f7e57-0000-4000-8000-0000000005%02d".format(n)), name)

    private val buyer = fake(1, "buyer")
    private val rich = fake(2, "rich")
    private val packer = fake(3, "packer")

    /**
     * Uses the first loaded world, both for script runs and for the drop location; first() throws
     * if no world is loaded.
     */
    private val world: World get() = Bukkit.getWorlds().first()
    private val platform: PaperPlatform get() = plugin.platform
    private val menus: PaperMenus get() = plugin.menus
    private val engine: Engine get() = plugin.engine

    /**
     * Compares with ==, so lists and pairs are compared by content. For example, expect(26, 27)
     * yields "expected 27, got 26", and expect(27, 27) yields null.
     */
    private fun expect(actual: Any?, expected: Any?): String? =
        if (actual == expected) null else "expected $expected, got $actual"

    /**
     * Drops the passing (null) results and joins the rest, so a check passes only when every
     * expectation passed. all(null, "a", "b") gives "a; b", and all(null, null) gives null.
     */
    private fun all(vararg problems: String?): String? =
        problems.filterNotNull().joinToString("; ").ifEmpty { null }

    /**
     * Null-safe, so a missing item or name reads as null rather than as an empty string, and
     * expect can tell the two apart.
     */
    private fun text(c: Component?): String? = c?.let { plain.serialize(it) }

    /**
     * Bypasses commands and starts the named trigger directly with the provided inputs "player"
     * and an empty TEXT "args" list. error() fails if the script is not loaded, and single()
     * throws unless exactly one trigger has that id.
     */
    private fun start(id: String, trigger: String, who: PlayerValue): Run {
        val script = plugin.scripts.current(id) ?: error("script $id is not loaded")
        val trig = script.script.triggers.single { it.id == trigger }
        return engine.start(script, trig, mapOf("player" to who, "args" to ListValue(emptyList(), ValueType.TEXT)), world.name)
    }

    /**
     * Returns the live list the platform captures messages into. getOrPut creates it on first use,
     * so clearing and counting work before any message has arrived, and clearing it resets what
     * later assertions see.
     */
    private fun said(p: PlayerValue): MutableList<String> = platform.captured.getOrPut(p.uuid) { mutableListOf() }

    /** A proxy Player that answers identity calls and returns defaults for everything else. */
    private fun standIn(p: PlayerValue): Player =
        Proxy.newProxyInstance(Player::class.java.classLoader, arrayOf(Player::class.java)) { proxy, m, args ->
            when (m.name) {
                "equals" -> proxy === args?.get(0)
                "hashCode" -> p.uuid.hashCode()
                "toString" -> "StandIn(${p.name})"
                "getUniqueId" -> p.uuid
                "getName" -> p.name
                else -> defaultFor(m.returnType)
            }
        } as Player

    /** A proxy two-inventory view over a top and a bottom inventory that keeps its own cursor. */
    private class View(val player: Player, val top: Inventory, val bottom: Inventory) {
        var cursor: ItemStack? = null
        /**
         * Event code reads the player, the inventories and the cursor through this proxy. The
         * cursor is kept in the field so the safety check can assert it was never set to an item.
         */
        val view: InventoryView = Proxy.newProxyInstance(
            InventoryView::class.java.classLoader, arrayOf(InventoryView::class.java)
        ) { proxy, m, args ->
            when (m.name) {
                "equals" -> proxy === args?.get(0)
                "hashCode" -> System.identityHashCode(proxy)
                "toString" -> "TestView"
                "getPlayer" -> player
                "getTopInventory" -> top
                "getBottomInventory" -> bottom
                "getInventory" -> (args!![0] as Int).let { raw ->
                    if (raw != -999 && raw >= 0) (if (raw < top.size) top else bottom) else null
                }
                "convertSlot" -> {
                    // Raw slots below the top size belong to the menu; anything above maps into
                    // the bottom inventory. With a 27-slot menu, raw 30 converts to bottom slot 3.
                    val raw = args!![0] as Int
                    if (raw < top.size) raw else raw - top.size
                }
                "getType" -> top.type
                "getOriginalTitle", "getTitle" -> "test"
                "setCursor" -> { cursor = args!![0] as ItemStack?; null }
                "getCursor" -> cursor
                "countSlots" -> top.size + bottom.size
                else -> defaultFor(m.returnType)
            }
        } as InventoryView
    }

    /**
     * Clones every stack so later changes to the live items cannot alter the baseline; the
     * comparison then relies on ItemStack equality.
     */
    private fun snapshot(inv: Inventory): List<ItemStack?> = inv.contents.map { it?.clone() }

    /**
     * Any phase value other than 1 runs the post-restart phase.
     */
    fun run(whenDone: () -> Unit) {
        done = whenDone
        // The completion callback is stored before the phase starts because it is only invoked
        // from the scheduled end of that phase.
        if (t.phase == 1) phase1() else phase2()
    }

    /**
     * The API checks run at once; the rest wait in whenReady until saved coins can be read for
     * both buyer and rich.
     */
    private fun phase1() {
        api()
        listOf(buyer, rich, packer).forEach {
            // Registering each UUID in testPlayers and reporting a join lets menus open for
            // players who have no real connection; clearing their captured messages removes
            // anything the join produced.
            menus.testPlayers.add(it.uuid)
            engine.playerJoined(it.uuid)
            said(it).clear()
        }
        // Only rich gets a balance. buyer is left unset, and the build checks expect that to
        // render as 0 coins.
        plugin.saved.set(rich.uuid, "coins", NUMBER, NumberValue(25.0))

        t.whenReady(400, {
            // A throwing read counts as not ready, so the wait ends only once both reads succeed.
            listOf(buyer, rich).all { p -> runCatching { plugin.saved.get(p.uuid, "coins", NUMBER) }.isSuccess }
        }) { _ ->
            build()
            clicks()
            items()
            versions()
            // done runs from a scheduled callback rather than inline, after the checks above have
            // been issued.
            t.after(1L) { done() }
        }
    }

    private fun api() {
        // The proxy view in View can only be built because InventoryView is an interface, and the
        // ClickType mapping must cover every ClickKind so that each kind a script can match is
        // reachable from some real click.
        t.check("gui api: what menus use exists here: a custom holder, the glint override, InventoryView as an interface, every click type") {
            // getHolder(false) must return this very holder instance, which the menu code relies
            // on to recognise its own inventories.
            val holder = MenuHolder(UUID.randomUUID(), 1L, "x")
            val inv = Bukkit.createInventory(holder, 54, Component.text("x"))
            val glint = ItemStack(Material.DIAMOND).apply { editMeta { it.setEnchantmentGlintOverride(true) } }
            all(
                expect(inv.getHolder(false) === holder, true),
                expect(glint.itemMeta.enchantmentGlintOverride, true),
                expect(InventoryView::class.java.isInterface, true),
                // every click kind is produced by some click type
                expect(ClickType.entries.map(PaperMenus::clickKind).toSet().containsAll(ClickKind.entries.toSet()), true),
            )
        }
        // Counts only the handlers this plugin registered with a PaperMenus listener. It expects
        // clicks at exactly the LOWEST and HIGHEST priorities, two drag handlers, one close
        // handler and one move handler, and the coin shop script should declare three menu_click
        // triggers.
        t.check("gui: menu_click has no event listener of its own; the menu guard listens to clicks (lowest and highest), drags, moves and closes") {
            // the listeners this plugin registered through the menu guard
            fun mine(h: HandlerList) =
                h.registeredListeners.filter { it.plugin === plugin && it.listener is PaperMenus }
            // A set of priorities, so two handlers at the same priority would still show as one
            // entry here.
            val click = mine(InventoryClickEvent.getHandlerList()).map { it.priority }.toSet()
            all(
                expect(click, setOf(EventPriority.LOWEST, EventPriority.HIGHEST)),
                expect(mine(InventoryDragEvent.getHandlerList()).size, 2),
                expect(mine(InventoryCloseEvent.getHandlerList()).size, 1),
                expect(mine(InventoryMoveItemEvent.getHandlerList()).size, 1),
                expect(plugin.scripts.current("smoke-coin-shop")?.script?.triggers
                    ?.count { it.type == "menu_click" }, 3),
                // no script listener host of this plugin handles inventory clicks
                expect(InventoryClickEvent.getHandlerList().registeredListeners.count {
                    // The listener is matched by class-name text, so a script listener host on
                    // inventory clicks would make this count non-zero.
                    it.plugin === plugin && it.listener.javaClass.name.contains("PaperListenerHost")
                }, 0),
            )
        }
    }

    private fun build() {
        // Opens the shop for buyer, whose balance was never set, so every coin placeholder should
        // read 0.
        t.check("gui build: /shop opens a real 3-row inventory with the right items, names, lore, amounts, glint and border") {
            // The run's status and error go into the failure message when no menu was recorded as
            // open.
            val r = start("smoke-coin-shop", "t_shop", buyer)
            val inv = menus.testOpen[buyer.uuid] ?: return@check "no menu open (${r.status} ${r.error})"
            val holder = inv.getHolder(false) as? MenuHolder ?: return@check "not a menu holder"
            val diamond = inv.getItem(11)
            val pane = inv.getItem(0)
            val coins = inv.getItem(13)
            // 27 slots means 3 rows of 9. 19 of them hold panes; the other 8 include the empty
            // slot 10, the diamond at 11, the coin display at 13 and the barrier at 22.
            all(
                expect(inv.size, 27),
                expect(plain.serialize(PaperMenusTitles.render(holder.title)), "Coin Shop · 0 coins"),
                // the diamond, exactly as designed
                expect(diamond?.type, Material.DIAMOND),
                expect(text(diamond?.itemMeta?.displayName()), "Diamond"),
                expect(diamond?.itemMeta?.lore()?.map { plain.serialize(it) }, listOf("Price: 10 coins", "Click to buy")),
                expect(diamond?.itemMeta?.enchantmentGlintOverride, true),
                // the name is not italic
                expect(diamond?.itemMeta?.displayName()?.decoration(TextDecoration.ITALIC),
                    TextDecoration.State.FALSE),
                // the border: glass panes, with slot 10 left empty
                expect(pane?.type, Material.BLACK_STAINED_GLASS_PANE),
                expect(text(pane?.itemMeta?.displayName()), " "),
                expect((0..26).count { inv.getItem(it)?.type == Material.BLACK_STAINED_GLASS_PANE }, 19),
                expect(inv.getItem(10), null),
                // the coin slot reads the balance at open: 0 coins
                expect(coins?.type, Material.SUNFLOWER),
                expect(text(coins?.itemMeta?.displayName()), "Your coins: 0"),
                expect(inv.getItem(22)?.type, Material.BARRIER),
                // every item in the menu is marked as a menu item
                expect(inv.contents.filterNotNull().all(PaperMenus::isMenuItem), true),
                // the engine's menu session is the one the holder carries
                expect(engine.menus.session(buyer.uuid)?.id, holder.session),
            )
        }

        // rich has 25 coins, so the same menu definition must render 25, while buyer's already
        // open menu must keep showing 0.
        t.check("gui build: placeholders render per player: the same menu shows each player their own coins and name") {
            start("smoke-coin-shop", "t_shop", rich)
            val inv = menus.testOpen[rich.uuid] ?: return@check "no menu"
            val h = inv.getHolder(false) as MenuHolder
            all(
                expect(plain.serialize(PaperMenusTitles.render(h.title)), "Coin Shop · 25 coins"),
                expect(text(inv.getItem(13)?.itemMeta?.displayName()), "Your coins: 25"),
                // buyer's own menu keeps buyer's 0
                expect(text(menus.testOpen[buyer.uuid]?.getItem(13)?.itemMeta?.displayName()), "Your coins: 0"),
            )
        }

        // The menu definition is valid JSON with a material that cannot be an inventory item, so
        // the error is expected at open time and not at load time.
        t.check("gui build: an item that is not an item (WATER) fails Open menu with a runtime error naming the menu") {
            File(scriptsDir, "gui-water.json").writeText("""{"format":1,"id":"gui-water","version":1,"menus":[{"id":"m","rows":1,"slots":[{"slot":0,"item":{"material":"WATER"}}]}],
                  "triggers":[{"id":"t","type":"command","inputs":{"name":{"literal":"gui-water"}},"entry":"b"}],
                  "blocks":[{"id":"b","type":"open_menu","inputs":{"player":{"provided":"player"},"menu":{"literal":"m"}}}]}""")
            // the script loads, and fails only when the menu is opened
            val loaded = plugin.reloadScripts(null).first.single { it.id == "gui-water" }
            val r = start("gui-water", "t", packer)
            // The file is removed and the scripts reloaded before the expectations are evaluated,
            // so the broken script does not stay loaded for later checks.
            File(scriptsDir, "gui-water.json").delete()
            plugin.reloadScripts(null)
            all(
                expect(loaded.ok, true),
                expect(r.status, RunStatus.ABORTED),
                expect(r.error?.input, "menu"),
                if ((r.error?.message ?: "").contains("WATER")) null else "message: ${r.error?.message}",
            )
        }
    }

    /** The menu guard, driven like the real client: synthesized click events on the menu. */
    private fun clicks() {
        // buyer has 0 coins, so every click that reaches the diamond's trigger produces exactly
        // one refusal message, and those messages are counted.
        t.check("gui safety: every click type and action, on the menu, in their own inventory and outside, is canceled and moves nothing") {
            val inv = menus.testOpen[buyer.uuid] ?: return@check "no menu"
            // The emerald stack in bottom slot 3 (raw 30 with a 27-slot menu) gives the checks on
            // the player's own inventory something that could move.
            val bottom = Bukkit.createInventory(null, 36).also { it.setItem(3, ItemStack(Material.EMERALD, 5)) }
            val v = View(standIn(buyer), inv, bottom)
            val before = snapshot(inv) to snapshot(bottom)
            said(buyer).clear()

            var events = 0
            val notCanceled = mutableListOf<String>()
            var menuClicks = 0
            // Every ClickType is crossed with 12 actions and 4 raw slots: 11 is the diamond, 4 is
            // another menu slot, 30 is the player's emerald slot, and -999 is outside the window.
            for (click in ClickType.entries) for (action in listOf(
                InventoryAction.PICKUP_ALL, InventoryAction.PICKUP_HALF, InventoryAction.PLACE_ALL,
                InventoryAction.SWAP_WITH_CURSOR, InventoryAction.MOVE_TO_OTHER_INVENTORY,
                InventoryAction.HOTBAR_SWAP, InventoryAction.DROP_ONE_SLOT, InventoryAction.DROP_ALL_SLOT,
                InventoryAction.COLLECT_TO_CURSOR, InventoryAction.CLONE_STACK,
                InventoryAction.DROP_ALL_CURSOR, InventoryAction.NOTHING)
            ) for (raw in listOf(11, 4, 30, -999)) {
                // The slot type follows the raw slot: OUTSIDE for -999 and CONTAINER otherwise.
                // Only NUMBER_KEY clicks carry hotbar button 2; all others pass -1.
                val e = InventoryClickEvent(v.view, if (raw == -999) InventoryType.SlotType.OUTSIDE
                    else InventoryType.SlotType.CONTAINER, raw, click, action,
                    if (click == ClickType.NUMBER_KEY) 2 else -1)
                // Clears the engine's record of menu clicks before each event, so no earlier click
                // can suppress or be confused with this one's reaction.
                engine.forgetMenuClicks(buyer.uuid) // count only this call's reaction
                Bukkit.getPluginManager().callEvent(e)
                events++
                if (!e.isCancelled) notCanceled += "$click/$action@$raw"
                // Counts the clicks on the diamond expected to reach its trigger: one per action
                // for every click type except DOUBLE_CLICK, so that is 12 times the number of
                // non-double click types.
                if (raw == 11 && click != ClickType.DOUBLE_CLICK) menuClicks++
            }
            // Matched by prefix so any remaining text of the refusal message does not affect the
            // count.
            val refusals = said(buyer).count { it.startsWith("✘ A diamond costs 10 coins") }
            all(
                if (notCanceled.isEmpty()) null else "not canceled: ${notCanceled.take(5)}",
                expect(snapshot(inv) to snapshot(bottom), before),
                // each click on the diamond reached its trigger exactly once
                expect(refusals, menuClicks),
                expect(v.cursor, null),
            ).also { t.detail("$events click events, $refusals reached the diamond's trigger") }
        }

        // Covers a drag within the menu (slot 11), within the player's inventory (raw 30) and
        // across both (5 and 31). All three must be canceled, and the menu must stay unchanged.
        t.check("gui safety: dragging across the menu and their own inventory is canceled") {
            val inv = menus.testOpen[buyer.uuid] ?: return@check "no menu"
            val v = View(standIn(buyer), inv, Bukkit.createInventory(null, 36))
            val before = snapshot(inv)
            val cases = listOf(
                mapOf(11 to ItemStack(Material.DIRT)),
                mapOf(30 to ItemStack(Material.DIRT)),
                mapOf(5 to ItemStack(Material.DIRT), 31 to ItemStack(Material.DIRT)),
            )
            val results = cases.map { slots ->
                val e = InventoryDragEvent(v.view, ItemStack(Material.DIRT), ItemStack(Material.DIRT, 3), false, slots)
                Bukkit.getPluginManager().callEvent(e)
                e.isCancelled
            }
            all(
                expect(results, listOf(true, true, true)),
                expect(snapshot(inv), before),
            )
        }

        // rich starts with 25 coins, so the buy leaves 15. The refreshed menu is read back from
        // testOpen afterwards because the title and coin slot are expected to show the new
        // balance.
        t.check("gui click: a left click on the diamond with 25 coins buys it through the router: coins taken, diamond given, title refreshed") {
            val inv = menus.testOpen[rich.uuid] ?: return@check "no menu"
            // Replaces any earlier list, so only the items given by this click are checked.
            platform.capturedItems[rich.uuid] = mutableListOf()
            said(rich).clear()
            // This uses the constructor without a hotbar button, like a plain left click on the
            // diamond at slot 11.
            val e = InventoryClickEvent(View(standIn(rich), inv, Bukkit.createInventory(null, 36)).view,
                InventoryType.SlotType.CONTAINER, 11, ClickType.LEFT, InventoryAction.PICKUP_ALL)
            Bukkit.getPluginManager().callEvent(e)
            val now = menus.testOpen[rich.uuid]
            val title = (now?.getHolder(false) as? MenuHolder)?.title?.let { plain.serialize(PaperMenusTitles.render(it)) }
            all(
                expect(e.isCancelled, true),
                expect(said(rich).toList(), listOf("✔ You bought a diamond for 10 coins. Coins left: 15")),
                expect((plugin.saved.get(rich.uuid, "coins", NUMBER) as NumberValue?)?.value, 15.0),
                expect(platform.capturedItems[rich.uuid]?.map { it.type }, listOf(Material.DIAMOND)),
                expect(title, "Coin Shop · 15 coins"),
                expect(text(now?.getItem(13)?.itemMeta?.displayName()), "Your coins: 15"),
                expect(engine.menus.session(rich.uuid)?.id, (now?.getHolder(false) as? MenuHolder)?.session),
            )
        }

        // A left click on the barrier at slot 22 should end the engine session and record one
        // close with a null notice. A later click on the same old view at slot 11 must then stay
        // canceled and send rich nothing.
        t.check("gui click: the barrier closes the menu; a click on the old window afterwards starts nothing and is still canceled") {
            val inv = menus.testOpen[rich.uuid] ?: return@check "no menu"
            val v = View(standIn(rich), inv, Bukkit.createInventory(null, 36))
            menus.testCloses[rich.uuid]?.clear()
            Bukkit.getPluginManager().callEvent(
                InventoryClickEvent(v.view, InventoryType.SlotType.CONTAINER, 22, ClickType.LEFT, InventoryAction.PICKUP_ALL)
            )
            val closed = engine.menus.session(rich.uuid) == null
            said(rich).clear()
            val late = InventoryClickEvent(v.view, InventoryType.SlotType.CONTAINER, 11, ClickType.LEFT, InventoryAction.PICKUP_ALL)
            Bukkit.getPluginManager().callEvent(late)
            all(
                expect(closed, true),
                expect(menus.testCloses[rich.uuid], listOf(null)),
                expect(late.isCancelled, true),
                expect(said(rich).toList(), emptyList<String>()),
            )
        }

        // Opening the shop twice gives two inventories. Closing the older one must leave the
        // session running, and closing the newer one must end the session and clear the holder
        // recorded for rich.
        t.check("gui close: the player closing the window ends the menu; a close of an older window changes nothing") {
            start("smoke-coin-shop", "t_shop", rich)
            val first = menus.testOpen[rich.uuid]!!
            start("smoke-coin-shop", "t_shop", rich)
            val second = menus.testOpen[rich.uuid]!!
            Bukkit.getPluginManager().callEvent(InventoryCloseEvent(View(standIn(rich), first, Bukkit.createInventory(null, 36)).view))
            val stillOpen = engine.menus.session(rich.uuid) != null
            Bukkit.getPluginManager().callEvent(InventoryCloseEvent(View(standIn(rich), second, Bukkit.createInventory(null, 36)).view))
            all(
                expect(stillOpen, true),
                expect(engine.menus.session(rich.uuid), null),
                expect(menus.holderOf(rich.uuid), null),
            )
        }
    }

    /** Item blocks against a test inventory: give kit, has item and take item, and a random reward. */
    private fun items() {
        // These two maps send packer's inventory operations to this 36-slot inventory and item
        // drops to a location 40 blocks off the spawn, one block up.
        val inv = Bukkit.createInventory(null, 36)
        val feet = world.spawnLocation.clone().add(-40.0, 1.0, 40.0)
        platform.testInventories[packer.uuid] = inv
        platform.testFeet[packer.uuid] = feet
        // Four command triggers: a kit of a named sword, 80 bread and a shield; a has-item test
        // for 2 hooks tagged crate_key; a take of 2 such hooks; and a weighted reward whose
        // weights [1, 0] give COAL no chance.
        File(scriptsDir, "gui-items.json").writeText("""{"format":1,"id":"gui-items","version":1,
              "triggers":[
                {"id":"t_kit","type":"command","inputs":{"name":{"literal":"gui-kit"}},"entry":"b_kit"},
                {"id":"t_has","type":"command","inputs":{"name":{"literal":"gui-has"}},"entry":"b_if"},
                {"id":"t_take","type":"command","inputs":{"name":{"literal":"gui-take"}},"entry":"b_take"},
                {"id":"t_crate","type":"command","inputs":{"name":{"literal":"gui-crate"}},"entry":"b_crate"}],
              "blocks":[
                {"id":"b_kit","type":"give_kit","inputs":{"player":{"provided":"player"},"items":{"literal":[
                  {"material":"IRON_SWORD","name":"&cKit Sword","lore":["&7Sharp"]},{"material":"BREAD","amount":80},{"material":"SHIELD"}]}}},
                {"id":"b_if","type":"if_else","inputs":{"condition":{"block":"v_has"}},"slots":{"then":"b_yes","else":"b_no"}},
                {"id":"v_has","type":"has_item","inputs":{"player":{"provided":"player"},"material":{"literal":"TRIPWIRE_HOOK"},"amount":{"literal":2},"tag":{"literal":"crate_key"}}},
                {"id":"b_yes","type":"send_chat_message","inputs":{"player":{"provided":"player"},"message":{"literal":"has keys"}}},
                {"id":"b_no","type":"send_chat_message","inputs":{"player":{"provided":"player"},"message":{"literal":"no keys"}}},
                {"id":"b_take","type":"take_item","inputs":{"player":{"provided":"player"},"material":{"literal":"TRIPWIRE_HOOK"},"amount":{"literal":2},"tag":{"literal":"crate_key"}}},
                {"id":"b_crate","type":"random_reward","inputs":{"player":{"provided":"player"},
                  "rewards":{"literal":[{"material":"DIAMOND","name":"&bLucky Diamond"},{"material":"COAL"}]},"weights":{"literal":[1,0]}},"slots":{"then":"b_won"}},
                {"id":"b_won","type":"send_chat_message","inputs":{"player":{"provided":"player"},"message":{"literal":"won {reward} #{reward_number}"}}}]}""")

        t.check("gui items: give kit fills a real inventory, splits stacks, and drops what does not fit at the player's feet") {
            // The script is loaded inside the check so a load failure is reported with its issues
            // instead of breaking the later starts.
            val loaded = plugin.reloadScripts(null).first.single { it.id == "gui-items" }
            if (!loaded.ok) return@check "did not load: ${loaded.issues}"
            // Two free slots: the sword fits, the bread fills one stack, the rest and the shield drop.
            for (i in 0 until 34) inv.setItem(i, ItemStack(Material.DIRT, 64))
            // Removes item entities already near the feet so the drop list reflects only this run.
            world.getNearbyEntities(feet, 3.0, 3.0, 3.0).filterIsInstance<Item>().forEach { it.remove() }
            val r = start("gui-items", "t_kit", packer)
            // Sorted by material name, so BREAD comes before SHIELD regardless of the order they
            // were spawned in.
            val dropped = world.getNearbyEntities(feet, 3.0, 3.0, 3.0).filterIsInstance<Item>()
                .map { it.itemStack.type to it.itemStack.amount }.sortedWith(ByMaterialName())
            all(
                expect(r.status, RunStatus.DONE),
                expect(inv.getItem(34)?.type, Material.IRON_SWORD),
                expect(text(inv.getItem(34)?.itemMeta?.displayName()), "Kit Sword"),
                expect(inv.getItem(35)?.let { it.type to it.amount }, Material.BREAD to 64),
                // 64 of the 80 bread fit; 16 bread and the shield are at the feet
                expect(dropped, listOf(Material.BREAD to 16, Material.SHIELD to 1)),
            ).also { t.detail("dropped $dropped") }
        }

        // A trace of the tag counting: slot 0 holds 1 tagged key, and the 9 plain hooks in slot 5
        // carry no tag. Asking for 2 gives "no keys", and the take leaves the single key
        // untouched.
        t.check("gui items: has item counts tagged keys over stacks, a plain hook does not count; take item takes them all or nothing") {
            inv.clear()
            // One key, plus a plain hook that must not count.
            inv.setItem(0, makeItem(Material.TRIPWIRE_HOOK, "&dKey", emptyList(), 1, "crate_key"))
            inv.setItem(5, ItemStack(Material.TRIPWIRE_HOOK, 9))
            said(packer).clear()

            start("gui-items", "t_has", packer)
            val one = said(packer).toList()
            // With only one tagged key present, the take of two must fail and leave slot 0 at 1.
            start("gui-items", "t_take", packer) // only one is spendable: NOTHING is taken
            val untouched = inv.getItem(0)?.amount
            // Two more keys arrive: three spendable on two stacks.
            inv.setItem(7, makeItem(Material.TRIPWIRE_HOOK, "&dKey", emptyList(), 2, "crate_key"))
            said(packer).clear()
            start("gui-items", "t_has", packer)
            val three = said(packer).toList()
            start("gui-items", "t_take", packer)
            all(
                expect(one, listOf("no keys")),
                expect(untouched, 1), // the failed take took nothing
                expect(three, listOf("has keys")),
                expect(inv.getItem(0), null), // the first stack went
                expect(inv.getItem(7)?.amount, 1), // one stayed: two were asked for
                expect(inv.getItem(5)?.amount, 9), // the plain hook was never part of it
            )
        }

        // With weights [1, 0], all 20 draws must give the diamond, and {reward_number} must read
        // 1. The set collapses the 20 identical messages to one.
        t.check("gui items: pick a random reward gives the only reward with a chance, and the slot reads its plain name") {
            inv.clear()
            said(packer).clear()
            // The inventory is cleared first, so the diamonds can be summed by amount however they
            // stacked.
            repeat(20) { start("gui-items", "t_crate", packer) }
            all(
                expect(said(packer).toSet(), setOf("won Lucky Diamond #1")),
                expect(inv.contents.filterNotNull().filter { it.type == Material.DIAMOND }.sumOf { it.amount }, 20),
                expect(inv.contents.filterNotNull().none { it.type == Material.COAL }, true),
            )
        }
        // Runs after the three checks above, once none of them needs the script any more.
        File(scriptsDir, "gui-items.json").delete()
    }

    /** Versioning with a menu that is open while its script is edited. */
    private fun versions() {
        // The menu title and the click message both carry n, so a message shows which version
        // handled a click.
        fun version(n: Int) = """{"format":1,"id":"gui-version","version":1,"menus":[{"id":"m","title":"v$n","rows":1}],
            "triggers":[{"id":"t","type":"command","inputs":{"name":{"literal":"gui-version"}},"entry":"b"},
                        {"id":"c","type":"menu_click","inputs":{"menu":{"literal":"m"}},"entry":"l"}],
            "blocks":[{"id":"b","type":"open_menu","inputs":{"player":{"provided":"player"},"menu":{"literal":"m"}}},
                      {"id":"l","type":"send_chat_message","inputs":{"player":{"provided":"player"},"message":{"literal":"clicked v$n"}}}]}"""
        val f = File(scriptsDir, "gui-version.json")
        // The trace of versions: v1 opens the menu; loading v2 makes v1 the previous version, so a
        // click on the open menu still answers "clicked v1". Loading v3 drops v1 and closes the
        // menu with a notice, and a menu opened on v3 closes when the file is deleted.
        t.check("gui versions: an open menu keeps running on the version that opened it, and closes cleanly two versions later or when the script goes") {
            f.writeText(version(1))
            plugin.reloadScripts(null)
            start("gui-version", "t", packer)
            // Writing and reloading happen together so the engine sees exactly one new version per
            // step.
            f.writeText(version(2)); plugin.reloadScripts(null) // v1 becomes the previous version
            said(packer).clear()
            val inv = menus.testOpen[packer.uuid] ?: return@check "no menu"
            // A click on the OLD inventory: v1's behavior, not v2's.
            val v = View(standIn(packer), inv, Bukkit.createInventory(null, 36))
            // Slot 3 in a 1-row menu has no item, but a right click there still fires the
            // menu_click trigger, whose message shows which version ran.
            Bukkit.getPluginManager().callEvent(
                InventoryClickEvent(v.view, InventoryType.SlotType.CONTAINER, 3, ClickType.RIGHT, InventoryAction.PICKUP_HALF)
            )
            val onV1 = said(packer).toList()

            // Two reloads on: v1 is forgotten, the menu must close, and says why.
            menus.testCloses[packer.uuid]?.clear()
            // The notices list is cleared just before, so it holds only the close caused by this
            // reload.
            f.writeText(version(3)); plugin.reloadScripts(null)
            val closedByV3 = engine.menus.session(packer.uuid) == null
            val notice = menus.testCloses[packer.uuid]?.toList()

            // A NEW open starts fresh on the current version; deleting the script closes it too.
            start("gui-version", "t", packer)
            // Deleting the file and reloading unloads the script, which must also end the menu
            // just opened on v3.
            f.delete(); plugin.reloadScripts(null)
            all(
                expect(onV1, listOf("clicked v1")),
                expect(closedByV3, true),
                expect(notice, listOf("<#d4d4d4>This menu was closed because its script changed: open it again to see the new one.")),
                expect(engine.menus.session(packer.uuid), null),
            )
        }
    }

    /**
     * The restart contract from the other side: coins were spent during the test, the process
     * restarted, and a player who opens the shop AFTER the restart sees the saved balance.
     */
    private fun phase2() {
        // After a restart only rich is registered again, since only rich's balance is checked.
        menus.testPlayers.add(rich.uuid)
        engine.playerJoined(rich.uuid)

        t.whenReady(400, {
            // A throwing read counts as not ready, so the wait ends only once rich's saved coins
            // can be read.
            runCatching { plugin.saved.get(rich.uuid, "coins", NUMBER) }.isSuccess
        }) { _ ->
            t.check("restart: the coin shop loads, and a player's coins (spent before the restart) show in its menu") {
                // A missing script fails the check here with a clear message rather than with the
                // error from start.
                plugin.scripts.current("smoke-coin-shop")
                    ?: return@check "smoke-coin-shop is not loaded"
                start("smoke-coin-shop", "t_shop", rich)
                val inv = menus.testOpen[rich.uuid] ?: return@check "no menu"
                val h = inv.getHolder(false) as MenuHolder
                // 15 is the balance phase one left after the purchase (25 − 10), read back from
                // saved data after the restart.
                expect(plain.serialize(PaperMenusTitles.render(h.title)), "Coin Shop · 15 coins")
            }
            // Signals completion once the restart check has been issued, in the same way phase one
            // does.
            t.after(1L) { done() }
        }
    }

    companion object {
        /**
         * Gives the proxies a zero or false for every primitive return type, because a proxy
         * returning null from a method with a primitive return type throws a NullPointerException.
         * Object and void returns get null.
         */
        fun defaultFor(type: Class<*>): Any? = when (type) {
            Boolean::class.javaPrimitiveType -> false
            Int::class.javaPrimitiveType -> 0
            Long::class.javaPrimitiveType -> 0L
            Double::class.javaPrimitiveType -> 0.0
            Float::class.javaPrimitiveType -> 0.0f
            Short::class.javaPrimitiveType -> 0.toShort()
            Byte::class.javaPrimitiveType -> 0.toByte()
            Char::class.javaPrimitiveType -> ' '
            else -> null
        }
    }
}
