/*
 * A flying boss mob that is driven entirely from the server: MegaService supplies its movement
 * goal, speed, look target and ownership check, and handles hurt, death and orb-block reactions,
 * while this class applies them and reports events back. Kind, form, orb state, beam target,
 * channelling and empowerment live in synched entity data, so clients see them without extra
 * packets. Once a second, staggered by entity id, the server tick removes the entity if it has no
 * owner or MegaService no longer wants it; every tick it also refreshes the boss bar's progress,
 * and once a second the bar's title and audience. Without bind the owner stays null and the first
 * once-a-second check removes the entity. Saves store owner, kind, form and empowerment, and
 * loading rescales health for saves written before the RealHealth flag.
 */
package dev.elsazo.stellar.guard.mega;

import dev.elsazo.data.Identity;
import dev.elsazo.stellar.guard.GuardEntity;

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

/**
 * Мегасущность владельца: летающее ядро с босс-баром. Движение, взгляд и реакции
 * на урон и смерть задаёт MegaService.
 */
public class MegaEntity extends PathfinderMob {
    /**
     * Equals the FORM default registered in m_8097_, so a new entity starts in this form; god()
     * tests only against FORM_GOD.
     */
    public static final int FORM_ORB = 0;

    public static final int FORM_GOD = 1;

    /** Старый HP-пул: по нему пересчитываются старые сейвы. */
    public static final float OLD_POOL = 1000f;

    /**
     * Holds a MegaKind ordinal that kind() decodes through MegaKind.of; the six accessors are
     * registered in this order on MegaEntity, and their defaults come from m_8097_.
     */
    private static final EntityDataAccessor<Integer> KIND =
        SynchedEntityData.m_135353_(MegaEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> FORM =
        SynchedEntityData.m_135353_(MegaEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Boolean> ORBS =
        SynchedEntityData.m_135353_(MegaEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Integer> BEAM =
        SynchedEntityData.m_135353_(MegaEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Boolean> CHANNEL =
        SynchedEntityData.m_135353_(MegaEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> EMPOWERED =
        SynchedEntityData.m_135353_(MegaEntity.class, EntityDataSerializers.f_135035_);

    /**
     * Null until bind or a load with a MegaOwner tag; while null, the tick removes the entity and
     * the hurt and death hooks skip MegaService.
     */
    @Nullable
    private UUID owner;
    /**
     * Built lazily by the first server-side updateBar and emptied of players when the entity is
     * removed.
     */
    @Nullable
    private ServerBossEvent bar;
    /** Последние отправленные в бар имя и флаг усиления — бар обновляется только при их смене. */
    private String barName = "";

    /**
     * Pairs with barName: the empowerment flag as of the last title update, compared once a second
     * to decide whether to rebuild the title.
     */
    private boolean barVoid;
    /** Тик последней смены формы или вида. */
    public int formChangedAt = -1000;

    /**
     * Until bind runs, health sits at the VOID pool that createAttributes sets as the default
     * maximum.
     */
    public MegaEntity(EntityType<? extends MegaEntity> type, Level level) {
        super(type, level);
        this.m_20242_(true);
        this.f_19794_ = true;
        this.m_21530_();
        this.f_21364_ = 0;
    }

    /**
     * Max health defaults to the VOID pool; bind and setEmpowered overwrite the base per kind
     * afterwards.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Mob.m_21552_()
            .m_22268_(Attributes.f_22276_, MegaKind.VOID.health)
            .m_22268_(Attributes.f_22279_, 0.5)
            .m_22268_(Attributes.f_22278_, 1.0)
            .m_22268_(Attributes.f_22284_, 20.0)
            .m_22268_(Attributes.f_22277_, 128.0);
    }

    /**
     * Kind 0 is whatever MegaKind.of maps ordinal 0 to, so an unbound entity reports that kind;
     * the other defaults are orb form, orbs up, no beam, not channelling, not empowered.
     */
    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(KIND, 0);
        this.f_19804_.m_135372_(FORM, 0);
        this.f_19804_.m_135372_(ORBS, true);
        this.f_19804_.m_135372_(BEAM, -1);
        this.f_19804_.m_135372_(CHANNEL, false);
        this.f_19804_.m_135372_(EMPOWERED, false);
    }

    /**
     * No AI goals are registered: all motion and turning come from m_8107_ using MegaService.
     */
    @Override
    protected void m_8099_() {
    }

    // ---------- владелец, вид ----------

    public void bind(UUID owner, MegaKind kind) {
        // Sets the owner and kind, sets the kind's pool as base max health, fills health to it,
        // then refreshes dimensions because the hitbox size depends on the kind.
        this.owner = owner;
        this.f_19804_.m_135381_(KIND, kind.ordinal());
        this.m_21051_(Attributes.f_22276_).m_22100_(kind.health);
        this.m_21153_((float) kind.health);
        this.m_6210_();
    }

    @Nullable
    public UUID ownerId() {
        return this.owner;
    }

    /** Усиление удваивает максимальное здоровье. */
    public boolean empowered() {
        return this.f_19804_.m_135370_(EMPOWERED);
    }

    /** Idempotent: при неизменном флаге ничего не делает. */
    public void setEmpowered(boolean on) {
        if (on == this.empowered())
            return;
        // Доля здоровья берётся до смены максимума и сохраняется после.
        float share = this.m_21233_() > 0f ? this.m_21223_() / this.m_21233_() : 1f;
        this.f_19804_.m_135381_(EMPOWERED, on);
        this.m_21051_(Attributes.f_22276_).m_22100_(this.kind().health * (on ? 2 : 1));
        // Example: at 250 of 500 the share is 0.5; empowering raises the max to 1000, so health
        // becomes 500. The floor of 1 keeps a flag change from leaving a living entity at 0, and a
        // max of 0 gives a share of 1, i.e. full health.
        this.m_21153_(Math.max(1f, share * this.m_21233_()));
    }

    public MegaKind kind() {
        return MegaKind.of(this.f_19804_.m_135370_(KIND));
    }

    /** Масштаб мегасущности: всегда 1.0. */
    public float scale() {
        return 1f;
    }

    public float effectiveHealth() {
        return this.m_21223_();
    }

    public int form() {
        return this.f_19804_.m_135370_(FORM);
    }

    public boolean god() {
        return this.form() == FORM_GOD;
    }

    /**
     * The dimension refresh runs only on a real change; m_7350_ then restamps formChangedAt.
     */
    void setForm(int form) {
        if (this.form() != form) {
            this.f_19804_.m_135381_(FORM, form);
            this.m_6210_();
        }
    }

    /** VOID: орбы подняты и поглощают урон. */
    public boolean orbsUp() {
        return this.f_19804_.m_135370_(ORBS);
    }

    /** Id сущности под лучом; -1 = без луча. */
    public int beamTarget() {
        return this.f_19804_.m_135370_(BEAM);
    }

    void setBeam(int id) {
        if (this.beamTarget() != id)
            this.f_19804_.m_135381_(BEAM, id);
    }

    public boolean channelling() {
        return this.f_19804_.m_135370_(CHANNEL);
    }

    void setChannelling(boolean on) {
        if (this.channelling() != on)
            this.f_19804_.m_135381_(CHANNEL, on);
    }

    /**
     * Runs wherever a synched value changes, including on clients when an update arrives, so both
     * sides resize the hitbox and stamp formChangedAt.
     */
    @Override
    public void m_7350_(@NotNull EntityDataAccessor<?> key) {
        super.m_7350_(key);
        if (FORM.equals(key) || KIND.equals(key)) {
            this.m_6210_();
            this.formChangedAt = this.f_19797_;
        }
    }

    @Override
    @NotNull
    public EntityDimensions m_6972_(@NotNull Pose pose) {
        // The pose is ignored: god form is tall and narrow (3.2 by 6 for VOID, 2.8 by 5.4
        // otherwise), while orb form is a cube sized by kind. The switch covers all three kinds,
        // so it needs no default.
        MegaKind k = this.kind();
        if (this.god()) {
            return k == MegaKind.VOID
                ? EntityDimensions.m_20395_(3.2f, 6.0f)
                : EntityDimensions.m_20395_(2.8f, 5.4f);
        }

        return switch (k) {
            case SUN -> EntityDimensions.m_20395_(10f, 10f);
            case MOON -> EntityDimensions.m_20395_(7f, 7f);
            case VOID -> EntityDimensions.m_20395_(1.2f, 1.2f);
        };
    }

    /** Центр модели: в форме бога выше середины хитбокса. */
    public Vec3 core() {
        // Example: a VOID god hitbox of height 6 gives a core 3.72 above the feet; a VOID orb of
        // height 1.2 gives 0.6.
        return this.m_20182_().m_82520_(0, this.m_20206_() * (this.god() ? 0.62 : 0.5), 0);
    }

    // ---------- движение и взгляд ----------

    @Override
    public void m_8107_() {
        // Velocity and rotation are computed only on the server; clients follow the synced
        // position.
        if (!this.m_9236_().f_46443_) {
            Vec3 goal = MegaService.goal(this);
            if (goal != null) {
                // Полёт по прямой к цели, шаг ограничен скоростью из MegaService.
                Vec3 d = goal.m_82546_(this.m_20182_());
                double dist = d.m_82553_();
                double max = MegaService.speed(this, dist);
                // Example: at a distance of 10 with a max of 2, d is scaled by 0.2 to a step of
                // length 2; at a distance of 1.5 the full d is used and the entity lands on the
                // goal. A distance of 0 takes the first branch, so there is no division by zero.
                this.m_20256_(dist <= max ? d : d.m_82490_(max / dist));
            } else {
                this.m_20256_(Vec3.f_82478_);
            }

            Vec3 look = MegaService.lookAt(this);
            if (look != null) {
                double dx = look.f_82479_ - this.m_20185_();
                double dz = look.f_82481_ - this.m_20189_();
                // atan2 in degrees minus 90 turns a direction into yaw, with 0 facing +Z; yaw
                // moves at most 12° per tick. Pitch is set at once and negated because positive
                // pitch looks down.
                float yaw = (float) (Mth.m_14136_(dz, dx) * (180 / Math.PI)) - 90f;
                this.m_146922_(Mth.m_14148_(this.m_146908_(), yaw, 12f));
                double dy = look.f_82480_ - this.m_20188_();
                this.m_146926_((float) -(Mth.m_14136_(dy, Math.sqrt(dx * dx + dz * dz)) * (180 / Math.PI)));
            } else if (this.m_20184_().m_165925_() > 1.0E-4) {
                // Без цели взгляда поворачиваемся по направлению движения, до 8° за тик.
                Vec3 v = this.m_20184_();
                this.m_146922_(Mth.m_14148_(this.m_146908_(),
                    (float) (Mth.m_14136_(v.f_82481_, v.f_82479_) * (180 / Math.PI)) - 90f, 8f));
            }
            // Body and head yaw are copied from the body's yaw so the model turns as one piece.
            this.f_20883_ = this.m_146908_();
            this.f_20885_ = this.m_146908_();
        }
        // Velocity is set before super so the movement step in super uses this tick's value.
        super.m_8107_();
    }

    // ---------- серверный цикл: связь с владельцем и бар ----------

    @Override
    public void m_8119_() {
        super.m_8119_();
        // On the client only MegaClientHooks runs; everything below needs a ServerLevel.
        if (!(this.m_9236_() instanceof ServerLevel lvl)) {
            MegaClientHooks.tick(this);
            return;
        }
        MinecraftServer server = lvl.m_7654_();

        // Adding the entity id spreads the once-a-second check across ticks: id 7 checks at
        // tickCount 13, 33, 53 and so on.
        if ((this.f_19797_ + this.m_19879_()) % 20 == 0
            && (this.owner == null || !MegaService.stillWanted(server, this.owner, this.kind(), this.m_20148_()))) {
            this.m_146870_();
            return;
        }
        // Орбы VOID поднимаются по расписанию мирового времени.
        if (this.kind() == MegaKind.VOID)
            this.f_19804_.m_135381_(ORBS, MegaService.orbsUp(lvl.m_46467_()));
        this.updateBar(lvl);
    }

    private String barKey() {
        // Example: an empowered entity gets "entity.elsazo.mega.<id>.bar_void", with the owner
        // label passed as the argument.
        return "entity.elsazo.mega." + this.kind().id() + (this.empowered() ? ".bar_void" : ".bar");
    }

    private void updateBar(ServerLevel lvl) {
        // On the first call the bar takes the owner label, the kind's colour and a 10-notch
        // overlay; a flag passed to m_7003_ is set only for VOID.
        if (this.bar == null) {
            this.barName = this.ownerLabel(lvl);
            this.barVoid = this.empowered();
            this.bar = new ServerBossEvent(
                Component.m_237110_(this.barKey(), this.barName),
                this.kind().bar, BossEvent.BossBarOverlay.NOTCHED_10);
            this.bar.m_7003_(this.kind() == MegaKind.VOID);
        }
        // Updated every tick; example: 250 of 1000 gives 0.25, and the clamp keeps the bar within
        // [0, 1].
        this.bar.m_142711_(Mth.m_14036_(this.m_21223_() / this.m_21233_(), 0f, 1f));
        // Перепись аудитории/имени — не каждый тик.
        if ((this.f_19797_ + this.m_19879_()) % 20 != 0)
            return;

        String name = this.ownerLabel(lvl);
        // The title is rebuilt only when the owner label or the empowerment flag differs from the
        // cached pair.
        if (!name.equals(this.barName) || this.barVoid != this.empowered()) {
            this.barName = name;
            this.barVoid = this.empowered();
            this.bar.m_6456_(Component.m_237110_(this.barKey(), name));
        }

        // Бар остаётся только у живых игроков того же мира в радиусе 96 блоков и только в форме бога.
        for (ServerPlayer p : new ArrayList<>(this.bar.m_8324_())) {
            if (!this.god() || !p.m_6084_() || p.m_9236_() != this.m_9236_() || p.m_20280_(this) > 96.0 * 96.0)
                this.bar.m_6539_(p);
        }
        if (this.god())
            for (ServerPlayer p : lvl.m_6907_()) {
                if (p.m_20280_(this) > 96.0 * 96.0)
                    continue;
                // В радиусе бар получают нарушители и сам владелец.
                if (MegaService.isIntruder(lvl.m_7654_(), this.owner, p)
                    || p.m_20148_().equals(this.owner)
                    || Identity.uuid(p).equals(this.owner))
                    this.bar.m_6543_(p);
            }
    }

    /**
     * "?" when no owner is bound; otherwise MegaService resolves the name.
     */
    private String ownerLabel(ServerLevel lvl) {
        return this.owner == null ? "?" : MegaService.ownerName(lvl.m_7654_(), this.owner);
    }

    @Override
    public void m_142687_(@NotNull Entity.RemovalReason reason) {
        // Empties the bar's audience before removal so no player keeps a stale bar.
        if (this.bar != null)
            this.bar.m_7706_();
        super.m_142687_(reason);
    }

    @Override
    public void m_6452_(@NotNull ServerPlayer player) {
        // A player who stops tracking the entity loses the bar; the next once-a-second update may
        // add them back if they are within range.
        super.m_6452_(player);
        if (this.bar != null)
            this.bar.m_6539_(player);
    }

    /** Урон, пробивающий защиту меги: тег f_268738_ или типы урона elsazo с путём ultima* или wraith. */
    public static boolean ultima(DamageSource source) {
        // Example: elsazo:ultima_beam counts and elsazo:wraith counts, but elsazo:wraith_bolt or
        // another namespace's ultima path does not unless the source carries the tag.
        if (source.m_269533_(DamageTypeTags.f_268738_))
            return true;
        // Only the elsazo namespace counts. "ultima" matches any path with that prefix, "wraith"
        // only the exact path, and a source type with no key is never ultima.
        return source.m_269150_().m_203543_()
            .map(k -> k.m_135782_().m_135827_().equals("elsazo")
                && (k.m_135782_().m_135815_().startsWith("ultima")
                || k.m_135782_().m_135815_().equals("wraith")))
            .orElse(false);
    }

    @Override
    public boolean m_6673_(@NotNull DamageSource source) {
        // Invulnerable sources never reach MegaService.onHurt, because super.m_6469_ rejects them.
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
            || fromItsOwnSide(source)
            || super.m_6673_(source);
    }

    /** Урон от своей стороны: от мег и стражей всегда, от игроков — если они не нарушители и бьют не ultima. */
    private boolean fromItsOwnSide(DamageSource source) {
        // Uses the source's responsible entity, so an arrow counts as coming from its shooter.
        // This returns false on the client, because intruder status needs the server.
        Entity e = source.m_7639_();
        if (e == null || this.owner == null || !(this.m_9236_() instanceof ServerLevel lvl))
            return false;
        if (e instanceof MegaEntity || e instanceof GuardEntity)
            return true;

        // Example: a non-intruder player using a normal weapon is ignored, an intruder always
        // hits, and a non-intruder using an ultima source hits.
        if (e instanceof ServerPlayer p)
            return MegaService.isIntruder(lvl.m_7654_(), this.owner, p) == false
                && ultima(source) == false;
        return false;
    }

    @Override
    public boolean m_6469_(@NotNull DamageSource source, float amount) {
        // Поднятые орбы VOID поглощают весь урон, кроме ultima.
        if (this.m_9236_() instanceof ServerLevel olvl
            && !MegaEntity.ultima(source) && this.kind() == MegaKind.VOID && this.orbsUp() && !this.m_6673_(source)) {
            MegaService.orbBlock(olvl, this, source);
            return false;
        }
        // MegaService learns of a hit only when super accepted the damage and an owner exists.
        boolean hurt = super.m_6469_(source, amount);
        if (hurt && this.m_9236_() instanceof ServerLevel lvl && this.owner != null) {
            MegaService.onHurt(lvl.m_7654_(), this.owner, this.kind());
        }
        return hurt;
    }

    // ---------- иммунитеты и гравитация ----------

    /** Без отбрасывания, толкания и урона от падения. */
    public void m_147240_(double strength, double x, double z) {
    }

    /**
     * Not pushable by other entities, and pushing others does nothing.
     */
    public boolean m_6094_() {
        return false;
    }

    protected void m_7324_(@NotNull Entity other) {
    }

    /**
     * No fall damage is ever taken.
     */
    public boolean m_142535_(float distance, float mult, @NotNull DamageSource source) {
        return false;
    }

    @Override
    public void m_6667_(@NotNull DamageSource source) {
        // super handles the death first; MegaService then gets the model centre as the death
        // position.
        super.m_6667_(source);
        if (this.m_9236_() instanceof ServerLevel lvl && this.owner != null)
            MegaService.onDeath(lvl, this.owner, this.kind(), this.core(), source);
    }

    @Override
    protected void m_6153_() {
        // Removed on the server at the 12th death tick, without the default death handling.
        if (++this.f_20919_ >= 12 && !this.m_9236_().m_5776_())
            this.m_142687_(Entity.RemovalReason.KILLED);
    }

    /**
     * Never despawns because of distance.
     */
    @Override
    public boolean m_6785_(double distance) {
        return false;
    }

    @Override
    protected boolean m_8028_() {
        return false;
    }

    @Override
    public boolean m_6573_(@NotNull Player player) {
        return false;
    }

    /**
     * Always silent; sound() still plays through the level directly, so it is unaffected.
     */
    public boolean m_20067_() {
        return true;
    }

    /**
     * dist is a squared distance, so this renders up to 640 blocks away.
     */
    public boolean m_6783_(double dist) {
        double range = 640.0;
        return dist < range * range;
    }

    @NotNull
    public AABB m_6921_() {
        // The culling box is inflated beyond the hitbox, by 24 in orb form and 8 in god form.
        return this.m_20191_().m_82400_(this.god() ? 8.0 : 24.0);
    }

    @Override
    @NotNull
    protected Component m_5677_() {
        return Component.m_237115_("entity.elsazo.mega." + this.kind().id());
    }

    public boolean m_142038_() {
        return false;
    }

    // ---------- сохранение ----------

    @Override
    public void m_7380_(@NotNull CompoundTag tag) {
        // RealHealth is always written as true, so only saves without it go through the conversion
        // in m_7378_.
        super.m_7380_(tag);
        if (this.owner != null)
            tag.m_128362_("MegaOwner", this.owner);

        tag.m_128405_("MegaKind", this.kind().ordinal());
        tag.m_128405_("MegaForm", this.form());
        tag.m_128379_("RealHealth", true); // отличает сейвы от старых, с пулом OLD_POOL
        tag.m_128379_("Empowered", this.empowered());
    }

    @Override
    public void m_7378_(@NotNull CompoundTag tag) {
        super.m_7378_(tag);
        // KIND and FORM are written raw from the tag; health and attributes are already loaded by
        // super before the conversion below.
        this.owner = tag.m_128403_("MegaOwner") ? tag.m_128342_("MegaOwner") : null;
        this.f_19804_.m_135381_(KIND, tag.m_128451_("MegaKind"));
        this.f_19804_.m_135381_(FORM, tag.m_128451_("MegaForm"));
        if (!tag.m_128471_("RealHealth")) {
            // Старый сейв: доля здоровья от OLD_POOL переносится на пул вида.
            float share = Math.min(1f, this.m_21223_() / OLD_POOL);
            this.m_21051_(Attributes.f_22276_).m_22100_(this.kind().health);
            this.m_21153_((float) (share * this.kind().health));
        }

        // Set directly rather than through setEmpowered, so the health loaded above is not
        // rescaled again.
        this.f_19804_.m_135381_(EMPOWERED, tag.m_128471_("Empowered"));
        this.m_6210_();
    }

    /** Звук из середины хитбокса. */
    void sound(SoundEvent sound, float volume, float pitch) {
        // A null player means every nearby client hears it, sourced from mid-height.
        this.m_9236_().m_6263_(null, this.m_20185_(), this.m_20186_() + this.m_20206_() / 2f,
            this.m_20189_(), sound, SoundSource.HOSTILE, volume, pitch);
    }

    static SoundEvent hum() {
        return SoundEvents.f_11737_;
    }
}
