/*
 * Connects a Bukkit block-break event to the engine's EventHandle. Scripts cancel the break
 * through onCancel or ask for auto pickup through autoPickup, which only records the request.
 * onFinish then acts on all requests once. If pickup was asked, the break still stands and the
 * breaker is not in creative, it works out the block's drops for the tool and turns off the world
 * drops. It hands the items to PaperPickup.deliver, keeps the result in delivery, and moves the
 * experience to the player when any request asked for it.
 */
package dev.servereditor.paper

import dev.servereditor.engine.EventHandle
import dev.servereditor.engine.Pickup
import dev.servereditor.engine.PlayerValue
import org.bukkit.Material
import org.bukkit.event.block.BlockBreakEvent
import org.bukkit.inventory.ItemStack

class BlockBreakHandle(
    private val event: BlockBreakEvent,
    private val platform: PaperPlatform,
    private val tool: ItemStack?,
    private val creative: Boolean,
) : EventHandle() {
    /**
     * One autoPickup call: the player who asked and whether the block's experience should go with
     * the items.
     */
    private class Request(val player: PlayerValue, val experience: Boolean)

    /**
     * Kept in call order. Only the first request's player receives the items, but one request with
     * experience is enough to move the experience.
     */
    private val requests = mutableListOf<Request>()
    /**
     * Stays null unless onFinish reaches the delivery step. It is written only inside this class.
     */
    internal var delivery: Pickup.Delivery? = null
        private set

    override fun onCancel() {
        event.isCancelled = true
    }

    /**
     * Always returns true because the request is only queued. The real work waits for onFinish, so
     * a cancel that comes later still stops the pickup.
     */
    override fun autoPickup(player: PlayerValue, experience: Boolean): Boolean {
        requests += Request(player, experience)
        return true
    }

    override fun onFinish() {
        // A cancelled break drops nothing. Pickup must also stay off then, and the event's drops
        // are left untouched.
        if (requests.isEmpty() || event.isCancelled) return
        if (creative) return
        val player = requests.first().player
        // If the platform has no inventory or feet position for the UUID, the method returns
        // before touching the event, so the normal drops and experience stay.
        val inventory = platform.inventoryOf(player.uuid) ?: return
        val feet = platform.feetOf(player.uuid) ?: return
        val block = event.block
        // A null tool is replaced by an AIR stack, so getDrops works out what the bare hand would
        // drop. toList copies the result before drops are switched off.
        val items = block.getDrops(tool ?: ItemStack(Material.AIR), event.player).toList()
        // Drops are switched off only after they were read, so the world does not also spawn the
        // items that deliver hands out.
        event.setDropItems(false)
        delivery = PaperPickup.deliver(items, inventory, feet)
        // Example: expToDrop is 5 and one request has experience set. The player gets 5, and
        // expToDrop becomes 0 so no orbs spawn as well.
        if (requests.any { it.experience } && event.expToDrop > 0) {
            platform.giveExperience(player.uuid, event.expToDrop)
            event.expToDrop = 0
        }
    }
}
