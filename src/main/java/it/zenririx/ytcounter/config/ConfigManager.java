package it.zenririx.ytcounter.config;

import it.zenririx.ytcounter.YTCounterPlugin;
import it.zenririx.ytcounter.model.ChannelEntry;
import it.zenririx.ytcounter.model.Platform;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Loads and provides access to all plugin configuration settings.
 * Wraps Bukkit's FileConfiguration for both config.yml and messages.yml.
 */
public final class ConfigManager {

    private final YTCounterPlugin plugin;
    private FileConfiguration messages;
    private File messagesFile;

    public ConfigManager(YTCounterPlugin plugin) {
        this.plugin = plugin;
    }

    /** Loads config.yml and messages.yml. */
    public void load() {
        // saveDefaultConfig only writes the bundled config.yml when none exists. reloadConfig then
        // re-reads it from disk, so calling load() again also acts as a reload.
        plugin.saveDefaultConfig();
        plugin.reloadConfig();
        messagesFile = new File(plugin.getDataFolder(), "messages.yml");
        if (!messagesFile.exists()) {
            // The exists check keeps a user-edited messages.yml; with replace false, saveResource
            // never overwrites it.
            plugin.saveResource("messages.yml", false);
        }
        messages = YamlConfiguration.loadConfiguration(messagesFile);

        // Load defaults from jar to fill missing keys
        InputStream defStream = plugin.getResource("messages.yml");
        if (defStream != null) {
            YamlConfiguration defaults = YamlConfiguration.loadConfiguration(
                    new InputStreamReader(defStream, StandardCharsets.UTF_8));
            // Jar defaults only answer lookups for keys missing from the file. They are never
            // written back to messages.yml.
            messages.setDefaults(defaults);
        }
    }

    public FileConfiguration getMessages() {
        return messages;
    }

    /**
     * Reads the channels section from config.yml and returns a list of ChannelEntry objects.
     *
     * @return a list of all configured channels across all platforms
     */
    public List<ChannelEntry> loadChannels() {
        List<ChannelEntry> entries = new ArrayList<>();
        ConfigurationSection channels = plugin.getConfig().getConfigurationSection("channels");

        // With no channels section the returned list is empty but modifiable; otherwise it is
        // unmodifiable.
        if (channels == null) {
            return entries;
        }

        for (String platformId : channels.getKeys(false)) {
            Platform platform = Platform.fromId(platformId);
            // An unknown platform key is logged and skipped, so one bad section does not abort the
            // whole load.
            if (platform == null) {
                plugin.getLogger().warning("Unknown platform in config: " + platformId);
                continue;
            }

            ConfigurationSection platformSection = channels.getConfigurationSection(platformId);
            if (platformSection == null) continue;

            for (String handle : platformSection.getKeys(false)) {
                ConfigurationSection entry = platformSection.getConfigurationSection(handle);
                // A handle whose value is not a section, such as a bare string, is skipped
                // silently.
                if (entry == null) continue;

                // A missing url becomes an empty string, a missing handle is the key, and a missing
                // channel-id stays null.
                String url = entry.getString("url", "");
                String channelId = entry.getString("channel-id", null);

                entries.add(new ChannelEntry(platform, entry.getString("handle", handle), url, channelId));
            }
        }

        return Collections.unmodifiableList(entries);
    }

    /**
     * Saves a channel entry back to config.yml.
     * Does NOT save secrets or API keys — only channel declarations.
     *
     * @param entry the channel to save
     */
    public void saveChannel(ChannelEntry entry) {
        String base = channelPath(entry.getPlatform(), entry.getHandle());
        plugin.getConfig().set(base + ".url", entry.getUrl());
        plugin.getConfig().set(base + ".handle", entry.getHandle());
        // A null channel id leaves any channel-id already stored under this path unchanged.
        if (entry.getChannelId() != null) {
            plugin.getConfig().set(base + ".channel-id", entry.getChannelId());
        }
        saveConfig();
    }

    /**
     * Removes a channel from config.yml.
     *
     * @param platform the platform of the channel to remove
     * @param handle   the handle of the channel to remove
     * @return true if the channel was found and removed
     */
    public boolean removeChannel(Platform platform, String handle) {
        String key = channelPath(platform, handle);
        if (!plugin.getConfig().contains(key)) {
            return false;
        }
        plugin.getConfig().set(key, null);
        saveConfig();
        return true;
    }

    /**
     * Returns true if a channel with the given handle is already registered for this platform.
     *
     * @param platform the platform to check
     * @param handle   the handle to check
     * @return true if already registered
     */
    public boolean isRegistered(Platform platform, String handle) {
        return plugin.getConfig().contains(channelPath(platform, handle));
    }

    /**
     * The handle is used as a path segment, and '.' is the path separator, so its dots are stored as
     * ',' in the key; the handle value that saveChannel writes keeps them.
     */
    private String channelPath(Platform platform, String handle) {
        return "channels." + platform.getId() + "." + handle.replace('.', ',');
    }

    /**
     * Save errors are logged and not rethrown. The in-memory config already holds the change, so
     * callers see success either way.
     */
    private void saveConfig() {
        try {
            plugin.saveConfig();
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to save config.yml", e);
        }
    }

    /** @return update interval in seconds, with a floor of 30 */
    public long getUpdateInterval() {
        // Example: update-interval 10 gives 30; a missing key gives 60.
        return Math.max(30, plugin.getConfig().getLong("update-interval", 60));
    }

    /** @return cache TTL in seconds */
    public long getCacheTtl() {
        // The TTL has no floor of its own and defaults to the already-floored update interval.
        return plugin.getConfig().getLong("cache.ttl", getUpdateInterval());
    }

    public String getYoutubeApiKey() {
        return plugin.getConfig().getString("youtube.api-key", "");
    }

    public String getTwitchClientId() {
        return plugin.getConfig().getString("twitch.client-id", "");
    }

    public String getTwitchClientSecret() {
        return plugin.getConfig().getString("twitch.client-secret", "");
    }

    public String getTikTokApiKey() {
        return plugin.getConfig().getString("tiktok.api-key", "");
    }

    public String getYoutubeApiUrl() {
        return plugin.getConfig().getString("youtube.api-url", "https://www.googleapis.com/youtube/v3");
    }

    public String getTwitchApiUrl() {
        return plugin.getConfig().getString("twitch.api-url", "https://api.twitch.tv/helix");
    }

    public String getTwitchTokenUrl() {
        return plugin.getConfig().getString("twitch.token-url", "https://id.twitch.tv/oauth2/token");
    }

    /** @return the base of TikTok's oEmbed and public user-detail endpoints */
    public String getTikTokWebUrl() {
        return plugin.getConfig().getString("tiktok.web-url", "https://www.tiktok.com");
    }

    /** @return the base of the TikTok Research API */
    public String getTikTokApiUrl() {
        return plugin.getConfig().getString("tiktok.api-url", "https://open.tiktokapis.com");
    }

    public String getLoadingText() {
        return plugin.getConfig().getString("format.loading-text", "...");
    }

    public String getErrorText() {
        return plugin.getConfig().getString("format.error-text", "N/A");
    }
}
