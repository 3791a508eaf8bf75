package dev.servereditor.graph

/** One problem found in a script, pointing at the block, input or slot it is about. */
data class Issue(
    val severity: Severity,
    val code: IssueCode,
    val message: String,
    val blockId: String? = null,
    val input: String? = null,
    val slot: String? = null,
)
