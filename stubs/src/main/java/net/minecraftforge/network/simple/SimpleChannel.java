// Stand-in for Forge's SimpleChannel: real behaviour, written from this mod's calls.
package net.minecraftforge.network.simple;

import io.netty.buffer.Unpooled;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * A message channel on one machine: a message sent is encoded into a FriendlyByteBuf, decoded
 * again and handed to its handler, once for each player it goes to.
 */
public class SimpleChannel {
    /**
     * The player whose client sends the messages that go to the server (sendToServer): the host sets
     * this to the player it acts for; with none, such messages are dropped.
     */
    public static volatile Supplier<ServerPlayer> localPlayer = () -> null;

    private final ResourceLocation name;
    private final Map<Class<?>, Entry<?>> byClass = new HashMap<>();
    private final Map<Integer, Entry<?>> byIndex = new HashMap<>();

    public SimpleChannel(ResourceLocation name) { this.name = name; }

    public ResourceLocation getName() { return name; }

    private record Entry<M>(int index, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, M> decoder,
                            BiConsumer<M, Supplier<NetworkEvent.Context>> handler, Optional<NetworkDirection> direction) {}

    public <M> void registerMessage(int index, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
        registerMessage(index, type, encoder, decoder, handler, Optional.empty());
    }

    public <M> void registerMessage(int index, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> handler, Optional<NetworkDirection> direction) {
        if (byIndex.containsKey(index)) throw new IllegalArgumentException("Duplicate message index " + index + " on " + name);
        Entry<M> e = new Entry<>(index, type, encoder, decoder, handler, direction);
        byClass.put(type, e);
        byIndex.put(index, e);
    }

    public <M> MessageBuilder<M> messageBuilder(Class<M> type, int id) { return new MessageBuilder<>(this, type, id, null); }

    public <M> MessageBuilder<M> messageBuilder(Class<M> type, int id, NetworkDirection direction) { return new MessageBuilder<>(this, type, id, direction); }

    @SuppressWarnings("unchecked")
    private <M> void deliver(M message, NetworkDirection direction, ServerPlayer sender) {
        Entry<M> e = (Entry<M>) byClass.get(message.getClass());
        if (e == null) throw new IllegalArgumentException("Invalid message " + message.getClass().getName() + " on channel " + name);
        if (e.direction().isPresent() && e.direction().get() != direction) throw new IllegalStateException("Message " + e.type().getSimpleName() + " is not sent " + direction);
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        try {
            buf.m_130130_(e.index());
            if (e.encoder() != null) e.encoder().accept(message, buf);
            int index = buf.m_130242_();
            Entry<M> in = (Entry<M>) byIndex.get(index);
            M decoded = in.decoder() == null ? message : in.decoder().apply(buf);
            NetworkEvent.Context ctx = new NetworkEvent.Context(direction, sender);
            // the position packet comes before what follows it: this machine's client player is at its server player's place first
            if (direction == NetworkDirection.PLAY_TO_CLIENT && net.minecraft.client.Minecraft.m_91087_().f_91074_ != null) standin.Host.place(localPlayer.get());
            if (in.handler() != null) in.handler().accept(decoded, () -> ctx);
        } finally {
            buf.release();
        }
    }

    /** send: to each player the target reaches (or to the server) */
    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        if (target.getDirection() == NetworkDirection.PLAY_TO_SERVER) { sendToServer(message); return; }
        // Only this machine's client is here: a message to another player's client goes nowhere.
        for (ServerPlayer p : target.players()) if (p != null && p == localPlayer.get()) deliver(message, NetworkDirection.PLAY_TO_CLIENT, null);
    }

    public <M> void sendToServer(M message) {
        ServerPlayer p = localPlayer.get();
        if (p != null) deliver(message, NetworkDirection.PLAY_TO_SERVER, p);
    }

    /**
     * The connection argument is ignored: unlike Forge, which sends over that connection, this
     * stub delivers the message on this machine in the given direction, with no sender in the
     * context.
     */
    public <M> void sendTo(M message, net.minecraft.network.Connection connection, NetworkDirection direction) {
        deliver(message, direction, null);
    }

    public <M> void reply(M message, NetworkEvent.Context context) {
        // Forge sends the reply back over the context's connection; this stub delivers it locally
        // in the reversed direction, with no sender in the new context.
        deliver(message, context.getDirection().reply(), null);
    }

    public static final class MessageBuilder<M> {
        private final SimpleChannel channel;
        private final Class<M> type;
        private final int id;
        private final NetworkDirection direction;
        private BiConsumer<M, FriendlyByteBuf> encoder;
        private Function<FriendlyByteBuf, M> decoder;
        private BiConsumer<M, Supplier<NetworkEvent.Context>> consumer;

        MessageBuilder(SimpleChannel channel, Class<M> type, int id, NetworkDirection direction) { this.channel = channel; this.type = type; this.id = id; this.direction = direction; }

        public MessageBuilder<M> encoder(BiConsumer<M, FriendlyByteBuf> encoder) { this.encoder = encoder; return this; }
        public MessageBuilder<M> decoder(Function<FriendlyByteBuf, M> decoder) { this.decoder = decoder; return this; }
        public MessageBuilder<M> consumerMainThread(BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
            // Forge passes the handler through enqueueWork; here it is called directly on the
            // delivering thread, so an exception it throws leaves through send and the packet is
            // not marked handled.
            this.consumer = (m, ctx) -> { handler.accept(m, ctx); ctx.get().setPacketHandled(true); };
            return this;
        }
        public MessageBuilder<M> consumerNetworkThread(BiConsumer<M, Supplier<NetworkEvent.Context>> handler) { this.consumer = handler; return this; }
        public void add() { channel.registerMessage(id, type, encoder, decoder, consumer, Optional.ofNullable(direction)); }
    }
}
