package dev.elsazo.gametest;

import com.mojang.authlib.GameProfile;

import dev.elsazo.stellar.guard.GuardJail;
import dev.elsazo.stellar.guard.GuardRegistry;
import dev.elsazo.stellar.guard.mega.MegaBossEntity;
import dev.elsazo.stellar.guard.mega.MegaGuardManager;
import dev.elsazo.stellar.guard.mega.MegaGuardType;

import java.util.UUID;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * The god fight's rules: the Trinity's phase clock, every god's real health,
 * the Void as the strongest, which damage gets through, and that Celestium
 * wounds stay made.
 */
@GameTestHolder("elsazo")
@PrefixGameTestTemplate(false)
public final class MegaTests {

	private MegaTests() {
	}

	private static final String EMPTY = "empty";

	@GameTest(m_177046_ = EMPTY)
	public static void trinityRules(GameTestHelper helper) {
		// The phase clock: 20 s with the stars up, 10 s without, then again.
		helper.m_246336_(MegaGuardManager.isSunPhase(0L) && MegaGuardManager.isSunPhase(399L),
				"the stars should be up for the first 20 s");
		// Ticks 0-399 are 20 s at 20 ticks per second, 400-599 the next 10 s. Checking 399/400 and
		// 599/600 pins both edges of the 600-tick cycle.
		helper.m_246336_(!MegaGuardManager.isSunPhase(400L) && !MegaGuardManager.isSunPhase(599L),
				"the stars should be gone for the last 10 s");
		helper.m_246336_(MegaGuardManager.isSunPhase(600L), "and back after 30 s");

		// Every god gets its full health.
		var id = UUID.randomUUID();
		for (MegaGuardType kind : MegaGuardType.values()) {
			MegaBossEntity boss = GuardRegistry.megaEntity.get().m_20615_(helper.m_177100_());
			helper.m_246336_(boss != null, "a Mega guard should be creatable");
			boss.init(id, kind);
			// Effective health only has to be within 1 of the kind's health, while the maximum at
			// 378 must match exactly.
			helper.m_246336_(Math.abs(boss.getBossHealth() - (float) kind.health) < 1f,
					kind + " should have " + kind.health + " effective health, got " + boss.getBossHealth());
			// Each god has its real health as its maximum.
			helper.m_246336_(boss.m_21233_() == (float) kind.health,
					"each god has its real health since D39 (the cap is raised): " + boss.m_21233_());
			helper.m_246336_(boss.getKind() == kind, "bind should set the kind");
		}
		// The Void is the strongest.
		helper.m_246336_(MegaGuardType.VOID.health > MegaGuardType.SUN.health, "the Void is the strongest");
		// Only a /kill gets through the gods' immunity; ordinary damage does not.
		helper.m_246336_(MegaBossEntity.isMegaDamage(
				helper.m_177100_().m_269111_().m_287172_()), "/kill goes through the stars");
		helper.m_246336_(!MegaBossEntity.isMegaDamage(
				helper.m_177100_().m_269111_().m_269264_()), "ordinary damage does not");
		helper.m_177412_();
	}

	@GameTest(m_177046_ = EMPTY)
	public static void celestiumWoundsStay(GameTestHelper helper) {
		ServerPlayer player = new ServerPlayer(helper.m_177100_().m_7654_(), helper.m_177100_(),
				new GameProfile(UUID.randomUUID(), "Inmate"));
		float full = player.m_21233_();
		player.m_21153_(full);
		// Two wounds of 1.0 lower the maximum by 2.0, one heart. A maximum of 20 becomes 18.
		GuardJail.addWound(player, 1.0F);
		GuardJail.addWound(player, 1.0F);
		helper.m_246336_(player.m_21233_() == full - 2.0F,
				"two wounds should take a heart off the maximum, got " + player.m_21233_());
		// While wounded, healing never goes past the wounds.
		player.m_5634_(100.0F);
		helper.m_246336_(player.m_21223_() <= full - 2.0F, "healing must not go past the wounds");
		// Many wounds never take the maximum below half a heart.
		for (int i = 0; i < 100; i++) {
			GuardJail.addWound(player, 1.0F);
		}
		helper.m_246336_(player.m_21233_() >= 1.0F, "wounds never take the maximum below half a heart");
		// Clearing the wounds (on death) restores the full maximum.
		GuardJail.clearWounds(player);
		helper.m_246336_(player.m_21233_() == full, "death (clearWounds) should heal every wound");
		helper.m_177412_();
	}
}
