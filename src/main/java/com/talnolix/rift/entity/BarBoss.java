/*
 * Adds a server-side boss bar to a realm boss: the bar is built in the constructor from the short
 * key and colour, players join and leave it as they start and stop tracking the boss, its progress
 * follows health on each server AI step, and it is emptied before removal. It also supplies pull
 * and charge, which subclasses call from their ability scripts to change velocity.
 */
package com.talnolix.rift.entity;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Realm boss with a boss health bar shown to players that track it, plus shared
 * pull and charge helpers.
 */
public abstract class BarBoss extends RealmBoss {
    private final ServerBossEvent bar;
    private final String key;

    protected BarBoss(EntityType<? extends Monster> type, Level level, String key, BossEvent.BossBarColor color) {
        // The short key feeds two derived strings: for "banner_eater" the summon key becomes
        // "ssriftbound_banner_eater_summon" and the title key becomes
        // "boss.ssriftbound.banner_eater.title".
        super(type, level, "ssriftbound_" + key + "_summon");
        this.key = key;
        this.bar = new ServerBossEvent(Component.m_237115_("boss.ssriftbound." + key + ".title"), color, BossEvent.BossBarOverlay.NOTCHED_10);
        this.bar.m_7003_(false); // no darkened sky
        // experience reward
        this.f_21364_ = 400;
        m_21530_();
    }

    /** Pulls a player toward the boss, with half the strength vertically. */
    protected final void pull(Player p, double strength) {
        // d points from the player to the boss. Dividing by at least 1 means a player 10 blocks
        // away gets a push of exactly strength along d, one 0.5 away gets only half of strength,
        // and one standing on the boss gets none rather than a division by zero.
        Vec3 d = m_20182_().m_82546_(p.m_20182_());
        double len = Math.max(1.0D, d.m_82553_());
        p.m_20256_(p.m_20184_().m_82520_(d.f_82479_ / len * strength, d.f_82480_ / len * strength * 0.5D, d.f_82481_ / len * strength));
        p.f_19864_ = true;
    }

    /** Charge the current target from range. Returns whether a charge fired. */
    protected final boolean charge(double minRange, double maxRange, double speed) {
        if (m_5448_() == null) return false;
        // The range test is inclusive: with charge(5, 24, 1.3) a target exactly 5 away triggers a
        // charge but one 4.9 away does not. With no target it returns false before any distance is
        // read.
        double d = m_20270_(m_5448_());
        if (d < minRange || d > maxRange) return false;
        Vec3 v = m_5448_().m_20182_().m_82520_(0.0D, m_5448_().m_20206_() * 0.5D, 0.0D)
            .m_82546_(m_20182_().m_82520_(0.0D, m_20206_() * 0.5D, 0.0D)).m_82541_();
        // The normalized direction times speed is added to the current velocity, so a charge on
        // top of existing motion can go faster than speed.
        m_20256_(m_20184_().m_82549_(v.m_82490_(speed)));
        return true;
    }

    @Override
    protected boolean scalesWithRank() {
        return true;
    }

    // --- bossbar wiring ---

    @Override public void m_6457_(ServerPlayer p) { super.m_6457_(p); this.bar.m_6543_(p); }
    /**
     * Paired with the override above, each player is added to the bar on tracking start and
     * removed on tracking stop, after the base handling.
     */
    @Override public void m_6452_(ServerPlayer p) { super.m_6452_(p); this.bar.m_6539_(p); }

    @Override
    protected void m_8024_() {
        super.m_8024_();
        // Progress is health over maximum health, clamped at 0: 250 of 1000 shows 0.25, and health
        // below zero still shows an empty bar.
        this.bar.m_142711_(Math.max(0.0F, m_21223_() / m_21233_()));
    }

    @Override
    public void m_142687_(Entity.RemovalReason reason) {
        // Emptying the bar before super removes the entity keeps tracking players from holding a
        // bar for a boss that is gone.
        this.bar.m_7706_();
        super.m_142687_(reason);
    }
}
