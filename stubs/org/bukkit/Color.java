/* Stand-in for the Paper API: an in-memory part of a Minecraft server, just enough for the plug-in to run. */
package org.bukkit;

/** An ARGB colour. */
public final class Color {
    private final int argb;

    private Color(int argb) { this.argb = argb; }

    public static Color fromARGB(int a, int r, int g, int b) { return new Color(a << 24 | r << 16 | g << 8 | b); }
    public static Color fromRGB(int rgb) { return new Color(0xFF000000 | rgb); }
    @Override public boolean equals(Object o) { return o instanceof Color c && c.argb == argb; }
    @Override public int hashCode() { return argb; }
}
