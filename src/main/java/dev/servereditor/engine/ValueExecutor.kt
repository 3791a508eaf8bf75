package dev.servereditor.engine

/** Evaluates a value block. */
fun interface ValueExecutor { @Throws(OfflinePlayerException::class) fun evaluate(ctx: Engine.BlockContext): RtValue }
