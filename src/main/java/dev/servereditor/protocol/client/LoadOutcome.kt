package dev.servereditor.protocol.client

import dev.servereditor.protocol.LoadIssue
import dev.servereditor.protocol.LoadReport

/** How a script load turned out — mapped onto a LoadReport. */
data class LoadOutcome(
    val id: String,
    val status: String,
    val version: Int?,
    val issues: List<LoadIssue>,
    val disabled: Boolean,
) {
    /**
     * The hash is passed in rather than stored here, so the same outcome can be reported with or
     * without one (null).
     */
    fun report(sha256: String?) = LoadReport(
        id = id,
        status = status,
        version = version,
        sha256 = sha256,
        issues = issues,
        disabled = disabled,
    )
}
