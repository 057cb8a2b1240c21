package dev.elsazo.boss;

import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

/**
 * Marks the realm bosses. Other mobs are kept out of the realms, and only fighters may hurt a boss.
 */
public interface BossEntity {

    // implemented by boss mobs, which are LivingEntities; the defaults read from the entity itself
    interface BossState extends BossEntity {
        /**
         * The defaults cast this to LivingEntity or Entity, so an implementing class that is
         * neither throws ClassCastException on its first call.
         */
        default float getHealth() {
            return ((LivingEntity) this).m_21223_();
        }

        default float getMaxHealth() {
            return ((LivingEntity) this).m_21233_();
        }

        default boolean isAlive() {
            return ((LivingEntity) this).m_6084_();
        }

        default UUID getUUID() {
            return ((Entity) this).m_20148_();
        }

        void setHealthFlagged(float health, boolean underTransmode);

        void setFlag(boolean key);

        int getStage();

        List<String> getAbilityNames();

        boolean hasAbility(String name);

        /**
         * The player may be null, so implementations must accept damage with no player attached.
         */
        void damageFromPlayer(@Nullable ServerPlayer player, float amount);

        void setTarget(@Nullable ServerPlayer target);

        void setStage(int stage);
    }
}
