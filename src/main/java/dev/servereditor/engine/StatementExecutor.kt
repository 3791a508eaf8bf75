package dev.servereditor.engine

/** A statement's behavior: runs it and tells what comes next. */
fun interface StatementExecutor {
    /**
     * Declared so Java callers can catch these from any executor.
     */
    @Throws(OfflinePlayerException::class, ScriptError::class, ValueException::class)
    fun execute(ctx: Engine.BlockContext): Step
}
