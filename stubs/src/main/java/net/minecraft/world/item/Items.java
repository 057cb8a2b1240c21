// Stand-in for Minecraft's Items: plain, written from this mod's calls.
package net.minecraft.world.item;

public class Items {
    /** AIR */
    public static final Item f_41852_ = new Item(new Item.Properties());
    public static final Item f_151050_ = new Item(new Item.Properties());
    public static final Item f_151058_ = new Item(new Item.Properties());
    public static final Item f_41829_ = new Item(new Item.Properties());
    public static final Item f_41854_ = new Item(new Item.Properties());
    public static final Item f_41905_ = new Item(new Item.Properties());
    public static final Item f_41959_ = new Item(new Item.Properties());
    public static final Item f_41963_ = new Item(new Item.Properties());
    public static final Item f_41996_ = new Item(new Item.Properties());
    public static final Item f_41999_ = new Item(new Item.Properties());
    public static final Item f_42009_ = new Item(new Item.Properties());
    public static final Item f_42127_ = new Item(new Item.Properties());
    public static final Item f_42265_ = new Item(new Item.Properties());
    public static final Item f_42276_ = new Item(new Item.Properties());
    public static final Item f_42329_ = new Item(new Item.Properties());
    public static final Item f_42351_ = new Item(new Item.Properties());
    public static final Item f_42383_ = new Item(new Item.Properties());
    public static final Item f_42388_ = new Item(new Item.Properties());
    public static final Item f_42411_ = new Item(new Item.Properties());
    public static final Item f_42415_ = new Item(new Item.Properties());
    public static final Item f_42416_ = new Item(new Item.Properties());
    public static final Item f_42417_ = new Item(new Item.Properties());
    public static final Item f_42436_ = new Item(new Item.Properties());
    public static final Item f_42446_ = new Item(new Item.Properties());
    public static final Item f_42468_ = new Item(new Item.Properties());
    public static final Item f_42472_ = new Item(new Item.Properties());
    public static final Item f_42473_ = new Item(new Item.Properties());
    public static final Item f_42517_ = new Item(new Item.Properties());
    public static final Item f_42524_ = new Item(new Item.Properties());
    public static final Item f_42584_ = new Item(new Item.Properties());
    public static final Item f_42594_ = new Item(new Item.Properties());
    public static final Item f_42616_ = new Item(new Item.Properties());
    public static final Item f_42617_ = new Item(new Item.Properties());
    public static final Item f_42680_ = new Item(new Item.Properties());
    public static final Item f_42694_ = new Item(new Item.Properties());
    public static final Item f_42729_ = new Item(new Item.Properties());
    public static final Item f_42740_ = new Item(new Item.Properties());
}
