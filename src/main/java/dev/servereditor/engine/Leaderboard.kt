package dev.servereditor.engine

import java.util.Locale
import java.util.UUID

/**
 * Ranking and rendering of one leaderboard card. Pure: no Bukkit, no time (the ticker
 * owns both), so [render] is testable as strings.
 */
object Leaderboard {

    /**
     * Orders [rows] by score descending, named rows before unnamed ones, then by name
     * (case-insensitive), then by owner uuid, and keeps the first [n] (none when [n] is negative).
     */
    fun rank(rows: List<ScoreRow>, n: Int): List<ScoreRow> =
        rows.sortedWith(
            compareByDescending<ScoreRow> { it.score }
                .thenBy { it.name == null }
                .thenBy { it.name?.lowercase(Locale.ROOT) ?: "" }
                .thenBy { it.owner },
        ).take(n.coerceAtLeast(0))

    /**
     * @param ranked    the rows to show, best first.
     * @param name      last-known names for entries without one (see [HologramHost.nameOf]).
     */
    fun render(
        spec: HologramSpec,
        ranked: List<ScoreRow>,
        name: (UUID) -> String?,
    ): String {
        // Rank is the position in ranked plus one, so tied scores still get distinct ranks. The
        // name falls back to the host's last-known name, then to the uuid's first 8 characters.
        val lines = ranked.mapIndexed { i, row ->
            val shown = row.name ?: name(row.owner) ?: row.owner.toString().take(8)
            spec.lineFormat
                .replace("[rank]", "${i + 1}")
                .replace("[name]", escapeValue(shown))
                .replace("[score]", escapeValue(Values.display(NumberValue(row.score))))
        }
        // The title is always the first line, and an empty board shows a placeholder instead of
        // only the title.
        return (listOf(spec.title) + lines.ifEmpty { listOf("<gray>No scores yet") })
            .joinToString("<newline>")
    }
}
