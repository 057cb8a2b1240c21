// Stand-in for Minecraft's DamageSources: plain, written from this mod's calls.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class DamageSources {
    /**
     * Builds a new source and type on every call, unlike Minecraft, which hands back one shared
     * instance for entity-free sources such as generic, and gives explosion the player_explosion
     * type when both entities are set.
     */
    private DamageSource source(String msgId, Entity direct, Entity causing) { return new DamageSource(net.minecraft.resources.ResourceKey.m_135785_(net.minecraft.core.registries.Registries.f_268580_, new net.minecraft.resources.ResourceLocation(KEYS.getOrDefault(msgId, msgId))), direct, causing); }

    /** generic */
    public DamageSource m_269264_() { return source("generic", null, null); }
    /** magic */
    public DamageSource m_269425_() { return source("magic", null, null); }
    /** indirectMagic */
    public DamageSource m_269104_(Entity direct, Entity causing) { return source("indirectMagic", direct, causing); }
    /** playerAttack */
    public DamageSource m_269075_(Player p) { return source("player", p, p); }
    /** mobAttack */
    public DamageSource m_269333_(LivingEntity e) { return source("mob", e, e); }
    /** thrown */
    public DamageSource m_269390_(Entity direct, Entity causing) { return source("thrown", direct, causing); }
    /** explosion */
    public DamageSource m_269036_(Entity direct, Entity causing) { return source("explosion", direct, causing); }
    /** fellOutOfWorld */
    public DamageSource m_269341_() { return source("outOfWorld", null, null); }
    /** genericKill */
    public DamageSource m_287172_() { return source("genericKill", null, null); }
    /** wither */
    public DamageSource m_269251_() { return source("wither", null, null); }
    /** lightningBolt */
    public DamageSource m_269548_() { return source("lightningBolt", null, null); }
    /** inFire */
    public DamageSource m_269233_() { return source("inFire", null, null); }
    /** onFire */
    public DamageSource m_269387_() { return source("onFire", null, null); }
    /** starve */
    public DamageSource m_269064_() { return source("starve", null, null); }
    /** fall */
    public DamageSource m_268989_() { return source("fall", null, null); }
    /** outOfBorder */
    public DamageSource m_269325_() { return source("outsideBorder", null, null); }
    /** The damage type name of each message id that differs from it. */
    private static final java.util.Map<String, String> KEYS = java.util.Map.of("player", "player_attack", "mob", "mob_attack", "indirectMagic", "indirect_magic", "outOfWorld", "out_of_world", "genericKill", "generic_kill", "lightningBolt", "lightning_bolt", "inFire", "in_fire", "onFire", "on_fire", "outsideBorder", "outside_border");
}
