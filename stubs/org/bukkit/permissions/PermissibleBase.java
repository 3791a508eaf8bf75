/* Stand-in for the Paper API: an in-memory part of a Minecraft server, just enough for the plug-in to run. */
package org.bukkit.permissions;

import java.util.HashMap;
import java.util.Map;
import org.bukkit.plugin.Plugin;

/** Permissions of an operator or not: ops have every node, others those attached to them. */
public class PermissibleBase implements Permissible {
    private final ServerOperator op;
    private final Map<String, Boolean> attached = new HashMap<>();

    public PermissibleBase(ServerOperator op) { this.op = op; }

    public boolean isOp() { return op != null && op.isOp(); }
    public void setOp(boolean value) { if (op != null) op.setOp(value); }
    public boolean isPermissionSet(String node) { return attached.containsKey(node); }

    public boolean hasPermission(String node) {
        Boolean set = attached.get(node);
        return set != null ? set : isOp();
    }

    public PermissionAttachment addAttachment(Plugin plugin, String node, boolean value) {
        attached.put(node, value);
        return new PermissionAttachment(node, value);
    }
}
