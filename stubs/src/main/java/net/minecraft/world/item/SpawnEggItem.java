// Stand-in for Minecraft's SpawnEggItem: plain, written from this mod's calls.
package net.minecraft.world.item;

public class SpawnEggItem extends Item {
    public SpawnEggItem(net.minecraft.world.entity.EntityType<? extends net.minecraft.world.entity.Mob> type, int backColor, int highlightColor, Properties properties) { super(properties); this.type = type; }
    private final net.minecraft.world.entity.EntityType<?> type;
    /** getType */
    public net.minecraft.world.entity.EntityType<?> m_43228_(net.minecraft.nbt.CompoundTag tag) { return type; }
}
