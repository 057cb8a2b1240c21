// Stand-in for Forge's FMLEnvironment: the side the stand-in host runs as (set by the host before the mod loads).
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public class FMLEnvironment {
    public static Dist dist = Dist.DEDICATED_SERVER;
    /** The stand-in host runs the mod as a built, production mod. */
    public static boolean production = true;
}
