// Stand-in for ProjectE's ItemInfo: real behaviour, written from this mod's calls.
package moze_intel.projecte.api;

import java.util.Objects;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

/** An item with optional NBT, the unit ProjectE keys EMC values and knowledge by. */
public final class ItemInfo {
    private final Item item;
    @Nullable
    private final CompoundTag nbt;

    private ItemInfo(Item item, @Nullable CompoundTag nbt) {
        this.item = item;
        this.nbt = nbt == null || nbt.m_128456_() ? null : nbt.m_6426_();
    }

    public static ItemInfo fromItem(Item item) {
        return new ItemInfo(item, null);
    }

    public static ItemInfo fromItem(Item item, @Nullable CompoundTag nbt) {
        return new ItemInfo(item, nbt);
    }

    public static ItemInfo fromStack(ItemStack stack) {
        return new ItemInfo(stack.m_41720_(), stack.m_41783_());
    }

    public Item getItem() {
        return item;
    }

    public boolean hasNBT() {
        return nbt != null;
    }

    @Nullable
    public CompoundTag getNBT() {
        return nbt == null ? null : nbt.m_6426_();
    }

    public ItemStack createStack() {
        ItemStack stack = new ItemStack(item);
        if (nbt != null) {
            stack.m_41751_(nbt.m_6426_());
        }
        return stack;
    }

    public CompoundTag write(CompoundTag tag) {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(item);
        tag.m_128359_("item", String.valueOf(id));
        if (nbt != null) {
            tag.m_128365_("nbt", nbt.m_6426_());
        }
        return tag;
    }

    /** Null when the tag names no known item. */
    @Nullable
    public static ItemInfo read(CompoundTag tag) {
        ResourceLocation id = ResourceLocation.m_135820_(tag.m_128461_("item"));
        Item item = id == null || !ForgeRegistries.ITEMS.containsKey(id) ? null : ForgeRegistries.ITEMS.getValue(id);
        if (item == null) {
            return null;
        }
        return new ItemInfo(item, tag.m_128441_("nbt") ? tag.m_128469_("nbt") : null);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemInfo other && item == other.item && Objects.equals(nbt, other.nbt);
    }

    @Override
    public int hashCode() {
        return 31 * System.identityHashCode(item) + Objects.hashCode(nbt);
    }

    @Override
    public String toString() {
        return ForgeRegistries.ITEMS.getKey(item) + (nbt == null ? "" : nbt.toString());
    }
}
