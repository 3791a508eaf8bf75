package dev.servereditor.protocol

import kotlinx.serialization.Serializable

/** The script-document and error-record formats this server speaks. */
@Serializable
data class Formats(val script: Int, val errors: Int)
