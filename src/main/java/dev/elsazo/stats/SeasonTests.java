/*
 * Game test that builds a Leaderboard and a SeasonManager directly, outside the server's saved
 * data, fills two rows and checks SeasonManager.awardTitles over two season closes. It asserts
 * that the top breach row and the top EMC row get titles and that no shop title is given when
 * nobody sold. It also checks that counters reset while EMC stays, and that the season number
 * advances. A second close then must replace the title with the newer season's.
 */
package dev.elsazo.stats;

import java.math.BigInteger;
import java.util.UUID;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for closing a season.
 */
@GameTestHolder("elsazo")
@PrefixGameTestTemplate(false)
public final class SeasonTests {

    /**
     * Template name for the test; with PrefixGameTestTemplate(false) it is used without a
     * class-name prefix.
     */
    private static final String EMPTY = "empty";

    private SeasonTests() {
    }

    @GameTest(m_177046_ = EMPTY)
    public static void seasonCloses(GameTestHelper helper) {
        Leaderboard board = new Leaderboard();
        SeasonManager seasons = new SeasonManager();

        UUID raider = UUID.randomUUID();
        UUID rich = UUID.randomUUID();
        board.rowFor(raider, "Raider").breaches = 7;
        board.rowFor(rich, "Rich").emc = BigInteger.valueOf(1_000_000);
        board.rowFor(rich, "Rich").breaches = 2; // not the most

        // Only titles, counters and the season number are asserted afterwards; the time argument
        // itself is not checked.
        var awarded = seasons.awardTitles(board, 1_000L);

        helper.m_246336_(awarded.stream().anyMatch(t -> t.category() == Leaderboard.Category.BREACHES
                && t.holder().equals(raider)), "the most breaches wins the Raider title");
        helper.m_246336_(awarded.stream().anyMatch(t -> t.category() == Leaderboard.Category.EMC
                && t.holder().equals(rich)), "the richest wins Richest");
        helper.m_246336_(awarded.stream().noneMatch(t -> t.category() == Leaderboard.Category.SHOPS),
                "nobody sold anything: no Merchant");
        helper.m_246336_(seasons.titleOf(raider) != null
                && seasons.titleOf(raider).season() == 1, "the title is theirs, season 1");

        // The counted boards start again; the carried ones don't.
        helper.m_246336_(board.rowFor(raider, null).breaches == 0
                && board.rowFor(rich, null).breaches == 0, "the counted boards start again");
        // rowFor with a null name only looks the row up, keeping "Rich" as the stored name.
        helper.m_246336_(board.rowFor(rich, null).emc.equals(BigInteger.valueOf(1_000_000)),
                "EMC is a live snapshot: it carries on");
        helper.m_246336_(seasons.seasonNumber() == 2, "season 2 has begun");

        // Next season.
        board.rowFor(raider, null).breaches = 1;
        // Raider's single breach is the only positive count this season, so a season 2 title must
        // replace the season 1 one.
        seasons.awardTitles(board, 2_000L);
        helper.m_246336_(seasons.titleOf(raider).season() == 2,
                "chat shows the newest title");

        helper.m_177412_();
    }
}
