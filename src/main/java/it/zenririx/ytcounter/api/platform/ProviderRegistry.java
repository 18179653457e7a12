package it.zenririx.ytcounter.api.platform;

import it.zenririx.ytcounter.model.Platform;

import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;
import java.util.Optional;

/**
 * Registry that holds all loaded {@link PlatformAPIProvider} instances,
 * keyed by their {@link Platform}.
 */
public final class ProviderRegistry {

    /**
     * EnumMap keeps at most one provider per platform and iterates in the enum's declaration
     * order.
     */
    private final Map<Platform, PlatformAPIProvider> providers = new EnumMap<>(Platform.class);

    public void register(PlatformAPIProvider provider) {
        // A second provider for the same platform replaces the first.
        providers.put(provider.getPlatform(), provider);
    }

    public Optional<PlatformAPIProvider> get(Platform platform) {
        return Optional.ofNullable(providers.get(platform));
    }

    public Collection<PlatformAPIProvider> getAll() {
        // This is a live view of the map, not a copy.
        return providers.values();
    }

    /** Returns true if a provider is registered for the given platform */
    public boolean has(Platform platform) {
        return providers.containsKey(platform);
    }
}
