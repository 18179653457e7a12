package it.zenririx.ytcounter.placeholder;

import it.zenririx.ytcounter.YTCounterPlugin;
import it.zenririx.ytcounter.model.ChannelData;
import it.zenririx.ytcounter.model.Platform;
import it.zenririx.ytcounter.util.FormatUtil;

import java.util.Optional;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.jetbrains.annotations.NotNull;

/**
 * PlaceholderAPI expansion for YTCounter.
 * Registered under the identifier {@code ytcounter}.
 *
 * <h3>Supported placeholders:</h3>
 * <pre>
 * %ytcounter_&lt;handle&gt;%                       → formatted count
 * %ytcounter_subscribers_&lt;handle&gt;%           → formatted count
 * %ytcounter_followers_&lt;handle&gt;%             → formatted count
 * %ytcounter_raw_&lt;handle&gt;%                   → raw numeric count (no formatting)
 * %ytcounter_name_&lt;handle&gt;%                  → channel display name
 * %ytcounter_url_&lt;handle&gt;%                   → channel URL
 * %ytcounter_platform_&lt;handle&gt;%              → platform name (youtube/tiktok/twitch)
 * </pre>
 */
public final class YTCounterExpansion extends PlaceholderExpansion {

    private final YTCounterPlugin plugin;

    public YTCounterExpansion(YTCounterPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public @NotNull String getIdentifier() {
        return "ytcounter";
    }

    @Override
    public @NotNull String getAuthor() {
        return "Example Studio";
    }

    @Override
    public @NotNull String getVersion() {
        return plugin.getDescription().getVersion();
    }

    @Override
    public boolean persist() {
        // Keeps the expansion registered when PlaceholderAPI reloads its expansions.
        return true;
    }

    @Override
    public boolean canRegister() {
        return true;
    }

    @Override
    public String onRequest(OfflinePlayer player, @NotNull String params) {
        // Returning null tells PlaceholderAPI the placeholder is unknown, so the text is left
        // unchanged.
        if (params.isEmpty()) return null;

        // Expected format: <type>_<handle>
        // type must be one of: subscribers | followers | raw | name | url | platform
        int underscore = params.indexOf('_');
        // Splits at the first underscore only: "name_my_channel" gives type "name" and handle
        // "my_channel". An unprefixed "my_channel" is read as type "my" and yields null.
        if (underscore < 0) {
            // No type prefix — treat whole string as a handle (default = subscribers format)
            return resolveCount(params, false);
        }

        String type = params.substring(0, underscore).toLowerCase();
        String handle = params.substring(underscore + 1);

        if (handle.isEmpty()) return null;

        return switch (type) {
            // Subscribers and followers are plain aliases; neither restricts the lookup to a
            // platform.
            case "subscribers" -> resolveCount(handle, false);
            case "followers"   -> resolveCount(handle, false);
            case "raw"         -> resolveCount(handle, true);
            case "name"        -> resolveName(handle);
            case "url"         -> resolveUrl(handle);
            case "platform"    -> resolvePlatform(handle);
            default            -> null;
        };
    }

    /**
     * Resolves a formatted or raw count placeholder.
     */
    private String resolveCount(String handle, boolean raw) {
        Optional<ChannelData> data = findData(handle);

        // A handle that is registered but not yet cached shows the loading text. A completely
        // unknown handle yields null.
        if (data.isEmpty()) {
            // Check if registered at all
            if (isRegistered(handle)) {
                return plugin.getConfigManager().getLoadingText();
            }
            // Unknown handle
            return null;
        }

        ChannelData d = data.get();
        // A negative count marks an unavailable value and shows the configured error text.
        if (d.getCount() < 0) {
            return plugin.getConfigManager().getErrorText();
        }

        // Raw output is the plain number, e.g. 1234567 stays "1234567".
        return raw ? String.valueOf(d.getCount()) : FormatUtil.formatCount(d.getCount(), plugin);
    }

    /**
     * Resolves the display name placeholder.
     */
    private String resolveName(String handle) {
        // Unlike the count placeholders, name, url and platform return null while a registered
        // channel is not yet cached.
        return findData(handle)
                .map(ChannelData::getDisplayName)
                .orElse(null);
    }

    /**
     * Resolves the channel URL placeholder.
     */
    private String resolveUrl(String handle) {
        return findData(handle)
                .map(ChannelData::getUrl)
                .orElse(null);
    }

    /**
     * Resolves the platform name placeholder.
     */
    private String resolvePlatform(String handle) {
        return findData(handle)
                .map(d -> d.getPlatform().getId())
                .orElse(null);
    }

    /**
     * Searches the cache for channel data matching the given handle across all platforms.
     *
     * @param handle the channel handle to search for
     * @return matching ChannelData, or empty if not found
     */
    private Optional<ChannelData> findData(String handle) {
        if (handle == null || handle.isBlank()) return Optional.empty();

        String lower = handle.toLowerCase();

        // Search across all platform cache keys
        for (Platform platform : Platform.values()) {
            String key = platform.getId() + ":" + lower;
            Optional<ChannelData> hit = plugin.getCache().get(key);
            if (hit.isPresent()) {
                return hit;
            }
        }

        return Optional.empty();
    }

    /**
     * Checks whether the handle is registered for any platform.
     */
    private boolean isRegistered(String handle) {
        if (handle == null) return false;
        for (Platform platform : Platform.values()) {
            // The handle is passed to the registry as given, without lowercasing.
            if (plugin.getChannelRegistry().contains(platform, handle)) {
                return true;
            }
        }
        return false;
    }
}
