// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.entity.npc;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.level.Level;

/** A villager: its data (type, profession, level) and trade xp. No trade tables in the stand-in. */
public class Villager extends net.minecraft.world.entity.npc.AbstractVillager {
    private VillagerData villagerData;
    private int villagerXp;

    public Villager(EntityType<? extends Villager> type, Level level) { this(type, level, VillagerType.f_35821_); }
    public Villager(EntityType<? extends Villager> type, Level level, VillagerType villagerType) {
        super(type, level);
        this.villagerData = new VillagerData(villagerType, VillagerProfession.f_35585_, 1);
    }

    public VillagerData m_7141_() { return this.villagerData; }                  // getVillagerData
    public void m_34375_(VillagerData data) { this.villagerData = data; }        // setVillagerData
    public void m_35546_(int xp) { this.villagerXp = xp; }                       // setVillagerXp
    @Override public int m_7809_() { return this.villagerXp; }
    @Override protected void m_7604_() {}
    /**
     * Only adds xp: never levels up or drops an xp orb, unlike Minecraft.
     */
    @Override protected void m_8058_(MerchantOffer offer) { this.villagerXp += offer.m_45379_(); }
}
