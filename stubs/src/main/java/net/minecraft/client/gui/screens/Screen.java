// Stand-in for Minecraft's Screen: init between the init events, widgets kept and rebuilt on resize, the Shift state; otherwise plain.
package net.minecraft.client.gui.screens;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class Screen {
    /** title */
    protected final Component f_96539_;
    /** minecraft */
    protected Minecraft f_96541_;
    /** font */
    protected Font f_96547_;
    /** width */
    public int f_96543_;
    /** height */
    public int f_96544_;
    /** children: the screen's widgets (nothing is drawn here, so the same list serves for renderables) */
    private final java.util.List<net.minecraft.client.gui.components.AbstractWidget> children = new java.util.ArrayList<>();
    private boolean initialized;
    /** Shift held, as the host's keyboard input sets it. */
    private static boolean shiftDown;

    protected Screen(Component title) {
        this.f_96539_ = title;
    }

    public Minecraft getMinecraft() {
        return f_96541_;
    }

    /** getTitle */
    public Component m_96636_() {
        return f_96539_;
    }

    /** init(Minecraft, int, int): the first time the widgets are built (with Forge's init events around),
     *  after that they are rebuilt for the new size. */
    public void m_6575_(Minecraft minecraft, int width, int height) {
        this.f_96541_ = minecraft;
        this.f_96547_ = minecraft == null ? null : minecraft.f_91062_;
        this.f_96543_ = width;
        this.f_96544_ = height;
        if (initialized) {
            m_232761_();
        } else {
            build();
        }
        initialized = true;
    }

    private void build() {
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.client.event.ScreenEvent.Init.Pre(this));
        m_7856_();
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.client.event.ScreenEvent.Init.Post(this));
    }

    /** init */
    protected void m_7856_() {
    }

    /** render */
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    /** renderBackground */
    public void m_280273_(GuiGraphics graphics) {
    }

    /** onClose */
    public void m_7379_() {
    }

    /** addRenderableWidget */
    protected <T extends net.minecraft.client.gui.components.AbstractWidget> T m_142416_(T widget) {
        addEventWidget(widget);
        return widget;
    }

    /** addEventWidget: a widget added by an init event's listener */
    public void addEventWidget(net.minecraft.client.gui.components.AbstractWidget widget) {
        children.add(widget);
    }

    /** children */
    public java.util.List<net.minecraft.client.gui.components.AbstractWidget> m_6702_() {
        return children;
    }

    /** rebuildWidgets */
    protected void m_232761_() {
        children.clear();
        build();
    }

    /** keyPressed */
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        return false;
    }

    /** hasShiftDown */
    public static boolean m_96638_() {
        return shiftDown;
    }

    /** What the host's keyboard input sets while Shift is held. */
    public static void setShiftDown(boolean down) {
        shiftDown = down;
    }

    /** hasControlDown: no keyboard here */
    public static boolean m_96637_() {
        return false;
    }

    /** setInitialFocus */
    protected void m_264313_(net.minecraft.client.gui.components.AbstractWidget widget) {
    }

    /** setFocused */
    public void m_7522_(net.minecraft.client.gui.components.AbstractWidget widget) {
    }

    /** tick */
    public void m_86600_() {
    }

    /** removed */
    public void m_7861_() {
    }

    /** mouseDragged */
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return false;
    }

    /** mouseReleased */
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        return false;
    }

    /** charTyped */
    public boolean m_5534_(char codePoint, int modifiers) {
        return false;
    }

    /** getTooltipFromItem: the stack's name */
    public static java.util.List<Component> m_280152_(Minecraft minecraft, net.minecraft.world.item.ItemStack stack) {
        return new java.util.ArrayList<>(java.util.List.of(stack.m_41786_()));
    }

    /** mouseClicked */
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        return false;
    }

    /** mouseScrolled */
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        return false;
    }

    /** isPauseScreen */
    public boolean m_7043_() {
        return true;
    }
}
