// Stand-in for Minecraft's CollisionContext: plain, written from this mod's calls.
package net.minecraft.world.phys.shapes;

public interface CollisionContext {
    /** empty */
    static CollisionContext m_82749_() { return new CollisionContext() {}; }
    /** of(entity) */
    static CollisionContext m_82750_(net.minecraft.world.entity.Entity e) { return new CollisionContext() {}; }
    /** isDescending */
    default boolean m_6226_() { return false; }
}
