/* Stand-in for the Paper API: an in-memory part of a Minecraft server, just enough for the plug-in to run. */
package org.bukkit.util;

/** An axis-aligned box. */
public class BoundingBox {
    private double minX, minY, minZ, maxX, maxY, maxZ;

    public BoundingBox(double x1, double y1, double z1, double x2, double y2, double z2) {
        minX = Math.min(x1, x2); minY = Math.min(y1, y2); minZ = Math.min(z1, z2);
        maxX = Math.max(x1, x2); maxY = Math.max(y1, y2); maxZ = Math.max(z1, z2);
    }

    public BoundingBox expand(double d) {
        minX -= d; minY -= d; minZ -= d; maxX += d; maxY += d; maxZ += d;
        return this;
    }

    public Vector getCenter() { return new Vector((minX + maxX) / 2, (minY + maxY) / 2, (minZ + maxZ) / 2); }
    public double getWidthX() { return maxX - minX; }
    public double getHeight() { return maxY - minY; }

    public boolean contains(double x, double y, double z) {
        return x >= minX && x <= maxX && y >= minY && y <= maxY && z >= minZ && z <= maxZ;
    }

    public boolean overlaps(BoundingBox o) {
        return minX < o.maxX && maxX > o.minX && minY < o.maxY && maxY > o.minY && minZ < o.maxZ && maxZ > o.minZ;
    }
}
