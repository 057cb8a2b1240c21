/*
 * Drives ProjectE's learn attempt through the Forge event bus to cover the whole life of a claim
 * Book. Learning is refused until the player owns a core and a chest; after that, it creates a
 * CLAIMED ClaimEntry whose home is the chest, and the chest holds the Book. When another player
 * withdraws the Book, the claim turns UNCLAIMED with the thief as holder, expires after
 * theftExpiryTicks, and the interlock then removes the Book from the thief's inventory. The expiry
 * config is shortened for the test and restored in finally, because it is shared.
 */
package dev.elsazo.book;

import static dev.elsazo.TestHost.use;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import dev.elsazo.CommonConfig;
import dev.elsazo.TestHost;
import dev.elsazo.chest.ChestBlockEntity;
import dev.elsazo.chest.ChestManager;
import dev.elsazo.data.ChestTier;
import dev.elsazo.data.ClaimEntry;
import dev.elsazo.data.ClaimStatus;
import dev.elsazo.data.ZoneManager;
import dev.elsazo.registry.ItemRegistry;
import moze_intel.projecte.api.ItemInfo;
import moze_intel.projecte.api.event.PlayerAttemptLearnEvent;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;

/** A claim book is made by learning, stolen from its chest, expires, and the interlock destroys it. */
class BookTest {
    /**
     * Forge's post returns true when a listener cancels the event, so this returns true only when
     * learning is allowed; the same ItemInfo is passed in both positions.
     */
    private static boolean learn(ServerPlayer p, ItemInfo info) {
        return !MinecraftForge.EVENT_BUS.post(new PlayerAttemptLearnEvent(p, info, info));
    }

    @Test
    void learnStealExpireAndInterlock() {
        var server = TestHost.server();
        ZoneManager zones = ZoneManager.get(server);
        ItemInfo info = ItemInfo.fromItem(ItemRegistry.celestiumIngot.get());
        ServerPlayer owner = TestHost.player("BookOwner");
        // Without a core there is nowhere to keep the Book: learning is refused.
        String out = TestHost.printed(() -> assertFalse(learn(owner, info)));
        assertTrue(out.contains("[BookOwner (action bar)] You can't learn this here."), out);
        BlockPos core = new BlockPos(-70000, 70, -50000);
        owner.m_6021_(core.m_123341_() + 2.5, 70, core.m_123343_() + 2.5);
        use(owner, new ItemStack(ItemRegistry.coreItem.get()), core);
        BlockPos chestPos = core.m_7918_(3, 0, 0);
        use(owner, new ItemStack(ItemRegistry.chestItems.get(ChestTier.BASIC).get()), chestPos);
        ChestBlockEntity chest = (ChestBlockEntity) TestHost.overworld().m_7702_(chestPos);

        // With a core and a basic chest in place, learning goes through and creates a claim for
        // this item.
        assertTrue(learn(owner, info));
        ClaimEntry claim = zones.claimsOf(owner.m_20148_()).stream()
                .filter(c -> c.item.equals(info)).findFirst().orElseThrow();
        assertEquals(ClaimStatus.CLAIMED, claim.status);
        assertEquals(chest.getKey(), claim.home);
        // findSlot gives a slot index of 0 or more when the chest holds the Book for this claim
        // id.
        int slot = chest.findSlot(claim.claimId);
        assertTrue(slot >= 0, "the Book sits in the owner's chest");

        // A thief takes it out: it becomes an unclaimed Book held by the thief, which expires.
        long expiry = CommonConfig.theftExpiryTicks.get();
        // A 40-tick expiry lets the test reach it with "tick 60"; the finally block puts back the
        // saved value so later tests see the configured one.
        CommonConfig.theftExpiryTicks.set(40L);
        try {
            ServerPlayer thief = TestHost.player("BookThief");
            // The thief is given a Book stack for this claim, and withdrawBook runs as the thief
            // against the owner's chest.
            ItemStack book = BookItem.newBookStack(ItemRegistry.bookItem.get(), claim);
            thief.m_150109_().m_36054_(book);
            out = TestHost.printed(() -> ChestManager.withdrawBook(thief, chest, book));
            assertEquals(ClaimStatus.UNCLAIMED, claim.status);
            assertEquals(thief.m_20148_(), claim.holderId);
            assertTrue(out.contains("[BookOwner] Your book was stolen: Celestium Ingot"), out);
            // 60 ticks is past the 40-tick expiry: the claim record is deleted and the holder is
            // told.
            out = TestHost.console("tick 60");
            assertNull(zones.claimEntry(claim.claimId));
            assertTrue(out.contains("[BookThief] A stolen book has expired."), out);
            // The interlock empties a Book whose record is gone at its next check.
            TestHost.console("tick 32");
            assertEquals(0, thief.m_150109_().m_18947_(ItemRegistry.bookItem.get()));
        } finally {
            CommonConfig.theftExpiryTicks.set(expiry);
        }
    }
}
