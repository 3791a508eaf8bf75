package dev.servereditor.protocol.client

/** Logging sink for [LinkClient]. */
interface LinkLog {
    /**
     * Only two levels; what each does with a message is up to the implementation.
     */
    fun info(message: String)
    fun debug(message: String)
}
