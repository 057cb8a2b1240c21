// Stand-in for Minecraft's MinecartTNT: plain, written from this mod's calls.
package net.minecraft.world.entity.vehicle;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** A minecart with TNT; lit, it counts down to its explosion. */
public class MinecartTNT extends AbstractMinecart {
    private int fuse = -1;

    public MinecartTNT(EntityType<? extends MinecartTNT> type, Level level) {
        super(type, level);
    }

    /** isPrimed */
    public boolean m_38695_() {
        return fuse > -1;
    }
}
