package dev.elsazo.stellar;

import dev.elsazo.boss.RealmBoss;
import dev.elsazo.core.TransientState;
import dev.elsazo.stellar.guard.GuardEntity;
import dev.elsazo.stellar.guard.JailService;
import dev.elsazo.stellar.guard.mega.MegaEntity;
import dev.elsazo.stellar.guard.mega.MegaService;
import dev.elsazo.ultima.ScytheService;
import dev.elsazo.ultima.UltimaCombat;
import dev.elsazo.ultima.UltimaService;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityStruckByLightningEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * The Stellar gear's combat rules. A hit in which the attacker holds a Stellar
 * sword or pickaxe against a full set is decided by a fixed damage table;
 * anything else falls back to the armour itself.
 */
@Mod.EventBusSubscriber(modid = "elsazo")
public final class StellarGearEvents {

    /**
     * Damage chosen by the attack handler, waiting for the hurt event that
     * follows it. LivingAttackEvent can cancel a blow; LivingHurtEvent can
     * rewrite its amount. The attack handler parks the number here and the
     * hurt handler applies it.
     */
    private static final Map<UUID, Float> PENDING = TransientState.track(new HashMap<>());

    /**
     * Pickaxe-vs-pickaxe hit counts per attacker/target pair: every second
     * such hit deals 1.0, the others nothing. Cleared every 1200 server ticks.
     */
    private static final Map<String, Integer> PICK_HITS = new HashMap<>();

    /** Players whose flight was granted by the boots. */
    private static final Set<UUID> FLIGHT = TransientState.track(new HashSet<>());

    private static final float CREATIVE_FLY_SPEED = 0.05F;

    /** Ticks between one-point heals while a full set is worn. */
    public static final int REGEN_STELLARITE = 50;
    public static final int REGEN_CELESTIUM = 25;

    private StellarGearEvents() {}

    /**
     * The damage table. Sword vs full set: a Stellar sword deals 5 to Stellar
     * armour and nothing to Celestium; a Celestium sword deals 20 and 5.
     * Pickaxes: a Stellar pick deals nothing to Celestium armour, a Celestium
     * pick deals 5 to Stellar armour, and equal tiers land 1.0 on every second
     * hit. Returns null when no table applies.
     */
    @Nullable
    private static Float tableDamage(Entity attacker, LivingEntity target, @Nullable StellarTier defender) {
        if (!(attacker instanceof Player p) || defender == null) return null;

        ItemStack held = p.m_21205_();
        boolean celestiumWeapon;
        boolean sword;
        if (held.m_41720_() instanceof StellarSwordItem s) {
            sword = true; celestiumWeapon = s.tier().isCelestium();
        } else if (held.m_41720_() instanceof StellarPickaxeItem pk) {
            sword = false; celestiumWeapon = pk.tier().isCelestium();
        } else return null;
        boolean celestiumArmor = defender.isCelestium();

        if (sword) {
            if (!celestiumWeapon) return celestiumArmor ? 0f : 5f;
            return celestiumArmor ? 5f : 20f;
        }

        // A Stellar pick cannot hurt a Celestium suit, a Celestium pick
        // fells Stellar armour, and equal tiers trade a point every other hit.
        if (!celestiumWeapon && celestiumArmor) return 0f;
        if (celestiumWeapon && !celestiumArmor) return 5f;
        // The key is ordered attacker then target, so A hitting B and B hitting A count
        // separately.
        String key = p.m_20148_() + "|" + target.m_20148_();
        int n = PICK_HITS.merge(key, 1, Integer::sum);
        // The count starts at 1, so the first hit deals 0, the second 1.0, the third 0 again. The
        // parity resets whenever PICK_HITS is cleared.
        return (n % 2 == 0) ? 1f : 0f;
    }

    /**
     * Runs at HIGHEST priority so the table decision and any cancel happen ahead of
     * normal-priority listeners.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onAttack(LivingAttackEvent event) {
        LivingEntity target = event.getEntity();
        if (target.m_9236_().f_46443_) return;
        // A number left from an earlier attack that never reached the hurt event belongs to that attack only.
        PENDING.remove(target.m_20148_());
        int pieces = StellarArmorItem.piecesWorn(target);
        if (pieces == 0) return;
        DamageSource src = event.getSource();
        if (src.m_269533_(DamageTypeTags.f_268738_)) return;
        // The Great Sword and the Wraith Scythe ignore this armour entirely.
        if (src.m_276093_(UltimaCombat.SWORD_DAMAGE) || src.m_276093_(ScytheService.WRAITH_DAMAGE)) return;
        // Piercing Mega damage is left alone as well.
        if (MegaService.pierces(src)) return;

        StellarTier full = StellarArmorItem.fullSetTier(target);
        // A table answer always ends the handler, so a table hit is never also blocked by the
        // full-set rule below.
        Float table = tableDamage(src.m_7639_(), target, full);
        if (table != null) {
            // One parked number per target: a second attack before the hurt event overwrites the
            // first.
            if (table <= 0f) event.setCanceled(true);   // a shut-out: take nothing
            else PENDING.put(target.m_20148_(), table);  // chosen number, not a clamp
            return;
        }

        // No table applies: a full set blocks the hit.
        if (full != null) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onHurt(LivingHurtEvent event) {
        LivingEntity target = event.getEntity();
        if (target.m_9236_().f_46443_) return;

        // remove() makes a parked number apply to one hurt event only. Returning here also skips
        // the sword multiplier and the per-piece reduction below.
        Float table = PENDING.remove(target.m_20148_());
        if (table != null) {
            event.setAmount(table);
            return;
        }

        DamageSource src = event.getSource();
        float amount = event.getAmount();

        // Stellar swords, never against Megas or realm bosses. Players, dummies
        // and guards take the hit multiplied by the star power level while the
        // attacker is below half health; anything else takes at least ten times
        // its max health plus 1000.
        if (!(target instanceof MegaEntity) && !(target instanceof RealmBoss)
                && src.m_7639_() instanceof Player p
                && p.m_21205_().m_41720_() instanceof StellarSwordItem sword) {
            if (target instanceof Player || TrainingDummy.isDummy(target) || target instanceof GuardEntity) {
                // Example: at 9 of 20 health the damage is multiplied by the sword's star power
                // level; at 10 of 20 it is left as is.
                if (p.m_21223_() < p.m_21233_() * 0.5f) amount *= sword.starPowerLevel();
            } else {
                // Example: a target with 20 max health takes at least 20 * 10 + 1000 = 1200.
                amount = Math.max(amount, target.m_21233_() * 10f + 1000f);
            }
        }

        // Without a full set, each piece cuts a quarter of the damage.
        int pieces = StellarArmorItem.piecesWorn(target);
        // The same bypass checks as onAttack. With two pieces the damage is multiplied by 0.5,
        // with three by 0.25, and with four by 0.
        if (pieces > 0 && StellarArmorItem.fullSetTier(target) == null
                && !src.m_269533_(DamageTypeTags.f_268738_)
                && !src.m_276093_(UltimaCombat.SWORD_DAMAGE) && !src.m_276093_(ScytheService.WRAITH_DAMAGE)
                && !MegaService.pierces(src)) {
            amount *= 1f - 0.25f * pieces;
        }
        event.setAmount(amount);
    }

    @SubscribeEvent
    public static void onLightning(EntityStruckByLightningEvent event) {
        // Any single piece cancels a lightning strike, with no full set needed.
        if (event.getEntity() instanceof LivingEntity e && StellarArmorItem.piecesWorn(e) > 0)
            event.setCanceled(true);
    }

    // --- per-piece effects -------------------------------------------------

    static void armorTick(Player player, StellarArmorItem item) {
        boolean celestium = item.tier().isCelestium();
        switch (item.m_266204_()) {
            case HELMET -> {
                // Night vision: a hidden ambient infinite effect, added unless one is already there.
                if (ArmorSettings.on(player, 1)) {
                    MobEffectInstance nv = player.m_21124_(MobEffects.f_19611_);
                    if (nv == null || (nv.m_19571_() && !nv.m_19572_() && !nv.m_267577_()))
                        player.m_7292_(new MobEffectInstance(MobEffects.f_19611_, -1, 0, true, false, false));
                }
                // Water breathing: keep the air supply full.
                if (ArmorSettings.on(player, 2))
                    player.m_20301_(player.m_6062_());
            }
            case CHESTPLATE -> {
                // Slow absorption regeneration, paused while being hurt and for
                // a few seconds after the last hit by a mob.
                float max = celestium ? 40f : 20f;
                // 60 ticks is three seconds since the last hit by a mob. sinceAnyHurt must also be
                // 0, so any hurt window pauses the regeneration.
                int sinceHurt = player.f_19797_ - player.m_21213_();
                int sinceAnyHurt = player.f_19802_;
                if (ArmorSettings.on(player, 4) && player.m_6103_() < max && sinceAnyHurt == 0 && sinceHurt > 60) {
                    // This adds a fixed step per call, capped at max. Celestium gains 0.2 per call
                    // up to 40, and Stellar gains 0.5 per call up to 20.
                    float step = celestium ? 0.2f : 0.5f;
                    player.m_7911_(Math.min(max, player.m_6103_() + step));
                }
            }
            case LEGGINGS -> {
                // Fire immunity: put out the flames.
                if (player.m_6060_() && ArmorSettings.on(player, 8))
                    player.m_20095_();
            }
            case BOOTS -> {
                // Flight, withheld while grounded, jailed or under a flight ban.
                if (!(player instanceof ServerPlayer sp) || sp.m_7500_() || sp.m_5833_()) break;
                if (ArmorSettings.on(sp, 16) && !JailService.grounded(sp)
                        && !SwordArts.noFly(sp) && !MegaService.noFly(sp)
                        && !UltimaService.cursed(sp)) {
                    float speed = CREATIVE_FLY_SPEED * ArmorSettings.flight(sp);
                    // Only resync the abilities when something actually changed.
                    boolean changed = !sp.m_150110_().f_35936_
                            || sp.m_150110_().m_35942_() != speed;
                    sp.m_150110_().f_35936_ = true;
                    sp.m_150110_().m_35943_(speed);
                    if (changed) sp.m_6885_();
                    // FLIGHT records that these boots granted flight. Only players in this set
                    // ever have it revoked.
                    FLIGHT.add(sp.m_20148_());
                } else if (FLIGHT.remove(sp.m_20148_())) {
                    // Revoked only if the boots granted it.
                    sp.m_150110_().f_35936_ = false;
                    // Clearing the flying state as well as mayfly makes a player in mid-air start
                    // to fall.
                    sp.m_150110_().f_35935_ = false;
                    sp.m_150110_().m_35943_(CREATIVE_FLY_SPEED);
                    sp.m_6885_();
                }
            }
        }
    }

    /**
     * Whether the armor sustain is suspended: jailed, grounded, or under a
     * Mega, Ultima or sword-art penalty.
     */
    public static boolean sustainPaused(ServerPlayer sp) {
        return JailService.isJailed(sp.m_20148_()) || JailService.grounded(sp)
                || MegaService.noFly(sp) || MegaService.cursed(sp) || MegaService.scorched(sp)
                || UltimaService.cursed(sp) || SwordArts.noFly(sp);
    }

    /**
     * Any worn piece keeps the food level full; a full set also heals a point
     * at the tier's regen interval.
     */
    public static void sustain(ServerPlayer sp) {
        // Sustain runs on every fifth tick only. The regen intervals must stay multiples of 5, or
        // the heal fires only at the common multiple. For example, an interval of 27 would heal
        // every 135 ticks.
        if (sp.f_19797_ % 5 != 0 || sp.m_7500_() || sp.m_5833_()
                || !sp.m_6084_() || StellarArmorItem.piecesWorn(sp) == 0) return;

        // Paused entirely while the statuses hold.
        if (sustainPaused(sp)) return;

        FoodData food = sp.m_36324_();
        // Food is raised only when it is below 20, and never lowered.
        if (food.m_38702_() < 20) food.m_38705_(20);

        StellarTier full = StellarArmorItem.fullSetTier(sp);
        if (full != null && sp.m_36325_()
                && sp.f_19797_ % (full.isCelestium() ? REGEN_CELESTIUM : REGEN_STELLARITE) == 0) {
            sp.m_5634_(1f);
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Handles only the END phase and server players, so each player's sustain runs once per
        // tick.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer sp)) return;

        // Sustain runs before the boots check, so it does not depend on whether flight is being
        // revoked this tick.
        sustain(sp);

        // Drop the helmet's night vision once the helmet or the toggle is gone.
        MobEffectInstance nv = sp.m_21124_(MobEffects.f_19611_);
        if (nv != null && nv.m_267577_() && nv.m_19571_() && !nv.m_19572_()
                && (!StellarArmorItem.isWearing(sp, EquipmentSlot.HEAD, null)
                    || !ArmorSettings.on(sp, 1))) {
            sp.m_21195_(MobEffects.f_19611_);
        }

        if (!FLIGHT.contains(sp.m_20148_())) return;
        if (StellarArmorItem.isWearing(sp, EquipmentSlot.FEET, null)) return;

        // The boots came off. Take the flight back, but never from creative or spectators.
        FLIGHT.remove(sp.m_20148_());
        if (sp.m_7500_() || sp.m_5833_()) return;
        sp.m_150110_().f_35936_ = false;
        sp.m_150110_().f_35935_ = false;
        sp.m_150110_().m_35943_(CREATIVE_FLY_SPEED);
        sp.m_6885_();
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // 1200 ticks is one minute at 20 ticks per second. Clearing the map resets every pair's
        // parity and keeps it from growing.
        if (event.phase == TickEvent.Phase.END && event.getServer().m_129921_() % 1200 == 0)
            PICK_HITS.clear();
    }

}
