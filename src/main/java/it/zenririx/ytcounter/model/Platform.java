package it.zenririx.ytcounter.model;

/**
 * Enumeration of all supported platforms.
 * Returned in yml config-compatible lowercase form.
 */
public enum Platform {

    /**
     * The id is both the config section key and the cache key prefix. Changing it detaches
     * existing config entries and cached data.
     */
    YOUTUBE("youtube", "subscribers", "https://youtube.com/"),
    TIKTOK("tiktok", "followers", "https://tiktok.com/@"),
    TWITCH("twitch", "followers", "https://twitch.tv/");

    private final String id;
    private final String placeholderPrefix;
    private final String baseUrl;

    Platform(String id, String placeholderPrefix, String baseUrl) {
        this.id = id;
        this.placeholderPrefix = placeholderPrefix;
        this.baseUrl = baseUrl;
    }

    /** @return the yml config identifier (e.g. "youtube") */
    public String getId() {
        return id;
    }

    /** @return the placeholder sub-key (e.g. "subscribers") */
    public String getPlaceholderPrefix() {
        return placeholderPrefix;
    }

    /** @return the canonical base URL used when building URLs from handles */
    public String getBaseUrl() {
        return baseUrl;
    }

    /**
     * Parses a platform from its config id string, case-insensitive.
     *
     * @param id the config id (e.g. "youtube")
     * @return the matching Platform, or null if not found
     */
    public static Platform fromId(String id) {
        // Null or unknown ids return null instead of throwing; callers must check the result.
        if (id == null) return null;
        for (Platform p : values()) {
            if (p.id.equalsIgnoreCase(id)) {
                return p;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        // Concatenation and logging show the lowercase id, e.g. "youtube", not the constant name.
        return id;
    }
}
