/* Stand-in for the Paper API: an in-memory part of a Minecraft server, just enough for the plug-in to run. */
package org.bukkit.permissions;

import org.bukkit.plugin.Plugin;

public interface Permissible extends ServerOperator {
    boolean hasPermission(String node);
    boolean isPermissionSet(String node);
    PermissionAttachment addAttachment(Plugin plugin, String node, boolean value);
}
