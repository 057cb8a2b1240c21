// Stand-in for Forge's FillBucketEvent: plain, written from this mod's calls.
package net.minecraftforge.event.entity.player;

public class FillBucketEvent {
}
