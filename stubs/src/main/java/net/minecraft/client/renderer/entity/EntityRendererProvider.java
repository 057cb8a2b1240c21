// Stand-in for Minecraft's EntityRendererProvider: plain, written from this mod's calls.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.gui.Font;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.world.entity.Entity;

@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {
    EntityRenderer<T> m_174009_(Context context);

    public static class Context {
        private final EntityModelSet modelSet;
        private final ModelManager modelManager;
        private final Font font;

        /**
         * Minecraft's Context is built from more parts, among them the render dispatcher and item
         * renderer; here only these three.
         */
        public Context(EntityModelSet modelSet, ModelManager modelManager, Font font) {
            this.modelSet = modelSet;
            this.modelManager = modelManager;
            this.font = font;
        }

        /** bakeLayer */
        public ModelPart m_174023_(ModelLayerLocation layer) {
            return modelSet.m_171103_(layer);
        }

        /** getModelManager */
        public ModelManager m_266367_() {
            return modelManager;
        }

        /** getFont */
        public Font m_173586_() {
            return font;
        }
    }
}
