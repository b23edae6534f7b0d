package com.talnolix.item;

import com.talnolix.TalnoLix;
import com.talnolix.memory.MemoryDef;

import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * A Shore Shard: its tooltip names the memory it forges and, where there is
 * one, the tool that belongs with it. Always shows the enchantment glint.
 */
public class ShoreShardItem extends Item {

    /**
     * Memory id resolved through TalnoLix.id for the tooltip name.
     */
    private final String forges; // memory id

    /** The tool each shard points at, shown in the tooltip. */
    static final Map<String, String> TOOLS = Map.of(
            "dawn_shard",    "dawnbreak_pick",
            "eventide_shard","tidewalker_spade",
            "starlight_shard","reefcarver_axe",
            "midnight_shard","ossuary_pick",
            "moonlight_shard","hushstone_pick",
            "dusk_shard",    "emberfell_axe",
            "noon_shard",    "crowns_harvest");

    public ShoreShardItem(String forges, Properties props) {
        super(props);
        this.forges = forges;
    }

    public String forges() {
        return forges;
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip,
                        TooltipFlag flag) {
        tooltip.add(Component.m_237110_("item.shadowslave.shore_shard.forges",
                Component.m_237115_(MemoryDef.nameKey(
                        TalnoLix.id(forges)))).m_130940_(ChatFormatting.LIGHT_PURPLE));
        // Map.of rejects null keys, so a null forges id would throw here rather than return null.
        String tool = TOOLS.get(forges);
        if (tool != null) {
            tooltip.add(Component.m_237110_("item.shadowslave.shore_shard.tool",
                    Component.m_237115_(MemoryDef.nameKey(
                            TalnoLix.id(tool)))).m_130940_(ChatFormatting.AQUA));
        }
        tooltip.add(Component.m_237115_("item.shadowslave.shore_shard.tooltip").m_130940_(ChatFormatting.GRAY));
    }

    @Override
    public boolean m_5812_(ItemStack stack) {
        // The glint is shown whatever the stack's enchantments.
        return true;
    }
}
