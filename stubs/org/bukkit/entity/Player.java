/* Stand-in for the Paper API: an in-memory part of a Minecraft server, just enough for the plug-in to run. */
package org.bukkit.entity;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Particle;
import org.bukkit.command.CommandSender;
import org.bukkit.projectiles.ProjectileSource;

/**
 * Declares one spawnParticle form, the ten-argument one with data; Paper's Player also has shorter
 * overloads, which code here can't call.
 */
public interface Player extends HumanEntity, OfflinePlayer, CommandSender, ProjectileSource {
    boolean isSneaking();
    void sendMessage(Component message);
    void sendActionBar(Component message);
    void showTitle(Title title);
    void playSound(Location location, String sound, float volume, float pitch);
    int getFoodLevel();
    void setFoodLevel(int level);
    float getSaturation();
    void setSaturation(float saturation);
    void giveExp(int amount);
    void chat(String message);
    <T> void spawnParticle(Particle particle, double x, double y, double z, int count, double offsetX, double offsetY, double offsetZ, double extra, T data);
}
