package dev.elsazo.network;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

import dev.elsazo.core.SettingsActions;

/**
 * One packet type carries all five actions, and the factories fill the fields an action does not
 * use. TOGGLE uses value as the setting and flag as 1 or 0. SET_BUDGET uses value. SET_ALLY uses
 * value as the ally field and flag as its new state. ADD_ALLY uses name, and REMOVE_ALLY and SET_ALLY use
 * playerId.
 */
public record CoreUpdatePacket(BlockPos pos, CoreAction action, String name, UUID playerId, int value, int flag) {

    private static final UUID emptyId = new UUID(0L, 0L);

    public enum CoreAction {
        ADD_ALLY, REMOVE_ALLY, SET_ALLY, TOGGLE, SET_BUDGET
    }

    public static CoreUpdatePacket toggle(BlockPos pos, int setting, boolean enabled) {
        return new CoreUpdatePacket(pos, CoreAction.TOGGLE, "", emptyId, setting, enabled ? 1 : 0);
    }

    public static CoreUpdatePacket setBudget(BlockPos pos, int value) {
        return new CoreUpdatePacket(pos, CoreAction.SET_BUDGET, "", emptyId, value, 0);
    }

    public static CoreUpdatePacket addAlly(BlockPos pos, String name) {
        return new CoreUpdatePacket(pos, CoreAction.ADD_ALLY, name, emptyId, 0, 0);
    }

    public static CoreUpdatePacket removeAlly(BlockPos pos, UUID playerId) {
        return new CoreUpdatePacket(pos, CoreAction.REMOVE_ALLY, "", playerId, 0, 0);
    }

    public static CoreUpdatePacket setAlly(BlockPos pos, UUID playerId, int chest, int storage) {
        return new CoreUpdatePacket(pos, CoreAction.SET_ALLY, "", playerId, chest, storage);
    }

    public static void write(CoreUpdatePacket packet, FriendlyByteBuf buffer) {
        buffer.m_130064_(packet.pos);
        buffer.m_130068_(packet.action);
        // read applies the same length argument, 64, to the name.
        buffer.m_130072_(packet.name, 64);
        buffer.m_130077_(packet.playerId);
        // value and flag are each sent as one byte and read back signed. They must stay within
        // -128 to 127 to arrive unchanged; for example setBudget(pos, 300) arrives with value 44.
        buffer.writeByte(packet.value);
        buffer.writeByte(packet.flag);
    }

    public static CoreUpdatePacket read(FriendlyByteBuf buffer) {
        return new CoreUpdatePacket(
                buffer.m_130135_(),
                buffer.m_130066_(CoreAction.class),
                buffer.m_130136_(64),
                buffer.m_130259_(),
                buffer.readByte(),
                buffer.readByte());
    }

    public static void handle(CoreUpdatePacket packet, Supplier<NetworkEvent.Context> context) {
        context.get().enqueueWork(() -> {
            ServerPlayer player = context.get().getSender();

            // Requests over the "coreupdate" limit are dropped silently.
            if (player != null && RateLimiter.tryAcquire(player, "coreupdate", 30)) {
                SettingsActions.handleSettingsAction(player, packet);
            }
        });

        context.get().setPacketHandled(true);
    }

}
