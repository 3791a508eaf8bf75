/*
 * Stand-in for the Cube Code relay, the maker's service between servers and the web editor. Servers connect over a
 * WebSocket and pair with single-use codes; the editor side is plain HTTP on the same port, for curl.
 */
package standin

import dev.servereditor.protocol.LinkErrorCode
import dev.servereditor.protocol.Protocol
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** The relay on a loopback [port] (0 picks one), keeping its server keys in [keys]. */
class Relay(port: Int, private val keys: File) : AutoCloseable {
    private val socket = ServerSocket(port, 50, InetAddress.getLoopbackAddress())
    val port: Int get() = socket.localPort
    private val random = SecureRandom()
    private val run = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(3).also(random::nextBytes))
    private val ids = AtomicLong()
    private val codes = ConcurrentHashMap<String, Long>()
    private val tokens = ConcurrentHashMap<String, String>()
    private val online = ConcurrentHashMap<String, Conn>()
    private val hellos = ConcurrentHashMap<String, JsonObject>()
    private val events = ConcurrentHashMap<String, MutableList<JsonElement>>()
    private val waiting = ConcurrentHashMap<String, CompletableFuture<String>>()

    init {
        if (keys.isFile) Json.parseToJsonElement(keys.readText()).jsonObject.forEach { (sid, t) -> tokens[sid] = t.jsonPrimitive.content }
        Thread({ accept() }, "relay").apply { isDaemon = true }.start()
    }

    override fun close() = socket.close()

    private fun newId() = "r-$run-${ids.incrementAndGet()}"

    private fun saveKeys() = synchronized(keys) {
        keys.parentFile?.mkdirs()
        keys.writeText(JsonObject(tokens.mapValues { JsonPrimitive(it.value) }).toString())
    }

    private fun accept() {
        while (!socket.isClosed) {
            val s = try { socket.accept() } catch (e: Exception) { return }
            Thread({ s.use { serve(it) } }, "relay-conn").apply { isDaemon = true }.start()
        }
    }

    private fun serve(s: Socket) {
        val input = BufferedInputStream(s.getInputStream())
        val head = generateSequence { line(input) }.takeWhile { it.isNotEmpty() }.toList()
        if (head.isEmpty()) return
        val headers = head.drop(1).associate { it.substringBefore(':').trim().lowercase() to it.substringAfter(':').trim() }
        if (headers["upgrade"].equals("websocket", ignoreCase = true)) {
            val accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
                .digest((headers["sec-websocket-key"] + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").toByteArray()))
            s.getOutputStream().write("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: $accept\r\n\r\n".toByteArray())
            Conn(input, s.getOutputStream()).loop()
        } else {
            val (method, path) = head[0].split(" ").let { it[0] to it[1] }
            val body = ByteArray(headers["content-length"]?.toInt() ?: 0).also { input.readNBytes(it, 0, it.size) }.toString(Charsets.UTF_8)
            val (status, text) = try { editor(method, path.trimEnd('/').split('/').drop(1), body) } catch (e: Exception) { 400 to "\"${e.message}\"" }
            val bytes = (text + "\n").toByteArray()
            s.getOutputStream().write("HTTP/1.1 $status X\r\nContent-Type: application/json\r\nContent-Length: ${bytes.size}\r\nConnection: close\r\n\r\n".toByteArray() + bytes)
        }
    }

    private fun line(input: InputStream): String? {
        val b = ByteArrayOutputStream()
        while (true) {
            val c = input.read()
            if (c < 0) return if (b.size() == 0) null else b.toString(Charsets.UTF_8)
            if (c == '\n'.code) return b.toString(Charsets.UTF_8).trimEnd('\r')
            b.write(c)
        }
    }

    /** The editor side: codes, servers, their hello and events, requests to a server, unlinking. */
    private fun editor(method: String, p: List<String>, body: String): Pair<Int, String> {
        return when {
            method == "POST" && p == listOf("codes") -> {
                val code = (1..8).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"[random.nextInt(32)] }.joinToString("")
                codes[code] = System.currentTimeMillis() + 600_000
                200 to """{"code":"$code","expiresInSeconds":600}"""
            }
            method == "GET" && p == listOf("servers") -> 200 to JsonArray(tokens.keys.sorted().map { sid ->
                buildJsonObject {
                    put("serverId", sid)
                    put("online", online.containsKey(sid))
                    hellos[sid]?.let { h -> put("hello", buildJsonObject { listOf("plugin", "minecraft", "session").forEach { put(it, h[it]!!) } }) }
                }
            }).toString()
            method == "GET" && p.size == 3 && p[2] == "hello" -> (hellos[p[1]]?.let { 200 to it.toString() } ?: (404 to "null"))
            method == "GET" && p.size == 3 && p[2] == "events" -> 200 to JsonArray(events[p[1]].orEmpty().toList()).toString()
            method == "POST" && p.size == 3 && p[0] == "servers" -> {
                val conn = online[p[1]] ?: return 409 to "\"server offline\""
                val id = "e-$run-${ids.incrementAndGet()}"
                val answer = CompletableFuture<String>().also { waiting[id] = it }
                conn.send(Protocol.envelope(p[2], id, null, if (body.isBlank()) JsonObject(emptyMap()) else Json.parseToJsonElement(body)))
                try { 200 to answer.get(30, TimeUnit.SECONDS) } catch (e: Exception) { 504 to "\"no answer\"" } finally { waiting.remove(id) }
            }
            method == "DELETE" && p.size == 2 && p[0] == "servers" -> {
                tokens.remove(p[1]) ?: return 404 to "\"no such server\""
                saveKeys()
                online.remove(p[1])?.apply { send(Protocol.error(newId(), null, LinkErrorCode.TOKEN_INVALID, "this server was unlinked in the editor")); close() }
                200 to "\"unlinked\""
            }
            else -> 404 to "\"no route\""
        }
    }

    /** One server's WebSocket. */
    private inner class Conn(private val input: InputStream, private val output: OutputStream) {
        private var server: String? = null

        fun loop() {
            try {
                while (true) handle(read() ?: break)
            } catch (e: Exception) {
                // the connection dropped
            } finally {
                server?.let { online.remove(it, this) }
            }
        }

        /** The next whole text message; pings are answered, a close is echoed. */
        private fun read(): String? {
            val message = ByteArrayOutputStream()
            while (true) {
                val b0 = input.read()
                if (b0 < 0) return null
                val b1 = input.read()
                var len = (b1 and 0x7F).toLong()
                if (len == 126L) len = ((input.read() shl 8) or input.read()).toLong()
                else if (len == 127L) len = (0 until 8).fold(0L) { acc, _ -> (acc shl 8) or input.read().toLong() }
                val mask = if (b1 and 0x80 != 0) input.readNBytes(4) else null
                val payload = input.readNBytes(len.toInt())
                if (mask != null) for (i in payload.indices) payload[i] = (payload[i].toInt() xor mask[i % 4].toInt()).toByte()
                when (b0 and 0x0F) {
                    0x8 -> { frame(0x8, payload); return null }
                    0x9 -> frame(0xA, payload)
                    0x0, 0x1 -> {
                        message.write(payload)
                        if (b0 and 0x80 != 0) return message.toString(Charsets.UTF_8)
                    }
                }
            }
        }

        private fun frame(opcode: Int, payload: ByteArray) = synchronized(output) {
            val head = ByteArrayOutputStream().apply {
                write(0x80 or opcode)
                when {
                    payload.size < 126 -> write(payload.size)
                    payload.size < 65536 -> { write(126); write(payload.size shr 8); write(payload.size and 0xFF) }
                    else -> { write(127); for (i in 7 downTo 0) write(((payload.size.toLong() shr (8 * i)) and 0xFF).toInt()) }
                }
            }
            output.write(head.toByteArray() + payload)
            output.flush()
        }

        fun send(text: String) = frame(0x1, text.toByteArray())

        fun close() = try { frame(0x8, byteArrayOf(0x03, 0xE8.toByte())) } catch (e: Exception) { }

        private fun handle(text: String) {
            val m = Protocol.envelope(text)
            fun reply(type: String, data: JsonObject) = send(Protocol.envelope(type, newId(), m.id, data))
            fun bind(sid: String) { server = sid; online.put(sid, this)?.takeIf { it !== this }?.close() }
            when {
                m.re != null -> waiting[m.re]?.complete(text)
                m.type == "pair" -> {
                    val code = m.data["code"]?.jsonPrimitive?.content
                    if (code == null || (codes.remove(code) ?: 0) < System.currentTimeMillis()) {
                        send(Protocol.error(newId(), m.id, LinkErrorCode.PAIRING_CODE_INVALID, "that link code is wrong, used or expired"))
                        return
                    }
                    val sid = "srv-" + Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(6).also(random::nextBytes))
                    val token = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also(random::nextBytes))
                    tokens[sid] = token
                    saveKeys()
                    bind(sid)
                    reply("pair.result", buildJsonObject { put("serverId", sid); put("token", token) })
                }
                m.type == "auth" -> {
                    val token = m.data["token"]?.jsonPrimitive?.content
                    val sid = tokens.entries.firstOrNull { it.value == token }?.key
                        ?: return send(Protocol.error(newId(), m.id, LinkErrorCode.TOKEN_INVALID, "unknown link key"))
                    bind(sid)
                    reply("auth.result", buildJsonObject { put("serverId", sid) })
                }
                m.type == "ping" -> reply("pong", JsonObject(emptyMap()))
                m.type == "unlink" -> {
                    server?.let { tokens.remove(it); online.remove(it, this) }
                    saveKeys()
                    reply("unlink.result", JsonObject(emptyMap()))
                }
                m.type == "hello" -> server?.let { hellos[it] = m.data }
                else -> server?.let { sid ->
                    val list = events.getOrPut(sid) { mutableListOf() }
                    synchronized(list) {
                        list += buildJsonObject { put("type", m.type); put("data", m.data) }
                        if (list.size > 200) list.removeAt(0)
                    }
                }
            }
        }
    }

    companion object {
        /** `Relay <port> [keys file]`: runs until killed. */
        @JvmStatic
        fun main(args: Array<String>) {
            val relay = Relay(args.firstOrNull()?.toInt() ?: 8787, File(args.getOrNull(1) ?: "relay-keys.json"))
            println("Relay stand-in on ws://localhost:${relay.port}/link (editor side: http://localhost:${relay.port}/)")
            Thread.currentThread().join()
        }
    }
}
