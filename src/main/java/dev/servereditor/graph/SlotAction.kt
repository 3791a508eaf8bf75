package dev.servereditor.graph

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/** What clicking a menu slot does; which fields a [type] takes is in [FIELDS]. */
@Serializable
data class SlotAction(
    val type: String,
    val item: JsonObject? = null,
    val price: Double? = null,
    val payout: Double? = null,
    val command: String? = null,
    val menu: String? = null,
    val message: String? = null,
    val refusedMessage: String? = null,
    val close: Boolean? = null,
    val showPrice: Boolean? = null,
) {
    /** The names of the fields this action sets, beside its type. */
    fun setFields(): Set<String> = listOf(
        "item" to item, "price" to price, "payout" to payout, "command" to command, "menu" to menu,
        "message" to message, "refusedMessage" to refusedMessage, "close" to close, "showPrice" to showPrice,
    ).filter { it.second != null }.map { it.first }.toSet()

    companion object {
        val FIELDS: Map<String, Set<String>> = mapOf(
            "buy" to setOf("item", "price", "message", "refusedMessage", "close", "showPrice"),
            "sell" to setOf("item", "payout", "message", "refusedMessage", "close", "showPrice"),
            "give" to setOf("item", "message", "close"),
            "open_menu" to setOf("menu"),
            "command" to setOf("command", "close"),
            "close" to emptySet(),
        )

        val TYPES: Collection<String> = FIELDS.keys

        /** Placeholders an action's messages may use beside variables. */
        val MESSAGE_NAMES: Set<String> = setOf("item", "amount", "price")
    }
}
