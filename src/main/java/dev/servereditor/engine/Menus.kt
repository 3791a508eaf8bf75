package dev.servereditor.engine

import dev.servereditor.graph.Menu
import java.util.UUID

/**
 * The open menus, one per player. Each opening gets its own session id, so close events can
 * tell which opening they refer to.
 */
internal class Menus(private val host: () -> MenuHost) {
  private val sessions = mutableMapOf<UUID, MenuSession>()
  private var nextId = 1L

  fun session(player: UUID): MenuSession? = sessions[player]
  fun all(): List<MenuSession> = sessions.values.toList()

  /**
   * Open `shown` for `player`. False if refused; the previous menu is untouched then, too.
   * The session is stored before the host call and restored if the host refuses or throws.
   */
  internal fun open(
      player: PlayerValue,
      script: LoadedScript,
      menu: Menu,
      world: String?,
      shown: ShownMenu,
  ): Boolean {
    // The id is used up even when the host refuses, so a session id is never handed out twice.
    val id = nextId++
    val before = sessions[player.uuid]
    // Stored before the host call, so the new session is already the current one while the host
    // opens it.
    sessions[player.uuid] = MenuSession(id, player, script, menu, world, shown)
    val ok =
        try {
          host().open(player, id, shown)
        } catch (failure: Exception) {
          restore(player.uuid, before)
          throw failure
        }
    if (!ok) restore(player.uuid, before)
    return ok
  }

  private fun restore(player: UUID, before: MenuSession?) {
    if (before != null) sessions[player] = before else sessions.remove(player)
  }

  /** Swap the showing items. False when the menu was replaced or closed meanwhile. */
  internal fun update(s: MenuSession, shown: ShownMenu): Boolean {
    // Identity, not equality: a newer opening for the same player fails this check even if its
    // contents match.
    if (sessions[s.player.uuid] !== s) return false
    // The new items are kept even when the host then reports failure.
    s.shown = shown
    return host().update(s.player, s.id, shown)
  }

  /** Close `player`'s open menu, if `pred` says that is the one meant. True when closed. */
  internal fun close(player: UUID, notice: String?, pred: (MenuSession) -> Boolean = { true }): Boolean {
    // A session that `pred` rejects stays open.
    val s = sessions[player]?.takeIf(pred) ?: return false
    // Removed before the host is told, so a close event the host reports back finds no session and
    // ends nothing.
    sessions.remove(player)
    host().close(s.player, s.id, notice)
    return true
  }

  /** Close a set of menus; the sessions that were closed. */
  internal fun closeWhere(notice: String?, pred: (MenuSession) -> Boolean): List<MenuSession> =
      sessions.values.filter(pred).onEach { close(it.player.uuid, notice) }

  /**
   * `player` closed a menu, by themselves. A stale event after its menu was replaced is keyed by
   * an old session, and must not end the one opened since.
   */
  fun closed(player: UUID, session: Long? = null) {
    val s = sessions[player] ?: return
    // Without a session id, whatever menu is open is ended.
    if (session == null || s.id == session) sessions.remove(player)
  }

  val size: Int
    get() = sessions.size
}

/** `s` with formatting markers removed. */
internal fun plainText(s: String): String {
  // Converted to MiniMessage first; escaped `\<` and `\\` are unescaped as the tags are stripped, so an
  // escaped tag stays literal text.
  val mm = toMiniMessage(s)
  // A MiniMessage tag starts with `/`, `!`, `#`, or a letter; a `<` before a space or digit is
  // literal text and survives.
  val marker = Regex("""\\([\\<])|<(?:/|!|#|[A-Za-z])[^<>]*>""")
  // An escape keeps its character and a tag becomes empty: `\<b>` gives `<b>`, and `<b>hi</b>`
  // gives `hi`.
  return mm.replace(marker) { it.groupValues[1] }
}
