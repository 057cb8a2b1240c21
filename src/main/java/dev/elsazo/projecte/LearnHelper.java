/*
 * Decides whether a player may learn an item into ProjectE and reports the result to the client.
 * getLearnBlocker checks for a core, then an owner chest, and returns a translation key for the
 * first one missing, or null if neither is. sendLearnStatus sends that result in a
 * ProjectESyncPacket as a flag plus a key, with an empty key when nothing blocks.
 */
package dev.elsazo.projecte;

import dev.elsazo.CommonConfig;
import dev.elsazo.book.BookManager;
import dev.elsazo.data.PlayerIdentity;
import dev.elsazo.data.ZoneManager;
import dev.elsazo.network.NetworkHandler;
import dev.elsazo.network.ProjectESyncPacket;

import moze_intel.projecte.api.ItemInfo;
import moze_intel.projecte.gameObjs.items.Tome;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.PacketDistributor;

public final class LearnHelper {

    private LearnHelper() {}

    public static String getLearnBlocker(ServerPlayer player) {
        ZoneManager zm = ZoneManager.get(player.f_8924_);
        java.util.UUID uuid = PlayerIdentity.getPlayerUuid(player);

        if (!zm.hasCore(uuid)) return "gui.elsazo.learn.no_core";
        if (BookManager.findOwnerChest(player.f_8924_, uuid, null) == null) return "gui.elsazo.learn.no_chest";
        return null;
    }

    public static boolean canLearn(ServerPlayer player, ItemStack stack) {
        if (stack.m_41619_()) return false;
        // Tomes depend only on the blockTome setting. Items that ZoneManager already allows pass
        // even when a blocker exists, and anything else needs no blocker.
        if (stack.m_41720_() instanceof Tome) {
            return !((boolean) CommonConfig.blockTome.get());
        }
        if (ZoneManager.get(player.f_8924_).isAllowed(PlayerIdentity.getPlayerUuid(player), ItemInfo.fromStack(stack))) {
            return true;
        }
        return getLearnBlocker(player) == null;
    }

    public static void sendLearnStatus(ServerPlayer player) {
        String blocker = getLearnBlocker(player);
        NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new ProjectESyncPacket(blocker == null, blocker == null ? "" : blocker));
    }
}
