package dev.elsazo.stellar;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import dev.elsazo.core.TrackedCollections;
import dev.elsazo.stellar.guard.GuardJail;
import dev.elsazo.stellar.guard.mega.MegaBossEntity;
import dev.elsazo.stellar.guard.mega.MegaGuardManager;
import dev.elsazo.ultima.UltimaAbility;
import dev.elsazo.ultima.UltimaManager;
import dev.elsazo.ultima.UltimaScythe;

import net.minecraft.network.protocol.game.ClientboundUpdateMobEffectPacket;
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
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * Rules for stellar armour and weapons: fixed damage between stellar tiers, partial-armour
 * reduction, lightning immunity, per-piece effects, sustain and boot flight. The state is kept in
 * static collections keyed by UUID.
 */
@Mod.EventBusSubscriber(modid = "elsazo")
public final class StellarEventHandler {

    /**
     * Fixed damage decided at {@code LivingAttackEvent} time, applied when the
     * matching {@code LivingHurtEvent} fires. Keyed by the struck entity's UUID.
     */
    private static final Map<UUID, Float> pendingDamageScales = TrackedCollections.registerMap(new HashMap<>());

    /**
     * Per attacker|target hit counter for the same-tier pickaxe rule, which lets
     * every second hit through. Both directions are tracked independently so
     * A hitting B and B hitting A accumulate separately.
     * Cleared every 1200 ticks by {@link #onServerTick}.
     */
    private static final Map<String, Integer> hitPairCounts = new HashMap<>();

    /** Players currently flying via the flight-boots flag (needed to clean up on unequip). */
    private static final Set<UUID> flyingPlayers = TrackedCollections.registerCollection(new HashSet<>());
    /**
     * Default fly speed. The boots multiply it by PlayerArmor.getFlightSpeed, and every flight
     * removal restores exactly this value.
     */
    private static final float FLY_SPEED = 0.05F;

    /** Health regen interval for normal Stellarite (every N ticks). */
    public static final int HEAL_PERIOD_STELLAR = 50;

    /** Health regen interval for Celestium (every N ticks). */
    public static final int HEAL_PERIOD_CELESTIUM = 25;

    private StellarEventHandler() {}

    // ---- Damage model ----

    /**
     * Returns the fixed damage a stellar sword or pickaxe deals to a target wearing
     * a full stellar set, or <code>null</code> if the attacker is not a player, the
     * target wears no full set, or the attacker holds neither weapon.
     * <ul>
     *   <li>Stellarite sword: 5 against Stellarite, 0 against Celestium</li>
     *   <li>Celestium sword: 20 against Stellarite, 5 against Celestium</li>
     *   <li>Stellarite pickaxe against Celestium: 0</li>
     *   <li>Celestium pickaxe against Stellarite: 5</li>
     *   <li>Pickaxe against the same tier: 1 on every second hit of the pair, else 0</li>
     * </ul>
     */
    @Nullable
    private static Float computeHitScale(Entity attacker, LivingEntity target, @Nullable StellarTier wornSet) {
        // Non-player attackers return null, so against a full set they fall into the branch of
        // onAttack that blocks everything.
        if (!(attacker instanceof Player player)) return null;
        if (wornSet == null) return null;

        ItemStack held = player.m_21205_();
        boolean isSword;
        boolean isCelestiumWeapon;
        if (held.m_41720_() instanceof StellarSword s) {
            isSword = true;
            isCelestiumWeapon = s.getMaterial().isCelestium();
        } else if (held.m_41720_() instanceof StellarPickaxe p) {
            isSword = false;
            isCelestiumWeapon = p.getStellarTier().isCelestium();
        } else {
            return null;
        }

        boolean targetCelestium = wornSet.isCelestium();

        if (isSword) {
            if (!isCelestiumWeapon) return targetCelestium ? 0F : 5F;
            return targetCelestium ? 5F : 20F;
        }

        // Stellar pickaxe
        if (!isCelestiumWeapon && targetCelestium) return 0F;
        if (isCelestiumWeapon && !targetCelestium) return 5F;
        // Same tier: every second hit of this attacker on this target deals 1 damage
        String pairKey = player.m_20148_() + "|" + target.m_20148_();
        // merge stores and returns the incremented count. The first hit makes 1 and deals 0, the
        // second makes 2 and deals 1, the third makes 3 and deals 0. Only onServerTick empties the
        // map, so a reset in mid-pair makes the next hit count as the first again.
        return hitPairCounts.merge(pairKey, 1, Integer::sum) % 2 == 0 ? 1F : 0F;
    }

    /**
     * Runs at HIGHEST so the cancel or the pending amount is decided before other listeners see
     * the attack.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onAttack(LivingAttackEvent e) {
        LivingEntity ent = e.getEntity();
        if (ent.m_9236_().f_46443_) return;
        // Any amount left from an earlier attack that never reached onHurt is dropped here.
        pendingDamageScales.remove(ent.m_20148_());
        // Only react to targets actually wearing stellar armour.
        if (StellarArmorItem.countStellarPieces(ent) == 0) return;

        DamageSource src = e.getSource();
        // These pass-through checks must come before computeHitScale, which advances the pickaxe
        // hit counter as a side effect. A bypassing hit therefore never counts toward the
        // alternation. onHurt repeats the same four checks, and the two lists must stay in step.
        if (src.m_269533_(DamageTypeTags.f_268738_)) return;
        if (src.m_276093_(UltimaAbility.ULTIMA_SWORD_DAMAGE)) return; // ultima sword always passes through
        if (src.m_276093_(UltimaScythe.WRAITH_DAMAGE_TYPE)) return; // wraith strike from scythe sweep
        if (MegaGuardManager.isMegaDamage(src)) return; // Mega damage passes through untouched

        // A stellar sword or pickaxe deals a fixed amount decided by the tier combination;
        // zero cancels the hit.
        StellarTier wornSet = StellarArmorItem.getWornSet(ent);
        // Null means no fixed rule applies; 0 is a real result and cancels the hit.
        Float stellarExempted = computeHitScale(src.m_7639_(), ent, wornSet);
        if (stellarExempted != null) {
            if (stellarExempted <= 0) {
                e.setCanceled(true);
            } else {
                // The next onHurt for this entity consumes this value, and removing it there keeps
                // it from being applied twice.
                pendingDamageScales.put(ent.m_20148_(), stellarExempted);
            }
            return;
        } else if (wornSet != null) {
            // A full stellar set blocks every other attack.
            e.setCanceled(true);
            return;
        }
        // wornSet == null → partial stellar armor → reduced in LivingHurtEvent
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onHurt(LivingHurtEvent e) {
        LivingEntity ent = e.getEntity();
        if (ent.m_9236_().f_46443_) return;

        // A pending fixed amount replaces the damage outright and skips the sword boost and the
        // partial-armour reduction below.
        Float pending = pendingDamageScales.remove(ent.m_20148_());
        if (pending != null) {
            e.setAmount(pending);
            return;
        }

        DamageSource src = e.getSource();
        float amount = e.getAmount();

        // Stellar sword: ordinary mobs take at least 10x their max health + 1000;
        // players, dummies and sentries take the sword's multiplier while the attacker is below 50% health
        boolean bossTarget = (ent instanceof MegaBossEntity) || (ent instanceof dev.elsazo.boss.BossEntity);
        // Bosses are excluded from the sword boost. A non-boss mob with max health 20 takes at
        // least 20 × 10 + 1000 = 1200.
        if (!bossTarget && src.m_7639_() instanceof Player attacker
                && attacker.m_21205_().m_41720_() instanceof StellarSword sword) {
            if (ent instanceof Player || dev.elsazo.stellar.DummyEntity.isDummy(ent)
                    || ent instanceof dev.elsazo.stellar.guard.SentryGolem) {
                if (attacker.m_21223_() < attacker.m_21233_() * 0.5f)
                    amount *= (float) sword.getCustomEnchantLevel();
            } else {
                amount = Math.max(amount, ent.m_21233_() * 10f + 1000f);
            }
        }
        // Partial stellar armour reduces damage by 25% per piece.
        int pieces = StellarArmorItem.countStellarPieces(ent);
        // This runs after the sword boost, so it scales the boosted amount: 1200 with two pieces
        // becomes 600. The getWornSet check keeps full sets out, since onAttack already handled
        // them.
        if (pieces > 0 && StellarArmorItem.getWornSet(ent) == null
                && !src.m_269533_(DamageTypeTags.f_268738_)
                && !src.m_276093_(UltimaAbility.ULTIMA_SWORD_DAMAGE)
                && !src.m_276093_(UltimaScythe.WRAITH_DAMAGE_TYPE)
                && !MegaGuardManager.isMegaDamage(src)) {
            amount *= (1f - pieces * 0.25f); // 4 pieces → 0%; 3 → 25%; 2 → 50%; 1 → 75%
        }

        e.setAmount(amount);
    }

    // ---- Lightning total immunity at impact --------------------------------

    @SubscribeEvent
    public static void onLightning(EntityStruckByLightningEvent e) {
        // A single stellar piece is enough here, unlike the full set that onAttack needs to block
        // attacks.
        if (e.getEntity() instanceof LivingEntity ent
                && StellarArmorItem.countStellarPieces(ent) > 0) {
            e.setCanceled(true);
        }
    }

    // ---- Resend mob effects on dimension change ------

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent e) {
        if (e.getEntity() instanceof ServerPlayer player) {
            // Re-send every active mob effect to the client after a dimension change
            for (MobEffectInstance inst : player.m_21220_()) {
                player.f_8906_.m_9829_(new ClientboundUpdateMobEffectPacket(
                        player.m_19879_(), inst));
            }
        }
    }

    // ---- Per-piece tick effects -------------------

    static void applyArmorEffects(Player player, StellarArmorItem armor) {
        boolean celest = armor.getTier().isCelestium();
        switch (armor.m_266204_()) {
            case HELMET -> {
                // Re-adds the effect with duration -1 only when none is present, or when the
                // present one passes m_19571_ and fails both m_19572_ and m_267577_. onPlayerTick
                // removes an instance that passes m_267577_ once the helmet or FLAG_NIGHT_VISION is gone.
                if (PlayerArmor.hasFlag(player, PlayerArmor.FLAG_NIGHT_VISION)) {
                    MobEffectInstance nv = player.m_21124_(MobEffects.f_19611_);
                    if (nv == null || nv.m_19571_() && !nv.m_19572_() && !nv.m_267577_()) {
                        player.m_7292_(new MobEffectInstance(MobEffects.f_19611_, -1, 0, true, false, false));
                    }
                }
                if (PlayerArmor.hasFlag(player, PlayerArmor.FLAG_AIR))
                    player.m_20301_(player.m_6062_());
            }
            case CHESTPLATE -> {
                float stellarHealCap = celest ? 40f : 20f;
                // Heals only when f_19802_ is 0 and more than 60 has passed since m_21213_.
                // Celestium adds 0.2 per call up to 40, which takes 200 calls from empty.
                // Stellarite adds 0.5 up to 20, which takes 40 calls.
                int lastHurt = player.f_19797_ - player.m_21213_();
                int invuln = player.f_19802_;
                if (PlayerArmor.hasFlag(player, PlayerArmor.FLAG_SHIELD)
                        && player.m_6103_() < stellarHealCap && invuln == 0 && lastHurt > 60) {
                    float heal = celest ? 0.2f : 0.5f;
                    // Math.min keeps the last step from overshooting the cap.
                    player.m_7911_(Math.min(stellarHealCap, player.m_6103_() + heal));
                }
            }
            case LEGGINGS -> {
                if (player.m_6060_() && PlayerArmor.hasFlag(player, PlayerArmor.FLAG_FIRE))
                    player.m_20095_();
            }
            case BOOTS -> {
                if (player instanceof ServerPlayer sp && !sp.m_7500_() && !sp.m_5833_()) {
                    if (PlayerArmor.hasFlag(sp, PlayerArmor.FLAG_FLIGHT) && !GuardJail.isGrounded(sp)
                            && !CelestialArtAbilities.isNoFlying(sp)
                            && !MegaGuardManager.isProtected(sp)
                            && !dev.elsazo.ultima.UltimaManager.isRestricted(sp)) {
                        float speed = FLY_SPEED * PlayerArmor.getFlightSpeed(sp);
                        // m_6885_ runs only when the flag or the speed actually changed, not on
                        // every call.
                        boolean changed = !sp.m_150110_().f_35936_ || sp.m_150110_().m_35942_() != speed;
                        sp.m_150110_().f_35936_ = true;
                        sp.m_150110_().m_35943_(speed);
                        if (changed) sp.m_6885_();
                        // Tracking the player lets the else branch and onPlayerTick undo only the
                        // flight this code granted.
                        flyingPlayers.add(sp.m_20148_());
                    } else if (flyingPlayers.remove(sp.m_20148_())) {
                        sp.m_150110_().f_35936_ = false;
                        sp.m_150110_().f_35935_ = false;
                        sp.m_150110_().m_35943_(FLY_SPEED);
                        sp.m_6885_();
                    }
                }
            }
        }
    }

    // ---- Player tick (sustain + flight cleanup) -------------

    public static void sustainPlayer(ServerPlayer player) {
        // Runs only when f_19797_ is a multiple of 5. The heal periods 25 and 50 are multiples of
        // 5, so the period check below can match. A period not divisible by 5 would fire only on
        // common multiples.
        if (player.f_19797_ % 5 != 0) return;
        if (player.m_7500_() || player.m_5833_()) return;
        if (!player.m_6084_() || StellarArmorItem.countStellarPieces(player) == 0) return;
        if (isExempt(player)) return;
        FoodData food = player.m_36324_();
        // Hunger is topped up to 20 whenever it is below.
        if (food.m_38702_() < 20) food.m_38705_(20);
        StellarTier healingSet = StellarArmorItem.getWornSet(player);
        // Regen needs a full set; partial armour gives only the hunger lock.
        if (healingSet != null && player.m_36325_()) {
            int period = healingSet.isCelestium() ? HEAL_PERIOD_CELESTIUM : HEAL_PERIOD_STELLAR;
            if (player.f_19797_ % period == 0) player.m_5634_(1.0F);
        }
    }

    /** Returns true if the player is in a state that disables Stellar sustain (jailed, grounded, mega-protected, cursed, sun-marked, restricted, no-flying). */
    public static boolean isExempt(ServerPlayer p) {
        return GuardJail.isJailed(p.m_20148_()) || GuardJail.isGrounded(p)
                || MegaGuardManager.isProtected(p)
                || MegaGuardManager.isCursed(p)
                || MegaGuardManager.isSunMarked(p)
                || UltimaManager.isRestricted(p)
                || CelestialArtAbilities.isNoFlying(p);
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent e) {
        if (e.phase != TickEvent.Phase.END || !(e.player instanceof ServerPlayer sp)) return;

        // Sustain tick: health regen and hunger lock
        sustainPlayer(sp);

        // Remove Night Vision immediately when the armour flag is no longer present
        MobEffectInstance nv = sp.m_21124_(MobEffects.f_19611_);
        // Only the instance that passes m_267577_ is removed; night vision from other sources
        // stays.
        if (nv != null && nv.m_267577_() && nv.m_19571_() && !nv.m_19572_()) {
            // Our own night vision: clear it once the helmet or its flag is gone
            if (!StellarArmorItem.isWearingPiece(sp, EquipmentSlot.HEAD, null)
                    || !PlayerArmor.hasFlag(sp, PlayerArmor.FLAG_NIGHT_VISION)) {
                sp.m_21195_(MobEffects.f_19611_);
            }
        }

        // Flight cleanup: only tracks players actively granted flight
        if (!flyingPlayers.contains(sp.m_20148_())) return;
        // While boots are still worn, flag changes are handled by applyArmorEffects.
        if (StellarArmorItem.isWearingPiece(sp, EquipmentSlot.FEET, null)) return;
        // They unequipped boots — remove flight
        flyingPlayers.remove(sp.m_20148_());
        // The player is untracked even in creative or spectator, but the abilities are left
        // untouched in those modes.
        if (!sp.m_7500_() && !sp.m_5833_()) {
            sp.m_150110_().f_35936_ = false;
            sp.m_150110_().f_35935_ = false;
            sp.m_150110_().m_35943_(FLY_SPEED);
            sp.m_6885_();
        }
    }

    // ---- Periodic cleanup for hit-pair tracker --------------------------------

    /** Clears the pair-count map every 1200 ticks so alternation resets fairly. */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent e) {
        if (e.phase != TickEvent.Phase.END) return;
        // Runs when m_129921_ is a multiple of 1200; see the counter rule in computeHitScale.
        if (e.getServer().m_129921_() % 1200 == 0) {
            hitPairCounts.clear();
        }
    }
}
