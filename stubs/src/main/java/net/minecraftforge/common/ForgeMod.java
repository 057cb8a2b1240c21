// Stand-in for Forge's ForgeMod: plain, written from this mod's calls.
package net.minecraftforge.common;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** Forge's own registrations that the mod reads: the reach attributes. */
public class ForgeMod {
    static {
        // These register on first use of this class; Forge registers them through its deferred
        // register during the registry events.
        ForgeRegistries.ATTRIBUTES.register(new ResourceLocation("forge", "block_reach"), new RangedAttribute("forge.block_reach", 4.5, 0.0, 1024.0));
        ForgeRegistries.ATTRIBUTES.register(new ResourceLocation("forge", "entity_reach"), new RangedAttribute("forge.entity_reach", 3.0, 0.0, 1024.0));
    }

    public static final RegistryObject<Attribute> BLOCK_REACH = RegistryObject.create(new ResourceLocation("forge", "block_reach"), ForgeRegistries.ATTRIBUTES);
    public static final RegistryObject<Attribute> ENTITY_REACH = RegistryObject.create(new ResourceLocation("forge", "entity_reach"), ForgeRegistries.ATTRIBUTES);
}
