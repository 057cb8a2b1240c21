// Stand-in for Minecraft's LivingEntity: real behaviour, written from this mod's calls.
package net.minecraft.world.entity;

/**
 * Keeps attributes, effects, equipment, health and item use in plain maps and fields, and runs
 * hurt through the game's Forge hooks, armour rule and absorption, with several of the game's
 * steps and checks left out, as noted below.
 */
public abstract class LivingEntity extends Entity {
    private final java.util.Map<net.minecraft.world.entity.ai.attributes.Attribute, net.minecraft.world.entity.ai.attributes.AttributeInstance> attributes = new java.util.HashMap<>();
    private final java.util.Map<net.minecraft.world.effect.MobEffect, net.minecraft.world.effect.MobEffectInstance> activeEffects = new java.util.HashMap<>();
    private final java.util.Map<EquipmentSlot, net.minecraft.world.item.ItemStack> equipment = new java.util.EnumMap<>(EquipmentSlot.class);
    private float health;
    private float absorption;
    private net.minecraft.world.item.ItemStack useItem = net.minecraft.world.item.ItemStack.f_41583_;
    private int useItemRemaining;
    private LivingEntity lastHurtByMob;
    private int lastHurtByMobTimestamp;
    /** yBodyRot */
    public float f_20883_;
    /** yHeadRot */
    public float f_20885_;
    /** deathTime */
    public int f_20919_;
    /** hurtTime */
    public int f_20916_;
    /** swinging */
    public boolean f_20911_;
    /** lastHurt */
    protected float f_20898_;
    protected LivingEntity(EntityType<? extends LivingEntity> type, net.minecraft.world.level.Level level) {
        super(type, level);
        this.health = m_21233_();
    }
    /** createLivingAttributes */
    public static net.minecraft.world.entity.ai.attributes.AttributeSupplier.Builder m_21183_() {
        return net.minecraft.world.entity.ai.attributes.AttributeSupplier.m_22244_().m_22266_(net.minecraft.world.entity.ai.attributes.Attributes.f_22276_).m_22266_(net.minecraft.world.entity.ai.attributes.Attributes.f_22278_).m_22266_(net.minecraft.world.entity.ai.attributes.Attributes.f_22279_).m_22266_(net.minecraft.world.entity.ai.attributes.Attributes.f_22284_).m_22266_(net.minecraft.world.entity.ai.attributes.Attributes.f_22285_);
    }
    /** getAttribute */
    public net.minecraft.world.entity.ai.attributes.AttributeInstance m_21051_(net.minecraft.world.entity.ai.attributes.Attribute a) {
        // Every attribute gets an instance on first request, based on DefaultAttributes when that
        // has a value; the game returns null for an attribute the type's supplier lacks.
        return attributes.computeIfAbsent(a, x -> {
            net.minecraft.world.entity.ai.attributes.AttributeInstance inst = new net.minecraft.world.entity.ai.attributes.AttributeInstance(x);
            Double base = net.minecraft.world.entity.ai.attributes.DefaultAttributes.baseValue(m_6095_(), x);
            if (base != null) inst.m_22100_(base);
            return inst;
        });
    }
    /** getAttributeValue */
    public double m_21133_(net.minecraft.world.entity.ai.attributes.Attribute a) { return m_21051_(a).m_22135_(); }
    /** getAttributeBaseValue */
    public double m_21172_(net.minecraft.world.entity.ai.attributes.Attribute a) { return m_21051_(a).m_22115_(); }
    /** getHealth */
    public float m_21223_() { return health; }
    /** setHealth */
    public void m_21153_(float h) { health = Math.max(0f, Math.min(h, m_21233_())); }
    /** getMaxHealth */
    public float m_21233_() { return (float) m_21133_(net.minecraft.world.entity.ai.attributes.Attributes.f_22276_); }
    /** heal */
    public void m_5634_(float amount) { if (m_21223_() > 0) m_21153_(m_21223_() + amount); }
    /** isDeadOrDying */
    public boolean m_21224_() { return m_21223_() <= 0f; }
    @Override public boolean m_6084_() { return !m_213877_() && m_21223_() > 0f; }
    /** getAbsorptionAmount */
    public float m_6103_() { return absorption; }
    /** setAbsorptionAmount */
    public void m_7911_(float v) { absorption = Math.max(0f, v); }
    /** getArmorValue */
    public int m_21230_() { return (int) Math.floor(m_21133_(net.minecraft.world.entity.ai.attributes.Attributes.f_22284_)); }
    /** hurt: armour (the game's armour rule) and absorption take their share; effects are not modelled */
    /** canStandOnFluid under its mapped name: the target of the mod's lava-walk mixin. */
    public boolean canStandOnFluid(net.minecraft.world.level.material.FluidState fluid) { return false; }
    @Override public boolean m_6469_(net.minecraft.world.damagesource.DamageSource source, float amount) {
        if (m_6673_(source) || m_21224_() || m_9236_() == null || m_9236_().f_46443_) return false;
        if (!net.minecraftforge.common.ForgeHooks.onLivingAttack(this, source, amount)) return false;
        // A stronger hit during the cooldown is applied in full here, and cooldown-bypassing
        // damage is still stopped; the game deals only the excess over the last hit and lets
        // bypassing damage through.
        if (f_19802_ > 10 && amount <= f_20898_) return false;
        amount = net.minecraftforge.common.ForgeHooks.onLivingHurt(this, source, amount);
        if (amount <= 0) return false;
        f_20898_ = amount;
        f_19802_ = 20;
        f_20916_ = 10;
        if (source.m_7639_() instanceof LivingEntity by) { lastHurtByMob = by; lastHurtByMobTimestamp = f_19797_; }
        if (!source.m_269533_(net.minecraft.tags.DamageTypeTags.BYPASSES_ARMOR)) {
            // getDamageAfterArmorAbsorb: armour keeps back min(20, max(armour / 5, armour - 4 * damage / (toughness + 8))) of 25 parts
            float armor = m_21230_(), toughness = (float) m_21133_(net.minecraft.world.entity.ai.attributes.Attributes.f_22285_);
            amount *= 1.0F - Math.min(20.0F, Math.max(armor / 5.0F, armor - 4.0F * amount / (toughness + 8.0F))) / 25.0F;
        }
        float left = Math.max(amount - absorption, 0f);
        m_7911_(absorption - (amount - left));
        left = net.minecraftforge.common.ForgeHooks.onLivingDamage(this, source, left);
        if (left > 0) m_21153_(m_21223_() - left);
        if (m_21224_()) m_6667_(source);
        return true;
    }
    /** die */
    public void m_6667_(net.minecraft.world.damagesource.DamageSource source) {
        if (net.minecraftforge.common.ForgeHooks.onLivingDeath(this, source)) return;
        if (m_9236_() != null && !m_9236_().f_46443_) {
            // dropAllDeathLoot: what falls is captured, shown to LivingDropsEvent, and spawned unless it is cancelled
            java.util.Collection<net.minecraft.world.entity.item.ItemEntity> drops = new java.util.ArrayList<>();
            java.util.Collection<net.minecraft.world.entity.item.ItemEntity> before = captureDrops(drops);
            // Looting is always 0 and recentlyHit always true, and no loot table or experience
            // drop runs, unlike the game's dropAllDeathLoot.
            m_7472_(source, 0, true);
            m_5907_();
            captureDrops(before);
            if (!net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.living.LivingDropsEvent(this, source, drops, 0, true)))
                for (net.minecraft.world.entity.item.ItemEntity e : drops) m_9236_().m_7967_(e);
        }
        // Removal happens at once here; in the game, die leaves the body in the world and
        // tickDeath removes it after 20 ticks.
        if (!(this instanceof net.minecraft.world.entity.player.Player)) m_142687_(RemovalReason.KILLED);
    }
    @Override public void m_6074_() { m_6469_(m_269291_().m_287172_(), Float.MAX_VALUE); }
    /** getLastHurtByMob */
    public LivingEntity m_21188_() { return lastHurtByMob; }
    /** setLastHurtByMob */
    public void m_6703_(LivingEntity e) { lastHurtByMob = e; lastHurtByMobTimestamp = f_19797_; }
    /** getLastHurtByMobTimestamp */
    public int m_21213_() { return lastHurtByMobTimestamp; }
    /** getKillCredit */
    public LivingEntity m_21232_() { return lastHurtByMob; }
    /** getItemBySlot */
    public net.minecraft.world.item.ItemStack m_6844_(EquipmentSlot slot) { return equipment.getOrDefault(slot, net.minecraft.world.item.ItemStack.f_41583_); }
    /** setItemSlot */
    public void m_8061_(EquipmentSlot slot, net.minecraft.world.item.ItemStack stack) { equipment.put(slot, stack); }
    /** getMainHandItem */
    public net.minecraft.world.item.ItemStack m_21205_() { return m_6844_(EquipmentSlot.MAINHAND); }
    public net.minecraft.world.item.ItemStack getMainHandItem() { return m_21205_(); }
    /** getOffhandItem */
    public net.minecraft.world.item.ItemStack m_21206_() { return m_6844_(EquipmentSlot.OFFHAND); }
    /** getItemInHand */
    public net.minecraft.world.item.ItemStack m_21120_(net.minecraft.world.InteractionHand hand) { return hand == net.minecraft.world.InteractionHand.MAIN_HAND ? m_21205_() : m_21206_(); }
    /** setItemInHand */
    public void m_21008_(net.minecraft.world.InteractionHand hand, net.minecraft.world.item.ItemStack stack) { m_8061_(hand == net.minecraft.world.InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack); }
    /** getArmorSlots */
    public Iterable<net.minecraft.world.item.ItemStack> m_6168_() { return java.util.List.of(m_6844_(EquipmentSlot.FEET), m_6844_(EquipmentSlot.LEGS), m_6844_(EquipmentSlot.CHEST), m_6844_(EquipmentSlot.HEAD)); }
    /** getAllSlots */
    public Iterable<net.minecraft.world.item.ItemStack> m_20158_() { java.util.List<net.minecraft.world.item.ItemStack> l = new java.util.ArrayList<>(); for (EquipmentSlot s : EquipmentSlot.values()) l.add(m_6844_(s)); return l; }
    /** addEffect */
    public boolean m_7292_(net.minecraft.world.effect.MobEffectInstance e) { return m_147207_(e, null); }
    /** addEffect(effect, source) */
    public boolean m_147207_(net.minecraft.world.effect.MobEffectInstance e, Entity source) {
        // No canBeAffected check or Forge effect event happens here, unlike the game; an upgraded
        // existing effect also keeps its old attribute modifiers, where the game re-applies them.
        net.minecraft.world.effect.MobEffectInstance old = activeEffects.get(e.m_19544_());
        if (old == null) { activeEffects.put(e.m_19544_(), new net.minecraft.world.effect.MobEffectInstance(e)); e.m_19544_().m_6385_(this, effectAttributes(), e.m_19564_()); return true; }
        return old.m_19558_(e);
    }
    /** forceAddEffect */
    public void m_147215_(net.minecraft.world.effect.MobEffectInstance e, Entity source) { activeEffects.put(e.m_19544_(), new net.minecraft.world.effect.MobEffectInstance(e)); e.m_19544_().m_6385_(this, effectAttributes(), e.m_19564_()); }
    /** the attribute map an effect adds its modifiers to (onEffectAdded / onEffectRemoved) */
    private net.minecraft.world.entity.ai.attributes.AttributeMap effectAttributes() { return new net.minecraft.world.entity.ai.attributes.AttributeMap(this::m_21051_); }
    /** removeEffect */
    public boolean m_21195_(net.minecraft.world.effect.MobEffect effect) {
        net.minecraft.world.effect.MobEffectInstance gone = activeEffects.remove(effect);
        if (gone != null) effect.m_6386_(this, effectAttributes(), gone.m_19564_());
        return gone != null;
    }
    /** removeAllEffects */
    public boolean m_21219_() { boolean any = !activeEffects.isEmpty(); for (net.minecraft.world.effect.MobEffect effect : new java.util.ArrayList<>(activeEffects.keySet())) m_21195_(effect); return any; }
    /** hasEffect */
    public boolean m_21023_(net.minecraft.world.effect.MobEffect effect) { return activeEffects.containsKey(effect); }
    /** getEffect */
    public net.minecraft.world.effect.MobEffectInstance m_21124_(net.minecraft.world.effect.MobEffect effect) { return activeEffects.get(effect); }
    /** getActiveEffects */
    public java.util.Collection<net.minecraft.world.effect.MobEffectInstance> m_21220_() { return activeEffects.values(); }
    /** getActiveEffectsMap */
    public java.util.Map<net.minecraft.world.effect.MobEffect, net.minecraft.world.effect.MobEffectInstance> m_21221_() { return activeEffects; }
    /** canBeAffected */
    public boolean m_7301_(net.minecraft.world.effect.MobEffectInstance e) { return true; }
    @Override public void m_8119_() {
        super.m_8119_();
        if (f_19802_ > 0) f_19802_--;
        if (f_20916_ > 0) f_20916_--;
        activeEffects.values().removeIf(e -> {
            if (e.tickDown()) return false;
            e.m_19544_().m_6386_(this, effectAttributes(), e.m_19564_());
            return true;
        });
        // Only a countdown: the item's use tick and the finishing of use at zero, which the game
        // runs, never happen here.
        if (useItemRemaining > 0) useItemRemaining--;
    }
    /** getUseItem */
    public net.minecraft.world.item.ItemStack m_21211_() { return useItem; }
    /** getUseItemRemainingTicks */
    public int m_21212_() { return useItemRemaining; }
    /** getTicksUsingItem */
    public int m_21252_() { return m_6117_() ? useItem.m_41779_() - useItemRemaining : 0; }
    /** isUsingItem */
    public boolean m_6117_() { return !useItem.m_41619_() && useItemRemaining > 0; }
    /** startUsingItem */
    public void m_6672_(net.minecraft.world.InteractionHand hand) { useItem = m_21120_(hand); useItemRemaining = useItem.m_41779_(); }
    /** stopUsingItem */
    public void m_5810_() { useItem = net.minecraft.world.item.ItemStack.f_41583_; useItemRemaining = 0; }
    /** releaseUsingItem */
    public void m_21253_() { m_5810_(); }
    /** getUsedItemHand */
    public net.minecraft.world.InteractionHand m_7655_() { return net.minecraft.world.InteractionHand.MAIN_HAND; }
    /** isFallFlying */
    public boolean m_21255_() { return false; }
    /** isSleeping */
    public boolean m_5803_() { return false; }
    /** isBlocking */
    public boolean m_21254_() { return false; }
    /** hasLineOfSight */
    public boolean m_142582_(Entity e) { return e.m_9236_() == m_9236_() && e.m_20280_(this) < 128 * 128; }
    /** getRandom */
    public net.minecraft.util.RandomSource m_217043_() { return f_19796_; }
    /** swing */
    public void m_6674_(net.minecraft.world.InteractionHand hand) { f_20911_ = true; }
    /** swing(hand, update) */
    public void m_21011_(net.minecraft.world.InteractionHand hand, boolean update) { f_20911_ = true; }
    /** knockback */
    public void m_147240_(double strength, double x, double z) {
        // Knockback resistance and the Forge knockback event are not applied, whereas the game
        // first scales strength by one minus the resistance.
        if (strength <= 0) return;
        net.minecraft.world.phys.Vec3 d = m_20184_();
        net.minecraft.world.phys.Vec3 k = new net.minecraft.world.phys.Vec3(x, 0, z).m_82541_().m_82490_(strength);
        m_20334_(d.f_82479_ / 2 - k.f_82479_, m_20096_() ? Math.min(0.4, d.f_82480_ / 2 + strength) : d.f_82480_, d.f_82481_ / 2 - k.f_82481_);
    }
    /** isInvertedHealAndHarm */
    public boolean m_21222_() { return false; }
    /** getArmorCoverPercentage */
    public float m_21207_() { return 0f; }
    /** onEquipItem */
    public void m_238392_(EquipmentSlot slot, net.minecraft.world.item.ItemStack from, net.minecraft.world.item.ItemStack to) {}
    /** canAttack */
    public boolean m_6779_(LivingEntity target) { return true; }
    /** doHurtTarget */
    public boolean m_7327_(Entity target) { return false; }
    /** getYHeadRot */
    @Override public float m_6080_() { return f_20885_; }
    /** setYHeadRot */
    @Override public void m_5616_(float rot) { f_20885_ = rot; }
    /** setYBodyRot */
    @Override public void m_5618_(float rot) { f_20883_ = rot; }
    /**
     * Only Health is saved and loaded, and loading sets it without the clamp; the game also keeps
     * absorption, effects, attributes and timers.
     */
    @Override protected void m_7378_(net.minecraft.nbt.CompoundTag tag) { if (tag.m_128441_("Health")) health = tag.m_128457_("Health"); }
    @Override protected void m_7380_(net.minecraft.nbt.CompoundTag tag) { tag.m_128350_("Health", health); }
    /** aiStep */
    public void m_8107_() {}
    /** travel */
    public void m_7023_(net.minecraft.world.phys.Vec3 input) {}
    /** tickDeath */
    protected void m_6153_() { if (++f_20919_ >= 20 && !m_213877_()) m_142687_(RemovalReason.KILLED); }
    /** dropEquipment */
    protected void m_5907_() {}
    /** a protected flag the mod overrides */
    protected boolean m_6125_() { return false; }
    /** shouldDropExperience */
    public boolean m_6149_() { return true; }
    /** dropCustomDeathLoot */
    protected void m_7472_(net.minecraft.world.damagesource.DamageSource source, int looting, boolean recentlyHit) {}
    /** getAttributes */
    public net.minecraft.world.entity.ai.attributes.AttributeMap m_21204_() { return new net.minecraft.world.entity.ai.attributes.AttributeMap(this::m_21051_); }
}
