package dev.servereditor.engine

/** What a look raycast resolves to. */
class LookTarget(
    val block: BlockHit?,
    val entity: RtValue?, // a player or entity value
)
