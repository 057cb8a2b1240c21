package dev.elsazo.ultima;

import dev.elsazo.boss.RealmService;
import dev.elsazo.bounty.BountyService;
import dev.elsazo.core.TransientState;
import dev.elsazo.core.WardService;
import dev.elsazo.data.EmcRegistry;
import dev.elsazo.data.Identity;
import dev.elsazo.network.UltimaFxPacket;
import dev.elsazo.stellar.guard.GuardEntity;
import dev.elsazo.ultima.rift.RiftService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * The Soul Scythe's two abilities. Both are a held charge that fires only once
 * fully charged.
 *
 *  - SOUL BURN: burns 5 available souls and summons 5 Wraiths that hunt
 *    non-allied players, guards and hostile mobs around the holder.
 *  - Shift: THE REAPER: burns 100 souls, and for 20 s every non-allied player
 *    within a 50-block box around the holder is made Scared.
 *
 * One shared cooldown covers both. Burned souls return after SOUL_BACK ticks.
 */
@Mod.EventBusSubscriber(modid = "elsazo")
public final class ScytheService {

    /**
     * At 20 ticks a second.
     */
    public static final int BURN_CHARGE = 100;    // 5 s to a Wraith wave
    public static final int REAPER_CHARGE = 200;  // 10 s to the Reaper

    public enum Ability { SOUL_BURN, REAPER }

    // --- tunables ---
    public static int BURN_SOULS = 5;
    public static int REAPER_SOULS = 100;
    public static long SOUL_BACK = 72000L;        // 1 h
    public static long COOLDOWN = 18000L;         // 15 min
    public static int WRAITHS = 5;
    /** Wraith lifespan in ticks. */
    public static int WRAITH_LIFE = 1200;         // 1 min
    public static int REAPER_TICKS = 400;         // 20 s
    public static double SCARED_HALF = 50.0;      // the Scared box's half-width

    /** NBT flag set on the held scythe while the Reaper form lasts. */
    public static final String REAPER_TAG = "UltimaReaper";

    /** Damage type dealt by Wraith strikes. */
    public static final ResourceKey<DamageType> WRAITH_DAMAGE = ResourceKey.m_135785_(Registries.f_268580_,
            new ResourceLocation("elsazo", "wraith"));

    /** A live Wraith pack: its members' ids and each member's target (wraith id → entity id, -1 for none). */
    static final class Pack {
        /**
         * Owner is the player's entity UUID and keys PACKS. Identity is what ally and ward checks
         * use.
         */
        final UUID owner;
        final UUID identity;
        final List<UUID> wraiths = new ArrayList<>();
        final Map<UUID, Integer> targets = new HashMap<>();
        Pack(UUID owner, UUID identity) { this.owner = owner; this.identity = identity; }
    }
    private static final Map<UUID, Pack> PACKS = TransientState.track(new HashMap<>());

    private static final Map<UUID, Ability> CHARGING = TransientState.track(new HashMap<>());
    /** Reaper holders → game time at which the form ends. */
    private static final Map<UUID, Long> REAPERS = TransientState.track(new HashMap<>());

    private ScytheService() {}

    private static long now(MinecraftServer server) {
        return server.m_129783_().m_46467_();
    }

    private static void audit(MinecraftServer s, String line) {
        EmcRegistry.get(s).audit("scythe: " + line);
    }

    private static void tell(ServerPlayer p, String key, Object... args) {
        p.m_5661_(Component.m_237110_(key, args).m_130940_(ChatFormatting.DARK_PURPLE), true);
    }

    // ---------------------------------------------------------------- charge --

    public static int chargeTicks(Ability a) {
        return a == Ability.REAPER ? REAPER_CHARGE : BURN_CHARGE;
    }

    /** Begins a charge; false (with the reason told) if it can't start. */
    public static boolean startCharge(ServerPlayer p) {
        Ability a = p.m_6144_() ? Ability.REAPER : Ability.SOUL_BURN;
        // Any earlier charge is cleared first, so a failed start leaves nothing charging.
        CHARGING.remove(p.m_20148_());
        if (RealmService.noAbilities(p)) {
            tell(p, "message.elsazo.rift.no_abilities");
            return false;
        }
        if (!WardService.mayUseAbility(p)) return false;
        UltimaState st = UltimaState.get(p.f_8924_);
        // The holder needs a chest of their own.
        if (!st.chests.containsKey(Identity.uuid(p))) {
            tell(p, "message.elsazo.scythe.no_chest");
            return false;
        }
        // The cooldown is one value in the server-wide state, not kept per player.
        long left = st.scytheCooldownUntil - now(p.f_8924_);
        if (left > 0) {
            // Rounds the remaining ticks up to whole minutes of 1200 ticks, so 1 tick left shows 1
            // and 1201 shows 2.
            tell(p, "message.elsazo.scythe.cooldown", (left + 1199) / 1200);
            return false;
        }
        // Checked against the server-wide soul pool at start; burn() checks again when the charge
        // completes, since souls can go in the meantime.
        int need = a == Ability.REAPER ? REAPER_SOULS : BURN_SOULS;
        int have = available(st).size();
        if (have < need) {
            tell(p, "message.elsazo.scythe.souls", need, have);
            return false;
        }
        CHARGING.put(p.m_20148_(), a);
        return true;
    }

    /** The ability being charged, or null. */
    @Nullable
    public static Ability charging(Player p) {
        return CHARGING.get(p.m_20148_());
    }

    /** Called each tick a charge is held: audible swell, then the fire. */
    public static void chargeTick(ServerPlayer p, int held) {
        Ability a = CHARGING.get(p.m_20148_());
        if (a == null) return;
        int full = chargeTicks(a);
        // A swell every 20 ticks while charging, ramping with k = held / full. For the 100-tick
        // Soul Burn, held 20 gives k 0.2, volume 0.82 and pitch 0.48. Fires only at held == full;
        // later ticks find no charge.
        if (held > 0 && held % 20 == 0 && held < full) {
            float k = held / (float) full;
            p.m_9236_().m_6263_(null, p.m_20185_(), p.m_20186_(), p.m_20189_(),
                    a == Ability.REAPER ? SoundEvents.f_215769_ : SoundEvents.f_215762_,
                    SoundSource.PLAYERS, a == Ability.REAPER ? 0.25f + k * 0.5f : 0.7f + k * 0.6f,
                    0.4f + k * 0.4f);
        } else if (held == full) {
            // Removed before firing, so a failed burn also ends the charge and nothing fires
            // twice.
            CHARGING.remove(p.m_20148_());
            p.m_5810_(); // ends the item use
            if (a == Ability.REAPER) reaper(p);
            else soulBurn(p);
        }
    }

    private static List<UltimaState.Soul> available(UltimaState st) {
        List<UltimaState.Soul> out = new ArrayList<>();
        for (UltimaState.Soul s : st.souls.values()) if (s.available()) out.add(s);
        return out;
    }

    /** Burns n random available souls for SOUL_BACK ticks. False if not enough qualify. */
    private static boolean burn(MinecraftServer server, int n) {
        UltimaState st = UltimaState.get(server);
        List<UltimaState.Soul> pool = available(st);
        if (pool.size() < n) return false;
        // Shuffling makes the burned souls a random subset of the available ones.
        Collections.shuffle(pool);
        long back = now(server) + SOUL_BACK;
        // Every burned soul returns at the same tick, now + SOUL_BACK.
        for (int i = 0; i < n; i++) pool.get(i).burnedUntil = back;
        st.m_77762_();
        return true;
    }

    /**
     * Test hook: mints "Fake#…" souls with random victims. Every batch is
     * audit-logged.
     */
    public static int fakeSouls(MinecraftServer server, int n, String by) {
        // Bounded: only mint while the soul book has room, up to MAX_SOULS.
        UltimaState st = UltimaState.get(server);
        int made = 0;
        // Stops at MAX_SOULS even if n asks for more; the count actually made is returned and
        // audited, even when it is 0.
        for (int i = 0; i < n && st.souls.size() < UltimaState.MAX_SOULS; i++) {
            UUID victim = UUID.randomUUID();
            st.addSoul(new UltimaState.Soul(UUID.randomUUID(), victim,
                    "Fake#" + victim.toString().substring(0, 4), by, now(server)));
            made++;
        }
        audit(server, by + " added " + made + " fake souls");
        return made;
    }

    // --------------------------------------------------------- Soul Burn ------

    private static void soulBurn(ServerPlayer p) {
        MinecraftServer server = p.f_8924_;
        if (!burn(server, BURN_SOULS)) {
            tell(p, "message.elsazo.scythe.souls", BURN_SOULS, available(UltimaState.get(server)).size());
            return;
        }
        // The cooldown starts only after the souls were actually burned.
        UltimaState.get(server).scytheCooldownUntil = now(server) + COOLDOWN;
        UltimaState.get(server).m_77762_();

        // replace any pack the player already has
        dismiss(server, p.m_20148_());

        Pack pack = new Pack(p.m_20148_(), Identity.uuid(p));
        ServerLevel lvl = p.m_284548_();
        for (int i = 0; i < WRAITHS; i++) {
            WraithEntity w = new WraithEntity(UltimaRegistry.WRAITH.get(), lvl);
            // Places the Wraiths evenly on a 3-block circle, 2 blocks up. With 5 Wraiths that is a
            // 72° step.
            double a = (Math.PI * 2 * i) / WRAITHS, r = 3.0;
            w.m_7678_(p.m_20185_() + Math.cos(a) * r, p.m_20186_() + 2, p.m_20189_() + Math.sin(a) * r, 0f, 0f);
            w.bind(p.m_20148_(), i);
            lvl.m_7967_(w);
            pack.wraiths.add(w.m_20148_());
        }
        PACKS.put(p.m_20148_(), pack);

        lvl.m_6263_(null, p.m_20185_(), p.m_20186_(), p.m_20189_(), SoundEvents.f_12563_, SoundSource.PLAYERS, 1f, 0.5f);
        lvl.m_6263_(null, p.m_20185_(), p.m_20186_(), p.m_20189_(), SoundEvents.f_12404_, SoundSource.PLAYERS, 2f, 0.5f);
        p.m_213846_(Component.m_237110_("message.elsazo.scythe.burned", BURN_SOULS).m_130940_(ChatFormatting.DARK_PURPLE));
        audit(server, p.m_36316_().getName() + " burned " + BURN_SOULS + " souls: wraiths");
    }

    @Nullable
    static Pack pack(UUID owner) {
        return PACKS.get(owner);
    }

    public static void dismiss(MinecraftServer server, UUID owner) {
        Pack pack = PACKS.remove(owner);
        if (pack == null) return;
        // Every level is searched, since a Wraith can be in any dimension.
        for (ServerLevel lvl : server.m_129785_()) {
            for (UUID id : pack.wraiths) {
                if (lvl.m_8791_(id) instanceof WraithEntity w) w.vanish();
            }
        }
    }

    /**
     * Ally = a player of the same identity or one BountyService considers allied;
     * a guard is an ally when it has no owner or its owner is the identity or allied.
     */
    public static boolean ally(MinecraftServer server, UUID identity, Entity e) {
        if (e instanceof ServerPlayer o) {
            UUID them = Identity.uuid(o);
            return them.equals(identity) || BountyService.allied(server, identity, them);
        }
        if (e instanceof GuardEntity g) {
            UUID boss = g.ownerId();
            // An ownerless guard counts as an ally, so it is never prey.
            return boss == null || boss.equals(identity) || BountyService.allied(server, identity, boss);
        }
        return false;
    }

    /** A Wraith's prey: alive, not an ally, not a creative or spectator player. */
    private static boolean prey(ServerLevel lvl, UUID identity, LivingEntity e) {
        if (!e.m_6084_() || ally(lvl.m_7654_(), identity, e)) return false;
        if (e instanceof Player pl && (pl.m_7500_() || pl.m_5833_())) return false;
        // Only players, guards and hostile mobs count.
        if (!(e instanceof Player) && !(e instanceof GuardEntity) && !(e instanceof Enemy)) return false;
        // Nothing standing where a ward blocks the holder's attacks.
        return WardService.attackBlockedAt(lvl.m_7654_(), lvl.m_46472_(),
                e.m_20185_(), e.m_20189_(), identity) == null;
    }

    /** Priority: players, then guards, then the rest; the nearest first within a rank. */
    private static int rank(LivingEntity e) {
        return e instanceof Player ? 0 : e instanceof GuardEntity ? 1 : 2;
    }

    /** One pick pass: find every reachable victim, deal it out to the pack. */
    private static void assign(ServerPlayer owner, Pack pack) {
        ServerLevel lvl = owner.m_284548_();
        // Fixed ±50 horizontally and ±100 vertically, independent of SCARED_HALF.
        AABB box = new AABB(owner.m_20185_() - 50, owner.m_20186_() - 100, owner.m_20189_() - 50,
                owner.m_20185_() + 50, owner.m_20186_() + 100, owner.m_20189_() + 50);
        // Only victims unshielded from the owner's eyes are eligible.
        List<LivingEntity> prey = new ArrayList<>();
        for (LivingEntity e : lvl.m_6443_(LivingEntity.class, box, x -> prey(lvl, pack.identity, x))) {
            if (UltimaCombat.unshielded(lvl, owner.m_146892_(), e.m_20191_().m_82399_(), pack.identity)) {
                prey.add(e);
            }
        }
        // Rank decides first and distance only breaks ties, so a far player still comes before a
        // near guard or mob.
        prey.sort((a, b) -> rank(a) != rank(b)
                ? Integer.compare(rank(a), rank(b))
                : Double.compare(a.m_20280_(owner), b.m_20280_(owner)));
        Set<Integer> taken = new HashSet<>();
        // Each Wraith takes the best victim not yet taken. Once every victim is taken, the rest
        // double up on the top-ranked one, so 5 Wraiths and 2 victims A, B give A, B, A, A, A.
        // With no victims every target is -1.
        for (UUID w : pack.wraiths) {
            LivingEntity pick = null;
            for (LivingEntity e : prey) {
                if (!taken.contains(e.m_19879_())) { pick = e; break; }
            }
            if (pick == null && !prey.isEmpty()) pick = prey.get(0);
            if (pick != null) taken.add(pick.m_19879_());
            pack.targets.put(w, pick == null ? -1 : pick.m_19879_());
        }
    }

    /** A Wraith's swing: one lethal blow (ignores i-frames), then grave feedback. */
    static void strike(WraithEntity w, ServerPlayer owner, LivingEntity t) {
        ServerLevel lvl = (ServerLevel) w.m_9236_();
        // The target was picked up to 10 ticks earlier, so it can have become an ally, been warded
        // or switched game mode since.
        if (!prey(lvl, Identity.uuid(owner), t)) return; // re-vetted at the blow itself
        DamageSource src = new DamageSource(
                lvl.m_9598_().m_175515_(Registries.f_268580_).m_246971_(WRAITH_DAMAGE), w, owner);
        t.f_19802_ = 0; // clear invulnerability frames
        // Players take their max health plus absorption; everything else Float.MAX_VALUE.
        float amount = t instanceof Player pl ? pl.m_21233_() + pl.m_6103_() : Float.MAX_VALUE;
        t.m_6469_(src, amount);
        Vec3 at = t.m_20182_();
        UltimaFxPacket.send(lvl, at, at, 96,
                new UltimaFxPacket(
                        2,
                        at.f_82479_, at.f_82480_, at.f_82481_, t.m_20206_(), 0, 0, -1, 14));
        lvl.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_,
                SoundEvents.f_12228_, SoundSource.HOSTILE, 1f, 0.5f);
        // A player killed by a Wraith is reaped for the owner.
        if (t instanceof ServerPlayer victim && victim.m_21224_()) {
            UltimaService.reap(owner, victim);
        }
    }

    // ------------------------------------------------------------- Reaper -----

    private static void reaper(ServerPlayer p) {
        MinecraftServer server = p.f_8924_;
        if (!burn(server, REAPER_SOULS)) {
            tell(p, "message.elsazo.scythe.souls", REAPER_SOULS, available(UltimaState.get(server)).size());
            return;
        }
        UltimaState.get(server).scytheCooldownUntil = now(server) + COOLDOWN;
        UltimaState.get(server).m_77762_();
        // Stores the end tick; isReaper compares it against live game time.
        REAPERS.put(p.m_20148_(), now(server) + REAPER_TICKS);
        UltimaHall.reaper(p);

        // tag the held scythe if it is the real one
        ItemStack held = p.m_21205_();
        // Only the real scythe gets the tag. endReaper clears it from any UltimaItem in the main
        // inventory, wherever the scythe has been moved.
        if (UltimaService.isReal(p, held)) {
            held.m_41784_().m_128379_(REAPER_TAG, true);
        }

        reaperFx(p, REAPER_TICKS);
        ServerLevel lvl = p.m_284548_();
        lvl.m_6263_(null, p.m_20185_(), p.m_20186_(), p.m_20189_(), SoundEvents.f_12556_, SoundSource.PLAYERS, 2f, 0.4f);
        lvl.m_6263_(null, p.m_20185_(), p.m_20186_(), p.m_20189_(), SoundEvents.f_11894_, SoundSource.PLAYERS, 2f, 0.4f);
        server.m_6846_().m_240416_(Component.m_237110_(
                "message.elsazo.scythe.reaper", p.m_36316_().getName())
                .m_130944_(ChatFormatting.DARK_RED, ChatFormatting.BOLD), false);
        audit(server, p.m_36316_().getName() + " became the Reaper (" + REAPER_SOULS + " souls burned)");
    }

    public static boolean isReaper(Player p) {
        Long until = REAPERS.get(p.m_20148_());
        // False when no server can be reached from the player.
        return until != null && p.m_20194_() != null && now(p.m_20194_()) < until;
    }

    /** Fx kind 5: the Reaper aura; ticks 0 ends it. */
    private static void reaperFx(ServerPlayer p, int ticks) {
        Vec3 at = p.m_20182_();
        UltimaFxPacket.send(p.m_284548_(), at, at, 160,
                new UltimaFxPacket(5,
                        at.f_82479_, at.f_82480_, at.f_82481_, 0, 0, 0, p.m_19879_(), ticks));
    }

    private static void endReaper(MinecraftServer server, UUID id) {
        REAPERS.remove(id);
        ServerPlayer p = server.m_6846_().m_11259_(id);
        if (p != null) {
            // un-tag the scythe wherever it now is in the main inventory
            for (ItemStack s : p.m_150109_().f_35974_) {
                if (s.m_41720_() instanceof UltimaItem && s.m_41782_()
                        && s.m_41783_().m_128441_(REAPER_TAG)) {
                    s.m_41783_().m_128473_(REAPER_TAG);
                }
            }
            // Ticks 0 tells the clients to end the aura.
            reaperFx(p, 0);
            p.m_9236_().m_6263_(null, p.m_20185_(), p.m_20186_(), p.m_20189_(),
                    SoundEvents.f_12404_, SoundSource.PLAYERS, 1.5f, 0.4f);
        }
    }

    /**
     * The Scared aura: every non-allied survival player inside the 50-block box
     * who is not behind a ward and is unshielded from the Reaper's eyes.
     */
    private static void scare(ServerPlayer reaper) {
        ServerLevel lvl = reaper.m_284548_();
        UUID me = Identity.uuid(reaper);
        for (ServerPlayer o : lvl.m_6907_()) {
            if (o == reaper || o.m_7500_() || o.m_5833_()) continue;
            if (ally(lvl.m_7654_(), me, o)) continue;
            // Tested per axis, so the aura is a cube 2 × SCARED_HALF wide, including vertically.
            if (Math.abs(o.m_20185_() - reaper.m_20185_()) > SCARED_HALF
                    || Math.abs(o.m_20186_() - reaper.m_20186_()) > SCARED_HALF
                    || Math.abs(o.m_20189_() - reaper.m_20189_()) > SCARED_HALF) continue;
            if (WardService.attackBlockedAt(lvl.m_7654_(), lvl.m_46472_(),
                    o.m_20185_(), o.m_20189_(), me) != null) continue;
            if (!UltimaCombat.unshielded(lvl, reaper.m_146892_(), o.m_146892_(), me)) continue;
            // Read before the effect is applied, otherwise it would always be false.
            boolean fresh = !o.m_21023_(UltimaRegistry.SCARED.get());
            // 30 ticks, renewed every 10 by the tick loop, so the effect outlives the aura by up
            // to about 20 ticks.
            o.m_7292_(new MobEffectInstance(UltimaRegistry.SCARED.get(), 30, 0, false, false, true));
            if (fresh) {
                // message and sound only when the effect is newly applied
                o.m_213846_(Component.m_237115_("message.elsazo.scythe.scared")
                        .m_130940_(ChatFormatting.DARK_RED));
                o.m_6330_(SoundEvents.f_215768_,
                        SoundSource.HOSTILE, 1.0f, 0.6f);
            }
        }
    }

    public static boolean scared(@Nullable Entity e) {
        return e instanceof LivingEntity l && l.m_21023_(UltimaRegistry.SCARED.get());
    }

    // ---------------------------------------------------------------- tick -----

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs once per tick, at the end phase only.
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        long now = now(server);

        // reaper forms
        Iterator<Map.Entry<UUID, Long>> it = REAPERS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Long> e = it.next();
            ServerPlayer p = server.m_6846_().m_11259_(e.getKey());
            // The entry leaves through the iterator before endReaper runs, so endReaper's own
            // removal finds nothing and the loop stays valid. A dead or offline holder ends the
            // form here too.
            if (now >= e.getValue() || p == null || !p.m_6084_()) {
                it.remove();
                endReaper(server, e.getKey());
                continue;
            }
            // Cadences follow world game time, so every Reaper pulses on the same ticks.
            if (now % 10 == 0) scare(p);
            if (now % 5 == 0) {
                p.m_284548_().m_8767_(ParticleTypes.f_123745_, p.m_20185_(), p.m_20186_() + 0.1,
                        p.m_20189_(), 6, 0.7, 0.05, 0.7, 0.02);
            }
            // ambient sounds around the Reaper at intervals
            if (now % 30 == 0) {
                p.m_9236_().m_6263_(null, p.m_20185_(), p.m_20186_(), p.m_20189_(),
                        SoundEvents.f_215762_,
                        SoundSource.PLAYERS, 2.0f, 0.45f);
                p.m_9236_().m_6263_(null, p.m_20185_(), p.m_20186_() + 20, p.m_20189_(),
                        SoundEvents.f_12090_,
                        SoundSource.PLAYERS, 0.35f, 0.6f);
            }
        }

        // wraith packs: reassign targets every 10 ticks; drop packs whose owner
        // is gone, dead, in a rift, or has no wraiths.
        for (UUID owner : new ArrayList<>(PACKS.keySet())) {
            Pack pack = PACKS.get(owner);
            ServerPlayer p = server.m_6846_().m_11259_(owner);
            if (p == null || !p.m_6084_() || RiftService.inRift(p) || pack.wraiths.isEmpty()) {
                dismiss(server, owner);
                continue;
            }
            if (now % 10 == 0) assign(p, pack);
        }

        // Returns run every 100 ticks, so a soul can come back up to 99 ticks after its
        // burnedUntil.
        if (now % 100 == 0) returnBurned(UltimaState.get(server), now);
    }

    /** Returns due burned souls. Driven by ServerTick. */
    public static int returnBurned(UltimaState st, long now) {
        int n = 0;
        for (UltimaState.Soul s : st.souls.values()) {
            // A burnedUntil of 0 means not burned.
            if (s.burnedUntil > 0 && now >= s.burnedUntil) { s.burnedUntil = 0; n++; }
        }
        if (n > 0) st.m_77762_();
        return n;
    }

    // -------------------------------------------------------------- events -----

    /** Scared players get a random sideways jolt every 5 ticks. */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer p)) return;
        // Uses the player's own tick count, so jolts are not in step across players.
        if (p.f_19797_ % 5 != 0 || !scared(p)) return;
        Vec3 look = p.m_20154_().m_82542_(1, 0, 1);
        // Skipped when looking nearly straight up or down, where the horizontal look has no usable
        // length to normalise.
        if (look.m_82556_() < 1e-4) return;
        // Perpendicular to the horizontal look, random side, strength 0.12 to 0.24.
        Vec3 side = new Vec3(-look.f_82481_, 0, look.f_82479_).m_82541_()
                .m_82490_((p.m_217043_().m_188499_() ? 1 : -1) * (0.12 + p.m_217043_().m_188500_() * 0.12));
        p.m_20256_(p.m_20184_().m_82549_(side));
        p.f_19864_ = true;
    }

    /**
     * Highest priority, so the swing is cancelled before other handlers see it.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onScaredSwing(AttackEntityEvent event) {
        if (scared(event.getEntity())) event.setCanceled(true);
    }

    /**
     * Cancels damage whose attacker is Scared, or that comes from a projectile whose owner is
     * Scared.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onScaredDamage(LivingAttackEvent event) {
        Entity src = event.getSource().m_7639_();
        if (scared(src)
                || (event.getSource().m_7640_() instanceof Projectile pr
                && scared(pr.m_19749_()))) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        // Death ends the pack and any charge. A Reaper form is ended by the tick loop once the
        // holder is no longer alive.
        if (event.getEntity() instanceof ServerPlayer p) {
            dismiss(p.f_8924_, p.m_20148_());
            CHARGING.remove(p.m_20148_());
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) {
            dismiss(p.f_8924_, p.m_20148_());
            CHARGING.remove(p.m_20148_());
            // Ended here rather than by the tick loop. Once the player can't be looked up, that
            // loop ends the form without touching their inventory, which would leave the tag on
            // the scythe.
            if (REAPERS.containsKey(p.m_20148_())) endReaper(p.f_8924_, p.m_20148_());
        }
    }
}
