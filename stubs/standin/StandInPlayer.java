/* Stand-in for the Paper API: an in-memory part of a Minecraft server, just enough for the plug-in to run. */
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.kyori.adventure.title.Title;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Particle;
import org.bukkit.Server;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.permissions.PermissibleBase;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.plugin.Plugin;

/** A player: what they are told is printed with their name, and kept in {@link #received}. */
public class StandInPlayer extends StandInEntity.Living implements Player {
    private final Server server;
    private final UUID id;
    private final String name;
    private final PlayerInventory inventory = new PlayerInventory(this);
    private final Inventory crafting = new Inventory(this, 5, null);
    private final PermissibleBase permissions;
    private InventoryView open;
    private boolean online, playedBefore, op, sneaking;
    private GameMode gameMode = GameMode.SURVIVAL;
    private int food = 20, exp;
    private float saturation = 5;
    /** Everything this player was shown, as plain text. */
    public final List<String> received = new ArrayList<>();

    public StandInPlayer(Server server, UUID id, String name, Location at) {
        super(EntityType.PLAYER, at);
        this.server = server;
        this.id = id;
        this.name = name;
        this.permissions = new PermissibleBase(this);
        this.open = new StandInView(this, crafting, "Crafting");
        setHealth(20);
    }

    private void show(String kind, Component c) {
        String text = PlainTextComponentSerializer.plainText().serialize(c);
        received.add(kind + text);
        server.out.accept("[" + name + "] " + kind + text);
    }

    @Override public UUID getUniqueId() { return id; }
    public String getName() { return name; }
    public boolean isOnline() { return online; }
    public void setOnline(boolean on) { online = on; }
    public boolean hasPlayedBefore() { return playedBefore; }
    public void setPlayedBefore() { playedBefore = true; }
    public boolean isSneaking() { return sneaking; }
    public GameMode getGameMode() { return gameMode; }
    public PlayerInventory getInventory() { return inventory; }
    @Override protected double maxHealth() { return 20; }
    /**
     * Width and height are fixed in this stub, unlike Paper, where the player's box shrinks while
     * sneaking or swimming.
     */
    @Override public double getWidth() { return 0.6; }
    @Override public double getHeight() { return 1.8; }
    public int getFoodLevel() { return food; }
    public void setFoodLevel(int f) { food = f; }
    public float getSaturation() { return saturation; }
    public void setSaturation(float s) { saturation = s; }
    public void giveExp(int amount) { exp += amount; }
    @Override public boolean isValid() { return online && super.isValid(); }

    @Override public void sendMessage(Component message) { show("", message); }
    public void sendMessage(String message) { show("", Component.text(message)); }
    @Override public void sendActionBar(Component message) { show("(action bar) ", message); }
    @Override public void showTitle(Title title) { show("(title) ", title.title().append(Component.text(" / ")).append(title.subtitle())); }
    public void playSound(Location at, String sound, float volume, float pitch) { show("(sound) ", Component.text(sound)); }
    /**
     * Particles are dropped here without a trace, unlike Paper, which sends them to the client to
     * draw.
     */
    public <T> void spawnParticle(Particle p, double x, double y, double z, int count, double ox, double oy, double oz, double extra, T data) {}

    public boolean isOp() { return op; }
    public void setOp(boolean value) { op = value; }
    public boolean hasPermission(String node) { return permissions.hasPermission(node); }
    public boolean isPermissionSet(String node) { return permissions.isPermissionSet(node); }
    public PermissionAttachment addAttachment(Plugin plugin, String node, boolean value) { return permissions.addAttachment(plugin, node, value); }

    /** Types a line: a command (with its slash) runs, anything else is said to everyone. */
    public void chat(String message) {
        if (!message.startsWith("/")) {
            // Plain chat goes straight to the broadcast in this stub, with no chat event fired
            // first, unlike Paper, which lets plug-ins see, change or cancel the message through
            // its chat event.
            server.broadcast(Component.text("<" + name + "> " + message));
            return;
        }
        PlayerCommandPreprocessEvent e = new PlayerCommandPreprocessEvent(this, message);
        server.getPluginManager().callEvent(e);
        if (e.isCancelled()) return;
        if (!server.dispatchCommand(this, e.getMessage().substring(1)))
            sendMessage(Component.text("Unknown or incomplete command: " + e.getMessage()));
    }

    public InventoryView getOpenInventory() { return open; }

    public InventoryView openInventory(Inventory inv) {
        if (open.getTopInventory() != crafting) closeInventory(InventoryCloseEvent.Reason.OPEN_NEW);
        StandInView view = new StandInView(this, inv, "Chest");
        InventoryOpenEvent e = new InventoryOpenEvent(view);
        server.getPluginManager().callEvent(e);
        if (e.isCancelled()) return null;
        open = view;
        return view;
    }

    public void closeInventory(InventoryCloseEvent.Reason reason) {
        if (open.getTopInventory() == crafting) return;
        InventoryView was = open;
        open = new StandInView(this, crafting, "Crafting");
        server.getPluginManager().callEvent(new InventoryCloseEvent(was, reason));
    }

    @Override
    protected void die() {
        // Death fires the event and then at once restores full health, with no respawn screen or
        // respawn event, unlike Paper, where the player stays dead until they respawn.
        server.getPluginManager().callEvent(new PlayerDeathEvent(this));
        killer = null;
        setHealth(20);
    }

    /** A player who never joined. */
    public static class Offline implements OfflinePlayer {
        private final UUID id;

        public Offline(UUID id) { this.id = id; }

        public UUID getUniqueId() { return id; }
        public String getName() { return null; }
        public boolean hasPlayedBefore() { return false; }
        public boolean isOnline() { return false; }
    }
}
