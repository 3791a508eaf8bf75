/* Stand-in for the Paper API: an in-memory part of a Minecraft server, just enough for the plug-in to run. */
package org.bukkit;

import java.util.Locale;
import java.util.regex.Pattern;
import net.kyori.adventure.key.Key;
import org.bukkit.plugin.Plugin;

/** A key such as minecraft:stone. */
public final class NamespacedKey implements Key {
    private static final Pattern PART = Pattern.compile("[a-z0-9._/-]+");
    private final String namespace;
    private final String key;

    public NamespacedKey(String namespace, String key) {
        this.namespace = namespace;
        this.key = key;
    }

    public NamespacedKey(Plugin plugin, String key) {
        this(plugin.getName().toLowerCase(Locale.ROOT), key.toLowerCase(Locale.ROOT));
    }

    public static NamespacedKey minecraft(String key) { return new NamespacedKey(MINECRAFT_NAMESPACE, key); }

    /** Reads "ns:key" or "key" (as minecraft:key); null if it is not a valid key. */
    public static NamespacedKey fromString(String s) {
        String[] parts = s.split(":", -1);
        if (parts.length > 2) return null;
        String ns = parts.length == 2 ? parts[0] : MINECRAFT_NAMESPACE;
        String k = parts[parts.length - 1];
        if (ns.isEmpty()) ns = MINECRAFT_NAMESPACE;
        if (!PART.matcher(ns).matches() || !PART.matcher(k).matches()) return null;
        return new NamespacedKey(ns, k);
    }

    public String getNamespace() { return namespace; }
    public String getKey() { return key; }
    @Override public String namespace() { return namespace; }
    @Override public String value() { return key; }
    @Override public String asString() { return namespace + ":" + key; }
    @Override public String toString() { return asString(); }
    @Override public boolean equals(Object o) { return o instanceof Key k && k.namespace().equals(namespace) && k.value().equals(key); }
    @Override public int hashCode() { return asString().hashCode(); }
}
