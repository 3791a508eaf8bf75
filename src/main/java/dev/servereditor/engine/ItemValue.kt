package dev.servereditor.engine

import dev.servereditor.graph.TypeRef

/**
 * An item by material name, with an optional display name, an amount and lore lines.
 */
data class ItemValue(
    val material: String,
    val name: String? = null,
    val amount: Int = 1,
    val lore: List<String> = emptyList(),
) : RtValue {
    /**
     * Filters ignore amount and lore. Material compares without case, but a filter's name must
     * match exactly.
     */
    override val type: TypeRef get() = T_ITEM

    /** Whether this item satisfies a filter: same material and, if the filter names one, the same name */
    fun matchesFilter(filter: ItemValue): Boolean =
        material.equals(filter.material, ignoreCase = true) && (filter.name == null || filter.name == name)
}
