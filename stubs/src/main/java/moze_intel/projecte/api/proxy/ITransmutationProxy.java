// Stand-in for ProjectE's ITransmutationProxy: plain, written from this mod's calls.
package moze_intel.projecte.api.proxy;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import moze_intel.projecte.api.capabilities.IKnowledgeProvider;

/** Each player's knowledge provider, online or not, kept by player UUID. */
public class ITransmutationProxy {
    public static final ITransmutationProxy INSTANCE = new ITransmutationProxy();

    private final Map<UUID, IKnowledgeProvider> providers = new ConcurrentHashMap<>();

    protected ITransmutationProxy() {
    }

    public IKnowledgeProvider getKnowledgeProviderFor(UUID playerUUID) {
        return providers.computeIfAbsent(playerUUID, IKnowledgeProvider::new);
    }
}
