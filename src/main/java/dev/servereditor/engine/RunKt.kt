package dev.servereditor.engine

// Error codes that count as limit violations.
internal val LIMIT_CODES = setOf(
    ErrorCode.INSTRUCTION_LIMIT,
    ErrorCode.LOOP_LIMIT,
    ErrorCode.DEFERRED_LIMIT,
    ErrorCode.ENTITY_LIMIT,
    ErrorCode.RUN_LIMIT,
    ErrorCode.EXPLOSION_LIMIT,
)
