/* Stand-in for the Paper API: an in-memory part of a Minecraft server, just enough for the plug-in to run. */
package org.bukkit;

import java.util.Locale;
import net.kyori.adventure.translation.Translatable;

/** Block and item types. */
public enum Material implements Keyed, Translatable {
    AIR("a", 64),
    STONE("b", 64),
    COBBLESTONE("b", 64),
    DIRT("b", 64),
    GRASS_BLOCK("b", 64),
    SHORT_GRASS("p", 64),
    SAND("b", 64),
    GRAVEL("b", 64),
    BEDROCK("b", 64),
    GLASS("b", 64),
    BRICK("i", 64),
    OAK_LOG("b", 64),
    OAK_PLANKS("b", 64),
    STRIPPED_BIRCH_LOG("b", 64),
    BIRCH_LOG("b", 64),
    SPRUCE_LOG("b", 64),
    OAK_LEAVES("b", 64),
    BIRCH_LEAVES("b", 64),
    COAL_ORE("b", 64),
    DEEPSLATE_COAL_ORE("b", 64),
    IRON_ORE("b", 64),
    DEEPSLATE_IRON_ORE("b", 64),
    COPPER_ORE("b", 64),
    GOLD_ORE("b", 64),
    DIAMOND_ORE("b", 64),
    DEEPSLATE_DIAMOND_ORE("b", 64),
    EMERALD_ORE("b", 64),
    LAPIS_ORE("b", 64),
    REDSTONE_ORE("b", 64),
    NETHER_GOLD_ORE("b", 64),
    NETHER_QUARTZ_ORE("b", 64),
    ANCIENT_DEBRIS("b", 64),
    IRON_BLOCK("b", 64),
    GOLD_BLOCK("b", 64),
    DIAMOND_BLOCK("b", 64),
    TNT("b", 64),
    CHEST("b", 64),
    BARREL("b", 64),
    BARRIER("b", 64),
    MELON("b", 64),
    PUMPKIN("b", 64),
    SUGAR_CANE("p", 64),
    NETHER_WART("p", 64),
    COCOA("p", 64),
    WHEAT("p", 64),
    CARROTS("p", 64),
    POTATOES("p", 64),
    SUNFLOWER("p", 64),
    TORCH("p", 64),
    STONE_PRESSURE_PLATE("p", 64),
    OAK_PRESSURE_PLATE("p", 64),
    LIGHT_WEIGHTED_PRESSURE_PLATE("p", 64),
    HEAVY_WEIGHTED_PRESSURE_PLATE("p", 64),
    TRIPWIRE_HOOK("p", 64),
    WATER("l", 64),
    LAVA("l", 64),
    BLACK_STAINED_GLASS_PANE("b", 64),
    RED_CONCRETE("b", 64),
    DIAMOND("i", 64),
    EMERALD("i", 64),
    COAL("i", 64),
    IRON_INGOT("i", 64),
    GOLD_INGOT("i", 64),
    COPPER_INGOT("i", 64),
    NETHERITE_INGOT("i", 64),
    LAPIS_LAZULI("i", 64),
    REDSTONE("i", 64),
    QUARTZ("i", 64),
    AMETHYST_SHARD("i", 64),
    APPLE("i", 64),
    BREAD("i", 64),
    BONE("i", 64),
    BOOK("i", 64),
    CLAY_BALL("i", 64),
    EGG("i", 16),
    FEATHER("i", 64),
    FLINT("i", 64),
    GUNPOWDER("i", 64),
    LEATHER("i", 64),
    NETHER_BRICK("i", 64),
    PAPER("i", 64),
    SLIME_BALL("i", 64),
    STICK("i", 64),
    STRING("i", 64),
    SUGAR("i", 64),
    BLAZE_ROD("i", 64),
    SNOWBALL("i", 16),
    ARROW("i", 64),
    ENDER_PEARL("i", 16),
    EXPERIENCE_BOTTLE("i", 64),
    DIAMOND_PICKAXE("i", 1),
    DIAMOND_SWORD("i", 1),
    IRON_SWORD("i", 1),
    STONE_SWORD("i", 1),
    SHIELD("i", 1),
    COW_SPAWN_EGG("i", 64),
    COMPASS("i", 64);

    private final String kind;
    private final int maxStackSize;
    private final NamespacedKey key;

    Material(String kind, int maxStackSize) {
        this.kind = kind;
        this.maxStackSize = maxStackSize;
        this.key = NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }

    /**
     * Bukkit turns each run of whitespace into one underscore and drops other non-word characters.
     * This stub only trims and swaps single spaces, so "oak  log" gives null here but OAK_LOG in
     * Bukkit.
     */
    public static Material matchMaterial(String name) {
        String n = name.trim().toUpperCase(Locale.ROOT).replace(' ', '_');
        if (n.startsWith("MINECRAFT:")) n = n.substring("MINECRAFT:".length());
        try {
            return valueOf(n);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public NamespacedKey getKey() { return key; }
    public boolean isAir() { return this == AIR; }
    public boolean isBlock() { return !kind.equals("i"); }
    public boolean isItem() { return this != AIR && this != WATER && this != LAVA; }
    public boolean isLegacy() { return false; }
    public boolean isSolid() { return kind.equals("b"); }
    /** Water and lava. */
    public boolean isLiquid() { return kind.equals("l"); }
    public int getMaxStackSize() { return maxStackSize; }

    @Override
    public String translationKey() {
        return (isBlock() ? "block" : "item") + ".minecraft." + key.getKey();
    }
}
