// Stand-in for Minecraft's Entity: real behaviour, written from this mod's calls.
package net.minecraft.world.entity;

/**
 * m_6972_ returns null, m_19907_ returns a block hit at the ray's end without tracing any blocks,
 * and m_6673_ reads only the invulnerable flag, unlike Minecraft, which returns the type's
 * dimensions, traces the level, and also checks removal, bypass tags and creative players.
 */
public class Entity implements net.minecraftforge.common.capabilities.ICapabilityProvider {
    public enum RemovalReason {
        KILLED(true, false), DISCARDED(true, false), UNLOADED_TO_CHUNK(false, true), UNLOADED_WITH_PLAYER(false, false), CHANGED_DIMENSION(false, false);
        private final boolean destroy, save;
        RemovalReason(boolean destroy, boolean save) { this.destroy = destroy; this.save = save; }
        /** shouldDestroy */
        public boolean m_146965_() { return destroy; }
        /** shouldSave */
        public boolean m_146966_() { return save; }
    }
    private static int nextId = 1;
    /**
     * Each entity enters this map in its constructor and leaves it in m_146912_, whether or not a
     * level ever held it, unlike Minecraft, which looks entities up by id through the level.
     */
    private static final java.util.Map<Integer, Entity> BY_ID = new java.util.concurrent.ConcurrentHashMap<>();
    public static final String PERSISTED_NBT_TAG = "PlayerPersisted";
    protected EntityType<?> type;
    protected net.minecraft.world.level.Level level;
    private final int id = nextId++;
    protected java.util.UUID uuid = java.util.UUID.randomUUID();
    private double x, y, z;
    private net.minecraft.world.phys.Vec3 deltaMovement = net.minecraft.world.phys.Vec3.f_82478_;
    private float yRot, xRot;
    /**
     * m_20240_ and m_20258_ store and read only the UUID, this tag under ForgeData and subclass
     * data, unlike Minecraft, which also saves position, motion, rotation, fire, air and flags.
     */
    private final net.minecraft.nbt.CompoundTag persistentData = new net.minecraft.nbt.CompoundTag();
    private RemovalReason removalReason;
    private java.util.Set<String> tags = new java.util.HashSet<>();
    /**
     * Sneaking, invisibility, silence and no gravity are plain fields here, while Minecraft keeps
     * them in the synched entity data; this class defines nothing in f_19804_.
     */
    private boolean noGravity, invulnerable, silent, invisible, glowingTag, shiftKeyDown, onGround;
    /** noPhysics */
    public boolean f_19794_;
    /** hasImpulse */
    public boolean f_19812_;
    private int airSupply = 300, remainingFireTicks;
    private Entity vehicle;
    private final java.util.List<Entity> passengers = new java.util.ArrayList<>();
    private net.minecraft.network.chat.Component customName;
    public double f_19854_, f_19855_, f_19856_;
    public float f_19859_, f_19860_;
    public int f_19797_;
    /**
     * A separate field from f_19797_ here, though m_6075_ bumps both together; in Minecraft they
     * are one field, so code that sets one won't see the other change. m_6075_ does nothing else,
     * unlike Minecraft's baseTick, which also handles fire, lava and portals.
     */
    public int tickCount;
    public float f_19789_;
    public float fallDistance;
    public boolean f_19864_;
    public boolean hurtMarked;
    public int f_19802_;
    public final net.minecraft.util.RandomSource f_19796_ = net.minecraft.util.RandomSource.m_216327_();
    protected final net.minecraft.network.syncher.SynchedEntityData f_19804_ = new net.minecraft.network.syncher.SynchedEntityData(this);
    public Entity(EntityType<?> type, net.minecraft.world.level.Level level) {
        this.type = type;
        this.level = level;
        BY_ID.put(id, this);
        m_8097_();
    }
    /** Looks an entity up by its id, as the world's entity list does. */
    public static Entity byId(int id) { return BY_ID.get(id); }
    /** defineSynchedData */
    protected void m_8097_() {}
    /** readAdditionalSaveData */
    protected void m_7378_(net.minecraft.nbt.CompoundTag tag) {}
    /** addAdditionalSaveData */
    protected void m_7380_(net.minecraft.nbt.CompoundTag tag) {}
    /** tick */
    public void m_8119_() { m_6075_(); }
    /** baseTick: counts the entity's age */
    public void m_6075_() { f_19797_++; tickCount++; }
    /** getUUID */
    public java.util.UUID m_20148_() { return uuid; }
    public java.util.UUID getUUID() { return m_20148_(); }
    /** setUUID */
    public void m_20084_(java.util.UUID uuid) { this.uuid = uuid; }
    /** getStringUUID */
    public String m_20149_() { return uuid.toString(); }
    /** getId */
    public int m_19879_() { return id; }
    public int getId() { return id; }
    /** getType */
    public EntityType<?> m_6095_() { return type; }
    /** level */
    public net.minecraft.world.level.Level m_9236_() { return level; }
    public net.minecraft.world.level.Level level() { return level; }
    /** getServer */
    public net.minecraft.server.MinecraftServer m_20194_() { return level == null ? null : level.m_7654_(); }
    public net.minecraft.nbt.CompoundTag getPersistentData() { return persistentData; }
    /** getX */
    public double m_20185_() { return x; }
    /** getY */
    public double m_20186_() { return y; }
    /** getZ */
    public double m_20189_() { return z; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    /** getX(scale) */
    public double m_20165_(double scale) { return x + m_20205_() * scale; }
    /** getRandomX */
    public double m_20208_(double scale) { return m_20165_((2.0 * f_19796_.m_188500_() - 1.0) * scale); }
    /** getY(scale) */
    public double m_20227_(double scale) { return y + m_20206_() * scale; }
    /** getRandomY */
    public double m_20187_() { return m_20227_(f_19796_.m_188500_()); }
    /** getZ(scale) */
    public double m_20246_(double scale) { return z + m_20205_() * scale; }
    /** getRandomZ */
    public double m_20262_(double scale) { return m_20246_((2.0 * f_19796_.m_188500_() - 1.0) * scale); }
    /** getEyeY */
    public double m_20188_() { return y + m_20192_(); }
    /** getEyeHeight */
    public float m_20192_() { return m_20206_() * 0.85f; }
    /** getBbWidth */
    public float m_20205_() { return type != null ? type.m_20678_() : 0.6f; }
    /** getBbHeight */
    public float m_20206_() { return type != null ? type.m_20679_() : 1.8f; }
    /** position */
    public net.minecraft.world.phys.Vec3 m_20182_() { return new net.minecraft.world.phys.Vec3(x, y, z); }
    public net.minecraft.world.phys.Vec3 position() { return m_20182_(); }
    /** getPosition(partialTick) */
    public net.minecraft.world.phys.Vec3 m_20318_(float partialTick) { return m_20182_(); }
    /** blockPosition */
    public net.minecraft.core.BlockPos m_20183_() { return net.minecraft.core.BlockPos.m_274561_(x, y, z); }
    public net.minecraft.core.BlockPos blockPosition() { return m_20183_(); }
    /** getOnPos */
    public net.minecraft.core.BlockPos m_20097_() { return net.minecraft.core.BlockPos.m_274561_(x, y - 0.2, z); }
    /** chunkPosition */
    public net.minecraft.world.level.ChunkPos m_146902_() { return new net.minecraft.world.level.ChunkPos(m_20183_()); }
    /** getBlockX */
    public int m_146903_() { return net.minecraft.util.Mth.m_14107_(x); }
    /** getBlockY */
    public int m_146904_() { return net.minecraft.util.Mth.m_14107_(y); }
    /** getBlockZ */
    public int m_146907_() { return net.minecraft.util.Mth.m_14107_(z); }
    /** getEyePosition */
    public net.minecraft.world.phys.Vec3 m_146892_() { return new net.minecraft.world.phys.Vec3(x, m_20188_(), z); }
    /** getEyePosition(partialTick) */
    public net.minecraft.world.phys.Vec3 m_20299_(float partialTick) { return m_146892_(); }
    /** getLookAngle */
    public net.minecraft.world.phys.Vec3 m_20154_() { return m_20252_(1.0f); }
    public net.minecraft.world.phys.Vec3 getLookAngle() { return m_20154_(); }
    /** getViewVector */
    public net.minecraft.world.phys.Vec3 m_20252_(float partialTick) {
        // partialTick is ignored, unlike Minecraft, which blends the previous and current
        // rotation; the formula itself matches, so yRot 90 and xRot 0 give (-1, 0, 0).
        float f = xRot * ((float) Math.PI / 180f);
        float g = -yRot * ((float) Math.PI / 180f);
        float h = (float) Math.cos(g), i = (float) Math.sin(g), j = (float) Math.cos(f), k = (float) Math.sin(f);
        return new net.minecraft.world.phys.Vec3(i * j, -k, h * j);
    }
    /** getYRot */
    public float m_146908_() { return yRot; }
    public float getYRot() { return yRot; }
    /** getXRot */
    public float m_146909_() { return xRot; }
    /** setYRot */
    public void m_146922_(float yRot) { this.yRot = yRot; }
    /** setXRot */
    public void m_146926_(float xRot) { this.xRot = xRot; }
    /** getViewYRot */
    public float m_5675_(float partialTick) { return yRot; }
    /** getYHeadRot */
    public float m_6080_() { return yRot; }
    /** setYHeadRot */
    public void m_5616_(float rot) {}
    /** setYBodyRot */
    public void m_5618_(float rot) {}
    /** getDeltaMovement */
    public net.minecraft.world.phys.Vec3 m_20184_() { return deltaMovement; }
    /** setDeltaMovement */
    public void m_20256_(net.minecraft.world.phys.Vec3 v) { this.deltaMovement = v; }
    /** setDeltaMovement */
    public void m_20334_(double x, double y, double z) { this.deltaMovement = new net.minecraft.world.phys.Vec3(x, y, z); }
    /** push */
    public void m_5997_(double x, double y, double z) { this.deltaMovement = deltaMovement.m_82520_(x, y, z); }
    /** setPos */
    public void m_6034_(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }
    /** setPos */
    public void m_146884_(net.minecraft.world.phys.Vec3 v) { m_6034_(v.f_82479_, v.f_82480_, v.f_82481_); }
    /** setPosRaw */
    public void m_20343_(double x, double y, double z) { m_6034_(x, y, z); }
    /** moveTo */
    public void m_7678_(double x, double y, double z, float yRot, float xRot) { m_6034_(x, y, z); this.yRot = yRot; this.xRot = xRot; this.f_19854_ = x; this.f_19855_ = y; this.f_19856_ = z; }
    /** absMoveTo */
    public void moveTo(double x, double y, double z, float yRot, float xRot) { m_7678_(x, y, z, yRot, xRot); }
    /** moveTo(x, y, z) */
    public void m_6027_(double x, double y, double z) { m_7678_(x, y, z, yRot, xRot); }
    /** moveTo(BlockPos, yRot, xRot): to the block's bottom centre */
    public void m_20035_(net.minecraft.core.BlockPos pos, float yRot, float xRot) { m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, yRot, xRot); }
    /**
     * Through m_7678_ this sets position, rotation and the previous position f_19854_ to f_19856_,
     * but leaves f_19859_ and f_19860_ as they were, unlike Minecraft's moveTo, which copies the
     * new rotation into them too.
     */
    public void m_19890_(double x, double y, double z, float yRot, float xRot) { m_7678_(x, y, z, yRot, xRot); }
    /** teleportTo */
    public void m_6021_(double x, double y, double z) { m_6034_(x, y, z); }
    /** teleportTo(level, ...) */
    public boolean m_264318_(net.minecraft.server.level.ServerLevel level, double x, double y, double z, java.util.Set<RelativeMovement> rel, float yRot, float xRot) { this.level = level; m_7678_(x, y, z, yRot, xRot); return true; }
    /** move */
    public void m_6478_(MoverType type, net.minecraft.world.phys.Vec3 v) { m_6034_(x + v.f_82479_, y + v.f_82480_, z + v.f_82481_); }
    /** getBoundingBox */
    public net.minecraft.world.phys.AABB m_20191_() { double w = m_20205_() / 2.0; return new net.minecraft.world.phys.AABB(x - w, y, z - w, x + w, y + m_20206_(), z + w); }
    /** distanceTo */
    public float m_20270_(Entity e) { return (float) Math.sqrt(m_20280_(e)); }
    /** distanceToSqr */
    public double m_20280_(Entity e) { return m_20275_(e.x, e.y, e.z); }
    /** distanceToSqr */
    public double m_20275_(double x, double y, double z) { double a = this.x - x, b = this.y - y, c = this.z - z; return a * a + b * b + c * c; }
    /** distanceToSqr */
    public double m_20238_(net.minecraft.world.phys.Vec3 v) { return m_20275_(v.f_82479_, v.f_82480_, v.f_82481_); }
    /** isAlive */
    public boolean m_6084_() { return removalReason == null; }
    public boolean isAlive() { return m_6084_(); }
    /** isRemoved */
    public boolean m_213877_() { return removalReason != null; }
    /** getRemovalReason */
    public RemovalReason m_146911_() { return removalReason; }
    /** remove */
    public void m_142687_(RemovalReason reason) { m_146912_(reason); }
    /** setRemoved */
    public void m_146912_(RemovalReason reason) { if (removalReason == null) removalReason = reason; BY_ID.remove(id); if (level != null) level.removeEntityFromIndex(this); }
    /** discard */
    public void m_146870_() { m_142687_(RemovalReason.DISCARDED); }
    /**
     * Removal through m_146912_ neither dismounts the entity nor ejects its passengers, unlike
     * Minecraft, which ejects passengers and, for killed or discarded entities, stops riding.
     */
    public void discard() { m_146870_(); }
    /** kill */
    public void m_6074_() { m_142687_(RemovalReason.KILLED); }
    /** hurt */
    public boolean m_6469_(net.minecraft.world.damagesource.DamageSource source, float amount) { return false; }
    /** isInvulnerableTo */
    public boolean m_6673_(net.minecraft.world.damagesource.DamageSource source) { return invulnerable; }
    /** damageSources */
    public net.minecraft.world.damagesource.DamageSources m_269291_() { return level == null ? null : level.m_269111_(); }
    /** getDisplayName */
    public net.minecraft.network.chat.Component m_5446_() { return m_7755_(); }
    /** getName */
    public net.minecraft.network.chat.Component m_7755_() { return customName != null ? customName : m_5677_(); }
    /** getCustomName */
    public net.minecraft.network.chat.Component m_7770_() { return customName; }
    /** hasCustomName */
    public boolean m_8077_() { return customName != null; }
    /** setCustomName */
    public void m_6593_(net.minecraft.network.chat.Component name) { this.customName = name; }
    /** setCustomNameVisible */
    public void m_20340_(boolean visible) {}
    /** getScoreboardName */
    public String m_6302_() { return uuid.toString(); }
    /** sendSystemMessage */
    public void m_213846_(net.minecraft.network.chat.Component message) {}
    /** isSpectator */
    public boolean m_5833_() { return false; }
    /** isShiftKeyDown */
    public boolean m_6144_() { return shiftKeyDown; }
    /** setShiftKeyDown */
    public void m_20260_(boolean v) { shiftKeyDown = v; }
    /** isCrouching */
    public boolean m_6047_() { return shiftKeyDown; }
    /** isSprinting */
    public boolean m_20142_() { return false; }
    /** isPassenger */
    public boolean m_20159_() { return vehicle != null; }
    /** isVehicle */
    public boolean m_20160_() { return !passengers.isEmpty(); }
    /** getVehicle */
    public Entity m_20202_() { return vehicle; }
    /** getPassengers */
    public java.util.List<Entity> m_20197_() { return passengers; }
    /** startRiding */
    public boolean m_20329_(Entity e) { m_8127_(); vehicle = e; e.passengers.add(this); return true; }
    /** stopRiding */
    public void m_8127_() { if (vehicle != null) { vehicle.passengers.remove(this); vehicle = null; } }
    /** ejectPassengers */
    public void m_20153_() { for (Entity p : new java.util.ArrayList<>(passengers)) p.m_8127_(); }
    /** onGround */
    public boolean m_20096_() { return onGround; }
    /** setOnGround */
    public void m_6853_(boolean v) { onGround = v; }
    /** isInWater */
    public boolean m_20069_() { return false; }
    /** isInLava */
    public boolean m_20077_() { return false; }
    /** isOnFire */
    public boolean m_6060_() { return remainingFireTicks > 0; }
    /** setSecondsOnFire */
    public void m_20254_(int seconds) { remainingFireTicks = Math.max(remainingFireTicks, seconds * 20); }
    /** clearFire */
    public void m_20095_() { remainingFireTicks = 0; }
    /** getRemainingFireTicks */
    public int m_20094_() { return remainingFireTicks; }
    /** setRemainingFireTicks */
    public void m_7311_(int ticks) { remainingFireTicks = ticks; }
    /** fireImmune */
    public boolean m_5825_() { return false; }
    /** getAirSupply */
    public int m_20146_() { return airSupply; }
    /** setAirSupply */
    public void m_20301_(int air) { airSupply = air; }
    /** getMaxAirSupply */
    public int m_6062_() { return 300; }
    /** isInvisible */
    public boolean m_20145_() { return invisible; }
    /** setInvisible */
    public void m_6842_(boolean v) { invisible = v; }
    /** isNoGravity */
    public boolean m_20068_() { return noGravity; }
    /** setNoGravity */
    public void m_20242_(boolean v) { noGravity = v; }
    /** isInvulnerable */
    public boolean m_20147_() { return invulnerable; }
    /** setInvulnerable */
    public void m_20331_(boolean v) { invulnerable = v; }
    /** isSilent */
    public boolean m_20067_() { return silent; }
    /** setSilent */
    public void m_20225_(boolean v) { silent = v; }
    /** hasGlowingTag */
    public boolean m_146886_() { return glowingTag; }
    /** setGlowingTag */
    public void m_146915_(boolean v) { glowingTag = v; }
    /** isCurrentlyGlowing */
    public boolean m_142038_() { return glowingTag; }
    /** getTeamColor */
    public int m_19876_() { return getTeamColor(); }
    /** getTeamColor under its mapped name: the target of the mod's guild glow mixin. */
    public int getTeamColor() { return 0xFFFFFF; }
    /** broadcastToPlayer under its mapped name: the target of the mod's camouflage mixin. */
    public boolean broadcastToPlayer(net.minecraft.server.level.ServerPlayer player) { return true; }
    /** broadcastToPlayer */
    public boolean m_6459_(net.minecraft.server.level.ServerPlayer player) { return broadcastToPlayer(player); }
    /** isAttackable */
    public boolean m_5789_() { return true; }
    /** isPickable */
    public boolean m_6087_() { return false; }
    /** isPushable */
    public boolean m_6094_() { return false; }
    /** canBeCollidedWith */
    public boolean m_5829_() { return false; }
    /** hasPermissions */
    public boolean m_20310_(int level) { return false; }
    /** getTags */
    public java.util.Set<String> m_19880_() { return tags; }
    /** addTag */
    public boolean m_20049_(String tag) { return tags.add(tag); }
    /** removeTag */
    public boolean m_20137_(String tag) { return tags.remove(tag); }
    /** getEntityData */
    public net.minecraft.network.syncher.SynchedEntityData m_20088_() { return f_19804_; }
    /** pick */
    public net.minecraft.world.phys.HitResult m_19907_(double distance, float partialTick, boolean fluids) { return net.minecraft.world.phys.BlockHitResult.m_82426_(m_146892_().m_82549_(m_20154_().m_82490_(distance)), net.minecraft.core.Direction.UP, net.minecraft.core.BlockPos.m_274446_(m_146892_().m_82549_(m_20154_().m_82490_(distance)))); }
    /** spawnAtLocation */
    public net.minecraft.world.entity.item.ItemEntity m_19983_(net.minecraft.world.item.ItemStack stack) {
        if (stack.m_41619_() || level == null || level.f_46443_) return null;
        net.minecraft.world.entity.item.ItemEntity e = new net.minecraft.world.entity.item.ItemEntity(level, x, y, z, stack);
        e.m_32060_();
        addDroppedItem(e);
        return e;
    }
    /** playSound */
    public void m_5496_(net.minecraft.sounds.SoundEvent sound, float volume, float pitch) {}
    /** getDimensions */
    public EntityDimensions m_6972_(Pose pose) { return null; }
    /** refreshDimensions */
    public void m_6210_() {}
    /** saveWithoutId */
    public net.minecraft.nbt.CompoundTag m_20240_(net.minecraft.nbt.CompoundTag tag) { tag.m_128362_("UUID", uuid); tag.m_128365_("ForgeData", persistentData.m_6426_()); m_7380_(tag); return tag; }
    /** load */
    public void m_20258_(net.minecraft.nbt.CompoundTag tag) { if (tag.m_128403_("UUID")) uuid = tag.m_128342_("UUID"); if (tag.m_128441_("ForgeData")) persistentData.m_128391_(tag.m_128469_("ForgeData")); m_7378_(tag); }
    /** getAddEntityPacket */
    public net.minecraft.network.protocol.Packet<net.minecraft.network.protocol.game.ClientGamePacketListener> m_5654_() { return null; }
    /** setLevel, used by the stand-in world when an entity changes level */
    public void setLevel(net.minecraft.world.level.Level level) { this.level = level; }
    /** Forge capabilities: what a capability attaches to this entity */
    @Override public <T> net.minecraftforge.common.util.LazyOptional<T> getCapability(net.minecraftforge.common.capabilities.Capability<T> cap, net.minecraft.core.Direction side) { return cap.attachedTo(this); }
    /** shouldRenderAtSqrDistance */
    public boolean m_6783_(double distance) { return distance < 4096.0; }
    /** interact */
    public net.minecraft.world.InteractionResult m_6096_(net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand) { return net.minecraft.world.InteractionResult.PASS; }
    /** isAttackable by projectiles */
    public boolean m_6097_() { return true; }
    /** canBeHitByProjectile-like flag the mod overrides */
    public boolean m_142391_() { return true; }
    /** getBoundingBoxForCulling */
    public net.minecraft.world.phys.AABB m_6921_() { return m_20191_(); }
    /** isIgnoringBlockTriggers */
    public boolean m_20151_() { return false; }
    /** a no-argument flag the mod overrides */
    public boolean m_5801_() { return false; }
    /** onSyncedDataUpdated */
    public void m_7350_(net.minecraft.network.syncher.EntityDataAccessor<?> key) {}
    /** startSeenByPlayer */
    public void m_6452_(net.minecraft.server.level.ServerPlayer player) {}
    /** stopSeenByPlayer */
    public void m_6457_(net.minecraft.server.level.ServerPlayer player) {}
    /** getTypeName */
    protected net.minecraft.network.chat.Component m_5677_() { return type == null ? net.minecraft.network.chat.Component.m_237113_(getClass().getSimpleName()) : type.m_20676_(); }
    /** causeFallDamage */
    public boolean m_142535_(float distance, float multiplier, net.minecraft.world.damagesource.DamageSource source) { return false; }
    /** canChangeDimensions */
    public boolean m_6072_() { return true; }
    /** getPickResult */
    public net.minecraft.world.item.ItemStack m_7846_() { return net.minecraft.world.item.ItemStack.f_41583_; }
    /** Forge: added to a level */
    public void onAddedToWorld() {}
    /** Forge: removed from a level */
    public void onRemovedFromWorld() {}
    /** Forge: the spawn packet */
    public net.minecraft.network.protocol.Packet<net.minecraft.network.protocol.game.ClientGamePacketListener> getEntitySpawningPacket() { return m_5654_(); }
    public void setDeltaMovement(double x, double y, double z) { m_20334_(x, y, z); }
    public void setDeltaMovement(net.minecraft.world.phys.Vec3 v) { m_20256_(v); }
    public net.minecraft.world.phys.Vec3 getDeltaMovement() { return m_20184_(); }
    public void sendSystemMessage(net.minecraft.network.chat.Component message) { m_213846_(message); }
    public net.minecraft.core.BlockPos getOnPos() { return m_20097_(); }
    public boolean isShiftKeyDown() { return m_6144_(); }
    public net.minecraft.network.chat.Component getDisplayName() { return m_5446_(); }
    public net.minecraft.network.chat.Component getName() { return m_7755_(); }
    /** doPush */
    protected void m_7324_(Entity other) {}
    /** push(entity) */
    public void m_7334_(Entity other) {}
    /** checkDespawn */
    public void m_6043_() {}
    /** moveTo(Vec3) */
    public void m_20219_(net.minecraft.world.phys.Vec3 v) { m_7678_(v.f_82479_, v.f_82480_, v.f_82481_, yRot, xRot); }
    /** playStepSound */
    protected void m_7355_(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state) {}
    private java.util.Collection<net.minecraft.world.entity.item.ItemEntity> capturedDrops;
    /** Forge: start (non-null) or stop (null) capturing the item entities this entity drops; returns the previous capture */
    public java.util.Collection<net.minecraft.world.entity.item.ItemEntity> captureDrops(java.util.Collection<net.minecraft.world.entity.item.ItemEntity> value) { java.util.Collection<net.minecraft.world.entity.item.ItemEntity> old = capturedDrops; capturedDrops = value; return old; }
    /** Forge: the drops being captured, or null */
    public java.util.Collection<net.minecraft.world.entity.item.ItemEntity> captureDrops() { return capturedDrops; }
    /** Adds a dropped item entity to the level, or to the capture when drops are being captured. */
    protected void addDroppedItem(net.minecraft.world.entity.item.ItemEntity e) {
        if (capturedDrops != null) capturedDrops.add(e); else if (level != null) level.m_7967_(e);
    }
}
