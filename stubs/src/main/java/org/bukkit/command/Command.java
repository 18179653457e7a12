// Stand-in for Bukkit's Command (Paper API, refused by the registry): the command being run.
package org.bukkit.command;

public abstract class Command {
}
