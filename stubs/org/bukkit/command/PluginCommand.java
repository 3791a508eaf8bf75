/* Stand-in for the Paper API: an in-memory part of a Minecraft server, just enough for the plug-in to run. */
package org.bukkit.command;

import java.util.List;
import net.kyori.adventure.text.Component;
import org.bukkit.plugin.Plugin;

/** A command a plug-in declares in its plugin.yml; it goes to the plug-in's executor. */
public class PluginCommand extends Command implements PluginIdentifiableCommand {
    private final Plugin plugin;
    private final String permission;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, Plugin plugin, String permission) {
        super(name);
        this.plugin = plugin;
        this.permission = permission;
        if (plugin instanceof CommandExecutor e) executor = e;
        if (plugin instanceof TabCompleter t) completer = t;
    }

    public Plugin getPlugin() { return plugin; }
    public String getPermission() { return permission; }
    public void setExecutor(CommandExecutor e) { executor = e; }
    public void setTabCompleter(TabCompleter t) { completer = t; }

    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        if (!plugin.isEnabled()) return false;
        if (permission != null && !sender.hasPermission(permission)) {
            sender.sendMessage(Component.text("I'm sorry, but you do not have permission to perform this command."));
            return true;
        }
        return executor.onCommand(sender, this, label, args);
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        if (permission != null && !sender.hasPermission(permission)) return List.of();
        List<String> out = completer == null ? null : completer.onTabComplete(sender, this, alias, args);
        // A missing completer or a null answer gives an empty list here, where Bukkit falls back
        // to the executor if it can complete, then to online player names.
        return out == null ? List.of() : out;
    }
}
