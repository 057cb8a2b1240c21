package dev.elsazo.gadget;

import dev.elsazo.core.Camouflage;
import dev.elsazo.core.CoreService;
import dev.elsazo.core.NewPlayerShield;
import dev.elsazo.core.MessageThrottle;
import dev.elsazo.core.RaidLog;
import dev.elsazo.core.WardDefense;
import dev.elsazo.core.WardService;
import dev.elsazo.data.CoreRecord;
import dev.elsazo.data.EmcRegistry;
import dev.elsazo.data.Identity;
import dev.elsazo.registry.ModItems;
import dev.elsazo.stellar.guard.ArmyLedger;
import dev.elsazo.stellar.guard.GuardService;
import dev.elsazo.stellar.guard.mega.MegaService;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * WARD SCANNER — right-click aims at the first territory along the look ray that is
 * neither yours nor an ally's and prints a readout: the new-player shield, the shell,
 * the self-defense, the guards and their tier, the mega trinity asleep or awake, and
 * whether the owner is online.
 *
 * FUEL: one stellarite block per successful scan, outside creative mode.
 */
public class WardScannerItem extends Item {

    public static final double RANGE = 128;
    /**
     * 100 ticks is 5 seconds at 20 ticks per second.
     */
    public static final int COOLDOWN = 100; // 5s

    /** Distance from a camouflaged zone within which it can still be scanned. */
    public static final double CAMO_REACH = 8;

    public WardScannerItem(Properties props) {
        super(props.m_41487_(1));
    }

    @Override
    public @NotNull InteractionResultHolder<ItemStack> m_7203_(@NotNull Level level, @NotNull Player player, @NotNull InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // Only a ServerPlayer is scanned; for any other player this method does nothing but return
        // the stack.
        if (player instanceof ServerPlayer sp) scan(sp);
        return InteractionResultHolder.m_19092_(stack, level.f_46443_);
    }

    private void scan(ServerPlayer p) {
        MinecraftServer server = p.f_8924_;
        EmcRegistry reg = EmcRegistry.get(server);
        long now = reg.now();
        CoreRecord target = aimedAt(p, now);
        // A miss costs no fuel and sets only a 10-tick cooldown, so the player can re-aim quickly.
        if (target == null) {
            MessageThrottle.sendError(p, Component.m_237110_("message.elsazo.scanner.none", (int) RANGE));
            p.m_36335_().m_41524_(this, 10);
            return;
        }

        // Fuel is checked only after a target is found, so aiming at nothing never uses a block. A
        // failed payment also sets the short cooldown.
        if (!p.m_7500_() && !payFuel(p)) {
            MessageThrottle.sendError(p, Component.m_237115_("message.elsazo.scanner.fuel"));
            p.m_36335_().m_41524_(this, 10);
            return;
        }
        // The full cooldown is set only once payment has succeeded or was skipped.
        p.m_36335_().m_41524_(this, COOLDOWN);

        for (Component line : report(server, target, now)) p.m_213846_(line);

        // The scan is recorded in the target owner's raid log, with the scanner's name and position
        RaidLog.log(server, target.owner, RaidLog.Type.SCAN,
                p.m_36316_().getName(), "", p.m_20183_());

        // The beam, drawn along the scan's ray
        ServerLevel level = p.m_284548_();
        Vec3 eye = p.m_146892_();
        Vec3 look = p.m_20154_();
        // 19 particles at 2, 4, … 38 blocks. This covers only the first 38 blocks of RANGE, so the
        // beam does not show how far the scan reached.
        for (int i = 2; i < 40; i += 2) {
            Vec3 at = eye.m_82549_(look.m_82490_(i));
            level.m_8767_(ParticleTypes.f_123810_,
                    at.f_82479_, at.f_82480_, at.f_82481_, 1, 0.02, 0.02, 0.02, 0.0);
        }
        level.m_6263_(null, p.m_20185_(), p.m_20186_(), p.m_20189_(), SoundEvents.f_11739_, SoundSource.PLAYERS, 0.8f, 1.8f);
        level.m_6263_(null, p.m_20185_(), p.m_20186_(), p.m_20189_(), SoundEvents.f_276532_, SoundSource.PLAYERS, 1f, 0.6f);
    }

    /**
     * The first zone along the look ray, within RANGE, that is neither the player's own nor
     * an ally's and that the player can scan; null if there is none.
     */
    @Nullable
    public static CoreRecord aimedAt(ServerPlayer p, long now) {
        EmcRegistry reg = EmcRegistry.get(p.f_8924_);
        UUID me = Identity.uuid(p);
        Vec3 eye = p.m_146892_();
        Vec3 look = p.m_20154_();
        // Samples the ray in one-block steps from d = 0 to 128 (129 points). The nearest
        // qualifying zone wins. Own, allied and unscannable zones do not stop the search; it
        // continues past them.
        for (double d = 0; d <= RANGE; d += 1) {
            CoreRecord c = reg.zoneContaining(p.m_9236_().m_46472_(),
                    BlockPos.m_274446_(eye.m_82549_(look.m_82490_(d))));
            if (c != null && !c.owner.equals(me) && c.ally(me) == null && scannable(c, p, now)) return c;
        }
        return null;
    }

    /** A camouflaged core can only be scanned from within CAMO_REACH of its zone. */
    static boolean scannable(CoreRecord c, ServerPlayer p, long now) {
        // The distance to the zone uses only x and z, so height does not affect the camouflage
        // reach.
        return !Camouflage.active(c, now)
                || WardService.distanceToZone(c, p.m_20185_(), p.m_20189_()) <= CAMO_REACH;
    }

    /** @return true if a stellarite block was consumed */
    private static boolean payFuel(ServerPlayer p) {
        Inventory inv = p.m_150109_();
        // Slots are searched in index order, and exactly one block is taken from the first
        // matching stack.
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack s = inv.m_8020_(i);
            if (s.m_150930_((Item) ModItems.STELLARITE_BLOCK.get())) {
                s.m_41774_(1);
                inv.m_6596_();
                return true;
            }
        }
        return false;
    }

    /** The readout lines for one core. */
    public static List<Component> report(MinecraftServer server, CoreRecord c, long now) {
        List<Component> out = new ArrayList<>();
        out.add(Component.m_237110_("message.elsazo.scanner.title",
                Identity.name(server, c.owner)).m_130944_(ChatFormatting.AQUA, ChatFormatting.BOLD));

        // The time shown is what remains until newPlayerShieldUntil.
        if (NewPlayerShield.active(c, now)) {
            out.add(Component.m_237110_("message.elsazo.scanner.newbie",
                    CoreService.formatTicks(c.newPlayerShieldUntil - now))
                    .m_130940_(ChatFormatting.GREEN));
        }

        // The shell
        if (c.wardTier <= 0) {
            out.add(Component.m_237115_("message.elsazo.scanner.shell_none").m_130940_(ChatFormatting.GRAY));
        } else if (WardService.isBreached(c, now)) {
            // A breach is checked before HP, so a breached shell shows the time until the breach
            // ends rather than its HP.
            out.add(Component.m_237110_("message.elsazo.scanner.shell_broken",
                    CoreService.formatTicks(c.wardBreachedUntilTick - now)).m_130940_(ChatFormatting.RED));
        } else {
            out.add(Component.m_237110_("message.elsazo.scanner.shell", c.wardTier,
                    String.format("%,d", c.wardHp), String.format("%,d", WardService.maxHp(server, c)))
                    .m_130940_(ChatFormatting.WHITE));
        }

        // Self-defense is reported only when there is a shell; without one, a selfDefense flag is
        // not shown.
        if (c.wardTier > 0 && c.selfDefense) {
            // defense state 2 is the starved one
            boolean broke = WardDefense.state(c, now) == 2;
            out.add(Component.m_237115_(broke ? "message.elsazo.scanner.defense_starved"
                            : "message.elsazo.scanner.defense")
                    .m_130940_(broke ? ChatFormatting.GRAY : ChatFormatting.AQUA));
        }

        // Guards on post and the tier they are paid at
        ArmyLedger.Army army = ArmyLedger.get(server).find(c.owner);
        // With no army the guard count is 0, and the "no guards" line is still printed.
        int guards = army == null ? 0 : GuardService.slots(army).size();
        if (guards > 0) {
            out.add(Component.m_237110_("message.elsazo.scanner.guards", guards,
                    Component.m_237115_("gui.elsazo.guard_tier." + army.paidTier.name().toLowerCase(Locale.ROOT)))
                    .m_130940_(ChatFormatting.WHITE));
        } else {
            out.add(Component.m_237115_("message.elsazo.scanner.guards_none").m_130940_(ChatFormatting.GRAY));
        }

        // The mega trinity: 4 is asleep, any other non-zero status is awake
        int trinity = army == null ? 0 : MegaService.status(server, c.owner, 0);
        // With no army the status is 0 without asking MegaService, and status 0 adds no trinity
        // line.
        if (trinity == 4) {
            out.add(Component.m_237115_("message.elsazo.scanner.trinity_asleep").m_130940_(ChatFormatting.LIGHT_PURPLE));
        } else if (trinity != 0) {
            out.add(Component.m_237115_("message.elsazo.scanner.trinity_awake").m_130944_(
                    ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD));
        }

        // Whether the owner is online, or protected while offline
        boolean online = Identity.find(server, c.owner) != null;
        // An online owner takes precedence; offline protection is checked only when the owner is
        // not found online.
        out.add(Component.m_237115_(online ? "message.elsazo.scanner.online"
                        : WardService.offlineProtected(c, now)
                        ? "message.elsazo.scanner.offline_protected"
                        : "message.elsazo.scanner.offline")
                .m_130940_(online ? ChatFormatting.YELLOW : ChatFormatting.GRAY));
        return out;
    }

    @Override
    public void m_7373_(@NotNull ItemStack stack, @Nullable Level level, @NotNull List<Component> tooltip, @NotNull TooltipFlag flag) {
        tooltip.add(Component.m_237115_("tooltip.elsazo.ward_scanner").m_130940_(ChatFormatting.GRAY));
    }
}
