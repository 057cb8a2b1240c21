// Stand-in for Minecraft's DefaultAttributes: plain, written from this mod's calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.world.entity.EntityType;

/** The attribute suppliers of entity types, as EntityAttributeCreationEvent puts them. */
public class DefaultAttributes {
    private static final Map<EntityType<?>, AttributeSupplier> SUPPLIERS = new ConcurrentHashMap<>();

    /** getSupplier */
    public static AttributeSupplier m_22297_(EntityType<?> type) { return SUPPLIERS.get(type); }
    /** hasSupplier */
    public static boolean m_22301_(EntityType<?> type) { return SUPPLIERS.containsKey(type); }

    /** Records the supplier of an entity type (the attribute creation event does this). */
    public static void put(EntityType<?> type, AttributeSupplier supplier) { SUPPLIERS.put(type, supplier); }

    /** The base value a type's supplier gives an attribute, or null. */
    public static Double baseValue(EntityType<?> type, Attribute a) {
        AttributeSupplier s = type == null ? null : SUPPLIERS.get(type);
        return s == null ? null : s.baseValueOrNull(a);
    }
}
