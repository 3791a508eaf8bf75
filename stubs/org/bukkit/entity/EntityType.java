/* Stand-in for the Paper API: an in-memory part of a Minecraft server, just enough for the plug-in to run. */
package org.bukkit.entity;

import java.util.Locale;
import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

/** Entity types, with the interface each one's entities implement. */
public enum EntityType implements Keyed {
    PLAYER(Player.class, false), COW(Cow.class, true), PIG(Pig.class, true), ZOMBIE(Zombie.class, true),
    SNOWBALL(Snowball.class, true), ARROW(Arrow.class, true), ITEM(Item.class, false),
    EXPERIENCE_ORB(ExperienceOrb.class, true), TEXT_DISPLAY(TextDisplay.class, true);

    private final Class<? extends Entity> entityClass;
    private final boolean spawnable;

    EntityType(Class<? extends Entity> entityClass, boolean spawnable) {
        this.entityClass = entityClass;
        this.spawnable = spawnable;
    }

    public Class<? extends Entity> getEntityClass() { return entityClass; }
    public boolean isSpawnable() { return spawnable; }
    public NamespacedKey getKey() { return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT)); }

    public static EntityType of(Class<?> type) {
        for (EntityType t : values()) if (t.entityClass == type) return t;
        throw new IllegalArgumentException("no entity type for " + type.getName());
    }
}
