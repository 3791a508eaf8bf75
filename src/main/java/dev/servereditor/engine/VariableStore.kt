package dev.servereditor.engine

import java.lang.reflect.InvocationTargetException
import java.sql.SQLException
import java.util.UUID

/** Persistence for global and player variables. */
interface VariableStore : AutoCloseable {
    /**
     * Global values keyed by variable name. Unlike the write methods, the reads declare no checked
     * exceptions, so Java callers are not made to catch SQLException from them.
     */
    fun loadGlobals(): Map<String, StoredValue>

    /** Persist one value, for [owner] or globally when it is `null`; returns whether it was stored. */
    @Throws(IllegalAccessException::class, InvocationTargetException::class, SQLException::class)
    fun save(owner: UUID?, name: String, value: StoredValue): Boolean

    /** Reset a variable, global or per player. */
    @Throws(IllegalAccessException::class, InvocationTargetException::class, SQLException::class)
    fun reset(global: Boolean, name: String)

    /** The script versions last seen, by id. */
    fun loadVersions(): Map<String, ScriptVersion>
    /** Record the version a script now reports. */
    @Throws(IllegalAccessException::class, InvocationTargetException::class, SQLException::class)
    fun saveVersion(id: String, v: ScriptVersion)

    /** Top entries of a numeric variable by value, at most [limit] rows. */
    fun topNumbers(name: String, limit: Int): List<ScoreRow>

    /** Store a player's shown name. */
    @Throws(IllegalAccessException::class, InvocationTargetException::class, SQLException::class)
    fun saveName(owner: UUID, name: String)

    /** Stored owners with their shown names. */
    fun index(): List<IndexRow>

    /** A player's variables. */
    fun loadPlayer(owner: UUID): Map<String, StoredValue>
}
