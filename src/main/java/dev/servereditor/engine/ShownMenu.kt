package dev.servereditor.engine

/** A menu as rendered for one viewer: resolved texts and items by slot. */
data class ShownMenu(
    val script: String,
    val version: Int,
    val menu: String,
    val title: String,
    val rows: Int,
    val items: Map<Int, ShownItem>,
) {
    val menuId: String get() = menu

    /** The number of slots. */
    val size: Int get() = rows * 9
}
