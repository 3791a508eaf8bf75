/* Stand-in for the Paper API: an in-memory part of a Minecraft server, just enough for the plug-in to run. */
package org.bukkit.inventory;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;

/** A stack of items: type, amount, meta and enchantments, compared by value. */
public class ItemStack implements Cloneable {
    private Material type;
    private int amount;
    private ItemMeta meta;
    /**
     * Enchantments are kept here apart from the meta, so a copy of the meta never carries them; in
     * Paper they live in the item meta.
     */
    private final Map<Enchantment, Integer> enchantments = new LinkedHashMap<>();

    public ItemStack(Material type) { this(type, 1); }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() { return type; }
    public void setType(Material t) { type = t; }
    public int getAmount() { return amount; }
    public void setAmount(int a) { amount = a; }
    public int getMaxStackSize() { return type.getMaxStackSize(); }

    /** A copy of the meta; null for air. */
    public ItemMeta getItemMeta() {
        if (type.isAir()) return null;
        return meta == null ? new ItemMeta() : meta.clone();
    }

    public boolean setItemMeta(ItemMeta m) {
        meta = m == null ? null : m.clone();
        return true;
    }

    public boolean editMeta(Consumer<? super ItemMeta> edit) {
        ItemMeta m = getItemMeta();
        if (m == null) return false;
        edit.accept(m);
        meta = m;
        return true;
    }

    public ItemStack asQuantity(int n) {
        ItemStack s = clone();
        s.amount = n;
        return s;
    }

    public void addUnsafeEnchantment(Enchantment e, int level) { enchantments.put(e, level); }
    public int getEnchantmentLevel(Enchantment e) { return enchantments.getOrDefault(e, 0); }

    /** Same type, meta and enchantments; the amount may differ. */
    public boolean isSimilar(ItemStack o) {
        return o != null && o.type == type && Objects.equals(meta == null || meta.isEmpty() ? null : meta, o.meta == null || o.meta.isEmpty() ? null : o.meta)
            && enchantments.equals(o.enchantments);
    }

    @Override
    public ItemStack clone() {
        ItemStack s = new ItemStack(type, amount);
        s.meta = meta == null ? null : meta.clone();
        s.enchantments.putAll(enchantments);
        return s;
    }

    @Override public boolean equals(Object o) { return o instanceof ItemStack s && s.amount == amount && isSimilar(s); }
    /**
     * Hashes only the type and amount, leaving out the meta that Paper folds into the hash.
     */
    @Override public int hashCode() { return Objects.hash(type, amount); }
    @Override public String toString() { return amount + " x " + type + (meta == null || meta.isEmpty() ? "" : " " + meta); }
}
