package dev.servereditor.protocol.client

import dev.servereditor.protocol.Link
import dev.servereditor.protocol.sha256
import java.io.File
import java.io.IOException

/**
 * On-disk scripts/<id>.json inside one world. Changes made by anything else
 * are found by polling, not by a watcher.
 *
 * [poll] stats every file and re-reads only when (length, mtime) moved. A full
 * re-read every [fullEvery]th poll catches edits that keep both length and
 * mtime.
 *
 * Every write goes through writeAtomically.
 */
class ScriptFiles(val dir: File) {

    data class Disk(val text: String?, val sha256: String, val size: Long)

    /** What [poll] found to have changed: null = the file went away. */
    data class Change(val id: String, val now: Disk?)

    private class Seen(val sha256: String, val size: Long, val modified: Long)

    private val known = HashMap<String, Seen>()
    private var polls = 0

    private fun file(id: String): File {
        require(Link.SCRIPT_ID.matches(id)) { "not a script id" }
        return File(dir, "$id.json")
    }

    /** Read one file; null when it is not on disk. Text is null above 524288 bytes. */
    fun read(id: String): Disk? {
        val f = file(id)
        val bytes = try {
            if (!f.isFile) return null
            f.readBytes()
        } catch (e: IOException) {
            if (!f.exists()) return null   // deleted while reading
            throw e
        }
        return Disk(
            text = if (bytes.size <= Link.MAX_SCRIPT_BYTES) bytes.toString(Charsets.UTF_8) else null,
            sha256 = sha256(bytes),
            size = bytes.size.toLong(),
        )
    }

    /**
     * Atomically store [text] as `<id>.json` and return the resulting [Disk].
     * Creates [dir] on first write.
     */
    fun write(id: String, text: String): Disk {
        dir.mkdirs()
        val f = file(id)
        writeAtomically(f, text)
        val disk = Disk(text = text, sha256 = sha256(text), size = text.toByteArray(Charsets.UTF_8).size.toLong())
        // Recording the write here keeps the next poll from reporting this process's own change.
        known[id] = Seen(disk.sha256, f.length(), f.lastModified())
        return disk
    }

    /** @return false when nothing was deleted */
    fun delete(id: String): Boolean {
        // Forgetting the id first means the next poll does not report this deletion as a
        // disappearance.
        known.remove(id)
        return file(id).delete()
    }

    /** Every script id that has a file here, sorted. */
    fun ids(): List<String> {
        val files = dir.listFiles { f -> f.isFile && f.extension == "json" } ?: return emptyList()
        // Names that are not valid script ids are skipped, so file() never rejects an id coming
        // from here.
        return files.map { it.nameWithoutExtension }.filter { Link.SCRIPT_ID.matches(it) }.sorted()
    }

    /** How many script files are on disk. */
    fun count(): Int = ids().size

    /** Record the current state without reporting it. */
    fun baseline() {
        // This pass also advances the poll counter, so the next poll is not a full one unless
        // fullEvery is 1.
        known.clear()
        poll()   // result discarded
    }

    /**
     * One pass: every file that changed since the last pass (its text is null
     * when it is larger than 524288 bytes), plus the ids that disappeared
     * (reported with a null disk). Unchanged files cost one stat, no read.
     */
    fun poll(fullEvery: Int = 15): List<Change> {
        // The first pass (polls = 0) is always full. After that, with fullEvery = 15, passes 15,
        // 30, … are full. fullEvery must be above zero, or the modulo throws.
        val full = polls++ % fullEvery == 0
        val out = ArrayList<Change>()
        val now = ids().toSet()
        for (gone in known.keys - now) {
            known.remove(gone)
            out += Change(gone, null)
        }
        for (id in now) {
            val f = file(id)
            val before = known[id]
            if (!full && before != null
                && before.size == f.length() && before.modified == f.lastModified()) continue
            val disk = try {
                read(id)
            } catch (e: IOException) {
                // Unreadable right now: known is left as it was, so the next pass tries again.
                continue
            } ?: continue   // gone since it was listed
            known[id] = Seen(disk.sha256, disk.size, f.lastModified())
            // A new file (no before) is always reported. A file whose mtime moved but whose hash
            // did not is re-recorded silently.
            if (before?.sha256 != disk.sha256) out += Change(id, disk)
        }
        return out
    }
}
