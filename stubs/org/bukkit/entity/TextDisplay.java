/* Stand-in for the Paper API: an in-memory part of a Minecraft server, just enough for the plug-in to run. */
package org.bukkit.entity;

import net.kyori.adventure.text.Component;
import org.bukkit.Color;

public interface TextDisplay extends Display {
    Component text();
    void text(Component text);
    int getLineWidth();
    void setLineWidth(int width);
    Color getBackgroundColor();
    void setBackgroundColor(Color color);
}
