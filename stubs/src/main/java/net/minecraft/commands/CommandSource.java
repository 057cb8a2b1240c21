// Stand-in for Minecraft's CommandSource: plain, written from this mod's calls.
package net.minecraft.commands;

import net.minecraft.network.chat.Component;

public interface CommandSource {
    /** NULL: hears nothing */
    CommandSource f_80164_ = new CommandSource() {
        @Override public void m_213846_(Component message) {}
        @Override public boolean m_6999_() { return false; }
        @Override public boolean m_7028_() { return false; }
        @Override public boolean m_6102_() { return false; }
    };

    /** The server console: what it hears is printed to standard output. */
    static CommandSource console() {
        return new CommandSource() {
            @Override public void m_213846_(Component message) { System.out.println(message.getString()); }
            @Override public boolean m_6999_() { return true; }
            @Override public boolean m_7028_() { return true; }
            @Override public boolean m_6102_() { return true; }
        };
    }

    /** sendSystemMessage */
    void m_213846_(Component message);
    /** acceptsSuccess */
    boolean m_6999_();
    /** acceptsFailure */
    boolean m_7028_();
    /** shouldInformAdmins */
    boolean m_6102_();
    /** alwaysAccepts */
    default boolean m_288209_() { return false; }
}
