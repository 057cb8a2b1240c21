// Stand-in for Minecraft's ItemEntity: real behaviour, written from this mod's calls.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
    private ItemStack item = ItemStack.f_41583_;
    private int pickupDelay;
    private int age;
    private int health = 5;
    private boolean unlimitedLifetime;
    private java.util.UUID thrower;
    private java.util.UUID target;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) { super(type, level); }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(EntityType.f_20461_, level);
        m_6034_(x, y, z);
        m_32045_(stack);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack, double dx, double dy, double dz) {
        this(level, x, y, z, stack);
        m_20334_(dx, dy, dz);
    }

    /** getItem */
    public ItemStack m_32055_() { return item; }
    /** fireImmune under its mapped name: the target of the mod's indestructible-item mixin. */
    public boolean fireImmune() { return super.m_5825_(); }
    /**
     * Minecraft also treats a fire-resistant item as fire-immune; this only asks Entity.
     */
    @Override public boolean m_5825_() { return fireImmune(); }
    /** hurt under its mapped name (the target of the mod's indestructible-item mixin): 5 health, then the stack is gone; a fire-immune item takes no fire. */
    public boolean hurt(net.minecraft.world.damagesource.DamageSource source, float amount) {
        // Minecraft also spares a nether star from explosions and, on a client, returns true
        // without losing health; this does neither.
        if (m_6673_(source) || source.m_269533_(net.minecraft.tags.DamageTypeTags.f_268745_) && m_5825_()) return false;
        health = (int) (health - amount);
        if (health <= 0) m_146870_();
        return true;
    }
    @Override public boolean m_6469_(net.minecraft.world.damagesource.DamageSource source, float amount) { return hurt(source, amount); }
    /** setItem */
    public void m_32045_(ItemStack stack) { this.item = stack; }
    /** setPickUpDelay */
    public void m_32010_(int ticks) { pickupDelay = ticks; }
    /** setNoPickUpDelay */
    public void m_32061_() { pickupDelay = 0; }
    /** setDefaultPickUpDelay */
    public void m_32060_() { pickupDelay = 10; }
    /** hasPickUpDelay */
    public boolean m_32063_() { return pickupDelay > 0; }
    /** setUnlimitedLifetime */
    public void m_149678_() { unlimitedLifetime = true; age = -32768; }
    /** getAge */
    public int m_32059_() { return age; }
    /** setThrower */
    public void m_266426_(Entity e) { thrower = e == null ? null : e.m_20148_(); }
    /** getOwner */
    public Entity m_19749_() {
        if (thrower == null || !(m_9236_() instanceof net.minecraft.server.level.ServerLevel sl)) return null;
        return sl.m_8791_(thrower);
    }
    /** setTarget (owner) */
    public void m_32052_(java.util.UUID id) { target = id; }
    /** getTarget */
    public java.util.UUID m_32057_() { return target; }

    /**
     * No gravity, motion or stack merging here, unlike Minecraft; only delay, age and despawn run.
     */
    @Override public void m_8119_() {
        super.m_8119_();
        if (item.m_41619_()) { m_146870_(); return; }
        if (pickupDelay > 0 && pickupDelay != 32767) pickupDelay--;
        if (!unlimitedLifetime && age != -32768) age++;
        if (!unlimitedLifetime && age >= 6000 && m_9236_() != null && !m_9236_().f_46443_) m_146870_();
    }

    /**
     * Minecraft also saves Health, Thrower and Owner.
     */
    @Override protected void m_7380_(net.minecraft.nbt.CompoundTag tag) {
        tag.m_128376_("Age", (short) age);
        tag.m_128376_("PickupDelay", (short) pickupDelay);
        if (!item.m_41619_()) tag.m_128365_("Item", item.m_41739_(new net.minecraft.nbt.CompoundTag()));
    }

    @Override protected void m_7378_(net.minecraft.nbt.CompoundTag tag) {
        age = tag.m_128448_("Age");
        pickupDelay = tag.m_128448_("PickupDelay");
        m_32045_(ItemStack.m_41712_(tag.m_128469_("Item")));
    }
}
