package dev.elsazo.projecte;

/**
 * Client-side copy of whether the local player can currently learn. {@code reasonKey} is a
 * translation key, empty when {@code canLearn} is true.
 */
public final class ClientLearnState {

    /**
     * Volatile so that a write made on one thread is seen by readers on other threads. The
     * defaults allow learning.
     */
    public static volatile boolean canLearn = true;
    public static volatile String reasonKey = "";

    private ClientLearnState() {}
}
