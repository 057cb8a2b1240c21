/*
 * Redirects what a pickaxe break produces: breakBlock sets static capture fields, hands the
 * position to the player's f_8941_.m_9280_ call, then restores the previous fields in finally so
 * nested or failing calls unwind correctly. While capturing is set, onJoin cancels each new item
 * and experience-orb entity in the capture level, moving items into the player's inventory
 * (smelted first when smelt is set) or discarding them when keep is false, and reporting gains to
 * PickaxeUndo. onBreakXp strips a break event's experience, paying a capturing player at once or
 * queuing it for onServerTick, which pays only if the block actually changed.
 */
package dev.elsazo.stellar;

import dev.elsazo.core.TransientState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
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

@Mod.EventBusSubscriber(modid = "elsazo")
public final class PickaxeDrops {
    /**
     * Pseudo-kinds returned by kind; resource-location paths cannot contain #, so these never
     * clash with kinds taken from tag paths.
     */
    public static final String OTHER_ORES = "#other_ores";
    public static final String BLOCKS = "#blocks";

    /**
     * Null outside a routed break, which makes onJoin ignore every entity.
     */
    @Nullable
    private static ServerPlayer capturing;
    @Nullable
    private static ServerLevel captureLevel;
    /**
     * With keep false, captured items are cancelled and lost; smelt sends kept items through
     * smelted first.
     */
    private static boolean keep;
    private static boolean smelt;

    private PickaxeDrops() { }

    /**
     * All four capture fields are saved before and restored after, so a break triggered inside
     * another capture leaves the outer capture intact.
     */
    static void breakBlock(ServerPlayer sp, ServerLevel level, BlockPos pos, ItemStack pick) {
        var was = capturing;
        var wasLevel = captureLevel;
        var wasKeep = keep;
        var wasSmelt = smelt;
        // Read before breaking so the result can be compared afterwards to decide whether an undo
        // entry is needed.
        var before = level.m_8055_(pos);
        // Blocks with a block entity are broken normally, without capturing their drops.
        boolean routed = level.m_7702_(pos) == null;

        if (routed) {
            capturing = sp;
            captureLevel = level;
            keep = kept(pick, level.m_8055_(pos));
            smelt = pick.m_41720_() instanceof StellarPickaxeItem
                    && before.m_204336_(Tags.Blocks.ORES);
        } else {
            // Clearing capturing stops an enclosing capture from grabbing this block's drops or
            // treating its break xp as captured.
            capturing = null;
        }

        try {
            sp.f_8941_.m_9280_(pos);
        } finally {
            capturing = was;
            captureLevel = wasLevel;
            keep = wasKeep;
            smelt = wasSmelt;
        }

        // States are compared by identity; an undo entry is recorded only for routed breaks where
        // the state at pos really changed and the earlier state fails m_60795_.
        if (routed && !before.m_60795_() && level.m_8055_(pos) != before) {
            PickaxeUndo.broke(pos, before);
        }
    }

    /**
     * While set, inventory leftovers are added here; while null, leftovers of captured items are
     * simply lost.
     */
    @Nullable
    private static List<ItemStack> spill;

    /**
     * Sets spill for one break and restores the previous list afterwards, the same
     * save-and-restore pattern as the capture fields.
     */
    static void breakBlock(ServerPlayer sp, ServerLevel level, BlockPos pos, ItemStack tool,
                           List<ItemStack> spillTo) {
        var was = spill;
        spill = spillTo;
        try {
            breakBlock(sp, level, pos, tool);
        } finally {
            spill = was;
        }
    }

    /**
     * Non-ores give BLOCKS; ores give the alphabetically first non-empty suffix of their
     * forge:ores/ tags, so tags ores/iron and ores/copper yield copper, and an ore with no such
     * tag yields OTHER_ORES.
     */
    public static String kind(BlockState s) {
        if (!s.m_204336_(Tags.Blocks.ORES)) {
            return BLOCKS;
        }
        String best = null;
        for (TagKey<Block> t : (Iterable<TagKey<Block>>) s.m_204343_()::iterator) {
            var id = t.f_203868_();
            if (id.m_135827_().equals("forge") && id.m_135815_().startsWith("ores/")) {
                var k = id.m_135815_().substring(5);
                if (!k.isEmpty() && (best == null || k.compareTo(best) < 0)) {
                    best = k;
                }
            }
        }
        return best == null ? OTHER_ORES : best;
    }

    /**
     * Non-ore blocks have kind BLOCKS, so a voided set holding BLOCKS discards their drops while
     * still keeping ore drops.
     */
    static boolean kept(ItemStack pick, BlockState s) {
        var voided = StellarPickaxeItem.voided(pick);
        return voided.isEmpty() || !voided.contains(kind(s));
    }

    /**
     * was is the block state when the event fired, later compared to confirm the break happened.
     */
    private record PendingXp(ServerPlayer player, ServerLevel level, BlockPos pos, BlockState was, int xp) { }

    private static final List<PendingXp> PENDING_XP = new ArrayList<>();

    /**
     * Lowest priority makes this run after higher-priority handlers, so it takes their final xp
     * value.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onBreakXp(BlockEvent.BreakEvent event) {
        if (event.getExpToDrop() <= 0) {
            return;
        }
        if (!(event.getPlayer() instanceof ServerPlayer p) || p.m_7500_()) {
            return;
        }
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        var tool = ForgeRegistries.ITEMS.getKey(
                p.m_21205_().m_41720_());
        // Tools from these two namespaces keep the default experience handling.
        if (tool != null && (tool.m_135827_().equals("projecte") || tool.m_135827_().equals("projectexpansion"))) {
            return;
        }
        int xp = event.getExpToDrop();
        // Zeroing the event's xp prevents the usual orb; the amount is paid here or at tick end
        // instead.
        event.setExpToDrop(0);
        if (capturing == p) {
            p.m_6756_(xp);
            PickaxeUndo.gainedXp(xp);
        } else {
            // The break may still be cancelled after this event, so payment waits until the state
            // can be rechecked.
            PENDING_XP.add(new PendingXp(p, level, event.getPos().m_7949_(), event.getState(), xp));
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || PENDING_XP.isEmpty()) {
            return;
        }
        for (var x : PENDING_XP) {
            // Nothing is paid if m_213877_ is true or the block still has its old state, so a
            // cancelled break yields no xp.
            if (!x.player().m_213877_() && x.level().m_8055_(x.pos()) != x.was()) {
                x.player().m_6756_(x.xp());
            }
        }
        // The list is cleared every tick, paid or not, so entries never carry over.
        PENDING_XP.clear();
    }

    /**
     * Highest priority cancels the spawn before other listeners see it; entities loaded from disk
     * and joins in other levels pass through.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onJoin(EntityJoinLevelEvent event) {
        var p = capturing;
        if (p == null || event.getLevel() != captureLevel || event.loadedFromDisk()) {
            return;
        }
        if (event.getEntity() instanceof ExperienceOrb orb) {
            event.setCanceled(true);
            p.m_6756_(orb.m_20801_());
            PickaxeUndo.gainedXp(orb.m_20801_());
            return;
        }
        if (!(event.getEntity() instanceof ItemEntity item)) {
            return;
        }
        // Every captured item entity is cancelled; with keep false, nothing replaces it.
        event.setCanceled(true);
        if (keep) {
            var drop = smelt ? smelted(p, item.m_32055_())
                    : item.m_32055_().m_41777_();
            // A copy is offered because insertion shrinks the stack it receives; e.g. 5 offered
            // and 2 left means got is 3.
            var copy = drop.m_41777_();
            int had = copy.m_41613_();
            p.m_150109_().m_36054_(copy);
            int got = had - copy.m_41613_();
            if (!copy.m_41619_() && spill != null) {
                spill.add(copy);
            }
            if (got > 0) {
                // Only the part that actually entered the inventory is recorded for undo.
                PickaxeUndo.gained(drop.m_255036_(got));
            }
        }
    }

    private record Smelted(ItemStack out, float xp) { }

    /**
     * Caches one lookup per item, including Optional.empty for items with no smelting recipe.
     */
    private static final Map<Item, Optional<Smelted>> SMELTS = TransientState.track(new HashMap<>());

    static ItemStack smelted(ServerPlayer p, ItemStack in) {
        // Empty stacks and stacks where m_41782_ is true come back as unchanged copies.
        if (in.m_41619_() || in.m_41782_()) {
            return in.m_41777_();
        }
        var lvl = p.m_284548_();
        var s = SMELTS.computeIfAbsent(in.m_41720_(), it -> lvl.m_7465_()
                .m_44015_(RecipeType.f_44108_, new SimpleContainer(new ItemStack(it)), lvl)
                .map(r -> new Smelted(r.m_8043_(lvl.m_9598_()).m_41777_(), r.m_43750_())));
        if (s.isEmpty() || s.get().out().m_41619_()) {
            return in.m_41777_();
        }
        var out = s.get().out().m_41777_();
        // Output count is recipe output times input count, capped at 64: a 1-output recipe with 3
        // inputs gives 3, while 40 inputs of a 2-output recipe give 64.
        out.m_41764_(Math.min(64, out.m_41613_() * in.m_41613_()));
        float xp = s.get().xp() * in.m_41613_();
        // For 0.7 experience per item and 3 items, xp is about 2.1, so whole starts at 2 and the
        // chance step adds one about one time in ten.
        int whole = (int) xp;
        // The fractional part of the experience is awarded as a chance.
        if (lvl.f_46441_.m_188501_() < xp - whole) {
            whole += 1;
        }
        if (whole > 0) {
            p.m_6756_(whole);
            PickaxeUndo.gainedXp(whole);
        }
        return out;
    }
}
