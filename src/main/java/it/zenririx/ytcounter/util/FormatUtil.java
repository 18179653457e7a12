package it.zenririx.ytcounter.util;

import it.zenririx.ytcounter.YTCounterPlugin;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * Small formatting helpers shared across the plugin.
 *
 * <p>Centralising number formatting here keeps thousand-separator behaviour
 * consistent wherever counts are shown.
 */
public final class FormatUtil {

    private FormatUtil() {}

    /**
     * Format a count using the locale configured at {@code format.locale}.
     * Falls back to {@link Locale#ITALY} on any parse error.
     *
     * @param count  the count to format
     * @param plugin the plugin, used to read the configured locale
     */
    public static String formatCount(long count, YTCounterPlugin plugin) {
        boolean useLocale = plugin.getConfig().getBoolean("format.use-locale-format", true);
        // With the option off, output is plain digits, e.g. "1234567".
        if (!useLocale) {
            return String.valueOf(count);
        }

        String localeStr = plugin.getConfig().getString("format.locale", "it_IT");
        Locale locale;
        try {
            // Both "en_US" and "en-US" give language "en" and region "US", and parts after the
            // second are ignored. An invalid language or region makes the builder throw, which
            // falls back to Italy.
            String[] parts = localeStr.split("[_-]");
            locale = parts.length >= 2
                    ? new Locale.Builder().setLanguage(parts[0]).setRegion(parts[1]).build()
                    : Locale.forLanguageTag(localeStr);
        } catch (Exception e) {
            locale = Locale.ITALY;
        }
        // For example, 1234567 formats as "1.234.567" for it_IT and "1,234,567" for en_US.
        return NumberFormat.getNumberInstance(locale).format(count);
    }

    /**
     * Extract a clean identifier/handle from the last path segment of a URL.
     * Strips a leading {@code @} from that segment for consistent storage.
     *
     * @param url the URL the user provided
     * @return the cleaned handle/identifier, or {@code null} if it could not
     *         be parsed
     */
    public static String extractHandle(String url) {
        if (url == null || url.isBlank()) return null;

        // Strip a query or fragment, then a trailing slash
        String clean = url.trim().replaceAll("[?#].*$", "").replaceAll("/$", "");

        // Pull the last path segment
        int lastSlash = clean.lastIndexOf('/');
        // Input without a slash is returned as is, so "@name" keeps its "@".
        if (lastSlash < 0) {
            // No path — the entire string is the handle
            return clean;
        }

        String segment = clean.substring(lastSlash + 1);

        // YouTube-style "@handle" segments
        if (segment.startsWith("@")) segment = segment.substring(1);

        if (segment.isEmpty()) return null;

        return segment;
    }

    /**
     * Returns a normalised lower-case identifier suitable as a map key,
     * keeping only letters, digits, {@code _}, {@code -} and {@code .}.
     */
    public static String sanitiseHandle(String handle) {
        if (handle == null) return null;
        // Locale.ROOT keeps case mapping independent of the server locale. Non-ASCII letters are
        // dropped, e.g. "My Handle!" becomes "myhandle", and the result can be empty.
        return handle.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_\\-.]", "");
    }

    /**
     * Returns the trimmed URL, prefixed with {@code https://} when it has no
     * {@code http://} or {@code https://} scheme.
     */
    public static String normaliseUrl(String url) {
        if (url == null) return null;
        url = url.trim();
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = "https://" + url;
        }
        return url;
    }
}
