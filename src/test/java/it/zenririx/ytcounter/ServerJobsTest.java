/*
 * Checks startup, commands, tab completion, placeholders and shutdown with no web API running:
 * StandIn points config.yml at a closed port, so every fetch fails. Each test runs console lines
 * and compares the replies or the server log. Most tests keep PlaceholderAPI loaded; one turns it
 * off to check the warning.
 */
package it.zenririx.ytcounter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The jobs that need no web API, run from the stand-in server's console. */
class ServerJobsTest {

    @TempDir
    Path folder;

    @Test
    void startWritesItsFilesAndRegistersCommandAndExpansion() throws Exception {
        // The third argument loads PlaceholderAPI; the server is not started yet, so config.yml
        // can still be removed.
        try (StandIn s = new StandIn(folder, false, true)) {
            // Removing config.yml forces start to write the default one.
            Files.delete(s.configFile.toPath());
            s.start();
            assertTrue(Files.exists(folder.resolve("plugins/YTCounter/config.yml")));
            assertTrue(Files.exists(folder.resolve("plugins/YTCounter/messages.yml")));
            List<String> log = s.server.log();
            // The default config leaves YouTube unconfigured, which is warned about, while TikTok
            // counts as configured.
            assertTrue(log.contains("[WARNING] [YTCounter] youtube provider: not fully configured (check api-key / client-id in config.yml)"));
            assertTrue(log.contains("[INFO] [YTCounter] tiktok provider: configured ✓"));
            assertTrue(log.contains("[INFO] [YTCounter] Update scheduler started (interval: 300s)"));
            assertTrue(log.contains("[INFO] [YTCounter] PlaceholderAPI expansion registered."));
            // "ytcounter" is a second label for the same command.
            assertEquals(List.of("Tracked channels:", "No channels registered."), s.run("ytcounter list"));
            // Index 5 is the PlaceholderAPI line, the last of the six info lines.
            assertEquals("PlaceholderAPI: present", s.run("counter info").get(5));
        }
    }

    @Test
    void startWithoutPlaceholderApiWarnsAndRunsOn() throws Exception {
        try (StandIn s = new StandIn(folder, false, false).start()) {
            assertTrue(s.server.log().contains("[WARNING] [YTCounter] PlaceholderAPI not found. Placeholders will not work."));
            // "missing" reflects the false placeholderApi flag.
            assertEquals(List.of("YTCounter", "Version: 1.0.0", "Author: Example Studio", "Channels: 0",
                    "Update interval: 60s", "PlaceholderAPI: missing"), s.run("counter info"));
        }
    }

    @Test
    void listShowsTheChannelsInConfig() throws Exception {
        try (StandIn s = new StandIn(folder, false, true)
                .config("channels.youtube.alicecooks.url", "https://www.youtube.com/@alicecooks")
                .config("channels.twitch.pixelpilot.url", "https://www.twitch.tv/pixelpilot")
                .config("channels.vimeo.someone.url", "https://vimeo.com/someone").start()) {
            // An unknown platform key is warned about and skipped, so the count below is 2, not 3.
            assertTrue(s.server.log().contains("[WARNING] [YTCounter] Unknown platform in config: vimeo"));
            List<String> lines = s.run("counter list");
            assertEquals("Tracked channels:", lines.get(0));
            assertTrue(lines.contains("▶ alicecooks https://www.youtube.com/@alicecooks"));
            assertTrue(lines.contains("● pixelpilot https://www.twitch.tv/pixelpilot"));
            assertEquals("Channels: 2", s.run("counter info").get(3));
        }
    }

    @Test
    void removeTakesTheChannelOutOfConfigAndAnswersEachError() throws Exception {
        try (StandIn s = new StandIn(folder, false, true)
                .config("channels.youtube.alicecooks.url", "https://www.youtube.com/@alicecooks").start()) {
            // Handles are matched without regard to case, and the entry is taken out of
            // config.yml.
            assertEquals(List.of("[YTCounter] Removed alicecooks from youtube."), s.run("counter remove youtube AliceCooks"));
            assertFalse(YamlConfiguration.loadConfiguration(s.configFile).contains("channels.youtube.alicecooks"));
            assertEquals(List.of("Tracked channels:", "No channels registered."), s.run("counter list"));
            // "del" works as well as "remove"; a second removal reports the channel as unknown.
            assertEquals(List.of("[YTCounter] No youtube channel alicecooks is registered."), s.run("counter del youtube alicecooks"));
            assertEquals(List.of("[YTCounter] Unknown platform: vimeo"), s.run("counter remove vimeo alicecooks"));
            // Without a handle the usage line is sent instead.
            assertEquals(List.of("[YTCounter] Usage: /counter remove <platform> <handle>"), s.run("counter remove youtube"));
        }
    }

    @Test
    void reloadShowsEditedConfigAndMessages() throws Exception {
        try (StandIn s = new StandIn(folder, false, true).start()) {
            // The interval has a floor of 30 seconds.
            s.config("update-interval", 10);
            Path messages = folder.resolve("plugins/YTCounter/messages.yml");
            // Reload reads messages.yml as well as config.yml, so the edited text is used in the
            // reply.
            Files.writeString(messages, Files.readString(messages).replace("Configuration reloaded.", "All fresh."));
            assertEquals(List.of("[YTCounter] All fresh."), s.run("counter reload"));
            // The configured 10 seconds is raised to 30.
            assertEquals("Update interval: 30s", s.run("counter info").get(4));
        }
    }

    @Test
    void helpAndUnknownSubCommand() throws Exception {
        try (StandIn s = new StandIn(folder, false, true).start()) {
            // With no arguments the command sends the 9-line help, the same as for "?".
            List<String> help = s.run("counter");
            assertEquals("YTCounter commands:", help.get(0));
            assertEquals(9, help.size());
            assertEquals(help, s.run("counter ?"));
            assertEquals(List.of("Unknown sub-command. Type /counter help."), s.run("counter dance"));
        }
    }

    @Test
    void tabCompletion() throws Exception {
        try (StandIn s = new StandIn(folder, false, true)
                .config("channels.youtube.alicecooks.url", "https://www.youtube.com/@alicecooks").start()) {
            // Sub-commands are offered in a fixed order, not alphabetically.
            assertEquals(List.of("youtube", "tiktok", "twitch", "list", "remove", "reload", "info", "help"),
                    s.server.complete(s.console, "counter "));
            // Candidates are filtered by the typed prefix.
            assertEquals(List.of("remove", "reload"), s.server.complete(s.console, "counter re"));
            assertEquals(List.of("tiktok", "twitch"), s.server.complete(s.console, "counter remove t"));
            // After "remove <platform>", the registered handles of that platform are offered.
            assertEquals(List.of("alicecooks"), s.server.complete(s.console, "counter remove youtube "));
            // URL arguments offer only the "<url>" hint.
            assertEquals(List.of("<url>"), s.server.complete(s.console, "counter twitch "));
        }
    }

    @Test
    void placeholderShowsLoadingTextUntilFetchedAndUnknownStaysAsTyped() throws Exception {
        try (StandIn s = new StandIn(folder, false, true)
                .config("channels.youtube.alicecooks.url", "https://www.youtube.com/@alicecooks").start()) {
            // The closed port makes the first refresh fail with a warning.
            s.await(() -> s.server.log().stream().anyMatch(l -> l.startsWith("[WARNING] [YTCounter] Failed to refresh youtube:alicecooks")));
            // A registered channel with no count yet shows the loading text "..."; a handle that
            // is not registered gets null, so its placeholder stays as typed.
            assertEquals("... %ytcounter_nobody%", s.papi("%ytcounter_alicecooks% %ytcounter_nobody%"));
        }
    }

    @Test
    void stopStopsTheSchedulerAndUnregistersTheExpansion() throws Exception {
        StandIn s = new StandIn(folder, false, true)
                .config("channels.youtube.alicecooks.url", "https://www.youtube.com/@alicecooks").start();
        s.close();
        assertTrue(s.server.log().contains("[INFO] [YTCounter] YTCounter disabled."));
        // Disabling the plug-in unregisters the expansion, so placeholders are no longer replaced.
        assertEquals("%ytcounter_alicecooks%", PlaceholderAPI.setPlaceholders(null, "%ytcounter_alicecooks%"));
        s.plugin.getApi().forceRefresh();
        // After the scheduler stops, forceRefresh only logs a warning.
        assertTrue(s.server.log().contains("[WARNING] [YTCounter] Scheduler is not running, cannot force refresh."));
    }
}
