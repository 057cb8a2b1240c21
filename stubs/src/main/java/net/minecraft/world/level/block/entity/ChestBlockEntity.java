// Stand-in for Minecraft's ChestBlockEntity: plain, written from this mod's calls.
package net.minecraft.world.level.block.entity;

public class ChestBlockEntity extends BlockEntity implements net.minecraft.world.Container {
    public ChestBlockEntity(BlockEntityType<?> type, net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state) { super(type, pos, state); }
    private net.minecraft.core.NonNullList<net.minecraft.world.item.ItemStack> items = net.minecraft.core.NonNullList.m_122780_(27, net.minecraft.world.item.ItemStack.f_41583_);
    @Override public int m_6643_() { return 27; }
    @Override public boolean m_7983_() { for (net.minecraft.world.item.ItemStack s : items) if (!s.m_41619_()) return false; return true; }
    @Override public net.minecraft.world.item.ItemStack m_8020_(int slot) { return items.get(slot); }
    /**
     * m_6596_ is the empty setChanged of this stub's BlockEntity, so nothing is marked for saving;
     * vanilla's marks the chunk dirty and updates comparators.
     */
    @Override public net.minecraft.world.item.ItemStack m_7407_(int slot, int amount) { net.minecraft.world.item.ItemStack s = net.minecraft.world.ContainerHelper.m_18969_(items, slot, amount); if (!s.m_41619_()) m_6596_(); return s; }
    @Override public net.minecraft.world.item.ItemStack m_8016_(int slot) { return net.minecraft.world.ContainerHelper.m_18966_(items, slot); }
    @Override public void m_6836_(int slot, net.minecraft.world.item.ItemStack stack) { items.set(slot, stack); m_6596_(); }
    @Override public void m_6211_() { items.clear(); }
    @Override public void m_142466_(net.minecraft.nbt.CompoundTag tag) { super.m_142466_(tag); items = net.minecraft.core.NonNullList.m_122780_(27, net.minecraft.world.item.ItemStack.f_41583_); net.minecraft.world.ContainerHelper.m_18980_(tag, items); }
    @Override protected void m_183515_(net.minecraft.nbt.CompoundTag tag) { super.m_183515_(tag); net.minecraft.world.ContainerHelper.m_18973_(tag, items); }
}
