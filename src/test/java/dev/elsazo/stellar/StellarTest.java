/*
 * Exercises Stellar gear on a running test server: sword arts, pickaxe, axe and multitool area
 * breaking with undo, armour toggles and tier combat, contracts signed against EMC, drillers that
 * upgrade from contracts or ingots, the training dummy, stellarite ore and its finding, and Star
 * Power. The holding helper puts each player at a test-specific x on the fixed row Z, so the
 * tests' blocks and entities stay apart. Packets go through TestHost.send, and console ticks drive
 * the work the server does later. Client-only handlers run inside TestHost.client on a private
 * event bus that has just the handler class registered.
 */
package dev.elsazo.stellar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.util.List;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;

import dev.elsazo.CommonConfig;
import dev.elsazo.TestHost;
import dev.elsazo.network.CelestialArtPacket;
import dev.elsazo.network.ContractActionPacket;
import dev.elsazo.network.PickaxeSettingsPacket;
import dev.elsazo.network.StellarTogglePacket;
import dev.elsazo.projecte.EmcKnowledgeManager;
import dev.elsazo.registry.BlockRegistry;
import dev.elsazo.registry.EntityRegistry;
import dev.elsazo.registry.ItemRegistry;
import dev.elsazo.stellar.guard.GuardRegistry;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Slime;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.PickaxeItem;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.VanillaGameEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.registries.ForgeRegistries;

/** Stellar gear, contracts, drillers, the dummy, stellarite, Star Power. */
class StellarTest {
    /**
     * Shared z row for every test; the tests separate themselves by x, from 1000 up to 30000.
     */
    private static final int Z = -90000;


    /**
     * Gets the named player, moves it to (x, 100, Z) and fills the main hand. The stack comes from
     * a Supplier, so each call gets its own stack. Calling it again with the same name moves and
     * re-arms that player, as the ore test does with StelD12.
     */
    private static ServerPlayer holding(String name, Supplier<ItemStack> stack, double x) {
        ServerPlayer p = TestHost.player(name);
        p.m_6021_(x, 100, Z);
        p.m_21008_(InteractionHand.MAIN_HAND, stack.get());
        return p;
    }

    /**
     * Builds a 1x1 monster entity type on the spot and adds a slime three blocks along z from the
     * row, within reach of a player at the same x.
     */
    private static Slime slime(double x) {
        ServerLevel level = TestHost.overworld();
        Slime mob = new EntityType<>(Slime::new, MobCategory.MONSTER, 1f, 1f, false).m_20615_(level);
        mob.m_6034_(x, 100, Z + 3);
        level.m_7967_(mob);
        return mob;
    }

    @Test
    void swordSmitesNearbyMonstersAndTheArtKeyCastsNova() {
        ServerPlayer p = holding("StelD1", () -> new ItemStack(ItemRegistry.stellariteSword.get()), 1000);
        Slime mob = slime(1000);
        // Using the sword with a monster three blocks away kills it without any attack swing.
        ItemRegistry.stellariteSword.get().m_7203_(TestHost.overworld(), p, InteractionHand.MAIN_HAND);
        assertFalse(mob.m_6084_());
        // The art key: nova blinds the players around, stamps its cooldown on the stack and reports the count.
        holding("StelD1Foe", () -> ItemStack.f_41583_, 1004);
        // An art packet of -1 casts the selected art; the art tests below show that values of 0 or
        // more select a mode.
        String out = TestHost.send(p, new CelestialArtPacket(-1));
        // The NovaAt tag on the held stack is the stamped cooldown.
        assertTrue(p.m_21205_().m_41783_().m_128441_("NovaAt"), out);
        assertTrue(out.contains("[StelD1 (action bar)]") && out.contains("[StelD1Foe (action bar)]"), out);
        // A second cast at once is refused by the cooldown; the celestium art selection is kept on the stack.
        out = TestHost.send(p, new CelestialArtPacket(-1));
        assertTrue(out.contains("[StelD1 (action bar)]"), out);
        ServerPlayer c = holding("StelD1C", () -> new ItemStack(ItemRegistry.celestiumSword.get()), 1010);
        // its settings key opens the art selection screen; Singularity is chosen there
        var bus = net.minecraftforge.eventbus.api.BusBuilder.builder().build();
        // Only KeyBindings is registered on this private bus, so the key event reaches no other
        // handler.
        bus.register(dev.elsazo.client.stellar.KeyBindings.class);
        TestHost.client(c, () -> {
            bus.post(new net.minecraftforge.client.event.InputEvent.Key(org.lwjgl.glfw.GLFW.GLFW_KEY_G, 0, org.lwjgl.glfw.GLFW.GLFW_PRESS, 0));
            TestHost.press("Singularity");
        });
        // Mode 1 is Singularity, as chosen on the screen.
        assertEquals(1, CelestialArtAbilities.getArtMode(c.m_21205_()));
    }

    @Test
    void pickaxeMinesAnAreaAndUndoPutsItBack() {
        ServerLevel level = TestHost.overworld();
        // The .5 centres the player over the block column at x 2000.
        ServerPlayer p = holding("StelD2", () -> new ItemStack(ItemRegistry.stellaritePickaxe.get()), 2000.5);
        BlockPos centre = new BlockPos(2000, 90, Z);
        for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++) level.m_7731_(centre.m_7918_(x, 0, z), Blocks.f_152497_.m_49966_(), 3);
        // Size 3 covers the centre ±1. So (1,0,1) is cleared and (2,0,2), two out, stays.
        TestHost.send(p, new PickaxeSettingsPacket(PickaxeSettingsPacket.Mode.SETTINGS, 3, false, false, false));
        assertEquals(3, StellarPickaxe.getSize(p.m_21205_()));
        p.f_8941_.m_9280_(centre);
        // The area beyond the first block is cleared during the ticks that follow, so five ticks
        // pass before the checks.
        TestHost.console("tick 5");
        assertTrue(level.m_8055_(centre).m_60795_());
        assertTrue(level.m_8055_(centre.m_7918_(1, 0, 1)).m_60795_());
        assertFalse(level.m_8055_(centre.m_7918_(2, 0, 2)).m_60795_());
        // Undo restores the cleared area, shown here by one of its corner blocks returning.
        TestHost.send(p, PickaxeSettingsPacket.undo());
        assertEquals(Blocks.f_152497_, level.m_8055_(centre.m_7918_(1, 0, 1)).m_60734_());
        // Vein mode (celestium) takes a whole vein of stellarite ore, an ore by its forge:ores tag.
        ServerPlayer c = holding("StelD2Vein", () -> new ItemStack(ItemRegistry.celestiumPickaxe.get()), 2010.5);
        // Size 1 with the vein flag set, so the whole connected vein goes even though the area is
        // a single block.
        TestHost.send(c, new PickaxeSettingsPacket(PickaxeSettingsPacket.Mode.SETTINGS, 1, false, false, true));
        BlockPos ore = new BlockPos(2010, 90, Z);
        // A three-block vertical column of ore forms the vein.
        for (int y = 0; y < 3; y++) level.m_7731_(ore.m_6630_(y), BlockRegistry.stellariteOreBlock.get().m_49966_(), 3);
        c.f_8941_.m_9280_(ore);
        TestHost.console("tick 5");
        for (int y = 0; y < 3; y++) assertTrue(level.m_8055_(ore.m_6630_(y)).m_60795_(), "ore " + y);
        // All three ores land in the inventory.
        assertEquals(3, c.m_150109_().m_18947_(ItemRegistry.stellariteOreItem.get()));
    }

    @Test
    void axeFellsTheWholeTreeUnlessSneaking() {
        ServerLevel level = TestHost.overworld();
        // The vanilla logs tag, which the host has no vanilla data for.
        Blocks.f_49999_.builtInTags().add(BlockTags.f_13106_);
        ServerPlayer p = holding("StelD3", () -> new ItemStack(ItemRegistry.stellariteAxe.get()), 3000.5);
        BlockPos base = new BlockPos(3000, 90, Z);
        for (int y = 0; y < 4; y++) level.m_7731_(base.m_6630_(y), Blocks.f_49999_.m_49966_(), 3);
        // The leaves on top, at distance 1, are felled with the logs: five blocks in all.
        level.m_7731_(base.m_6630_(4), Blocks.f_50050_.m_49966_().m_61124_(LeavesBlock.f_54418_, 1), 3);
        p.f_8941_.m_9280_(base);
        // Felling finishes inside the break call; no tick passes before these checks.
        for (int y = 0; y < 5; y++) assertTrue(level.m_8055_(base.m_6630_(y)).m_60795_(), "block " + y);
        // Sneaking breaks one block only.
        for (int y = 0; y < 4; y++) level.m_7731_(base.m_6630_(y), Blocks.f_49999_.m_49966_(), 3);
        // Sneaking is set only around this break, so the rest of the test runs standing.
        p.m_20260_(true);
        p.f_8941_.m_9280_(base);
        p.m_20260_(false);
        assertTrue(level.m_8055_(base).m_60795_());
        assertEquals(Blocks.f_49999_, level.m_8055_(base.m_6630_(1)).m_60734_());
        // The Celestium multitool digs a 3x3 face of shovel blocks (the vanilla tag again), nothing else.
        Blocks.f_50493_.builtInTags().add(BlockTags.f_144283_);
        BlockPos dirt = base.m_7918_(10, 0, 0);
        for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++) level.m_7731_(dirt.m_7918_(x, 0, z), Blocks.f_50493_.m_49966_(), 3);
        level.m_7731_(dirt.m_7918_(1, 0, 1), Blocks.f_50069_.m_49966_(), 3);
        p.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ItemRegistry.celestiumMultitool.get()));
        p.f_8941_.m_9280_(dirt);
        for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++)
            assertEquals(x == 1 && z == 1, !level.m_8055_(dirt.m_7918_(x, 0, z)).m_60795_(), x + "," + z);
    }

    @Test
    void armourTogglesWornEffectsTierCombatAndSilentSteps() {
        ServerPlayer p = holding("StelD4", () -> ItemStack.f_41583_, 4000);
        ServerPlayer att = holding("StelD4Att", () -> new ItemStack(ItemRegistry.stellariteSword.get()), 4001);
        p.m_8061_(EquipmentSlot.HEAD, new ItemStack(ItemRegistry.stellariteHelmet.get()));
        p.m_8061_(EquipmentSlot.CHEST, new ItemStack(ItemRegistry.stellariteChestplate.get()));
        p.m_8061_(EquipmentSlot.LEGS, new ItemStack(ItemRegistry.stellariteLeggings.get()));
        p.m_8061_(EquipmentSlot.FEET, new ItemStack(ItemRegistry.stellariteBoots.get()));
        // The toggles screen sends only night vision (bit 1); the worn helmet then keeps it on.
        TestHost.send(p, new StellarTogglePacket(false, PlayerArmor.FLAG_NIGHT_VISION, 0f));
        assertTrue(PlayerArmor.hasFlag(p, PlayerArmor.FLAG_NIGHT_VISION));
        assertFalse(PlayerArmor.hasFlag(p, PlayerArmor.FLAG_SHIELD));
        // The worn helmet applies the effect on the next tick.
        TestHost.console("tick 1");
        assertNotNull(p.m_21124_(MobEffects.f_19611_));
        // A stellarite sword on a full stellarite set deals exactly 5; a bare hand is blocked.
        p.m_21153_(20f);
        // From 20 health, a 100-point sword hit leaves 15, so the set fixes the damage at 5.
        p.m_6469_(p.m_269291_().m_269075_(att), 100f);
        assertEquals(15f, p.m_21223_(), 0.001);
        att.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        // The hurt pause is cleared so the next hit is not swallowed by it.
        p.f_19802_ = 0;
        p.m_6469_(p.m_269291_().m_269075_(att), 100f);
        assertEquals(15f, p.m_21223_(), 0.001);
        // Silent steps: no fall damage and no step vibration from a stellar wearer.
        LivingFallEvent fall = new LivingFallEvent(p, 30f, 1f);
        MinecraftForge.EVENT_BUS.post(fall);
        // A 30-block fall is cancelled outright.
        assertTrue(fall.isCanceled());
        VanillaGameEvent step = new VanillaGameEvent(TestHost.overworld(), GameEvent.f_157785_, p.m_20182_(), p);
        MinecraftForge.EVENT_BUS.post(step);
        assertTrue(step.isCanceled());
    }

    @Test
    void contractIsSignedAgainstEmcAndClaimedByAnother() {
        ServerPlayer p = holding("StelD5", () -> new ItemStack(ItemRegistry.contract.get()), 5000);
        ServerPlayer q = holding("StelD5Claim", () -> ItemStack.f_41583_, 5001);
        EmcKnowledgeManager.setEmc(p, BigInteger.valueOf(1000));
        EmcKnowledgeManager.setEmc(q, BigInteger.ZERO);
        ItemRegistry.contract.get().m_7203_(TestHost.overworld(), p, InteractionHand.MAIN_HAND);
        // Signing 400 takes it from the balance: 1000 - 400 = 600.
        String out = TestHost.send(p, new ContractActionPacket(InteractionHand.MAIN_HAND, ContractActionPacket.ContractAction.SIGN, "400"));
        assertEquals(BigInteger.valueOf(600), EmcKnowledgeManager.getEmc(p));
        assertTrue(CelestiumContract.isSignedContract(p.m_21205_()), out);
        assertEquals(BigInteger.valueOf(400), CelestiumContract.getAmount(p.m_21205_()));
        // The claimer holds a copy of the signed stack, and claiming pays them 400 and empties
        // their hand.
        q.m_21008_(InteractionHand.MAIN_HAND, p.m_21205_().m_41777_());
        out = TestHost.send(q, new ContractActionPacket(InteractionHand.MAIN_HAND, ContractActionPacket.ContractAction.CLAIM, ""));
        assertEquals(BigInteger.valueOf(400), EmcKnowledgeManager.getEmc(q));
        assertTrue(q.m_21205_().m_41619_());
        assertTrue(out.contains("[StelD5Claim] "), out);
    }

    @Test
    void drillerOpensItsMenuBurnsAContractAndUpgradesItself() {
        ServerLevel level = TestHost.overworld();
        ServerPlayer p = holding("StelD6", () -> new ItemStack(ItemRegistry.contract.get()), 6000);
        BlockPos pos = new BlockPos(6000, 90, Z);
        level.m_7731_(pos, BlockRegistry.stellariteDriller.get().m_49966_(), 3);
        // Clicking the driller opens its menu on the server side.
        TestHost.click(p, pos);
        assertTrue(p.f_36096_ instanceof DrillerMenu);
        long threshold = CommonConfig.celestiumThreshold.get();
        EmcKnowledgeManager.setEmc(p, BigInteger.valueOf(threshold));
        // The balance is set to the threshold and signed away in full, so the contract is worth
        // exactly the threshold.
        ContractHandler.signContract(p, InteractionHand.MAIN_HAND, Long.toString(threshold));
        DrillerBlockEntity driller = (DrillerBlockEntity) level.m_7702_(pos);
        // The signed contract is copied into input slot 0; two ticks later the driller replaces
        // itself.
        driller.getInputInventory().setStackInSlot(0, p.m_21205_().m_41777_());
        TestHost.console("tick 2");
        assertEquals(BlockRegistry.celestiumDriller.get(), level.m_8055_(pos).m_60734_());
        // The block entity is fetched again because the upgrade replaced the block and its entity.
        DrillerBlockEntity upgraded = (DrillerBlockEntity) level.m_7702_(pos);
        assertTrue(upgraded.getInputInventory().getStackInSlot(0).m_41619_());
        // A full minute of running burns one minute's EMC into one output item.
        TestHost.console("tick 1205");
        assertFalse(upgraded.getOutputInventory().getStackInSlot(0).m_41619_());
    }

    @Test
    void trainingDummyIsDressedReportsHitsAndNeverDies() {
        ServerLevel level = TestHost.overworld();
        ServerPlayer p = holding("StelD11", () -> new ItemStack(ItemRegistry.stellariteHelmet.get()), 11000);
        DummyEntity dummy = EntityRegistry.trainingDummy.get().m_20615_(level);
        dummy.m_6034_(11002, 100, Z);
        level.m_7967_(dummy);
        // Using the dummy with a helmet in hand dresses it and returns CONSUME.
        assertEquals(InteractionResult.CONSUME, dummy.m_6071_(p, InteractionHand.MAIN_HAND));
        assertEquals(ItemRegistry.stellariteHelmet.get(), dummy.m_6844_(EquipmentSlot.HEAD).m_41720_());
        p.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        // A 4-point hit is reported to the attacker in the action bar.
        String out = TestHost.printed(() -> dummy.m_6469_(p.m_269291_().m_269075_(p), 4f));
        assertTrue(out.contains("[StelD11 (action bar)]"), out);
        dummy.f_19802_ = 0;
        // A 1000-point hit leaves the dummy alive and at full health.
        dummy.m_6469_(p.m_269291_().m_269075_(p), 1000f);
        assertTrue(dummy.m_6084_());
        assertEquals(dummy.m_21233_(), dummy.m_21223_(), 0.001);
        // An empty hand strips the helmet back to the player.
        dummy.m_6071_(p, InteractionHand.MAIN_HAND);
        assertTrue(dummy.m_6844_(EquipmentSlot.HEAD).m_41619_());
        assertTrue(p.m_150109_().m_36063_(new ItemStack(ItemRegistry.stellariteHelmet.get())));
    }

    @Test
    void dressingADummyInCopiesGivesBackTheRealPieceItWore() {
        ServerLevel level = TestHost.overworld();
        ServerPlayer p = holding("StelD11Dress", () -> new ItemStack(ItemRegistry.stellariteHelmet.get()), 11100);
        DummyEntity dummy = EntityRegistry.trainingDummy.get().m_20615_(level);
        dummy.m_6034_(11102, 100, Z);
        level.m_7967_(dummy);
        dummy.m_6071_(p, InteractionHand.MAIN_HAND);
        // The dummy is dressed with the real helmet, then the player is marked as copied. The
        // second use must still hand back the real helmet and leave the head empty.
        DummyEntity.addCopiedPlayer(p);
        dummy.m_6071_(p, InteractionHand.MAIN_HAND);
        assertTrue(dummy.m_6844_(EquipmentSlot.HEAD).m_41619_());
        assertTrue(p.m_150109_().m_36063_(new ItemStack(ItemRegistry.stellariteHelmet.get())));
    }

    @Test
    void stellariteOreGrowsInHighStoneAndFindTellsWhereNot() {
        ServerLevel level = TestHost.overworld();
        // The vanilla base-stone tag, which the host has no vanilla data for.
        Blocks.f_50069_.builtInTags().add(BlockTags.f_13061_);
        // -90000 is 16 × -5625, so & ~15 leaves it unchanged; x0 12000 is 16 × 750. The area
        // starts at a chunk corner.
        int x0 = 12000, z0 = -90000 & ~15;
        // Fills a 16x16 chunk with stone from y 128 to 140 inclusive.
        for (int x = 0; x < 16; x++) for (int z = 0; z < 16; z++) for (int y = 128; y <= 140; y++)
            level.m_7731_(new BlockPos(x0 + x, y, z0 + z), Blocks.f_50069_.m_49966_(), 2);
        Feature<?> feature = ForgeRegistries.FEATURES.getValue(new ResourceLocation("elsazo", "stellarite_ore"));
        boolean placed = false;
        // Placement is random, so seeds 0 to 4 are tried until one succeeds.
        for (long seed = 0; seed < 5 && !placed; seed++) {
            placed = ((StellarFeature) feature).m_142674_(new FeaturePlaceContext<NoneFeatureConfiguration>(level, RandomSource.m_216335_(seed),
                    new BlockPos(x0 + 5, 0, z0 + 5), NoneFeatureConfiguration.f_67816_));
        }
        assertTrue(placed);
        int ores = 0;
        for (int x = 0; x < 16; x++) for (int z = 0; z < 16; z++) for (int y = 130; y <= 140; y++)
            if (level.m_8055_(new BlockPos(x0 + x, y, z0 + z)).m_60713_(BlockRegistry.stellariteOreBlock.get())) ores++;
        // The feature must leave between 1 and 3 ores in the scanned band y 130 to 140.
        assertTrue(ores >= 1 && ores <= 3, "ores " + ores);
        // A mined ore drops what its loot table says, the ore itself, to the correct tool only: not to a hand, nor to a
        // netherite pickaxe (below the stellarite tier); a stellarite pickaxe gets it. Jail glass (no loot table) drops nothing.
        BlockPos mined = new BlockPos(x0, 150, z0);
        // Jail glass is placed one above and broken by StelD12; any drop from it would fail the
        // entity check after the loop.
        level.m_7731_(mined.m_7494_(), GuardRegistry.jailGlass.get().m_49966_(), 3);
        TestHost.player("StelD12").f_8941_.m_9280_(mined.m_7494_());
        for (ItemStack tool : List.of(ItemStack.f_41583_, new ItemStack(new PickaxeItem(Tiers.NETHERITE, 1, -2.8f, new Item.Properties())))) {
            // The ore is set again before each tool, since every break removes it.
            level.m_7731_(mined, BlockRegistry.stellariteOreBlock.get().m_49966_(), 3);
            holding("StelD12", () -> tool, 12000).f_8941_.m_9280_(mined);
            assertTrue(level.m_8055_(mined).m_60795_());
        }
        // Neither the hand nor the netherite pickaxe, nor the glass, left an item entity within
        // two blocks.
        assertTrue(level.m_6443_(ItemEntity.class, new AABB(mined).m_82400_(2), e -> true).isEmpty());
        level.m_7731_(mined, BlockRegistry.stellariteOreBlock.get().m_49966_(), 3);
        // The stellarite pickaxe's drop goes into the inventory, not onto the ground.
        holding("StelD12", () -> new ItemStack(ItemRegistry.stellaritePickaxe.get()), 12000).f_8941_.m_9280_(mined);
        assertEquals(1, TestHost.player("StelD12").m_150109_().m_18947_(ItemRegistry.stellariteOreItem.get()));
        // /elsazo stellarite find names the stone above, whose top (y 140) lies in the high band, not a taller water pillar
        // where the player stands, 32 blocks off.
        for (int y = 130; y <= 150; y++) level.m_7731_(new BlockPos(x0 + 32, y, z0), Blocks.f_49990_.m_49966_(), 2);
        ServerPlayer p = holding("StelD12", () -> ItemStack.f_41583_, 12032);
        TestHost.server().m_6846_().m_5749_(p.m_36316_());
        String find = TestHost.as("StelD12", "elsazo stellarite find");
        assertTrue(find.contains("High ground for Stellarite: 12000, 141, -90000"), find);
        // The scan (the dev build's /elsazo stellarite scan) finds a placed ore in the loaded chunks around the player.
        BlockPos found = TeleportUtil.findNearestCelestiumBlock(level, p.m_20183_(), 8);
        assertTrue(found != null && level.m_8055_(found).m_60713_(BlockRegistry.stellariteOreBlock.get()), "" + found);
        // 4000 blocks away no high ground is within the 3000 the search reaches.
        p.m_6021_(x0, 100, z0 - 4000);
        assertTrue(TestHost.as("StelD12", "elsazo stellarite find").contains("No mountain top high enough"));
        // Ore sense on the holder's client: walked 200 east with a stellarite pickaxe, facing south, an ore 6 ahead is told
        // in the action bar at the 10th client tick's scan, read from the chunks the server sent there.
        var bus = net.minecraftforge.eventbus.api.BusBuilder.builder().build();
        bus.register(dev.elsazo.client.stellar.OreSense.class);
        TestHost.client(p, () -> {
            // Placed 200 east of x0, facing along +z, with the ore one block up and six blocks
            // ahead.
            holding("StelD12", () -> new ItemStack(ItemRegistry.stellaritePickaxe.get()), x0 + 200.5).m_7678_(x0 + 200.5, 100, z0 - 3999.5, 0f, 0f);
            level.m_7731_(p.m_20183_().m_7918_(0, 1, 6), BlockRegistry.stellariteOreBlock.get().m_49966_(), 3);
            // Ten ticks pass before the client tick event is posted, so the scan runs on it.
            TestHost.console("tick 10");
            assertTrue(TestHost.printed(() -> bus.post(new net.minecraftforge.event.TickEvent.ClientTickEvent(net.minecraftforge.event.TickEvent.Phase.END)))
                    .contains("Stellarite ahead, 6 m, level"));
            // an ore placed nearer after that scan is found by the next, the chunk being kept current
            level.m_7731_(p.m_20183_().m_7918_(0, 1, 3), BlockRegistry.stellariteOreBlock.get().m_49966_(), 3);
            TestHost.console("tick 10");
            assertTrue(TestHost.printed(() -> bus.post(new net.minecraftforge.event.TickEvent.ClientTickEvent(net.minecraftforge.event.TickEvent.Phase.END)))
                    .contains("Stellarite ahead, 3 m, level"));
        });
    }

    @Test
    void starPowerMultipliesSwordHitsWhenTheWielderIsLow() {
        ServerPlayer att = holding("StelD13", () -> new ItemStack(ItemRegistry.celestiumSword.get()), 13000);
        ServerPlayer target = holding("StelD13T", () -> ItemStack.f_41583_, 13001);
        // Star Power V on a celestium sword: a wielder below half health hits players five times as hard.
        target.m_21153_(20f);
        target.m_6469_(target.m_269291_().m_269075_(att), 2f);
        // At full health, 2 damage leaves 18, so Star Power adds nothing.
        assertEquals(18f, target.m_21223_(), 0.001);
        att.m_21153_(5f);
        target.f_19802_ = 0;
        target.m_6469_(target.m_269291_().m_269075_(att), 2f);
        // At 5 of 20 health the wielder is below half: 2 × 5 = 10 damage leaves 8.
        assertEquals(8f, target.m_21223_(), 0.001);
        // Health is restored for later use of this player.
        att.m_21153_(20f);
    }

    @Test
    void pickaxeSettingsKeepTheChosenSizeAndClampPowerAndAnEmptyUndoIsRefused() {
        ServerPlayer p = holding("StelPick", () -> new ItemStack(ItemRegistry.stellaritePickaxe.get()), 20000);
        // The settings screen offers sizes up to the zone's reach (16 at home): the size sent is kept, past the max cut to it.
        TestHost.send(p, new PickaxeSettingsPacket(PickaxeSettingsPacket.Mode.SETTINGS, 9, true, true, true));
        assertEquals(9, StellarPickaxe.getSize(p.m_21205_()));
        assertTrue(StellarPickaxe.isCube(p.m_21205_()) && StellarPickaxe.keepsOres(p.m_21205_()));
        assertFalse(StellarPickaxe.hasVein(p.m_21205_()));
        TestHost.send(p, new PickaxeSettingsPacket(PickaxeSettingsPacket.Mode.SETTINGS, 40, false, false, false));
        // A size of 40 is cut to the home maximum of 16.
        assertEquals(16, StellarPickaxe.getSize(p.m_21205_()));
        // Power steps stop at 0 and at the tier's max (5).
        TestHost.send(p, PickaxeSettingsPacket.power(false));
        assertEquals(0, StellarPickaxe.getPower(p.m_21205_()));
        for (int i = 0; i < 7; i++) TestHost.send(p, PickaxeSettingsPacket.power(true));
        // Seven steps up stop at 5.
        assertEquals(5, StellarPickaxe.getPower(p.m_21205_()));
        // Undo with nothing mined is refused with a note.
        TestHost.console("tick 5");
        assertTrue(TestHost.send(p, PickaxeSettingsPacket.undo()).contains("[StelPick (action bar)]"));
    }

    @Test
    void contractRefusesBadAmountsAnOverdraftAndTheSignersOwnClaim() {
        ServerPlayer p = holding("StelDeal", () -> new ItemStack(ItemRegistry.contract.get()), 21000);
        EmcKnowledgeManager.setEmc(p, BigInteger.valueOf(500));
        // Rejected amounts: not a number, zero, negative, more than the 500 balance, and empty.
        for (String bad : List.of("abc", "0", "-5", "501", "")) {
            TestHost.send(p, new ContractActionPacket(InteractionHand.MAIN_HAND, ContractActionPacket.ContractAction.SIGN, bad));
            assertFalse(CelestiumContract.isSignedContract(p.m_21205_()), bad);
        }
        assertEquals(BigInteger.valueOf(500), EmcKnowledgeManager.getEmc(p));
        TestHost.console("tick 20");
        // Surrounding spaces and upper case are accepted, and ALL signs the whole 500.
        TestHost.send(p, new ContractActionPacket(InteractionHand.MAIN_HAND, ContractActionPacket.ContractAction.SIGN, " ALL "));
        assertEquals(BigInteger.ZERO, EmcKnowledgeManager.getEmc(p));
        assertEquals(BigInteger.valueOf(500), CelestiumContract.getAmount(p.m_21205_()));
        // The signer's own claim is refused: the contract stays signed and the balance stays 0.
        TestHost.send(p, new ContractActionPacket(InteractionHand.MAIN_HAND, ContractActionPacket.ContractAction.CLAIM, ""));
        assertTrue(CelestiumContract.isSignedContract(p.m_21205_()));
        assertEquals(BigInteger.ZERO, EmcKnowledgeManager.getEmc(p));
    }

    @Test
    void tierCombatRulesForSwordsPickaxesAndPartialArmour() {
        ServerPlayer att = holding("StelFight", () -> new ItemStack(ItemRegistry.stellariteSword.get()), 22000);
        ServerPlayer t = holding("StelFightT", () -> ItemStack.f_41583_, 22001);
        t.m_8061_(EquipmentSlot.HEAD, new ItemStack(ItemRegistry.celestiumHelmet.get()));
        t.m_8061_(EquipmentSlot.CHEST, new ItemStack(ItemRegistry.celestiumChestplate.get()));
        t.m_8061_(EquipmentSlot.LEGS, new ItemStack(ItemRegistry.celestiumLeggings.get()));
        t.m_8061_(EquipmentSlot.FEET, new ItemStack(ItemRegistry.celestiumBoots.get()));
        // A stellarite sword can't hurt a celestium set; a celestium sword deals 5.
        float hp = hit(t, att, 50f, 20f);
        // hit resets health to 20 before each swing, so 20 means a 50-point stellarite sword hit
        // dealt nothing.
        assertEquals(20f, hp, 0.001);
        att.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ItemRegistry.celestiumSword.get()));
        assertEquals(15f, hit(t, att, 50f, 20f), 0.001);
        // A celestium pickaxe on a celestium set: every second hit deals 1.
        att.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ItemRegistry.celestiumPickaxe.get()));
        TestHost.console("tick 1");
        // The first pickaxe hit deals 0 and the second deals 1. The alternation is kept across
        // calls, since hit restores 20 health each time.
        assertEquals(20f, hit(t, att, 50f, 20f), 0.001);
        assertEquals(19f, hit(t, att, 50f, 20f), 0.001);
        // Two pieces only: a bare-hand hit is halved.
        t.m_8061_(EquipmentSlot.HEAD, ItemStack.f_41583_);
        t.m_8061_(EquipmentSlot.CHEST, ItemStack.f_41583_);
        att.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        // With only legs and boots left, a 10-point bare-hand hit is halved to 5, leaving 15.
        assertEquals(15f, hit(t, att, 10f, 20f), 0.001);
    }

    @Test
    void aSwordHitLostToTheHurtPauseLeavesNoFixedAmountForTheNextDamage() {
        ServerPlayer att = holding("StelStale", () -> new ItemStack(ItemRegistry.stellariteSword.get()), 22100);
        ServerPlayer t = holding("StelStaleT", () -> ItemStack.f_41583_, 22101);
        t.m_8061_(EquipmentSlot.HEAD, new ItemStack(ItemRegistry.stellariteHelmet.get()));
        t.m_8061_(EquipmentSlot.CHEST, new ItemStack(ItemRegistry.stellariteChestplate.get()));
        t.m_8061_(EquipmentSlot.LEGS, new ItemStack(ItemRegistry.stellariteLeggings.get()));
        t.m_8061_(EquipmentSlot.FEET, new ItemStack(ItemRegistry.stellariteBoots.get()));
        // A 1-point sword hit on a stellarite set is raised to the fixed 5.
        assertEquals(15f, hit(t, att, 1f, 20f), 0.001);
        // A second swing in the hurt pause does nothing.
        t.m_6469_(t.m_269291_().m_269075_(att), 1f);
        assertEquals(15f, t.m_21223_(), 0.001);
        // Out of the set, a later fall of 2 deals 2.
        for (EquipmentSlot slot : List.of(EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET))
            t.m_8061_(slot, ItemStack.f_41583_);
        t.f_19802_ = 0;
        t.m_6469_(t.m_269291_().m_268989_(), 2f);
        // A 2-point fall deals exactly 2, so the lost swing left no fixed 5 behind.
        assertEquals(13f, t.m_21223_(), 0.001);
    }

    /** The target's health after a player hit of amount from full health hp. */
    private static float hit(ServerPlayer target, ServerPlayer attacker, float amount, float hp) {
        // Health is set first and the hurt pause cleared, so every call starts from the same
        // state.
        target.m_21153_(hp);
        target.f_19802_ = 0;
        target.m_6469_(target.m_269291_().m_269075_(attacker), amount);
        return target.m_21223_();
    }

    @Test
    void artSelectionIsClampedCelestiumOnlyAndASmiteWithNoTargetSaysSo() {
        ServerPlayer c = holding("StelArt", () -> new ItemStack(ItemRegistry.celestiumSword.get()), 23000);
        // Mode 7 is clamped to 1.
        TestHost.send(c, new CelestialArtPacket(7));
        assertEquals(1, CelestialArtAbilities.getArtMode(c.m_21205_()));
        ServerPlayer s = holding("StelArtS", () -> new ItemStack(ItemRegistry.stellariteSword.get()), 23010);
        TestHost.send(s, new CelestialArtPacket(1));
        // A stellarite sword keeps mode 0; selection is for celestium only.
        assertEquals(0, CelestialArtAbilities.getArtMode(s.m_21205_()));
        // A smite with no monster nearby sends an action bar note.
        String out = TestHost.printed(() -> ItemRegistry.stellariteSword.get().m_7203_(TestHost.overworld(), s, InteractionHand.MAIN_HAND));
        assertTrue(out.contains("[StelArtS (action bar)]"), out);
        // Eclipse (mode 0) darkens the region; a second eclipse within 100 blocks is refused and costs no cooldown.
        ServerPlayer e = holding("StelEclipse", () -> new ItemStack(ItemRegistry.celestiumSword.get()), 23500);
        // The second caster stands 50 blocks away, inside the 100-block refusal range.
        ServerPlayer f = holding("StelEclipse2", () -> new ItemStack(ItemRegistry.celestiumSword.get()), 23550);
        TestHost.send(e, new CelestialArtPacket(-1));
        // A point 10 blocks from the caster lies inside the eclipse.
        assertTrue(CelestialArtAbilities.isInsideEclipse(TestHost.overworld(), e.m_20182_(), e.m_20182_().m_82520_(10, 0, 0)));
        TestHost.send(f, new CelestialArtPacket(-1));
        // No EclipseAt tag means the refused cast set no cooldown.
        assertFalse(f.m_21205_().m_41784_().m_128441_("EclipseAt"));
    }

    @Test
    void drillerNeedsEnoughIngotsForAstralAndIgnoresUnsignedInput() {
        ServerLevel level = TestHost.overworld();
        BlockPos pos = new BlockPos(24000, 90, Z);
        level.m_7731_(pos, BlockRegistry.celestiumDriller.get().m_49966_(), 3);
        DrillerBlockEntity driller = (DrillerBlockEntity) level.m_7702_(pos);
        int ingots = CommonConfig.astralIngots.get();
        // One ingot short: the driller does not upgrade and the stack stays whole.
        driller.getInputInventory().setStackInSlot(0, new ItemStack(ItemRegistry.celestiumIngot.get(), ingots - 1));
        TestHost.console("tick 2");
        assertEquals(BlockRegistry.celestiumDriller.get(), level.m_8055_(pos).m_60734_());
        assertEquals(ingots - 1, driller.getInputInventory().getStackInSlot(0).m_41613_());
        // Two over the requirement: the driller upgrades and the 2 extra ingots are left in the
        // new entity.
        driller.getInputInventory().setStackInSlot(0, new ItemStack(ItemRegistry.celestiumIngot.get(), ingots + 2));
        TestHost.console("tick 2");
        assertEquals(BlockRegistry.astralDriller.get(), level.m_8055_(pos).m_60734_());
        assertEquals(2, ((DrillerBlockEntity) level.m_7702_(pos)).getInputInventory().getStackInSlot(0).m_41613_());
    }

    @Test
    void minedDropsGoToTheInventoryVoidedOnesVanishAndUndoNeedsThemBack() {
        ServerLevel level = TestHost.overworld();
        ServerPlayer p = holding("StelDrop", () -> new ItemStack(ItemRegistry.stellaritePickaxe.get()), 25000.5);
        BlockPos pos = new BlockPos(25000, 90, Z);
        ItemStack ore = new ItemStack(ItemRegistry.stellariteOreItem.get());
        level.m_7731_(pos, BlockRegistry.stellariteOreBlock.get().m_49966_(), 3);
        p.f_8941_.m_9280_(pos);
        assertTrue(p.m_150109_().m_36063_(ore));
        // The drop went to the inventory, and no item entity lies within three blocks.
        assertTrue(level.m_6443_(ItemEntity.class, new AABB(pos).m_82400_(3), e -> true).isEmpty());
        TestHost.console("tick 5");
        // Undo puts the ore block back and takes the dropped ore from the inventory.
        TestHost.send(p, PickaxeSettingsPacket.undo());
        assertTrue(level.m_8055_(pos).m_60713_(BlockRegistry.stellariteOreBlock.get()));
        assertFalse(p.m_150109_().m_36063_(ore));
        // Mined again and the ore given away: the undo is refused and nothing changes.
        p.f_8941_.m_9280_(pos);
        // The mined ore is removed from its inventory slot, so the next undo cannot take it back.
        p.m_150109_().m_6836_(p.m_150109_().m_36030_(ore), ItemStack.f_41583_);
        TestHost.console("tick 5");
        assertTrue(TestHost.send(p, PickaxeSettingsPacket.undo()).contains("[StelDrop (action bar)]"));
        assertTrue(level.m_8055_(pos).m_60795_());
        // With ores of no named kind voided, the mined ore (forge:ores only) vanishes.
        TestHost.send(p, PickaxeSettingsPacket.keepList(List.of(OreDropHandler.OTHER_ORES_KEY)));
        level.m_7731_(pos, BlockRegistry.stellariteOreBlock.get().m_49966_(), 3);
        p.f_8941_.m_9280_(pos);
        assertTrue(level.m_8055_(pos).m_60795_());
        assertFalse(p.m_150109_().m_36063_(ore));
    }

    @Test
    void bootsFlightFollowsItsToggleAtASpeedCappedByTheBoots() {
        ServerPlayer p = holding("StelFly", () -> ItemStack.f_41583_, 26000);
        ItemStack boots = new ItemStack(ItemRegistry.stellariteBoots.get());
        p.m_8061_(EquipmentSlot.FEET, boots);
        // A speed of 12 is requested; the boots cap it at 5.
        TestHost.send(p, new StellarTogglePacket(false, PlayerArmor.FLAG_FLIGHT, 12f));
        assertEquals(5f, PlayerArmor.getFlightSpeed(p), 0.001);
        TestHost.console("tick 1");
        assertTrue(p.m_150110_().f_35936_);
        // The capped speed of 5 shows up as 0.25 in the flying value checked here.
        assertEquals(0.25f, p.m_150110_().m_35942_(), 0.001);
        // Clearing all flags turns flight off on the next tick.
        TestHost.send(p, new StellarTogglePacket(false, 0, 0f));
        TestHost.console("tick 1");
        assertFalse(p.m_150110_().f_35936_);
        // A malformed request (negative flag bits) changes nothing.
        TestHost.send(p, new StellarTogglePacket(false, -1, 3f));
        assertFalse(PlayerArmor.hasFlag(p, PlayerArmor.FLAG_FLIGHT));
    }

    @Test
    void atHomeThePickaxeDigsACubeOfAnyBlock() {
        ServerLevel level = TestHost.overworld();
        ServerPlayer p = holding("StelHome", () -> new ItemStack(ItemRegistry.coreItem.get()), 27000);
        BlockPos core = new BlockPos(27000, 90, Z);
        // placeCore's result must pass m_19077_ before the digging goes ahead.
        assertTrue(TestHost.placeCore(p, core).m_19077_());
        // Five blocks out along x and z and two below the core, inside the new zone.
        BlockPos centre = core.m_7918_(5, -2, 5);
        // A 3x3 column of stone, four layers deep.
        for (int x = -1; x <= 1; x++) for (int y = -3; y <= 0; y++) for (int z = -1; z <= 1; z++)
            level.m_7731_(centre.m_7918_(x, y, z), Blocks.f_50069_.m_49966_(), 3);
        p.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ItemRegistry.stellaritePickaxe.get()));
        // Size 3 with the cube flag set digs three layers, so y -3 must remain.
        TestHost.send(p, new PickaxeSettingsPacket(PickaxeSettingsPacket.Mode.SETTINGS, 3, true, false, false));
        p.f_8941_.m_9280_(centre);
        TestHost.console("tick 5");
        // Three layers down from the face, plain stone included; the fourth layer stays.
        for (int x = -1; x <= 1; x++) for (int y = -2; y <= 0; y++) for (int z = -1; z <= 1; z++)
            assertTrue(level.m_8055_(centre.m_7918_(x, y, z)).m_60795_(), x + "," + y + "," + z);
        assertFalse(level.m_8055_(centre.m_7918_(0, -3, 0)).m_60795_());
    }

    @Test
    void singularityKillsAtItsCoreAndEjectsCelestiumWearersWithNoFlight() {
        ServerPlayer caster = holding("StelSing", () -> new ItemStack(ItemRegistry.celestiumSword.get()), 30000);
        TestHost.send(caster, new CelestialArtPacket(1));
        // Mode 1 aims the singularity 40 blocks along the caster's look, here straight along +Z.
        Vec3 centre = caster.m_146892_().m_82549_(caster.m_20154_().m_82490_(CelestialArtAbilities.SINGULARITY_REACH));
        Slime mob = slime(centre.f_82479_);
        // The slime sits half a block below the centre.
        mob.m_6034_(centre.f_82479_, centre.f_82480_ - 0.5, centre.f_82481_);
        ServerPlayer armoured = holding("StelSingC", () -> ItemStack.f_41583_, centre.f_82479_ + 3);
        // The armoured player stands three blocks along x from the centre and one below it.
        armoured.m_6021_(centre.f_82479_ + 3, centre.f_82480_ - 1, centre.f_82481_);
        armoured.m_8061_(EquipmentSlot.HEAD, new ItemStack(ItemRegistry.celestiumHelmet.get()));
        armoured.m_8061_(EquipmentSlot.CHEST, new ItemStack(ItemRegistry.celestiumChestplate.get()));
        armoured.m_8061_(EquipmentSlot.LEGS, new ItemStack(ItemRegistry.celestiumLeggings.get()));
        armoured.m_8061_(EquipmentSlot.FEET, new ItemStack(ItemRegistry.celestiumBoots.get()));
        String out = TestHost.send(caster, new CelestialArtPacket(-1));
        assertTrue(caster.m_21205_().m_41784_().m_128441_("SingularityAt"), out);
        // Three ticks let the singularity act: the slime dies, the armoured player survives with
        // flight blocked and gets a message.
        out = TestHost.printed(() -> TestHost.console("tick 3"));
        assertFalse(mob.m_6084_());
        assertTrue(armoured.m_6084_());
        assertTrue(CelestialArtAbilities.isNoFlying(armoured), out);
        assertTrue(out.contains("[StelSingC] "), out);
    }
}
