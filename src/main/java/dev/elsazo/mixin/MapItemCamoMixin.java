package dev.elsazo.mixin;

import dev.elsazo.core.ClaimCache;
import dev.elsazo.core.camo.ChunkDisguiser;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.MapItem;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * MapItem#update samples live terrain through Level#getChunk. While claims exist
 * and a server player is the viewer, each chunk it reads is replaced by a
 * camouflaged snapshot (see ChunkDisguiser.disguisedChunkFor), cached per chunk for
 * the duration of one update call in a per-thread scratch map.
 */
@Mixin(MapItem.class)
public abstract class MapItemCamoMixin {

    /**
     * Per-thread, so map updates running on different threads never see each other's viewer. Null
     * means no disguising.
     */
    private static final ThreadLocal<ServerPlayer> ELSAZO_VIEWER = new ThreadLocal<>();
    private static final ThreadLocal<Long2ObjectOpenHashMap<LevelChunk>> ELSAZO_SEEN =
            ThreadLocal.withInitial(Long2ObjectOpenHashMap::new);

    @Inject(method = "update", at = @At("HEAD"))
    private void elsazo$camoMapStart(Level level, Entity entity, MapItemSavedData data, CallbackInfo ci) {
        // The viewer is decided once per update. Clearing here also drops snapshots left by an
        // earlier update that threw before reaching RETURN.
        ELSAZO_VIEWER.set(entity instanceof ServerPlayer sp && ClaimCache.hasClaims() ? sp : null);
        ELSAZO_SEEN.get().clear();
    }

    @Inject(method = "update", at = @At("RETURN"))
    private void elsazo$camoMapEnd(Level level, Entity entity, MapItemSavedData data, CallbackInfo ci) {
        // The viewer is removed rather than set to null, so the thread-local keeps no player
        // reference between updates.
        ELSAZO_VIEWER.remove();
        ELSAZO_SEEN.get().clear();
    }

    @Redirect(method = "update",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/level/Level;getChunk(II)Lnet/minecraft/world/level/chunk/LevelChunk;"))
    private LevelChunk elsazo$camoMapChunk(Level level, int chunkX, int chunkZ) {
        // The real chunk is always fetched first. It goes to the disguiser only on a cache miss.
        LevelChunk real = level.m_6325_(chunkX, chunkZ);
        ServerPlayer viewer = ELSAZO_VIEWER.get();
        if (viewer == null || !(level instanceof ServerLevel serverLevel)) {
            return real; // no server-side viewer while claims exist -> vanilla chunk
        }
        // Keyed by the packed chunk position, so repeated reads of one chunk within an update
        // reuse a single snapshot instead of disguising it again.
        return ELSAZO_SEEN.get().computeIfAbsent(ChunkPos.m_45589_(chunkX, chunkZ),
                key -> ChunkDisguiser.disguisedChunkFor(viewer, serverLevel, real));
    }
}
