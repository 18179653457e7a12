package it.zenririx.ytcounter.api.platform;

import it.zenririx.ytcounter.model.ChannelData;
import it.zenririx.ytcounter.model.ChannelEntry;
import it.zenririx.ytcounter.model.Platform;

import java.util.concurrent.CompletableFuture;

/**
 * Contract that every platform (YouTube, Twitch, TikTok, …) must implement
 * to be usable by YTCounter.
 *
 * <p>To add a new platform, create a class that implements this interface
 * and register it in {@link it.zenririx.ytcounter.YTCounterPlugin#setupProviders()}.
 */
public interface PlatformAPIProvider {

    /**
     * Returns the {@link Platform} this provider handles.
     */
    Platform getPlatform();

    /**
     * Resolves a raw URL or handle string into a fully-populated {@link ChannelEntry}.
     * This makes one or more HTTP calls to the platform's API.
     *
     * @param rawInput a URL, handle (@name or plain name), or channel ID
     * @return a CompletableFuture containing the resolved ChannelEntry
     */
    CompletableFuture<ChannelEntry> resolveChannel(String rawInput);

    /**
     * Fetches the current count for the given channel.
     *
     * @param entry the channel to fetch data for
     * @return a CompletableFuture containing the populated ChannelData
     */
    CompletableFuture<ChannelData> fetchCount(ChannelEntry entry);

    /**
     * Returns true if this provider is properly configured to make API calls.
     */
    boolean isConfigured();
}
