/* Stand-in for the Paper API: an in-memory part of a Minecraft server, just enough for the plug-in to run. */
package org.bukkit.entity;

public interface AbstractArrow extends Projectile {
    PickupStatus getPickupStatus();
    void setPickupStatus(PickupStatus status);

    enum PickupStatus { DISALLOWED, ALLOWED, CREATIVE_ONLY }
}
