package dev.elsazo.core;

import dev.elsazo.data.CoreRecord;
import dev.elsazo.data.EmcRegistry;
import dev.elsazo.data.Identity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * Refuses portal blocks inside a shielded ward, unless the player who entered a portal
 * this tick passes that ward.
 */
@Mod.EventBusSubscriber(modid = "elsazo")
public final class PortalGuard {
	/** The player who last entered a portal, on {@link #travelTick}. */
	@Nullable
	private static ServerPlayer traveller;
	/** The identity of that traveller. */
	@Nullable
	private static UUID travellerIdentity;
	/**
	 * -1 matches no server tick before the first travel.
	 */
	private static int travelTick = -1;

	private PortalGuard() {}

	@SubscribeEvent
	public static void onTravel(EntityTravelToDimensionEvent event) {
		// Server side only.
		if (event.getEntity().m_20194_() == null) return;
		// Set for every travelling entity. A non-player travelling later on the same tick clears
		// the remembered player.
		travelTick = event.getEntity().m_20194_().m_129921_();
		if (event.getEntity() instanceof ServerPlayer p) {
			traveller = p;
			travellerIdentity = Identity.uuid(p);
		} else {
			// Only players are remembered.
			traveller = null;
			travellerIdentity = null;
		}
	}

	/**
	 * Whether a portal block may appear at {@code pos}.
	 */
	public static boolean mayBuildPortal(ServerLevel level, BlockPos pos) {
		long now = EmcRegistry.get(level.m_7654_()).now();
		// Only a player who entered a portal this tick is checked against the ward, and told of a refusal.
		UUID who = level.m_7654_().m_129921_() == travelTick ? travellerIdentity : null;
		for (CoreRecord c : EmcRegistry.get(level.m_7654_()).coresAt(
				level.m_46472_(), pos.m_123341_() + 0.5, pos.m_123343_() + 0.5)) {
			if (!c.dimension.equals(level.m_46472_())) continue;
			if (!WardService.isShielded(c, now)) continue;
			if (!c.contains(pos)) continue;
			if (WardService.passes(c, who)) continue;
			// The refusal stands either way; only a known player traveller is told of it.
			if (who != null && traveller != null)
				MessageThrottle.sendError(traveller, Component.m_237115_("message.elsazo.ward.portal_blocked"));
			// The first shielded ward that refuses decides; other cores are not looked at.
			return false;
		}
		return true;
	}
}
