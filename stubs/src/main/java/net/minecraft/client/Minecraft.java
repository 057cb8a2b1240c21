// Stand-in for Minecraft's Minecraft: the client's one instance; setScreen removes the old screen and inits the new; otherwise plain.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    /** level: none while no world is open (the stand-in host has no window). */
    public ClientLevel f_91073_;
    /** player */
    public LocalPlayer f_91074_;
    /** screen */
    public Screen f_91080_;
    /** font */
    public final Font f_91062_ = new Font();
    /** gui */
    public final net.minecraft.client.gui.Gui f_91065_ = new net.minecraft.client.gui.Gui();
    /** options */
    public final net.minecraft.client.Options f_91066_ = new net.minecraft.client.Options();
    /** gameRenderer */
    public final net.minecraft.client.renderer.GameRenderer f_91063_ = new net.minecraft.client.renderer.GameRenderer();
    /** gameMode: none while no world is open */
    public net.minecraft.client.multiplayer.MultiPlayerGameMode f_91072_;
    private net.minecraft.world.entity.Entity cameraEntity;

    private final Window window = new Window();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final EntityModelSet entityModels = new EntityModelSet();
    private final BlockEntityRenderDispatcher blockEntityRenderDispatcher = new BlockEntityRenderDispatcher();
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final ItemRenderer itemRenderer = new ItemRenderer();

    /** getConnection: none while no world is open */
    public net.minecraft.client.multiplayer.ClientPacketListener m_91403_() {
        return f_91074_ == null ? null : f_91074_.f_108617_;
    }

    /** getCameraEntity */
    public net.minecraft.world.entity.Entity m_91288_() {
        return cameraEntity;
    }

    /** setCameraEntity */
    public void m_91118_(net.minecraft.world.entity.Entity entity) {
        cameraEntity = entity;
    }

    /** getInstance */
    public static Minecraft m_91087_() {
        return INSTANCE;
    }

    /** getWindow */
    public Window m_91268_() {
        return window;
    }

    /** getFrameTime: the partial tick of the frame being drawn. */
    public float m_91296_() {
        // Always 0 in this stub, while Minecraft gives the partial tick between game ticks for the
        // frame.
        return 0.0F;
    }

    /** shouldEntityAppearGlowing (the mod's glow mixin hooks here) */
    public boolean shouldEntityAppearGlowing(net.minecraft.world.entity.Entity entity) {
        // Always false in this stub. Minecraft's returns true for entities that are currently
        // glowing, and for players when a spectator holds the outline key.
        return false;
    }

    /** resizeDisplay */
    public void m_5741_() {
    }

    /** setScreen */
    public void m_91152_(Screen screen) {
        if (f_91080_ != null && f_91080_ != screen) {
            f_91080_.m_7861_();
        }
        // A null screen only clears the screen here. Minecraft opens the title screen when no
        // world is loaded, and the death screen for a dead player.
        this.f_91080_ = screen;
        if (screen != null) {
            screen.m_6575_(this, window.m_85445_(), window.m_85446_());
        }
    }

    /** renderBuffers */
    public RenderBuffers m_91269_() {
        return renderBuffers;
    }

    /** getBlockEntityRenderDispatcher */
    public BlockEntityRenderDispatcher m_167982_() {
        return blockEntityRenderDispatcher;
    }

    /** getBlockRenderer */
    public BlockRenderDispatcher m_91289_() {
        return blockRenderer;
    }

    /** getEntityRenderDispatcher */
    public EntityRenderDispatcher m_91290_() {
        return entityRenderDispatcher;
    }

    /** getItemRenderer */
    public ItemRenderer m_91291_() {
        return itemRenderer;
    }

    /** getEntityModels */
    public EntityModelSet m_167973_() {
        return entityModels;
    }

    private final net.minecraft.client.sounds.SoundManager soundManager = new net.minecraft.client.sounds.SoundManager();
    private final net.minecraft.client.resources.SkinManager skinManager = new net.minecraft.client.resources.SkinManager();

    /** getSoundManager */
    public net.minecraft.client.sounds.SoundManager m_91106_() {
        return soundManager;
    }

    /** isPaused */
    public boolean m_91104_() {
        // Never paused in this stub. Minecraft pauses a single-player game while a pausing screen
        // is open.
        return false;
    }

    /** getSkinManager */
    public net.minecraft.client.resources.SkinManager m_91109_() {
        return skinManager;
    }
}
