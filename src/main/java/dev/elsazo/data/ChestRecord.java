/*
 * Ties a chest key to a dimension and block position, and saves all three in one flat compound
 * tag.
 */
package dev.elsazo.data;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

/** Where a keyed chest sits in the world. */
public final class ChestRecord {

  public final ChestKey key;
  public ResourceKey<Level> dimension;
  public BlockPos pos;

  public ChestRecord(ChestKey key, ResourceKey<Level> dimension, BlockPos pos) {
    this.key = key;
    this.dimension = dimension;
    this.pos = pos;
  }

  public CompoundTag write(CompoundTag tag) {
    // The key writes into this same tag, so its entries share the top level with dim and pos, and
    // a name clash would overwrite one of them.
    key.save(tag);
    tag.m_128359_("dim", dimension.m_135782_().toString());
    tag.m_128365_("pos", NbtUtils.m_129224_(pos));
    return tag;
  }

  public static ChestRecord read(CompoundTag tag) {
    // The dimension is stored as its location string and rebuilt here as a ResourceKey.
    // ChestKey.load reads from the same flat tag that write filled.
    var dim = ResourceKey.m_135785_(Registries.f_256858_,
        ResourceLocation.parse(tag.m_128461_("dim")));
    return new ChestRecord(ChestKey.load(tag), dim, NbtUtils.m_129239_(tag.m_128469_("pos")));
  }
}
