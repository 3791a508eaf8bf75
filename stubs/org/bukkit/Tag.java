/* Stand-in for the Paper API: an in-memory part of a Minecraft server, just enough for the plug-in to run. */
package org.bukkit;

import java.util.EnumSet;
import java.util.Set;

/** A named group of materials. */
public final class Tag<T> {
    /**
     * These sets hold only a few materials each; the game's tags are larger, for example copper,
     * emerald, lapis and redstone ores also hold their deepslate forms.
     */
    public static final Tag<Material> COAL_ORES = of(Material.COAL_ORE, Material.DEEPSLATE_COAL_ORE);
    public static final Tag<Material> COPPER_ORES = of(Material.COPPER_ORE);
    public static final Tag<Material> DIAMOND_ORES = of(Material.DIAMOND_ORE, Material.DEEPSLATE_DIAMOND_ORE);
    public static final Tag<Material> EMERALD_ORES = of(Material.EMERALD_ORE);
    public static final Tag<Material> GOLD_ORES = of(Material.GOLD_ORE, Material.NETHER_GOLD_ORE);
    public static final Tag<Material> IRON_ORES = of(Material.IRON_ORE, Material.DEEPSLATE_IRON_ORE);
    public static final Tag<Material> LAPIS_ORES = of(Material.LAPIS_ORE);
    public static final Tag<Material> REDSTONE_ORES = of(Material.REDSTONE_ORE);
    public static final Tag<Material> LOGS = of(Material.OAK_LOG, Material.BIRCH_LOG, Material.SPRUCE_LOG, Material.STRIPPED_BIRCH_LOG);
    public static final Tag<Material> LEAVES = of(Material.OAK_LEAVES, Material.BIRCH_LEAVES);
    public static final Tag<Material> CROPS = of(Material.WHEAT, Material.CARROTS, Material.POTATOES);
    public static final Tag<Material> PRESSURE_PLATES = of(Material.STONE_PRESSURE_PLATE, Material.OAK_PRESSURE_PLATE,
        Material.LIGHT_WEIGHTED_PRESSURE_PLATE, Material.HEAVY_WEIGHTED_PRESSURE_PLATE);

    private final Set<T> values;

    private Tag(Set<T> values) { this.values = values; }

    private static Tag<Material> of(Material first, Material... rest) { return new Tag<>(EnumSet.of(first, rest)); }

    public Set<T> getValues() { return values; }
    public boolean isTagged(T value) { return values.contains(value); }
}
