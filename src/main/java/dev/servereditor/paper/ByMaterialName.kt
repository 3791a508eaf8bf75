/*
 * Orders (Material, value) pairs by the material's enum name in string order, ignoring the second
 * component.
 */
package dev.servereditor.paper

import kotlin.comparisons.compareValues
import org.bukkit.Material

class ByMaterialName<T> : Comparator<Pair<Material, T>> {
    /**
     * Compares the name strings with their natural, case-sensitive order. The same material gives
     * 0.
     */
    override fun compare(a: Pair<Material, T>, b: Pair<Material, T>) =
        compareValues(a.first.name, b.first.name)
}
