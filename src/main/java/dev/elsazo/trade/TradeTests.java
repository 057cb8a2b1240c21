/*
 * Runs one game test that walks a trade at a table through its clock with two server players built
 * by the test. It swaps TradeManager.playerLookup for a map of those players and drives time by
 * calling tickSessions with chosen tick numbers instead of waiting. At each step it checks the
 * lock state, the block three above the first player and whether the table position is still in a
 * trade. The finally block restores the lookup and clears any leftover session and pending
 * returns.
 */
package dev.elsazo.trade;

import com.mojang.authlib.GameProfile;

import dev.elsazo.stellar.forcefield.ForcefieldPaneBlock;

import java.util.Map;
import java.util.UUID;
import java.util.function.BiFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for the trade table: the timing of a trade and its bubble.
 */
@GameTestHolder("elsazo")
@PrefixGameTestTemplate(false)
public final class TradeTests {

    private static final String EMPTY = "empty";

    private TradeTests() {}

    // -----------------------------------------------------------------------------------------
    // the clock: 3 minutes to trade, then 2 s where you are sealed in and unhurt, then the
    // bubble is gone
    // -----------------------------------------------------------------------------------------

    private static ServerPlayer trader(final ServerLevel level, final String name, final BlockPos pos) {
        // Each trader gets a random id, so runs do not share ids; it is placed at the horizontal
        // centre of pos.
        final ServerPlayer player = new ServerPlayer(level.m_7654_(), level, new GameProfile(UUID.randomUUID(), name));
        player.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, 0, 0);
        return player;
    }

    @GameTest(m_177046_ = EMPTY)
    public static void bubbleNeedsTwoAndLingers(final GameTestHelper helper) {
        final ServerLevel level = helper.m_177100_();
        final MinecraftServer server = level.m_7654_();
        // A fixed spot far from the test structure; its chunk is loaded next so that blocks there
        // can be read and written.
        final BlockPos pos = new BlockPos(6200, 150, 6200);
        level.m_46865_(pos);

        final ServerPlayer a = trader(level, "trade-a", pos.m_7918_(1, 0, 0));
        final ServerPlayer b = trader(level, "trade-b", pos.m_7918_(-1, 0, 0));
        final Map<UUID, ServerPlayer> players = Map.of(
                a.m_20148_(), a, b.m_20148_(), b);
        // the test does not need a running connection to look people up
        final BiFunction<MinecraftServer, UUID, ServerPlayer> realLookup
                = TradeManager.playerLookup;
        // Restored in finally, even when an assertion throws.
        TradeManager.playerLookup = (srv, uuid) -> players.get(uuid);

        // Three blocks above trader a. A forcefield pane there shows the bubble is up, and the old
        // state is kept to compare once the bubble is gone.
        final BlockPos bubbleEmpty = a.m_20183_().m_6630_(3);
        final BlockState wasThere = level.m_8055_(bubbleEmpty);
        TradeManager.TradeSession session = null;
        try {
            // alone at the table you are fine
            session = TradeManager.joinOrCreateSession(a, pos);
            helper.m_277053_(TradeManager.isTradeLocked(a), "alone at the table: no protection");
            helper.m_277053_(ForcefieldPaneBlock.isPane(level.m_8055_(bubbleEmpty)), "and no bubble");

            // the second one in: now the bubble is up and nobody moves
            TradeManager.joinOrCreateSession(b, pos);
            helper.m_246336_(TradeManager.isTradeLocked(a) && TradeManager.isTradeLocked(b),
                    "two in: both sealed and unhurt");
            helper.m_246336_(ForcefieldPaneBlock.isPane(level.m_8055_(bubbleEmpty)), "the bubble is up");

            // 3 minutes in: the trade is called off
            final long at3 = session.startTick + 3 * 60 * 20;
            // Ticks are passed in directly, so the tick just before the limit and the limit itself
            // can be checked exactly.
            TradeManager.tickSessions(server, at3 - 1);
            helper.m_246336_(TradeManager.isInTrade((Player) a), "still trading just before 3 minutes");
            TradeManager.tickSessions(server, at3);
            helper.m_277053_(TradeManager.isInTrade((Player) a) || TradeManager.isInTrade((Player) b),
                    "3 minutes: the trade is called off");
            helper.m_246336_(TradeManager.isTradeLocked(a) && TradeManager.isTradeLocked(b),
                    "but both stay sealed in and unhurt for 2 s");
            helper.m_246336_(ForcefieldPaneBlock.isPane(level.m_8055_(bubbleEmpty)), "the bubble is still up");
            helper.m_246336_(TradeManager.isPosInTrade(level, pos), "and no new trade can start there yet");

            // 2 s later: the bubble is gone and the table is free
            TradeManager.tickSessions(server, at3 + 2 * 20 - 1);
            helper.m_246336_(TradeManager.isTradeLocked(a), "not yet...");
            TradeManager.tickSessions(server, at3 + 2 * 20);
            helper.m_277053_(TradeManager.isTradeLocked(a) || TradeManager.isTradeLocked(b),
                    "2 s later: fair game again");
            // Comparing to the saved state checks that the old block was put back, not just that
            // the pane is gone.
            helper.m_246336_(level.m_8055_(bubbleEmpty).equals(wasThere),
                    "the bubble is gone and the block is back as it was");
            helper.m_277053_(TradeManager.isPosInTrade(level, pos), "the table is free");
            helper.m_177412_();
        } finally {
            TradeManager.playerLookup = realLookup;
            if (session != null) {
                // Cancels even after a pass, so no session stays live after the test.
                TradeManager.cancel(server, session);
            }
            // Uses the largest possible tick so any return still scheduled counts as due.
            TradeManager.tickPendingReturns(server, Long.MAX_VALUE);
        }
    }
}
