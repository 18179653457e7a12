// Stand-in for Bukkit's OfflinePlayer (Paper API, refused by the registry): only the type that
// placeholder requests name.
package org.bukkit;

public interface OfflinePlayer {
}
