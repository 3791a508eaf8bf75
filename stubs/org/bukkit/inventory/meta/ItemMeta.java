/* Stand-in for the Paper API: an in-memory part of a Minecraft server, just enough for the plug-in to run. */
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataHolder;

/** An item's name, lore, glint and plug-in data. */
public class ItemMeta implements PersistentDataHolder, Cloneable {
    private Component displayName;
    private List<Component> lore;
    private Boolean glint;
    private PersistentDataContainer data = new PersistentDataContainer();

    public boolean hasDisplayName() { return displayName != null; }
    public Component displayName() { return displayName; }
    public void displayName(Component name) { displayName = name; }
    public List<Component> lore() { return lore == null ? null : new ArrayList<>(lore); }
    public void lore(List<? extends Component> l) { lore = l == null ? null : new ArrayList<>(l); }
    public Boolean getEnchantmentGlintOverride() { return glint; }
    public void setEnchantmentGlintOverride(Boolean g) { glint = g; }
    public PersistentDataContainer getPersistentDataContainer() { return data; }

    /**
     * Ignores enchantments, which this stub keeps on the ItemStack rather than in the meta.
     */
    public boolean isEmpty() { return displayName == null && lore == null && glint == null && data.isEmpty(); }

    @Override
    public ItemMeta clone() {
        ItemMeta m = new ItemMeta();
        m.displayName = displayName;
        m.lore = lore == null ? null : new ArrayList<>(lore);
        m.glint = glint;
        data.copyTo(m.data);
        return m;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemMeta m && Objects.equals(m.displayName, displayName) && Objects.equals(m.lore, lore)
            && Objects.equals(m.glint, glint) && m.data.equals(data);
    }

    @Override public int hashCode() { return Objects.hash(displayName, lore, glint); }

    @Override
    public String toString() {
        // Shows only the display name as quoted plain text, or an empty string; Paper's meta
        // prints all the fields it stores.
        return displayName == null ? "" : "\"" + PlainTextComponentSerializer.plainText().serialize(displayName) + "\"";
    }
}
