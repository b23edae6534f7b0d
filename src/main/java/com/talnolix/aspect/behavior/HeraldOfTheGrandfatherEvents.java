/*
 * Routes server-side hurt and death events to the HeraldOfTheGrandfather handlers, after resolving
 * which online player owns the entity involved through Allies.allyOf and the server's player list.
 * onHurt can adjust the damage amount in two steps, in order: first for a hurt poxwalker whose
 * keeper is a Herald, then for a hit dealt by a tagged flock mob on a target not on its owner's
 * side. onDeath handles poxwalker deaths and tracked carrier deaths independently. No state is
 * kept here.
 */
package com.talnolix.aspect.behavior;

import com.talnolix.aspect.Allies;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Event routing for the Herald's wards: poxwalkers and the flock (mobs tagged
 * {@code shadowslave.echo} / {@code shadowslave.plague_husk}).
 * Everything interesting lives in {@link HeraldOfTheGrandfather}; this class only
 * funnels Forge events into it.
 */
@Mod.EventBusSubscriber(modid = "shadowslave")
public final class HeraldOfTheGrandfatherEvents {

    private HeraldOfTheGrandfatherEvents() {}

    /**
     * LOW priority means this runs after normal-priority handlers, so it sees the amount they have
     * already changed.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onHurt(LivingHurtEvent e) {
        LivingEntity target = e.getEntity();
        // Client-side copies are skipped; the bound ServerLevel is needed to reach the server's
        // player list.
        if (!(target.m_9236_() instanceof ServerLevel level)) return;

        // a poxwalker taking a hit
        if (HeraldOfTheGrandfather.poxwalker(target)) {
            ServerPlayer keeper = owner(level, target);
            if (keeper != null && HeraldOfTheGrandfather.is(keeper))
                e.setAmount(HeraldOfTheGrandfather.onPoxwalkerHurt(keeper, e.getAmount()));
        }

        // a flock member striking something that isn't on the Herald's side
        Entity src = e.getSource().m_7639_();
        // Ignores damage with no causing mob (instanceof is false on null) and self-inflicted
        // hits.
        if (!(src instanceof Mob warded) || src == target) return;
        if (!warded.m_19880_().contains("shadowslave.echo")
                && !warded.m_19880_().contains("shadowslave.plague_husk")) return;
        UUID owner = Allies.allyOf(warded);
        if (owner == null) return;
        // The owner must be online; if the UUID finds no player, routing stops.
        ServerPlayer sp = level.m_7654_().m_6846_().m_11259_(owner);
        if (sp == null || !HeraldOfTheGrandfather.is(sp) || HeraldOfTheGrandfather.ours(sp, target)) return;
        e.setAmount(HeraldOfTheGrandfather.onFlockHit(sp, warded, target, e.getAmount()));
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDeath(LivingDeathEvent e) {
        // LOWEST priority plus this check means only deaths that no earlier handler cancelled are
        // routed.
        if (e.isCanceled()) return;
        LivingEntity dead = e.getEntity();
        if (!(dead.m_9236_() instanceof ServerLevel level)) return;

        // a poxwalker owned by a Herald dies
        if (HeraldOfTheGrandfather.poxwalker(dead) && dead instanceof Mob poxwalker) {
            ServerPlayer keeper = owner(level, dead);
            if (keeper != null && HeraldOfTheGrandfather.is(keeper))
                HeraldOfTheGrandfather.onPoxwalkerDeath(keeper, poxwalker);
        }

        // a tracked carrier dies
        UUID owner = HeraldOfTheGrandfather.carrierOwner(dead.m_20148_());
        // A null owner means the dead entity is not a tracked carrier.
        if (owner == null) return;
        ServerPlayer sp = level.m_7654_().m_6846_().m_11259_(owner);
        if (sp == null) return;
        HeraldOfTheGrandfather.onCarrierDeath(sp, dead, e.getSource().m_7639_());
    }

    private static ServerPlayer owner(ServerLevel level, Entity e) {
        UUID id = Allies.allyOf(e);
        // Null when the entity has no ally owner or that owner is not online.
        return id == null ? null : level.m_7654_().m_6846_().m_11259_(id);
    }
}
