/* Stand-in for the Paper API: an in-memory part of a Minecraft server, just enough for the plug-in to run. */
package org.bukkit.plugin;

import io.papermc.paper.plugin.configuration.PluginMeta;
import java.util.logging.Logger;
import org.bukkit.Server;

public interface Plugin {
    String getName();
    boolean isEnabled();
    PluginMeta getPluginMeta();
    Logger getLogger();
    Server getServer();
}
