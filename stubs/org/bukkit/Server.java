/* Stand-in for the Paper API: an in-memory part of a Minecraft server, just enough for the plug-in to run. */
package org.bukkit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import net.kyori.adventure.text.Component;
import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;
import standin.StandInPlayer;

/**
 * The server: its worlds, players, scheduler, plug-ins and commands. A host drives it with
 * {@link #tick()}, {@link #join}, {@link #quit} and {@link #dispatchCommand}.
 */
public class Server {
    private final String minecraftVersion;
    private final List<World> worlds = new ArrayList<>();
    private final Map<UUID, StandInPlayer> online = new LinkedHashMap<>();
    private final Map<UUID, StandInPlayer> known = new LinkedHashMap<>();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final PluginManager pluginManager = new PluginManager(this);
    private final CommandMap commandMap = new CommandMap();
    private final ServicesManager servicesManager = new ServicesManager();
    private final ConsoleCommandSender console;
    private int currentTick;
    private Thread mainThread = Thread.currentThread();
    private Runnable onShutdown = () -> {};
    /** Where everything players and the console are told goes, as plain lines. */
    public Consumer<String> out = System.out::println;

    public Server(String minecraftVersion, World world) {
        this.minecraftVersion = minecraftVersion;
        this.console = new ConsoleCommandSender(this);
        worlds.add(world);
        Bukkit.setServer(this);
    }

    public BukkitScheduler getScheduler() { return scheduler; }
    public PluginManager getPluginManager() { return pluginManager; }
    public ServicesManager getServicesManager() { return servicesManager; }
    public CommandMap getCommandMap() { return commandMap; }
    public ConsoleCommandSender getConsoleSender() { return console; }
    public String getMinecraftVersion() { return minecraftVersion; }
    public List<World> getWorlds() { return worlds; }
    public int getCurrentTick() { return currentTick; }
    public boolean isPrimaryThread() { return Thread.currentThread() == mainThread; }
    public Collection<? extends Player> getOnlinePlayers() { return new ArrayList<>(online.values()); }

    public World getWorld(String name) {
        for (World w : worlds) if (w.getName().equals(name)) return w;
        return null;
    }

    public Player getPlayer(UUID id) { return online.get(id); }

    public Player getPlayerExact(String name) {
        for (StandInPlayer p : online.values()) if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    public OfflinePlayer getOfflinePlayer(UUID id) {
        StandInPlayer p = known.get(id);
        return p != null ? p : new StandInPlayer.Offline(id);
    }

    public OfflinePlayer getOfflinePlayerIfCached(String name) {
        for (StandInPlayer p : known.values()) if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    /** Every player who ever joined, online or not. */
    public OfflinePlayer[] getOfflinePlayers() { return known.values().toArray(new OfflinePlayer[0]); }

    /** Knows again a player who joined before a restart (a real server keeps them in its folder). */
    public void remember(UUID id, String name) {
        StandInPlayer p = new StandInPlayer(this, id, name, worlds.get(0).getSpawnLocation());
        p.setPlayedBefore();
        known.put(id, p);
    }

    public Entity getEntity(UUID id) {
        Player p = online.get(id);
        if (p != null) return p;
        for (World w : worlds) for (Entity e : w.getEntities()) if (e.getUniqueId().equals(id)) return e;
        return null;
    }

    public int broadcast(Component message) {
        for (StandInPlayer p : online.values()) p.sendMessage(message);
        console.sendMessage(message);
        return online.size();
    }

    public Inventory createInventory(InventoryHolder holder, int size, Component title) {
        return new Inventory(holder, size, title);
    }

    /** One tick: scheduled tasks, then entity motion. */
    public void tick() {
        mainThread = Thread.currentThread();
        currentTick++;
        scheduler.tick(currentTick);
        for (World w : worlds) w.tick();
    }

    /** A player joins (a new one, or one who played before), and PlayerJoinEvent is fired. */
    public StandInPlayer join(String name) {
        StandInPlayer p = known.values().stream().filter(k -> k.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
        if (p == null) {
            p = new StandInPlayer(this, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes()), name, worlds.get(0).getSpawnLocation());
            known.put(p.getUniqueId(), p);
        }
        online.put(p.getUniqueId(), p);
        p.setOnline(true);
        pluginManager.callEvent(new org.bukkit.event.player.PlayerJoinEvent(p));
        p.setPlayedBefore();
        return p;
    }

    public void quit(StandInPlayer p) {
        pluginManager.callEvent(new org.bukkit.event.player.PlayerQuitEvent(p));
        online.remove(p.getUniqueId());
        p.setOnline(false);
    }

    /** Runs a command line (without its slash) as [sender]; false if no command has that name. */
    public boolean dispatchCommand(CommandSender sender, String line) {
        String[] words = line.trim().split("\\s+");
        Command command = commandMap.getCommand(words[0]);
        if (command == null) return false;
        String[] args = new String[words.length - 1];
        System.arraycopy(words, 1, args, 0, args.length);
        command.execute(sender, words[0], args);
        return true;
    }

    public void setOnShutdown(Runnable r) { onShutdown = r; }

    public void shutdown() { onShutdown.run(); }
}
