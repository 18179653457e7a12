/*
 * Handles the /ytcounter command. The lower-cased first argument picks a sub-command, and each
 * handler checks its own permission before acting. Platform sub-commands apply a per-sender
 * cooldown, reject handles already registered, then pass the URL to the plugin API and report the
 * async result on the main server thread. List, remove, reload and info read or change the
 * plugin's registries and config. User-facing text comes mostly from the messages file through msg
 * and prefix, rendered with MiniMessage. Tab completion suggests sub-commands, platform ids and
 * registered handles.
 */
package it.zenririx.ytcounter.command;

import it.zenririx.ytcounter.YTCounterPlugin;
import it.zenririx.ytcounter.model.ChannelEntry;
import it.zenririx.ytcounter.model.Platform;
import it.zenririx.ytcounter.util.FormatUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * /ytcounter command and all sub-commands.
 *
 * Sub-commands
 * ────────────
 *   /ytcounter youtube  <url>      → register YouTube channel
 *   /ytcounter tiktok   <url>      → register TikTok profile
 *   /ytcounter twitch   <url>      → register Twitch channel
 *   /ytcounter list                → list all tracked channels
 *   /ytcounter remove <p> <handle> → remove a channel
 *   /ytcounter reload              → reload the plugin
 *   /ytcounter info                → show plugin info
 *   /ytcounter help                → show help
 */
public final class CounterCommand implements CommandExecutor, TabCompleter {

    /**
     * Minimum gap between two platform registrations by the same sender key.
     */
    private static final long COOLDOWN_MS = 5_000L;

    private final YTCounterPlugin plugin;
    private final MiniMessage mm = MiniMessage.miniMessage();
    /** key = player UUID (or sender name), value = last-used epoch ms */
    private final Map<String, Long> cooldowns = new ConcurrentHashMap<>();

    public CounterCommand(YTCounterPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command cmd,
                              @NotNull String label, @NotNull String[] args) {

        // With no arguments the help is shown. Returning true stops Bukkit from printing the
        // command's usage line.
        if (args.length == 0) {
            sendHelp(sender);
            return true;
        }

        String sub = args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            // Each platform also accepts a two-letter alias.
            case "youtube", "yt" -> handlePlatform(sender, Platform.YOUTUBE, args);
            case "tiktok",  "tt" -> handlePlatform(sender, Platform.TIKTOK,  args);
            case "twitch",  "tw" -> handlePlatform(sender, Platform.TWITCH,  args);
            case "list"          -> handleList(sender);
            case "remove", "del" -> handleRemove(sender, args);
            case "reload"        -> handleReload(sender);
            case "info"          -> handleInfo(sender);
            case "help", "?"     -> sendHelp(sender);
            // The unknown-command message is sent without the prefix.
            default -> send(sender, msg("unknown-command"));
        }
        return true;
    }

    // ── Sub-command handlers ──────────────────────────────────────────────────

    private void handlePlatform(CommandSender sender, Platform platform, String[] args) {
        // Registering needs only ytcounter.use; list and remove need ytcounter.admin.
        if (!sender.hasPermission("ytcounter.use")) {
            send(sender, msg("no-permission"));
            return;
        }
        if (args.length < 2) {
            // The usage message key is the platform id followed by "-usage".
            send(sender, msg(platform.getId() + "-usage"));
            return;
        }

        // Cooldown check
        String key = senderKey(sender);
        long now = System.currentTimeMillis();
        // Senders with the bypass permission skip the check, but their timestamp is still recorded
        // below.
        if (!sender.hasPermission("ytcounter.bypass-cooldown")) {
            Long last = cooldowns.get(key);
            if (last != null && now - last < COOLDOWN_MS) {
                // Rounded up to whole seconds. For example, a use 1,200 ms ago gives (5000 - 1200)
                // / 1000 + 1 = 4. The +1 keeps the shown value at least 1, since integer division
                // rounds down.
                long remaining = (COOLDOWN_MS - (now - last)) / 1000 + 1;
                send(sender, mm.deserialize(prefix() + msg("cooldown"),
                        Placeholder.unparsed("time", String.valueOf(remaining))));
                return;
            }
        }
        // The timestamp is recorded before the duplicate check and the lookup. A rejected
        // duplicate or a failed registration therefore still starts the cooldown.
        cooldowns.put(key, now);

        String rawUrl = args[1];
        String url    = FormatUtil.normaliseUrl(rawUrl);

        // Check provider configuration
        if (!plugin.getProviderRegistry().get(platform).map(p -> p.isConfigured()).orElse(false)) {
            // Only a warning; registration still goes ahead.
            plugin.getPluginLogger().warn("Provider for " + platform + " may not be configured (check api keys).");
        }

        // Quickly check if the channel already exists before showing "resolving"
        String quickHandle = FormatUtil.sanitiseHandle(FormatUtil.extractHandle(url));
        // Catches only handles read straight from the URL text, without any network call. A URL
        // whose text differs but resolves to a registered channel is left to registerChannel.
        if (quickHandle != null && plugin.getConfigManager().isRegistered(platform, quickHandle)) {
            send(sender, mm.deserialize(prefix() + msg(platform.getId() + "-already-exists"),
                    Placeholder.unparsed("handle", quickHandle)));
            return;
        }

        // Send "resolving" feedback
        send(sender, mm.deserialize(prefix() + msg(platform.getId() + "-resolving")));

        // Register
        plugin.getApi().registerChannel(platform, url)
                .thenAccept(entry -> plugin.getServer().getScheduler().runTask(plugin, () -> {
                    // Runs inside runTask, so the reply goes out on the main server thread. Both
                    // the name and handle placeholders get the entry's handle.
                    send(sender, mm.deserialize(prefix() + msg(platform.getId() + "-success"),
                            TagResolver.resolver(
                                Placeholder.unparsed("name", entry.getHandle()),
                                Placeholder.unparsed("handle", entry.getHandle()),
                                Placeholder.unparsed("url",    entry.getUrl())
                            )));
                }))
                .exceptionally(ex -> {
                    // The error reply is also scheduled on the main thread, while the log line
                    // below is written on whatever thread completed the future.
                    plugin.getServer().getScheduler().runTask(plugin, () ->
                            send(sender, mm.deserialize(prefix() + msg(platform.getId() + "-error"))));
                    plugin.getPluginLogger().warn("Error registering " + platform + " channel " + url + ": " + ex.getMessage());
                    // Returning null completes the derived future normally, so the failure ends
                    // here.
                    return null;
                });
    }

    private void handleList(CommandSender sender) {
        if (!sender.hasPermission("ytcounter.admin")) {
            send(sender, msg("no-permission"));
            return;
        }
        Collection<ChannelEntry> all = plugin.getChannelRegistry().getAll();
        send(sender, mm.deserialize(msg("list-header")));
        if (all.isEmpty()) {
            send(sender, mm.deserialize(msg("list-empty")));
            return;
        }
        for (ChannelEntry entry : all) {
            // YouTube entries use their own template; all other platforms share list-entry-social.
            String template = entry.getPlatform() == Platform.YOUTUBE
                    ? msg("list-entry-youtube")
                    : msg("list-entry-social");
            send(sender, mm.deserialize(template,
                    TagResolver.resolver(
                        Placeholder.unparsed("handle",   entry.getHandle()),
                        Placeholder.unparsed("url",      entry.getUrl())
                    )));
        }
    }

    private void handleRemove(CommandSender sender, String[] args) {
        if (!sender.hasPermission("ytcounter.admin")) {
            send(sender, msg("no-permission"));
            return;
        }
        if (args.length < 3) {
            send(sender, mm.deserialize(prefix() + msg("remove-usage")));
            return;
        }
        String platformStr = args[1];
        // Lower-cased so it matches the stored handles; the platform name is matched by
        // Platform.fromId.
        String handle = args[2].toLowerCase(Locale.ROOT);
        Platform platform = Platform.fromId(platformStr);

        if (platform == null) {
            // This text is built in code, not read from the messages file.
            send(sender, mm.deserialize(prefix() + "<red>Unknown platform: <platform>",
                    Placeholder.unparsed("platform", platformStr)));
            return;
        }

        // The boolean result alone decides between the success and not-found messages.
        boolean removed = plugin.getApi().unregisterChannel(platform, handle);
        if (removed) {
            send(sender, mm.deserialize(prefix() + msg("remove-success"),
                    TagResolver.resolver(
                        Placeholder.unparsed("handle", handle),
                        Placeholder.unparsed("platform", platform.getId())
                    )));
        } else {
            send(sender, mm.deserialize(prefix() + msg("remove-not-found"),
                    TagResolver.resolver(
                        Placeholder.unparsed("handle", handle),
                        Placeholder.unparsed("platform", platform.getId())
                    )));
        }
    }

    private void handleReload(CommandSender sender) {
        if (!sender.hasPermission("ytcounter.reload")) {
            send(sender, msg("no-permission"));
            return;
        }
        // The reload runs on the calling thread and finishes before the success message is sent.
        plugin.reload();
        send(sender, mm.deserialize(prefix() + msg("reload-success")));
    }

    private void handleInfo(CommandSender sender) {
        // Available without any permission check. PlaceholderAPI counts as present if the plugin
        // manager returns a plugin under that name.
        boolean papiPresent = plugin.getServer().getPluginManager()
                .getPlugin("PlaceholderAPI") != null;
        send(sender, mm.deserialize(msg("info-header")));
        send(sender, mm.deserialize(msg("info-version"),
                Placeholder.unparsed("version", plugin.getDescription().getVersion())));
        send(sender, mm.deserialize(msg("info-author")));
        send(sender, mm.deserialize(msg("info-channels"),
                Placeholder.unparsed("count", String.valueOf(plugin.getChannelRegistry().size()))));
        send(sender, mm.deserialize(msg("info-interval"),
                Placeholder.unparsed("interval", String.valueOf(plugin.getConfigManager().getUpdateInterval()))));
        send(sender, mm.deserialize(papiPresent ? msg("info-papi") : msg("info-papi-missing")));
    }

    private void sendHelp(CommandSender sender) {
        send(sender, mm.deserialize(msg("help-header")));
        // A missing help-lines list leaves just the header. Each item is turned into text with
        // String.valueOf.
        List<?> lines = plugin.getMessages().getList("help-lines");
        if (lines != null) {
            for (Object line : lines) {
                send(sender, mm.deserialize(String.valueOf(line)));
            }
        }
    }

    // ── Tab completion ────────────────────────────────────────────────────────

    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command,
                                       @NotNull String label, @NotNull String[] args) {
        List<String> completions = new ArrayList<>();
        if (args.length == 1) {
            // Only full sub-command names are offered, never the aliases, and they are filtered by
            // prefix against the typed text.
            List.of("youtube", "tiktok", "twitch", "list", "remove", "reload", "info", "help")
                    .stream()
                    .filter(s -> s.startsWith(args[0].toLowerCase()))
                    .forEach(completions::add);
        } else if (args.length == 2 && args[0].equalsIgnoreCase("remove")) {
            // suggest platform names
            for (Platform p : Platform.values()) {
                // Suggests platform ids that start with the text typed so far.
                if (p.getId().startsWith(args[1].toLowerCase())) completions.add(p.getId());
            }
        } else if (args.length == 3 && args[0].equalsIgnoreCase("remove")) {
            // suggest handles for selected platform
            Platform p = Platform.fromId(args[1]);
            // An unknown platform name gives no handle suggestions.
            if (p != null) {
                plugin.getChannelRegistry().getAll().stream()
                        .filter(e -> e.getPlatform() == p && e.getHandle().startsWith(args[2].toLowerCase()))
                        .map(e -> e.getHandle())
                        .forEach(completions::add);
            }
        } else if (args.length == 2 &&
                (args[0].equalsIgnoreCase("youtube") || args[0].equalsIgnoreCase("tiktok") || args[0].equalsIgnoreCase("twitch"))) {
            // suggest a URL placeholder hint
            completions.add("<url>");
        }
        // An empty list means no suggestions.
        return completions;
    }

    private void send(CommandSender sender, String miniMessage) {
        // The string form is parsed as MiniMessage, so tags in message texts are rendered.
        send(sender, mm.deserialize(miniMessage));
    }

    private void send(CommandSender sender, Component component) {
        sender.sendMessage(component);
    }

    private String msg(String key) {
        String value = plugin.getMessages().getString(key);
        // A missing key shows a visible red marker naming the key instead of passing null on.
        return value != null ? value : "<red>[missing message: " + key + "]";
    }

    private String prefix() {
        // Used when the messages file has no prefix entry.
        return plugin.getMessages().getString("prefix",
                "<gradient:#FF0000:#FF4444>[YTCounter]</gradient> ");
    }

    private String senderKey(CommandSender sender) {
        // Players are keyed by UUID. Other senders, such as the console, are keyed by name, so
        // senders with the same name share one cooldown.
        if (sender instanceof Player p) return p.getUniqueId().toString();
        return sender.getName();
    }
}
