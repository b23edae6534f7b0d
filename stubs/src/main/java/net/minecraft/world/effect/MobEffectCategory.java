// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.effect;

import net.minecraft.ChatFormatting;

public enum MobEffectCategory {
    BENEFICIAL(ChatFormatting.BLUE), HARMFUL(ChatFormatting.RED), NEUTRAL(ChatFormatting.BLUE);
    private final ChatFormatting tooltipFormatting;
    MobEffectCategory(ChatFormatting f) { this.tooltipFormatting = f; }
    public ChatFormatting m_19497_() { return tooltipFormatting; }
}
