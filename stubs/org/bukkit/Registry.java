/* Stand-in for the Paper API: an in-memory part of a Minecraft server, just enough for the plug-in to run. */
package org.bukkit;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.bukkit.block.Biome;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.EntityType;
import org.bukkit.potion.PotionEffectType;

/** The values of one kind, by key. */
public final class Registry<T extends Keyed> implements Iterable<T> {
    public static final Registry<EntityType> ENTITY_TYPE = new Registry<>(Arrays.asList(EntityType.values()));
    public static final Registry<Material> MATERIAL = new Registry<>(Arrays.asList(Material.values()));
    /**
     * Holds only the eight sounds of Sound.ALL in this stub, unlike Paper, whose registry lists
     * every sound event of the game.
     */
    public static final Registry<Sound> SOUND_EVENT = new Registry<>(Sound.ALL);
    public static final Registry<Particle> PARTICLE_TYPE = new Registry<>(Arrays.asList(Particle.values()));
    public static final Registry<Enchantment> ENCHANTMENT = new Registry<>(Enchantment.ALL);
    public static final Registry<PotionEffectType> MOB_EFFECT = new Registry<>(PotionEffectType.ALL);
    public static final Registry<Biome> BIOME = new Registry<>(Arrays.asList(Biome.values()));

    private final Map<NamespacedKey, T> byKey = new LinkedHashMap<>();

    private Registry(List<T> values) {
        for (T v : values) byKey.put(v.getKey(), v);
    }

    public T get(NamespacedKey key) { return byKey.get(key); }

    @Override
    public Iterator<T> iterator() { return byKey.values().iterator(); }
}
