/* Stand-in for the Paper API: an in-memory part of a Minecraft server, just enough for the plug-in to run. */
package io.papermc.paper.plugin.configuration;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import org.yaml.snakeyaml.Yaml;

/** What a plug-in's plugin.yml says about it. */
public class PluginMeta {
    private final String name, version, mainClass;
    private final Map<String, String> commands = new LinkedHashMap<>();

    public PluginMeta(String name, String version, String mainClass) {
        this.name = name;
        this.version = version;
        this.mainClass = mainClass;
    }

    /** Reads a plugin.yml: name, version, main and the commands with their permissions. */
    @SuppressWarnings("unchecked")
    public static PluginMeta load(InputStream yml) {
        Map<String, Object> y = new Yaml().load(yml);
        PluginMeta meta = new PluginMeta(String.valueOf(y.get("name")), String.valueOf(y.get("version")), String.valueOf(y.get("main")));
        Map<String, Object> cmds = (Map<String, Object>) y.getOrDefault("commands", Map.of());
        for (Map.Entry<String, Object> c : cmds.entrySet()) {
            Map<String, Object> v = c.getValue() instanceof Map ? (Map<String, Object>) c.getValue() : Map.of();
            meta.commands.put(c.getKey(), (String) v.get("permission"));
        }
        return meta;
    }

    public String getName() { return name; }
    public String getVersion() { return version; }
    public String getMainClass() { return mainClass; }
    /** Command name to its permission, or null. */
    public Map<String, String> getCommands() { return commands; }
}
