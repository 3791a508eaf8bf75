/*
 * Runs in-server checks of scripted money, Shop menus, click debounce, menu actions, multi-slot
 * triggers, load warnings and script renames against three fake players, using hooks that capture
 * chat, commands, inventories and open menus. Each check returns null on success or a problem text
 * built by expect and all. Phase 1 registers the fake players and waits until their saved data is
 * loaded. It then runs its sections in a fixed order, since several of them reuse the Shop
 * template loaded by economy until slots unloads it. Phase 2 starts after a restart and rereads
 * values that phase 1 stored.
 */
package dev.servereditor.paper

import dev.servereditor.ServerEditorPlugin
import dev.servereditor.engine.ActionOutcome
import dev.servereditor.engine.ClickKind
import dev.servereditor.engine.EconomyMode
import dev.servereditor.engine.EconomySettings
import dev.servereditor.engine.ListValue
import dev.servereditor.engine.PlayerValue
import dev.servereditor.engine.Run
import dev.servereditor.engine.RunStatus
import dev.servereditor.graph.IssueCode
import dev.servereditor.graph.ValueType
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer
import org.bukkit.Bukkit
import org.bukkit.Location
import org.bukkit.Material
import org.bukkit.entity.Item
import org.bukkit.inventory.ItemStack
import java.io.File
import java.util.UUID

/**
 * Round three's in-server self-test. Phase 1 covers money (give, take, set, storage and the
 * economy mode), buying and selling in the Shop template, several clicks in the same moment,
 * other menu actions, several slots from one click trigger, the board file, load warnings and
 * renames. Phase 2 runs after a restart and checks that the balance and the renamed script's
 * version number were kept.
 */
internal class RoundThreeSelfTest(
    private val plugin: ServerEditorPlugin,
    private val t: SelfTestHooks,
    private val docs: File,
) {
    /**
     * Getters, so each use reads the current first world, platform, menus and engine from the
     * plugin; first() throws if no world is loaded.
     */
    private val world get() = Bukkit.getWorlds().first()
    private val platform get() = plugin.platform
    private val menus get() = plugin.menus
    private val engine get() = plugin.engine
    /**
     * Callback passed to run; each phase invokes it one tick after scheduling its last step.
     */
    private var done: () -> Unit = {}

    private val scriptsDir = File(plugin.dataFolder, "scripts")

    /**
     * Null means the check passed; for example expect(20.0, 20.0) is null, while expect(10.0,
     * 20.0) gives "expected 20.0, got 10.0".
     */
    private fun expect(actual: Any?, expected: Any?): String? =
        if (actual == expected) null else "expected $expected, got $actual"

    /**
     * Joins only the non-null problems, so ("a", null, "b") gives "a; b", and all-null input gives
     * null, which is a pass.
     */
    private fun all(vararg problems: String?): String? =
        problems.filterNotNull().joinToString("; ").takeIf { it.isNotEmpty() }

    /**
     * The number is zero-padded to two digits inside a fixed UUID pattern, so each n from 0 to 99
     * yields a distinct id that stays the same across restarts, which phase 2 relies on.
     */
    private fun fake(n: Int, name: String): PlayerValue =
        PlayerValue(UUID.fromString(String.format("5e1f7e57-0000-4000-8000-0000000007%02d", n)), name)

    /**
     * The three fake players' ids must match between phases, because phase 2 reads saver's stored
     * balance.
     */
    private val shopper = fake(1, "shopper")
    private val seller = fake(2, "seller")
    private val saver = fake(3, "saver")
    /**
     * Used to turn Adventure components from titles and lore into plain strings for comparison.
     */
    private val plain = PlainTextComponentSerializer.plainText()

    /**
     * Returns the live list of captured messages for the player, creating an empty one on first
     * use.
     */
    private fun said(player: PlayerValue) = platform.captured.getOrPut(player.uuid) { mutableListOf() }

    /**
     * Copies and then clears the messages, so each comparison only sees what was said since the
     * last drain.
     */
    private fun drain(player: PlayerValue): List<String> = said(player).toList().also { said(player).clear() }

    /**
     * Picks a standing spot on the highest block 12 blocks off spawn, moved along x by a multiple
     * of 3 taken from the UUID's low bits. Because % keeps the sign of the dividend, that shift
     * can be negative.
     */
    private fun feet(player: PlayerValue): Location {
        val spawn = world.spawnLocation
        val x = spawn.blockX + 12 + (player.uuid.leastSignificantBits % 10).toInt() * 3
        val z = spawn.blockZ + 12
        return Location(world, x + 0.5, world.getHighestBlockYAt(x, z) + 1.0, z + 0.5)
    }

    /**
     * Throws if the script is not loaded, or if the id matches no trigger or more than one
     * (single). Each run gets the player and an empty TEXT list as args.
     */
    private fun start(id: String, trigger: String, player: PlayerValue): Run {
        val loaded = plugin.scripts.current(id) ?: throw IllegalStateException("script $id is not loaded")
        return engine.start(
            loaded,
            loaded.script.triggers.single { it.id == trigger },
            mapOf("player" to player, "args" to ListValue(emptyList(), ValueType.TEXT)),
            world.name,
        )
    }

    /**
     * Returns NOTHING when the player has no menu session. The earlier clicks are forgotten first,
     * so back-to-back calls are never debounced; doubleClick calls menus.clicked directly to keep
     * them counted.
     */
    private fun click(player: PlayerValue, slot: Int, how: ClickKind = ClickKind.LEFT): ActionOutcome {
        val session = engine.menus.session(player.uuid) ?: return ActionOutcome.NOTHING
        engine.forgetMenuClicks(player.uuid)
        menus.clicked(player.uuid, session.id, slot, how)
        return engine.lastAction
    }

    /**
     * Null if no test menu is open, its holder is not a MenuHolder, or the menu has no title;
     * otherwise the title is rendered and flattened to plain text.
     */
    private fun title(player: PlayerValue): String? {
        val inventory = menus.testOpen[player.uuid] ?: return null
        val holder = inventory.getHolder(false) as? MenuHolder ?: return null
        return holder.title?.let { plain.serialize(PaperMenusTitles.render(it)) }
    }

    /**
     * Reads the internal store directly, whichever economy mode is set.
     */
    private fun money(player: PlayerValue): Double = engine.money.internal.balance(player)

    /**
     * Phase 1 comes only from t.phase == 1; any other value runs phase 2.
     */
    fun run(whenDone: () -> Unit) {
        done = whenDone
        if (t.phase == 1) phase1() else phase2()
    }

    /**
     * Each fake player gets a 36-slot test inventory, a drop location and a join, and old captured
     * chat is cleared before any check.
     */
    private fun phase1() {
        for (p in listOf(shopper, seller, saver)) {
            menus.testPlayers += p.uuid
            platform.testInventories[p.uuid] = Bukkit.createInventory(null, 36)
            platform.testFeet[p.uuid] = feet(p)
            engine.playerJoined(p.uuid)
            said(p).clear()
        }
        // The sections only start once saved data is loaded for all three players; 400 is passed
        // as the wait limit to whenReady.
        t.whenReady(400, { listOf(shopper, seller, saver).all { plugin.saved.isLoaded(it.uuid) } }) {
            economy()
            buying()
            doubleClick()
            selling()
            otherActions()
            slots()
            warnings()
            rename()
            t.after(1) { done() }
        }
    }

    /** The authoring template; for the shop, its `name` literal is swapped to rt-shop. */
    private fun template(id: String): String =
        File(docs, "templates/$id.json").readText().let {
            // Only the first "name" literal equal to "shop" is replaced, with any whitespace
            // around the colon and brace; every other template is returned unchanged.
            if (id == "shop") Regex(""""name":\s*\{\s*"literal":\s*"shop"""").replaceFirst(
                it,
                """"name": {"literal": "rt-shop"""",
            ) else it
        }

    // --- Money --------------------------------------------------------------

    private fun economy() {
        // The hello economy fields must read "auto internal coins"; a missing economy block
        // becomes the string "null" and fails.
        t.check("money: on a bare server economy mode auto uses server-editor's own money, and hello says so") {
            val hello = PaperLinkHost(plugin).hello().economy
            all(
                expect(engine.money.settings.mode, EconomyMode.AUTO),
                expect(engine.money.provider, "internal"),
                expect(hello?.let { "${it.mode} ${it.provider} ${it.currency}" }, "auto internal coins"),
            )
        }

        // Both templates stay loaded after this check; buying, doubleClick and selling use "shop"
        // until slots unloads them.
        t.check("money: the Shop and Ore Shop templates load with no issue, with no economy plugin") {
            all(*listOf("shop", "ore-shop").map { id ->
                val loaded = plugin.loadOne(id, template(id))
                if (loaded.ok && loaded.issues.isEmpty()) null else "$id: ${loaded.issues}"
            }.toTypedArray())
        }

        // Trace for saver at 0 coins: give 30 makes 30, and take 50 is refused because 30 < 50, so
        // b3 says "short: 30 coins". The check then expects b4 to still run after the refused
        // slot, setting 42 so that b5 says "now 42".
        t.check("money: give, take (all or nothing), set and {money} work and are written to variables.db") {
            val loaded = plugin.loadOne("rt-money", """{"format":1,"id":"rt-money","version":1,
                "triggers":[{"id":"t","type":"command","inputs":{"name":{"literal":"rt-money"}},"entry":"b1"}],
                "blocks":[{"id":"b1","type":"give_money","inputs":{"player":{"provided":"player"},"amount":{"literal":30}},"next":"b2"},
                  {"id":"b2","type":"take_money","inputs":{"player":{"provided":"player"},"amount":{"literal":50}},"slots":{"refused":"b3"},"next":"b4"},
                  {"id":"b3","type":"send_chat_message","inputs":{"player":{"provided":"player"},"message":{"literal":"short: {money} {currency}"}}},
                  {"id":"b4","type":"set_money","inputs":{"player":{"provided":"player"},"amount":{"literal":42}},"next":"b5"},
                  {"id":"b5","type":"send_chat_message","inputs":{"player":{"provided":"player"},"message":{"literal":"now {money}"}}}]}""")
            val run = start("rt-money", "t", saver)
            // Unloading right after start is expected to leave a finished run, since the status is
            // checked as DONE.
            plugin.unloadOne("rt-money")
            all(
                if (loaded.ok) null else "${loaded.issues}",
                expect(run.status, RunStatus.DONE),
                expect(drain(saver), listOf("short: 30 coins", "now 42")),
                expect(money(saver), 42.0),
            )
        }

        // Checked five ticks later, reading the balance back from storage.
        t.after(5) {
            t.check("money: ... the balance is in storage (read back from variables.db), for phase 2 after the restart") {
                // get() waits for the stored value; a missing row or a non-numeric json both
                // become null and fail against 42.0.
                val stored = plugin.saved.readStored(saver.uuid, "server-editor:money").get()
                expect(stored?.json?.toDoubleOrNull(), 42.0)
            }
        }

        t.check("money: economy mode vault without Vault refuses scripts that use money, naming the config; auto loads them again") {
            // Vault mode is set only long enough to load one copy of the Shop, then the default
            // settings are restored before any other check runs.
            engine.money.settings = EconomySettings(mode = EconomyMode.VAULT)
            // The copy is renamed to shop-vault so it does not replace the loaded shop; the
            // replace only matches the exact spacing "id": "shop".
            val loaded = plugin.loadOne("shop-vault", File(docs, "templates/shop.json").readText()
                .replace(""""id": "shop"""", """"id": "shop-vault""""))
            engine.money.settings = EconomySettings()
            plugin.unloadOne("shop-vault")
            // The message of the first MISSING_INTEGRATION issue must contain both phrases; if
            // there is none, the failure text lists every issue.
            val issue = loaded.issues.firstOrNull { it.code == IssueCode.MISSING_INTEGRATION }
            all(
                expect(loaded.ok, false),
                if (issue?.message?.contains("economy mode: vault") == true &&
                    issue.message.contains("Vault is not installed")
                ) null else "message: ${issue?.message} ${loaded.issues}",
            )
        }
    }

    // --- The shop -----------------------------------------------------------

    private fun buying() {
        t.check("buy: refused when broke, with the default message; nothing taken, nothing given") {
            // The run is expected to be DONE after opening the menu; later clicks are handled
            // through the menu session, not the run.
            val run = start("shop", "t_shop", shopper)
            // Slot 10 is the diamond at 100 coins; shopper has 0, so the buy is refused with
            // nothing taken or given.
            val outcome = click(shopper, 10)
            val inventory = platform.testInventories[shopper.uuid]!!
            all(
                expect(run.status, RunStatus.DONE),
                expect(outcome, ActionOutcome.REFUSED),
                expect(drain(shopper), listOf("You need 100 coins for that (you have 0).")),
                expect(inventory.contents.filterNotNull().size, 0),
                expect(title(shopper), "Shop - 0 coins"),
            )
        }

        t.check("buy: with 120 coins the diamond is bought: 100 taken, a real diamond in the inventory, the title refreshed, the price lore shown") {
            // The balance is set directly, and a right click is used to show that it also buys;
            // 120 - 100 leaves 20.
            engine.money.internal.set(shopper, 120.0)
            val outcome = click(shopper, 10, ClickKind.RIGHT)
            val inventory = platform.testInventories[shopper.uuid]!!
            // The price must be the last lore line of the item in slot 10 of the open menu.
            val lore = menus.testOpen[shopper.uuid]?.getItem(10)?.itemMeta?.lore()
                ?.map { plain.serialize(it) }
            all(
                expect(outcome, ActionOutcome.DONE),
                expect(drain(shopper), listOf("You bought 1 Diamond for 100 coins.")),
                expect(money(shopper), 20.0),
                expect(inventory.contents.filterNotNull().map { it.type to it.amount }, listOf(Material.DIAMOND to 1)),
                expect(title(shopper), "Shop - 20 coins"),
                expect(lore?.lastOrNull(), "Price: 100 coins"),
            )
        }

        // Every empty slot is filled with 64 stone so the bread cannot fit in the inventory.
        t.check("buy: with a full inventory the bread is still paid for once and drops as real items at the player's feet") {
            val inventory = platform.testInventories[shopper.uuid]!!
            for (i in 0 until inventory.size) {
                if (inventory.getItem(i) == null) inventory.setItem(i, ItemStack(Material.STONE, 64))
            }

            // Slot 14 is the bread; paying once takes the balance from 20 to 10, and the 8 items
            // must lie within 3 blocks of the feet spot.
            val outcome = click(shopper, 14)
            val dropped = feet(shopper).getNearbyEntitiesByType(Item::class.java, 3.0)
                .filter { it.itemStack.type == Material.BREAD }
            val result = all(
                expect(outcome, ActionOutcome.DONE),
                expect(money(shopper), 10.0),
                expect(dropped.sumOf { it.itemStack.amount }, 8),
            )
            // The dropped bread is removed before returning, so it cannot be counted by later
            // checks.
            dropped.forEach { it.remove() }
            result
        }
    }

    /** Left, left and double-click on a Buy slot in the same moment charge once, with the
     *  debounce read from the engine's limits; the script board file is loaded here too. */
    private fun doubleClick() {
        t.check("double-click: left, left and double_click on a Buy slot in the same moment charge once (debounce from config.yml: 250 ms)") {
            // A fresh 500 balance and an empty inventory make the single charge visible: 500 - 100
            // = 400 and exactly one diamond.
            engine.money.internal.set(shopper, 500.0)
            val inventory = platform.testInventories[shopper.uuid]!!
            inventory.clear()
            // The Shop is opened again because the earlier checks may have left a different
            // session; the opening chat is drained.
            start("shop", "t_shop", shopper)
            drain(shopper)
            // Forgotten once only, so the second and third clicks fall inside the debounce window
            // and must come back IGNORED.
            engine.forgetMenuClicks(shopper.uuid)

            engine.menus.session(shopper.uuid)!!.let { menus.clicked(shopper.uuid, it.id, 10, ClickKind.LEFT) }
            val first = engine.lastAction
            engine.menus.session(shopper.uuid)!!.let { menus.clicked(shopper.uuid, it.id, 10, ClickKind.LEFT) }
            val second = engine.lastAction
            engine.menus.session(shopper.uuid)!!.let { menus.clicked(shopper.uuid, it.id, 10, ClickKind.DOUBLE_CLICK) }
            val third = engine.lastAction

            val result = all(
                expect(engine.limits.menuClickDebounceMillis, 250L),
                expect(listOf(first, second, third), listOf(ActionOutcome.DONE, ActionOutcome.IGNORED, ActionOutcome.IGNORED)),
                expect(money(shopper), 400.0),
                expect(inventory.contents.filterNotNull().sumOf { if (it.type == Material.DIAMOND) it.amount else 0 }, 1),
                expect(drain(shopper), listOf("You bought 1 Diamond for 100 coins.")),
            )
            // The diamond is cleared so the shopper's inventory is empty again for later checks.
            inventory.clear()
            result
        }

        t.check("script board: the board's own file (server-editor-board) and a script with a description load with no issue") {
            // The board file has no triggers or blocks and must still load with no issue at all,
            // while the described script only needs ok.
            val board = plugin.loadOne("server-editor-board",
                """{"format":1,"id":"server-editor-board","version":1,"name":"Script board","editor":{"board":{"format":1,"groups":[{"id":"bg1","name":"Shops","color":"purple","collapsed":false,"scripts":["shop"]}],"ungrouped":[],"updatedAt":1}}}""")
            val described = plugin.loadOne("rt-described",
                """{"format":1,"id":"rt-described","version":1,"description":"Says hi.","triggers":[{"id":"t","type":"player_join","inputs":{}}]}""")
            // Both are unloaded so they do not stay among the loaded scripts.
            plugin.unloadOne("server-editor-board")
            plugin.unloadOne("rt-described")
            all(
                if (board.ok && board.issues.isEmpty()) null else "board: ${board.issues}",
                if (described.ok) null else "described: ${described.issues}",
            )
        }
    }

    private fun selling() {
        t.check("sell: refused cleanly without 16 cobblestone; with 20 it takes 16 and pays 5") {
            // Slot 16 sells 16 cobblestone for 5 coins; the first click happens with no
            // cobblestone, so it must be refused.
            start("shop", "t_shop", seller)
            val first = click(seller, 16)
            val firstSaid = drain(seller)
            platform.testInventories[seller.uuid]!!.addItem(ItemStack(Material.COBBLESTONE, 20))
            // With 20 cobblestone the sale leaves 20 - 16 = 4, and seller's balance goes from 0 to
            // 5.
            val second = click(seller, 16)
            all(
                expect(first, ActionOutcome.REFUSED),
                expect(firstSaid, listOf("You need 16 Cobblestone to sell.")),
                expect(second, ActionOutcome.DONE),
                expect(drain(seller), listOf("You sold 16 Cobblestone for 5 coins.")),
                expect(platform.countItems(seller, "COBBLESTONE", ""), 4),
                expect(money(seller), 5.0),
            )
        }
    }

    private fun otherActions() {
        t.check("actions: open another menu, give (free), run a command as the player, and close") {
            // The main menu's slot 0 opens "second", slot 1 gives its own item, slot 2 runs a
            // command and slot 8 closes; "second" has 2 rows, so 18 slots.
            val loaded = plugin.loadOne("rt-hub", """{"format":1,"id":"rt-hub","version":1,
                "triggers":[{"id":"t","type":"command","inputs":{"name":{"literal":"rt-hub"}},"entry":"b"}],
                "blocks":[{"id":"b","type":"open_menu","inputs":{"player":{"provided":"player"},"menu":{"literal":"main"}}}],
                "menus":[{"id":"main","rows":1,"slots":[
                  {"slot":0,"item":{"material":"CHEST"},"action":{"type":"open_menu","menu":"second"}},
                  {"slot":1,"item":{"material":"APPLE"},"action":{"type":"give","message":"&aHave an {item}"}},
                  {"slot":2,"item":{"material":"COMPASS"},"action":{"type":"command","command":"/rt-hello {player}"}},
                  {"slot":8,"item":{"material":"BARRIER"},"action":{"type":"close"}}]},
                  {"id":"second","rows":2,"title":"Second"}]}""")
            start("rt-hub", "t", seller)
            click(seller, 0)
            val second = engine.menus.session(seller.uuid)?.menu?.id
            val secondSize = menus.testOpen[seller.uuid]?.size

            // Started again because the session now shows "second", which has none of the slots
            // clicked next.
            start("rt-hub", "t", seller)
            click(seller, 1)
            // The give action takes the item from the slot, so one apple is expected and the
            // {item} message becomes "Have an Apple".
            val apple = platform.countItems(seller, "APPLE", "")

            // Cleared so only the command from this click is compared: the slash is dropped and
            // {player} becomes seller.
            platform.capturedCommands.clear()
            click(seller, 2)
            val cmds = platform.capturedCommands.map { it.second }

            // After the close action, the player must have no menu session.
            click(seller, 8)
            plugin.unloadOne("rt-hub")
            all(
                if (loaded.ok) null else "${loaded.issues}",
                expect(second, "second"),
                expect(secondSize, 18),
                expect(apple, 1),
                expect(drain(seller).filter { it.contains("Have") }, listOf("Have an Apple")),
                expect(cmds, listOf("rt-hello seller")),
                expect(engine.menus.session(seller.uuid), null),
            )
        }
    }

    // --- Several slots ------------------------------------------------------

    private fun slots() {
        t.check("several slots: one click trigger with slots \"1, 3-4\" runs for each of them, with the clicked slot") {
            // The click trigger on menu m lists slots as "1, 3-4", so only 1, 3 and 4 should fire,
            // each saying the slot it got.
            val loaded = plugin.loadOne("rt-slots", """{"format":1,"id":"rt-slots","version":1,"menus":[{"id":"m","rows":1}],
                "triggers":[{"id":"t","type":"command","inputs":{"name":{"literal":"rt-slots"}},"entry":"b"},
                  {"id":"c","type":"menu_click","inputs":{"menu":{"literal":"m"},"slots":{"literal":"1, 3-4"}},"entry":"s"}],
                "blocks":[{"id":"b","type":"open_menu","inputs":{"player":{"provided":"player"},"menu":{"literal":"m"}}},
                  {"id":"s","type":"send_chat_message","inputs":{"player":{"provided":"player"},"message":{"literal":"slot {slot}"}}}]}""")
            start("rt-slots", "t", saver)
            drain(saver)
            // Clicks 0 to 5 in order; 0, 2 and 5 must say nothing, which gives exactly three
            // messages in slot order.
            for (slot in 0..5) click(saver, slot)
            plugin.unloadOne("rt-slots")
            all(
                if (loaded.ok) null else "${loaded.issues}",
                expect(drain(saver), listOf("slot 1", "slot 3", "slot 4")),
            )
        }

        t.check("templates: done with the Shop and Ore Shop (unloaded, so phase 2 sees the usual scripts)") {
            // Returning null makes this step always pass; it only unloads the templates loaded in
            // economy.
            plugin.unloadOne("shop")
            plugin.unloadOne("ore-shop")
            null
        }
    }

    // --- Warnings -----------------------------------------------------------

    private fun warnings() {
        t.check("warnings: adding money to itself and setting the broken block without cancel load, with a warning each") {
            // b1 changes the player variable money by (money - 10), which reads the same variable,
            // and s1 sets the block at the broken block's location without cancelling the break;
            // each should load with one warning.
            val loaded = plugin.loadOne("rt-warn", """{"format":1,"id":"rt-warn","version":1,"variables":[{"name":"money","scope":"player","type":"number"}],
                "triggers":[{"id":"t","type":"command","inputs":{"name":{"literal":"rt-warn"}},"entry":"b1"},
                  {"id":"t2","type":"block_break","entry":"s1"}],
                "blocks":[{"id":"b1","type":"change_variable","inputs":{"variable":{"variable":{"name":"money","player":{"provided":"player"}}},"amount":{"block":"m"}}},
                  {"id":"m","type":"math","inputs":{"a":{"variable":{"name":"money","player":{"provided":"player"}}},"operation":{"literal":"subtract"},"b":{"literal":10}}},
                  {"id":"s1","type":"set_block","inputs":{"location":{"provided":"location"},"block_type":{"literal":"GOLD_BLOCK"}}}]}""")
            plugin.unloadOne("rt-warn")
            // The issues are compared as a set of code and block id pairs, so order does not
            // matter, but any extra issue fails.
            all(
                expect(loaded.ok, true),
                expect(
                    loaded.issues.map { it.code to it.blockId }.toSet(),
                    setOf(
                        IssueCode.ADDS_TO_ITSELF to "b1",
                        IssueCode.BLOCK_CHANGE_OVERWRITTEN to "s1",
                    ),
                ),
            )
        }
    }

    // --- Rename -------------------------------------------------------------

    private fun renameText(id: String, from: String?, version: Int): String {
        // renamedFrom is added after the version only when from is given; the cooldown block sends
        // "wait" through on_cooldown, otherwise it goes on to "ready".
        val renamed = from?.let { ""","renamedFrom":"$it"""" } ?: ""
        return """{"format":1,"id":"$id","version":$version$renamed,
        "triggers":[{"id":"t","type":"command","inputs":{"name":{"literal":"rt-cd"}},"entry":"c"}],
        "blocks":[{"id":"c","type":"cooldown","inputs":{"player":{"provided":"player"},"seconds":{"literal":600}},"slots":{"on_cooldown":"w"},"next":"r"},
          {"id":"r","type":"send_chat_message","inputs":{"player":{"provided":"player"},"message":{"literal":"ready"}}},
          {"id":"w","type":"send_chat_message","inputs":{"player":{"provided":"player"},"message":{"literal":"wait"}}}]}"""
    }

    private fun rename() {
        t.check("rename: the new id takes the old one's command, continues its version numbers and keeps the cooldown; the old file goes") {
            // Each version is written to the scripts folder and then loaded.
            File(scriptsDir, "rt-old.json").writeText(renameText("rt-old", null, 1))
            plugin.loadOne("rt-old", renameText("rt-old", null, 1))
            File(scriptsDir, "rt-old.json").writeText(renameText("rt-old", null, 2))
            // v2 is the version reported after the second load; if it is null, the rename is
            // expected to be v1.
            val v2 = plugin.loadOne("rt-old", renameText("rt-old", null, 2)).current?.version
            // This first run passes the 600-second cooldown and starts it, saying "ready", which
            // drain clears below.
            start("rt-old", "t", saver)

            // The new script names rt-old in renamedFrom and must come out as one version above
            // rt-old's last one.
            File(scriptsDir, "rt-new.json").writeText(renameText("rt-new", "rt-old", 3))
            val loaded = plugin.loadOne("rt-new", renameText("rt-new", "rt-old", 3))
            // The old file is deleted and the script unloaded, so it is no longer current.
            File(scriptsDir, "rt-old.json").delete()
            plugin.unloadOne("rt-old")

            drain(saver)
            // Running under the new id must hit the cooldown started under the old id, so the only
            // message is "wait".
            val run = start("rt-new", "t", saver)
            // The new script's file is removed and the script unloaded, so the scripts folder does
            // not keep it; phase 2 still expects its version in storage.
            File(scriptsDir, "rt-new.json").delete()
            plugin.unloadOne("rt-new")
            all(
                if (loaded.ok) null else "${loaded.issues}",
                expect(loaded.renamedFrom, "rt-old"),
                expect(loaded.current?.version, (v2 ?: 0) + 1),
                expect(run.status, RunStatus.DONE),
                expect(drain(saver), listOf("wait")),
                expect(plugin.scripts.current("rt-old"), null),
            ).also { t.detail("rt-old was v$v2, rt-new is v${loaded.current?.version}") }
        }
    }

    // --- Phase 2 ------------------------------------------------------------

    private fun phase2() {
        // The saver joins again so its stored data is loaded after the restart, then the checks
        // wait until it is.
        engine.playerJoined(saver.uuid)
        t.whenReady(400, { plugin.saved.isLoaded(saver.uuid) }) {
            t.check("money (phase 2): the internal balance set before the restart is still there") {
                // 42 is the balance set_money stored in phase 1.
                expect(money(saver), 42.0)
            }

            t.check("rename (phase 2): the renamed script's continued version number is in variables.db after the restart") {
                // At least 3 is required, the version rt-new loaded with in phase 1.
                val version = plugin.saved.scriptVersion("rt-new")?.version
                expect(version != null && version >= 3, true).also { t.detail("rt-new is v$version") }
            }

            // done is run one tick after both checks, as at the end of phase 1.
            t.after(1) { done() }
        }
    }
}
