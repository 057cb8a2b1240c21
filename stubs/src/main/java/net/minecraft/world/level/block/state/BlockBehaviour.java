// Stand-in for Minecraft's BlockBehaviour: the properties kept (hardness, collision, loot, correct tool, push reaction, light), destroy progress, block entity dropped on removal; otherwise plain.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Block behaviour with fixed answers where Minecraft works them out. getDestroyProgress ignores
 * the player and tool and returns 1 / destroy time / 30 (a destroy time of 1.5 gives about 0.022 a
 * tick, any negative one 0), where Minecraft scales by the player's dig speed and divides by 100
 * without the correct tool. getShadeBrightness always gives 1.0, where Minecraft gives 0.2 for a
 * full collision block. propagatesSkylightDown always gives false, where Minecraft lets light
 * through any shape that is not full and holds no fluid.
 */
public abstract class BlockBehaviour {
    protected final Properties f_60439_;
    protected final boolean f_60443_;
    protected final float f_60444_;

    protected BlockBehaviour(Properties properties) {
        this.f_60439_ = properties;
        this.f_60443_ = properties.hasCollision;
        this.f_60444_ = properties.explosionResistance;
    }

    /** The destroy time its properties set. */
    public float destroyTime() { return f_60439_.destroyTime; }
    /** Whether its properties mark it as air. */
    public boolean isAirBlock() { return f_60439_.isAir; }
    /** Its light level in the given state. */
    public int lightEmission(BlockState state) { return f_60439_.lightEmission.applyAsInt(state); }
    /** The tags this block was put in (filled by the host from the data packs). */
    public java.util.Set<net.minecraft.tags.TagKey<net.minecraft.world.level.block.Block>> builtInTags() { return f_60439_.tags; }
    /** Whether it has a loot table (blocks/<its id>): not under noLootTable. */
    public boolean hasLootTable() { return !f_60439_.noLootTable; }
    /** Whether it drops only to the correct tool (requiresCorrectToolForDrops). */
    public boolean needsCorrectTool() { return f_60439_.requiresCorrectToolForDrops; }

    /** use */
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) { return InteractionResult.PASS; }
    /** attack */
    public void m_6256_(BlockState state, Level level, BlockPos pos, Player player) {}
    /** getShape */
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) { return net.minecraft.world.phys.shapes.Shapes.m_83144_(); }
    /** getCollisionShape */
    public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) { return f_60443_ ? m_5940_(state, level, pos, ctx) : net.minecraft.world.phys.shapes.Shapes.m_83040_(); }
    /** getRenderShape */
    public net.minecraft.world.level.block.RenderShape m_7514_(BlockState state) { return net.minecraft.world.level.block.RenderShape.MODEL; }
    /** onPlace */
    public void m_6807_(BlockState state, Level level, BlockPos pos, BlockState old, boolean moving) {}
    /** onRemove */
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) {
        if (state.m_155947_() && !state.m_60713_(newState.m_60734_())) level.m_46747_(pos);
    }
    /** getFluidState: no fluid, but in a liquid block */
    public net.minecraft.world.level.material.FluidState m_5888_(BlockState state) { return new net.minecraft.world.level.material.FluidState(); }
    /** tick */
    public void m_213897_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {}
    /** randomTick */
    public void m_213898_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) { m_213897_(state, level, pos, random); }
    /** updateShape */
    public BlockState m_7417_(BlockState state, Direction dir, BlockState neighbour, LevelAccessor level, BlockPos pos, BlockPos neighbourPos) { return state; }
    /** neighborChanged */
    public void m_6861_(BlockState state, Level level, BlockPos pos, net.minecraft.world.level.block.Block block, BlockPos from, boolean moving) {}
    /** entityInside */
    public void m_7892_(BlockState state, Level level, BlockPos pos, Entity entity) {}
    /** triggerEvent */
    public boolean m_8133_(BlockState state, Level level, BlockPos pos, int id, int value) { return false; }
    /** rotate */
    public BlockState m_6843_(BlockState state, net.minecraft.world.level.block.Rotation rotation) { return state; }
    /** mirror */
    public BlockState m_6943_(BlockState state, net.minecraft.world.level.block.Mirror mirror) { return state; }
    /** getShadeBrightness */
    public float m_7749_(BlockState state, BlockGetter level, BlockPos pos) { return 1.0f; }
    /** skipRendering */
    public boolean m_6104_(BlockState state, BlockState other, Direction face) { return false; }
    /** isRandomlyTicking */
    public boolean m_6724_(BlockState state) { return f_60439_.isRandomlyTicking; }
    /** getDestroyProgress */
    public float m_5880_(BlockState state, Player player, BlockGetter level, BlockPos pos) { return state.m_60800_(level, pos) < 0 ? 0f : 1f / Math.max(state.m_60800_(level, pos), 0.0001f) / 30f; }
    /** getMenuProvider */
    public net.minecraft.world.MenuProvider m_7246_(BlockState state, Level level, BlockPos pos) { return null; }

    /**
     * The setters for sound, map colour, occlusion, dynamic shape, replaceable, spawn checks,
     * forced solidity and the rendering and suffocation predicates only return this and keep
     * nothing, where Minecraft stores each one. So canBeReplaced in this stub depends on air
     * alone, not on a replaceable flag.
     */
    public static class Properties {
        float destroyTime;
        float explosionResistance;
        boolean hasCollision = true;
        boolean isAir;
        boolean isRandomlyTicking;
        boolean noLootTable;
        boolean requiresCorrectToolForDrops;
        net.minecraft.world.level.material.PushReaction pushReaction = net.minecraft.world.level.material.PushReaction.NORMAL;
        java.util.function.ToIntFunction<BlockState> lightEmission = s -> 0;
        final java.util.Set<net.minecraft.tags.TagKey<net.minecraft.world.level.block.Block>> tags = new java.util.HashSet<>();

        /** of */
        public static Properties m_284310_() { return new Properties(); }
        /** copy */
        public static Properties m_60926_(BlockBehaviour b) {
            // Only destroy time, explosion resistance, collision, air, light and push reaction are
            // copied. Random ticking and requiresCorrectToolForDrops start false here, while
            // Minecraft's copy carries both over.
            Properties p = new Properties();
            p.destroyTime = b.f_60439_.destroyTime;
            p.explosionResistance = b.f_60439_.explosionResistance;
            p.hasCollision = b.f_60439_.hasCollision;
            p.isAir = b.f_60439_.isAir;
            p.lightEmission = b.f_60439_.lightEmission;
            p.pushReaction = b.f_60439_.pushReaction;
            return p;
        }
        /** strength */
        public Properties m_60913_(float destroyTime, float resistance) { this.destroyTime = destroyTime; this.explosionResistance = Math.max(0f, resistance); return this; }
        /** strength */
        public Properties m_60978_(float v) { return m_60913_(v, v); }
        /** destroyTime */
        public Properties m_155954_(float v) { this.destroyTime = v; return this; }
        /** explosionResistance */
        public Properties m_155956_(float v) { this.explosionResistance = Math.max(0f, v); return this; }
        /** instabreak */
        public Properties m_60966_() { return m_60978_(0f); }
        /** noCollission */
        public Properties m_60910_() { this.hasCollision = false; return this; }
        /** air */
        public Properties m_60996_() { this.isAir = true; return this; }
        /** randomTicks */
        public Properties m_60977_() { this.isRandomlyTicking = true; return this; }
        /** lightLevel */
        public Properties m_60953_(java.util.function.ToIntFunction<BlockState> f) { this.lightEmission = f; return this; }
        /** sound */
        public Properties m_60918_(net.minecraft.world.level.block.SoundType s) { return this; }
        /** requiresCorrectToolForDrops */
        public Properties m_60999_() { this.requiresCorrectToolForDrops = true; return this; }
        /** noOcclusion */
        public Properties m_60955_() { return this; }
        /** noLootTable */
        public Properties m_222994_() { this.noLootTable = true; return this; }
        /** pushReaction */
        public Properties m_278166_(net.minecraft.world.level.material.PushReaction r) { this.pushReaction = r; return this; }
        /** mapColor */
        public Properties m_284180_(net.minecraft.world.level.material.MapColor c) { return this; }
        /** dynamicShape */
        public Properties m_60988_() { return this; }
        /** emissiveRendering */
        public Properties m_60991_(StatePredicate p) { return this; }
        /** isViewBlocking */
        public Properties m_60971_(StatePredicate p) { return this; }
        /** isSuffocating */
        public Properties m_60960_(StatePredicate p) { return this; }
        /** isRedstoneConductor */
        public Properties m_60924_(StatePredicate p) { return this; }
        /** replaceable */
        public Properties m_280170_() { return this; }
        /** isValidSpawn */
        public Properties m_60922_(StateArgumentPredicate<net.minecraft.world.entity.EntityType<?>> p) { return this; }
        /** forceSolidOn */
        public Properties m_280606_() { return this; }
    }

    @FunctionalInterface
    public interface StateArgumentPredicate<A> {
        boolean m_61030_(BlockState state, BlockGetter level, BlockPos pos, A arg);
    }

    @FunctionalInterface
    public interface StatePredicate {
        boolean m_61035_(BlockState state, BlockGetter level, BlockPos pos);
    }
    /** propagatesSkylightDown */
    public boolean m_7420_(BlockState state, BlockGetter level, BlockPos pos) { return false; }
    /** getSignal: the redstone power this block gives out toward dir; a plain block gives none */
    public int m_6378_(BlockState state, BlockGetter level, BlockPos pos, Direction dir) { return 0; }
}
