// Stand-in for Forge's NetworkRegistry: real behaviour, written from this mod's calls.
package net.minecraftforge.network;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.simple.SimpleChannel;

public class NetworkRegistry {
    public static final String ABSENT = "ABSENT \uD83E\uDD14";
    public static final String ACCEPTVANILLA = "ALLOWVANILLA \uD83D\uDC93\uD83D\uDC93\uD83D\uDC93";
    private static final Map<ResourceLocation, SimpleChannel> CHANNELS = new HashMap<>();

    public static synchronized SimpleChannel newSimpleChannel(ResourceLocation name, Supplier<String> networkProtocolVersion, Predicate<String> clientAcceptedVersions, Predicate<String> serverAcceptedVersions) {
        if (CHANNELS.containsKey(name)) throw new IllegalArgumentException("Network channel " + name + " already registered.");
        String version = networkProtocolVersion.get();
        // Forge keeps the two version predicates for the login handshake; this stub has no
        // handshake and only checks, at creation, that both accept the channel's own version.
        if (!clientAcceptedVersions.test(version) || !serverAcceptedVersions.test(version)) throw new IllegalStateException("Channel " + name + " does not accept its own protocol version " + version);
        SimpleChannel channel = new SimpleChannel(name);
        CHANNELS.put(name, channel);
        return channel;
    }

    public static synchronized SimpleChannel getChannel(ResourceLocation name) { return CHANNELS.get(name); }
}
