/*
 * Lets the anvil raise the reforge tier of ssriftbound armor, tiered tools and bows. The tier is
 * stored under TAG in the output copy and becomes flat ADDITION modifiers when attributes are
 * queried. tierOf is the one reader used by the anvil, attribute and tooltip handlers, and it
 * clamps to 0..3 so that NAMES and COLORS are indexed safely.
 */
package com.talnolix.rift.item;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TieredItem;
import net.minecraftforge.event.AnvilUpdateEvent;
import net.minecraftforge.event.ItemAttributeModifierEvent;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Anvil reforging of Rift armor, tools, weapons and bows. A RiftSteel ingot,
 * a Cinder ingot or an Awakened Soul Shard raises the item's reforge tier,
 * which adds flat attribute bonuses: armor (and toughness at the top tier)
 * for armor, attack damage for main-hand items.
 */
@Mod.EventBusSubscriber(modid = "shadowslave")
public final class Reforge {

    public static final String TAG = "ssr_reforge";
    private static final String[] NAMES = {"", "Honed", "Tempered", "Hallowed"};
    private static final ChatFormatting[] COLORS = {
            ChatFormatting.GRAY, ChatFormatting.AQUA, ChatFormatting.GOLD, ChatFormatting.LIGHT_PURPLE};

    private static final java.util.UUID DMG = java.util.UUID.fromString("c3a10f00-5e2b-4b7d-9a41-6f0d2e8a0001");
    private static final java.util.UUID ARM = java.util.UUID.fromString("c3a10f00-5e2b-4b7d-9a41-6f0d2e8a0002");
    private static final java.util.UUID TGH = java.util.UUID.fromString("c3a10f00-5e2b-4b7d-9a41-6f0d2e8a0003");

    private Reforge() {
    }

    /**
     * XORs the slot ordinal, shifted left 16, into the most significant half, so each slot gets
     * its own id from one base; ordinal 2, for example, XORs in 0x20000. Pieces in different slots
     * therefore add separate modifiers instead of replacing each other.
     */
    private static java.util.UUID perSlot(java.util.UUID base, EquipmentSlot slot) {
        return new java.util.UUID(base.getMostSignificantBits() ^ ((long) slot.ordinal() << 16),
                base.getLeastSignificantBits());
    }

    public static int tierOf(ItemStack stack) {
        // A stack with no tag reads as tier 0, and a stored 9 reads as 3.
        return stack.m_41782_() ? Math.max(0, Math.min(3, stack.m_41783_().m_128451_(TAG))) : 0;
    }

    private static boolean eligible(ItemStack stack) {
        if (stack.m_41619_()) return false;
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
        if (!"ssriftbound".equals(id.m_135827_())) return false;
        return stack.m_41720_() instanceof ArmorItem
                || stack.m_41720_() instanceof TieredItem
                || stack.m_41720_() instanceof BowItem;
    }

    private static int materialTier(ItemStack mat) {
        if (mat.m_150930_(RiftItems.RIFTSTEEL_INGOT.get())) return 1;
        if (mat.m_150930_(RiftItems.CINDER_INGOT.get())) return 2;
        Item soulShard = BuiltInRegistries.f_257033_
                .m_7745_(new ResourceLocation("shadowslave", "awakened_soul_shard"));
        if (soulShard != null && mat.m_150930_(soulShard)) return 3;
        return 0;
    }

    @SubscribeEvent
    public static void anvil(AnvilUpdateEvent e) {
        ItemStack in = e.getLeft();
        ItemStack mat = e.getRight();
        if (!eligible(in)) return;
        int t = materialTier(mat);
        // Upgrades only, and tiers can be skipped: a RiftSteel ingot on tier 1 or higher is
        // ignored, while a Cinder ingot on tier 0 goes straight to tier 2.
        if (t == 0 || tierOf(in) >= t) return;
        // Costs scale with the tier: tier 1 needs 2 items and 5 levels, tier 2 needs 4 and 10, and
        // tier 3 needs 6 and 15.
        int need = 2 * t;
        if (mat.m_41613_() < need) return;
        ItemStack out = in.m_41777_();
        out.m_41784_().m_128405_(TAG, t);
        e.setOutput(out);
        e.setMaterialCost(need);
        e.setCost(5 * t);
    }

    @SubscribeEvent
    public static void attributes(ItemAttributeModifierEvent e) {
        int tier = tierOf(e.getItemStack());
        if (tier == 0) return;
        if (e.getItemStack().m_41720_() instanceof ArmorItem ai) {
            // Armor gets its bonus only in the slot it is worn in, so holding a piece in a hand
            // adds nothing.
            if (e.getSlotType() != ai.m_40402_()) return;
            // The ARM modifier adds the tier itself, for example +3 at Hallowed, and at tier 3 TGH
            // adds a further 1.0.
            e.addModifier(Attributes.f_22284_, new AttributeModifier(perSlot(ARM, ai.m_40402_()), "Reforge", tier,
                    AttributeModifier.Operation.ADDITION));
            if (tier >= 3) e.addModifier(Attributes.f_22285_, new AttributeModifier(perSlot(TGH, ai.m_40402_()), "Reforge",
                    1.0, AttributeModifier.Operation.ADDITION));
        } else if (e.getSlotType() == EquipmentSlot.MAINHAND
                && !(e.getItemStack().m_41720_() instanceof BowItem)) {
            e.addModifier(Attributes.f_22281_, new AttributeModifier(DMG, "Reforge", tier,
                    AttributeModifier.Operation.ADDITION));
        }
    }

    @SubscribeEvent
    public static void tooltip(ItemTooltipEvent e) {
        int tier = tierOf(e.getItemStack());
        if (tier > 0) {
            // Placed at index 1, right after the first tooltip line.
            e.getToolTip().add(1, Component.m_237113_(NAMES[tier] + " (reforged)").m_130940_(COLORS[tier]));
        }
    }

}
