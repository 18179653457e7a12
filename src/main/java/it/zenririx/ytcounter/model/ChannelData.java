package it.zenririx.ytcounter.model;

import java.time.Instant;

/**
 * Represents the cached data of a single channel.
 * Immutable once created — updated via cache replacement.
 */
public final class ChannelData {

    private final Platform platform;
    private final String handle;
    private final String displayName;
    private final String url;
    private final long count;
    private final Instant fetchedAt;

    public ChannelData(Platform platform, String handle, String displayName, String url, long count) {
        this.platform = platform;
        this.handle = handle;
        this.displayName = displayName;
        this.url = url;
        this.count = count;
        // The fetch time is taken at construction, so instances should be built once the fetch
        // result arrives.
        this.fetchedAt = Instant.now();
    }

    public Platform getPlatform() {
        return platform;
    }

    public String getHandle() {
        return handle;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getUrl() {
        return url;
    }

    /** @return subscriber or follower count, or a negative value if not available */
    public long getCount() {
        return count;
    }

    /** @return the instant this data was fetched */
    public Instant getFetchedAt() {
        return fetchedAt;
    }

    /**
     * Returns true if this data is still fresh within the given TTL.
     *
     * @param ttlSeconds max age in seconds
     * @return true if data has not expired
     */
    public boolean isFresh(long ttlSeconds) {
        // Data is fresh strictly before fetchedAt + TTL. Fetched at 12:00:00 with TTL 60, it
        // expires at 12:01:00; a TTL of 0 or less is never fresh.
        return Instant.now().isBefore(fetchedAt.plusSeconds(ttlSeconds));
    }

    @Override
    public String toString() {
        return "ChannelData{platform=" + platform + ", handle='" + handle + "', displayName='"
                + displayName + "', count=" + count + ", fetchedAt=" + fetchedAt + "}";
    }
}
