/*
 * Sends the ProjectE enabled flag and a message, with a length limit of 128 used on both write and
 * read. On receipt, the queued task copies both values into ProjectEState's static fields on the
 * main thread.
 */
package dev.elsazo.network;

import java.util.function.Supplier;

import dev.elsazo.projecte.ProjectEState;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * Syncs the ProjectE enabled flag and its message to the receiving side.
 */
public record ProjectESyncPacket(boolean enabled, String message) {

	public static void write(ProjectESyncPacket packet, FriendlyByteBuf buffer) {
		buffer.writeBoolean(packet.enabled);
		buffer.m_130072_(packet.message, 128);
	}

	public static ProjectESyncPacket read(FriendlyByteBuf buffer) {
		return new ProjectESyncPacket(buffer.readBoolean(), buffer.m_130136_(128));
	}

	/**
	 * Returns the same value as the record's enabled() accessor.
	 */
	public boolean isEnabled() {
		return enabled;
	}

	public static void handle(ProjectESyncPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
		contextSupplier.get().enqueueWork(() -> {
			// Both fields are set in one queued task, so code on that thread sees them change
			// together.
			ProjectEState.enabled = packet.enabled;
			ProjectEState.message = packet.message;
		});
		contextSupplier.get().setPacketHandled(true);
	}
}
