// Stand-in for Minecraft's ChunkStatus: plain, written from this mod's calls.
package net.minecraft.world.level.chunk;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.Function;

import com.mojang.datafixers.util.Either;

import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ThreadedLevelLightEngine;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/** A step of chunk generation. World generation does nothing here: a step hands its chunk on as it is. */
public class ChunkStatus {
    /** EMPTY */
    public static final ChunkStatus f_62314_ = new ChunkStatus(-1);
    /** STRUCTURE_STARTS */
    public static final ChunkStatus f_62315_ = new ChunkStatus(0);
    /** STRUCTURE_REFERENCES */
    public static final ChunkStatus f_62316_ = new ChunkStatus(8);
    /** BIOMES */
    public static final ChunkStatus f_62317_ = new ChunkStatus(0);
    /** NOISE */
    public static final ChunkStatus f_62318_ = new ChunkStatus(8);
    /** SURFACE */
    public static final ChunkStatus f_62319_ = new ChunkStatus(0);
    /** CARVERS */
    public static final ChunkStatus f_62320_ = new ChunkStatus(8);
    /** FEATURES */
    public static final ChunkStatus f_62322_ = new ChunkStatus(8);
    /** FULL */
    public static final ChunkStatus f_62326_ = new ChunkStatus(0);

    private final int range;

    private ChunkStatus(int range) {
        this.range = range;
    }

    /** getRange: how many neighbouring chunks the step reads */
    public int m_62488_() {
        return range;
    }

    /** generate: runs the step on the centre chunk of the list */
    public CompletableFuture<Either<ChunkAccess, ChunkHolder.ChunkLoadingFailure>> m_280308_(Executor executor,
            ServerLevel level, ChunkGenerator generator, StructureTemplateManager structures,
            ThreadedLevelLightEngine lightEngine,
            Function<ChunkAccess, CompletableFuture<Either<ChunkAccess, ChunkHolder.ChunkLoadingFailure>>> loader,
            List<ChunkAccess> chunks) {
        return loader.apply(chunks.get(chunks.size() / 2));
    }
}
