// Stand-in for Minecraft's ExperienceOrb: plain, written from this mod's calls.
package net.minecraft.world.entity;

public class ExperienceOrb extends Entity {
    /** value */
    public int f_20770_;
    public ExperienceOrb(EntityType<? extends ExperienceOrb> type, net.minecraft.world.level.Level level) { super(type, level); }
    /** getValue */
    public int m_20801_() { return f_20770_; }
}
