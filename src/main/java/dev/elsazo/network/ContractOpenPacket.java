/*
 * Carries the contract screen state from server to client: the hand holding the contract, signed
 * state, balance and amount strings, signer name, age, ownership flag, an error text and a close
 * flag. The shorter constructor and closing() are the two ways to build it; encode and decode move
 * the nine fields in the same fixed order, and handle forwards the packet to ContractScreen on the
 * client's main thread.
 */
package dev.elsazo.network;

import dev.elsazo.client.stellar.ContractScreen;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.InteractionHand;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Server → client: the contract state for the screen. {@code close}=true tells the
 *  client to dismiss the screen. */
public record ContractOpenPacket(
        InteractionHand hand,
        boolean signed,
        String balance,
        String amount,
        String signerName,
        String age,
        boolean mine,
        String error,
        boolean close) {

    /** Plain state-update constructor (no forced close). */
    public ContractOpenPacket(InteractionHand hand, boolean signed, String balance, String amount,
            String signerName, String age, boolean mine, String error) {
        // Every ordinary state update leaves close false.
        this(hand, signed, balance, amount, signerName, age, mine, error, false);
    }

    /** A packet that only tells the client to close the screen. */
    public static ContractOpenPacket closing() {
        // The remaining fields hold fixed filler so encode still has a hand and non-null strings
        // to write.
        return new ContractOpenPacket(InteractionHand.MAIN_HAND, false, "0", "0", "", "", false, "", true);
    }

    public static void encode(ContractOpenPacket p, FriendlyByteBuf b) {
        b.m_130068_(p.hand);
        b.writeBoolean(p.signed);
        b.m_130070_(p.balance);
        b.m_130070_(p.amount);
        b.m_130070_(p.signerName);
        b.m_130070_(p.age);
        b.writeBoolean(p.mine);
        b.m_130070_(p.error);
        b.writeBoolean(p.close);
    }

    public static ContractOpenPacket decode(FriendlyByteBuf b) {
        // Arguments are read left to right, matching encode: hand, signed, four strings, mine,
        // error, close.
        return new ContractOpenPacket(
                b.m_130066_(InteractionHand.class), b.readBoolean(),
                b.m_130277_(), b.m_130277_(), b.m_130277_(), b.m_130277_(),
                b.readBoolean(), b.m_130277_(), b.readBoolean());
    }

    public static void handle(ContractOpenPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ContractScreen.receive(pkt)));
        ctx.get().setPacketHandled(true);
    }
}
