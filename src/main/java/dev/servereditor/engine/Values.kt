/*
 * Converts graph JSON literals into runtime values and back, checks values against declared slot
 * types, and supplies per-type defaults and display text. fromJson first runs literalError on the
 * element and then builds the value that matches the type's base. Lists convert each item with
 * their declared item type, or infer each item when none is declared. toJson writes the same
 * shapes fromJson reads, and conform can later give an untyped list the item type of the slot it
 * enters.
 */
package dev.servereditor.engine

import dev.servereditor.graph.TypeRef
import dev.servereditor.graph.ValueType
import dev.servereditor.graph.literalError
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.double
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.math.BigDecimal
import java.math.RoundingMode
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.round

/**
 * Graph JSON ⇄ runtime values.
 */
object Values {

    // -- from JSON ---------------------------------------------------------

    /**
     * @param world the world a `location` literal that records none defaults
     *  to; when null, such a literal fails.
     */
    fun fromJson(el: JsonElement, t: TypeRef, world: String?): RtValue {
        // Any message literalError returns is thrown as a ValueException before the accessors
        // below run on the element.
        literalError(el, t, null)?.let { throw ValueException(it) }
        return when (val base = t.base) {
            // A literal such as 1e400 parses to Infinity, which number rejects with "number is too
            // large".
            ValueType.NUMBER -> number(el.jsonPrimitive.double)
            ValueType.TEXT -> TextValue(el.jsonPrimitive.content)
            ValueType.BOOLEAN -> BooleanValue(el.jsonPrimitive.boolean)
            // The world comes from the literal, then from the world parameter, and otherwise
            // fails; a missing coordinate, yaw or pitch reads as 0.0 through num.
            ValueType.LOCATION -> {
                val loc = el.jsonObject
                LocationValue(
                    world = loc["world"]?.jsonPrimitive?.content
                        ?: world
                        ?: throw ValueException("location has no world, and this run has no world to default to"),
                    x = loc.num("x"), y = loc.num("y"), z = loc.num("z"),
                    yaw = loc.num("yaw"), pitch = loc.num("pitch"))
            }
            ValueType.ITEM -> {
                val obj = el.jsonObject
                // A missing amount means 1; 3.0 becomes 3, while 2.5, 0 or -1 fail the
                // whole-number check.
                val rawAmount = obj["amount"]?.jsonPrimitive?.double ?: 1.0
                if (rawAmount < 1 || rawAmount != floor(rawAmount))
                    throw ValueException("item amount must be a whole number of at least 1")
                ItemValue(
                    material = obj.getValue("material").jsonPrimitive.content,
                    name = obj["name"]?.jsonPrimitive?.content,
                    amount = rawAmount.toInt(),
                    lore = obj["lore"]?.jsonArray?.map { it.jsonPrimitive.content }.orEmpty())
            }
            // With a declared item type, each item is converted and checked by recursing with that
            // type; without one, each item is inferred and the list keeps a null item type.
            ValueType.LIST -> {
                val of = t.of
                val items = el.jsonArray.map { item ->
                    if (of != null) fromJson(item, TypeRef(of), world)
                    else inferJson(item, world)
                }
                ListValue(items, of)
            }
            else -> throw ValueException("a ${base.id} cannot be a literal")
        }
    }

    /** A list literal without a declared item type infers each item. */
    private fun inferJson(el: JsonElement, world: String?): RtValue = when {
        // Strings are tested first, so the text "true" or "5" stays text; booleans are tested
        // before numbers.
        el is JsonPrimitive && el.isString -> TextValue(el.content)
        el is JsonPrimitive && el.booleanOrNull != null -> BooleanValue(el.boolean)
        el is JsonPrimitive && el.doubleOrNull != null -> number(el.double)
        // Location is tried before item, so an object that passes the location check is never read
        // as an item.
        el is JsonObject && literalError(el, T_LOCATION, null) == null ->
            fromJson(el, T_LOCATION, world)
        el is JsonObject && literalError(el, T_ITEM, null) == null ->
            fromJson(el, T_ITEM, world)
        else -> throw ValueException("list items must be numbers, text, booleans, locations or items")
    }

    // -- to JSON -----------------------------------------------------------

    fun toJson(v: RtValue): JsonElement = when (v) {
        is NumberValue -> {
            val d = v.value
            // Whole numbers below 1e15 in magnitude are written as integers, so 3.0 saves as 3
            // while 2.5 stays 2.5.
            if (d == round(d) && abs(d) < 1e15) JsonPrimitive(d.toLong()) else JsonPrimitive(d)
        }
        is TextValue -> JsonPrimitive(v.value)
        is BooleanValue -> JsonPrimitive(v.value)
        is ListValue -> JsonArray(v.items.map { toJson(it) })
        is LocationValue -> buildJsonObject {
            // All six location fields are always written, so reading the literal back keeps its
            // own world instead of falling back to the default.
            put("x", v.x); put("y", v.y); put("z", v.z)
            put("world", v.world); put("yaw", v.yaw); put("pitch", v.pitch)
        }
        is ItemValue -> buildJsonObject {
            put("material", v.material)
            // A null name and an empty lore are left out; fromJson reads both absences back as
            // null and as an empty list.
            if (v.name != null) put("name", v.name)
            put("amount", v.amount)
            if (v.lore.isNotEmpty()) {
                put("lore", JsonArray(v.lore.map { JsonPrimitive(it) }))
            }
        }
        is PlayerValue, is EntityValue -> throw ValueException("a ${v.type} cannot be saved")
    }

    // -- checking against a declared type ----------------------------------

    /**
     * Make sure [v] may enter a slot declared [expected]. A list that
     * declares no item type adopts the expected one once every item fits it.
     */
    fun conform(v: RtValue, expected: TypeRef): RtValue {
        // expected.accepts decides type compatibility; the finiteness check below rejects NaN and
        // infinities even when the type is accepted.
        if (!expected.accepts(v.type)) {
            throw ValueException("expected $expected but got ${v.type}")
        }
        if (v is NumberValue && !v.value.isFinite()) {
            throw ValueException("number is not finite")
        }
        // Only a list with no item type of its own adopts the expected one, after every item
        // passes conform against it; every other accepted value is returned unchanged.
        if (v is ListValue && expected.of != null && v.of == null) {
            // Every item must fit the item type the list is about to adopt.
            for (item in v.items) conform(item, TypeRef(expected.of))
            return ListValue(v.items, expected.of)
        }
        return v
    }

    /**
     * The value a typed slot holds before it is ever set, or null if the
     * type has no meaningful default.
     */
    fun typeDefault(t: TypeRef): RtValue? = when (t.base) {
        // A list defaults to empty with the declared item type, which may be null; a base not
        // listed here, such as location or item, has no default.
        ValueType.NUMBER -> NumberValue(0.0)
        ValueType.TEXT -> TextValue("")
        ValueType.BOOLEAN -> BooleanValue(false)
        ValueType.LIST -> ListValue(emptyList(), t.of)
        else -> null
    }

    // -- display -----------------------------------------------------------

    fun display(v: RtValue): String = when (v) {
        is NumberValue -> BigDecimal.valueOf(v.value)
            .setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()
        is TextValue -> v.value
        is BooleanValue -> v.value.toString()
        is PlayerValue -> v.name
        is EntityValue -> v.uuid.toString()
        is LocationValue -> "${display(NumberValue(v.x))}, ${display(NumberValue(v.y))}, " +
            display(NumberValue(v.z))
        is ItemValue -> v.name ?: v.material
        is ListValue -> v.items.joinToString(", ") { display(it) }
    }

    /**
     * Every number built from JSON passes through here, so a non-finite double never becomes a
     * NumberValue this way.
     */
    fun number(d: Double): NumberValue {
        if (!d.isFinite()) throw ValueException("number is too large")
        return NumberValue(d)
    }

    /**
     * A missing key yields 0.0, so {"x": 1} gives y, z, yaw and pitch of 0.
     */
    private fun JsonObject.num(k: String): Double = this[k]?.jsonPrimitive?.double ?: 0.0
}

/**
 * Shared type references with no item type; inferJson uses T_LOCATION and T_ITEM to test and
 * convert untyped list items.
 */
internal val T_NUMBER = TypeRef(ValueType.NUMBER)
internal val T_TEXT = TypeRef(ValueType.TEXT)
internal val T_BOOLEAN = TypeRef(ValueType.BOOLEAN)
internal val T_PLAYER = TypeRef(ValueType.PLAYER)
internal val T_ENTITY = TypeRef(ValueType.ENTITY)
internal val T_LOCATION = TypeRef(ValueType.LOCATION)
internal val T_ITEM = TypeRef(ValueType.ITEM)
