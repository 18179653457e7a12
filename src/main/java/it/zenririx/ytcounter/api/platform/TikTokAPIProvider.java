/*
 * Turns TikTok profile input into a channel entry and fetches follower counts over HTTP.
 * resolveChannel extracts a handle, asks the oEmbed endpoint under the configured web URL for the
 * canonical author URL, and builds an entry from the cleaned handle. fetchCount tries the Research
 * API first when an access token is configured, and any failure there falls through to the
 * unauthenticated user-detail endpoint. Both operations run blocking requests through one shared
 * HttpClient inside CompletableFuture.supplyAsync. Errors are wrapped in RuntimeException, so the
 * returned future completes exceptionally.
 */
package it.zenririx.ytcounter.api.platform;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import it.zenririx.ytcounter.YTCounterPlugin;
import it.zenririx.ytcounter.model.ChannelData;
import it.zenririx.ytcounter.model.ChannelEntry;
import it.zenririx.ytcounter.model.Platform;
import it.zenririx.ytcounter.util.FormatUtil;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;

/**
 * TikTok platform provider.
 *
 * Two strategies for fetching follower count:
 *
 * <ol>
 *   <li><b>TikTok Research API</b> — requires an access token set in config.yml.
 *       Called with {@code POST /v2/research/user/info/}.</li>
 *
 *   <li><b>Public endpoint</b> (no auth) — GET
 *       {@code https://www.tiktok.com/api/user/detail/?uniqueId=<handle>}.
 *       Used when no API key is configured or the Research API call fails.</li>
 * </ol>
 *
 * Handle format: TikTok handles can be entered with or without the @ prefix.
 * The URL format is {@code https://www.tiktok.com/@<handle>}.
 */
public final class TikTokAPIProvider implements PlatformAPIProvider {

    /**
     * Paths under tiktok.web-url. oEmbed is used only to resolve a profile. STATS_PATH is the
     * unauthenticated count endpoint.
     */
    private static final String OEMBED_PATH = "/oembed?url=";
    /**
     * The handle is appended after this prefix URL-encoded, followed by fixed extra query
     * parameters that are sent unchanged.
     */
    private static final String STATS_PATH = "/api/user/detail/?uniqueId=";

    private final YTCounterPlugin plugin;
    /**
     * A single client per provider is reused for every request. It has a 10-second connect timeout
     * and follows redirects except from HTTPS to HTTP.
     */
    private final HttpClient http;

    public TikTokAPIProvider(YTCounterPlugin plugin) {
        this.plugin = plugin;
        this.http = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(10))
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build();
    }

    @Override
    public Platform getPlatform() {
        return Platform.TIKTOK;
    }

    /**
     * Because this returns true, setupProviders always logs TikTok as configured, whether or not
     * an access token is set.
     */
    @Override
    public boolean isConfigured() {
        // The public endpoint needs no key, so the provider always counts as configured.
        return true;
    }

    // ------------------------------------------------------------------
    // Resolve channel
    // ------------------------------------------------------------------

    @Override
    public CompletableFuture<ChannelEntry> resolveChannel(String url) {
        // supplyAsync with no executor runs on the common ForkJoinPool. The blocking http.send
        // calls therefore occupy a pool thread until they finish.
        return CompletableFuture.supplyAsync(() -> {
            try {
                // Extract the bare handle from the input
                String handle = FormatUtil.extractHandle(url);
                // The IllegalArgumentException is caught below and rethrown wrapped, so bad input
                // surfaces as a failed future rather than a thrown call.
                if (handle == null || handle.isBlank()) {
                    throw new IllegalArgumentException("Cannot extract handle from URL: " + url);
                }

                // Build canonical URL
                String normalizedUrl = "https://www.tiktok.com/@" + handle;

                // Validate via oEmbed
                String oembedUrl = plugin.getConfigManager().getTikTokWebUrl() + OEMBED_PATH + encodeUrl(normalizedUrl);
                plugin.getPluginLogger().request("TikTok oEmbed resolve: " + handle);

                // httpGet throws on any non-2xx status, so a profile that the oEmbed endpoint
                // rejects fails resolution here.
                String json = httpGet(oembedUrl);
                JsonObject root = JsonParser.parseString(json).getAsJsonObject();

                // When the response lacks author_name or author_url, the values fall back to the
                // input handle and the normalised URL. authorName is used only in the log line.
                String authorName = root.has("author_name")
                        ? root.get("author_name").getAsString() : handle;
                String canonicalUrl = root.has("author_url")
                        ? root.get("author_url").getAsString() : normalizedUrl;

                // Extract final handle from canonical URL
                String finalHandle = FormatUtil.sanitiseHandle(FormatUtil.extractHandle(canonicalUrl));
                // If the canonical URL yields no usable handle after sanitising, the sanitised
                // input handle is used instead.
                if (finalHandle == null || finalHandle.isBlank()) {
                    finalHandle = FormatUtil.sanitiseHandle(handle);
                }

                plugin.getPluginLogger().info("TikTok resolved: " + handle + " → @" + finalHandle + " (" + authorName + ")");
                // The stored URL is rebuilt from finalHandle, not copied from author_url. That
                // keeps it consistent with the stored handle.
                return new ChannelEntry(Platform.TIKTOK, finalHandle,
                        "https://www.tiktok.com/@" + finalHandle);

            } catch (Exception e) {
                // Any failure is wrapped here, including HTTP errors, JSON parse errors, and a
                // missing handle.
                throw new RuntimeException("Failed to resolve TikTok profile: " + url, e);
            }
        });
    }

    // ------------------------------------------------------------------
    // Fetch count
    // ------------------------------------------------------------------

    @Override
    public CompletableFuture<ChannelData> fetchCount(ChannelEntry entry) {
        return CompletableFuture.supplyAsync(() -> {
            // The token is read from config on every fetch, so a changed config value applies on
            // the next fetch.
            String apiKey = plugin.getConfigManager().getTikTokApiKey();

            // Prefer official Research API if key is configured
            if (apiKey != null && !apiKey.isBlank()) {
                try {
                    // Any exception from the official path is caught, including a missing data or
                    // follower_count member that causes a NullPointerException. The method then
                    // goes on to the public endpoint.
                    return fetchViaOfficialApi(entry, apiKey);
                } catch (Exception e) {
                    plugin.getPluginLogger().warn("TikTok official API failed for "
                            + entry.getHandle() + ", falling back to public endpoint: " + e.getMessage());
                }
            }

            // Public fallback
            try {
                // The public endpoint is the last attempt. A failure here fails the future with
                // the handle in the message.
                return fetchViaPublicEndpoint(entry);
            } catch (Exception e) {
                throw new RuntimeException("Failed to fetch TikTok count for: " + entry.getHandle(), e);
            }
        });
    }

    // ------------------------------------------------------------------
    // Internal — official API
    // ------------------------------------------------------------------

    private ChannelData fetchViaOfficialApi(ChannelEntry entry, String apiKey)
            throws IOException, InterruptedException {
        // TikTok Research API v2
        String url = plugin.getConfigManager().getTikTokApiUrl() + "/v2/research/user/info/?fields=follower_count,display_name";
        // The request body is a JSON object with a single username field holding the stored
        // handle.
        JsonObject payload = new JsonObject();
        payload.addProperty("username", entry.getHandle());
        String body = payload.toString();

        HttpRequest req = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .header("Authorization", "Bearer " + apiKey)
                .header("Content-Type", "application/json")
                .timeout(Duration.ofSeconds(15))
                .POST(HttpRequest.BodyPublishers.ofString(body))
                .build();

        plugin.getPluginLogger().request("TikTok Research API fetchCount: " + entry.getHandle());
        HttpResponse<String> resp = http.send(req, HttpResponse.BodyHandlers.ofString());

        // Only 2xx statuses are accepted. Any other status raises an IOException carrying the
        // response body, which the caller turns into a fallback.
        if (resp.statusCode() < 200 || resp.statusCode() >= 300) {
            throw new IOException("HTTP " + resp.statusCode() + " from TikTok API: " + resp.body());
        }

        JsonObject root = JsonParser.parseString(resp.body()).getAsJsonObject();
        // getAsJsonObject returns null when data is absent, so the next line then throws and the
        // fallback path runs.
        JsonObject data = root.getAsJsonObject("data");

        long count = data.get("follower_count").getAsLong();
        String displayName = data.has("display_name") ? data.get("display_name").getAsString() : entry.getHandle();

        plugin.getPluginLogger().debug("TikTok (API) " + entry.getHandle() + ": " + count);
        // Only the display name and count come from the response. Handle and URL are kept from the
        // stored entry.
        return new ChannelData(Platform.TIKTOK, entry.getHandle(),
                displayName, entry.getUrl(), count);
    }

    // ------------------------------------------------------------------
    // Internal — public endpoint fallback
    // ------------------------------------------------------------------

    private ChannelData fetchViaPublicEndpoint(ChannelEntry entry)
            throws IOException, InterruptedException {
        // The handle is URL-encoded before it is appended. A handle containing "&" therefore
        // cannot inject extra query parameters.
        String url = plugin.getConfigManager().getTikTokWebUrl() + STATS_PATH + encodeUrl(entry.getHandle()) + "&aid=1988&app_language=en";

        plugin.getPluginLogger().request("TikTok public fetchCount: " + entry.getHandle());

        // The Referer points at the profile page of the same handle. The User-Agent and Accept
        // headers match those sent by httpGet.
        HttpRequest req = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .header("User-Agent", "Mozilla/5.0 (compatible; YTCounter/1.0)")
                .header("Accept", "application/json")
                .header("Referer", "https://www.tiktok.com/@" + entry.getHandle())
                .timeout(Duration.ofSeconds(15))
                .GET()
                .build();

        HttpResponse<String> resp = http.send(req, HttpResponse.BodyHandlers.ofString());

        if (resp.statusCode() < 200 || resp.statusCode() >= 300) {
            throw new IOException("HTTP " + resp.statusCode() + " from TikTok public endpoint");
        }

        JsonObject root = JsonParser.parseString(resp.body()).getAsJsonObject();

        // A body without userInfo raises an error that quotes at most its first 200 characters.
        // Math.min keeps substring in range for short bodies: a 50-character body is quoted whole.
        if (!root.has("userInfo")) {
            throw new IOException("Unexpected TikTok response structure: " + resp.body().substring(0, Math.min(200, resp.body().length())));
        }

        JsonObject userInfo = root.getAsJsonObject("userInfo");
        // Missing stats or user objects yield null here and a NullPointerException below, which
        // fetchCount wraps into its RuntimeException.
        JsonObject stats = userInfo.getAsJsonObject("stats");
        JsonObject user = userInfo.getAsJsonObject("user");

        long count = stats.get("followerCount").getAsLong();
        String displayName = user.has("nickname") ? user.get("nickname").getAsString() : entry.getHandle();

        plugin.getPluginLogger().debug("TikTok (public) " + entry.getHandle() + ": " + count);
        return new ChannelData(Platform.TIKTOK, entry.getHandle(),
                displayName, entry.getUrl(), count);
    }

    // ------------------------------------------------------------------
    // Helpers
    // ------------------------------------------------------------------

    private String httpGet(String url) throws IOException, InterruptedException {
        // Used only for the oEmbed lookup. The request sends no authorisation, and the error
        // message includes the full response body.
        HttpRequest req = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .header("User-Agent", "Mozilla/5.0 (compatible; YTCounter/1.0)")
                .header("Accept", "application/json")
                .timeout(Duration.ofSeconds(15))
                .GET()
                .build();

        HttpResponse<String> resp = http.send(req, HttpResponse.BodyHandlers.ofString());
        if (resp.statusCode() < 200 || resp.statusCode() >= 300) {
            throw new IOException("HTTP " + resp.statusCode() + " from TikTok: " + resp.body());
        }
        return resp.body();
    }

    private String encodeUrl(String value) {
        // Form-style encoding turns spaces into "+", "@" into "%40" and "/" into "%2F". A whole
        // profile address can therefore travel as one query value.
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
