package dev.elsazo.registry;

import net.minecraft.world.effect.MobEffect;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.MissingMappingsEvent;

@Mod.EventBusSubscriber(modid = "elsazo")
public final class MobEffectRegistry {
    private MobEffectRegistry() {
    }

    public static final DeferredRegister<MobEffect> mobEffects =
            DeferredRegister.create(ForgeRegistries.MOB_EFFECTS, "elsazo");

    // Ignore saved references to the removed "gravity_field" effect.
    @SubscribeEvent
    public static void onMissing(MissingMappingsEvent e) {
        // Only mappings under the "elsazo" namespace are returned, so matching on the name cannot
        // touch another mod's effect. Any other missing elsazo effect is not handled here.
        for (MissingMappingsEvent.Mapping<MobEffect> m : e.getMappings(ForgeRegistries.Keys.MOB_EFFECTS, "elsazo")) {
            if (m.getKey().m_135815_().equals("gravity_field")) m.ignore();
        }
    }
}
