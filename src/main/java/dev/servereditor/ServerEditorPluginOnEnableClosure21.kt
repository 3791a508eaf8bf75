package dev.servereditor

import dev.servereditor.engine.RegionCheck
import dev.servereditor.paper.integrations.PaperIntegrations

internal class ServerEditorPluginOnEnableClosure21(
    private val receiver: PaperIntegrations,
) : () -> RegionCheck? {
    override fun invoke(): RegionCheck? = receiver.worldGuardRegions()
}
