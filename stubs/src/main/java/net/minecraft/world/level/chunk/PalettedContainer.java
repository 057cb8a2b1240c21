// Stand-in for Minecraft's PalettedContainer: real behaviour, written from this mod's calls.
package net.minecraft.world.level.chunk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import net.minecraft.core.IdMap;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/** 16x16x16 values of one section (block states, biomes). Kept as a plain array here. */
public class PalettedContainer<T> {
    /** How a container is sized: block states are 4096 per section. */
    public static class Strategy {
        /** SECTION_STATES */
        public static final Strategy f_188137_ = new Strategy(16);
        /** SECTION_BIOMES */
        public static final Strategy f_188138_ = new Strategy(4);

        /**
         * Holds the entry count, side cubed (4096 or 64), where Minecraft's Strategy keeps bits
         * per axis, 4 for states.
         */
        final int sizeBits;

        Strategy(int side) {
            this.sizeBits = side * side * side;
        }
    }

    private final IdMap<T> registry;
    private final Strategy strategy;
    private final Object[] values;

    public PalettedContainer(IdMap<T> registry, T defaultValue, Strategy strategy) {
        this.registry = registry;
        this.strategy = strategy;
        this.values = new Object[strategy.sizeBits];
        Arrays.fill(values, defaultValue);
    }

    private int index(int x, int y, int z) {
        int side = strategy == Strategy.f_188137_ ? 16 : 4;
        return (y * side + z) * side + x;
    }

    /** get */
    @SuppressWarnings("unchecked")
    public T m_63087_(int x, int y, int z) {
        return (T) values[index(x, y, z)];
    }

    /** getAndSetUnchecked: sets the value, returns the one it replaced */
    @SuppressWarnings("unchecked")
    public T m_63127_(int x, int y, int z, T value) {
        int i = index(x, y, z);
        T old = (T) values[i];
        values[i] = value;
        return old;
    }

    /** copy */
    public PalettedContainer<T> m_63084_() {
        PalettedContainer<T> copy = new PalettedContainer<>(registry, null, strategy);
        System.arraycopy(values, 0, copy.values, 0, values.length);
        return copy;
    }

    /** codecRW: NBT as {palette: [values], data: [index per position]} */
    @SuppressWarnings("unchecked")
    public static <T> Codec<PalettedContainer<T>> m_238371_(IdMap<T> registry, Codec<T> elementCodec,
                                                            Strategy strategy, T defaultValue) {
        return new Codec<>() {
            @Override
            public <O> DataResult<O> encodeStart(DynamicOps<O> ops, PalettedContainer<T> input) {
                // Works only with NBT ops: elements are cast to Tag and a CompoundTag is returned
                // with one int index per position, where Minecraft writes through any ops and
                // packs indices into a long array.
                List<Object> palette = new ArrayList<>();
                int[] data = new int[input.values.length];
                ListTag paletteTag = new ListTag();
                for (int i = 0; i < data.length; i++) {
                    int at = palette.indexOf(input.values[i]);
                    if (at < 0) {
                        at = palette.size();
                        palette.add(input.values[i]);
                        DataResult<O> entry = elementCodec.encodeStart(ops, (T) input.values[i]);
                        if (entry.result().isEmpty()) {
                            return DataResult.error("Cannot encode " + input.values[i]);
                        }
                        paletteTag.add((Tag) entry.result().get());
                    }
                    data[i] = at;
                }
                CompoundTag tag = new CompoundTag();
                tag.m_128365_("palette", paletteTag);
                tag.m_128365_("data", new IntArrayTag(data));
                return DataResult.success((O) tag);
            }

            @Override
            public <O> DataResult<PalettedContainer<T>> parse(DynamicOps<O> ops, O input) {
                if (!(input instanceof CompoundTag tag)) {
                    return DataResult.error("Not a compound: " + input);
                }
                if (!(tag.m_128423_("palette") instanceof ListTag paletteTag)) {
                    return DataResult.error("No palette: " + input);
                }
                List<T> palette = new ArrayList<>();
                for (Tag entry : paletteTag) {
                    DataResult<T> value = elementCodec.parse(ops, (O) entry);
                    if (value.result().isEmpty()) {
                        return DataResult.error("Cannot parse " + entry);
                    }
                    palette.add(value.result().get());
                }
                // A short data array leaves later entries at defaultValue and out-of-palette
                // indices are skipped, where Minecraft's codec rejects data of the wrong length.
                int[] data = tag.m_128465_("data");
                PalettedContainer<T> out = new PalettedContainer<>(registry, defaultValue, strategy);
                for (int i = 0; i < Math.min(data.length, out.values.length); i++) {
                    if (data[i] >= 0 && data[i] < palette.size()) {
                        out.values[i] = palette.get(data[i]);
                    }
                }
                return DataResult.success(out);
            }
        };
    }
}
