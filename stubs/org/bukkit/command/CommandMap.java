/* Stand-in for the Paper API: an in-memory part of a Minecraft server, just enough for the plug-in to run. */
package org.bukkit.command;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/** The commands the server knows, by name. */
public class CommandMap {
    private final Map<String, Command> commands = new LinkedHashMap<>();

    public void register(Command command) { commands.put(command.getName().toLowerCase(Locale.ROOT), command); }
    public Command getCommand(String name) { return commands.get(name.toLowerCase(Locale.ROOT)); }
}
