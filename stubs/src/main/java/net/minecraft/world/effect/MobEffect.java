// Stand-in for Minecraft's MobEffect: plain, written from this mod's calls.
package net.minecraft.world.effect;

/**
 * m_6385_ and m_6386_ do nothing, unlike Minecraft, which applies and removes the effect's
 * attribute modifiers.
 */
public class MobEffect {
    private final MobEffectCategory category;
    private final int color;

    protected MobEffect(MobEffectCategory category, int color) {
        this.category = category;
        this.color = color;
    }

    /** getCategory */
    public MobEffectCategory m_19483_() {
        return category;
    }

    /** isBeneficial */
    public boolean m_19486_() {
        return category == MobEffectCategory.BENEFICIAL;
    }

    /** getColor */
    public int m_19484_() {
        return color;
    }

    /** addAttributeModifiers */
    public void m_6385_(net.minecraft.world.entity.LivingEntity entity, net.minecraft.world.entity.ai.attributes.AttributeMap attributes, int amplifier) {
    }

    /** removeAttributeModifiers */
    public void m_6386_(net.minecraft.world.entity.LivingEntity entity, net.minecraft.world.entity.ai.attributes.AttributeMap attributes, int amplifier) {
    }
}
