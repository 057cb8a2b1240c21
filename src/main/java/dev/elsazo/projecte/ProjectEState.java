package dev.elsazo.projecte;

/** Shared volatile state for the ProjectE integration. */
public final class ProjectEState {
    /**
     * Volatile, so a write from any thread is seen by readers without locking.
     */
    public static volatile boolean enabled = true;
    public static volatile String message = "";
    private ProjectEState() {}
}
