/* Stand-in for the Paper API: an in-memory part of a Minecraft server, just enough for the plug-in to run. */
package org.bukkit.util;

import org.bukkit.Location;
import org.bukkit.World;

/** A mutable 3D vector. */
public class Vector implements Cloneable {
    protected double x, y, z;

    public Vector() {}

    public Vector(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public Vector setY(double v) { y = v; return this; }
    public Vector add(Vector v) { x += v.x; y += v.y; z += v.z; return this; }
    public Vector subtract(Vector v) { x -= v.x; y -= v.y; z -= v.z; return this; }
    public Vector multiply(double m) { x *= m; y *= m; z *= m; return this; }
    public double lengthSquared() { return x * x + y * y + z * z; }
    public double length() { return Math.sqrt(lengthSquared()); }
    public double distance(Vector o) { return Math.sqrt(distanceSquared(o)); }
    public double distanceSquared(Vector o) { double dx = x - o.x, dy = y - o.y, dz = z - o.z; return dx * dx + dy * dy + dz * dz; }

    /**
     * A zero vector comes back unchanged here; Bukkit divides by the zero length, giving NaN
     * parts.
     */
    public Vector normalize() {
        double l = length();
        return l == 0 ? this : multiply(1 / l);
    }

    public Location toLocation(World world) { return new Location(world, x, y, z); }

    @Override
    public Vector clone() { return new Vector(x, y, z); }

    /**
     * Exact comparison here; Bukkit counts parts within a small epsilon as equal.
     */
    @Override
    public boolean equals(Object o) { return o instanceof Vector v && v.x == x && v.y == y && v.z == z; }

    @Override
    public int hashCode() { return Double.hashCode(x) * 31 * 31 + Double.hashCode(y) * 31 + Double.hashCode(z); }

    @Override
    public String toString() { return x + "," + y + "," + z; }
}
