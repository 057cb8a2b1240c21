// Stand-in for Minecraft's DamageType: plain, written from this mod's calls.
package net.minecraft.world.damagesource;

public class DamageType {
    private final String msgId;
    private final float exhaustion;

    public DamageType(String msgId, float exhaustion) { this.msgId = msgId; this.exhaustion = exhaustion; }

    /** msgId */
    public String f_268677_() { return msgId; }
    public String msgId() { return msgId; }
    /** exhaustion */
    public float f_268657_() { return exhaustion; }
}
