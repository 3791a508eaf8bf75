package dev.servereditor.engine

import dev.servereditor.graph.Severity
import kotlinx.serialization.Serializable

/**
 * Diagnostic codes. Codes in `LIMIT_CODES` are limits; deferred, entity and drop
 * limits are reported as warnings, everything else as errors.
 */
@Serializable
enum class ErrorCode {
    INSTRUCTION_LIMIT,
    LOOP_LIMIT,
    DEFERRED_LIMIT,
    ENTITY_LIMIT,
    DROP_LIMIT,
    RUN_LIMIT,
    EXPLOSION_LIMIT,
    RUNTIME,
    STORAGE,
    SCRIPT_DISABLED;

    val isLimit: Boolean get() = this in LIMIT_CODES

    val severity: Severity
        get() = when (this) {
            // Only these three codes are warnings. Every other code, limit or not, is reported as
            // an error.
            DEFERRED_LIMIT, ENTITY_LIMIT, DROP_LIMIT -> Severity.WARNING
            else -> Severity.ERROR
        }
}
