/*
 * Validates scripts against four inline block definitions for server version 1.21.4. script()
 * wraps given blocks in a script whose player_join trigger enters at b1, and codes reduces the
 * validation result to issue codes. Further tests cover parse errors, placeholder splitting and
 * the ordering of server versions.
 */
package dev.servereditor.graph

import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

class GraphTest {
    /**
     * wait's seconds input has a minimum of 0, and player_name is a value block whose output is
     * text.
     */
    private val defs = listOf(
        """{"type": "player_join", "kind": "trigger", "displayName": "When a player joins",
            "provides": [{"name": "player", "type": "player"}]}""",
        """{"type": "send_message", "kind": "statement", "displayName": "Send a message",
            "inputs": [{"key": "to", "name": "To", "type": "player"}, {"key": "message", "name": "Message", "type": "text"}]}""",
        """{"type": "wait", "kind": "statement", "displayName": "Wait", "pauses": true,
            "inputs": [{"key": "seconds", "name": "Seconds", "type": "number", "min": 0}]}""",
        """{"type": "player_name", "kind": "value", "displayName": "Name of", "output": "text",
            "inputs": [{"key": "player", "name": "Player", "type": "player"}]}""",
    ).map(GraphJson::parseBlockDef)
    private val validator = Validator(BlockRegistry(defs), ServerVersion.parse("1.21.4"))

    /**
     * The trigger always enters at b1, so every script here must name its first block b1; extra
     * must end with a comma.
     */
    private fun script(blocks: String, extra: String = "") = GraphJson.parseScript(
        """{"format": 1, "id": "greet", "version": 1, $extra
            "triggers": [{"id": "t", "type": "player_join", "entry": "b1"}], "blocks": [$blocks]}""",
    )

    private fun codes(blocks: String, extra: String = "") = validator.validate(script(blocks, extra)).map { it.code }

    @Test
    fun `a well-formed script parses and validates without issues`() {
        // n is reached only as b2's message input, not through any next link, and that still
        // counts as reachable; {name} resolves to the declared global variable.
        val s = script(
            """{"id": "b1", "type": "send_message", "inputs": {"to": {"provided": "player"},
                "message": {"literal": "Welcome, {player}! You are {name}"}}, "next": "b2"},
               {"id": "n", "type": "player_name", "inputs": {"player": {"provided": "player"}}},
               {"id": "b2", "type": "send_message", "inputs": {"to": {"provided": "player"},
                "message": {"block": "n"}}}""",
            """"variables": [{"name": "name", "scope": "global", "type": "text", "default": "x"}],""",
        )
        assertEquals(emptyList(), validator.validate(s))
    }

    @Test
    fun `a decoding error names its line and column and keeps the raw text`() {
        val e = assertFailsWith<GraphParseException> {
            GraphJson.parseScript("{\n  \"format\": 1,\n  \"id\": \"x\",\n  \"version\": 1,\n  \"colour\": 2\n}")
        }
        assertTrue(e.message!!.matches(Regex("line 5, col \\d+: unknown field 'colour'")), e.message)
        assertTrue(e.raw!!.isNotEmpty())
        // A format other than 1 is refused at parse time.
        assertFailsWith<GraphParseException> { GraphJson.parseScript("""{"format": 2, "id": "x", "version": 1}""") }
        val bad = assertFailsWith<GraphParseException> {
            GraphJson.parseBlockDef("""{"type": "x", "kind": "value", "displayName": "X", "requires": ["Essentials"]}""")
        }
        // A definition that lists Essentials under requires is refused by name.
        assertTrue(bad.message!!.startsWith("block 'x': requires names 'Essentials'"))
    }

    @Test
    fun `broken scripts get the issue code of their fault`() {
        // Inputs that satisfy send_message; cases that break something else reuse them.
        val send = """"to": {"provided": "player"}, "message": {"literal": "hi"}"""
        assertEquals(listOf(IssueCode.UNKNOWN_BLOCK_TYPE), codes("""{"id": "b1", "type": "fly"}"""))
        assertEquals(listOf(IssueCode.MISSING_INPUT), codes("""{"id": "b1", "type": "send_message", "inputs": {"to": {"provided": "player"}}}"""))
        assertEquals(listOf(IssueCode.DANGLING_REF), codes("""{"id": "b1", "type": "send_message", "inputs": {$send}, "next": "gone"}"""))
        assertEquals(listOf(IssueCode.UNKNOWN_PROVIDED), codes("""{"id": "b1", "type": "send_message", "inputs": {"to": {"provided": "killer"}, "message": {"literal": "hi"}}}"""))
        assertEquals(listOf(IssueCode.TYPE_MISMATCH), codes("""{"id": "b1", "type": "wait", "inputs": {"seconds": {"provided": "player"}}}"""))
        assertEquals(listOf(IssueCode.INVALID_LITERAL), codes("""{"id": "b1", "type": "wait", "inputs": {"seconds": {"literal": "soon"}}}"""))
        // Two blocks that point at each other give both SHARED_BLOCK and CYCLE; distinct() drops
        // the repeats, with SHARED_BLOCK first.
        assertEquals(listOf(IssueCode.SHARED_BLOCK, IssueCode.CYCLE), codes("""{"id": "b1", "type": "send_message", "inputs": {$send}, "next": "b2"},
            {"id": "b2", "type": "send_message", "inputs": {$send}, "next": "b1"}""").distinct())
        assertEquals(listOf(IssueCode.UNREACHABLE), codes("""{"id": "b1", "type": "send_message", "inputs": {$send}},
            {"id": "lost", "type": "send_message", "inputs": {$send}}"""))
        assertEquals(listOf(IssueCode.UNKNOWN_VARIABLE), codes("""{"id": "b1", "type": "send_message", "inputs": {"to": {"provided": "player"}, "message": {"literal": "{score}"}}}"""))
        // The interrupt handler w is a pausing wait block, and only that is reported.
        assertEquals(listOf(IssueCode.WAIT_IN_IF_INTERRUPTED), codes(
            """{"id": "b1", "type": "send_message", "inputs": {$send}}, {"id": "w", "type": "wait", "inputs": {"seconds": {"literal": 1}}}""",
            """"ifInterrupted": "w",""",
        ))
    }

    @Test
    fun `placeholders split text and refuse unbalanced braces`() {
        // Text after the last placeholder is kept as its own Plain part.
        assertEquals(
            listOf(TextPart.Plain("Hi "), TextPart.Var("player"), TextPart.Plain(", ")),
            Placeholders.parse("Hi {player}, "),
        )
        assertFailsWith<IllegalArgumentException> { Placeholders.parse("Hi {player") }
        // Both an unclosed brace and an empty name are refused.
        assertFailsWith<IllegalArgumentException> { Placeholders.parse("Hi {}") }
        // The message input of send_message: its text takes placeholders until it is tied to the
        // sound registry.
        val message = defs[1].inputs[1]
        assertTrue(Placeholders.appliesTo(message, message.type))
        assertTrue(!Placeholders.appliesTo(message.copy(registry = "sound"), message.type))
    }

    @Test
    fun `server versions compare part by part`() {
        // Parts compare as numbers, so 1.21.10 sorts after 1.21.1, and 1.21 equals 1.21.0.
        val versions = listOf("1.21.10", "1.21", "1.20.6", "1.21.1").map(ServerVersion::parse)
        assertEquals(listOf("1.20.6", "1.21", "1.21.1", "1.21.10"), versions.sorted().map { it.toString() })
        assertEquals(ServerVersion.parse("1.21"), ServerVersion.parse("1.21.0"))
        // Parts that are not numbers are refused.
        assertFailsWith<IllegalArgumentException> { ServerVersion.parse("one.two") }
    }
}
