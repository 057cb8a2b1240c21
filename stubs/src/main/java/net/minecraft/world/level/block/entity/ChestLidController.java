// Stand-in for Minecraft's ChestLidController: plain, written from this mod's calls.
package net.minecraft.world.level.block.entity;

/** Lid animation state of a chest: open or shut, and how far open. */
public class ChestLidController {
    private boolean shouldBeOpen;
    private float openness;
    private float oOpenness;

    /** tickLid */
    public void m_155374_() {
        oOpenness = openness;
        openness = shouldBeOpen ? Math.min(1.0F, openness + 0.1F) : Math.max(0.0F, openness - 0.1F);
    }

    /** getOpenness */
    public float m_155375_(float partialTicks) {
        return oOpenness + (openness - oOpenness) * partialTicks;
    }

    /** shouldBeOpen */
    public void m_155377_(boolean open) {
        shouldBeOpen = open;
    }
}
