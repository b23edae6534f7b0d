// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.item.trading;

import net.minecraft.world.item.ItemStack;

/** One trade: costs, result, uses so far and the use limit, xp, and the price adjustment. */
public class MerchantOffer {
    private final ItemStack baseCostA, costB, result;
    private int uses, maxUses, specialPriceDiff, demand, xp;
    private float priceMultiplier;

    public MerchantOffer(ItemStack costA, ItemStack result, int maxUses, int xp, float priceMultiplier) {
        this(costA, ItemStack.f_41583_, result, 0, maxUses, xp, priceMultiplier);
    }
    public MerchantOffer(ItemStack costA, ItemStack costB, ItemStack result, int maxUses, int xp, float priceMultiplier) {
        this(costA, costB, result, 0, maxUses, xp, priceMultiplier);
    }
    public MerchantOffer(ItemStack costA, ItemStack costB, ItemStack result, int uses, int maxUses, int xp, float priceMultiplier) {
        this.baseCostA = costA; this.costB = costB; this.result = result; this.uses = uses;
        this.maxUses = maxUses; this.xp = xp; this.priceMultiplier = priceMultiplier;
    }

    /** The first cost with demand and special price applied. */
    public ItemStack m_45358_() {                               // getCostA
        int count = this.baseCostA.m_41613_();
        int extra = Math.max(0, (int) Math.floor(count * this.demand * this.priceMultiplier));
        ItemStack cost = this.baseCostA.m_41777_();
        cost.m_41764_(Math.max(1, Math.min(count + extra + this.specialPriceDiff, this.baseCostA.m_41741_())));
        return cost;
    }
    public ItemStack m_45364_() { return this.costB; }          // getCostB
    public ItemStack m_45368_() { return this.result; }         // getResult
    public void m_45374_() { ++this.uses; }                     // increaseUses
    public int m_45379_() { return this.xp; }                   // getXp
    public boolean isOutOfStock() { return this.uses >= this.maxUses; }
}
