package dev.servereditor.engine

/**
 * Does an id exist in its registry? `null` when no answer could be
 * given.
 */
fun interface RegistryCheck {
    /**
     * `null` means unknown and is not the same as `false`, which means the id is absent.
     */
    fun exists(registry: String, id: String): Boolean?
}
