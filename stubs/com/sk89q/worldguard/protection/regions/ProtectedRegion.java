/* Replacement for WorldGuard and WorldEdit: cuboid regions per world, with owners and members, and the regions at a point. */
package com.sk89q.worldguard.protection.regions;

import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldguard.LocalPlayer;
import com.sk89q.worldguard.domains.DefaultDomain;
import java.util.Locale;

public abstract class ProtectedRegion {
    public static final String GLOBAL_REGION = "__global__";
    private final String id;
    private final DefaultDomain owners = new DefaultDomain(), members = new DefaultDomain();

    /**
     * Takes any id; WorldGuard throws on an invalid one.
     */
    protected ProtectedRegion(String id) { this.id = id.toLowerCase(Locale.ROOT); }

    public String getId() { return id; }
    public DefaultDomain getOwners() { return owners; }
    public DefaultDomain getMembers() { return members; }
    public boolean isOwner(LocalPlayer p) { return owners.contains(p.getUniqueId()); }
    /** Owners are members too. */
    public boolean isMember(LocalPlayer p) { return isOwner(p) || members.contains(p.getUniqueId()); }
    public abstract BlockVector3 getMinimumPoint();
    public abstract BlockVector3 getMaximumPoint();
    public abstract boolean contains(BlockVector3 p);
}
