// Stand-in for Minecraft's DamageTypes: plain, written from this mod's calls.
package net.minecraft.world.damagesource;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class DamageTypes {
    private static ResourceKey<DamageType> key(String name) { return ResourceKey.m_135785_(net.minecraft.core.registries.Registries.f_268580_, new ResourceLocation(name)); }

    /** GENERIC */
    public static final ResourceKey<DamageType> f_268433_ = key("generic");
    /** MAGIC */
    public static final ResourceKey<DamageType> f_268515_ = key("magic");
    /** IN_WALL */
    public static final ResourceKey<DamageType> f_268612_ = key("in_wall");
    /** DROWN */
    public static final ResourceKey<DamageType> f_268613_ = key("drown");
    /** CRAMMING */
    public static final ResourceKey<DamageType> f_268576_ = key("cramming");
    /** OUTSIDE_BORDER */
    public static final ResourceKey<DamageType> f_268585_ = key("outside_border");
    /** FREEZE */
    public static final ResourceKey<DamageType> f_268469_ = key("freeze");
    /** FALL */
    public static final ResourceKey<DamageType> f_268669_ = key("fall");
    /** STARVE */
    public static final ResourceKey<DamageType> f_268513_ = key("starve");
    /** FELL_OUT_OF_WORLD */
    public static final ResourceKey<DamageType> f_268724_ = key("out_of_world");
    /** GENERIC_KILL */
    public static final ResourceKey<DamageType> f_286979_ = key("generic_kill");
    /** PLAYER_ATTACK */
    public static final ResourceKey<DamageType> f_268464_ = key("player_attack");
    /** MOB_ATTACK */
    public static final ResourceKey<DamageType> f_268566_ = key("mob_attack");
    /** THROWN */
    public static final ResourceKey<DamageType> f_268556_ = key("thrown");
    /** INDIRECT_MAGIC */
    public static final ResourceKey<DamageType> f_268530_ = key("indirect_magic");
    /** EXPLOSION */
    public static final ResourceKey<DamageType> f_268565_ = key("explosion");
    /** WITHER */
    public static final ResourceKey<DamageType> f_268526_ = key("wither");
    /** LIGHTNING_BOLT */
    public static final ResourceKey<DamageType> f_268450_ = key("lightning_bolt");
    /** IN_FIRE */
    public static final ResourceKey<DamageType> f_268631_ = key("in_fire");
    /** ON_FIRE */
    public static final ResourceKey<DamageType> f_268468_ = key("on_fire");
}
