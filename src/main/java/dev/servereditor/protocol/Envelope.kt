package dev.servereditor.protocol

import kotlinx.serialization.json.JsonObject

/** A message read without understanding its type: see [Protocol.envelope]. */
data class Envelope(val type: String, val id: String, val re: String?, val data: JsonObject)
