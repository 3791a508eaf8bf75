package dev.servereditor.paper

import dev.servereditor.engine.BlockHit
import dev.servereditor.engine.BodyPart
import dev.servereditor.engine.EntityValue
import dev.servereditor.engine.IfOccupied
import dev.servereditor.engine.LocationValue
import dev.servereditor.engine.LookTarget
import dev.servereditor.engine.RtValue
import dev.servereditor.engine.WorldException
import org.bukkit.Bukkit
import org.bukkit.FluidCollisionMode
import org.bukkit.GameMode
import org.bukkit.Location
import org.bukkit.Material
import org.bukkit.Tag
import org.bukkit.World
import org.bukkit.block.Block
import org.bukkit.block.BlockFace
import org.bukkit.entity.Entity
import org.bukkit.entity.LivingEntity
import org.bukkit.entity.Player
import kotlin.math.floor

/** The real world, backed by Bukkit. */
object PaperWorld {
	/** The world a `world:` name refers to, if it is loaded. */
	fun world(name: String, input: String? = "location"): World =
		Bukkit.getWorld(name) ?: throw WorldException("world '$name' is not loaded", input)

	/**
	 * Built on first use. A set, so a material that is also in one of the tags is not counted
	 * twice.
	 */
	private val ORES by lazy { buildSet {
		listOf(
			Tag.COAL_ORES,
			Tag.COPPER_ORES,
			Tag.DIAMOND_ORES,
			Tag.EMERALD_ORES,
			Tag.GOLD_ORES,
			Tag.IRON_ORES,
			Tag.LAPIS_ORES,
			Tag.REDSTONE_ORES,
		).forEach { addAll(it.getValues()) }
		addAll(listOf(Material.NETHER_GOLD_ORE, Material.NETHER_QUARTZ_ORE, Material.ANCIENT_DEBRIS))
	} }

	private val LOGS by lazy { Tag.LOGS.getValues() }
	private val LEAVES by lazy { Tag.LEAVES.getValues() }
	private val CROPS by lazy { buildSet {
		addAll(Tag.CROPS.getValues())
		addAll(listOf(Material.MELON, Material.PUMPKIN, Material.SUGAR_CANE, Material.NETHER_WART, Material.COCOA))
	} }

	/** The named material groups. */
	val GROUPS: Map<String, Set<Material>>
		get() = mapOf("ores" to ORES, "logs" to LOGS, "leaves" to LEAVES, "crops" to CROPS)

	/** Whether [type] belongs to the named [group]. */
	fun inGroup(type: Material, group: String): Boolean = GROUPS[group]?.contains(type) ?: false

	/** The block at a position, if it is within the world's height. */
	fun block(at: LocationValue): Block {
		val w = world(at.world)
		// floor, so y -0.5 is block -1; toInt alone would give 0.
		val y = floor(at.y).toInt()
		// maxHeight is exclusive: with min -64 and max 320, y runs from -64 to 319.
		if (y < w.minHeight || y >= w.maxHeight)
			throw WorldException("y $y is outside the world '${w.name}' (${w.minHeight} to ${w.maxHeight - 1})", "location")
		return w.getBlockAt(floor(at.x).toInt(), y, floor(at.z).toInt())
	}

	/** The type of the block at a position. */
	fun blockType(at: LocationValue): String = block(at).type.name

	/** Places a block at a position, handling what is there per [ifOccupied]. */
	fun setBlock(at: LocationValue, type: String, ifOccupied: IfOccupied): Boolean {
		val material = Material.matchMaterial(type)?.takeIf { it.isBlock && !it.isLegacy }
			?: throw WorldException("'$type' is not a block", "block_type")
		val block = block(at)
		when (ifOccupied) {
			IfOccupied.REPLACE -> {}
			// SKIP treats liquids as empty, so water or lava is overwritten. BREAK breaks any
			// non-air block first.
			IfOccupied.SKIP -> if (!block.type.isAir && !block.isLiquid) return false
			IfOccupied.BREAK -> if (!block.type.isAir) block.breakNaturally()
		}
		// The true flag applies physics to the placed block.
		block.setType(material, true)
		// Recorded so setThisTick can tell that this block was set during the current tick.
		lastSets[key(block)] = material
		return true
	}

	// the materials set during the current tick, by block position; cleared when the tick changes
	private val lastSets = HashMap<String, Material>()
	/**
	 * -1 is never a current tick, so the first key call clears the map.
	 */
	private var lastSetsTick = -1

	/**
	 * Every lookup and store goes through key, which resets the map when the tick has moved on;
	 * entries from an earlier tick are never read.
	 */
	private fun key(b: Block) =
		"${b.world.name} ${b.x} ${b.y} ${b.z}".also {
			val tick = Bukkit.getCurrentTick()
			if (tick != lastSetsTick) {
				lastSets.clear()
				lastSetsTick = tick
			}
		}

	/** The material [b] was set to during this tick, if it was set at all. */
	fun setThisTick(b: Block): Material? = lastSets[key(b)]

	/** Where an entity is, at one of its body parts. */
	fun locationOf(e: Entity, part: BodyPart): LocationValue {
		val loc = when (part) {
			BodyPart.FEET -> e.location
			BodyPart.EYES -> (e as? LivingEntity)?.eyeLocation ?: e.location
			// Half the entity's height above its feet.
			BodyPart.CENTER -> e.location.add(0.0, e.height / 2, 0.0)
		}
		return locationValue(loc)
	}

	/** Teleports [e] to where the value says, keeping the entity's facing if asked. */
	fun teleport(e: Entity, to: LocationValue, keepFacing: Boolean): Boolean {
		val w = world(to.world)
		val now = e.location
		return e.teleport(Location(w, to.x, to.y, to.z,
			if (keepFacing) now.yaw else to.yaw.toFloat(),
			if (keepFacing) now.pitch else to.pitch.toFloat()))
	}

	/** What is in sight from [eye], within [max] blocks. */
	fun look(eye: Location, self: Entity?, max: Double, fluids: Boolean): LookTarget {
		val world = eye.world ?: throw WorldException("this position is in no world")
		val direction = eye.direction
		val hit = world
			.rayTraceBlocks(
				eye,
				direction,
				max,
				if (fluids) FluidCollisionMode.ALWAYS else FluidCollisionMode.NEVER,
				true
			)
		val block = hit
			?.hitBlock
			?.let { BlockHit(blockLocation(it), it.type.name) }
		// entities are only looked for up to the block that was hit
		val reach = hit?.hitPosition?.distance(eye.toVector()) ?: max
		val entity = world
			.rayTraceEntities(eye, direction, reach, 0.2) {
				// Skips the looker, invalid entities and spectating players; the 0.2 above widens
				// each entity's box for the hit test.
				it != self && it.isValid && !(it is Player && it.gameMode == GameMode.SPECTATOR)
			}
			?.hitEntity
			?.let { entityValue(it) }
		return LookTarget(block, entity)
	}

	/** The runtime value of an entity, a player for a player and an entity otherwise. */
	fun entityValue(e: Entity): RtValue = if (e is Player) playerValue(e) else EntityValue(e.uniqueId)

	/** The block stood on at [at], if there is one. */
	fun stoodOn(at: Location): Block? = at.block.let {
		when {
			// A pressure plate is stood on in its own block. Otherwise the block below counts, and
			// air below means nothing is stood on.
			Tag.PRESSURE_PLATES.isTagged(it.type) -> it
			it.getRelative(BlockFace.DOWN).type.isAir -> null
			else -> it.getRelative(BlockFace.DOWN)
		}
	}

	/** Whether a block is a pressure plate. */
	fun isPlate(b: Block) = Tag.PRESSURE_PLATES.isTagged(b.type)
}

/** The runtime value of a block's position. */
fun blockLocation(b: Block): LocationValue =
	LocationValue(b.world.name, b.x.toDouble(), b.y.toDouble(), b.z.toDouble())
