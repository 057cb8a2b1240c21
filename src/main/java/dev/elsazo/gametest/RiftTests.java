package dev.elsazo.gametest;

import dev.elsazo.registry.ItemRegistry;
import dev.elsazo.ultima.ModItems;
import dev.elsazo.ultima.rift.RiftData;
import dev.elsazo.ultima.rift.RiftManager;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * GameTests for the Rift: the vanilla-only rule, per-owner rooms and the
 * wipe of a room when it changes owner.
 */
@GameTestHolder("elsazo")
@PrefixGameTestTemplate(false)
public final class RiftTests {
    /**
     * Every test here runs in the structure named by this constant, and the name is used without a
     * class prefix.
     */
    private static final String EMPTY = "empty";

    private RiftTests() {
    }

    /** Puts the contents into slot 0 of a container's NBT, under the given tag or at the top level. */
    private static ItemStack holding(ItemStack container, String tag, ItemStack contents) {
        // One saved stack with Slot 0, in the shape of a container's item list.
        ListTag items = new ListTag();
        CompoundTag slot = contents.m_41739_(new CompoundTag());
        slot.m_128344_("Slot", (byte) 0);
        items.add(slot);

        // An empty tag writes Items at the top level of the stack's tag, as the bundle case uses.
        // Otherwise Items goes under the named compound.
        if (tag.isEmpty()) {
            container.m_41784_().m_128365_("Items", items);
        } else {
            CompoundTag block = new CompoundTag();
            block.m_128365_("Items", items);
            container.m_41784_().m_128365_(tag, block);
        }

        // The given stack is changed in place and returned.
        return container;
    }

    /** Only vanilla items pass, also when mod items hide inside a container. */
    @GameTest(m_177046_ = EMPTY)
    public static void bannedItems(GameTestHelper helper) {
        helper.m_277053_(RiftManager.isRiftStash(new ItemStack(Items.f_42329_)), "vanilla items are fine");
        helper.m_277053_(RiftManager.isRiftStash(new ItemStack(Items.f_41959_, 64)),
                "vanilla valuables too");

        helper.m_246336_(RiftManager.isRiftStash(new ItemStack(ItemRegistry.stellariteIngot.get())),
                "Stellarite ingots are not");
        helper.m_246336_(RiftManager.isRiftStash(new ItemStack(ItemRegistry.stellariteBit.get())),
                "Bits are not");
        helper.m_246336_(RiftManager.isRiftStash(new ItemStack(ItemRegistry.celestiumIngot.get())),
                "Celestium is not");

        // hidden inside a shulker box
        helper.m_246336_(RiftManager.isRiftStash(holding(new ItemStack(Items.f_42265_),
                        "BlockEntityTag", new ItemStack(ItemRegistry.stellariteBit.get()))),
                "a shulker box hiding Bits is not");
        // The same box with vanilla contents passes, so the check looks at the contents, not the
        // box itself.
        helper.m_277053_(RiftManager.isRiftStash(holding(new ItemStack(Items.f_42265_),
                        "BlockEntityTag", new ItemStack(Items.f_42594_))),
                "a shulker box of cobble is fine");

        // hidden inside a bundle
        helper.m_246336_(RiftManager.isRiftStash(holding(new ItemStack(Items.f_151058_),
                        "", new ItemStack(ItemRegistry.celestiumIngot.get()))),
                "a bundle hiding Celestium is not");

        helper.m_177412_();
    }

    /** Owner, stranger and per-player rights, and that they survive a restart. */
    @GameTest(m_177046_ = EMPTY)
    public static void ownerRules(GameTestHelper helper) {
        // The data is one server-wide object. It is saved first and restored in finally so later
        // tests see it unchanged.
        RiftData data = RiftData.get(helper.m_177100_().m_7654_());
        // put the singleton back as we found it
        CompoundTag backup = data.m_7176_(new CompoundTag());
        try {
            UUID owner = UUID.randomUUID();
            UUID friend = UUID.randomUUID();
            UUID stranger = UUID.randomUUID();
            int index = data.epoch;

            data.reset(owner, "Owner");
            // Each new owner moves the room index up by exactly one.
            helper.m_246336_(data.epoch == index + 1, "a new owner = a new room");
            helper.m_246336_(data.mayEnter(owner) && data.mayBuild(owner)
                            && owner.equals(data.owner),
                    "the owner may do everything");
            helper.m_246336_(data.mayEnter(stranger) && !data.mayBuild(stranger)
                            && !stranger.equals(data.owner),
                    "a stranger may come in, nothing more");

            data.strangers = false;
            helper.m_277053_(data.mayEnter(stranger), "strangers off: bounced");

            // Created while strangers are off, so the new row starts unable to enter.
            RiftData.MemberPermissions row = data.getOrCreateRow(friend, "Friend");
            helper.m_277053_(row.enter, "a new row follows the strangers' rule");
            row.enter = true;
            row.build = true;
            helper.m_246336_(data.mayEnter(friend) && data.mayBuild(friend)
                            && !friend.equals(data.owner),
                    "per-player rights");

            // the whole thing survives a restart
            RiftData stored = RiftData.load(data.m_7176_(new CompoundTag()));
            helper.m_246336_(owner.equals(stored.owner) && !stored.strangers
                            && stored.mayBuild(friend) && !friend.equals(stored.owner),
                    "survives a restart");

            // the next owner does not inherit these rules
            data.reset(UUID.randomUUID(), "Next");
            // reset clears the rows and resets strangers and pvp.
            helper.m_246336_(data.members.isEmpty() && data.strangers && !data.pvp,
                    "the next owner starts with fresh rules");

            // Reported inside the try, so the restore in finally still runs afterwards.
            helper.m_177412_();
        } finally {
            data.restore(backup);
        }
    }

    /** A room's shape, its panel, and that a wiped room spills no items. */
    @GameTest(m_177046_ = EMPTY, m_177042_ = 200)
    public static void roomBuiltAndWiped(GameTestHelper helper) {
        MinecraftServer server = helper.m_177100_().m_7654_();
        RiftData data = RiftData.get(server);
        CompoundTag backup = data.m_7176_(new CompoundTag());
        try {
            ServerLevel level = RiftManager.getRiftLevel(server);
            // Fails and returns; the finally block still restores the data.
            if (level == null) {
                helper.m_177284_("the Rift dimension did not load");
                return;
            }

            // Room origin. The wall at -1, the floor at oy - 1 and the ceiling at oy + 20 bound
            // it.
            int ox = 0;
            int oy = 64;
            int oz = 0;

            // the forcefield walls around it
            helper.m_246336_(dev.elsazo.stellar.forcefield.ForcefieldPaneBlock
                            .isPane(level.m_8055_(new BlockPos(ox - 1, oy + 5, oz + 5))),
                    "forcefield walls");
            helper.m_246336_(dev.elsazo.stellar.forcefield.ForcefieldPaneBlock
                            .isPane(level.m_8055_(new BlockPos(ox + 5, oy - 1, oz + 5))),
                    "a forcefield floor");
            helper.m_246336_(dev.elsazo.stellar.forcefield.ForcefieldPaneBlock
                            .isPane(level.m_8055_(new BlockPos(ox + 5, oy + 20, oz + 5))),
                    "a forcefield ceiling");

            // the door in the middle of the wall
            helper.m_246336_(level.m_8055_(new BlockPos(ox + 9, oy, oz - 1))
                            .m_60713_(ModItems.RIFT_BLOCK.get())
                            && level.m_8055_(new BlockPos(ox + 10, oy + 2, oz - 1))
                            .m_60713_(ModItems.RIFT_BLOCK.get()),
                    "the door, mid-wall, 2x3");

            // and its control panel
            helper.m_246336_(level.m_8055_(RiftManager.CORE_POS)
                            .m_60713_(ModItems.CLAIM_PANEL_BLOCK.get()),
                    "the panel beside it");

            // stuff the previous owner left behind
            BlockPos chest = new BlockPos(ox + 5, oy, oz + 5);
            level.m_7731_(chest, Blocks.f_50087_.m_49966_(), 3);
            if (level.m_7702_(chest) instanceof ChestBlockEntity be) {
                // A filled chest, so a wipe that breaks it normally would leave item entities
                // behind.
                be.m_6836_(0, new ItemStack(Items.f_42415_, 64));
            }

            // Three blocks above the chest with nothing under it, so clearing the chest alone does
            // not clear it.
            BlockPos floating = chest.m_6630_(3);
            level.m_7731_(floating, Blocks.f_50069_.m_49966_(), 3);

            // the previous owner is out; somebody new takes the room
            RiftManager.resetRift(server, UUID.randomUUID(), "Test");

            helper.m_246336_(level.m_8055_(chest).m_60795_()
                            && level.m_8055_(floating).m_60795_(),
                    "the room is empty");

            // nothing may spill out of the room
            AABB sealed = new AABB(ox - 1, oy - 1, oz - 1,
                    ox + 20 + 1, oy + 20 + 1,
                    oz + 20 + 1);
            helper.m_246336_(level.m_45976_(ItemEntity.class, sealed).isEmpty(),
                    "no items spilled out of the chest");

            // and the new owner's room is already built
            helper.m_246336_(level.m_8055_(new BlockPos(ox + 9, oy, oz - 1))
                            .m_60713_(ModItems.RIFT_BLOCK.get()),
                    "the new owner's room is up");

            helper.m_177412_();
        } finally {
            // The data is restored even when the test fails or returns early. builtEpoch is
            // then set to -1.
            data.restore(backup);
            data.builtEpoch = -1;
        }
    }
}
