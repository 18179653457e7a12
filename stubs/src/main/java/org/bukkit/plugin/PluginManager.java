// Stand-in for Bukkit's PluginManager (Paper API, refused by the registry): looks up loaded plug-ins.
package org.bukkit.plugin;

public interface PluginManager {

    /** @return the plug-in loaded under this name, or null */
    Plugin getPlugin(String name);
}
