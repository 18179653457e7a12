/*
 * Holds one registered channel as platform, handle, URL and optional platform-side channel id, all
 * fixed at construction; ConfigManager builds these from config.yml and writes them back, keeping
 * a missing channel id as null.
 */
package it.zenririx.ytcounter.model;

/**
 * Represents a registered channel entry in the plugin configuration.
 * Immutable after construction.
 */
public final class ChannelEntry {

    private final Platform platform;
    private final String handle;
    private final String url;
    private final String channelId;

    public ChannelEntry(Platform platform, String handle, String url, String channelId) {
        this.platform = platform;
        this.handle = handle;
        this.url = url;
        this.channelId = channelId;
    }

    public ChannelEntry(Platform platform, String handle, String url) {
        // Leaves the channel id null, which saveChannel treats as absent and does not write.
        this(platform, handle, url, null);
    }

    public Platform getPlatform() {
        return platform;
    }

    public String getHandle() {
        return handle;
    }

    public String getUrl() {
        return url;
    }

    public String getChannelId() {
        return channelId;
    }

    /** Returns the cache key for this entry: platform + ":" + handle */
    public String getCacheKey() {
        // The handle keeps its case here, so TWITCH with "Foo" yields "twitch:Foo".
        return platform.getId() + ":" + handle;
    }

    @Override
    public String toString() {
        return "ChannelEntry{platform=" + platform + ", handle='" + handle + "', url='" + url + "'}";
    }
}
