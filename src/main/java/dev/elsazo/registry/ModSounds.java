/*
 * Registers the siege sound events under "elsazo": five through the far helper with the fixed
 * SIEGE_RANGE, and the rumble directly with the default range.
 */
package dev.elsazo.registry;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ModSounds {

    public static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(ForgeRegistries.SOUND_EVENTS, "elsazo");

    // Range of the fixed-range siege sounds.
    public static final float SIEGE_RANGE = 512.0F;

    /**
     * Uses the name both as the registry name and as the sound's ResourceLocation path, so
     * "siege.thump" gives elsazo:siege.thump in both places. The supplier reads SIEGE_RANGE only
     * when the register builds the event.
     */
    private static RegistryObject<SoundEvent> far(String name) {
        return SOUNDS.register(name, () -> SoundEvent.m_262856_(
                ResourceLocation.fromNamespaceAndPath("elsazo", name), SIEGE_RANGE));
    }

    public static final RegistryObject<SoundEvent> SIEGE_THUMP   = far("siege.thump");
    public static final RegistryObject<SoundEvent> SIEGE_BOOM    = far("siege.boom");
    public static final RegistryObject<SoundEvent> SIEGE_HUM     = far("siege.hum");
    public static final RegistryObject<SoundEvent> SIEGE_THUNDER = far("siege.thunder");
    public static final RegistryObject<SoundEvent> SIEGE_SHATTER = far("siege.shatter");

    // The rumble uses the default variable range.
    public static final RegistryObject<SoundEvent> SIEGE_RUMBLE  =
            SOUNDS.register("siege.rumble", () -> SoundEvent.m_262824_(
                    ResourceLocation.fromNamespaceAndPath("elsazo", "siege.rumble")));

    private ModSounds() {}
}
