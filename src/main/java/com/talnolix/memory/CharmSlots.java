/*
 * Decides which charm memories count as worn and keeps their attribute modifiers in step. Without
 * Curios it uses each entry's charmSlotted flag, capped at SLOTS; with Curios it counts the stacks
 * in the charm slot whose nonce matches the stored entry. place puts a memory into a slot, slotted
 * and capacity report the current state, and applyAttributes removes every charm modifier before
 * adding back those of the worn entries, so it can be called again after any change.
 */
package com.talnolix.memory;

import com.talnolix.compat.CuriosCompat;
import com.talnolix.soul.SoulData;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * 饰品命魂槽。
 *
 * <p>无 Curios 时使用自有储存，Curios 在场时以其 "charm" 槽为准；
 * 并负责同步已上槽饰品命魂的属性修饰。
 */
public final class CharmSlots {

    /** Curios 槽位类型。 */
    public static final String CHARM = "charm";

    /** 自有储存下的饰品槽上限；Curios 在场时以其 Charm Slots 一栏为准。 */
    public static final int SLOTS = 20;

    private CharmSlots() {
    }

    public static boolean isCharm(ItemStack stack) {
        // A stack is a charm when its curio slot equals CHARM.
        return CHARM.equals(MemoryDef.curioSlot(stack));
    }

    /** 是否用自有储存；为 false 时一切以 Curios 的 Charm Slots 为准（见 {@link CuriosCompat}）。 */
    public static boolean ownSlots() {
        return !CuriosCompat.isLoaded();
    }

    /** 返回已上槽的饰品命魂条目。 */
    public static List<MemoryEntry> slotted(Player player, SoulData data) {
        List<MemoryEntry> out = new ArrayList<>();
        if (ownSlots()) {
            for (MemoryEntry e : data.getMemories()) {
                // Own storage counts an entry only when it is flagged and its nonce is non-zero.
                if (e.charmSlotted && e.nonce != 0L) out.add(e);
            }
            return out;
        }
        // Curios 在场时以其 charm 槽中的物品为准，且物品的 nonce 须与条目一致。
        for (ItemStack s : CuriosCompat.stacksIn(player, CHARM)) {
            ResourceLocation id = MemoryDef.memoryId(s);
            MemoryEntry e = id == null ? null : data.findMemory(id);
            if (e != null && e.nonce != 0L && e.nonce == MemoryDef.nonce(s)) {
                out.add(e);
            }
        }
        return out;
    }

    /** 当前可上身的饰品命魂上限。 */
    public static int capacity(Player player) {
        // With Curios, the cap is the number of stacks that stacksIn returns for the charm slot.
        return ownSlots() ? SLOTS : CuriosCompat.stacksIn(player, CHARM).size();
    }

    /**
     * 把一具身忆放入饰品槽：Curios 在场时装进其 charm 槽，否则占用一个自有槽。
     */
    static boolean place(ServerPlayer sp, SoulData data, MemoryEntry entry, ItemStack stack) {
        // With Curios, the entry's flag is left alone and the result depends only on equip.
        if (CuriosCompat.isLoaded()) {
            return CuriosCompat.equip(sp, CHARM, stack);
        }
        // Counts the other flagged entries but not this one, so re-placing an entry that is
        // already slotted is not counted twice: it fails when 20 others are slotted and succeeds
        // with 19.
        int used = 0;
        for (MemoryEntry e : data.getMemories()) {
            if (e != entry && e.charmSlotted && e.nonce != 0L) used++;
        }
        if (used >= SLOTS) {
            return false;
        }
        entry.charmSlotted = true;
        return true;
    }

    public static void applyAttributes(ServerPlayer sp, SoulData data) {
        // 先移除所有饰品命魂可能留下的修饰，再按已上槽的条目重新添加。
        for (MemoryDef def : MemoryLoader.all()) {
            if (!def.isCharm()) continue;
            // Removal is by modifier UUID, taken here from the tier 1, level 1 list.
            for (MemoryDef.WornModifier w : def.wornModifiers(1, 1)) {
                remove(sp, w);
            }
            // Also clears the worn growth buff modifier for every buff, built with value 0 and
            // removed by UUID alone.
            for (MemoryGrowth.Buff b : MemoryGrowth.Buff.values()) {
                AttributeInstance inst = sp.m_21051_(b.attribute());
                if (inst != null) {
                    inst.m_22120_(MemoryGrowth.modifier(def.id(), b, 0, "worn").m_22209_());
                }
            }
        }

        // 以下仅用于自有槽。
        if (!ownSlots()) {
            // With Curios, no modifiers are added back here.
            return;
        }
        // 每条上身的条目按它自己的阶位和等级算属性。
        for (MemoryEntry e : data.getMemories()) {
            if (!e.charmSlotted || e.nonce == 0L) {
                continue;
            }
            MemoryDef def = MemoryLoader.get(e.id);
            if (def == null || !def.isCharm()) {
                continue;
            }
            for (MemoryDef.WornModifier w : def.wornModifiers(e.tier, e.level)) {
                AttributeInstance inst = sp.m_21051_(w.attribute());
                // Skips a modifier whose UUID is already on the attribute, for example when two
                // worn entries share one.
                if (inst != null && inst.m_22111_(w.modifier().m_22209_()) == null) {
                    inst.m_22118_(w.modifier());
                }
            }
        }
    }

    /** 按修饰 UUID 移除属性修饰，可重复调用。 */
    private static void remove(ServerPlayer sp, MemoryDef.WornModifier w) {
        AttributeInstance inst = sp.m_21051_(w.attribute());
        if (inst != null) {
            inst.m_22120_(w.modifier().m_22209_());
        }
    }
}
