// Stand-in for Minecraft's ItemStack: real behaviour, written from this mod's calls.
package net.minecraft.world.item;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ItemLike;

public final class ItemStack implements net.minecraftforge.common.capabilities.ICapabilityProvider {
    /** EMPTY */
    public static final ItemStack f_41583_ = new ItemStack((Item) null);
    public static final ItemStack EMPTY = f_41583_;

    private final Item item;
    private int count;
    private CompoundTag tag;
    /** What the item's initCapabilities offers for this stack, made on first use. */
    private net.minecraftforge.common.capabilities.ICapabilityProvider capabilities;
    private boolean capabilitiesMade;

    public ItemStack(ItemLike item) { this(item, 1); }

    public ItemStack(ItemLike item, int count) { this(item, count, null); }

    /** Forge's constructor with capability NBT (not kept here). */
    public ItemStack(ItemLike item, int count, CompoundTag capNbt) {
        this.item = item == null ? null : item.m_5456_();
        this.count = count;
    }

    public ItemStack(net.minecraft.core.Holder<Item> item) { this(item.m_203334_(), 1); }

    private ItemStack(CompoundTag saved) {
        ResourceLocation id = ResourceLocation.m_135820_(saved.m_128461_("id"));
        Item found = id == null ? null : net.minecraftforge.registries.ForgeRegistries.ITEMS.getValue(id);
        this.item = found;
        this.count = saved.m_128445_("Count");
        if (saved.m_128425_("tag", Tag.TAG_COMPOUND)) this.tag = saved.m_128469_("tag").m_6426_();
    }

    /** of(saved tag) */
    public static ItemStack m_41712_(CompoundTag saved) {
        try { return new ItemStack(saved); } catch (RuntimeException e) { return f_41583_; }
    }

    /** isEmpty */
    public boolean m_41619_() { return this == f_41583_ || item == null || item == Items.f_41852_ || count <= 0; }
    public boolean isEmpty() { return m_41619_(); }
    /** getItem */
    public Item m_41720_() { return m_41619_() ? Items.f_41852_ : item; }
    public Item getItem() { return m_41720_(); }
    /** is(item) */
    public boolean m_150930_(Item i) { return m_41720_() == i; }
    /** is(tag) */
    public boolean m_204117_(net.minecraft.tags.TagKey<Item> tag) { return m_41720_().builtInTags().contains(tag); }
    /** getCount */
    public int m_41613_() { return m_41619_() ? 0 : count; }
    /** setCount */
    public void m_41764_(int n) { count = n; }
    /** grow */
    public void m_41769_(int n) { m_41764_(count + n); }
    /** shrink */
    public void m_41774_(int n) { m_41769_(-n); }
    /** getMaxStackSize */
    public int m_41741_() { return m_41720_().getMaxStackSize(this); }
    /** isStackable */
    public boolean m_41753_() { return m_41741_() > 1 && (!m_41763_() || !m_41768_()); }
    /** isDamageableItem */
    public boolean m_41763_() { return !m_41619_() && m_41720_().m_41462_() > 0 && (tag == null || !tag.m_128471_("Unbreakable")); }
    /** isDamaged */
    public boolean m_41768_() { return m_41763_() && m_41773_() > 0; }
    /** getDamageValue */
    public int m_41773_() { return tag == null ? 0 : tag.m_128451_("Damage"); }
    /** setDamageValue */
    public void m_41721_(int d) { m_41784_().m_128405_("Damage", Math.max(0, d)); }
    /** getMaxDamage */
    public int m_41776_() { return m_41720_().m_41462_(); }
    /** getUseDuration */
    public int m_41779_() { return m_41720_().m_8105_(this); }

    /** hasTag */
    public boolean m_41782_() { return !m_41619_() && tag != null && !tag.m_128456_(); }
    /** getTag */
    public CompoundTag m_41783_() { return tag; }
    public CompoundTag getTag() { return tag; }
    /** getOrCreateTag */
    public CompoundTag m_41784_() { if (tag == null) tag = new CompoundTag(); return tag; }
    /** setTag */
    public void m_41751_(CompoundTag t) { this.tag = t; }
    /** getTagElement */
    public CompoundTag m_41737_(String key) { return tag != null && tag.m_128425_(key, Tag.TAG_COMPOUND) ? tag.m_128469_(key) : null; }
    /** getOrCreateTagElement */
    public CompoundTag m_41698_(String key) {
        if (tag != null && tag.m_128425_(key, Tag.TAG_COMPOUND)) return tag.m_128469_(key);
        CompoundTag t = new CompoundTag();
        m_41700_(key, t);
        return t;
    }
    /** addTagElement */
    public void m_41700_(String key, Tag t) { m_41784_().m_128365_(key, t); }
    /** removeTagKey */
    public void m_41749_(String key) {
        if (tag != null && tag.m_128441_(key)) { tag.m_128473_(key); if (tag.m_128456_()) tag = null; }
    }

    /** copy */
    public ItemStack m_41777_() {
        if (m_41619_()) return f_41583_;
        // Only the item and the count carry over here. Forge's copy also passes the capability
        // data and the pop time, while this copy builds its capabilities afresh from its item.
        ItemStack c = new ItemStack(item, count);
        if (tag != null) c.tag = tag.m_6426_();
        return c;
    }
    public ItemStack copy() { return m_41777_(); }
    /** copyWithCount */
    public ItemStack m_255036_(int n) {
        if (m_41619_()) return f_41583_;
        ItemStack c = m_41777_();
        c.m_41764_(n);
        return c;
    }
    /** split */
    public ItemStack m_41620_(int n) {
        int k = Math.min(n, m_41613_());
        ItemStack c = m_255036_(k);
        m_41774_(k);
        return c;
    }
    /** copyAndClear */
    public ItemStack m_278832_() {
        if (m_41619_()) return f_41583_;
        ItemStack c = m_41777_();
        m_41764_(0);
        return c;
    }

    /** save */
    public CompoundTag m_41739_(CompoundTag out) {
        ResourceLocation id = net.minecraftforge.registries.ForgeRegistries.ITEMS.getKey(m_41720_());
        out.m_128359_("id", id == null ? "minecraft:air" : id.toString());
        out.m_128344_("Count", (byte) m_41613_());
        // Forge also writes the capability data under ForgeCaps. This stub never writes it, and
        // never reads it back when loading.
        if (tag != null) out.m_128365_("tag", tag.m_6426_());
        return out;
    }
    /** serializeNBT (Forge) */
    public CompoundTag serializeNBT() { return m_41739_(new CompoundTag()); }

    /** getHoverName */
    public Component m_41786_() {
        CompoundTag display = m_41737_("display");
        if (display != null && display.m_128425_("Name", Tag.TAG_STRING)) {
            // In this stub, a Name that fails to parse throws out of here, and a Name that parses
            // to null stays in the tag. The game catches the error and removes the Name in both
            // cases before it falls back to the item's name.
            Component c = Component.Serializer.m_130701_(display.m_128461_("Name"));
            if (c != null) return c;
        }
        return m_41720_().m_7626_(this);
    }
    /** setHoverName */
    public ItemStack m_41714_(Component name) {
        CompoundTag display = m_41698_("display");
        if (name != null) display.m_128359_("Name", Component.Serializer.m_130703_(name));
        else display.m_128473_("Name");
        return this;
    }
    /** resetHoverName */
    public void m_41787_() {
        CompoundTag display = m_41737_("display");
        if (display != null) { display.m_128473_("Name"); if (display.m_128456_()) m_41749_("display"); }
    }
    /** hasCustomHoverName */
    public boolean m_41788_() { CompoundTag d = m_41737_("display"); return d != null && d.m_128425_("Name", Tag.TAG_STRING); }
    /** getDescriptionId */
    public String m_41778_() { return m_41720_().m_5671_(this); }
    /** getRarity */
    public Rarity m_41791_() { return m_41720_().m_41460_(this); }
    /** isEnchanted */
    public boolean m_41793_() { return tag != null && tag.m_128425_("Enchantments", Tag.TAG_LIST) && !tag.m_128437_("Enchantments", Tag.TAG_COMPOUND).isEmpty(); }
    /** hasFoil */
    public boolean m_41790_() { return m_41720_().m_5812_(this); }

    /** matches: same item, count and tag */
    public static boolean m_41728_(ItemStack a, ItemStack b) {
        if (a == b) return true;
        return a.m_41613_() == b.m_41613_() && m_150942_(a, b);
    }
    /** isSameItem */
    public static boolean m_41656_(ItemStack a, ItemStack b) { return a.m_150930_(b.m_41720_()); }
    /** isSameItemSameTags */
    public static boolean m_150942_(ItemStack a, ItemStack b) {
        if (!a.m_150930_(b.m_41720_())) return false;
        if (a.m_41619_() && b.m_41619_()) return true;
        // This stub compares only the tags. Forge also requires the two stacks' capabilities to be
        // compatible.
        return java.util.Objects.equals(a.tag, b.tag);
    }

    @Override public String toString() { return m_41613_() + " " + m_41720_(); }

    /** Forge: the stack's capabilities come from its item's initCapabilities. */
    @Override
    public <T> net.minecraftforge.common.util.LazyOptional<T> getCapability(net.minecraftforge.common.capabilities.Capability<T> cap, net.minecraft.core.Direction side) {
        if (!capabilitiesMade) {
            capabilitiesMade = true;
            // Here the capabilities are made lazily, only from initCapabilities with the stack's
            // tag. Forge makes them in the constructor from the capability NBT and adds those
            // attached through AttachCapabilitiesEvent.
            capabilities = item == null || count <= 0 ? null : item.initCapabilities(this, tag);
        }
        return capabilities == null ? net.minecraftforge.common.util.LazyOptional.empty() : capabilities.getCapability(cap, side);
    }
    public static ItemStack of(CompoundTag saved) { return m_41712_(saved); }
    public int getCount() { return m_41613_(); }
    public void setCount(int n) { m_41764_(n); }
    public void shrink(int n) { m_41774_(n); }
    public void grow(int n) { m_41769_(n); }
    public CompoundTag getOrCreateTag() { return m_41784_(); }
    public boolean hasTag() { return m_41782_(); }
    public CompoundTag save(CompoundTag out) { return m_41739_(out); }
    public Component getHoverName() { return m_41786_(); }
    /** setRepairCost */
    public void m_41742_(int cost) { m_41784_().m_128405_("RepairCost", cost); }
    /** getBaseRepairCost */
    public int m_41610_() { return tag != null && tag.m_128425_("RepairCost", Tag.TAG_INT) ? tag.m_128451_("RepairCost") : 0; }
    /** getTooltipLines */
    public java.util.List<Component> m_41651_(net.minecraft.world.entity.player.Player player, TooltipFlag flag) {
        java.util.List<Component> lines = new java.util.ArrayList<>();
        // This stub gives only the name and the item's own lines. The game also colours the name
        // by rarity and adds enchantments and attribute modifiers, and Forge fires its tooltip
        // event.
        lines.add(m_41786_());
        m_41720_().m_7373_(this, player == null ? null : player.m_9236_(), lines, flag);
        return lines;
    }
}
