/*
 * Links a running server to the Relay over its websocket and drives the plug-in through the
 * relay's HTTP side, as the editor would. The test gets a link code from the relay, has the
 * server's console run the link command, and finds the server's id. It then lists, pushes and
 * deletes a script, and finally unlinks. Requests go out asynchronously, and the plug-in answers
 * only as the host ticks, so every answer is awaited by ticking with until.
 */
package dev.servereditor

import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.util.concurrent.CompletableFuture
import java.util.function.Consumer
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.Test
import standin.Host
import standin.Relay

/** The link job: the plug-in on the stand-in server, linked to the relay stand-in. */
class LinkJobTest {
    /**
     * Server root for the Host; the relay's key file and plugins/server-editor are created beneath
     * it.
     */
    private val folder = Files.createTempDirectory("server").toFile()
    /**
     * Every console line the server prints, appended by the Consumer set at start; checks scan it,
     * and a timeout message shows it.
     */
    private val out = mutableListOf<String>()
    private val http = HttpClient.newHttpClient()

    /**
     * Only the response body is returned, and its status code is never checked; an empty body is
     * sent even for GET.
     */
    private fun editor(relay: Relay, method: String, path: String, body: String = ""): CompletableFuture<String> = http.sendAsync(
        HttpRequest.newBuilder(URI("http://localhost:${relay.port}$path")).method(method, HttpRequest.BodyPublishers.ofString(body)).build(),
        HttpResponse.BodyHandlers.ofString(),
    ).thenApply { it.body() }

    /** Ticks the server in real time until [done] holds. */
    private fun Host.until(what: String, done: () -> Boolean) {
        // Wall-clock deadline of 15 seconds.
        val end = System.currentTimeMillis() + 15_000
        // done is checked before each tick, so a condition that already holds returns without
        // ticking.
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what; printed $out" }
            tick(1)
            // The sleep gives the HTTP client and relay threads time between ticks.
            Thread.sleep(5)
        }
    }

    /**
     * Unwraps the answer envelope's "data" object; a reply without "data" throws at the !! rather
     * than returning an empty object.
     */
    private fun Host.answer(request: CompletableFuture<String>): JsonObject {
        until("an answer") { request.isDone }
        return Json.parseToJsonElement(request.get()).jsonObject["data"]!!.jsonObject
    }

    @Test
    fun `a server links with a code, the editor lists and pushes a script, and unlink ends it`() {
        // Port 0 is passed, and the real port is read back from relay.port wherever a URL is
        // built; use closes the relay even when an assertion fails.
        Relay(0, File(folder, "relay-keys.json")).use { relay ->
            val data = File(folder, "plugins/server-editor").apply { File(this, "scripts").mkdirs() }
            // The plug-in finds the relay through this link.relay-url, so the file must exist
            // before start.
            File(data, "config.yml").writeText("link:\n  relay-url: ws://localhost:${relay.port}/link\n")
            // "hi" occurs only in the literal, so the replacement in push changes just the logged
            // message.
            val script = """{"format": 1, "id": "hello", "version": 1, "triggers": [{"id": "t", "type": "player_join", "entry": "s"}],
                "blocks": [{"id": "s", "type": "log_console", "inputs": {"message": {"literal": "hi"}}}]}"""
            File(data, "scripts/hello.json").writeText(script)
            // out is set before start so that startup lines are captured too.
            val host = Host(folder, false).apply { server.out = Consumer { out += it }; start() }
            try {
                // Awaited with get() without ticking, so the relay must answer this by itself.
                val code = Json.parseToJsonElement(editor(relay, "POST", "/codes").get()).jsonObject["code"]!!.jsonPrimitive.content
                host.handle("servereditor link $code")
                host.until("the link") { out.any { "Linked" in it } }
                // single() asserts that exactly one server is linked; its serverId is used in
                // every per-server path below.
                val sid = Json.parseToJsonElement(editor(relay, "GET", "/servers").get()).jsonArray.single()
                    .jsonObject["serverId"]!!.jsonPrimitive.content

                val listed = host.answer(editor(relay, "POST", "/servers/$sid/scripts.list", "{}"))["scripts"]!!.jsonArray.single().jsonObject
                assertEquals("hello", listed["id"]!!.jsonPrimitive.content)
                // The listed file hash is the base that push and delete must match.
                val sha = listed["file"]!!.jsonObject["sha256"]!!.jsonPrimitive.content
                // The text is encoded as a JSON string so that its quotes and newlines survive
                // inside the request body.
                fun push(base: String) = host.answer(editor(relay, "POST", "/servers/$sid/script.push",
                    """{"id": "hello", "text": ${Json.encodeToString(String.serializer(), script.replace("hi", "hello again"))}, "baseSha256": "$base"}"""))
                val pushed = push(sha)
                assertEquals("loaded", pushed["status"]!!.jsonPrimitive.content)
                // The accepted push reloads the script, so its version goes from 1 to 2.
                assertEquals(2, host.server.let { (host.plugin as ServerEditorPlugin).scripts.current("hello")!!.version })
                // Same stale base again: the file changed on the first push, so this is refused.
                assertEquals("conflict", push(sha)["status"]!!.jsonPrimitive.content)
                // Parsed by hand rather than with answer() so that the envelope's type can be
                // checked as well as its status.
                val delete = editor(relay, "POST", "/servers/$sid/script.delete", """{"id": "hello", "baseSha256": "$sha"}""")
                host.until("the delete's answer") { delete.isDone }
                val refused = Json.parseToJsonElement(delete.get()).jsonObject
                assertEquals("script.delete.result", refused["type"]!!.jsonPrimitive.content)
                assertEquals("conflict", refused["data"]!!.jsonObject["status"]!!.jsonPrimitive.content)

                // Cleared so that the status check sees only lines printed from here on.
                out.clear()
                host.handle("servereditor status")
                assertTrue(out.any { sid in it }, "$out")
                host.handle("servereditor unlink")
                host.until("the unlink") { out.any { "Unlinked" in it } }
                // After unlink the relay lists no servers; trim drops trailing whitespace.
                assertEquals("[]", editor(relay, "GET", "/servers").get().trim())
            } finally {
                // Stopped in finally, so a failed assertion still shuts the server down before the
                // relay closes.
                host.stop()
            }
        }
    }
}
