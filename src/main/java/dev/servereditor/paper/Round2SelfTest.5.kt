package dev.servereditor.paper

import dev.servereditor.engine.PlayerValue
import java.io.File
import org.bukkit.Bukkit
import org.bukkit.Material
import org.bukkit.enchantments.Enchantment
import org.bukkit.inventory.ItemStack

/**
 * In-game self test for the round 2 features.
 */
class Round2SelfTest(
    private val t: SelfTestHooks,
    private val tester: PlayerValue,
    private val scriptsDir: File,
) {

    private val said: List<String> = mutableListOf()
    private val bars: List<String> = mutableListOf()

    // ---------------------------------------------------------------------------
    // Auto-pickup
    // ---------------------------------------------------------------------------

    private fun autoPickup() {
        val feet = base.clone().add(0.5, 3.0, 0.5)
        val inv = Bukkit.createInventory(null, 36)
        platform.testInventories[tester.uuid] = inv
        platform.testFeet[tester.uuid] = feet
        val spot = base.clone().add(4.0, 0.0, 4.0)

        t.check("auto-pickup: breaking a diamond ore puts the diamond in the inventory, not on the ground, and hands over the experience") {
            autoPickupClear(inv, feet)
            val (ev, delivery, runs) = autoPickupMine(spot, Material.DIAMOND_ORE, exp = 7)
            val got = autoPickupItems(inv)
            t.detail("inventory ${got.map { "${it.type} x${it.amount}" }}, floor ${autoPickupFloor(feet).size}, xp ${platform.capturedExperience[tester.uuid]}")
            all(
                expect(runs.size, 1),
                expect(got.map { it.type to it.amount }, listOf(Material.DIAMOND to 1)),
                expect(autoPickupFloor(feet).size, 0),
                expect(ev.isDropItems, false),
                expect(ev.isCancelled, false),
                expect(delivery?.stored to delivery?.dropped, 1 to 0),
                expect(platform.capturedExperience[tester.uuid] to ev.expToDrop, 7 to 0),
                expect(bars(), listOf("Picked up DIAMOND_ORE")),
            )
        }

        t.check("auto-pickup: a block that is not an ore is left alone (the script filters on the ores group)") {
            autoPickupClear(inv, feet)
            val (ev, delivery, runs) = autoPickupMine(spot, Material.DIRT)
            all(
                expect(runs.size, 0),
                expect(ev.isDropItems, true),
                expect(delivery, null),
                expect(autoPickupItems(inv).size, 0),
                expect(bars(), emptyList<String>()),
            )
        }

        t.check("auto-pickup: Silk Touch gives the ore block itself") {
            autoPickupClear(inv, feet)
            val (ev, _, _) = autoPickupMine(spot, Material.DIAMOND_ORE, autoPickupTool(Enchantment.SILK_TOUCH to 1))
            all(
                expect(autoPickupItems(inv).map { it.type to it.amount }, listOf(Material.DIAMOND_ORE to 1)),
                expect(ev.isDropItems, false),
            )
        }

        t.check("auto-pickup: Fortune III gives more than one diamond sometimes and never fewer than one; no Fortune always gives exactly one") {
            val plain = (1..30).map {
                autoPickupClear(inv, feet)
                autoPickupMine(spot, Material.DIAMOND_ORE)
                autoPickupItems(inv).sumOf { s -> s.amount }
            }
            val fortune = (1..40).map {
                autoPickupClear(inv, feet)
                autoPickupMine(spot, Material.DIAMOND_ORE, autoPickupTool(Enchantment.FORTUNE to 3))
                autoPickupItems(inv).sumOf { s -> s.amount }
            }
            t.detail("fortune counts ${fortune.groupingBy { it }.eachCount().toSortedMap()}")
            all(
                if (plain.all { it == 1 }) null else "without fortune: ${plain.toSet()}",
                if (fortune.all { it in 1..4 } && fortune.any { it > 1 }) null
                else "with fortune III: ${fortune.toSet()}",
            )
        }

        t.check("auto-pickup: with a full inventory the diamond drops at the player's feet") {
            autoPickupClear(inv, feet)
            for (slot in 0 until 36) inv.setItem(slot, ItemStack(Material.COBBLESTONE, 64))
            val (_, delivery, _) = autoPickupMine(spot, Material.DIAMOND_ORE)
            val onFloor = autoPickupFloor(feet).filter { it.itemStack.type == Material.DIAMOND }.sumOf { it.itemStack.amount }
            t.detail("stored ${delivery?.stored}, dropped ${delivery?.dropped}, on the floor $onFloor")
            all(
                expect(delivery?.stored to delivery?.dropped, 0 to 1),
                expect(onFloor, 1),
                expect(autoPickupItems(inv).none { it.type == Material.DIAMOND }, true),
            )
        }

        t.check("auto-pickup: with room for only some of the drops, what fits goes in and the rest drops at the feet") {
            autoPickupClear(inv, feet)
            // Fill all but the last slot with full cobblestone stacks; the last slot holds 62 redstone, so only 2 more fit.
            for (slot in 0 until 35) inv.setItem(slot, ItemStack(Material.COBBLESTONE, 64))
            inv.setItem(35, ItemStack(Material.REDSTONE, 62))
            val (_, delivery, _) = autoPickupMine(spot, Material.REDSTONE_ORE, autoPickupTool(), exp = 0)
            val inInventory = autoPickupItems(inv).filter { it.type == Material.REDSTONE }.sumOf { it.amount }
            val onFloor = autoPickupFloor(feet).filter { it.itemStack.type == Material.REDSTONE }.sumOf { it.itemStack.amount }
            t.detail("stored ${delivery?.stored}, dropped ${delivery?.dropped}, inventory redstone $inInventory, floor $onFloor")
            all(
                expect(inInventory, 64),
                expect(delivery?.stored, 2),
                expect(delivery?.dropped, onFloor),
                if (onFloor in 2..3) null else "redstone ore drops 4 or 5, so 2 or 3 are left over, got $onFloor",
            )
        }

        t.check("auto-pickup: another script canceling the break wins: nothing is picked up and the block stays") {
            autoPickupClear(inv, feet)
            write("r2-protect", """{"format":1,"id":"r2-protect","version":1,
                "triggers":[{"id":"t","type":"block_break","inputs":{"block_type":{"literal":"EMERALD_ORE"}},"entry":"c"}],
                "blocks":[{"id":"c","type":"cancel_event","next":"m"},
                  {"id":"m","type":"send_chat_message","inputs":{"player":{"provided":"player"},"message":{"literal":"Not this ore, {player}."}}}]}""")
            reload()
            val (ev, delivery, runs) = autoPickupMine(spot, Material.EMERALD_ORE)
            val told = said()
            File(scriptsDir, "r2-protect.json").delete()
            reload()
            t.detail("runs ${runs.size}, told $told")
            all(
                expect(runs.size, 2),
                expect(ev.isCancelled, true),
                expect(ev.isDropItems, true),
                expect(delivery, null),
                expect(autoPickupItems(inv).size, 0),
                expect(told, listOf("Not this ore, selftest.")),
            )
        }

        t.check("auto-pickup: nothing happens in Creative, or when the player has no inventory (offline): the block drops as usual") {
            autoPickupClear(inv, feet)
            val (evCreative, creativeDelivery, _) = autoPickupMine(spot, Material.DIAMOND_ORE, creative = true)
            platform.testInventories.remove(tester.uuid)
            val (evOffline, offlineDelivery, _) = autoPickupMine(spot, Material.DIAMOND_ORE)
            platform.testInventories[tester.uuid] = inv
            all(
                expect(evCreative.isDropItems to creativeDelivery, true to null),
                expect(evOffline.isDropItems to offlineDelivery, true to null),
                expect(autoPickupItems(inv).size, 0),
            )
        }
        autoPickupOre(spot, Material.AIR)
        placeAndClick()
    }

}
