package dev.elsazo.projecte;

import dev.elsazo.CommonConfig;
import dev.elsazo.book.BookService;
import dev.elsazo.data.EmcRegistry;
import dev.elsazo.data.Identity;
import dev.elsazo.network.EmcNetwork;
import dev.elsazo.network.LearnStatePacket;

import java.util.UUID;

import moze_intel.projecte.api.ItemInfo;
import moze_intel.projecte.gameObjs.items.Tome;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.PacketDistributor;

/**
 * Decides whether a player may consume an item to learn it: learning needs a Core and a chest with
 * room for the resulting book.
 */
public final class LearnGate {

    private LearnGate() {}

    /**
     * Why the player cannot learn right now, or {@code null} when they can. A missing Core is
     * reported before a missing chest.
     */
    public static String blockedReason(final ServerPlayer player) {
        final EmcRegistry registry = EmcRegistry.get(player.f_8924_);
        final UUID id = Identity.uuid(player);
        if (!registry.hasCore(id)) {
            return "gui.elsazo.learn.no_core";
        }
        if (BookService.findChestWithRoom(player.f_8924_, id, null) == null) {
            return "gui.elsazo.learn.no_chest";
        }
        return null;
    }

    /**
     * Whether {@code stack} may be consumed now. A Tome is allowed only when the Tome block is off;
     * an item the player is already authorised for always passes; anything else needs no blocked reason.
     *
     * @param stack the item about to be used
     */
    public static boolean canConsume(final ServerPlayer player, final ItemStack stack) {
        // An empty stack can never be consumed.
        if (stack.m_41619_()) {
            return false;
        }
        // A Tome depends on the config alone. It is decided before the authorised check and
        // regardless of Core or chest.
        if (stack.m_41720_() instanceof Tome) {
            return !(Boolean) CommonConfig.blockTome.get();
        }
        // An item the player is already authorised for passes even with no Core or no chest that
        // has room.
        if (EmcRegistry.get(player.f_8924_).isAuthorized(Identity.uuid(player), ItemInfo.fromStack(stack))) {
            return true;
        }
        return blockedReason(player) == null;
    }

    /** Tell the player's client whether they can learn, and why not if not. */
    public static void push(final ServerPlayer player) {
        final String reason = blockedReason(player);
        // When learning is allowed, the packet carries an empty key instead of null, matching the
        // empty default in ClientLearnState.
        EmcNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new LearnStatePacket(reason == null, reason == null ? "" : reason));
    }
}
