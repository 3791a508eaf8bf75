/* Replacement for WorldGuard and WorldEdit: cuboid regions per world, with owners and members, and the regions at a point. */
package com.sk89q.worldguard.protection.regions;

import com.sk89q.worldedit.world.World;
import com.sk89q.worldguard.protection.managers.RegionManager;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The region manager of each world. */
public class RegionContainer {
    private final Map<String, RegionManager> managers = new ConcurrentHashMap<>();

    public RegionManager get(World world) { return managers.computeIfAbsent(world.name(), n -> new RegionManager()); }
    public RegionQuery createQuery() { return new RegionQuery(this); }
}
