package dev.elsazo.stellar;

import dev.elsazo.core.MessageThrottle;
import dev.elsazo.core.TransientState;
import dev.elsazo.core.WardService;
import dev.elsazo.mining.MiningWorld;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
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

/**
 * Undo for the pickaxe. Every block a swing breaks and every drop it scoops lands in ONE history
 * entry, so a whole cube is one undo. Undo takes the drops and the XP back, then puts the blocks back
 * where only air or fluid stands now and you may build. Same-dimension only, undoable for 10 minutes.
 */
@Mod.EventBusSubscriber(modid = "elsazo")
public final class PickaxeUndo {

    /** 10 minutes, in ticks. */
    public static final long KEEP_TICKS = 10 * 60 * 20L;
    /** Caps so the history can't grow without limit. */
    private static final int MAX_HITS = 100;
    private static final int MAX_BLOCKS = 20000;

    /**
     * pos and states are parallel lists: index i of one belongs to index i of the other. Only
     * broke() adds to them, and it adds to both together.
     */
    static final class Hit {
        final ResourceKey<Level> dim;
        final long at;
        final List<BlockPos> pos = new ArrayList<>();
        final List<BlockState> states = new ArrayList<>();
        final List<ItemStack> gained = new ArrayList<>();
        int xp;

        Hit(ResourceKey<Level> dim, long at) {
            this.dim = dim;
            this.at = at;
        }
    }

    /**
     * One deque per player, oldest swing first and newest last. finish() appends at the end, and
     * prune() and the caps trim from the front.
     */
    private static final Map<UUID, Deque<Hit>> HISTORY = TransientState.track(new HashMap<>());
    private static final Map<UUID, Long> LAST_UNDO = TransientState.track(new HashMap<>());

    /** The swing collecting right now (null between swings). Broken blocks and scooped drops attach here. */
    @Nullable
    private static Hit current;

    private PickaxeUndo() {}

    /** Start collecting a swing. */
    static Hit begin(ServerPlayer player) {
        return new Hit(player.m_9236_().m_46472_(), player.f_8924_.m_129783_().m_46467_());
    }

    /** Direct what this swing collects into. */
    static void use(@Nullable Hit hit) {
        current = hit;
    }

    /** This swing broke a block. */
    static void broke(BlockPos pos, BlockState was) {
        if (current != null) {
            current.pos.add(pos.m_7949_());
            current.states.add(was);
        }
    }

    /** This swing put an item in your inventory. */
    static void gained(ItemStack stack) {
        // Empty stacks are never recorded, so merged(), count() and take() only see real items.
        if (current != null && !stack.m_41619_()) current.gained.add(stack);
    }

    /** This swing handed you xp. */
    static void gainedXp(int xp) {
        if (current != null) current.xp += xp;
    }

    /** Seal the swing into history if it broke anything. Mining-world swings aren't kept. */
    static void finish(ServerPlayer player, Hit hit) {
        // Swings that broke nothing are not kept. Neither are mining-world swings, which is why
        // undo() gives its own message there rather than "nothing to undo".
        if (hit == null || hit.pos.isEmpty() || hit.dim.equals(MiningWorld.DIM)) return;
        Deque<Hit> mine = HISTORY.computeIfAbsent(player.m_20148_(), id -> new ArrayDeque<>());
        mine.addLast(hit);
        // Age is measured against the new swing's own time, which comes from the same clock that
        // undo() reads.
        prune(mine, hit.at);
        int blocks = 0;
        for (Hit h : mine) blocks += h.pos.size();
        // Drops the oldest swings until both caps hold. A single swing of more than 20000 blocks
        // therefore evicts itself and leaves the history empty.
        while (!mine.isEmpty() && (mine.size() > MAX_HITS || blocks > MAX_BLOCKS)) {
            blocks -= mine.removeFirst().pos.size();
        }
    }

    private static void prune(Deque<Hit> mine, long now) {
        while (!mine.isEmpty() && now - mine.peekFirst().at > KEEP_TICKS) mine.removeFirst();
    }

    /** Undo your last pickaxe swing. */
    public static void undo(ServerPlayer player) {
        long now = player.f_8924_.m_129783_().m_46467_();
        // A single press must not fire twice: ignore repeats within 3 ticks.
        Long last = LAST_UNDO.get(player.m_20148_());
        // Presses at tick 100 and 102 count once, while 100 and 103 count twice. The time is
        // stored even when the undo later fails.
        if (last != null && now - last < 3) return;
        LAST_UNDO.put(player.m_20148_(), now);

        // Mining-world swings are never kept — say so rather than reporting an empty history.
        if (PickaxeRules.inMiningWorld(player)) {
            MessageThrottle.sendError(player, Component.m_237115_("message.elsazo.pickaxe.undo_mining"));
            return;
        }
        Deque<Hit> mine = HISTORY.get(player.m_20148_());
        if (mine != null) prune(mine, now);
        if (mine == null || mine.isEmpty()) {
            player.m_5661_(Component.m_237115_("message.elsazo.pickaxe.undo_none")
                    .m_130940_(ChatFormatting.GRAY), true);
            return;
        }

        // Only the newest swing is considered. If it was made in another dimension, older swings
        // stay out of reach until the player goes back there.
        Hit hit = mine.peekLast();
        if (!hit.dim.equals(player.m_9236_().m_46472_())) {
            MessageThrottle.sendError(player, Component.m_237115_("message.elsazo.pickaxe.undo_dimension"));
            return;
        }

        // Drops first: nothing is undone unless every gained item can be taken back.
        List<ItemStack> owed = merged(hit.gained);
        for (ItemStack want : owed) {
            if (count(player.m_150109_(), want) < want.m_41613_()) {
                player.m_5661_(
                        Component.m_237110_("message.elsazo.pickaxe.undo_missing", want.m_41613_(), want.m_41786_())
                                .m_130940_(ChatFormatting.RED), true);
                return;
            }
        }
        // The entry is removed before the blocks are restored, so blocks skipped below cannot be
        // retried by a second undo.
        mine.removeLast();
        for (ItemStack want : owed) take(player.m_150109_(), want);
        // Negative amount, so the XP handed out by the swing is taken away.
        if (hit.xp > 0) player.m_6756_(-hit.xp);

        ServerLevel level = player.m_284548_();
        int back = 0;
        for (int i = 0; i < hit.pos.size(); i++) {
            BlockPos pos = hit.pos.get(i);
            BlockState current = level.m_8055_(pos);
            // Only restore into air or fluid, where your ward lets you break, and where no player stands.
            if (!(current.m_60795_() || current.m_60734_() instanceof LiquidBlock)) continue;
            if (!WardService.mayBreak(player, pos)) continue;
            if (!level.m_45976_(Player.class, new AABB(pos)).isEmpty()) continue;
            level.m_7731_(pos, hit.states.get(i), 2);
            back++;
        }
        player.f_36095_.m_38946_();

        // The middle recorded position anchors the effects. finish() guarantees the list is not
        // empty.
        BlockPos center = hit.pos.get(hit.pos.size() / 2);
        level.m_5594_(null, center, SoundEvents.f_11757_, SoundSource.PLAYERS, 0.6f, 0.7f);
        level.m_8624_(player, ParticleTypes.f_123789_, true,
                center.m_123341_() + 0.5, center.m_123342_() + 0.5, center.m_123343_() + 0.5, 30, 1.0, 1.0, 1.0, 0.05);
        int items = 0;
        for (ItemStack stack : owed) items += stack.m_41613_();
        // After removeLast(), mine.size() is the number of swings still undoable.
        player.m_5661_(Component.m_237110_("message.elsazo.pickaxe.undone", back, items, mine.size())
                .m_130940_(ChatFormatting.LIGHT_PURPLE), true);
    }

    /** Merge a swing's scooped drops by item and tags so one undo takes back each kind once. */
    private static List<ItemStack> merged(List<ItemStack> stacks) {
        List<ItemStack> out = new ArrayList<>();
        for (ItemStack stack : stacks) {
            boolean added = false;
            for (ItemStack existing : out) {
                if (ItemStack.m_150942_(existing, stack)) {
                    // Counts accumulate on the entry already in out, which was added at 283, not
                    // on the recorded stack.
                    existing.m_41769_(stack.m_41613_());
                    added = true;
                    break;
                }
            }
            if (!added) out.add(stack.m_41777_());
        }
        return out;
    }

    private static int count(Inventory inv, ItemStack want) {
        int total = 0;
        // Main and offhand-style lists are both scanned. take() walks the same two lists, so what
        // count() finds is what take() can remove.
        for (ItemStack stack : inv.f_35974_) if (ItemStack.m_150942_(stack, want)) total += stack.m_41613_();
        for (ItemStack stack : inv.f_35976_) if (ItemStack.m_150942_(stack, want)) total += stack.m_41613_();
        return total;
    }

    private static void take(Inventory inv, ItemStack want) {
        int left = want.m_41613_();
        for (List<ItemStack> list : List.of(inv.f_35974_, inv.f_35976_)) {
            for (ItemStack stack : list) {
                // Stops shrinking once the wanted amount is reached. The outer loop still runs but
                // takes nothing more.
                if (left <= 0) break;
                if (!ItemStack.m_150942_(stack, want)) continue;
                int n = Math.min(left, stack.m_41613_());
                stack.m_41774_(n);
                left -= n;
            }
        }
        inv.m_6596_();
    }

    /** History is dropped on logout. */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Both maps are cleared, so a player who logs back in starts with no history and no repeat
        // delay.
        HISTORY.remove(event.getEntity().m_20148_());
        LAST_UNDO.remove(event.getEntity().m_20148_());
    }
}
