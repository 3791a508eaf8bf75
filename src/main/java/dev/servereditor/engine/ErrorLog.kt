package dev.servereditor.engine

/**
 * The runtime errors of this session, at most [capacity], oldest dropped
 * first. An identical error within [mergeMillis] of the last one counts on
 * that record. New records go to the [console] at once, repeats on [flush];
 * at most [consolePerMinute] console lines a minute.
 */
class ErrorLog(
    private val capacity: Int,
    private val mergeMillis: Long,
    private val consolePerMinute: Int,
    private val console: (ErrorRecord, Int) -> Unit,
    private val clock: () -> Long,
) : ErrorFeed {
    private val records = ArrayDeque<ErrorRecord>()
    private val pendingRepeats = LinkedHashMap<Long, Int>()
    private val consoleTimes = ArrayDeque<Long>()
    private val listeners = ArrayList<(ErrorRecord) -> Unit>()
    private var nextId = 1L

    fun add(error: RuntimeError) {
        val now = clock()
        val index = records.indexOfLast {
            it.scriptId == error.scriptId && it.version == error.version && it.code == error.code &&
                it.blockId == error.blockId && it.input == error.input && it.message == error.message
        }
        val same = records.getOrNull(index)?.takeIf { now - it.lastTime <= mergeMillis }
        val record = if (same != null) {
            same.copy(lastTime = now, count = same.count + 1).also {
                records[index] = it
                pendingRepeats.merge(it.id, 1, Int::plus)
            }
        } else {
            ErrorRecord(
                nextId++, now, now, error.code.severity, error.code, error.scriptId, error.version,
                error.blockId, error.input, error.message, 1,
            ).also {
                records.addLast(it)
                while (records.size > capacity) pendingRepeats.remove(records.removeFirst().id)
                toConsole(it, 0)
            }
        }
        listeners.toList().forEach { it(record) }
    }

    /** Writes the repeats counted since the last flush. */
    fun flush() {
        val pending = pendingRepeats.toList()
        pendingRepeats.clear()
        for ((id, repeats) in pending) records.firstOrNull { it.id == id }?.let { toConsole(it, repeats) }
    }

    /** Every record, newest first. */
    fun latest(): List<ErrorRecord> = records.reversed()

    override fun records(): List<ErrorRecord> = records.toList()

    override fun subscribe(listener: (ErrorRecord) -> Unit): AutoCloseable {
        listeners += listener
        return AutoCloseable { listeners -= listener }
    }

    private fun toConsole(record: ErrorRecord, repeats: Int) {
        val now = clock()
        while (consoleTimes.isNotEmpty() && now - consoleTimes.first() >= 60_000L) consoleTimes.removeFirst()
        if (consoleTimes.size >= consolePerMinute) return
        consoleTimes.addLast(now)
        console(record, repeats)
    }
}
