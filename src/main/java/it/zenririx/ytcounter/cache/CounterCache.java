/*
 * Holds the latest ChannelData per key in a ConcurrentHashMap. Keys are lower-cased on every read,
 * write and removal, so lookups ignore case. Reads honour the cache.enabled setting (default
 * true): when it is false, get and getFresh return empty, while put still stores.
 */
package it.zenririx.ytcounter.cache;

import it.zenririx.ytcounter.YTCounterPlugin;
import it.zenririx.ytcounter.model.ChannelData;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Thread-safe in-memory cache for channel follower/subscriber data.
 * Keys are expected as "platform:handle" and are normalised to lower case.
 */
public final class CounterCache {

    private final Map<String, ChannelData> store = new ConcurrentHashMap<>();
    private final YTCounterPlugin plugin;

    public CounterCache(YTCounterPlugin plugin) {
        this.plugin = plugin;
    }

    public Optional<ChannelData> get(String key) {
        if (!plugin.getConfig().getBoolean("cache.enabled", true)) return Optional.empty();
        return Optional.ofNullable(store.get(normalise(key)));
    }

    /**
     * Returns data only if it is still within the cache TTL.
     */
    public Optional<ChannelData> getFresh(String key, long ttlSeconds) {
        // Freshness is decided by ChannelData.isFresh. Stale entries are filtered out of the
        // result but stay in the map.
        return get(key).filter(d -> d.isFresh(ttlSeconds));
    }

    public void put(String key, ChannelData data) {
        store.put(normalise(key), data);
    }

    public void invalidate(String key) {
        store.remove(normalise(key));
    }

    public void invalidatePlatform(String platform) {
        // Stored keys are already lower case, so the prefix is lower-cased too. "youtube" removes
        // "youtube:abc" but not "youtubex:abc".
        store.keySet().removeIf(k -> k.startsWith(platform.toLowerCase() + ":"));
    }

    public void clear() {
        store.clear();
    }

    public Collection<ChannelData> getAll() {
        // Returns a read-only live view, so later puts and removals show through it.
        return Collections.unmodifiableCollection(store.values());
    }

    public int size() {
        return store.size();
    }

    private String normalise(String key) {
        // A null key maps to the empty-string key rather than failing.
        return key == null ? "" : key.toLowerCase();
    }
}
