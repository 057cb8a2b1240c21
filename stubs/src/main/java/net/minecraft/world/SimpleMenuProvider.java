// Stand-in for Minecraft's SimpleMenuProvider: plain, written from this mod's calls.
package net.minecraft.world;

public class SimpleMenuProvider implements MenuProvider {
    private final net.minecraft.world.inventory.MenuConstructor menuConstructor;
    private final net.minecraft.network.chat.Component title;

    public SimpleMenuProvider(net.minecraft.world.inventory.MenuConstructor menuConstructor, net.minecraft.network.chat.Component title) {
        this.menuConstructor = menuConstructor;
        this.title = title;
    }

    @Override public net.minecraft.network.chat.Component m_5446_() { return title; }

    @Override
    public net.minecraft.world.inventory.AbstractContainerMenu m_7208_(int containerId, net.minecraft.world.entity.player.Inventory inventory, net.minecraft.world.entity.player.Player player) {
        return menuConstructor.m_7208_(containerId, inventory, player);
    }
}
