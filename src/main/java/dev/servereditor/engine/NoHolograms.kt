package dev.servereditor.engine

import java.util.UUID

/** Holograms where there are none: placing is refused, everything else does nothing. */
object NoHolograms : HologramHost {
  /**
   * False tells callers the hologram was not placed.
   */
  override fun place(spec: HologramSpec, text: String): Boolean = false
  override fun update(spec: HologramSpec, text: String) {}
  override fun remove(key: String) {}
  override fun nameOf(owner: UUID): String? = null
}
