// Stand-in for Bukkit's CommandExecutor (Paper API, refused by the registry).
package org.bukkit.command;

public interface CommandExecutor {

    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
