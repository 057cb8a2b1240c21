package dev.elsazo.stellar;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.NotNull;

/**
 * Inert training dummy.
 *
 * Right-clicking with an armor piece puts one piece on the dummy and returns the piece it replaces
 * to the player's inventory. Right-clicking empty-handed strips all worn pieces to the player's
 * inventory. A marked player's next right-click dresses the dummy in copies of their own armor;
 * those copies are stamped and never handed out. Hits are reported on the action bar of nearby
 * players, and instead of dying the dummy heals back to full.
 */
public class DummyEntity extends Mob {
    /**
     * Players marked by addCopiedPlayer. A mark lasts for one right-click, because interaction
     * removes the UUID before dressing. The set is static, so one mark applies to whichever dummy
     * the player clicks next.
     */
    private static final Set<UUID> copiedPlayers = new HashSet<>();
    /**
     * Boolean tag key on the stamped copies. giveToInventory never hands out a stack carrying it,
     * so copies cannot leave a dummy.
     */
    public static final String DUMMY_COPY_KEY = "elsazo_dummy_copy";

    /** True only for the hit that triggers actual death, so the message says "killed" not a stale hp delta. */
    private boolean dead;

    public DummyEntity(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        m_21557_(true);
        m_21530_();
        m_20340_(false);
    }

    /**
     * Marks the player. Their next right-click on a dummy dresses it, instead of swapping or
     * stripping armor.
     */
    public static void addCopiedPlayer(Player player) {
        copiedPlayers.add(player.m_20148_());
    }

    /**
     * A stack counts as a copy only if it has a tag and this key is true. A stack with no tag is
     * never a copy.
     */
    public static boolean isDummyCopy(ItemStack stack) {
        return stack.m_41782_() && stack.m_41783_().m_128471_(DUMMY_COPY_KEY);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 20.0D)
                .m_22268_(Attributes.f_22279_, 0.0D)
                .m_22268_(Attributes.f_22278_, 0.0D)
                .m_22268_(Attributes.f_22284_, 0.0D);
    }

    @Override
    public boolean m_6094_() {
        return false;
    }

    @Override
    public boolean m_6573_(@NotNull Player player) {
        return false;
    }

    @Override
    public boolean m_5801_() {
        return true;
    }

    @Override
    protected boolean m_8028_() {
        return false;
    }

    @Override
    public boolean m_6785_(double distToClosestPlayer) {
        return false;
    }

    /**
     * Empty stacks and stamped copies are discarded here, so stripping a dressed dummy deletes its
     * copies instead of giving them out.
     */
    private static void giveToInventory(Player player, ItemStack stack) {
        if (stack.m_41619_() || isDummyCopy(stack)) {
            return;
        }
        player.m_150109_().m_150079_(stack);
    }

    @Override
    protected @NotNull InteractionResult m_6071_(@NotNull Player player, @NotNull InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // The client only reports success. Every equipment change happens on the server.
        if (m_9236_().f_46443_) {
            return InteractionResult.SUCCESS;
        }
        // Marked players dress the dummy in stamped copies of their own armor.
        if (copiedPlayers.remove(player.m_20148_())) {
            // All four slots are overwritten, even with empty copies, so a slot the player leaves
            // bare is cleared on the dummy. A real piece the dummy wore before goes to the player.
            for (EquipmentSlot slot : new EquipmentSlot[]{EquipmentSlot.HEAD, EquipmentSlot.CHEST,
                    EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
                ItemStack copy = player.m_6844_(slot).m_41777_();
                if (!copy.m_41619_()) {
                    copy.m_41784_().m_128379_(DUMMY_COPY_KEY, true);
                }
                giveToInventory(player, m_6844_(slot));
                m_8061_(slot, copy);
            }
            player.m_5661_(Component.m_237115_("message.elsazo.dummy.dressed"), true);
            return InteractionResult.CONSUME;
        }
        // Held armor: one piece goes onto the dummy; the piece it replaces goes to the player's inventory.
        if (stack.m_41720_() instanceof ArmorItem armorItem) {
            EquipmentSlot slot = armorItem.m_40402_();
            // The worn piece is fetched before the slot is overwritten, so it can still be handed
            // back afterwards.
            ItemStack worn = m_6844_(slot);
            // Only one item is split off the held stack. With several pieces in hand, one goes on
            // the dummy and the rest stay in the hand.
            m_8061_(slot, stack.m_41620_(1));
            giveToInventory(player, worn);
            return InteractionResult.CONSUME;
        }
        // Empty hand: strip every worn piece to the player's inventory.
        if (stack.m_41619_()) {
            boolean stripped = false;
            for (EquipmentSlot slot : new EquipmentSlot[]{EquipmentSlot.HEAD, EquipmentSlot.CHEST,
                    EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
                ItemStack worn = m_6844_(slot);
                if (!worn.m_41619_()) {
                    giveToInventory(player, worn);
                    // The slot is cleared only after its stack has gone to the inventory.
                    m_8061_(slot, ItemStack.f_41583_);
                    stripped = true;
                }
            }
            // Removal needs a bare dummy. The first sneaking empty-hand click strips it, and a
            // second click removes it.
            if (!stripped && player.m_6144_()) {
                m_146870_(); // sneaking with an empty hand on a bare dummy removes it
            }
            return InteractionResult.CONSUME;
        }
        // Any other held item passes, so its own use can run.
        return InteractionResult.PASS;
    }

    @Override
    public boolean m_6469_(@NotNull DamageSource source, float amount) {
        // Health before the hit. The reported damage is the drop from this value.
        float before = m_21223_();
        // Reset on every hit. The death handler sets it during the super call when the hit would
        // kill. By then health is back at full, so the kill report shows the pre-hit health. For
        // example, 6.0 health hit for 10 reports 6.0.
        dead = false;
        boolean result = super.m_6469_(source, amount);
        if (result && m_9236_() instanceof ServerLevel serverLevel) {
            // Report the hit on the action bar of players within 48 blocks.
            float dealt = dead ? before : before - m_21223_();
            // The causing entity's display name if there is one, otherwise a name taken from the
            // damage source itself.
            String attacker = source.m_7639_() == null ? source.m_19385_() : source.m_7639_().m_5446_().getString();
            MutableComponent message = dead
                    ? Component.m_237110_("message.elsazo.dummy.hit_killed",
                            String.format(Locale.US, "%.1f", dealt), attacker).m_130940_(ChatFormatting.RED)
                    : Component.m_237110_("message.elsazo.dummy.hit",
                            String.format(Locale.US, "%.1f", dealt), String.format(Locale.US, "%.1f", m_21223_()),
                            String.format(Locale.US, "%.0f", m_21233_()), attacker).m_130940_(ChatFormatting.YELLOW);
            for (ServerPlayer target : serverLevel.m_6907_()) {
                // Compares squared distance with 48 * 48 = 2304, so no square root is needed.
                if (target.m_20280_(this) < 48.0D * 48.0D) {
                    target.m_5661_(message, true);
                }
            }
        }
        return result;
    }

    /** Never die: "death" just plays a small effect and heals the dummy back to full. */
    @Override
    public void m_6667_(@NotNull DamageSource source) {
        // Read by the damage handler once its super call returns. It is cleared again at the start
        // of the next hit.
        dead = true;
        if (m_9236_() instanceof ServerLevel serverLevel) {
            serverLevel.m_5594_(null, m_20183_(), SoundEvents.f_12322_, SoundSource.NEUTRAL, 0.8f, 1.0f);
            serverLevel.m_8767_(ParticleTypes.f_123797_, m_20185_(), m_20186_() + 1.0D, m_20189_(), 30,
                    0.4D, 0.6D, 0.4D, 0.2D);
        }
        // Back to full health, so the next hit's report counts down from max again.
        m_21153_(m_21233_());
        f_19802_ = 10; // brief invulnerability after the reset
    }

    /** Cancels horizontal and upward motion; only falling is kept. */
    @Override
    public void m_8119_() {
        super.m_8119_();
        // Runs after the base tick, so it overrides any motion that tick applied. Vertical speed
        // is capped at zero: an upward 0.3 becomes 0, while a fall of -0.5 stays -0.5.
        m_20334_(0.0D, Math.min(0.0D, m_20184_().f_82480_), 0.0D);
    }

    @Override
    protected void m_5907_() {
    }

    @Override
    public boolean m_21531_() {
        return false;
    }

    @Override
    public boolean m_20151_() {
        return false;
    }

    public static boolean isDummy(LivingEntity entity) {
        return entity instanceof DummyEntity;
    }
}
