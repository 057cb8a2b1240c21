// Stand-in for Minecraft's BossEvent: plain, written from this mod's calls.
package net.minecraft.world;

import net.minecraft.network.chat.Component;

public abstract class BossEvent {
    public enum BossBarColor {
        PINK, BLUE, RED, GREEN, YELLOW, PURPLE, WHITE;
    }
    public enum BossBarOverlay {
        PROGRESS, NOTCHED_6, NOTCHED_10, NOTCHED_12, NOTCHED_20;
    }

    private Component name;
    private float progress = 1.0F;
    private BossBarColor color;
    private BossBarOverlay overlay;
    private boolean darkenScreen;

    /**
     * Unlike Minecraft, no UUID is taken, so the event has no id, and no field here can be read
     * back.
     */
    public BossEvent(Component name, BossBarColor color, BossBarOverlay overlay) {
        this.name = name;
        this.color = color;
        this.overlay = overlay;
    }

    /** setName */
    public void m_6456_(Component name) { this.name = name; }
    /** setProgress */
    public void m_142711_(float progress) { this.progress = progress; }
    /** setColor */
    public void m_6451_(BossBarColor color) { this.color = color; }
    /** setDarkenScreen */
    public BossEvent m_7003_(boolean darken) { this.darkenScreen = darken; return this; }
}
