/*
 * Lifecycle states of a claim, stored by name; byName maps an unrecognized name to CLAIMED instead
 * of throwing.
 */
package dev.elsazo.data;

public enum ClaimStatus {
    CLAIMED,
    PACKED,
    UNCLAIMED;

    public static ClaimStatus byName(String name) {
        try {
            return ClaimStatus.valueOf(name);
        } catch (IllegalArgumentException ignored) {
            return CLAIMED; // неизвестное имя
        }
    }
}
