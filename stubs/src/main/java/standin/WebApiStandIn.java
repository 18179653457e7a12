// Stand-in for the web APIs that YTCounter calls, which can't be reached here: the YouTube Data API
// v3, Twitch Helix with its OAuth token endpoint, and TikTok's oEmbed, public user detail and
// Research API. One HTTP server on 127.0.0.1 answers them under their real paths, computed from a
// JSON data file of accounts (stubs/data/accounts.json) that it reads again on each request, so an
// edited count shows at the next refresh. The file's "credentials" are the keys it accepts.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class WebApiStandIn {

    private record Reply(int status, JsonElement body) {
    }

    private final HttpServer server;
    private final Path data;
    /** Twitch app tokens handed out by the token endpoint. */
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();

    /** Starts answering on 127.0.0.1 at the port (0 takes a free one). */
    public WebApiStandIn(int port, Path data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            JsonObject db = JsonParser.parseString(Files.readString(data)).getAsJsonObject();
            JsonObject credentials = db.getAsJsonObject("credentials");
            Map<String, String> query = params(exchange.getRequestURI().getRawQuery());
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/youtube/v3/")) {
                // Both a wrong and a missing key get 403 here, in a flat error body; the real API
                // answers a key that is not valid with 400 and nests its errors under an error
                // object.
                reply = credentials.get("youtube-api-key").getAsString().equals(query.get("key"))
                        ? youtube(db.getAsJsonArray("youtube"), path, query)
                        : error(403, "API key not valid. Please pass a valid API key.");
            } else if (path.equals("/oauth2/token")) {
                reply = token(credentials, params(body));
            } else if (path.startsWith("/helix/")) {
                boolean authorised = tokens.contains(auth.replaceFirst("^Bearer ", ""))
                        && credentials.get("twitch-client-id").getAsString()
                                .equals(exchange.getRequestHeaders().getFirst("Client-Id"));
                reply = authorised ? twitch(db.getAsJsonArray("twitch"), path, query)
                        : error(401, "OAuth token and Client-Id are required");
            } else if (path.equals("/v2/research/user/info/")) {
                reply = auth.equals("Bearer " + credentials.get("tiktok-research-key").getAsString())
                        ? research(db.getAsJsonArray("tiktok"), JsonParser.parseString(body).getAsJsonObject())
                        : error(401, "The access token is invalid or not found in the request.");
            } else {
                reply = tiktok(db.getAsJsonArray("tiktok"), path, query);
            }
        } catch (Exception e) {
            // Any exception, such as a data file lacking a field or a request body that is not
            // JSON, becomes a 500 whose message is the exception's text, which none of the real
            // services sends.
            reply = error(500, String.valueOf(e));
        }
        byte[] out = reply.body().toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(reply.status(), out.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(out);
        }
    }

    // ── YouTube Data API v3 ───────────────────────────────────────────────

    private Reply youtube(JsonArray channels, String path, Map<String, String> query) {
        JsonArray items = new JsonArray();
        for (JsonElement element : channels) {
            JsonObject channel = element.getAsJsonObject();
            String title = channel.get("title").getAsString();
            // Search matches only a case-insensitive substring of the title and gives each item
            // just kind and channelId, where the real search ranks by relevance and adds snippet,
            // etag and pageInfo.
            if (path.endsWith("/search")) {
                // A search finds the channels whose title holds the text.
                if (title.toLowerCase(Locale.ROOT).contains(query.getOrDefault("q", "").toLowerCase(Locale.ROOT))) {
                    JsonObject id = object("kind", "youtube#channel", "channelId", channel.get("id").getAsString());
                    JsonObject item = object("kind", "youtube#searchResult");
                    item.add("id", id);
                    items.add(item);
                }
                continue;
            }
            String handle = channel.get("handle").getAsString();
            boolean match = query.containsKey("forHandle")
                    ? query.get("forHandle").replaceFirst("^@", "").equalsIgnoreCase(handle)
                    : channel.get("id").getAsString().equals(query.get("id"));
            if (!match) continue;
            JsonObject item = object("kind", "youtube#channel", "id", channel.get("id").getAsString());
            item.add("snippet", object("title", title, "customUrl", "@" + handle));
            boolean hidden = channel.has("hidden") && channel.get("hidden").getAsBoolean();
            JsonObject statistics = hidden ? new JsonObject()
                    : object("subscriberCount", channel.get("subscribers").getAsString());
            statistics.addProperty("hiddenSubscriberCount", hidden);
            item.add("statistics", statistics);
            items.add(item);
        }
        JsonObject reply = object("kind", path.endsWith("/search") ? "youtube#searchListResponse" : "youtube#channelListResponse");
        // Like the real API, an answer with no channel has no items at all.
        if (!items.isEmpty()) reply.add("items", items);
        return new Reply(200, reply);
    }

    // ── Twitch ────────────────────────────────────────────────────────────

    private Reply token(JsonObject credentials, Map<String, String> form) {
        if (!credentials.get("twitch-client-id").getAsString().equals(form.get("client_id"))) {
            return error(400, "invalid client");
        }
        if (!credentials.get("twitch-client-secret").getAsString().equals(form.get("client_secret"))
                || !"client_credentials".equals(form.get("grant_type"))) {
            return error(403, "invalid client secret");
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.add(token);
        JsonObject reply = object("access_token", token, "token_type", "bearer");
        // expires_in is a fixed 3600 here, and every token handed out stays accepted until this
        // server stops, whereas Twitch's app tokens last far longer and can be revoked.
        reply.addProperty("expires_in", 3600);
        return new Reply(200, reply);
    }

    private Reply twitch(JsonArray users, String path, Map<String, String> query) {
        for (JsonElement element : users) {
            JsonObject user = element.getAsJsonObject();
            if (path.equals("/helix/users") && user.get("login").getAsString().equalsIgnoreCase(query.get("login"))) {
                JsonObject reply = new JsonObject();
                JsonArray found = new JsonArray();
                found.add(object("id", user.get("id").getAsString(), "login", user.get("login").getAsString(),
                        "display_name", user.get("display_name").getAsString()));
                reply.add("data", found);
                return new Reply(200, reply);
            }
            if (path.equals("/helix/channels/followers") && user.get("id").getAsString().equals(query.get("broadcaster_id"))) {
                JsonObject reply = new JsonObject();
                reply.addProperty("total", user.get("followers").getAsLong());
                reply.add("data", new JsonArray());
                return new Reply(200, reply);
            }
        }
        if (path.equals("/helix/users")) {
            JsonObject reply = new JsonObject();
            reply.add("data", new JsonArray());
            return new Reply(200, reply);
        }
        return error(400, "invalid broadcaster_id");
    }

    // ── TikTok ────────────────────────────────────────────────────────────

    private Reply tiktok(JsonArray profiles, String path, Map<String, String> query) {
        String handle = path.equals("/oembed")
                ? query.getOrDefault("url", "").replaceFirst("^.*/@", "").replaceFirst("[/?#].*$", "")
                : query.get("uniqueId");
        JsonObject profile = find(profiles, handle);
        if (path.equals("/oembed")) {
            if (profile == null) return error(400, "Something went wrong");
            // Only type, author_name and author_url come back; TikTok's oEmbed also sends fields
            // such as html, title and provider_name.
            return new Reply(200, object("type", "rich", "author_name", profile.get("nickname").getAsString(),
                    "author_url", "https://www.tiktok.com/@" + profile.get("handle").getAsString()));
        }
        if (!path.equals("/api/user/detail/")) return error(404, "Not found: " + path);
        JsonObject reply = new JsonObject();
        if (profile == null) {
            // An unknown user gets a status code and no userInfo.
            reply.addProperty("statusCode", 10221);
            return new Reply(200, reply);
        }
        JsonObject userInfo = new JsonObject();
        userInfo.add("user", object("uniqueId", profile.get("handle").getAsString(),
                "nickname", profile.get("nickname").getAsString()));
        JsonObject stats = new JsonObject();
        stats.addProperty("followerCount", profile.get("followers").getAsLong());
        userInfo.add("stats", stats);
        reply.add("userInfo", userInfo);
        reply.addProperty("statusCode", 0);
        return new Reply(200, reply);
    }

    private Reply research(JsonArray profiles, JsonObject request) {
        JsonObject profile = find(profiles, request.has("username") ? request.get("username").getAsString() : null);
        if (profile == null) return error(400, "invalid_params: user not found");
        // The fields query parameter that the Research API requires is ignored; display_name and
        // follower_count always come back.
        JsonObject data = object("display_name", profile.get("nickname").getAsString());
        data.addProperty("follower_count", profile.get("followers").getAsLong());
        JsonObject reply = new JsonObject();
        reply.add("data", data);
        reply.add("error", object("code", "ok", "message", ""));
        return new Reply(200, reply);
    }

    // ── Helpers ───────────────────────────────────────────────────────────

    private static JsonObject find(JsonArray profiles, String handle) {
        for (JsonElement element : profiles) {
            if (element.getAsJsonObject().get("handle").getAsString().equalsIgnoreCase(handle)) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject object(String... keysAndValues) {
        JsonObject object = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2) object.addProperty(keysAndValues[i], keysAndValues[i + 1]);
        return object;
    }

    /**
     * Every error body is a flat object of message and status, close to Twitch's shape without its
     * error field; YouTube nests its errors under an error object instead.
     */
    private static Reply error(int status, String message) {
        JsonObject body = object("message", message);
        body.addProperty("status", status);
        return new Reply(status, body);
    }

    /** Decodes a query string or a form body. */
    private static Map<String, String> params(String raw) {
        Map<String, String> params = new HashMap<>();
        if (raw == null || raw.isEmpty()) return params;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }
}
