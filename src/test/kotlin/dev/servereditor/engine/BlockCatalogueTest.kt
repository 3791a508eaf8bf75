/*
 * Loads every block definition file under the /blocks resource folder and checks their count per
 * kind, and that each type in CORE_BLOCKS has a definition. It then loads small scripts that use
 * those definitions through a ScriptRegistry for server version 1.21.4. registry() accepts every
 * registry id and, by default, treats every integration as ready; a caller passes
 * IntegrationCheck.NONE to see a missing-integration issue.
 */
package dev.servereditor.engine

import dev.servereditor.graph.BlockKind
import dev.servereditor.graph.BlockRegistry
import dev.servereditor.graph.IssueCode
import dev.servereditor.graph.ServerVersion
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

class BlockCatalogueTest {
    /**
     * The resource must be a folder on disk: File(URI) throws for a non-file URI, and a missing
     * folder fails at the !!.
     */
    private val blocks = BlockRegistry.loadDir(File(javaClass.getResource("/blocks")!!.toURI()))

    /**
     * The registry check answers true for every id, so literals such as DIAMOND_ORE or SNOWBALL
     * never fail a lookup against the server's registries.
     */
    private fun registry(integrations: IntegrationCheck = IntegrationCheck.ALL_READY) = ScriptRegistry(
        blocks, ServerVersion.parse("1.21.4"), integrations = integrations, registryCheck = { _, _ -> true },
    )

    /**
     * extra lands before "triggers", so it must end with a comma.
     */
    private fun script(id: String, trigger: String, blocks: String, extra: String = "") =
        """{"format": 1, "id": "$id", "version": 1, $extra "triggers": [$trigger], "blocks": [$blocks]}"""

    @Test
    fun `every shipped definition parses and small scripts over them load cleanly`() {
        // 76 is the sum of the three kinds below: 31 + 28 + 17.
        assertEquals(76, blocks.all.size)
        assertEquals(mapOf(BlockKind.STATEMENT to 31, BlockKind.VALUE to 28, BlockKind.TRIGGER to 17),
            blocks.all.groupingBy { it.kind }.eachCount())
        // On failure the message lists the core types that have no definition.
        assertTrue(CORE_BLOCKS.types.all { blocks[it] != null }, "${CORE_BLOCKS.types.filter { blocks[it] == null }}")

        val scripts = listOf(
            script(
                "greet", """{"id": "t", "type": "player_join", "entry": "a"}""",
                """{"id": "a", "type": "send_chat_message", "inputs": {"player": {"provided": "player"},
                    "message": {"literal": "Welcome, {player}! Visit {visits}"}}, "next": "b"},
                   {"id": "b", "type": "change_variable", "inputs": {"variable": {"variable": {"name": "visits", "player": {"provided": "player"}}},
                    "amount": {"literal": 1}}}""",
                """"variables": [{"name": "visits", "scope": "player", "type": "number", "default": 0}],""",
            ),
            script(
                "dice", """{"id": "t", "type": "command", "inputs": {"name": {"literal": "dice"}}, "entry": "a"}""",
                """{"id": "a", "type": "if_else", "inputs": {"condition": {"block": "c"}}, "slots": {"then": "w", "else": null}},
                   {"id": "c", "type": "compare", "inputs": {"a": {"block": "r"}, "operator": {"literal": "gt"}, "b": {"literal": 3}}},
                   {"id": "r", "type": "random_number", "inputs": {}},
                   {"id": "w", "type": "repeat", "inputs": {"times": {"literal": 2}}, "slots": {"body": "m"}},
                   {"id": "m", "type": "send_action_bar", "inputs": {"player": {"provided": "player"}, "message": {"literal": "won"}}}""",
            ),
            script(
                "guard", """{"id": "t", "type": "block_break", "inputs": {"block_type": {"literal": "DIAMOND_ORE"}}, "entry": "a"}""",
                """{"id": "a", "type": "cancel_event", "next": "b"},
                   {"id": "b", "type": "launch_projectile", "inputs": {"entity_type": {"literal": "SNOWBALL"}, "from": {"provided": "location"}},
                    "slots": {"on_land": "c"}},
                   {"id": "c", "type": "create_explosion", "inputs": {"location": {"provided": "hit_location"}}}""",
            ),
        )
        val loader = registry()
        for (s in scripts) {
            // The first "id" in the template is the script's own, so for the first script this
            // yields "greet".
            val r = loader.load(Regex("\"id\": \"(\\w+)\"").find(s)!!.groupValues[1], s)
            // The script text is the failure message, so it shows which of the three scripts
            // failed.
            assertEquals(emptyList(), r.issues, s)
        }
    }

    @Test
    fun `a block used beyond what the server offers gets the validator's code`() {
        // if_else is given no slots, yet with every integration ready only the WorldGuard block is
        // at issue.
        val wg = script(
            "wg", """{"id": "t", "type": "player_join", "entry": "a"}""",
            """{"id": "a", "type": "if_else", "inputs": {"condition": {"block": "c"}}, "slots": {}},
               {"id": "c", "type": "location_in_worldguard_region", "inputs": {"location": {"literal": {"x": 0, "y": 64, "z": 0}},
                "region": {"literal": "spawn"}}}""",
        )
        assertEquals(listOf(IssueCode.MISSING_INTEGRATION), registry(IntegrationCheck.NONE).load("wg", wg).issues.map { it.code })
        // The trigger has no entry, and single() shows that this alone raises no issue; only the
        // leading slash in the command name does.
        val bazooka = script("bazooka", """{"id": "t", "type": "command", "inputs": {"name": {"literal": "/bazooka"}}}""", "")
        val issue = registry().load("bazooka", bazooka).issues.single()
        assertEquals(IssueCode.INVALID_LITERAL, issue.code)
        assertEquals("command '/bazooka' may only use a-z 0-9 _ -", issue.message)
    }
}
