package dev.elsazo.gadget;

import dev.elsazo.backpack.BackpackState;
import dev.elsazo.data.Identity;
import dev.elsazo.ultima.UltimaState;

import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * SOUL SEEKER — points its holder toward their own captured souls. The nearest soul in the
 * holder's dimension gets an arrow, a distance and a height; otherwise the seeker only says
 * where a soul is held (a carrier, a backpack, a vault, another dimension, or burning).
 *
 * <p>Works while selected or held in the off hand, refreshing every ten ticks.
 */
public class SoulSeekerItem extends Item {

    /**
     * Arrow order runs clockwise in 45-degree steps with index 0 meaning straight ahead; the index
     * worked out below relies on this order.
     */
    private static final String[] ARROWS = {"↑", "↗", "→", "↘", "↓", "↙", "←", "↖"};

    public SoulSeekerItem(Properties props) {
        super(props.m_41487_(1).m_41497_(Rarity.UNCOMMON));
    }

    /** What a seeker can say about one soul: where it is, a name, or that it's gone. */
    private record Lead(@Nullable ResourceKey<Level> dim, @Nullable Vec3 pos, Component what) {
    }

    @Override
    public void m_6883_(@NotNull ItemStack stack, @NotNull Level level, @NotNull Entity entity, int slot, boolean selected) {
        if (!(entity instanceof ServerPlayer p)) return;
        // Runs on one tick in ten, and only when the item is selected or this exact stack is the
        // one returned by m_21206_ (reference comparison, not equality).
        if (p.f_19797_ % 10 != 0 || !(selected || p.m_21206_() == stack)) return;

        MinecraftServer server = p.f_8924_;
        UltimaState st = UltimaState.get(server);
        UUID me = Identity.uuid(p);

        // bestD also ranks across dimensions: it drops to the 1e9 sentinel for the first soul
        // found in another dimension, so any nearer soul in the holder's dimension still replaces
        // it.
        Lead best = null;
        double bestD = Double.MAX_VALUE;
        Lead words = null; // first soul I can't locate by coordinates

        for (UltimaState.Soul s : st.souls.values()) {
            if (!s.victim.equals(me)) continue; // only the holder's own souls are tracked
            Lead l = lead(server, st, s);
            // A lead missing either coordinate or dimension can only be described in words; the
            // first such soul is kept and later ones are ignored.
            if (l.pos == null || l.dim == null) {
                if (words == null) words = l;
            } else if (l.dim.equals(p.m_9236_().m_46472_())) {
                double d = l.pos.m_82554_(p.m_20182_());
                if (d < bestD) {
                    bestD = d;
                    best = l;
                }
            } else if (bestD > 1e9) {
                // another dimension: ranked behind any soul in this one
                bestD = 1e9;
                best = l;
            }
        }

        if (best == null && words == null) {
            p.m_5661_(Component.m_237115_("message.elsazo.seeker.free")
                    .m_130940_(ChatFormatting.AQUA), true);
            return;
        }
        // Reached with best from another dimension, or with best null and words set; in the second
        // case the dimension part is left empty.
        if (best == null || !best.dim.equals(p.m_9236_().m_46472_())) {
            // Nothing to point at in this dimension — say where the soul is instead
            Lead l = best != null ? best : words;
            Component where = best != null
                    ? Component.m_237110_("message.elsazo.seeker.other_dim",
                            best.dim.m_135782_().m_135815_())
                    : Component.m_237119_();
            p.m_5661_(Component.m_237110_("message.elsazo.seeker.far", l.what, where)
                    .m_130940_(ChatFormatting.DARK_AQUA), true);
            return;
        }

        // Needle: offset toward the soul, drawn as an eight-way arrow and a height
        Vec3 to = best.pos.m_82546_(p.m_20182_());
        // Offset direction as an angle in degrees, compared against the holder's m_146908_ angle.
        // Example: offset (0, 0, 5) gives 0; with a facing of 90, (0 - 90) / 45 = -2, and floorMod
        // turns that into 6.
        double yawTo = Math.toDegrees(Math.atan2(-to.f_82479_, to.f_82481_));
        int arrow = Math.floorMod(Math.round((float) ((yawTo - p.m_146908_()) / 45.0)), 8);
        // Height is shown only beyond 3 blocks either way; dy = -5 prints "below 5", and dy = 2
        // prints nothing.
        int dy = (int) Math.round(to.f_82480_);
        Component height = dy > 3
                ? Component.m_237110_("message.elsazo.seeker.above", dy)
                : dy < -3 ? Component.m_237110_("message.elsazo.seeker.below", -dy)
                : Component.m_237119_();

        // Distance is truncated to whole blocks.
        p.m_5661_(Component.m_237110_(
                "message.elsazo.seeker.point", best.what, ARROWS[arrow], (int) bestD, height)
                .m_130940_(ChatFormatting.AQUA), true);

        // A short, thin trail toward the soul, sent only to the holder
        Vec3 dir = to.m_82541_();
        ServerLevel sl = p.m_284548_();
        // Four particles at 1.6, 2.4, 3.2 and 4.0 blocks along the direction, starting 0.4 below
        // the eye point.
        for (int i = 2; i <= 5; i++) {
            Vec3 at = p.m_146892_().m_82520_(0.0, -0.4, 0.0).m_82549_(dir.m_82490_(i * 0.8));
            sl.m_8624_(p, ParticleTypes.f_123745_, false,
                    at.f_82479_, at.f_82480_, at.f_82481_, 1, 0.02, 0.02, 0.02, 0.0);
        }
    }

    /**
     * What this item will say about one soul: a position when it can be located, otherwise
     * only words (burning, an unknown vault, or an offline carrier).
     */
    private static Lead lead(MinecraftServer server, UltimaState st,
                             UltimaState.Soul s) {
        if (s.burnedUntil > 0L) {
            // Minutes left, rounded up and never below 1. With 1201 ticks left, (1201 + 1199) /
            // 1200 = 2; a time already past still shows 1.
            long mins = Math.max(1L, (s.burnedUntil - server.m_129783_().m_46467_() + 1199L) / 1200L);
            return new Lead(null, null, Component.m_237110_(
                    "message.elsazo.seeker.burned", mins));
        }
        // Checks run in a fixed order: burning, then uncarried, then an online carrier, then a
        // backpack, then offline.
        if (s.carrier == null) {
            // An uncarried soul sits in the wielder's chest, if one is known
            UltimaState.ChestPos chest = st.wielder == null
                    ? null : st.chests.get(st.wielder);
            if (chest != null) {
                return new Lead(chest.dim(), Vec3.m_82512_(chest.pos()),
                        Component.m_237115_("message.elsazo.seeker.vault"));
            }
            return new Lead(null, null, Component.m_237115_(
                    "message.elsazo.seeker.vault_unknown"));
        }
        // An online carrier's live position takes priority over any backpack sharing the same
        // identity.
        ServerPlayer carrier = Identity.find(server, s.carrier);
        if (carrier != null) {
            return new Lead(carrier.m_9236_().m_46472_(), carrier.m_20182_(),
                    Component.m_237110_("message.elsazo.seeker.carrier",
                            Identity.name(server, s.carrier)));
        }
        // First pack whose identity matches wins.
        for (BackpackState.Pack pack : BackpackState.get(server).packs.values()) {
            if (pack.identity.equals(s.carrier)) {
                return new Lead(pack.dim, pack.pos, Component.m_237110_(
                        "message.elsazo.seeker.backpack", pack.name));
            }
        }
        return new Lead(null, null, Component.m_237115_("message.elsazo.seeker.offline"));
    }

    @Override
    public void m_7373_(@NotNull ItemStack stack, @Nullable Level level, @NotNull List<Component> lines,
                        @NotNull TooltipFlag flag) {
        lines.add(Component.m_237115_("tooltip.elsazo.soul_seeker")
                .m_130940_(ChatFormatting.GRAY));
    }
}
