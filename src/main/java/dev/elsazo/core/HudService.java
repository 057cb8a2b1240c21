package dev.elsazo.core;

import dev.elsazo.data.PlayerIdentity;
import dev.elsazo.data.ZoneManager;
import dev.elsazo.data.ZoneState;
import dev.elsazo.mining.MiningWorld;
import dev.elsazo.network.ClientSyncPacket;
import dev.elsazo.network.NetworkHandler;
import dev.elsazo.projecte.EmcKnowledgeManager;
import dev.elsazo.stats.Leaderboard;
import dev.elsazo.stellar.MiningRules;
import dev.elsazo.ultima.rift.RiftManager;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

/**
 * Keeps the survival HUD on screen: decides what "here" means for a player this instant,
 * packages it, and pushes it only when something changed.
 */
@Mod.EventBusSubscriber(modid = "elsazo")
public final class HudService {
	// Where the player stands.
	public static final int WILD  = 0;
	public static final int OWN   = 1;
	public static final int ALLY  = 2;
	public static final int OTHER = 3;
	public static final int MINING = 4;
	public static final int RIFT = 5;

	/** Number of progress steps. */
	public static final int STEPS = 5;

	/**
	 * The last packet sent to each player; a packet is pushed only when it differs from this by
	 * equals.
	 */
	private static final Map<UUID, ClientSyncPacket> LAST = TrackedCollections.registerMap(new HashMap<>());

	private HudService() {}

	@SubscribeEvent
	public static void onServerTick(TickEvent.ServerTickEvent event) {
		MinecraftServer server = event.getServer();
		// Only the END phase counts; otherwise the second check would run twice per tick.
		if (event.phase != TickEvent.Phase.END) return;
		// Once a second, on tick 7 of each second.
		if (server.m_129921_() % 20 != 7) return;
		for (ServerPlayer p : server.m_6846_().m_11314_()) {
			ClientSyncPacket h = build(server, p);
			// A player with no entry gets null here, so their first packet is always sent.
			if (!h.equals(LAST.get(p.m_20148_()))) {
				LAST.put(p.m_20148_(), h);
				NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> p), h);
			}
		}
	}

	@SubscribeEvent
	public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		// Dropped on logout, so a player who logs back in receives a full packet at once.
		LAST.remove(event.getEntity().m_20148_());
	}

	static ClientSyncPacket build(MinecraftServer server, ServerPlayer p) {
		ZoneManager registry = ZoneManager.get(server);
		long now = registry.now();
		UUID me = PlayerIdentity.getPlayerUuid(p);

		int kind = WILD;
		int tier = 0;
		int breached = 0;
		long hp = 0, max = 0;
		String owner = "";

		// The mining and rift dimensions take priority over any zone, and leave owner, tier and hp
		// at their defaults.
		if (p.m_9236_().m_46472_().equals(MiningWorld.DIM)) kind = MINING;
		else if (p.m_9236_().m_46472_().equals(RiftManager.RIFT_LEVEL_KEY)) kind = RIFT;
		else {
			ZoneState zone = registry.getZoneAt(p.m_9236_().m_46472_(), p.m_20183_());
			if (zone != null) {
				// The owner test comes first, so an owner listed in their own allies still sees
				// OWN.
				kind = zone.ownerId.equals(me) ? OWN
					: zone.getAlly(me) != null ? ALLY : OTHER;
				owner = nameOf(server, zone.ownerId);
				tier = zone.wardTier;
				if (tier > 0) {
					max = WardGuard.getMaxIntegrity(server, zone);
					// Stored hp is clamped to the current maximum.
					hp = Math.min(zone.wardHp, max);
					// The breach end is in ticks; 50 ticks left shows 2, and 10 ticks left still
					// shows 1.
					if (WardGuard.isCoolingDown(zone, now)) {
						// Seconds left of the breach, at least one.
						breached = (int) Math.max(1, (zone.wardBreachedUntil - now) / 20);
					}
				}
			}
		}

		// Whether the player stands in their own zone, as the pickaxe rules see it.
		boolean pickHome = MiningRules.canMineAt(p, p.m_20183_());
		return new ClientSyncPacket(kind, owner, tier, hp, max, breached,
			EmcKnowledgeManager.getEmc(p).toString(), steps(server, registry, me), pickHome);
	}

	/** The five onboarding milestones, as a bitmask the client ticks off. */
	private static int steps(MinecraftServer server, ZoneManager registry, UUID me) {
		// Bits: 1 core placed, 2 core has logs, 4 has chests, 8 has claimed books, 0x10 core has a
		// ward; five bits to match STEPS.
		ZoneState core = registry.getZone(me);
		int done = 0;
		if (core != null) {
			done |= 1;
			// The placed core has taken in logs.
			ServerLevel lvl = server.m_129880_(core.dimension);
			// Bit 2 is set only when the core's block entity can be read right now; otherwise it
			// stays clear for this update.
			if (lvl != null && lvl.m_46749_(core.pos)
					&& lvl.m_7702_(core.pos) instanceof CoreBlockEntity be && be.countFuel() > 0) {
				done |= 2;
			}
			if (core.wardTier > 0) done |= 0x10;
		}
		if (!registry.chestsOf(me).isEmpty()) done |= 4;
		if (!registry.claimsOf(me).isEmpty()) done |= 8;
		return done;
	}

	/** Resolves an owner id to something a player would recognise. */
	public static String nameOf(MinecraftServer server, UUID id) {
		// Online players first, then the leaderboard's remembered name, then
		// PlayerIdentity.displayName as a last resort.
		if (PlayerIdentity.findPlayer(server, id) != null) return PlayerIdentity.displayName(server, id);
		String known = Leaderboard.nameOf(server, id);
		return known != null ? known : PlayerIdentity.displayName(server, id);
	}
}
