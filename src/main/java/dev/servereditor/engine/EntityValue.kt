/*
 * Wraps an entity UUID as a runtime value typed T_ENTITY; equality compares UUIDs.
 */
package dev.servereditor.engine

import dev.servereditor.graph.TypeRef
import java.util.UUID

data class EntityValue(val uuid: UUID) : RtValue { override val type: TypeRef get() = T_ENTITY }
