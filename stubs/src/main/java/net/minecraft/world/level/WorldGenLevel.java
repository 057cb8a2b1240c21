// Stand-in for Minecraft's WorldGenLevel: plain, written from this mod's calls.
package net.minecraft.world.level;

public interface WorldGenLevel extends LevelAccessor {
    /** getLevel */
    net.minecraft.server.level.ServerLevel m_6018_();
    /** getSeed */
    default long m_7328_() { return 0L; }
}
