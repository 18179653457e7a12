/*
 * Gives outside callers one entry point over the plugin's cache, channel registry, platform
 * providers, config manager and scheduler, holding no state beyond the plugin reference. Cache
 * reads and invalidation build the key from the platform id, a colon and the lowercased handle, so
 * YOUTUBE with "MyChan" reads "youtube:mychan". Registration resolves a URL through the platform's
 * provider, then records the entry and asks for a refresh.
 */
package it.zenririx.ytcounter.internal;

import it.zenririx.ytcounter.YTCounterPlugin;
import it.zenririx.ytcounter.api.platform.PlatformAPIProvider;
import it.zenririx.ytcounter.model.ChannelData;
import it.zenririx.ytcounter.model.ChannelEntry;
import it.zenririx.ytcounter.model.Platform;

import java.util.Collection;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

/**
 * Access point to the plugin's channel data and registrations.
 * Delegates all operations to the plugin's internal services.
 */
public final class YTCounterAPI {

    private final YTCounterPlugin plugin;

    public YTCounterAPI(YTCounterPlugin plugin) {
        this.plugin = plugin;
    }

    public Optional<ChannelData> getChannelData(Platform platform, String handle) {
        return plugin.getCache().get(platform.getId() + ":" + handle.toLowerCase());
    }

    public long getCount(Platform platform, String handle) {
        // Returns -1 when nothing is cached, and ChannelData also uses a negative count for
        // unavailable data, so any negative result means no usable count.
        return getChannelData(platform, handle)
                .map(ChannelData::getCount)
                .orElse(-1L);
    }

    public Collection<ChannelData> getAllCachedData() {
        return plugin.getCache().getAll();
    }

    public Collection<ChannelEntry> getAllChannels() {
        return plugin.getChannelRegistry().getAll();
    }

    public boolean isRegistered(Platform platform, String handle) {
        return plugin.getChannelRegistry().contains(platform, handle);
    }

    public CompletableFuture<ChannelEntry> registerChannel(Platform platform, String url) {
        Optional<PlatformAPIProvider> provider = plugin.getProviderRegistry().get(platform);
        if (provider.isEmpty()) {
            return CompletableFuture.failedFuture(
                    new IllegalArgumentException("No provider for platform: " + platform));
        }

        // Registry, config and refresh steps run only after the provider resolves the URL; if
        // resolution fails, the returned future completes exceptionally and none of them run.
        return provider.get().resolveChannel(url).thenApply(entry -> {
            plugin.getChannelRegistry().register(entry);
            plugin.getConfigManager().saveChannel(entry);
            // Trigger an immediate refresh
            plugin.getScheduler().refreshNow();
            return entry;
        });
    }

    public boolean unregisterChannel(Platform platform, String handle) {
        boolean removed = plugin.getChannelRegistry().remove(platform, handle);
        // Config and cache are touched only when the registry held the channel, so an unknown
        // handle changes nothing and returns false.
        if (removed) {
            plugin.getConfigManager().removeChannel(platform, handle);
            plugin.getCache().invalidate(platform.getId() + ":" + handle.toLowerCase());
        }
        return removed;
    }

    public void forceRefresh() {
        plugin.getScheduler().refreshNow();
    }

    public String getVersion() {
        return plugin.getDescription().getVersion();
    }
}
