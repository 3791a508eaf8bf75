package dev.servereditor.engine

/** What a spawn creates: an entity or a dropped item. */
enum class SpawnKind { ENTITY, DROP }
