// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.entity.npc;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.*;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.level.Level;

public class WanderingTrader extends net.minecraft.world.entity.npc.AbstractVillager {
    private int despawnDelay;

    public WanderingTrader(EntityType<? extends WanderingTrader> type, Level level) { super(type, level); }

    /**
     * Minecraft's trader also drinks potions, flees hostile mobs, panics and walks to its wander
     * target; this stub registers none of those goals.
     */
    @Override
    protected void m_8099_() {
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        this.f_21345_.m_25352_(1, new TradeWithPlayerGoal(this));
        this.f_21345_.m_25352_(1, new LookAtTradingPlayerGoal(this));
        this.f_21345_.m_25352_(4, new MoveTowardsRestrictionGoal(this, 0.35D));
        this.f_21345_.m_25352_(8, new WaterAvoidingRandomStrollGoal(this, 0.35D));
        this.f_21345_.m_25352_(9, new LookAtPlayerGoal(this, Player.class, 3.0F, 1.0F));
        this.f_21345_.m_25352_(10, new LookAtPlayerGoal(this, Mob.class, 8.0F));
    }

    @Override protected void m_7604_() {}                       // no trade tables in the stand-in
    @Override protected void m_8058_(MerchantOffer offer) {}    // the xp orb is not modelled
    @Override public boolean m_7826_() { return false; }
    public void m_35891_(int delay) { this.despawnDelay = delay; } // setDespawnDelay

    /** Counts the despawn delay down while nobody trades; 0 means it stays. */
    @Override
    public void m_8107_() {
        super.m_8107_();
        if (!this.m_9236_().f_46443_ && this.despawnDelay > 0 && !this.m_35306_() && --this.despawnDelay == 0) this.m_146870_();
    }

    /**
     * Minecraft also saves the trader's wander target; this stub saves only the delay.
     */
    @Override public void m_7380_(CompoundTag tag) { super.m_7380_(tag); tag.m_128405_("DespawnDelay", this.despawnDelay); }
    @Override public void m_7378_(CompoundTag tag) { super.m_7378_(tag); if (tag.m_128441_("DespawnDelay")) this.despawnDelay = tag.m_128451_("DespawnDelay"); }
}
