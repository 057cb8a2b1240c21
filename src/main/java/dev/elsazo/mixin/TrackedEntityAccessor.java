package dev.elsazo.mixin;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Reads the entity of one of ChunkMap's tracked entries, and re-sends it to one player.
 * The entries come untyped from {@link ChunkMapAccessor#elsazo$entityMap()}.
 */
@Mixin(targets = "net.minecraft.server.level.ChunkMap$TrackedEntity")
public interface TrackedEntityAccessor {

    @Accessor("entity")
    Entity elsazo$entity();

    @Invoker("updatePlayer")
    void elsazo$updatePlayer(ServerPlayer player);
}
