/* Replacement for WorldGuard and WorldEdit: cuboid regions per world, with owners and members, and the regions at a point. */
package com.sk89q.worldguard.protection.managers;

import com.sk89q.worldguard.protection.regions.ProtectedRegion;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/** The regions of one world by id; ids are lower case. */
public class RegionManager {
    private final Map<String, ProtectedRegion> regions = new TreeMap<>();

    public synchronized ProtectedRegion getRegion(String id) { return regions.get(id.toLowerCase(Locale.ROOT)); }
    public synchronized Map<String, ProtectedRegion> getRegions() { return new TreeMap<>(regions); }
    public synchronized void addRegion(ProtectedRegion r) { regions.put(r.getId(), r); }
    public synchronized void removeRegion(String id) { regions.remove(id.toLowerCase(Locale.ROOT)); }
}
