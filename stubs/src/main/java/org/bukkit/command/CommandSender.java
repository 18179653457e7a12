// Stand-in for Bukkit's CommandSender (Paper API, refused by the registry). As on Paper, a sender is
// an Adventure Audience and takes components through sendMessage.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

public interface CommandSender extends Audience {

    String getName();

    boolean hasPermission(String permission);
}
