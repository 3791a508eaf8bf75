/* Stand-in for the Paper API: an in-memory part of a Minecraft server, just enough for the plug-in to run. */
package standin;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import net.kyori.adventure.text.Component;
import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.entity.*;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.projectiles.ProjectileSource;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

/** An entity of the stand-in world: it keeps its state and moves by its velocity under gravity. */
public class StandInEntity implements Entity {
    private final UUID id = UUID.randomUUID();
    private final EntityType type;
    protected Location location;
    private Vector velocity = new Vector();
    private boolean gravity = true, onGround, valid = true, persistent = true, invulnerable;
    private Component customName;
    private final Set<String> tags = new HashSet<>();
    private final PersistentDataContainer data = new PersistentDataContainer();

    protected StandInEntity(EntityType type, Location location) {
        this.type = type;
        this.location = location;
    }

    /** A new entity of [type] at [at], not yet in its world. */
    public static Entity create(EntityType type, Location at) {
        return switch (type) {
            case COW -> new Cow0(at);
            case PIG -> new Pig0(at);
            case ZOMBIE -> new Zombie0(at);
            case SNOWBALL -> new Snowball0(at);
            case ARROW -> new Arrow0(at);
            case ITEM -> new Item0(at);
            case EXPERIENCE_ORB -> new Orb0(at);
            case TEXT_DISPLAY -> new TextDisplay0(at);
            case PLAYER -> throw new IllegalArgumentException("players join, they are not spawned");
        };
    }

    public UUID getUniqueId() { return id; }
    public EntityType getType() { return type; }
    public World getWorld() { return location.getWorld(); }
    public Location getLocation() { return location.clone(); }
    public boolean isValid() { return valid; }
    public boolean isDead() { return !valid; }
    public PersistentDataContainer getPersistentDataContainer() { return data; }
    public Component customName() { return customName; }
    public void customName(Component name) { customName = name; }
    public Set<String> getScoreboardTags() { return tags; }
    public boolean addScoreboardTag(String tag) { return tags.add(tag); }
    public Vector getVelocity() { return velocity.clone(); }
    public void setVelocity(Vector v) { velocity = v.clone(); if (v.lengthSquared() > 0) onGround = false; }
    public boolean isOnGround() { return onGround; }
    public void setGravity(boolean g) { gravity = g; }
    public boolean hasGravity() { return gravity; }
    public boolean isPersistent() { return persistent; }
    public void setPersistent(boolean p) { persistent = p; }
    public boolean isInvulnerable() { return invulnerable; }
    public void setInvulnerable(boolean i) { invulnerable = i; }
    public void setRotation(float yaw, float pitch) { location.setYaw(yaw); location.setPitch(pitch); }
    public double getWidth() { return 0.6; }
    public double getHeight() { return 1.8; }

    public BoundingBox getBoundingBox() {
        double w = getWidth() / 2;
        return new BoundingBox(location.getX() - w, location.getY(), location.getZ() - w,
            location.getX() + w, location.getY() + getHeight(), location.getZ() + w);
    }

    public boolean teleport(Location to) {
        if (!valid) return false;
        location = to.clone();
        return true;
    }

    public void remove() {
        if (!valid) return;
        valid = false;
        getWorld().removeEntity(this);
    }

    /** Marks an entity whose spawn was canceled as gone. */
    public void discard() { valid = false; }

    /** One tick of motion: gravity, then a step along the velocity that stops on a solid block. */
    public void tick() {
        if (!valid || onGround && velocity.lengthSquared() == 0) return;
        // Every kind falls by 0.08 a tick here, with no air drag. In Minecraft, snowballs fall by
        // 0.03 and arrows by 0.05, and motion is damped each tick.
        if (gravity) velocity.setY(velocity.getY() - 0.08);
        Vector step = velocity.clone().multiply(1 / 10.0);
        for (int i = 0; i < 10; i++) {
            Location next = location.clone().add(step);
            Block below = next.getBlock();
            if (below.getType().isSolid()) {
                if (step.getY() < 0 && location.getBlockY() > next.getBlockY()) next.setY(next.getBlockY() + 1);
                else next = location.clone();
                location = next;
                landed(below);
                return;
            }
            location = next;
        }
        if (!gravity) return;
        if (location.getY() < getWorld().getMinHeight() - 64) remove();
    }

    /** Comes to rest on [block]. */
    protected void landed(Block block) {
        velocity = new Vector();
        onGround = true;
    }

    @Override public String toString() { return type + "(" + id + ")"; }

    /** A mob or player: health, a killer, eyes. */
    public static class Living extends StandInEntity implements LivingEntity {
        private double health = 10;
        protected Player killer;

        protected Living(EntityType type, Location at) { super(type, at); }

        public Location getEyeLocation() { return getLocation().add(0, getHeight() * 0.85, 0); }
        public Player getKiller() { return killer; }
        /**
         * A fresh instance on each call, set to the max health whatever attribute is asked for,
         * unlike Paper, where each attribute has its own value.
         */
        public AttributeInstance getAttribute(Attribute a) { return new AttributeInstance(maxHealth()); }
        /**
         * Ten for every living kind here; in Minecraft a zombie has 20.
         */
        protected double maxHealth() { return 10; }
        public double getHealth() { return health; }
        /**
         * Ignored here; in Paper it turns the mob's AI on or off.
         */
        public void setAI(boolean ai) {}

        public void setHealth(double h) {
            // Any value is taken here; Paper throws IllegalArgumentException below zero or above
            // the max health.
            health = h;
            if (h <= 0 && isValid()) die();
        }

        protected void die() {
            Bukkit.getPluginManager().callEvent(new EntityDeathEvent(this));
            remove();
        }

        /** Hurt by [by]; at zero health it dies, with a player as its killer. */
        public void damage(double amount, Entity by) {
            // No damage event, armor or invulnerability is taken into account here, unlike Paper.
            if (by instanceof Player p) killer = p;
            setHealth(Math.max(0, health - amount));
        }
    }

    static class Cow0 extends Living implements Cow {
        Cow0(Location at) { super(EntityType.COW, at); }
        public double getWidth() { return 0.9; }
        public double getHeight() { return 1.4; }
    }

    static class Pig0 extends Living implements Pig {
        Pig0(Location at) { super(EntityType.PIG, at); }
        public double getWidth() { return 0.9; }
        public double getHeight() { return 0.9; }
    }

    static class Zombie0 extends Living implements Zombie {
        Zombie0(Location at) { super(EntityType.ZOMBIE, at); }
        public double getHeight() { return 1.95; }
    }

    /** A thrown thing: it hits what it lands on, then is gone. */
    static class Projectile0 extends StandInEntity implements Projectile {
        private ProjectileSource shooter;

        Projectile0(EntityType type, Location at) { super(type, at); }
        public ProjectileSource getShooter() { return shooter; }
        public void setShooter(ProjectileSource s) { shooter = s; }
        /**
         * Arrows also get 0.25 here; in Minecraft an arrow's box is 0.5 wide and high.
         */
        public double getWidth() { return 0.25; }
        public double getHeight() { return 0.25; }

        @Override
        public void tick() {
            super.tick();
            if (!isValid()) return;
            for (Entity e : getWorld().getNearbyEntities(getBoundingBox(), e -> e != this && e != shooter && e instanceof LivingEntity)) {
                Bukkit.getPluginManager().callEvent(new ProjectileHitEvent(this, e, null));
                remove();
                return;
            }
        }

        @Override
        protected void landed(Block block) {
            super.landed(block);
            Bukkit.getPluginManager().callEvent(new ProjectileHitEvent(this, null, block));
            remove();
        }
    }

    static class Snowball0 extends Projectile0 implements Snowball {
        Snowball0(Location at) { super(EntityType.SNOWBALL, at); }
    }

    static class Arrow0 extends Projectile0 implements Arrow {
        private PickupStatus pickup = PickupStatus.ALLOWED;

        Arrow0(Location at) { super(EntityType.ARROW, at); }
        public PickupStatus getPickupStatus() { return pickup; }
        public void setPickupStatus(PickupStatus s) { pickup = s; }
    }

    static class Item0 extends StandInEntity implements Item {
        private ItemStack stack = new ItemStack(Material.STONE);

        Item0(Location at) { super(EntityType.ITEM, at); }
        public ItemStack getItemStack() { return stack.clone(); }
        public void setItemStack(ItemStack s) { stack = s.clone(); }
        public double getWidth() { return 0.25; }
        public double getHeight() { return 0.25; }
    }

    static class Orb0 extends StandInEntity implements ExperienceOrb {
        Orb0(Location at) { super(EntityType.EXPERIENCE_ORB, at); }
        public double getWidth() { return 0.5; }
        public double getHeight() { return 0.5; }
    }

    static class TextDisplay0 extends StandInEntity implements TextDisplay {
        private Component text = Component.empty();
        private int lineWidth = 200;
        private Color background;
        private Billboard billboard = Billboard.FIXED;

        TextDisplay0(Location at) { super(EntityType.TEXT_DISPLAY, at); setGravity(false); }
        public Component text() { return text; }
        public void text(Component t) { text = t; }
        public int getLineWidth() { return lineWidth; }
        public void setLineWidth(int w) { lineWidth = w; }
        public Color getBackgroundColor() { return background; }
        public void setBackgroundColor(Color c) { background = c; }
        public void setBillboard(Billboard b) { billboard = b; }
        public double getWidth() { return 0; }
        public double getHeight() { return 0; }
    }
}
