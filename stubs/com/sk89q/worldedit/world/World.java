/* Replacement for WorldGuard and WorldEdit: cuboid regions per world, with owners and members, and the regions at a point. */
package com.sk89q.worldedit.world;

/** A world, by name. */
public record World(String name) {}
