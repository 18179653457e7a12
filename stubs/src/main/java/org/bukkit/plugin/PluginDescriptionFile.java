// Stand-in for Bukkit's PluginDescriptionFile (Paper API, refused by the registry): what a
// plug-in's plugin.yml says of it.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/**
 * Parses plugin.yml with SnakeYAML into name, main, version and lower-cased commands with aliases;
 * a missing key becomes the string "null" here, where Bukkit's class throws
 * InvalidDescriptionException.
 */
public final class PluginDescriptionFile {

    private final String name;
    private final String main;
    private final String version;
    /** Declared commands, each with its aliases. */
    private final Map<String, List<String>> commands = new LinkedHashMap<>();

    public PluginDescriptionFile(InputStream in) {
        Map<?, ?> yml = new Yaml().load(in);
        name = String.valueOf(yml.get("name"));
        main = String.valueOf(yml.get("main"));
        version = String.valueOf(yml.get("version"));
        if (yml.get("commands") instanceof Map<?, ?> declared) {
            declared.forEach((command, options) -> {
                Object aliases = options instanceof Map<?, ?> map ? map.get("aliases") : null;
                commands.put(String.valueOf(command).toLowerCase(), aliases instanceof List<?> list
                        ? list.stream().map(a -> String.valueOf(a).toLowerCase()).toList()
                        : aliases == null ? List.of() : List.of(String.valueOf(aliases).toLowerCase()));
            });
        }
    }

    public String getName() {
        return name;
    }

    public String getMain() {
        return main;
    }

    public String getVersion() {
        return version;
    }

    public Map<String, List<String>> getCommands() {
        return commands;
    }
}
