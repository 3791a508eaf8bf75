package dev.servereditor.graph

object SlotList {
    /**
     * Reads a slot list such as "10, 12, 30-39". Blank text means no slots.
     * A malformed part or a backwards range throws IllegalArgumentException.
     */
    fun parse(text: String): List<Int> {
        if (text.isBlank()) return emptyList()
        // A sorted set drops repeats and orders slots, so "31, 30-32" yields 30, 31, 32.
        val slots = sortedSetOf<Int>()
        for (raw in text.split(',')) {
            val part = raw.trim()
            require(part.isNotEmpty()) { "there is an empty place between two commas" }
            // At most three digits per number, so toInt cannot overflow.
            val match = Regex("""(\d{1,3})\s*(?:-\s*(\d{1,3}))?""").matchEntire(part)
                ?: throw IllegalArgumentException(
                    "'$part' is not a slot number or a range like 30-34",
                )
            val from = match.groupValues[1].toInt()
            // A lone number becomes a one-slot range.
            val to = match.groupValues[2].ifEmpty { null }?.toInt() ?: from
            require(from <= to) { "the range $from-$to goes backwards; write $to-$from" }
            for (slot in from..to) slots += slot
        }
        return slots.toList()
    }

    /** Turns a set of slots back into a readable list such as "10, 12, 30-39". */
    fun format(slots: Collection<Int>): String {
        // Sorting removes duplicates; an empty set formats as "", which parse reads back as no
        // slots.
        val sorted = slots.toSortedSet().toList()
        val parts = mutableListOf<String>()
        var i = 0
        while (i < sorted.size) {
            var j = i
            while (j + 1 < sorted.size && sorted[j + 1] == sorted[j] + 1) j++
            parts.add(
                when {
                    // Only runs of three or more collapse: [30..39] gives "30-39", [10, 11] gives
                    // "10, 11".
                    j - i >= 2 -> "${sorted[i]}-${sorted[j]}"
                    j > i -> (i..j).joinToString(", ") { sorted[it].toString() }
                    else -> "${sorted[i]}"
                },
            )
            i = j + 1
        }
        return parts.joinToString(", ")
    }
}
