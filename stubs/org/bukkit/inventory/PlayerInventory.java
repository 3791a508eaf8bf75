/* Stand-in for the Paper API: an in-memory part of a Minecraft server, just enough for the plug-in to run. */
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.event.inventory.InventoryType;

/** A player's 36 slots; slot 0 is the main hand. */
public class PlayerInventory extends Inventory {
    public PlayerInventory(InventoryHolder holder) { super(holder, 36, null); }

    @Override public InventoryType getType() { return InventoryType.PLAYER; }

    public ItemStack getItemInMainHand() {
        ItemStack s = getItem(0);
        return s == null ? new ItemStack(Material.AIR, 0) : s;
    }
}
