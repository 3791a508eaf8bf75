/*
 * Exercises the WorldGuard, PlaceholderAPI and Vault integrations on a running server and reports
 * each result through the SelfTestHooks checks. The outer class builds one Checks instance at
 * construction and its run only forwards to it. Checks.run joins two fake players, waits until
 * their saved data has loaded, then runs detection, WorldGuard, placeholder and Vault groups in
 * that order. Later checks lean on state left by earlier ones: the se-arena region and the
 * installed smoke scripts come from the detection group, and Alex's Vault balance carries from one
 * Vault check to the next. Some checks are deferred with t.after, so they finish on later ticks
 * than run returns.
 */
package dev.servereditor.paper

import dev.servereditor.ServerEditorPlugin
import dev.servereditor.engine.ClickKind
import dev.servereditor.engine.EconomyMode
import dev.servereditor.engine.EconomySettings
import dev.servereditor.engine.LocationValue
import dev.servereditor.engine.PlayerValue
import dev.servereditor.engine.Region
import dev.servereditor.engine.RunStatus
import dev.servereditor.engine.TextValue
import dev.servereditor.graph.IssueCode
import dev.servereditor.graph.TypeRef
import dev.servereditor.graph.ValueType
import dev.servereditor.paper.integrations.VaultBridge
import dev.servereditor.protocol.RegionInfo
import java.io.File
import me.clip.placeholderapi.PlaceholderAPI
import net.kyori.adventure.text.Component
import net.kyori.adventure.text.TextComponent
import net.kyori.adventure.text.format.NamedTextColor
import net.kyori.adventure.text.format.TextColor
import org.bukkit.Bukkit
import org.bukkit.Location
import org.bukkit.Material

/**
 * Holds a single Checks built from the same plugin, hooks and docs folder, and exposes only run.
 */
class IntegrationSelfTest(plugin: ServerEditorPlugin, t: SelfTestHooks, docs: File) {
    /**
     * Shares one pair of fake players and one WorldGuard handle across every check group, so each
     * group sees the membership, positions and balances the previous ones left behind.
     */
    private class Checks(plugin: ServerEditorPlugin, t: SelfTestHooks, docs: File) : IntegrationChecks(plugin, t, docs) {
        /**
         * Alex is reused by every group: he becomes the se-arena owner, collects visit counts and
         * carries a Vault balance through 7, 12, 2, 3 and 13.
         */
        private val alex = fake(10, "Alex")
        private val steve = fake(11, "Steve")

        /**
         * Re-read on each use; the !! throws if the WorldGuard integration is absent, which the
         * detection check is there to report first.
         */
        private val wg get() = plugin.integrations.worldGuard!!

        fun run() {
            // Join everyone the checks use.
            listOf(alex, steve).forEach { said(it); engine.playerJoined(it.uuid) }

            // Waits with a limit of 400 until both players' saved data is loaded, because the
            // per-player variables read through PlaceholderAPI live there; the four groups then
            // start inside this callback.
            t.whenReady(400, { plugin.saved.isLoaded(alex.uuid) && plugin.saved.isLoaded(steve.uuid) }) {
                detected()
                worldGuard()
                placeholders()
                vault()
            }
        }

        private fun detected() {
            // The first check only asks whether each integration is installed and ready, and
            // records names, versions and the economy's name as detail.
            t.check("integrations: WorldGuard, PlaceholderAPI and Vault (with an economy) are detected and ready") {
                val states = plugin.integrations.states()
                t.detail("${states.joinToString { "${it.name} ${it.version}" }}; economy: ${plugin.integrations.economy?.economyName}")
                // The expected list is compared in order, so states must come back as
                // PlaceholderAPI, Vault, WorldGuard.
                all(
                    expect(states.map { "${it.name}:${it.installed}:${it.ready}" },
                        listOf("PlaceholderAPI:true:true", "Vault:true:true", "WorldGuard:true:true")),
                    expect(states.all { it.problem == null && !it.version.isNullOrBlank() }, true),
                )
            }

            // The bundled integration scripts and the Shop template load cleanly, and hello
            // lists the integrations as ready.
            t.check("integrations: hello lists them ready, and the integration smoke scripts and the Shop template load cleanly") {
                // Defines the cuboid from (100, y, 100) to (109, y+40, 109) before the reload, so
                // smoke-wg's region reference resolves and its load has no UNKNOWN_REGION warning
                // that would fail the issue check below.
                wg.defineCuboid(world.name, "se-arena", 100, y, 100, 109, y + 40, 109)
                // Copies the three bundled integration scripts and the shop template into place
                // before one reload picks them all up.
                listOf("smoke-wg", "smoke-papi", "smoke-vault").forEach { install("examples/integrations", it) }
                install("templates", "shop")
                // The reload's first result is the list of per-script loads, keyed by id so each
                // expected script can be looked up.
                val loads = plugin.reloadScripts(Bukkit.getConsoleSender()).first.associateBy { it.id }
                val hello = PaperLinkHost(plugin).hello()
                // all takes each nullable message; a null entry means that part passed.
                all(
                    expect(hello.integrations.map { it.name to it.ready },
                        listOf("PlaceholderAPI" to true, "Vault" to true, "WorldGuard" to true)),
                    *listOf("smoke-wg", "smoke-papi", "smoke-vault", "shop").map { id ->
                        val r = loads[id]
                        // Yields null for a clean load and a failure message otherwise, spread
                        // into all as extra arguments.
                        when {
                            r == null -> "$id was not in the reload"
                            // Any issue fails the check, warnings included, not only a load that
                            // is not ok.
                            !r.ok || r.issues.isNotEmpty() -> "$id: ${r.issues}"
                            else -> null
                        }
                    }.toTypedArray(),
                )
            }
        }

        // -- WorldGuard --

        private val y get() = world.minHeight

        /**
         * One block above the world's minimum height, which lies within the region's vertical span
         * of y to y+40.
         */
        private fun at(x: Double, z: Double) = Location(world, x, y + 1.0, z)

        // Runs one step's transition check, dispatches what fired, and returns which
        // relations fired.
        private fun move(who: PlayerValue, from: Location, to: Location): List<String> {
            // Returns pairs of trigger type and fired data for this single step; dispatching them
            // is what later puts the scripts' messages in the player's queue.
            val changes = plugin.integrations.worldGuardTransitions(who.uuid, who.name, from, to)
            changes.forEach { (type, fired) -> plugin.dispatch(type, fired) }
            // Shortens each trigger type to its relation, so "player_enters_worldguard_region"
            // becomes "enters".
            return changes.map { it.first.removePrefix("player_").removeSuffix("_worldguard_region") }
        }

        /**
         * The region checks rely on se-arena from the detection group and on smoke-wg having
         * loaded there.
         */
        private fun worldGuard() {
            t.check("worldguard: location in region asks WorldGuard (inside, the far edge, outside, another world)") {
                // Asks WorldGuard directly through a LocationValue, with no player involved.
                fun inside(x: Double, z: Double, w: String) = wg.contains(LocationValue(w, x, y + 1.0, z), "se-arena")
                all(
                    expect(inside(100.0, 100.0, world.name), true),
                    // The far edge block is still inside.
                    expect(inside(109.99, 109.99, world.name), true),
                    expect(inside(110.0, 105.0, world.name), false),
                    expect(inside(99.5, 105.0, world.name), false),
                    // A world WorldGuard does not watch is just outside.
                    expect(inside(105.0, 105.0, "no_such_world"), false),
                    expect(wg.exists("SE-ARENA".lowercase()), true),
                )
            }

            // Runs the wgcheck command twice, once with Alex placed at (105, 105) inside se-arena
            // and once at (50, 50) outside.
            t.check("worldguard: the location block in a script, for a player standing inside and outside") {
                // The fake position is what the script's location block reads for Alex; it is
                // removed after both runs so later checks do not inherit it.
                platform.fakePlayers[alex.uuid] = LocationValue(world.name, 105.0, y + 1.0, 105.0)
                val inRun = command("wgcheck", alex)
                // Read straight after each run so the inside and outside messages are not mixed.
                val inside = drain(alex)
                platform.fakePlayers[alex.uuid] = LocationValue(world.name, 50.0, y + 1.0, 50.0)
                val outRun = command("wgcheck", alex)
                val outside = drain(alex)
                platform.fakePlayers.remove(alex.uuid)
                all(ok(inRun), ok(outRun),
                    expect(inside.firstOrNull(), "wg: inside se-arena"),
                    expect(outside.firstOrNull(), "wg: outside se-arena"),
                )
            }

            // Alex is added as owner and Steve as a plain member, then both run wgcheck to read
            // WorldGuard's answer back through the script.
            t.check("worldguard: member and owner are WorldGuard's own answer (owners count as members)") {
                wg.addPlayer(world.name, "se-arena", alex.uuid, true)
                wg.addPlayer(world.name, "se-arena", steve.uuid, false)
                // Both stand at (0, 0), outside se-arena, so wgcheck's first line is the outside
                // message and drop(1) leaves just the member and owner lines.
                for (p in listOf(alex, steve)) platform.fakePlayers[p.uuid] = LocationValue(world.name, 0.0, y + 1.0, 0.0)
                command("wgcheck", alex)
                command("wgcheck", steve)
                val a = drain(alex).drop(1)
                val s = drain(steve).drop(1)
                // A third player added to no region, to see both negative answers.
                val nobody = fake(12, "nobody").also { said(it) }
                platform.fakePlayers[nobody.uuid] = LocationValue(world.name, 0.0, y + 1.0, 0.0)
                command("wgcheck", nobody)
                val n = drain(nobody).drop(1)
                // Clears all three positions so the movement checks start from plain moves.
                for (p in listOf(alex, steve, nobody)) platform.fakePlayers.remove(p.uuid)
                all(
                    expect(a, listOf("wg: member", "wg: owner")),
                    expect(s, listOf("wg: member", "wg: not an owner")),
                    expect(n, listOf("wg: not a member", "wg: not an owner")),
                )
            }

            t.check("worldguard: walking in and out fires enter and leave once each, with the region's id, on the next tick") {
                // Empties Alex's queue so only messages from these moves are compared.
                drain(alex)
                // In x and z: 90.5 to 95.5 stays outside, 95.5 to 100.5 crosses the 100 edge and
                // enters, 100.5 to 101.5 stays inside, and 101.5 to 120.5 passes 110 and leaves.
                val steps = listOf(
                    // Outside to outside, and inside to inside, fire nothing.
                    move(alex, at(90.5, 90.5), at(95.5, 95.5)),
                    move(alex, at(95.5, 95.5), at(100.5, 100.5)),
                    move(alex, at(100.5, 100.5), at(101.5, 101.5)),
                    move(alex, at(101.5, 101.5), at(120.5, 120.5)),
                )
                // Exactly one enter and one leave, each with the region id, is expected from the
                // four steps.
                all(
                    expect(steps, listOf(emptyList<String>(), listOf("enters"), emptyList<String>(), listOf("leaves"))),
                    // Deferred to the next tick.
                    expect(drain(alex), listOf("Entered WorldGuard region se-arena", "Left WorldGuard region se-arena")),
                )
            }

            // Steve has made no earlier move here, so his first step from 99.5 to 100.5 must still
            // count as entering.
            t.check("worldguard: a first move straight into the region counts; with no script listening nothing is asked or kept") {
                val first = move(steve, at(99.5, 105.5), at(100.5, 105.5))
                // Unload the only script using the event; transitions must stop firing.
                plugin.unloadOne("smoke-wg")
                // Inside to far outside would be a leave, but with smoke-wg gone no transition is
                // expected.
                val silent = move(steve, at(100.5, 105.5), at(130.5, 130.5))
                // Reloads smoke-wg from its file so the command and event script are back for
                // anything that uses them afterwards.
                plugin.loadOne("smoke-wg", File(scriptsDir, "smoke-wg.json").readText())
                // Discards Steve's enter message from the first move.
                drain(steve)
                all(
                    expect(first, listOf("enters")),
                    expect(silent, emptyList<String>()),
                )
            }

            // Loads a renamed copy of smoke-wg that points at a region WorldGuard does not have.
            t.check("worldguard: a region id WorldGuard does not have is a load warning, not an error") {
                // The id and command are renamed too, so the copy does not clash with the loaded
                // smoke-wg or its wgcheck command.
                val text = File(scriptsDir, "smoke-wg.json").readText()
                    .replace("\"se-arena\"", "\"se-nowhere\"").replace("\"smoke-wg\"", "\"se-wg-missing\"").replace("\"wgcheck\"", "\"wgcheck2\"")
                val r = plugin.loadOne("se-wg-missing", text)
                // Unloaded right away; only the load result is checked.
                plugin.unloadOne("se-wg-missing")
                // Only UNKNOWN_REGION issues are checked; each must be a warning whose message
                // suggests the /rg define command for the missing id.
                val w = r.issues.filter { it.code == IssueCode.UNKNOWN_REGION }
                all(
                    expect(r.ok, true)?.let { "$it: ${r.issues}" },
                    expect(w.isNotEmpty() && w.all { it.severity.name == "WARNING" && it.message.contains("/rg define se-nowhere") }, true),
                )
            }

            // Gathers every region list pushed to a subscriber across three polls, with an editor
            // region and a new WorldGuard region added between the first and the second.
            t.check("worldguard: the region list for the editor has both sources, and a new WorldGuard region is noticed by the 5-second check") {
                val heard = mutableListOf<List<RegionInfo>>()
                // Each notification carries the whole merged list, so the last one heard is the
                // current state.
                val sub = plugin.integrations.subscribeRegions { heard.add(it) }
                plugin.integrations.pollWorldGuard()
                // An editor-owned region appears in the same list as the WorldGuard ones.
                plugin.regionBook.save(Region.of("se-own", world.name, 0, y, 0, 4, y + 4, 4))
                // The inclusive block counts give 215-200+1 = 16 by 10 by 203-200+1 = 4, the size
                // the check expects.
                wg.defineCuboid(world.name, "se-extra", 200, y, 200, 215, y + 9, 203)
                plugin.integrations.pollWorldGuard()
                // Polls twice in a row; expecting two notifications overall means a repeated poll
                // with nothing new must not add another.
                plugin.integrations.pollWorldGuard()
                // Closing stops further notifications into heard.
                sub.close()
                val last = heard.lastOrNull().orEmpty()
                val extra = last.find { it.name == "se-extra" }
                all(
                    expect(heard.size, 2),
                    expect(last.any { it.source == "server-editor" && it.name == "se-own" }, true),
                    expect(extra?.let { "${it.source} ${it.world} ${it.size.x}x${it.size.y}x${it.size.z}" }, "worldguard ${world.name} 16x10x4"),
                    // The global region is left out.
                    expect(last.none { it.name == "__global__" }, true),
                )
            }
        }

        // -- PlaceholderAPI --

        // True when anything in the tree carries a click, hover or insertion.
        private fun hasEvents(c: Component): Boolean =
            c.clickEvent() != null || c.hoverEvent() != null || c.insertion() != null || c.children().any(::hasEvents)

        // The color a literal has applied, walking the tree to find its node.
        private fun colorOf(c: Component, text: String): TextColor? {
            // Returns the color set on the matching node itself, not one inherited from a parent;
            // the first depth-first match wins.
            if (c is TextComponent && c.content().contains(text)) return c.color()
            // Stops at the first child subtree that finds the text.
            for (child in c.children()) colorOf(child, text)?.let { return it }
            return null
        }

        /**
         * Checks chat resolution of outside placeholders, and the plugin's own placeholders read
         * from outside and from another thread.
         */
        private fun placeholders() {
            // A null player asks with no player, which is how global variables are read below.
            fun papi(who: PlayerValue?, s: String) =
                PlaceholderAPI.setPlaceholders(who?.let { Bukkit.getOfflinePlayer(it.uuid) }, s)

            // A player-targeted message resolves %placeholders% and still carries its
            // color.
            t.check("placeholderapi: a message resolves %placeholders% for its player, colors from them work") {
                // An inline script: the papimsg command sends one literal message to the player
                // who ran it.
                val r = plugin.loadOne("se-papi", """{"format":1,"id":"se-papi","version":1,"triggers":[{"id":"t","type":"command","inputs":{"name":{"literal":"papimsg"}},"entry":"b"}],
                    "blocks":[{"id":"b","type":"send_chat_message","inputs":{"player":{"provided":"player"},"message":{"literal":"Hi %pttest_name%: %pttest_hello% %unknown_thing% 50% off"}}}]}""")
                val run = command("papimsg", alex)
                // The last component sent to Alex is kept so colors and events can be checked on
                // the tree, not only on plain text.
                val comp = platform.capturedComponents[alex.uuid]?.lastOrNull()
                val got = drain(alex)
                // takeIf turns a failed load into a message and a good one into null.
                all(
                    r.ok.takeIf { !it }?.let { r.issues.toString() },
                    ok(run),
                    // Resolved, the unknown placeholder is left as-is, and the color
                    // survives it.
                    expect(got, listOf("Hi 5e1f7e57: Hello Red %unknown_thing% 50% off")),
                    expect(comp?.let { colorOf(it, "Hello") }, NamedTextColor.GREEN),
                    expect(comp?.let { colorOf(it, "Red") }?.asHexString()?.lowercase(), "#ff0000"),
                )
            }

            // Placeholder output that holds shortcodes shows them as typed.
            t.check("placeholderapi: output that tries to add a click, hover or tag shows as typed and adds no event") {
                // A second inline script whose message starts with a color code and then the
                // placeholder; the code must not appear in the text.
                plugin.loadOne("se-papi-evil", """{"format":1,"id":"se-papi-evil","version":1,"triggers":[{"id":"t","type":"command","inputs":{"name":{"literal":"papievil"}},"entry":"b"}],
                    "blocks":[{"id":"b","type":"send_chat_message","inputs":{"player":{"provided":"player"},"message":{"literal":"&7Look: %pttest_evil%"}}}]}""")
                val run = command("papievil", alex)
                val comp = platform.capturedComponents[alex.uuid]?.lastOrNull()
                val got = drain(alex)
                // Unloaded so the papievil command does not stay registered.
                plugin.unloadOne("se-papi-evil")
                all(
                    ok(run),
                    // The shortcodes shipped as typed: lookalike text, not a live button.
                    expect(got, listOf("Look: <click:run_command:'/op Alex'><hover:show_text:'gotcha'>Click me</hover></click>")),
                    expect(comp?.let { hasEvents(it) }, false),
                    // Colors from the placeholder output still apply.
                    expect(comp?.let { colorOf(it, "Click me") }, NamedTextColor.RED),
                )
            }

            // Script variables show up as placeholders: player scope per viewer, global
            // where there is no player.
            t.check("placeholderapi: script variables show up through PlaceholderAPI, per viewer and global") {
                // Each papitest run bumps the runner's visits variable, so Alex ends at 2 and
                // Steve at 1.
                command("papitest", alex) // Alex: visits 1, then 2
                command("papitest", alex)
                command("papitest", steve) // Steve: visits 1
                val chat = drain(alex)
                drain(steve)
                all(
                    expect(papi(alex, "%servereditor_smoke-papi_visits%"), "2"),
                    expect(papi(steve, "%servereditor_smoke-papi_visits%"), "1"),
                    expect(papi(null, "%servereditor_smoke-papi_motd%"), "Welcome"),
                    expect(papi(alex, "%servereditor_smoke-papi_nothing%"), "%servereditor_smoke-papi_nothing%"),
                    // The script sees the same value when it sends.
                    expect(chat.lastOrNull(), "Visits: 2 · Welcome · Alex"),
                )
            }

            // Asks from another thread, as another plugin might, waiting up to 5 seconds.
            val ask = {
                var out = ""
                val th = Thread { out = papi(null, "%servereditor_smoke-papi_motd%") }
                th.start(); th.join(5000); out
            }
            // Answers once on the main thread, changes the global motd, then reads it from another
            // thread, which must still see the old value.
            t.check("placeholderapi: another plugin asking from another thread gets the last main-thread value, refreshed on the next tick") {
                // Make sure it has been answered here once, so the cache is real.
                papi(null, "%servereditor_smoke-papi_motd%")
                // A null player sets the global motd variable.
                plugin.saved.set(null, "motd", TypeRef(ValueType.TEXT), TextValue("Hello there"))
                val off = ask().also { t.detail("off the main thread: '$it', then the next tick refreshes it") }
                expect(off, "Welcome")
            }
            // Two ticks later the other thread sees the new value.
            t.after(2) {
                // Runs two ticks later, after the main thread has had a tick to refresh the value
                // other threads read.
                t.check("placeholderapi: ... and after a tick the other thread sees the new value") {
                    expect(ask(), "Hello there")
                }
            }
        }

        // -- Vault --

        private fun vaultEco(): VaultBridge = plugin.integrations.economy!!

        /**
         * Every Vault check runs inside one deferred block, in the written order, since each
         * starts from the balance the previous one left.
         */
        private fun vault() {
            // The Vault checks run a tick later.
            t.after(1) {
                // Alex starts this check with 7 deposited directly, and the earn script adds 5,
                // giving 12.
                t.check("vault: give money, balance and has money go through the economy") {
                    vaultEco().deposit(alex, 7.0)
                    // 7 deposited, then the script gives 5.
                    command("earn", alex)
                    command("bal", alex)
                    command("rich", alex)
                    all(
                        expect(vaultEco().balance(alex), 12.0),
                        expect(drain(alex), listOf("+5 money", "Balance: 12", "rich: no")),
                    )
                }

                t.check("vault: take money is all or nothing, and the script hears which way it went") {
                    // The first run takes Alex from 12 to 2; the second asks for 10 again, finds
                    // 2, and takes nothing.
                    command("pay10", alex) // 12 -> 2, then 2 is not enough and nothing is taken
                    command("pay10", alex)
                    all(
                        expect(vaultEco().balance(alex), 2.0),
                        expect(drain(alex), listOf("Paid 10, 2 left", "You need 10, you have 2")),
                    )
                }

                // A deposit the economy refuses (a balance cap) surfaces as the economy's
                // own reason, stopping the run.
                t.check("vault: a deposit the economy refuses stops the run with the economy's reason") {
                    // Pushes Steve close to the economy's balance cap so the script's own deposit
                    // is refused.
                    vaultEco().deposit(steve, 999_999.0)
                    val run = command("earn", steve)
                    drain(steve)
                    all(
                        expect(run.status, RunStatus.ABORTED),
                        expect(run.error?.message?.contains("balance cap") == true, true),
                    )
                }

                // Once the economy is there, auto uses it.
                t.check("vault economy: economy mode auto uses Vault when it is ready, and hello says so") {
                    // With default settings the money provider is auto and resolves to Vault.
                    val hello = PaperLinkHost(plugin).hello()
                    all(
                        expect(engine.money.provider, "vault"),
                        expect(hello.economy?.let { "${it.mode} ${it.provider} ${it.economyName != null}" }, "auto vault true"),
                    )
                }

                // The shop's buy action takes Vault money and gives the item into a live
                // inventory, and a purchase the buyer cannot afford is refused.
                t.check("vault economy: the Shop template's buy action takes real Vault money, gives the item, and refuses when the buyer cannot pay") {
                    // A new player so the purchase starts from a known balance and an empty
                    // inventory.
                    val buyer = fake(13, "buyer").also { said(it); engine.playerJoined(it.uuid) }
                    plugin.menus.testPlayers.add(buyer.uuid)
                    // A 36-slot inventory for the buyer, which the shop gives the item into.
                    platform.testInventories[buyer.uuid] = Bukkit.createInventory(null, 36)
                    // Where the buyer stands.
                    platform.testFeet[buyer.uuid] = Location(world, 800.5, y + 2.0, 800.5)
                    vaultEco().deposit(buyer, 150.0)

                    // Looks up the open menu session on each call rather than keeping the first
                    // id.
                    fun session() = engine.menus.session(buyer.uuid)!!.id
                    command("shop", buyer)
                    // Slot 10 is the diamond: the first click buys it, taking 150 down to 50.
                    plugin.menus.clicked(buyer.uuid, session().toLong(), 10, ClickKind.LEFT)
                    // Clears recorded clicks so the second click is not held back by the cooldown.
                    engine.forgetMenuClicks(buyer.uuid) // as the click cooldown would have
                    // The same click again now needs 100 against a balance of 50 and is refused.
                    plugin.menus.clicked(buyer.uuid, session().toLong(), 10, ClickKind.LEFT)

                    // The inventory holds a single diamond, so the refused buy gave nothing.
                    val inv = platform.testInventories[buyer.uuid]!!
                    all(
                        expect(vaultEco().balance(buyer), 50.0), // 150 − 100 for the diamond
                        expect(inv.contents.filterNotNull().map { it.type }, listOf(Material.DIAMOND)),
                        expect(drain(buyer), listOf(
                            "You bought 1 Diamond for 100 coins.",
                            "You need 100 coins for that (you have 50).",
                        )),
                    )
                }

                // set_money goes to the economy like the others; in economy mode 'internal'
                // the same block takes the script-owned path and leaves Vault untouched.
                t.check("vault economy: Set money goes through Vault; economy mode internal ignores Vault") {
                    // An inline script whose command sets the runner's money to 3.
                    val r = plugin.loadOne("se-setmoney", """{"format":1,"id":"se-setmoney","version":1,"triggers":[{"id":"t","type":"command","inputs":{"name":{"literal":"setmoney"}},"entry":"b"}],
                        "blocks":[{"id":"b","type":"set_money","inputs":{"player":{"provided":"player"},"amount":{"literal":3}}}]}""")
                    // Under auto mode Alex's Vault balance goes from 2 to 3.
                    val first = command("setmoney", alex) // provider auto: Vault
                    val viaVault = vaultEco().balance(alex)

                    // Switches to the internal economy, so the next run must use the script-owned
                    // balance.
                    engine.money.settings = EconomySettings(EconomyMode.INTERNAL)
                    // Vault now holds 13 for Alex, which the internal run must neither read nor
                    // change.
                    vaultEco().deposit(alex, 10.0) // economy says 13; a script must not see it
                    val second = command("setmoney", alex)
                    val internal = engine.money.internal.balance(alex)
                    val vaultAfter = vaultEco().balance(alex)
                    // Restores the default settings and unloads the script so nothing after this
                    // sees internal mode.
                    engine.money.settings = EconomySettings()
                    plugin.unloadOne("se-setmoney")

                    all(
                        r.ok.takeIf { !it }?.let { r.issues.toString() },
                        ok(first),
                        ok(second),
                        expect(viaVault, 3.0),      // the economy said 3
                        expect(internal, 3.0),      // the script's own number was set instead
                        expect(vaultAfter, 13.0),   // and Vault was never told
                    )
                }
            }
        }
    }

    /**
     * Built once when the outer object is made, so both fake players exist before run is called.
     */
    private val checks = Checks(plugin, t, docs)

    /**
     * Returns once the first checks are scheduled; the waits and t.after blocks finish on later
     * ticks.
     */
    fun run() {
        checks.run()
    }
}
