// Stand-in for Minecraft's DamageTypeTags: plain, written from this mod's calls.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;

public class DamageTypeTags {
    /** IS_EXPLOSION */
    public static final TagKey<DamageType> f_268415_ = create("is_explosion");
    /** IS_FREEZING */
    public static final TagKey<DamageType> f_268419_ = create("is_freezing");
    /** IS_FALL */
    public static final TagKey<DamageType> f_268549_ = create("is_fall");
    /** IS_DROWNING */
    public static final TagKey<DamageType> f_268581_ = create("is_drowning");
    /** IS_LIGHTNING */
    public static final TagKey<DamageType> f_268725_ = create("is_lightning");
    /** BYPASSES_INVULNERABILITY */
    public static final TagKey<DamageType> f_268738_ = create("bypasses_invulnerability");
    /** IS_FIRE */
    public static final TagKey<DamageType> f_268745_ = create("is_fire");
    /** BYPASSES_ARMOR: the stand-in LivingEntity's armour rule reads it */
    public static final TagKey<DamageType> BYPASSES_ARMOR = create("bypasses_armor");

    private static TagKey<DamageType> create(String name) {
        return TagKey.m_203882_(Registries.f_268580_, new ResourceLocation(name));
    }
}
