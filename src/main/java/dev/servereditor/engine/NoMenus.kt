/*
 * Refuses every menu request, so Menus.open restores the earlier session and Menus.update reports
 * failure.
 */
package dev.servereditor.engine

/** Refuses every menu: nothing opens. */
object NoMenus : MenuHost {
  override fun open(player: PlayerValue, session: Long, menu: ShownMenu): Boolean = false
  override fun update(player: PlayerValue, session: Long, menu: ShownMenu): Boolean = false
  override fun close(player: PlayerValue, session: Long, notice: String?) {}
}
