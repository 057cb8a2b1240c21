package dev.elsazo.mixin;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import net.minecraft.server.level.ChunkMap;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Read this ChunkMap's entity map without naming its tracked-entity value type.
 */
@Mixin(ChunkMap.class)
public interface ChunkMapAccessor {

    /**
     * The wildcard value type lets callers read entries without referencing the tracked-entity
     * class.
     */
    @Accessor("entityMap")
    Int2ObjectMap<?> elsazo$entityMap();
}
