package dev.servereditor.engine

import dev.servereditor.graph.Issue
import dev.servereditor.graph.Severity

/**
 * The outcome of loading a script: the validation report and, when one was built,
 * the loaded script.
 */
data class LoadResult(
    val id: String,
    val issues: List<Issue>,
    val current: LoadedScript?,
    val changed: Boolean,
    val parseDetail: String? = null,
    val renamedFrom: String? = null,
) {
    /**
     * Warnings never fail a load; only an ERROR issue does, so no issues means ok.
     */
    val ok: Boolean get() = issues.none { it.severity == Severity.ERROR }
}
