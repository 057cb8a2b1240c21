package dev.elsazo.core;

import dev.elsazo.EMCConfig;
import dev.elsazo.data.CoreRecord;
import dev.elsazo.data.EmcRegistry;
import dev.elsazo.data.Identity;
import dev.elsazo.data.PlayerState;
import dev.elsazo.data.ZoneMath;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * The new-player shield: a timed protection on a new player's core. The owner may switch it
 * off, and back on only while no outsider is inside the zone. It ends early when the owner
 * attacks a player who is neither their ally nor someone who just hit them.
 */
@Mod.EventBusSubscriber(modid = "elsazo")
public final class NewPlayerShield {
	/** How long an attacked player may hit back without losing their shield. */
	public static final int SELF_DEFENCE_TICKS = 30 * 20;

	private NewPlayerShield() {}

	/** How long a fresh core is covered, in ticks. */
	public static long ticks() {
		// Hours to ticks: 24 hours gives 24 × 3600 × 20 = 1,728,000. A setting of 0 disables the
		// shield in qualifies().
		return EMCConfig.NEW_PLAYER_SHIELD_HOURS.get() * 60L * 60L * 20L;
	}

	public static boolean running(CoreRecord c, long now) {
		// 0 means no shield. Running ignores the off switch; active needs both.
		return c.newPlayerShieldUntil > now;
	}

	public static boolean active(CoreRecord c, long now) {
		return running(c, now) && !c.newPlayerShieldOff;
	}

	// ---------- commands ----------

	/** Switches a running shield off, or on again. */
	public static Component toggle(MinecraftServer server, CoreRecord c, long now) {
		if (!running(c, now)) {
			return Component.m_237115_("message.elsazo.newbie.none").m_130940_(ChatFormatting.GRAY);
		}
		String left = CoreService.formatTicks(c.newPlayerShieldUntil - now);
		EmcRegistry registry = EmcRegistry.get(server);
		// Switching off is always allowed; switching back on is refused while an outsider is
		// inside.
		if (!c.newPlayerShieldOff) {
			c.newPlayerShieldOff = true;
			registry.m_77762_();
			registry.audit("new-player shield of " + c.owner + " switched off (" + left + " left)");
			return Component.m_237110_("message.elsazo.newbie.off", left).m_130940_(ChatFormatting.GOLD);
		}
		if (outsiderInside(c, server.m_6846_().m_11314_())) {
			return Component.m_237115_("message.elsazo.newbie.outsider_inside").m_130940_(ChatFormatting.RED);
		}
		c.newPlayerShieldOff = false;
		registry.m_77762_();
		registry.audit("new-player shield of " + c.owner + " switched back on (" + left + " left)");
		return Component.m_237110_("message.elsazo.newbie.on", left).m_130940_(ChatFormatting.AQUA);
	}

	/** Whether anyone who would trip the zone's alarm stands inside it. */
	public static boolean outsiderInside(CoreRecord c, Iterable<ServerPlayer> players) {
		for (ServerPlayer p : players) {
			if (!p.m_9236_().m_46472_().equals(c.dimension)) continue;
			// Only x and z are tested, so height inside the zone does not matter.
			if (!ZoneMath.contains(c.pos, c.zoneSize, p.m_20185_(), p.m_20189_())) continue;
			if (AlarmService.trips(c, p)) return true;
		}
		return false;
	}

	// ---------- the criteria ----------

	/**
	 * Whether this identity may get the shield: it is enabled, the player never placed a core,
	 * has no pickup lock, no chests and no books, and the core item carries no packed contents.
	 */
	public static boolean qualifies(EmcRegistry registry, UUID id, PlayerState state, @Nullable CompoundTag coreItemTag) {
		return ticks() > 0
			&& !state.hasEverPlacedCore
			&& state.pickupLockedUntilTick <= 0
			&& registry.chestsOf(id).isEmpty()
			&& !registry.hasAnyBook(id)
			&& (coreItemTag == null
				|| (!coreItemTag.m_128441_("PackedChests")
					&& !coreItemTag.m_128441_("Modules")
					&& !coreItemTag.m_128403_("PackedBy")));
	}

	// ---------- lifting it ----------

	/** The player attacked someone: the shield ends early. */
	public static void end(MinecraftServer server, UUID identity) {
		EmcRegistry registry = EmcRegistry.get(server);
		CoreRecord c = registry.getCore(identity);
		// Acts on a running shield even if it is switched off. Does nothing without a core or once
		// the shield is over.
		if (c == null || !running(c, registry.now())) return;
		// Both fields are reset, leaving the record as if no shield had been given.
		c.newPlayerShieldUntil = 0;
		c.newPlayerShieldOff = false;
		registry.m_77762_();
		registry.audit("new-player shield of " + identity + " ended early: they attacked");
		ServerPlayer p = Identity.find(server, identity);
		if (p != null) p.m_213846_(Component.m_237115_("message.elsazo.newbie.ended").m_130940_(ChatFormatting.GOLD));
	}

	/** Clears expired shields and tells their owners. */
	static void tick(MinecraftServer server, EmcRegistry registry, long now) {
		for (CoreRecord c : registry.allCores()) {
			// A value of 0 is skipped, so each expiry is saved and announced once.
			if (c.newPlayerShieldUntil > 0 && c.newPlayerShieldUntil <= now) {
				c.newPlayerShieldUntil = 0;
				c.newPlayerShieldOff = false;
				registry.m_77762_();
				CoreService.messageOwner(server, c.owner, Component.m_237115_("message.elsazo.newbie.expired").m_130940_(ChatFormatting.GOLD));
			}
		}
	}

	// ---------- who may strike whom: self-defence ----------

	/** Per target, the tick at which each attacker last hit them. */
	private static final Map<UUID, Map<UUID, Integer>> HIT_BY = TransientState.track(new HashMap<>());

	/**
	 * Records the hit, and ends the attacker's shield unless the target is their ally or
	 * hit them first within the self-defence window.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onAttack(LivingAttackEvent event) {
		// At LOWEST priority, and without receiving cancelled events, an attack cancelled by
		// another handler is neither recorded nor costs a shield. Only player-on-player hits
		// count, and hitting oneself is ignored.
		if (!(event.getEntity() instanceof ServerPlayer target)) return;
		if (!(event.getSource().m_7639_() instanceof ServerPlayer attacker) || attacker == target) return;
		UUID me = Identity.uuid(attacker), them = Identity.uuid(target);
		int tick = attacker.f_8924_.m_129921_();
		// Recorded before any shield check, so hits by allies or by players without a core still
		// give the target their self-defence window.
		HIT_BY.computeIfAbsent(them, k -> new HashMap<>()).put(me, tick);

		// Drop stale hits once the map grows large.
		if (HIT_BY.size() > 5_000) {
			HIT_BY.values().forEach(m -> m.values().removeIf(t -> tick - t > SELF_DEFENCE_TICKS));
			HIT_BY.values().removeIf(Map::isEmpty);
		}

		CoreRecord mine = EmcRegistry.get(attacker.f_8924_).getCore(me);
		if (mine == null) return; // no core means no shield to be lost
		// Hitting an ally of one's own core does not end the shield.
		if (mine.ally(them) != null) return;

		// end() does nothing if the shield is not running, so this is a no-op for unshielded
		// attackers.
		if (!selfDefence(me, them, tick)) end(attacker.f_8924_, me);
	}

	/**
	 * Whether {@code me} was hit by {@code them} within the last
	 * {@value #SELF_DEFENCE_TICKS} ticks.
	 */
	public static boolean selfDefence(UUID me, UUID them, int tick) {
		Integer at = HIT_BY.getOrDefault(me, Map.of()).get(them);
		// The window is inclusive: a hit at tick 100 allows hitting back through tick 700.
		return at != null && tick - at <= SELF_DEFENCE_TICKS;
	}
}
