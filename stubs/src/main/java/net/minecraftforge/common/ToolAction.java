// Stand-in for Forge's ToolAction: plain, written from this mod's calls.
package net.minecraftforge.common;

public class ToolAction {
    private static final java.util.Map<String, ToolAction> ACTIONS = new java.util.concurrent.ConcurrentHashMap<>();
    private final String name;

    private ToolAction(String name) {
        this.name = name;
    }

    /** The one action under this name. */
    public static ToolAction get(String name) {
        return ACTIONS.computeIfAbsent(name, ToolAction::new);
    }

    public String name() {
        return name;
    }
}
