package dev.elsazo.gadget;

import dev.elsazo.client.RecallClient;
import dev.elsazo.core.MessageThrottle;
import dev.elsazo.core.TransientState;
import dev.elsazo.data.CoreRecord;
import dev.elsazo.data.EmcRegistry;
import dev.elsazo.data.Identity;
import dev.elsazo.guild.GuildPerks;
import dev.elsazo.mining.MiningWorld;
import dev.elsazo.network.EmcNetwork;
import dev.elsazo.stellar.guard.mega.MegaService;
import dev.elsazo.ultima.UltimaState;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * The Recall Crystal: channel it to travel back to your Core, or, while sneaking, to your guild's
 * Home Beacon if the guild has that perk.
 * <p>
 * The recall is refused while flying, on cooldown, in combat, while holding Ultima, inside the
 * mining world or while anchored. Taking a hit during the channel cancels it.
 */
@Mod.EventBusSubscriber(modid = "elsazo")
public class RecallCrystalItem extends Item {

    /** Ticks of channelling (10 s). */
    public static final int CHANNEL = 200;
    /** Default cooldown in ticks. */
    public static long COOLDOWN = 6000L;
    /** Default combat window in ticks. */
    public static int COMBAT = 600;

    /**
     * Absolute game time at which the next recall is allowed. It lives in the player's persistent
     * data, not on the stack.
     */
    private static final String TAG_READY = "elsazo_recall_ready";
    /**
     * Written at the start of a sneaking channel on both sides, so client and server compute the
     * same channel length.
     */
    private static final String TAG_BEACON = "elsazo_recall_beacon";
    private static final String TAG_TICKS = "elsazo_recall_ticks";

    /**
     * Dust colours as RGB in 0..1.
     */
    private static final Vector3f VIOLET = new Vector3f(0.62f, 0.25f, 0.95f);
    private static final Vector3f PALE = new Vector3f(0.86f, 0.72f, 1.0f);

    /** Last server tick a player fought, keyed by identity. */
    private static final Map<UUID, Integer> LAST_FIGHT = TransientState.track(new HashMap<>());

    public RecallCrystalItem(Properties props) {
        super(props.m_41487_(1).m_41497_(Rarity.EPIC));
    }

    // =======================================================================
    // USE
    // =======================================================================

    @Override
    public int m_8105_(@NotNull ItemStack stack) {
        // A beacon trip uses the guild's stored length, never under 20 ticks. For example, a
        // stored 5 gives 20 and a stored 300 gives 300. The progress maths in m_5929_ and
        // progress() divides by this value, so it must not change mid-channel.
        return stack.m_41782_() && stack.m_41783_().m_128441_(TAG_TICKS)
                ? Math.max(20, stack.m_41783_().m_128451_(TAG_TICKS)) : CHANNEL;
    }

    private static boolean toBeacon(ItemStack stack) {
        return stack.m_41782_() && stack.m_41783_().m_128471_(TAG_BEACON);
    }

    /**
     * Channel length of a Home Beacon trip granted by the player's guild; on the client, the value
     * the client knows about.
     */
    private static int beaconTicks(Player player) {
        // A value of 0 or less means the guild grants no beacon trip, and the use falls back to a
        // plain recall.
        return player instanceof ServerPlayer sp ? GuildPerks.recallTicks(sp) : GuildPerks.clientRecallTicks;
    }

    @Override
    public @NotNull UseAnim m_6164_(@NotNull ItemStack stack) {
        return UseAnim.BOW;
    }

    /** Always shows the enchantment glint. */
    @Override
    public boolean m_5812_(@NotNull ItemStack stack) {
        return true;
    }

    /** Creative flight or elytra gliding. */
    private static boolean flying(Player p) {
        return p.m_150110_().f_35935_ || p.m_21255_();
    }

    @Override
    public @NotNull InteractionResultHolder<ItemStack> m_7203_(@NotNull Level level, @NotNull Player player,
                                                              @NotNull InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (flying(player)) {
            if (player instanceof ServerPlayer sp) refuse(sp, Component.m_237115_("message.elsazo.recall.flying"));
            return InteractionResultHolder.m_19100_(stack);
        }
        // Sneak = the beacon trip, only if the channeller's guild grants it.
        int guild = player.m_6144_() ? beaconTicks(player) : 0;
        // Tags are set or cleared before m_6672_ starts the channel, so its length already
        // reflects them. Clearing stops an earlier beacon trip's tags leaking into a plain recall.
        if (guild > 0) {
            stack.m_41784_().m_128379_(TAG_BEACON, true);
            stack.m_41784_().m_128405_(TAG_TICKS, guild);
        } else if (stack.m_41782_()) {
            stack.m_41783_().m_128473_(TAG_BEACON);
            stack.m_41783_().m_128473_(TAG_TICKS);
        }

        // Only the server checks the rules. The client has already begun channelling, so a refusal
        // must also send Stop.
        if (player instanceof ServerPlayer sp) {
            Component why = whyNot(sp, guild > 0);
            if (why != null) {
                refuse(sp, why);
                // Tell the client to drop the channel it may already have started.
                EmcNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp), new Stop());
                return InteractionResultHolder.m_19100_(stack); // nothing was spent
            }
            level.m_5594_(null, player.m_20183_(), SoundEvents.f_12288_, SoundSource.PLAYERS, 0.35f, 1.6f);
        }
        // Reached on the client always, and on the server only when whyNot found nothing.
        player.m_6672_(hand);
        return InteractionResultHolder.m_19096_(stack);
    }

    /** Tell the player why and take a short cooldown so the refusal cannot be spammed. */
    private static void refuse(ServerPlayer sp, Component why) {
        MessageThrottle.sendError(sp, why);
        // 20 ticks is a one-second lockout.
        sp.m_36335_().m_41524_(GadgetRegistry.RECALL_CRYSTAL.get(), 20);
    }

    /** Seconds left in this player's combat window, or 0 when out of combat. */
    public static int combatSecondsLeft(ServerPlayer p) {
        Integer last = LAST_FIGHT.get(Identity.uuid(p));
        // Combat time uses the server tick count, the same clock onHurt records with.
        int now = p.f_8924_.m_129921_();
        int since = last == null ? Integer.MAX_VALUE : now - last;
        // Rounds up to whole seconds. With COMBAT 600, 590 ticks since the last hit gives (10 +
        // 19) / 20 = 1, and 0 ticks gives 30. A player with no record is out of combat.
        return since >= COMBAT ? 0 : (COMBAT - since + 19) / 20;
    }

    /** Every reason the recall will not happen, or null when it will. */
    private static @Nullable Component whyNot(ServerPlayer p, boolean beacon) {
        // Same clock that travel() writes and onLogin() reads. A missing tag reads as 0, so it
        // never blocks.
        long now = p.f_8924_.m_129783_().m_46467_();
        long ready = p.getPersistentData().m_128454_(TAG_READY);
        if (now < ready) {
            // Ticks are rounded up to seconds, then up to minutes. 6000 ticks left gives 300 s,
            // then 5 minutes. 1 tick left gives 1 minute.
            long secs = (ready - now + 19) / 20;
            return Component.m_237110_("message.elsazo.recall.cooldown", (secs + 59) / 60);
        }
        UUID me = Identity.uuid(p);
        Integer last = LAST_FIGHT.get(me);
        if (last != null && p.f_8924_.m_129921_() - last < COMBAT) {
            return Component.m_237110_("message.elsazo.recall.combat",
                    (COMBAT - (p.f_8924_.m_129921_() - last) + 19) / 20);
        }
        // Holding Ultima in the inventory blocks the recall.
        UltimaState u = UltimaState.get(p.f_8924_);
        // Blocks only the player recorded as holder, and only while Ultima sits in an inventory.
        if (u.exists && u.where == UltimaState.Where.INVENTORY && me.equals(u.holder))
            return Component.m_237115_("message.elsazo.recall.ultima");
        // The mining world can only be left through its menu.
        if (MiningWorld.inside(p)) {
            return Component.m_237115_("message.elsazo.mining.menu_only");
        }
        if (MegaService.anchored(p)) {
            return Component.m_237115_("message.elsazo.mega.anchored");
        }
        // A beacon trip answers for itself; otherwise the player needs a Core to land at.
        if (beacon) return GuildPerks.beaconTrip(p).refusal();
        // Without a Core record there is nowhere to land.
        return EmcRegistry.get(p.f_8924_).getCore(me) == null
                ? Component.m_237115_("message.elsazo.recall.no_core") : null;
    }

    @Override
    public void m_5929_(@NotNull Level level, @NotNull LivingEntity user, @NotNull ItemStack stack, int remaining) {
        // Effects run on the server only, once per channel tick.
        if (!(user instanceof ServerPlayer sp) || !(level instanceof ServerLevel sl)) return;
        // Taking off cancels a running channel.
        if (flying(sp)) { cancel(sp, Component.m_237115_("message.elsazo.recall.flying")); return; }
        // Progress runs from 0 to 1. With 200 total and 50 remaining, p = 0.75.
        float p = 1f - remaining / (float) m_8105_(stack);
        // A ring of dust around the caster that tightens as the channel fills.
        double r = 2.6 - p * 2.0;
        int n = 2 + (int) (p * 16);
        for (int i = 0; i < n; i++) {
            double a = sl.f_46441_.m_188500_() * Math.PI * 2;
            double y = sl.f_46441_.m_188500_() * 2.2;
            double rr = r * (0.8 + sl.f_46441_.m_188500_() * 0.4);
            sl.m_8767_(new DustParticleOptions(
                            sl.f_46441_.m_188503_(3) == 0 ? PALE : VIOLET, 0.8f + p),
                    sp.m_20185_() + Math.cos(a) * rr, sp.m_20186_() + y, sp.m_20189_() + Math.sin(a) * rr, 1, 0, 0, 0, 0);
        }
        sl.m_8767_(ParticleTypes.f_123760_, sp.m_20185_(), sp.m_20186_() + 1, sp.m_20189_(),
                2 + (int) (p * 10), 0.6, 0.8, 0.6, 0.6 + p);
        if (p > 0.6f) { // the departure column rises with the charge
            sl.m_8767_(ParticleTypes.f_123789_, sp.m_20185_(), sp.m_20186_() + 0.1, sp.m_20189_(),
                    (int) (p * 6), 0.15, 1.2, 0.15, 0.02);
        }
        // A hum every 40 ticks (2 s) of the countdown, louder and higher as p rises.
        if (remaining % 40 == 0) {
            sl.m_5594_(null, sp.m_20183_(), SoundEvents.f_276532_, SoundSource.PLAYERS,
                    0.5f + p, 0.6f + p);
        }
    }

    @Override
    public @NotNull ItemStack m_5922_(@NotNull ItemStack stack, @NotNull Level level, @NotNull LivingEntity user) {
        if (user instanceof ServerPlayer sp) {
            boolean beacon = toBeacon(stack);
            // Every rule is checked again at the end. Combat, flight or the beacon may have
            // changed during the channel.
            Component why = flying(sp) ? Component.m_237115_("message.elsazo.recall.flying") : whyNot(sp, beacon);
            if (why != null) { refuse(sp, why); return stack; }
            if (beacon) {
                GuildPerks.BeaconTrip trip = GuildPerks.beaconTrip(sp);
                // A trip with no refusal can still lack a destination, and that case is treated as
                // having no beacon.
                if (trip.refusal() != null || trip.level() == null || trip.pos() == null) {
                    refuse(sp, trip.refusal() != null ? trip.refusal() : Component.m_237115_("message.elsazo.guild.beacon_none"));
                    return stack;
                }
                travel(sp, trip.level(), trip.pos(), "their guild's Home Beacon");
            } else {
                recall(sp);
            }
        }
        // The crystal is never consumed.
        return stack;
    }

    @Override
    public void m_5551_(@NotNull ItemStack stack, @NotNull Level level, @NotNull LivingEntity user, int remaining) {
        // Letting go early only shows a message and sets no cooldown.
        if (user instanceof ServerPlayer sp) {
            sp.m_5661_(Component.m_237115_("message.elsazo.recall.cancelled").m_130940_(ChatFormatting.GRAY), true);
        }
    }

    /**
     * Stop the channel on the server, tell the client to stop it too, show why on the action bar and
     * take a short cooldown.
     */
    private static void cancel(ServerPlayer sp, Component why) {
        sp.m_5810_();
        EmcNetwork.CHANNEL.send(
                PacketDistributor.PLAYER.with(() -> sp), new Stop());
        // Styled on a copy so the passed component is left as it is.
        sp.m_5661_(why.m_6881_().m_130940_(ChatFormatting.RED), true);
        sp.m_36335_().m_41524_(GadgetRegistry.RECALL_CRYSTAL.get(), 20);
        sp.m_9236_().m_5594_(null, sp.m_20183_(), SoundEvents.f_144242_, SoundSource.PLAYERS, 1f, 0.6f);
    }

    private static void recall(ServerPlayer sp) {
        CoreRecord core = EmcRegistry.get(sp.f_8924_).getCore(Identity.uuid(sp));
        // A Core whose dimension is not loaded counts the same as having no Core.
        ServerLevel to = core == null ? null : sp.f_8924_.m_129880_(core.dimension);
        if (to == null) { refuse(sp, Component.m_237115_("message.elsazo.recall.no_core")); return; }
        travel(sp, to, core.pos, "their Core");
    }

    /**
     * Move the player to the first open spot around a recall target, start the recall cooldown and
     * record the trip in the audit log.
     */
    private static void travel(ServerPlayer sp, ServerLevel to, BlockPos target, String where) {
        // The landing spot is found before any effects or teleport.
        BlockPos at = standingSpot(to, target);

        ServerLevel from = sp.m_284548_();
        from.m_8767_(ParticleTypes.f_123789_, sp.m_20185_(), sp.m_20186_() + 1, sp.m_20189_(),
                60, 0.4, 0.9, 0.4, 0.15);
        from.m_5594_(null, sp.m_20183_(), SoundEvents.f_11852_, SoundSource.PLAYERS, 1f, 0.7f);

        sp.m_8127_();
        // Lands on the block centre and keeps the player's facing.
        sp.m_8999_(to, at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, sp.m_146908_(), sp.m_146909_());
        // Clears accumulated fall distance so the arrival does not count a fall.
        sp.f_19789_ = 0.0f;

        to.m_8767_(ParticleTypes.f_123789_, sp.m_20185_(), sp.m_20186_() + 1, sp.m_20189_(),
                60, 0.4, 0.9, 0.4, 0.15);
        to.m_5594_(null, sp.m_20183_(), SoundEvents.f_11852_, SoundSource.PLAYERS, 1f, 1.2f);

        long now = sp.f_8924_.m_129783_().m_46467_();
        // The absolute end time is stored so the cooldown survives relog (onLogin) and death
        // (onClone).
        sp.getPersistentData().m_128356_(TAG_READY, now + COOLDOWN);
        // The item cooldown is only the visible icon, clamped to int range.
        sp.m_36335_().m_41524_(GadgetRegistry.RECALL_CRYSTAL.get(), (int) Math.min(Integer.MAX_VALUE, COOLDOWN));
        sp.m_5661_(Component.m_237115_("message.elsazo.recall.done").m_130940_(ChatFormatting.LIGHT_PURPLE), true);
        EmcRegistry.get(sp.f_8924_).audit("recall: " + sp.m_36316_().getName() + " recalled to " + where);
    }

    /** The first two-block-high open spot on solid ground near {@code core}, else the heightmap top. */
    private static BlockPos standingSpot(ServerLevel level, BlockPos core) {
        level.m_46865_(core); // load the target chunk before searching it
        // Searches square rings 0 to 3 around the target, inner rings first, each column
        // bottom-up. Ring 0 starts one block above the target. Other rings scan from 2 below to 24
        // above. For example, ring 1 tests the 8 columns bordering the centre.
        for (int ring = 0; ring <= 3; ring++) {
            for (int dx = -ring; dx <= ring; dx++) {
                for (int dz = -ring; dz <= ring; dz++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != ring) continue;
                    for (int dy = ring == 0 ? 1 : -2; dy <= 24; dy++) {
                        BlockPos p = core.m_7918_(dx, dy, dz);
                        // Needs two free blocks with a solid collision shape underneath.
                        if (free(level, p) && free(level, p.m_7494_())
                                && !level.m_8055_(p.m_7495_()).m_60812_(level, p.m_7495_()).m_83281_()) return p;
                    }
                }
            }
        }
        // The fallback is unchecked: it may be in fluid or otherwise unsafe.
        return level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, core);
    }

    private static boolean free(ServerLevel level, BlockPos p) {
        // Free means no collision shape and no fluid.
        return level.m_8055_(p).m_60812_(level, p).m_83281_()
                && level.m_6425_(p).m_76178_();
    }

    // =======================================================================
    // TOOLTIP
    // =======================================================================

    @Override
    public void m_7373_(@NotNull ItemStack stack, @Nullable Level level, @NotNull List<Component> lines,
                        @NotNull TooltipFlag flag) {
        lines.add(Component.m_237115_("tooltip.elsazo.recall_crystal").m_130940_(ChatFormatting.GRAY));
        lines.add(Component.m_237115_("tooltip.elsazo.recall_crystal.rules").m_130940_(ChatFormatting.DARK_GRAY));
        lines.add(Component.m_237115_("tooltip.elsazo.recall_crystal.beacon").m_130940_(ChatFormatting.LIGHT_PURPLE));
    }

    // =======================================================================
    // EVENTS — combat tracking, cancellation, the cooldown icon
    // =======================================================================

    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onAttacked(LivingAttackEvent e) {
        // LOWEST with receiveCanceled, so even an attack another handler cancelled still breaks
        // the channel, whatever its source.
        if (e.getEntity() instanceof ServerPlayer v
                && v.m_6117_() && v.m_21211_().m_41720_() instanceof RecallCrystalItem) {
            cancel(v, Component.m_237115_("message.elsazo.recall.hit"));
        }
    }

    /**
     * Fighting is damage in either direction between a player and a living entity. LOWEST: only
     * damage that is still being dealt after other handlers counts.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onHurt(LivingHurtEvent e) {
        LivingEntity target = e.getEntity();
        // Client-side events and zero damage never start a combat window.
        if (target.m_9236_().f_46443_ || e.getAmount() <= 0f) return;
        int now = target.m_20194_() == null ? 0 : target.m_20194_().m_129921_();
        // The victim is tagged when hit by any other living entity, mobs included.
        if (target instanceof ServerPlayer victim && e.getSource().m_7639_() instanceof LivingEntity by && by != victim) {
            LAST_FIGHT.put(Identity.uuid(victim), now);
        }
        // The attacker is tagged for hitting any living target except itself.
        if (e.getSource().m_7639_() instanceof ServerPlayer attacker && attacker != target) {
            LAST_FIGHT.put(Identity.uuid(attacker), now);
        }
    }

    /** Re-apply the remaining cooldown at login so the item icon shows it. */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent e) {
        if (e.getEntity() instanceof ServerPlayer sp) {
            long left = sp.getPersistentData().m_128454_(TAG_READY) - sp.f_8924_.m_129783_().m_46467_();
            // Applied only while time is left. An expired or missing tag gives zero or less.
            if (left > 0) sp.m_36335_().m_41524_(GadgetRegistry.RECALL_CRYSTAL.get(), (int) Math.min(Integer.MAX_VALUE, left));
        }
    }

    /** Carry the cooldown over to the new player entity so dying does not reset it. */
    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone e) {
        long ready = e.getOriginal().getPersistentData().m_128454_(TAG_READY);
        // Only a set value is copied.
        if (ready > 0) e.getEntity().getPersistentData().m_128356_(TAG_READY, ready);
    }

    /** Tells the channeller's client to stop its recall channel. */
    public record Stop() {
        /**
         * Stop carries no payload.
         */
        public static void encode(Stop p, FriendlyByteBuf buf) {}
        public static Stop decode(FriendlyByteBuf buf) { return new Stop(); }
        public static void handle(Stop p, Supplier<NetworkEvent.Context> ctx) {
            // Runs on the main thread. RecallClient is reached only on the client dist.
            ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                    Dist.CLIENT,
                    () -> RecallClient::stop));
            ctx.get().setPacketHandled(true);
        }
    }

    /** 0..1 channel progress for the HUD ring; 0 when not channelling. */
    public static float progress(LivingEntity user, float partialTick) {
        if (!user.m_6117_() || !(user.m_21211_().m_41720_() instanceof RecallCrystalItem)) return 0f;
        int total = user.m_21211_().m_41720_() instanceof RecallCrystalItem r ? r.m_8105_(user.m_21211_()) : CHANNEL;
        // With total 200, 50 ticks remaining and partialTick 0.5, this gives 150.5 / 200 ≈ 0.75.
        return Mth.m_14036_((total - user.m_21212_() + partialTick) / total, 0f, 1f);
    }
}
