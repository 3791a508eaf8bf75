/* Stand-in for the Paper API: an in-memory part of a Minecraft server, just enough for the plug-in to run. */
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;

public interface LivingEntity extends Entity {
    Location getEyeLocation();
    Player getKiller();
    AttributeInstance getAttribute(Attribute attribute);
    double getHealth();
    void setHealth(double health);
    void setAI(boolean ai);
}
