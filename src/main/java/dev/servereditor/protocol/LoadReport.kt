/*
 * Serializable record of one item's load outcome: status, optional version and hash, issues and a
 * disabled flag.
 */
package dev.servereditor.protocol

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.Serializable

/**
 * EncodeDefault NEVER drops text from encoded output while it stays null.
 */
@Serializable
data class LoadReport(
    val id: String,
    val status: String,
    val version: Int?,
    val sha256: String?,
    val issues: List<LoadIssue>,
    val disabled: Boolean,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val text: String? = null,
)
