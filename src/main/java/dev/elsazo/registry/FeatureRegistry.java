/*
 * Registers a single world generation feature, "stellarite_ore", under the "elsazo" namespace.
 */
package dev.elsazo.registry;

import dev.elsazo.stellar.StellarFeature;

import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class FeatureRegistry {
    private FeatureRegistry() {
    }

    public static final DeferredRegister<Feature<?>> features =
            DeferredRegister.create(ForgeRegistries.FEATURES, "elsazo");

    /**
     * The field is typed Feature<?>, so holders cannot reach StellarFeature's own members without
     * a cast; the no-argument constructor runs at feature registration.
     */
    public static final RegistryObject<Feature<?>> stellariteOreFeature =
            features.register("stellarite_ore", StellarFeature::new);
}
