/* Stand-in for the Paper API: an in-memory part of a Minecraft server, just enough for the plug-in to run. */
package org.bukkit.block;

import java.util.Collection;
import java.util.List;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.inventory.ItemStack;

/** One block position of a world. */
public class Block {
    private final World world;
    private final int x, y, z;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() { return world; }
    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }
    public Location getLocation() { return new Location(world, x, y, z); }
    public Material getType() { return world.typeAt(x, y, z); }
    public void setType(Material type) { world.setTypeAt(x, y, z, type); }
    public void setType(Material type, boolean applyPhysics) { setType(type); }
    public boolean isLiquid() { return getType().isLiquid(); }
    public Block getRelative(BlockFace face) { return world.getBlockAt(x + face.getModX(), y + face.getModY(), z + face.getModZ()); }
    public BlockState getState() { return world.stateAt(this); }

    /** What breaking it with [tool] drops. */
    public Collection<ItemStack> getDrops(ItemStack tool, Entity entity) { return world.dropsOf(getType(), tool); }

    /** Breaks it as a player would, dropping what it drops. */
    public boolean breakNaturally() {
        Material type = getType();
        if (type.isAir()) return false;
        List<ItemStack> drops = world.dropsOf(type, null);
        world.breakBlock(this);
        for (ItemStack d : drops) world.dropItem(getLocation().add(0.5, 0.5, 0.5), d);
        return true;
    }

    @Override public boolean equals(Object o) { return o instanceof Block b && b.world == world && b.x == x && b.y == y && b.z == z; }
    @Override public int hashCode() { return (x * 31 + y) * 31 + z; }
    @Override public String toString() { return getType() + " at " + x + " " + y + " " + z; }
}
