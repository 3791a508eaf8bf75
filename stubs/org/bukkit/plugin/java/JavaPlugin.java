/* Stand-in for the Paper API: an in-memory part of a Minecraft server, just enough for the plug-in to run. */
package org.bukkit.plugin.java;

import io.papermc.paper.plugin.configuration.PluginMeta;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import net.kyori.adventure.text.logger.slf4j.ComponentLogger;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;

/** A plug-in as the server loads it: a data folder, a config, resources, commands. */
public abstract class JavaPlugin implements Plugin, CommandExecutor, TabCompleter {
    private static final Map<Class<?>, JavaPlugin> LOADED = new HashMap<>();
    private Server server;
    private PluginMeta meta;
    private File dataFolder;
    private Logger logger;
    private FileConfiguration config;
    private boolean enabled;

    /** Called by the server before anything else: who it is, and where its files go. */
    public final void init(Server server, PluginMeta meta, File dataFolder) {
        this.server = server;
        this.meta = meta;
        this.dataFolder = dataFolder;
        this.logger = Logger.getLogger(meta.getName());
        LOADED.put(getClass(), this);
        for (Map.Entry<String, String> c : meta.getCommands().entrySet())
            server.getCommandMap().register(new PluginCommand(c.getKey(), this, c.getValue()));
    }

    public static <T extends JavaPlugin> T getPlugin(Class<T> type) { return type.cast(LOADED.get(type)); }

    public void onEnable() {}
    public void onDisable() {}
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) { return false; }
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) { return null; }

    /** Turns the plug-in on or off, calling onEnable or onDisable. */
    public final void setEnabled(boolean on) {
        if (enabled == on) return;
        enabled = on;
        if (on) onEnable(); else onDisable();
    }

    public final boolean isEnabled() { return enabled; }
    public final String getName() { return meta.getName(); }
    public final PluginMeta getPluginMeta() { return meta; }
    public final Server getServer() { return server; }
    public final File getDataFolder() { return dataFolder; }
    public final Logger getLogger() { return logger; }
    public final ComponentLogger getComponentLogger() { return ComponentLogger.logger(getName()); }
    public PluginCommand getCommand(String name) { return server.getCommandMap().getCommand(name) instanceof PluginCommand p && p.getPlugin() == this ? p : null; }
    public InputStream getResource(String path) { return getClass().getClassLoader().getResourceAsStream(path); }

    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    public void reloadConfig() { config = FileConfiguration.load(new File(dataFolder, "config.yml")); }

    /** Copies the config.yml the plug-in ships into its data folder, unless one is there. */
    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (file.exists()) return;
        try (InputStream in = getResource("config.yml")) {
            if (in == null) return;
            dataFolder.mkdirs();
            Files.copy(in, file.toPath());
        } catch (IOException e) {
            throw new IllegalStateException("cannot write " + file, e);
        }
    }
}
