// Stand-in for Bukkit's TabCompleter (Paper API, refused by the registry).
package org.bukkit.command;

import java.util.List;

public interface TabCompleter {

    List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args);
}
