/* Replacement for WorldGuard and WorldEdit: cuboid regions per world, with owners and members, and the regions at a point. */
package com.sk89q.worldguard.domains;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** A set of players. */
public class DefaultDomain {
    private final Set<UUID> players = ConcurrentHashMap.newKeySet();

    public void addPlayer(UUID id) { players.add(id); }
    public boolean contains(UUID id) { return players.contains(id); }
}
