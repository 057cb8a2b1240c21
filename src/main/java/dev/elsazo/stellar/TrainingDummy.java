package dev.elsazo.stellar;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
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
 * Immobile training dummy. It takes hits, shows the damage taken and the
 * remaining health on the actionbar of nearby players, and never actually
 * dies: a lethal hit plays an effect and restores it to full health.
 * It can be dressed in armor by right-clicking it.
 */
public class TrainingDummy extends Mob {

    public TrainingDummy(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        m_21557_(true);
        m_21530_();   // never vanish
        m_20340_(false);
    }

    /** Base attributes: 20 health, the rest zeroed. */
    public static AttributeSupplier.Builder attributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 20.0)
                .m_22268_(Attributes.f_22279_, 0.0)
                .m_22268_(Attributes.f_22278_, 0.0)
                .m_22268_(Attributes.f_22284_, 0.0);
    }

    // ---- immobile and persistent ----
    public boolean m_6094_() { return false; }
    public boolean m_6785_(double distance) { return false; }
    public boolean m_6573_(@NotNull Player player) { return false; }
    public boolean m_5801_() { return true; }
    protected boolean m_8028_() { return false; }

    // ---- right-clickable: after dressNext() the next right-click dresses it
    // ---- in a copy of the player's worn armor; right-click with an armor
    // ---- piece to swap that slot (the old piece goes back to the player);
    // ---- right-click empty-handed to strip everything back (crouched on a
    // ---- bare dummy to remove it). Copies carry a flag and are never
    // ---- handed back ----

    /** Players whose next dummy right-click dresses that dummy. */
    private static final Set<UUID> DRESS_NEXT = new HashSet<>();

    /** The next dummy this player right-clicks wears a copy of their armor. */
    public static void dressNext(Player player) {
        // Keyed by UUID in one static set shared by every dummy. Calling this twice still dresses
        // only one dummy, because the first right-click removes the entry.
        DRESS_NEXT.add(player.m_20148_());
    }

    public static final String COPY_TAG = "elsazo_dummy_copy";

    public static boolean isCopy(ItemStack stack) {
        return stack.m_41782_() && stack.m_41783_().m_128471_(COPY_TAG);
    }

    /** Hand the player a displaced piece back unless it is a dummy-only copy. */
    private static void giveBack(Player player, ItemStack old) {
        // Copies are not returned here, so a piece that came from dressNext() is gone once it is
        // displaced or stripped.
        if (!old.m_41619_() && !isCopy(old)) player.m_150109_().m_150079_(old);
    }

    @NotNull
    protected InteractionResult m_6071_(@NotNull Player player, @NotNull InteractionHand hand) {
        ItemStack held = player.m_21120_(hand);
        // Everything below changes state, so it runs on the server only. The client just reports
        // success.
        if (m_9236_().f_46443_) return InteractionResult.SUCCESS;

        // 1. pending dress request: wear a copy of the player's armor
        if (DRESS_NEXT.remove(player.m_20148_())) {
            // The dress request is checked before the held item, so it wins even when the player
            // holds armor or anything else. This one click uses it up.
            for (EquipmentSlot slot : new EquipmentSlot[]{
                    EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
                ItemStack copy = player.m_6844_(slot).m_41777_();
                // Empty player slots copy as empty and clear the dummy's slot. Only non-empty
                // copies get the flag.
                if (!copy.m_41619_()) copy.m_41784_().m_128379_(COPY_TAG, true);
                ItemStack old = m_6844_(slot);
                m_8061_(slot, copy);
                // A real piece displaced by a copy goes back to the player. An earlier copy is
                // discarded.
                giveBack(player, old);
            }
            player.m_5661_(Component.m_237115_("message.elsazo.dummy.dressed"), true);
            return InteractionResult.CONSUME;
        }

        // 2. right-click with armor: equip THAT slot (displaced piece goes back)
        if (held.m_41720_() instanceof ArmorItem armor) {
            // The slot comes from the armor item itself, so where the dummy is clicked does not
            // matter.
            EquipmentSlot slot = armor.m_40402_();
            ItemStack old = m_6844_(slot);
            m_8061_(slot, held.m_41620_(1));
            giveBack(player, old);
            return InteractionResult.CONSUME;
        }

        // 3. empty hand: strip ALL pieces to the player; crouched empty-hand
        // removes the dummy only when it is already bare
        if (held.m_41619_()) {
            boolean any = false;
            for (EquipmentSlot slot : new EquipmentSlot[]{
                    EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
                ItemStack old = m_6844_(slot);
                if (!old.m_41619_()) {
                    giveBack(player, old);
                    m_8061_(slot, ItemStack.f_41583_);
                    any = true;
                }
            }
            // any stays false only when all four slots were already empty. A crouched click on a
            // dressed dummy strips it first, and a second click removes it.
            if (!any && player.m_6144_()) m_146870_();
            return InteractionResult.CONSUME;
        }

        return InteractionResult.PASS; // non-armor item in hand: leave the dummy alone
    }

    // ---- combat readout ----

    private boolean killedThisHit;

    @Override
    public boolean m_6469_(@NotNull DamageSource source, float amount) {
        float before = m_21223_();
        killedThisHit = false; // set by m_6667_() below when this hit kills it
        boolean hurt = super.m_6469_(source, amount);
        if (hurt && m_9236_() instanceof ServerLevel lvl) {
            // m_6667_() restores full health during the super call, so before minus current would
            // be wrong on a kill. The whole previous health is reported instead. Example: 5.0
            // health and an 8-point hit reads 5.0, not 5.0 - 20.0 = -15.0.
            float taken = killedThisHit ? before : before - m_21223_();
            String who = source.m_7639_() == null
                    ? source.m_19385_()   // damage type id when there is no attacker
                    : source.m_7639_().m_5446_().getString();
            // Locale.US keeps a dot as the decimal separator whatever the server locale.
            Component line = killedThisHit
                    ? Component.m_237110_("message.elsazo.dummy.hit_killed",
                            String.format(Locale.US, "%.1f", taken), who)
                            .m_130940_(ChatFormatting.RED)
                    : Component.m_237110_("message.elsazo.dummy.hit",
                            String.format(Locale.US, "%.1f", taken),
                            String.format(Locale.US, "%.1f", m_21223_()),
                            String.format(Locale.US, "%.0f", m_21233_()),
                            who)
                            .m_130940_(ChatFormatting.YELLOW);
            // every player within 48 blocks sees the readout, not just the attacker
            for (ServerPlayer p : lvl.m_6907_()) {
                // Comparing against 48 * 48 = 2304 checks the 48-block radius without a square
                // root.
                if (p.m_20280_(this) < 48 * 48) p.m_5661_(line, true);
            }
        }
        return hurt;
    }

    // ---- death: an effect, then back to full health ----

    @Override
    public void m_6667_(@NotNull DamageSource source) {
        // The hurt override reads this once its super call returns, and uses it to tell a lethal
        // hit from a normal one.
        killedThisHit = true;
        if (m_9236_() instanceof ServerLevel lvl) {
            lvl.m_5594_(null, m_20183_(), SoundEvents.f_12322_, SoundSource.NEUTRAL, 0.8f, 1.0f);
            lvl.m_8767_(ParticleTypes.f_123797_, m_20185_(), m_20186_() + 1, m_20189_(), 30, 0.4, 0.6, 0.4, 0.2);
        }
        // never dies: a lethal hit just restores full health
        m_21153_(m_21233_());
        f_19802_ = 10;
    }

    // ---- mechanical immobility ----

    @Override
    public void m_8119_() {
        // This runs after super, so the clamp overrides any motion applied this tick. (0.3, 0.4,
        // -0.2) becomes (0, 0, 0), while (0, -0.08, 0) is kept, so the dummy can still fall.
        super.m_8119_();
        // only downward motion survives
        m_20334_(0.0, Math.min(0.0, m_20184_().f_82480_), 0.0);
    }

    protected void m_5907_() { }
    public boolean m_21531_() { return false; }
    public boolean m_20151_() { return false; }

    public static boolean isDummy(LivingEntity entity) {
        return entity instanceof TrainingDummy;
    }
}
