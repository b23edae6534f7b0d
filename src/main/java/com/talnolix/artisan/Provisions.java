package com.talnolix.artisan;

import com.talnolix.TalnoLix;
import com.talnolix.aspect.Aspects;
import com.talnolix.aspect.behavior.MemoryArtisan;
import com.talnolix.item.ProvisionItem;
import com.talnolix.memory.MemoryDef;
import com.talnolix.memory.MemoryEntry;
import com.talnolix.memory.MemoryVault;
import com.talnolix.registry.ModItems;
import com.talnolix.soul.Rank;
import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.EggItem;
import net.minecraft.world.item.EnderpearlItem;
import net.minecraft.world.item.FireChargeItem;
import net.minecraft.world.item.FireworkRocketItem;
import net.minecraft.world.item.HoneyBottleItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.MilkBucketItem;
import net.minecraft.world.item.PotionItem;
import net.minecraft.world.item.SnowballItem;
import net.minecraft.world.item.ThrowablePotionItem;
import net.minecraft.world.item.alchemy.PotionUtils;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

/**
 * Provision sub-system.
 *
 * Items bound into memory as Provisions, which go on recharge after each use.
 * 
 * 补给品子系统。
 * 
 * 绑定到记忆中的物品成为补给品，每次使用后进入冷却时间。
 */
@Mod.EventBusSubscriber(modid = "shadowslave")
public final class Provisions {

    public static final String PREFIX = "provision_";
    /**
     * NBT key marking an item as empowered and carrying its tier.
     * 标记物品为已强化并携带其层级的 NBT 键。
     */
    public static final String EMPOWERED = "shadowslave_empowered";

    private Provisions() {
    }

    // -------------------------------------------------------------------
    // Eligibility
    // -------------------------------------------------------------------

    /**
     * Whether an item can be saved into memory. The matrix:
     * <ul>
     * <li>Eligible: food, potions (including splash / lingering), milk, honey,
     * ender pearls, snowballs / eggs, fire charge, firework rockets, totem of undying.</li>
     * <li>Rejected: empty stacks, memories, provisions, and any stack whose tag
     * holds {@code BlockEntityTag} or {@code Items}.</li>
     * </ul>
     * 是否可以保存到记忆中。规则矩阵：
     * <ul>
     * <li>可接受：食物、药水（包括喷溅/滞留药水）、牛奶、蜂蜜、末影珍珠、雪球/鸡蛋、火焰弹、烟花火箭、不死图腾。</li>
     * <li>拒绝：空物品、记忆、补给品，以及标签中含有 BlockEntityTag 或 Items 的物品。</li>
     * </ul>
     */
    public static boolean canBind(ItemStack stack) {
        if (stack.m_41619_() || MemoryDef.isMemory(stack) || stack.m_41720_() instanceof ProvisionItem)
            return false;
        // Stacks carrying contents are never bound.
        // 携带内容物的物品不能被绑定。
        CompoundTag tag = stack.m_41783_();
        // This check applies only to stacks that reach it; the eligible kinds are listed in the
        // return below.
        if (tag != null && (tag.m_128441_("BlockEntityTag") || tag.m_128441_("Items")))
            return false;
        Item item = stack.m_41720_();
        return stack.m_41614_()
                || item instanceof PotionItem
                || item instanceof EnderpearlItem
                || item instanceof SnowballItem
                || item instanceof EggItem
                || item instanceof FireChargeItem
                || item instanceof FireworkRocketItem
                || item instanceof MilkBucketItem
                || item instanceof HoneyBottleItem
                || stack.m_150930_(Items.f_42747_);
    }

    /** Whether an item (bare or provision-wrapped) can be consumed on use. */
    public static boolean isConsumable(ItemStack stack) {
        // A provision is judged by the item it wraps.
        ItemStack s = stack.m_41720_() instanceof ProvisionItem ? ProvisionItem.inner(stack) : stack;
        return s.m_41614_()
                || (s.m_41720_() instanceof PotionItem
                        && !(s.m_41720_() instanceof ThrowablePotionItem))
                || s.m_41720_() instanceof MilkBucketItem
                || s.m_41720_() instanceof HoneyBottleItem;
    }

    // -------------------------------------------------------------------
    // Recharge curve (rank / tier / level reduce the base)
    // -------------------------------------------------------------------

    /** Base recharge in seconds for the inner item. */
    static int baseSeconds(ItemStack inner) {
        if (inner.m_150930_(Items.f_42747_))
            return 20 * 60;
        if (inner.m_150930_(Items.f_42437_))
            return 15 * 60;
        if (inner.m_150930_(Items.f_42436_))
            return 3 * 60;
        Item item = inner.m_41720_();
        if (item instanceof ThrowablePotionItem)
            return 120; // splash / lingering potion — fixed two-minute cooldown
        if (item instanceof PotionItem)
            return 90;
        if (item instanceof EnderpearlItem)
            return 12;
        if (item instanceof SnowballItem
                || item instanceof EggItem)
            return 2; // snowball/egg
        if (item instanceof FireChargeItem)
            return 8; // fire charge
        if (item instanceof FireworkRocketItem)
            return 6; // firework rocket
        if (item instanceof MilkBucketItem
                || item instanceof HoneyBottleItem)
            return 30; // milk bucket · honey bottle
        // Food: 20s plus 8s per point of nutrition; 30s without food properties.
        FoodProperties food = inner.getFoodProperties(null);
        // Example: nutrition 4 gives 20 + 32 = 52 seconds before reductions.
        return food == null ? 30 : 20 + 8 * food.m_38744_();
    }

    /**
     * Recharge duration in ticks for a provision. Rank, tier and level
     * each only ever shorten the cooldown, with an absolute floor; nothing is consumed.
     * 补给品的重充能时间（以刻计）。
     * 等级、层级和级别都只会缩短冷却时间，并设有绝对下限；不会消耗任何资源。
     */
    public static int rechargeTicks(@Nullable SoulData data, MemoryEntry entry, ItemStack inner) {
        double m = 1.0;
        // Rank, tier and level each only shorten the cooldown, with an
        // absolute floor at 25%.
        // 等级、层级和级别都只会缩短重充能时间，绝对下限为原来的25%。
        if (data != null)
            m -= 0.08 * Math.max(0, data.getRank().ordinal() - Rank.SLEEPER.ordinal());
        // Tier and level are folded into one step count at five levels per tier, so tier 1 level 1
        // counts as 0 and each further level removes 3%. Values below 1 would raise m above 1.0
        // and lengthen the cooldown.
        m -= 0.03 * ((entry.tier - 1) * 5 + (entry.level - 1));
        // Worked example: a tier 2 level 3 provision with a 90s base and rank SLEEPER gives m = 1
        // - 0.03*(5+2) = 0.79, so 90*20*0.79 = 1422 ticks. Tier 1 level 1 at SLEEPER keeps m =
        // 1.0. The 0.25 floor means a 20-minute base never drops below 5 minutes.
        return (int) Math.round(baseSeconds(inner) * 20 * Math.max(0.25, m));
    }

    // -------------------------------------------------------------------
    // Bind
    // -------------------------------------------------------------------

    /**
     * Bind a single copy of the held stack into memory as a Provision; null when it cannot be bound.
     * 将持有物品的单个副本绑定到记忆中成为补给品；无法绑定时返回 null。
     */
    @Nullable
    public static MemoryEntry bind(ServerPlayer sp, ItemStack held) {
        if (!canBind(held))
            return null;
        // Only a single copy is stored; the held stack itself is not shrunk here.
        ItemStack copy = held.m_255036_(1);
        // The empowered tag is removed before the stack is serialized, so it never reaches the
        // stored copy.
        copy.m_41749_(EMPOWERED); // a captured copy is never itself empowered
        long n = sp.m_217043_().m_188505_();
        // Zero is replaced by 1, and the sign bit is masked off so the hex suffix never carries a
        // minus sign. Two binds drawing the same random long would get the same id.
        ResourceLocation id = TalnoLix.id(PREFIX + Long.toHexString(n == 0 ? 1 : n & Long.MAX_VALUE));
        ResourceLocation itemId = ForgeRegistries.ITEMS.getKey(copy.m_41720_());
        MemoryEntry entry = new MemoryEntry(id, itemId, 1, 0L);
        entry.crafted = copy.m_41739_(new CompoundTag());
        entry.name = copy.m_41786_().getString();
        entry.provision = true; // provision-origin marker, set at creation

        // With 85 or more memories in the main set, the entry goes to the overflow vault.
        // 主栏位已有 85 个或更多记忆时，该条目存入溢出保险库。
        boolean toVault = SoulDataHelper.get(sp).map(d -> d.getMemories().size() >= 85).orElse(false);
        if (toVault)
            MemoryVault.put(sp, entry);
        else
            SoulDataHelper.modify(sp, d -> d.getMemories().add(entry));
        return entry;
    }

    // -------------------------------------------------------------------
    // Display stack construction
    // -------------------------------------------------------------------

    /**
     * The item stack that represents a provision: the wrapped item, its recharge
     * state and the memory mark with owner and nonce.
     * 表示补给品的物品堆：包含被包装的物品、其重充能状态，以及带有所有者和随机数的记忆标记。
     */
    public static ItemStack createStack(MemoryEntry entry, UUID owner, long nonce) {
        ItemStack stack = new ItemStack(ModItems.PROVISION.get());
        CompoundTag root = stack.m_41784_();
        // The stored tag is copied so later changes to the stack do not alter the entry.
        root.m_128365_("provision", entry.crafted == null ? new CompoundTag() : entry.crafted.m_6426_());
        root.m_128356_("recharge_until", entry.rechargeUntil);
        root.m_128405_("recharge_total", entry.rechargeTotal);
        CompoundTag mark = new CompoundTag();
        mark.m_128359_("id", entry.id.toString());
        mark.m_128362_("owner", owner);
        mark.m_128356_("nonce", nonce);
        root.m_128365_("shadowslave_memory", mark);
        stack.m_41714_(entry.displayName().m_6881_().m_130938_(s -> s.m_131140_(ChatFormatting.LIGHT_PURPLE).m_131155_(false)));
        MemoryDef.writeLore(stack, "memory.shadowslave.provision_lore", entry.tier, entry.level);
        return stack;
    }

    // -------------------------------------------------------------------
    // Use / recharge
    // -------------------------------------------------------------------

    /**
     * Mark the stack as used and start its recharge, on both the memory entry and
     * the stack. Does nothing for unknown entries or stacks owned by someone else.
     * 标记物品堆为已使用并启动其重充能，同时更新记忆条目和物品堆。
     * 对未知条目或他人拥有的物品堆不做任何处理。
     */
    public static void used(ServerPlayer sp, ItemStack stack) {
        SoulData data = SoulDataHelper.get(sp).orElse(null);
        if (data == null)
            return;
        ResourceLocation id = MemoryDef.memoryId(stack);
        MemoryEntry entry = id == null ? null : data.findMemory(id);
        // Ownership is checked against the stack's mark, not the holder, so a copied or dropped
        // provision never starts its recharge on another player's entry.
        if (entry == null || !sp.m_20148_().equals(MemoryDef.owner(stack)))
            return;
        // Free provisions: no recharge, no countdown.
        // 免费补给品：没有重新充能，也没有倒计时。
        if (MemoryArtisan.freeProvisions(sp))
            return;
        int ticks = rechargeTicks(data, entry, ProvisionItem.inner(stack));
        // Game time in ticks plus the duration gives an absolute deadline, and the same value is
        // written to the stack so the item can show the countdown without looking up the entry.
        entry.rechargeUntil = sp.m_9236_().m_46467_() + ticks;
        entry.rechargeTotal = ticks;
        stack.m_41784_().m_128356_("recharge_until", entry.rechargeUntil);
        stack.m_41784_().m_128405_("recharge_total", ticks);
        // Both the entry and the stack are updated before the refresh, so the synced data and the
        // held item agree.
        SoulDataHelper.refresh(sp);
    }

    // -------------------------------------------------------------------
    // Empowering: bare food and potions carry a tier (1-3) that strengthens
    // their effect when consumed.
    // 赋能：裸食物和药水携带一个层级（1-3），在食用时增强其效果。
    // -------------------------------------------------------------------

    /**
     * Try to empower a bare item with the given {@code tier}.
     * 尝试以给定的 {@code tier} 为裸物品赋能。
     * Applies only to a bare food/potion, never a provision nor an existing
     * memory, and only when the new tier beats the item's current tier
     * (already-empowered items never downgrade to a weaker tier).
     * 仅适用于裸食物/药水，不适用于补给品或已存在的记忆，
     * 且仅当新层级高于物品当前层级时才生效（已赋能物品不会降级到更弱的层级）。
     */
    public static boolean empower(ItemStack stack, int tier) {
        if (stack.m_41619_() || MemoryDef.isMemory(stack) || stack.m_41720_() instanceof ProvisionItem)
            return false;
        boolean food = stack.m_41614_();
        boolean potion = stack.m_41720_() instanceof PotionItem
                && !(stack.m_41720_() instanceof ThrowablePotionItem);
        if (!food && !potion)
            return false;
        // This also blocks reapplying the same tier. A stored value above 3 reads as 3, so it can
        // never be raised.
        if (empoweredTier(stack) >= tier)
            return false;
        stack.m_41784_().m_128405_(EMPOWERED, tier);
        return true;
    }

    /** The empowered tier carried on an item, or 0 (clamped to 3). */
    public static int empoweredTier(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        // A missing key reads as 0, and stored values are clamped into the range 0 to 3.
        return tag == null ? 0 : Math.max(0, Math.min(3, tag.m_128451_(EMPOWERED)));
    }

    /** The empower tier a rank grants: below ASCENDED 1, ASCENDED 2, SUPREME 3. */
    public static int empowerTier(Rank rank) {
        if (rank.atLeast(Rank.SUPREME))
            return 3;
        if (rank.atLeast(Rank.ASCENDED))
            return 2;
        return 1;
    }

    /** "Empowered X" tooltip line, gold; null when the item is not empowered. */
    @Nullable
    public static Component empoweredLine(ItemStack stack) {
        int tier = empoweredTier(stack);
        if (tier == 0)
            return null;
        // Empowerment is only granted to food and drinkable potions, so anything that is not food
        // is labelled as a potion.
        String kind = stack.m_41614_() ? "food" : "potion";
        return Component.m_237110_("artisan.shadowslave.empowered." + kind, Inscription.roman(tier))
                .m_130940_(ChatFormatting.GOLD);
    }

    // -------------------------------------------------------------------
    // Effects
    // -------------------------------------------------------------------

    /** Apply the empowered bonus of a consumed item, and the Memory Artisan food bonus. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onFinish(LivingEntityUseItemEvent.Finish event) {
        if (!(event.getEntity() instanceof ServerPlayer sp))
            return;
        ItemStack used = event.getItem();
        // The tier is read from the outer stack, not the inner one; the inner copy had its
        // empowered tag removed at bind time.
        ItemStack s = used.m_41720_() instanceof ProvisionItem ? ProvisionItem.inner(used) : used;
        FoodProperties food = s.getFoodProperties(sp);
        int tier = empoweredTier(used);
        if (tier > 0 && food != null) {
            // Empowered food: scaled hunger+saturation, regeneration lengthening
            // with tier, and absorption from tier 2.
            // 赋能食物：层级缩放的饥饿度+饱和度，随层级延长的生命恢复，以及从层级2起的伤害吸收。
            sp.m_36324_().m_38707_(Math.max(1, food.m_38744_() * tier / 2),
                    food.m_38745_() * 0.5f * tier);
            sp.m_7292_(new MobEffectInstance(MobEffects.f_19605_,
                    60 + 40 * tier, tier >= 3 ? 1 : 0));
            if (tier >= 2)
                sp.m_7292_(new MobEffectInstance(MobEffects.f_19617_, 20 * 30, tier - 2));
        } else if (tier > 0 && s.m_41720_() instanceof PotionItem) {
            // Empowered potion: non-instant effects reapplied with durations
            // lengthened by tier, amplifier deepened at the top tier.
            // 赋能药水：非瞬时效果重新施加，持续时间按层级延长，最高层级时效果强度加深。
            for (MobEffectInstance e : PotionUtils.m_43547_(s)) {
                // Instant effects are skipped because they have no duration to extend.
                if (e.m_19544_().m_8093_())
                    continue;
                // Tier 1 gives 1.5x, tier 2 gives 2x and tier 3 gives 2.5x the base duration; the
                // cast truncates, so a 3601-tick effect at tier 1 becomes 5401.
                int duration = (int) (e.m_19557_() * (1.0 + 0.5 * tier));
                sp.m_7292_(new MobEffectInstance(e.m_19544_(), duration,
                        e.m_19564_() + (tier >= 3 ? 1 : 0),
                        e.m_19571_(), e.m_19572_(), e.m_19575_()));
            }
        }
        SoulData data = SoulDataHelper.get(sp).orElse(null);
        // Memory Artisans of SLEEPER rank and above: food gives extra saturation
        // and heals by its nutrition.
        // 记忆工匠（SLEEPER 及以上）：食物额外提供饱和度，并按营养值恢复生命。
        if (food != null && data != null && Aspects.MEMORY_ARTISAN.equals(data.getAspect())
                && data.getRank().atLeast(Rank.SLEEPER)) {
            // This bonus applies whether or not the food was empowered, after any empowered bonus.
            sp.m_36324_().m_38707_(0, food.m_38745_() * 0.5f);
            sp.m_5634_(1.0f + food.m_38744_() * 0.25f);
        }
    }

    /** Totem provision: intercept death once for a revive (mirrors the real totem). */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onDeath(LivingDeathEvent event) {
        // Damage in this tag is excluded from the revive, as with the vanilla totem.
        if (!(event.getEntity() instanceof ServerPlayer sp) || event.getSource().m_269533_(DamageTypeTags.f_268738_))
            return;
        // Both hands are checked in enum order, and only the first ready totem provision is spent.
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack stack = sp.m_21120_(hand);
            if (stack.m_41720_() instanceof ProvisionItem
                    && ProvisionItem.inner(stack).m_150930_(Items.f_42747_)
                    && !ProvisionItem.recharging(stack, sp.m_9236_())
                    && sp.m_20148_().equals(MemoryDef.owner(stack))) {
                // Cancelling the death keeps the player alive; health is then set to 1 and all
                // effects are cleared before the totem effects are applied.
                event.setCanceled(true);
                sp.m_21153_(1.0f);
                sp.m_21219_();
                sp.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 45 * 20, 1));
                sp.m_7292_(new MobEffectInstance(MobEffects.f_19617_, 5 * 20, 1));
                sp.m_7292_(new MobEffectInstance(MobEffects.f_19607_, 40 * 20, 0));
                // Entity event 35 is the one the client plays for the vanilla totem animation.
                sp.m_9236_().m_7605_(sp, (byte) 35);
                // The recharge starts from this call, so a second death inside the cooldown is not
                // intercepted. With free provisions no recharge starts and the totem can fire
                // again.
                used(sp, stack);
                return;
            }
        }
    }

    // -------------------------------------------------------------------

    /** Lookup helper for code that has only the stack. 为仅拥有物品堆栈的代码提供查找辅助函数。 */
    @Nullable
    public static MemoryEntry entryOf(Player p, ItemStack stack) {
        ResourceLocation id = MemoryDef.memoryId(stack);
        return id == null ? null : SoulDataHelper.get(p).map(d -> d.findMemory(id)).orElse(null);
    }
}
