/*
 * Network message that carries one vault interaction from the client to the server. write() and
 * read() handle the same six fields in the same order. handle() runs the work on the server's main
 * thread and drops the action unless the per-player rate limit allows it and the sender's open
 * menu is the matching, still-valid vault menu. Only then is the packet passed to
 * StorageHandler.handleAction.
 */
package dev.elsazo.storage;

import dev.elsazo.network.RateLimiter;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

public record VaultActionPacket(int containerId, VaultAction action, ItemStack stack, int button,
                                boolean quickMove, List<ItemStack> items) {
    public static final int MAX_ITEMS = 4096;

    public VaultActionPacket(int containerId, VaultAction action, ItemStack stack, int button, boolean quickMove) {
        this(containerId, action, stack, button, quickMove, List.of());
    }

    /**
     * Builds a DELETE action whose payload is the item list; the single stack, button and
     * quick-move fields are filler (empty, 0, false).
     */
    public static VaultActionPacket ofDelete(int containerId, List<ItemStack> items) {
        return new VaultActionPacket(containerId, VaultAction.DELETE, ItemStack.f_41583_, 0, false, items);
    }

    public static void write(VaultActionPacket packet, FriendlyByteBuf buf) {
        buf.m_130130_(packet.containerId);
        buf.m_130068_(packet.action);
        buf.m_130055_(packet.stack);
        // The button travels as one byte, so it reads back sign-extended into -128..127.
        buf.writeByte(packet.button);
        buf.writeBoolean(packet.quickMove);
        // At most MAX_ITEMS stacks are sent, so with 5000 items only the first 4096 go out; the
        // count written equals the number of stacks that follow.
        int count = Math.min(packet.items.size(), MAX_ITEMS);
        buf.m_130130_(count);
        for (int index = 0; index < count; index++) {
            buf.m_130055_(packet.items.get(index));
        }
    }

    public static VaultActionPacket read(FriendlyByteBuf buf) {
        int containerId = buf.m_130242_();
        VaultAction action = buf.m_130066_(VaultAction.class);
        ItemStack stack = buf.m_130267_();
        int button = buf.readByte();
        boolean quickMove = buf.readBoolean();
        int count = Math.min(buf.m_130242_(), MAX_ITEMS);
        List<ItemStack> items = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            items.add(buf.m_130267_());
        }
        return new VaultActionPacket(containerId, action, stack, button, quickMove, items);
    }

    public static void handle(VaultActionPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        contextSupplier.get().enqueueWork(() -> {
            ServerPlayer player = contextSupplier.get().getSender();
            if (player == null || !RateLimiter.tryAcquire(player, "storage", 40)) {
                return;
            }
            // Rejects the action if the player has switched to another menu, if the container id
            // belongs to an earlier menu, or if the menu's own validity check (range, owner,
            // permissions) fails.
            if (!(player.f_36096_ instanceof VaultMenu menu)
                    || menu.f_38840_ != packet.containerId
                    || !menu.m_6875_(player)) {
                return;
            }
            StorageHandler.handleAction(player, menu, packet);
        });
        contextSupplier.get().setPacketHandled(true);
    }

    public enum VaultAction {
        TAKE,
        DEPOSIT_CARRIED,
        DEPOSIT_ALL,
        SORT,
        DELETE
    }
}
