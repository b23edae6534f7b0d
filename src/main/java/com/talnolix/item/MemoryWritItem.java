/*
 * A memory writ: an item whose NBT holds a memory id and may also hold tier, level, xp, a sealer
 * name and a full crafted-memory entry. The static factories build on each other: writFor sets the
 * id, sealed adds the numbers and the sealer, and sealedCrafted adds the saved entry. Use on the
 * server passes the contents to MemoryTrading, through receiveCrafted for crafted writs or receive
 * otherwise. The writ is consumed only when that call returns true. The display name and tooltip
 * are built from the same tags, with MemoryCategories supplying the kind key.
 */
package com.talnolix.item;

import com.talnolix.memory.MemoryDef;
import com.talnolix.registry.ModItems;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * A writ carrying a memory. Using it in hand hands the memory to the player,
 * then the writ is consumed (kept in creative).
 */
public class MemoryWritItem extends Item {

    /**
     * Only the id key is private; the other keys are public so code outside this class can read or
     * write the same tags.
     */
    private static final String KEY = "Memory";
    public static final String TIER = "Tier";
    public static final String LEVEL = "Level";
    public static final String XP = "Xp";
    public static final String SEALER = "SealedBy";
    /**
     * Holds a compound, the saved MemoryEntry, rather than a scalar.
     */
    public static final String CRAFTED = "Crafted";

    public MemoryWritItem(Properties properties) {
        super(properties);
    }

    public static ItemStack writFor(ResourceLocation memory) {
        ItemStack stack = new ItemStack(ModItems.MEMORY_WRIT.get());
        // The id is stored in its "namespace:path" string form and parsed back by memoryOf.
        stack.m_41784_().m_128359_(KEY, memory.toString());
        return stack;
    }

    /** A sealed writ - carries tier, level, xp and the name of whoever sealed it. */
    public static ItemStack sealed(ResourceLocation memory, int tier, int level, int xp, String sealerName) {
        // Built on writFor, so every sealed writ also carries the memory id.
        ItemStack stack = writFor(memory);
        CompoundTag tag = stack.m_41784_();
        tag.m_128405_(TIER, tier);
        tag.m_128405_(LEVEL, level);
        tag.m_128405_(XP, xp);
        tag.m_128359_(SEALER, sealerName);
        return stack;
    }

    /** A writ sealed from a CRAFTED memory - carries the whole entry. */
    public static ItemStack sealedCrafted(com.talnolix.memory.MemoryEntry entry, String sealerName) {
        ItemStack stack = sealed(entry.id, entry.tier, entry.level, entry.xp, sealerName);
        // The entry's tier, level and xp are stored both as top-level ints and inside the saved
        // entry.
        stack.m_41784_().m_128365_(CRAFTED, entry.save());
        return stack;
    }

    public static boolean isCrafted(ItemStack stack) {
        // The Crafted key alone marks a writ as crafted; its contents are not checked here.
        return stack.m_41783_() != null && stack.m_41783_().m_128441_(CRAFTED);
    }

    /** A writ's display name - the crafted entry's own name (or "?"), else its template's name. */
    public static net.minecraft.network.chat.Component memoryName(ItemStack stack) {
        if (isCrafted(stack)) {
            net.minecraft.nbt.CompoundTag e = stack.m_41783_().m_128469_(CRAFTED);
            // A crafted name is literal text, not a translation key, and falls back to "?" when
            // the entry has no name.
            return net.minecraft.network.chat.Component.m_237113_(e.m_128441_("name") ? e.m_128461_("name") : "?");
        }
        ResourceLocation id = memoryOf(stack);
        return id == null ? net.minecraft.network.chat.Component.m_237113_("?")
                : net.minecraft.network.chat.Component.m_237115_(MemoryDef.nameKey(id));
    }

    @Nullable
    public static ResourceLocation memoryOf(ItemStack stack) {
        // tryParse yields null for a malformed id string, so a bad tag reads the same as having no
        // memory.
        return stack.m_41783_() != null && stack.m_41783_().m_128441_(KEY)
                ? ResourceLocation.m_135820_(stack.m_41783_().m_128461_(KEY)) : null;
    }

    public static int tierOf(ItemStack stack) {
        // A missing tag, a missing key or any value below 1 reads as 1; for example, Tier 0 gives
        // tier 1.
        return stack.m_41783_() == null ? 1 : Math.max(1, stack.m_41783_().m_128451_(TIER));
    }

    public static int levelOf(ItemStack stack) {
        return stack.m_41783_() == null ? 1 : Math.max(1, stack.m_41783_().m_128451_(LEVEL));
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (level.m_5776_() || !(player instanceof ServerPlayer sp)) return InteractionResultHolder.m_19090_(stack);
        ResourceLocation memory = memoryOf(stack);
        // A writ with no memory id fails silently.
        if (memory == null) return InteractionResultHolder.m_19100_(stack);
        CompoundTag tag = stack.m_41783_();
        // Absent XP reads as 0.
        int xp = tag == null ? 0 : tag.m_128451_(XP);
        // A crafted writ hands over its whole stored entry.
        if (isCrafted(stack)) {
            // Only whether the writ was sealed is passed on, not the sealer's name.
            if (com.talnolix.memory.MemoryTrading.receiveCrafted(sp, tag.m_128469_(CRAFTED), tag.m_128441_(SEALER))) {
                if (!sp.m_150110_().f_35937_) stack.m_41774_(1);
                return InteractionResultHolder.m_19096_(stack);
            }
            return InteractionResultHolder.m_19100_(stack);
        }
        // Tier and level go through tierOf and levelOf, so the receiver never sees values below 1.
        if (com.talnolix.memory.MemoryTrading.receive(sp, memory, tierOf(stack), levelOf(stack), xp, tag != null && tag.m_128441_(SEALER))) {
            // Carry the writ's imprint over to the player.
            com.talnolix.memory.BeltImprints.fromWrit(sp, memory, stack);
            if (!sp.m_150110_().f_35937_) stack.m_41774_(1);
            return InteractionResultHolder.m_19096_(stack);
        }
        // Only the plain-memory path whispers on refusal; a refused crafted writ fails without a
        // message.
        com.talnolix.spell.Spell.whisper(sp, "item.shadowslave.memory_writ.cannot");
        return InteractionResultHolder.m_19100_(stack);
    }

    @Override
    public net.minecraft.network.chat.Component m_7626_(ItemStack stack) {
        ResourceLocation memory = memoryOf(stack);
        // A writ without an id keeps the item's default name.
        if (memory == null) return super.m_7626_(stack);
        // The name depends only on the memory's category, not on which memory it is.
        return net.minecraft.network.chat.Component.m_237115_(
                "item.shadowslave.memory_writ.kind." + com.talnolix.memory.MemoryCategories.of(memory).key());
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        ResourceLocation memory = memoryOf(stack);
        if (memory != null) {
            tooltip.add(Component.m_237110_("item.shadowslave.memory_writ.holds", memoryName(stack))
                    .m_130940_(ChatFormatting.LIGHT_PURPLE));
            tooltip.add(Component.m_237110_("item.shadowslave.memory_writ.kind_line",
                    Component.m_237115_("memory.shadowslave.kind."
                            + com.talnolix.memory.MemoryCategories.of(memory).key()))
                    .m_130940_(ChatFormatting.GOLD));
            if (isCrafted(stack)) {
                tooltip.add(Component.m_237115_("item.shadowslave.memory_writ.crafted").m_130940_(ChatFormatting.DARK_AQUA));
                // List the enchantments on the crafted item.
                net.minecraft.world.item.ItemStack made =
                        net.minecraft.world.item.ItemStack.m_41712_(stack.m_41783_().m_128469_(CRAFTED).m_128469_("crafted").m_6426_());
                net.minecraft.world.item.enchantment.EnchantmentHelper.m_44831_(made)
                        .forEach((e, lvl) -> tooltip.add(Component.m_237113_("  ").m_7220_(e.m_44700_(lvl))));
            }
            tooltip.add(MemoryDef.tierLine(tierOf(stack), levelOf(stack)).m_130940_(ChatFormatting.GRAY));
            // The imprint line for this memory, if it has one.
            Component imprint = com.talnolix.memory.BeltImprints.writLine(stack);
            if (imprint != null) tooltip.add(imprint);
            // The sealer line appears only when a name was stored at sealing time.
            if (stack.m_41783_() != null && stack.m_41783_().m_128441_(SEALER))
                tooltip.add(Component.m_237110_("item.shadowslave.memory_writ.sealed_by", stack.m_41783_().m_128461_(SEALER))
                        .m_130940_(ChatFormatting.DARK_GRAY));
        }
        // The usage hint, on its own line for every writ.
        tooltip.add(Component.m_237115_("item.shadowslave.memory_writ.tooltip").m_130940_(ChatFormatting.GRAY));
    }
}
