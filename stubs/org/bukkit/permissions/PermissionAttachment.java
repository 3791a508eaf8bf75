/* Stand-in for the Paper API: an in-memory part of a Minecraft server, just enough for the plug-in to run. */
package org.bukkit.permissions;

/** A permission granted or refused by a plug-in. */
public class PermissionAttachment {
    private final String node;
    private final boolean value;

    public PermissionAttachment(String node, boolean value) {
        this.node = node;
        this.value = value;
    }

    public String getNode() { return node; }
    public boolean getValue() { return value; }
}
