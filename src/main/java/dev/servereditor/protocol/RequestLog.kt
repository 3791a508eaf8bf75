package dev.servereditor.protocol

/**
 * The request ids seen, so that a repeated request is answered again rather
 * than run twice. Entries expire after [keepMs]; at most [max] are kept.
 */
class RequestLog(
    private val clock: () -> Long,
    private val keepMs: Long = 10 * 60_000L,
    private val max: Int = 1000,
) {
    sealed class Seen {
        object New : Seen()
        object Pending : Seen()
        object Mismatch : Seen()
        class Done(val response: String) : Seen()
    }

    private class Entry(val fingerprint: String, val at: Long, var response: String? = null)

    private val entries = LinkedHashMap<String, Entry>()

    fun begin(id: String, fingerprint: String): Seen {
        val now = clock()
        entries.values.removeIf { now - it.at > keepMs }
        val e = entries[id]
        if (e == null) {
            if (entries.size >= max) entries.remove(entries.keys.first())
            entries[id] = Entry(fingerprint, now)
            return Seen.New
        }
        if (e.fingerprint != fingerprint) return Seen.Mismatch
        return e.response?.let { Seen.Done(it) } ?: Seen.Pending
    }

    fun complete(id: String, response: String) {
        entries[id]?.response = response
    }

    fun forget(id: String) {
        entries.remove(id)
    }
}
