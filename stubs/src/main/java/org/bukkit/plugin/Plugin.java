// Stand-in for Bukkit's Plugin (Paper API, refused by the registry): a loaded plug-in, known by name.
package org.bukkit.plugin;

public interface Plugin {

    String getName();
}
