/*
 * Keeps a per-player history of mining operations so the newest one can be reversed within a time
 * window. A caller builds a record with createRecord and makes it active with setActive, and while
 * it is active the record methods and addExperience append broken blocks, given items, storage
 * insertions and experience to it; pushRecord then files it on the player's deque and trims the
 * deque by age, count and total block count. undo takes the newest record and first checks that
 * the player's inventory and each storage still hold what the mining gave. Only then does it
 * remove those items, take back experience and put the old block states back where the space
 * allows. Both per-player maps are cleared on logout.
 */
package dev.elsazo.stellar;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

import dev.elsazo.core.MessageThrottle;
import dev.elsazo.core.TrackedCollections;
import dev.elsazo.core.WardGuard;
import dev.elsazo.mining.MiningWorld;
import dev.elsazo.storage.ItemStorage;

/**
 * The class sits on the event bus only for the logout handler; every other member is static and is
 * reached by direct calls.
 */
@Mod.EventBusSubscriber(modid = "elsazo")
public final class MiningUndo {

    /** Undo window: 10 minutes of game time. */
    public static final long UNDO_WINDOW_TICKS = 12_000L;
    /**
     * pushRecord drops the oldest records until at most 100 remain.
     */
    private static final int MAX_UNDO_STACKS   = 100;
    /**
     * Also a cap on the summed positions of all kept records: with 19,900 blocks stored, pushing a
     * 300-block record gives 20,200, so the oldest records are dropped until the total is 20,000
     * or less.
     */
    private static final int MAX_UNDO_BLOCKS   = 20_000;

    /**
     * positions and states are parallel lists, so index i of states is the state recorded for
     * index i of positions, and undo relies on that pairing when it places blocks back.
     */
    static final class UndoRecord {
        final ResourceKey<Level> dimension;
        final long tick;
        final List<BlockPos> positions = new ArrayList<>();
        final List<BlockState> states = new ArrayList<>();
        final List<ItemStack> items = new ArrayList<>();
        /** Stacks the mining put into storages, taken back out on undo. */
        final List<ChestStack> chestItems = new ArrayList<>();
        /**
         * Running total of every addExperience amount; undo takes it back only when it is above
         * zero.
         */
        int experience;

        UndoRecord(ResourceKey<Level> dimension, long tick) {
            this.dimension = dimension;
            this.tick = tick;
        }
    }

    /** A stack put into a specific storage, taken back on undo. */
    record ChestStack(ItemStorage chest, ItemStack stack) {
    }

    /**
     * Per-player deque ordered oldest first: pushRecord appends at the tail and undo works on the
     * tail, so expiry and trimming can always drop from the head.
     */
    private static final Map<UUID, Deque<UndoRecord>> undoStacks = TrackedCollections.registerMap(new HashMap<>());
    /**
     * Tick of each player's last undo attempt, used only to ignore repeated calls that come too
     * quickly.
     */
    private static final Map<UUID, Long> lastUndoTick = TrackedCollections.registerMap(new HashMap<>());

    /**
     * One slot shared by all players rather than a per-player map; the record methods do nothing
     * while it is null, so setActive must be called before the mining step that should be
     * recorded.
     */
    @Nullable
    private static UndoRecord activeRecord;

    private MiningUndo() {
    }

    /**
     * Only builds the record, stamped with the player's current dimension and the server tick; it
     * is neither activated nor stored until setActive and pushRecord are called.
     */
    static UndoRecord createRecord(ServerPlayer player) {
        return new UndoRecord(player.m_9236_().m_46472_(), player.f_8924_.m_129783_().m_46467_());
    }

    static void setActive(@Nullable UndoRecord record) {
        activeRecord = record;
    }

    /** Records a broken block and its former state. */
    static void recordBlock(BlockPos pos, BlockState state) {
        if (activeRecord != null) {
            // Each call adds one entry to both lists, which keeps positions and states the same
            // length.
            activeRecord.positions.add(pos.m_7949_());
            activeRecord.states.add(state);
        }
    }

    /** Records an item given to the player; undo takes it back. */
    static void recordItem(ItemStack stack) {
        // The stack is stored as passed, not copied; mergeStacks copies it later at undo time.
        if (activeRecord != null && !stack.m_41619_()) {
            activeRecord.items.add(stack);
        }
    }

    /** Records a stack put into a storage so undo can take it back out. */
    static void recordChestItem(ItemStorage chest, ItemStack stack) {
        if (activeRecord != null && !stack.m_41619_()) {
            activeRecord.chestItems.add(new ChestStack(chest, stack));
        }
    }

    /** Records experience given to the player; undo takes it back. */
    static void addExperience(int amount) {
        if (activeRecord != null) {
            activeRecord.experience += amount;
        }
    }

    static void pushRecord(ServerPlayer player, UndoRecord record) {
        // Null records and records with no broken blocks are not kept, and neither are records
        // made in MiningWorld.DIM, the same dimension in which undo refuses to run.
        if (record == null || record.positions.isEmpty() || record.dimension.equals(MiningWorld.DIM)) {
            return;
        }
        Deque<UndoRecord> stack = undoStacks.computeIfAbsent(player.m_20148_(), id -> new ArrayDeque<>());
        stack.addLast(record);
        // The new record's tick serves as the current time here, so older records past the window
        // are dropped before the size limits are checked.
        expireRecords(stack, record.tick);
        int blocks = stack.stream().mapToInt(r -> r.positions.size()).sum();
        // Each removed record subtracts its own block count, so the loop stops as soon as both
        // limits hold.
        while (!stack.isEmpty() && (stack.size() > MAX_UNDO_STACKS || blocks > MAX_UNDO_BLOCKS)) {
            blocks -= stack.removeFirst().positions.size();
        }
    }

    /**
     * A record is dropped only when it is strictly older than the window, so one exactly 12,000
     * ticks old survives. Stopping at the first young record is correct only because records
     * arrive in tick order.
     */
    private static void expireRecords(Deque<UndoRecord> stack, long now) {
        while (!stack.isEmpty() && now - stack.peekFirst().tick > UNDO_WINDOW_TICKS) {
            stack.removeFirst();
        }
    }

    /**
     * Every check comes before any change: the throttle, the dimension checks, the inventory
     * counts and the storage counts. The record leaves the deque only after all of them pass, so a
     * failed check leaves the record and the world as they were.
     */
    public static void undo(ServerPlayer player) {
        long now = player.f_8924_.m_129783_().m_46467_();
        Long last = lastUndoTick.get(player.m_20148_());
        // With a last attempt at tick 100, a call at tick 102 is ignored silently and a call at
        // tick 103 goes ahead. The timestamp is stored before the later checks, so attempts that
        // fail still restart the wait.
        if (last != null && now - last < 3) {
            return;
        }
        lastUndoTick.put(player.m_20148_(), now);

        if (MiningRules.isInMiningDimension(player)) {
            MessageThrottle.sendError(player, Component.m_237115_("message.elsazo.pickaxe.undo_mining"));
            return;
        }
        Deque<UndoRecord> stack = undoStacks.get(player.m_20148_());
        if (stack != null) {
            // Expiry runs on the current tick, so a record that aged out since it was pushed
            // cannot be undone.
            expireRecords(stack, now);
        }
        if (stack == null || stack.isEmpty()) {
            player.m_5661_(Component.m_237115_("message.elsazo.pickaxe.undo_none")
                    .m_130940_(ChatFormatting.GRAY), true);
            return;
        }
        UndoRecord record = stack.peekLast();
        // Only the newest record is considered; when the player is in another dimension it stays
        // on the deque for a later try.
        if (!record.dimension.equals(player.m_9236_().m_46472_())) {
            MessageThrottle.sendError(player, Component.m_237115_("message.elsazo.pickaxe.undo_dimension"));
            return;
        }
        // Identical stacks are merged first, so two recorded stacks of 4 and 2 of one kind need 6
        // in the inventory, not just 4.
        List<ItemStack> profit = mergeStacks(record.items);
        for (ItemStack required : profit) {
            if (countItems(player.m_150109_(), required) < required.m_41613_()) {
                player.m_5661_(Component.m_237110_(
                        "message.elsazo.pickaxe.undo_missing", required.m_41613_(), required.m_41786_())
                        .m_130940_(ChatFormatting.RED), true);
                return;
            }
        }
        // Check every storage stack before changing anything, so the undo is all-or-nothing.
        Map<ItemStorage, List<ItemStack>> chestStacks = new LinkedHashMap<>();
        for (ChestStack tracked : record.chestItems) {
            chestStacks.computeIfAbsent(tracked.chest(), chest -> new ArrayList<>()).add(tracked.stack());
        }
        for (Map.Entry<ItemStorage, List<ItemStack>> entry : chestStacks.entrySet()) {
            for (ItemStack required : mergeStacks(entry.getValue())) {
                if (entry.getKey().countOf(ItemStorage.ItemKey.of(required)) < required.m_41613_()) {
                    player.m_5661_(Component.m_237110_(
                            "message.elsazo.pickaxe.undo_missing_chest", required.m_41613_(), required.m_41786_())
                            .m_130940_(ChatFormatting.RED), true);
                    return;
                }
            }
        }
        // The record is removed only now, after all checks have passed.
        stack.removeLast();

        for (ItemStack required : profit) {
            removeItems(player.m_150109_(), required);
        }
        // Take back what the mining put into storage.
        for (Map.Entry<ItemStorage, List<ItemStack>> entry : chestStacks.entrySet()) {
            for (ItemStack restored : mergeStacks(entry.getValue())) {
                // Each storage was checked above to hold at least this count; the return value of
                // extract is not used.
                entry.getKey().extract(ItemStorage.ItemKey.of(restored), restored.m_41613_());
                // profit is a fresh list from mergeStacks, so storage stacks can be added to it.
                // The reported total then counts items taken back from the inventory and from storage.
                profit.add(restored);
            }
        }
        if (record.experience > 0) {
            player.m_6756_(-record.experience);
        }

        ServerLevel level = player.m_284548_();
        int restored = 0;
        // A block is put back only where the current block passes m_60795_ or is a LiquidBlock,
        // WardGuard allows breaking at that spot, and no player stands inside that block's box.
        // Any other position is skipped without a message, although its items and experience have
        // already been taken back.
        for (int i = 0; i < record.positions.size(); i++) {
            BlockPos pos = record.positions.get(i);
            BlockState current = level.m_8055_(pos);
            if ((current.m_60795_() || current.m_60734_() instanceof LiquidBlock)
                    && WardGuard.canBreakAt(player, pos)
                    && level.m_45976_(Player.class, new AABB(pos)).isEmpty()) {
                level.m_7731_(pos, record.states.get(i), 2);
                restored++;
            }
        }
        player.f_36095_.m_38946_();

        // pushRecord never keeps a record without positions, so this index is valid: 7 positions
        // give index 3.
        BlockPos center = record.positions.get(record.positions.size() / 2);
        level.m_5594_(null, center, SoundEvents.f_11757_, SoundSource.PLAYERS, 0.6f, 0.7f);
        level.m_8624_(player, ParticleTypes.f_123789_, true,
                center.m_123341_() + 0.5, center.m_123342_() + 0.5, center.m_123343_() + 0.5, 30, 1.0, 1.0, 1.0, 0.05);
        int total = 0;
        for (ItemStack restoredItem : profit) {
            total += restoredItem.m_41613_();
        }
        // The message reports the number of blocks placed back, the total item count from
        // inventory and storage, and how many records remain.
        player.m_5661_(Component.m_237110_("message.elsazo.pickaxe.undone",
                restored, total, stack.size()).m_130940_(ChatFormatting.LIGHT_PURPLE), true);
    }

    /**
     * Groups stacks that ItemStack.m_150942_ treats as alike. The first of each kind is copied and
     * the counts of the rest are added to that copy, so the recorded stacks are left unchanged: [4
     * A, 3 B, 2 A] becomes [6 A, 3 B].
     */
    private static List<ItemStack> mergeStacks(List<ItemStack> stacks) {
        List<ItemStack> merged = new ArrayList<>();
        for (ItemStack stack : stacks) {
            boolean found = false;
            for (ItemStack existing : merged) {
                if (ItemStack.m_150942_(existing, stack)) {
                    existing.m_41769_(stack.m_41613_());
                    found = true;
                    break;
                }
            }
            if (!found) {
                merged.add(stack.m_41777_());
            }
        }
        return merged;
    }

    /**
     * Only the two inventory lists f_35974_ and f_35976_ are searched; any other lists do not
     * count toward the check.
     */
    private static int countItems(Inventory inventory, ItemStack value) {
        int count = 0;
        for (ItemStack stack : inventory.f_35974_) {
            if (ItemStack.m_150942_(stack, value)) {
                count += stack.m_41613_();
            }
        }
        for (ItemStack stack : inventory.f_35976_) {
            if (ItemStack.m_150942_(stack, value)) {
                count += stack.m_41613_();
            }
        }
        return count;
    }

    /**
     * Takes from f_35974_ first and then f_35976_, in slot order, until the wanted count is gone:
     * needing 10 from slots holding 6 and 8 takes all 6 from the first and 4 from the second. undo
     * has already checked the count, so remaining reaches zero.
     */
    private static void removeItems(Inventory inventory, ItemStack value) {
        int remaining = value.m_41613_();
        for (List<ItemStack> list : List.of(inventory.f_35974_, inventory.f_35976_)) {
            for (ItemStack stack : list) {
                if (remaining > 0 && ItemStack.m_150942_(stack, value)) {
                    int taken = Math.min(remaining, stack.m_41613_());
                    stack.m_41774_(taken);
                    remaining -= taken;
                }
            }
        }
        inventory.m_6596_();
    }

    /**
     * Logging out discards the player's undo history and throttle timestamp, so records cannot be
     * undone after rejoining.
     */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        undoStacks.remove(event.getEntity().m_20148_());
        lastUndoTick.remove(event.getEntity().m_20148_());
    }
}
