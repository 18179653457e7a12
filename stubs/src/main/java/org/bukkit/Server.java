// Stand-in for Bukkit's Server (Paper API, refused by the registry): the services the plug-in asks
// it for. standin.StandInServer implements it.
package org.bukkit;

import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {

    PluginManager getPluginManager();

    BukkitScheduler getScheduler();
}
