package dev.servereditor.engine

/** A block hit by a projectile: where it is and what type it is. */
public class BlockHit(
    /** The block's location. */
    public val at: LocationValue,
    /** The block's material id. */
    public val type: String,
)
