package dev.elsazo.gametest;

import com.mojang.authlib.GameProfile;

import dev.elsazo.bloom.BloomRegistry;
import dev.elsazo.bloom.BloomSavedData;
import dev.elsazo.bloom.NovaItem;
import dev.elsazo.bloom.NovaSavedData;
import dev.elsazo.bloom.StarbloomBlockEntity;
import dev.elsazo.bloom.StarbloomLevel;
import dev.elsazo.bloom.StarbloomLogic;
import dev.elsazo.core.AmountFormat;
import dev.elsazo.core.StashProtection;
import dev.elsazo.data.PlayerIdentity;
import dev.elsazo.data.ZoneManager;
import dev.elsazo.data.ZoneState;
import dev.elsazo.registry.ItemRegistry;

import java.math.BigInteger;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import moze_intel.projecte.api.capabilities.PECapabilities;
import moze_intel.projecte.api.capabilities.block_entity.IEmcStorage;
import moze_intel.projecte.api.capabilities.item.IItemEmcHolder;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * <b>Starbloom</b> and <b>Nova Stars</b>: the level table, zone income, upgrading and breaking,
 * typed amounts, and the Nova Star ledger.
 */
@GameTestHolder("elsazo")
@PrefixGameTestTemplate(false)
public final class BloomTests {

    private static final String EMPTY = "empty";

    private BloomTests() {}

    /**
     * Each call uses a fresh random UUID, so every name gets a distinct fake player.
     */
    private static FakePlayer fake(final ServerLevel level, final String name) {
        return FakePlayerFactory.get(level, new GameProfile(UUID.randomUUID(), name));
    }

    /** Pure: the ten levels, their upgrades, and the level the item itself carries. */
    @GameTest(m_177046_ = EMPTY)
    public static void levelTable(final GameTestHelper helper) {
        // Each level pays more than the one below.
        for (int lvl = 2; lvl <= 10; lvl++) {
            // The rates must rise strictly from level 1 through 10.
            helper.m_246336_(StarbloomLevel.getEmcRate(lvl) > StarbloomLevel.getEmcRate(lvl - 1),
                    "level " + lvl + " pays more than " + (lvl - 1));
        }
        helper.m_246336_(StarbloomLevel.getEmcRate(1) == 100 && StarbloomLevel.getEmcRate(10) == 900_000L,
                "100 .. 900,000 EMC a second");

        // Levels 1 to 9 have an upgrade; 10 has none.
        for (int lvl = 1; lvl < 10; lvl++) {
            helper.m_246336_(StarbloomLevel.getUpgrade(lvl) != null, "level " + lvl + " can be upgraded");
        }
        helper.m_246336_(StarbloomLevel.getUpgrade(10) == null, "10 is the top");
        // item() is a supplier, compared by identity with the registered item.
        helper.m_246336_(StarbloomLevel.getUpgrade(9).item().get() == ItemRegistry.celestiumIngot.get(),
                "9 -> 10 takes a Celestium Ingot");

        // The level rides on the item, so a Starbloom put in a chest is still the level it was.
        helper.m_246336_(StarbloomLevel.getLevel(StarbloomLevel.createStack(7)) == 7
                        && StarbloomLevel.getLevel(new ItemStack(BloomRegistry.STARBLOOM_ITEM.get())) == 1,
                "the level rides on the item");
        helper.m_177412_();
    }

    /**
     * Starblooms next to the owner's Core and one far outside the zone, first with no Core at all.
     */
    @GameTest(m_177046_ = EMPTY)
    public static void income(final GameTestHelper helper) {
        final ServerLevel level = helper.m_177100_();
        final MinecraftServer server = level.m_7654_();
        final ZoneManager zones = ZoneManager.get(server);
        final BloomSavedData bloom = BloomSavedData.get(server);
        final UUID owner = UUID.randomUUID();
        // Absolute position of relative (1, 1, 1) inside the test structure.
        final BlockPos core = helper.m_177449_(new BlockPos(1, 1, 1));
        // Built here but not registered until addZone below, so the first check runs with no zone.
        final ZoneState zone = new ZoneState(owner, level.m_46472_(), core, 16,
                zones.now(), zones.now() + 100L);

        try {
            // Seven next to the Core, one far outside the zone.
            for (int i = 0; i < 7; i++) {
                // Seven level-10 Starblooms at x offsets 0 to 6 from the Core.
                bloom.put(level.m_46472_(), core.m_7918_(i, 0, 0), owner, 10);
            }
            // 500 blocks along x, far from the Core.
            bloom.put(level.m_46472_(), core.m_7918_(500, 0, 0), owner, 10);

            // No Core, no zone, no income.
            helper.m_246336_(bloom.bonusEmc(server, owner) == 0L, "no Core: nothing");

            zones.addZone(zone);
            // 54 × 100,000 = 5,400,000, which is six Starblooms at the level-10 rate of 900,000
            // each.
            helper.m_246336_(bloom.bonusEmc(server, owner) == 54L * 100_000L,
                    "6 in the zone pay, the 7th and the far one don't (" + bloom.bonusEmc(server, owner) + ")");
            helper.m_177412_();
        } finally {
            // The owner is random, so every Starbloom recorded for it is removed here, the far one
            // included. The zone is removed too.
            zones.removeZone(owner);
            for (BloomSavedData.BloomEntry e : bloom.entriesOf(owner)) {
                bloom.remove(e.dimension(), e.pos());
            }
        }
    }

    /**
     * Placing, upgrading and breaking a Starbloom through a player's hands.
     */
    @GameTest(m_177046_ = EMPTY)
    public static void placeUpgradeBreak(final GameTestHelper helper) {
        final ServerLevel level = helper.m_177100_();
        final MinecraftServer server = level.m_7654_();
        final FakePlayer player = fake(level, "BloomGrower");
        // The owner is whatever PlayerIdentity resolves for the fake player, and the assertions
        // compare against that value.
        final UUID owner = PlayerIdentity.getPlayerUuid(player);
        final BlockPos spot = new BlockPos(1, 1, 1);
        final BlockPos abs = helper.m_177449_(spot);
        // Stands the player at the centre of the block above the Starbloom.
        player.m_146884_(Vec3.m_82539_(abs.m_7494_()));

        try {
            // The block is set first. m_6402_ is then called by hand with a level-4 stack to stand
            // in for the player placing it.
            helper.m_177245_(spot, BloomRegistry.STARBLOOM_BLOCK.get());
            // Placed at level 4.
            BloomRegistry.STARBLOOM_BLOCK.get().m_6402_(level, abs,
                    level.m_8055_(abs), player, StarbloomLevel.createStack(4));
            // The block entity is kept and read again after each upgrade.
            StarbloomBlockEntity be = (StarbloomBlockEntity) level.m_7702_(abs);
            helper.m_246336_(be != null && be.getStarLevel() == 4 && owner.equals(be.getOwner()),
                    "placed at level 4, theirs");
            BloomSavedData.BloomEntry entry = BloomSavedData.get(server).find(level.m_46472_(), abs);
            helper.m_246336_(entry != null && entry.level() == 4 && entry.owner().equals(owner),
                    "in the ledger");

            // Level 4 -> 5 costs 16 Stellarite Ingots.
            player.m_150109_().m_36054_(new ItemStack(ItemRegistry.stellariteIngot.get(), 20));
            StarbloomLogic.upgrade(player, abs);
            helper.m_246336_(be.getStarLevel() == 5, "16 Ingots: level 4 -> 5 (" + be.getStarLevel() + ")");
            // Counts main-inventory slots only.
            int left = 0;
            for (ItemStack s : player.m_150109_().f_35974_) {
                if (s.m_150930_(ItemRegistry.stellariteIngot.get())) {
                    left += s.m_41613_();
                }
            }
            helper.m_246336_(left == 4, "16 of the 20 Ingots spent");

            // 5 -> 6 needs Stellarite Blocks, which the player doesn't have.
            StarbloomLogic.upgrade(player, abs);
            helper.m_246336_(be.getStarLevel() == 5, "no Stellarite Blocks: stays at 5");

            // Breaking drops the Starbloom at its level.
            final List<ItemStack> drops = Block.m_49869_(level.m_8055_(abs), level, abs, be);
            helper.m_246336_(drops.size() == 1 && StarbloomLevel.getLevel(drops.get(0)) == 5,
                    "breaks into a level 5 Starbloom");

            // Breaking it removes it from the world — and from the ledger, or it would keep paying.
            helper.m_177245_(spot, Blocks.f_50016_);
            helper.m_246336_(BloomSavedData.get(server).find(level.m_46472_(), abs) == null, "gone from the ledger");
            helper.m_177412_();
        } finally {
            // Clears the block even after a failed assertion.
            helper.m_177245_(spot, Blocks.f_50016_);
        }
    }

    /** Parsing typed EMC amounts, with k/M/b/t/q suffixes. */
    @GameTest(m_177046_ = EMPTY)
    public static void amounts(final GameTestHelper helper) {
        // parseAmount returns null for anything it rejects.
        final Function<String, BigInteger> parse = AmountFormat::parseAmount;

        // Commas are grouping separators and are ignored.
        helper.m_246336_(parse.apply("5000").equals(BigInteger.valueOf(5000))
                && parse.apply("1,234,567").equals(BigInteger.valueOf(1_234_567)), "plain numbers");
        // Each suffix multiplies by a power of a thousand: k 10^3, M 10^6, b 10^9, t 10^12, q
        // 10^15. So 1.5M gives 1,500,000.
        helper.m_246336_(parse.apply("400k").equals(BigInteger.valueOf(400_000))
                && parse.apply("1.5M").equals(BigInteger.valueOf(1_500_000))
                && parse.apply("2b").equals(BigInteger.valueOf(2_000_000_000L))
                && parse.apply("100t").equals(new BigInteger("100000000000000"))
                && parse.apply("1q").equals(new BigInteger("1000000000000000")), "400k, 1.5M, 2b, 100t, 1q");

        // Free text, zero and negatives are rejected rather than guessed at.
        helper.m_246336_(parse.apply("abc") == null && parse.apply("0") == null
                && parse.apply("-5") == null && parse.apply("1.2.3m") == null && parse.apply("") == null,
                "junk, zero and negatives aren't amounts");

        // What the input boxes accept while typing.
        helper.m_246336_(AmountFormat.isValidAmountInput("1.5") && AmountFormat.isValidAmountInput("al")
                        && !AmountFormat.isValidAmountInput("1x"), "the boxes let you type them");
        helper.m_177412_();
    }

    /**
     * The Nova Star ledger: its starting EMC, copies being the same star, draining it, and ProjectE
     * seeing it as an EMC holder.
     */
    @GameTest(m_177046_ = EMPTY)
    public static void novaLedger(final GameTestHelper helper) {
        final MinecraftServer server = helper.m_177100_().m_7654_();
        final UUID master = UUID.randomUUID();
        final ItemStack star = new ItemStack(BloomRegistry.NOVA_STAR_ITEM.get());
        // 409,600,000 / 8 = 51,200,000 EMC per Omega.
        star.m_41784_().m_128356_("Pending", 409_600_000L); // the EMC of 8 Omegas

        // Binds the star to `master` and returns its ledger id.
        final UUID id = NovaItem.assignNovaId(server, star, master);
        final NovaSavedData nova = NovaSavedData.get(server);
        try {
            // The ledger is what counts from now on, and it starts with what it was made from.
            helper.m_246336_(NovaItem.refreshEmc(server, star) == 409_600_000L, "starts with its 8 Omegas' EMC");
            // One star, one pool: a copy of the item is the same star.
            helper.m_246336_(NovaItem.assignNovaId(server, star.m_41777_(), master).equals(id),
                    "a copied item is the same star - no EMC dupe");
            // An empty set is passed as the third argument.
            helper.m_246336_(nova.sumEmc(master, Set.of()).equals(BigInteger.valueOf(409_600_000L)), "counts for its holder");

            // Draining part of it, then all the rest.
            helper.m_246336_(nova.extractEmc(master, BigInteger.valueOf(100_000_000L), Set.of())
                            .equals(BigInteger.valueOf(100_000_000L))
                    && NovaItem.refreshEmc(server, star) == 309_600_000L, "drained (a hijack takes it)");
            // A null amount drains all that is left: 409,600,000 − 100,000,000 = 309,600,000.
            helper.m_246336_(nova.extractEmc(master, null, Set.of()).equals(BigInteger.valueOf(309_600_000L))
                    && NovaItem.refreshEmc(server, star) == 0L, "drained to nothing");

            // ProjectE sees it as an EMC holder, charging and drawing through the ledger.
            final IItemEmcHolder holder = star.getCapability(PECapabilities.EMC_HOLDER_ITEM_CAPABILITY)
                    .resolve().orElse(null);
            // A false assertion throws, so the calls below never run on a null holder.
            helper.m_246336_(holder != null, "ProjectE sees it as an EMC holder (tools, the Transmutation Table)");
            // The star is at 0 here, so inserting 5,000 leaves exactly 5,000 stored; taking 2,000
            // then leaves 3,000.
            helper.m_246336_(holder.insertEmc(star, 5000L, IEmcStorage.EmcAction.EXECUTE) == 5000L
                            && holder.getStoredEmc(star) == 5000L
                            && NovaItem.refreshEmc(server, star) == 5000L, "ProjectE charges it - into the ledger");
            // A tool drawing EMC leaves the rest behind.
            helper.m_246336_(holder.extractEmc(star, 2000L, IEmcStorage.EmcAction.EXECUTE) == 2000L
                            && holder.getStoredEmc(star) == 3000L, "a tool draws from it");
            // The item reports Long.MAX_VALUE as its capacity.
            helper.m_246336_(holder.getMaximumEmc(star) == Long.MAX_VALUE, "no limit");

            // Both recipes are loadable.
            final RecipeManager recipes = helper.m_177100_().m_7465_();
            // Both recipes are looked up by id in the server's recipe manager.
            helper.m_246336_(recipes.m_44043_(new ResourceLocation("elsazo", "nova_star")).isPresent()
                    && recipes.m_44043_(new ResourceLocation("elsazo", "starbloom")).isPresent(), "both recipes load");

            // A Nova Star counts as a valuable under the stash rules.
            helper.m_246336_(StashProtection.isStashItem(star), "a valuable under the stash rules");
            helper.m_177412_();
        } finally {
            // Drains whatever is left, 3,000 after a full pass, so the random master keeps no EMC
            // in the saved ledger.
            nova.extractEmc(master, null, Set.of());
        }
    }
}
