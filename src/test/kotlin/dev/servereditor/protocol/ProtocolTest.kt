/*
 * Exercises the link protocol's parts one at a time against fixed inputs: the strict message
 * parser and its error codes, token-bucket rate limits and a request log driven by a fake clock,
 * the push conflict rule, capped exponential backoff, and the client's token and script file
 * stores on temporary directories. The file-backed tests build a new store on the same file to
 * stand for a restart.
 */
package dev.servereditor.protocol

import dev.servereditor.protocol.client.ScriptFiles
import dev.servereditor.protocol.client.StoredToken
import dev.servereditor.protocol.client.TokenStore
import java.nio.file.Files
import kotlin.random.Random
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

class ProtocolTest {
    /**
     * Gives the error code of the ProtocolException the parse must throw, and fails the test if
     * the text parses.
     */
    private fun refused(text: String) = assertFailsWith<ProtocolException> { Protocol.parse(text) }.code

    @Test
    fun `the strict reader refuses unknown fields and other versions`() {
        val push = Protocol.parse("""{"v":1,"type":"script.push","id":"e-1","data":{"id":"shop","text":"{}","baseSha256":null}}""")
        assertIs<RelayMessage.ScriptPush>(push)
        // One top-level field beyond v, type, id and data is enough to refuse the message as
        // BAD_MESSAGE.
        assertEquals(LinkErrorCode.BAD_MESSAGE, refused("""{"v":1,"type":"ping","id":"e-2","data":{},"extra":1}"""))
        // A field that script.get does not define, here rev inside data, is refused in the same
        // way.
        assertEquals(LinkErrorCode.BAD_MESSAGE, refused("""{"v":1,"type":"script.get","id":"e-3","data":{"id":"shop","rev":2}}"""))
        assertEquals(LinkErrorCode.UNSUPPORTED_VERSION, refused("""{"v":2,"type":"ping","id":"e-4","data":{}}"""))
        assertEquals(LinkErrorCode.UNKNOWN_TYPE, refused("""{"v":1,"type":"teleport","id":"e-5","data":{}}"""))
        // The parsed token prints as Secret(****) rather than its 40 characters.
        assertEquals("Secret(****)", (Protocol.parse(
            """{"v":1,"type":"pair.result","id":"r-1","re":"p-1","data":{"serverId":"s1","token":"${"k".repeat(40)}"}}""",
        ) as RelayMessage.PairResult).token.toString())
    }

    @Test
    fun `token buckets allow their burst then refill at their rate`() {
        var now = 0L
        val writes = RateLimits.WRITES.bucket { now }
        // With the clock at 0, WRITES lets a burst of 10 through, and the eleventh take returns
        // the wait in milliseconds, 1000.
        repeat(10) { assertEquals(0L, writes.take()) }
        assertEquals(1000L, writes.take())
        // A refused take uses up nothing: after 500 ms the wait has halved to 500, and after 1000
        // ms one token has refilled, a rate of one per second.
        now += 500
        assertEquals(500L, writes.take())
        now += 500
        assertEquals(0L, writes.take())
        // reset restores the full burst at once.
        writes.reset()
        repeat(10) { assertEquals(0L, writes.take()) }
        val reads = RateLimits.REQUESTS.bucket { now }
        // The clock does not move here, so the 40 takes that succeed show REQUESTS has a burst of
        // 40.
        assertEquals(40, (1..45).count { reads.take() == 0L })
    }

    @Test
    fun `a repeated request id is answered from memory and a reused one is a duplicate`() {
        var now = 0L
        val log = RequestLog(clock = { now })
        // begin matches on the id together with the request text.
        assertEquals(RequestLog.Seen.New, log.begin("e-1", "ping {}"))
        // The same id and text are Pending until complete is called, then Done with the stored
        // response. The same id with other text is a Mismatch.
        assertEquals(RequestLog.Seen.Pending, log.begin("e-1", "ping {}"))
        log.complete("e-1", "pong")
        assertEquals("pong", (log.begin("e-1", "ping {}") as RequestLog.Seen.Done).response)
        assertEquals(RequestLog.Seen.Mismatch, log.begin("e-1", "scripts.list {}"))
        // forget drops the entry, so the id starts fresh with any text.
        log.forget("e-1")
        assertEquals(RequestLog.Seen.New, log.begin("e-1", "scripts.list {}"))
        // After 11 minutes the entry has expired, so the id is New again even though the stored
        // text differs.
        now += 11 * 60_000L
        assertEquals(RequestLog.Seen.New, log.begin("e-1", "ping {}"))
    }

    @Test
    fun `a push needs the hash the editor last saw, or force`() {
        // Equal hashes, both null included, allow a push. A difference, even null against a value,
        // refuses it unless force is true.
        assertTrue(ConflictRule.allows(null, null, false))
        assertTrue(ConflictRule.allows("a", "a", false))
        assertFalse(ConflictRule.allows(null, "a", false))
        assertFalse(ConflictRule.allows("a", "b", false))
        assertTrue(ConflictRule.allows("a", "b", true))
    }

    @Test
    fun `backoff grows from its base to its cap`() {
        // The seeded Random makes the delays repeatable.
        val b = Backoff(1000, 60_000, Random(7))
        for (attempt in listOf(0, 1, 3, 10, 63, 1000)) {
            // The cap doubles from 1000 ms with each attempt and stops at 60000. The shift is held
            // at 20 so that attempts 63 and 1000 do not overflow. For example, attempt 3 gives
            // 8000 and attempt 10 gives 60000.
            val cap = minOf(60_000L, 1000L shl minOf(attempt, 20))
            val d = b.delay(attempt)
            // Each delay must fall between half the cap and the cap.
            assertTrue(d in cap / 2..cap, "attempt $attempt gave $d")
        }
    }

    @Test
    fun `the link key is stored with its relay, survives a restart and unlink deletes it`() {
        val dir = Files.createTempDirectory("link").toFile()
        val file = dir.resolve("link-token.json")
        TokenStore(file).save(StoredToken("ws://localhost:8787/link", "s1", Secret("k".repeat(43))))
        val again = TokenStore(file).load()!!
        assertEquals(StoredToken("ws://localhost:8787/link", "s1", Secret("k".repeat(43))), again)
        // The loaded token's toString does not show the key.
        assertFalse("k".repeat(43) in again.toString())
        assertTrue(TokenStore(file).delete())
        assertNull(TokenStore(file).load())
        // Valid JSON of the wrong shape loads as null rather than throwing.
        file.writeText("[1, 2]")
        assertNull(TokenStore(file).load())
    }

    @Test
    fun `script files are hashed as they are stored and changes are found by polling`() {
        val files = ScriptFiles(Files.createTempDirectory("scripts").toFile())
        val written = files.write("shop", "{\"id\":\"shop\"}")
        // write returns the SHA-256 of the text's bytes.
        assertEquals(sha256("{\"id\":\"shop\"}".toByteArray()), written.sha256)
        assertEquals(written, files.read("shop"))
        // baseline records the current state, so a poll with no edits reports nothing.
        files.baseline()
        assertEquals(emptyList(), files.poll())
        files.dir.resolve("shop.json").writeText("{\"id\":\"shop\",\"version\":2}")
        files.dir.resolve("shop.json").setLastModified(System.currentTimeMillis() + 5000)
        // poll reports the rewritten file by its id.
        assertEquals(listOf("shop"), files.poll().map { it.id })
        assertTrue(files.dir.resolve("shop.json").delete())
        // A deleted file comes back as a Change with null in place of its content.
        assertEquals(listOf(ScriptFiles.Change("shop", null)), files.poll())
        assertEquals("e3b0c44298fc1c149afbf4c8996fb92427ae41e4649b934ca495991b7852b855", sha256(""))
    }
}
