// Stand-in for Forge's PacketDistributor: real behaviour, written from this mod's calls.
package net.minecraftforge.network;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Supplier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/** Who a message goes to: a target names the players (or the server) that receive it. */
public class PacketDistributor<T> {
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>((d, s) -> List.of(s.get()), NetworkDirection.PLAY_TO_CLIENT);
    public static final PacketDistributor<Void> ALL = new PacketDistributor<>((d, s) -> players(), NetworkDirection.PLAY_TO_CLIENT);
    public static final PacketDistributor<Void> SERVER = new PacketDistributor<>((d, s) -> List.of(), NetworkDirection.PLAY_TO_SERVER);
    public static final PacketDistributor<ResourceKey<Level>> DIMENSION = new PacketDistributor<>((d, s) -> {
        ResourceKey<Level> dim = s.get();
        return players().stream().filter(p -> p.m_9236_().m_46472_() == dim).toList();
    }, NetworkDirection.PLAY_TO_CLIENT);
    /**
     * Forge sends to the players whose clients track the entity; this stub takes every player in
     * the entity's level except the entity itself, with no tracking range.
     */
    public static final PacketDistributor<Entity> TRACKING_ENTITY = new PacketDistributor<>((d, s) -> {
        Entity e = s.get();
        return players().stream().filter(p -> p != e && p.m_9236_() == e.m_9236_()).toList();
    }, NetworkDirection.PLAY_TO_CLIENT);
    /**
     * Here too the level is used in place of tracking, as in Forge's version, plus the entity
     * itself when it is a server player not already in the list.
     */
    public static final PacketDistributor<Entity> TRACKING_ENTITY_AND_SELF = new PacketDistributor<>((d, s) -> {
        Entity e = s.get();
        List<ServerPlayer> out = new ArrayList<>(players().stream().filter(p -> p.m_9236_() == e.m_9236_()).toList());
        if (e instanceof ServerPlayer sp && !out.contains(sp)) out.add(sp);
        return out;
    }, NetworkDirection.PLAY_TO_CLIENT);
    public static final PacketDistributor<TargetPoint> NEAR = new PacketDistributor<>((d, s) -> {
        TargetPoint t = s.get();
        return players().stream().filter(p -> p != t.excluded && p.m_9236_().m_46472_() == t.dim && p.m_20275_(t.x, t.y, t.z) < t.r2).toList();
    }, NetworkDirection.PLAY_TO_CLIENT);

    private static List<ServerPlayer> players() {
        MinecraftServer server = net.minecraftforge.server.ServerLifecycleHooks.getCurrentServer();
        return server == null ? List.of() : new ArrayList<>(server.m_6846_().m_11314_());
    }

    private final BiFunction<PacketDistributor<T>, Supplier<T>, List<ServerPlayer>> targets;
    private final NetworkDirection direction;

    private PacketDistributor(BiFunction<PacketDistributor<T>, Supplier<T>, List<ServerPlayer>> targets, NetworkDirection direction) {
        this.targets = targets;
        this.direction = direction;
    }

    public PacketTarget with(Supplier<T> input) { return new PacketTarget(() -> targets.apply(this, input), direction); }

    public PacketTarget noArg() { return new PacketTarget(() -> targets.apply(this, () -> null), direction); }

    public static final class PacketTarget {
        private final Supplier<List<ServerPlayer>> players;
        private final NetworkDirection direction;

        PacketTarget(Supplier<List<ServerPlayer>> players, NetworkDirection direction) { this.players = players; this.direction = direction; }

        /** The players this target reaches (empty for the server target). */
        public List<ServerPlayer> players() { return players.get(); }

        public NetworkDirection getDirection() { return direction; }
    }

    public static final class TargetPoint {
        final ServerPlayer excluded;
        final double x, y, z, r2;
        final ResourceKey<Level> dim;

        public TargetPoint(ServerPlayer excluded, double x, double y, double z, double r2, ResourceKey<Level> dim) { this.excluded = excluded; this.x = x; this.y = y; this.z = z; this.r2 = r2; this.dim = dim; }
        public TargetPoint(double x, double y, double z, double r2, ResourceKey<Level> dim) { this(null, x, y, z, r2, dim); }

        public static Supplier<TargetPoint> p(double x, double y, double z, double r, ResourceKey<Level> dim) { TargetPoint t = new TargetPoint(x, y, z, r * r, dim); return () -> t; }
    }
}
