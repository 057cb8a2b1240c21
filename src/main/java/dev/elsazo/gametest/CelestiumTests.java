/*
 * Game tests that exercise the Celestial Throne boss arena, Solvane's combat rules, the Ward IV
 * tier and its recipes, the Stellarite and Celestium pickaxes, the Multitool and the Void Trinity
 * mega guard. Each test method gets a GameTestHelper, builds what it needs in the helper's level
 * or the server's Throne realm, and runs a chain of boolean checks, each paired with a message.
 * Tests that change shared saved data (BossSaveData.maxFighters, ArmyData) or spawn entities undo
 * that in a finally block, so a failed check does not leak state into later tests. Two private
 * helpers serve the tests: fake() makes fake players, and craft() looks up crafting results on a
 * throwaway 3x3 grid.
 */
package dev.elsazo.gametest;

import com.google.common.collect.Multimap;
import com.mojang.authlib.GameProfile;

import dev.elsazo.CommonConfig;
import dev.elsazo.boss.ArenaGeometry;
import dev.elsazo.boss.BossRegistry;
import dev.elsazo.boss.BossSaveData;
import dev.elsazo.boss.BossType;
import dev.elsazo.boss.RealmBoss;
import dev.elsazo.boss.solvane.SolvaneEntity;
import dev.elsazo.core.ClaimCache;
import dev.elsazo.core.ModuleItem.ModuleTier;
import dev.elsazo.core.ModuleItem.ModuleType;
import dev.elsazo.core.WardGuard;
import dev.elsazo.data.PlayerIdentity;
import dev.elsazo.data.ZoneState;
import dev.elsazo.registry.ItemRegistry;
import dev.elsazo.stellar.CelestiumMultitool;
import dev.elsazo.stellar.MiningRules;
import dev.elsazo.stellar.MiningRules.MiningZone;
import dev.elsazo.stellar.StellarTier;
import dev.elsazo.stellar.guard.ArmyData;
import dev.elsazo.stellar.guard.ArmyData.Army;
import dev.elsazo.stellar.guard.BarracksBlockEntity;
import dev.elsazo.stellar.guard.GuardRegistry;
import dev.elsazo.stellar.guard.mega.MegaBossEntity;
import dev.elsazo.stellar.guard.mega.MegaGuardManager;
import dev.elsazo.stellar.guard.mega.MegaGuardType;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.TransientCraftingContainer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

import org.jetbrains.annotations.NotNull;

/**
 * Gametests for the final boss, Ward IV and the Celestium multitool.
 */
@GameTestHolder("elsazo")
@PrefixGameTestTemplate(false)
public final class CelestiumTests {

    /** The default empty structure - gametests do not need world geometry. */
    private static final String EMPTY = "empty";

    /**
     * Holds only static tests and helpers, so it is never instantiated.
     */
    private CelestiumTests() {}

    private static FakePlayer fake(ServerLevel level, String name) {
        // A fresh random UUID on every call gives each call its own profile, even for the same
        // name, so players A and B count as two separate fighters.
        return FakePlayerFactory.get(level, new GameProfile(UUID.randomUUID(), name));
    }

    // ---------------------------------------------------------------- arena

    /** The event happens: the Throne is built, Solvane takes his seat, the
     * Heart drops. */
    @GameTest(m_177046_ = EMPTY, m_177042_ = 400)
    public static void celestiumEvent(GameTestHelper helper) {
        // The boss lives in its own realm level, reached through the server and not the helper's
        // test level, so arena coordinates below are absolute.
        MinecraftServer server = helper.m_177100_().m_7654_();
        ServerLevel throne = server.m_129880_(BossType.CELESTIUM.realm);
        // Everything after this reads blocks from the Throne level, so its existence is checked
        // first.
        helper.m_246336_(throne != null, "the Celestial Throne exists");
        BossSaveData data = BossSaveData.get(server);
        // Saved so the finally block can restore the shared cap after the test changes it.
        int previous = data.maxFighters;
        RealmBoss boss = null;
        try {
            // A cap of 2 lets the two fake players below fill the arena, so a single tick is
            // enough to start the fight.
            data.maxFighters = 2;
            // The current wall-clock time is passed as the opening timestamp.
            boss = RealmBoss.open(server, BossType.CELESTIUM, System.currentTimeMillis());
            helper.m_246336_(boss != null && boss.getPhase() == RealmBoss.Phase.WAITING,
                "open: waiting");
            // Passing true must admit players and passing false must refuse them.
            helper.m_246336_(RealmBoss.acceptsPlayers(true)
                    && !RealmBoss.acceptsPlayers(false),
                "only Celestial Gates open for the Eclipse");

            // The arena is built, a real block is in it.
            for (int[] spot : new int[][] {{0, 199, 20}, {3, 199, 20},
                                           {0, 199, 0}, {0, 203, -50},
                                           {0, 212, -53}, {7, 217, -53}, {0, 190, 0}}) {
                // Each spot is an absolute Throne coordinate; ArenaGeometry must define a block
                // there, and the placed state must be that exact state object.
                BlockPos pos = new BlockPos(spot[0], spot[1], spot[2]);
                helper.m_246336_(ArenaGeometry.blockAt(BossType.CELESTIUM,
                        spot[0], spot[1], spot[2]) != null
                        && throne.m_8055_(pos) == ArenaGeometry.blockAt(
                        BossType.CELESTIUM, spot[0], spot[1], spot[2]),
                    "the Throne is built at " + pos);
            }
            // Beyond matching the geometry, specific spots must carry specific blocks: basalt at
            // (3, 199, 20) and at the seat (0, 203, -50).
            helper.m_246336_(throne.m_8055_(new BlockPos(3, 199, 20))
                    .m_60713_(BossRegistry.celestialBasalt.get()), "basalt ring 20");
            helper.m_246336_(throne.m_8055_(new BlockPos(0, 203, -50))
                    .m_60713_(BossRegistry.celestialBasalt.get()), "the seat");
            // The Crystal Anchor - the star set into the Throne's backrest.
            helper.m_246336_(throne.m_8055_(new BlockPos(0, 212, -53))
                    .m_60713_(BossRegistry.celestialCrystal.get()),
                "the crystal star in the backrest");

            // Both fakes are created in the Throne level so that join() sees them inside the
            // realm.
            FakePlayer a = fake(throne, "A");
            FakePlayer b = fake(throne, "B");
            // Two players join as fighters.
            helper.m_246336_(boss.join(a) == RealmBoss.Role.FIGHTER
                    && boss.join(b) == RealmBoss.Role.FIGHTER, "two fight");
            // With the fighter cap reached, this one tick must move the boss from WAITING to FIGHT
            // and spawn Solvane.
            boss.tick(server);
            helper.m_246336_(boss.getPhase() == RealmBoss.Phase.FIGHT,
                "the fight starts at the cap");
            // His max health must equal the configured solvaneHealth, and his position must lie
            // within 0.01 blocks of ArenaGeometry.SOLVANE_SPAWN.
            helper.m_246336_(boss.getBoss(throne) instanceof SolvaneEntity s
                    && s.m_21233_() == CommonConfig.solvaneHealth.get().floatValue()
                    && s.m_20182_().m_82554_(ArenaGeometry.SOLVANE_SPAWN) < 0.01,
                "Solvane at full health, on his throne");

            // While he sits - untouchable.
            SolvaneEntity solvane = (SolvaneEntity) boss.getBoss(throne);
            // A 10,000 hit credited to player A must leave his health exactly at max while he is
            // still seated.
            solvane.m_6469_(throne.m_269111_().m_269075_(a), 10000.0F);
            helper.m_246336_(solvane.m_21223_() == solvane.m_21233_(),
                "untouchable while he rises from the throne");
            solvane.setTarget(a);
            helper.m_246336_(boss.getPhase() == RealmBoss.Phase.HEART,
                "his death: the Heart phase");
            // The search box spans x and z from -60 to 60 and y from 195 to 210 around the arena
            // centre, and keeps only item entities holding the Celestium Heart.
            List<ItemEntity> hearts = throne.m_6443_(ItemEntity.class,
                new AABB(-60, 195, -60, 60, 210, 60),
                ie -> ie.m_32055_().m_150930_(BossRegistry.celestiumHeart.get()));
            // Exactly one Heart must drop, and the boss must recognise that entity as its own
            // Heart.
            helper.m_246336_(hearts.size() == 1 && boss.isHeart(hearts.get(0)),
                "one Celestium Heart lies in the arena");
            helper.m_177412_();
        } finally {
            // The boss is closed only if it is still the current one, so a boss that was already
            // closed or replaced is left alone.
            if (boss != null && RealmBoss.getCurrent() == boss) {
                boss.close(server, false, null);
            }
            // The cap is restored, and the saved data is marked dirty so the restored value is
            // persisted.
            data.maxFighters = previous;
            data.m_77762_();
        }
    }

    // ---------------------------------------------------------------- Solvane

    /** Solvane's combat rules: instakill fails, magic does nothing, the last
     * minute halves damage, and the Tithe turns damage into healing. */
    @GameTest(m_177046_ = EMPTY)
    public static void solvaneRules(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        // Two instances of the same entity type: the first is the real Solvane, the second is
        // turned into a clone further down.
        SolvaneEntity solvane = BossRegistry.solvaneEntity.get().m_20615_(level);
        SolvaneEntity clone = BossRegistry.solvaneEntity.get().m_20615_(level);
        helper.m_246336_(solvane != null && clone != null, "Solvane");
        // A whole tank, so "instakill fails" is visible as
        // "100,000 -> 99,000".
        solvane.setHealthFlagged(100000.0F, false);
        solvane.skipIntro();
        // Placed at the centre of the block at relative (1, 2, 1), turned into absolute
        // coordinates by the helper.
        solvane.m_20219_(helper.m_177449_(new BlockPos(1, 2, 1)).m_252807_());
        level.m_7967_(solvane);
        try {
            // The challenger holds the Multitool, so the plain-hit check runs with that weapon in
            // hand.
            FakePlayer p = fake(level, "Challenger");
            p.m_21008_(InteractionHand.MAIN_HAND,
                new ItemStack(ItemRegistry.celestiumMultitool.get()));

            // A plain 1,000. No instakill.
            solvane.m_6469_(level.m_269111_().m_269075_(p), 1000.0F);
            // 100,000 - 1,000 = 99,000; these whole numbers are exact in float, so == is safe
            // here.
            helper.m_246336_(solvane.m_21223_() == 99000.0F,
                "a plain 1,000, no instakill: " + solvane.m_21223_());

            // Magic - nothing.
            solvane.f_19802_ = 0; // the damage-frequency window
            // A 1,000 magic hit must leave the 99,000 from the previous step untouched.
            solvane.m_6469_(level.m_269111_().m_269425_(), 1000.0F);
            helper.m_246336_(solvane.m_21223_() == 99000.0F, "magic does nothing");

            // The last minute - halved.
            solvane.setFlag(true);
            // Reset again for the same reason as before the magic hit, so this hit is measured on
            // its own.
            solvane.f_19802_ = 0;
            solvane.m_6469_(level.m_269111_().m_269075_(p), 1000.0F);
            helper.m_246336_(solvane.m_21223_() == 98500.0F,
                "the last minute: half damage: " + solvane.m_21223_());

            // The Tithe - damage dealt to him heals him.
            solvane.m_21153_(50000.0F);
            // The Tithe starts with 600, and the 10 points absorbed from the player must then show
            // up as healing.
            solvane.startTithe(600);
            solvane.absorbPlayer(p, 10.0F);
            float healed = solvane.m_21223_() - 50000.0F;
            // The expected healing scales with max health: for a max of 100,000 that is about 200,
            // and a tolerance of 0.5 absorbs float rounding.
            helper.m_246336_(Math.abs(healed
                        - 0.0019999999F * solvane.m_21233_()) < 0.5F,
                "the Tithe: 10 damage healed him " + healed);

            // His damage counts as mega damage.
            helper.m_246336_(MegaGuardManager.isMegaDamage(solvane.damageSource(solvane)),
                "his attacks go through Stellar armor");

            // A clone is made of glass.
            clone.m_20219_(helper.m_177449_(new BlockPos(3, 2, 3)).m_252807_());
            // The clone is linked to the real Solvane with 200 before it is added to the level.
            clone.linkClone(solvane, 200);
            level.m_7967_(clone);
            // Real health is recorded before the clone is hit, so any damage passed through to the
            // original would show.
            float real = solvane.m_21223_();
            // The hit on the clone is expected not to land; afterwards the clone must be removed
            // and the original's health must be unchanged.
            helper.m_277053_(clone.m_6469_(level.m_269111_().m_269075_(p), 1000.0F),
                "a copy can't be hurt");
            helper.m_246336_(clone.m_213877_() && solvane.m_21223_() == real,
                "it shatters, and the real one is untouched");

            helper.m_177412_();
        } finally {
            // Both entities are discarded in finally, so a failed check midway leaves no Solvane
            // behind in the shared test level.
            solvane.m_146870_();
            clone.m_146870_();
        }
    }

    // ---------------------------------------------------------------- Ward IV

    /** Ward IV is reachable: a tier, 15,000, a recipe. */
    @GameTest(m_177046_ = EMPTY)
    public static void wardFourAndRecipes(GameTestHelper helper) {
        // WARD_4 must be tier number 4 and of the SHIELD module type.
        helper.m_246336_(ModuleTier.WARD_4.tier == 4
                && ModuleTier.WARD_4.type == ModuleType.SHIELD,
            "a Shield tier 4");
        // Tier 4 must have double the tier 3 reserve and exactly 15,000, which means tier 3 holds
        // 7,500.
        helper.m_246336_(WardGuard.getTierReserve(4) == 2 * WardGuard.getTierReserve(3)
                && WardGuard.getTierReserve(4) == 15000L, "15,000 HP");
        helper.m_246336_(WardGuard.getTierCapacity(4) == 2 * WardGuard.getTierCapacity(3),
            "twice the regen");
        // Capacity doubles from tier 3 to tier 4, while the cooldown stays equal.
        helper.m_246336_(WardGuard.getTierCooldown(4) == WardGuard.getTierCooldown(3),
            "the same breach window");
        // Camouflage still works at Ward IV.
        ZoneState z = new ZoneState(java.util.UUID.randomUUID(),
                helper.m_177100_().m_46472_(), BlockPos.f_121853_, 100, 0L, 100L);
        // Camouflage on, Ward tier 4 and 500 Ward HP; isActive at time 1,000 must then report the
        // zone as active.
        z.camo = true;
        z.wardTier = 4;
        z.wardHp = 500L;
        helper.m_246336_(ClaimCache.isActive(z, 1000L),
            "Camouflage works with Ward IV");

        // The Ward IV recipe exists.
        RecipeManager rm = helper.m_177100_().m_7654_().m_129894_();
        helper.m_246336_(rm.m_44043_(
                ResourceLocation.fromNamespaceAndPath("elsazo", "ward_shell_4")).isPresent(),
            "Ward III + Heart = Ward IV");
        // The Multitool: Celestium Sword + Heart.
        helper.m_246336_(rm.m_44043_(
                ResourceLocation.fromNamespaceAndPath("elsazo", "celestium_multitool")).isPresent(),
            "Celestium Sword + Heart = the Multitool");
        helper.m_177412_();
    }

    /** Crafts a pattern of Crystal Gems and returns the result item. */
    private static Item craft(GameTestHelper helper, int... filled) {
        // A minimal anonymous menu exists only because TransientCraftingContainer needs one; it
        // has no menu type and id 0, one override always returns true and the other always returns
        // the empty stack.
        AbstractContainerMenu menu = new AbstractContainerMenu(null, 0) {
            @Override
            public boolean m_6875_(@NotNull Player player) {
                return true;
            }

            @NotNull
            @Override
            public ItemStack m_7648_(@NotNull Player player, int slot) {
                return ItemStack.f_41583_;
            }
        };
        // Slots run row by row: 0-2 top, 3-5 middle, 6-8 bottom, so slot 4 is the centre and slot
        // 7 is the bottom middle.
        TransientCraftingContainer grid = new TransientCraftingContainer(menu, 3, 3);
        // One Crystal Gem per listed slot; a repeated index simply overwrites the same slot.
        for (int slot : filled) {
            grid.m_6836_(slot, new ItemStack(ItemRegistry.crystalStoreGem.get()));
        }
        ServerLevel level = helper.m_177100_();
        // The first crafting recipe that matches the grid gives the result item; with no match the
        // fallback Items.f_41852_ is returned, so the caller's comparison fails instead of
        // throwing.
        return level.m_7465_()
                .m_44015_(RecipeType.f_44107_, grid, level)
                .map(r -> r.m_5874_(grid, level.m_9598_()).m_41720_())
                .orElse(Items.f_41852_);
    }

    /** The Ward Shell recipes are cheap and do not clash with the other
     * Crystal Gem recipes. */
    @GameTest(m_177046_ = EMPTY)
    public static void wardRecipesCheaper(GameTestHelper helper) {
        // Ward Shell I: two gems.
        helper.m_246336_(craft(helper, 0, 4) == ItemRegistry.wardShell1.get(),
            "2 gems: Ward Shell I");
        // Slots 1, 3, 5 and 7 are the four edge centres, which form a diamond.
        helper.m_246336_(craft(helper, 1, 3, 5, 7) == ItemRegistry.wardShell2.get(),
            "4 in a diamond: Ward Shell II");
        // Ward Shell III: all but the bottom middle.
        helper.m_246336_(craft(helper, 0, 1, 2, 3, 4, 5, 6, 8) == ItemRegistry.wardShell3.get(),
            "8, all but the bottom middle: Ward Shell III");
        // Other gem patterns still make what they made before.
        String ring = BuiltInRegistries.f_257033_.m_7981_(
                craft(helper, 0, 1, 2, 3, 5, 6, 7, 8)).m_135815_();
        helper.m_246336_(ring.equals("crystal_chest"),
            "8 in a ring is still the Crystal Chest: " + ring);
        // Slots 0, 1, 3 and 4 form the top-left 2x2 square.
        String square = BuiltInRegistries.f_257033_.m_7981_(
                craft(helper, 0, 1, 3, 4)).m_135815_();
        helper.m_246336_(square.equals("super_crafting_table"),
            "4 in a square is still the Super Crafting Table: " + square);
        helper.m_177412_();
    }

    // ------------------------------------------------------ auto-smelt

    /** The Stellarite and Celestium pickaxes smelt ores as they dig. */
    @GameTest(m_177046_ = EMPTY)
    public static void pickaxeAutoSmelts(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        FakePlayer p = fake(level, "Smelter");
        // Both pickaxes go through the same break-and-count checks.
        for (Item tool : new Item[] {ItemRegistry.stellaritePickaxe.get(),
                                     ItemRegistry.celestiumPickaxe.get()}) {
            // The inventory is cleared so counts from the previous tool do not carry into the next
            // one.
            p.m_150109_().m_6211_();
            ItemStack stack = new ItemStack(tool);
            p.m_21008_(InteractionHand.MAIN_HAND, stack);
            p.m_20260_(true); // sneaking: only the one block is broken
            helper.m_177245_(new BlockPos(1, 1, 1), Blocks.f_49996_); // iron ore
            helper.m_177245_(new BlockPos(3, 1, 1), Blocks.f_50069_); // stone
            // The break hook works in world coordinates, so the relative test positions are turned
            // into absolute ones.
            BlockPos ore = helper.m_177449_(new BlockPos(1, 1, 1));
            BlockPos stone = helper.m_177449_(new BlockPos(3, 1, 1));
            // The tool's own start-break hook is called directly; the next check requires that the
            // hook itself removed both blocks.
            stack.m_41720_().onBlockStartBreak(stack, ore, p);
            stack.m_41720_().onBlockStartBreak(stack, stone, p);
            helper.m_246336_(level.m_8055_(ore).m_60795_()
                    && level.m_8055_(stone).m_60795_(), "both blocks broken");
            // Drops are counted in the player's inventory, so they must land there rather than as
            // item entities in the world.
            helper.m_246336_(p.m_150109_().m_18947_(Items.f_42416_) >= 1
                    && p.m_150109_().m_18947_(Items.f_151050_) == 0,
                "the iron ore came out as an ingot (" + tool + ")");
            // Exactly one of the stone's drop, because only one stone block was broken and the
            // inventory was empty before.
            helper.m_246336_(p.m_150109_().m_18947_(Items.f_42594_) == 1
                    && p.m_150109_().m_18947_(Items.f_41905_) == 0,
                "stone is not an ore: still cobblestone");
        }
        helper.m_177412_();
    }

    // ---------------------------------------- the upper limit by place

    /** The "home" rule: the full cube only on your own land. */
    @GameTest(m_177046_ = EMPTY)
    public static void pickaxeLimitsByPlace(GameTestHelper helper) {
        StellarTier stellarite = StellarTier.STELLARITE;
        StellarTier celestium = StellarTier.CELESTIUM;
        // At home - the full size. In the Mining World - half. In the
        // Wilds - a small one.
        helper.m_246336_(MiningRules.veinRadius(stellarite, 16, MiningZone.HOME) == 16
                && MiningRules.veinRadius(celestium, 32, MiningZone.HOME) == 32, "home: the full size");
        helper.m_246336_(MiningRules.veinRadius(stellarite, 16, MiningZone.MINING) == 8
                && MiningRules.veinRadius(celestium, 32, MiningZone.MINING) == 16, "the Mining World: half");
        helper.m_246336_(MiningRules.veinRadius(stellarite, 16, MiningZone.WILD) == 4
                && MiningRules.veinRadius(celestium, 32, MiningZone.WILD) == 8, "anywhere else: 4 / 8");
        // The cube shape - only at home.
        helper.m_246336_(MiningRules.isHome(MiningZone.HOME)
                && !MiningRules.isHome(MiningZone.MINING)
                && !MiningRules.isHome(MiningZone.WILD)
                && MiningZone.class != null, "cube only at home");
        helper.m_177412_();
    }

    // ---------------------------------------------------------- multitool

    /** One Multitool: it stands in for a pickaxe and an axe, reaches
     * further - and fells a tree. */
    @GameTest(m_177046_ = EMPTY)
    public static void multitoolFellsTrees(GameTestHelper helper) {
        CelestiumMultitool tool = ItemRegistry.celestiumMultitool.get();
        // Every tool is worth 500. The Multitool is the same 500, times 1.15.
        helper.m_246336_(Math.abs(tool.getAttackDamage() - 575.0F) < 0.01F,
            "500 x 1.15 = 575");

        ItemStack stack = new ItemStack(tool);
        // The destroy speed on a default dirt state must be at least 60.
        helper.m_246336_(tool.m_8102_(stack, Blocks.f_50493_.m_49966_()) >= 60.0F,
            "dirt goes at once");
        // It must count as the correct tool for drops on a default log state, as an axe would.
        helper.m_246336_(tool.isCorrectToolForDrops(stack, Blocks.f_49999_.m_49966_()),
            "an axe too");

        // Main-hand attribute modifiers must include +2 entity reach and +1.5 block reach,
        // compared as exact doubles.
        Multimap<Attribute, AttributeModifier> mods = tool.m_7167_(EquipmentSlot.MAINHAND);
        helper.m_246336_(mods.get(ForgeMod.ENTITY_REACH.get()).stream()
                .anyMatch(m -> m.m_22218_() == 2.0)
                && mods.get(ForgeMod.BLOCK_REACH.get()).stream()
                .anyMatch(m -> m.m_22218_() == 1.5), "a greatsword's reach: +2 to hit, +1.5 to break");

        // A Siege Charge takes 500 off a shell.
        helper.m_246336_(CommonConfig.siegeChargeShellDamage.get() == 500,
            "a Siege Charge takes 500 off a shell");

        // The same level so that blocks can be built - for checking the
        // tree-felling search.
        ServerLevel level = helper.m_177100_();
        // A trunk and a crown - and somewhere near, a two-log pile
        // without leaves, which is not a tree.
        for (int y = 1; y <= 5; y++) {
            // Five logs stacked at relative (2, 1..5, 2) form the trunk.
            helper.m_177245_(new BlockPos(2, y, 2), Blocks.f_49999_);
        }
        // Eight leaves ring the top log at y 5; the centre is skipped because the trunk is there.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (dx != 0 || dz != 0) {
                    helper.m_177252_(new BlockPos(2 + dx, 5, 2 + dz),
                        Blocks.f_50050_.m_49966_().m_61124_(LeavesBlock.f_54418_, 1));
                }
            }
        }
        // One more leaf on top of the trunk brings the crown to 9 leaves; all leaves are placed
        // with LeavesBlock.f_54418_ set to 1.
        helper.m_177252_(new BlockPos(2, 6, 2),
            Blocks.f_50050_.m_49966_().m_61124_(LeavesBlock.f_54418_, 1));
        // Two bare logs four blocks away along both x and z form a pile with no leaves.
        helper.m_177245_(new BlockPos(6, 1, 6), Blocks.f_49999_);
        helper.m_177245_(new BlockPos(6, 2, 6), Blocks.f_49999_);

        // The search starts at the trunk's bottom log; exactly 5 logs and 9 leaves in the result
        // means it took the whole tree and not the nearby pile.
        List<BlockPos> tree = CelestiumMultitool.findTreeBlocks(
            level, helper.m_177449_(new BlockPos(2, 1, 2)));
        long logs = tree.stream().filter(pos -> level.m_8055_(pos)
            .m_60713_(Blocks.f_49999_)).count();
        long leaves = tree.stream().filter(pos -> level.m_8055_(pos)
            .m_60713_(Blocks.f_50050_)).count();
        helper.m_246336_(logs == 5 && leaves == 9,
            "the whole tree: 5 logs and 9 leaves, got " + logs + " / " + leaves);

        // Starting the same search from the bare pile must return an empty list.
        helper.m_246336_(CelestiumMultitool.findTreeBlocks(
            level, helper.m_177449_(new BlockPos(6, 1, 6))).isEmpty(),
            "a log pile is not a tree");
        helper.m_177412_();
    }

    // ----------------------------------------------------- Void Trinity

    /** The Void Trinity: the Heart sets the source, and the Sun stands
     * out from the other two. */
    @GameTest(m_177046_ = EMPTY)
    public static void voidTrinity(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        MinecraftServer server = level.m_7654_();
        FakePlayer p = fake(level, "Warlord");
        // The player's UUID both owns the Barracks and keys the army, and the finally block uses
        // it to remove that army.
        UUID self = PlayerIdentity.getPlayerUuid(p);
        // Shared saved data for every army; the entry created below is removed in finally.
        ArmyData armies = ArmyData.get(server);
        BlockPos anchor = new BlockPos(2, 1, 2);
        BlockPos bpos = helper.m_177449_(anchor);
        // Created before the try so the finally block can discard it; it may be null, which is
        // checked further down.
        MegaBossEntity mega = GuardRegistry.megaEntity.get().m_20615_(level);
        try {
            // The Barracks is made of Celestium; the Heart is set into it.
            helper.m_177245_(anchor, GuardRegistry.celestiumBarracks.get());
            // The placed block must carry a BarracksBlockEntity before the cast on the next line
            // is made.
            helper.m_246336_(level.m_7702_(bpos) instanceof BarracksBlockEntity,
                "a Celestium Barracks");
            ((BarracksBlockEntity) level.m_7702_(bpos)).setOwner(self);
            // The army is pointed at this Barracks (dimension, position, Celestium flag) before
            // the Heart is used.
            Army army = armies.getOrCreate(self);
            army.dimension = level.m_46472_();
            army.barracks = bpos.m_7949_();
            army.celestium = true;
            ItemStack heart = new ItemStack(BossRegistry.celestiumHeart.get());
            p.m_21008_(InteractionHand.MAIN_HAND, heart);
            // The use targets the top face at the Barracks' centre, as if the player had clicked
            // it from above.
            BossRegistry.celestiumHeart.get().onItemUseFirst(heart, new UseOnContext(p,
                InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(bpos), Direction.UP, bpos, false)));
            // The army must now hold the Void Heart, and the player's hand must be empty because
            // the Heart was used up.
            helper.m_246336_(army.voidHeart && p.m_21205_().m_41619_(),
                "the Heart is set, and used up");
            // A god - its hits count as the Void Trinity's.
            helper.m_246336_(mega != null, "a god");
            // Owned by the same UUID as the army, which is what isGuardOwned checks next.
            mega.init(self, MegaGuardType.SUN);
            helper.m_246336_(MegaGuardManager.isGuardOwned(server, mega),
                "its hits count as the Void Trinity's (+50 %)");
            // The Sun, empowered: 10,000.
            mega.setEmpowered(true);
            // Once empowered, both max and current health must be 10,000.
            helper.m_246336_(mega.m_21233_() == 10000.0F
                    && mega.m_21223_() == 10000.0F, "the Sun at 10,000: " + mega.m_21233_());
            // Unempowered: back to 5,000, keeping the health share.
            mega.m_21153_(5000.0F);
            mega.setEmpowered(false);
            helper.m_246336_(mega.m_21233_() == 5000.0F
                    && mega.m_21223_() == 2500.0F, "back to 5,000 at the same share");

            // The Barracks is broken - and the Heart is no longer the army's.
            helper.m_177245_(anchor, Blocks.f_50016_);
            // The search box is the Barracks block grown by 2 in every direction, a 5x5x5 region.
            List<ItemEntity> fallen = level.m_6443_(ItemEntity.class,
                new AABB(bpos).m_82400_(2.0),
                ie -> ie.m_32055_().m_150930_(BossRegistry.celestiumHeart.get()));
            helper.m_246336_(fallen.size() == 1 && !army.voidHeart,
                "the Barracks broken: the Heart falls out");
            // The dropped Heart is discarded so it does not lie around in the shared test level.
            fallen.forEach(Entity::m_146870_);
            helper.m_177412_();
        } finally {
            // The test army is removed from the shared data and the data marked dirty, whether or
            // not the checks passed.
            armies.all().remove(self);
            armies.m_77762_();
            if (mega != null) {
                mega.m_146870_();
            }
        }
    }
}
