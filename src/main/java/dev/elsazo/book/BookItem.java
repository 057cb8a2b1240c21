package dev.elsazo.book;

import dev.elsazo.data.ClaimEntry;
import dev.elsazo.data.ClaimStatus;
import dev.elsazo.data.PlayerIdentity;
import dev.elsazo.data.ZoneManager;

import java.util.List;
import java.util.UUID;

import moze_intel.projecte.api.ItemInfo;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * THE BOOK: remembers one item, and the Registry record it belongs to.
 *
 * A Book is pure data on the item itself, kept in the ItemStack NBT. Every
 * Book must interlock with the Registry: a Book whose {@link ClaimEntry} is
 * missing, or whose record is not {@code UNCLAIMED}, is destroyed on sight.
 */
public class BookItem extends Item
{

    /**
     * NBT key for the claim ID. getBookId reads it back, so renaming it leaves every existing Book
     * without an ID, and the interlock then destroys it.
     */
    public static final String BOOK_ID_KEY = "BookId";

    /**
     * NBT key for the nested ItemInfo. Only title and display read it; the interlock never looks
     * at it.
     */
    public static final String INFO_KEY = "Info";

    public BookItem(Properties properties)
    {
        super(properties);
    }

    /**
     * Create a Book stack for {@code claim}: its claim ID and its ItemInfo
     * are written into the NBT.
     */
    public static ItemStack newBookStack(Item bookItem, ClaimEntry claim)
    {
        var stack = new ItemStack(bookItem);
        var tag = stack.m_41784_();
        tag.m_128362_(BOOK_ID_KEY, claim.claimId);
        // The ItemInfo copy serves display only. The Registry record decides validity, so an
        // altered copy cannot keep a Book alive.
        tag.m_128365_(INFO_KEY, claim.item.write(new net.minecraft.nbt.CompoundTag()));
        return stack;
    }

    // ---- static helpers: the interlock -----------------------------------

    /** The claim ID a Book carries, or null if the stack has none. */
    @Nullable
    public static UUID getBookId(ItemStack stack)
    {
        var tag = stack.m_41783_();
        // A stack without the key yields null, which findValidBook treats like a missing record.
        if (tag != null && tag.m_128403_(BOOK_ID_KEY)) return tag.m_128342_(BOOK_ID_KEY);
        return null;
    }

    /** The ItemInfo the Book's NBT *claims* to remember (quick read), or null. */
    @Nullable
    public static ItemInfo getBookInfo(ItemStack stack)
    {
        var tag = stack.m_41783_();
        // Null here makes the title fall back to "?".
        return tag != null && tag.m_128441_(INFO_KEY) ? ItemInfo.read(tag.m_128469_(INFO_KEY)) : null;
    }

    /** What the Book is named for, in speech or hover text. */
    public static Component getBookTitle(ItemStack stack)
    {
        var info = getBookInfo(stack);
        // "?" keeps the name and hover text working for a Book with no stored item.
        return info == null ? Component.m_237113_("?") : info.createStack().m_41786_();
    }

    // ---- display -----------------------------------------------------------

    @Override
    public Component m_7626_(ItemStack stack)
    {
        return Component.m_237110_("tooltip.elsazo.book.recipe", new Object[]{getBookTitle(stack)});
    }

    @Override
    public boolean m_5812_(ItemStack stack)
    {
        return true;
    }

    @Override
    public void m_7373_(ItemStack stack, @org.jetbrains.annotations.Nullable Level level, List<Component> tooltip, TooltipFlag flag)
    {
        // Only a missing claim ID is flagged. A dangling or non-UNCLAIMED ID shows no warning,
        // since this check does not consult the Registry.
        if (getBookId(stack) == null)
            tooltip.add(Component.m_237115_("tooltip.elsazo.book.invalid").m_130940_(ChatFormatting.RED));
    }

    @Override
    public boolean m_142095_() { return false; }

    // ---- interlock enforcement -----------------------------------------------

    @Override
    public void m_6883_(ItemStack stack, Level level, Entity entity, int slot, boolean selected)
    {
        // Only server players are checked, and the Registry is looked up through the player's
        // server.
        if (level.f_46443_ || !(entity instanceof ServerPlayer player)) return;
        // With mask 31 the check runs only at tick counts that are multiples of 32, e.g. 64 and 96
        // but not 65. A Book can outlive its record by up to 31 ticks.
        if ((level.m_46467_() & 31L) != 0) return; // only check every 32 ticks

        var zones = ZoneManager.get(player.f_8924_);
        // Invalid Books are emptied inside this call, so the holder update below only ever sees a
        // valid UNCLAIMED record.
        var claim = findValidBook(zones, stack, "inventory of " + player.m_36316_().getName());

        // An UNCLAIMED Book in the inventory of someone other than its recorded
        // holder: record this player as the new holder.
        if (claim != null && claim.status == ClaimStatus.UNCLAIMED
                && !PlayerIdentity.getPlayerUuid(player).equals(claim.holderId))
        {
            // The holder follows whoever carries the Book, so the expiry sweep notifies the last
            // one.
            claim.holderId = PlayerIdentity.getPlayerUuid(player);
            zones.m_77762_();
        }
    }

    @Override
    public boolean onEntityItemUpdate(ItemStack stack, net.minecraft.world.entity.item.ItemEntity entity)
    {
        // Returning false leaves normal item-entity ticking untouched.
        if (!(entity.m_9236_() instanceof net.minecraft.server.level.ServerLevel level)) return false;
        // Same 32-tick sampling as the inventory check.
        if ((level.m_46467_() & 31L) != 0) return false;

        var zones = ZoneManager.get(level.m_7654_());
        if (findValidBook(zones, stack, "ground at " + entity.m_20183_()) == null)
        {
            // An invalid Book on the ground goes with its entity; true ends this tick's update.
            entity.m_146870_();
            return true;
        }
        return false;
    }

    /**
     * The shared interlock rule for a live Book: it must carry a claim ID,
     * that ID must point to a Registry record, and that record must be
     * UNCLAIMED. Any other Book is emptied and logged, and null is returned.
     */
    @Nullable
    private static ClaimEntry findValidBook(ZoneManager zones, ItemStack stack, String where)
    {
        var id = getBookId(stack);
        var claim = id == null ? null : zones.claimEntry(id);
        if (claim == null)
        {
            // The id may be null here, so the log shows "(null)" for a Book with no claim ID.
            zones.log("destroyed Book with no Registry row (" + id + ") in " + where);
            stack.m_41764_(0);
            return null;
        }
        // A record that is not UNCLAIMED has its Book in a chest, so any loose copy is a
        // duplicate.
        if (claim.status != ClaimStatus.UNCLAIMED)
        {
            zones.log("destroyed duplicate Book " + id + " (" + claim.item + ", "
                    + claim.status + " by " + claim.ownerId + ") found in " + where);
            stack.m_41764_(0);
            return null;
        }
        return claim;
    }
}
