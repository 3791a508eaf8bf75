package dev.servereditor.protocol

import kotlinx.serialization.Serializable

/** A script's file on disk. */
@Serializable
data class FileInfo(val sha256: String, val size: Long)
