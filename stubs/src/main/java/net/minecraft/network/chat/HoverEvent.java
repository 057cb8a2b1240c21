// Stand-in for Minecraft's HoverEvent: plain, written from this mod's calls.
package net.minecraft.network.chat;

public class HoverEvent {
    private final Action<?> action;
    private final Object value;

    public <T> HoverEvent(Action<T> action, T value) { this.action = action; this.value = value; }

    /** getAction */
    public Action<?> m_130820_() { return action; }
    /** getValue */
    @SuppressWarnings("unchecked")
    public <T> T m_130823_(Action<T> a) { return action == a ? (T) value : null; }

    @Override public boolean equals(Object o) { return o instanceof HoverEvent h && h.action == action && java.util.Objects.equals(h.value, value); }
    @Override public int hashCode() { return java.util.Objects.hash(action, value); }

    /**
     * Only SHOW_TEXT exists in this stub, while Minecraft also defines SHOW_ITEM and SHOW_ENTITY.
     */
    public static class Action<T> {
        /** SHOW_TEXT */
        public static final Action<Component> f_130831_ = new Action<>("show_text");
        private final String name;
        private Action(String name) { this.name = name; }
        /** getName */
        public String m_130830_() { return name; }
    }
}
