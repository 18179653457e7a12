/*
 * Turns a YouTube channel URL or handle into a ChannelEntry and later reads its subscriber count,
 * both through the YouTube Data API over one shared HttpClient. resolveChannel tries its lookups
 * in order: a handle shaped like a channel ID is used as is, otherwise a channels forHandle query
 * runs, and if that finds nothing a one-result channel search runs. It then fetches the channel
 * snippet to pick up the title and customUrl. fetchCount queries statistics and snippet by the
 * stored channel ID, or by the handle when there is none. Both run on the common async pool, and
 * any failure completes the future exceptionally.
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
 * Resolves a YouTube channel URL/handle to its channel ID and fetches subscriber count.
 */
public final class YouTubeAPIProvider implements PlatformAPIProvider {

    private final YTCounterPlugin plugin;
    private final HttpClient http;

    public YouTubeAPIProvider(YTCounterPlugin plugin) {
        this.plugin = plugin;
        // One client is built per provider and reused by every request. The 10 s limit bounds
        // connecting only; httpGet adds a 15 s limit per request. NORMAL follows redirects except
        // from HTTPS to HTTP.
        this.http = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(10))
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build();
    }

    @Override
    public Platform getPlatform() {
        return Platform.YOUTUBE;
    }

    @Override
    public boolean isConfigured() {
        // Checks only that a non-blank key is set. resolveChannel and fetchCount read the key
        // again on each call and do not consult this check.
        String key = plugin.getConfigManager().getYoutubeApiKey();
        return key != null && !key.isBlank();
    }

    @Override
    public CompletableFuture<ChannelEntry> resolveChannel(String url) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                String apiKey   = plugin.getConfigManager().getYoutubeApiKey();
                // A null or blank handle ends here with IllegalArgumentException, which the catch
                // below wraps.
                String handle   = FormatUtil.extractHandle(url);

                if (handle == null || handle.isBlank()) {
                    throw new IllegalArgumentException("Cannot extract handle from URL: " + url);
                }

                String channelId  = null;
                // Starts as the extracted handle. Either lookup may overwrite it with a customUrl
                // that has its leading '@' stripped.
                String resolvedHandle = handle;

                // Case 1: handle starts with UC... (already a channel ID)
                if (handle.matches("UC[\\w-]{22}")) {
                    // Only the channel ID form, "UC" and 22 more letters, digits, '_' or '-', is
                    // taken as an ID without a lookup. A handle such as "UCDavisBakers" still goes
                    // through the handle lookup.
                    channelId      = handle;
                    resolvedHandle = handle;
                } else {
                    // Case 2: look up by handle via Channels API
                    String lookupUrl = apiBase() + "/channels?part=id,snippet&forHandle="
                            + encodeUrl(handle) + "&key=" + apiKey;
                    // Every occurrence of the key text is replaced, so the logged URL never shows
                    // the key.
                    plugin.getPluginLogger().request("GET " + lookupUrl.replace(apiKey, "***"));
                    String json = httpGet(lookupUrl);
                    JsonObject root = JsonParser.parseString(json).getAsJsonObject();

                    // A missing or empty items array means no channel has that handle, and the
                    // search fallback runs.
                    if (root.has("items") && root.getAsJsonArray("items").size() > 0) {
                        JsonObject item = root.getAsJsonArray("items").get(0).getAsJsonObject();
                        channelId = item.get("id").getAsString();
                        // A customUrl such as "@SomeName" is stored as "SomeName".
                        resolvedHandle = item.getAsJsonObject("snippet")
                                .get("customUrl").getAsString()
                                .replaceAll("^@", "");
                    } else {
                        // Case 3: fallback to Search API
                        String searchUrl = apiBase() + "/search?part=id&type=channel&q="
                                + encodeUrl(handle) + "&maxResults=1&key=" + apiKey;
                        // maxResults=1 means only the top match is used. In search results, id is
                        // an object whose channelId field holds the ID, unlike the channels
                        // response, where id is a plain string.
                        plugin.getPluginLogger().request("GET " + searchUrl.replace(apiKey, "***"));
                        String searchJson = httpGet(searchUrl);
                        JsonObject searchRoot = JsonParser.parseString(searchJson).getAsJsonObject();

                        if (searchRoot.has("items") && !searchRoot.getAsJsonArray("items").isEmpty()) {
                            JsonObject searchItem = searchRoot.getAsJsonArray("items").get(0).getAsJsonObject();
                            channelId = searchItem.getAsJsonObject("id").get("channelId").getAsString();
                            resolvedHandle = handle; // keep original handle
                        } else {
                            // This IOException is wrapped by the catch below, like every other
                            // failure in this method.
                            throw new IOException("No YouTube channel found for handle: " + handle);
                        }
                    }
                }

                // Fetch display name from channel snippet
                String channelUrl  = apiBase() + "/channels?part=snippet&id=" + channelId + "&key=" + apiKey;
                // This snippet lookup runs on every path, including the channel-ID case, and is
                // not logged. If it returns no items, the display name stays resolvedHandle and
                // resolution still succeeds.
                String channelJson = httpGet(channelUrl);
                JsonObject channelRoot = JsonParser.parseString(channelJson).getAsJsonObject();
                // displayName is used only in the log line below; the returned ChannelEntry does
                // not carry it.
                String displayName = resolvedHandle;
                if (channelRoot.has("items") && !channelRoot.getAsJsonArray("items").isEmpty()) {
                    displayName = channelRoot.getAsJsonArray("items").get(0).getAsJsonObject()
                            .getAsJsonObject("snippet").get("title").getAsString();
                    
                    // Prefer the customUrl from the channel data when present
                    JsonObject snippet = channelRoot.getAsJsonArray("items").get(0).getAsJsonObject()
                            .getAsJsonObject("snippet");
                    // A customUrl from this call overrides any earlier value. For a direct channel
                    // ID this is the only source of a readable handle.
                    if (snippet.has("customUrl")) {
                        resolvedHandle = snippet.get("customUrl").getAsString().replaceAll("^@", "");
                    }
                }

                String finalHandle = FormatUtil.sanitiseHandle(resolvedHandle.isBlank() ? handle : resolvedHandle);
                String finalUrl    = "https://www.youtube.com/@" + resolvedHandle;

                plugin.getPluginLogger().info("YouTube resolved: " + handle + " → " + channelId + " (" + displayName + ")");
                return new ChannelEntry(Platform.YOUTUBE, finalHandle, finalUrl, channelId);

            } catch (Exception e) {
                // Parse errors, HTTP errors and interruptions alike end up as this
                // RuntimeException, which supplyAsync delivers wrapped in a CompletionException.
                throw new RuntimeException("Failed to resolve YouTube channel: " + url, e);
            }
        });
    }

    @Override
    public CompletableFuture<ChannelData> fetchCount(ChannelEntry entry) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                String apiKey    = plugin.getConfigManager().getYoutubeApiKey();
                // When no channel ID was stored, the handle is sent as the id parameter instead.
                String idParam   = entry.getChannelId() != null ? entry.getChannelId() : entry.getHandle();

                String url = apiBase() + "/channels?part=statistics,snippet&id="
                        + idParam + "&key=" + apiKey;

                plugin.getPluginLogger().request("YouTube fetchCount: " + entry.getHandle());
                String json = httpGet(url);
                JsonObject root = JsonParser.parseString(json).getAsJsonObject();

                // No items means the ID matched no channel, which is treated as a failure rather
                // than a zero count.
                if (!root.has("items") || root.getAsJsonArray("items").isEmpty()) {
                    throw new IOException("No data returned for channel: " + entry.getHandle());
                }

                JsonObject item  = root.getAsJsonArray("items").get(0).getAsJsonObject();
                JsonObject stats = item.getAsJsonObject("statistics");
                JsonObject snippet = item.getAsJsonObject("snippet");

                // A missing hiddenSubscriberCount flag counts as visible.
                boolean hidden = stats.has("hiddenSubscriberCount") &&
                        stats.get("hiddenSubscriberCount").getAsBoolean();
                // A hidden count is reported as -1, e.g. {"hiddenSubscriberCount":true} gives -1,
                // while a visible "1234" gives 1234.
                long count = hidden ? -1L : stats.get("subscriberCount").getAsLong();
                String displayName = snippet.get("title").getAsString();

                plugin.getPluginLogger().debug("YouTube " + entry.getHandle() + ": " + count + " subscribers");
                // The -1 sentinel is passed through unchanged for callers to handle.
                return new ChannelData(Platform.YOUTUBE, entry.getHandle(), displayName, entry.getUrl(), count);

            } catch (Exception e) {
                throw new RuntimeException("Failed to fetch YouTube count for: " + entry.getHandle(), e);
            }
        });
    }

    /**
     * Base for YouTube Data API v3 calls, from youtube.api-url. Every request built from it carries
     * the API key as a query parameter, so URLs are masked before logging.
     */
    private String apiBase() {
        return plugin.getConfigManager().getYoutubeApiUrl();
    }

    // ── HTTP GET helper ─────────────────────────────────────────────────────

    private String httpGet(String url) throws IOException, InterruptedException {
        HttpRequest req = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .header("Accept", "application/json")
                .timeout(Duration.ofSeconds(15))
                .GET()
                .build();

        // send blocks the async pool thread until the response arrives or the timeout expires. An
        // InterruptedException propagates to the caller's catch.
        HttpResponse<String> resp = http.send(req, HttpResponse.BodyHandlers.ofString());

        // Any non-2xx status becomes an IOException carrying the API's error body.
        if (resp.statusCode() < 200 || resp.statusCode() >= 300) {
            throw new IOException("HTTP " + resp.statusCode() + " from YouTube API: " + resp.body());
        }

        return resp.body();
    }

    private String encodeUrl(String value) {
        // Encodes the handle for a query string, so a space becomes '+'.
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
