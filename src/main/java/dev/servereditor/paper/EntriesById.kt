/*
 * Orders registry dump entries by ascending id using compareValues.
 */
package dev.servereditor.paper

class EntriesById : Comparator<RegistryDump.Entry> {
    override fun compare(a: RegistryDump.Entry, b: RegistryDump.Entry): Int = compareValues(a.id, b.id)
}
