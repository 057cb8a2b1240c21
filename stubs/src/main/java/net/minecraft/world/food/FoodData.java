// Stand-in for Minecraft's FoodData: plain, written from this mod's calls.
package net.minecraft.world.food;

public class FoodData {
    private int foodLevel = 20;

    /** getFoodLevel */
    public int m_38702_() {
        return foodLevel;
    }

    /** setFoodLevel */
    public void m_38705_(int foodLevel) {
        this.foodLevel = foodLevel;
    }
    private float saturationLevel = 5.0f;
    /** getSaturationLevel */
    public float m_38722_() { return saturationLevel; }
    /** setSaturation */
    public void m_38717_(float v) { saturationLevel = v; }
    /** eat */
    public void m_38707_(int food, float saturation) { foodLevel = Math.min(food + foodLevel, 20); saturationLevel = Math.min(saturationLevel + food * saturation * 2.0f, foodLevel); }
    /** needsFood */
    public boolean m_38721_() { return foodLevel < 20; }
}
