package dev.elsazo.drone;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.NotNull;

/** The Scout Drone item: using it launches a drone through {@link DroneManager#launch}. */
public class DroneItem extends Item {

    public DroneItem(Item.Properties props) {
        super(props);
    }

    @Override
    @NotNull
    public InteractionResultHolder<ItemStack> m_7203_(@NotNull Level level, @NotNull Player player,
                                                      @NotNull InteractionHand hand) {
        // DroneManager checks the cooldown and the active drone, and uses up the item.
        if (player instanceof ServerPlayer sp) {
            DroneManager.launch(sp, hand);
        }
        return InteractionResultHolder.m_19092_(player.m_21120_(hand), level.m_5776_());
    }
}
