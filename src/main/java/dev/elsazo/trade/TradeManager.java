/*
 * Runs two-player item trades at trade tables. The first player to call startTrade creates a
 * session for a table; the second joins it, which starts the timeout clock and replaces the blocks
 * around both players with a forcefield shell after saving snapshots of them. Each side's offer
 * lives in a 9-slot container, and any slot change clears both confirmations; once both sides
 * confirm, complete swaps the items and gives out receipts. Every ending (completion, cancel,
 * timeout, death, logout, dimension change or server stop) passes through finishSession, which
 * drops the session from both static maps and queues the snapshots for restoration
 * RETURN_DELAY_TICKS later. State is mirrored into TradeSavedData after each change so that a
 * later start can restore leftover shells and return unreturned offers at login.
 */
package dev.elsazo.trade;

import dev.elsazo.core.MessageThrottle;
import dev.elsazo.data.ZoneManager;
import dev.elsazo.data.PlayerIdentity;
import dev.elsazo.gadget.RecallCrystal;
import dev.elsazo.receipt.ReceiptSavedData;
import dev.elsazo.stellar.forcefield.ForcefieldPaneBlock;
import dev.elsazo.stellar.forcefield.ModRegistry;
import dev.elsazo.ultima.UltimaManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiFunction;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkHooks;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * Manages trade sessions at trade tables: two players place offers, and once both confirm the items are exchanged.
 * While both are present a forcefield shell encloses them; it is restored to the original blocks shortly after the session ends.
 * Sessions are cancelled by death, logout, dimension change or timeout; items of offline players are returned on their next login.
 */
@Mod.EventBusSubscriber(modid = "elsazo")
public final class TradeManager {
    /**
     * All state and behaviour are static; the class is never instantiated.
     */
    private TradeManager() {
    }

    /**
     * Size of each side's offer container; complete and saveData loop up to this count rather than
     * asking the container.
     */
    public static final int SLOT_COUNT = 9;
    /**
     * Combined update flags used for every block placed or restored by the shell code.
     */
    private static final int BLOCK_UPDATE_FLAG = 2 | 16;
    /**
     * Counted from startTick, so only from the moment a partner joins: 20 * 60 * 3 = 3600 ticks,
     * and a session started at tick 1000 ends with a timeout at tick 4600.
     */
    public static final long TIMEOUT_TICKS = 20L * 60 * 3; // 最长交易周期 3 分钟

    /**
     * One block replaced by the shell, with its block entity data (null when it had none) so
     * restoreBlocks can put back both the block and its contents.
     */
    public record BlockSnapshot(BlockPos pos, BlockState state, @Nullable CompoundTag tag) {
    }

    /**
     * One session per table key. The creator is the owner and the joiner the partner. The owner
     * side is what the boolean "self"/"waiting" arguments select elsewhere.
     */
    static final class TradeSession {
        final ResourceKey<Level> dimension;
        final BlockPos pos;
        final String key;
        UUID ownerId;
        String ownerName;
        @Nullable UUID partnerId;
        /**
         * Stays empty until someone joins, and the owner's menu header is taken from it when the
         * owner opens the screen.
         */
        String partnerName = "";
        final SimpleContainer ownerSlots = new SimpleContainer(SLOT_COUNT);
        final SimpleContainer partnerSlots = new SimpleContainer(SLOT_COUNT);
        boolean ownerConfirmed;
        boolean partnerConfirmed;
        /**
         * Set before any items leave the containers, so the slot listeners stop resetting and
         * saving, and a second end call does nothing.
         */
        boolean closed;
        /**
         * -1 while the owner waits alone; tickSessions skips negative values, so a lone owner
         * never times out.
         */
        long startTick = -1L;
        /**
         * Snapshots of the shell currently standing; finishSession hands a copy of them to a
         * PendingReturn.
         */
        final List<BlockSnapshot> savedBlocks = new ArrayList<>();

        TradeSession(ResourceKey<Level> dimension, BlockPos pos, ServerPlayer owner) {
            this.dimension = dimension;
            this.pos = pos.m_7949_();
            // Same key formula as in startTrade, joinOrCreateSession and isPosInTrade; lookups in
            // sessionsByKey and pendingReturns only match if all of them build it identically.
            this.key = dimension.m_135782_() + "@" + pos.m_121878_();
            this.ownerId = owner.m_20148_();
            this.ownerName = owner.m_36316_().getName();
        }

        boolean isOwner(Player player) {
            return player.m_20148_().equals(ownerId);
        }

        /**
         * true selects the owner's container, false the partner's.
         */
        SimpleContainer getSlots(boolean self) {
            return self ? this.ownerSlots : this.partnerSlots;
        }

        /**
         * Exposes three live values to the menu, each computed on every read. Index 0 is the
         * viewer's own confirmation, index 1 is the other side's, and any other index reports
         * whether a partner has joined. Writes are ignored.
         */
        ContainerData createMenuData(boolean self) {
            return new ContainerData() {
                @Override
                public int m_6413_(int i) {
                    return switch (i) {
                        case 0 -> (self ? TradeSession.this.ownerConfirmed : TradeSession.this.partnerConfirmed) ? 1 : 0;
                        case 1 -> (self ? TradeSession.this.partnerConfirmed : TradeSession.this.ownerConfirmed) ? 1 : 0;
                        default -> TradeSession.this.partnerId != null ? 1 : 0;
                    };
                }

                @Override
                public void m_8050_(int i, int value) {
                }

                @Override
                public int m_6499_() {
                    // Matches the three indices handled above.
                    return 3;
                }
            };
        }
    }

    /**
     * sessionsByKey has one entry per table. sessionsByPlayer maps both participants to the same
     * session object. joinOrCreateSession and finishSession update both maps together.
     */
    private static final Map<String, TradeSession> sessionsByKey = new HashMap<>();
    private static final Map<UUID, TradeSession> sessionsByPlayer = new HashMap<>();

    /**
     * A shell that outlives its session until returnTick. players holds the owner first and then
     * the partner if there was one; saveData relies on that order.
     */
    record PendingReturn(ResourceKey<Level> level, String key, BlockPos pos, List<BlockSnapshot> snapshots,
                         List<UUID> players, long returnTick) {
    }

    private static final List<PendingReturn> pendingReturns = new ArrayList<>();
    /**
     * Resolves an online player by UUID for raiseForcefield. It is package-visible and not final,
     * so it can be reassigned.
     */
    static BiFunction<MinecraftServer, UUID, ServerPlayer> playerLookup = (server, playerId) -> server.m_6846_().m_11259_(playerId);
    /**
     * Remembered in joinOrCreateSession so the container listeners, which receive no server, can
     * save and sync; it is null until the first session is created.
     */
    @Nullable
    private static MinecraftServer server;
    /**
     * 40 ticks, two seconds at 20 ticks per second, between a session ending and its shell being
     * taken down.
     */
    public static final long RETURN_DELAY_TICKS = 40L;

    /**
     * A block of a trade table is first mapped to the table origin through getOrigin; any other
     * block is looked up by its own position. The check is true while a live session or a pending
     * return holds that key. It is used to cancel block breaks and to strip blocks from
     * explosions.
     */
    public static boolean isPosInTrade(Level level, BlockPos targetPos) {
        BlockState state = level.m_8055_(targetPos);
        if (state.m_60734_() instanceof TradeTableBlock tableBlock) targetPos = tableBlock.getOrigin(targetPos, state);
        String levelKey = level.m_46472_().m_135782_() + "@" + targetPos.m_121878_();
        return sessionsByKey.containsKey(levelKey) || pendingReturns.stream().anyMatch(p -> p.key().equals(levelKey));
    }

    /**
     * Mirrors the offers into the table's block entity, or passes nulls when clear is set. Nothing
     * happens if the level is missing, the position check fails or the block entity is not a
     * TradeTableBlockEntity.
     */
    private static void syncContainers(MinecraftServer server, TradeSession session, boolean clear) {
        ServerLevel level = server.m_129880_(session.dimension);
        if (level != null && level.m_46749_(session.pos) && level.m_7702_(session.pos) instanceof TradeTableBlockEntity be)
            be.copyFrom(clear ? null : session.ownerSlots, clear ? null : session.partnerSlots);
    }

    /**
     * True from the moment a player creates or joins a session, including while waiting alone.
     */
    public static boolean isInTrade(Player player) {
        return sessionsByPlayer.containsKey(player.m_20148_());
    }

    /**
     * Stricter than isInTrade: it needs a joined partner on a session that is not closed, or a
     * pending return that lists the player in the player's current dimension. onAttack uses it, so
     * protection lasts until the shell is taken down.
     */
    public static boolean isTradeLocked(ServerPlayer player) {
        TradeSession session = sessionsByPlayer.get(player.m_20148_());
        if (session != null && session.partnerId != null && !session.closed) return true;
        return pendingReturns.stream().anyMatch(pending -> pending.players().contains(player.m_20148_()) && pending.level().equals(player.m_9236_().m_46472_()));
    }

    /**
     * Matches the player in pending returns of any dimension.
     */
    private static boolean hasPendingReturn(UUID playerId) {
        return pendingReturns.stream().anyMatch(pending -> pending.players().contains(playerId));
    }

    /**
     * All sessions read time from the same level, so timeouts and return ticks share one clock
     * across dimensions.
     */
    private static long getGameTime(MinecraftServer server) {
        return server.m_129783_().m_46467_();
    }

    /**
     * Returns the live stacks of the caller's own side, not copies, or an empty list when the
     * player is not in a session.
     */
    public static List<ItemStack> getOffer(Player player) {
        TradeSession session = sessionsByPlayer.get(player.m_20148_());
        if (session == null) return List.of();
        SimpleContainer container = session.getSlots(session.isOwner(player));
        List<ItemStack> offer = new ArrayList<>();
        for (int i = 0; i < container.m_6643_(); i++) {
            offer.add(container.m_8020_(i));
        }
        return offer;
    }

    /**
     * The checks run in order, and the first failure stops the call. A player already in a session
     * is ignored silently. Then come a pending return for the player or the table, a full table,
     * the caller's combat timer and the waiting owner's combat timer. For example, joining while
     * the owner has 5 combat seconds left sends partner_combat with the owner's name and 5.
     */
    public static void startTrade(ServerPlayer player, BlockPos tablePos) {
        ServerLevel level = player.m_284548_();
        String key = level.m_46472_().m_135782_() + "@" + tablePos.m_121878_();
        if (sessionsByPlayer.containsKey(player.m_20148_())) return;
        // 交易电场结束后仍有退场逻辑与快照，不能立刻开下一场
        if (hasPendingReturn(player.m_20148_()) || pendingReturns.stream().anyMatch(pending -> pending.key().equals(key))) {
            MessageThrottle.sendError(player, Component.m_237115_("message.elsazo.trade.wait"));
            return;
        }
        TradeSession existing = sessionsByKey.get(key);
        if (existing != null && existing.partnerId != null) {
            MessageThrottle.sendError(player, Component.m_237115_("message.elsazo.trade.full"));
            return;
        }
        int selfCombat = RecallCrystal.getCombatSecondsLeft(player);
        if (selfCombat > 0) {
            MessageThrottle.sendError(player, Component.m_237110_("message.elsazo.trade.combat", selfCombat));
            return;
        }
        // From the joiner's view the "partner" is the existing owner; an offline owner counts as 0
        // combat seconds.
        ServerPlayer partnerPlayer = existing == null ? null : level.m_7654_().m_6846_().m_11259_(existing.ownerId);
        int partnerCombat = partnerPlayer == null ? 0 : RecallCrystal.getCombatSecondsLeft(partnerPlayer);
        if (partnerCombat > 0) {
            MessageThrottle.sendError(player, Component.m_237110_("message.elsazo.trade.partner_combat", existing.ownerName, partnerCombat));
            return;
        }
        // Captured before joinOrCreateSession, after which the key always exists.
        boolean wasEmpty = existing == null;
        TradeSession session = joinOrCreateSession(player, tablePos);
        // The creator passes waiting=true and so gets the owner side of the menu.
        openMenu(player, session, wasEmpty);
        if (wasEmpty) {
            player.m_5661_(Component.m_237115_("message.elsazo.trade.waiting").m_130940_(ChatFormatting.GRAY), true);
        } else {
            // session.partnerName was just set to the joiner, so the owner is told who arrived.
            ServerPlayer partner = level.m_7654_().m_6846_().m_11259_(session.ownerId);
            if (partner != null) {
                TradeMessagePacket.send(partner, session.partnerName);
            }
        }
        level.m_5594_(null, tablePos, SoundEvents.f_11736_, SoundSource.BLOCKS, 0.6F, 1.6F);
    }

    /**
     * Performs no checks itself; callers must first ensure, as startTrade does, that the table has
     * no partner yet. Creating a session registers a listener on both containers so that any slot
     * change resets confirmations. Joining sets the partner, starts the clock and raises the
     * shell.
     */
    static TradeSession joinOrCreateSession(ServerPlayer player, BlockPos tablePos) {
        ServerLevel level = player.m_284548_();
        server = level.m_7654_();
        String key = level.m_46472_().m_135782_() + "@" + tablePos.m_121878_();
        TradeSession session = sessionsByKey.get(key);
        if (session == null) {
            session = new TradeSession(level.m_46472_(), tablePos, player);
            sessionsByKey.put(key, session);
            sessionsByPlayer.put(player.m_20148_(), session);
            // The listener lambdas need an effectively final variable because session is
            // reassigned above.
            TradeSession finalSession = session;
            session.ownerSlots.m_19164_(inventory -> {
                resetConfirmations(finalSession);
            });
            session.partnerSlots.m_19164_(inventory -> {
                resetConfirmations(finalSession);
            });
        } else {
            session.partnerId = player.m_20148_();
            session.partnerName = player.m_36316_().getName();
            sessionsByPlayer.put(player.m_20148_(), session);
            // The timeout clock starts at the join, not when the owner created the session.
            session.startTick = getGameTime(server);
            raiseForcefield(level, session);
        }
        // Persisted after both branches so that a restart finds the session and its offers.
        saveData(server);
        return session;
    }

    /**
     * For the owner, waiting is true: own slots come from getSlots(true), the other side from
     * getSlots(false), and the ContainerData is built for the same side. The partner gets the
     * reverse.
     */
    private static void openMenu(ServerPlayer player, TradeSession session, boolean waiting) {
        // Taken once when the screen opens: the owner sees partnerName, still empty while waiting,
        // and the partner sees ownerName.
        String partnerName = waiting ? session.partnerName : session.ownerName;
        NetworkHooks.openScreen(player, new SimpleMenuProvider(
                (containerId, inv, p) -> new TradeMenu(containerId, inv, session.getSlots(waiting), session.getSlots(!waiting), session.createMenuData(waiting), session, session.pos),
                Component.m_237115_("block.elsazo.trade_block")
        ), buffer -> {
            buffer.m_130064_(session.pos);
            buffer.m_130072_(partnerName, 32);
        });
    }

    /**
     * Called from the slot listeners. Once closed it returns early, so items removed during a
     * return or an exchange do not re-save or re-sync a finished session.
     */
    private static void resetConfirmations(TradeSession session) {
        if (session.closed) return;
        session.ownerConfirmed = false;
        session.partnerConfirmed = false;
        if (server != null) {
            saveData(server);
            syncContainers(server, session, false);
        }
    }

    /**
     * waiting=true flips the owner's flag. Nothing happens before a partner has joined. Because
     * any slot change clears both flags, two true flags always refer to the current offers. Owner
     * confirms (true,false), partner confirms (true,true), and complete runs at once.
     */
    static void toggleConfirm(TradeSession session, boolean waiting, ServerPlayer player) {
        if (session.closed || session.partnerId == null) return;
        if (waiting) session.ownerConfirmed = !session.ownerConfirmed;
        else session.partnerConfirmed = !session.partnerConfirmed;
        player.m_9236_().m_5594_(null, session.pos, SoundEvents.f_12490_.m_203334_(), SoundSource.BLOCKS, 0.4F, 1.2F);
        if (session.ownerConfirmed && session.partnerConfirmed) {
            complete(player.f_8924_, session);
        }
    }

    /**
     * The standard ending for death, logout, dimension change and server stop.
     */
    static void cancel(MinecraftServer server, TradeSession session) {
        long now = getGameTime(server);
        endSession(server, session, "message.elsazo.trade.cancelled", now);
    }

    /**
     * Returns without effect when the session is already closed. Each side's items go back to that
     * side's own player, or into saved pending items if the player is offline. finishSession runs
     * next, and the message goes to whoever is still online.
     */
    static void endSession(MinecraftServer server, TradeSession session, String messageKey, long now) {
        if (session.closed) return;
        session.closed = true;
        ServerPlayer owner = server.m_6846_().m_11259_(session.ownerId);
        ServerPlayer partner = session.partnerId == null ? null : server.m_6846_().m_11259_(session.partnerId);
        returnItems(server, session.ownerId, owner, session.ownerSlots);
        if (session.partnerId != null) returnItems(server, session.partnerId, partner, session.partnerSlots);
        finishSession(server, session, owner, partner, now);
        for (ServerPlayer receiver : new ServerPlayer[]{owner, partner}) {
            if (receiver != null)
                receiver.m_5661_(Component.m_237115_(messageKey).m_130940_(ChatFormatting.GRAY), true);
        }
    }

    /**
     * Both players must be online, otherwise the trade becomes a cancel and each side gets its own
     * items back.
     */
    private static void complete(MinecraftServer server, TradeSession session) {
        ServerPlayer owner = server.m_6846_().m_11259_(session.ownerId);
        ServerPlayer partner = session.partnerId == null ? null : server.m_6846_().m_11259_(session.partnerId);
        if (owner == null || partner == null) {
            cancel(server, session);
            return;
        }
        // Set before the slots are emptied so the listeners neither reset nor save mid-swap, and
        // any later endSession call is a no-op.
        session.closed = true;
        List<String> ownerItems = new ArrayList<>();
        List<String> partnerItems = new ArrayList<>();
        // Descriptions are collected before the next loop empties the slots, so the receipt lists
        // what each side gave.
        for (int i = 0; i < SLOT_COUNT; i++) {
            if (!session.ownerSlots.m_8020_(i).m_41619_())
                ownerItems.add(ReceiptSavedData.describe(session.ownerSlots.m_8020_(i)));
            if (!session.partnerSlots.m_8020_(i).m_41619_())
                partnerItems.add(ReceiptSavedData.describe(session.partnerSlots.m_8020_(i)));
        }
        // Each stack taken from owner slot i goes to the partner, and each stack from partner slot
        // i goes to the owner.
        for (int i = 0; i < SLOT_COUNT; i++) {
            giveItem(owner, partner, session.ownerSlots.m_8016_(i));
            giveItem(partner, owner, session.partnerSlots.m_8016_(i));
        }
        ZoneManager.get(server).log("trade: " + session.ownerName + " <-> " + session.partnerName + " at " + session.pos.m_123344_());
        // The location text is the dimension path followed by the x, y and z of the table.
        ReceiptSavedData.ReceiptRecord record = new ReceiptSavedData.ReceiptRecord(UUID.randomUUID(), "TRADE", System.currentTimeMillis(), session.ownerName, session.ownerId, session.partnerName, session.partnerId, ownerItems, partnerItems, session.dimension.m_135782_().m_135815_() + " " + session.pos.m_123341_() + " " + session.pos.m_123342_() + " " + session.pos.m_123343_());
        for (ServerPlayer player : new ServerPlayer[]{owner, partner}) {
            giveOrDrop(player, ReceiptSavedData.createReceiptItem(server, record));
        }
        // 成交时在桌面上方喷出金色粒子
        ServerLevel level = server.m_129880_(session.dimension);
        if (level != null) {
            level.m_8767_(new DustParticleOptions(new Vector3f(0.95F, 0.78F, 0.30F), 1.2F),
                    session.pos.m_123341_() + 0.5, session.pos.m_123342_() + 1.2, session.pos.m_123343_() + 0.5,
                    40, 0.8, 0.4, 0.8, 0.05);
            level.m_8767_(ParticleTypes.f_123748_,
                    session.pos.m_123341_() + 0.5, session.pos.m_123342_() + 1.4, session.pos.m_123343_() + 0.5,
                    14, 0.9, 0.4, 0.9, 0.0);
            level.m_5594_(null, session.pos, SoundEvents.f_144243_, SoundSource.BLOCKS, 1.0F, 1.2F);
        }
        for (ServerPlayer receiver : new ServerPlayer[]{owner, partner}) {
            receiver.m_5661_(Component.m_237115_("message.elsazo.trade.done").m_130940_(ChatFormatting.GREEN), true);
            receiver.m_6330_(SoundEvents.f_12275_, SoundSource.PLAYERS, 0.6F, 1.4F);
        }
        // Runs last so the shell snapshots are queued for return and both menus are closed after
        // the items have moved.
        finishSession(server, session, owner, partner, getGameTime(server));
    }

    /**
     * Shared tail of every ending. Queues a PendingReturn only when a shell was built; a session
     * whose partner never joined frees its table at once. With now = 1000 the shell is taken down
     * at tick 1040.
     */
    private static void finishSession(MinecraftServer server, TradeSession session, @Nullable ServerPlayer owner, @Nullable ServerPlayer partner, long now) {
        syncContainers(server, session, true);
        sessionsByKey.remove(session.key);
        sessionsByPlayer.remove(session.ownerId);
        if (session.partnerId != null) sessionsByPlayer.remove(session.partnerId);
        if (!session.savedBlocks.isEmpty()) {
            List<UUID> players = new ArrayList<>();
            players.add(session.ownerId);
            if (session.partnerId != null) players.add(session.partnerId);
            // The copied list belongs to the pending return from here on.
            pendingReturns.add(new PendingReturn(session.dimension, session.key, session.pos, new ArrayList<>(session.savedBlocks), players, now + RETURN_DELAY_TICKS));
            // Emptied so the session no longer holds snapshots that the pending return will
            // restore.
            session.savedBlocks.clear();
        }
        for (ServerPlayer receiver : new ServerPlayer[]{owner, partner}) {
            if (receiver != null && receiver.f_36096_ instanceof TradeMenu) receiver.m_6915_();
        }
        saveData(server);
    }

    /**
     * Ultima and soul items are handed over through UltimaManager. Other stacks are added to the
     * receiver's inventory and dropped at the receiver if adding fails.
     */
    private static void giveItem(ServerPlayer from, ServerPlayer to, ItemStack stack) {
        if (stack.m_41619_()) return;
        if (UltimaManager.isUltima(stack)) {
            UltimaManager.tradeUltima(from, to, stack);
            return;
        }
        if (UltimaManager.isSoul(stack)) {
            UltimaManager.handSoulTo(from, to, stack);
            return;
        }
        // The drop happens at the receiver, not at the table.
        if (!to.m_150109_().m_36054_(stack)) to.m_36176_(stack, false);
    }

    /**
     * Online players receive their stacks through giveOrDrop. For offline players, stacks are
     * appended to the saved pending items and the data is marked dirty after each one. Ultima
     * stacks of offline players are not stored here.
     */
    private static void returnItems(MinecraftServer server, UUID playerId, @Nullable ServerPlayer player, Container container) {
        for (int i = 0; i < container.m_6643_(); i++) {
            ItemStack stack = container.m_8016_(i);
            if (stack.m_41619_()) continue;
            // 离线玩家的物品存入待归还列表，Ultima 物品除外
            if (player != null) giveOrDrop(player, stack);
            else if (!UltimaManager.isUltima(stack)) {
                TradeSavedData.getOrCreate(server).getPendingItems(playerId).add(stack);
                TradeSavedData.getOrCreate(server).m_77762_();
            }
        }
    }

    /**
     * Ultima and soul items both go to UltimaManager.returnItem instead of the inventory.
     */
    static void giveOrDrop(ServerPlayer player, ItemStack stack) {
        if (UltimaManager.isUltima(stack) || UltimaManager.isSoul(stack)) {
            UltimaManager.returnItem(player, stack);
            return;
        }
        if (!player.m_150109_().m_36054_(stack)) player.m_36176_(stack, false);
    }

    /**
     * Any earlier shell of this session is restored first. Only participants who are online and in
     * this same level give a center, so with neither present no shell is built.
     */
    private static void raiseForcefield(ServerLevel level, TradeSession session) {
        clearForcefield(level, session);
        List<BlockPos> actualPositions = new ArrayList<>();
        List<ServerPlayer> participants = new ArrayList<>();
        for (UUID playerId : new UUID[]{session.ownerId, session.partnerId}) {
            ServerPlayer participant = playerId == null ? null : playerLookup.apply(level.m_7654_(), playerId);
            // Reference comparison: a participant in another dimension is left out.
            if (participant == null || participant.m_9236_() != level) continue;
            actualPositions.add(participant.m_20183_());
            participants.add(participant);
        }
        session.savedBlocks.addAll(buildForcefield(level, actualPositions, participants));
        level.m_5594_(null, session.pos, SoundEvents.f_11739_, SoundSource.BLOCKS, 0.8F, 1.4F);
    }

    /**
     * Each center gives an inner box 3 wide, 3 tall and 3 deep: x-1..x+1, feet y..y+2, z-1..z+1.
     * The shell is the one-block layer around each box. Example: centers (0,64,0) and (3,64,0)
     * merge into x -1..4, y 64..66, z -1..1, and the shell spans x -2..5, y 63..67, z -2..2.
     */
    public static List<BlockSnapshot> buildForcefield(ServerLevel level, List<BlockPos> centers, List<ServerPlayer> participants) {
        List<BlockSnapshot> savedBlocks = new ArrayList<>();
        List<int[]> boxes = new ArrayList<>();
        for (BlockPos c : centers) {
            int[] box = {c.m_123341_() - 1, c.m_123342_(), c.m_123343_() - 1, c.m_123341_() + 1, c.m_123342_() + 2, c.m_123343_() + 1};
            boolean merged = false;
            // Boxes merge when their x and z ranges come within 4 blocks and their floor heights
            // differ by at most 4; the existing box grows to cover both. A box may merge into more
            // than one existing box.
            for (int[] b : boxes) if (box[0] <= b[3]+4 && box[3] >= b[0]-4 && box[2] <= b[5]+4 && box[5] >= b[2]-4 && Math.abs(box[1]-b[1]) <= 4) { b[0]=Math.min(b[0],box[0]); b[1]=Math.min(b[1],box[1]); b[2]=Math.min(b[2],box[2]); b[3]=Math.max(b[3],box[3]); b[4]=Math.max(b[4],box[4]); b[5]=Math.max(b[5],box[5]); merged=true; }
            if (!merged) boxes.add(box);
        }
        BlockState forcefield = ModRegistry.PANE_BLOCK.get().m_49966_();
        for (int[] b : boxes) {
            // Covers the inner box plus the shell layer; the maximum is +2 because the outer shell
            // block at b[3]+1 spans to b[3]+2. Non-participants found inside are moved to y =
            // b[4]+2, just above the top shell layer at b[4]+1.
            AABB membraneBox = new AABB(b[0] - 1, b[1] - 1, b[2] - 1, b[3] + 2, b[4] + 2, b[5] + 2);
            // 把不参与交易的玩家移到电场顶上
            for (ServerPlayer player : level.m_6443_(ServerPlayer.class, membraneBox, entity -> !participants.contains(entity)))
                player.m_6021_(player.m_20185_(), b[4] + 2.0, player.m_20189_());
            for (int x = b[0] - 1; x <= b[3] + 1; x++) {
                for (int y = b[1] - 1; y <= b[4] + 1; y++) {
                    for (int z = b[2] - 1; z <= b[5] + 1; z++) {
                        // True only for the one-block layer outside the inner box; interior
                        // positions are left untouched.
                        boolean shell = x < b[0] || x > b[3] || y < b[1] || y > b[4] || z < b[2] || z > b[5];
                        if (!shell) continue;
                        BlockPos p = new BlockPos(x, y, z);
                        // Positions failing either level check get neither a pane nor a snapshot.
                        if (level.m_151570_(p) || !level.m_46749_(p)) continue;
                        BlockState old = level.m_8055_(p);
                        ResourceLocation id = ForgeRegistries.BLOCKS.getKey(old.m_60734_());
                        // 跳过已有电场方块、本模组方块和不可破坏的方块，快照只保存原始方块
                        if (ForcefieldPaneBlock.isPane(old) || (id != null && id.m_135827_().equals("elsazo")) || !old.m_60795_() && old.m_60800_(level, p) < 0) continue;
                        BlockEntity oldEntity = level.m_7702_(p);
                        // Read before the clear below, or the snapshot would hold an emptied
                        // container.
                        CompoundTag tag = oldEntity == null ? null : oldEntity.m_187480_();
                        // 容器内容已存入快照，清空容器
                        if (oldEntity instanceof Container container) container.m_6211_();
                        // Snapshots keep placement order, and restoreBlocks walks them in reverse.
                        savedBlocks.add(new BlockSnapshot(p, old, tag)); level.m_7731_(p, forcefield, BLOCK_UPDATE_FLAG);
                    }
                }
            }
        }
        return savedBlocks;
    }

    private static void clearForcefield(ServerLevel level, TradeSession session) {
        restoreBlocks(level, session.savedBlocks);
        session.savedBlocks.clear();
    }

    /**
     * Walks the list backwards and restores only positions that still hold a pane, so a block
     * changed since the shell went up is left alone. Saved block entity data is loaded back and
     * marked changed, then an update is sent with the restored state.
     */
    public static void restoreBlocks(ServerLevel level, List<BlockSnapshot> snapshots) {
        for (int i = snapshots.size() - 1; i >= 0; i--) {
            BlockSnapshot s = snapshots.get(i);
            // Skipped snapshots are simply dropped; callers clear or discard the list afterwards.
            if (!ForcefieldPaneBlock.isPane(level.m_8055_(s.pos())))
                continue;
            level.m_7731_(s.pos(), s.state(), BLOCK_UPDATE_FLAG);
            if (s.tag() != null) {
                BlockEntity be = level.m_7702_(s.pos());
                if (be != null) {
                    be.m_142466_(s.tag());
                    be.m_6596_();
                }
            }
            level.m_7260_(s.pos(), s.state(), s.state(), 2);
        }
    }

    /**
     * Acts only in the END phase and returns early when there are neither sessions nor pending
     * returns.
     */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        if (sessionsByKey.isEmpty() && pendingReturns.isEmpty()) return;
        MinecraftServer server = event.getServer();
        tickSessions(server, getGameTime(server));
    }

    /**
     * Iterates over a copy because endSession removes entries from sessionsByKey during the loop.
     */
    static void tickSessions(MinecraftServer server, long now) {
        // Only sessions with a partner have startTick >= 0, so only they can time out.
        for (TradeSession session : new ArrayList<>(sessionsByKey.values())) {
            if (!session.closed && session.startTick >= 0 && now - session.startTick >= TIMEOUT_TICKS)
                endSession(server, session, "message.elsazo.trade.timeout", now);
        }
        tickPendingReturns(server, now);
    }

    /**
     * A return is due once now >= returnTick. It is removed before restoring, and if its level is
     * missing the snapshots are discarded. Saves only when something was removed.
     */
    static void tickPendingReturns(MinecraftServer server, long now) {
        boolean changed = false;
        for (Iterator<PendingReturn> iterator = pendingReturns.iterator(); iterator.hasNext(); ) {
            PendingReturn pending = iterator.next();
            if (now < pending.returnTick()) continue;
            iterator.remove();
            changed = true;
            ServerLevel level = server.m_129880_(pending.level());
            if (level != null) {
                restoreBlocks(level, pending.snapshots());
                level.m_5594_(null, pending.pos(), SoundEvents.f_11738_, SoundSource.BLOCKS, 0.6F, 1.4F);
            }
        }
        if (changed) saveData(server);
    }

    /**
     * Rebuilds the whole saved list on every call from the live sessions and the pending returns.
     * Offers are stored as copies, and pending returns are stored with empty offers.
     */
    private static void saveData(MinecraftServer server) {
        TradeSavedData data = TradeSavedData.getOrCreate(server);
        data.sessions.clear();
        for (TradeSession session : sessionsByKey.values()) {
            // playerA is the owner and playerB the partner, which may be null.
            TradeSavedData.SavedSession saved = new TradeSavedData.SavedSession(session.dimension, new ArrayList<>(session.savedBlocks), session.ownerId, session.partnerId, new ArrayList<>(), new ArrayList<>());
            for (int i = 0; i < SLOT_COUNT; i++) {
                saved.offerA().add(session.ownerSlots.m_8020_(i).m_41777_());
                saved.offerB().add(session.partnerSlots.m_8020_(i).m_41777_());
            }
            data.sessions.add(saved);
        }
        for (PendingReturn p : pendingReturns)
            data.sessions.add(new TradeSavedData.SavedSession(p.level(), new ArrayList<>(p.snapshots()), p.players().get(0), p.players().size() > 1 ? p.players().get(1) : null, new ArrayList<>(), new ArrayList<>()));
        data.m_77762_();
    }

    /**
     * Entries still saved from the previous run are treated alike: their shells are restored if
     * the level exists, and non-empty, non-Ultima offers become pending items for their owners.
     * The list is then cleared.
     */
    @SubscribeEvent
    public static void onStarted(ServerStartedEvent event) {
        MinecraftServer server = event.getServer();
        TradeSavedData data = TradeSavedData.getOrCreate(server);
        for (TradeSavedData.SavedSession saved : data.sessions) {
            ServerLevel level = server.m_129880_(saved.level());
            if (level != null) restoreBlocks(level, saved.bubble());
            for (ItemStack stack : saved.offerA())
                if (!stack.m_41619_() && !UltimaManager.isUltima(stack)) data.getPendingItems(saved.playerA()).add(stack);
            if (saved.playerB() != null) {
                for (ItemStack stack : saved.offerB())
                    if (!stack.m_41619_() && !UltimaManager.isUltima(stack))
                        data.getPendingItems(saved.playerB()).add(stack);
            }
        }
        data.sessions.clear();
        data.m_77762_();
    }

    /**
     * Cancels every live session so that items go back or into pending storage. Passing
     * Long.MAX_VALUE makes every pending return due at once, so all shells are restored before
     * shutdown.
     */
    @SubscribeEvent
    public static void onStopping(ServerStoppingEvent event) {
        for (TradeSession session : new ArrayList<>(sessionsByKey.values())) cancel(event.getServer(), session);
        tickPendingReturns(event.getServer(), Long.MAX_VALUE);
    }

    /**
     * Pending stacks are removed from the saved map before being handed out, so each is given only
     * once.
     */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        TradeSavedData data = TradeSavedData.getOrCreate(player.f_8924_);
        List<ItemStack> pending = data.pendingOffers.remove(player.m_20148_());
        if (pending == null) return;
        pending.forEach(stack -> giveOrDrop(player, stack));
        data.m_77762_();
        player.m_213846_(Component.m_237115_("message.elsazo.trade.returned").m_130940_(ChatFormatting.GRAY));
    }

    /**
     * A logout cancels the session, so an offline player's items become pending items.
     */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        TradeSession session = sessionsByPlayer.get(event.getEntity().m_20148_());
        if (session != null && event.getEntity() instanceof ServerPlayer player) cancel(player.f_8924_, session);
    }

    /**
     * HIGHEST priority runs the cancel before lower-priority death handlers.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            TradeSession session = sessionsByPlayer.get(player.m_20148_());
            if (session != null) cancel(player.f_8924_, session);
        }
    }

    @SubscribeEvent
    public static void onDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        TradeSession session = sessionsByPlayer.get(event.getEntity().m_20148_());
        if (session != null && event.getEntity() instanceof ServerPlayer player) cancel(player.f_8924_, session);
    }

    /**
     * Cancels every attack on a player for whom isTradeLocked is true, covering the session and
     * its pending shell.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onAttack(LivingAttackEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && isTradeLocked(player)) event.setCanceled(true);
    }

    /**
     * Protects the table blocks, resolved to their origin, while a session or a pending return
     * holds the table.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onBreak(BlockEvent.BreakEvent event) {
        if (event.getLevel() instanceof Level level && isPosInTrade(level, event.getPos())) {
            event.setCanceled(true);
            MessageThrottle.sendError(event.getPlayer(), Component.m_237115_("message.elsazo.trade.in_use"));
        }
    }

    /**
     * Table blocks under trade are removed from the explosion's block list instead of cancelling
     * the whole explosion.
     */
    @SubscribeEvent
    public static void onExplosion(ExplosionEvent.Detonate event) {
        event.getAffectedBlocks().removeIf(p -> isPosInTrade(event.getLevel(), p));
    }

    /**
     * Resolves the display name through PlayerIdentity from the player's UUID.
     */
    static String name(MinecraftServer server, ServerPlayer player) {
        return PlayerIdentity.displayName(server, PlayerIdentity.getPlayerUuid(player));
    }
}
