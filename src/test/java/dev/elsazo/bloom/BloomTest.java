/*
 * Covers the Starbloom and the Nova Star. The first test places a core and then a level-1
 * Starbloom beside it, and checks that BloomSavedData records the bloom under its owner. Upgrades
 * go through StarbloomUpgradePacket, which checks ingots and ownership, and the level-2 bloom then
 * pays its owner EMC on the tick clock until the block is removed. The second test stores EMC in a
 * Nova Star through its client screen and takes it out with NovaTransferPacket, where malformed
 * amounts are ignored. It then crafts the star with the mod's EmcRecipe.
 */
package dev.elsazo.bloom;

import static dev.elsazo.TestHost.use;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;

import org.junit.jupiter.api.Test;

import dev.elsazo.TestHost;
import dev.elsazo.projecte.EmcKnowledgeManager;
import dev.elsazo.registry.ItemRegistry;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.inventory.TransientCraftingContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Recipe;

/** The Starbloom (place, upgrade, income) and the Nova Star (EMC holder, transfer, recipe). */
class BloomTest {

    @Test
    void starbloomUpgradesAndPaysItsOwner() {
        ServerPlayer p = TestHost.player("BloomOwner");
        BlockPos core = new BlockPos(-70000, 70, -60000);
        // The player stands 2.5 blocks off the core on both x and z, so the core placement below
        // is made from inside reach.
        p.m_6021_(core.m_123341_() + 2.5, 70, core.m_123343_() + 2.5);
        assertTrue(use(p, new ItemStack(ItemRegistry.coreItem.get()), core).m_19077_());
        // The bloom sits at an offset of (3, 0, 0) from the core, inside the zone the core just
        // created.
        BlockPos pos = core.m_7918_(3, 0, 0);
        assertTrue(use(p, StarbloomLevel.createStack(1), pos).m_19077_());
        var data = BloomSavedData.get(TestHost.server());
        // BloomSavedData keeps one entry per bloom for each owner; here there is a single entry at
        // level 1.
        assertEquals(1, data.entriesOf(p.m_20148_()).get(0).level());
        // Right-click opens the upgrade screen (the sync goes through the channel).
        var level = TestHost.overworld();
        // CONSUME shows the server handled the right-click itself; the screen data travels over
        // the mod's channel.
        assertEquals(InteractionResult.CONSUME, TestHost.click(p, pos));
        // Without the two Stellarite ingots the upgrade is refused; with them it goes through.
        p.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        assertTrue(TestHost.send(p, new StarbloomUpgradePacket(pos)).contains("You need 2 x Stellarite Ingot."));
        assertEquals(1, ((StarbloomBlockEntity) level.m_7702_(pos)).getStarLevel());
        // Three ingots are given and one remains after the upgrade (see the countItem assert), so
        // the upgrade takes exactly 2.
        p.m_150109_().m_36054_(new ItemStack(ItemRegistry.stellariteIngot.get(), 3));
        TestHost.console("tick 10");
        // On the owner's client, the right-click's screen has the Upgrade button.
        String out = TestHost.printed(() -> TestHost.client(p, () -> {
            TestHost.click(p, pos);
            TestHost.press("Upgrade");
        }));
        assertEquals(2, ((StarbloomBlockEntity) level.m_7702_(pos)).getStarLevel());
        // The upgrade updates both the block entity and the saved entry, so income is paid at the
        // new level.
        assertEquals(2, data.entriesOf(p.m_20148_()).get(0).level());
        assertEquals(1, StarbloomLogic.countItem(p.m_150109_(), ItemRegistry.stellariteIngot.get()));
        assertTrue(out.contains("275"), out);
        // Each second the bloom in the owner's zone pays its rate.
        BigInteger before = EmcKnowledgeManager.getEmc(p);
        TestHost.console("tick 20");
        assertEquals(before.add(BigInteger.valueOf(275)), EmcKnowledgeManager.getEmc(p));
        // Someone else may not upgrade it.
        ServerPlayer other = TestHost.player("BloomOther");
        // The other player stands 1.5 blocks from the bloom; the refusal text names ownership, and
        // the level stays at 2.
        other.m_6021_(pos.m_123341_() + 1.5, 70, pos.m_123343_());
        out = TestHost.send(other, new StarbloomUpgradePacket(pos));
        assertTrue(out.contains("This Starbloom isn't yours."), out);
        assertEquals(2, ((StarbloomBlockEntity) level.m_7702_(pos)).getStarLevel());
        // Breaking the bloom takes it off the payroll.
        level.m_7731_(pos, net.minecraft.world.level.block.Blocks.f_50016_.m_49966_(), 3);
        // Replacing the bloom's block removes its saved entry, so no further income is paid.
        assertTrue(data.entriesOf(p.m_20148_()).isEmpty());
    }

    @Test
    void novaStarHoldsEmcAndIsCrafted() {
        ServerPlayer p = TestHost.player("BloomNova");
        ItemStack star = new ItemStack(BloomRegistry.NOVA_STAR_ITEM.get());
        p.m_21008_(InteractionHand.MAIN_HAND, star);
        // Starting balance 5000; storing 1200 leaves 3800 on the player and 1200 in the star.
        EmcKnowledgeManager.setEmc(p, BigInteger.valueOf(5000));
        // Used on the client, the star opens its screen: 1200 typed and stored.
        TestHost.client(p, () -> {
            var mc = net.minecraft.client.Minecraft.m_91087_();
            star.m_41720_().m_7203_(mc.f_91073_, mc.f_91074_, InteractionHand.MAIN_HAND);
            TestHost.type("1200");
            TestHost.press("Store");
        });
        assertEquals(BigInteger.valueOf(3800), EmcKnowledgeManager.getEmc(p));
        assertEquals(1200, NovaItem.refreshEmc(TestHost.server(), p.m_21205_()));
        TestHost.console("tick 10");
        // A withdrawal (false) of 5000 moves only the 1200 the star holds: 3800 + 1200 = 5000 and
        // the star drops to 0.
        String out = TestHost.send(p, new NovaTransferPacket(InteractionHand.MAIN_HAND, false, 5000));
        assertEquals(0, NovaItem.refreshEmc(TestHost.server(), p.m_21205_()));
        assertEquals(BigInteger.valueOf(5000), EmcKnowledgeManager.getEmc(p));
        // Malformed amounts (zero, negatives other than -1) do nothing; an empty star says so.
        TestHost.console("tick 10");
        // A store of 0 and one of -7 both leave the balance at 5000, so neither moves any EMC.
        TestHost.send(p, new NovaTransferPacket(InteractionHand.MAIN_HAND, true, 0));
        TestHost.console("tick 10");
        TestHost.send(p, new NovaTransferPacket(InteractionHand.MAIN_HAND, true, -7));
        assertEquals(BigInteger.valueOf(5000), EmcKnowledgeManager.getEmc(p));
        TestHost.console("tick 10");
        // -1 passes the amount check and reaches the empty-star check, which replies with the
        // message.
        assertTrue(TestHost.send(p, new NovaTransferPacket(InteractionHand.MAIN_HAND, false, -1)).contains("This star holds no EMC."));
        // The recipe is read with the mod's own serializer and crafts a star.
        Recipe<?> recipe = TestHost.server().m_129894_().m_44043_(new ResourceLocation("elsazo", "nova_star")).orElseThrow();
        assertTrue(recipe instanceof EmcRecipe);
        var grid = new TransientCraftingContainer(p.f_36095_, 3, 3);
        ItemStack ingot = new ItemStack(ItemRegistry.celestiumIngot.get());
        // Indices run row by row across the 3×3 grid: ingots at 1, 3, 5 and 7 (the edge middles)
        // around a Celestium block at 4 make a plus shape.
        grid.m_6836_(1, ingot.m_41777_());
        grid.m_6836_(3, ingot.m_41777_());
        grid.m_6836_(4, new ItemStack(ItemRegistry.celestiumBlockItem.get()));
        grid.m_6836_(5, ingot.m_41777_());
        grid.m_6836_(7, ingot.m_41777_());
        EmcRecipe nova = (EmcRecipe) recipe;
        assertTrue(nova.m_5818_(grid, TestHost.overworld()));
        ItemStack made = nova.m_5874_(grid, TestHost.server().registryAccess());
        assertEquals(BloomRegistry.NOVA_STAR_ITEM.get(), made.m_41720_());
        // A freshly crafted star carries its pending-EMC tag set to 0.
        assertEquals(0, made.m_41783_().m_128454_(NovaItem.PENDING_KEY));
    }
}
