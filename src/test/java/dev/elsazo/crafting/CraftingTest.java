/*
 * Checks the super crafting table's 8x8 grid from the server side. open() builds a table, clicks
 * it and returns the menu. layChest() fills a 3x3 block of grid slots, and each test reads slot 0
 * for the result. Each test uses its own player name, so grid contents and inventories do not
 * carry over between the two tests.
 */
package dev.elsazo.crafting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import dev.elsazo.TestHost;
import dev.elsazo.registry.BlockRegistry;
import dev.elsazo.registry.ItemRegistry;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/** The super crafting table's 8x8 grid matches its recipes anywhere in the grid. */
class CraftingTest {
    private static final BlockPos TABLE = new BlockPos(25_000, 64, 0);

    private static CraftingMenu open(String name) {
        ServerPlayer p = TestHost.player(name);
        // The player is placed one block along x from TABLE, at the same y and z, so the click on
        // TABLE is made from beside the table.
        p.m_6034_(TABLE.m_123341_() + 1, 64, TABLE.m_123343_());
        TestHost.overworld().m_46597_(TABLE, BlockRegistry.superCraftingTableBlock.get().m_49966_());
        TestHost.click(p, TABLE);
        // Fails the test if the click opened no menu or some other menu, instead of returning
        // null.
        return assertInstanceOf(CraftingMenu.class, p.f_36096_);
    }

    /** Lays the stellarite chest's ring of ingots around a chest, its corner at row r, column c. */
    private static void layChest(CraftingMenu menu, int r, int c, Item middle) {
        // Grid slots start at 1 and run row by row, 8 per row. For example, the centre of a
        // pattern cornered at r=4, c=3 is 1 + 5*8 + 4 = 45. Every cell gets a stack of 2, so one
        // craft leaves 1 in each.
        for (int y = 0; y < 3; y++)
            for (int x = 0; x < 3; x++)
                menu.m_38853_(1 + (r + y) * 8 + c + x).m_5852_(new ItemStack(y == 1 && x == 1 ? middle : ItemRegistry.stellariteIngot.get(), 2));
    }

    @Test
    void anOffsetPatternCraftsAndTakingUsesOneOfEach() {
        CraftingMenu menu = open("CraftA");
        Item chest = ForgeRegistries.ITEMS.getValue(new ResourceLocation("minecraft", "chest"));
        assertNotNull(chest);
        // Rows 4 to 6 and columns 3 to 5 keep the pattern away from the top-left corner, which
        // tests matching anywhere in the grid.
        layChest(menu, 4, 3, chest);
        ItemStack out = menu.m_38853_(0).m_7993_();
        assertEquals(new ResourceLocation("elsazo", "stellarite_chest"), ForgeRegistries.ITEMS.getKey(out.m_41720_()));
        menu.m_38853_(0).m_142406_(TestHost.player("CraftA"), out.m_41777_());
        // This is the pattern's corner cell (row 4, column 3). It dropped from 2 to 1, so taking
        // the result used up exactly one item.
        assertEquals(1, menu.m_38853_(1 + 4 * 8 + 3).m_7993_().m_41613_());
    }

    @Test
    void aWrongIngredientMakesNothingAndClosingGivesTheGridBack() {
        CraftingMenu menu = open("CraftB");
        ServerPlayer p = TestHost.player("CraftB");
        layChest(menu, 0, 0, ItemRegistry.celestiumIngot.get());
        // A celestium centre matches no recipe, so the output slot is empty.
        assertTrue(menu.m_38853_(0).m_7993_().m_41619_());
        menu.m_6877_(p);
        assertTrue(p.m_150109_().m_36063_(new ItemStack(ItemRegistry.celestiumIngot.get())));
        // Eight ring cells of 2 ingots each add up to the 16 ingots returned to the inventory on
        // close.
        assertEquals(16, p.m_150109_().f_35974_.stream().filter(s -> s.m_150930_(ItemRegistry.stellariteIngot.get())).mapToInt(ItemStack::m_41613_).sum());
    }
}
