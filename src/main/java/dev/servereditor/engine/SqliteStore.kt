/*
 * Keeps script variables, player names and script version records in one SQLite file behind the
 * VariableStore interface. The connection opens on first use, and that first use also creates the
 * schema, so any method can be called first. Rows for server globals use an empty owner string and
 * player rows use the UUID's text form, so one owner column covers both kinds. Every write is an
 * upsert on the table's key, and close releases the connection only if it was ever opened.
 */
package dev.servereditor.engine

import java.io.File
import java.sql.Connection
import java.sql.DriverManager
import java.util.UUID

/** The embedded file store. A single owner string ("" for a server
 *  global) keeps global and player values in one table. */
class SqliteStore(private val file: File) : VariableStore {
    /**
     * Opening loads the SQLite driver, creates missing parent folders, switches to WAL with NORMAL
     * sync, then creates tables and the by-variable index with IF NOT EXISTS, so reopening an
     * existing file leaves its data untouched.
     */
    private val lazyConn: Lazy<Connection> = lazy {
        Class.forName("org.sqlite.JDBC")
        file.parentFile?.mkdirs()
        DriverManager.getConnection("jdbc:sqlite:${file.absolutePath}").apply {
            createStatement().use { st ->
                st.execute("PRAGMA journal_mode=WAL")
                st.execute("PRAGMA synchronous=NORMAL")
                st
                    .executeUpdate(
                        "CREATE TABLE IF NOT EXISTS saved_vars (" +
                            "owner TEXT NOT NULL, var TEXT NOT NULL, type TEXT NOT NULL, value TEXT NOT NULL, " +
                            "PRIMARY KEY (owner, var))",
                    )
                st.executeUpdate("CREATE INDEX IF NOT EXISTS saved_vars_by_var ON saved_vars (var)")
                st.executeUpdate("CREATE TABLE IF NOT EXISTS player_names (owner TEXT PRIMARY KEY, name TEXT NOT NULL)")
                st
                    .executeUpdate(
                        "CREATE TABLE IF NOT EXISTS script_versions (" +
                            "id TEXT PRIMARY KEY, version INTEGER NOT NULL, text_sha256 TEXT NOT NULL)",
                    )
            }
        }
    }

    /**
     * Every use of conn goes through lazyConn, so the first query in any method triggers the setup
     * above.
     */
    private val conn: Connection by lazyConn

    /**
     * Collects every variable row of one owner into a map keyed by variable name; an owner with no
     * rows gives an empty map.
     */
    private fun loadOwner(owner: String): Map<String, StoredValue> {
        val out = HashMap<String, StoredValue>()
        conn.prepareStatement("SELECT var, type, value FROM saved_vars WHERE owner = ?").use { st ->
            st.setString(1, owner)
            st.executeQuery().use { rs ->
                while (rs.next()) out[rs.getString(1)] = StoredValue(rs.getString(2), rs.getString(3))
            }
        }
        return out
    }

    override fun loadGlobals(): Map<String, StoredValue> = loadOwner("")

    override fun loadPlayer(owner: UUID): Map<String, StoredValue> = loadOwner(owner.toString())

    /**
     * Groups rows by global-or-player, variable name and type and counts each group. For example,
     * coins held as a number by three players and once globally gives (false, coins, number, 3)
     * and (true, coins, number, 1).
     */
    override fun index(): List<IndexRow> {
        val out = ArrayList<IndexRow>()
        conn
            .createStatement()
            .use { st ->
                st.executeQuery(
                    "SELECT owner = '', var, type, COUNT(*) FROM saved_vars " +
                        "GROUP BY owner = '', var, type",
                ).use { rs ->
                    while (rs.next()) out.add(IndexRow(rs.getBoolean(1), rs.getString(2), rs.getString(3), rs.getInt(4)))
                }
            }
        return out
    }

    override fun save(
        owner: UUID?,
        name: String,
        value: StoredValue,
    ): Boolean {
        // A null owner means a server global, stored under the empty owner string.
        val o = owner?.toString() ?: ""
        // The row is looked up before the upsert so the method can report whether the variable was
        // new for this owner: it returns true when no row existed.
        val existed =
            conn.prepareStatement("SELECT 1 FROM saved_vars WHERE owner = ? AND var = ?").use { st ->
                st.setString(1, o)
                st.setString(2, name)
                st.executeQuery().use { it.next() }
            }
        conn
            .prepareStatement(
                "INSERT INTO saved_vars (owner, var, type, value) VALUES (?, ?, ?, ?) " +
                    "ON CONFLICT (owner, var) DO UPDATE SET type = excluded.type, value = excluded.value",
            ).use { st ->
                st.setString(1, o)
                st.setString(2, name)
                st.setString(3, value.type)
                st.setString(4, value.json)
                st.executeUpdate()
            }
        return !existed
    }

    override fun reset(
        global: Boolean,
        name: String,
    ) {
        // A global reset deletes only the single row with the empty owner, while a player reset
        // deletes that variable for every player at once.
        conn
            .prepareStatement(
                "DELETE FROM saved_vars WHERE var = ? AND " + if (global) "owner = ''" else "owner <> ''",
            ).use { st ->
                st.setString(1, name)
                st.executeUpdate()
            }
    }

    override fun saveName(
        owner: UUID,
        name: String,
    ) {
        conn
            .prepareStatement(
                "INSERT INTO player_names (owner, name) VALUES (?, ?) " +
                    "ON CONFLICT (owner) DO UPDATE SET name = excluded.name",
            ).use { st ->
                st.setString(1, owner.toString())
                st.setString(2, name)
                st.executeUpdate()
            }
    }

    override fun topNumbers(
        name: String,
        limit: Int,
    ): List<ScoreRow> {
        // Keeps player rows of type number whose value is at least the cutoff value. For example,
        // limit 3 with values 10, 8, 8, 8, 5 gives a cutoff of 8, so four rows are returned
        // because ties are kept. Fewer than limit rows makes the subquery empty, and COALESCE
        // falls back to -1e308, which admits every row. TOP_ROWS_MAX caps the result size.
        val sql =
            "SELECT s.owner, CAST(s.value AS REAL), n.name FROM saved_vars s " +
                "LEFT JOIN player_names n ON n.owner = s.owner " +
                "WHERE s.var = ? AND s.owner <> '' AND s.type = 'number' " +
                "AND CAST(s.value AS REAL) >= COALESCE((" +
                // The cutoff: the value of the limit-th ranked row, or
                // no cutoff when there are fewer rows than that.
                "SELECT CAST(v.value AS REAL) FROM saved_vars v " +
                "WHERE v.var = ? AND v.owner <> '' AND v.type = 'number' " +
                "ORDER BY CAST(v.value AS REAL) DESC LIMIT 1 OFFSET ?), -1e308) " +
                "LIMIT $TOP_ROWS_MAX"
        val out = ArrayList<ScoreRow>()
        conn.prepareStatement(sql).use { st ->
            st.setString(1, name)
            st.setString(2, name)
            // The offset is limit minus one, clamped at zero, so a limit of 0 behaves like 1 and
            // keeps only the rows tied for the top value.
            st.setInt(3, (limit - 1).coerceAtLeast(0))
            st.executeQuery().use { rs ->
                while (rs.next()) {
                    val uuid = UUID.fromString(rs.getString(1))
                    // The name comes from the left join and is null when no player_names row
                    // exists for that owner.
                    out.add(ScoreRow(uuid, rs.getString(3), rs.getDouble(2)))
                }
            }
        }
        return out
    }

    /**
     * Maps each script id to its stored version number and text hash.
     */
    override fun loadVersions(): Map<String, ScriptVersion> {
        val out = HashMap<String, ScriptVersion>()
        conn
            .createStatement()
            .use { st ->
                st.executeQuery("SELECT id, version, text_sha256 FROM script_versions").use { rs ->
                    while (rs.next()) out[rs.getString(1)] = ScriptVersion(rs.getInt(2), rs.getString(3))
                }
            }
        return out
    }

    override fun saveVersion(
        id: String,
        v: ScriptVersion,
    ) {
        conn
            .prepareStatement(
                "INSERT INTO script_versions (id, version, text_sha256) VALUES (?, ?, ?) " +
                    "ON CONFLICT (id) DO UPDATE SET version = excluded.version, " +
                    "text_sha256 = excluded.text_sha256",
            ).use { st ->
                st.setString(1, id)
                st.setInt(2, v.version)
                st.setString(3, v.sha256)
                st.executeUpdate()
            }
    }

    override fun close() {
        // Checking isInitialized keeps close from opening a connection just to close it.
        if (lazyConn.isInitialized()) conn.close()
    }
}
