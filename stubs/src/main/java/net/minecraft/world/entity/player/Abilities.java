// Stand-in for Minecraft's Abilities: plain, written from this mod's calls.
package net.minecraft.world.entity.player;

public class Abilities {
    /** invulnerable */
    public boolean f_35934_;
    /** flying */
    public boolean f_35935_;
    /** mayfly */
    public boolean f_35936_;
    /** instabuild */
    public boolean f_35937_;
    /** mayBuild */
    public boolean f_35938_ = true;
    private float flyingSpeed = 0.05f;
    private float walkingSpeed = 0.1f;

    /** getFlyingSpeed */
    public float m_35942_() { return flyingSpeed; }
    /** setFlyingSpeed */
    public void m_35943_(float v) { flyingSpeed = v; }
    /** getWalkingSpeed */
    public float m_35947_() { return walkingSpeed; }
    /** setWalkingSpeed */
    public void m_35948_(float v) { walkingSpeed = v; }
}
