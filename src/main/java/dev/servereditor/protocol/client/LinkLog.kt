package dev.servereditor.protocol.client

/** Logging sink for [Link]. */
interface LinkLog {
    fun info(message: String)
    fun debug(message: String)
}
