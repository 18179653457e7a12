/*
 * Keeps tracked channel entries in a concurrent map whose key joins the platform id and the
 * lower-cased handle, so every method matches handles case-insensitively within one platform.
 */
package it.zenririx.ytcounter.scheduler;

import it.zenririx.ytcounter.model.ChannelEntry;
import it.zenririx.ytcounter.model.Platform;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Thread-safe registry of all currently tracked channels.
 *
 * <p>Backed by a {@link ConcurrentHashMap} keyed on {@code platformId:handle}
 * (handles are stored lower-cased).
 */
public final class ChannelRegistry {

    private final Map<String, ChannelEntry> entries = new ConcurrentHashMap<>();

    public void register(ChannelEntry entry) {
        // An entry with the same platform and handle replaces the earlier one.
        entries.put(key(entry.getPlatform(), entry.getHandle()), entry);
    }

    public boolean remove(Platform platform, String handle) {
        return entries.remove(key(platform, handle)) != null;
    }

    public Optional<ChannelEntry> get(Platform platform, String handle) {
        return Optional.ofNullable(entries.get(key(platform, handle)));
    }

    public boolean contains(Platform platform, String handle) {
        return entries.containsKey(key(platform, handle));
    }

    /** Unmodifiable view of all entries. */
    public Collection<ChannelEntry> getAll() {
        // The view reflects later registrations and removals, since it wraps the map's live
        // values.
        return Collections.unmodifiableCollection(entries.values());
    }

    public int size() {
        return entries.size();
    }

    public void clear() {
        entries.clear();
    }

    private String key(Platform platform, String handle) {
        // For example, handle "MyChan" gives the platform id followed by ":mychan"; a null handle
        // throws NullPointerException.
        return platform.getId() + ":" + handle.toLowerCase();
    }
}
