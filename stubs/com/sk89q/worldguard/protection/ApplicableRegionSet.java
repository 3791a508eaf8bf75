/* Replacement for WorldGuard and WorldEdit: cuboid regions per world, with owners and members, and the regions at a point. */
package com.sk89q.worldguard.protection;

import com.sk89q.worldguard.protection.regions.ProtectedRegion;
import java.util.Set;

public record ApplicableRegionSet(Set<ProtectedRegion> regions) {
    public Set<ProtectedRegion> getRegions() { return regions; }
}
