package dev.elsazo.stellar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import dev.elsazo.core.TrackedCollections;
import dev.elsazo.storage.ItemStorage;
import dev.elsazo.storage.StorageHandler;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.Tags;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

/**
 * Handles the drops and XP of blocks broken by Stellar mining. While a break is
 * captured, its item drops are smelted (an ore broken with a Stellar tool), pushed
 * into the miner's owned storage and then into the miner's inventory; its XP goes
 * straight to the miner instead of spawning as orbs.
 */
@Mod.EventBusSubscriber(modid = "elsazo")
public final class OreDropHandler {

    /**
     * Holds only static state and event handlers, so it is never instantiated.
     */
    private OreDropHandler() {}

    /** Ore-tag keys recorded against mined blocks. */
    public static final String OTHER_ORES_KEY = "#other_ores";
    public static final String BLOCKS_KEY = "#blocks";

    // ============================================================ the break context

    @Nullable private static ServerPlayer breaker;
    @Nullable private static ServerLevel breakLevel;
    /** The tool's filter lets this block through: its drops are delivered to the miner. */
    private static boolean redirectDrops;
    /** A Stellar pickaxe is breaking an ore: its drops are smelted. */
    private static boolean oreToolActive;
    private static List<ItemStorage> storageTargets = List.of();

    /** Set inside {@link #captureBreakDrops}: drops that don't fit the miner's
     *  inventory are collected here. */
    @Nullable private static List<ItemStack> pendingDrops;

    /**
     * Mines one block through the player's game mode with the drop context set, so
     * the resulting drops and XP are delivered by this handler. Blocks with a block
     * entity are broken without the context. A block that changed is recorded to the
     * active {@link MiningUndo} in its pre-break state.
     */
    static void captureBreak(ServerPlayer miner, ServerLevel level, BlockPos pos, ItemStack tool) {
        // Save the surrounding context so a nested capture gets it back exactly on exit, even if
        // the break throws.
        ServerPlayer outer = breaker;
        ServerLevel outerLevel = breakLevel;
        boolean outerRedirect = redirectDrops;
        boolean outerOre = oreToolActive;
        List<ItemStorage> outerStorage = storageTargets;

        BlockState before = level.m_8055_(pos);
        // A position where m_7702_ returns something is broken with the context cleared, so its
        // drops spawn normally instead of being redirected.
        boolean mined = level.m_7702_(pos) == null;
        if (mined) {
            breaker = miner;
            breakLevel = level;
            redirectDrops = passesToolFilter(tool, level.m_8055_(pos));
            oreToolActive = tool.m_41720_() instanceof StellarPickaxe && before.m_204336_(Tags.Blocks.ORES);
            // The storage list is fetched only when drops are redirected and the tool sends them
            // to chests. Otherwise it is empty and onJoin skips straight to the inventory.
            storageTargets = redirectDrops && StellarPickaxe.isToChest(tool)
                    ? StorageHandler.listOwnedChests(miner) : List.of();
        } else {
            breaker = null; // overrides a surrounding captureBreakDrops / captureBreak
        }
        try {
            miner.f_8941_.m_9280_(pos);
        } finally {
            breaker = outer;
            breakLevel = outerLevel;
            redirectDrops = outerRedirect;
            oreToolActive = outerOre;
            storageTargets = outerStorage;
        }
        // Recorded only when this call set the context and the state really changed. A break
        // refused elsewhere leaves the same state instance and records nothing.
        if (mined && !before.m_60795_() && level.m_8055_(pos) != before) {
            MiningUndo.recordBlock(pos, before);
        }
    }

    /**
     * Like {@link #captureBreak}, but drops left over after the miner's inventory is
     * filled are added to {@code drops}.
     */
    static void captureBreakDrops(ServerPlayer miner, ServerLevel level, BlockPos pos,
                                  ItemStack tool, List<ItemStack> drops) {
        // Saved and restored so nested calls each fill their own list and the outer list is back
        // in place afterwards.
        List<ItemStack> outerPending = pendingDrops;
        pendingDrops = drops;
        try {
            captureBreak(miner, level, pos, tool);
        } finally {
            pendingDrops = outerPending;
        }
    }

    /**
     * The ore key of a block: the alphabetically first name of its
     * {@code #forge:ores/<name>} tags. {@link #OTHER_ORES_KEY} for ores no such tag
     * names; {@link #BLOCKS_KEY} for everything else.
     */
    public static String oreTagOf(BlockState state) {
        if (!state.m_204336_(Tags.Blocks.ORES)) {
            return BLOCKS_KEY;
        }
        String best = null;
        for (TagKey<Block> tag : (Iterable<TagKey<Block>>) state.m_204343_()::iterator) {
            ResourceLocation id = tag.f_203868_();
            if (id.m_135827_().equals("forge") && id.m_135815_().startsWith("ores/")) {
                String name = id.m_135815_().substring("ores/".length());
                // Taking the smallest name makes the key independent of tag order. With ores/iron
                // and ores/copper the key is "copper". A bare "forge:ores/" tag yields an empty
                // name and is ignored.
                if (!name.isEmpty() && (best == null || name.compareTo(best) < 0)) {
                    best = name;
                }
            }
        }
        return best == null ? OTHER_ORES_KEY : best;
    }

    /** True when the tool's void filter doesn't exclude this block: nothing voided
     *  at all, or not this block's ore key. */
    static boolean passesToolFilter(ItemStack tool, BlockState state) {
        Set<String> voided = StellarPickaxe.getVoidedBlocks(tool);
        // With voided {"#blocks"}, stone fails the filter while iron ore still passes.
        return voided.isEmpty() || !voided.contains(oreTagOf(state));
    }

    // ============================================================ XP carriage (every break)

    private record PendingXp(ServerPlayer player, ServerLevel level, BlockPos pos,
                             BlockState state, int xp) {}

    private static final List<PendingXp> pendingXp = new ArrayList<>();

    /**
     * Takes a player's break XP off the block and gives it to the player directly:
     * at once inside a captured break, otherwise at the end of the tick if the block
     * really broke.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onBreakXp(BlockEvent.BreakEvent event) {
        // Nothing to carry when there is no XP, the player or level is not server-side, or m_7500_
        // is true for the player.
        if (event.getExpToDrop() <= 0 || !(event.getPlayer() instanceof ServerPlayer player)
                || player.m_7500_()
                || !(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        // Breaks with a ProjectE tool keep their normal XP drop.
        ResourceLocation toolId = ForgeRegistries.ITEMS.getKey(player.m_21205_().m_41720_());
        if (toolId != null && toolId.m_135827_().equals("projecte")) {
            return;
        }
        int exp = event.getExpToDrop();
        // Zeroed so the block spawns no orbs; this handler pays the amount instead.
        event.setExpToDrop(0);
        // Within this player's captured break, the XP is paid at once and joins the active undo
        // record.
        if (breaker == player) {
            player.m_6756_(exp);
            MiningUndo.addExperience(exp);
            return;
        }
        // Outside a capture, payment waits for the tick end, where the block's state shows whether
        // the break went through.
        pendingXp.add(new PendingXp(player, level, event.getPos().m_7949_(), event.getState(), exp));
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || pendingXp.isEmpty()) return;
        for (PendingXp pending : pendingXp) {
            // Only a break that actually happened pays its XP.
            if (!pending.player().m_213877_()
                    && pending.level().m_8055_(pending.pos()) != pending.state()) {
                pending.player().m_6756_(pending.xp());
            }
        }
        // Entries are never retried. A block that did not change loses its XP.
        pendingXp.clear();
    }

    // ============================================================ drops: smelt + redirect

    /**
     * The drop funnel of a captured break. XP orbs are cancelled and their value given
     * to the miner; item drops are cancelled and, when the tool's filter lets the block
     * through, delivered: owned storage first, then the miner's inventory.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onJoin(EntityJoinLevelEvent event) {
        ServerPlayer miner = breaker;
        // Only entities spawned in the break's level during a capture are caught. Entities loaded
        // from disk are not drops.
        if (miner == null || event.getLevel() != breakLevel || event.loadedFromDisk()) {
            return;
        }

        if (event.getEntity() instanceof ExperienceOrb xpOrb) {
            event.setCanceled(true);
            miner.m_6756_(xpOrb.m_20801_());
            MiningUndo.addExperience(xpOrb.m_20801_());
            return;
        }

        if (!(event.getEntity() instanceof ItemEntity drop)) {
            return;
        }

        // Cancelled even when the filter rejects the block, so filtered drops vanish.
        event.setCanceled(true);
        if (!redirectDrops) {
            return;
        }

        // Work on a copy so the entity's own stack is never changed.
        ItemStack stack = (oreToolActive ? smeltDrop(miner, drop.m_32055_()) : drop.m_32055_().m_41777_()).m_41777_();
        // Own storage first; whatever is left goes to the inventory.
        if (StorageHandler.isStorable(stack)) {
            for (ItemStorage targetStorage : storageTargets) {
                int placed = targetStorage.insert(stack);
                if (placed > 0) {
                    // Logged with the count placed before the stack shrinks, so undo can take back
                    // exactly that much.
                    MiningUndo.recordChestItem(targetStorage, stack.m_255036_(placed));
                    stack.m_41774_(placed);
                }
                if (stack.m_41619_()) {
                    return;
                }
            }
        }
        // Copied first because m_36054_ shrinks the stack in place. With 64 before and 10 left, 54
        // are recorded.
        ItemStack added = stack.m_41777_();
        int countBefore = stack.m_41613_();
        miner.m_150109_().m_36054_(stack);
        int addedCount = countBefore - stack.m_41613_();
        // Without a list from captureBreakDrops, whatever the inventory refuses is discarded,
        // since the entity was already cancelled.
        if (!stack.m_41619_() && pendingDrops != null) {
            pendingDrops.add(stack);
        }
        if (addedCount > 0) {
            MiningUndo.recordItem(added.m_255036_(addedCount));
        }
    }

    // ============================================================ smelt

    /** Item to smelting result cache; items without a recipe map to empty. */
    private record SmeltResult(ItemStack stack, float xp) {}
    private static final Map<Item, Optional<SmeltResult>> smeltCache =
            TrackedCollections.registerMap(new HashMap<>());

    /** The smelted form of a drop, giving the miner the smelting XP; a copy of the
     *  drop itself when it has a tag or no smelting result. */
    static ItemStack smeltDrop(ServerPlayer miner, ItemStack original) {
        if (original.m_41619_() || original.m_41782_()) {
            return original.m_41777_();
        }
        ServerLevel level = miner.m_284548_();
        // Keyed by item alone and filled once per item, empty results included, so the recipe
        // lookup is not repeated.
        Optional<SmeltResult> smelted = smeltCache.computeIfAbsent(
                original.m_41720_(),
                item -> level.m_7465_()
                        .m_44015_(RecipeType.f_44108_,
                                new SimpleContainer(new ItemStack(item)), level)
                        .map(r -> new SmeltResult(r.m_8043_(level.m_9598_()).m_41777_(),
                                r.m_43750_())));
        if (smelted.isEmpty() || smelted.get().stack().m_41619_()) {
            return original.m_41777_();
        }
        ItemStack smelt = smelted.get().stack().m_41777_();
        // A result of 1 from 3 ores gives 3. A result of 2 from 40 gives 80, which is capped to
        // 64, and the excess is lost.
        smelt.m_41764_(Math.min(64, smelt.m_41613_() * original.m_41613_()));
        // Fractional XP is rounded up at random, in proportion to the fraction.
        float xp = smelted.get().xp() * original.m_41613_();
        int wholeXp = (int) xp;
        // 0.7 XP times 3 is 2.1: 2 is always paid, plus 1 when the random draw falls below 0.1.
        if (level.f_46441_.m_188501_() < xp - wholeXp) {
            wholeXp++;
        }
        if (wholeXp > 0) {
            miner.m_6756_(wholeXp);
            MiningUndo.addExperience(wholeXp);
        }
        return smelt;
    }
}
