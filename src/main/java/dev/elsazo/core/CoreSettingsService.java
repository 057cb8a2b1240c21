package dev.elsazo.core;

import dev.elsazo.advancement.Advancements;
import dev.elsazo.data.AllyPerms;
import dev.elsazo.data.CoreRecord;
import dev.elsazo.data.EmcRegistry;
import dev.elsazo.data.Identity;
import dev.elsazo.network.CoreSettingsPacket;
import dev.elsazo.network.CoreSettingsUpdatePacket;
import dev.elsazo.network.EmcNetwork;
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
 * Applies requests from the settings GUI to a {@link CoreRecord}. Every operation
 * re-checks ownership server-side; the client is never trusted.
 */
public final class CoreSettingsService {
	private CoreSettingsService() {}

	/** The owner's core, or null if this core is somebody else's or gone. */
	@Nullable
	private static CoreRecord ownedCore(ServerPlayer player, BlockPos pos) {
		EmcRegistry registry = EmcRegistry.get(player.f_8924_);
		CoreRecord record = registry.getCore(Identity.uuid(player));
		// Both position and dimension must match the player's one core, so a GUI left open for a
		// moved core, or the same coordinates in another dimension, is refused.
		if (record == null || !record.pos.equals(pos) || !record.dimension.equals(player.m_9236_().m_46472_())) return null;
		return record;
	}

	public static void sendTo(ServerPlayer player, BlockPos pos, boolean open) {
		// An empty error key means the GUI shows no error.
		sendTo(player, pos, open, "");
	}

	private static void sendTo(ServerPlayer player, BlockPos pos, boolean open, String error) {
		CoreRecord record = ownedCore(player, pos);
		if (record == null) {
			player.m_5661_(Component.m_237115_("message.elsazo.settings.not_owner"), true);
			return;
		}
		List<CoreSettingsPacket.Ally> allies = new ArrayList<>();
		record.allies.forEach((id, p) -> allies.add(new CoreSettingsPacket.Ally(id, p.copy())));
		long nowMs = System.currentTimeMillis();
		// Defence figures are sent only while self-defence is on and the core has a ward;
		// otherwise the GUI gets NONE.
		CoreSettingsPacket.Defense defense = record.selfDefense && record.wardTier > 0
			? new CoreSettingsPacket.Defense(true, record.defenseBudget,
				WardDefense.budgetLeft(record, nowMs), WardDefense.refillIn(record, nowMs))
			: CoreSettingsPacket.Defense.NONE;
		EmcNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
			new CoreSettingsPacket(pos, record.hologram, record.alarmSound, record.fuelAlerts,
				record.wardTier > 0, allies, open, error, defense));
	}

	public static void apply(ServerPlayer player, CoreSettingsUpdatePacket pkt) {
		CoreRecord record = ownedCore(player, pkt.pos());
		if (record == null) {
			player.m_5661_(Component.m_237115_("message.elsazo.settings.not_owner"), true);
			return;
		}
		EmcRegistry registry = EmcRegistry.get(player.f_8924_);
		String error = "";
		// Everything but the toggles and the budget needs a shield.
		if (pkt.op() != CoreSettingsUpdatePacket.Op.TOGGLE && pkt.op() != CoreSettingsUpdatePacket.Op.SET_BUDGET && record.wardTier <= 0) {
			// Returns before any change, so nothing is saved and no sound plays.
			sendTo(player, pkt.pos(), false, "message.elsazo.settings.need_shield");
			return;
		}
		switch (pkt.op()) {
			case TOGGLE -> {
				// Any nonzero value counts as on. An unknown field number changes nothing, but the
				// record is still saved and re-sent below.
				boolean v = pkt.value() != 0;
				if (pkt.field() == 0) record.hologram = v;
				else if (pkt.field() == 1) record.alarmSound = v;
				else if (pkt.field() == 2) record.fuelAlerts = v;
			}
			case SET_BUDGET -> {
				// The field is an index into BUDGET_STEPS, clamped to its bounds; with four steps,
				// 9 picks step 3 and -2 picks step 0.
				int step = Math.max(0, Math.min(WardDefense.BUDGET_STEPS.length - 1, pkt.field()));
				record.defenseBudget = WardDefense.BUDGET_STEPS[step];
				registry.audit(player.m_36316_().getName() + " set their Self Defense budget to " + record.defenseBudget);
			}
			case ADD_ALLY -> error = addAlly(player, record, pkt.name().trim());
			case REMOVE_ALLY -> {
				// Removing an id that is not an ally does nothing and writes no audit line.
				AllyPerms removed = record.allies.remove(pkt.ally());
				if (removed != null) registry.audit(player.m_36316_().getName() + " removed ally " + removed.name);
			}
			case SET_ALLY -> {
				AllyPerms p = record.allies.get(pkt.ally());
				if (p != null) {
					boolean v = pkt.value() != 0;
					switch (pkt.field()) {
						// Chest tier is clamped to 0..3, so 7 becomes 3.
						case 0 -> p.chestTier = Math.max(0, Math.min(3, pkt.value()));
						case 1 -> p.enterWard = v && record.wardTier > 0;
						case 2 -> p.breakBlocks = v;
						case 3 -> p.interact = v;
						case 4 -> p.attack = v;
					}
				}
			}
		}
		// Every request ends here, even one that changed nothing, so the GUI always gets a fresh
		// state with the error, if any.
		registry.m_77762_();
		player.m_9236_().m_5594_(null, pkt.pos(), SoundEvents.f_12490_.m_203334_(), SoundSource.BLOCKS, 0.3f, 1.3f);
		sendTo(player, pkt.pos(), false, error);
	}

	private static String addAlly(ServerPlayer owner, CoreRecord record, String input) {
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
		else real = Leaderboard.findByName(owner.f_8924_, name);
		if (real == null) return "message.elsazo.settings.unknown_player";

		UUID identity = persona > 0 ? Identity.persona(real, persona) : real;
		// Order of refusals: self, then already an ally, then the 32-ally cap.
		if (identity.equals(record.owner)) return "message.elsazo.settings.self";
		if (record.allies.containsKey(identity)) return "message.elsazo.settings.already";
		if (record.allies.size() >= 32) return "message.elsazo.settings.full";

		// The stored name is the raw input, suffix included.
		record.allies.put(identity, new AllyPerms(input));
		EmcRegistry.get(owner.f_8924_).audit(owner.m_36316_().getName() + " added ally " + input + " (" + identity + ")");
		Advancements.grant(owner, "ally");

		// Only an online target is told; nothing is queued for an offline one.
		ServerPlayer target = Identity.find(owner.f_8924_, identity);
		if (target != null) target.m_213846_(Component.m_237110_("message.elsazo.settings.you_are_ally",
			owner.m_5446_()).m_130940_(ChatFormatting.GREEN));
		return "";
	}
}
