package dev.servereditor.engine

import java.util.UUID

/**
 * Live accounting for spawned entities, per script and server-wide.
 */
class EntityLedger {
    private val owners = HashMap<UUID, String>()
    private val perScript = HashMap<String, Int>()

    var spawnedThisTick = 0
        internal set
    var dropsThisTick = 0
        internal set

    /** Entities this script currently has alive in the world. */
    fun alive(scriptId: String) = perScript[scriptId] ?: 0

    /** Moves the count and the ownership of entities from one script id to another. */
    fun rename(from: String, to: String) {
        // If the new id already has entities, the moved count is added to it.
        perScript.remove(from)?.let { perScript.merge(to, it, Int::plus) }
        owners.replaceAll { _, scriptId -> if (scriptId == from) to else scriptId }
    }
    val total: Int get() = owners.size

    fun owner(entity: UUID) = owners[entity]

    /** `SpawnRefusal` when granting `entity.spawn` now would exceed a cap. */
    fun refusal(scriptId: String, limits: Limits): SpawnRefusal? = when {
        alive(scriptId) >= limits.entitiesPerScript ->
            SpawnRefusal("script already has ${limits.entitiesPerScript} spawned entities in the world", global = false)
        spawnedThisTick >= limits.spawnsPerTick ->
            SpawnRefusal("scripts already spawned ${limits.spawnsPerTick} entities this tick", global = true)
        total >= limits.entitiesTotal ->
            SpawnRefusal("scripts already have ${limits.entitiesTotal} spawned entities in the world", global = true)
        else -> null
    }

    fun add(entity: UUID, scriptId: String) {
        val previous = owners.put(entity, scriptId)
        // Re-adding an entity under its current owner changes nothing. If a different script owned
        // it, that script's count drops by one.
        if (previous == scriptId) return
        if (previous != null) decrement(previous)
        perScript[scriptId] = alive(scriptId) + 1
    }

    fun remove(entity: UUID) {
        owners.remove(entity)?.let(::decrement)
    }

    private fun decrement(scriptId: String) {
        val remaining = alive(scriptId) - 1
        // Zero counts are removed, so perScript holds only scripts with alive entities.
        if (remaining <= 0) perScript.remove(scriptId) else perScript[scriptId] = remaining
    }
}
