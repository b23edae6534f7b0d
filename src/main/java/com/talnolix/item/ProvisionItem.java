package com.talnolix.item;

import com.talnolix.artisan.Provisions;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.HoneyBottleItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.MilkBucketItem;
import net.minecraft.world.item.PotionItem;
import net.minecraft.world.item.ThrowablePotionItem;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.loading.FMLEnvironment;

import org.jetbrains.annotations.Nullable;

/**
 * A provision: wraps another item stored in its tag and forwards use,
 * use-on and presentation to that inner item, so the effects stay the
 * inner item's own. After a use it recharges until a stored game time.
 */
public class ProvisionItem extends Item {

    /**
     * Tag key under which the wrapped item is saved; inner() reads it from any stack, so renaming
     * it orphans every existing provision.
     */
    public static final String INNER = "provision";
    /**
     * Absolute game time, not a countdown, so the cooldown keeps running while the item sits in a
     * chest or the player is offline.
     */
    public static final String UNTIL = "recharge_until";   // world game-time the cooldown ends
    public static final String TOTAL = "recharge_total";   // full cooldown length (for the bar)

    public ProvisionItem(Properties props) {
        super(props);
    }

    // ---- payload access --------------------------------------------

    /** The wrapped item (a count-1 copy), or empty. Works for any ItemStack, not just a provision. */
    public static ItemStack inner(ItemStack stack) {
        // No tag, or a tag without the key, yields the shared empty stack, which callers test for
        // before doing anything.
        CompoundTag t = stack.m_41783_();
        if (t == null || !t.m_128441_(INNER)) return ItemStack.f_41583_;
        ItemStack in = ItemStack.m_41712_(t.m_128469_(INNER));
        // Forced to 1 so a stored stack of many is still only one use per charge.
        in.m_41764_(1);
        return in;
    }

    /** Game-time at which this provision's cooldown ends (0 if never used). */
    public static long until(ItemStack stack) {
        CompoundTag t = stack.m_41783_();
        return t == null ? 0L : t.m_128454_(UNTIL);
    }

    /**
     * Strictly less-than: at the exact end tick the provision is already ready. A never-used
     * provision has until 0 and is never recharging.
     */
    public static boolean recharging(ItemStack stack, Level level) {
        return level.m_46467_() < until(stack);
    }

    // ---- use → forward to the inner item ---------------------------

    /** Items that are drunk with a use animation; thrown potions are excluded. */
    private static boolean drinkable(ItemStack in) {
        // Precedence groups this as (potion and not thrown) or milk or honey; splash and lingering
        // potions fall through to the generic forwarding path and are thrown.
        return in.m_41720_() instanceof PotionItem
                && !(in.m_41720_() instanceof ThrowablePotionItem)
                || in.m_41720_() instanceof MilkBucketItem
                || in.m_41720_() instanceof HoneyBottleItem;
    }

    @Override
    @SuppressWarnings("deprecation")
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        ItemStack in = inner(stack);
        // An empty or recharging shell fails without touching the hand, so nothing below runs
        // during a cooldown.
        if (in.m_41619_() || recharging(stack, level)) return InteractionResultHolder.m_19100_(stack);

        // Food: refuse when the player can't eat it, otherwise start eating;
        // the inner item is finished in m_5922_.
        FoodProperties food = in.getFoodProperties(player);
        if (food != null) {
            // Checked here as well as by vanilla, so a full player gets a plain fail instead of a
            // started-and-aborted use.
            if (!player.m_36391_(food.m_38747_())) return InteractionResultHolder.m_19100_(stack);
            player.m_6672_(hand);
            return InteractionResultHolder.m_19096_(stack);
        }
        // Drinks start the use animation the same way.
        if (drinkable(in)) {
            player.m_6672_(hand);
            return InteractionResultHolder.m_19096_(stack);
        }

        // Everything else: let the inner item act from the hand, then put the shell back.
        ItemStack copy = in.m_41777_();
        // Inner items read the held stack from the hand rather than the argument, so the copy must
        // be in hand during the call.
        player.m_21008_(hand, copy);                                        // let the inner see itself
        InteractionResultHolder<ItemStack> result = copy.m_41682_(level, player, hand);
        // Must run before any return, otherwise the hand keeps the copy and the shell is lost.
        player.m_21008_(hand, stack);                                       // restore the shell

        // Spent = the inner consumed the action and was used up or turned into
        // something else (a thrown projectile returns a different or empty stack).
        boolean spent = result.m_19089_().m_19077_()
                && (copy.m_41619_()
                || result.m_19095_().m_41619_()
                || result.m_19095_().m_41720_() != in.m_41720_());
        // Cooldown is only recorded server-side; the client sees it once the tag syncs.
        if (spent && player instanceof ServerPlayer sp) {
            Provisions.used(sp, stack);
        }
        // Spent uses report a client-side success (swing) and a server consume; anything else
        // passes so other handlers can act.
        return spent ? InteractionResultHolder.m_19092_(stack, level.m_5776_())
                : InteractionResultHolder.m_19098_(stack);
    }

    @Override
    public InteractionResult m_6225_(UseOnContext ctx) {
        Player player = ctx.m_43723_();
        ItemStack stack = ctx.m_43722_();
        ItemStack in = inner(stack);
        // No player means the use came from something like a dispenser, which cannot be forwarded
        // through a hand.
        if (player == null || in.m_41619_() || recharging(stack, ctx.m_43725_())) {
            return InteractionResult.PASS;
        }
        // Block-targeted items (planting, placement, buckets) get their own context
        // with the inner copy in hand. Food and drinks are used from the air in m_7203_.
        if (in.getFoodProperties(player) != null || drinkable(in)) {
            return InteractionResult.PASS;
        }
        ItemStack copy = in.m_41777_();
        player.m_21008_(ctx.m_43724_(), copy);
        InteractionResult result = copy.m_41661_(new UseOnContext(
                ctx.m_43725_(), player, ctx.m_43724_(), copy,
                new BlockHitResult(ctx.m_43720_(), ctx.m_43719_(),
                        ctx.m_8083_(), ctx.m_43721_())));
        // Put the shell back before recording the use.
        player.m_21008_(ctx.m_43724_(), stack);
        // Only a use that empties the copy counts, so a bucket that turns into another item or a
        // partial placement does not start the cooldown.
        if (result.m_19077_() && copy.m_41619_()
                && player instanceof ServerPlayer sp) {
            Provisions.used(sp, stack);
        }
        return result;   // the used copy is discarded
    }

    /**
     * The inner's result stack is ignored; the shell stays in hand and only the effects of the
     * inner item apply.
     */
    @Override
    public ItemStack m_5922_(ItemStack stack, Level level, LivingEntity entity) {
        // The use animation completed: the inner item finishes itself, then the use is recorded.
        ItemStack in = inner(stack);
        if (!in.m_41619_()) {
            in.m_41671_(level, entity);
            if (entity instanceof ServerPlayer sp) {
                Provisions.used(sp, stack);
            }
        }
        return stack;   // the shell itself is kept
    }

    // ---- forward presentation to the inner item --------------------

    @Override
    public int m_8105_(ItemStack stack) {
        // 0 for an empty shell, so the use animation never starts.
        ItemStack in = inner(stack);
        return in.m_41619_() ? 0 : in.m_41779_();
    }

    @Override
    public UseAnim m_6164_(ItemStack stack) {
        ItemStack in = inner(stack);
        return in.m_41619_() ? UseAnim.NONE : in.m_41780_();
    }

    /** The shell itself is never food; eating goes through the inner item. */
    @Nullable
    @Override
    public FoodProperties getFoodProperties(ItemStack stack, @Nullable LivingEntity entity) {
        // Null stops vanilla from treating the shell as food itself, which would eat the shell
        // instead of forwarding.
        return null;
    }

    @Override
    public Component m_7626_(ItemStack stack) {
        ItemStack in = inner(stack);
        return in.m_41619_() ? super.m_7626_(stack) : in.m_41786_();
    }

    @Override
    public boolean m_5812_(ItemStack stack) {
        return inner(stack).m_41790_();   // reflect the inner's enchant glint
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> lines, TooltipFlag flag) {
        ItemStack in = inner(stack);
        if (!in.m_41619_()) in.m_41720_().m_7373_(in, level, lines, flag);
        if (level != null && recharging(stack, level)) {
            // Adding 19 before dividing by 20 rounds up to whole seconds: 21 ticks left shows 2 s,
            // not 1, so "0:00" appears only once ready.
            long secs = (until(stack) - level.m_46467_() + 19) / 20;
            lines.add(Component.m_237110_("artisan.shadowslave.recharging",
                    secs / 60, String.format("%02d", secs % 60)).m_130940_(ChatFormatting.GRAY));
        } else {
            lines.add(Component.m_237115_("artisan.shadowslave.ready").m_130940_(ChatFormatting.GREEN));
        }
    }

    // ---- durability-bar style recharge display ---------------------

    @Override
    public boolean m_142522_(ItemStack stack) {
        // On a dedicated server there is no client level and the bar stays hidden.
        Level level = FMLEnvironment.dist.isClient() ? clientLevel() : null;
        return level != null && recharging(stack, level);
    }

    @Override
    public int m_142158_(ItemStack stack) {
        Level level = clientLevel();
        CompoundTag t = stack.m_41783_();
        int total = t == null ? 0 : t.m_128451_(TOTAL);
        if (level == null || total <= 0) return 0;
        // E.g. total 200, 50 ticks left: left = 0.25, bar = round(13 × 0.75) = 10 of 13 pixels.
        float left = (float) (until(stack) - level.m_46467_()) / total;   // 1 = just used, 0 = ready
        return Math.round(13.0F * Mth.m_14036_(1.0F - left, 0.0F, 1.0F));
    }

    @Override
    public int m_142159_(ItemStack stack) {
        // RGB colour for the recharge bar.
        return 0xB48CFF;   // arcane violet
    }

    @Nullable
    private static Level clientLevel() {
        // The nested supplier keeps the client-only class out of server-side loading.
        return DistExecutor.unsafeCallWhenOn(
                Dist.CLIENT,
                () -> () -> Minecraft.m_91087_().f_91073_);
    }
}
