package it.zenririx.ytcounter.scheduler;

import it.zenririx.ytcounter.YTCounterPlugin;
import it.zenririx.ytcounter.api.platform.PlatformAPIProvider;
import it.zenririx.ytcounter.model.ChannelEntry;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Periodically refreshes every registered channel and stores the result in the
 * plugin's cache.
 *
 * <p>The scheduler uses a single dedicated daemon thread. Each refresh is
 * dispatched to {@link PlatformAPIProvider#fetchCount} and the result is
 * stored in the cache on success. Failures of a fetch are logged.
 */
public final class UpdateScheduler {

    private final YTCounterPlugin plugin;

    private ScheduledExecutorService executor;
    private ScheduledFuture<?>       task;

    public UpdateScheduler(YTCounterPlugin plugin) {
        this.plugin = plugin;
    }

    /** Start the recurring refresh loop, stopping any previous one first. */
    public void start() {
        // Stopping first keeps a second start from leaving the old executor running a parallel
        // loop.
        stop();
        this.executor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "YTCounter-Scheduler");
            // Daemon, so this thread never keeps the JVM alive at shutdown.
            t.setDaemon(true);
            return t;
        });

        long intervalSeconds = plugin.getConfigManager().getUpdateInterval();
        // Runs never overlap on the single thread. An exception escaping refreshAll cancels all
        // later runs. A non-positive interval makes this throw IllegalArgumentException.
        this.task = executor.scheduleAtFixedRate(
                this::refreshAll,
                0L,                       // initial delay — also fires immediately on startup
                intervalSeconds,
                TimeUnit.SECONDS
        );
        plugin.getPluginLogger().info("Update scheduler started (interval: " + intervalSeconds + "s)");
    }

    /** Stop the loop and shut down the underlying executor. */
    public void stop() {
        if (task != null && !task.isCancelled()) {
            task.cancel(false);
        }
        if (executor != null && !executor.isShutdown()) {
            // shutdownNow interrupts a running refresh and discards a queued refreshNow task.
            executor.shutdownNow();
        }
    }

    /** Trigger an immediate asynchronous refresh. */
    public void refreshNow() {
        // Submitting to a shut-down executor would throw RejectedExecutionException.
        if (executor == null || executor.isShutdown()) {
            plugin.getPluginLogger().warn("Scheduler is not running, cannot force refresh.");
            return;
        }
        // Runs on the same thread, so it waits for any scheduled run in progress.
        executor.submit(this::refreshAll);
    }

    private void refreshAll() {
        // Channels added or removed during the loop may or may not be visited.
        for (ChannelEntry entry : plugin.getChannelRegistry().getAll()) {
            refreshChannel(entry);
        }
    }

    private void refreshChannel(ChannelEntry entry) {
        plugin.getProviderRegistry().get(entry.getPlatform()).ifPresentOrElse(
                provider -> fetchAndCache(provider, entry),
                () -> plugin.getPluginLogger().warn("No provider registered for platform: " + entry.getPlatform())
        );
    }

    private void fetchAndCache(PlatformAPIProvider provider, ChannelEntry entry) {
        // The future is not awaited, so a run ends before its fetches do. A fetch slower than the
        // interval can overlap the next one for the same channel. Returning null from
        // exceptionally swallows the failure, including one thrown inside thenAccept.
        provider.fetchCount(entry)
                .thenAccept(data -> {
                    plugin.getCache().put(entry.getCacheKey(), data);
                    plugin.getPluginLogger().debug("Refreshed " + entry.getCacheKey() + " → " + data.getCount());
                })
                .exceptionally(ex -> {
                    plugin.getPluginLogger().warn("Failed to refresh " + entry.getCacheKey() + ": " + ex.getMessage());
                    return null;
                });
    }
}
