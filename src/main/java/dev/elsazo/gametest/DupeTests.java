package dev.elsazo.gametest;

import com.mojang.authlib.GameProfile;

import dev.elsazo.projecte.InventoryUtil;
import dev.elsazo.registry.EntityRegistry;
import dev.elsazo.stellar.DummyEntity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.TripWireHookBlock;
import net.minecraft.world.level.block.piston.PistonBaseBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * The dupe patches, locked in. None of these may be looser than it says.
 */
@GameTestHolder("elsazo")
@PrefixGameTestTemplate(false)
public final class DupeTests {

	private DupeTests() {
	}

	private static final String EMPTY = "empty";

	/**
	 * A fresh random UUID per call gives each test its own profile, so a name reused across tests
	 * or runs does not share one player and its inventory.
	 */
	private static FakePlayer fake(GameTestHelper helper, String name) {
		return FakePlayerFactory.get(helper.m_177100_(), new GameProfile(UUID.randomUUID(), name));
	}

	/**
	 * Counts item entities in the box from the structure origin to (3,3,3), which covers every
	 * position these tests use. A drop outside the box is not counted.
	 */
	private static int itemsAround(GameTestHelper helper) {
		return helper.m_177100_().m_45976_(ItemEntity.class,
				new AABB(helper.m_177449_(BlockPos.f_121853_), helper.m_177449_(new BlockPos(3, 3, 3)))).size();
	}

	/**
	 * Scans every inventory slot and stops at the first stack of the item, whatever its count.
	 */
	private static boolean has(FakePlayer player, Item item) {
		for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
			if (player.m_150109_().m_8020_(slot).m_150930_(item)) {
				return true;
			}
		}
		return false;
	}

	/** A falling block that is gone must stay gone. */
	@GameTest(m_177046_ = EMPTY)
	public static void fallingBlockGoneMeansGone(GameTestHelper helper) {
		ServerLevel level = helper.m_177100_();

		// The simple case: it lands on the floor as usual.
		helper.m_177245_(new BlockPos(0, 0, 1), Blocks.f_50069_);
		// Floor under the second falling block, so it could land just like the first one. The
		// check at 92 then shows removal, not a missing floor, stopped it.
		helper.m_177245_(new BlockPos(2, 0, 1), Blocks.f_50069_);
		FallingBlockEntity simple = FallingBlockEntity.m_201971_(level,
				helper.m_177449_(new BlockPos(0, 1, 1)), Blocks.f_50322_.m_49966_());
		// Ticks at most five times and stops early once the loop condition turns true, so a block
		// that has already landed is not ticked again.
		for (int i = 0; i < 5 && !simple.m_213877_(); i++) {
			simple.m_8119_();
		}
		helper.m_177208_(Blocks.f_50322_, new BlockPos(0, 1, 1));

		// The hard case: removed from the world outright.
		FallingBlockEntity removed = FallingBlockEntity.m_201971_(level,
				helper.m_177449_(new BlockPos(2, 1, 1)), Blocks.f_50322_.m_49966_());
		// Removed before any tick. The five ticks after it must neither place the block nor drop
		// it as an item.
		removed.m_142687_(Entity.RemovalReason.CHANGED_DIMENSION);
		for (int i = 0; i < 5; i++) {
			removed.m_8119_();
		}
		helper.m_177341_(Blocks.f_50322_, new BlockPos(2, 1, 1));
		// The box also covers the first block, so a drop from either case fails here.
		helper.m_246336_(itemsAround(helper) == 0, "and it dropped nothing either");
		helper.m_177412_();
	}

	/** Tripwire duplication, both entries. */
	@GameTest(m_177046_ = EMPTY)
	public static void tripwireHooksAndStringsStayGone(GameTestHelper helper) {
		ServerLevel level = helper.m_177100_();
		TripWireHookBlock hookBlock = (TripWireHookBlock) Blocks.f_50266_;

		// Entry one: a hook that is not there does not come back.
		BlockState hookState = Blocks.f_50266_.m_49966_()
				.m_61124_(TripWireHookBlock.f_57667_, Direction.EAST);
		// Nothing is placed at (1,2,1) before this call. The check below requires that it stays
		// that way.
		hookBlock.m_57685_(level, helper.m_177449_(new BlockPos(1, 2, 1)), hookState,
				false, true, -1, null);
		helper.m_177341_(Blocks.f_50266_, new BlockPos(1, 2, 1));

		// Entry two: a string washed out by water stays gone.
		BlockPos stringPos = helper.m_177449_(new BlockPos(0, 1, 1));
		// Layout along +x: the east-facing hook at stringPos, then wireA where the string would
		// lie (filled with water), then the west-facing hook at wireB.
		BlockPos wireA = stringPos.m_122029_();
		BlockPos wireB = wireA.m_122029_();
		level.m_7731_(stringPos, hookState, 18);
		level.m_7731_(wireB, Blocks.f_50266_.m_49966_()
				.m_61124_(TripWireHookBlock.f_57667_, Direction.WEST), 18);
		level.m_7731_(wireA, Blocks.f_49990_.m_49966_(), 18);
		hookBlock.m_57685_(level, stringPos, hookState, false, true, 1,
				Blocks.f_50267_.m_49966_());
		// The update at 118 passes a string state, yet wireA must still hold what was put there at
		// 117.
		helper.m_246336_(level.m_8055_(wireA).m_60713_(Blocks.f_49990_),
				"the washed-away string stays gone: " + level.m_8055_(wireA));
		helper.m_246336_(level.m_8055_(stringPos).m_60713_(Blocks.f_50266_),
				"a hook that is there is still set as usual");
		// Resets wireA after the checks so the block placed there does not outlive the test.
		level.m_7731_(wireA, Blocks.f_50016_.m_49966_(), 18);
		helper.m_177412_();
	}

	/** The same patches must not stop pistons. */
	@GameTest(m_177046_ = EMPTY, m_177042_ = 100)
	public static void pistonsStillPushAndPull(GameTestHelper helper) {
		BlockPos stoneHead = new BlockPos(0, 2, 1);
		helper.m_177252_(new BlockPos(0, 1, 1), Blocks.f_50032_.m_49966_()
				.m_61124_(PistonBaseBlock.f_52588_, Direction.EAST));

		// Push: powering the piston moves the block one further.
		helper.m_177245_(new BlockPos(1, 1, 1), Blocks.f_50069_);
		// The block at stoneHead powers the piston at (0,1,1). Replacing it at 140 unpowers it,
		// which starts the pull.
		helper.m_177245_(stoneHead, Blocks.f_50330_);
		helper.m_177306_(10L, () -> {
			helper.m_177208_(Blocks.f_50069_, new BlockPos(2, 1, 1));
			helper.m_177245_(stoneHead, Blocks.f_50016_);
			// Nested inside the first wait, so the pull is checked only after unpowering and
			// another 10 ticks.
			helper.m_177306_(10L, () -> {
				// Pull: the sticky head pulls the block back.
				helper.m_177208_(Blocks.f_50069_, new BlockPos(1, 1, 1));
				helper.m_177341_(Blocks.f_50069_, new BlockPos(2, 1, 1));
				helper.m_177412_();
			});
		});
	}

	/** The patches must not stop pistons moving rails or carpets. */
	@GameTest(m_177046_ = EMPTY, m_177042_ = 100)
	public static void pistonsStillMoveRailsAndCarpets(GameTestHelper helper) {
		// Two pistons at z=0 and z=2, each with floor under x=1 and x=2, so the rail or carpet has
		// support both before and after the push.
		for (int z : new int[]{0, 2}) {
			helper.m_177252_(new BlockPos(0, 1, z), Blocks.f_50039_.m_49966_()
					.m_61124_(PistonBaseBlock.f_52588_, Direction.EAST));
			helper.m_177245_(new BlockPos(1, 0, z), Blocks.f_50069_);
			helper.m_177245_(new BlockPos(2, 0, z), Blocks.f_50069_);
		}
		helper.m_177245_(new BlockPos(1, 1, 0), Blocks.f_50156_);
		helper.m_177245_(new BlockPos(1, 1, 2), Blocks.f_50336_);
		// One block at (0,1,1) sits between both pistons and powers them together.
		helper.m_177245_(new BlockPos(0, 1, 1), Blocks.f_50330_);
		helper.m_177306_(10L, () -> {
			helper.m_177208_(Blocks.f_50156_, new BlockPos(2, 1, 0));
			helper.m_177208_(Blocks.f_50336_, new BlockPos(2, 1, 2));
			// A rail or carpet that popped off instead of moving would show up here as an item.
			helper.m_246336_(itemsAround(helper) == 0, "nothing dropped: " + itemsAround(helper));
			helper.m_177412_();
		});
	}

	/** Transmutation-table audit: the output is one plain item,
	 *  and nothing the player typed in survives. */
	@GameTest(m_177046_ = EMPTY)
	public static void tabletOutputIsTheLearnedItem(GameTestHelper helper) {
		// Stacked input yields exactly one item.
		ItemStack stacked = InventoryUtil.normalizeStack(new ItemStack(Items.f_41959_, 64));
		helper.m_246336_(stacked.m_150930_(Items.f_41959_) && stacked.m_41613_() == 1,
				"64 asked for, 1 in the slot");

		// Renamed input with made-up tags still yields the plain item.
		ItemStack customized = new ItemStack(Items.f_42388_);
		CompoundTag tag = customized.m_41784_();
		tag.m_128379_("Unbreakable", true);
		tag.m_128365_("AttributeModifiers", new ListTag());
		customized.m_41714_(Component.m_237113_("Godslayer"));
		ItemStack out = InventoryUtil.normalizeStack(customized);
		helper.m_246336_(out.m_150930_(Items.f_42388_) && out.m_41613_() == 1, "still the sword");
		// Passes if there is no tag at all, or if the tag lacks all three keys. The name set at
		// 184 is checked through "display".
		helper.m_246336_(!out.m_41782_() || (!out.m_41783_().m_128441_("Unbreakable")
				&& !out.m_41783_().m_128441_("AttributeModifiers") && !out.m_41783_().m_128441_("display")),
				"none of the made-up data: " + out.m_41783_());
		helper.m_177412_();
	}

	/** Number-key audit: the number key pays for what it moves - it does not
	 *  copy for free - and it only touches the hotbar and the offhand. */
	@GameTest(m_177046_ = EMPTY)
	public static void tabletNumberKeyPaysFirst(GameTestHelper helper) {
		FakePlayer player = fake(helper, "Swapper");
		SimpleContainer inv = new SimpleContainer(1);
		inv.m_6836_(0, new ItemStack(Items.f_42415_));
		// The table slot pays only while told to.
		boolean[] funded = {false};
		// This slot hands back its own stack when funded and ignores the second override, so 222
		// can tell whether the move copied the stack or passed on that very object.
		Slot tableSlot = new Slot(inv, 0, 0, 0) {
			@Override
			public ItemStack m_6201_(int amount) {
				return funded[0] ? m_7993_() : ItemStack.f_41583_;
			}

			@Override
			public void m_5852_(ItemStack stack) {
			}
		};

		// Nothing to pay: nothing moves.
		InventoryUtil.shiftMoveSlot(tableSlot, player, 0);
		helper.m_246336_(player.m_150109_().m_8020_(0).m_41619_(), "can't pay: nothing");
		// Paid: the item arrives.
		funded[0] = true;
		InventoryUtil.shiftMoveSlot(tableSlot, player, 0);
		ItemStack paid = player.m_150109_().m_8020_(0);
		helper.m_246336_(paid.m_150930_(Items.f_42415_), "paid: the item");
		// And the one in the slot is never shared with the player's stack.
		helper.m_246336_(paid != tableSlot.m_7993_(), "a copy - never the slot's own stack (two slots sharing one = a dupe)");
		// A full hotbar slot is left alone.
		InventoryUtil.shiftMoveSlot(tableSlot, player, 0);
		helper.m_246336_(player.m_150109_().m_8020_(0).m_41613_() == 1, "a full hotbar slot is left alone");
		// Only hotbar keys and the offhand - anything else refuses outright.
		InventoryUtil.shiftMoveSlot(tableSlot, player, 12);
		helper.m_246336_(player.m_150109_().m_8020_(12).m_41619_(), "only hotbar keys and the offhand");
		helper.m_177412_();
	}

	/** Dummy audit: show armor is copied for the show and can't leak. */
	@GameTest(m_177046_ = EMPTY)
	public static void dummyShowArmorCantBeTaken(GameTestHelper helper) {
		DummyEntity dummy = EntityRegistry.trainingDummy.get().m_20615_(helper.m_177100_());
		helper.m_246336_(dummy != null, "a dummy");
		dummy.m_20035_(helper.m_177449_(new BlockPos(1, 1, 1)), 0.0F, 0.0F);

		FakePlayer admin = fake(helper, "Admin");
		admin.m_8061_(EquipmentSlot.CHEST, new ItemStack(Items.f_42473_));
		// Registered as an admin: the copy goes on, the original stays with the admin.
		DummyEntity.addCopiedPlayer(admin);
		dummy.m_6096_(admin, InteractionHand.MAIN_HAND);
		helper.m_246336_(dummy.m_6844_(EquipmentSlot.CHEST).m_150930_(Items.f_42473_),
				"dressed in a copy");
		helper.m_246336_(DummyEntity.isDummyCopy(
				dummy.m_6844_(EquipmentSlot.CHEST)), "marked as a show copy");
		// Anyone else: taking the armor takes the copy - nothing real leaves.
		FakePlayer visitor = fake(helper, "Thief");
		// Emptied first, so `has` at 253 can only find something this interaction handed out.
		visitor.m_150109_().m_6211_();
		dummy.m_6096_(visitor, InteractionHand.MAIN_HAND);
		helper.m_246336_(dummy.m_6844_(EquipmentSlot.CHEST).m_41619_(), "undressed");
		// The visitor must not hold a chestplate afterwards: the copy is discarded.
		helper.m_277053_(has(visitor, Items.f_42473_), "but the copy is gone, not handed out");

		// And a real helmet given after the head is bare is a real helmet.
		visitor.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42468_));
		dummy.m_6096_(visitor, InteractionHand.MAIN_HAND);
		helper.m_246336_(dummy.m_6844_(EquipmentSlot.HEAD).m_150930_(Items.f_42468_),
				"a real helmet on");
		// And taking it off gives the real helmet to whoever takes it off.
		dummy.m_6096_(visitor, InteractionHand.MAIN_HAND);
		helper.m_246336_(has(visitor, Items.f_42468_), "and back to whoever takes it off");
		helper.m_177412_();
	}
}
