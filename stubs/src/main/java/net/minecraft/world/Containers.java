// Stand-in for Minecraft's Containers: plain, written from this mod's calls.
package net.minecraft.world;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class Containers {
    /** dropItemStack */
    public static void m_18992_(Level level, double x, double y, double z, ItemStack stack) {
    }

    /** dropContents */
    public static void m_19002_(Level level, BlockPos pos, Container container) {
    }
}
