// Stand-in for Minecraft's NbtUtils: real behaviour, written from this mod's calls.
package net.minecraft.nbt;

import java.util.UUID;

public class NbtUtils {
    /** createUUID */
    public static IntArrayTag m_129226_(UUID id) {
        long m = id.getMostSignificantBits(), l = id.getLeastSignificantBits();
        return new IntArrayTag(new int[] {(int) (m >> 32), (int) m, (int) (l >> 32), (int) l});
    }

    /** loadUUID */
    public static UUID m_129233_(Tag tag) {
        if (!(tag instanceof IntArrayTag a) || a.m_128648_().length != 4) throw new IllegalArgumentException("Expected UUID-Tag to be of type IntArrayTag with length 4, but found " + tag);
        int[] v = a.m_128648_();
        return new UUID((long) v[0] << 32 | v[1] & 0xFFFFFFFFL, (long) v[2] << 32 | v[3] & 0xFFFFFFFFL);
    }

    /** writeBlockPos */
    public static CompoundTag m_129224_(net.minecraft.core.BlockPos pos) {
        CompoundTag t = new CompoundTag();
        t.m_128405_("X", pos.m_123341_());
        t.m_128405_("Y", pos.m_123342_());
        t.m_128405_("Z", pos.m_123343_());
        return t;
    }

    /** readBlockPos */
    public static net.minecraft.core.BlockPos m_129239_(CompoundTag t) {
        return new net.minecraft.core.BlockPos(t.m_128451_("X"), t.m_128451_("Y"), t.m_128451_("Z"));
    }
    /** writeBlockState: the block's registry name and its property values */
    public static CompoundTag m_129202_(net.minecraft.world.level.block.state.BlockState state) {
        CompoundTag t = new CompoundTag();
        net.minecraft.resources.ResourceLocation id = net.minecraftforge.registries.ForgeRegistries.BLOCKS.getKey(state.m_60734_());
        t.m_128359_("Name", id == null ? "minecraft:air" : id.toString());
        if (!state.m_61148_().isEmpty()) {
            CompoundTag props = new CompoundTag();
            state.m_61148_().forEach((p, v) -> props.m_128359_(p.m_61708_(), name(p, v)));
            t.m_128365_("Properties", props);
        }
        return t;
    }
    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String name(net.minecraft.world.level.block.state.properties.Property<T> p, Comparable<?> v) { return p.m_6940_((T) v); }
    /** readBlockState (by the block registry) */
    public static net.minecraft.world.level.block.state.BlockState readBlockState(CompoundTag t) {
        if (!t.m_128425_("Name", Tag.TAG_STRING)) return net.minecraft.world.level.block.Blocks.f_50016_.m_49966_();
        net.minecraft.world.level.block.Block b = net.minecraftforge.registries.ForgeRegistries.BLOCKS.getValue(net.minecraft.resources.ResourceLocation.m_135820_(t.m_128461_("Name")));
        if (b == null) return net.minecraft.world.level.block.Blocks.f_50016_.m_49966_();
        net.minecraft.world.level.block.state.BlockState s = b.m_49966_();
        CompoundTag props = t.m_128469_("Properties");
        for (String key : props.m_128431_()) {
            net.minecraft.world.level.block.state.properties.Property<?> p = b.m_49965_().m_61081_(key);
            if (p != null) s = set(s, p, props.m_128461_(key));
        }
        return s;
    }
    private static <T extends Comparable<T>> net.minecraft.world.level.block.state.BlockState set(net.minecraft.world.level.block.state.BlockState s, net.minecraft.world.level.block.state.properties.Property<T> p, String v) {
        // A value the property cannot parse leaves the state unchanged with no message; Minecraft
        // also logs a warning.
        return p.m_6215_(v).map(x -> s.m_61124_(p, x)).orElse(s);
    }
    /** readBlockState(blockLookup, tag): the stand-in's block lookup is the block registry */
    public static net.minecraft.world.level.block.state.BlockState m_247651_(Object blockLookup, CompoundTag t) { return readBlockState(t); }
}
