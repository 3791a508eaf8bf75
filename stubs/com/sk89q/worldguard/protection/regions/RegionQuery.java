/* Replacement for WorldGuard and WorldEdit: cuboid regions per world, with owners and members, and the regions at a point. */
package com.sk89q.worldguard.protection.regions;

import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.util.Location;
import com.sk89q.worldguard.protection.ApplicableRegionSet;
import java.util.HashSet;
import java.util.Set;

public class RegionQuery {
    private final RegionContainer container;

    RegionQuery(RegionContainer container) { this.container = container; }

    /** The regions holding the point. */
    public ApplicableRegionSet getApplicableRegions(Location at) {
        BlockVector3 p = BlockVector3.at((int) Math.floor(at.x()), (int) Math.floor(at.y()), (int) Math.floor(at.z()));
        Set<ProtectedRegion> in = new HashSet<>();
        for (ProtectedRegion r : container.get(at.world()).getRegions().values()) if (r.contains(p)) in.add(r);
        return new ApplicableRegionSet(in);
    }
}
