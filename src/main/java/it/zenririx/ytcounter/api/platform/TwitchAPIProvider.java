/*
 * Resolves Twitch channels and fetches follower counts through the Helix API, authenticating with
 * an app access token. getAccessToken runs the OAuth2 client-credentials exchange and keeps the
 * token in an AtomicReference until shortly before it expires. Every Helix call goes through
 * httpGet with that token and the client ID. resolveChannel makes one users lookup. fetchCount
 * makes a users lookup to get the broadcaster ID and then a followers call, both inside
 * supplyAsync, with failures wrapped into RuntimeException.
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
import java.time.Instant;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Twitch Helix API provider.
 *
 * Uses the OAuth2 Client Credentials flow to obtain an App Access Token.
 * Token is cached and refreshed shortly before expiry.
 *
 * Requires the Client ID + Client Secret in config.yml.
 */
public final class TwitchAPIProvider implements PlatformAPIProvider {

    private final YTCounterPlugin plugin;
    /**
     * One client is shared by the token exchange and all Helix calls, with a 10-second connect
     * timeout.
     */
    private final HttpClient http;

    // Cached access token + expiry
    private final AtomicReference<TokenCache> tokenCache = new AtomicReference<>();

    /**
     * The token cache starts empty, so the first resolve or fetch on a new instance triggers a
     * token request.
     */
    public TwitchAPIProvider(YTCounterPlugin plugin) {
        this.plugin = plugin;
        this.http = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(10))
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build();
    }

    @Override
    public Platform getPlatform() {
        return Platform.TWITCH;
    }

    @Override
    public boolean isConfigured() {
        String id = plugin.getConfigManager().getTwitchClientId();
        String secret = plugin.getConfigManager().getTwitchClientSecret();
        // Only presence is checked here. Whether the credentials are valid shows up only when the
        // token request fails with a non-2xx status.
        return id != null && !id.isBlank() && secret != null && !secret.isBlank();
    }

    // ------------------------------------------------------------------
    // Resolve channel
    // ------------------------------------------------------------------

    @Override
    public CompletableFuture<ChannelEntry> resolveChannel(String rawInput) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                String handle = FormatUtil.extractHandle(rawInput);
                if (handle == null || handle.isBlank()) {
                    throw new IllegalArgumentException("Cannot extract handle from URL: " + rawInput);
                }
                // The token is fetched before the lookup, so a failed token exchange fails
                // resolution through the catch below.
                String token = getAccessToken();
                String clientId = plugin.getConfigManager().getTwitchClientId();

                // Look up the user by login
                String usersUrl = plugin.getConfigManager().getTwitchApiUrl() + "/users?login=" + encodeUrl(handle.toLowerCase());
                plugin.getPluginLogger().request("Twitch resolveChannel: " + handle);
                String json = httpGet(usersUrl, token, clientId);
                JsonObject root = JsonParser.parseString(json).getAsJsonObject();

                // Helix returns an empty data array for an unknown login, and that case is
                // reported as "not found" rather than as a parse failure.
                if (!root.has("data") || root.getAsJsonArray("data").isEmpty()) {
                    throw new IOException("No Twitch channel found for: " + handle);
                }

                JsonObject user = root.getAsJsonArray("data").get(0).getAsJsonObject();
                String login = user.get("login").getAsString();
                // The stored handle comes from the login Twitch returns, not from what the user
                // typed. The URL on the next line uses the raw login.
                String finalHandle = FormatUtil.sanitiseHandle(login);
                String finalUrl = "https://www.twitch.tv/" + login;

                plugin.getPluginLogger().info("Twitch resolved: " + handle + " → " + finalHandle);
                return new ChannelEntry(Platform.TWITCH, finalHandle, finalUrl);

            } catch (Exception e) {
                throw new RuntimeException("Failed to resolve Twitch channel: " + rawInput, e);
            }
        });
    }

    // ------------------------------------------------------------------
    // Fetch count
    // ------------------------------------------------------------------

    @Override
    public CompletableFuture<ChannelData> fetchCount(ChannelEntry entry) {
        // Each fetch makes two sequential Helix calls, plus a token request when the cached token
        // is missing or expired.
        return CompletableFuture.supplyAsync(() -> {
            try {
                String token = getAccessToken();
                String clientId = plugin.getConfigManager().getTwitchClientId();

                // Step 1: get user ID and display name from login
                String usersUrl = plugin.getConfigManager().getTwitchApiUrl() + "/users?login=" + encodeUrl(entry.getHandle());
                String usersJson = httpGet(usersUrl, token, clientId);
                JsonObject usersRoot = JsonParser.parseString(usersJson).getAsJsonObject();

                if (!usersRoot.has("data") || usersRoot.getAsJsonArray("data").isEmpty()) {
                    throw new IOException("Twitch user not found: " + entry.getHandle());
                }

                JsonObject user = usersRoot.getAsJsonArray("data").get(0).getAsJsonObject();
                // The numeric user ID is needed because the followers endpoint takes
                // broadcaster_id, not a login. A missing id or display_name causes a
                // NullPointerException that is wrapped below.
                String broadcasterId = user.get("id").getAsString();
                String displayName = user.get("display_name").getAsString();

                // Step 2: get follower count
                String followersUrl = plugin.getConfigManager().getTwitchApiUrl() + "/channels/followers?broadcaster_id=" + broadcasterId;
                plugin.getPluginLogger().request("Twitch fetchCount: " + entry.getHandle());
                String followersJson = httpGet(followersUrl, token, clientId);
                JsonObject followersRoot = JsonParser.parseString(followersJson).getAsJsonObject();

                // If the followers response has no total field, the count stays 0 rather than
                // raising an error.
                long count = 0;
                if (followersRoot.has("total")) {
                    count = followersRoot.get("total").getAsLong();
                }

                plugin.getPluginLogger().debug("Twitch " + entry.getHandle() + ": " + count + " followers");
                return new ChannelData(Platform.TWITCH, entry.getHandle(),
                        displayName, entry.getUrl(), count);

            } catch (Exception e) {
                throw new RuntimeException("Failed to fetch Twitch count for: " + entry.getHandle(), e);
            }
        });
    }

    // ------------------------------------------------------------------
    // OAuth2 Client Credentials token management
    // ------------------------------------------------------------------

    private synchronized String getAccessToken() throws IOException, InterruptedException {
        // The method is synchronized, so concurrent callers wait for a single refresh. Callers
        // after the first then find the new token already cached.
        TokenCache cached = tokenCache.get();
        if (cached != null && cached.isValid()) {
            return cached.token;
        }

        String clientId = plugin.getConfigManager().getTwitchClientId();
        String clientSecret = plugin.getConfigManager().getTwitchClientSecret();

        // Each credential is URL-encoded for the form body, so characters such as "&" or "=" in
        // the secret cannot split fields.
        String body = "client_id=" + encodeUrl(clientId)
                + "&client_secret=" + encodeUrl(clientSecret)
                + "&grant_type=client_credentials";

        HttpRequest req = HttpRequest.newBuilder()
                .uri(URI.create(plugin.getConfigManager().getTwitchTokenUrl()))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .timeout(Duration.ofSeconds(15))
                .POST(HttpRequest.BodyPublishers.ofString(body))
                .build();

        plugin.getPluginLogger().request("Twitch: refreshing OAuth token");
        HttpResponse<String> resp = http.send(req, HttpResponse.BodyHandlers.ofString());

        if (resp.statusCode() < 200 || resp.statusCode() >= 300) {
            throw new IOException("Twitch token request failed: HTTP " + resp.statusCode() + " " + resp.body());
        }

        JsonObject json = JsonParser.parseString(resp.body()).getAsJsonObject();
        // A response without access_token or expires_in causes a NullPointerException, which the
        // calling future wraps.
        String token = json.get("access_token").getAsString();
        long expiresIn = json.get("expires_in").getAsLong();

        // Expiry is set 60 seconds early: expires_in 3600 keeps the token valid for 3540 seconds.
        // A value under 60 yields an expiry already past, so the next call requests a fresh token.
        tokenCache.set(new TokenCache(token, Instant.now().plusSeconds(expiresIn - 60)));
        return token;
    }

    // ------------------------------------------------------------------
    // Helpers
    // ------------------------------------------------------------------

    private String httpGet(String url, String token, String clientId) throws IOException, InterruptedException {
        // Every Helix call sends both the bearer token and the Client-Id header. A non-2xx status
        // raises an IOException with the body.
        HttpRequest req = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .header("Authorization", "Bearer " + token)
                .header("Client-Id", clientId)
                .header("Accept", "application/json")
                .timeout(Duration.ofSeconds(15))
                .GET()
                .build();

        HttpResponse<String> resp = http.send(req, HttpResponse.BodyHandlers.ofString());
        if (resp.statusCode() < 200 || resp.statusCode() >= 300) {
            throw new IOException("HTTP " + resp.statusCode() + " from Twitch API: " + resp.body());
        }
        return resp.body();
    }

    private String encodeUrl(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    // ------------------------------------------------------------------
    // Token cache
    // ------------------------------------------------------------------

    private record TokenCache(String token, Instant expiresAt) {
        boolean isValid() {
            // The comparison is strict, so at exactly expiresAt the token counts as expired and a
            // refresh follows.
            return Instant.now().isBefore(expiresAt);
        }
    }
}
