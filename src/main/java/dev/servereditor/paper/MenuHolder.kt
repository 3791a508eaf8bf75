package dev.servereditor.paper

import java.util.UUID
import org.bukkit.inventory.Inventory
import org.bukkit.inventory.InventoryHolder

/**
 * Marks an [Inventory] as owned by this plugin for one viewer and session.
 */
class MenuHolder(
    val owner: UUID,
    val session: Long,
    /**
     * The logical window name, kept apart from the decorated Bukkit title component.
     */
    val title: String,
) : InventoryHolder {
    /**
     * Set right after the inventory is created with this holder. Until then getInventory throws.
     */
    lateinit var inv: Inventory

    override fun getInventory(): Inventory = inv

    /**
     * The server tick the viewer opened this menu, or -1 before the open lands.
     */
    var openedTick: Int = -1
}
