package dev.servereditor.paper.integrations

import com.sk89q.worldedit.bukkit.BukkitAdapter
import com.sk89q.worldedit.math.BlockVector3
import com.sk89q.worldguard.WorldGuard
import com.sk89q.worldguard.bukkit.WorldGuardPlugin
import com.sk89q.worldguard.protection.managers.RegionManager
import com.sk89q.worldguard.protection.regions.ProtectedCuboidRegion
import com.sk89q.worldguard.protection.regions.ProtectedRegion
import dev.servereditor.engine.LocationValue
import dev.servereditor.engine.PlayerValue
import dev.servereditor.engine.WorldGuardHost
import dev.servereditor.protocol.RegionInfo
import dev.servereditor.protocol.RegionSize
import java.util.UUID
import kotlin.math.floor
import org.bukkit.Bukkit
import org.bukkit.Location
import org.bukkit.World

/**
 * The bridge to WorldGuard: serves the `worldguard` region-variable kind, and
 * defines, changes and deletes regions through WorldGuard's own region managers.
 * The global region is never treated as a region here.
 */
class WorldGuardBridge : WorldGuardHost {
    /**
     * The container is fetched once at construction, so WorldGuard must already be loaded when
     * this bridge is built.
     */
    private val container = WorldGuard.getInstance().platform.regionContainer

    private fun manager(world: World): RegionManager? =
        container.get(BukkitAdapter.adapt(world))

    private fun region(world: World, id: String) =
        manager(world)?.getRegion(id)?.takeIf { it.id != ProtectedRegion.GLOBAL_REGION }

    /**
     * A region with this id in any loaded world counts.
     */
    override fun exists(id: String): Boolean =
        Bukkit.getWorlds().any { region(it, id) != null }

    override fun contains(at: LocationValue, id: String): Boolean {
        val world = Bukkit.getWorld(at.world) ?: return false
        val r = region(world, id) ?: return false
        // floor, not toInt, maps a coordinate to its block. For example, x = -0.5 is block -1,
        // while toInt would give 0.
        return r.contains(BlockVector3.at(floor(at.x).toInt(), floor(at.y).toInt(), floor(at.z).toInt()))
    }

    override fun regionsAt(world: String, x: Double, y: Double, z: Double): Set<String> {
        val w = Bukkit.getWorld(world) ?: return emptySet()
        // The query returns every region covering the point, global included. Ids are lowercased
        // before the global check and in the result.
        return container.createQuery().getApplicableRegions(BukkitAdapter.adapt(Location(w, x, y, z)))
            .regions.map { it.id.lowercase() }
            .filter { it != ProtectedRegion.GLOBAL_REGION }.toSet()
    }

    override fun isMember(player: PlayerValue, id: String, world: String?, ownerOnly: Boolean): Boolean {
        val online = Bukkit.getPlayer(player.uuid)
        // The trailing return false covers both an unknown world and a missing region.
        val r = if (world != null) {
            region(Bukkit.getWorld(world) ?: return false, id)
        } else {
            // No world given: check the player's own world first - the common
            // case - then every loaded world.
            online?.world?.let { region(it, id) }
                ?: Bukkit.getWorlds().firstNotNullOfOrNull { region(it, id) }
        } ?: return false
        // Wrap as WorldGuard's own player type. The player may be offline, so
        // fall back to wrapping the offline record.
        val wgPlayer = if (online != null) {
            // An online player is wrapped directly. An offline player uses the offline wrapper, so
            // membership checks still work for them.
            WorldGuardPlugin.inst().wrapPlayer(online)
        } else {
            WorldGuardPlugin.inst().wrapOfflinePlayer(Bukkit.getOfflinePlayer(player.uuid))
        }
        return if (ownerOnly) r.isOwner(wgPlayer) else r.isMember(wgPlayer)
    }

    fun regions(): List<RegionInfo> =
      Bukkit.getWorlds().flatMap { w ->
        manager(w)?.regions?.values.orEmpty()
          .filter { it.id != ProtectedRegion.GLOBAL_REGION }
          .map { r ->
            val min = r.minimumPoint
            val max = r.maximumPoint
            // Region bounds are inclusive on both ends, hence the +1. For example, min x 10 and
            // max x 12 give a width of 3.
            RegionInfo(
              "worldguard", r.id, w.name,
              RegionSize(
                (max.x() - min.x()) + 1,
                (max.y() - min.y()) + 1,
                (max.z() - min.z()) + 1,
              ),
            )
          }
      }

    /** Define (or replace) a cuboid region from a parsed object's bounds.
     *  Replaces an existing region of the same id. */
    fun defineCuboid(
        world: String, id: String,
        x1: Int, y1: Int, z1: Int, x2: Int, y2: Int, z2: Int,
    ) {
        val w = Bukkit.getWorld(world)
            ?: throw IllegalStateException("no world $world")
        val region = ProtectedCuboidRegion(
            id, BlockVector3.at(x1, y1, z1), BlockVector3.at(x2, y2, z2),
        )
        val mgr = manager(w)!!
        mgr.addRegion(region) // addRegion replaces an existing region of the same id
    }

    /** Add one player as a member or owner of an existing region. */
    fun addPlayer(world: String, id: String, player: UUID, owner: Boolean) {
        val w = Bukkit.getWorld(world)!!
        val region = region(w, id) ?: throw IllegalStateException("no region $id")
        // Owners and members are separate sets. Adding an owner does not also add them as a
        // member.
        if (owner) region.owners.addPlayer(player) else region.members.addPlayer(player)
    }

    fun remove(world: String, id: String) {
        val w = Bukkit.getWorld(world)!!
        manager(w)?.removeRegion(id)
    }

}
