// Stand-in for Minecraft's EntityType: plain, written from this mod's calls.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

/**
 * Stores a type's factory, category, size and fire immunity, and registers its constants in
 * Forge's entity-type registry; create calls the factory without the game's check of the level's
 * enabled features.
 */
public class EntityType<T extends Entity> {
    /** PLAYER */
    public static final EntityType<net.minecraft.world.entity.player.Player> f_20532_ = register("player", new EntityType<>(null, MobCategory.MISC, 0.6f, 1.8f, false));
    /** PIG */
    public static final EntityType<net.minecraft.world.entity.animal.Pig> f_20510_ = register("pig", new EntityType<>(net.minecraft.world.entity.animal.Pig::new, MobCategory.CREATURE, 0.9f, 0.9f, false));
    /** ITEM */
    public static final EntityType<net.minecraft.world.entity.item.ItemEntity> f_20461_ = register("item", new EntityType<>(net.minecraft.world.entity.item.ItemEntity::new, MobCategory.MISC, 0.25f, 0.25f, false));

    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final float width, height;
    private final boolean fireImmune;

    public EntityType(EntityFactory<T> factory, MobCategory category, float width, float height, boolean fireImmune) {
        this.factory = factory;
        this.category = category;
        this.width = width;
        this.height = height;
        this.fireImmune = fireImmune;
    }

    /** Each type under its vanilla id in ForgeRegistries.ENTITY_TYPES. */
    private static <T extends Entity> EntityType<T> register(String id, EntityType<T> type) {
        net.minecraftforge.registries.ForgeRegistries.ENTITY_TYPES.register(new net.minecraft.resources.ResourceLocation(id), type);
        return type;
    }

    /** create */
    public T m_20615_(Level level) { return factory == null ? null : factory.m_20721_(this, level); }
    /** getCategory */
    public MobCategory m_20674_() { return category; }
    /** getWidth */
    public float m_20678_() { return width; }
    /** getHeight */
    public float m_20679_() { return height; }
    /** fireImmune */
    public boolean m_20672_() { return fireImmune; }
    /** getKey */
    public static net.minecraft.resources.ResourceLocation m_20613_(EntityType<?> type) { return net.minecraftforge.registries.ForgeRegistries.ENTITY_TYPES.getKey(type); }
    /** getDescriptionId */
    public String m_20675_() {
        net.minecraft.resources.ResourceLocation id = m_20613_(this);
        return id == null ? "entity.unregistered" : "entity." + id.m_135827_() + "." + id.m_135815_().replace('/', '.');
    }
    /** getDescription */
    public net.minecraft.network.chat.Component m_20676_() { return net.minecraft.network.chat.Component.m_237115_(m_20675_()); }
    @Override public String toString() {
        net.minecraft.resources.ResourceLocation id = m_20613_(this);
        return id == null ? "entity" : id.toString();
    }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T m_20721_(EntityType<T> type, Level level);
    }

    /**
     * Tracking range, update interval, noSummon, canSpawnFarFromPlayer, noSave and velocity
     * updates are accepted and dropped here, and build ignores its id, while the game's builder
     * keeps each setting.
     */
    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private float width = 0.6f, height = 1.8f;
        private boolean fireImmune;

        private Builder(EntityFactory<T> factory, MobCategory category) { this.factory = factory; this.category = category; }

        /** of */
        public static <T extends Entity> Builder<T> m_20704_(EntityFactory<T> factory, MobCategory category) { return new Builder<>(factory, category); }
        /** sized */
        public Builder<T> m_20699_(float w, float h) { width = w; height = h; return this; }
        /** clientTrackingRange */
        public Builder<T> m_20702_(int r) { return this; }
        /** updateInterval */
        public Builder<T> m_20717_(int i) { return this; }
        /** fireImmune */
        public Builder<T> m_20719_() { fireImmune = true; return this; }
        /** noSummon */
        public Builder<T> m_20698_() { return this; }
        /** canSpawnFarFromPlayer */
        public Builder<T> m_20716_() { return this; }
        /** noSave */
        public Builder<T> m_20714_() { return this; }
        /** setShouldReceiveVelocityUpdates (Forge) */
        public Builder<T> setShouldReceiveVelocityUpdates(boolean v) { return this; }
        /** build */
        public EntityType<T> m_20712_(String id) { return new EntityType<>(factory, category, width, height, fireImmune); }
    }
    /** getAABB: the box of this type standing at x, y, z */
    public net.minecraft.world.phys.AABB m_20585_(double x, double y, double z) { float w = width / 2f; return new net.minecraft.world.phys.AABB(x - w, y, z - w, x + w, y + height, z + w); }
}
