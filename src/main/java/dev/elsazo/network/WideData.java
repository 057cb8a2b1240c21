package dev.elsazo.network;

import net.minecraft.world.inventory.ContainerData;

import org.jetbrains.annotations.Nullable;

/**
 * A {@link ContainerData} that carries full int values across a vanilla container sync.
 *
 * <p>Vanilla's data slots are synced as shorts, so each int travels as two adjacent parts
 * (low, then high). Part indices are therefore doubled.
 *
 * <p>Two modes: {@link #of} wraps the server's {@code ContainerData}, {@link #client} stores
 * values locally.
 */
public final class WideData implements ContainerData {

    /** Null on the client side. */
    @Nullable
    private final ContainerData source;
    private final int[] parts;

    /**
     * parts holds two entries per int, low then high.
     */
    private WideData(@Nullable ContainerData source, int ints) {
        this.source = source;
        this.parts = new int[ints * 2];
    }

    /** Server side: mirror the source's data. */
    public static WideData of(ContainerData source) {
        return new WideData(source, source.m_6499_());
    }

    /** Client side: a blank mirror sized to {@code ints} values. */
    public static WideData client(int ints) {
        return new WideData(null, ints);
    }

    /** Reassembles the full int value, sign included. */
    public int value(int index) {
        // low is masked so a sign-extended short cannot spill into the high half. Example: -2
        // travels as 0xFFFE and 0xFFFF and rebuilds to -2.
        int low = m_6413_(index * 2) & 0xFFFF;
        int high = m_6413_(index * 2 + 1);
        // The shift keeps only the high part's low 16 bits, so the sign comes from its bit 15.
        return (high << 16) | low;
    }

    @Override
    public int m_6413_(int part) {
        // A part index at or beyond twice the int count is out of bounds here.
        if (source == null) return parts[part];
        // part >> 1 maps parts 2k and 2k+1 to the source's value k.
        int word = source.m_6413_(part >> 1);
        // Even parts carry the low 16 bits, odd parts the high 16 bits.
        return (part & 1) == 0 ? word & 0xFFFF : word >>> 16;
    }

    @Override
    public void m_8050_(int part, int value) {
        // Writes are ignored when wrapping a server-side source.
        if (source == null) parts[part] = value;
    }

    @Override
    public int m_6499_() {
        // This reports the part count, which is twice the number of ints.
        return parts.length;
    }
}
