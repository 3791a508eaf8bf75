package dev.servereditor.engine

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * The plug-in's own regions by name. Every change hands the whole book, as
 * JSON, to [persist], then tells [onChange].
 */
class RegionBook(private val persist: (String) -> Unit = {}) : RegionCheck {

    private val byName = sortedMapOf<String, Region>()

    /** Told after every save or delete. */
    var onChange: () -> Unit = {}

    val size: Int get() = byName.size

    /** Every region, by name. */
    fun all(): List<Region> = byName.values.toList()

    operator fun get(name: String): Region? = byName[name]

    override fun exists(name: String): Boolean = name in byName

    /** The regions holding the position, by name. */
    fun at(world: String, x: Double, y: Double, z: Double): List<Region> =
        byName.values.filter { it.contains(world, x, y, z) }

    /** Puts [region] in the book; returns the one it replaced. */
    fun save(region: Region): Region? = byName.put(region.name, region).also { changed() }

    /** Removes the region; returns it, or null if there was none. */
    fun delete(name: String): Region? = byName.remove(name)?.also { changed() }

    /** Replaces the contents with those of [text]; throws [IllegalArgumentException] if it cannot be read. */
    fun load(text: String) {
        val regions = json.decodeFromString(SERIALIZER, text)
        byName.clear()
        regions.associateByTo(byName) { it.name }
    }

    private fun changed() {
        persist(json.encodeToString(SERIALIZER, all()))
        onChange()
    }

    private companion object {
        val json = Json { prettyPrint = true }
        val SERIALIZER = ListSerializer(Region.serializer())
    }
}
