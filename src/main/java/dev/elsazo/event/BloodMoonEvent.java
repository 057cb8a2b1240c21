package dev.elsazo.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.NotNull;

/**
 * Blood Moon event: scheduled nights that cap ward shells, double natural
 * hostile spawns in the overworld and slow the night down.
 */
@Mod.EventBusSubscriber(modid = "elsazo")
public class BloodMoonEvent extends SavedData {

    /**
     * Key of the stored schedule; get() loads and saves under it, so renaming it starts every
     * world with a fresh schedule.
     */
    private static final String NAME = "elsazo_blood_moon";

    /** Master switch; when false no new Blood Moon starts. */
    public static boolean enabled = true;
    /** Random nights between [minNights, maxNights] reschedule after an event. */
    public static int minNights = 10;
    public static int maxNights = 40;

    /**
     * DUSK and DAWN are times within the 24000-tick day. A moon rises only in [DUSK, DAWN - 1000),
     * which is 12500 to 21999.
     */
    public static final long DUSK = 12500L;
    public static final long DAWN = 23000L;
    /** Time of day at which players are warned of the coming dusk. */
    public static final long WARN = 11500L;
    /** On rise, every ward shell is clamped to this fraction of max HP. */
    public static double wardHpLeft = 0.6;

    /** Day number on or after which the next Blood Moon may begin. */
    public long nextDay = -1L;
    public boolean active;
    private long warnedDay = -1L;

    public static BloodMoonEvent get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(BloodMoonEvent::load, BloodMoonEvent::new, NAME);
    }

    /** Current day number, taken from the overworld day time. */
    public static long day(MinecraftServer server) {
        // Whole days elapsed. For example, a day time of 50000 gives day 2.
        return server.m_129783_().m_46468_() / 24000L;
    }

    /** Days left until the next moon. */
    public long nightsUntilNext(MinecraftServer server) {
        // Clamped so an unset (-1) or overdue date reads 0, never negative.
        return Math.max(0, nextDay - day(server));
    }

    public void setNightsUntilNext(MinecraftServer server, int nights) {
        nextDay = day(server) + nights;
        m_77762_();
    }

    public void start(MinecraftServer server) {
        active = true;
        // Pinned to today so nightsUntilNext() reads 0 while the moon is up; stop() sets the real next
        // date.
        nextDay = day(server);
        m_77762_();
        weakenWards(server);
        server.m_6846_().m_240416_(
                Component.m_237115_("message.elsazo.bloodmoon.rise")
                        .m_130944_(ChatFormatting.DARK_RED, ChatFormatting.BOLD), false);
        // atmosphere: two sounds and a red particle burst over everyone
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            p.m_6330_(net.minecraft.sounds.SoundEvents.f_12563_,
                    net.minecraft.sounds.SoundSource.MASTER, 0.7f, 0.4f);
            p.m_6330_(net.minecraft.sounds.SoundEvents.f_12355_.m_203334_(),
                    net.minecraft.sounds.SoundSource.MASTER, 1.0f, 0.8f);
            p.m_284548_().m_8767_(
                    new net.minecraft.core.particles.DustParticleOptions(
                            new org.joml.Vector3f(0.75f, 0.05f, 0.05f), 1.6f),
                    p.m_20185_(), p.m_20186_() + 1.0, p.m_20189_(),
                    80, 6.0, 2.0, 6.0, 0.02);
        }
        sync(server);
    }

    /** Cuts every ward shell down to wardHpLeft of its max HP. */
    public void weakenWards(MinecraftServer server) {
        dev.elsazo.data.ZoneManager registry = dev.elsazo.data.ZoneManager.get(server);
        for (dev.elsazo.data.ZoneState c : registry.allZones()) {
            if (c.wardTier > 0) {
                // Rounded down and applied only when above the cap, so shells are never raised.
                // For example, max 255 × 0.6 = 153.
                long cap = (long) Math.floor(
                        dev.elsazo.core.WardGuard.getMaxIntegrity(server, c) * wardHpLeft);
                if (c.wardHp > cap) c.wardHp = cap;
            }
        }
        registry.m_77762_();
        // Truncated percentage: 0.6 is logged as 60.
        registry.log("blood moon rose: every ward shell at most "
                + (int) (wardHpLeft * 100) + "% HP");
    }

    /** Reschedule interval — random in [minNights, maxNights]. */
    private static int randomNights(ServerLevel over) {
        // The bound is max - min + 1 so maxNights is reachable: 10 + [0, 31) gives 10 to 40.
        // Math.max keeps the bound at 1 if maxNights < minNights, which always yields
        // minNights.
        return minNights + over.f_46441_.m_188503_(Math.max(1, maxNights - minNights + 1));
    }

    public void stop(MinecraftServer server) {
        active = false;
        // reschedule relative to today
        setNightsUntilNext(server, randomNights(server.m_129783_()));
        server.m_6846_().m_240416_(
                Component.m_237115_("message.elsazo.bloodmoon.set")
                        .m_130940_(ChatFormatting.RED), false);
        sync(server);
    }

    /** Sync a fresh join with the current night state. */
    @SubscribeEvent
    public static void onLogin(net.minecraftforge.event.entity.player.PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        dev.elsazo.network.NetworkHandler.CHANNEL.send(
                net.minecraftforge.network.PacketDistributor.PLAYER.with(() -> p),
                new Packet(get(p.f_8924_).active));
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // END phase only, so the schedule runs once per server tick.
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        ServerLevel over = server.m_129783_();
        BloodMoonEvent bm = get(server);
        // A fresh save or one without "Next" holds -1; the first tick picks the first date.
        if (bm.nextDay < 0) bm.setNightsUntilNext(server, randomNights(over));

        long time = over.m_46468_() % 24000L;
        long day = day(server);

        if (bm.active) {
            // slow the night to half speed (one tick back every 2nd tick)
            if (over.m_46469_().m_46207_(GameRules.f_46140_)
                    && server.m_129921_() % 2 == 0
                    && time >= DUSK && time < DAWN) {
                // Stepping back one tick on every even tick halves the clock, so the 10500-tick
                // night lasts about 21000 ticks. It only happens while the checked game rule is
                // true.
                over.m_8615_(over.m_46468_() - 1);
            }
            // Any time from DAWN through the morning ends the moon, including a time jump; 12000
            // to 12499 keeps it up.
            if (time >= DAWN || time < 12000L) bm.stop(server);
        } else if (enabled && day >= bm.nextDay) {
            // warning before dusk
            if (time >= WARN && time < DUSK && bm.warnedDay != day) {
                bm.warnedDay = day;
                bm.m_77762_();
                server.m_6846_().m_240416_(
                        Component.m_237115_("message.elsazo.bloodmoon.warn")
                                .m_130940_(ChatFormatting.RED), false);
            }
            // rise anywhere inside the dusk window
            if (time >= DUSK && time < DAWN - 1000) {
                bm.start(server);
            } else if (day > bm.nextDay && time >= DAWN) {
                // missed the whole event — reschedule quietly
                bm.setNightsUntilNext(server, randomNights(over));
            }
        }
        // double mob spawns for natural spawns from the previous tick
        if (!EXTRA.isEmpty()) {
            // Copied and cleared before twinning, so the list is never iterated while it changes.
            // Twins appear one tick after the originals.
            List<Mob> copy = new ArrayList<>(EXTRA);
            EXTRA.clear();
            for (Mob m : copy) twin(m);
        }
    }

    /**
     * Filled only by onSpawn and drained at the end of every server tick.
     */
    private static final List<Mob> EXTRA = new ArrayList<>();

    @SubscribeEvent
    public static void onSpawn(MobSpawnEvent.FinalizeSpawn event) {
        // Only natural spawns are queued; twins are finalized as EVENT, so they are never twinned
        // again.
        if (event.getSpawnType() != MobSpawnType.NATURAL) return;
        if (!(event.getEntity() instanceof Enemy)) return;
        if (!(event.getLevel() instanceof ServerLevel lvl)) return;
        if (lvl.m_46472_() != Level.f_46428_ || !get(lvl.m_7654_()).active) return;
        EXTRA.add(event.getEntity());
    }

    /** Spawns a mob of the same type right next to the given one. */
    private static void twin(Mob m) {
        if (!(m.m_9236_() instanceof ServerLevel lvl) || !m.m_6084_()) return;
        net.minecraft.world.entity.EntityType<?> type = m.m_6095_();
        Entity twin = type.m_20615_(lvl);
        if (!(twin instanceof Mob tm)) return;
        // Offset by up to ±0.5 blocks on X and Z, same Y, random yaw from 0 to 360.
        tm.m_7678_(m.m_20185_() + (lvl.f_46441_.m_188500_() - 0.5),
                m.m_20186_(),
                m.m_20189_() + (lvl.f_46441_.m_188500_() - 0.5),
                lvl.f_46441_.m_188501_() * 360f, 0f);
        tm.m_6518_(lvl, lvl.m_6436_(tm.m_20183_()),
                MobSpawnType.EVENT, null, null);
        lvl.m_47205_(tm);
    }

    /** Tells clients whether the Blood Moon is currently active. */
    public record Packet(boolean active) {
        /**
         * decode() must read fields in the order encode() writes them: a single boolean.
         */
        public static void encode(Packet p, net.minecraft.network.FriendlyByteBuf buf) {
            buf.writeBoolean(p.active);
        }

        public static Packet decode(net.minecraft.network.FriendlyByteBuf buf) {
            return new Packet(buf.readBoolean());
        }

        public static void handle(Packet p, java.util.function.Supplier<
                net.minecraftforge.network.NetworkEvent.Context> ctx) {
            // Applied later on the receiving thread, and only on the client side.
            ctx.get().enqueueWork(() ->
                    net.minecraftforge.fml.DistExecutor.unsafeRunWhenOn(
                            net.minecraftforge.api.distmarker.Dist.CLIENT,
                            () -> () -> dev.elsazo.client.SkyEffects.setEnabled(p.active)));
            ctx.get().setPacketHandled(true);
        }
    }

    /**
     * Every connected player gets the new state; late joiners are covered by onLogin.
     */
    private static void sync(MinecraftServer server) {
        dev.elsazo.network.NetworkHandler.CHANNEL.send(
                net.minecraftforge.network.PacketDistributor.ALL.noArg(),
                new Packet(get(server).active));
    }

    @Override
    public @NotNull CompoundTag m_7176_(@NotNull CompoundTag tag) {
        // These keys must match load(); a missing "Next" or "Warned" reloads as -1.
        tag.m_128356_("Next", nextDay);
        tag.m_128379_("Active", active);
        tag.m_128356_("Warned", warnedDay);
        return tag;
    }

    private static BloodMoonEvent load(CompoundTag tag) {
        BloodMoonEvent bm = new BloodMoonEvent();
        bm.nextDay = tag.m_128441_("Next") ? tag.m_128454_("Next") : -1L;
        bm.active = tag.m_128471_("Active");
        bm.warnedDay = tag.m_128441_("Warned") ? tag.m_128454_("Warned") : -1L;
        return bm;
    }
}
