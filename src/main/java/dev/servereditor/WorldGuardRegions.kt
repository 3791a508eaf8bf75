/*
 * Hands out the WorldGuard region check from the Paper integrations on each call; the check may be
 * null.
 */
package dev.servereditor

import dev.servereditor.engine.RegionCheck
import dev.servereditor.paper.integrations.PaperIntegrations

internal class WorldGuardRegions(
    private val integrations: PaperIntegrations,
) : () -> RegionCheck? {
    override fun invoke(): RegionCheck? = integrations.worldGuardRegions()
}
