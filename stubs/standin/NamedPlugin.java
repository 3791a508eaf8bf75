/* Stand-in for a plug-in that is installed only by name (PlaceholderAPI, Vault): it does nothing itself. */
package standin;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Its empty body does nothing when enabled, unlike the real plug-ins it stands for.
 */
public class NamedPlugin extends JavaPlugin {}
