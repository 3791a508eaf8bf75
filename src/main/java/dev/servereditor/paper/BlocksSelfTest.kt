/*
 * Runs a two-round, in-server test of the script blocks that act on the world, against scripts
 * written into the plugin's scripts folder. Every check body returns null when all of its
 * expectations hold, and otherwise returns the mismatches joined by "; ". Round 1 runs the API and
 * trigger checks straight away. It then hands the remaining steps (timer, daily rewards, kills,
 * board refresh, duplicate and orphan holograms, removal) to callbacks passed to t.after and
 * t.whenReady, and each step starts the next; the last one calls done. Round 2 relies on the
 * kills, the last_daily time and the kill-board hologram that round 1 left behind, and it ends by
 * deleting the kill counter's script. The tester's chat, item and sound captures are shared lists,
 * cleared before each read. The clock offset is moved to fake the passing of time and set back to
 * zero afterwards.
 */
package dev.servereditor.paper

import dev.servereditor.ServerEditorPlugin
import dev.servereditor.engine.EntityValue
import dev.servereditor.engine.HologramSpec
import dev.servereditor.engine.ListValue
import dev.servereditor.engine.NumberValue
import dev.servereditor.engine.PlayerValue
import dev.servereditor.engine.RunStatus
import dev.servereditor.engine.StoredValue
import dev.servereditor.engine.TextValue
import dev.servereditor.graph.TypeRef
import dev.servereditor.graph.ValueType
import net.kyori.adventure.text.Component
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer
import net.kyori.adventure.title.Title
import org.bukkit.Bukkit
import org.bukkit.Location
import org.bukkit.attribute.Attribute
import org.bukkit.entity.Cow
import org.bukkit.entity.Pig
import org.bukkit.entity.Player
import org.bukkit.entity.TextDisplay
import org.bukkit.event.HandlerList
import org.bukkit.event.entity.EntityDeathEvent
import org.bukkit.event.entity.PlayerDeathEvent
import org.bukkit.event.player.PlayerJoinEvent
import org.bukkit.event.player.PlayerQuitEvent
import org.bukkit.event.world.EntitiesLoadEvent
import org.bukkit.persistence.PersistentDataType
import java.io.File
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.math.abs

/**
 * The self-test for the blocks that reach the world: which API calls this
 * server has, the join, leave, death and kill triggers, the timer, daily
 * rewards and the kill leaderboard hologram. Round 2 runs after a restart
 * and checks what was saved in round 1.
 */
class BlocksSelfTest(
    private val plugin: ServerEditorPlugin,
    private val t: SelfTestHooks,
) {
    /**
     * Starts as a no-op; run stores the caller's callback here, and the last step of each round
     * calls it, so the round counts as finished only when the whole callback chain has run.
     */
    private var done: () -> Unit = {}
    private val tester = SelfTest.TESTER
    private val scriptsDir = File(plugin.dataFolder, "scripts")
    /**
     * getOrPut returns the list already stored for the tester, or stores this new one, so sent is
     * the same instance the platform appends chat to; clearing it here clears the platform's
     * capture too.
     */
    private val sent = plugin.platform.captured.getOrPut(tester.uuid) { mutableListOf() }
    private val items = plugin.platform.capturedItems.getOrPut(tester.uuid) { mutableListOf() }
    private val sounds = plugin.platform.capturedSounds.getOrPut(tester.uuid) { mutableListOf() }
    /**
     * Hologram keys join the script id and the block id with a colon, as the "ghost:b1" and
     * "blocks-tmp-board:b" checks below also assume.
     */
    private val board = "smoke-kill-counter:b_board"
    private val plain = PlainTextComponentSerializer.plainText()

    /**
     * One script with triggers of each new kind; their entry blocks send
     * chat lines, which the captures read back.
     */
    private val triggersScript = """{"format":1,"id":"blocks-triggers","version":1,
        "triggers":[
          {"id":"t_join","type":"player_join","entry":"j"},
          {"id":"t_join_new","type":"player_join","inputs":{"only_new_players":{"literal":true}},"entry":"jn"},
          {"id":"t_leave","type":"player_leave","entry":"l"},
          {"id":"t_die","type":"player_death","entry":"d"},
          {"id":"t_die_pk","type":"player_death","inputs":{"killed_by":{"literal":"player"}},"entry":"dk"},
          {"id":"t_zombie","type":"player_kills","inputs":{"victim":{"literal":"ZOMBIE"}},"entry":"z"},
          {"id":"t_cow","type":"player_kills","inputs":{"victim":{"literal":"minecraft:cow"}},"entry":"c"},
          {"id":"t_bc","type":"command","inputs":{"name":{"literal":"blocksbroadcast"}},"entry":"bc"}],
        "blocks":[
          ${msg("j", "joined")}, ${msg("jn", "joined new")}, ${msg("l", "left")}, ${msg("d", "died")},
          {"id":"dk","type":"send_chat_message","inputs":{"player":{"provided":"player"},"message":{"block":"dkj"}}},
          {"id":"dkj","type":"join_text","inputs":{"a":{"literal":"killed by "},"b":{"block":"dkn"}}},
          {"id":"dkn","type":"player_name","inputs":{"player":{"provided":"killer"}}},
          {"id":"z","type":"send_chat_message","inputs":{"player":{"provided":"killer"},"message":{"provided":"victim_type"}}},
          ${msg("c", "cow")},
          {"id":"bc","type":"broadcast_message","inputs":{"message":{"literal":"round 1 selftest broadcast"}}}]}"""

    /**
     * Builds a send_chat_message block that sends a fixed text to the provided player; the text
     * goes in unescaped, so callers pass only plain words without quotes or backslashes.
     */
    private fun msg(id: String, text: String) = """{"id":"$id","type":"send_chat_message","inputs":{"player":{"provided":"player"},"message":{"literal":"$text"}}}"""

    /**
     * Clears the chat capture, fires every subscriber of the trigger type, and returns the errors
     * of runs that did not end DONE, followed by the chat lines they sent. For example, one clean
     * run that says "joined" gives ["joined"]; a failed run puts its error first, so the
     * comparison fails with the reason visible.
     */
    private fun dispatch(type: String, f: Fired): List<String> {
        sent.clear()
        val runs = plugin.dispatch(type, f)
        val problems = runs.map { if (it.status == RunStatus.DONE) "" else it.error.toString() }.filter { it.isNotEmpty() }
        return problems + said()
    }

    /**
     * The index fills the last two digits of the UUID, so k1 ends in 0201 and i up to 99 keeps the
     * UUID well formed; killers use 02 and offline writers use 03 there, so the two sets never
     * share a UUID.
     */
    private fun killer(i: Int) = PlayerValue(UUID.fromString("5e1f7e57-0000-4000-8000-0000000002%02d".format(i)), "k$i")
    private fun offlineWriter(i: Int) = PlayerValue(UUID.fromString("5e1f7e57-0000-4000-8000-0000000003%02d".format(i)), "o$i")

    /**
     * Gives null on a match, so its result can be returned from a check body or passed to all.
     */
    private fun expect(actual: Any?, expected: Any?) =
        if (actual == expected) null else "expected $expected, got $actual"

    /**
     * Drops the nulls and joins what is left; when every part matched, the empty join becomes
     * null, which means a pass.
     */
    private fun all(vararg problems: String?): String? = problems.filterNotNull().joinToString("; ").ifEmpty { null }

    /**
     * Blocks the calling thread for up to 10 seconds on the storage future; a slower read throws a
     * TimeoutException, which surfaces as an exception inside the enclosing check.
     */
    private fun stored(owner: UUID?, name: String): StoredValue? =
        plugin.saved.readStored(owner, name).get(10, TimeUnit.SECONDS)

    /**
     * Takes a snapshot before clearing, so the list returned is unaffected by later chat.
     */
    private fun said(): List<String> = sent.toList().also { sent.clear() }

    /**
     * Every location in this test is in the first loaded world; with no worlds loaded, first()
     * throws.
     */
    private fun world() = Bukkit.getWorlds().first()

    private fun scriptText(id: String) = File(scriptsDir, "$id.json").readText()

    /**
     * Keeps only the per-script results of the reload (id, ok, issues, current, changed) and drops
     * the second half of the pair.
     */
    private fun reload() = plugin.reloadScripts(Bukkit.getConsoleSender()).first

    /**
     * Counts only listeners registered by this plugin instance, so listeners from other plugins on
     * the same list do not disturb the before/after comparisons.
     */
    private fun ours(list: HandlerList) = list.registeredListeners.count { it.plugin === plugin }

    /**
     * The phase decides which round runs; both rounds must eventually call done for the caller to
     * continue.
     */
    fun run(whenDone: () -> Unit) {
        done = whenDone
        if (t.phase == 1) phase1() else phase2()
    }

    // ---- round 1: everything new ------------------------------------

    private fun phase1() {
        // api and triggers finish synchronously; timer only schedules work, so daily and
        // everything after it run later, inside its callback.
        api()
        triggers()
        timer()
    }

    /** Runs f and notes what failed: absent members are checked, never assumed. */
    private fun need(missing: MutableList<String>, what: String, f: () -> Any?) {
        // Catches Throwable because a missing member can appear as a reflective exception, a
        // linkage error or the IllegalStateException thrown by check, and each of these should be
        // recorded rather than end the test.
        @Suppress("TooGenericExceptionCaught")
        try {
            f()
        } catch (e: Throwable) {
            missing.add("$what ($e)")
        }
    }

    private fun api() {
        t.check("round 1 api: what title, sound, heal, broadcast and the hologram call exists on this server") {
            val missing = mutableListOf<String>()
            // getMethod matches parameter types exactly, so float parameters need the primitive
            // float class; the boxed Float class would not find the method.
            val float = Float::class.javaPrimitiveType!!
            // A static field is read with a null receiver; the !! turns a null value into a
            // failure that gets recorded.
            need(missing, "Attribute.MAX_HEALTH") { Attribute::class.java.getField("MAX_HEALTH").get(null)!! }
            need(missing, "Player.showTitle") { Player::class.java.getMethod("showTitle", Title::class.java) }
            need(missing, "Player.playSound(Location, String, float, float)") {
                Player::class.java.getMethod("playSound", Location::class.java, String::class.java, float, float)
            }
            need(missing, "Bukkit.broadcast(Component)") { Bukkit::class.java.getMethod("broadcast", Component::class.java) }
            need(missing, "Player.setFoodLevel, setSaturation") {
                Player::class.java.getMethod("setFoodLevel", Int::class.javaPrimitiveType!!)
                Player::class.java.getMethod("setSaturation", float)
            }
            need(missing, "TextDisplay.text(Component)") { TextDisplay::class.java.getMethod("text", Component::class.java) }
            need(missing, "EntitiesLoadEvent handlers") { EntitiesLoadEvent.getHandlerList() }
            // exists may give null, and only an explicit true counts as present.
            need(missing, "sound entity.player.levelup") { check(PaperRegistries.exists("sound", "entity.player.levelup") == true) }
            need(missing, "sound entity.experience_orb.pickup (the play sound default)") { check(PaperRegistries.exists("sound", "entity.experience_orb.pickup") == true) }
            // An empty list becomes null, so the check passes only when nothing was missing.
            missing.joinToString("; ").ifEmpty { null }
        }
    }

    private fun triggers() {
        // The handler lists of the events the new triggers listen on.
        val joinLists = listOf(PlayerJoinEvent.getHandlerList(), PlayerQuitEvent.getHandlerList(),
            PlayerDeathEvent.getHandlerList(), EntityDeathEvent.getHandlerList())
        // Counts are taken before the script is written, so each later count is compared as an
        // increase over this baseline.
        val before = joinLists.map(::ours)
        File(scriptsDir, "blocks-triggers.json").writeText(triggersScript)
        // single throws if the reload reports the script zero times or more than once.
        val loaded = reload().single { it.id == "blocks-triggers" }
        t.check("triggers: a script with join, leave, death and kill triggers loads") {
            if (loaded.ok) null else loaded.issues.toString()
        }
        // Each of the four lists must have gained exactly one listener of ours.
        t.check("triggers: each gets one Bukkit listener") {
            val now = joinLists.map(::ours)
            t.detail("listeners ours before $before, after $now")
            all(
                expect(now[0] - before[0], 1), expect(now[1] - before[1], 1),
                expect(now[2] - before[2], 1), expect(now[3] - before[3], 1),
            )
        }
        // Entries 2 and 3 of joinLists are expected to be the same object, so their counts read
        // the same list.
        t.check("triggers: a player's death reaches the entity death listener (they share one handler list on this server)") {
            // getDeclaredMethod looks only at methods the class itself declares, not inherited
            // ones, so false means PlayerDeathEvent uses the handler list it inherits from
            // EntityDeathEvent.
            val declared = try {
                PlayerDeathEvent::class.java.getDeclaredMethod("getHandlerList"); true
            } catch (e: NoSuchMethodException) {
                false
            }
            all(
                expect(declared, false),
                expect(joinLists[2] === joinLists[3], true),
            )
        }
        val worldName = world().name
        // A repeat join should run only t_join; a first join also runs t_join_new. The two chat
        // lines are sorted because the order of the runs is not fixed.
        t.check("triggers: player_join runs for everyone, and the only-new-players one only for a first join") {
            all(
                expect(dispatch("player_join", joinFired(tester, worldName, false)), listOf("joined")),
                expect(dispatch("player_join", joinFired(tester, worldName, true)).sorted(), listOf("joined", "joined new")),
            )
        }
        t.check("triggers: player_leave runs with the player") {
            expect(dispatch("player_leave", Fired(mapOf("player" to tester), worldName) { true }), listOf("left"))
        }
        // Without a killer, only t_die answers. With k1 as killer, t_die_pk also runs and joins
        // "killed by " with the killer's name, giving "killed by k1".
        t.check("triggers: player_death provides the killer only when another player killed them") {
            all(
                expect(dispatch("player_death", deathFired(tester, null, worldName)), listOf("died")),
                expect(dispatch("player_death", deathFired(tester, killer(1), worldName)).sorted(), listOf("died", "killed by k1")),
            )
        }
        // A real cow is spawned, so the entity type id comes from a live entity and not from a
        // literal.
        val cow = world().spawn(world().spawnLocation.add(3.5, 1.0, 3.5), Cow::class.java)
        val cowId = entityTypeId(cow)
        // The t_cow filter is the literal "minecraft:cow", but the type id read from the cow is
        // expected to be "COW"; the check requires the filter to match it anyway.
        t.check("triggers: player_kills provides killer, victim and victim_type, and the victim filter picks the type") {
            val value = killer(1)
            fun matchingIds(f: Fired) = plugin.router.subscribers("player_kills")
                .filter { it.script.id == "blocks-triggers" && f.matches(it.filters) }.map { it.trigger.id }
            val f = killFired(value, EntityValue(cow.uniqueId), cowId, worldName)
            val sub = plugin.router.subscribers("player_kills").single { it.trigger.id == "t_cow" }
            // The t_cow trigger is started directly with the fired values, so this run's status is
            // checked apart from the dispatch path.
            val run = plugin.engine.start(sub.script, sub.trigger, f.provided, worldName)
            all(
                expect(cowId, "COW"),
                expect(matchingIds(f), listOf("t_cow")),
                expect(run.status, RunStatus.DONE),
                expect(f.provided.keys, setOf("player", "killer", "victim", "victim_type")),
                expect(matchingIds(killFired(killer(1), EntityValue(cow.uniqueId), "ZOMBIE", worldName)), listOf("t_zombie")),
            )
        }
        // Removed right after the check so the cow does not stay in the world.
        cow.remove()
        // Sets the pig's health to zero, so the pig dies through the server's own death event and
        // not through a built Fired; with no player killer, the tester's kills and chat must stay
        // unchanged.
        t.check("triggers: a mob that dies without a player killer starts no kill trigger (the real event)") {
            val pig = world().spawn(world().spawnLocation.add(4.5, 1.0, 4.5), Pig::class.java)
            val before = stored(tester.uuid, "kills")
            pig.health = 0.0
            all(
                expect(pig.isDead, true),
                expect(stored(tester.uuid, "kills"), before),
                expect(said(), emptyList<String>()),
            )
        }
        t.check("broadcast: the block reaches Bukkit.broadcast without error (no players are online to read it)") {
            // The command subscriber is looked up by its name filter; single fails if
            // blocksbroadcast is missing or registered twice.
            val sub = plugin.router.subscribers("command").single { it.filters["name"] == TextValue("blocksbroadcast") }
            val run = plugin.engine.start(sub.script, sub.trigger,
                mapOf("player" to tester, "args" to ListValue(emptyList(), ValueType.TEXT)), worldName)
            expect(run.status, RunStatus.DONE)
        }
        t.check("broadcast: captured text is the formatted message") {
            val got = mutableListOf<String>()
            // The capture list is set only around this one run and set back to null afterwards, so
            // later broadcasts are not collected into it.
            plugin.platform.capturedBroadcasts = got
            val sub = plugin.router.subscribers("command").single { it.filters["name"] == TextValue("blocksbroadcast") }
            plugin.engine.start(sub.script, sub.trigger,
                mapOf("player" to tester, "args" to ListValue(emptyList(), ValueType.TEXT)), worldName)
            plugin.platform.capturedBroadcasts = null
            expect(got, listOf("round 1 selftest broadcast"))
        }
        // Deleting the file and reloading is what must unregister the four listeners.
        File(scriptsDir, "blocks-triggers.json").delete()
        reload()
        t.check("triggers: removing the script removes its listeners again") {
            expect(joinLists.map(::ours), before)
        }
    }

    // ---- the timer --------------------------------------------------

    private fun timer() {
        // Each entry pairs the engine's tick with the server's current tick at the moment the
        // timer fires.
        val fires = mutableListOf<Pair<Long, Int>>()
        // Only fires of the smoke-timer script are recorded; that script has to be loaded already,
        // because this test writes no timer script.
        plugin.timers.onFire = { s, tick -> if (s.script.id == "smoke-timer") fires.add(tick to Bukkit.getCurrentTick()) }
        var runsBefore = 0.0
        // The baseline is read one callback later than the hook is set; a missing variable counts
        // as 0.
        t.after(1) { runsBefore = stored(null, "timer_runs")?.json?.toDouble() ?: 0.0 }
        // The hook is reset first so no fire is recorded after the measurement window closes.
        t.after(75) {
            plugin.timers.onFire = { _, _ -> }
            t.check("timer: smoke-timer (every 0.5 s) fired every 10 ticks, on the engine's ticks and the server's") {
                val engineGaps = fires.zipWithNext { a, b -> b.first - a.first }
                val serverGaps = fires.zipWithNext { a, b -> b.second - a.second }
                t.detail("${fires.size} runs in 75 ticks, gaps $engineGaps / $serverGaps")
                // 75 ticks at 10 ticks apart allow about 7 runs; 6 to 8 covers where the first
                // fire falls relative to the start.
                all(
                    if (fires.size in 6..8) null else "expected 6 to 8 runs in 75 ticks, got ${fires.size}",
                    expect(engineGaps.toSet(), setOf(10L)),
                    expect(serverGaps.toSet(), setOf(10)),
                )
            }
            t.check("timer: each run counted in the saved global variable") {
                val after = stored(null, "timer_runs")?.json?.toDouble() ?: 0.0
                t.detail("timer_runs $runsBefore -> $after")
                // One run is allowed to be missing from the saved count, for a fire before the
                // baseline read or a save still pending. For example, 7 fires require at least 6
                // more saved runs.
                if (after - runsBefore >= fires.size - 1) null
                else "expected at least ${fires.size - 1} more runs saved, got ${after - runsBefore}"
            }
            // Runs only after the timer window, so the rest of round 1 is chained from here.
            daily()
        }
    }

    // ---- daily rewards: server clock, faked -------------------------

    private fun command(name: String, who: PlayerValue = tester) {
        // Finds the command trigger by its name filter and starts it with the tester (or the given
        // player) and an empty text list as args.
        val sub = plugin.router.subscribers("command").single { it.filters["name"] == TextValue(name) }
        val run = plugin.engine.start(sub.script, sub.trigger,
            mapOf("player" to who, "args" to ListValue(emptyList(), ValueType.TEXT)), world().name)
        // PAUSED is accepted as well as DONE; any other status throws an IllegalStateException
        // carrying the run's error, and the enclosing check receives it.
        check(run.status == RunStatus.DONE || run.status == RunStatus.PAUSED) { "/$name: ${run.error}" }
    }

    private fun daily() {
        // All three captures start empty, so the item and sound counts below count only /daily's
        // effects.
        items.clear(); sent.clear(); sounds.clear()
        t.check("daily: the first /daily gives the reward, a message and a sound, and saves the time") {
            val said = dailyClaim()
            val last = stored(tester.uuid, "last_daily")?.json?.toDouble()
            t.detail("said $said, last_daily $last")
            all(
                expect(said, listOf("✔ Daily reward claimed. Come back tomorrow!")),
                expect(items.size, 1), expect(items.singleOrNull()?.type?.name, "DIAMOND"),
                expect(sounds.size, 1),
                if (last != null && abs(last - System.currentTimeMillis() / 1_000.0) < 30.0) null
                else "last_daily is not about now: $last",
            )
        }
        t.check("daily: a second /daily right away is refused with a friendly time left, and gives nothing") {
            val said = dailyClaim()
            t.detail("$said")
            all(
                if (said.size == 1 && Regex("✘ Already claimed\\. Come back in (1d|23h 59m)").matches(said[0])) null else "got $said",
                expect(items.size, 1),
            )
        }
        t.check("daily: 5 seconds before the 24 hours are up it is still refused, with the seconds left") {
            // 86,395,000 ms is 24 hours minus 5 seconds, so about 5 seconds should remain; the
            // pattern allows 4 to 6.
            plugin.clockOffsetMillis = 86_395_000
            val said = dailyClaim()
            t.detail("$said")
            all(
                if (said.size == 1 && Regex("✘ Already claimed\\. Come back in [4-6]s").matches(said[0])) null else "got $said",
                expect(items.size, 1),
            )
        }
        t.check("daily: after the 24 hours it gives the reward again, and saves the new time") {
            // 86,402,000 ms is 24 hours plus 2 seconds, so the wait is over; the new time is saved
            // from the shifted clock, about a day ahead of the real time.
            plugin.clockOffsetMillis = 86_402_000
            val said = dailyClaim()
            val last = stored(tester.uuid, "last_daily")?.json?.toDouble() ?: 0.0
            t.detail("said $said, last_daily $last")
            all(
                expect(said, listOf("✔ Daily reward claimed. Come back tomorrow!")),
                expect(items.size, 2),
                if (last > System.currentTimeMillis() / 1_000.0 + 86_000) null else "last_daily should be a day ahead (the faked clock): $last",
            )
        }
        // The offset goes back to zero before anything else runs; last_daily stays about a day
        // ahead, which round 2's daily checks depend on.
        plugin.clockOffsetMillis = 0
        kills()
    }

    /**
     * Clears the chat capture before the command runs, so only /daily's reply is returned.
     */
    private fun dailyClaim(): List<String> { sent.clear(); command("daily"); return said() }

    // ---- top killers and the killboard ------------------------------

    private fun everyone() = (1..12).map(::killer)
    /** Players with a known name whose kills are written straight to storage; they are never online. */
    private fun offlineOnly() = listOf(offlineWriter(1) to 5, offlineWriter(2) to 6, offlineWriter(3) to 20)
    /**
     * A new Location on each call, half a block in and two blocks above the spawn point; callers
     * add their own offsets to it.
     */
    private fun at() = world().spawnLocation.add(0.5, 2.0, 0.5)

    private fun kills() {
        // String.replace leaves the text unchanged when the exact location snippet is absent, in
        // which case the script keeps its original location input.
        val at = at()
        // A fixed place: this test must not depend on where the tester stands.
        val text = scriptText("smoke-kill-counter").replace(
            "\"location\": {\"block\": \"v_eyes\"}",
            "\"location\": {\"literal\": {\"x\": ${at.x}, \"y\": ${at.y}, \"z\": ${at.z}, \"world\": \"${world().name}\"}}",
        )
        File(scriptsDir, "smoke-kill-counter.json").writeText(text)
        // Writing changed text is what makes the reload report a new version.
        t.check("kills: smoke-kill-counter with a fixed place loads as a new version") {
            val r = reload().single { it.id == "smoke-kill-counter" }
            t.detail("v${r.current?.version}")
            if (r.ok) null else r.issues.toString()
        }
        // Starts loading the saved data of all twelve killers, which must finish before kills are
        // counted.
        everyone().forEach { plugin.engine.playerJoined(it.uuid) }
        // playerJoined starts the reads; the kills wait until every player's data is loaded.
        t.whenReady(400, { everyone().all { plugin.saved.isLoaded(it.uuid) } }) { _ -> killRun() }
    }

    /**
     * Each killer's name is remembered before their kills are dispatched, so the board can show
     * names for all twelve.
     */
    private fun killRun() {
        val cow = world().spawn(world().spawnLocation.add(3.5, 1.0, 3.5), Cow::class.java)
        val type = entityTypeId(cow)
        // k1 kills once, k2 twice, ... k12 twelve times.
        everyone().forEachIndexed { index, p ->
            plugin.saved.rememberName(p.uuid, p.name)
            // Index 0 is k1, so the repeat count index + 1 gives k1 one kill up to k12 twelve.
            repeat(index + 1) { plugin.dispatch("player_kills", killFired(p, EntityValue(cow.uniqueId), type, world().name)) }
        }
        // The offline players' kills are set straight in storage.
        offlineOnly().forEach { (p, n) ->
            plugin.saved.rememberName(p.uuid, p.name)
            // Offline totals are written straight to storage without any trigger, so the board
            // must read stored values and not only players who are online.
            plugin.saved.set(p.uuid, "kills", TypeRef.parse("number"), NumberValue(n.toDouble()))
        }
        cow.remove()

        // Each player's stored kills must equal their index plus one: 1 through 12 in order.
        t.check("kills: every kill is saved for the player who made it") {
            val got = everyone().map { stored(it.uuid, "kills")?.json?.toDouble()?.toInt() }
            expect(got, (1..12).toList())
        }
        // /killboard must place exactly one display and register the board under its key.
        t.check("kills: /killboard makes the hologram: one text display with the board's key") {
            command("killboard")
            val found = plugin.holograms.loadedFor(board)
            t.detail("${found.size} text display(s) at ${found.firstOrNull()?.location?.run { "${blockX},${blockY},${blockZ}" }}")
            all(expect(found.size, 1), expect(plugin.engine.leaderboards.has(board), true))
        }
        // 15 players, the 12 online and the 3 offline: the top 10 by kills, ties by name.
        val expected = (everyone().mapIndexed { i, p -> p.name to i + 1 }
            + offlineOnly().map { it.first.name to it.second })
            .sortedWith(ThenByKey(ByCountDescending<String>())).take(10)
            .mapIndexed { i, (name, n) -> "${i + 1}. $name - $n" }
        // Waits until the board shows the title and ten lines. Ordered by kills with ties by name,
        // the expected list is o3 20, k12 12, k11 11, k10 10, k9 9, k8 8, k7 7, k6 6, o2 6, k5 5:
        // k6 comes before o2 by name, and o1 with 5 falls below k5 and misses the top ten.
        t.whenReady(600, { boardLines().size == 11 }) { waited ->
            t.check("kills: the hologram shows the top 10 of 15 players, offline ones included, ties by name") {
                t.detail("after $waited ticks: ${boardLines()}")
                all(
                    expect(boardLines().firstOrNull(), "Top killers"),
                    expect(boardLines().drop(1), expected),
                )
            }
            // Continues the chain only after the board check has run.
            update()
        }
    }

    /**
     * Empty when there is no display for the board or more than one, so every line check below
     * fails unless exactly one display exists.
     */
    private fun boardLines(): List<String> =
        plugin.holograms.loadedFor(board).singleOrNull()?.let { plugin.holograms.plain(it) }?.lines().orEmpty()

    private fun update() {
        val cow = world().spawn(world().spawnLocation.add(3.5, 1.0, 3.5), Cow::class.java)
        val type = entityTypeId(cow)
        // k1 had 1 kill, so 30 more make 31, which moves k1 above o3's 20.
        repeat(30) { plugin.dispatch("player_kills", killFired(killer(1), EntityValue(cow.uniqueId), type, world().name)) }
        cow.remove()
        // The board refreshes on its own; 700 ticks is only an upper bound for the wait.
        t.whenReady(700, { boardLines().getOrNull(1) == "1. k1 - 31" }) { waited ->
            t.check("kills: after more kills the hologram refreshes by itself (10 s) and k1 leads") {
                // The waited count tells how long the board took to refresh by itself.
                t.detail("after $waited ticks: ${boardLines().take(3)}")
                all(
                    expect(boardLines().getOrNull(1), "1. k1 - 31"),
                    expect(boardLines().size, 11),
                    expect(boardLines().getOrNull(2), "2. o3 - 20"),
                )
            }
            // Duplicate and orphan checks start once the refresh is confirmed.
            noDuplicate()
        }
    }

    private fun noDuplicate() {
        // An unchanged file must not place a second display.
        t.check("hologram: a reload with nothing changed leaves exactly one") {
            reload()
            expect(plugin.holograms.loadedFor(board).size, 1)
        }
        t.check("hologram: reloading an edited script (a new version) leaves exactly one") {
            // An unchanged file is not a new version; an appended line is.
            File(scriptsDir, "smoke-kill-counter.json").appendText("\n")
            // changed must be true, showing the reload took the appended newline as a new version,
            // while still one display and one board with this key remain.
            val r = reload().single { it.id == "smoke-kill-counter" }
            all(
                expect(r.changed, true),
                expect(plugin.holograms.loadedFor(board).size, 1),
                expect(plugin.engine.leaderboards.all().count { it.key == board }, 1),
            )
        }
        t.check("hologram: running /killboard again and again leaves exactly one") {
            // Repeated /killboard runs must reuse the one display and not add more.
            repeat(3) { command("killboard") }
            expect(plugin.holograms.loadedFor(board).size, 1)
        }
        t.check("hologram: a duplicate entity with the same key is removed when it is found (a chunk loading late)") {
            // single throws if there is not exactly one display, and the cast fails if that
            // display is not a TextDisplay.
            val keep = plugin.holograms.loadedFor(board).single() as TextDisplay
            // The spawn callback runs before the entity is added to the world, so the copy appears
            // already carrying the same key and spec as the kept display.
            val extra = world().spawn(keep.location, TextDisplay::class.java) { d ->
                d.persistentDataContainer.set(HOLOGRAM_KEY, PersistentDataType.STRING, board)
                d.persistentDataContainer.set(
                    HOLOGRAM_SPEC, PersistentDataType.STRING,
                    keep.persistentDataContainer.get(HOLOGRAM_SPEC, PersistentDataType.STRING)!!,
                )
            }
            // adopt is called by hand, as for an entity found when its chunk loads; the newcomer
            // must be removed and the original kept.
            plugin.holograms.adopt(extra)
            all(
                expect(extra.isValid, false), expect(keep.isValid, true),
                expect(plugin.holograms.loadedFor(board).size, 1),
            )
        }
        t.check("hologram: one found for a script that does not exist is removed (an orphan from a deleted script)") {
            // The spec names the script "ghost", which no loaded script has, so adopt must remove
            // the display and must not register a board for it.
            val ghost = world().spawn(at().add(4.0, 0.0, 4.0), TextDisplay::class.java) { d ->
                d.persistentDataContainer.set(HOLOGRAM_KEY, PersistentDataType.STRING, "ghost:b1")
                d.persistentDataContainer.set(
                    HOLOGRAM_SPEC, PersistentDataType.STRING,
                    """{"scriptId":"ghost","blockId":"b1","variable":"kills","world":"${world().name}","x":0.0,"y":0.0,"z":0.0,"title":"t","count":3,"refreshTicks":200,"lineFormat":"[name]"}""",
                )
            }
            plugin.holograms.adopt(ghost)
            all(
                expect(ghost.isValid, false),
                expect(plugin.engine.leaderboards.has("ghost:b1"), false),
            )
        }
        // Removal checks follow once duplicates and orphans are handled.
        removal()
    }

    private fun removal() {
        // A second script makes its own hologram; deleting that one script
        // removes it without touching anybody else's.
        val p = at().add(-4.0, 0.0, -4.0)
        // A board with a 1-second refresh, placed four blocks from the kill board so the two
        // displays do not overlap.
        val tmpBoard = """{"format":1,"id":"blocks-tmp-board","version":1,
            "variables":[{"name":"kills","scope":"player","type":"number"}],
            "triggers":[{"id":"t","type":"command","inputs":{"name":{"literal":"tmpboard"}},"entry":"b"}],
            "blocks":[{"id":"b","type":"leaderboard_hologram","inputs":{"variable":{"literal":"kills"},
              "location":{"literal":{"x":${p.x},"y":${p.y},"z":${p.z},"world":"${world().name}"}},"refresh_seconds":{"literal":1}}}]}"""
        File(scriptsDir, "blocks-tmp-board.json").writeText(tmpBoard)
        t.check("hologram: a second script makes its own hologram") {
            // The command can only run after the reload has registered the tmpboard trigger.
            val r = reload().single { it.id == "blocks-tmp-board" }
            command("tmpboard")
            all(
                if (r.ok) null else r.issues.toString(),
                expect(plugin.holograms.loadedFor("blocks-tmp-board:b").size, 1),
                expect(plugin.holograms.loadedFor(board).size, 1),
            )
        }
        t.check("hologram: deleting its script file removes it at once, and only it") {
            // Reloading after the delete must drop both the display and the board registration,
            // while the kill board stays.
            File(scriptsDir, "blocks-tmp-board.json").delete()
            reload()
            all(
                expect(plugin.holograms.loadedFor("blocks-tmp-board:b").size, 0),
                expect(plugin.engine.leaderboards.has("blocks-tmp-board:b"), false),
                expect(plugin.holograms.loadedFor(board).size, 1),
            )
        }

        // A script that the sandbox turns off for looping loses its hologram.
        val looping = """{"format":1,"id":"blocks-tmp-off","version":1,
            "variables":[{"name":"kills","scope":"player","type":"number"},{"name":"n","scope":"local","type":"number"}],
            "triggers":[{"id":"t","type":"command","inputs":{"name":{"literal":"tmpoff"}},"entry":"b"}],
            "blocks":[{"id":"b","type":"leaderboard_hologram","inputs":{"variable":{"literal":"kills"},
              "location":{"literal":{"x":${p.x + 2},"y":${p.y},"z":${p.z},"world":"${world().name}"}}},"next":"r"},
              {"id":"r","type":"repeat","inputs":{"times":{"literal":5000}},"slots":{"body":"c"}},
              {"id":"c","type":"change_variable","inputs":{"variable":{"variable":{"name":"n"}},"amount":{"literal":1}}}]}"""
        // The script places a hologram and then repeats a change 5,000 times; the check counts on
        // the sandbox turning the script off for that loop.
        File(scriptsDir, "blocks-tmp-off.json").writeText(looping)
        t.check("hologram: a script turned off by the sandbox loses its hologram; deleting the script cleans up") {
            val r = reload().single { it.id == "blocks-tmp-off" }
            if (!r.ok) return@check r.issues.toString()
            val sub = plugin.router.subscribers("command").single { it.filters["name"] == TextValue("tmpoff") }
            val key = "blocks-tmp-off:b"
            var placed = false
            // Fire until the sandbox turns the script off, at most six times.
            for (i in 1..6) {
                // engine.trigger is used here rather than engine.start; the loop stops as soon as
                // the script is disabled.
                plugin.engine.trigger(sub.script, sub.trigger,
                    mapOf("player" to tester, "args" to ListValue(emptyList(), ValueType.TEXT)), world().name)
                // Placement is read after the first fire only, before the script can be turned
                // off.
                if (i == 1) placed = plugin.holograms.loadedFor(key).size == 1
                if (plugin.engine.isDisabled("blocks-tmp-off")) break
            }
            // Both results are read before cleanup, because enabling and deleting the script would
            // change them.
            val disabled = plugin.engine.isDisabled("blocks-tmp-off")
            val gone = plugin.holograms.loadedFor(key).isEmpty() && !plugin.engine.leaderboards.has(key)
            // The script is re-enabled, deleted and reloaded before the results are judged, so a
            // failed expectation still leaves nothing behind.
            plugin.engine.enable("blocks-tmp-off")
            File(scriptsDir, "blocks-tmp-off.json").delete()
            reload()
            all(
                expect(placed, true),
                expect(disabled, true),
                expect(gone, true),
            )
        }
        // After the temporary scripts are gone, the only board key must be the kill board's, and
        // its display must still have 11 lines.
        t.check("hologram: the kill board is still the only one, with its top 10") {
            val display = plugin.holograms.loadedFor(board).singleOrNull()
            val lines = display?.let { plugin.holograms.plain(it) }?.lines()
            val keys = plugin.engine.leaderboards.all().map { it.key }
            t.detail("${lines?.size} lines; $keys")
            all(expect(keys, listOf(board)), expect(lines?.size, 11))
        }
        t.check("hologram: /servereditor holograms lists the board in the plugin's style, and says so when there are none") {
            // The listing is rendered to plain text, so the comparison ignores colours and styles.
            val lines = Messages.holograms(plugin.engine.leaderboards.all()).map { plain.serialize(it) }
            val none = Messages.holograms(emptyList()).map { plain.serialize(it) }
            all(
                expect(lines, listOf(
                    "Cube Code › 1 leaderboard hologram",
                    "● smoke-kill-counter › b_board · top 10 by kills · every 10 s",
                )),
                if (none.size == 1 && none[0].startsWith("Cube Code › No leaderboard holograms")) null else none.toString(),
            )
        }
        // End of round 1: hands control back to the caller.
        done()
    }

    // ---- round 2, after a restart ----------------------------------

    private fun phase2() {
        // After the restart, the display saved in round 1 must be found and managed again, with no
        // second one and no other board.
        t.check("restart: the kill board's hologram came back as exactly one text display, managed again") {
            all(
                expect(plugin.holograms.loadedFor(board).size, 1),
                expect(plugin.engine.leaderboards.has(board), true),
                expect(plugin.engine.leaderboards.all().map { it.key }, listOf(board)),
            )
        }
        // Waits for the board to be refreshed from storage, showing k1's 31 above o3's 20 as at
        // the end of round 1.
        t.whenReady(600, { boardLines().getOrNull(1) == "1. k1 - 31" }) { waited ->
            t.check("restart: the kills were saved: the board shows the same top after a restart") {
                t.detail("after $waited ticks: ${boardLines().take(3)}")
                all(
                    expect(boardLines().getOrNull(1), "1. k1 - 31"),
                    expect(boardLines().getOrNull(2), "2. o3 - 20"),
                    expect(boardLines().size, 11),
                )
            }
            phase2Rest()
        }
    }

    private fun phase2Rest() {
        t.check("restart: /killboard after the restart still leaves exactly one hologram") {
            // A /killboard after the restart must reuse the display that came back.
            command("killboard")
            expect(plugin.holograms.loadedFor(board).size, 1)
        }
        // k2 comes online, so their saved kills are loaded before more are counted.
        plugin.engine.playerJoined(killer(2).uuid)
        // Counting waits until k2's saved data is loaded, so the new kills add to the stored 2 and
        // do not start from zero.
        t.whenReady(400, { plugin.saved.isLoaded(killer(2).uuid) }) { _ ->
            val cow = world().spawn(world().spawnLocation.add(3.5, 1.0, 3.5), Cow::class.java)
            // The victim type is the literal "COW", without reading the cow's type, and there are
            // 50 kills: 2 + 50 = 52.
            repeat(50) { plugin.dispatch("player_kills", killFired(killer(2), EntityValue(cow.uniqueId), "COW", world().name)) }
            cow.remove()
            t.check("restart: kills carry on from the saved count: k2 had 2 and now has 52") {
                // The stored JSON is compared as text, so the number must be saved as "52" without
                // a decimal part.
                expect(stored(killer(2).uuid, "kills")?.json, "52")
            }
            // k2 with 52 must now lead, and k1 with 31 must follow.
            t.whenReady(700, { boardLines().getOrNull(1) == "1. k2 - 52" }) { waited ->
                t.check("restart: and the board, refreshed from storage after the restart, shows k2 in front") {
                    t.detail("after $waited ticks: ${boardLines().take(4)}")
                    all(
                        expect(boardLines().getOrNull(1), "1. k2 - 52"),
                        expect(boardLines().getOrNull(2), "2. k1 - 31"),
                        expect(boardLines().size, 11),
                    )
                }
                dailyAgain()
            }
        }
    }

    private fun dailyAgain() {
        // Items and chat start empty, so the count below is only this claim's.
        items.clear(); sent.clear()
        // Round 1 saved last_daily about a day ahead of the real time, so with the real clock
        // roughly two days remain, shown as "2d" or "1d 23h".
        t.check("restart: the daily reward is still refused: the time was saved, not kept in a wait") {
            command("daily")
            val said = said()
            t.detail("$said")
            all(
                if (Regex("✘ Already claimed\\. Come back in (2d|1d 23h)").matches(said.getOrElse(0) { "" }) && said.size == 1) null else "got $said",
                expect(items.size, 0),
            )
        }
        t.check("restart: and allowed again once the clock is past the 24 hours of that saved time") {
            // Shifting the clock by 2 days and 10 seconds moves it past the saved time plus 24
            // hours, because the saved time was itself about a day ahead.
            plugin.clockOffsetMillis = 86_400_000L * 2 + 10_000 // 2 days and a bit later
            command("daily")
            // The offset is reset before the result is checked, so no later step runs on the
            // shifted clock.
            plugin.clockOffsetMillis = 0
            // Exactly one new item and the single success message are expected.
            expect(items.size to said(), 1 to listOf("✔ Daily reward claimed. Come back tomorrow!"))
        }
        timerAgain()
    }

    private fun timerAgain() {
        // 45 ticks at 10 ticks apart allow about 4 runs, so 3 to 5 are accepted, each gap being
        // exactly 10.
        val fires = mutableListOf<Long>()
        plugin.timers.onFire = { s, tick -> if (s.script.id == "smoke-timer") fires.add(tick) }
        t.after(45) {
            plugin.timers.onFire = { _, _ -> }
            t.check("restart: the timer runs again after the restart, every 10 ticks") {
                t.detail("$fires")
                all(
                    if (fires.size in 3..5) null else "expected 3 to 5 runs in 45 ticks, got ${fires.size}",
                    expect(fires.zipWithNext { a, b -> b - a }.toSet(), setOf(10L)),
                )
            }
            cleanup()
        }
    }

    private fun cleanup() {
        // Deleting the last board's script must leave no display and no registered board.
        t.check("restart: deleting the kill counter's script removes its hologram") {
            File(scriptsDir, "smoke-kill-counter.json").delete()
            reload()
            all(
                expect(plugin.holograms.loadedFor(board).size, 0),
                expect(plugin.engine.leaderboards.all(), emptyList<HologramSpec>()),
            )
        }
        t.check("restart: /servereditor holograms says there are none") {
            // With nothing registered, the listing must be the single "No leaderboard holograms"
            // line.
            val none = Messages.holograms(plugin.engine.leaderboards.all()).map { plain.serialize(it) }
            if (none.size == 1 && none[0].startsWith("Cube Code › No leaderboard holograms")) null else none.toString()
        }
        // End of round 2: hands control back to the caller.
        done()
    }
}
