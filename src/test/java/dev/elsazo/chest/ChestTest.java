/*
 * Checks the EMC book chest through real menu clicks and direct ChestManager calls. A chest placed
 * inside its owner's zone gets a key that ZoneManager maps to its position. Depositing an
 * unclaimed Book marks that Book's ClaimEntry CLAIMED with the chest key as its home. Packing
 * turns the chest into a PackedChestItem, marks its Books PACKED and drops the key's location.
 * book() registers a ClaimEntry with ZoneManager so the chest code can find it by the id carried
 * on a Book stack, and the tests then read that same entry object's status after each action.
 */
package dev.elsazo.chest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.junit.jupiter.api.Test;

import dev.elsazo.TestHost;
import dev.elsazo.book.BookItem;
import dev.elsazo.data.ChestTier;
import dev.elsazo.data.ClaimEntry;
import dev.elsazo.data.ClaimStatus;
import dev.elsazo.data.PlayerIdentity;
import dev.elsazo.data.ZoneManager;
import dev.elsazo.data.ZoneState;
import dev.elsazo.registry.ItemRegistry;
import moze_intel.projecte.api.ItemInfo;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** The EMC book chest: placed in one's zone, a deposited Book is claimed into it, packing marks its Books. */
class ChestTest {
    /**
     * Zones in this class are built around CORE: one directly on it, one at an offset of 200 along
     * x, and a refused spot at 500.
     */
    private static final BlockPos CORE = new BlockPos(24_000, 64, 0);

    private static String place(ServerPlayer p, BlockPos pos) {
        // Always places the BASIC tier chest, and returns the captured chat so refusal messages
        // can be matched.
        return TestHost.printed(() -> TestHost.use(p, new ItemStack(ItemRegistry.chestItems.get(ChestTier.BASIC).get()), pos));
    }

    private static ClaimEntry book(ServerPlayer owner, ClaimStatus status) {
        // The entry gets a random claim id and the owner's identity, so each call yields a
        // distinct Book that the chest can look up.
        ClaimEntry entry = new ClaimEntry(UUID.randomUUID(), ItemInfo.fromItem(ItemRegistry.stellariteIngot.get()),
                PlayerIdentity.getPlayerUuid(owner), status, 0);
        // Registering the entry is what makes a Book carrying its id known to the chest code.
        ZoneManager.get(TestHost.server()).addEntry(entry);
        return entry;
    }

    @Test
    void placeDepositAndPack() {
        ServerPlayer owner = TestHost.player("BookChestOwner");
        ZoneManager zones = ZoneManager.get(TestHost.server());
        // The zone is added straight to ZoneManager, with no core block placed, so the chest's
        // own-zone rule has a zone owned by this player to check.
        zones.addZone(new ZoneState(PlayerIdentity.getPlayerUuid(owner), Level.f_46428_, CORE, 32, 0, 0));
        BlockPos pos = CORE.m_7918_(3, 0, 0);
        // The owner stands beside the chest position, not on it, so the placement is not blocked
        // by his body.
        owner.m_6034_(pos.m_123341_() + 1, 64, pos.m_123343_());
        place(owner, pos);
        ChestBlockEntity be = assertInstanceOf(ChestBlockEntity.class, TestHost.overworld().m_7702_(pos));
        // locationOf resolves the chest's key back to the position it was placed at.
        assertEquals(pos, zones.locationOf(be.getKey()).pos);

        TestHost.click(owner, pos);
        // assertInstanceOf both checks and casts the menu the click opened, failing if anything
        // else opened.
        ChestMenu menu = assertInstanceOf(ChestMenu.class, owner.f_36096_);
        ClaimEntry entry = book(owner, ClaimStatus.UNCLAIMED);
        // the Book on the cursor, clicked onto the first chest slot, is deposited
        menu.m_142503_(BookItem.newBookStack(ItemRegistry.bookItem.get(), entry));
        menu.m_150399_(0, 0, net.minecraft.world.inventory.ClickType.PICKUP, owner);
        // An empty cursor after the click shows the chest accepted the Book rather than leaving it
        // on the cursor.
        assertTrue(menu.m_142621_().m_41619_());
        assertEquals(ClaimStatus.CLAIMED, entry.status);
        // The entry's home becomes the chest's key, tying the claimed Book to this chest.
        assertEquals(be.getKey(), entry.home);
        // a second Book, shift-clicked from the inventory's first row, goes in too
        ClaimEntry second = book(owner, ClaimStatus.UNCLAIMED);
        owner.m_150109_().m_6836_(9, BookItem.newBookStack(ItemRegistry.bookItem.get(), second));
        // The player's 36 inventory slots follow the chest slots in the menu, so size - 36 is the
        // first of them, which maps to inventory slot 9.
        menu.m_150399_(menu.f_38839_.size() - 36, 0, net.minecraft.world.inventory.ClickType.QUICK_MOVE, owner);
        assertEquals(ClaimStatus.CLAIMED, second.status);
        assertTrue(owner.m_150109_().m_8020_(9).m_41619_());

        // packChest returns the packed item, and the chest at pos is gone afterwards.
        ItemStack packed = ChestManager.packChest(owner, be);
        assertInstanceOf(PackedChestItem.class, packed.m_41720_());
        assertEquals(ClaimStatus.PACKED, entry.status);
        assertTrue(TestHost.overworld().m_8055_(pos).m_60795_());
        // Packing removes the key from ZoneManager's locations, so the chest no longer resolves to
        // any position.
        assertNull(zones.locationOf(be.getKey()));
    }

    @Test
    void outsideTheZoneAndCopiedBooksAreRefused() {
        ServerPlayer owner = TestHost.player("BookChestKeeper");
        BlockPos far = CORE.m_7918_(500, 0, 0);
        // BookChestKeeper owns no zone at all, so any spot is outside his own, and the placement
        // prints the refusal.
        assertTrue(place(owner, far).contains("Book chests can only be placed in your own zone"));
        assertTrue(TestHost.overworld().m_8055_(far).m_60795_());
        // a Book already claimed elsewhere is a copy: refused, with word of it
        ClaimEntry claimed = book(owner, ClaimStatus.CLAIMED);
        // validateBook returns null for a refused Book and prints the reason, which is captured
        // here.
        String said = TestHost.printed(() -> assertNull(ChestManager.validateBook(owner, BookItem.newBookStack(ItemRegistry.bookItem.get(), claimed))));
        assertTrue(said.contains("That book is a copy: the chest refuses it"));
    }

    @Test
    void aStrangerStealsABookAfterTheDelay() {
        ServerPlayer owner = TestHost.player("BookChestVictim");
        ServerPlayer thief = TestHost.player("BookChestThief");
        // This test's zone has its own core position, offset 200 from CORE, for a separate owner.
        BlockPos core = CORE.m_7918_(200, 0, 0);
        ZoneManager.get(TestHost.server()).addZone(new ZoneState(PlayerIdentity.getPlayerUuid(owner), Level.f_46428_, core, 32, 0, 0));
        BlockPos pos = core.m_7918_(3, 0, 0);
        owner.m_6034_(pos.m_123341_() + 1, 64, pos.m_123343_());
        thief.m_6034_(pos.m_123341_() - 1, 64, pos.m_123343_());
        place(owner, pos);
        ChestBlockEntity be = (ChestBlockEntity) TestHost.overworld().m_7702_(pos);
        ClaimEntry entry = book(owner, ClaimStatus.UNCLAIMED);
        // Both calls are made here: depositBook for the claim, checked below, and insertBook to
        // put the stack in the chest for the thief to click.
        ChestManager.depositBook(owner, be, BookItem.newBookStack(ItemRegistry.bookItem.get(), entry));
        be.insertBook(BookItem.newBookStack(ItemRegistry.bookItem.get(), entry));
        assertEquals(ClaimStatus.CLAIMED, entry.status);

        TestHost.click(thief, pos);
        ChestMenu menu = assertInstanceOf(ChestMenu.class, thief.f_36096_);
        // The thief's click on chest slot 0 starts the theft instead of taking the Book at once.
        menu.m_150399_(0, 0, net.minecraft.world.inventory.ClickType.PICKUP, thief);
        // nothing is taken at once; after the theft delay the Book is the thief's, unclaimed
        assertEquals(ClaimStatus.CLAIMED, entry.status);
        // Ticks one past the configured delay, so the test follows whatever value CommonConfig
        // holds.
        TestHost.console("tick " + (dev.elsazo.CommonConfig.theftDelayTicks.get() + 1));
        assertEquals(ClaimStatus.UNCLAIMED, entry.status);
        // The stolen entry's holder becomes the thief, and the Book with its claim id is in his
        // inventory.
        assertEquals(PlayerIdentity.getPlayerUuid(thief), entry.holderId);
        assertTrue(thief.m_150109_().f_35974_.stream().anyMatch(st -> entry.claimId.equals(BookItem.getBookId(st))));
    }
}
