/* Replacement for WorldGuard and WorldEdit: cuboid regions per world, with owners and members, and the regions at a point. */
package com.sk89q.worldedit.util;

import com.sk89q.worldedit.world.World;

public record Location(World world, double x, double y, double z) {}
