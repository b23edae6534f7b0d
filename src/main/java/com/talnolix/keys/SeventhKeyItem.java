/*
 * Item class for the stacks that Keys.stack builds; it reads the key number from the stack tag to
 * decide the glint and gives every key the same tooltip.
 */
package com.talnolix.keys;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * A Key item; its number and owner live in the stack's tag. Only the
 * Keeper's key glints.
 */
public class SeventhKeyItem extends Item
{
    public SeventhKeyItem(Properties props) { super(props); }

    @Override
    public boolean m_5812_(ItemStack s)
    {
        // Only key number 7 glints; untagged stacks read 0 and do not glint.
        return Keys.keyOf(s) == Keys.KEEPER;
    }

    @Override
    public void m_7373_(ItemStack s, @Nullable Level level, List<Component> out, TooltipFlag flag)
    {
        // Both tooltip lines are fixed and show neither the stack's number nor its owner.
        out.add(Component.m_237115_("key.shadowslave.tooltip").m_130940_(ChatFormatting.GRAY));
        out.add(Component.m_237115_("key.shadowslave.tooltip_bound").m_130940_(ChatFormatting.DARK_PURPLE));
    }
}
