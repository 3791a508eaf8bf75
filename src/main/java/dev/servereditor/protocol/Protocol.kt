package dev.servereditor.protocol

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * The relay session protocol's wire layer.
 *
 * Two reads. The strict [parse] turns an inbound message into a typed [RelayMessage]: unknown
 * fields, out-of-range values and unknown types are errors, not ignores. The lenient
 * [envelope] reads only the envelope and keeps `data` raw, so that a message that is
 * well-formed but not understood can still be answered by its id.
 *
 * Size is measured in UTF-8 bytes, [utf8Length]; a message may be at most [Link.MAX_MESSAGE_BYTES] bytes.
 */
object Protocol {
    /** Encoding configuration: defaults and nulls are always written into `data`. */
    val json: Json = Json { encodeDefaults = true; explicitNulls = true }

    private val envelopeKeys = setOf("v", "type", "id", "re", "data")

    // Used by [decode]: unknown keys inside `data` are ignored.
    private val lenient = Json { ignoreUnknownKeys = true }

    /** The length of [s] in UTF-8 bytes; a surrogate pair counts as 4. */
    fun utf8Length(s: CharSequence): Int {
        var n = 0; var i = 0
        while (i < s.length) {
            val c = s[i]
            n += when {
                c.code < 0x80 -> 1; c.code < 0x800 -> 2
                // A surrogate pair is one code point of 4 bytes. A lone surrogate, high or low,
                // falls through and counts 3. For example, "é€😀" is 2 + 3 + 4 = 9.
                c.isHighSurrogate() && i + 1 < s.length && s[i + 1].isLowSurrogate() -> { i++; 4 }
                else -> 3
            }; i++
        }
        return n
    }

    /** Turns [text] into a [RelayMessage]. Throws [ProtocolException] on anything malformed. */
    fun parse(text: String): RelayMessage {
        // Size is checked before parsing, so oversized input is never handed to the JSON parser.
        if (utf8Length(text) > Link.MAX_MESSAGE_BYTES) throw ProtocolException(LinkErrorCode.TOO_LARGE, "message over ${Link.MAX_MESSAGE_BYTES} bytes")
        val root = try { Json.parseToJsonElement(text) } catch (e: SerializationException) { throw ProtocolException(LinkErrorCode.BAD_MESSAGE, "not valid JSON") }
        if (root !is JsonObject) throw ProtocolException(LinkErrorCode.BAD_MESSAGE, "a message must be a JSON object")
        // The id and type are read before anything is checked, so later errors can still name
        // them. The id is kept only if it matches MESSAGE_ID, so a malformed id is never echoed
        // back.
        val idGuess = (root["id"] as? JsonPrimitive)?.takeIf { it.isString }?.content?.takeIf { Link.MESSAGE_ID.matches(it) }
        val typeGuess = (root["type"] as? JsonPrimitive)?.takeIf { it.isString }?.content
        // An unknown envelope key is reported before a missing or wrong version.
        root.keys.firstOrNull { it !in envelopeKeys }?.let { parseBad(idGuess, typeGuess, "unknown field '${safe(it)}'") }
        val versionNode = root["v"] as? JsonPrimitive ?: parseBad(idGuess, typeGuess, "missing field 'v'")
        // A quoted "1", a fraction such as 1.5 and a value beyond Long all fail here.
        if (versionNode.isString || versionNode.longOrNull == null) parseBad(idGuess, typeGuess, "'v' must be a number")
        // The version is checked before type and id. A message from another protocol version gets
        // UNSUPPORTED_VERSION even when the rest of its envelope would not pass here.
        if (versionNode.longOrNull != Link.PROTOCOL.toLong())
            parseBad(idGuess, typeGuess, "protocol version ${versionNode.longOrNull} is not supported (this plugin speaks ${Link.PROTOCOL})",
                LinkErrorCode.UNSUPPORTED_VERSION)
        if (typeGuess == null) parseBad(idGuess, typeGuess, "missing or invalid field 'type'")
        if (idGuess == null) parseBad(idGuess, typeGuess, "missing or invalid field 'id' (1 to 64 of A-Z a-z 0-9 . _ : -)")
        val re = when (val n = root["re"]) {
            null -> null
            is JsonPrimitive -> n.takeIf { it.isString }?.content?.takeIf { Link.MESSAGE_ID.matches(it) }
                ?: parseBad(idGuess, typeGuess, "invalid field 're'")
            else -> parseBad(idGuess, typeGuess, "invalid field 're'")
        }
        // data must always be an object, even for types that have no fields.
        val data = root["data"] as? JsonObject ?: parseBad(idGuess, typeGuess, "missing field 'data' (an object)")
        val f = Fields(data, idGuess, typeGuess)
        val msg = when (typeGuess) {
            "pair.result" -> RelayMessage.PairResult(idGuess, needRe(re, typeGuess, idGuess), f.serverId(), Secret(f.str("token", 32, 512)))
            "auth.result" -> RelayMessage.AuthResult(idGuess, needRe(re, typeGuess, idGuess), f.serverId())
            "unlink.result" -> RelayMessage.UnlinkResult(idGuess, needRe(re, typeGuess, idGuess))
            "ping" -> { noRe(re, typeGuess, idGuess); RelayMessage.Ping(idGuess) }
            "pong" -> RelayMessage.Pong(idGuess, needRe(re, typeGuess, idGuess))
            "error" -> RelayMessage.Error(idGuess, re, f.str("code", 1, 64),
                f.str("message", 0, 2_000), f.longOrNull("retryAfterMs"))
            "scripts.list" -> { noRe(re, typeGuess, idGuess); RelayMessage.ScriptsList(idGuess) }
            "script.get" -> { noRe(re, typeGuess, idGuess); RelayMessage.ScriptGet(idGuess, f.scriptId()) }
            "script.push" -> { noRe(re, typeGuess, idGuess)
                val script = f.scriptId()
                val src = f.str("text", 0, Int.MAX_VALUE)
                // Length in characters is left unbounded above, because the limit is on UTF-8
                // bytes. The whole message is already capped at MAX_MESSAGE_BYTES.
                if (utf8Length(src) > Link.MAX_SCRIPT_BYTES) throw ProtocolException(LinkErrorCode.TOO_LARGE, "script text over ${Link.MAX_SCRIPT_BYTES} bytes", idGuess, typeGuess)
                RelayMessage.ScriptPush(idGuess, script, src, f.sha("baseSha256"), f.bool("force", false)) }
            "script.delete" -> { noRe(re, typeGuess, idGuess)
                RelayMessage.ScriptDelete(idGuess, f.scriptId(), f.sha("baseSha256"), f.bool("force", false)) }
            "reload.cancel" -> { noRe(re, typeGuess, idGuess); RelayMessage.ReloadCancel(idGuess) }
            "runs.list" -> { noRe(re, typeGuess, idGuess); RelayMessage.RunsList(idGuess) }
            else -> throw ProtocolException(LinkErrorCode.UNKNOWN_TYPE, "unknown message type '${safe(typeGuess)}'", idGuess, null)
        }
        // This must run after the branch has built the message. Only then has every field that
        // type understands been marked read, so any leftover key is a stray.
        f.done()
        if (msg is RelayMessage.Request) {
            msg.data = data
        }
        return msg
    }

    /**
     * Reads the envelope without understanding the type, so that a message of an unknown type
     * or version can still be refused by its id. Throws [ProtocolException]; once the id has
     * been read, the exception carries it.
     */
    fun envelope(text: String): Envelope {
        if (utf8Length(text) > Link.MAX_MESSAGE_BYTES) throw ProtocolException(LinkErrorCode.TOO_LARGE, "message over ${Link.MAX_MESSAGE_BYTES} bytes")
        val root = try { Json.parseToJsonElement(text) } catch (e: SerializationException) { throw ProtocolException(LinkErrorCode.BAD_MESSAGE, "not valid JSON") }
        if (root !is JsonObject) throw ProtocolException(LinkErrorCode.BAD_MESSAGE, "a message must be a JSON object")
        val id = (root["id"] as? JsonPrimitive)?.takeIf { it.isString }?.content?.takeIf { Link.MESSAGE_ID.matches(it) }
            ?: throw ProtocolException(LinkErrorCode.BAD_MESSAGE, "missing or invalid field 'id'")
        val type = (root["type"] as? JsonPrimitive)?.takeIf { it.isString }?.content
            ?: throw ProtocolException(LinkErrorCode.BAD_MESSAGE, "missing field 'type'", id)
        // A quoted or non-integer 'v' becomes null here, and the message then reports version
        // null.
        val v = (root["v"] as? JsonPrimitive)?.takeIf { !it.isString }?.longOrNull
        if (v != Link.PROTOCOL.toLong()) throw ProtocolException(LinkErrorCode.UNSUPPORTED_VERSION, "protocol version $v is not supported", id, type)
        return Envelope(type, id, (root["re"] as? JsonPrimitive)?.takeIf { it.isString }?.content,
            root["data"] as? JsonObject ?: throw ProtocolException(LinkErrorCode.BAD_MESSAGE, "missing field 'data' (an object)", id, type))
    }

    /** Decodes `data` into [serializer], with unknown keys tolerated and everything else as strict. */
    fun <T> decode(serializer: KSerializer<T>, data: JsonObject): T = try {
        lenient.decodeFromJsonElement(serializer, data)
    } catch (e: SerializationException) {
        // Only the first line of the library message is kept, at most 120 characters, so the error
        // stays short.
        throw ProtocolException(LinkErrorCode.BAD_MESSAGE, "data does not match: ${e.message?.lineSequence()?.first()?.take(120)}")
    } catch (e: IllegalArgumentException) {
        // An IllegalArgumentException thrown while building the target type is reported the same
        // way as a shape mismatch.
        throw ProtocolException(LinkErrorCode.BAD_MESSAGE, "data does not match")
    }

    /**
     * Keys from the peer are cut to 40 characters and stripped of everything but letters, digits
     * and . - _ before they go into error text.
     */
    private fun safe(s: String) = s.take(40).filter { it.isLetterOrDigit() || it in ".-_" }

    /** Encodes a typed message into its wire form. */
    fun <T> encode(type: String, id: String, re: String?, serializer: KSerializer<T>, data: T): String =
        envelope(type, id, re, json.encodeToJsonElement(serializer, data))

    /** Assembles the frame around an already encoded [data]. */
    fun envelope(type: String, id: String, re: String?, data: JsonElement): String = buildJsonObject {
        // When re is null it is left out rather than written as null, unlike the nulls inside
        // data.
        put("v", Link.PROTOCOL); put("type", type); put("id", id); if (re != null) put("re", re); put("data", data)
    }.toString()

    /** Encodes an `error` message. */
    fun error(id: String, re: String?, code: LinkErrorCode, message: String, retryAfterMs: Long? = null): String =
        encode("error", id, re, ErrorData.serializer(), ErrorData(code.name, message, retryAfterMs))

    // -- Internals ----------------------------------------------------------------------------

    // Returns Nothing, so call sites stay readable:
    // `if (...) parseBad(id, type, "...")`.
    private fun parseBad(id: String?, type: String?, why: String, code: LinkErrorCode = LinkErrorCode.BAD_MESSAGE): Nothing =
        throw ProtocolException(code, why, id, type)

    /**
     * Replies must carry re, the id of the request they answer.
     */
    private fun needRe(re: String?, type: String, id: String): String = re ?: parseBad(id, type, "'$type' needs 're'")

    private fun noRe(re: String?, type: String, id: String) {
        if (re != null) parseBad(id, type, "'$type' is a request and has no 're'")
    }

    /**
     * Field extraction: present, of the right type, in range, and no strays. What is not read
     * here fails [done]; a typo in a field name must not decode as a missing optional field.
     */
    private class Fields(private val data: JsonObject, private val id: String, private val type: String) {
        private val read = HashSet<String>()
        fun bad(why: String): Nothing = throw ProtocolException(LinkErrorCode.BAD_MESSAGE, "$type: $why", id, type)
        /**
         * A field is marked read even when it is absent. That way an optional field that was left
         * out does not trip done().
         */
        private fun get(name: String): JsonElement? { read.add(name); return data[name] }
        fun str(name: String, min: Int, max: Int): String {
            val p = get(name) as? JsonPrimitive ?: bad("missing field '$name'")
            if (!p.isString) bad("'$name' must be text")
            // This counts UTF-16 chars, not bytes or code points. "😀" counts as 2.
            val len = p.content.length
            if (len !in min..max) bad("'$name' must be $min to $max characters")
            return p.content
        }
        fun serverId(): String = str("serverId", 1, 128)
        fun scriptId(): String = str("id", 1, 64).also {
            if (!Link.SCRIPT_ID.matches(it)) bad("'id' is not a script id ([a-z0-9][a-z0-9_-]*, at most 64)")
        }
        /**
         * An explicit null is treated the same as an absent field.
         */
        fun sha(name: String): String? = when (val el = get(name)) {
            null, is JsonNull -> null
            is JsonPrimitive -> el.content.takeIf { el.isString && Link.SHA256.matches(it) }
                ?: bad("'$name' must be 64 lowercase hex characters or null")
            else -> bad("'$name' must be 64 lowercase hex characters or null")
        }
        fun bool(name: String, default: Boolean): Boolean {
            // Only an absent key takes the default. An explicit null is not a boolean and is an
            // error.
            val el = get(name) ?: return default
            return (el as? JsonPrimitive)?.takeIf { !it.isString }?.booleanOrNull ?: bad("'$name' must be true or false")
        }
        /**
         * Negative numbers, fractions and quoted numbers are all rejected, so only a whole number
         * of 0 or more passes.
         */
        fun longOrNull(name: String): Long? = when (val el = get(name)) {
            null, is JsonNull -> null
            is JsonPrimitive -> el.takeIf { !it.isString }?.longOrNull?.takeIf { it >= 0 }
                ?: bad("'$name' must be a whole number of at least 0")
            else -> bad("'$name' must be a whole number of at least 0")
        }
        /** Runs after all fields are read: an unread field is an unknown one, and an error. */
        fun done() { data.keys.firstOrNull { it !in read }?.let { bad("unknown field '${safe(it)}'") } }
    }
}
