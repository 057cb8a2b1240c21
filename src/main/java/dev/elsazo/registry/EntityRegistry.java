/*
 * Registers the training dummy entity type and supplies its attributes when Forge raises the
 * attribute creation event.
 */
package dev.elsazo.registry;

import dev.elsazo.stellar.DummyEntity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class EntityRegistry {
    private EntityRegistry() {
    }

    public static final DeferredRegister<EntityType<?>> entityTypes =
            DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "elsazo");

    /**
     * m_20712_ receives the same string as the registry name; the type is built only when entity
     * type registration fires.
     */
    public static final RegistryObject<EntityType<DummyEntity>> trainingDummy =
            entityTypes.register("training_dummy", () ->
                    EntityType.Builder.<DummyEntity>m_20704_(DummyEntity::new, MobCategory.MISC)
                            .m_20699_(0.6F, 1.8F).m_20702_(10).m_20712_("training_dummy"));

    /**
     * Runs only if attached to the mod event bus; trainingDummy.get() works because entity types
     * are registered before this event, and the builder from createAttributes() is finished with
     * m_22265_ before it is stored.
     */
    public static void createAttributes(EntityAttributeCreationEvent event) {
        event.put(trainingDummy.get(), DummyEntity.createAttributes().m_22265_());
    }
}
