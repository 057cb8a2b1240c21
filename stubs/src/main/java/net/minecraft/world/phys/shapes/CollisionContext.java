// Stand-in for Minecraft's CollisionContext: plain, written from this mod's calls.
package net.minecraft.world.phys.shapes;

public class CollisionContext {
}
