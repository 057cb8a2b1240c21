// Stand-in for Minecraft's PrimedTnt: plain, written from this mod's calls.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/** Lit TNT, remembering who lit it. */
public class PrimedTnt extends Entity {
    @Nullable
    private LivingEntity owner;

    public PrimedTnt(EntityType<? extends PrimedTnt> type, Level level) {
        super(type, level);
    }

    /** getOwner */
    @Nullable
    public LivingEntity m_19749_() {
        return owner;
    }
}
