package dev.elsazo.mining;

import com.mojang.datafixers.util.Pair;

import dev.elsazo.ElsaZo;
import dev.elsazo.boss.RealmTeleport;
import dev.elsazo.client.LogoutWarningOverlay;
import dev.elsazo.core.MessageThrottle;
import dev.elsazo.data.PlayerIdentity;
import dev.elsazo.data.ZoneManager;
import dev.elsazo.gadget.RecallCrystal;
import dev.elsazo.network.NetworkHandler;
import dev.elsazo.ultima.SoulLedger;
import dev.elsazo.ultima.rift.RiftManager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.stream.Stream;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BoatItem;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.player.FillBucketEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.entity.player.PlayerSetSpawnEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * The Mining World: a separate dimension players visit on a time budget.
 *
 * Rules of the world:
 * - Time: every player has {MAX_TICKS} of presence on their account.
 *   Leaving stops the clock. Once the account is used up, they are sent home
 *   and can only return after {COOLDOWN_TICKS} have passed since they left.
 * - Distance: the entry point is at least {MIN_DISTANCE} blocks from the
 *   center on one axis, as far as the world border allows.
 * - Construction: only creative operators may place blocks, use buckets,
 *   boats or spawn eggs here.
 * - Segregation: no entry from the rift, a boss realm, a vehicle or a bed, and
 *   no travel in or out except through this class (operators excepted).
 *
 * The history of the visits is kept in a SavedData, and the admin can wipe
 * the world: we delete its folder and it regenerates fresh on restart.
 */
@Mod.EventBusSubscriber(modid = "elsazo")
public final class MiningWorld {

    public static final ResourceKey<Level> DIM = ResourceKey.m_135785_(
            Registries.f_256858_, new ResourceLocation("elsazo", "mining"));

    /**
     * At 20 ticks a second, 144_000 ticks is 2 hours. These are public and mutable, and every
     * check reads them live.
     */
    public static long MAX_TICKS = 144_000;
    /**
     * The cooldown is counted from leftAt, the end of the last visit, not from when the account
     * ran out.
     */
    public static long COOLDOWN_TICKS = 144_000;
    public static int MIN_DISTANCE = 4_000_000;
    public static boolean ENABLED = true;

    private static final int SURFACE_Y = 100;
    /** Set while we teleport, so onTravel lets our own moves through. */
    private static boolean moving;
    /** Reset pending for the next start: nobody else gets in while it is. */
    private static boolean resetPending;
    /**
     * This file sits in the world root. scheduleReset writes it and onAboutToStart reads it on the
     * next boot.
     */
    private static final String RESET_FLAG = "elsazo_mining_reset.flag";

    private MiningWorld() {
    }

    /**
     * Snapshot of a player's account with the world.
     * used: ticks accumulated since the last completed cooldown.
     * inSince: tick on which the current visit began, -1 if outside.
     * leftAt: tick on which the last visit ended (to count the cooldown).
     * backDim/backPos: where they came from, to send them back there.
     * sendBackOnLogin: set when the player logs out inside the world.
     */
    static final class Visit {
        long used;
        /**
         * -1 means no open visit. Any other value is an overworld game time.
         */
        long inSince = -1;
        /**
         * -1 means the player has never left, so the cooldown reset in enter is skipped.
         */
        long leftAt = -1;
        @Nullable ResourceKey<Level> backDim;
        Vec3 backPos = Vec3.f_82478_;
        float backYaw;
        float backPitch;
        boolean sendBackOnLogin;
    }

    /** Per-player visit accounts, saved with the overworld's data. */
    public static final class State extends SavedData {
        private static final String NAME = "elsazo_mining";
        final Map<UUID, Visit> visits = new HashMap<>();

        /**
         * The accounts live in the overworld's saved data, so they survive the wipe, which deletes
         * only the Mining World's own folder.
         */
        static State get(MinecraftServer server) {
            ServerLevel overworld = server.m_129783_();
            return overworld.m_8895_().m_164861_(State::load,
                    State::new, NAME);
        }

        /**
         * This creates an entry on first use, so code paths that only read, like returnPoint and
         * the ticker, use visits.get instead.
         */
        Visit of(UUID player) {
            return visits.computeIfAbsent(player, k -> new Visit());
        }

        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            // The back fields are written only when backDim is set. On load, a missing BackDim
            // leaves backDim null, and sendBack then falls back to the overworld spawn.
            ListTag list = new ListTag();
            visits.forEach((id, v) -> {
                CompoundTag t = new CompoundTag();
                t.m_128362_("Id", id);
                t.m_128356_("Used", v.used);
                t.m_128356_("In", v.inSince);
                t.m_128356_("Left", v.leftAt);
                if (v.backDim != null) {
                    t.m_128359_("BackDim", v.backDim.m_135782_().toString());
                    t.m_128347_("X", v.backPos.f_82479_);
                    t.m_128347_("Y", v.backPos.f_82480_);
                    t.m_128347_("Z", v.backPos.f_82481_);
                    t.m_128350_("Yaw", v.backYaw);
                    t.m_128350_("Pitch", v.backPitch);
                }
                t.m_128379_("SendBack", v.sendBackOnLogin);
                list.add(t);
            });
            tag.m_128365_("Visits", list);
            return tag;
        }

        static State load(CompoundTag tag) {
            State s = new State();
            // 10 is the NBT compound tag type.
            ListTag list = tag.m_128437_("Visits", 10);
            for (int i = 0; i < list.size(); i++) {
                CompoundTag t = list.m_128728_(i);
                Visit v = new Visit();
                v.used = t.m_128454_("Used");
                v.inSince = t.m_128454_("In");
                v.leftAt = t.m_128454_("Left");
                if (t.m_128441_("BackDim")) {
                    v.backDim = ResourceKey.m_135785_(Registries.f_256858_,
                            new ResourceLocation(t.m_128461_("BackDim")));
                    v.backPos = new Vec3(t.m_128459_("X"), t.m_128459_("Y"),
                            t.m_128459_("Z"));
                    v.backYaw = t.m_128457_("Yaw");
                    v.backPitch = t.m_128457_("Pitch");
                }
                v.sendBackOnLogin = t.m_128471_("SendBack");
                s.visits.put(t.m_128342_("Id"), v);
            }
            return s;
        }
    }

    /** A single global clock: the overworld's (survives the Mining World). */
    private static long now(MinecraftServer server) {
        return server.m_129783_().m_46467_();
    }

    public static boolean inside(ServerPlayer p) {
        return p.m_9236_().m_46472_().equals(DIM);
    }

    /** Remaining time for a player, already counting the current visit if any. */
    private static long left(Visit v, long now) {
        long used = v.used + (v.inSince >= 0 ? now - v.inSince : 0);
        return Math.max(0, MAX_TICKS - used);
    }

    /**
     * Example: 144_000 ticks is 7_200 s, shown as "2:00:00"; 1_250 ticks is 62 s, shown as "1:02".
     */
    private static String clock(long ticks) {
        long s = ticks / 20;
        return s >= 3600
                ? "%d:%02d:%02d".formatted(s / 3600, (s / 60) % 60, s % 60)
                : "%d:%02d".formatted(s / 60, s % 60);
    }

    /**
     * Where the player should go back if they leave the Mining World: the point
     * from which they came, or the overworld surface if there is no memory.
     * Null if the player is not inside.
     */
    @Nullable
    public static Pair<ResourceKey<Level>, Vec3> returnPoint(ServerPlayer p) {
        // The overworld spawn column is used when there is no memory, when the memory points into
        // this world, or when the server has no level for that key.
        if (!inside(p)) return null;
        Visit v = State.get(p.f_8924_).visits.get(p.m_20148_());
        if (v != null && v.backDim != null && !v.backDim.equals(DIM)
                && p.f_8924_.m_129880_(v.backDim) != null) {
            return Pair.of(v.backDim, v.backPos);
        }
        ServerLevel over = p.f_8924_.m_129783_();
        return Pair.of(Level.f_46428_,
                Vec3.m_82539_(over.m_5452_(
                        Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, over.m_220360_())));
    }

    // ------------------------------------------------------------------
    // Client sync: whether we are inside and where to return if we leave.
    // ------------------------------------------------------------------

    /** Server -> client: Mining World return point (or that the player is not inside). */
    public record ReturnInfo(boolean inside, String dim, int x, int y, int z) {
        /**
         * The field order and the 64-character limit must match decode exactly.
         */
        public static void encode(ReturnInfo p, FriendlyByteBuf buf) {
            buf.writeBoolean(p.inside);
            buf.m_130072_(p.dim, 64);
            buf.writeInt(p.x);
            buf.writeInt(p.y);
            buf.writeInt(p.z);
        }

        public static ReturnInfo decode(FriendlyByteBuf buf) {
            return new ReturnInfo(buf.readBoolean(), buf.m_130136_(64),
                    buf.readInt(), buf.readInt(), buf.readInt());
        }

        public static void handle(ReturnInfo p, Supplier<NetworkEvent.Context> ctx) {
            // The work runs on the main thread, and the client branch keeps LogoutWarningOverlay from
            // being touched on a dedicated server.
            ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> LogoutWarningOverlay.setLocation(
                            p.inside, p.dim, p.x, p.y, p.z)));
            ctx.get().setPacketHandled(true);
        }
    }

    private static void sendInfo(ServerPlayer p) {
        Pair<ResourceKey<Level>, Vec3> back = returnPoint(p);
        // Floor rounds negative coordinates down, so -0.5 becomes -1, not 0.
        ReturnInfo info = back == null
                ? new ReturnInfo(false, "", 0, 0, 0)
                : new ReturnInfo(true, back.getFirst().m_135782_().m_135815_(),
                (int) Math.floor(back.getSecond().f_82479_),
                (int) Math.floor(back.getSecond().f_82480_),
                (int) Math.floor(back.getSecond().f_82481_));
        NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> p), info);
    }

    // ------------------------------------------------------------------
    // Entry and exit
    // ------------------------------------------------------------------

    /** Sends the player into the Mining World if every rule allows it. */
    public static void enter(ServerPlayer p) {
        MinecraftServer server = p.f_8924_;
        ServerLevel mine = server.m_129880_(DIM);
        // The world counts as disabled both by the switch and when the server has no level for
        // DIM.
        if (!ENABLED || mine == null) {
            say(p, "message.elsazo.mining.disabled");
            return;
        }
        // A player already inside is ignored without a message.
        if (inside(p)) return;
        if (resetPending) {
            say(p, "message.elsazo.mining.resetting");
            return;
        }

        long now = now(server);
        State st = State.get(server);
        Visit v = st.of(p.m_20148_());

        // Long cooldown since the last time we left: clock and history clean.
        if (v.leftAt >= 0 && now - v.leftAt >= COOLDOWN_TICKS) {
            v.used = 0;
        }
        // The shown wait is clamped at 0 so it never prints negative.
        if (v.used >= MAX_TICKS) {
            say(p, "message.elsazo.mining.cooldown",
                    clock(Math.max(0, v.leftAt + COOLDOWN_TICKS - now)));
            return;
        }
        int fight = RecallCrystal.getCombatSecondsLeft(p);
        if (fight > 0) {
            say(p, "message.elsazo.mining.combat", fight);
            return;
        }
        SoulLedger u = SoulLedger.load(server);
        if (u.active && u.where == SoulLedger.SoulLocation.INVENTORY
                && PlayerIdentity.getPlayerUuid(p).equals(u.holder)) {
            say(p, "message.elsazo.mining.ultima");
            return;
        }
        // No entry from the rift, a boss realm, a vehicle or a bed.
        if (p.m_9236_().m_46472_().equals(RiftManager.RIFT_LEVEL_KEY)
                || RealmTeleport.isRealm(p.m_9236_()) || p.m_20159_()
                || p.m_5803_()) {
            say(p, "message.elsazo.mining.not_here");
            return;
        }

        // Where to return when the visit ends.
        v.backDim = p.m_9236_().m_46472_();
        v.backPos = p.m_20182_();
        v.backYaw = p.m_146908_();
        v.backPitch = p.m_146909_();
        v.sendBackOnLogin = false;

        // At least MIN_DISTANCE blocks from the center on one axis.
        RandomSource r = mine.f_46441_;
        // The border can only reach so far: shrink the target radius to fit
        // inside it, or every |x|/|z| would exceed the radius of the world and
        // it would never find a valid column (hang).
        int border = (int) Math.min(2.9E07, mine.m_6857_().m_61959_() / 2.0 - 1000);
        // Keeping min 1000 under border leaves a non-empty band for the loop to land in.
        int min = Math.min(MIN_DISTANCE, border - 1000);
        int x, z;
        do {
            // Both axes are drawn over the whole square, and the loop retries until at least one
            // of them reaches min. For example, (3_500, 12) is accepted and (900, -2_000) is drawn
            // again.
            x = r.m_188503_(2 * border) - border;
            z = r.m_188503_(2 * border) - border;
        } while (Math.max(Math.abs(x), Math.abs(z)) < min);

        ServerLevel from = p.m_284548_();
        from.m_8767_(ParticleTypes.f_123760_,
                p.m_20185_(), p.m_20186_() + 1, p.m_20189_(), 40, 0.4, 0.8, 0.4, 0.5);

        mine.m_46865_(new BlockPos(x, SURFACE_Y, z));
        // Arrival is never below SURFACE_Y, so a low or empty column still puts the player at y
        // 100.
        int y = Math.max(SURFACE_Y,
                mine.m_6924_(Heightmap.Types.MOTION_BLOCKING, x, z));

        // While the guard is up, onTravel lets this move through. The finally block lowers it even
        // if the move throws, because a guard left up would let every later crossing of this world
        // pass unchecked.
        moving = true;
        try {
            p.m_8999_(mine, x + 0.5, y, z + 0.5,
                    p.m_146908_(), p.m_146909_());
        } finally {
            moving = false;
        }
        // If another handler cancelled the move, no visit is opened and no time is charged, but
        // the back point above has already been overwritten.
        if (!inside(p)) return; // someone else canceled the travel

        // The clock starts only once arrival is confirmed.
        v.inSince = now;
        st.m_77762_();
        p.f_19789_ = 0;
        sendInfo(p);
        mine.m_5594_(null, p.m_20183_(), SoundEvents.f_12287_,
                SoundSource.PLAYERS, 0.25f, 1.4f);
        p.m_213846_(Component.m_237110_(
                "message.elsazo.mining.entered", clock(left(v, now)))
                .m_130940_(ChatFormatting.GOLD));
        ZoneManager.get(server).log("mining world: "
                + p.m_36316_().getName() + " entered at " + x + ", " + z);
    }

    /** Ends the visit: the clock stops and they go home. */
    public static void leave(ServerPlayer p) {
        if (!inside(p)) return;
        MinecraftServer server = p.f_8924_;
        State st = State.get(server);
        Visit v = st.of(p.m_20148_());
        // Settling before the message lets it show the time left after this visit.
        endVisit(v, now(server));
        st.m_77762_();
        sendBack(p, v);
        p.m_213846_(Component.m_237110_("message.elsazo.mining.left",
                clock(left(v, now(server)))).m_130940_(ChatFormatting.GOLD));
    }

    /** Settles an open visit: its time is added to the account. */
    private static void endVisit(Visit v, long now) {
        // Closing an already closed visit does nothing, so logout followed by a tick, or leave
        // followed by a tick, never counts time twice or moves leftAt.
        if (v.inSince >= 0) {
            v.used += now - v.inSince;
            v.inSince = -1;
            v.leftAt = now;
        }
    }

    /** Sends the player back where they came from, falling back to the overworld. */
    private static void sendBack(ServerPlayer p, Visit v) {
        MinecraftServer server = p.f_8924_;
        ServerLevel to = v.backDim == null ? null : server.m_129880_(v.backDim);
        Vec3 at = v.backPos;
        // When the memory is unknown, unloaded or inside this world, the player goes to the
        // overworld spawn column instead.
        if (to == null || to.m_46472_().equals(DIM)) {
            to = server.m_129783_();
            BlockPos s = to.m_5452_(
                    Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, to.m_220360_());
            at = Vec3.m_82539_(s);
        }
        // The same guard as in enter, so onTravel lets this move through.
        moving = true;
        try {
            p.m_8999_(to, at.f_82479_, at.f_82480_, at.f_82481_, v.backYaw, v.backPitch);
        } finally {
            moving = false;
        }
        p.f_19789_ = 0;
        v.sendBackOnLogin = false;
        sendInfo(p);
        to.m_5594_(null, p.m_20183_(), SoundEvents.f_12287_,
                SoundSource.PLAYERS, 0.25f, 1.8f);
    }

    private static void say(ServerPlayer p, String key, Object... args) {
        MessageThrottle.sendError(p, Component.m_237110_(key, args));
    }

    // ------------------------------------------------------------------
    // Wipe: the admin schedules the deletion and it regenerates on restart
    // ------------------------------------------------------------------

    /** Evicts everyone and schedules the wipe for the next server boot. */
    public static int scheduleReset(MinecraftServer server) {
        int out = 0;
        // The list is copied because leave moves players while it is being walked. The returned
        // count is the number of players evicted.
        for (ServerPlayer p : new ArrayList<>(server.m_6846_().m_11314_())) {
            if (inside(p)) {
                leave(p);
                p.m_213846_(Component.m_237115_(
                        "message.elsazo.mining.reset_out")
                        .m_130940_(ChatFormatting.GOLD));
                out++;
            }
        }
        // This is set even if the flag file cannot be written. In that case entry stays blocked
        // for this run, but nothing is wiped on restart.
        resetPending = true;
        try {
            Files.writeString(server.m_129843_(LevelResource.f_78182_)
                    .resolve(RESET_FLAG), "reset");
        } catch (IOException e) {
            ElsaZo.LOGGER.error("Could not mark the Mining World for reset", e);
        }
        ZoneManager.get(server).log("mining world: reset scheduled for the next start");
        return out;
    }

    /**
     * Before worlds load: if the flag is up, we delete the dimension's folder.
     * The overworld stays intact; only its own dimension disappears
     * (dimensions/elsazo/mining) and it will regenerate fresh.
     */
    @SubscribeEvent
    public static void onAboutToStart(ServerAboutToStartEvent event) {
        // The flag is static, so it is cleared on every boot; otherwise a server restarted in the
        // same process would keep refusing entry.
        resetPending = false;
        Path root = event.getServer().m_129843_(LevelResource.f_78182_);
        Path flag = root.resolve(RESET_FLAG);
        if (!Files.exists(flag)) return;

        Path dir = root.resolve("dimensions").resolve("elsazo").resolve("mining");
        try {
            if (Files.exists(dir)) {
                try (Stream<Path> walk = Files.walk(dir)) {
                    // Reverse order visits children before their parents, so every directory is
                    // empty by the time it is deleted.
                    for (Path f : walk.sorted(Comparator.reverseOrder()).toList()) {
                        Files.delete(f);
                    }
                }
            }
            // The flag is removed only after a complete wipe; if deletion fails, it stays and the
            // next start tries again.
            Files.delete(flag);
            ElsaZo.LOGGER.info("Mining World wiped: it generates fresh");
        } catch (IOException e) {
            ElsaZo.LOGGER.error("Could not wipe the Mining World", e);
        }
    }

    // ------------------------------------------------------------------
    // Ticker: normal time, almost-out countdown, and rescue
    // ------------------------------------------------------------------

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // This runs on the END phase of every 20th server tick. Overworld time advances 20 between
        // runs, so a 20-tick window such as left % 1200 < 20 is hit exactly once per minute.
        if (event.phase != TickEvent.Phase.END
                || event.getServer().m_129921_() % 20 != 0) return;
        MinecraftServer server = event.getServer();
        long now = now(server);
        State st = State.get(server);

        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            // An open visit while outside (left some other way): close it.
            Visit v = st.visits.get(p.m_20148_());
            boolean in = inside(p);
            // An open visit for a player who is now outside was ended by some other move, so its
            // time is settled here.
            if (v != null && v.inSince >= 0 && !in) {
                endVisit(v, now);
                st.m_77762_();
                sendInfo(p);
                continue;
            }
            if (!in) continue;

            // A non-operator inside without an open visit has their memory dropped and is sent to
            // the overworld spawn.
            if (v == null || v.inSince < 0) {
                // Inside without an open visit: operators stay, others are sent out.
                if (!p.m_20310_(2)) {
                    Visit nv = st.of(p.m_20148_());
                    nv.backDim = null; // fall back to the overworld surface
                    sendBack(p, nv);
                    st.m_77762_();
                }
                continue;
            }

            long left = left(v, now);
            // The visit is settled before the move, so leftAt is now and the full cooldown starts
            // from this tick.
            if (left <= 0) {
                // Time is up: straight back home and the world keeps them
                // out for the whole cooldown.
                p.m_213846_(Component.m_237110_(
                        "message.elsazo.mining.time_up",
                        clock(COOLDOWN_TICKS))
                        .m_130940_(ChatFormatting.GOLD));
                endVisit(v, now);
                st.m_77762_();
                sendBack(p, v);
                continue;
            }
            // Action bar countdown: grey once a minute, yellow each minute of
            // the last ten and every second of the last ten.
            if (left > 200 && (left > 12000 || left % 1200 >= 20)) {
                if (left % 1200 < 20) {
                    p.m_5661_(Component.m_237110_(
                            "message.elsazo.mining.time_left", clock(left))
                            .m_130940_(ChatFormatting.GRAY), true);
                }
                continue;
            }
            p.m_5661_(Component.m_237110_(
                    "message.elsazo.mining.time_left", clock(left))
                    .m_130940_(ChatFormatting.YELLOW), true);
        }
    }

    /** Leaving the game stops the clock; logging back in lands them out. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p) || !inside(p)) return;
        State st = State.get(p.f_8924_);
        Visit v = st.of(p.m_20148_());
        // Settling at logout means offline time is never charged.
        endVisit(v, now(p.f_8924_));
        v.sendBackOnLogin = true;
        st.m_77762_();
    }

    /** Anyone but an operator who logs in inside the world is sent back out. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        // Operators who log in inside stay there. Anyone else has any still-open visit dropped
        // without its time being added to used.
        if (inside(p) && !p.m_20310_(2)) {
            State st = State.get(p.f_8924_);
            Visit v = st.of(p.m_20148_());
            v.inSince = -1;
            sendBack(p, v);
            st.m_77762_();
            p.m_213846_(Component.m_237115_(
                    "message.elsazo.mining.logged_back")
                    .m_130940_(ChatFormatting.GOLD));
        }
    }

    // ------------------------------------------------------------------
    // Segregation: only our own moves and operators cross
    // ------------------------------------------------------------------

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onTravel(EntityTravelToDimensionEvent event) {
        if (moving) return;
        boolean from = event.getEntity().m_9236_().m_46472_().equals(DIM);
        boolean to = event.getDimension().equals(DIM);
        // Only crossings into or out of this world are judged.
        if (!from && !to) return;
        // Our own teleports pass with the guard up and operators pass.
        // Everything else gets stopped.
        if (event.getEntity() instanceof ServerPlayer p) {
            if (p.m_20310_(2)) return;
            MessageThrottle.sendError(p, Component.m_237115_("message.elsazo.mining.menu_only"));
        }
        // Entities other than players are always stopped, operators' pets and items included.
        event.setCanceled(true);
    }

    /** No portals form inside the world. */
    @SubscribeEvent
    public static void onPortal(BlockEvent.PortalSpawnEvent event) {
        if (event.getLevel() instanceof Level l && l.m_46472_().equals(DIM)) {
            event.setCanceled(true);
        }
    }

    /** No spawn point in this world may be set from inside it. */
    @SubscribeEvent
    public static void onSetSpawn(PlayerSetSpawnEvent event) {
        // A spawn point is refused only when both the player and the target spawn level are this
        // world.
        if (event.getEntity().m_9236_().m_46472_().equals(DIM)
                && event.getSpawnLevel().equals(DIM)) {
            event.setCanceled(true);
        }
    }

    // ------------------------------------------------------------------
    // Building: only creative operators change this world
    // ------------------------------------------------------------------

    /** Only creative operators may use their held item on blocks here. */
    @SubscribeEvent
    public static void onUseBlock(PlayerInteractEvent.RightClickBlock event) {
        if (!event.getLevel().m_46472_().equals(DIM)) return;
        // That block is refused for everyone, creative operators included.
        if (event.getLevel().m_8055_(event.getPos()).m_60713_(Blocks.f_50724_)) {
            // This block can't be used here at all.
            event.setCanceled(true);
        } else if (!builder(event.getEntity())) {
            // The block itself still works, the held item does not.
            event.setUseItem(Event.Result.DENY);
        }
    }

    private static boolean builder(@Nullable Entity e) {
        // The entity must be in creative and also be an operator; either one alone is not enough.
        return e instanceof Player p && p.m_7500_() && p.m_20310_(2);
    }

    private static boolean here(LevelAccessor level) {
        return level instanceof Level l && l.m_46472_().equals(DIM);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onPlace(BlockEvent.EntityPlaceEvent event) {
        // A null or non-player placer never counts as a builder, so its placement is cancelled.
        if (here(event.getLevel()) && !builder(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onBucket(FillBucketEvent event) {
        if (here(event.getLevel()) && !builder(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    /** Buckets, boats and spawn eggs are off limits here for everyone but
     *  creative operators. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onUseItem(PlayerInteractEvent.RightClickItem event) {
        Item item = event.getItemStack().m_41720_();
        // Only these three item types are refused; other items stay usable.
        if (here(event.getLevel()) && !builder(event.getEntity())
                && (item instanceof BucketItem
                || item instanceof BoatItem
                || item instanceof SpawnEggItem)) {
            event.setCanceled(true);
        }
    }

    /** Players here take no damage except what bypasses invulnerability. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onAttacked(LivingAttackEvent event) {
        if (!(event.getEntity() instanceof Player) || !here(event.getEntity().m_9236_())) return;
        if (!event.getSource().m_269533_(DamageTypeTags.f_268738_)) {
            event.setCanceled(true);
        }
    }
}
