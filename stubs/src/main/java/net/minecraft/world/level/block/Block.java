// Stand-in for Minecraft's Block: real behaviour, written from this mod's calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Block extends BlockBehaviour implements net.minecraft.world.level.ItemLike {
    /** BLOCK_STATE_REGISTRY: every block state by id */
    public static final net.minecraft.core.IdMapper<BlockState> f_49791_ = new net.minecraft.core.IdMapper<>();
    public static final int UPDATE_NEIGHBORS = 1;
    public static final int UPDATE_CLIENTS = 2;
    public static final int UPDATE_INVISIBLE = 4;
    public static final int UPDATE_IMMEDIATE = 8;
    public static final int UPDATE_KNOWN_SHAPE = 16;
    public static final int UPDATE_SUPPRESS_DROPS = 32;
    public static final int UPDATE_MOVE_BY_PISTON = 64;
    public static final int UPDATE_ALL = 3;
    public static final int UPDATE_ALL_IMMEDIATE = 11;

    /** stateDefinition */
    protected final StateDefinition<Block, BlockState> f_49792_;
    private BlockState defaultBlockState;

    public Block(Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        m_7926_(builder);
        this.f_49792_ = builder.m_61101_(BlockState::new);
        m_49959_(f_49792_.m_61090_());
    }

    /** createBlockStateDefinition */
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {}
    /** getStateDefinition */
    public StateDefinition<Block, BlockState> m_49965_() { return f_49792_; }
    /** registerDefaultState */
    protected final void m_49959_(BlockState state) { this.defaultBlockState = state; }
    /** defaultBlockState */
    public final BlockState m_49966_() { return defaultBlockState; }
    public final BlockState defaultBlockState() { return defaultBlockState; }
    /** getStateForPlacement */
    public BlockState m_5573_(net.minecraft.world.item.context.BlockPlaceContext ctx) { return m_49966_(); }
    /** setPlacedBy */
    public void m_6402_(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {}
    /** playerWillDestroy */
    public void m_5707_(Level level, BlockPos pos, BlockState state, Player player) {}
    /** playerDestroy */
    public void m_6240_(Level level, Player player, BlockPos pos, BlockState state, net.minecraft.world.level.block.entity.BlockEntity be, ItemStack tool) { if (level instanceof net.minecraft.server.level.ServerLevel sl) for (ItemStack s : m_49869_(state, sl, pos, be)) m_49840_(level, pos, s); }
    /** animateTick */
    public void m_214162_(BlockState state, Level level, BlockPos pos, RandomSource random) {}
    /** stepOn */
    public void m_141947_(Level level, BlockPos pos, BlockState state, Entity entity) {}
    /** getCloneItemStack */
    public ItemStack m_7397_(BlockGetter level, BlockPos pos, BlockState state) { return new ItemStack(this); }
    /** getDescriptionId */
    public String m_7705_() {
        net.minecraft.resources.ResourceLocation id = net.minecraftforge.registries.ForgeRegistries.BLOCKS.getKey(this);
        return id == null ? "block.unregistered" : "block." + id.m_135827_() + "." + id.m_135815_().replace('/', '.');
    }
    /** getName */
    public net.minecraft.network.chat.MutableComponent m_49954_() { return net.minecraft.network.chat.Component.m_237115_(m_7705_()); }
    /** asItem */
    @Override public net.minecraft.world.item.Item m_5456_() { return net.minecraft.world.item.Item.m_41439_(this); }
    /** byItem */
    public static Block m_49814_(net.minecraft.world.item.Item item) { return item instanceof net.minecraft.world.item.BlockItem bi ? bi.m_40614_() : Blocks.f_50016_; }
    /** box: a shape in 1/16 block units */
    public static VoxelShape m_49796_(double x1, double y1, double z1, double x2, double y2, double z2) { return net.minecraft.world.phys.shapes.Shapes.m_83048_(x1 / 16.0, y1 / 16.0, z1 / 16.0, x2 / 16.0, y2 / 16.0, z2 / 16.0); }
    /** popResource */
    public static void m_49840_(Level level, BlockPos pos, ItemStack stack) {
        // Unlike Minecraft, the item appears at the exact block centre with no random offset, and
        // the doTileDrops game rule is not checked.
        if (level.f_46443_ || stack.m_41619_()) return;
        net.minecraft.world.entity.item.ItemEntity e = new net.minecraft.world.entity.item.ItemEntity(level, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5, stack);
        level.m_7967_(e);
    }
    /** getExplosionResistance */
    public float m_7325_() { return f_60444_; }

    // ---- Forge's IForgeBlock ----
    public boolean canEntityDestroy(BlockState state, BlockGetter level, BlockPos pos, Entity entity) { return true; }
    /** canHarvestBlock: Forge's default (ForgeHooks.isCorrectToolForDrops): a block that needs the correct tool drops only to it */
    public boolean canHarvestBlock(BlockState state, BlockGetter level, BlockPos pos, Player player) {
        // Forge's hook posts a harvest-check event so handlers can change the result; no event is
        // posted here.
        ItemStack tool = player.m_21205_();
        return !needsCorrectTool() || tool.m_41720_().isCorrectToolForDrops(tool, state);
    }
    public ItemStack getCloneItemStack(BlockState state, net.minecraft.world.phys.HitResult target, BlockGetter level, BlockPos pos, Player player) { return m_7397_(level, pos, state); }
    public float getExplosionResistance(BlockState state, BlockGetter level, BlockPos pos, Explosion explosion) { return m_7325_(); }
    /**
     * Forge's default also calls the block's wasExploded after clearing it; this stub does not.
     */
    public void onBlockExploded(BlockState state, Level level, BlockPos pos, Explosion explosion) { level.m_7731_(pos, Blocks.f_50016_.m_49966_(), UPDATE_ALL); }
    public boolean canDropFromExplosion(BlockState state, BlockGetter level, BlockPos pos, Explosion explosion) { return true; }
    /**
     * The block becomes air here, whereas Forge's default puts back the block of the fluid it
     * held, so there a waterlogged block leaves water.
     */
    public boolean onDestroyedByPlayer(BlockState state, Level level, BlockPos pos, Player player, boolean willHarvest, net.minecraft.world.level.material.FluidState fluid) {
        m_5707_(level, pos, state, player);
        return level.m_7731_(pos, Blocks.f_50016_.m_49966_(), level.f_46443_ ? UPDATE_ALL_IMMEDIATE : UPDATE_ALL);
    }
    public int getLightEmission(BlockState state, BlockGetter level, BlockPos pos) { return state.m_60791_(); }

    @Override public String toString() {
        net.minecraft.resources.ResourceLocation id = net.minecraftforge.registries.ForgeRegistries.BLOCKS.getKey(this);
        return "Block{" + (id == null ? getClass().getSimpleName() : id) + "}";
    }
    /** The loot tables by id (loaded by the host from the data packs): each roll of each pool, the item entries it picks from. */
    public static final java.util.Map<net.minecraft.resources.ResourceLocation, java.util.List<java.util.List<com.google.gson.JsonObject>>> LOOT_TABLES = new java.util.HashMap<>();

    /**
     * getDrops: what the block's loot table (blocks/<its id>) gives, one entry a roll (its count from set_count, its
     * tags copied from the block entity by copy_nbt); nothing without one. A vanilla block with no table here drops
     * its own item, as the game's own tables (which the host has no copy of) do for plain blocks.
     */
    public static java.util.List<ItemStack> m_49869_(BlockState state, net.minecraft.server.level.ServerLevel level, BlockPos pos, net.minecraft.world.level.block.entity.BlockEntity be) {
        Block block = state.m_60734_();
        net.minecraft.resources.ResourceLocation id = net.minecraftforge.registries.ForgeRegistries.BLOCKS.getKey(block);
        if (id == null || !block.hasLootTable()) return java.util.List.of();
        java.util.List<java.util.List<com.google.gson.JsonObject>> rolls = LOOT_TABLES.get(new net.minecraft.resources.ResourceLocation(id.m_135827_(), "blocks/" + id.m_135815_()));
        if (rolls == null) {
            net.minecraft.world.item.Item item = block.m_5456_();
            return !id.m_135827_().equals("minecraft") || item == net.minecraft.world.item.Items.f_41852_ ? java.util.List.of() : java.util.List.of(new ItemStack(item));
        }
        java.util.List<ItemStack> drops = new java.util.ArrayList<>();
        net.minecraft.nbt.CompoundTag saved = be == null ? null : be.m_187482_();
        for (java.util.List<com.google.gson.JsonObject> entries : rolls) {
            if (entries.isEmpty()) continue;
            // One entry is picked uniformly each roll; entry weights, conditions, bonus rolls and
            // other functions, which Minecraft's loot tables apply, are not read.
            com.google.gson.JsonObject entry = entries.get(level.f_46441_.m_188503_(entries.size()));
            ItemStack stack = new ItemStack(net.minecraftforge.registries.ForgeRegistries.ITEMS.getValue(new net.minecraft.resources.ResourceLocation(entry.get("name").getAsString())));
            if (entry.has("functions")) for (com.google.gson.JsonElement el : entry.getAsJsonArray("functions")) {
                com.google.gson.JsonObject f = el.getAsJsonObject();
                String function = f.get("function").getAsString();
                if (function.endsWith("set_count")) stack.m_41764_(f.get("count").getAsInt());
                // Each op's source and target are used as single top-level keys, not as NBT paths,
                // and the op's merge mode is not read.
                if (function.endsWith("copy_nbt") && saved != null) for (com.google.gson.JsonElement op : f.getAsJsonArray("ops")) {
                    net.minecraft.nbt.Tag value = saved.m_128423_(op.getAsJsonObject().get("source").getAsString());
                    if (value != null) stack.m_41784_().m_128365_(op.getAsJsonObject().get("target").getAsString(), value.m_6426_());
                }
            }
            drops.add(stack);
        }
        return drops;
    }
    /** dropResources */
    public static void m_49950_(BlockState state, Level level, BlockPos pos) {
        // Minecraft's dropResources also calls the state's spawnAfterBreak (experience and the
        // like) after popping the drops; this stub does not.
        if (level instanceof net.minecraft.server.level.ServerLevel sl) for (ItemStack s : m_49869_(state, sl, pos, level.m_7702_(pos))) m_49840_(level, pos, s);
    }
}
