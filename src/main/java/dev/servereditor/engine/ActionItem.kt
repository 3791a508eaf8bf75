package dev.servereditor.engine

/** One item a menu offers: its material, display name, lore and amount. */
public data class ActionItem(
    val material: String,
    /** The item's display name, or null when it has none. */
    val name: String?,
    /** The item's lore lines. */
    val lore: List<String>,
    val amount: Int,
) {
    /** The item's name as plain text, or its material in words when the name is missing or blank. */
    public val label: String
        get() = name?.let(::plainText)?.takeIf(String::isNotBlank) ?: SlotActions.words(material)

    /** The item as a [GiveStack], with its name and lore converted to MiniMessage. */
    public fun stack(): GiveStack =
        GiveStack(material, name?.let(::toMiniMessage) ?: "", lore.map(::toMiniMessage), amount)
}
