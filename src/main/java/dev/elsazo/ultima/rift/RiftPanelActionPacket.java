/*
 * Checks a panel request on the server thread, then changes the shared RiftState. The sender must
 * be inside the Rift, within 8 blocks of the panel and the owner. Each action sets one Rift-wide
 * flag, changes one field of a player's permission row, or adds, removes or exiles a player. After
 * any accepted action, the state's m_77762_ is called and the panel is sent again.
 */
package dev.elsazo.ultima.rift;

import dev.elsazo.data.Identity;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraftforge.network.NetworkEvent;

/** Settings changes sent from the Rift panel, applied to the live state. Only the owner,
 *  standing near the panel inside the Rift, may send them. */
public record RiftPanelActionPacket(Action action, UUID target, boolean value, String name) {

	public enum Action { PVP, EXILE_TO_BASE, STRANGERS, ENTER, BUILD, CONTAINERS, EXILE, ADD, FORGET }

	/**
	 * Fills name with an empty string, because only ADD reads it.
	 */
	public static RiftPanelActionPacket of(Action a, UUID target, boolean value) {
		return new RiftPanelActionPacket(a, target, value, "");
	}

	/**
	 * Fields are written in the order decode reads them. The name is capped at 16 characters on
	 * both sides.
	 */
	public static void encode(RiftPanelActionPacket p, FriendlyByteBuf buf) {
		buf.m_130068_(p.action);
		buf.m_130077_(p.target);
		buf.writeBoolean(p.value);
		buf.m_130072_(p.name, 16);
	}

	public static RiftPanelActionPacket decode(FriendlyByteBuf buf) {
		return new RiftPanelActionPacket(buf.m_130066_(Action.class), buf.m_130259_(), buf.readBoolean(),
				buf.m_130136_(16));
	}

	public static void handle(RiftPanelActionPacket pkt, Supplier<NetworkEvent.Context> ctx) {
		ctx.get().enqueueWork(() -> {
			ServerPlayer p = ctx.get().getSender();
			if (p == null || !RiftService.inRift(p)) return;
			// m_20238_ gives the squared distance, so 64 means 8 blocks.
			if (p.m_20238_(RiftService.PANEL.m_252807_()) > 64) return;
			RiftState st = RiftState.get(p.f_8924_);
			if (!Identity.uuid(p).equals(st.owner)) return; // the owner, and only the owner
			// Null when the target has no row, so ENTER, BUILD and CONTAINERS then change nothing.
			RiftState.Perm row = st.perms.get(pkt.target);
			switch (pkt.action) {
				case PVP -> {
					// Toggle PvP and tell everyone inside.
					st.pvp = pkt.value;
					for (ServerPlayer o : RiftService.inside(p.f_8924_)) {
						o.m_213846_(Component.m_237115_(st.pvp
								? "message.elsazo.rift.pvp_on" : "message.elsazo.rift.pvp_off")
								.m_130940_(st.pvp ? ChatFormatting.RED : ChatFormatting.GREEN));
						if (st.pvp) o.m_6330_(SoundEvents.f_12355_.m_203334_(), SoundSource.MASTER, 0.6F, 1.2F);
					}
				}
				case EXILE_TO_BASE -> st.exileToBase = pkt.value;
				case STRANGERS -> st.strangers = pkt.value;
				case ENTER -> {
					if (row != null) row.enter = pkt.value;
				}
				case BUILD -> {
					if (row != null) row.build = pkt.value;
				}
				case CONTAINERS -> {
					if (row != null) row.containers = pkt.value;
				}
				case EXILE -> {
					// Only players inside the Rift can match, and the owner can never exile
					// themselves.
					for (ServerPlayer o : RiftService.inside(p.f_8924_))
						if (Identity.uuid(o).equals(pkt.target) && o != p) RiftService.exile(o);
				}
				case ADD -> {
					// Looks the player up by trimmed name. The owner is never given a row.
					ServerPlayer o = p.f_8924_.m_6846_().m_11255_(pkt.name.trim());
					if (o == null) {
						p.m_5661_(Component.m_237110_("message.elsazo.rift.no_player", pkt.name)
								.m_130940_(ChatFormatting.GRAY), true);
					} else if (!Identity.uuid(o).equals(st.owner)) {
						st.row(Identity.uuid(o), Identity.name(p.f_8924_, Identity.uuid(o)));
					}
				}
				case FORGET -> {
					// Players still inside the Rift keep their row.
					boolean isInside = false;
					// The loop runs over every player inside, and |= keeps any match it finds.
					for (ServerPlayer o : RiftService.inside(p.f_8924_))
						isInside |= Identity.uuid(o).equals(pkt.target);
					if (!isInside) st.perms.remove(pkt.target);
				}
			}
			st.m_77762_();
			// Re-open so the owner sees the updated settings.
			RiftPanelPacket.open(p);
		});
		// Marked handled at once, while the queued work runs later.
		ctx.get().setPacketHandled(true);
	}
}
