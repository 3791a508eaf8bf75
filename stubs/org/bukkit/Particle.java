/* Stand-in for the Paper API: an in-memory part of a Minecraft server, just enough for the plug-in to run. */
package org.bukkit;

import java.util.Locale;

/** Particle types; DUST takes {@link DustOptions}. */
public enum Particle implements Keyed {
    DUST(DustOptions.class), FLAME(Void.class), HEART(Void.class), EXPLOSION(Void.class);

    private final Class<?> dataType;

    Particle(Class<?> dataType) { this.dataType = dataType; }

    public Class<?> getDataType() { return dataType; }
    public NamespacedKey getKey() { return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT)); }

    /** The colour and size of a dust particle. */
    public static class DustOptions {
        private final Color color;
        private final float size;

        /**
         * Takes a null color; Bukkit rejects it.
         */
        public DustOptions(Color color, float size) {
            this.color = color;
            this.size = size;
        }
    }
}
