package com.talnolix.memory;

import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.item.DiggerItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.Tags;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Memory tools gain XP from digging.
 *
 * <p>Only a memory tool used by its owner ({@link MemoryDef#owner}) accretes at
 * all. Ores are worth more; other blocks earn one point per four broken.
 */
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ToolAccretion {

    /** Player persistent-data key counting low-worth blocks broken. */
    static final String COUNT = "shadowslave_tool_dig";

    private ToolAccretion() {}

    /** XP for a block, 0 for blocks that are metered instead. */
    static int worth(BlockState state) {
        // This one block is worth 6 XP and ores are worth 3, so it is checked before the ore tag.
        if (state.m_60713_(Blocks.f_50722_)) return 6;
        if (state.m_204336_(Tags.Blocks.ORES)) return 3;
        return 0;
    }

    /**
     * Runs at low priority, so a cancel from a handler that runs earlier is seen here.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onBreak(BlockEvent.BreakEvent event) {
        if (event.isCanceled() || !(event.getPlayer() instanceof ServerPlayer sp)) return;
        ItemStack held = sp.m_21205_();
        if (!(held.m_41720_() instanceof DiggerItem)) return;
        ResourceLocation id = MemoryDef.memoryId(held);
        // A tool with no owner, or owned by another player, earns nothing.
        if (id == null || !sp.m_20148_().equals(MemoryDef.owner(held))) return; // only the owner's tool counts
        // The tool has to be correct for the block, or at least dig it faster than by hand.
        if (!held.m_41735_(event.getState())
                && !(held.m_41691_(event.getState()) > 1.0f)) return; // not actually digging anything
        // Blocks that break instantly or not at all earn nothing, logs aside.
        if (event.getState().m_60800_(event.getLevel(), event.getPos()) <= 0
                && !event.getState().m_204336_(BlockTags.f_13073_)) return;

        int xp = worth(event.getState());
        if (xp == 0) {
            // Blocks of no listed worth earn one point per four broken.
            CompoundTag per = sp.getPersistentData();
            // The counter is shared across all of the player's memory tools and is kept in
            // persistent data.
            int n = per.m_128451_(COUNT) + 1;
            // Every fourth such block gives 1 XP and the counter resets to 0.
            if (n >= 4) { xp = 1; n = 0; }
            per.m_128405_(COUNT, n);
        }
        if (xp <= 0) return;
        SoulData data = SoulDataHelper.get(sp).orElse(null);
        if (data == null) return;
        // XP goes to the belt entry matching the tool's id; the data is refreshed only if
        // Accretion.add returns true.
        MemoryEntry entry = data.findMemory(id);
        if (entry != null && Accretion.add(sp, entry, xp)) SoulDataHelper.refresh(sp);
    }
}
