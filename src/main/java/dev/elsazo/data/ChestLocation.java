/*
 * Pairs a fixed ChestKey with a dimension and block position that may change, so a chest keeps its
 * identity when it moves. save writes the key's fields flat into the same tag beside "dim" and
 * "pos", and load reads all of them back from that one tag.
 */
package dev.elsazo.data;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

/** Текущее место сундука: измерение и позиция могут меняться. */
public final class ChestLocation {
    public final ChestKey key;
    public ResourceKey<Level> dimension;
    public BlockPos pos;

    public ChestLocation(ChestKey key, ResourceKey<Level> dimension, BlockPos pos) {
        this.key = key;
        this.dimension = dimension;
        this.pos = pos;
    }

    public CompoundTag save(CompoundTag tag) {
        // The key's "owner", "tier" and "index" share this tag with "dim" and "pos", so none of
        // these names may collide.
        this.key.save(tag);
        tag.m_128359_("dim", this.dimension.m_135782_().toString());
        tag.m_128365_("pos", NbtUtils.m_129224_(this.pos));
        return tag;
    }

    public static ChestLocation load(CompoundTag tag) {
        ResourceKey<Level> dim = ResourceKey.m_135785_(Registries.f_256858_,
            ResourceLocation.parse(tag.m_128461_("dim")));
        return new ChestLocation(ChestKey.load(tag), dim, NbtUtils.m_129239_(tag.m_128469_("pos")));
    }
}
