// Stand-in for Forge's ProjectileImpactEvent: plain, written from this mod's calls.
package net.minecraftforge.event.entity;

public class ProjectileImpactEvent {
    public static class ImpactResult {
    }
}
