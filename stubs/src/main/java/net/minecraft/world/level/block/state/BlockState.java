// Stand-in for Minecraft's BlockState: real behaviour, written from this mod's calls.
package net.minecraft.world.level.block.state;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Block states answer from their block and property map, with some fixed answers. The collision
 * shape is a full block for anything but air and ignores the block's own getCollisionShape. The
 * light block is 15 and the face is sturdy for any non-air state. canSurvive always holds, and
 * canBeReplaced means air. Minecraft works these out from the block's shape, occlusion, survival
 * rule and replaceable flag.
 */
public class BlockState {
    /** CODEC: a state as its block's registry name (the block's default state comes back) */
    public static final com.mojang.serialization.Codec<BlockState> f_61039_ = new com.mojang.serialization.Codec<>() {
        // Encoding builds a StringTag and casts it to T whatever ops is given, and parsing accepts
        // only a StringTag, so only NBT ops fit. Minecraft's codec writes and reads a map of Name
        // and Properties through the given ops.
        @Override
        @SuppressWarnings("unchecked")
        public <T> com.mojang.serialization.DataResult<T> encodeStart(com.mojang.serialization.DynamicOps<T> ops, BlockState input) {
            net.minecraft.resources.ResourceLocation id = net.minecraftforge.registries.ForgeRegistries.BLOCKS.getKey(input.m_60734_());
            return id == null ? com.mojang.serialization.DataResult.error("Unregistered block " + input.m_60734_())
                    : com.mojang.serialization.DataResult.success((T) net.minecraft.nbt.StringTag.m_129297_(id.toString()));
        }

        @Override
        public <T> com.mojang.serialization.DataResult<BlockState> parse(com.mojang.serialization.DynamicOps<T> ops, T input) {
            Block block = input instanceof net.minecraft.nbt.StringTag s && net.minecraftforge.registries.ForgeRegistries.BLOCKS.containsKey(new net.minecraft.resources.ResourceLocation(s.m_7916_()))
                    ? net.minecraftforge.registries.ForgeRegistries.BLOCKS.getValue(new net.minecraft.resources.ResourceLocation(s.m_7916_())) : null;
            return block == null ? com.mojang.serialization.DataResult.error("Unknown block " + input)
                    : com.mojang.serialization.DataResult.success(block.m_49966_());
        }
    };

    private final Block owner;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block owner, Map<Property<?>, Comparable<?>> values) {
        this.owner = owner;
        this.values = values;
    }

    /** getBlock */
    public Block m_60734_() { return owner; }
    public Block getBlock() { return owner; }
    /** is(block) */
    public boolean m_60713_(Block block) { return owner == block; }
    /** is(tag) */
    public boolean m_204336_(net.minecraft.tags.TagKey<Block> tag) { return owner.builtInTags().contains(tag); }
    /** isAir */
    public boolean m_60795_() { return owner.isAirBlock(); }
    /** getValues */
    public Map<Property<?>, Comparable<?>> m_61148_() { return values; }
    /** hasProperty */
    public boolean m_61138_(Property<?> p) { return values.containsKey(p); }
    /** getValue */
    public <T extends Comparable<T>> T m_61143_(Property<T> p) {
        Comparable<?> v = values.get(p);
        if (v == null) throw new IllegalArgumentException("Cannot get property " + p + " as it does not exist in " + owner);
        return p.m_61709_().cast(v);
    }
    /** getOptionalValue */
    public <T extends Comparable<T>> java.util.Optional<T> m_61145_(Property<T> p) { return values.containsKey(p) ? java.util.Optional.of(m_61143_(p)) : java.util.Optional.empty(); }
    /** setValue */
    public <T extends Comparable<T>, V extends T> BlockState m_61124_(Property<T> p, V v) {
        if (!values.containsKey(p)) throw new IllegalArgumentException("Cannot set property " + p + " as it does not exist in " + owner);
        if (values.get(p).equals(v)) return this;
        Map<Property<?>, Comparable<?>> next = new java.util.LinkedHashMap<>(values);
        next.put(p, v);
        BlockState s = owner.m_49965_().state(next);
        if (s == null) throw new IllegalArgumentException("Cannot set property " + p + " to " + v + " on " + owner + ", it is not an allowed value");
        return s;
    }
    /** cycle */
    public <T extends Comparable<T>> BlockState m_61122_(Property<T> p) {
        java.util.List<T> all = new java.util.ArrayList<>(p.m_6908_());
        int i = all.indexOf(m_61143_(p));
        return m_61124_(p, all.get((i + 1) % all.size()));
    }
    /** getFluidState */
    public net.minecraft.world.level.material.FluidState m_60819_() { return owner.m_5888_(this); }
    /** getPistonPushReaction */
    public net.minecraft.world.level.material.PushReaction m_60811_() { return owner.f_60439_.pushReaction; }
    /** getDestroySpeed */
    public float m_60800_(BlockGetter level, BlockPos pos) { return owner.destroyTime(); }
    /** canBeReplaced */
    public boolean m_247087_() { return m_60795_(); }
    /** isSolid: not air, nor a fluid */
    public boolean m_280555_() { return !m_60795_() && m_60819_().m_76178_(); }
    /** getLightEmission */
    public int m_60791_() { return owner.lightEmission(this); }
    /** hasBlockEntity */
    public boolean m_155947_() { return owner instanceof net.minecraft.world.level.block.EntityBlock; }
    /** getLightBlock: how much light the block takes away (15 for a full solid block) */
    public int m_60739_(BlockGetter level, BlockPos pos) { return m_60795_() ? 0 : 15; }
    /** getCollisionShape: a full block for anything but air */
    public net.minecraft.world.phys.shapes.VoxelShape m_60812_(BlockGetter level, BlockPos pos) { return m_60795_() ? net.minecraft.world.phys.shapes.Shapes.m_83040_() : net.minecraft.world.phys.shapes.Shapes.m_83144_(); }
    @Override public String toString() { return owner + (values.isEmpty() ? "" : values.toString()); }
    public boolean isAir() { return m_60795_(); }
    /** isFaceSturdy */
    public boolean m_60783_(BlockGetter level, BlockPos pos, net.minecraft.core.Direction face) { return !m_60795_(); }
    /** canSurvive */
    public boolean m_60710_(net.minecraft.world.level.LevelAccessor level, BlockPos pos) { return true; }
    /** canBeReplaced(ctx) */
    public boolean m_60629_(net.minecraft.world.item.context.BlockPlaceContext ctx) { return m_247087_(); }
    /** getTags */
    public java.util.stream.Stream<net.minecraft.tags.TagKey<Block>> m_204343_() { return owner.builtInTags().stream(); }
    /** rotate */
    public BlockState m_60717_(net.minecraft.world.level.block.Rotation rotation) { return owner.m_6843_(this, rotation); }
    /** mirror */
    public BlockState m_60715_(net.minecraft.world.level.block.Mirror mirror) { return owner.m_6943_(this, mirror); }
}
