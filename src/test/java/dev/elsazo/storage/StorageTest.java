/*
 * Tests drive vault chests through TestHost the way a player would, by using the chest item,
 * clicking the block and sending VaultActionPacket messages, then check the vault held in
 * VaultSavedData. placeOpenDepositAndTake registers a zone for the owner, places a chest inside
 * it, moves ingots in and out, sorts the vault and picks the chest back up. placementAndRights
 * checks the refusal keys from StorageHandler.checkPlacement and the permissions that
 * resolvePermissions gives an owner and a stranger for the same chest. Each test uses its own
 * player names and its own core position.
 */
package dev.elsazo.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import dev.elsazo.TestHost;
import dev.elsazo.data.PlayerIdentity;
import dev.elsazo.data.ZoneManager;
import dev.elsazo.data.ZoneState;
import dev.elsazo.registry.ItemRegistry;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Vault chests: placed one per tier in one's zone, opened with the rights of the opener, filled and emptied. */
class StorageTest {
    private static final BlockPos CORE = new BlockPos(22_000, 64, 0);

    /**
     * Placement goes through the chest item of that tier rather than setting the block, so it
     * passes the same checks as play; placementAndRights relies on this to see a refused placement
     * leave its spot untouched.
     */
    private static void place(ServerPlayer p, ChestType type, BlockPos pos) {
        TestHost.use(p, new ItemStack(StorageRegistration.chestItems.get(type).get()), pos);
    }


    @Test
    void placeOpenDepositAndTake() {
        ServerPlayer owner = TestHost.player("VaultOwner");
        ZoneManager.get(TestHost.server()).addZone(new ZoneState(PlayerIdentity.getPlayerUuid(owner), Level.f_46428_, CORE, 32, 0, 0));
        BlockPos pos = CORE.m_7918_(2, 0, 2);
        owner.m_6034_(pos.m_123341_() + 1, 64, pos.m_123343_());
        // The captured output is passed as the assertion message, so a failed placement shows what
        // the player was told.
        String out = TestHost.printed(() -> place(owner, ChestType.STELLARITE, pos));
        // The vault is looked up by owner UUID and tier and kept for the whole test, so every
        // later assertion reads the stored vault rather than the menu.
        ItemStorage vault = VaultSavedData.get(TestHost.server()).getVault(PlayerIdentity.getPlayerUuid(owner), ChestType.STELLARITE);
        assertTrue(vault.isAt(Level.f_46428_, pos), out);

        TestHost.click(owner, pos);
        VaultMenu menu = assertInstanceOf(VaultMenu.class, owner.f_36096_);
        // Forty ingots in slot 9 give DEPOSIT_ALL something to move; the next checks expect all 40
        // in the vault and the slot left empty.
        owner.m_150109_().f_35974_.set(9, new ItemStack(ItemRegistry.stellariteIngot.get(), 40));
        TestHost.send(owner, new VaultActionPacket(menu.f_38840_, VaultActionPacket.VaultAction.DEPOSIT_ALL, ItemStack.f_41583_, 0, false));
        ItemStorage.ItemKey key = ItemStorage.ItemKey.of(new ItemStack(ItemRegistry.stellariteIngot.get()));
        assertEquals(40, vault.countOf(key));
        assertTrue(owner.m_150109_().f_35974_.get(9).m_41619_());
        // SORT is checked as a toggle: whatever state the vault starts in, sending it once must
        // flip isSorted.
        boolean sorted = vault.isSorted();
        TestHost.send(owner, new VaultActionPacket(menu.f_38840_, VaultActionPacket.VaultAction.SORT, ItemStack.f_41583_, 0, false));
        assertEquals(!sorted, vault.isSorted());

        // The template stack holds a single ingot, yet the count must fall from 40 to 0, so with
        // the final flag true TAKE moves every stored ingot of that kind.
        TestHost.send(owner, new VaultActionPacket(menu.f_38840_, VaultActionPacket.VaultAction.TAKE, new ItemStack(ItemRegistry.stellariteIngot.get()), 0, true));
        assertEquals(0, vault.countOf(key));
        assertTrue(owner.m_150109_().m_36063_(new ItemStack(ItemRegistry.stellariteIngot.get())));

        // the pickup tool takes the chest back as an item and frees its one-of-a-kind place
        TestHost.use(owner, new ItemStack(ItemRegistry.pickupTool.get()), pos);
        assertTrue(TestHost.overworld().m_8055_(pos).m_60795_());
        assertTrue(owner.m_150109_().m_36063_(new ItemStack(StorageRegistration.chestItems.get(ChestType.STELLARITE).get())));
        // Besides the block and the returned item, the vault record itself must stop counting as
        // placed.
        assertFalse(vault.isPlaced());
    }

    @Test
    void placementAndRights() {
        ServerPlayer owner = TestHost.player("VaultKeeper");
        ServerPlayer stranger = TestHost.player("VaultStranger");
        BlockPos core = CORE.m_7918_(200, 0, 0);
        ZoneManager.get(TestHost.server()).addZone(new ZoneState(PlayerIdentity.getPlayerUuid(owner), Level.f_46428_, core, 32, 0, 0));
        // outside one's zone: refused, with the reason
        assertEquals("message.elsazo.storage.outside_zone", StorageHandler.checkPlacement(owner, ChestType.STELLARITE, core.m_7918_(40, 0, 0)));
        // Actual placement at the refused spot must fail too, not only the check.
        place(owner, ChestType.STELLARITE, core.m_7918_(40, 0, 0));
        assertTrue(TestHost.overworld().m_8055_(core.m_7918_(40, 0, 0)).m_60795_());
        // one per tier
        place(owner, ChestType.STELLARITE, core);
        assertEquals("message.elsazo.storage.one_each", StorageHandler.checkPlacement(owner, ChestType.STELLARITE, core.m_7918_(1, 0, 0)));
        // A null from checkPlacement means no refusal; the one-each rule counts per tier, so a
        // CELESTIUM chest is allowed right beside the STELLARITE one.
        assertNull(StorageHandler.checkPlacement(owner, ChestType.CELESTIUM, core.m_7918_(1, 0, 0)));

        // the owner has every right; a stranger with no ward up may raid (take) but not put in
        StorageHandler.Permissions own = StorageHandler.resolvePermissions(owner, PlayerIdentity.getPlayerUuid(owner), ChestType.STELLARITE, Level.f_46428_, core);
        // Both calls pass the same owner UUID, tier, level and position; only the opener differs,
        // so any difference in rights comes from who opens.
        StorageHandler.Permissions raid = StorageHandler.resolvePermissions(stranger, PlayerIdentity.getPlayerUuid(owner), ChestType.STELLARITE, Level.f_46428_, core);
        assertTrue(own.canView() && own.canDeposit() && own.canWithdraw());
        assertFalse(raid.canDeposit());
        assertTrue(raid.canWithdraw());
        // A stranger's raid rights still leave out viewing the contents.
        assertFalse(raid.canView());
    }
}
