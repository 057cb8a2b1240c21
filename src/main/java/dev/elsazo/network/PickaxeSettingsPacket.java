/*
 * Carries pickaxe control requests from the client to the server and applies them to the held
 * stack. The static factories fill only the fields their mode reads and leave the rest at zero,
 * false or an empty list. SETTINGS has no factory and is built with the five-argument constructor.
 * write() and read() handle the fields in the same order. handle() runs on the server thread and
 * drops the packet unless the sender holds a StellarPickaxe; it then either steps the power or
 * dispatches on mode.
 */
package dev.elsazo.network;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Supplier;

import dev.elsazo.mining.MiningWorld;
import dev.elsazo.stellar.MiningUndo;
import dev.elsazo.stellar.StellarPickaxe;
import dev.elsazo.storage.StorageHandler;
import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

public record PickaxeSettingsPacket(Mode mode, int power, boolean toChest,
									boolean silkTouch, boolean autoPickup, List<String> keepList) {

	/**
	 * Convenience constructor for modes without a keep list; it passes an empty list so keepList
	 * is not null.
	 */
	public PickaxeSettingsPacket(Mode mode, int power, boolean toChest, boolean silkTouch, boolean autoPickup) {
		this(mode, power, toChest, silkTouch, autoPickup, List.of());
	}

	public static PickaxeSettingsPacket miningWorld() {
		return new PickaxeSettingsPacket(Mode.MINING_WORLD, 0, false, false, false);
	}

	public static PickaxeSettingsPacket toChest(boolean on) {
		return new PickaxeSettingsPacket(Mode.TO_CHEST, 0, on, false, false);
	}

	public static PickaxeSettingsPacket undo() {
		return new PickaxeSettingsPacket(Mode.UNDO, 0, false, false, false);
	}

	/**
	 * Copies the caller's collection, so later changes to it do not alter the packet.
	 */
	public static PickaxeSettingsPacket keepList(Collection<String> voided) {
		return new PickaxeSettingsPacket(Mode.KEEP_LIST, 0, false, false, false, List.copyOf(voided));
	}

	public static PickaxeSettingsPacket power(boolean up) {
		return new PickaxeSettingsPacket(up ? Mode.POWER_UP : Mode.POWER_DOWN, 0, false, false, false);
	}

	public static void write(PickaxeSettingsPacket packet, FriendlyByteBuf buffer) {
		buffer.m_130068_(packet.mode);
		buffer.m_130130_(packet.power);
		buffer.writeBoolean(packet.toChest);
		buffer.writeBoolean(packet.silkTouch);
		buffer.writeBoolean(packet.autoPickup);
		// Capped at 256 entries, matching read().
		buffer.m_130130_(Math.min(packet.keepList.size(), 256));
		for (int index = 0; index < Math.min(packet.keepList.size(), 256); index++) buffer.m_130072_(packet.keepList.get(index), 128);
	}

	public static PickaxeSettingsPacket read(FriendlyByteBuf buffer) {
		Mode mode   = buffer.m_130066_(Mode.class);
		int power   = buffer.m_130242_();
		boolean toChest    = buffer.readBoolean();
		boolean silkTouch  = buffer.readBoolean();
		boolean autoPickup = buffer.readBoolean();
		// Capping before the loop means a larger sent count still reads at most 256 strings.
		int count = Math.min(buffer.m_130242_(), 256);
		List<String> voided = new ArrayList<>();
		for (int index = 0; index < count; index++) voided.add(buffer.m_130136_(128));
		return new PickaxeSettingsPacket(mode, power, toChest, silkTouch, autoPickup, voided);
	}

	public static void handle(PickaxeSettingsPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
		contextSupplier.get().enqueueWork(() -> {
			ServerPlayer player = contextSupplier.get().getSender();
			if (player == null) return;

			ItemStack stack = player.m_21205_();
			// Every mode, UNDO and MINING_WORLD included, is dropped unless the stack from
			// m_21205_ is a StellarPickaxe.
			if (!(stack.m_41720_() instanceof StellarPickaxe pickaxe)) return;

			// Step the power one level up or down, clamped to [0, max].
			if (packet.mode == Mode.POWER_UP || packet.mode == Mode.POWER_DOWN) {
				int current = StellarPickaxe.getPower(stack);
				// Worked example: with max 4 and current 4, POWER_UP gives min(4, 5) = 4, which
				// equals current, so the handler returns with no change, message or sound.
				// POWER_DOWN at 0 stays at 0 the same way.
				int next = Math.max(0, Math.min(pickaxe.getMaxPower(), current + (packet.mode == Mode.POWER_UP ? 1 : -1)));
				if (next == current) return;

				pickaxe.setPower(stack, next);
				// The message arguments are the new level, the max and 1 << next (8 at level 3).
				// The colour is gold when power rises and gray when it falls.
				player.m_5661_(Component.m_237110_("message.elsazo.pickaxe.power",
						next, pickaxe.getMaxPower(), 1 << next)
						.m_130940_(next > current ? ChatFormatting.GOLD : ChatFormatting.GRAY), true);
				// Pitch rises with level: 0.8 + 3 * 0.12 = 1.16 at level 3.
				player.m_9236_().m_5594_(null, player.m_20183_(),
						next > current ? SoundEvents.f_11739_ : SoundEvents.f_11738_,
						SoundSource.PLAYERS, 0.7F, 0.8F + next * 0.12F);
				return;
			}

			// Both power modes have already returned, so only the remaining five modes reach this
			// switch, and each has a case.
			switch (packet.mode) {
				case KEEP_LIST             -> StellarPickaxe.setVoided(stack, packet.keepList);
				case TO_CHEST              -> {
					StellarPickaxe.setToChest(stack, packet.toChest);
					// Warn when there is no base chest to deliver to.
					if (packet.toChest && StorageHandler.listOwnedChests(player).isEmpty()) {
						player.m_5661_(Component.m_237115_("message.elsazo.pickaxe.no_base_chest")
								.m_130940_(ChatFormatting.GOLD), true);
					}
				}
				case UNDO                  -> MiningUndo.undo(player);
				case MINING_WORLD          -> {
					// Toggles: a player already inside leaves, and anyone else enters.
					if (MiningWorld.inside(player)) MiningWorld.leave(player);
					else MiningWorld.enter(player);
				}
				case SETTINGS              -> {
					// The power field carries the size the screen chose; setShape clamps it to
					// 1..max size.
					pickaxe.setShape(stack, packet.power, packet.toChest, packet.silkTouch, packet.autoPickup);
					player.m_9236_().m_5594_(null, player.m_20183_(),
							SoundEvents.f_12490_.m_203334_(), SoundSource.PLAYERS, 0.4F, 1.3F);
				}
			}
		});
		// Marked handled right after queuing, before the queued work has run.
		contextSupplier.get().setPacketHandled(true);
	}

	public enum Mode { POWER_UP, POWER_DOWN, SETTINGS, KEEP_LIST, UNDO, MINING_WORLD, TO_CHEST }
}
