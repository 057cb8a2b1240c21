/*
 * Registers one enchantment, "star_power", in a deferred register under the "elsazo" namespace.
 */
package dev.elsazo.registry;

import dev.elsazo.stellar.StellarEnchantment;

import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class EnchantmentRegistry {
    private EnchantmentRegistry() {
    }

    public static final DeferredRegister<Enchantment> enchantments =
            DeferredRegister.create(ForgeRegistries.ENCHANTMENTS, "elsazo");

    /**
     * StellarEnchantment::new serves as the Supplier, so its no-argument constructor runs only
     * when Forge fires enchantment registration.
     */
    public static final RegistryObject<Enchantment> starPower =
            enchantments.register("star_power", StellarEnchantment::new);
}
