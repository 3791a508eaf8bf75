package dev.servereditor.paper

import dev.servereditor.engine.CommandCheck
import org.bukkit.Bukkit
import org.bukkit.command.PluginIdentifiableCommand

/**
 * [CommandCheck] backed by Bukkit's command map: names the plugin, or the
 * server, that owns a registered command.
 */
object PaperCommands : CommandCheck {
    override fun owner(name: String): String? {
        // Null means no command is registered under this name.
        val cmd = Bukkit.getCommandMap().getCommand(name) ?: return null
        // Commands that don't name a plugin are reported as the server's.
        return (cmd as? PluginIdentifiableCommand)?.plugin?.let { "plugin ${it.name}" } ?: "the server"
    }
}
