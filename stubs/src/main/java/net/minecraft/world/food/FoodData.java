// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.food;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

// A player's hunger: food level, saturation and exhaustion, ticked by the player.
public class FoodData {
    private int foodLevel = 20, tickTimer, lastFoodLevel = 20;
    private float saturationLevel = 5.0F, exhaustionLevel;

    public void m_38707_(int food, float saturationModifier) { // eat
        foodLevel = Math.min(food + foodLevel, 20);
        saturationLevel = Math.min(saturationLevel + food * saturationModifier * 2.0F, foodLevel);
    }
    public void m_38712_(Item item, ItemStack stack) { m_38712_(item, stack, null); }
    public void m_38712_(Item item, ItemStack stack, LivingEntity entity) {
        FoodProperties food = item.getFoodProperties(stack, entity);
        if (food != null) m_38707_(food.m_38744_(), food.m_38745_());
    }
    public void m_38710_(Player player) { // tick
        Difficulty difficulty = player.m_9236_().m_46791_();
        lastFoodLevel = foodLevel;
        if (exhaustionLevel > 4.0F) {
            exhaustionLevel -= 4.0F;
            if (saturationLevel > 0.0F) saturationLevel = Math.max(saturationLevel - 1.0F, 0.0F);
            else if (difficulty != Difficulty.PEACEFUL) foodLevel = Math.max(foodLevel - 1, 0);
        }
        boolean hurt = player.m_21223_() < player.m_21233_();
        // Neither healing branch checks the naturalRegeneration game rule in this stub, while in
        // Minecraft both need that rule to be on.
        if (saturationLevel > 0.0F && hurt && foodLevel >= 20) {
            if (++tickTimer >= 10) {
                float f = Math.min(saturationLevel, 6.0F);
                player.m_5634_(f / 6.0F);
                m_38703_(f);
                tickTimer = 0;
            }
        } else if (foodLevel >= 18 && hurt) {
            if (++tickTimer >= 80) { player.m_5634_(1.0F); m_38703_(6.0F); tickTimer = 0; }
        } else if (foodLevel <= 0) {
            if (++tickTimer >= 80) {
                float h = player.m_21223_();
                if (h > 10.0F || difficulty == Difficulty.HARD || h > 1.0F && difficulty == Difficulty.NORMAL)
                    player.m_6469_(player.m_269291_().m_269064_(), 1.0F);
                tickTimer = 0;
            }
        } else tickTimer = 0;
    }
    public void m_38715_(CompoundTag t) { // read
        if (t.m_128425_("foodLevel", 99)) {
            foodLevel = t.m_128451_("foodLevel"); tickTimer = t.m_128451_("foodTickTimer");
            saturationLevel = t.m_128457_("foodSaturationLevel"); exhaustionLevel = t.m_128457_("foodExhaustionLevel");
        }
    }
    public void m_38719_(CompoundTag t) { // write
        t.m_128405_("foodLevel", foodLevel); t.m_128405_("foodTickTimer", tickTimer);
        t.m_128350_("foodSaturationLevel", saturationLevel); t.m_128350_("foodExhaustionLevel", exhaustionLevel);
    }
    public int m_38702_() { return foodLevel; }
    public int m_38708_() { return lastFoodLevel; }
    public boolean m_38721_() { return foodLevel < 20; }
    public void m_38703_(float exhaustion) { exhaustionLevel = Math.min(exhaustionLevel + exhaustion, 40.0F); }
    public float m_150380_() { return exhaustionLevel; }
    public float m_38722_() { return saturationLevel; }
    public void m_38705_(int food) { foodLevel = food; }
    public void setFoodLevel(int food) { m_38705_(food); }
    public void m_38717_(float saturation) { saturationLevel = saturation; }
    public void setSaturation(float saturation) { m_38717_(saturation); }
    public void m_150378_(float exhaustion) { exhaustionLevel = exhaustion; }
}
