package dev.elsazo.core;

import dev.elsazo.CommonConfig;
import dev.elsazo.data.PlayerIdentity;
import dev.elsazo.data.PlayerProgress;
import dev.elsazo.data.ZoneGeometry;
import dev.elsazo.data.ZoneManager;
import dev.elsazo.data.ZoneState;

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
public final class NewbieShields {
	/** How long an attacked player may hit back without losing their shield. */
	public static final int SELF_DEFENCE_TICKS = 30 * 20;

	private NewbieShields() {}

	/** How long a fresh core is covered, in ticks. */
	public static long getNewbieDurationTicks() {
		// Hours to ticks: 24 hours gives 24 × 3600 × 20 = 1,728,000. A setting of 0 disables the
		// shield in canBeUnclaimed().
		return CommonConfig.newPlayerShieldHours.get() * 60L * 60L * 20L;
	}

	public static boolean isNewbieActive(ZoneState c, long now) {
		// 0 means no shield. isNewbieActive ignores the off switch; isNewbieProtecting needs both.
		return c.newbieUntil > now;
	}

	public static boolean isNewbieProtecting(ZoneState c, long now) {
		return isNewbieActive(c, now) && !c.newbieOff;
	}

	// ---------- commands ----------

	/** Switches a running shield off, or on again. */
	public static Component toggleNewbieShield(MinecraftServer server, ZoneState c, long now) {
		if (!isNewbieActive(c, now)) {
			return Component.m_237115_("message.elsazo.newbie.none").m_130940_(ChatFormatting.GRAY);
		}
		String left = CoreActions.formatDuration(c.newbieUntil - now);
		ZoneManager registry = ZoneManager.get(server);
		// Switching off is always allowed; switching back on is refused while an outsider is
		// inside.
		if (!c.newbieOff) {
			c.newbieOff = true;
			registry.m_77762_();
			registry.log("new-player shield of " + c.ownerId + " switched off (" + left + " left)");
			return Component.m_237110_("message.elsazo.newbie.off", left).m_130940_(ChatFormatting.GOLD);
		}
		if (isOutsiderInside(c, server.m_6846_().m_11314_())) {
			return Component.m_237115_("message.elsazo.newbie.outsider_inside").m_130940_(ChatFormatting.RED);
		}
		c.newbieOff = false;
		registry.m_77762_();
		registry.log("new-player shield of " + c.ownerId + " switched back on (" + left + " left)");
		return Component.m_237110_("message.elsazo.newbie.on", left).m_130940_(ChatFormatting.AQUA);
	}

	/** Whether anyone who would trip the zone's alarm stands inside it. */
	public static boolean isOutsiderInside(ZoneState c, Iterable<ServerPlayer> players) {
		for (ServerPlayer p : players) {
			if (!p.m_9236_().m_46472_().equals(c.dimension)) continue;
			// Only x and z are tested, so height inside the zone does not matter.
			if (!ZoneGeometry.isInRangeAt(c.pos, c.zoneSize, p.m_20185_(), p.m_20189_())) continue;
			if (AlarmTracker.shouldAlert(c, p)) return true;
		}
		return false;
	}

	// ---------- the criteria ----------

	/**
	 * Whether this identity may get the shield: it is enabled, the player never placed a core,
	 * has no pickup lock, no chests and no books, and the core item carries no packed contents.
	 */
	public static boolean canBeUnclaimed(ZoneManager registry, UUID id, PlayerProgress state, @Nullable CompoundTag coreItemTag) {
		return getNewbieDurationTicks() > 0
			&& !state.everPlaced
			&& state.pickupLockedUntil <= 0
			&& registry.chestsOf(id).isEmpty()
			&& !registry.hasAnyBook(id)
			&& (coreItemTag == null
				|| (!coreItemTag.m_128441_("PackedChests")
					&& !coreItemTag.m_128441_("Modules")
					&& !coreItemTag.m_128403_("PackedBy")));
	}

	// ---------- lifting it ----------

	/** The player attacked someone: the shield ends early. */
	public static void endNewbieEarly(MinecraftServer server, UUID identity) {
		ZoneManager registry = ZoneManager.get(server);
		ZoneState c = registry.getZone(identity);
		// Acts on a running shield even if it is switched off. Does nothing without a core or once
		// the shield is over.
		if (c == null || !isNewbieActive(c, registry.now())) return;
		// Both fields are reset, leaving the record as if no shield had been given.
		c.newbieUntil = 0;
		c.newbieOff = false;
		registry.m_77762_();
		registry.log("new-player shield of " + identity + " ended early: they attacked");
		ServerPlayer p = PlayerIdentity.findPlayer(server, identity);
		if (p != null) p.m_213846_(Component.m_237115_("message.elsazo.newbie.ended").m_130940_(ChatFormatting.GOLD));
	}

	/** Clears expired shields and tells their owners. */
	static void expireNewbieShields(MinecraftServer server, ZoneManager registry, long now) {
		for (ZoneState c : registry.allZones()) {
			// A value of 0 is skipped, so each expiry is saved and announced once.
			if (c.newbieUntil > 0 && c.newbieUntil <= now) {
				c.newbieUntil = 0;
				c.newbieOff = false;
				registry.m_77762_();
				CoreActions.sendToPlayer(server, c.ownerId, Component.m_237115_("message.elsazo.newbie.expired").m_130940_(ChatFormatting.GOLD));
			}
		}
	}

	// ---------- who may strike whom: self-defence ----------

	/** Per target, the tick at which each attacker last hit them. */
	private static final Map<UUID, Map<UUID, Integer>> HIT_BY = TrackedCollections.registerMap(new HashMap<>());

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
		UUID me = PlayerIdentity.getPlayerUuid(attacker), them = PlayerIdentity.getPlayerUuid(target);
		int tick = attacker.f_8924_.m_129921_();
		// Recorded before any shield check, so hits by allies or by players without a core still
		// give the target their self-defence window.
		HIT_BY.computeIfAbsent(them, k -> new HashMap<>()).put(me, tick);

		// Drop stale hits once the map grows large.
		if (HIT_BY.size() > 5_000) {
			HIT_BY.values().forEach(m -> m.values().removeIf(t -> tick - t > SELF_DEFENCE_TICKS));
			HIT_BY.values().removeIf(Map::isEmpty);
		}

		ZoneState mine = ZoneManager.get(attacker.f_8924_).getZone(me);
		if (mine == null) return; // no core means no shield to be lost
		// Hitting an ally of one's own core does not end the shield.
		if (mine.getAlly(them) != null) return;

		// endNewbieEarly() does nothing if the shield is not running, so this is a no-op for unshielded
		// attackers.
		if (!recentlyAttacked(me, them, tick)) endNewbieEarly(attacker.f_8924_, me);
	}

	/**
	 * Whether {@code me} was hit by {@code them} within the last
	 * {@value #SELF_DEFENCE_TICKS} ticks.
	 */
	public static boolean recentlyAttacked(UUID me, UUID them, int tick) {
		Integer at = HIT_BY.getOrDefault(me, Map.of()).get(them);
		// The window is inclusive: a hit at tick 100 allows hitting back through tick 700.
		return at != null && tick - at <= SELF_DEFENCE_TICKS;
	}
}
