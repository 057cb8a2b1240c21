package dev.elsazo.core;

import dev.elsazo.advancement.AdvancementTriggers;
import dev.elsazo.data.AccessSettings;
import dev.elsazo.data.PlayerIdentity;
import dev.elsazo.data.ZoneManager;
import dev.elsazo.data.ZoneState;
import dev.elsazo.network.CoreUpdatePacket;
import dev.elsazo.network.NetworkHandler;
import dev.elsazo.network.SettingsPacket;
import dev.elsazo.stats.Leaderboard;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraftforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Applies requests from the settings GUI to a {@link ZoneState}. Every operation
 * re-checks ownership server-side; the client is never trusted.
 */
public final class SettingsActions {
	private SettingsActions() {}

	/** The owner's core, or null if this core is somebody else's or gone. */
	@Nullable
	private static ZoneState ownedCore(ServerPlayer player, BlockPos pos) {
		ZoneManager registry = ZoneManager.get(player.f_8924_);
		ZoneState record = registry.getZone(PlayerIdentity.getPlayerUuid(player));
		// Both position and dimension must match the player's one core, so a GUI left open for a
		// moved core, or the same coordinates in another dimension, is refused.
		if (record == null || !record.pos.equals(pos) || !record.dimension.equals(player.m_9236_().m_46472_())) return null;
		return record;
	}

	public static void sendSettings(ServerPlayer player, BlockPos pos, boolean open) {
		// An empty error key means the GUI shows no error.
		sendSettings(player, pos, open, "");
	}

	private static void sendSettings(ServerPlayer player, BlockPos pos, boolean open, String error) {
		ZoneState record = ownedCore(player, pos);
		if (record == null) {
			player.m_5661_(Component.m_237115_("message.elsazo.settings.not_owner"), true);
			return;
		}
		List<SettingsPacket.SettingsEntry> allies = new ArrayList<>();
		record.allies.forEach((id, p) -> allies.add(new SettingsPacket.SettingsEntry(id, p.copy())));
		long nowMs = System.currentTimeMillis();
		// Defence figures are sent only while self-defence is on and the core has a ward;
		// otherwise the GUI gets NONE.
		SettingsPacket.SettingsOptions defense = record.defense && record.wardTier > 0
			? new SettingsPacket.SettingsOptions(true, record.defBudget,
				WardDefense.getRemainingBudget(record, nowMs), WardDefense.getBudgetResetDelay(record, nowMs))
			: SettingsPacket.SettingsOptions.defaults;
		NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
			new SettingsPacket(pos, record.hologram, record.alarmSound, record.fuelAlerts,
				record.wardTier > 0, allies, open, error, defense));
	}

	public static void handleSettingsAction(ServerPlayer player, CoreUpdatePacket pkt) {
		ZoneState record = ownedCore(player, pkt.pos());
		if (record == null) {
			player.m_5661_(Component.m_237115_("message.elsazo.settings.not_owner"), true);
			return;
		}
		ZoneManager registry = ZoneManager.get(player.f_8924_);
		String error = "";
		// Everything but the toggles and the budget needs a shield.
		if (pkt.action() != CoreUpdatePacket.CoreAction.TOGGLE && pkt.action() != CoreUpdatePacket.CoreAction.SET_BUDGET && record.wardTier <= 0) {
			// Returns before any change, so nothing is saved and no sound plays.
			sendSettings(player, pkt.pos(), false, "message.elsazo.settings.need_shield");
			return;
		}
		// The setting or ally field travels in value, its new state in flag.
		switch (pkt.action()) {
			case TOGGLE -> {
				// Any nonzero flag counts as on. An unknown field number changes nothing, but the
				// record is still saved and re-sent below.
				boolean v = pkt.flag() != 0;
				if (pkt.value() == 0) record.hologram = v;
				else if (pkt.value() == 1) record.alarmSound = v;
				else if (pkt.value() == 2) record.fuelAlerts = v;
			}
			case SET_BUDGET -> {
				// The value is an index into EMC_UNITS, clamped to its bounds; with nine steps,
				// 12 picks step 8 and -2 picks step 0.
				int step = Math.max(0, Math.min(WardDefense.EMC_UNITS.length - 1, pkt.value()));
				record.defBudget = WardDefense.EMC_UNITS[step];
				registry.log(player.m_36316_().getName() + " set their Self Defense budget to " + record.defBudget);
			}
			case ADD_ALLY -> error = addAlly(player, record, pkt.name().trim());
			case REMOVE_ALLY -> {
				// Removing an id that is not an ally does nothing and writes no audit line.
				AccessSettings removed = record.allies.remove(pkt.playerId());
				if (removed != null) registry.log(player.m_36316_().getName() + " removed ally " + removed.label);
			}
			case SET_ALLY -> {
				AccessSettings p = record.allies.get(pkt.playerId());
				if (p != null) {
					boolean v = pkt.flag() != 0;
					switch (pkt.value()) {
						// Chest and storage tiers are clamped to 0..3, so 7 becomes 3.
						case 0 -> p.chestTier = Math.max(0, Math.min(3, pkt.flag()));
						case 1 -> p.enterAllowed = v && record.wardTier > 0;
						case 2 -> p.breakAllowed = v;
						case 3 -> p.interactAllowed = v;
						case 4 -> p.attackAllowed = v;
						case 5 -> p.storageTier = Math.max(0, Math.min(3, pkt.flag()));
					}
				}
			}
		}
		// Every request ends here, even one that changed nothing, so the GUI always gets a fresh
		// state with the error, if any.
		registry.m_77762_();
		player.m_9236_().m_5594_(null, pkt.pos(), SoundEvents.f_12490_.m_203334_(), SoundSource.BLOCKS, 0.3f, 1.3f);
		sendSettings(player, pkt.pos(), false, error);
	}

	private static String addAlly(ServerPlayer owner, ZoneState record, String input) {
		if (input.isEmpty()) return "message.elsazo.settings.unknown_player";

		// Resolve "Name#2" to the alt's own persona, else to the real identity.
		String name = input;
		int persona = 0;
		int hash = input.indexOf('#');
		// Only a '#' after at least one character splits the input; "#2" is looked up whole as a
		// name.
		if (hash > 0) {
			name = input.substring(0, hash);
			try {
				// A suffix that is not a number is refused. "Name#0" or a negative suffix falls
				// back to the real identity below.
				persona = Integer.parseInt(input.substring(hash + 1));
			} catch (NumberFormatException e) {
				return "message.elsazo.settings.unknown_player";
			}
		}
		// Online first, then the leaderboard so a disconnected ally can still be added.
		UUID real = null;
		ServerPlayer online = owner.f_8924_.m_6846_().m_11255_(name);
		if (online != null) real = online.m_20148_();
		else real = Leaderboard.findId(owner.f_8924_, name);
		if (real == null) return "message.elsazo.settings.unknown_player";

		UUID identity = persona > 0 ? PlayerIdentity.personaOf(real, persona) : real;
		// Order of refusals: self, then already an ally, then the 32-ally cap.
		if (identity.equals(record.ownerId)) return "message.elsazo.settings.self";
		if (record.allies.containsKey(identity)) return "message.elsazo.settings.already";
		if (record.allies.size() >= 32) return "message.elsazo.settings.full";

		// The stored name is the raw input, suffix included.
		record.allies.put(identity, new AccessSettings(input));
		ZoneManager.get(owner.f_8924_).log(owner.m_36316_().getName() + " added ally " + input + " (" + identity + ")");
		AdvancementTriggers.grantAdvancement(owner, AdvancementTriggers.ALLY);

		// Only an online target is told; nothing is queued for an offline one.
		ServerPlayer target = PlayerIdentity.findPlayer(owner.f_8924_, identity);
		if (target != null) target.m_213846_(Component.m_237110_("message.elsazo.settings.you_are_ally",
			owner.m_5446_()).m_130940_(ChatFormatting.GREEN));
		return "";
	}
}
