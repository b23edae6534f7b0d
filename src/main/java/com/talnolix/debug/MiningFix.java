/*
 * Overrides refused harvest checks with a tag-and-tier test, and builds a chat report of the
 * mining state of the block a player looks at. onHarvestCheck runs at lowest priority on the Forge
 * bus, so it sees the answer left by earlier handlers, and it only ever turns a refusal into an
 * allow. vanillaCanHarvest chains mineableTag and tierAllows. report calls vanillaCanHarvest as
 * well, so its "vanilla says" field shows the same answer the event handler acts on.
 */
package com.talnolix.debug;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.HoeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.PickaxeItem;
import net.minecraft.world.item.ShovelItem;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.TieredItem;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.TierSortingRegistry;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * Runs last on every harvest check: when another check refused a harvest that vanilla's own
 * tag and tier rules allow, the harvest is allowed again. Only ever force-ALLOWS vanilla-legal
 * cases, so it cannot create a harvest vanilla would refuse.
 */
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class MiningFix {
    private MiningFix() {
    }

    /**
     * LOWEST priority puts this after normal-priority handlers, so a refusal they set is already
     * visible here.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onHarvestCheck(PlayerEvent.HarvestCheck event) {
        // A true result from earlier handlers is never turned back to false.
        if (event.canHarvest()) return; // already allowed: nothing to fix here
        BlockState state = event.getTargetBlock();
        // Only the main-hand item is tested; the off hand plays no part.
        if (vanillaCanHarvest(event.getEntity().getMainHandItem(), state)) {
            event.setCanHarvest(true);
        }
    }

    /** Vanilla's own answer for "correct tool" AND "tier allows it", tag-wise. */
    public static boolean vanillaCanHarvest(ItemStack tool, BlockState state) {
        // Blocks that drop without a correct tool pass for any item, including an empty hand.
        if (!state.requiresCorrectToolForDrops()) return true;
        // A sword is a TieredItem but gets no tag from mineableTag, so it still fails at the next
        // check.
        if (!(tool.getItem() instanceof TieredItem tiered)) return false;
        TagKey<Block> mineable = mineableTag(tool);
        // The block must be in the mineable tag of the tool's kind, e.g. stone for a pickaxe.
        if (mineable == null || !state.is(mineable)) return false;
        return tierAllows(tiered.getTier(), state);
    }

    private static boolean tierAllows(Tier tier, BlockState state) {
        // Tier levels in vanilla run wood and gold 0, stone 1, iron 2, diamond 3, netherite 4. An
        // iron pickaxe (2) on a needs_diamond block fails at the first test because 2 < 3, while
        // on a needs_iron block it passes all three tests.
        int level = tier.getLevel();
        if (level < 3 && state.is(BlockTags.NEEDS_DIAMOND_TOOL)) return false;
        if (level < 2 && state.is(BlockTags.NEEDS_IRON_TOOL)) return false;
        if (level < 1 && state.is(BlockTags.NEEDS_STONE_TOOL)) return false;
        // Level 3 and above passes every test, and a block in none of the three tags passes at any
        // level.
        return true;
    }

    /**
     * Matching uses instanceof, so subclasses of the four tool classes get the same tag. Any other
     * item gives null.
     */
    private static @Nullable TagKey<Block> mineableTag(ItemStack tool) {
        Item item = tool.getItem();
        if (item instanceof PickaxeItem) return BlockTags.MINEABLE_WITH_PICKAXE;
        if (item instanceof AxeItem) return BlockTags.MINEABLE_WITH_AXE;
        if (item instanceof ShovelItem) return BlockTags.MINEABLE_WITH_SHOVEL;
        if (item instanceof HoeItem) return BlockTags.MINEABLE_WITH_HOE;
        return null;
    }

    /** Everything behind a slow mine, structured: what the tag system says, what the tool does,
     *  what the player is doing. */
    public static Component report(Player player, String side) {
        Vec3 eye = player.getEyePosition();
        // Ray of length 6 from the eyes along the look direction.
        Vec3 end = eye.add(player.getLookAngle().scale(6));
        // OUTLINE uses the block's outline shape, and Fluid.NONE lets the ray pass through water
        // to the block behind it.
        BlockHitResult hit = player.level().clip(new ClipContext(eye, end,
                ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
        // A miss within 6 blocks returns a red hint early, before any block is read.
        if (hit.getType() != HitResult.Type.BLOCK) {
            return Component.literal("[" + side + "] Look at a block first").withStyle(ChatFormatting.RED);
        }
        BlockPos pos = hit.getBlockPos();
        BlockState state = player.level().getBlockState(pos);
        ItemStack held = player.getMainHandItem();
        MutableComponent out = Component.literal("[" + side + "] ").withStyle(ChatFormatting.GOLD);
        // Registry keys print as namespace:path.
        out.append(Component.literal(BuiltInRegistries.BLOCK.getKey(state.getBlock()) + " with "
                + BuiltInRegistries.ITEM.getKey(held.getItem())).withStyle(ChatFormatting.WHITE));
        // Tag size, or -1 when the tag is not bound.
        int pickaxeTagSize = BuiltInRegistries.BLOCK
                .getTag(BlockTags.MINEABLE_WITH_PICKAXE)
                .map(HolderSet.Named::size)
                .orElse(-1);
        // Non-tiered items, including an empty hand, print "not a tool" instead of tier details.
        String tierInfo = held.getItem() instanceof TieredItem tiered
                ? "tier " + TierSortingRegistry.getName(tiered.getTier())
                + ", sorted " + TierSortingRegistry.isTierSorted(tiered.getTier())
                : "not a tool";
        StringBuilder effects = new StringBuilder();
        // Each effect prints as its path and 1-based level, e.g. haste with amplifier 1 gives
        // "haste 2 "; the trailing space is trimmed below.
        for (MobEffectInstance e : player.getActiveEffects()) {
            effects.append(BuiltInRegistries.MOB_EFFECT.getKey(e.getEffect()).getPath())
                    .append(' ').append(e.getAmplifier() + 1).append(' ');
        }
        // Three harvest answers sit side by side: the item's own, this class's tag-and-tier one,
        // and the player's. Where they disagree shows which layer refuses. Speeds are printed with
        // 2 and 4 decimals.
        String line = "\n needs tool " + state.requiresCorrectToolForDrops()
                + " | in mineable/pickaxe " + state.is(BlockTags.MINEABLE_WITH_PICKAXE)
                + " (tag has " + pickaxeTagSize + " blocks)"
                + "\n " + tierInfo
                + " | sorted tiers " + TierSortingRegistry.getSortedTiers().size()
                + "\n item says correct " + held.isCorrectToolForDrops(state)
                + " | vanilla says " + vanillaCanHarvest(held, state)
                + " | player can harvest " + player.hasCorrectToolForDrops(state)
                + "\n tool speed " + held.getDestroySpeed(state)
                + " | dig speed " + String.format("%.2f", player.getDigSpeed(state, pos))
                + " | progress/tick " + String.format("%.4f", state.getDestroyProgress(player, player.level(), pos))
                + "\n on ground " + player.onGround()
                + " | in water " + player.isEyeInFluid(FluidTags.WATER)
                + " | effects " + (effects.length() == 0 ? "none" : effects.toString().trim());
        out.append(Component.literal(line).withStyle(ChatFormatting.GRAY));
        return out;
    }
}
