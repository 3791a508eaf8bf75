/* Stand-in for the Paper API: an in-memory part of a Minecraft server, just enough for the plug-in to run. */
package org.bukkit.entity;

public interface Projectile extends Entity {
    org.bukkit.projectiles.ProjectileSource getShooter();
    void setShooter(org.bukkit.projectiles.ProjectileSource shooter);}
