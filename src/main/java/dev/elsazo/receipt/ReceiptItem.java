package dev.elsazo.receipt;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A shop or trade receipt. Using it reads it out to the holder, checked against the server's records. */
public class ReceiptItem extends Item {
    public ReceiptItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (player instanceof ServerPlayer serverPlayer) {
            ReceiptSavedData.ReceiptRecord record = ReceiptSavedData.read(stack);
            boolean genuine = ReceiptSavedData.verify(serverPlayer.f_8924_, stack) == ReceiptSavedData.VerifyResult.VERIFIED;
            player.m_213846_(Component.m_237115_(genuine ? "message.elsazo.receipt.verified" : "message.elsazo.receipt.fake")
                    .m_130940_(genuine ? ChatFormatting.GREEN : ChatFormatting.RED));
            if (record != null) {
                player.m_213846_(Component.m_237110_("message.elsazo.receipt.gave", record.nameA(), String.join(", ", record.gaveA())));
                player.m_213846_(Component.m_237110_("message.elsazo.receipt.gave", record.nameB(), String.join(", ", record.gaveB())));
                player.m_213846_(Component.m_237110_("message.elsazo.receipt.where", record.kind(), record.where())
                        .m_130940_(ChatFormatting.GRAY));
            }
        }
        return InteractionResultHolder.m_19092_(stack, level.f_46443_);
    }
}
