/* Replacement for WorldGuard and WorldEdit: cuboid regions per world, with owners and members, and the regions at a point. */
package com.sk89q.worldguard;

import java.util.UUID;

public record LocalPlayer(UUID uniqueId) {
    public UUID getUniqueId() { return uniqueId; }
}
