/*
 * Drives the plug-in's commands, triggers, saved variables, menus, regions, holograms, economy and
 * projectiles through a TestServer, one behaviour per test. The helpers build script JSON: script
 * wraps triggers and blocks in a version-1 document, say makes a send_chat_message block, and
 * command makes a command trigger whose id is c_ plus its name. Tests that stop and then start the
 * server check what outlives a restart.
 */
package dev.servereditor

import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test

/** The plug-in's jobs, through the stand-in server as its host runs it. */
class JobsTest {
    /**
     * JUnit's default per-method instances give every test its own server.
     */
    private val server = TestServer()
    private val host get() = server.host

    @AfterEach
    fun stop() = server.stop()

    private fun run(vararg lines: String) = server.run(*lines)

    /**
     * extra is spliced in just before "triggers" with no separator of its own, so it must end with
     * a comma, as every variables string here does.
     */
    private fun script(id: String, triggers: String, blocks: String, extra: String = "") = server.script(
        id, """{"format": 1, "id": "$id", "version": 1, $extra "triggers": [$triggers], "blocks": [$blocks]}""",
    )

    /**
     * to defaults to the player the trigger provides. A non-null next adds a next field, chaining
     * this chat block to the block with that id.
     */
    private fun say(id: String, text: String, to: String = """{"provided": "player"}""", next: String? = null) =
        """{"id": "$id", "type": "send_chat_message", "inputs": {"player": $to, "message": {"literal": "$text"}}${next?.let { ", \"next\": \"$it\"" } ?: ""}}"""

    private fun command(name: String, entry: String) = """{"id": "c_$name", "type": "command", "inputs": {"name": {"literal": "$name"}}, "entry": "$entry"}"""

    @Test
    fun `the plug-in starts, says it is ready, and stops flushing its saved variables`() {
        // Each join adds 1 to the global n, so alice's first join takes it from 0 to 1.
        script("visits", """{"id": "j", "type": "player_join", "entry": "n"}""",
            """{"id": "n", "type": "change_variable", "inputs": {"variable": {"variable": {"name": "n"}}, "amount": {"literal": 1}}}""",
            """"variables": [{"name": "n", "scope": "global", "type": "number", "default": 0}],""")
        run("servereditor reload", "join alice")
        // Stopping before start means n can only come back if it was saved.
        server.stop()
        server.start()
        // After the restart the script is replaced by one that only says n, so the greeting shows
        // the 1 stored earlier, not a new count.
        script("visits", """{"id": "j", "type": "player_join", "entry": "s"}""", say("s", "{n}"),
            """"variables": [{"name": "n", "scope": "global", "type": "number", "default": 0}],""")
        assertSaid(run("servereditor reload", "join alice"), "[alice] 1")
    }

    @Test
    fun `help lists the subcommands and an unknown one is named`() {
        assertSaid(run("servereditor help"), "reload", "runs", "money")
        assertSaid(run("servereditor frob"), "“frob” is not a command")
    }

    @Test
    fun `reload reports the scripts that loaded and those that failed`() {
        script("good", command("good", "s"), say("s", "ok"))
        // The triggers array is closed with }, so this file cannot be parsed, and reload must name
        // it as failed while good still loads.
        File(server.scripts, "bad.json").writeText("""{"format": 1, "id": "bad", "version": 1, "triggers": [}""")
        val lines = run("servereditor reload")
        assertSaid(lines, "good v1", "bad")
        // The failure mark has to sit on the same line as bad.
        assertTrue(lines.any { "bad" in it && "✘" in it }, "$lines")
    }

    @Test
    fun `a click and a typed command start their scripts`() {
        script("talk", """{"id": "i", "type": "player_interact", "entry": "a"}, ${command("hello", "b")}""",
            say("a", "You clicked") + ", " + say("b", "Hello, {player}!"))
        assertSaid(run("servereditor reload", "join alice", "click alice right", "chat alice /hello"),
            "[alice] You clicked", "[alice] Hello, alice!")
    }

    @Test
    fun `a join script greets the player`() {
        // The expected line has no <green>, so the tag must not reach the player's text as
        // written.
        script("greet", """{"id": "j", "type": "player_join", "entry": "a"}""", say("a", "<green>Welcome {player}"))
        assertSaid(run("servereditor reload", "join bob"), "[bob] Welcome bob")
    }

    @Test
    fun `a repeating timer fires every period`() {
        script("tick", """{"id": "t", "type": "repeating_timer", "inputs": {"seconds": {"literal": 1}}, "entry": "b"}""",
            """{"id": "b", "type": "broadcast_message", "inputs": {"message": {"literal": "tock"}}}""")
        // With a one-second period, two tocks over wait 40 fit 40 game ticks at 20 a second.
        assertEquals(2, run("servereditor reload", "wait 40").count { "[console] tock" in it })
    }

    @Test
    fun `saved variables survive a restart and resetvar removes one`() {
        // Each /coin adds 2 to alice's own coins, starting from the default 0.
        script("coins", command("coin", "c"),
            """{"id": "c", "type": "change_variable", "inputs": {"variable": {"variable": {"name": "coins", "player": {"provided": "player"}}},
                "amount": {"literal": 2}}, "next": "s"}, """ + say("s", "coins {coins}"),
            """"variables": [{"name": "coins", "scope": "player", "type": "number", "default": 0}],""")
        assertSaid(run("servereditor reload", "join alice", "chat alice /coin"), "coins 2")
        server.stop()
        server.start()
        // 2 was saved before the restart, so the next /coin gives 4.
        assertSaid(run("join alice", "chat alice /coin"), "coins 4")
        // After resetvar the value is back at its default 0, so /coin shows 2 again.
        assertSaid(run("quit alice", "servereditor resetvar player coins", "join alice", "chat alice /coin"),
            "coins 2")
    }

    @Test
    fun `runs lists a run that waits`() {
        script("slow", command("slow", "w"), """{"id": "w", "type": "wait", "inputs": {"seconds": {"literal": 60}}}""")
        // The 60-second wait keeps the run paused while runs is listed in the same batch.
        assertSaid(run("servereditor reload", "join alice", "chat alice /slow", "servereditor runs"), "• slow v1 · 1 paused")
    }

    @Test
    fun `a script that keeps hitting its limits is turned off, shown in errors and enabled again`() {
        // A million repeats of a log block are meant to hit a loop limit on every /spin.
        script("spin", command("spin", "r"),
            """{"id": "r", "type": "repeat", "inputs": {"times": {"literal": 1000000}}, "slots": {"body": "l"}},
               {"id": "l", "type": "log_console", "inputs": {"message": {"literal": "x"}}}""")
        run("servereditor reload", "join alice")
        repeat(5) { run("chat alice /spin") }
        // Five hits turn the script off, shown with ⏸, with the LOOP_LIMIT record counted ×5.
        assertSaid(run("servereditor errors"), "⏸ spin v1: hit its limits 5 times", "(LOOP_LIMIT) ×5")
        assertSaid(run("servereditor enable spin"), "spin")
        assertTrue(run("servereditor errors").none { "⏸ spin" in it })
    }

    @Test
    fun `a menu opens and a buy click takes money, gives the item and reaches menu_click`() {
        // Slot 4 buys 2 BREAD for 3, and the same click also reaches the menu_click trigger.
        script("shop", """${command("shop", "o")}, {"id": "m", "type": "menu_click", "inputs": {"menu": {"literal": "main"}}, "entry": "t"}""",
            """{"id": "o", "type": "open_menu", "inputs": {"player": {"provided": "player"}, "menu": {"literal": "main"}}}, """ +
                say("t", "clicked {slot}"),
            """"menus": [{"id": "main", "title": "Shop", "rows": 1, "slots": [{"slot": 4, "item": {"material": "BREAD"},
                "action": {"type": "buy", "item": {"material": "BREAD", "amount": 2}, "price": 3}}]}],""")
        run("servereditor reload", "join alice", "servereditor money alice set 10", "chat alice /shop")
        // alice was set to 10, so after the buy she has 7, holds 2 x BREAD, and the trigger says
        // clicked 4.
        assertSaid(run("slot alice 4", "wait 2", "inv alice", "servereditor money alice"), "clicked 4", "2 x BREAD", "alice has 7 coins")
    }

    @Test
    fun `the wand saves a region, a script sees a player enter it, and it is listed and deleted`() {
        script("gate", """{"id": "e", "type": "player_enters_region", "inputs": {"region": {"literal": "arena"}}, "entry": "s"}""",
            say("s", "Entered {region}"))
        run("join alice", "op alice", "chat alice /servereditor wand")
        // The corners 10,-61,10 and 14,-50,14 give 5 × 12 × 5 because both corner blocks count:
        // 14-10+1 = 5 and -50-(-61)+1 = 12.
        assertSaid(run("click alice left 10 -61 10", "click alice right 14 -50 14", "chat alice /servereditor region save arena"),
            "Region arena saved · 5 × 12 × 5")
        // 12,-60,12 lies inside the saved box, so the enter trigger fires for arena.
        assertSaid(run("servereditor reload", "move alice 12 -60 12", "wait 2"), "[alice] Entered arena")
        // used by 1 script counts gate, whose enter trigger names arena.
        assertSaid(run("servereditor region list"), "● arena · 5 × 12 × 5 in world · used by 1 script")
        assertSaid(run("servereditor region delete arena", "servereditor region list"), "Region arena deleted", "No regions yet")
    }

    @Test
    fun `a leaderboard hologram is placed, listed and shows the values as they change`() {
        script("board", """{"id": "j", "type": "player_join", "entry": "h"}, ${command("kill", "k")}""",
            """{"id": "h", "type": "leaderboard_hologram", "inputs": {"variable": {"literal": "kills"},
                "location": {"literal": {"x": 0, "y": -58, "z": 0, "world": "world"}}}},
               {"id": "k", "type": "change_variable", "inputs": {"variable": {"variable": {"name": "kills", "player": {"provided": "player"}}}, "amount": {"literal": 1}}}""",
            """"variables": [{"name": "kills", "scope": "player", "type": "number", "default": 0}],""")
        // The board refreshes every 10 s, and wait 220 covers more than one refresh before the
        // holograms and entities are read.
        val lines = run("servereditor reload", "join alice", "join bob", "chat alice /kill", "wait 220", "servereditor holograms", "entities text_display")
        assertSaid(lines, "board › h · top 10 by kills · every 10 s", "TEXT_DISPLAY at 0 -58 0: Leaderboard / 1. alice - 1")
        // bob's two kills put him first with 2 and push alice, still at 1, to second place.
        assertSaid(run("chat bob /kill", "chat bob /kill", "wait 220", "entities"), "Leaderboard / 1. bob - 2 / 2. alice - 1")
    }

    @Test
    fun `money is given, taken and set with the built-in economy`() {
        run("join alice")
        // alice starts at 0, so give 5 leaves 5.
        assertSaid(run("servereditor money alice give 5"), "alice has 5 coins")
        // 9 is more than her 5, so the take is refused and her balance stays unchanged.
        assertSaid(run("servereditor money alice take 9"), "alice has less than 9; nothing was taken")
        // set 12 replaces the balance outright, and take 2 then leaves 10.
        assertSaid(run("servereditor money alice set 12", "servereditor money alice take 2"), "alice has 12 coins", "alice has 10 coins")
    }

    @Test
    fun `debug mode turns on and off`() {
        assertSaid(run("servereditor debug on", "servereditor debug"), "Debug mode on")
        assertSaid(run("servereditor debug off", "servereditor debug"), "Debug mode off")
    }

    @Test
    fun `tab completion offers subcommands and their arguments, and nothing without the permission`() {
        run("join alice", "op alice", "join bob")
        // bob is never made op, so he is offered no completions, while alice gets the subcommands
        // starting with re and debug's on and off.
        assertSaid(run("tab alice /servereditor re", "tab alice /servereditor debug ", "tab bob /servereditor re"),
            "[alice] completions: reload, region, resetvar", "[alice] completions: on, off", "[bob] completions: none")
    }

    @Test
    fun `a launched projectile's landing part runs`() {
        script("shoot", command("shoot", "l"),
            """{"id": "l", "type": "launch_projectile", "inputs": {"entity_type": {"literal": "SNOWBALL"},
                "from": {"literal": {"x": 0.5, "y": -50, "z": 0.5, "world": "world"}}, "aim_at": {"literal": {"x": 4.5, "y": -60, "z": 0.5, "world": "world"}}},
                "slots": {"on_land": "s"}}, """ + say("s", "landed"))
        assertSaid(run("servereditor reload", "join alice", "chat alice /shoot", "wait 100"), "[alice] landed")
    }

    @Test
    fun `a launched cow lands on the air above the ground it hits`() {
        script("moo", command("moo", "l"),
            """{"id": "l", "type": "launch_projectile", "inputs": {"entity_type": {"literal": "COW"},
                "from": {"literal": {"x": 0.5, "y": -50, "z": 0.5, "world": "world"}}, "aim_at": {"literal": {"x": 4.5, "y": -61, "z": 0.5, "world": "world"}}},
                "slots": {"on_land": "s"}}, {"id": "s", "type": "broadcast_message", "inputs": {"message": {"block": "b"}}},
               {"id": "b", "type": "block_type_at", "inputs": {"location": {"provided": "hit_location"}}}""")
        assertSaid(run("servereditor reload", "join alice", "chat alice /moo", "wait 100"), "[console] AIR")
    }

    @Test
    fun `a script that teleports a player stepping on a plate has the last word over the step`() {
        script("plate", """{"id": "s", "type": "player_steps_on", "entry": "t"}""",
            """{"id": "t", "type": "teleport", "inputs": {"entity": {"provided": "player"}, "location": {"literal": {"x": 100, "y": -60, "z": 100, "world": "world"}}}}""")
        // bob steps onto the plate at 6,-60,6 and moves to 6.5, while the script teleports him to
        // 100.
        run("servereditor reload", "join bob", "place bob 6 -60 6 stone_pressure_plate", "move bob 6.5 -60 6.5")
        // The teleport has to win over the step, so his x is 100.0 rather than 6.5.
        assertEquals(100.0, host.server.getPlayerExact("bob")!!.location.x)
    }

    @Test
    fun `a player's killer does not outlive their death`() {
        script("kills", """{"id": "k", "type": "player_kills", "entry": "b"}""",
            """{"id": "b", "type": "broadcast_message", "inputs": {"message": {"literal": "{player} killed {victim}"}}}""")
        // alice kills bob, then bob dies again with no killer. The kill broadcast must appear only
        // once, so alice is not carried over to the second death.
        val lines = run("servereditor reload", "join bob", "join alice", "die bob alice", "die bob")
        assertEquals(1, lines.count { it == "[console] alice killed bob" })
    }

    @Test
    fun `players who joined are known by name after a restart`() {
        // alice's 12 coins are set while she is online, before the restart.
        run("join alice", "servereditor money alice set 12")
        server.stop()
        server.start()
        // After the restart she has not joined again, yet the money command still finds her by
        // name and shows the saved 12.
        assertSaid(run("servereditor money alice", "wait 2"), "alice has 12 coins")
    }
}
