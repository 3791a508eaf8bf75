package dev.servereditor.engine

/** Whether a plugin this one integrates with is installed, and whether it is ready. */
data class IntegrationState(
    val name: String,
    /** Installed at all. */
    val installed: Boolean,
    /** Installed and running, so a block that asks it will find an answer. */
    val ready: Boolean,
    val version: String? = null,
    /** Why it is not ready, as a sentence for the user; null when there is no specific reason. */
    val problem: String? = null,
) {
    companion object {
        fun ready(name: String, version: String? = null) = IntegrationState(name, true, true, version)
        /**
         * An absent plugin is neither installed nor ready and has no problem, so its message gives
         * install advice.
         */
        fun absent(name: String) = IntegrationState(name, false, false)
    }
}
