/*
 * Game tests drive WardDefense against a tier-set ward that base() registers in the shared
 * ZoneManager. They cover the module's slot and recipe, beams fired by pulse at viewers the owner
 * has marked as raiders, the EMC each beam costs, the spending budget and its refill, and the wall
 * zapping armed siege charges. Each test places fake players relative to the ward's position, not
 * the test plot. Its finally block removes the zone and calls pendingEmcOf and forgetOwner even
 * when a check fails, so one test's owner state does not carry into the next.
 */
package dev.elsazo.gametest;

import com.mojang.authlib.GameProfile;

import dev.elsazo.core.ModuleItem;
import dev.elsazo.core.WardDefense;
import dev.elsazo.data.PlayerIdentity;
import dev.elsazo.data.ZoneManager;
import dev.elsazo.data.ZoneState;
import dev.elsazo.item.SiegeBlockEntity;
import dev.elsazo.registry.BlockRegistry;
import dev.elsazo.stellar.guard.mega.MegaGuardManager;

import java.math.BigInteger;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Self Defense — the ward's shield beams.
 *
 *  * The module is a buildable Camouflage module (CAMO T1).
 */
@GameTestHolder("elsazo")
@PrefixGameTestTemplate(false)
public final class WardDefenseTests {
    private static final String EMPTY = "empty";

    private WardDefenseTests() {}

    /**
     * A fresh random UUID on each call gives every fake player its own profile, even when two
     * calls use the same name.
     */
    private static FakePlayer fake(ServerLevel lvl, String name) {
        return FakePlayerFactory.get(lvl,
                new GameProfile(UUID.randomUUID(), name));
    }

    /** A claimed ward above the test plot, high enough to see out of. */
    private static ZoneState base(GameTestHelper helper, UUID owner, int wardTier) {
        // The ward's x and z come from plot cell (1,1,1), but y is fixed at 250 so the beams pass
        // through open air, which is why the tests place raiders relative to z.pos. Hit points are
        // set to 1000, defense is switched on, and one billion EMC is credited so cost never
        // limits a test unless it drains or caps that balance.
        ZoneManager zm = ZoneManager.get(helper.m_177100_().m_7654_());
        BlockPos at = helper.m_177449_(new BlockPos(1, 1, 1));
        BlockPos pos = new BlockPos(at.m_123341_(), 250, at.m_123343_());
        ZoneState z = new ZoneState(owner, helper.m_177100_().m_46472_(),
                pos, 16, zm.now(), zm.now() + 100L);
        z.wardTier = wardTier;
        z.wardHp = 1000L;
        z.defense = true;
        zm.addZone(z);
        zm.creditEmc(owner, BigInteger.valueOf(1_000_000_000L));
        return z;
    }


    @GameTest(m_177046_ = EMPTY)
    public static void moduleAndRecipe(GameTestHelper helper) {
        // Checks the enum entry's type and tier fields directly, then looks up the recipe by its
        // id in the server's recipe set.
        helper.m_246336_(ModuleItem.ModuleTier.SELF_DEFENSE.type == ModuleItem.ModuleType.CAMO
                        && ModuleItem.ModuleTier.SELF_DEFENSE.tier == 1,
                "Self Defense goes in the Camouflage slot");
        helper.m_246336_(helper.m_177100_().m_7654_().m_129894_()
                        .m_44043_(ResourceLocation.fromNamespaceAndPath("elsazo", "self_defense")).isPresent(),
                "Crystal Store Gem + Dispenser + Observer");
        helper.m_177412_();
    }


    @GameTest(m_177046_ = EMPTY)
    public static void wallThrowsRaidersBack(GameTestHelper helper) {
        ServerLevel lvl = helper.m_177100_();
        MinecraftServer server = lvl.m_7654_();
        ZoneManager zm = ZoneManager.get(server);
        FakePlayer warden = fake(lvl, "Warden");
        FakePlayer raider = fake(lvl, "Raider");
        FakePlayer raider2 = fake(lvl, "Raider2");
        UUID owner = PlayerIdentity.getPlayerUuid(warden);
        ZoneState z = base(helper, owner, 1);
        BlockPos p = z.pos;
        // The same member list is passed to every pulse, so only position, viewer marks, cover and
        // tier change between checks.
        List members = List.of(warden, raider, raider2);
        try {
            // Out past the wall, level with the ward
            Vec3 at9 = new Vec3(p.m_123341_() + 9 + 5.5, p.m_123342_(), p.m_123343_() + 0.5);
            raider.m_146884_(at9);
            // Zeroing the raider's velocity means any motion read after the pulse comes from the
            // beam alone.
            raider.m_20256_(Vec3.f_82478_);
            // The raider is in range but not yet marked as a viewer, so pulse, which returns the
            // number of beams fired, must return 0.
            helper.m_246336_(WardDefense.pulse(server, z, zm.now(),
                            members) == 0, "not a raider: left alone");

            // By the message, the owner must still not count as a viewer after being added.
            WardDefense.addViewer(server, owner, warden);
            helper.m_277053_(WardDefense.isViewing(server, owner, warden),
                    "the owner is never a raider");
            WardDefense.addViewer(server, owner, raider);
            // The failure message includes the raider's position and whether the block at its eyes
            // is air, so a miss can be told apart from a blocked line of sight.
            helper.m_246336_(WardDefense.pulse(server, z, zm.now(),
                            members) == 1,
                    "a raider in range: one beam (raider at " + raider.m_20182_()
                            + ", air: " + lvl.m_8055_(BlockPos.m_274446_(raider.m_146892_())).m_60795_() + ")");
            Vec3 thrown = raider.m_20184_();
            // The raider stands at +14.5 on x, so a push away from the ward is positive x.
            // Positive y means it is lifted, and z staying within 0.05 of zero means there is no
            // sideways drift.
            helper.m_246336_(thrown.f_82479_ > 0.4 && Math.abs(thrown.f_82481_) < 0.05 && thrown.f_82480_ > 0.4,
                    "thrown straight out from the wall: " + thrown);
            helper.m_246336_(WardDefense.isOnCooldown(raider) &&
                    MegaGuardManager.isProtected(raider), "and grounded 5 s");

            // The second raider stands three blocks further along z, at the same distance on x.
            raider2.m_146884_(at9.m_82520_(0.0, 0.0, 3.0));
            WardDefense.addViewer(server, owner, raider2);
            // Per the message, tier 1 fires a single beam per pulse. After wardTier is raised to
            // 3, both raiders are hit and pulse returns 2.
            helper.m_246336_(WardDefense.pulse(server, z, zm.now(),
                            members) == 1,
                    "Ward I: one beam at a time");
            z.wardTier = 3;
            helper.m_246336_(WardDefense.pulse(server, z, zm.now(),
                            members) == 2,
                    "Ward III: both hit");

            // Cover between the wall and the raider breaks the line of sight
            BlockPos mid = BlockPos.m_274561_(p.m_123341_() + 9 + 2.5, raider.m_20188_(), p.m_123343_() + 0.5);
            lvl.m_7731_(mid, Blocks.f_50069_.m_49966_(), 3);
            lvl.m_7731_(mid.m_122020_(3), Blocks.f_50069_.m_49966_(), 3);
            try {
                helper.m_246336_(WardDefense.pulse(server, z, zm.now(),
                                members) == 0, "behind cover: no line of sight");
            } finally {
                // The stone is put back to air even if the check fails, so the range check below
                // and later tests see an open line.
                lvl.m_7731_(mid, Blocks.f_50016_.m_49966_(), 3);
                lvl.m_7731_(mid.m_122020_(3), Blocks.f_50016_.m_49966_(), 3);
            }

            // Both raiders move 40 blocks further out, to 54.5 on x, beyond the 30-block reach the
            // message gives.
            raider.m_146884_(at9.m_82520_(40.0, 0.0, 0.0));
            raider2.m_146884_(at9.m_82520_(40.0, 0.0, 3.0));
            helper.m_246336_(WardDefense.pulse(server, z, zm.now(),
                            members) == 0, "more than 30 blocks out: out of range");

            // Protection on but the shell is breached
            z.wardBreachedUntil = zm.now() + 1_000L;
            // The breach end lies 1,000 units of zm.now() ahead, so the ward is expected to be
            // disarmed although defense is still true.
            helper.m_277053_(WardDefense.isArmed(z, zm.now()), "quiet while the shell is breached");
            helper.m_177412_();
        } finally {
            // Runs on every path, so this owner's zone, pending EMC and WardDefense records do not
            // stay in the shared managers for later tests.
            zm.removeZone(owner);
            zm.pendingEmcOf(owner);
            WardDefense.forgetOwner(owner);
        }
    }


    @GameTest(m_177046_ = EMPTY)
    public static void beamsCostEmc(GameTestHelper helper) {
        ServerLevel lvl = helper.m_177100_();
        MinecraftServer server = lvl.m_7654_();
        ZoneManager zm = ZoneManager.get(server);
        FakePlayer poor = fake(lvl, "Miser");
        FakePlayer raider = fake(lvl, "Pest");
        UUID owner = PlayerIdentity.getPlayerUuid(poor);
        ZoneState z = base(helper, owner, 1);
        List members = List.of(poor, raider);
        try {
            // The next check expects no EMC, so after this call the billion credited by base must
            // no longer be spendable.
            zm.pendingEmcOf(owner);
            raider.m_146884_(new Vec3(z.pos.m_123341_() + 9 + 5.5, z.pos.m_123342_(), z.pos.m_123343_() + 0.5));
            WardDefense.addViewer(server, owner, raider);
            helper.m_246336_(WardDefense.pulse(server, z, zm.now(),
                            members) == 0, "no EMC: no beam");
            // State 2 is the value the wall shows when the ward cannot pay for a beam.
            helper.m_246336_(WardDefense.getState(z, zm.now()) ==
                    2, "and the wall shows it's out of EMC");

            zm.creditEmc(owner, BigInteger.valueOf(1_000_000L));
            helper.m_246336_(WardDefense.pulse(server, z, zm.now(),
                            members) == 1, "EMC again: it fires");
            // Only one beam is charged. With a cost of 50,000, 1,000,000 leaves 950,000.
            helper.m_246336_(zm.getBankEmc(owner).longValueExact() == 1_000_000L - WardDefense.EMC_COST_BY_TIER[1],
                    "one Ward I beam = 50,000 EMC: " + zm.getBankEmc(owner));
            helper.m_177412_();
        } finally {
            zm.removeZone(owner);
            zm.pendingEmcOf(owner);
            WardDefense.forgetOwner(owner);
        }
    }


    @GameTest(m_177046_ = EMPTY)
    public static void budgetCapsSpending(GameTestHelper helper) {
        ServerLevel lvl = helper.m_177100_();
        MinecraftServer server = lvl.m_7654_();
        ZoneManager zm = ZoneManager.get(server);
        FakePlayer rich = fake(lvl, "Frugal");
        FakePlayer raider = fake(lvl, "Nuisance");
        UUID owner = PlayerIdentity.getPlayerUuid(rich);
        ZoneState z = base(helper, owner, 1);
        List members = List.of(rich, raider);
        try {
            helper.m_246336_(z.defBudget == 25_000_000L, "a new module starts with a 25M budget");
            z.defBudget = 100_000L;
            raider.m_146884_(new Vec3(z.pos.m_123341_() + 9 + 5.5, z.pos.m_123342_(), z.pos.m_123343_() + 0.5));
            WardDefense.addViewer(server, owner, raider);

            helper.m_246336_(WardDefense.pulse(server, z, zm.now(),
                                    members) == 1 &&
                            WardDefense.pulse(server, z, zm.now(),
                                    members) == 1,
                    "two beams within the budget");
            helper.m_246336_(WardDefense.pulse(server, z, zm.now(),
                            members) == 0, "the third is over budget: quiet");
            helper.m_246336_(WardDefense.getState(z, zm.now()) ==
                    2, "and the wall shows it");
            // The bank falls only by the budget: 1,000,000,000 − 100,000 = 999,900,000.
            helper.m_246336_(zm.getBankEmc(owner).longValueExact() == 1_000_000_000L - 100_000L,
                    "only the budget was spent: " + zm.getBankEmc(owner));
            // 82,800,000 ms is 23 hours, so the reset must still be close to a full day away.
            helper.m_246336_(WardDefense.getBudgetResetDelay(z,
                            System.currentTimeMillis()) > 82_800_000L, "it refills in about 24 hours");

            // Moving the window start 1 ms into the past ends the current window, so the full
            // 100,000 is available again.
            z.defWindow = System.currentTimeMillis() - 1L;
            helper.m_246336_(WardDefense.getRemainingBudget(z,
                            System.currentTimeMillis()) == 100_000L, "refilled");
            helper.m_246336_(WardDefense.pulse(server, z, zm.now(),
                            members) == 1, "and it fires again");
            helper.m_177412_();
        } finally {
            zm.removeZone(owner);
            zm.pendingEmcOf(owner);
            WardDefense.forgetOwner(owner);
        }
    }


    @GameTest(m_177046_ = EMPTY)
    public static void wallZapsCharges(GameTestHelper helper) {
        ServerLevel lvl = helper.m_177100_();
        MinecraftServer server = lvl.m_7654_();
        ZoneManager zm = ZoneManager.get(server);
        FakePlayer war = fake(lvl, "Keeper");
        FakePlayer camper = fake(lvl, "Sapper");
        UUID owner = PlayerIdentity.getPlayerUuid(war);
        ZoneState z = base(helper, owner, 1);
        // Both charges sit 12 blocks out on x. The far one is 3 blocks over on z, so the zaps can
        // be counted one at a time.
        BlockPos near = z.pos.m_7918_(12, 0, 0);
        BlockPos far = z.pos.m_7918_(12, 0, 3);
        try {
            lvl.m_7731_(near, BlockRegistry.siegeChargeBlock.get().m_49966_(), 3);
            helper.m_246336_(lvl.m_7702_(near) instanceof
                    SiegeBlockEntity, "a charge");
            ((SiegeBlockEntity) lvl.m_7702_(near)).arm(camper);
            // Arming a charge inside the base is expected to mark the one who armed it as a
            // raider, without addViewer being called.
            helper.m_246336_(WardDefense.isViewing(server, owner, camper),
                    "arming a charge at the base marks a raider");

            // drainZaps returns how many charges were shot down. The charge's block must then be
            // air.
            helper.m_246336_(WardDefense.drainZaps(server) == 1
                            && lvl.m_8055_(near).m_60795_(),
                    "the wall shoots it down");
            // No item entity within 3 blocks of the charge means the zap destroys it rather than
            // dropping it.
            helper.m_246336_(lvl.m_45976_(ItemEntity.class,
                            new AABB(near).m_82400_(3.0)).isEmpty(), "nothing drops - the raider loses it");

            lvl.m_7731_(far, BlockRegistry.siegeChargeBlock.get().m_49966_(), 3);
            ((SiegeBlockEntity) lvl.m_7702_(far)).arm(camper);
            // Right after a zap, a second armed charge is left alone, so its block is still
            // present.
            helper.m_246336_(WardDefense.drainZaps(server) == 0
                            && !lvl.m_8055_(far).m_60795_(),
                    "Ward I zaps one every 20 s: the next one waits");
            helper.m_177412_();
        } finally {
            // Both charge positions are cleared on every path, since a failed check can leave
            // either block standing.
            lvl.m_7731_(near, Blocks.f_50016_.m_49966_(), 3);
            lvl.m_7731_(far, Blocks.f_50016_.m_49966_(), 3);
            zm.removeZone(owner);
            zm.pendingEmcOf(owner);
            WardDefense.forgetOwner(owner);
        }
    }
}
