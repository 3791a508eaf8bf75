/* Replacement for WorldGuard and WorldEdit: cuboid regions per world, with owners and members, and the regions at a point. */
package com.sk89q.worldguard.bukkit;

import com.sk89q.worldguard.LocalPlayer;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/** WorldGuard as a plug-in of the server. */
public class WorldGuardPlugin extends JavaPlugin {
    private static WorldGuardPlugin instance;

    public WorldGuardPlugin() { instance = this; }

    public static WorldGuardPlugin inst() { return instance; }
    public LocalPlayer wrapPlayer(Player p) { return new LocalPlayer(p.getUniqueId()); }
    public LocalPlayer wrapOfflinePlayer(OfflinePlayer p) { return new LocalPlayer(p.getUniqueId()); }
}
