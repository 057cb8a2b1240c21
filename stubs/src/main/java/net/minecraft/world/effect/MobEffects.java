// Stand-in for Minecraft's MobEffects: plain, written from this mod's calls.
package net.minecraft.world.effect;

public class MobEffects {
    public static final MobEffect f_19596_ = effect("speed");
    public static final MobEffect f_19604_ = effect("nausea");
    public static final MobEffect f_19606_ = effect("resistance");
    public static final MobEffect f_19610_ = effect("blindness");
    public static final MobEffect f_19611_ = effect("night_vision");
    public static final MobEffect f_19619_ = effect("glowing");
    public static final MobEffect f_216964_ = effect("darkness");

    /** Each effect under its vanilla id in ForgeRegistries.MOB_EFFECTS. */
    private static MobEffect effect(String id) {
        MobEffect effect = new MobEffect(MobEffectCategory.NEUTRAL, 0) {
        };
        net.minecraftforge.registries.ForgeRegistries.MOB_EFFECTS.register(new net.minecraft.resources.ResourceLocation(id), effect);
        return effect;
    }
}
