package dev.elsazo.gametest;

import com.mojang.authlib.GameProfile;

import dev.elsazo.bounty.BountyData;
import dev.elsazo.bounty.UltimaBounty;
import dev.elsazo.core.RaidLog;
import dev.elsazo.core.WardGuard;
import dev.elsazo.data.AccessSettings;
import dev.elsazo.data.ZoneManager;
import dev.elsazo.data.ZoneState;
import dev.elsazo.event.BloodMoonEvent;
import dev.elsazo.registry.ItemRegistry;
import dev.elsazo.stellar.forcefield.ForcefieldPaneBlock;
import dev.elsazo.trade.TradeManager;

import java.math.BigInteger;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for the ward rules, the raid log, the Ultima contract, trade bubbles, blood moons and
 * the Siege Charge recipe.
 */
@GameTestHolder("elsazo")
@PrefixGameTestTemplate(false)
public final class D20Tests {

    /**
     * Template name shared by every test here. With prefixing turned off, it is looked up as is
     * rather than under the class name.
     */
    private static final String EMPTY = "empty";

    private D20Tests() {
    }

    /**
     * Puts a warded zone straight into the server's ZoneManager. Callers must remove it by owner
     * in a finally block, or it stays in the live zone data.
     */
    private static ZoneState shielded(ZoneManager manager, UUID owner, int x, int z) {
        ZoneState z1 = new ZoneState(owner, Level.f_46428_, new BlockPos(x, 64, z),
                100, manager.now(),
                manager.now() + 100L);
        // Gives the zone an intact ward: tier 1, 1,000 HP. A breach only counts while game time is
        // below wardBreachedUntil, so 0 is always in the past.
        z1.wardTier = 1;
        z1.wardHp = 1_000L;
        z1.wardBreachedUntil = 0L;
        manager.addZone(z1);
        return z1;
    }

    /** Inside an intact ward only the owner and allies allowed to attack may fight. */
    @GameTest(m_177046_ = EMPTY)
    public static void wardAbilityRule(GameTestHelper helper) {
        MinecraftServer server = helper.m_177100_().m_7654_();
        ZoneManager manager = ZoneManager.get(server);
        UUID owner = UUID.randomUUID();
        UUID friend = UUID.randomUUID();
        UUID knight = UUID.randomUUID();
        UUID stranger = UUID.randomUUID();

        // Each test in these files uses its own far-off coordinates, so no test's zone overlaps
        // another's.
        int x = 9_000_000;
        int z = 9_000_000;
        ZoneState zone = shielded(manager, owner, x, z);
        try {
            AccessSettings open = new AccessSettings("Guest");
            open.enterAllowed = true;
            zone.allies.put(friend, open);

            AccessSettings sword = new AccessSettings("Fighter");
            sword.enterAllowed = true;
            sword.attackAllowed = true;
            zone.allies.put(knight, sword);

            helper.m_246336_(WardGuard.findWardDenyingAttack(
                    server, Level.f_46428_, x, z, owner) == null, "the owner may fight at home");
            helper.m_246336_(WardGuard.findWardDenyingAttack(
                    server, Level.f_46428_, x, z, knight) == null, "an ally with attack may");
            // enterAllowed alone does not grant fighting. Only attackAllowed does.
            helper.m_246336_(WardGuard.findWardDenyingAttack(
                    server, Level.f_46428_, x, z, friend) != null, "an ally allowed in but not to attack may NOT");
            helper.m_246336_(WardGuard.findWardDenyingAttack(
                    server, Level.f_46428_, x, z, stranger) != null, "a stranger may not");

            // With the breach 10,000 ticks ahead, the ward stops denying anyone, even an ally
            // without attack rights.
            zone.wardBreachedUntil = manager.now() + 10_000L;
            helper.m_246336_(WardGuard.findWardDenyingAttack(
                    server, Level.f_46428_, x, z, friend) == null, "breached: the rules don't matter");

            helper.m_177412_();
        } finally {
            // Zones are removed by owner, not by zone object.
            manager.removeZone(owner);
        }
    }

    /** The raid log keeps a loiterer once per 5 minutes, but every breach. */
    @GameTest(m_177046_ = EMPTY)
    public static void raidLogThrottle(GameTestHelper helper) {
        MinecraftServer server = helper.m_177100_().m_7654_();
        UUID owner = UUID.randomUUID();

        // Two NEAR events for the same name in the same tick: the second falls inside the throttle
        // window and is dropped.
        RaidLog.log(server, owner, RaidLog.EventType.NEAR, "Loiterer", "3", BlockPos.f_121853_);
        RaidLog.log(server, owner, RaidLog.EventType.NEAR, "Loiterer", "2", BlockPos.f_121853_);

        // BREACH events are never throttled, so both are kept. 1 NEAR + 2 BREACH = 3 entries.
        RaidLog.log(server, owner, RaidLog.EventType.BREACH, "Raider", "", BlockPos.f_121853_);
        RaidLog.log(server, owner, RaidLog.EventType.BREACH, "Raider", "", BlockPos.f_121853_);

        List<RaidLog.RaidEvent> log = RaidLog.get(server).getEvents(owner);
        helper.m_246336_(log.size() == 3,
                "a loiterer once per 5 min, every breach logged (" + log.size() + ')');
        // Index 0 is the most recent event, which is the second breach.
        helper.m_246336_(log.get(0).type() == RaidLog.EventType.BREACH, "newest first");

        helper.m_177412_();
    }

    /** The Ultima contract: the bid steps, the payout and the reset. */
    @GameTest(m_177046_ = EMPTY)
    public static void ultimaContract(GameTestHelper helper) {
        MinecraftServer server = helper.m_177100_().m_7654_();
        UltimaBounty ultima = UltimaBounty.get(server);
        // Keep the real books intact.
        BigInteger bid = ultima.topBid;
        UUID leader = ultima.bidder;
        String leaderName = ultima.bidderName;
        // Copied into a new map, because hunters.clear() below would otherwise wipe the
        // snapshot too.
        java.util.Map<UUID, Long> contracts = new java.util.HashMap<>(ultima.hunters);

        // The killer is built but never added to the level. Only its UUID is used.
        ServerPlayer killer = new ServerPlayer(server, helper.m_177100_(),
                new GameProfile(UUID.randomUUID(), "ub-killer"));
        UUID veteran = UUID.randomUUID();
        UUID victim = UUID.randomUUID();
        BountyData book = BountyData.get(server);

        try {
            // THE EVOLVING BID: the next bid must beat the last by 10 %.
            ultima.topBid = BigInteger.valueOf(1_000_000L);
            // 1,000,000 + 10 % = 1,100,000.
            helper.m_246336_(ultima.minNext().equals(BigInteger.valueOf(1_100_000L)),
                    "the next bid beats the last by 10 %");

            ultima.bidder = veteran;
            ultima.bidderName = "Bidder";

            // Not on contract: the normal rule applies.
            ultima.hunters.clear();
            // pickBidder returns null when the killer holds no contract.
            helper.m_246336_(UltimaBounty.pickBidder(server, killer, victim) == null, "not on contract: the normal rule");

            // A LIVE CONTRACT: that one kill goes to the bidder, the top bid goes to the killer,
            // and the contract ends there.
            ultima.hunters.put(killer.m_20148_(), server.m_129783_().m_46467_());
            // With a live contract, pickBidder returns the bidder's UUID.
            helper.m_246336_(veteran.equals(UltimaBounty.pickBidder(server, killer, victim)),
                    "on contract: Ultima goes to the bidder");
            // The payout equals the top bid set above: 1,000,000.
            helper.m_246336_(BigInteger.valueOf(1_000_000L).equals(book.rewards.get(killer.m_20148_())),
                    "the hunter is paid the top bid");
            // After one contract kill, all three are reset: top bid zero, no bidder, no contracts.
            helper.m_246336_(ultima.topBid.signum() == 0 && ultima.bidder == null && ultima.hunters.isEmpty(),
                    "and the contract starts over");
            helper.m_177412_();
        } finally {
            // Removes the test payout first, then puts back the snapshot of the live contract.
            book.rewards.remove(killer.m_20148_());
            ultima.topBid = bid;
            ultima.bidder = leader;
            ultima.bidderName = leaderName;
            ultima.hunters.clear();
            ultima.hunters.putAll(contracts);
            ultima.m_77762_();
        }
    }

    /**
     * A trade bubble turns its shell to forcefield and then restores every block and its contents
     * exactly, without spilling anything.
     */
    @GameTest(m_177046_ = EMPTY)
    public static void tradeBubbleRestoresExactly(GameTestHelper helper) {
        net.minecraft.server.level.ServerLevel level = helper.m_177100_();
        BlockPos origin = new BlockPos(6000, 150, 6000);
        net.minecraft.world.phys.AABB near = new net.minecraft.world.phys.AABB(origin).m_82400_(6);

        // Sweep up whatever drops earlier tests left behind.
        level.m_46865_(origin);
        level.m_45976_(net.minecraft.world.entity.item.ItemEntity.class, near)
                .forEach(net.minecraft.world.entity.Entity::m_146870_);

        // Layout, all east of origin: wall (+2,0,0) gets the chest, chestPos (+2,1,0) gets the
        // solid block, and ladderPos (+3,1,0) gets the ladder facing east against chestPos.
        BlockPos wall = origin.m_7918_(2, 0, 0);
        BlockPos chestPos = origin.m_7918_(2, 1, 0);
        BlockPos ladderPos = origin.m_7918_(3, 1, 0);
        // The chest is placed first so its block entity exists before slot 4 is filled.
        level.m_7731_(wall, Blocks.f_50087_.m_49966_(), 3);
        if (level.m_7702_(wall) instanceof net.minecraft.world.level.block.entity.ChestBlockEntity chest) {
            // 17 items in slot 4; the restore check reads back exactly this slot and count.
            chest.m_6836_(4, new ItemStack(net.minecraft.world.item.Items.f_42415_, 17));
        }
        level.m_7731_(chestPos, Blocks.f_50069_.m_49966_(), 3);
        // The ladder leans on the block that turns into forcefield.
        BlockState ladder = Blocks.f_50155_.m_49966_()
                .m_61124_(net.minecraft.world.level.block.LadderBlock.f_54337_, Direction.EAST);
        level.m_7731_(ladderPos, ladder, 3);

        // The returned snapshots are the blocks that were swapped. The same list must be handed to
        // restoreBlocks.
        List<TradeManager.BlockSnapshot> bubble = TradeManager.buildForcefield(level, List.of(origin), List.of());
        try {
            helper.m_246336_(ForcefieldPaneBlock.isPane(level.m_8055_(wall))
                    && ForcefieldPaneBlock.isPane(level.m_8055_(chestPos)), "the shell is forcefield");
            // The shell reaches from one block below origin to three above it.
            helper.m_246336_(ForcefieldPaneBlock.isPane(level.m_8055_(origin.m_7495_()))
                    && ForcefieldPaneBlock.isPane(level.m_8055_(origin.m_6630_(3))),
                    "floor and ceiling too");
            // The ladder state must be unchanged while its support is a forcefield pane.
            helper.m_246336_(level.m_8055_(ladderPos).equals(ladder),
                    "the ladder did not pop while its wall was forcefield");
        } finally {
            TradeManager.restoreBlocks(level, bubble);
        }

        // After restoring, the ladder must equal its original state, including its facing.
        helper.m_246336_(level.m_8055_(chestPos).m_60713_(Blocks.f_50069_) && level.m_8055_(ladderPos).equals(ladder),
                "wall and ladder back");
        // The chest must come back as a block entity with the same item and count in slot 4.
        helper.m_246336_(level.m_7702_(wall) instanceof net.minecraft.world.level.block.entity.ChestBlockEntity chest1
                && chest1.m_8020_(4).m_150930_(net.minecraft.world.item.Items.f_42415_)
                && chest1.m_8020_(4).m_41613_() == 17, "the chest is back with its diamonds");

        // Nothing may have dropped as item entities.
        java.util.List<net.minecraft.world.entity.item.ItemEntity> litter = level.m_6443_(
                net.minecraft.world.entity.item.ItemEntity.class,
                new net.minecraft.world.phys.AABB(origin).m_82400_(6),
                e -> e.m_32055_().m_150930_(net.minecraft.world.item.Items.f_42415_)
                        || e.m_32055_().m_150930_(net.minecraft.world.item.Items.f_41963_)
                        || e.m_32055_().m_150930_(net.minecraft.world.item.Items.f_41905_)
                        || e.m_32055_().m_150930_(net.minecraft.world.item.Items.f_42009_));
        // Each stray stack and its offset from origin go into the failure message.
        StringBuilder where = new StringBuilder();
        litter.forEach(e -> where.append(e.m_32055_()).append(" at ")
                .append(e.m_20183_().m_121996_(origin).m_123344_()).append("; "));
        helper.m_246336_(litter.isEmpty(), "and nothing spilled: " + where);

        // Clean up the test blocks.
        if (level.m_7702_(wall) instanceof net.minecraft.world.level.block.entity.ChestBlockEntity c) {
            c.m_6211_();
        }
        // The ladder is removed before chestPos, the block it leans on.
        for (BlockPos pos : new BlockPos[] { ladderPos, chestPos, wall }) {
            level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 18);
        }

        helper.m_177412_();
    }

    /** A blood moon cuts a full ward down to 60 % and leaves a lower one alone. */
    @GameTest(m_177046_ = EMPTY)
    public static void bloodMoonWeakensWards(GameTestHelper helper) {
        MinecraftServer server = helper.m_177100_().m_7654_();
        ZoneManager manager = ZoneManager.get(server);
        BloodMoonEvent moon = BloodMoonEvent.get(server);
        // The moon's state is snapshotted and restored in finally, so the running server keeps its
        // own blood-moon state.
        long thenStarted = moon.nextDay;
        boolean thenActive = moon.active;
        // The moon cuts every ward on the server, so the other zones' ward HP is kept here and put
        // back in finally too.
        Map<ZoneState, Long> others = new IdentityHashMap<>();
        manager.allZones().forEach(z -> others.put(z, z.wardHp));

        UUID wounded = UUID.randomUUID();
        UUID breached = UUID.randomUUID();
        ZoneState target = shielded(manager, wounded, 9_100_000, 9_100_000);
        ZoneState broken = shielded(manager, breached, 9_200_000, 9_200_000);
        try {
            // One shell at its full integrity, one already low.
            long max = WardGuard.getMaxIntegrity(server, target);
            // One ward at full integrity, one far below any cap.
            target.wardHp = max;
            broken.wardHp = 10L;

            moon.weakenWards(server);

            // Only a ward above the cap is cut, down to floor(max × wardHpLeft). For example, a
            // max of 1,000 at 0.6 gives 600.
            helper.m_246336_(target.wardHp == (long) Math.floor(max * BloodMoonEvent.wardHpLeft),
                    "a full shell drops to 60 % (" + target.wardHp + '/' + max + ')');
            // Weakening never raises a ward: 10 stays 10.
            helper.m_246336_(broken.wardHp == 10L, "a shell already lower stays where it is");
            helper.m_177412_();
        } finally {
            manager.removeZone(wounded);
            manager.removeZone(breached);
            others.forEach((z, hp) -> z.wardHp = hp);
            moon.active = thenActive;
            moon.nextDay = thenStarted;
            moon.m_77762_();
        }
    }

    /** The Siege Charge recipe takes 8 Stellarite Blocks and one TNT. */
    @GameTest(m_177046_ = EMPTY)
    public static void siegeChargeRecipe(GameTestHelper helper) {
        java.util.Optional<? extends net.minecraft.world.item.crafting.Recipe<?>> recipe = helper.m_177100_()
                .m_7465_().m_44043_(new net.minecraft.resources.ResourceLocation("elsazo", "siege_charge"));
        // recipe.get() below relies on this being present.
        helper.m_246336_(recipe.isPresent(), "the Siege Charge recipe loads");

        int walls = 0;
        int fuses = 0;
        // Each ingredient counts at most once. One matching both items counts as a wall, and empty
        // slots match neither.
        for (net.minecraft.world.item.crafting.Ingredient ingredient : recipe.get().m_7527_()) {
            if (ingredient.test(new ItemStack(ItemRegistry.stellariteBlockItem.get()))) {
                walls++;
            } else if (ingredient.test(new ItemStack(net.minecraft.world.item.Items.f_41996_))) {
                fuses++;
            }
        }
        // Exactly 8 and 1; extra matching ingredients also fail.
        helper.m_246336_(walls == 8 && fuses == 1,
                "8 Stellarite Blocks + TNT (" + walls + ", " + fuses + ')');

        helper.m_177412_();
    }
}
