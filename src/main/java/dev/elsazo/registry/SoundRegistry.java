/*
 * Registers six siege sound events in the "elsazo" namespace through one deferred register. Five
 * of them go through registerSound, which gives each one the 512-block range. siegeRumble is built
 * directly with a factory that takes no range. Each handle resolves only after the register has
 * been attached to the mod event bus.
 */
package dev.elsazo.registry;

import net.minecraft.resources.ResourceLocation;

/** Sounds for the siege. */
public final class SoundRegistry {
    /**
     * Each sound's id path is the same string as its registry name, for example elsazo:siege.boom.
     */
    public static final net.minecraftforge.registries.DeferredRegister<net.minecraft.sounds.SoundEvent> sounds =
            net.minecraftforge.registries.DeferredRegister.create(net.minecraftforge.registries.ForgeRegistries.SOUND_EVENTS, "elsazo");

    /** How far a siege sound carries. */
    public static final float range = 512.0F;

    /**
     * Shares registerSound's 512 range along with the four sounds that follow.
     */
    public static final net.minecraftforge.registries.RegistryObject<net.minecraft.sounds.SoundEvent> siegeThump = registerSound("siege.thump");
    public static final net.minecraftforge.registries.RegistryObject<net.minecraft.sounds.SoundEvent> siegeBoom = registerSound("siege.boom");
    public static final net.minecraftforge.registries.RegistryObject<net.minecraft.sounds.SoundEvent> siegeHum = registerSound("siege.hum");
    public static final net.minecraftforge.registries.RegistryObject<net.minecraft.sounds.SoundEvent> siegeThunder = registerSound("siege.thunder");
    public static final net.minecraftforge.registries.RegistryObject<net.minecraft.sounds.SoundEvent> siegeShatter = registerSound("siege.shatter");
    /**
     * Registered directly rather than through registerSound, with a SoundEvent factory that takes
     * no range argument, so the 512 value isn't passed here.
     */
    public static final net.minecraftforge.registries.RegistryObject<net.minecraft.sounds.SoundEvent> siegeRumble = sounds.register("siege.rumble",
            () -> net.minecraft.sounds.SoundEvent.m_262824_(ResourceLocation.fromNamespaceAndPath("elsazo", "siege.rumble")));

    /**
     * Each sound gets the id elsazo:<soundName> and carries range, 512.
     */
    private static net.minecraftforge.registries.RegistryObject<net.minecraft.sounds.SoundEvent> registerSound(String soundName) {
        // The lambda captures soundName, so each supplier builds the event for its own id when the
        // registry is filled.
        return sounds.register(soundName,
                () -> net.minecraft.sounds.SoundEvent.m_262856_(ResourceLocation.fromNamespaceAndPath("elsazo", soundName), range));
    }

    /**
     * The class only holds static registry handles.
     */
    private SoundRegistry() {}
}
