// Stand-in for Minecraft's GameType: real behaviour, written from this mod's calls.
package net.minecraft.world.level;

public enum GameType {
    SURVIVAL(0, "survival"), CREATIVE(1, "creative"), ADVENTURE(2, "adventure"), SPECTATOR(3, "spectator");

    private final int id;
    private final String name;

    GameType(int id, String name) { this.id = id; this.name = name; }

    /** getId */
    public int m_46392_() { return id; }
    /** getName */
    public String m_46405_() { return name; }
    /** isCreative */
    public boolean m_46408_() { return this == CREATIVE; }
    /** isSurvival */
    public boolean m_46409_() { return this == SURVIVAL || this == ADVENTURE; }
    /** isBlockPlacingRestricted */
    public boolean m_46407_() { return this == ADVENTURE || this == SPECTATOR; }
    /** updatePlayerAbilities */
    public void updatePlayerAbilities(net.minecraft.world.entity.player.Abilities a) {
        a.f_35936_ = this == CREATIVE || this == SPECTATOR;
        a.f_35937_ = this == CREATIVE;
        a.f_35934_ = this == CREATIVE || this == SPECTATOR;
        a.f_35938_ = !m_46407_();
        if (!a.f_35936_) a.f_35935_ = false;
        if (this == SPECTATOR) a.f_35935_ = true;
    }
    /** byId */
    public static GameType m_46393_(int id) { for (GameType t : values()) if (t.id == id) return t; return SURVIVAL; }
    /** byName */
    public static GameType m_46400_(String name) { for (GameType t : values()) if (t.name.equals(name)) return t; return SURVIVAL; }
}
