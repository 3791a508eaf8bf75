/* Stand-in for the Paper API: an in-memory part of a Minecraft server, just enough for the plug-in to run. */
package org.bukkit.potion;

import java.util.List;
import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public final class PotionEffectType implements Keyed {
    /**
     * Only two types here.
     */
    public static final List<PotionEffectType> ALL = List.of(new PotionEffectType("speed"), new PotionEffectType("regeneration"));
    private final NamespacedKey key;

    private PotionEffectType(String key) { this.key = NamespacedKey.minecraft(key); }

    public NamespacedKey getKey() { return key; }
}
