package dev.servereditor.protocol.client

import dev.servereditor.protocol.Link
import dev.servereditor.protocol.Protocol
import java.net.URI
import java.net.http.HttpClient
import java.net.http.WebSocket
import java.nio.ByteBuffer
import java.time.Duration
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionStage
import java.util.concurrent.TimeUnit

/**
 * The real [Transport], backed by the JDK-stdlib [HttpClient] / [java.net.http.WebSocket] — no
 * third-party runtime dependency.
 *
 * Sends are chained on the internal ordering of [WebSocket] sends (each new `sendText` composes
 * after the previous one completes), so [Connection.send] preserves call order. The reader enforces
 * a 1 MiB message cap by closing the socket (1009) if a frame would push a
 * reassembled message over the cap, then the message is dropped and nothing is forwarded. A binary
 * frame is a protocol violation and kills the connection.
 */
class JdkTransport(private val connectTimeout: Duration = Duration.ofSeconds(10)) : Transport {

    /**
     * One client serves every connection this transport opens, so shutting it down affects all of
     * them.
     */
    private val client: HttpClient = HttpClient.newBuilder().connectTimeout(connectTimeout).build()

    override fun connect(uri: URI, listener: Transport.Listener): CompletableFuture<Transport.Connection> {
        val reader = Reader(listener)
        return client.newWebSocketBuilder()
            .connectTimeout(connectTimeout)
            .buildAsync(uri, reader)
            .thenApply<Transport.Connection> { ws -> Conn(ws) }
    }

    override fun close() {
        // This ends every connection built from this transport, not just one.
        client.shutdownNow()
    }

    /** Reassemble WebSocket text frames into whole messages; enforce the cap; hand off to [listener]. */
    private class Reader(private val listener: Transport.Listener) : WebSocket.Listener {
        private val buf = StringBuilder()

        /** Once a message has been rejected, ignore all further frames. */
        private var dead = false

        /**
         * Without this demand the JDK delivers no frames. Demand stays at one frame and is renewed
         * after each frame is handled.
         */
        override fun onOpen(ws: WebSocket) { ws.request(1) }

        override fun onText(ws: WebSocket, data: CharSequence, last: Boolean): CompletionStage<*>? {
            if (dead) return null
            // The pre-filter is in CHARS (cheap, and the buffer is in chars); count UTF-8 bytes
            // only once the message is complete — a multi-byte char could pass at up to 3 bytes each.
            if (buf.length + data.length > Link.MAX_MESSAGE_BYTES) return tooLarge(ws)
            buf.append(data)
            if (last) {
                val whole = buf.toString()
                buf.setLength(0)
                // The cap itself is in BYTES on the wire.
                if (Protocol.utf8Length(whole) > Link.MAX_MESSAGE_BYTES) return tooLarge(ws)
                listener.onText(whole)
            }
            // A rejected message returns before this, so no further frames are requested.
            ws.request(1)
            return null
        }

        private fun tooLarge(ws: WebSocket): CompletionStage<*>? {
            // Set before closing so frames arriving while the close flushes are ignored.
            dead = true
            buf.setLength(0)
            // RFC 6455 close code 1009: message too big. Then stop the socket once it's flushed.
            ws.sendClose(1009, "message too big").whenComplete { _, _ -> ws.abort() }
            listener.onTooLarge()
            return null
        }

        override fun onBinary(ws: WebSocket, data: ByteBuffer, last: Boolean): CompletionStage<*>? {
            // A binary frame violates the protocol — close and stop.
            if (!dead) {
                dead = true
                // RFC 6455 close code 1003 means unsupported data.
                ws.sendClose(1003, "binary messages are not used").whenComplete { _, _ -> ws.abort() }
                listener.onError(IllegalStateException("the relay sent a binary message"))
            }
            return null
        }

        override fun onClose(ws: WebSocket, statusCode: Int, reason: String): CompletionStage<*>? {
            listener.onClosed(statusCode, reason)
            return null
        }

        override fun onError(ws: WebSocket, error: Throwable) {
            listener.onError(error)
        }
    }

    /**
     * Sends are turn-ordered: the JDK rejects a second `sendText` while one is in flight, so chain
     * each new send after the previous one's completion. Every send is best-effort — a dead
     * socket's failed future must never leak into (and permanently poison) the chain.
     */
    private class Conn(private val ws: WebSocket) : Transport.Connection {
        /**
         * Starts completed so the first send goes out at once.
         */
        private var last: CompletableFuture<*> = CompletableFuture.completedFuture(null)

        @Synchronized
        override fun send(text: String) {
            // Any earlier failure is mapped to null so later sends still run.
            last = last.handle { _, _ -> null }
                .thenCompose { ws.sendText(text, true) }
        }

        @Synchronized
        override fun close(code: Int, reason: String) {
            last = last.handle { _, _ -> null }
                .thenCompose { ws.sendClose(code, reason) }
                .orTimeout(2, TimeUnit.SECONDS)
                .whenComplete { _, _ -> ws.abort() }
        }

        /**
         * Not chained or synchronized; it cuts the socket at once, ahead of any queued sends.
         */
        override fun abort() {
            ws.abort()
        }
    }
}
