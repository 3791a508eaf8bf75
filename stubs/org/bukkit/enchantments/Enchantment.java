/* Stand-in for the Paper API: an in-memory part of a Minecraft server, just enough for the plug-in to run. */
package org.bukkit.enchantments;

import java.util.List;
import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public final class Enchantment implements Keyed {
    public static final Enchantment SILK_TOUCH = new Enchantment("silk_touch");
    public static final Enchantment FORTUNE = new Enchantment("fortune");
    public static final Enchantment SHARPNESS = new Enchantment("sharpness");
    public static final List<Enchantment> ALL = List.of(SILK_TOUCH, FORTUNE, SHARPNESS);
    private final NamespacedKey key;

    private Enchantment(String key) { this.key = NamespacedKey.minecraft(key); }

    public NamespacedKey getKey() { return key; }
}
