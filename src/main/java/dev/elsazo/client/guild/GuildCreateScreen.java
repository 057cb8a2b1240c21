/*
 * Lets the player choose a tag name and a color, then found a guild with them. A GuildPacket
 * snapshot, which updateGuild replaces, supplies taken names, the join cooldown and status
 * messages. validateName combines that snapshot with the typed name and the player's ingot count.
 * Its result both enables the found button and feeds the status line drawn each frame. Clicks on
 * the color grid set selectedColor, which the preview draws and the found button sends, with the
 * name, as a CREATE action.
 */
package dev.elsazo.client.guild;

import dev.elsazo.admin.DevBuild;
import dev.elsazo.client.BevelContainerScreen;
import dev.elsazo.client.SizedScreen;
import dev.elsazo.guild.GuildManager;
import dev.elsazo.guild.GuildPacket;
import dev.elsazo.guild.NameFilter;
import dev.elsazo.registry.ItemRegistry;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GuildCreateScreen extends Screen implements SizedScreen {
    private static final int WIDTH = 236;
    private static final int HEIGHT = 196;
    private static final int SLOT_SIZE = 16;

    /** Kept current by updateGuild. */
    private GuildPacket guild;
    /**
     * Top-left corner of the centered panel, recomputed by m_7856_; every drawn position and every
     * grid hit test is an offset from it.
     */
    private int left;
    private int top;

    @Override
    public int getWidth() { return WIDTH; }

    @Override
    public int getHeight() { return HEIGHT; }

    /**
     * Persists across m_7856_ calls so a rebuilt name box gets the typed text back; it is
     * uppercase once the responder has run.
     */
    private String guildName = "";
    /**
     * Index into GuildManager.GUILD_COLORS, read by the preview, the grid highlight and the CREATE
     * action, so it must stay below that array's length; grid clicks only set it to an index
     * inside the array.
     */
    private int selectedColor = 15;

    private EditBox nameBox;
    private Button foundButton;

    /** Message from the latest guild update; cleared when the name is edited. */
    @Nullable
    private Component statusMessage;

    GuildCreateScreen(GuildPacket guild) {
        super(Component.m_237115_("gui.elsazo.guild.create_title"));
        this.guild = guild;
    }

    /** Replaces the guild snapshot and shows its message, if it carries one. */
    void updateGuild(GuildPacket guild) {
        this.guild = guild;
        // The packet's name field goes through parseComponent, and only a non-null result replaces
        // statusMessage, so an update without a message leaves the earlier one showing.
        Component message = GuildClientHandler.parseComponent(guild.getName());
        if (message != null) statusMessage = message;
        // Revalidates because the new snapshot may change the taken names or the cooldown; the
        // null check covers updates that arrive before m_7856_ has created the button.
        if (foundButton != null) foundButton.f_93623_ = validateName() == null;
    }

    /**
     * Sums the counts of all matching stacks in the player's inventory list, so stacks of 3 and 2
     * give 5; with no local player it returns 0.
     */
    private int countIngots() {
        Minecraft mc = Minecraft.m_91087_();
        int total = 0;
        if (mc.f_91074_ != null) {
            for (ItemStack stack : mc.f_91074_.m_150109_().f_35974_) {
                if (stack.m_150930_(ItemRegistry.celestiumIngot.get())) {
                    total += stack.m_41613_();
                }
            }
        }
        return total;
    }

    /** Dev build in creative: founding bypasses the ingot check and costs nothing. */
    private boolean isFreeCreation() {
        return DevBuild.IS_DEV && Minecraft.m_91087_().f_91074_ != null
                && Minecraft.m_91087_().f_91074_.m_150110_().f_35937_;
    }

    /** Returns why the current name can't be used, or null if it is acceptable. */
    @Nullable
    private Component validateName() {
        // Checks run in a fixed order and the first failure is returned: filter, taken name,
        // ingots, cooldown. A name that is taken, from a player who also has no ingot, reports
        // name_taken.
        String nameError = NameFilter.validateName(guildName);
        if (nameError != null) return Component.m_237115_(nameError);
        for (GuildPacket.GuildListing listing : guild.getListings()) {
            // Case-insensitive, so a listing named "Abc" blocks "ABC".
            if (listing.name().equalsIgnoreCase(guildName)) {
                return Component.m_237115_("message.elsazo.guild.name_taken");
            }
        }
        if (!isFreeCreation() && countIngots() < 1) {
            return Component.m_237115_("message.elsazo.guild.need_ingot");
        }
        if (guild.getJoinCooldown() > 0) {
            return Component.m_237110_("message.elsazo.guild.hop_wait",
                    GuildScreen.formatDuration(guild.getJoinCooldown()));
        }
        return null;
    }

    @Override
    protected void m_7856_() {
        // Recomputed on every call, so a resized window re-centers the panel.
        this.left = (this.f_96543_ - WIDTH) / 2;
        this.top = (this.f_96544_ - HEIGHT) / 2;

        // Name input — six letters/digits, uppercased as typed.
        nameBox = new EditBox(this.f_96547_, left + 8, top + 34, 90, 18,
                Component.m_237115_("gui.elsazo.guild.name"));
        nameBox.m_94199_(6);
        nameBox.m_94153_(text -> text.chars().allMatch(Character::isLetterOrDigit));
        nameBox.m_257771_(Component.m_237115_("gui.elsazo.guild.name").m_130940_(ChatFormatting.DARK_GRAY));
        // The text is restored before the responder is attached, so restoring it neither clears
        // statusMessage nor runs validation.
        nameBox.m_94144_(guildName);
        nameBox.m_94151_(text -> {
            guildName = text.toUpperCase(java.util.Locale.ROOT);
            statusMessage = null;
            // Setting the uppercased text fires this responder again, but on that pass text
            // already equals guildName, so the re-entry stops here instead of looping.
            if (!text.equals(guildName)) {
                nameBox.m_94144_(guildName);
            }
            // Null on the first m_7856_ call, because the responder can run before foundButton is
            // assigned below.
            if (foundButton != null) foundButton.f_93623_ = validateName() == null;
        });
        m_142416_(nameBox);
        m_264313_(nameBox);

        this.foundButton = m_142416_(Button.m_253074_(
                Component.m_237115_("gui.elsazo.guild.found").m_130940_(ChatFormatting.GOLD),
                btn -> GuildClientHandler.sendAction(GuildManager.GuildAction.CREATE,
                        new java.util.UUID(0, 0), selectedColor, guildName))
                .m_252987_(left + WIDTH - 8 - 90, top + HEIGHT - 26, 90, 18).m_253136_());
        // Sets the starting state without waiting for an edit, for example for a restored name or
        // a player with no ingots.
        this.foundButton.f_93623_ = validateName() == null;

        // Goes back with the latest snapshot, which updateGuild may have replaced since this
        // screen opened.
        m_142416_(Button.m_253074_(Component.m_237115_("gui.back"),
                btn -> Minecraft.m_91087_().m_91152_(new GuildScreen(this.guild)))
                .m_252987_(left + 8, top + HEIGHT - 26, 60, 18).m_253136_());
    }

    @Override
    public void m_88315_(@NotNull GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(guiGraphics);
        BevelContainerScreen.drawBevelFrame(guiGraphics, left, top, WIDTH, HEIGHT);

        guiGraphics.m_280614_(this.f_96547_, this.f_96539_, left + 8, top + 8, 0x404040, false);
        guiGraphics.m_280614_(this.f_96547_,
                Component.m_237115_("gui.elsazo.guild.name_rules"),
                left + 8, top + 22, 0x707070, false);

        // Enlarged tag preview over the name input.
        String preview = guildName.isEmpty() ? "NAME" : guildName;
        guiGraphics.m_280168_().m_85836_();
        guiGraphics.m_280168_().m_252880_(left + 110, top + 36, 0);
        guiGraphics.m_280168_().m_85841_(2.0f, 2.0f, 1.0f);
        guiGraphics.m_280614_(this.f_96547_,
                GuildClientHandler.formatTag(preview, GuildManager.GUILD_COLORS[selectedColor]),
                0, 0, 0xFFFFFF, true);
        guiGraphics.m_280168_().m_85849_();

        // Color grid.
        int gridX = left + (WIDTH - 8 * SLOT_SIZE) / 2;
        int gridY = top + 62;
        for (int i = 0; i < GuildManager.GUILD_COLORS.length; i++) {
            // The column is i % 8 and the row is i / 8, so index 10 sits in column 2, row 1, at
            // gridX + 32, gridY + 16.
            int sx = gridX + (i % 8) * SLOT_SIZE;
            int sy = gridY + (i / 8) * SLOT_SIZE;
            // The hover area stops one pixel short of the slot size, matching the drawn border and
            // leaving a 1-pixel gap between swatches; m_6375_ uses the same bounds.
            boolean hover = mouseX >= sx && mouseX < sx + SLOT_SIZE - 1
                    && mouseY >= sy && mouseY < sy + SLOT_SIZE - 1;
            int border = i == selectedColor ? 0xFFFFFFFF : (hover ? 0xFF8A6A2A : 0xFF3A2A18);
            guiGraphics.m_280509_(sx, sy, sx + SLOT_SIZE - 1, sy + SLOT_SIZE - 1, border);
            guiGraphics.m_280509_(sx + 1, sy + 1, sx + SLOT_SIZE - 2, sy + SLOT_SIZE - 2,
                    0xFF000000 | GuildManager.GUILD_COLORS[i]);
        }

        // Cost line and live name-status line, below four grid rows.
        int infoY = gridY + 4 * SLOT_SIZE + 6;
        // Counted every frame, so ingots gained or spent while the screen is open show up; the
        // line color uses the same test as need_ingot in validateName, a count above zero or free
        // creation.
        Component cost = isFreeCreation()
                ? Component.m_237115_("gui.elsazo.guild.cost_free")
                : Component.m_237110_("gui.elsazo.guild.cost", countIngots());
        guiGraphics.m_280649_(this.f_96547_, BevelContainerScreen.ellipsize(this.f_96547_, cost, WIDTH - 16),
                left + 8, infoY, countIngots() > 0 || isFreeCreation() ? 0x2E7D32 : 0xB03030, false);
        // A server message takes priority over local validation; with an empty name and no message
        // nothing is drawn, so a fresh screen shows no error.
        Component nameStatus = statusMessage != null ? statusMessage
                : guildName.isEmpty() ? null : validateName();
        if (nameStatus != null) {
            BevelContainerScreen.drawWrappedText(guiGraphics, this.f_96547_, nameStatus,
                    left + 8, infoY + 12, WIDTH - 16, 0xB03030, 2);
        } else if (!guildName.isEmpty()) {
            guiGraphics.m_280614_(this.f_96547_, Component.m_237115_("gui.elsazo.guild.name_ok"),
                    left + 8, infoY + 12, 0x2E7D32, false);
        }

        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Mirrors the grid geometry in m_88315_; the two must change together, or clicks will
        // select a different swatch from the one highlighted under the cursor.
        int gridX = left + (WIDTH - 8 * SLOT_SIZE) / 2;
        int gridY = top + 62;
        for (int i = 0; i < GuildManager.GUILD_COLORS.length; i++) {
            int sx = gridX + (i % 8) * SLOT_SIZE;
            int sy = gridY + (i / 8) * SLOT_SIZE;
            if (mouseX >= sx && mouseX < sx + SLOT_SIZE - 1 && mouseY >= sy && mouseY < sy + SLOT_SIZE - 1) {
                // The click is consumed so it never reaches the widgets. Picking a color sends
                // nothing and does not revalidate, since the color is only read when the found
                // button is pressed.
                selectedColor = i;
                return true;
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
