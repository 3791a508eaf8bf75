/* Stand-in for the Paper API: an in-memory part of a Minecraft server, just enough for the plug-in to run. */
package org.bukkit.entity;

import java.util.Set;
import java.util.UUID;
import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.persistence.PersistentDataHolder;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

/**
 * Extends only PersistentDataHolder here, while Paper's Entity is also a CommandSender, so an
 * entity here takes no messages unless its type adds that.
 */
public interface Entity extends PersistentDataHolder {
    UUID getUniqueId();
    EntityType getType();
    World getWorld();
    Location getLocation();
    boolean isValid();
    boolean isDead();
    void remove();
    boolean teleport(Location to);
    double getHeight();
    Component customName();
    void customName(Component name);
    Set<String> getScoreboardTags();
    boolean addScoreboardTag(String tag);
    Vector getVelocity();
    void setVelocity(Vector v);
    boolean isOnGround();
    BoundingBox getBoundingBox();
    void setGravity(boolean gravity);
    boolean hasGravity();
    boolean isPersistent();
    void setPersistent(boolean persistent);
    boolean isInvulnerable();
    void setInvulnerable(boolean invulnerable);
    void setRotation(float yaw, float pitch);
}
