/*
 * Drives the plug-in end to end against the local web API that StandIn serves from a copy of
 * accounts.json, through console commands, placeholders and the public API. Registration and
 * refresh run in the background, so each test fires a command and then polls the console messages,
 * the server log or a placeholder's text until the expected value shows up. Several tests rewrite
 * config.yml or accounts.json in the middle of a test and then reload or force a refresh to see
 * the change.
 */
package it.zenririx.ytcounter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.zenririx.ytcounter.internal.YTCounterAPI;
import it.zenririx.ytcounter.model.ChannelEntry;
import it.zenririx.ytcounter.model.Platform;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/** Registering, refreshing and showing counts against the stand-in of the web APIs. */
class NetworkJobsTest {

    @TempDir
    Path folder;

    /** Registers as the console and waits for the success line. */
    private static void register(StandIn s, String line, String success) throws InterruptedException {
        // The immediate reply is only the "Resolving the ..." line, because the lookup runs in the
        // background; the outcome arrives later as a separate console message.
        assertTrue(s.run(line).get(0).startsWith("[YTCounter] Resolving the "));
        // Matching is by substring, so callers can pass only a fragment such as "channel
        // bobbuilds" rather than the full success line.
        s.awaitMessage(s.console, success);
    }

    private static void awaitPlaceholder(StandIn s, String text, String expected) throws InterruptedException {
        // Counts are fetched after registration or start, so the first render can differ; this
        // polls every 50 ms for up to ten seconds until the whole rendered text matches.
        s.await(() -> expected.equals(s.papi(text)));
    }

    @Test
    void youtubeRegistersByHandleByChannelIdAndBySearch() throws Exception {
        try (StandIn s = new StandIn(folder).start()) {
            register(s, "counter youtube https://www.youtube.com/@alicecooks",
                    "[YTCounter] Registered the YouTube channel alicecooks (https://www.youtube.com/@alicecooks).");
            // Registering by handle stores the resolved channel ID in config.yml next to the URL,
            // so later refreshes can use the ID.
            assertEquals("UCstandinAliceCooks00001", YamlConfiguration.loadConfiguration(s.configFile)
                    .getString("channels.youtube.alicecooks.channel-id"));
            // YouTube entries are listed with "▶"; Twitch and TikTok entries use "●".
            assertTrue(s.run("counter list").contains("▶ alicecooks https://www.youtube.com/@alicecooks"));
            // With the default format settings the count is grouped with dots, so 1234567 renders
            // as "1.234.567".
            awaitPlaceholder(s, "%ytcounter_alicecooks%", "1.234.567");

            // The handle comes from the lookup, not from the URL: a /channel/ URL with an ID is
            // saved as bobbuilds, and /c/quiet as quietcorner.
            register(s, "counter yt https://www.youtube.com/channel/UCstandinBobBuildsThings", "channel bobbuilds");
            register(s, "counter yt https://www.youtube.com/c/quiet", "channel quietcorner");
            // A handle that starts with "UC" but is no channel ID is looked up.
            register(s, "counter yt https://www.youtube.com/@UCDavisBakers", "channel ucdavisbakers");
            // A hidden count shows format.error-text.
            awaitPlaceholder(s, "%ytcounter_bobbuilds% %ytcounter_quietcorner% %ytcounter_ucdavisbakers%", "98.765 N/A 5.600");
        }
    }

    @Test
    void youtubeErrorPaths() throws Exception {
        try (StandIn s = new StandIn(folder)
                .config("channels.youtube.alicecooks.url", "https://www.youtube.com/@alicecooks").start()) {
            // With no URL the command answers with its usage line and starts no lookup.
            assertEquals(List.of("Usage: /counter youtube <url>"), s.run("counter youtube"));
            // The duplicate check ignores case: "AliceCooks" matches the alicecooks entry already
            // in config.
            assertEquals(List.of("[YTCounter] The YouTube channel alicecooks is already registered."),
                    s.run("counter yt https://www.youtube.com/@AliceCooks"));
            // A sender with no permissions is refused before any lookup.
            assertEquals(List.of("You don't have permission to do that."),
                    s.run(s.sender(), "counter yt https://www.youtube.com/@bobbuilds"));

            StandInServer.Sender steve = s.sender("ytcounter.use");
            // Steve's first attempt starts a lookup for an unknown handle and also starts a
            // per-sender cooldown.
            s.run(steve, "counter yt https://www.youtube.com/@nobodyhere");
            // The cooldown refuses the second attempt at once, while the first lookup is still
            // pending.
            assertEquals(List.of("[YTCounter] Wait 5s before registering another channel."),
                    s.run(steve, "counter yt https://www.youtube.com/@bobbuilds"));
            s.awaitMessage(steve, "[YTCounter] Could not register that YouTube channel");
            // A failed lookup leaves nothing registered.
            assertFalse(s.plugin.getApi().isRegistered(Platform.YOUTUBE, "nobodyhere"));
        }
    }

    @Test
    void twitchRegistersAndFailsOnUnknownLoginAndWrongCredentials() throws Exception {
        try (StandIn s = new StandIn(folder).config("logging.log-requests", true).start()) {
            // The mixed-case login is stored in lower case in both the handle and the saved URL.
            register(s, "counter twitch https://www.twitch.tv/PixelPilot",
                    "[YTCounter] Registered the Twitch channel pixelpilot (https://www.twitch.tv/pixelpilot).");
            assertTrue(YamlConfiguration.loadConfiguration(s.configFile).contains("channels.twitch.pixelpilot.url"));
            awaitPlaceholder(s, "%ytcounter_followers_pixelpilot%", "250.000");
            // The registration and the refresh it triggers share one app token.
            assertEquals(1, s.server.log().stream().filter(l -> l.endsWith("Twitch: refreshing OAuth token")).count());

            s.run("counter tw https://www.twitch.tv/nobodyhere");
            s.awaitMessage(s.console, "[YTCounter] Could not register that Twitch channel");
            // A wrong client secret plus a reload makes the next Twitch token request fail.
            s.config("twitch.client-secret", "wrong").run("counter reload");
            s.run("counter tw https://www.twitch.tv/nightowlplays");
            // The count is 2 because the earlier nobodyhere failure already sent one matching
            // line.
            s.await(() -> s.console.messages().stream().filter(m -> m.contains("Could not register that Twitch")).count() == 2);
            assertFalse(s.plugin.getApi().isRegistered(Platform.TWITCH, "nightowlplays"));
        }
    }

    @Test
    void tiktokRegistersAndFailsOnUnknownProfile() throws Exception {
        try (StandIn s = new StandIn(folder).start()) {
            register(s, "counter tiktok https://www.tiktok.com/@dancingdave",
                    "[YTCounter] Registered the TikTok profile dancingdave (https://www.tiktok.com/@dancingdave).");
            assertTrue(YamlConfiguration.loadConfiguration(s.configFile).contains("channels.tiktok.dancingdave.url"));
            awaitPlaceholder(s, "%ytcounter_dancingdave%", "3.500.000");
            // A dotted handle is kept across a reload and can be removed.
            register(s, "counter tt https://www.tiktok.com/@mia.makes", "TikTok profile mia.makes ");
            s.run("counter reload");
            assertTrue(s.run("counter list").contains("● mia.makes https://www.tiktok.com/@mia.makes"));
            // The dot in the handle survives placeholder parsing, because the part after the first
            // underscore is passed on whole.
            awaitPlaceholder(s, "%ytcounter_mia.makes%", "76.000");
            s.run("counter remove tiktok mia.makes");
            s.run("counter reload");
            // After the removal and a reload, only dancingdave is left, which shows the removal
            // was written to config.yml.
            assertEquals(1, s.plugin.getApi().getAllChannels().size());

            s.run("counter tt https://www.tiktok.com/@nobodyhere");
            s.awaitMessage(s.console, "[YTCounter] Could not register that TikTok profile: check the URL.");
        }
    }

    @Test
    void shareLinksGiveTheSameChannelAsThePlainLink() throws Exception {
        try (StandIn s = new StandIn(folder).start()) {
            // Share parameters such as ?si= are dropped, so the handle and URL equal those of the
            // plain link.
            register(s, "counter yt https://www.youtube.com/@alicecooks?si=abc", "YouTube channel alicecooks ");
            register(s, "counter tw https://www.twitch.tv/pixelpilot?sr=a", "Twitch channel pixelpilot ");
            register(s, "counter tt https://www.tiktok.com/@dancingdave", "TikTok profile dancingdave ");
            // Both the query and the #top fragment are stripped before the duplicate check, so
            // this link matches the profile registered above.
            assertEquals(List.of("[YTCounter] The TikTok profile dancingdave is already registered."),
                    s.run("counter tt https://www.tiktok.com/@dancingdave?_t=x&_r=1#top"));
        }
    }

    @Test
    void loggingLevelWarningSilencesInfoAndDebugShowsDebugLines() throws Exception {
        try (StandIn s = new StandIn(folder).config("logging.level", "WARNING").config("logging.log-requests", true)
                .config("channels.youtube.alicecooks.url", "https://www.youtube.com/@alicecooks")
                .config("channels.youtube.alicecooks.channel-id", "UCstandinAliceCooks00001").start()) {
            awaitPlaceholder(s, "%ytcounter_alicecooks%", "1.234.567");
            // At WARNING level the only INFO line from the plug-in is the request log line, so
            // request logging is not held back by the level setting.
            assertEquals(List.of("[INFO] [YTCounter] [HTTP] YouTube fetchCount: alicecooks"), s.server.log().stream()
                    .filter(l -> l.startsWith("[INFO] [YTCounter]")).toList());

            // At DEBUG level, debug lines are written at INFO with a "[DEBUG]" prefix and show the
            // raw count.
            s.config("logging.level", "DEBUG").run("counter reload");
            s.await(() -> s.server.log().contains("[INFO] [YTCounter] [DEBUG] Refreshed youtube:alicecooks → 1234567"));
            assertTrue(s.server.log().contains("[INFO] [YTCounter] Configuration reloaded. 1 channel(s) loaded."));
        }
    }

    @Test
    void refreshFetchesConfiguredChannelsAndShowsEditedCounts() throws Exception {
        try (StandIn s = new StandIn(folder)
                .config("channels.youtube.alicecooks.url", "https://www.youtube.com/@alicecooks")
                .config("channels.youtube.alicecooks.channel-id", "UCstandinAliceCooks00001")
                .config("channels.twitch.pixelpilot.url", "https://www.twitch.tv/pixelpilot").start()) {
            awaitPlaceholder(s, "%ytcounter_alicecooks% %ytcounter_pixelpilot%", "1.234.567 250.000");
            // Changes the count the web API serves; forceRefresh then fetches again without
            // waiting for the update interval.
            Files.writeString(s.accounts, Files.readString(s.accounts).replace("1234567", "1300000"));
            s.plugin.getApi().forceRefresh();
            awaitPlaceholder(s, "%ytcounter_alicecooks%", "1.300.000");
        }
    }

    @Test
    void tiktokCountsComeFromTheResearchApiOrElseThePublicEndpoint() throws Exception {
        try (StandIn s = new StandIn(folder).config("logging.log-requests", true)
                .config("channels.tiktok.gardengrace.url", "https://www.tiktok.com/@gardengrace").start()) {
            awaitPlaceholder(s, "%ytcounter_gardengrace%", "48.000");
            // With the key from the copied config, the count comes from the Research API and the
            // public endpoint is never called.
            assertTrue(s.server.log().contains("[INFO] [YTCounter] [HTTP] TikTok Research API fetchCount: gardengrace"));
            assertFalse(s.server.log().contains("[INFO] [YTCounter] [HTTP] TikTok public fetchCount: gardengrace"));

            // The "refused" key is answered with HTTP 401, so a warning is logged and the count
            // still arrives through the public endpoint.
            s.config("tiktok.api-key", "refused").run("counter reload");
            awaitPlaceholder(s, "%ytcounter_gardengrace%", "48.000");
            assertTrue(s.server.log().stream().anyMatch(l -> l.startsWith(
                    "[WARNING] [YTCounter] TikTok official API failed for gardengrace, falling back to public endpoint: HTTP 401")));
            assertTrue(s.server.log().contains("[INFO] [YTCounter] [HTTP] TikTok public fetchCount: gardengrace"));

            s.config("tiktok.api-key", "").run("counter reload");
            awaitPlaceholder(s, "%ytcounter_gardengrace%", "48.000");
            // Two Research API calls (the first fetch and the refused one) and two public calls
            // (the fallback and the fetch with an empty key) show that an empty key goes straight
            // to the public endpoint.
            assertEquals(2, s.server.log().stream().filter(l -> l.contains("TikTok Research API fetchCount")).count());
            assertEquals(2, s.server.log().stream().filter(l -> l.contains("TikTok public fetchCount")).count());
        }
    }

    @Test
    void everyPlaceholderFormAndNumberFormat() throws Exception {
        try (StandIn s = new StandIn(folder).config("format.locale", "en_US")
                .config("channels.youtube.alicecooks.url", "https://www.youtube.com/@alicecooks")
                .config("channels.youtube.alicecooks.channel-id", "UCstandinAliceCooks00001").start()) {
            // The en_US locale groups with commas instead of dots.
            awaitPlaceholder(s, "%ytcounter_alicecooks%", "1,234,567");
            // subscribers_ and followers_ both give the formatted count whatever the platform,
            // raw_ gives plain digits, and platform_ gives the lower-case platform name.
            assertEquals("1,234,567 1,234,567 1234567 Alice Cooks https://www.youtube.com/@alicecooks youtube",
                    s.papi("%ytcounter_subscribers_alicecooks% %ytcounter_followers_alicecooks% %ytcounter_raw_alicecooks% "
                            + "%ytcounter_name_alicecooks% %ytcounter_url_alicecooks% %ytcounter_platform_alicecooks%"));
            // With locale formatting off, the count is plain digits.
            s.config("format.use-locale-format", false).run("counter reload");
            awaitPlaceholder(s, "%ytcounter_alicecooks%", "1234567");
            // A locale the builder refuses falls back to it_IT.
            s.config("format.use-locale-format", true).config("format.locale", "!!_??").run("counter reload");
            awaitPlaceholder(s, "%ytcounter_alicecooks%", "1.234.567");
        }
    }

    @Test
    void apiForOtherPlugins() throws Exception {
        try (StandIn s = new StandIn(folder).start()) {
            // Reaches the API through the server's plug-in lookup, as another plug-in would.
            YTCounterAPI api = ((YTCounterPlugin) s.server.getPlugin("YTCounter")).getApi();
            // registerChannel returns a future; get() blocks until the lookup finishes and the
            // entry is saved.
            ChannelEntry entry = api.registerChannel(Platform.TWITCH, "https://www.twitch.tv/nightowlplays").get();
            assertEquals("nightowlplays", entry.getHandle());
            // isRegistered ignores the case of the handle.
            assertTrue(api.isRegistered(Platform.TWITCH, "NightOwlPlays"));
            assertEquals(List.of(entry), List.copyOf(api.getAllChannels()));
            // The count is available only after the background refresh that registration starts.
            s.await(() -> api.getCount(Platform.TWITCH, "nightowlplays") == 1200);
            // The display name keeps the capitals the API returned, while the handle is lower
            // case.
            assertEquals("NightOwlPlays", api.getChannelData(Platform.TWITCH, "nightowlplays").orElseThrow().getDisplayName());
            assertEquals(1, api.getAllCachedData().size());

            Files.writeString(s.accounts, Files.readString(s.accounts).replace("1200", "1300"));
            api.forceRefresh();
            s.await(() -> api.getCount(Platform.TWITCH, "nightowlplays") == 1300);

            assertTrue(api.unregisterChannel(Platform.TWITCH, "nightowlplays"));
            assertFalse(api.isRegistered(Platform.TWITCH, "nightowlplays"));
            // Once a channel is unregistered, its count reads as -1.
            assertEquals(-1, api.getCount(Platform.TWITCH, "nightowlplays"));
            assertEquals("1.0.0", api.getVersion());
        }
    }
}
