package dev.servereditor.paper

import dev.servereditor.engine.Pickup
import org.bukkit.Location
import org.bukkit.inventory.Inventory
import org.bukkit.inventory.ItemStack

/**
 * Each drop is cloned before addItem so the caller's stack is never the one handed over. One stack
 * goes in per call, so the leftover map holds at most one entry, and that entry is dropped at the
 * feet.
 */
object PaperPickup {
	/** Delivers [drops] into [inventory], dropping at [feet] what does not fit. */
	internal fun deliver(drops: List<ItemStack>, inventory: Inventory, feet: Location): Pickup.Delivery =
		Pickup.deliver(drops, { it.amount }, { stack -> inventory.addItem(stack.clone()).values.firstOrNull() }) { leftover ->
			feet.world.dropItem(feet, leftover)
		}
}
