// Stand-in for Minecraft's DamageSource: plain, written from this mod's calls.
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;

public class DamageSource {
    private final Holder<DamageType> type;
    private final Entity directEntity;
    private final Entity causingEntity;
    private final net.minecraft.world.phys.Vec3 damageSourcePosition;

    public DamageSource(Holder<DamageType> type, Entity direct, Entity causing, net.minecraft.world.phys.Vec3 pos) {
        this.type = type;
        this.directEntity = direct;
        this.causingEntity = causing;
        this.damageSourcePosition = pos;
    }
    public DamageSource(Holder<DamageType> type, Entity direct, Entity causing) { this(type, direct, causing, null); }
    public DamageSource(Holder<DamageType> type, Entity entity) { this(type, entity, entity); }
    public DamageSource(Holder<DamageType> type) { this(type, null, null); }

    /** A source of the vanilla type of the given name (the stand-in DamageSources makes these). */
    DamageSource(ResourceKey<DamageType> key, Entity direct, Entity causing) {
        // The msgId is the key's path, so player_attack gives player_attack, unlike Minecraft,
        // whose type for that key has msgId player.
        this(new Holder.Reference<>(key, new DamageType(key.m_135782_().m_135815_(), 0.1f)), direct, causing);
    }

    /** getEntity: the causing entity */
    public Entity m_7639_() { return causingEntity; }
    /** getDirectEntity */
    public Entity m_7640_() { return directEntity; }
    /** getSourcePosition */
    public net.minecraft.world.phys.Vec3 m_7270_() {
        if (damageSourcePosition != null) return damageSourcePosition;
        return directEntity != null ? directEntity.m_20182_() : null;
    }
    /** isIndirect */
    public boolean m_269014_() { return causingEntity != directEntity; }
    /** type */
    public DamageType m_269415_() { return type.m_203334_(); }
    /** typeHolder */
    public Holder<DamageType> m_269150_() { return type; }
    /** getMsgId */
    public String m_19385_() { return m_269415_().f_268677_(); }
    /** is(key) */
    public boolean m_276093_(ResourceKey<DamageType> key) { return type instanceof Holder.Reference<DamageType> r && key.equals(r.m_205785_()); }
    /** is(tag): tags are loaded by the host; an untagged source is in none */
    public boolean m_269533_(net.minecraft.tags.TagKey<DamageType> tag) { return type.m_203656_(tag); }
    /** getLocalizedDeathMessage */
    public net.minecraft.network.chat.Component m_6157_(net.minecraft.world.entity.LivingEntity killed) {
        String key = "death.attack." + m_19385_();
        // A causing entity picks the .player key here, unlike Minecraft, which then uses the plain
        // key and keeps .player for kill credit when neither entity is set.
        return causingEntity != null
            ? net.minecraft.network.chat.Component.m_237110_(key + ".player", killed.m_5446_(), causingEntity.m_5446_())
            : net.minecraft.network.chat.Component.m_237110_(key, killed.m_5446_());
    }
    @Override public String toString() { return "DamageSource (" + m_19385_() + ")"; }
}
