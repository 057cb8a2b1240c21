/*
 * Runs one flying, immovable boss guard tied to an owner UUID and a MegaGuardType kind. Kind,
 * form, void shield, charge, special and empowered flags sit in synced entity data, so clients
 * read the same values the server writes. Each server tick, MegaGuardManager supplies the glide
 * target and facing point. The guard is discarded once the manager stops holding its owner's slot,
 * the VOID shield follows the sun phase, and a custom boss bar titled with the owner's name is
 * kept up to date. Damage passes through immunity checks and the void shield, then reports back to
 * the manager. init must be called after construction to set owner, kind and health.
 */
package dev.elsazo.stellar.guard.mega;

import dev.elsazo.data.PlayerIdentity;

import java.util.ArrayList;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MegaBossEntity extends PathfinderMob {

    /**
     * Stored in FORM_DATA, and only FORM_SECONDARY counts as the second form in isSecondaryForm.
     * Any other int reads as primary there, but is still written to saves as it stands.
     */
    public static final int FORM_PRIMARY = 0;
    public static final int FORM_SECONDARY = 1;

    /**
     * health reference for converting saves written before real-health scaling
     */
    public static final float REFERENCE_HEALTH = 1000.0F;

    /**
     * Holds the MegaGuardType ordinal, which getKind turns back into a kind through
     * MegaGuardType.of. Saves store the same ordinal, so reordering the enum changes the kind of
     * guards that are already saved.
     */
    private static final EntityDataAccessor<Integer> KIND_DATA =
            SynchedEntityData.m_135353_(MegaBossEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> FORM_DATA =
            SynchedEntityData.m_135353_(MegaBossEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Boolean> VOID_SHIELD_DATA =
            SynchedEntityData.m_135353_(MegaBossEntity.class, EntityDataSerializers.f_135035_);

    /**
     * Written only through setChargeTicks, which skips writes when the value is unchanged. -1 is
     * the default set in m_8097_.
     */
    private static final EntityDataAccessor<Integer> CHARGE_DATA =
            SynchedEntityData.m_135353_(MegaBossEntity.class, EntityDataSerializers.f_135028_);

    private static final EntityDataAccessor<Boolean> SPECIAL_DATA =
            SynchedEntityData.m_135353_(MegaBossEntity.class, EntityDataSerializers.f_135035_);

    private static final EntityDataAccessor<Boolean> EMPOWERED_DATA =
            SynchedEntityData.m_135353_(MegaBossEntity.class, EntityDataSerializers.f_135035_);

    /**
     * owning player's id
     */
    @Nullable private UUID ownerId;
    /**
     * Created lazily by the first server-side updateBossBar call, so it stays null on clients and
     * before the guard's first server tick.
     */
    @Nullable private ServerBossEvent bossBar;

    /**
     * These are the owner name and empowered flag last put into the bar title. updateBossBar
     * compares against them every 20 ticks and rebuilds the title only when one of them differs.
     */
    private String cachedBossName = "";
    private boolean cachedEmpowered;
    /**
     * tick of the last form or kind change
     */
    public int lastChangeTick = -1000;

    public MegaBossEntity(EntityType<? extends MegaBossEntity> type, Level level) {
        super(type, level);
        this.m_20242_(true);
        this.f_19794_ = true;
        // never despawns
        this.m_21530_();
        this.f_21364_ = 0;
    }

    /**
     * Max health starts at VOID's health for every kind. init and the legacy-load path replace it
     * with the real kind's health.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, MegaGuardType.VOID.health)
                .m_22268_(Attributes.f_22279_, 0.5)
                .m_22268_(Attributes.f_22278_, 1.0)
                .m_22268_(Attributes.f_22284_, 20.0)
                .m_22268_(Attributes.f_22277_, 128.0);
    }

    // synced data

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // Until init or a load overwrites it, the kind reads as ordinal 0, and the hitbox and bar
        // follow that kind.
        this.f_19804_.m_135372_(KIND_DATA, 0);
        this.f_19804_.m_135372_(FORM_DATA, FORM_PRIMARY);
        // The shield starts up. For a VOID guard, m_8119_ rewrites it every server tick from the
        // sun phase, and other kinds never consult it.
        this.f_19804_.m_135372_(VOID_SHIELD_DATA, true);
        this.f_19804_.m_135372_(CHARGE_DATA, -1);
        this.f_19804_.m_135372_(SPECIAL_DATA, false);
        this.f_19804_.m_135372_(EMPOWERED_DATA, false);
    }

    @Override
    protected void m_8099_() {}

    /**
     * assign kind and owner; health comes from the kind
     */
    public void init(UUID owner, MegaGuardType type) {
        // Sets the max-health attribute and the current health both to the kind's health, so the
        // guard starts full. m_6210_ then runs, because m_6972_ sizes the body by kind.
        this.ownerId = owner;
        this.f_19804_.m_135381_(KIND_DATA, type.ordinal());
        var attr = this.m_21051_(Attributes.f_22276_);
        attr.m_22100_(type.health);
        this.m_21153_((float) type.health);
        this.m_6210_();
    }

    @Nullable public UUID getOwner() { return this.ownerId; }

    /** empowered guards have double the kind's max health */
    public boolean isEmpowered() { return this.f_19804_.m_135370_(EMPOWERED_DATA); }

    /**
     * Returns early when the flag already matches, so repeated calls do not rescale health again.
     */
    public void setEmpowered(boolean empowered) {
        if (empowered == this.isEmpowered()) return;
        // keep the current health fraction
        var maxAttr = this.m_21051_(Attributes.f_22276_);
        // This is the health fraction, e.g. 250 of 500 gives 0.5. When max health is 0 the
        // fraction falls back to 1 instead of dividing by zero.
        float fraction = this.m_21233_() > 0.0F ? this.m_21223_() / this.m_21233_() : 1.0F;
        this.f_19804_.m_135381_(EMPOWERED_DATA, empowered);
        maxAttr.m_22100_(this.getKind().health * (empowered ? 2 : 1));
        // Worked example: the kind has 500 health and the guard is at 0.5. Empowering sets max
        // health to 1000 and health to 500. Math.max keeps at least 1 health, so the change cannot
        // bring the guard to zero.
        this.m_21153_(Math.max(1.0F, fraction * this.m_21233_()));
    }

    public MegaGuardType getKind() {
        return MegaGuardType.of(this.f_19804_.m_135370_(KIND_DATA));
    }

    /** flat model scale */
    public float getScale() { return 1.0F; }

    public float getBossHealth() { return this.m_21223_(); }

    public int getForm() { return this.f_19804_.m_135370_(FORM_DATA); }

    public boolean isSecondaryForm() { return this.getForm() == FORM_SECONDARY; }

    /**
     * Writes only on a real change and refreshes the body size right away. m_7350_ also reacts to
     * the same key when the value arrives as a synced update.
     */
    void setForm(int form) {
        if (this.getForm() != form) {
            this.f_19804_.m_135381_(FORM_DATA, form);
            this.m_6210_();
        }
    }

    public boolean isVoidShield() { return this.f_19804_.m_135370_(VOID_SHIELD_DATA); }

    /** charge ticks, -1 by default */
    public int getChargeTicks() { return this.f_19804_.m_135370_(CHARGE_DATA); }

    void setChargeTicks(int ticks) {
        if (this.getChargeTicks() != ticks) this.f_19804_.m_135381_(CHARGE_DATA, ticks);
    }

    public boolean isSpecialActive() { return this.f_19804_.m_135370_(SPECIAL_DATA); }

    void setSpecialActive(boolean special) {
        if (this.isSpecialActive() != special) this.f_19804_.m_135381_(SPECIAL_DATA, special);
    }

    @Override
    public void m_7350_(@NotNull EntityDataAccessor<?> key) {
        super.m_7350_(key);
        // Fires for both server writes and client sync. A form or kind change resizes the hitbox
        // and stamps lastChangeTick with the entity's tick count f_19797_.
        if (FORM_DATA.equals(key) || KIND_DATA.equals(key)) {
            this.m_6210_();
            this.lastChangeTick = this.f_19797_;
        }
    }

    // hitbox by kind, with a taller body in the secondary form

    @Override
    public @NotNull EntityDimensions m_6972_(@NotNull Pose pose) {
        var kind = this.getKind();
        // In the second form, VOID is 3.2 by 6.0 and every other kind is 2.8 by 5.4, whatever its
        // primary size.
        if (this.isSecondaryForm()) {
            return kind == MegaGuardType.VOID
                    ? EntityDimensions.m_20395_(3.2F, 6.0F)
                    : EntityDimensions.m_20395_(2.8F, 5.4F);
        }
        // The switch expression must cover every MegaGuardType constant, so adding a kind means
        // adding a case here.
        return switch (kind) {
            case SUN -> EntityDimensions.m_20395_(10.0F, 10.0F);
            case MOON -> EntityDimensions.m_20395_(7.0F, 7.0F);
            case VOID -> EntityDimensions.m_20395_(1.2F, 1.2F);
        };
    }

    /** center of the current body */
    public Vec3 getCenter() {
        // The centre is taken higher in the second form. Worked example: a secondary VOID guard
        // has height 6.0, so the centre sits 6.0 × 0.62 = 3.72 above its position. Otherwise it is
        // half the height.
        return this.m_20182_().m_82520_(0.0, this.m_20206_() * (this.isSecondaryForm() ? 0.62 : 0.5), 0.0);
    }

    // movement - glide toward the target with a bounded step, turn toward the focus or the motion

    @Override
    public void m_8107_() {
        // Steering runs on the server only. super.m_8107_ below then applies the motion on both
        // sides.
        if (!this.m_9236_().f_46443_) {
            Vec3 target = MegaGuardManager.getGuardTarget(this);
            if (target != null) {
                Vec3 delta = target.m_82546_(this.m_20182_());
                double dist = delta.m_82553_();
                // The manager's value is the largest step allowed this tick. Worked example: a
                // target 10 blocks away with a step of 0.5 scales the delta by 0.05 to a length of
                // 0.5. A target 0.3 away with the same step uses the whole delta, so the guard
                // lands exactly on it.
                double maxStep = MegaGuardManager.getDamageFactor(this, dist);
                this.m_20256_(dist <= maxStep ? delta : delta.m_82490_(maxStep / dist));
            } else {
                // With no target the guard hovers in place instead of drifting.
                this.m_20256_(Vec3.f_82478_);
            }

            Vec3 focus = MegaGuardManager.getGuardFocus(this);
            if (focus != null) {
                double dx = focus.f_82479_ - this.m_20185_();
                double dz = focus.f_82481_ - this.m_20189_();
                // The yaw facing the focus is atan2(dz, dx) in degrees minus 90. Worked example: a
                // focus straight along +z (dx 0, dz 1) gives 90 − 90 = 0. 12.0 is passed as the
                // per-call step, against 8.0 when following motion below.
                this.m_146922_(Mth.m_14148_(this.m_146908_(), (float) (Mth.m_14136_(dz, dx) * (180.0 / Math.PI)) - 90.0F, 12.0F));
                // The pitch is the negated angle of the vertical offset from m_20188_() over the
                // horizontal distance, so a focus above the guard gives a negative pitch.
                this.m_146926_((float) -(Mth.m_14136_(focus.f_82480_ - this.m_20188_(),
                        Math.sqrt(dx * dx + dz * dz)) * (180.0 / Math.PI)));
            } else if (this.m_20184_().m_165925_() > 1.0E-4) {
                Vec3 m = this.m_20184_();
                this.m_146922_(Mth.m_14148_(this.m_146908_(),
                        (float) (Mth.m_14136_(m.f_82481_, m.f_82479_) * (180.0 / Math.PI)) - 90.0F, 8.0F));
            }
            // f_20883_ and f_20885_ are copied from the yaw, so all three angles agree after each
            // steering pass.
            this.f_20883_ = this.m_146908_();
            this.f_20885_ = this.m_146908_();
        }
        super.m_8107_();
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Clients only spawn particles. Everything below needs a ServerLevel.
        if (!(this.m_9236_() instanceof ServerLevel level)) { GuardParticles.spawnParticles(this); return; }
        MinecraftServer server = level.m_7654_();
        // This check runs once per 20 ticks, offset by m_19879_() so guards spawned together check
        // on different ticks. An ownerless guard, or one whose UUID no longer holds its owner's
        // slot for this kind, is removed with m_146870_ and the tick ends.
        if ((this.f_19797_ + this.m_19879_()) % 20 == 0 && (this.ownerId == null || !MegaGuardManager.isSlotHeld(server, this.ownerId, this.getKind(), this.m_20148_()))) {
            this.m_146870_();
            return;
        }

        if (this.getKind() == MegaGuardType.VOID) {
            // The shield is on exactly when MegaGuardManager.isSunPhase reports true for the
            // level's game time m_46467_().
            this.f_19804_.m_135381_(VOID_SHIELD_DATA, MegaGuardManager.isSunPhase(level.m_46467_()));
        }

        this.updateBossBar(level);
    }

    // boss bar - our own ServerBossEvent so the title can carry the owner's name

    private String bossBarKey() {
        // The key is "entity.elsazo.mega.<id>.bar", or ".bar_void" when empowered. The owner name
        // is the translation argument.
        return "entity.elsazo.mega." + this.getKind().id() + (this.isEmpowered() ? ".bar_void" : ".bar");
    }

    private void updateBossBar(ServerLevel level) {
        if (this.bossBar == null) {
            this.cachedBossName = this.getOwnerName(level);
            this.cachedEmpowered = this.isEmpowered();
            this.bossBar = new ServerBossEvent(
                    Component.m_237110_(this.bossBarKey(), this.cachedBossName),
                    this.getKind().bar, BossEvent.BossBarOverlay.NOTCHED_10);
            this.bossBar.m_7003_(this.getKind() == MegaGuardType.VOID);
        }

        // Progress is updated every tick and clamped to 0..1, e.g. 250 of 1000 health shows 0.25.
        this.bossBar.m_142711_(Mth.m_14036_(this.m_21223_() / this.m_21233_(), 0.0F, 1.0F));

        // Title changes and viewer changes below run only on the staggered once-per-20-ticks pass.
        if ((this.f_19797_ + this.m_19879_()) % 20 != 0) return;

        String name = this.getOwnerName(level);
        if (!name.equals(this.cachedBossName) || this.cachedEmpowered != this.isEmpowered()) {
            this.cachedBossName = name;
            this.cachedEmpowered = this.isEmpowered();
            this.bossBar.m_6456_(Component.m_237110_(this.bossBarKey(), name));
        }

        // the bar only shows in the secondary form, to living players nearby in the same level
        for (var player : new ArrayList<>(this.bossBar.m_8324_())) {
            if (!this.isSecondaryForm()
                    || !player.m_6084_()
                    || player.m_9236_() != this.m_9236_()
                    || player.m_20280_(this) > 96.0 * 96.0) {
                this.bossBar.m_6539_(player);
            }
        }
        if (this.isSecondaryForm()) {
            // Viewers are only ever added in the second form. A player qualifies within 96 blocks
            // if targetable for this owner, or if their entity UUID or PlayerIdentity UUID equals
            // the owner id.
            for (var player : level.m_6907_()) {
                if (player.m_20280_(this) <= 96.0 * 96.0
                        && (MegaGuardManager.isTargetable(level.m_7654_(), ownerId, player)
                        || player.m_20148_().equals(this.ownerId)
                        || PlayerIdentity.getPlayerUuid(player).equals(this.ownerId))) {
                    this.bossBar.m_6543_(player);
                }
            }
        }
    }

    private String getOwnerName(ServerLevel level) {
        // An ownerless guard shows "?" in place of a name.
        return this.ownerId == null ? "?" : MegaGuardManager.getGuardName(level.m_7654_(), this.ownerId);
    }

    @Override
    public void m_142687_(@NotNull Entity.RemovalReason reason) {
        // The bar is cleared of its players before the entity goes, so no player keeps this
        // guard's bar.
        if (this.bossBar != null) this.bossBar.m_7706_();
        super.m_142687_(reason);
    }

    @Override
    public void m_6452_(@NotNull ServerPlayer player) {
        super.m_6452_(player);
        // The player given here is dropped from the bar. A later updateBossBar pass adds them back
        // if they still qualify.
        if (this.bossBar != null) this.bossBar.m_6539_(player);
    }

    /** invulnerability-bypassing damage, or an elsazo damage type named "ultima*" or "wraith" */
    public static boolean isMegaDamage(DamageSource source) {
        // Damage with this tag always counts as mega damage. Worked example: a typed key
        // elsazo:ultimaX or elsazo:wraith counts. elsazo:wraiths, and an ultima-named type outside
        // the elsazo namespace, do not.
        if (source.m_269533_(DamageTypeTags.f_268738_)) return true;
        // Only damage types in the elsazo namespace count here. A type without a registry key
        // never counts.
        return source.m_269150_().m_203543_().map(key ->
                        key.m_135782_().m_135827_().equals("elsazo")
                                && (key.m_135782_().m_135815_().startsWith("ultima")
                                || key.m_135782_().m_135815_().equals("wraith")))
                .orElse(false);
    }

    /**
     * hits from other mega guards and sentries are always ignored; players are ignored unless
     * targetable for this guard's owner or dealing mega damage
     */
    private boolean isHostileAttack(DamageSource source) {
        // A true result makes m_6673_ treat the hit as immune. No attacker, no owner or a client
        // level gives false, so the hit is not ruled out here.
        Entity attacker = source.m_7639_();
        if (attacker == null || this.ownerId == null || !(this.m_9236_() instanceof ServerLevel level)) return false;
        // Hits from another MegaBossEntity or a SentryGolem are always ruled out.
        if (attacker instanceof MegaBossEntity || attacker instanceof dev.elsazo.stellar.guard.SentryGolem) return true;
        // A player's hit is ruled out only when the player is not targetable for the owner and the
        // damage is not mega damage. Any other attacker type falls through as false and can hurt
        // the guard.
        return attacker instanceof ServerPlayer player && !MegaGuardManager.isTargetable(level.m_7654_(), this.ownerId, player) && !MegaBossEntity.isMegaDamage(source);
    }

    /** immune to a fixed set of damage tags and types, and to attacks ruled out by the owner check */
    @Override
    public boolean m_6673_(@NotNull DamageSource source) {
        // Immunity is decided by the listed tags and types first, then isHostileAttack, then the
        // superclass.
        return source.m_269533_(DamageTypeTags.f_268549_)
                || source.m_269533_(DamageTypeTags.f_268745_)
                || source.m_269533_(DamageTypeTags.f_268581_)
                || source.m_269533_(DamageTypeTags.f_268419_)
                || source.m_269533_(DamageTypeTags.f_268725_)
                || source.m_276093_(DamageTypes.f_268612_)
                || source.m_276093_(DamageTypes.f_268613_)
                || source.m_276093_(DamageTypes.f_268576_)
                || source.m_276093_(DamageTypes.f_268585_)
                || source.m_276093_(DamageTypes.f_268469_)
                || source.m_276093_(DamageTypes.f_268669_)
                || source.m_276093_(DamageTypes.f_268513_)
                || this.isHostileAttack(source)
                || super.m_6673_(source);
    }

    /** Share of a hit's amount the guard takes at most: its armour keeps back min(20, armour / 5) of 25 parts of any hit. */
    public float getDamageTakenFactor() {
        // Worked example: armour 20 keeps back min(20, 4) = 4 of 25 parts, so the factor is 1 −
        // 4/25 = 0.84. At armour 100 and above the cap of 20 applies, so the factor is 0.2.
        return 1.0F - Math.min(20.0F, this.m_21230_() / 5.0F) / 25.0F;
    }

    @Override
    public boolean m_6469_(@NotNull DamageSource source, float amount) {
        // while the void shield is up, only mega damage gets through; blocked hits are still reported
        if (this.m_9236_() instanceof ServerLevel level && !MegaBossEntity.isMegaDamage(source) && this.getKind() == MegaGuardType.VOID && this.isVoidShield() && !this.m_6673_(source)) {
            MegaGuardManager.onGuardHurt(level, this, source);
            return false;
        }
        // breakRebirth is called only when the superclass actually applied the damage, on the
        // server, for an owned guard.
        boolean hurt = super.m_6469_(source, amount);
        if (hurt && this.m_9236_() instanceof ServerLevel level && this.ownerId != null) {
            MegaGuardManager.breakRebirth(level.m_7654_(), this.ownerId, this.getKind());
        }
        return hurt;
    }

    // body behavior

    @Override public void m_147240_(double strength, double x, double z) { /* immovable */ }
    @Override public boolean m_6094_() { return false; }
    @Override protected void m_7324_(@NotNull Entity other) {}
    @Override public boolean m_142535_(float distance, float multiplier, @NotNull DamageSource source) { return false; }

    @Override
    public void m_6667_(@NotNull DamageSource source) {
        super.m_6667_(source);
        if (this.m_9236_() instanceof ServerLevel level && this.ownerId != null) {
            // This runs after the superclass death handling, and the manager gets the body centre
            // for the current form.
            MegaGuardManager.onGuardDown(level, this.ownerId, this.getKind(), this.getCenter(), source);
        }
    }

    @Override
    protected void m_6153_() {
        // The death counter f_20919_ rises each call. On the 12th call the entity is removed as
        // KILLED, but only when m_5776_() is false. The superclass is not called, so this counter
        // alone ends the death sequence.
        if (++this.f_20919_ >= 12 && !this.m_9236_().m_5776_()) {
            this.m_142687_(Entity.RemovalReason.KILLED);
        }
    }

    @Override public boolean m_6785_(double distSqr) { return false; }
    @Override protected boolean m_8028_() { return false; }
    @Override public boolean m_6573_(@NotNull Player player) { return false; }
    @Override public boolean m_20067_() { return true; }
    /**
     * 640 × 640 is the squared-distance form of 640 blocks.
     */
    @Override public boolean m_6783_(double distSqr) { return distSqr < 640.0 * 640.0; }

    @Override
    public @NotNull AABB m_6921_() {
        // large bodies need a wider culling box
        return this.m_20191_().m_82400_(this.isSecondaryForm() ? 8.0 : 24.0);
    }
    /**
     * The name key is "entity.elsazo.mega.<id>" without the bar suffix, so it differs from the
     * boss bar title.
     */
    @Override protected @NotNull Component m_5677_() { return Component.m_237115_("entity.elsazo.mega." + this.getKind().id()); }
    @Override public boolean m_142038_() { return false; }

    // persistence

    @Override
    public void m_7380_(@NotNull CompoundTag nbt) {
        super.m_7380_(nbt);
        // The owner is written only when set, and a load without it leaves the guard ownerless, so
        // the tick discards it. RealHealth is always true in new saves, which marks the health as
        // an absolute value.
        if (this.ownerId != null) nbt.m_128362_("MegaOwner", this.ownerId);
        nbt.m_128405_("MegaKind", this.getKind().ordinal());
        nbt.m_128405_("MegaForm", this.getForm());
        nbt.m_128379_("RealHealth", true);
        nbt.m_128379_("Empowered", this.isEmpowered());
    }

    @Override
    public void m_7378_(@NotNull CompoundTag nbt) {
        super.m_7378_(nbt);
        // Kind and form are read as stored ints, and a missing key reads as 0.
        this.ownerId = nbt.m_128403_("MegaOwner") ? nbt.m_128342_("MegaOwner") : null;
        this.f_19804_.m_135381_(KIND_DATA, nbt.m_128451_("MegaKind"));
        this.f_19804_.m_135381_(FORM_DATA, nbt.m_128451_("MegaForm"));
        // saves without RealHealth stored health against the reference value - rescale to the kind's health
        if (!nbt.m_128471_("RealHealth")) {
            // Legacy rescale, worked example: stored health 300 gives a fraction of 0.3, so a kind
            // with 500 health ends at 150. Health above 1000 is capped at a fraction of 1.
            float fraction = Math.min(1.0F, this.m_21223_() / REFERENCE_HEALTH);
            var attr = this.m_21051_(Attributes.f_22276_);
            attr.m_22100_(this.getKind().health);
            this.m_21153_((float) (fraction * this.getKind().health));
        }
        // The flag is set directly rather than through setEmpowered, so max health stays as the
        // superclass loaded it and is not doubled again.
        this.f_19804_.m_135381_(EMPOWERED_DATA, nbt.m_128471_("Empowered"));
        this.m_6210_();
    }

    // audio helpers

    void playBossSound(SoundEvent sound, float volume, float pitch) {
        // The sound plays at the body's mid height in the HOSTILE category. The null player
        // argument means no player is left out.
        this.m_9236_().m_6263_(null, this.m_20185_(), this.m_20186_() + this.m_20206_() / 2.0F, this.m_20189_(), sound, SoundSource.HOSTILE, volume, pitch);
    }

    static SoundEvent getMegaSound() {
        return SoundEvents.f_11737_;
    }
}
