// Stand-in for Minecraft's Player: real behaviour, written from this mod's calls.
package net.minecraft.world.entity.player;

import net.minecraft.world.entity.*;

public abstract class Player extends LivingEntity {
    private final com.mojang.authlib.GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    private final net.minecraft.world.food.FoodData foodData = new net.minecraft.world.food.FoodData();
    private final net.minecraft.world.item.ItemCooldowns cooldowns = new net.minecraft.world.item.ItemCooldowns();
    /** inventoryMenu */
    public final net.minecraft.world.inventory.InventoryMenu f_36095_;
    public final net.minecraft.world.inventory.InventoryMenu inventoryMenu;
    /** containerMenu */
    public net.minecraft.world.inventory.AbstractContainerMenu f_36096_;
    public net.minecraft.world.inventory.AbstractContainerMenu containerMenu;
    /** experienceLevel */
    public int f_36078_;
    /** totalExperience */
    public int f_36079_;
    /** experienceProgress */
    public float f_36080_;
    public Player(net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos, float yRot, com.mojang.authlib.GameProfile profile) {
        super(EntityType.f_20532_, level);
        this.gameProfile = profile;
        this.uuid = profile.getId() != null ? profile.getId() : java.util.UUID.nameUUIDFromBytes(("OfflinePlayer:" + profile.getName()).getBytes(java.nio.charset.StandardCharsets.UTF_8));
        this.f_36095_ = this.inventoryMenu = new net.minecraft.world.inventory.InventoryMenu(inventory, !level.f_46443_, this);
        this.f_36096_ = this.containerMenu = this.f_36095_;
        // Y is taken from pos as it is; Minecraft's constructor puts the player one block higher,
        // at pos.getY() + 1.
        m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, yRot, 0f);
    }
    /** createAttributes */
    public static net.minecraft.world.entity.ai.attributes.AttributeSupplier.Builder m_36340_() {
        return LivingEntity.m_21183_().m_22268_(net.minecraft.world.entity.ai.attributes.Attributes.f_22281_, 1.0).m_22268_(net.minecraft.world.entity.ai.attributes.Attributes.f_22279_, 0.1).m_22266_(net.minecraft.world.entity.ai.attributes.Attributes.f_22283_);
    }
    /** getGameProfile */
    public com.mojang.authlib.GameProfile m_36316_() { return gameProfile; }
    public com.mojang.authlib.GameProfile getGameProfile() { return gameProfile; }
    /**
     * Just the profile name; Minecraft's adds team formatting and click and hover events.
     */
    @Override public net.minecraft.network.chat.Component m_7755_() { return net.minecraft.network.chat.Component.m_237113_(gameProfile.getName()); }
    @Override public String m_6302_() { return gameProfile.getName(); }
    /** getInventory */
    public Inventory m_150109_() { return inventory; }
    public Inventory getInventory() { return inventory; }
    /** getAbilities */
    public Abilities m_150110_() { return abilities; }
    /** onUpdateAbilities */
    public void m_6885_() {}
    /** getFoodData */
    public net.minecraft.world.food.FoodData m_36324_() { return foodData; }
    /** getCooldowns */
    public net.minecraft.world.item.ItemCooldowns m_36335_() { return cooldowns; }
    /** isCreative */
    public abstract boolean m_7500_();
    public boolean isCreative() { return m_7500_(); }
    public boolean isSpectator() { return m_5833_(); }
    /** isHurt */
    public boolean m_36325_() { return m_21223_() > 0 && m_21223_() < m_21233_(); }
    /** displayClientMessage */
    public void m_5661_(net.minecraft.network.chat.Component message, boolean actionBar) {}
    /** drop(stack, includeThrower) */
    public net.minecraft.world.entity.item.ItemEntity m_36176_(net.minecraft.world.item.ItemStack stack, boolean includeThrower) { return m_7197_(stack, false, includeThrower); }
    public net.minecraft.world.entity.item.ItemEntity drop(net.minecraft.world.item.ItemStack stack, boolean includeThrower) { return m_36176_(stack, includeThrower); }
    /** drop(stack, randomly, includeThrower) */
    public net.minecraft.world.entity.item.ItemEntity m_7197_(net.minecraft.world.item.ItemStack stack, boolean randomly, boolean includeThrower) {
        if (stack.m_41619_() || m_9236_() == null) return null;
        // The randomly flag is ignored and no motion is set; Minecraft's throws the item along the
        // look direction, or scatters it when randomly is true.
        net.minecraft.world.entity.item.ItemEntity e = new net.minecraft.world.entity.item.ItemEntity(m_9236_(), m_20185_(), m_20188_() - 0.3, m_20189_(), stack);
        e.m_32010_(40);
        if (includeThrower) e.m_266426_(this);
        addDroppedItem(e);
        return e;
    }
    /** giveExperiencePoints: the points are carried over level by level, each level at its own cost */
    public void m_6756_(int xp) {
        f_36080_ += (float) xp / m_36323_();
        f_36079_ = (int) Math.max(0L, Math.min(Integer.MAX_VALUE, (long) f_36079_ + xp));
        while (f_36080_ < 0f) {
            float points = f_36080_ * m_36323_();
            if (f_36078_ > 0) { f_36078_--; f_36080_ = 1f + points / m_36323_(); } else { f_36080_ = 0f; f_36079_ = 0; }
        }
        while (f_36080_ >= 1f) { f_36080_ = (f_36080_ - 1f) * m_36323_(); f_36078_++; f_36080_ /= m_36323_(); }
    }
    /** giveExperienceLevels */
    public void m_6749_(int levels) { f_36078_ = Math.max(0, f_36078_ + levels); if (f_36078_ == 0) { f_36080_ = 0; f_36079_ = 0; } }
    /** getXpNeededForNextLevel */
    public int m_36323_() { return f_36078_ >= 30 ? 112 + (f_36078_ - 30) * 9 : f_36078_ >= 15 ? 37 + (f_36078_ - 15) * 5 : 7 + f_36078_ * 2; }
    /** closeContainer */
    public void m_6915_() { f_36096_ = containerMenu = f_36095_; }
    /** stopFallFlying */
    public void m_36321_() {}
    /** sweepAttack */
    public void m_36346_() {}
    /** attack */
    public void m_5706_(Entity target) { target.m_6469_(m_269291_().m_269075_(this), (float) m_21133_(net.minecraft.world.entity.ai.attributes.Attributes.f_22281_)); }
    /** getAttackStrengthScale */
    public float m_36403_(float partialTick) { return 1.0f; }
    /** resetAttackStrengthTicker */
    public void m_36334_() {}
    /** awardStat */
    public void m_36220_(net.minecraft.resources.ResourceLocation stat) {}
    /** mayBuild */
    public boolean m_36326_() { return abilities.f_35938_; }
    /** mayUseItemAt */
    public boolean m_36204_(net.minecraft.core.BlockPos pos, net.minecraft.core.Direction face, net.minecraft.world.item.ItemStack stack) { return abilities.f_35938_; }
    /** openMenu */
    public java.util.OptionalInt m_5893_(net.minecraft.world.MenuProvider provider) { return java.util.OptionalInt.empty(); }
    /** hasPermissions */
    @Override public boolean m_20310_(int level) { return false; }
    /** getItemBySlot: the hands and armour are the inventory's slots */
    @Override public net.minecraft.world.item.ItemStack m_6844_(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.m_36056_();
            case OFFHAND -> inventory.f_35976_.get(0);
            default -> inventory.f_35975_.get(slot.m_20749_());
        };
    }
    /**
     * Only stores the stack; Minecraft's setItemSlot also runs its equip handling with the old and
     * new stacks.
     */
    @Override public void m_8061_(EquipmentSlot slot, net.minecraft.world.item.ItemStack stack) {
        switch (slot) {
            case MAINHAND -> inventory.f_35974_.set(inventory.f_35977_, stack);
            case OFFHAND -> inventory.f_35976_.set(0, stack);
            default -> inventory.f_35975_.set(slot.m_20749_(), stack);
        }
    }
    /** tick: between Forge's PlayerTickEvent START and END */
    @Override public void m_8119_() {
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.TickEvent.PlayerTickEvent(net.minecraftforge.event.TickEvent.Phase.START, this));
        super.m_8119_();
        inventory.m_36068_();
        // Food data is never ticked here, so hunger neither drains nor heals, unlike Minecraft's
        // server-side player tick.
        cooldowns.m_41518_();
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.TickEvent.PlayerTickEvent(net.minecraftforge.event.TickEvent.Phase.END, this));
    }
    @Override public boolean m_6469_(net.minecraft.world.damagesource.DamageSource source, float amount) {
        if (abilities.f_35934_ && !source.m_276093_(net.minecraft.world.damagesource.DamageTypes.f_268724_)) return false;
        // The amount goes on unscaled; Minecraft's hurt scales difficulty-scaled damage (nothing
        // on peaceful, half plus one on easy, times 1.5 on hard) and refuses zero.
        return super.m_6469_(source, amount);
    }
    @Override protected void m_7380_(net.minecraft.nbt.CompoundTag tag) {
        // Only inventory, selection and experience are saved; Minecraft's also writes food,
        // abilities, ender chest items, score and more.
        super.m_7380_(tag);
        tag.m_128365_("Inventory", inventory.m_36026_(new net.minecraft.nbt.ListTag()));
        tag.m_128405_("SelectedItemSlot", inventory.f_35977_);
        tag.m_128405_("XpLevel", f_36078_);
        tag.m_128405_("XpTotal", f_36079_);
        tag.m_128350_("XpP", f_36080_);
    }
    @Override protected void m_7378_(net.minecraft.nbt.CompoundTag tag) {
        super.m_7378_(tag);
        inventory.m_36035_(tag.m_128437_("Inventory", net.minecraft.nbt.Tag.TAG_COMPOUND));
        inventory.f_35977_ = tag.m_128451_("SelectedItemSlot");
        f_36078_ = tag.m_128451_("XpLevel");
        f_36079_ = tag.m_128451_("XpTotal");
        f_36080_ = tag.m_128457_("XpP");
    }
    public void displayClientMessage(net.minecraft.network.chat.Component message, boolean actionBar) { m_5661_(message, actionBar); }
    /** Forge: refresh the display name */
    public void refreshDisplayName() {}
    /** dropEquipment: the whole inventory falls */
    @Override protected void m_5907_() { inventory.m_36071_(); }
}
