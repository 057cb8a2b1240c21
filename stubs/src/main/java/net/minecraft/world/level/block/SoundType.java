// Stand-in for Minecraft's SoundType: plain, written from this mod's calls.
package net.minecraft.world.level.block;

public class SoundType {
    /**
     * All types here have volume and pitch 1 and hold no sounds; vanilla ones carry break, step,
     * place, hit and fall sounds.
     */
    public static final SoundType f_154654_ = new SoundType(1.0F, 1.0F);
    public static final SoundType f_154660_ = new SoundType(1.0F, 1.0F);
    public static final SoundType f_154677_ = new SoundType(1.0F, 1.0F);
    public static final SoundType f_154678_ = new SoundType(1.0F, 1.0F);
    public static final SoundType f_154680_ = new SoundType(1.0F, 1.0F);
    public static final SoundType f_222472_ = new SoundType(1.0F, 1.0F);
    public static final SoundType f_56727_ = new SoundType(1.0F, 1.0F);
    public static final SoundType f_56736_ = new SoundType(1.0F, 1.0F);
    public static final SoundType f_56743_ = new SoundType(1.0F, 1.0F);
    public static final SoundType f_56744_ = new SoundType(1.0F, 1.0F);
    public static final SoundType f_56745_ = new SoundType(1.0F, 1.0F);

    private final float volume;
    private final float pitch;

    public SoundType(float volume, float pitch) {
        this.volume = volume;
        this.pitch = pitch;
    }
}
