// Stand-in for Minecraft's MobEffects: plain, written from this mod's calls.
package net.minecraft.world.effect;

public class MobEffects {
    public static final MobEffect f_19596_ = effect();
    public static final MobEffect f_19604_ = effect();
    public static final MobEffect f_19606_ = effect();
    public static final MobEffect f_19610_ = effect();
    public static final MobEffect f_19611_ = effect();
    public static final MobEffect f_19619_ = effect();
    public static final MobEffect f_216964_ = effect();

    private static MobEffect effect() {
        return new MobEffect(MobEffectCategory.NEUTRAL, 0) {
        };
    }
}
