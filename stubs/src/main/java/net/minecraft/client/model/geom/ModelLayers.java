// Stand-in for Minecraft's ModelLayers: plain, written from this mod's calls.
package net.minecraft.client.model.geom;

import net.minecraft.resources.ResourceLocation;

public class ModelLayers {
    /** PLAYER */
    public static final ModelLayerLocation f_171162_ = layer("player", "main");
    /** PLAYER_INNER_ARMOR */
    public static final ModelLayerLocation f_171164_ = layer("player", "inner_armor");
    /** PLAYER_OUTER_ARMOR */
    public static final ModelLayerLocation f_171165_ = layer("player", "outer_armor");
    /** IRON_GOLEM */
    public static final ModelLayerLocation f_171192_ = layer("iron_golem", "main");
    /** CHEST */
    public static final ModelLayerLocation f_171275_ = layer("chest", "main");

    /**
     * Minecraft also adds each layer to a set of all layers; here none.
     */
    private static ModelLayerLocation layer(String model, String layer) {
        return new ModelLayerLocation(new ResourceLocation("minecraft", model), layer);
    }
}
