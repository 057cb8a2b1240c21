/*
 * Keeps one backpack per owner UUID as saved world data, each holding a 41-slot container, a name,
 * a dimension and position, and a creation time. get obtains the shared instance from the server,
 * passing load for stored data and the constructor for a fresh state. create and load both
 * register a callback on each pack's container that calls m_77762_ on this state. m_7176_ writes
 * every pack with its occupied slots into a "Packs" list, which load reads back.
 */
package dev.elsazo.backpack;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BackpackState extends SavedData {
    private static final String NAME = "elsazo_backpacks";
    /**
     * 17 + 16 + 8 = 41 slots, so every slot index fits the signed byte written as "Slot".
     */
    public static final int SIZE = 17 + 16 + 8;

    public static final class Pack {
        public final UUID owner;
        public final UUID identity;
        public final String name;
        public ResourceKey<Level> dim;
        public Vec3 pos;
        public final long created;
        public final SimpleContainer items = new SimpleContainer(SIZE);
        /** A pack flagged as ultima never counts as empty. */
        public boolean ultima;
        /** UUID of the entity linked to this pack, if any. */
        @Nullable public UUID entity;

        Pack(UUID owner, UUID identity, String name, ResourceKey<Level> dim, Vec3 pos, long created) {
            this.owner = owner;
            this.identity = identity;
            this.name = name;
            this.dim = dim;
            this.pos = pos;
            this.created = created;
        }

        public boolean empty() {
            return items.m_7983_() && !ultima;
        }
    }

    /**
     * Keyed by owner, so there is at most one pack per owner.
     */
    public final Map<UUID, Pack> packs = new HashMap<>();

    public static BackpackState get(MinecraftServer server) {
        return server.m_129783_().m_8895_()
                .m_164861_(BackpackState::load, BackpackState::new, NAME);
    }

    Pack create(UUID owner, UUID identity, String name, ResourceKey<Level> dim, Vec3 pos) {
        // Creation time is wall-clock milliseconds and is saved as "Created".
        Pack p = new Pack(owner, identity, name, dim, pos, System.currentTimeMillis());
        p.items.m_19164_(c -> m_77762_());
        // Putting under the same owner replaces any earlier pack of that owner, with its items.
        packs.put(owner, p);
        m_77762_();
        return p;
    }

    @Override
    public @NotNull CompoundTag m_7176_(@NotNull CompoundTag tag) {
        ListTag list = new ListTag();
        for (Pack p : packs.values()) {
            CompoundTag t = new CompoundTag();
            t.m_128362_("Owner", p.owner);
            t.m_128362_("Identity", p.identity);
            t.m_128359_("Name", p.name);
            // The dimension is stored as its location string; load rebuilds the level key from it.
            t.m_128359_("Dim", p.dim.m_135782_().toString());
            t.m_128347_("X", p.pos.f_82479_); t.m_128347_("Y", p.pos.f_82480_); t.m_128347_("Z", p.pos.f_82481_);
            t.m_128356_("Created", p.created);
            t.m_128379_("Ultima", p.ultima);
            // Written only when set; load turns an absent "Entity" key back into null.
            if (p.entity != null) t.m_128362_("Entity", p.entity);
            ListTag items = new ListTag();
            for (int i = 0; i < SIZE; i++) {
                ItemStack s = p.items.m_8020_(i);
                if (!s.m_41619_()) {
                    CompoundTag it = s.m_41739_(new CompoundTag());
                    // Each stored stack carries its slot, so skipped slots need no entry and load
                    // can put stacks back in place.
                    it.m_128344_("Slot", (byte) i);
                    items.add(it);
                }
            }
            t.m_128365_("Items", items);
            list.add(t);
        }
        tag.m_128365_("Packs", list);
        return tag;
    }

    private static BackpackState load(CompoundTag tag) {
        BackpackState st = new BackpackState();
        for (Tag e : tag.m_128437_("Packs", 10)) {
            CompoundTag t = (CompoundTag) e;
            ResourceKey<Level> dim = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation(t.m_128461_("Dim")));
            Pack p = new Pack(t.m_128342_("Owner"), t.m_128342_("Identity"), t.m_128461_("Name"),
                    dim, new Vec3(t.m_128459_("X"), t.m_128459_("Y"), t.m_128459_("Z")), t.m_128454_("Created"));
            p.ultima = t.m_128471_("Ultima");
            p.entity = t.m_128403_("Entity") ? t.m_128342_("Entity") : null;
            for (Tag ie : t.m_128437_("Items", 10)) {
                CompoundTag it = (CompoundTag) ie;
                // & 255 turns the signed byte back into 0–255, e.g. a stored -1 reads as 255,
                // which the SIZE check then drops.
                int slot = it.m_128445_("Slot") & 255;
                if (slot < SIZE) p.items.m_6836_(slot, ItemStack.m_41712_(it));
            }
            // Restored packs are built without create, so the callback is registered here again;
            // otherwise container changes would not reach m_77762_.
            p.items.m_19164_(c -> st.m_77762_());
            st.packs.put(p.owner, p);
        }
        return st;
    }
}
