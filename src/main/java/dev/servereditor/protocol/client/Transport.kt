package dev.servereditor.protocol.client

import java.net.URI
import java.util.concurrent.CompletableFuture

/** The client's seam to a text-frame socket. */
interface Transport : AutoCloseable {

    /** Opens a connection to [uri]; events arrive through [listener]. */
    fun connect(uri: URI, listener: Listener): CompletableFuture<Connection>

    interface Connection {
        fun send(text: String)

        fun close(code: Int, reason: String)

        fun abort()
    }

    interface Listener {
        fun onText(text: String)
        fun onTooLarge()
        fun onClosed(code: Int, reason: String)
        fun onError(error: Throwable)
    }

    /**
     * By default closing the transport does nothing, and connections it opened stay open.
     */
    override fun close() = Unit
}
