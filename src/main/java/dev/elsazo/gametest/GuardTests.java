package dev.elsazo.gametest;

import com.mojang.authlib.GameProfile;

import dev.elsazo.stellar.guard.GuardController;
import dev.elsazo.stellar.guard.GuardTier;

import java.util.UUID;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Guard reach and standoff rules.
 */
@GameTestHolder("elsazo")
@PrefixGameTestTemplate(false)
public final class GuardTests {

	private GuardTests() {
	}

	private static final String EMPTY = "empty";

	@GameTest(m_177046_ = EMPTY)
	public static void guardsStandOutsideReach(GameTestHelper helper) {
		// A real player rather than a fake one, so the reach is read off a live player.
		ServerPlayer player = new ServerPlayer(helper.m_177100_().m_7654_(), helper.m_177100_(),
				new GameProfile(UUID.randomUUID(), "Raider"));
		// The bare-hand reach, read off a live player.
		double bare = GuardController.playerReach(player);
		helper.m_246336_(bare >= 4.0 && bare < 5.0,
				"bare hands should reach about 4 blocks, got " + bare);
		// Melee gets a hold-off ring of readable size.
		helper.m_246336_(GuardController.clampRange(bare, GuardTier.STELLARITE) == bare + 5.0,
				"guards should stand 5 blocks outside a melee reach");
		// A sword swings no further - the reach is the player's, not the weapon's.
		player.m_150109_().m_6836_(4, new ItemStack(Items.f_42388_));
		helper.m_246336_(GuardController.playerReach(player) == bare,
				"a plain sword reaches no further than a hand");
		// A bow in an offhand makes the player a shooter with an unbounded reach -
		// the ring clamps to the guard's own taser range.
		player.m_21008_(InteractionHand.OFF_HAND, new ItemStack(Items.f_42411_));
		double shooting = GuardController.playerReach(player);
		helper.m_246336_(Double.isInfinite(shooting), "a bow in the offhand should count as shooting");
		helper.m_246336_(GuardController.clampRange(shooting, GuardTier.STELLARITE) == GuardTier.STELLARITE.range - 2.0,
				"against a bow a Stellarite guard holds at the edge of its own taser range");
		// Together with 322, this pins CELESTIUM's range at 34.0, since 34.0 - 2.0 = 32.0. Both an
		// infinite reach and a reach of 100 clamp to that same cap.
		helper.m_246336_(GuardController.clampRange(shooting, GuardTier.CELESTIUM) == 32.0,
				"against a bow a Celestium guard holds 32.0 blocks off");
		// And the ring never runs past the taser's own range.
		helper.m_246336_(GuardController.clampRange(100.0, GuardTier.CELESTIUM) == GuardTier.CELESTIUM.range - 2.0,
				"the ring never goes past the taser's range");
		helper.m_177412_();
	}
}
