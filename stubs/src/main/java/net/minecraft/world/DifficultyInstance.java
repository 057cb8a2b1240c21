// Stand-in for Minecraft's DifficultyInstance: plain, written from this mod's calls.
package net.minecraft.world;

public class DifficultyInstance {
    private final float effectiveDifficulty;

    public DifficultyInstance(float effectiveDifficulty) { this.effectiveDifficulty = effectiveDifficulty; }

    /** getEffectiveDifficulty */
    public float m_19056_() { return effectiveDifficulty; }
}
