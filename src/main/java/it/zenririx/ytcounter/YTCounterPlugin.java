/*
 * Wires the plugin's components together and drives their lifecycle on a Bukkit server. onEnable
 * builds them in a fixed order: config, logger, cache, channel registry, providers, channels,
 * internal API, scheduler, then the PlaceholderAPI expansion and the /counter command. Components
 * that receive the plugin reach each other later through the accessors, so a field must be set
 * before any component that reads it runs. reload stops the scheduler, re-reads config, empties
 * the cache and channel registry, rebuilds channels and providers, and restarts. onDisable stops
 * the scheduler and unregisters the expansion.
 */
package it.zenririx.ytcounter;

import it.zenririx.ytcounter.api.platform.ProviderRegistry;
import it.zenririx.ytcounter.api.platform.TikTokAPIProvider;
import it.zenririx.ytcounter.api.platform.TwitchAPIProvider;
import it.zenririx.ytcounter.api.platform.YouTubeAPIProvider;
import it.zenririx.ytcounter.cache.CounterCache;
import it.zenririx.ytcounter.command.CounterCommand;
import it.zenririx.ytcounter.config.ConfigManager;
import it.zenririx.ytcounter.internal.YTCounterAPI;
import it.zenririx.ytcounter.model.ChannelEntry;
import it.zenririx.ytcounter.placeholder.YTCounterExpansion;
import it.zenririx.ytcounter.scheduler.ChannelRegistry;
import it.zenririx.ytcounter.scheduler.UpdateScheduler;
import it.zenririx.ytcounter.util.PluginLogger;

import java.util.List;

import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Entry point for YTCounter.
 */
public final class YTCounterPlugin extends JavaPlugin {

    /**
     * All fields stay null until onEnable assigns them, so the accessors below return null if they
     * are called before enabling.
     */
    private ConfigManager configManager;
    private PluginLogger pluginLogger;
    private ProviderRegistry providerRegistry;
    private ChannelRegistry channelRegistry;
    private CounterCache cache;
    private UpdateScheduler scheduler;
    private YTCounterAPI api;
    private YTCounterExpansion papiExpansion;

    @Override
    public void onEnable() {
        // 1. Config first — logger and providers depend on it
        configManager = new ConfigManager(this);
        configManager.load();

        // 2. Logger
        pluginLogger = new PluginLogger(this);

        // 3. Cache
        cache = new CounterCache(this);

        // 4. Channel registry
        channelRegistry = new ChannelRegistry();

        // 5. Register all platform providers
        providerRegistry = new ProviderRegistry();
        // setupProviders creates its own fresh registry, so the instance assigned on the line
        // above is replaced straight away.
        setupProviders();

        // 6. Load channels from config
        loadChannels();

        // 7. Build internal API
        api = new YTCounterAPI(this);

        // 8. Start the scheduler
        scheduler = new UpdateScheduler(this);
        // The scheduler starts only after channels are registered and the API exists, because it
        // is given the plugin and can reach both through the accessors.
        scheduler.start();

        // 9. PlaceholderAPI expansion
        registerPapiExpansion();

        // 10. Command
        registerCommands();

        // The version comes from the plugin descriptor. The channel total is the registry size
        // after loadChannels.
        pluginLogger.info("YTCounter v" + getDescription().getVersion()
                + " enabled! " + channelRegistry.size() + " channel(s) loaded.");
    }

    @Override
    public void onDisable() {
        // These null guards cover a disable that runs after onEnable stopped before creating these
        // objects.
        if (scheduler != null) scheduler.stop();
        // papiExpansion stays null when PlaceholderAPI was missing at enable time, so there is
        // then nothing to unregister.
        if (papiExpansion != null) papiExpansion.unregister();
        if (pluginLogger != null) pluginLogger.info("YTCounter disabled.");
    }

    /**
     * Full reload: stop scheduler, re-read config, clear cache, reload channels and providers, restart.
     */
    public void reload() {
        // The scheduler is stopped first so that no update runs while the cache and channel
        // registry are being emptied and refilled.
        if (scheduler != null) scheduler.stop();

        configManager.load();
        pluginLogger.reload(this);
        cache.clear();
        channelRegistry.clear();

        loadChannels();
        // Rebuilding creates new provider objects, so the Twitch provider's cached OAuth token is
        // discarded. The configured or not-configured status is logged again against the new
        // settings.
        setupProviders();

        scheduler.start();
        pluginLogger.info("Configuration reloaded. " + channelRegistry.size() + " channel(s) loaded.");
    }

    // ---------- Private helpers ----------

    private void setupProviders() {
        // Each call makes a new registry, so providers are replaced rather than registered twice.
        // After a reload, getProviderRegistry returns this new instance.
        providerRegistry = new ProviderRegistry();

        providerRegistry.register(new YouTubeAPIProvider(this));
        providerRegistry.register(new TwitchAPIProvider(this));
        providerRegistry.register(new TikTokAPIProvider(this));

        // The registry is backed by an EnumMap, so status lines are logged in the declaration
        // order of the Platform enum.
        providerRegistry.getAll().forEach(provider -> {
            if (provider.isConfigured()) {
                pluginLogger.info(provider.getPlatform().getId() + " provider: configured ✓");
            } else {
                pluginLogger.warn(provider.getPlatform().getId()
                        + " provider: not fully configured (check api-key / client-id in config.yml)");
            }
        });
    }

    private void loadChannels() {
        List<ChannelEntry> entries = configManager.loadChannels();
        for (ChannelEntry entry : entries) {
            channelRegistry.register(entry);
        }
    }

    private void registerPapiExpansion() {
        // Without PlaceholderAPI the method only logs warnings and returns, leaving papiExpansion
        // null. The rest of the plugin keeps running.
        if (getServer().getPluginManager().getPlugin("PlaceholderAPI") == null) {
            pluginLogger.warn("PlaceholderAPI not found. Placeholders will not work.");
            pluginLogger.warn("Download PAPI from: https://www.spigotmc.org/resources/placeholderapi.6245/");
            return;
        }
        papiExpansion = new YTCounterExpansion(this);
        papiExpansion.register();
        pluginLogger.info("PlaceholderAPI expansion registered.");
    }

    private void registerCommands() {
        CounterCommand handler = new CounterCommand(this);
        // getCommand returns null when the command is not declared in plugin.yml. One handler
        // object serves as both executor and tab completer.
        PluginCommand cmd = getCommand("counter");
        if (cmd != null) {
            cmd.setExecutor(handler);
            cmd.setTabCompleter(handler);
        } else {
            pluginLogger.severe("Failed to register /counter command. Is plugin.yml correct?");
        }
    }

    // ---------- Accessors ----------

    public ConfigManager getConfigManager()           { return configManager; }
    public PluginLogger getPluginLogger()             { return pluginLogger; }
    /**
     * Callers that kept a reference from before a reload still hold the old registry, because
     * setupProviders swaps in a new one.
     */
    public ProviderRegistry getProviderRegistry()     { return providerRegistry; }
    public ChannelRegistry getChannelRegistry()       { return channelRegistry; }
    public CounterCache getCache()                    { return cache; }
    public UpdateScheduler getScheduler()             { return scheduler; }
    public YTCounterAPI getApi()                      { return api; }
    public FileConfiguration getMessages()            { return configManager.getMessages(); }
}
