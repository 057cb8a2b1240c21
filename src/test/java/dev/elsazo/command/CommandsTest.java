/*
 * Runs the command tree and reads back what it prints. TestHost.as executes a command as the named
 * player and TestHost.console runs it from the server, both returning captured output. op() gives
 * a player the standing the elsazo admin tree requires; the un-op'd CmdPlain gets "Unknown
 * command". The tests cover admin reports and their audit trail, argument errors, /top boards fed
 * by Leaderboard.addStat, cleaning mode tied to creative mode and ended on a player tick, and the
 * chat title given to a season's champion.
 */
package dev.elsazo.command;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.junit.jupiter.api.Test;

import dev.elsazo.TestHost;
import dev.elsazo.admin.CleaningMode;
import dev.elsazo.data.PlayerIdentity;
import dev.elsazo.data.ZoneManager;
import dev.elsazo.data.ZoneState;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import dev.elsazo.stats.Leaderboard;
import dev.elsazo.ultima.ModItems;
import dev.elsazo.ultima.UltimaManager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.event.TickEvent;

/** The /elsazo admin tree, /top, cleaning mode, seasons and chat titles. */
class CommandsTest {
    private static ServerPlayer op(String name) {
        ServerPlayer p = TestHost.player(name);
        TestHost.server().m_6846_().m_5749_(p.m_36316_());
        return p;
    }

    @Test
    void adminTreeShowsRegistryAuditAndBloodMoon() {
        op("CmdAdmin");
        // A player with no core and no Books is reported as "Core: none" and "0 claimed Books".
        String out = TestHost.as("CmdAdmin", "elsazo registry CmdAdmin");
        assertTrue(out.contains("[CmdAdmin] Core: none"), out);
        assertTrue(out.contains("[CmdAdmin] 0 claimed Books:"), out);
        out = TestHost.as("CmdAdmin", "elsazo bloodmoon next 7");
        assertTrue(out.contains("Next Blood Moon in 7 nights."), out);
        // The audit listing shows the bloodmoon change made just above, named with the admin who
        // made it.
        out = TestHost.as("CmdAdmin", "elsazo audit 200");
        assertTrue(out.contains("blood moon set 7 nights ahead by CmdAdmin"), out);
        TestHost.noUltima(() -> {
            // Forging inside noUltima makes CmdAdmin the holder that "ultima info" then reports.
            UltimaManager.forge(TestHost.player("CmdAdmin"), new ItemStack(ModItems.ULTIMA_ITEM.get()), "forged it");
            String info = TestHost.as("CmdAdmin", "elsazo ultima info");
            assertTrue(info.contains("[CmdAdmin] ULTIMA held by CmdAdmin. "), info);
        });
        out = TestHost.as("CmdAdmin", "elsazo season");
        assertTrue(out.contains("[CmdAdmin] Season "), out);
        out = TestHost.as("CmdAdmin", "elsazo limits");
        assertTrue(out.contains("[CmdAdmin] CmdAdmin: ") && out.contains("drillers in the zone."), out);
        assertTrue(TestHost.as("CmdAdmin", "elsazo sync CmdAdmin").contains("Reconciled."));
        // CmdAdmin holds no souls, so freeing them reports 0.
        assertTrue(TestHost.as("CmdAdmin", "elsazo ultima free CmdAdmin").contains("Freed 0 soul(s)."));
        UUID victim = PlayerIdentity.getPlayerUuid(TestHost.player("CmdWiped"));
        // CmdWiped gets a zone written directly, with no block placed, so "core wipe" has
        // something to remove and hasCore then turns false.
        ZoneManager.get(TestHost.server()).addZone(new ZoneState(victim, Level.f_46428_, new BlockPos(23000, 64, 23000), 33, 0, 0));
        assertTrue(TestHost.as("CmdAdmin", "elsazo core wipe CmdWiped").contains("[CmdAdmin] Wiped."));
        assertFalse(ZoneManager.get(TestHost.server()).hasCore(victim));
        // production build: the dev-only subtree is not registered
        assertTrue(TestHost.as("CmdAdmin", "elsazo persona").contains("[CmdAdmin] Incorrect argument"));
    }

    @Test
    void adminTreeRefusesMistakesAndNonAdmins() {
        op("CmdAdmin2");
        TestHost.player("CmdPlain");
        // CmdPlain was never passed to op(), so the whole elsazo tree is unknown to him.
        assertTrue(TestHost.as("CmdPlain", "elsazo me").contains("[CmdPlain] Unknown command"));
        // The argument is checked as a UUID first; a well-formed random one then fails on lookup
        // with "No such row."
        assertTrue(TestHost.as("CmdAdmin2", "elsazo book revoke not-a-uuid").contains("Not a UUID."));
        assertTrue(TestHost.as("CmdAdmin2", "elsazo book revoke " + UUID.randomUUID()).contains("No such row."));
        // A player who exists but has no zone is refused by "core wipe".
        assertTrue(TestHost.as("CmdAdmin2", "elsazo core wipe CmdPlain").contains("No Core for that player."));
        // A name that is not online is refused before anything is reconciled.
        assertTrue(TestHost.as("CmdAdmin2", "elsazo sync CmdNobodyOnline").contains("That player does not exist"));
        // Cleaning mode refuses the console sender outright, since it applies to players only.
        assertTrue(TestHost.console("elsazo cleaning on").contains("Players only."));
        // CmdAdmin2 is not in creative, so the mining world reset is refused.
        assertTrue(TestHost.as("CmdAdmin2", "elsazo miningworld reset").contains("Switch to creative mode"));
        // -3 fails the argument's lower bound of 0 during parsing, before the command body runs.
        assertTrue(TestHost.as("CmdAdmin2", "elsazo bloodmoon next -3").contains("Integer must not be less than 0"));
    }

    @Test
    void topListsTheBoardsAndRejectsAnUnknownOne() {
        ServerPlayer p = TestHost.player("CmdTop");
        UUID id = PlayerIdentity.getPlayerUuid(p);
        // Three BOUNTIES stats make the board line read "CmdTop  3", with two spaces before the
        // count.
        for (int i = 0; i < 3; i++) Leaderboard.addStat(TestHost.server(), id, Leaderboard.Category.BOUNTIES);
        String out = TestHost.as("CmdTop", "top bounties");
        assertTrue(out.contains("CmdTop  3"), out);
        // With no board named, /top still prints a reply to the player.
        assertTrue(TestHost.as("CmdTop", "top").contains("[CmdTop] "));
        assertTrue(TestHost.as("CmdTop", "top nosuchboard").contains("[CmdTop] No such board."));
    }

    @Test
    void cleaningModeNeedsCreativeAndEndsOnLeavingIt() {
        ServerPlayer p = op("CmdCleaner");
        op("CmdWatcher");
        // Survival first, so turning the mode on must be refused.
        p.m_143403_(GameType.SURVIVAL);
        String refused = TestHost.as("CmdCleaner", "elsazo cleaning on");
        assertTrue(refused.contains(Component.m_237115_("message.elsazo.cleaning.needs_creative").getString()), refused);
        assertFalse(CleaningMode.isCleaningActive(p));
        p.m_143403_(GameType.CREATIVE);
        String out = TestHost.as("CmdCleaner", "elsazo cleaning on");
        assertTrue(CleaningMode.isCleaningActive(p));
        // Other ops are told: CmdWatcher's line appears in the output of CmdCleaner's command.
        assertTrue(out.contains("[CmdWatcher] "), out);
        p.m_143403_(GameType.SURVIVAL);
        // Posting an END player tick while the player is in survival is what ends the mode; going
        // back to creative afterwards does not bring it back.
        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, p));
        p.m_143403_(GameType.CREATIVE);
        assertFalse(CleaningMode.isCleaningActive(p));
        p.m_143403_(GameType.SURVIVAL);
    }

    @Test
    void endingTheSeasonGivesTheChampionAChatTitle() {
        ServerPlayer p = TestHost.player("CmdChamp");
        // A thousand SHOPS stats give CmdChamp a score that the season end names as champion,
        // which the next assertion checks.
        for (int i = 0; i < 1000; i++) Leaderboard.addStat(TestHost.server(), PlayerIdentity.getPlayerUuid(p), Leaderboard.Category.SHOPS);
        String out = TestHost.console("elsazo season end");
        assertTrue(out.contains("CmdChamp"), out);
        ServerChatEvent chat = new ServerChatEvent(p, "hello", Component.m_237113_("hello"));
        out = TestHost.printed(() -> MinecraftForge.EVENT_BUS.post(chat));
        // The chat event is cancelled and the line is sent again with a title, "[S" in front of
        // "<CmdChamp> hello".
        assertTrue(chat.isCanceled());
        assertTrue(out.contains("[S") && out.contains("<CmdChamp> hello"), out);
    }
}
