/*
 * Exercises the backpack flow through the shared test server: the console "leave" command moves a
 * player's inventory into a BackpackStore entry keyed by the player's id and drops a
 * BackpackEntity marker where they stood, and "join" puts the items back and removes both. The
 * entry holds only the marker's entity id, so tests reach the marker through the overworld. The
 * other tests cover a cursor stack that only partly fits, an empty inventory that packs nothing,
 * and expiry through expireAbandoned. Each test uses its own player name and x coordinate so their
 * entries and markers stay apart.
 */
package dev.elsazo.backpack;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import dev.elsazo.TestHost;
import dev.elsazo.registry.ItemRegistry;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

/** Backpacks packed on logout, opened by others, restored on login, and expired. */
class BackpackTest {
    /**
     * Returns the named test player moved to x, height 70, z -20000.5; the first test checks that
     * the marker lands at this same x.
     */
    private static ServerPlayer at(String name, double x) {
        ServerPlayer p = TestHost.player(name);
        p.m_6021_(x, 70, -20000.5);
        return p;
    }

    /**
     * Resolves the entry's stored entityId to the marker entity in the overworld and casts it.
     */
    private static BackpackEntity marker(BackpackStore.BackpackEntry entry) {
        return (BackpackEntity) TestHost.overworld().m_8791_(entry.entityId);
    }

    @Test
    void packedOnLogoutOpenedAndRestoredOnLogin() {
        ServerPlayer p = at("PackOwner", -70000.5);
        // Slot 3 gets 5 ingots and slot 4 a core item; the asserts below expect the ingots packed
        // into the same slot index and the core left out.
        p.m_150109_().f_35974_.set(3, new ItemStack(ItemRegistry.stellariteIngot.get(), 5));
        p.m_150109_().f_35974_.set(4, new ItemStack(ItemRegistry.coreItem.get()));
        TestHost.console("leave PackOwner");
        BackpackStore.BackpackEntry entry = BackpackStore.get(TestHost.server()).packs.get(p.m_20148_());
        assertEquals(5, entry.items.m_8020_(3).m_41613_());
        assertTrue(entry.items.m_8020_(4).m_41619_(), "the core is kept, not packed");
        assertTrue(p.m_150109_().f_35974_.get(3).m_41619_());
        BackpackEntity pack = marker(entry);
        assertEquals(-70000.5, pack.m_20185_(), 0.01);

        // Outside any ward anyone may look inside.
        ServerPlayer other = at("PackPasser", -69998.5);
        // The passer stands two blocks away and interacts with the marker; getting a BackpackMenu
        // open shows that another player may open the pack here.
        pack.m_6096_(other, InteractionHand.MAIN_HAND);
        assertInstanceOf(BackpackMenu.class, other.f_36096_);

        // The console output captures the message sent to the returning player, which the assert
        // below looks for.
        String out = TestHost.console("join PackOwner");
        ServerPlayer back = TestHost.player("PackOwner");
        assertTrue(out.contains("[PackOwner] Your backpack is back in your inventory."), out);
        assertEquals(5, back.m_150109_().f_35974_.get(3).m_41613_());
        assertNull(BackpackStore.get(TestHost.server()).packs.get(back.m_20148_()));
        assertTrue(pack.m_213877_(), "the marker is gone");
    }

    @Test
    void aCursorStackThatPartlyFitsIsNotDoubled() {
        ServerPlayer p = at("PackCursor", -70030.5);
        // Slot 0 holds 60 and the other 35 slots hold 64, so exactly 4 more ingots fit: of the 10
        // on the cursor, 4 are packed and 6 stay behind.
        for (int i = 0; i < 36; i++) {
            p.m_150109_().f_35974_.set(i, new ItemStack(ItemRegistry.stellariteIngot.get(), i == 0 ? 60 : 64));
        }
        p.f_36096_.m_142503_(new ItemStack(ItemRegistry.stellariteIngot.get(), 10));
        TestHost.console("leave PackCursor");
        BackpackStore.BackpackEntry entry = BackpackStore.get(TestHost.server()).packs.get(p.m_20148_());
        int packed = 0;
        // Sums every pack slot: 60 + 4 + 35 × 64 = 2304 = 36 × 64, so any duplicated cursor items
        // would push the total above this.
        for (int i = 0; i < 41; i++) {
            packed += entry.items.m_8020_(i).m_41613_();
        }
        assertEquals(36 * 64, packed);
        assertEquals(6, p.f_36096_.m_142621_().m_41613_(), "what did not fit stays on the cursor");
    }

    @Test
    void emptyHandsPackNothingAndOldPacksExpire() {
        ServerPlayer p = at("PackEmpty", -70010.5);
        // With the inventory cleared, leaving creates no entry at all.
        p.m_150109_().m_6211_();
        TestHost.console("leave PackEmpty");
        assertNull(BackpackStore.get(TestHost.server()).packs.get(p.m_20148_()));

        ServerPlayer q = at("PackLeft", -70020.5);
        q.m_150109_().f_35974_.set(0, new ItemStack(ItemRegistry.stellariteIngot.get(), 2));
        TestHost.console("leave PackLeft");
        BackpackStore.BackpackEntry entry = BackpackStore.get(TestHost.server()).packs.get(q.m_20148_());
        BackpackEntity pack = marker(entry);
        // Because "leave" ran before this timestamp was taken, an expiry at "now" keeps the entry,
        // while "now + RETENTION_MS" is at least the full retention after leaving and removes both
        // the entry and its marker.
        long now = System.currentTimeMillis();
        BackpackManager.expireAbandoned(TestHost.server(), now);
        assertEquals(entry, BackpackStore.get(TestHost.server()).packs.get(q.m_20148_()));
        BackpackManager.expireAbandoned(TestHost.server(), now + BackpackManager.RETENTION_MS);
        assertNull(BackpackStore.get(TestHost.server()).packs.get(q.m_20148_()));
        assertTrue(pack.m_213877_());
        // The /elsazo backpack test|return pair is for dev builds only.
        TestHost.server().m_6846_().m_5749_(TestHost.player("PackAdmin").m_36316_());
        // PackAdmin has just been made an operator, so "Incorrect argument" means the test
        // subcommand is not registered, not that permission was refused.
        assertTrue(TestHost.as("PackAdmin", "elsazo backpack test").contains("Incorrect argument"));
    }
}
