// Stand-in for Minecraft's Mob: real behaviour, written from this mod's calls.
package net.minecraft.world.entity;

/**
 * Hurt and death sounds are null and setDropChance stores nothing here, where Minecraft gives
 * generic sounds and keeps the chances.
 */
public abstract class Mob extends LivingEntity {
    /** goalSelector */
    public final net.minecraft.world.entity.ai.goal.GoalSelector f_21345_ = new net.minecraft.world.entity.ai.goal.GoalSelector();
    /** targetSelector */
    public final net.minecraft.world.entity.ai.goal.GoalSelector f_21346_ = new net.minecraft.world.entity.ai.goal.GoalSelector();
    /** navigation */
    protected net.minecraft.world.entity.ai.navigation.PathNavigation f_21344_ = new net.minecraft.world.entity.ai.navigation.GroundPathNavigation();
    /** lookControl */
    protected net.minecraft.world.entity.ai.control.LookControl f_21365_ = new net.minecraft.world.entity.ai.control.LookControl(this);
    /** xpReward */
    protected int f_21364_;
    private LivingEntity target;
    private boolean persistenceRequired;
    private boolean noAi;
    protected Mob(EntityType<? extends Mob> type, net.minecraft.world.level.Level level) {
        super(type, level);
        if (level != null && !level.f_46443_) m_8099_();
    }
    /** createMobAttributes */
    public static net.minecraft.world.entity.ai.attributes.AttributeSupplier.Builder m_21552_() { return LivingEntity.m_21183_().m_22268_(net.minecraft.world.entity.ai.attributes.Attributes.f_22277_, 16.0); }
    /** registerGoals */
    protected void m_8099_() {}
    /** customServerAiStep */
    protected void m_8024_() {}
    /** getNavigation */
    public net.minecraft.world.entity.ai.navigation.PathNavigation m_21573_() { return f_21344_; }
    /** getLookControl */
    public net.minecraft.world.entity.ai.control.LookControl m_21563_() { return f_21365_; }
    /** getTarget */
    public LivingEntity m_5448_() { return target; }
    /** setTarget */
    public void m_6710_(LivingEntity t) { target = t; }
    /** setPersistenceRequired */
    public void m_21530_() { persistenceRequired = true; }
    /** isPersistenceRequired */
    public boolean m_21532_() { return persistenceRequired; }
    /** requiresCustomPersistence */
    public boolean m_8023_() { return false; }
    /** setNoAi */
    public void m_21557_(boolean v) { noAi = v; }
    /** isNoAi */
    public boolean m_21525_() { return noAi; }
    /** removeWhenFarAway */
    public boolean m_6785_(double distToClosestPlayer) { return true; }
    /** mobInteract */
    protected net.minecraft.world.InteractionResult m_6071_(net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand) { return net.minecraft.world.InteractionResult.PASS; }
    /** interact: a living mob handles it in mobInteract */
    @Override public net.minecraft.world.InteractionResult m_6096_(net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand) { return m_6084_() ? m_6071_(player, hand) : net.minecraft.world.InteractionResult.PASS; }
    /** shouldDespawnInPeaceful */
    protected boolean m_8028_() { return false; }
    /** canBeLeashed */
    public boolean m_6573_(net.minecraft.world.entity.player.Player player) { return false; }
    /** isPersistenceRequired (the flag) */
    public boolean m_21531_() { return persistenceRequired; }
    /** setDropChance */
    public void m_21409_(EquipmentSlot slot, float chance) {}
    /** getAmbientSound */
    protected net.minecraft.sounds.SoundEvent m_7515_() { return null; }
    /** getHurtSound */
    protected net.minecraft.sounds.SoundEvent m_7975_(net.minecraft.world.damagesource.DamageSource source) { return null; }
    /** getDeathSound */
    protected net.minecraft.sounds.SoundEvent m_5592_() { return null; }
    /**
     * Minecraft's server AI step also ticks the target and goal selectors and navigation; here a
     * tick reaches only customServerAiStep, on a server level with noAi off.
     */
    @Override public void m_8119_() { super.m_8119_(); if (!noAi && m_9236_() != null && !m_9236_().f_46443_) m_8024_(); }
    /** finalizeSpawn */
    public SpawnGroupData m_6518_(net.minecraft.world.level.LevelAccessor level, net.minecraft.world.DifficultyInstance difficulty, MobSpawnType reason, SpawnGroupData data, net.minecraft.nbt.CompoundTag tag) { return data; }
    /**
     * An unset path type reads as 0 here; Minecraft falls back to the malus the type itself
     * carries.
     */
    private final java.util.Map<net.minecraft.world.level.pathfinder.BlockPathTypes, Float> pathfindingMalus = new java.util.EnumMap<>(net.minecraft.world.level.pathfinder.BlockPathTypes.class);
    /** setPathfindingMalus */
    public void m_21441_(net.minecraft.world.level.pathfinder.BlockPathTypes type, float malus) { pathfindingMalus.put(type, malus); }
    /** getPathfindingMalus */
    public float m_21439_(net.minecraft.world.level.pathfinder.BlockPathTypes type) { return pathfindingMalus.getOrDefault(type, 0f); }
}
