package dev.servereditor.graph

/** A Minecraft version such as 1.21.4, compared part by part; a missing part counts as 0. */
class ServerVersion private constructor(private val parts: List<Int>) : Comparable<ServerVersion> {

    override fun compareTo(other: ServerVersion): Int {
        for (i in 0 until maxOf(parts.size, other.parts.size)) {
            val c = parts.getOrElse(i) { 0 }.compareTo(other.parts.getOrElse(i) { 0 })
            if (c != 0) return c
        }
        return 0
    }

    override fun equals(other: Any?): Boolean = other is ServerVersion && compareTo(other) == 0

    override fun hashCode(): Int = parts.dropLastWhile { it == 0 }.hashCode()

    override fun toString(): String = parts.joinToString(".")

    companion object {
        private val VERSION = Regex("""(\d+(?:\.\d+)*)(?:-\S*)?""")

        /** Throws [IllegalArgumentException] if [s] is not a dotted version. */
        fun parse(s: String): ServerVersion {
            val m = VERSION.matchEntire(s.trim())
                ?: throw IllegalArgumentException("'$s' is not a Minecraft version such as 1.21.4")
            return ServerVersion(m.groupValues[1].split('.').map { it.toInt() })
        }
    }
}
