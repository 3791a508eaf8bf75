package dev.servereditor.engine

/** The engines block types run, split into statement blocks and value blocks. */
public data class BlockExecutors(
    val statements: Map<String, StatementExecutor> = emptyMap(),
    val values: Map<String, ValueExecutor> = emptyMap(),
) {
    public val types: Set<String> get() = statements.keys + values.keys

    /**
     * When both hold the same type, the executor from [o] wins.
     */
    public operator fun plus(o: BlockExecutors): BlockExecutors =
        BlockExecutors(statements + o.statements, values + o.values)
}
