/*
 * Defines a harmful effect that, while applied, puts a -0.5 total multiplier under one fixed UUID
 * on the Forge entity reach and block reach attributes. The same modifier is removed when the
 * effect ends. Both paths share getReachAttributes and modifierId, so removal targets exactly what
 * application added.
 */
package dev.elsazo.ultima;

import java.util.UUID;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraftforge.common.ForgeMod;

import org.jetbrains.annotations.NotNull;

/**
 * Harmful effect that halves entity and block reach while active.
 */
public class ScaredEffect extends MobEffect {
    /**
     * A fixed id lets both methods find this effect's modifier without touching other modifiers.
     */
    private static final UUID modifierId = UUID.fromString("5b1d8e0c-2f6a-4d3e-9a51-7e0c1f2a9b31");

    public ScaredEffect() {
        super(MobEffectCategory.HARMFUL, 0x5A0008);
    }

    private static Attribute[] getReachAttributes() {
        return new Attribute[] {ForgeMod.ENTITY_REACH.get(), ForgeMod.BLOCK_REACH.get()};
    }

    @Override
    public void m_6385_(@NotNull LivingEntity entity, @NotNull AttributeMap attributes, int amplifier) {
        super.m_6385_(entity, attributes, amplifier);
        for (Attribute attr : getReachAttributes()) {
            AttributeInstance inst = attributes.m_22146_(attr);
            // Entities whose attribute map lacks a reach attribute are skipped.
            if (inst == null) continue;
            // Removing first keeps a single modifier per attribute when the effect is applied
            // again.
            inst.m_22120_(modifierId);
            // MULTIPLY_TOTAL with -0.5 scales the final value by 0.5, so a reach of 4.5 becomes
            // 2.25; the amplifier is unused, so every level halves reach equally.
            inst.m_22118_(new AttributeModifier(modifierId, "Scared", -0.5D,
                    AttributeModifier.Operation.MULTIPLY_TOTAL));
        }
    }

    @Override
    public void m_6386_(@NotNull LivingEntity entity, @NotNull AttributeMap attributes, int amplifier) {
        super.m_6386_(entity, attributes, amplifier);
        for (Attribute attr : getReachAttributes()) {
            AttributeInstance inst = attributes.m_22146_(attr);
            if (inst != null) inst.m_22120_(modifierId);
        }
    }
}
