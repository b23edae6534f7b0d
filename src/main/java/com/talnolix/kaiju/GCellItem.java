/*
 * Holds one CellStrain and, when used on a living entity, runs it through GCells. The target must
 * be a Mob that GCells.canInfect accepts and that GCells.infected does not report, and then
 * GCells.infect applies the strain where f_46443_ is false. The tooltip picks the key for its
 * first line from the strain.
 */
package com.talnolix.kaiju;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * A vial of cells. Used on a mob that can take the infection, it infects it with
 * the vial's strain and, outside creative mode, the vial is spent.
 */
public class GCellItem extends Item {

    /**
     * Fixed at construction; it picks both what infect applies and which tooltip key shows.
     */
    private final CellStrain strain;

    public GCellItem(Properties properties) {
        // Without a strain argument the vial carries CellStrain.G, which also selects the fixed
        // tooltip key.
        this(CellStrain.G, properties);
    }

    public GCellItem(CellStrain strain, Properties properties) {
        super(properties);
        this.strain = strain;
    }

    public CellStrain strain() { return strain; }

    @Override
    public InteractionResult m_6880_(ItemStack stack, Player player,
                                     LivingEntity target, InteractionHand hand) {
        // A non-Mob, or a target GCells.canInfect rejects, is refused before the infected check,
        // so it gets the refused message and never the already one. Messages are sent only where
        // f_46443_ is false, but FAIL returns on both sides.
        if (!(target instanceof Mob mob) || !GCells.canInfect(target)) {
            if (!player.m_9236_().f_46443_)
                player.m_5661_(Component.m_237115_("item.shadowslave.g_cell.refused")
                        .m_130940_(ChatFormatting.GRAY), true);
            return InteractionResult.FAIL;
        }
        if (GCells.infected(target)) {
            if (!player.m_9236_().f_46443_)
                player.m_5661_(Component.m_237115_("item.shadowslave.g_cell.already")
                        .m_130940_(ChatFormatting.GRAY), true);
            return InteractionResult.FAIL;
        }
        // Infection and the stack decrement happen only where f_46443_ is false, and
        // m_150110_().f_35937_ being true skips the decrement.
        if (!player.m_9236_().f_46443_) {
            GCells.infect(mob, strain);
            if (!player.m_150110_().f_35937_) stack.m_41774_(1);
        }
        // m_19078_ receives f_46443_, so the returned result is chosen from that flag.
        return InteractionResult.m_19078_(player.m_9236_().f_46443_);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level,
                        List<Component> tip, TooltipFlag flag) {
        // G uses a fixed key, while other strains append id(); a strain whose id() is "d" would
        // read item.shadowslave.cell.desc.d.
        String line = strain == CellStrain.G ? "item.shadowslave.g_cell.desc"
                : "item.shadowslave.cell.desc." + strain.id();
        tip.add(Component.m_237115_(line).m_130940_(ChatFormatting.DARK_PURPLE));
        // This second line is added for every strain.
        tip.add(Component.m_237115_("item.shadowslave.g_cell.desc2").m_130940_(ChatFormatting.GRAY));
    }
}
