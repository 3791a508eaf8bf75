/*
 * Decides whether a trigger's filter map lets an incoming event run its script, and each function
 * returns true when the event passes. Most absent or blank filters accept everything. Typed ids
 * are compared through sameId, which ignores case and any namespace prefix.
 */
package dev.servereditor.engine

import dev.servereditor.graph.SlotList

object TriggerFilters {

    /**
     * Passes unless only_new_players is true and this is not the first time.
     */
    fun join(f: Map<String, RtValue>, firstTime: Boolean): Boolean =
        (f["only_new_players"] as BooleanValue?)?.value != true || firstTime

    /**
     * When killed_by is "player", only deaths that have a killer pass.
     */
    fun death(f: Map<String, RtValue>, hasKiller: Boolean): Boolean =
        (f["killed_by"] as TextValue?)?.value != "player" || hasKiller

    fun kill(f: Map<String, RtValue>, victimType: String): Boolean {
        // Only the filter side drops its prefix: "minecraft:zombie" becomes "ZOMBIE" and matches
        // victim type "zombie".
        val want = ((f["victim"] as TextValue?)?.value ?: "").trim()
        return want.isEmpty() ||
            want.substringAfter(':').uppercase() == victimType.uppercase()
    }

    fun block(
        f: Map<String, RtValue>,
        blockType: String,
        inGroup: (String) -> Boolean,
    ): Boolean {
        // A blank group or "any" skips the group check, and any other name is resolved by the
        // caller's inGroup.
        val group = ((f["block_group"] as TextValue?)?.value ?: "").trim()
        return sameId(f["block_type"], blockType) &&
            (group.isEmpty() || group == "any" || inGroup(group))
    }

    fun steps(f: Map<String, RtValue>, blockType: String, isPlate: Boolean): Boolean {
        val want = ((f["block_type"] as TextValue?)?.value ?: "").trim()
        // With no block_type set, only blocks the caller flags as plates pass.
        return if (want.isEmpty()) isPlate else sameId(f["block_type"], blockType)
    }

    fun entityClick(
        f: Map<String, RtValue>,
        entityType: String,
        name: String?,
        tags: Set<String>,
    ): Boolean {
        val wantName = (f["name"] as TextValue?)?.value ?: ""
        val wantTag = (f["tag"] as TextValue?)?.value ?: ""
        // Name and tag are optional, and each is compared exactly and case-sensitively.
        return sameId(f["entity_type"], entityType) &&
            (wantName.isEmpty() || wantName == name) &&
            (wantTag.isEmpty() || wantTag in tags)
    }

    /**
     * A missing hit_type, or any value other than melee or ranged, accepts both kinds.
     */
    fun hit(f: Map<String, RtValue>, ranged: Boolean): Boolean = when ((f["hit_type"] as TextValue?)?.value) {
        "melee" -> !ranged
        "ranged" -> ranged
        else -> true
    }

    /**
     * Requires an exact match, so a missing filter never passes here.
     */
    fun region(f: Map<String, RtValue>, region: String): Boolean =
        (f["region"] as TextValue?)?.value == region

    /**
     * Same as region, but case is ignored on both sides.
     */
    fun worldGuardRegion(f: Map<String, RtValue>, region: String): Boolean =
        (f["region"] as TextValue?)?.value?.lowercase() == region.lowercase()

    fun menuClick(
        f: Map<String, RtValue>,
        menu: String,
        slot: Int,
        click: ClickKind,
    ): Boolean {
        val wantMenu = (f["menu"] as TextValue?)?.value ?: ""
        val wantSlot = (f["slot"] as NumberValue?)?.value
        val clickOk = when ((f["click"] as TextValue?)?.value) {
            "left" -> click == ClickKind.LEFT
            "right" -> click == ClickKind.RIGHT
            "shift" -> click.shift
            else -> true
        }
        val wantSlots = (f["slots"] as TextValue?)?.value ?: ""
        val slotsOk = if (wantSlots.isBlank()) {
            true
        } else {
            // Slots text that SlotList rejects yields an empty list, so no slot matches.
            val listed = try {
                SlotList.parse(wantSlots)
            } catch (e: IllegalArgumentException) {
                emptyList()
            }
            listed.contains(slot)
        }
        // Slot and slots are checked independently, so when both are set the clicked slot must
        // satisfy each.
        return (wantMenu.isEmpty() || wantMenu == menu) &&
            (wantSlot == null || wantSlot == slot.toDouble()) &&
            slotsOk &&
            clickOk
    }

    private fun sameId(filter: RtValue?, actual: String): Boolean {
        val want = ((filter as TextValue?)?.value ?: "").trim()
        // Without a colon the whole string is kept, so "minecraft:STONE" and "stone" match.
        return want.isEmpty() ||
            want.substringAfter(':').uppercase() == actual.substringAfter(':').uppercase()
    }
}
