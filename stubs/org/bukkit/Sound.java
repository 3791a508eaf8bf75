/* Stand-in for the Paper API: an in-memory part of a Minecraft server, just enough for the plug-in to run. */
package org.bukkit;

import java.util.List;

/** A sound event, by key. */
public final class Sound implements Keyed {
    static final List<Sound> ALL = List.of(
        new Sound("entity.experience_orb.pickup"), new Sound("entity.player.levelup"),
        new Sound("entity.cow.ambient"), new Sound("entity.generic.explode"), new Sound("block.note_block.pling"),
        new Sound("ui.button.click"), new Sound("entity.villager.no"), new Sound("entity.arrow.hit_player"));
    private final NamespacedKey key;

    private Sound(String key) { this.key = NamespacedKey.minecraft(key); }

    public NamespacedKey getKey() { return key; }
}
