/*
 * Carries the full settings view of a block from the server to the client, which opens
 * ShieldSettingsScreen with it. Besides four display switches, it lists per-player AccessSettings,
 * a lock state, a name and a numeric option range. write and read must stay in lockstep: switches,
 * entry count and entries, then locked, name and the option fields.
 */
package dev.elsazo.network;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

import dev.elsazo.client.settings.ShieldSettingsScreen;
import dev.elsazo.data.AccessSettings;

public record SettingsPacket(BlockPos pos, boolean showHud, boolean showRange, boolean soundOn, boolean particles,
        List<SettingsEntry> entries, boolean locked, String name, SettingsOptions options) {

    /**
     * On the receiving side data is a fresh AccessSettings that read builds from the label.
     */
    public record SettingsEntry(UUID playerId, AccessSettings data) {
    }

    /**
     * Numeric option with bounds and a step; defaults has every value off or zero.
     */
    public record SettingsOptions(boolean enabled, long min, long max, long step) {
        public static final SettingsOptions defaults = new SettingsOptions(false, 0L, 0L, 0L);

        public boolean getEnabled() {
            return this.enabled;
        }

        public long getMin() {
            return this.min;
        }

        public long getMax() {
            return this.max;
        }

        public long getStep() {
            return this.step;
        }
    }

    public static void write(SettingsPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130064_(packet.pos);
        buffer.writeBoolean(packet.showHud);
        buffer.writeBoolean(packet.showRange);
        buffer.writeBoolean(packet.soundOn);
        buffer.writeBoolean(packet.particles);
        // The entry count comes before the entries so read knows how many to take.
        buffer.m_130130_(packet.entries.size());

        for (SettingsEntry entry : packet.entries) {
            buffer.m_130077_(entry.playerId);
            // label and name are written with m_130070_ and read with m_130277_, with no explicit
            // bound passed.
            buffer.m_130070_(entry.data.label);
            // writeByte keeps only the low eight bits and readByte sign-extends them, so a tier
            // comes back unchanged only in -128 to 127; 200, for example, returns as -56.
            buffer.writeByte(entry.data.chestTier);
            buffer.writeByte(entry.data.storageTier);
            buffer.writeBoolean(entry.data.enterAllowed);
            buffer.writeBoolean(entry.data.breakAllowed);
            buffer.writeBoolean(entry.data.interactAllowed);
            buffer.writeBoolean(entry.data.attackAllowed);
        }

        buffer.writeBoolean(packet.locked);
        buffer.m_130070_(packet.name);
        buffer.writeBoolean(packet.options.enabled);
        buffer.m_130103_(packet.options.min);
        buffer.m_130103_(packet.options.max);
        buffer.m_130103_(packet.options.step);
    }

    public static SettingsPacket read(FriendlyByteBuf buffer) {
        BlockPos pos = buffer.m_130135_();
        boolean showHud = buffer.readBoolean();
        boolean showRange = buffer.readBoolean();
        boolean soundOn = buffer.readBoolean();
        boolean particles = buffer.readBoolean();
        int size = buffer.m_130242_();
        List<SettingsEntry> entries = new ArrayList<>(size);

        for (int i = 0; i < size; i++) {
            UUID playerId = buffer.m_130259_();
            // The label goes to the constructor, and the two tiers and four permission flags are
            // then set one by one in write's order.
            AccessSettings data = new AccessSettings(buffer.m_130277_());

            data.chestTier = buffer.readByte();
            data.storageTier = buffer.readByte();
            data.enterAllowed = buffer.readBoolean();
            data.breakAllowed = buffer.readBoolean();
            data.interactAllowed = buffer.readBoolean();
            data.attackAllowed = buffer.readBoolean();

            entries.add(new SettingsEntry(playerId, data));
        }

        boolean locked = buffer.readBoolean();
        String name = buffer.m_130277_();

        // Constructor arguments evaluate left to right, matching the enabled, min, max, step order
        // in write.
        SettingsOptions options = new SettingsOptions(
                buffer.readBoolean(),
                buffer.m_130258_(),
                buffer.m_130258_(),
                buffer.m_130258_());

        return new SettingsPacket(pos, showHud, showRange, soundOn, particles, entries, locked, name, options);
    }

    public static void handle(SettingsPacket packet, Supplier<NetworkEvent.Context> context) {
        // The screen opens on the main thread and only on a client.
        context.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ShieldSettingsScreen.open(packet)));

        context.get().setPacketHandled(true);
    }

}
