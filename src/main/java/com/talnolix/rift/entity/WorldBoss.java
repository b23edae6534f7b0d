/*
 * Base for world bosses: it adds a notched boss bar that tracks health, a fixed tag, and an option
 * to fly. A subclass picks flight by overriding flying(), which switches the move control,
 * navigation, goals and the m_142535_ result together. The bar gains and drops players through the
 * m_6457_ and m_6452_ hooks, is refreshed on each m_8024_ call and is cleared on removal. bolt,
 * pull and charge are helpers for subclass attacks.
 */
package com.talnolix.rift.entity;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.ai.control.FlyingMoveControl;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomFlyingGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class WorldBoss extends RealmBoss {
    public static final String TAG = "ssriftbound_worldboss";
    private final ServerBossEvent bar;

    protected WorldBoss(EntityType<? extends Monster> type, Level level, String key, BossEvent.BossBarColor color) {
        // The key feeds two names: RealmBoss gets "ssriftbound_<key>_summon" and the bar title
        // uses the translation key "boss.ssriftbound.<key>.title".
        super(type, level, "ssriftbound_" + key + "_summon");
        this.bar = new ServerBossEvent(Component.m_237115_("boss.ssriftbound." + key + ".title"), color, BossEvent.BossBarOverlay.NOTCHED_10);
        this.bar.m_7003_(false);
        this.f_21364_ = 600;
        this.m_20049_(TAG);
        this.m_21530_();
        // flying() is read while the object is still being built, so an override must return a
        // constant and must not read subclass fields, which are not yet set.
        if (this.flying()) this.f_21342_ = new FlyingMoveControl(this, 20, true);
    }

    protected boolean flying() {
        return false;
    }

    @Override
    protected boolean scalesWithRank() {
        return true;
    }

    @Override
    protected PathNavigation m_6037_(Level level) {
        if (!this.flying()) return super.m_6037_(level);
        FlyingPathNavigation nav = new FlyingPathNavigation(this, level);
        nav.m_26440_(false);
        nav.m_7008_(true);
        nav.m_26443_(true);
        return nav;
    }

    @Override
    protected void m_8099_() {
        if (!this.flying()) {
            super.m_8099_();
            return;
        }
        this.f_21345_.m_25352_(2, new MeleeAttackGoal(this, 1.2, false));
        this.f_21345_.m_25352_(5, new WaterAvoidingRandomFlyingGoal(this, 1.0));
        this.f_21345_.m_25352_(6, new LookAtPlayerGoal(this, Player.class, 16.0f));
        this.f_21345_.m_25352_(7, new RandomLookAroundGoal(this));
        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this));
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    @Override
    public boolean m_142535_(float dist, float mult, DamageSource src) {
        // Flying bosses always return false here without asking the superclass.
        return !this.flying() && super.m_142535_(dist, mult, src);
    }

    @Override
    public void m_6457_(ServerPlayer p) {
        super.m_6457_(p);
        this.bar.m_6543_(p);
    }

    @Override
    public void m_6452_(ServerPlayer p) {
        super.m_6452_(p);
        this.bar.m_6539_(p);
    }

    @Override
    protected void m_8024_() {
        super.m_8024_();
        // Health divided by max health, floored at 0; a boss at 390 of 780 shows 0.5.
        this.bar.m_142711_(Math.max(0.0f, this.m_21223_() / this.m_21233_()));
    }

    @Override
    public void m_142687_(Entity.RemovalReason reason) {
        this.bar.m_7706_();
        super.m_142687_(reason);
    }

    protected final void bolt(ServerLevel server, double x, double y, double z, float damage) {
        // Visual-only lightning; damage is applied to nearby players directly
        LightningBolt bolt = EntityType.f_20465_.m_20615_(server);
        if (bolt != null) {
            bolt.m_6027_(x, y, z);
            bolt.m_20874_(true);
            server.m_7967_(bolt);
        }
        // Damage reaches players in a box 5 wide on x and z, from 2 below to 4 above the point,
        // skipping any player for whom m_5833_ or m_7500_ is true; it is applied even when no bolt
        // could be created.
        for (Player p : server.m_6443_(Player.class, new AABB(x - 2.5, y - 2.0, z - 2.5, x + 2.5, y + 4.0, z + 2.5), pl -> !pl.m_5833_() && !pl.m_7500_())) p.m_6469_(this.m_269291_().m_269333_(this), damage);
    }

    protected final void pull(Player p, double strength) {
        Vec3 d = this.m_20182_().m_82546_(p.m_20182_());
        // The direction runs from player to boss; dividing by at least 1 means a player under one
        // block away is pushed less than full strength, e.g. 0.5 away with strength 0.9 gives
        // 0.45, while 10 away gives the full 0.9 horizontally.
        double len = Math.max(1.0, d.m_82553_());
        // Vertical pull is weakened so players are not launched upwards
        p.m_20256_(p.m_20184_().m_82520_(d.f_82479_ / len * strength, d.f_82480_ / len * strength * 0.4, d.f_82481_ / len * strength));
        p.f_19864_ = true;
    }

    protected final boolean charge(double min, double max, double speed) {
        if (this.m_5448_() == null) return false;
        // Needs a target whose distance lies within min to max inclusive; otherwise it returns
        // false and leaves motion unchanged.
        double dist = this.m_20270_(this.m_5448_());
        if (dist < min || dist > max) return false;
        // Aims from the boss's mid-height to the target's mid-height and normalises the vector, so
        // speed alone sets how much is added to the current motion.
        Vec3 d = this.m_5448_().m_20182_().m_82520_(0.0, this.m_5448_().m_20206_() * 0.5, 0.0)
                .m_82546_(this.m_20182_().m_82520_(0.0, this.m_20206_() * 0.5, 0.0)).m_82541_();
        this.m_20256_(this.m_20184_().m_82549_(d.m_82490_(speed)));
        return true;
    }
}
