/*
 * Lets an int-valued container data be synced as pairs of 16-bit slots. The view either reads
 * halves from a backing source or holds plain values locally. getCombined joins one pair back into
 * an int.
 */
package dev.elsazo.network;

import net.minecraft.world.inventory.ContainerData;

import org.jetbrains.annotations.Nullable;

/**
 * Exposes each int of a backing container data as two 16-bit slots (low half, then high half).
 * Without a backing source, plain values are stored locally.
 */
public final class PackedContainerData implements ContainerData {

    private final @Nullable ContainerData backing;
    /**
     * This array is used only when there is no backing source, but it is always allocated so that
     * m_6499_ can report twice the pair count.
     */
    private final int[] packedValues;

    private PackedContainerData(@Nullable ContainerData backing, int propertyPairCount) {
        this.backing = backing;
        this.packedValues = new int[propertyPairCount * 2];
    }

    public static PackedContainerData wrap(ContainerData backing) {
        // The view has two slots for each property of the backing source.
        return new PackedContainerData(backing, backing.m_6499_());
    }

    public static PackedContainerData ofSize(int propertyPairCount) {
        return new PackedContainerData(null, propertyPairCount);
    }

    public int getCombined(int pairIndex) {
        int low = m_6413_(pairIndex * 2);
        int high = m_6413_(pairIndex * 2 + 1);
        // Joins one pair. A low value of 0x5678 and a high value of 0x1234 give 0x12345678.
        // Masking low to 16 bits stops a sign-extended local value from spilling into the high
        // half.
        return (high << 16) | (low & 0xFFFF);
    }

    @Override
    public int m_6413_(int index) {
        if (backing == null) return packedValues[index];
        int raw = backing.m_6413_(index >> 1);
        // An even index gives the low 16 bits of property index >> 1, and an odd index gives the
        // high 16 bits through an unsigned shift. A raw value of -1 yields 0xFFFF for both halves.
        return (index & 1) == 0 ? (raw & 0xFFFF) : (raw >>> 16);
    }

    @Override
    public void m_8050_(int index, int value) {
        // Writes are ignored when there is a backing source, so the backed view is read-only.
        if (backing == null) {
            packedValues[index] = value;
        }
    }

    @Override
    public int m_6499_() {
        return packedValues.length;
    }
}
