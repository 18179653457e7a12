// Stand-in for PlaceholderAPI's PlaceholderExpansion (refused by the registry): a plug-in's set of
// placeholders under one identifier.
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.OfflinePlayer;

public abstract class PlaceholderExpansion {

    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    public boolean persist() {
        return false;
    }

    public boolean canRegister() {
        return true;
    }

    /** @return the placeholder's value, or null to leave it as typed */
    public String onRequest(OfflinePlayer player, String params) {
        return null;
    }

    public boolean register() {
        return canRegister() && PlaceholderAPI.register(this);
    }

    public boolean unregister() {
        return PlaceholderAPI.unregister(this);
    }
}
