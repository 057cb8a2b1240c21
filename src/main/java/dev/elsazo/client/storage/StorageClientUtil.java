package dev.elsazo.client.storage;

import dev.elsazo.storage.VaultMenu;
import dev.elsazo.storage.StorageSyncPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

/**
 * Client-only helpers for {@link StorageSyncPacket}.
 */
public final class StorageClientUtil {
    private StorageClientUtil() {}

    /** Apply a sync to the player's currently open vault menu, if its container id matches. */
    public static void refreshOpenStorage(StorageSyncPacket pkt) {
        // The sync is applied only while a VaultMenu is open and its f_38840_ equals the packet
        // index. A sync for a closed or replaced menu is dropped silently.
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player != null && player.f_36096_ instanceof VaultMenu vm
                && vm.f_38840_ == pkt.getPacketIndex()) {
            vm.applySync(pkt);
        }
    }
}
