/*
 * Armor item for the Forged tiers that also provides static set checks for other code.
 * wearingFullSet walks the four armor slots and requires each one to hold a ForgedArmorItem whose
 * m_40401_() is the requested tier. essenceRegenMultiplier turns that check into a regen factor
 * taken from SoulConfig. The tooltip override adds localized set-bonus lines chosen by the tier's
 * fallen set and corrupted flag.
 */
package com.talnolix.forge;

import com.talnolix.config.SoulConfig;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public class ForgedArmorItem extends ArmorItem {

    /**
     * Only the four armor slots are checked; items held in either hand never count toward a set.
     */
    private static final EquipmentSlot[] PIECES = {EquipmentSlot.HEAD, EquipmentSlot.CHEST,
            EquipmentSlot.LEGS, EquipmentSlot.FEET};

    public ForgedArmorItem(ForgedTier tier, ArmorItem.Type type, Item.Properties properties) {
        super(tier, type, properties);
    }

    //Whether the player wears a complete set of this tier.
    public static boolean wearingFullSet(Player player, ForgedTier tier) {
        for (EquipmentSlot slot : PIECES) {
            // An empty slot or a non-Forged item fails the instanceof, so one missing piece ends
            // the loop with false.
            if (!(player.m_6844_(slot).m_41720_() instanceof ForgedArmorItem piece)
                    || piece.m_40401_() != tier) {
                return false;
            }
        }
        return true;
    }

    //Multiplies essence recovery while wearing a full Shardforged set.
    public static float essenceRegenMultiplier(Player player) {
        // With SHARDFORGED_SET_REGEN at 0.25, a full set returns 1.25; anything less returns the
        // neutral 1.0.
        return wearingFullSet(player, ForgedTier.SHARDFORGED)
                ? 1.0f + SoulConfig.SHARDFORGED_SET_REGEN.get().floatValue() : 1.0f;
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip,
            TooltipFlag flag) {
        // Null when the material is not a ForgedTier, which skips both branches below.
        ForgedTier tier = m_40401_() instanceof ForgedTier forged ? forged : null;
        if (tier == ForgedTier.SHARDFORGED) {
            tooltip.add(Component.m_237115_("item.shadowslave.shardforged.set_bonus").m_130940_(ChatFormatting.GRAY));
        }
        // A plain tier and its corrupted twin share one fallen set and so share the set_bonus key;
        // only the corrupted one also gets the corrupted_bonus line.
        if (tier != null && tier.fallenSet() != null) {
            String id = "item.shadowslave." + tier.fallenSet().id();
            tooltip.add(Component.m_237115_(id + ".set_bonus").m_130940_(ChatFormatting.GRAY));
            if (tier.corrupted()) {
                tooltip.add(Component.m_237115_(id + ".corrupted_bonus").m_130940_(ChatFormatting.DARK_PURPLE));
            }
        }
    }
}
