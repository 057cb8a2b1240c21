// Stand-in for Minecraft's LevelResource: plain, written from this mod's calls.
package net.minecraft.world.level.storage;

public class LevelResource {
    /** ROOT */
    public static final LevelResource f_78182_ = new LevelResource(".");
    /** PLAYER_DATA_DIR-like: the data folder */
    public static final LevelResource f_78180_ = new LevelResource("data");

    private final String id;

    public LevelResource(String id) { this.id = id; }

    /** getId */
    public String m_78187_() { return id; }
    @Override public String toString() { return "/" + id; }
}
