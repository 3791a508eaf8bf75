/*
 * Keeps one set of relay credentials as a JSON object: save writes relay, serverId and the
 * revealed token atomically, and load reads them back, giving null when the file is missing or
 * does not parse into that shape.
 */
package dev.servereditor.protocol.client

import dev.servereditor.protocol.Secret
import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * File-backed credential store: one JSON object holding relay, serverId and
 * token, written with writeAtomically.
 */
class TokenStore(val file: File) {

    fun load(): StoredToken? {
        if (!file.isFile) return null
        return try {
            val o = Json.parseToJsonElement(file.readText()) as JsonObject
            // A missing key makes the cast throw, so load returns null for any absent field.
            fun s(k: String) = (o[k] as JsonPrimitive).content
            StoredToken(relay = s("relay"), serverId = s("serverId"), token = Secret(s("token")))
        } catch (e: Exception) {
            null   // unreadable or foreign file: treated as no credentials
        }
    }

    fun save(t: StoredToken) {
        // Creates missing parent directories so the atomic write has somewhere to go.
        file.parentFile?.mkdirs()
        val json = buildJsonObject {
            put("relay", t.relay)
            put("serverId", t.serverId)
            put("token", t.token.reveal())
        }
        writeAtomically(file, json.toString(), true)
    }

    fun delete(): Boolean = file.delete()
}
