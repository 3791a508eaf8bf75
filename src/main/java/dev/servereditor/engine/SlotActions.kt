package dev.servereditor.engine

import dev.servereditor.graph.MenuItem
import dev.servereditor.graph.SlotAction
import dev.servereditor.graph.VariableDecl
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull
import java.util.Locale

/**
 * The parts of slot actions that need no running server: which clicks count, what
 * the price line says, which item an action moves, and the default messages.
 * [SlotActionRunner] carries the actions out.
 */
object SlotActions {
    /** Default message after a buy. */
    const val BUY_DONE: String = "&aYou bought {amount} {item} for {price} {currency}."

    /** Default message when a buy is refused: what it costs, what you have. */
    const val BUY_REFUSED: String = "&#ffb8b0You need {price} {currency} for that (you have {money})."

    /** Default message after a sell. */
    const val SELL_DONE: String = "&aYou sold {amount} {item} for {price} {currency}."

    /** Default message when a sell is refused. */
    const val SELL_REFUSED: String = "&#ffb8b0You need {amount} {item} to sell."

    /**
     * Which clicks run a slot action: a left or right click, or any shift click.
     */
    fun acts(click: ClickKind): Boolean =
        click == ClickKind.LEFT || click == ClickKind.RIGHT || click.shift

    /**
     * The price line of a buy or sell slot, or null when the action hides it, is not
     * a buy or sell, or has no price.
     */
    fun priceLine(a: SlotAction, currency: String): String? {
        // Only an explicit false hides the line; an unset flag shows it.
        if (a.showPrice == false) return null
        val (verb, price) = when (a.type) {
            "buy" -> "Price" to a.price
            "sell" -> "Sells for" to a.payout
            else -> return null
        }
        // No price means no line, although a buy without a price runs free.
        if (price == null) return null
        // Price and currency are escaped so their text cannot add formatting codes.
        return "&7$verb: &6${escapeValue(Values.display(NumberValue(price)))} ${escapeValue(currency)}"
    }

    /**
     * The item a buy hands over, a sell takes or a give delivers. Without an `item`
     * object on the action, the shown item is used as is; with one, only the material
     * falls back to the shown item, and the amount defaults to 1.
     */
    fun item(a: SlotAction, shown: MenuItem): ActionItem {
        // With no item object, the shown name and amount are used and lore is dropped.
        val it = a.item ?: return ActionItem(shown.material, shown.name, emptyList(), shown.amount)
        return ActionItem(
            material = (it["material"] as? JsonPrimitive)?.content ?: shown.material,
            name = (it["name"] as? JsonPrimitive)?.content,
            lore = (it["lore"] as? JsonArray)?.map { l -> (l as JsonPrimitive).content } ?: emptyList(),
            amount = (it["amount"] as? JsonPrimitive)?.doubleOrNull?.toInt() ?: 1,
        )
    }

    /**
     * Material name as words: "minecraft:oak_log" becomes "Oak Log".
     */
    fun words(material: String): String {
        // Without a colon the whole name is kept: "OAK_LOG" also becomes "Oak Log".
        val bare = material.substringAfter(':').lowercase(Locale.ROOT)
        return bare.split('_').joinToString(" ") { w ->
            w.replaceFirstChar { c -> c.uppercase(Locale.ROOT) }
        }
    }
}

/**
 * A `saved` variable's stored value for [viewer].
 */
fun Engine.savedValue(decl: VariableDecl, viewer: PlayerValue): RtValue =
    savedRead(decl, viewer)
