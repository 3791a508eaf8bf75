/* Stand-in for the Paper API: an in-memory part of a Minecraft server, just enough for the plug-in to run. */
package org.bukkit.command;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Server;
import org.bukkit.permissions.PermissibleBase;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.plugin.Plugin;

/** The server console: it may do everything, and what it is told is printed. */
public class ConsoleCommandSender implements CommandSender {
    private final Server server;
    private final PermissibleBase perms = new PermissibleBase(null);

    public ConsoleCommandSender(Server server) { this.server = server; }

    public String getName() { return "CONSOLE"; }
    public void sendMessage(String message) { server.out.accept("[console] " + message); }
    @Override public void sendMessage(Component message) { sendMessage(PlainTextComponentSerializer.plainText().serialize(message)); }
    public boolean isOp() { return true; }
    public void setOp(boolean op) {}
    public boolean hasPermission(String node) { return !perms.isPermissionSet(node) || perms.hasPermission(node); }
    public boolean isPermissionSet(String node) { return perms.isPermissionSet(node); }
    public PermissionAttachment addAttachment(Plugin plugin, String node, boolean value) { return perms.addAttachment(plugin, node, value); }
}
