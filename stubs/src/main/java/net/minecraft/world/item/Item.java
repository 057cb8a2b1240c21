// Stand-in for Minecraft's Item: plain, written from this mod's calls.
package net.minecraft.world.item;

/**
 * m_142159_ is always green here, whereas Minecraft shifts the durability bar's colour from green
 * toward red as damage grows.
 */
public class Item implements net.minecraft.world.level.ItemLike {
    private final Properties properties;

    public Item(Properties properties) {
        this.properties = properties;
    }

    /**
     * This Properties has no durability setting, so unless a subclass overrides m_41462_ it is 0
     * and m_41465_, isDamageable, isRepairable and m_8120_ are all false, unlike Minecraft, where
     * the durability setting gives the maximum damage.
     */
    public static class Properties {
        int maxStackSize = 64;
        /**
         * m_41386_ makes a fire-resistant item immune to every damage source here, whereas
         * Minecraft spares it only from fire damage.
         */
        boolean fireResistant;
        Rarity rarity = Rarity.COMMON;

        /** stacksTo */
        public Properties m_41487_(int maxStackSize) {
            this.maxStackSize = maxStackSize;
            return this;
        }

        /** fireResistant */
        public Properties m_41486_() {
            this.fireResistant = true;
            return this;
        }

        /** rarity */
        public Properties m_41497_(Rarity rarity) {
            this.rarity = rarity;
            return this;
        }
    }
    /** BY_BLOCK */
    public static final java.util.Map<net.minecraft.world.level.block.Block, Item> f_41373_ = new java.util.HashMap<>();
    /** The tags this item was put in (filled by the host from the data packs). */
    public java.util.Set<net.minecraft.tags.TagKey<Item>> builtInTags() { return tags; }
    private final java.util.Set<net.minecraft.tags.TagKey<Item>> tags = new java.util.HashSet<>();
    /** byBlock */
    public static Item m_41439_(net.minecraft.world.level.block.Block block) { return f_41373_.getOrDefault(block, Items.f_41852_); }
    /** asItem */
    @Override public Item m_5456_() { return this; }
    /** getMaxStackSize */
    public int m_41459_() { return properties.maxStackSize; }
    /** getMaxStackSize(stack), Forge */
    public int getMaxStackSize(ItemStack stack) { return m_41459_(); }
    /** getMaxDamage */
    public int m_41462_() { return 0; }
    /** canBeDepleted */
    public boolean m_41465_() { return m_41462_() > 0; }
    /** isFireResistant */
    public boolean m_41475_() { return properties.fireResistant; }
    /** getUseDuration */
    public int m_8105_(ItemStack stack) { return 0; }
    /** getUseAnimation */
    public UseAnim m_6164_(ItemStack stack) { return UseAnim.NONE; }
    /** getDescriptionId */
    public String m_5524_() {
        net.minecraft.resources.ResourceLocation id = net.minecraftforge.registries.ForgeRegistries.ITEMS.getKey(this);
        return id == null ? "item.unregistered" : "item." + id.m_135827_() + "." + id.m_135815_().replace('/', '.');
    }
    /** getDescriptionId(stack) */
    public String m_5671_(ItemStack stack) { return m_5524_(); }
    /** getDescription */
    public net.minecraft.network.chat.Component m_41466_() { return net.minecraft.network.chat.Component.m_237115_(m_5524_()); }
    /** getName */
    public net.minecraft.network.chat.Component m_7626_(ItemStack stack) { return net.minecraft.network.chat.Component.m_237115_(m_5671_(stack)); }
    /** getRarity */
    public Rarity m_41460_(ItemStack stack) { return properties.rarity; }
    /** isFoil */
    public boolean m_5812_(ItemStack stack) { return stack.m_41793_(); }
    /** getDefaultInstance */
    public ItemStack m_7968_() { return new ItemStack(this); }
    /** appendHoverText */
    public void m_7373_(ItemStack stack, net.minecraft.world.level.Level level, java.util.List<net.minecraft.network.chat.Component> tooltip, TooltipFlag flag) {}
    /** use */
    public net.minecraft.world.InteractionResultHolder<ItemStack> m_7203_(net.minecraft.world.level.Level level, net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand) { return net.minecraft.world.InteractionResultHolder.m_19098_(player.m_21120_(hand)); }
    /** useOn */
    public net.minecraft.world.InteractionResult m_6225_(net.minecraft.world.item.context.UseOnContext ctx) { return net.minecraft.world.InteractionResult.PASS; }
    /** interactLivingEntity */
    public net.minecraft.world.InteractionResult m_6880_(ItemStack stack, net.minecraft.world.entity.player.Player player, net.minecraft.world.entity.LivingEntity target, net.minecraft.world.InteractionHand hand) { return net.minecraft.world.InteractionResult.PASS; }
    /** inventoryTick */
    public void m_6883_(ItemStack stack, net.minecraft.world.level.Level level, net.minecraft.world.entity.Entity entity, int slot, boolean selected) {}
    /** releaseUsing */
    public void m_5551_(ItemStack stack, net.minecraft.world.level.Level level, net.minecraft.world.entity.LivingEntity entity, int timeLeft) {}
    /** finishUsingItem */
    public ItemStack m_5922_(ItemStack stack, net.minecraft.world.level.Level level, net.minecraft.world.entity.LivingEntity entity) { return stack; }
    /** onUseTick */
    public void m_5929_(net.minecraft.world.level.Level level, net.minecraft.world.entity.LivingEntity entity, ItemStack stack, int remaining) {}
    /** hurtEnemy */
    public boolean m_7579_(ItemStack stack, net.minecraft.world.entity.LivingEntity target, net.minecraft.world.entity.LivingEntity attacker) { return false; }
    /** mineBlock */
    public boolean m_6813_(ItemStack stack, net.minecraft.world.level.Level level, net.minecraft.world.level.block.state.BlockState state, net.minecraft.core.BlockPos pos, net.minecraft.world.entity.LivingEntity miner) { return false; }
    /** isBarVisible */
    public boolean m_142522_(ItemStack stack) { return stack.m_41768_(); }
    /** getBarWidth */
    public int m_142158_(ItemStack stack) { return Math.round(13.0f - stack.m_41773_() * 13.0f / Math.max(1, stack.m_41776_())); }
    /** getBarColor */
    public int m_142159_(ItemStack stack) { return 0x00FF00; }
    /** canFitInsideContainerItems */
    public boolean m_142095_() { return true; }
    /** isEnchantable */
    public boolean m_8120_(ItemStack stack) { return m_41459_() == 1 && m_41465_(); }
    /** getEnchantmentValue */
    public int m_6473_() { return 0; }
    /** isValidRepairItem */
    public boolean m_6832_(ItemStack stack, ItemStack repair) { return false; }
    // ---- Forge's IForgeItem ----
    public boolean onDroppedByPlayer(ItemStack stack, net.minecraft.world.entity.player.Player player) { return true; }
    public boolean onEntityItemUpdate(ItemStack stack, net.minecraft.world.entity.item.ItemEntity entity) { return false; }
    public boolean canPerformAction(ItemStack stack, net.minecraftforge.common.ToolAction action) { return false; }
    /**
     * Always empty here, even where a subclass overrides m_7167_; Forge's default returns that
     * method's modifiers for the slot.
     */
    public com.google.common.collect.Multimap<net.minecraft.world.entity.ai.attributes.Attribute, net.minecraft.world.entity.ai.attributes.AttributeModifier> getAttributeModifiers(net.minecraft.world.entity.EquipmentSlot slot, ItemStack stack) { return com.google.common.collect.ImmutableMultimap.of(); }
    public net.minecraftforge.common.capabilities.ICapabilityProvider initCapabilities(ItemStack stack, net.minecraft.nbt.CompoundTag tag) { return null; }
    public net.minecraft.world.InteractionResult onItemUseFirst(ItemStack stack, net.minecraft.world.item.context.UseOnContext ctx) { return net.minecraft.world.InteractionResult.PASS; }
    public boolean shouldCauseReequipAnimation(ItemStack oldStack, ItemStack newStack, boolean slotChanged) { return !oldStack.equals(newStack); }
    public boolean onBlockStartBreak(ItemStack stack, net.minecraft.core.BlockPos pos, net.minecraft.world.entity.player.Player player) { return false; }
    public boolean isDamageable(ItemStack stack) { return m_41465_(); }
    public boolean isRepairable(ItemStack stack) { return m_41465_(); }
    public void initializeClient(java.util.function.Consumer<net.minecraftforge.client.extensions.common.IClientItemExtensions> consumer) {}
    /**
     * These give 0 and an empty map whatever enchantments the stack carries; Forge's defaults read
     * them from the stack's enchantment tags.
     */
    public int getEnchantmentLevel(ItemStack stack, net.minecraft.world.item.enchantment.Enchantment enchantment) { return 0; }
    public java.util.Map<net.minecraft.world.item.enchantment.Enchantment, Integer> getAllEnchantments(ItemStack stack) { return new java.util.HashMap<>(); }
    public boolean isCorrectToolForDrops(ItemStack stack, net.minecraft.world.level.block.state.BlockState state) { return m_8096_(state); }
    public String getArmorTexture(ItemStack stack, net.minecraft.world.entity.Entity entity, net.minecraft.world.entity.EquipmentSlot slot, String type) { return null; }
    /** BASE_ATTACK_DAMAGE_UUID */
    protected static final java.util.UUID f_41374_ = java.util.UUID.fromString("CB3F55D3-645C-4F38-A497-9C13A33DB5CF");
    /** BASE_ATTACK_SPEED_UUID */
    protected static final java.util.UUID f_41375_ = java.util.UUID.fromString("FA233E1C-4180-4865-B01B-BCCE9785ACA3");
    /** canBeHurtBy */
    public boolean m_41386_(net.minecraft.world.damagesource.DamageSource source) { return !m_41475_(); }
    /** getDefaultAttributeModifiers */
    public com.google.common.collect.Multimap<net.minecraft.world.entity.ai.attributes.Attribute, net.minecraft.world.entity.ai.attributes.AttributeModifier> m_7167_(net.minecraft.world.entity.EquipmentSlot slot) { return com.google.common.collect.ImmutableMultimap.of(); }
    /** getDestroySpeed */
    public float m_8102_(ItemStack stack, net.minecraft.world.level.block.state.BlockState state) { return 1.0F; }
    /** isCorrectToolForDrops(state) */
    public boolean m_8096_(net.minecraft.world.level.block.state.BlockState state) { return false; }
    @Override public String toString() {
        net.minecraft.resources.ResourceLocation id = net.minecraftforge.registries.ForgeRegistries.ITEMS.getKey(this);
        return id == null ? getClass().getSimpleName() : id.m_135815_();
    }
}
