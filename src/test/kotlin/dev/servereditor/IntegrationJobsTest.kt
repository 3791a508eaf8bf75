/*
 * Runs scripts end to end on a TestServer built with integrations switched on. The tests check
 * that a percent placeholder, the Vault economy and WorldGuard regions reach script blocks and
 * triggers. Each test writes a script, reloads, drives players through run lines and matches the
 * lines that come back. The server is stopped after every test.
 */
package dev.servereditor

import kotlin.test.assertEquals
import net.milkbowl.vault.economy.Economy
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test

/** The integration jobs, with the PlaceholderAPI, Vault and WorldGuard replacements installed. */
class IntegrationJobsTest {
    /**
     * JUnit makes a new instance for each test method by default, so each test gets a fresh
     * server.
     */
    private val server = TestServer(integrations = true)
    /**
     * Read through a getter each time, so it follows whatever host the server holds at that
     * moment.
     */
    private val host get() = server.host

    @AfterEach
    fun stop() = server.stop()

    private fun run(vararg lines: String) = server.run(*lines)

    private fun script(id: String, text: String) = server.script(id, text)

    @Test
    fun `placeholders of other plug-ins and the plug-in's own variables resolve in a message`() {
        // Block a sets the global motd to Welcome just before block b sends a message that mixes a
        // %…% placeholder with that variable.
        script("papi", """{"format": 1, "id": "papi", "version": 1,
            "variables": [{"name": "motd", "scope": "global", "type": "text", "default": ""}],
            "triggers": [{"id": "t", "type": "command", "inputs": {"name": {"literal": "papi"}}, "entry": "a"}],
            "blocks": [{"id": "a", "type": "set_variable", "inputs": {"variable": {"variable": {"name": "motd"}}, "value": {"literal": "Welcome"}}, "next": "b"},
              {"id": "b", "type": "send_chat_message", "inputs": {"player": {"provided": "player"},
                "message": {"literal": "Hi %pttest_name%: %servereditor_papi_motd%"}}}]}""")
        run("servereditor reload", "join alice")
        // The expected text for %pttest_name% is the first eight characters of alice's UUID.
        val id = host.server.getPlayerExact("alice")!!.uniqueId.toString().take(8)
        assertSaid(run("chat alice /papi"), "[alice] Hi $id: Welcome")
    }

    @Test
    fun `money blocks and the money command go through the Vault economy`() {
        script("earn", """{"format": 1, "id": "earn", "version": 1,
            "triggers": [{"id": "t", "type": "command", "inputs": {"name": {"literal": "earn"}}, "entry": "a"}],
            "blocks": [{"id": "a", "type": "give_money", "inputs": {"player": {"provided": "player"}, "amount": {"literal": 5}}, "next": "b"},
              {"id": "b", "type": "send_chat_message", "inputs": {"player": {"provided": "player"}, "message": {"literal": "Balance: {money}"}}}]}""")
        // alice starts with nothing. /earn gives 5, so her message shows 5, and the console gives
        // her 10 more.
        run("servereditor reload", "join alice")
        assertSaid(run("chat alice /earn", "servereditor money alice give 10"), "[alice] Balance: 5")
        // Reads the balance from the Economy registered with the services manager, so the 15.0 (5
        // from the block plus 10 from the command) has to have gone through Vault.
        val economy = host.server.servicesManager.getRegistration(Economy::class.java)!!.provider
        assertEquals(15.0, economy.getBalance(host.server.getPlayerExact("alice")))
    }

    @Test
    fun `a WorldGuard region check and the enter and leave triggers see WorldGuard's regions`() {
        // Defines yard from 20,-64,20 to 30,0,30 and makes alice a member before the script is
        // written or loaded.
        run("rg define yard 20 -64 20 30 0 30", "join alice", "rg addmember yard alice")
        script("yard", """{"format": 1, "id": "yard", "version": 1,
            "triggers": [{"id": "c", "type": "command", "inputs": {"name": {"literal": "where"}}, "entry": "i"},
              {"id": "e", "type": "player_enters_worldguard_region", "inputs": {"region": {"literal": "yard"}}, "entry": "in"},
              {"id": "l", "type": "player_leaves_worldguard_region", "inputs": {"region": {"literal": "yard"}}, "entry": "out"}],
            "blocks": [{"id": "i", "type": "if_else", "inputs": {"condition": {"block": "m"}}, "slots": {"then": "yes", "else": "no"}},
              {"id": "m", "type": "worldguard_region_member", "inputs": {"player": {"provided": "player"}, "region": {"literal": "yard"}}},
              {"id": "yes", "type": "send_chat_message", "inputs": {"player": {"provided": "player"}, "message": {"literal": "member of yard"}}},
              {"id": "no", "type": "send_chat_message", "inputs": {"player": {"provided": "player"}, "message": {"literal": "not a member"}}},
              {"id": "in", "type": "send_chat_message", "inputs": {"player": {"provided": "player"}, "message": {"literal": "Entered {region}"}}},
              {"id": "out", "type": "send_chat_message", "inputs": {"player": {"provided": "player"}, "message": {"literal": "Left {region}"}}}]}""")
        assertSaid(run("servereditor reload", "chat alice /where"), "[alice] member of yard")
        // 25,-60,25 lies inside yard, so the move should fire the enter trigger. The wait lets it
        // run.
        assertSaid(run("move alice 25 -60 25", "wait 2"), "[alice] Entered yard")
        // 50,-60,50 lies outside yard, so the leave trigger fires with the same region name.
        assertSaid(run("move alice 50 -60 50", "wait 2"), "[alice] Left yard")
    }
}
