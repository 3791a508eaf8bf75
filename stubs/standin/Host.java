/*
 * Stand-in for the server program that hosts the plug-in: it loads the plug-in as Paper would, ticks 20 times a
 * second, and turns console lines into server commands or into what players do in the game.
 */
package standin;

import io.papermc.paper.plugin.configuration.PluginMeta;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.ConsoleHandler;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.world.World;
import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.bukkit.WorldGuardPlugin;
import com.sk89q.worldguard.protection.regions.ProtectedCuboidRegion;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import net.milkbowl.vault.economy.Economy;
import org.bukkit.OfflinePlayer;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

/** Runs the plug-in on the stand-in server. Start it with a server folder; type {@code help} for the verbs. */
public final class Host {
    static final String VERSION = "1.21.4";
    static final List<String> USAGE = List.of(
        "join <player> | quit <player>           a player joins or leaves",
        "chat <player> <text or /command>        a player types a line",
        "click <player> right|left [x y z]       a player clicks, on a block if given",
        "break <player> x y z                    a player breaks a block",
        "place <player> x y z <block>            a player places a block",
        "move <player> x y z [yaw pitch]         a player walks there",
        "hit <player> <other>                    a player hits another",
        "die <player> [killer]                   a player dies, killed by another if given",
        "entity <player> <type>                  a player clicks the nearest entity of that type",
        "slot <player> <n> [click type]          a player clicks a slot of what they have open",
        "close <player>                          a player closes what they have open",
        "inv <player> | block x y z              print a player's inventory, or a block",
        "entities [type]                         print the world's entities (of one type if given), a text display's text",
        "tab <player> <line>                     print what Tab offers a player who typed the line",
        "wait <ticks>                            let ticks pass",
        "anything else is a console command: servereditor ..., op, give, summon, stop" +
            " (and rg define|addmember with --integrations)");

    public final Server server;
    public final JavaPlugin plugin;
    private boolean stopped;

    /** A server in [folder] with the plug-in loaded but not yet enabled; [integrations] installs the three. */
    public Host(File folder, boolean integrations) throws ReflectiveOperationException {
        server = new Server(VERSION, new org.bukkit.World("world"));
        server.setOnShutdown(() -> stopped = true);
        registerServerCommands();
        if (integrations) installIntegrations(new File(folder, "plugins"));
        ClassLoader loader = Host.class.getClassLoader();
        PluginMeta meta;
        try (InputStream yml = loader.getResourceAsStream("plugin.yml")) {
            meta = PluginMeta.load(yml);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        plugin = (JavaPlugin) loader.loadClass(meta.getMainClass()).getConstructor().newInstance();
        plugin.init(server, meta, new File(folder, "plugins/" + meta.getName()));
        server.getPluginManager().addPlugin(plugin);
    }

    public void start() {
        loadWorld();
        server.getPluginManager().enablePlugin(plugin);
    }

    public void stop() {
        server.getPluginManager().disablePlugin(plugin);
        saveWorld();
        stopped = true;
    }

    /** Text displays carrying plug-in data are saved with the world, as a real server keeps them. */
    private File worldFile() { return new File(plugin.getDataFolder().getParentFile().getParentFile(), "world/displays.txt"); }

    /** The players who joined, one {@code <id> <name>} a line, kept in the server folder as a real server does. */
    private File usersFile() { return new File(plugin.getDataFolder().getParentFile().getParentFile(), "usercache.txt"); }

    private void saveWorld() {
        StringBuilder users = new StringBuilder();
        for (OfflinePlayer p : server.getOfflinePlayers()) users.append(p.getUniqueId()).append(' ').append(p.getName()).append('\n');
        StringBuilder out = new StringBuilder();
        for (Entity e : server.getWorlds().get(0).getEntities()) {
            if (!(e instanceof org.bukkit.entity.TextDisplay) || e.getPersistentDataContainer().isEmpty()) continue;
            Location l = e.getLocation();
            out.append(l.getX()).append(' ').append(l.getY()).append(' ').append(l.getZ());
            for (var key : e.getPersistentDataContainer().getKeys()) {
                String v = e.getPersistentDataContainer().get(key, org.bukkit.persistence.PersistentDataType.STRING);
                if (v != null) out.append(' ').append(key).append('=').append(java.util.Base64.getEncoder().encodeToString(v.getBytes(java.nio.charset.StandardCharsets.UTF_8)));
            }
            out.append('\n');
        }
        try {
            worldFile().getParentFile().mkdirs();
            java.nio.file.Files.writeString(worldFile().toPath(), out);
            java.nio.file.Files.writeString(usersFile().toPath(), users);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private void loadWorld() {
        try {
            if (usersFile().isFile())
                for (String line : java.nio.file.Files.readAllLines(usersFile().toPath())) {
                    String[] p = line.split(" ", 2);
                    server.remember(java.util.UUID.fromString(p[0]), p[1]);
                }
            if (!worldFile().isFile()) return;
            for (String line : java.nio.file.Files.readAllLines(worldFile().toPath())) {
                String[] p = line.split(" ");
                if (p.length < 3) continue;
                server.getWorlds().get(0).spawn(at(p, 0), org.bukkit.entity.TextDisplay.class, d -> {
                    for (int i = 3; i < p.length; i++) {
                        String[] kv = p[i].split("=", 2);
                        d.getPersistentDataContainer().set(org.bukkit.NamespacedKey.fromString(kv[0]), org.bukkit.persistence.PersistentDataType.STRING,
                            new String(java.util.Base64.getDecoder().decode(kv[1]), java.nio.charset.StandardCharsets.UTF_8));
                    }
                });
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public boolean stopped() { return stopped; }

    public void tick(int n) { for (int i = 0; i < n; i++) server.tick(); }

    private void installIntegrations(File plugins) {
        for (String name : List.of("PlaceholderAPI", "Vault", "WorldGuard")) {
            JavaPlugin p = name.equals("WorldGuard") ? new WorldGuardPlugin() : new NamedPlugin();
            p.init(server, new PluginMeta(name, "1.0-standin", p.getClass().getName()), new File(plugins, name));
            server.getPluginManager().addPlugin(p);
            p.setEnabled(true);
            if (name.equals("Vault"))
                server.getServicesManager().register(Economy.class, new MemoryEconomy("MemoryEconomy", 1_000_000), p, ServicePriority.Normal);
        }
        server.getCommandMap().register(serverCommand("rg", this::regionCommand));
        new PlaceholderExpansion() {
            public String getIdentifier() { return "pttest"; }
            public String getAuthor() { return "stand-in"; }
            public String getVersion() { return "1"; }

            /** name: the first part of the player's id; hello: two colours; evil: text that looks like tags. */
            @Override
            public String onRequest(OfflinePlayer p, String params) {
                return switch (params) {
                    case "name" -> p == null ? "" : p.getUniqueId().toString().substring(0, 8);
                    case "hello" -> "&aHello &#ff0000Red";
                    case "evil" -> "&c<click:run_command:'/op Alex'><hover:show_text:'gotcha'>Click me</hover></click>";
                    default -> null;
                };
            }
        }.register();
    }

    /** The server's own commands: op, give, summon, stop. */
    private void registerServerCommands() {
        server.getCommandMap().register(serverCommand("op", (s, a) -> player(a[0]).setOp(true)));
        server.getCommandMap().register(serverCommand("give", (s, a) -> {
            Material m = material(a[1]);
            player(a[0]).getInventory().addItem(new ItemStack(m, a.length > 2 ? Integer.parseInt(a[2]) : 1));
        }));
        server.getCommandMap().register(serverCommand("summon", (s, a) -> server.getWorlds().get(0).spawn(
            at(a, 1), EntityType.valueOf(a[0].toUpperCase(Locale.ROOT)).getEntityClass())));
        server.getCommandMap().register(serverCommand("stop", (s, a) -> stop()));
    }

    private interface Body { void run(CommandSender sender, String[] args); }

    private Command serverCommand(String name, Body body) {
        return new Command(name) {
            @Override
            public boolean execute(CommandSender sender, String label, String[] args) {
                try {
                    body.run(sender, args);
                } catch (RuntimeException e) {
                    sender.sendMessage(Component.text("/" + name + ": " + e.getMessage()));
                }
                return true;
            }
        };
    }

    /** rg define <id> x1 y1 z1 x2 y2 z2 | rg addmember <id> <player> | rg addowner <id> <player> */
    private void regionCommand(CommandSender sender, String[] a) {
        var manager = WorldGuard.getInstance().getPlatform().getRegionContainer().get(new World("world"));
        switch (a[0]) {
            case "define" -> manager.addRegion(new ProtectedCuboidRegion(a[1],
                BlockVector3.at(Integer.parseInt(a[2]), Integer.parseInt(a[3]), Integer.parseInt(a[4])),
                BlockVector3.at(Integer.parseInt(a[5]), Integer.parseInt(a[6]), Integer.parseInt(a[7]))));
            case "addmember", "addowner" -> {
                ProtectedRegion r = manager.getRegion(a[1]);
                if (r == null) throw new IllegalArgumentException("no region " + a[1]);
                (a[0].equals("addowner") ? r.getOwners() : r.getMembers()).addPlayer(server.getOfflinePlayerIfCached(a[2]).getUniqueId());
            }
            default -> throw new IllegalArgumentException("rg define|addmember|addowner");
        }
        sender.sendMessage(Component.text("Region " + a[1] + " updated."));
    }

    private StandInPlayer player(String name) {
        var p = server.getPlayerExact(name);
        if (p == null) throw new IllegalArgumentException(name + " is not online");
        return (StandInPlayer) p;
    }

    private static Material material(String name) {
        Material m = Material.matchMaterial(name);
        if (m == null) throw new IllegalArgumentException("no such item: " + name);
        return m;
    }

    private Location at(String[] a, int from) {
        return new Location(server.getWorlds().get(0), Double.parseDouble(a[from]), Double.parseDouble(a[from + 1]), Double.parseDouble(a[from + 2]));
    }

    private Block block(String[] a, int from) { return at(a, from).getBlock(); }

    /** Handles one console line; returns the ticks to wait before the next one. */
    public int handle(String line) {
        String[] w = line.trim().split("\\s+");
        if (w[0].isEmpty()) return 0;
        String[] a = Arrays.copyOfRange(w, 1, w.length);
        try {
            switch (w[0]) {
                case "help" -> USAGE.forEach(server.out);
                case "wait" -> { return Integer.parseInt(a[0]); }
                case "join" -> server.join(a[0]);
                case "quit" -> server.quit(player(a[0]));
                case "chat" -> player(a[0]).chat(line.trim().split("\\s+", 3)[2]);
                case "click" -> click(player(a[0]), a);
                case "break" -> breakBlock(player(a[0]), block(a, 1));
                case "place" -> place(player(a[0]), block(a, 1), material(a[4]));
                case "move" -> move(player(a[0]), a);
                case "hit" -> hit(player(a[0]), player(a[1]));
                case "die" -> player(a[0]).damage(1000, a.length > 1 ? player(a[1]) : null);
                case "entity" -> clickEntity(player(a[0]), EntityType.valueOf(a[1].toUpperCase(Locale.ROOT)));
                case "slot" -> slot(player(a[0]), Integer.parseInt(a[1]), a.length > 2 ? ClickType.valueOf(a[2].toUpperCase(Locale.ROOT)) : ClickType.LEFT);
                case "close" -> player(a[0]).closeInventory(InventoryCloseEvent.Reason.PLAYER);
                case "inv" -> server.out.accept("[" + a[0] + "] inventory: " + Arrays.stream(player(a[0]).getInventory().getContents())
                    .filter(s -> s != null).map(ItemStack::toString).toList());
                case "block" -> server.out.accept("block " + String.join(" ", a) + ": " + block(a, 0).getType());
                case "entities" -> entities(a.length > 0 ? EntityType.valueOf(a[0].toUpperCase(Locale.ROOT)) : null);
                case "tab" -> tab(player(a[0]), line.stripLeading().split("\\s+", 3)[2]);
                default -> {
                    if (!server.dispatchCommand(server.getConsoleSender(), line.trim()))
                        server.out.accept("Unknown command \"" + w[0] + "\". Type help for the verbs.");
                }
            }
        } catch (RuntimeException e) {
            server.out.accept(w[0] + ": " + (e.getMessage() == null ? e.toString() : e.getMessage()));
        }
        return 0;
    }

    private void click(StandInPlayer p, String[] a) {
        boolean right = a[1].equalsIgnoreCase("right");
        Block b = a.length > 4 ? block(a, 2) : null;
        Action action = b == null ? (right ? Action.RIGHT_CLICK_AIR : Action.LEFT_CLICK_AIR) : (right ? Action.RIGHT_CLICK_BLOCK : Action.LEFT_CLICK_BLOCK);
        ItemStack hand = p.getInventory().getItem(0);
        server.getPluginManager().callEvent(new PlayerInteractEvent(p, action, hand, b, EquipmentSlot.HAND));
    }

    private void breakBlock(StandInPlayer p, Block b) {
        BlockBreakEvent e = new BlockBreakEvent(b, p);
        e.setExpToDrop(b.getWorld().expOf(b.getType()));
        server.getPluginManager().callEvent(e);
        if (e.isCancelled()) return;
        List<ItemStack> drops = e.isDropItems() ? List.copyOf(b.getDrops(p.getInventory().getItem(0), p)) : List.of();
        b.getWorld().breakBlock(b);
        for (ItemStack d : drops) b.getWorld().dropItem(b.getLocation().add(0.5, 0.5, 0.5), d);
        if (e.getExpToDrop() > 0) p.giveExp(e.getExpToDrop());
    }

    private void place(StandInPlayer p, Block b, Material type) {
        Material was = b.getType();
        b.setType(type);
        BlockPlaceEvent e = new BlockPlaceEvent(b, p);
        server.getPluginManager().callEvent(e);
        if (e.isCancelled()) b.setType(was);
    }

    private void move(StandInPlayer p, String[] a) {
        Location to = at(a, 1);
        if (a.length > 5) {
            to.setYaw(Float.parseFloat(a[4]));
            to.setPitch(Float.parseFloat(a[5]));
        } else {
            to.setYaw(p.getLocation().getYaw());
            to.setPitch(p.getLocation().getPitch());
        }
        Location from = p.getLocation();
        PlayerMoveEvent e = new PlayerMoveEvent(p, from, to);
        server.getPluginManager().callEvent(e);
        // A listener that teleported the player during the event has the last word.
        if (!e.isCancelled() && p.getLocation().equals(from)) p.teleport(to);
    }

    private void hit(StandInPlayer attacker, StandInPlayer victim) {
        EntityDamageByEntityEvent e = new EntityDamageByEntityEvent(attacker, victim, 1);
        server.getPluginManager().callEvent(e);
        if (!e.isCancelled()) victim.damage(1, attacker);
    }

    private void clickEntity(StandInPlayer p, EntityType type) {
        Entity nearest = null;
        for (Entity e : p.getWorld().getEntities())
            if (e.getType() == type && (nearest == null || e.getLocation().distanceSquared(p.getLocation()) < nearest.getLocation().distanceSquared(p.getLocation())))
                nearest = e;
        if (nearest == null) throw new IllegalArgumentException("no " + type + " in the world");
        server.getPluginManager().callEvent(new PlayerInteractEntityEvent(p, nearest, EquipmentSlot.HAND));
    }

    private void slot(StandInPlayer p, int raw, ClickType click) {
        InventoryClickEvent e = new InventoryClickEvent(p.getOpenInventory(), InventoryType.SlotType.CONTAINER, raw, click, InventoryAction.PICKUP_ALL);
        server.getPluginManager().callEvent(e);
    }

    /** One line an entity: its type, block position, and a text display's text as plain text. */
    private void entities(EntityType type) {
        for (Entity e : server.getWorlds().get(0).getEntities()) {
            if (type != null && e.getType() != type) continue;
            Location l = e.getLocation();
            String text = e instanceof org.bukkit.entity.TextDisplay d
                ? ": " + PlainTextComponentSerializer.plainText().serialize(d.text()).replace("\n", " / ") : "";
            server.out.accept(e.getType() + " at " + l.getBlockX() + " " + l.getBlockY() + " " + l.getBlockZ() + text);
        }
    }

    /** The completions of [typed] (a command line with its slash) for [p], through the command's permission check. */
    private void tab(StandInPlayer p, String typed) {
        String[] words = typed.substring(typed.startsWith("/") ? 1 : 0).split(" ", -1);
        Command c = server.getCommandMap().getCommand(words[0]);
        List<String> offered = c == null ? List.of() : c.tabComplete(p, words[0], Arrays.copyOfRange(words, 1, words.length));
        server.out.accept("[" + p.getName() + "] completions: " + (offered.isEmpty() ? "none" : String.join(", ", offered)));
    }

    /** Prints log records as plain lines. */
    private static void plainLog() {
        Logger root = Logger.getLogger("");
        for (var h : root.getHandlers()) root.removeHandler(h);
        ConsoleHandler h = new ConsoleHandler();
        h.setFormatter(new Formatter() {
            @Override
            public String format(LogRecord r) {
                return "[" + r.getLevel() + "] " + formatMessage(r) + (r.getThrown() == null ? "" : " " + r.getThrown()) + "\n";
            }
        });
        root.addHandler(h);
    }

    /** {@code Host <server folder> [--integrations]}: reads console lines until end of input or stop. */
    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: Host <server folder> [--integrations]");
            System.exit(2);
        }
        plainLog();
        Host host = new Host(new File(args[0]), List.of(args).contains("--integrations"));
        LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String l; (l = in.readLine()) != null; ) lines.put(l);
            } catch (Exception ignored) {
                // end of input
            }
            lines.add("\u0000");
        }, "console");
        reader.setDaemon(true);
        reader.start();
        host.start();
        int waiting = 0;
        long next = System.nanoTime();
        while (!host.stopped()) {
            host.tick(1);
            while (waiting == 0 && !host.stopped()) {
                String l = lines.poll();
                if (l == null) break;
                if (l.equals("\u0000")) {
                    // A self test stops the server itself when it is done.
                    if (System.getProperty("servereditor.selftest") == null) host.stop();
                    break;
                }
                waiting = host.handle(l);
            }
            if (waiting > 0) waiting--;
            next += 50_000_000L;
            long sleep = next - System.nanoTime();
            if (sleep > 0) Thread.sleep(sleep / 1_000_000L, (int) (sleep % 1_000_000L));
        }
        if (host.plugin.isEnabled()) host.stop();
        System.exit(0);
    }
}
