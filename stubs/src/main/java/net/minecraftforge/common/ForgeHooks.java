// Stand-in for Forge's ForgeHooks: posts the living-entity, block break and place events and answers from them (cancelled, the amount or experience they leave); otherwise plain.
package net.minecraftforge.common;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.*;

/** Where the game posts its living-entity events to the game bus. */
public class ForgeHooks {
    /** true when the attack goes on */
    public static boolean onLivingAttack(LivingEntity entity, DamageSource src, float amount) {
        return !MinecraftForge.EVENT_BUS.post(new LivingAttackEvent(entity, src, amount));
    }

    public static float onLivingHurt(LivingEntity entity, DamageSource src, float amount) {
        LivingHurtEvent event = new LivingHurtEvent(entity, src, amount);
        return MinecraftForge.EVENT_BUS.post(event) ? 0 : event.getAmount();
    }

    public static float onLivingDamage(LivingEntity entity, DamageSource src, float amount) {
        LivingDamageEvent event = new LivingDamageEvent(entity, src, amount);
        return MinecraftForge.EVENT_BUS.post(event) ? 0 : event.getAmount();
    }

    /** true when the death is cancelled */
    public static boolean onLivingDeath(LivingEntity entity, DamageSource src) {
        return MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(entity, src));
    }
    /** onBlockBreakEvent: -1 when the break is cancelled, else the experience to drop */
    public static int onBlockBreakEvent(net.minecraft.world.level.Level level, net.minecraft.world.level.GameType gameType, net.minecraft.server.level.ServerPlayer player, net.minecraft.core.BlockPos pos) {
        net.minecraftforge.event.level.BlockEvent.BreakEvent event = new net.minecraftforge.event.level.BlockEvent.BreakEvent(level, pos, level.m_8055_(pos), player);
        if (gameType.m_46407_() || player.m_5833_()) event.setCanceled(true);
        MinecraftForge.EVENT_BUS.post(event);
        return event.isCanceled() ? -1 : event.getExpToDrop();
    }
    /** onPlaceEvent: true when the placing is cancelled */
    public static boolean onBlockPlace(net.minecraft.world.entity.Entity entity, net.minecraftforge.common.util.BlockSnapshot snapshot, net.minecraft.core.Direction face) {
        net.minecraft.world.level.block.state.BlockState against = snapshot.getLevel().m_8055_(snapshot.getPos().m_121945_(face.m_122424_()));
        return MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.level.BlockEvent.EntityPlaceEvent(snapshot, against, entity));
    }
}
