/*
 * Game tests for the mod's storage chests, run against the live server's shared saved data. Each
 * test uses a fresh random owner or fresh fake players and, where it adds vaults, zones or blocks,
 * removes them in a finally block so runs do not pile up. stackMath and sortAndSave drive
 * ItemStorage through VaultSavedData without placing blocks. access builds a ZoneState by hand and
 * walks StorageHandler.resolvePermissions through owner, ally tiers, shield and breach.
 * placeAndPickUp follows a chest through the placement check, placement, pick-up and replacement
 * by the larger tier. pickaxeFortune reads enchantment levels on fresh pickaxes and looks up two
 * recipes.
 */
package dev.elsazo.gametest;

import com.mojang.authlib.GameProfile;

import dev.elsazo.data.AccessSettings;
import dev.elsazo.data.PlayerIdentity;
import dev.elsazo.data.ZoneManager;
import dev.elsazo.data.ZoneState;
import dev.elsazo.registry.ItemRegistry;
import dev.elsazo.storage.ChestType;
import dev.elsazo.storage.ItemStorage;
import dev.elsazo.storage.StorageHandler;
import dev.elsazo.storage.StorageRegistration;
import dev.elsazo.storage.VaultBlockEntity;
import dev.elsazo.storage.VaultSavedData;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * The extra chests: the stack math of {@link ItemStorage} on its own, sorting and saving, what
 * the tiers grant inside a zone, placing and picking up -- the Core traveling with its chest --
 * and the pickaxes.
 */
@GameTestHolder("elsazo")
@PrefixGameTestTemplate(false)
public final class StorageTests {

    private static final String EMPTY = "empty";

    private StorageTests() {
    }

    /**
     * Each call builds a profile with a new random UUID, so players from different runs never
     * share an identity.
     */
    private static FakePlayer fake(ServerLevel level, String name) {
        return FakePlayerFactory.get(level, new GameProfile(UUID.randomUUID(), name));
    }

    // ---- 1. stack math, no world ----
    @GameTest(m_177046_ = EMPTY)
    public static void stackMath(GameTestHelper helper) {
        var server = helper.m_177100_().m_7654_();
        UUID owner = UUID.randomUUID();
        // VaultSavedData.get returns the server-wide store. The random owner keeps this test's
        // vaults apart from any others, and removeAll in finally drops them even after a failed
        // check.
        VaultSavedData data = VaultSavedData.get(server);
        try {
            ItemStorage vault = data.getOrCreateVault(owner, ChestType.STELLARITE);

            // 540 stacks of cobble fill it exactly.
            int stored = 0;
            // 54 × 10 = 540 inserts of 64 each; stored adds up the amounts each insert reports as
            // accepted.
            for (int i = 0; i < 54 * 10; i++) {
                stored += vault.insert(new ItemStack(Items.f_42594_, 64));
            }
            // stored reaches 540 × 64 = 34,560 only if every insert was taken in full, so the
            // vault is full to the item.
            helper.m_246336_(stored == 540 * 64 && vault.stackCount() == 540L,
                    "540 stacks of cobble fill it (" + vault.stackCount() + ")");
            // insert returns how many items were accepted; 0 means the diamond was refused
            // outright.
            helper.m_246336_(vault.insert(new ItemStack(Items.f_42415_)) == 0,
                    "full: nothing more goes in");

            // Taking one out leaves the last stack short, but it still counts.
            helper.m_246336_(vault.extract(ItemStorage.ItemKey.of(new ItemStack(Items.f_42594_)), 1) == 1
                    && vault.stackCount() == 540L, "one out: still 540 stacks (the last one is just not full)");
            // The new kind is refused even though one cobble slot is open, because it needs a
            // whole free stack.
            helper.m_246336_(vault.insert(new ItemStack(Items.f_42415_)) == 0,
                    "a new kind needs a free stack");
            // Of the 5 offered, 1 is accepted, filling the gap in the 63-item stack; the other 4
            // are refused. The count is back to 34,560.
            helper.m_246336_(vault.insert(new ItemStack(Items.f_42594_, 5)) == 1,
                    "the same kind tops up the open stack");

            // All out: empty again.
            vault.extract(ItemStorage.ItemKey.of(new ItemStack(Items.f_42594_)), 540 * 64);
            // After the top-up, exactly 540 × 64 cobble remain, so the extract above takes all of
            // it.
            helper.m_246336_(vault.isEmpty() && vault.stackCount() == 0L, "emptied: 0 stacks");

            // Ender Pearls stack to 16, so 17 of them take two stacks.
            helper.m_246336_(vault.insert(new ItemStack(Items.f_42584_, 16)) == 16
                    && vault.insert(new ItemStack(Items.f_42584_, 1)) == 1 && vault.stackCount() == 2L,
                    "Ender Pearls count by 16");
            // A named item does not match a plain one.
            ItemStack named = new ItemStack(Items.f_42584_, 3);
            named.m_41714_(Component.m_237113_("Lucky"));
            vault.insert(named);
            // The custom name gives the stack a different ItemKey, so 3 are counted under the
            // named key while the plain key keeps 16 + 1 = 17.
            helper.m_246336_(vault.countOf(ItemStorage.ItemKey.of(named)) == 3L
                    && vault.countOf(ItemStorage.ItemKey.of(new ItemStack(Items.f_42584_))) == 17L,
                    "a named item is its own entry");

            // Celestium: 27,000 stacks.
            ItemStorage big = data.getOrCreateVault(owner, ChestType.CELESTIUM);
            // 1,728,000 = 27,000 stacks × 64, the capacity reported for cobble.
            helper.m_246336_(big.capacityFor(ItemStorage.ItemKey.of(new ItemStack(Items.f_42594_))) == 1728000L,
                    "Celestium: 27,000 stacks");
            // 52 × 10 = 520 stacks of 64 are inserted; delete must return all 33,280 at once and
            // leave the vault empty.
            for (int i = 0; i < 52 * 10; i++) {
                big.insert(new ItemStack(Items.f_42594_, 64));
            }
            helper.m_246336_(big.delete(ItemStorage.ItemKey.of(new ItemStack(Items.f_42594_))) == 52 * 10 * 64
                            && big.stackCount() == 0L && big.isEmpty(),
                    "the trash button: 33,280 cobble gone in one go");
            helper.m_177412_();
        } finally {
            data.removeAll(owner);
        }
    }

    // ---- 2. sort order, saving ----
    @GameTest(m_177046_ = EMPTY)
    public static void sortAndSave(GameTestHelper helper) {
        var server = helper.m_177100_().m_7654_();
        UUID owner = UUID.randomUUID();
        VaultSavedData data = VaultSavedData.get(server);
        try {
            // The three kinds go in with cobble first, so the sort checked below cannot come from
            // insertion order.
            ItemStorage vault = data.getOrCreateVault(owner, ChestType.CELESTIUM);
            vault.insert(new ItemStack(Items.f_42594_, 10));
            vault.insert(new ItemStack(Items.f_42415_, 2));
            vault.insert(new ItemStack(Items.f_42416_, 5));

            // Most valuable first.
            var entries = vault.entries();
            helper.m_246336_(entries.get(0).key().item == Items.f_42415_
                            && entries.get(2).key().item == Items.f_42594_,
                    "most valuable first: " + entries.get(0).key().item + " .. "
                            + entries.get(2).key().item);
            // The comparisons are strict, so two entries with equal EMC would fail this check.
            helper.m_246336_(entries.get(0).emc() > entries.get(1).emc()
                    && entries.get(1).emc() > entries.get(2).emc(),
                    "EMC per item sent along");

            CompoundTag tag = new CompoundTag();
            data.m_7176_(tag);
            // 10 is the NBT compound tag type, so the saved vaults list must hold at least one
            // compound, as this owner's vault now exists.
            helper.m_246336_(tag.m_128437_("vaults", 10).size() >= 1, "saved");
            helper.m_177412_();
        } finally {
            data.removeAll(owner);
        }
    }

    // ---- 3. the access check ----
    @GameTest(m_177046_ = EMPTY)
    public static void access(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ZoneManager manager = ZoneManager.get(level.m_7654_());
        FakePlayer owner = fake(level, "StoreOwner");
        FakePlayer ally = fake(level, "StoreAlly");
        FakePlayer stranger = fake(level, "StoreStranger");
        UUID ownerId = PlayerIdentity.getPlayerUuid(owner);
        BlockPos chestPos = helper.m_177449_(new BlockPos(1, 1, 1));

        // The zone is built here but added to the manager only later, so the first two permission
        // checks run with no zone registered.
        ZoneState zone = new ZoneState(ownerId, level.m_46472_(), chestPos.m_7918_(2, 0, 2), 16,
                manager.now(), manager.now() + 100L);
        AccessSettings ally1 = new AccessSettings("StoreAlly");
        // The ally is keyed by its resolved UUID. ally1 is kept in a local so its storageTier can
        // be changed in place between checks.
        zone.allies.put(PlayerIdentity.getPlayerUuid(ally), ally1);

        try {
            var perms = StorageHandler.resolvePermissions(owner, ownerId, ChestType.CELESTIUM,
                    level.m_46472_(), chestPos);
            helper.m_246336_(perms.equals(StorageHandler.Permissions.FULL_ACCESS), "owner: all");
            // No Core, no shield, the Stellarite Chest is a free chest.
            helper.m_246336_(StorageHandler.resolvePermissions(stranger, ownerId, ChestType.STELLARITE,
                    level.m_46472_(), chestPos).canWithdraw(), "no Core: anyone may take");

            // The shield goes up: a stranger can't open it any more.
            manager.addZone(zone);
            // The shield fields are set after addZone, and the checks below expect these changes
            // to apply to the registered zone.
            zone.wardTier = 1;
            zone.wardHp = 500L;
            helper.m_277053_(StorageHandler.resolvePermissions(stranger, ownerId, ChestType.STELLARITE,
                    level.m_46472_(), chestPos).canInteract(), "shell up: a stranger can't open");

            // The permission levels, one at a time.
            helper.m_277053_(StorageHandler.resolvePermissions(ally, ownerId, ChestType.STELLARITE,
                    level.m_46472_(), chestPos).canInteract(), "ally without the permission: no");
            // The tier table traced below: 0 grants nothing; 1 deposit only; 2 withdraw on
            // Stellarite but deposit only on Celestium; 3 withdraw on both.
            ally1.storageTier = 1;
            var put = StorageHandler.resolvePermissions(ally, ownerId, ChestType.STELLARITE, level.m_46472_(), chestPos);
            helper.m_246336_(put.canDeposit() && !put.canWithdraw(), "put in only");
            ally1.storageTier = 2;
            helper.m_246336_(StorageHandler.resolvePermissions(ally, ownerId, ChestType.STELLARITE,
                    level.m_46472_(), chestPos).canWithdraw(), "Stellarite: takes from it");
            var stored = StorageHandler.resolvePermissions(ally, ownerId, ChestType.CELESTIUM,
                    level.m_46472_(), chestPos);
            helper.m_246336_(stored.canDeposit() && !stored.canWithdraw(),
                    "...but only puts into the Celestium one");
            ally1.storageTier = 3;
            helper.m_246336_(StorageHandler.resolvePermissions(ally, ownerId, ChestType.CELESTIUM,
                    level.m_46472_(), chestPos).canWithdraw(), "both");

            // Breached: a stranger takes again, but still doesn't put anything in.
            zone.wardHp = 0L;
            // Breach needs zero shield HP plus a breach end time 1000 past manager.now(). The
            // raider may then withdraw but still not deposit.
            zone.wardBreachedUntil = manager.now() + 1000L;
            var raided = StorageHandler.resolvePermissions(stranger, ownerId, ChestType.CELESTIUM,
                    level.m_46472_(), chestPos);
            helper.m_246336_(raided.canWithdraw() && !raided.canDeposit(), "breached: a raider takes, can't put in");

            // The permission is saved with the rest of the zone.
            helper.m_246336_(AccessSettings.load(ally1.save(new CompoundTag())).storageTier == 3,
                    "the permission saves");
            helper.m_177412_();
        } finally {
            manager.removeZone(ownerId);
        }
    }

    // ---- 4. place, pick up, the Core along ----
    @GameTest(m_177046_ = EMPTY)
    public static void placeAndPickUp(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        var server = level.m_7654_();
        ZoneManager manager = ZoneManager.get(server);
        VaultSavedData data = VaultSavedData.get(server);
        FakePlayer player = fake(level, "StorePlacer");
        UUID owner = PlayerIdentity.getPlayerUuid(player);
        BlockPos relative = new BlockPos(1, 1, 1);
        BlockPos absolute = helper.m_177449_(relative);
        player.m_146884_(Vec3.m_82539_(absolute.m_7494_()));

        ZoneState zone = new ZoneState(owner, level.m_46472_(), absolute.m_7918_(2, 0, 2), 16,
                manager.now(), manager.now() + 100L);
        try {
            // No zone: no chest.
            helper.m_246336_("message.elsazo.storage.outside_zone"
                    .equals(StorageHandler.checkPlacement(player, ChestType.STELLARITE, absolute)),
                    "no zone: refused");
            manager.addZone(zone);
            helper.m_246336_(StorageHandler.checkPlacement(player, ChestType.STELLARITE, absolute) == null,
                    "own zone: allowed");

            // Place a Stellarite Chest and catch it.
            helper.m_177245_(relative, StorageRegistration.chestBlocks.get(ChestType.STELLARITE).get());
            StorageHandler.placeChest(player, ChestType.STELLARITE, level, absolute);
            ItemStorage vault = data.getVault(owner, ChestType.STELLARITE);
            helper.m_246336_(vault != null && vault.isAt(level.m_46472_(), absolute), "placed and recorded");

            // One chest of each kind: a second Stellarite Chest is refused.
            helper.m_246336_("message.elsazo.storage.one_each"
                            .equals(StorageHandler.checkPlacement(player, ChestType.STELLARITE, absolute.m_122030_(2))),
                    "one each");

            // The pickaxe has a target, and the Core can go along.
            helper.m_246336_(StorageHandler.listOwnedChests(player).contains(vault), "the pickaxe can fill it");
            // findCorePickup returns a non-null result while the owner's chest stands in the zone;
            // after pick-up it must be null.
            helper.m_246336_(StorageHandler.findCorePickup(server, zone) != null, "the Core waits for the chest");

            // Things go in. Pick-up is refused while valuables are inside.
            vault.insert(new ItemStack(Items.f_42415_, 30));
            vault.insert(new ItemStack(ItemRegistry.stellariteIngot.get(), 2));
            VaultBlockEntity be = (VaultBlockEntity) level.m_7702_(absolute);
            helper.m_246336_(be != null && owner.equals(be.getOwner()), "the block knows its owner");

            // With the two ingots inside, pick-up is refused and the block entity stays. After
            // they are removed, the 30 of the other item remain, yet hasValuables is false and
            // pick-up goes through.
            StorageHandler.pickUpChest(player, be);
            helper.m_246336_(level.m_7702_(absolute) instanceof VaultBlockEntity, "valuables inside: not picked up");

            // Sorted out: the chest and the Core go, the diamonds stay.
            vault.extract(ItemStorage.ItemKey.of(new ItemStack(ItemRegistry.stellariteIngot.get())), 2);
            StorageHandler.pickUpChest(player, be);
            helper.m_277053_(level.m_7702_(absolute) instanceof VaultBlockEntity, "picked up");
            helper.m_246336_(!vault.hasValuables()
                    && vault.countOf(ItemStorage.ItemKey.of(new ItemStack(Items.f_42415_))) == 30L,
                    "the diamonds stay with the owner");
            helper.m_246336_(StorageHandler.listOwnedChests(player).isEmpty()
                    && StorageHandler.findCorePickup(server, zone) == null, "picked up: no target, Core free");

            // A Celestium Chest can absorb the other one's items.
            helper.m_177245_(relative, StorageRegistration.chestBlocks.get(ChestType.CELESTIUM).get());
            // The Celestium vault takes over the 30 items, and the old Stellarite vault object,
            // still held in vault, must end up empty.
            StorageHandler.placeChest(player, ChestType.CELESTIUM, level, absolute);
            ItemStorage big = data.getVault(owner, ChestType.CELESTIUM);
            helper.m_246336_(big != null && big.countOf(ItemStorage.ItemKey.of(new ItemStack(Items.f_42415_))) == 30L
                            && vault.isEmpty(),
                    "Celestium placed: it took the Stellarite Chest's things");

            // A Core is refused.
            helper.m_246336_(!StorageHandler.isStorable(new ItemStack(ItemRegistry.coreItem.get())),
                    "a Core can't go in");
            helper.m_177412_();
        } finally {
            // Cleanup resets the block, then removes the zone and every vault of this owner, even
            // after a failed check.
            helper.m_177245_(relative, Blocks.f_50016_);
            manager.removeZone(owner);
            data.removeAll(owner);
        }
    }

    // ---- 5. the pickaxes and the chest recipes ----
    @GameTest(m_177046_ = EMPTY)
    public static void pickaxeFortune(GameTestHelper helper) {
        // The levels are read from fresh stacks with no enchanting step, so level 3 and level 5
        // must come with the items themselves.
        helper.m_246336_(EnchantmentHelper.m_44843_(Enchantments.f_44987_,
                new ItemStack(ItemRegistry.stellaritePickaxe.get())) == 3, "Stellarite: Fortune III");
        helper.m_246336_(EnchantmentHelper.m_44843_(Enchantments.f_44987_,
                new ItemStack(ItemRegistry.celestiumPickaxe.get())) == 5, "Celestium: Fortune V");

        // Both chest recipes are in.
        var recipes = helper.m_177100_().m_7465_();
        // Both recipes are looked up by id in the server's recipe manager and must both be
        // present.
        helper.m_246336_(recipes.m_44043_(new ResourceLocation("elsazo", "stellarite_chest")).isPresent()
                && recipes.m_44043_(new ResourceLocation("elsazo", "celestium_chest")).isPresent(),
                "both chest recipes load");
        helper.m_177412_();
    }
}
