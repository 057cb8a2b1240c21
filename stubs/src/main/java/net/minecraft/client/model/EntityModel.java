// Stand-in for Minecraft's EntityModel: plain, written from this mod's calls.
package net.minecraft.client.model;

import net.minecraft.world.entity.Entity;

public class EntityModel<T extends Entity> {
    protected EntityModel() {
    }
}
