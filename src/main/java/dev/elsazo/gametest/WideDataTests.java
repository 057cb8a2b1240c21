package dev.elsazo.gametest;

import dev.elsazo.network.PackedContainerData;

import io.netty.buffer.Unpooled;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.game.ClientboundContainerSetDataPacket;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * {@link PackedContainerData} spreads each menu value over two slots so that
 * full ints survive the vanilla container data packet.
 */
@GameTestHolder("elsazo")
@PrefixGameTestTemplate(false)
public final class WideDataTests {
    private WideDataTests() {}

    /** A packet exactly as it travels, and back. */
    private static ClientboundContainerSetDataPacket wire(int slot, int value) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        // Encoded and decoded through the real packet codec, so any narrowing the vanilla format
        // applies happens here too.
        new ClientboundContainerSetDataPacket(1, slot, value).m_5779_(buf);
        return new ClientboundContainerSetDataPacket(buf);
    }

    @GameTest(m_177046_ = "empty")
    public static void menuNumbersSurviveTheWire(GameTestHelper helper) {
        // ---- the point: every number a menu actually wrote comes back ----
        long balance = 123_456_789_012L;  // an EMC balance, well past 32 bits
        // 32767 and 32768 straddle the signed short limit; 65535 and 65536 straddle 16 bits; both
        // int extremes and the negatives check sign handling.
        int[] values = {
                0, 1, -1,
                Short.MAX_VALUE, Short.MAX_VALUE + 1, 0xFFFF,   // the boundary
                65_536, 100_000,
                7_500_000,
                Integer.MAX_VALUE, Integer.MIN_VALUE,
                (int) balance, (int) (balance >>> 32),         // and a balance
        };
        SimpleContainerData written = new SimpleContainerData(values.length);
        for (int i = 0; i < values.length; i++) written.m_8050_(i, values[i]);

        PackedContainerData server = PackedContainerData.wrap(written);
        PackedContainerData client = PackedContainerData.ofSize(values.length);

        // 13 values, so 26 slots on each side.
        helper.m_246336_(server.m_6499_() == values.length * 2
                && client.m_6499_() == server.m_6499_(), "two slots per value");

        // send every slot through the wire
        for (int i = 0; i < server.m_6499_(); i++) {
            ClientboundContainerSetDataPacket p = wire(i, server.m_6413_(i));
            client.m_8050_(p.m_131975_(), p.m_131976_());
        }

        for (int i = 0; i < values.length; i++) {
            helper.m_246336_(client.getCombined(i) == values[i],
                    "value " + i + ": sent " + values[i] + ", got "
                            + client.getCombined(i));
            helper.m_246336_(server.getCombined(i) == values[i],
                    "the server reads it whole too: " + values[i]);
        }

        // and an EMC balance round-trips exactly
        long reassembled = ((long) client.getCombined(values.length - 1) << 32)
                | (client.getCombined(values.length - 2) & 0xFFFF_FFFFL);
        helper.m_246336_(reassembled == balance,
                "an EMC balance (two values) comes back: " + reassembled);

        // ---- control: a plain slot without the split ----
        helper.m_246336_(wire(0, 100_000).m_131976_() != 100_000,
                "a plain slot can't carry 100,000");

        helper.m_177412_();
    }
}
