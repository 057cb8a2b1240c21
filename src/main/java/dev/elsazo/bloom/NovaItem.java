/*
 * Implements an item whose EMC balance lives in a server-side NovaSavedData record, keyed by a
 * UUID in the stack's NBT. The stack itself keeps a cached copy under EMC_KEY for reads off the
 * server. assignNovaId binds a stack by creating a record seeded from any PENDING_KEY amount (set
 * by EmcRecipe) and clearing that key. refreshEmc and addEmc both bind first and then rewrite the
 * cache. The capability provider answers EMC holder queries from the record when on the server and
 * from the cache otherwise, and it changes the record only on the server under EXECUTE. Inventory
 * ticks bind the stack to the carrying player and refresh the cache every 20 ticks. An
 * entity-leave listener deletes the record when a dropped stack's entity is killed or discarded.
 */
package dev.elsazo.bloom;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import moze_intel.projecte.api.capabilities.PECapabilities;
import moze_intel.projecte.api.capabilities.block_entity.IEmcStorage;
import moze_intel.projecte.api.capabilities.item.IItemEmcHolder;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.util.thread.EffectiveSide;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Nova Star: an Item that exposes PECapabilities.EMC_HOLDER_ITEM_CAPABILITY through its own
 * capability provider. The EMC lives in {@link NovaSavedData} server-side; the item's NBT only
 * caches a value.
 */
@Mod.EventBusSubscriber(modid = "elsazo")
public class NovaItem extends Item {
    /**
     * Links the stack to its NovaSavedData record.
     */
    public static final String NOVA_ID_KEY = "NovaId";
    /**
     * Only a cache: every refresh or change overwrites it from the record.
     */
    public static final String EMC_KEY = "Emc";
    /**
     * Holds EMC set at crafting before the stack has a record. assignNovaId consumes it exactly
     * once.
     */
    public static final String PENDING_KEY = "Pending";

    public NovaItem(final Properties properties) {
        super(properties);
    }

    /** Binds this stack (if unbound) to a server record and returns its id. */
    public static UUID assignNovaId(final MinecraftServer server, final ItemStack stack, @Nullable final UUID holder) {
        final CompoundTag tag = stack.m_41784_();
        final NovaSavedData data = NovaSavedData.get(server);
        // A stored id is reused only while its record still exists. A stale id whose record was
        // removed falls through, and the stack is rebound to a fresh record.
        if (tag.m_128403_(NOVA_ID_KEY) && data.getEntry(tag.m_128342_(NOVA_ID_KEY)) != null) {
            return tag.m_128342_(NOVA_ID_KEY);
        }
        // Seeds the new record with the crafted pending amount. The key is dropped next so the
        // same amount cannot seed a second record.
        final UUID id = data.create(holder, tag.m_128454_(PENDING_KEY));
        tag.m_128362_(NOVA_ID_KEY, id);
        tag.m_128473_(PENDING_KEY);
        // Cache the record's current value on the stack.
        tag.m_128356_(EMC_KEY, data.getEntry(id).getEmc());
        return id;
    }

    /** Refreshes the cached value from the server record. */
    public static long refreshEmc(final MinecraftServer server, final ItemStack stack) {
        // Binds with no holder, so the lookup below always uses the stack's current id.
        final UUID id = assignNovaId(server, stack, null);
        final long emc = NovaSavedData.get(server).getEntry(id).getEmc();
        stack.m_41784_().m_128356_(EMC_KEY, emc);
        return emc;
    }

    public static long addEmc(final MinecraftServer server, final ItemStack stack, final long amount) {
        final UUID id = assignNovaId(server, stack, null);
        // Caches the total the record reports after the change, keeping the cache in step with the
        // record.
        final long emc = NovaSavedData.get(server).addEmc(id, amount);
        stack.m_41784_().m_128356_(EMC_KEY, emc);
        return emc;
    }

    /**
     * Cached stored value from the stack's NBT; falls back to the pending total when no cached
     * value is present.
     */
    public static long readStoredEmc(final ItemStack stack) {
        // A stack with no tag reads as 0.
        final CompoundTag tag = stack.m_41783_();
        if (tag == null) {
            return 0;
        }
        // The cache wins. Before the first binding only the crafted amount exists; for example, a
        // stack with Pending 1,500 and no Emc reads 1,500.
        return tag.m_128441_(EMC_KEY) ? tag.m_128454_(EMC_KEY) : tag.m_128454_(PENDING_KEY);
    }

    @Nullable
    public static UUID getNovaId(final ItemStack stack) {
        final CompoundTag tag = stack.m_41783_();
        // Reads only the NBT and never consults the server, so a removed record can still leave an
        // id here.
        return tag != null && tag.m_128403_(NOVA_ID_KEY) ? tag.m_128342_(NOVA_ID_KEY) : null;
    }

    @Override
    public ICapabilityProvider initCapabilities(final ItemStack stack, @Nullable final CompoundTag tag) {
        // Each stack gets its own provider. The holder methods act on the stack passed to each
        // call.
        return new EmcCapabilityProvider(stack);
    }

    @Nullable
    private static MinecraftServer currentServer() {
        // Returns null on the client side, which makes the holder methods fall back to
        // readStoredEmc.
        return EffectiveSide.get().isServer() ? ServerLifecycleHooks.getCurrentServer() : null;
    }

    /** EMC holder capability backed by the server record, or by the cached NBT off the server. */
    private static final class EmcCapabilityProvider implements IItemEmcHolder, ICapabilityProvider {
        /**
         * The provider is its own holder. One lazy optional is created and reused for every query.
         */
        private final LazyOptional<IItemEmcHolder> holder = LazyOptional.of(() -> this);

        EmcCapabilityProvider(final ItemStack stack) {
        }

        @Override
        public <T> @NotNull LazyOptional<T> getCapability(@NotNull final Capability<T> capability, @Nullable final Direction side) {
            // Returns the holder for the ProjectE EMC holder capability and empty for any other.
            return PECapabilities.EMC_HOLDER_ITEM_CAPABILITY.orEmpty(capability, this.holder);
        }

        @Override
        public long getStoredEmc(@NotNull final ItemStack stack) {
            final MinecraftServer server = currentServer();
            // On the server, every read also rewrites the cached value as a side effect.
            return server == null ? readStoredEmc(stack) : refreshEmc(server, stack);
        }

        @Override
        public long getMaximumEmc(@NotNull final ItemStack stack) {
            // EmcRecipe treats a holder as full only when stored equals this value, so a Nova in
            // its grid must hold Long.MAX_VALUE to match.
            return Long.MAX_VALUE;
        }

        @Override
        public long insertEmc(@NotNull final ItemStack stack, final long amount, final IEmcStorage.@NotNull EmcAction action) {
            if (amount <= 0) {
                return 0;
            }
            final MinecraftServer server = currentServer();
            final long stored = server == null ? readStoredEmc(stack) : refreshEmc(server, stack);
            // Caps the amount at the room left below Long.MAX_VALUE. Example: stored 10 and amount
            // Long.MAX_VALUE insert Long.MAX_VALUE - 10.
            final long inserted = Math.min(amount, Long.MAX_VALUE - stored);
            // Simulated calls and client calls report the amount that would fit without changing
            // anything.
            if (inserted > 0 && server != null && action == IEmcStorage.EmcAction.EXECUTE) {
                // Only the server changes the stored EMC.
                addEmc(server, stack, inserted);
            }
            return inserted;
        }

        @Override
        public long extractEmc(@NotNull final ItemStack stack, final long amount, final IEmcStorage.@NotNull EmcAction action) {
            if (amount <= 0) {
                return 0;
            }
            final MinecraftServer server = currentServer();
            final long stored = server == null ? readStoredEmc(stack) : refreshEmc(server, stack);
            // Never more than is stored. Example: stored 300 and a request of 500 extract 300.
            final long extracted = Math.min(amount, stored);
            if (extracted > 0 && server != null && action == IEmcStorage.EmcAction.EXECUTE) {
                // Extraction is a negative addition to the record, and the resulting total is
                // cached.
                addEmc(server, stack, -extracted);
            }
            return extracted;
        }
    }

    @Override
    public void m_6883_(@NotNull final ItemStack stack, @NotNull final Level level, @NotNull final Entity entity,
                        final int slot, final boolean selected) {
        // Acts only server-side and only for server players, so stacks in other inventories are
        // not bound here.
        if (level.f_46443_ || !(entity instanceof ServerPlayer player)) {
            return;
        }
        final UUID holder = dev.elsazo.data.PlayerIdentity.getPlayerUuid(player);
        // The player is passed as holder so that a newly created record gets one. setHolder then
        // sets the holder every tick, including on records that already exist, for example after
        // the stack changes hands.
        final UUID id = assignNovaId(player.f_8924_, stack, holder);
        NovaSavedData.get(player.f_8924_).setHolder(id, holder);
        // Refresh the cached EMC total once a second.
        if (player.f_19797_ % 20 == 0) {
            refreshEmc(player.f_8924_, stack);
        }
    }

    @NotNull
    @Override
    public InteractionResultHolder<ItemStack> m_7203_(@NotNull final Level level, @NotNull final Player player,
                                                      @NotNull final InteractionHand hand) {
        // The client opens the screen for the hand used. The server refreshes the cached value
        // from the record.
        final ItemStack stack = player.m_21120_(hand);
        if (level.f_46443_) {
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> dev.elsazo.client.bloom.NovaStarScreen.open(hand));
        } else if (player instanceof final ServerPlayer sp) {
            refreshEmc(sp.f_8924_, stack);
        }
        // The second argument is the client flag, so the result differs between the two sides.
        return InteractionResultHolder.m_19092_(stack, level.f_46443_);
    }

    @Override
    public boolean m_5812_(@NotNull final ItemStack stack) {
        // Glints while it holds EMC.
        return readStoredEmc(stack) > 0;
    }

    @Override
    public void m_7373_(@NotNull final ItemStack stack, @Nullable final Level level,
                        @NotNull final List<Component> tooltip, @NotNull final TooltipFlag flag) {
        // Shows the cached value with root-locale grouping, for example 1234567 as 1,234,567.
        tooltip.add(Component.m_237110_("tooltip.elsazo.nova.stored", String.format(Locale.ROOT, "%,d", readStoredEmc(stack)))
                .m_130940_(ChatFormatting.LIGHT_PURPLE));
        tooltip.add(Component.m_237115_("tooltip.elsazo.nova.use").m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237115_("tooltip.elsazo.nova.rules").m_130940_(ChatFormatting.DARK_GRAY));
    }

    /** Deletes the server record of a Nova whose item entity was killed or discarded. */
    @SubscribeEvent
    public static void onLeave(final EntityLeaveLevelEvent event) {
        // Ignores client levels and any entity that is not a dropped item.
        if (event.getLevel().m_5776_() || !(event.getEntity() instanceof final ItemEntity item)) {
            return;
        }
        final Entity.RemovalReason reason = item.m_146911_();
        final ItemStack stack = item.m_32055_();
        // Only killed or discarded entities count. Other removal reasons, such as unloading, keep
        // the record.
        if ((reason == Entity.RemovalReason.KILLED || reason == Entity.RemovalReason.DISCARDED)
                && !stack.m_41619_() && stack.m_41720_() instanceof NovaItem
                && getNovaId(stack) != null && event.getLevel().m_7654_() != null) {
            // A stack that was never bound has no id and so has no record to delete.
            NovaSavedData.get(event.getLevel().m_7654_()).remove(getNovaId(stack));
        }
    }
}
