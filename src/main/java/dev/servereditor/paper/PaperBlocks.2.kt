package dev.servereditor.paper

import dev.servereditor.engine.LocationValue
import net.kyori.adventure.text.Component
import net.kyori.adventure.text.format.TextDecoration
import net.kyori.adventure.text.minimessage.MiniMessage
import org.bukkit.Location
import org.bukkit.Material
import org.bukkit.NamespacedKey
import org.bukkit.inventory.ItemStack
import org.bukkit.persistence.PersistentDataType

val ITEM_TAG = NamespacedKey.fromString("server-editor:item_tag")!!

fun itemTag(stack: ItemStack): String? = stack.itemMeta?.persistentDataContainer?.get(ITEM_TAG, PersistentDataType.STRING)

fun makeItem(
    material: Material,
    name: String = "",
    lore: List<String> = emptyList(),
    amount: Int = 1,
    tag: String = "",
): ItemStack = ItemStack(material, amount).apply {
    editMeta { meta ->
        if (name.isNotEmpty()) meta.displayName(makeItemMm(name))
        if (lore.isNotEmpty()) meta.lore(lore.map(::makeItemMm))
        if (tag.isNotEmpty()) meta.persistentDataContainer.set(ITEM_TAG, PersistentDataType.STRING, tag)
    }
}

fun locationValue(l: Location): LocationValue =
    LocationValue(l.world!!.name, l.x, l.y, l.z, l.yaw, l.pitch)

private fun makeItemMm(s: String): Component =
    MiniMessage.miniMessage().deserialize(s).decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE)
