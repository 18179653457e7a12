// Stand-in for Bukkit's Player (Paper API, refused by the registry): a sender known by its UUID.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

public interface Player extends CommandSender, OfflinePlayer {

    UUID getUniqueId();
}
