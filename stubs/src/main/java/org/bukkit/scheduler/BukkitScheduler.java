// Stand-in for Bukkit's BukkitScheduler (Paper API, refused by the registry).
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitScheduler {

    /** Runs the task on the server's main thread, after what it is doing now. */
    void runTask(Plugin plugin, Runnable task);
}
