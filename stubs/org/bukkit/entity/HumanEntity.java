/* Stand-in for the Paper API: an in-memory part of a Minecraft server, just enough for the plug-in to run. */
package org.bukkit.entity;

import org.bukkit.GameMode;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

public interface HumanEntity extends LivingEntity, org.bukkit.inventory.InventoryHolder {
    String getName();
    PlayerInventory getInventory();
    GameMode getGameMode();
    InventoryView getOpenInventory();
    InventoryView openInventory(Inventory inventory);
    void closeInventory(InventoryCloseEvent.Reason reason);
}
