/* Stand-in for the Paper API: an in-memory part of a Minecraft server, just enough for the plug-in to run. */
package org.bukkit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;
import com.destroystokyo.paper.event.entity.EntityAddToWorldEvent;
import com.destroystokyo.paper.event.entity.EntityRemoveFromWorldEvent;
import org.bukkit.block.Barrel;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Chest;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.event.entity.EntitySpawnEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;
import standin.StandInEntity;

/**
 * A superflat world: bedrock at y -64, dirt above it, grass at -61, air above, with the blocks
 * changed since and the entities in it. Entities move each {@link #tick()}.
 */
public class World {
    private final String name;
    private final Map<Long, Material> changed = new HashMap<>();
    private final Map<Long, Inventory> containers = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    private final Set<Long> forceLoaded = new HashSet<>();
    private final Random random = new Random();
    /** The power of every explosion so far, in order. */
    public final List<Float> explosions = new ArrayList<>();

    public World(String name) { this.name = name; }

    public String getName() { return name; }
    public int getMinHeight() { return -64; }
    public int getMaxHeight() { return 320; }
    public Location getSpawnLocation() { return new Location(this, 0, -60, 0); }
    public List<Entity> getEntities() { return new ArrayList<>(entities); }
    /**
     * Every chunk counts as loaded in this stub, unlike Paper, which reports whether the chunk is
     * actually in memory.
     */
    public boolean isChunkLoaded(int x, int z) { return true; }
    public void setChunkForceLoaded(int x, int z, boolean forced) { if (forced) forceLoaded.add(key(x, 0, z)); else forceLoaded.remove(key(x, 0, z)); }
    public Chunk getChunkAt(int x, int z) { return new Chunk(this, x, z); }
    public Block getBlockAt(int x, int y, int z) { return new Block(this, x, y, z); }
    public Block getBlockAt(Location l) { return getBlockAt(l.getBlockX(), l.getBlockY(), l.getBlockZ()); }

    private static long key(int x, int y, int z) { return ((long) x & 0x3FFFFFF) << 38 | ((long) z & 0x3FFFFFF) << 12 | (y & 0xFFF); }

    public Material typeAt(int x, int y, int z) {
        Material m = changed.get(key(x, y, z));
        if (m != null) return m;
        return y == -64 ? Material.BEDROCK : y == -63 || y == -62 ? Material.DIRT : y == -61 ? Material.GRASS_BLOCK : Material.AIR;
    }

    public void setTypeAt(int x, int y, int z, Material type) {
        long k = key(x, y, z);
        changed.put(k, type);
        if (type != Material.CHEST && type != Material.BARREL) containers.remove(k);
    }

    public int getHighestBlockYAt(int x, int z) {
        for (int y = getMaxHeight() - 1; y > getMinHeight(); y--) if (!typeAt(x, y, z).isAir()) return y;
        return getMinHeight();
    }

    /** A chest or barrel's state, with the inventory kept at that position. */
    public BlockState stateAt(Block b) {
        Material t = b.getType();
        if (t != Material.CHEST && t != Material.BARREL) return () -> b;
        Inventory inv = containers.computeIfAbsent(key(b.getX(), b.getY(), b.getZ()), k -> new Inventory(null, 27, null));
        if (t == Material.BARREL) return new Barrel() {
            public Block getBlock() { return b; }
            public Inventory getInventory() { return inv; }
        };
        return new Chest() {
            public Block getBlock() { return b; }
            public Inventory getBlockInventory() { return inv; }
            public Inventory getInventory() { return inv; }
        };
    }

    /** Removes a block; a container spills what it holds. */
    public void breakBlock(Block b) {
        Inventory inv = containers.remove(key(b.getX(), b.getY(), b.getZ()));
        if (inv != null) for (ItemStack s : inv.getContents()) if (s != null) dropItem(b.getLocation().add(0.5, 0.5, 0.5), s);
        setTypeAt(b.getX(), b.getY(), b.getZ(), Material.AIR);
    }

    /** What breaking [type] drops: ores their item (more with Fortune, the ore with Silk Touch), stone cobblestone. */
    public List<ItemStack> dropsOf(Material type, ItemStack tool) {
        List<ItemStack> out = new ArrayList<>();
        if (type.isAir() || type.isLiquid() || Tag.LEAVES.isTagged(type) || type == Material.SHORT_GRASS) return out;
        Material item;
        int count = 1;
        switch (type) {
            case DIAMOND_ORE, DEEPSLATE_DIAMOND_ORE -> item = Material.DIAMOND;
            case COAL_ORE, DEEPSLATE_COAL_ORE -> item = Material.COAL;
            case EMERALD_ORE -> item = Material.EMERALD;
            case REDSTONE_ORE -> { item = Material.REDSTONE; count = 4 + random.nextInt(2); }
            case LAPIS_ORE -> { item = Material.LAPIS_LAZULI; count = 4 + random.nextInt(6); }
            case NETHER_QUARTZ_ORE -> item = Material.QUARTZ;
            // The game drops raw iron, raw copper and raw gold from these ores and gold nuggets
            // from nether gold ore; this stub gives ingots instead.
            case IRON_ORE, DEEPSLATE_IRON_ORE -> item = Material.IRON_INGOT;
            case COPPER_ORE -> item = Material.COPPER_INGOT;
            case GOLD_ORE, NETHER_GOLD_ORE -> item = Material.GOLD_INGOT;
            case GRASS_BLOCK -> item = Material.DIRT;
            case STONE -> item = Material.COBBLESTONE;
            default -> item = type;
        }
        // The tool is checked only for enchantments, so a null or unsuitable tool still yields
        // drops here, while the game gives nothing for ore mined with the wrong tool.
        if (item != type && tool != null && tool.getEnchantmentLevel(Enchantment.SILK_TOUCH) > 0) {
            item = type;
            count = 1;
        } else if (item != type && type.name().endsWith("_ORE") && tool != null) {
            int fortune = tool.getEnchantmentLevel(Enchantment.FORTUNE);
            if (fortune > 0) count *= Math.max(0, random.nextInt(fortune + 2) - 1) + 1;
        }
        out.add(new ItemStack(item, count));
        return out;
    }

    /** The experience breaking [type] gives. */
    public int expOf(Material type) {
        return switch (type) {
            case COAL_ORE, DEEPSLATE_COAL_ORE -> random.nextInt(3);
            case DIAMOND_ORE, DEEPSLATE_DIAMOND_ORE, EMERALD_ORE -> 3 + random.nextInt(5);
            case LAPIS_ORE, NETHER_QUARTZ_ORE -> 2 + random.nextInt(4);
            case REDSTONE_ORE -> 1 + random.nextInt(5);
            default -> 0;
        };
    }

    public <T extends Entity> T spawn(Location at, Class<T> type) { return spawn(at, type, e -> {}); }

    /** Makes the entity, lets [configure] set it up, then adds it unless its spawn event is canceled. */
    public <T extends Entity> T spawn(Location at, Class<T> type, Consumer<? super T> configure) {
        T e = type.cast(StandInEntity.create(EntityType.of(type), at.clone()));
        configure.accept(e);
        add(e);
        return e;
    }

    public Item dropItem(Location at, ItemStack stack) {
        return spawn(at, Item.class, i -> i.setItemStack(stack.clone()));
    }

    /** Adds an entity, unless its spawn event is canceled. */
    public boolean add(Entity e) {
        EntitySpawnEvent event = new EntitySpawnEvent(e);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            ((StandInEntity) e).discard();
            return false;
        }
        entities.add(e);
        Bukkit.getPluginManager().callEvent(new EntityAddToWorldEvent(e));
        return true;
    }

    public void removeEntity(Entity e) {
        if (entities.remove(e)) Bukkit.getPluginManager().callEvent(new EntityRemoveFromWorldEvent(e));
    }

    /** Records the blast; when it breaks blocks, those within its power are removed and containers spill. */
    public boolean createExplosion(Location at, float power, boolean setFire, boolean breakBlocks, Entity source) {
        explosions.add(power);
        if (!breakBlocks) return true;
        // setFire and source are ignored, and every block within radius power breaks whatever its
        // blast resistance, unlike the game, where obsidian survives and rays lose strength as
        // they travel.
        int r = (int) Math.ceil(power);
        for (int dx = -r; dx <= r; dx++) for (int dy = -r; dy <= r; dy++) for (int dz = -r; dz <= r; dz++) {
            if (dx * dx + dy * dy + dz * dz > power * power) continue;
            Block b = getBlockAt(at.getBlockX() + dx, at.getBlockY() + dy, at.getBlockZ() + dz);
            Material t = b.getType();
            if (!t.isAir() && !t.isLiquid() && t != Material.BEDROCK && t != Material.BARRIER) breakBlock(b);
        }
        return true;
    }

    /** The first block on the ray, hit where the ray enters it; passable blocks stop it unless ignored, liquids only with ALWAYS. */
    public RayTraceResult rayTraceBlocks(Location start, Vector direction, double maxDistance, FluidCollisionMode fluids, boolean ignorePassable) {
        // The ray is sampled every 0.02 blocks rather than walked exactly as the game does, so a
        // block it only grazes by less than that can be missed.
        Vector d = direction.clone().normalize().multiply(0.02);
        Vector p = start.toVector();
        for (double t = 0; t <= maxDistance; t += 0.02, p.add(d)) {
            Block b = getBlockAt((int) Math.floor(p.getX()), (int) Math.floor(p.getY()), (int) Math.floor(p.getZ()));
            Material m = b.getType();
            boolean hit = m.isSolid() || (m.isLiquid() ? fluids == FluidCollisionMode.ALWAYS : !m.isAir() && !ignorePassable);
            if (hit) return new RayTraceResult(entry(start.toVector(), d, b), b, null);
        }
        return null;
    }

    /** Where the ray from [s] along [d] enters [b]'s box: on the face it crosses last, exactly. */
    private static Vector entry(Vector s, Vector d, Block b) {
        double[] o = {s.getX(), s.getY(), s.getZ()}, v = {d.getX(), d.getY(), d.getZ()}, lo = {b.getX(), b.getY(), b.getZ()};
        double t = 0, face = 0;
        int axis = -1;
        for (int i = 0; i < 3; i++) {
            if (v[i] == 0) continue;
            double f = v[i] > 0 ? lo[i] : lo[i] + 1, ti = (f - o[i]) / v[i];
            if (ti > t) { t = ti; axis = i; face = f; }
        }
        double[] at = {o[0] + v[0] * t, o[1] + v[1] * t, o[2] + v[2] * t};
        if (axis >= 0) at[axis] = face;
        return new Vector(at[0], at[1], at[2]);
    }

    public RayTraceResult rayTraceEntities(Location start, Vector direction, double maxDistance, double raySize, Predicate<? super Entity> filter) {
        // Samples every 0.05 blocks; if several boxes hold the same point, the first in spawn
        // order wins, and the hit position is that sample point, not where the ray enters the box
        // as in the game.
        Vector d = direction.clone().normalize().multiply(0.05);
        Vector p = start.toVector();
        for (double t = 0; t <= maxDistance; t += 0.05, p.add(d))
            for (Entity e : entities)
                if (filter.test(e) && e.getBoundingBox().expand(raySize).contains(p.getX(), p.getY(), p.getZ()))
                    return new RayTraceResult(p.clone(), null, e);
        return null;
    }

    public Collection<Entity> getNearbyEntities(BoundingBox box, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entities) if (e.getBoundingBox().overlaps(box) && (filter == null || filter.test(e))) out.add(e);
        return out;
    }

    public Collection<Entity> getNearbyEntities(Location at, double dx, double dy, double dz) {
        return getNearbyEntities(new BoundingBox(at.getX() - dx, at.getY() - dy, at.getZ() - dz, at.getX() + dx, at.getY() + dy, at.getZ() + dz), null);
    }

    /** Moves every entity one tick. */
    public void tick() {
        for (Entity e : getEntities()) if (e instanceof StandInEntity s) s.tick();
    }
}
