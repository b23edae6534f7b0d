package com.talnolix.aspect.behavior;

import com.talnolix.aspect.Abilities;
import com.talnolix.aspect.AspectBehavior;
import com.talnolix.aspect.AspectTuning;
import com.talnolix.aspect.Buffs;
import com.talnolix.memory.Memories;
import com.talnolix.memory.MemoryDef;
import com.talnolix.soul.SoulDataHelper;

import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Event hooks for the moth aspects (Earthwarden and Radiant Queen). */
@Mod.EventBusSubscriber(modid = "shadowslave")
public final class MothEvents {

    private MothEvents() {}

    // --- Death and damage -----------------------------------------------------

    /** HIGH: Rebirth gets its chance to cancel the death early. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onDeathEarly(LivingDeathEvent event) {
        // Cancelling at HIGH lets the LOWEST handler below see the death as cancelled and skip its
        // clean-up.
        if (event.getEntity() instanceof ServerPlayer sp
                && Earthwarden.tryRebirth(sp, event.getSource())) {
            event.setCanceled(true);
        }
    }

    /** LOWEST: clean-up runs last, only for deaths nothing cancelled. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDeath(LivingDeathEvent event) {
        // A LOWEST handler still runs for cancelled events only if it checks this itself.
        if (event.isCanceled()) return; // Rebirth refused this death: it never happened
        LivingEntity dead = event.getEntity();
        if (!(dead.m_9236_() instanceof ServerLevel level)) return;
        MinecraftServer server = level.m_7654_();

        // The dead lose crown and bond; a living queen close by grieves.
        UUID id = dead.m_20148_();
        RadiantQueen.CROWNS.remove(id);
        // remove returns the bonded queen, so the bond is dropped and read in one step.
        UUID queenId = RadiantQueen.BONDED_NEAR.remove(id);
        // Grief needs the queen online, alive, in the same level and within bond range (32 by
        // default).
        if (queenId != null && MothKit.online(server, queenId) instanceof ServerPlayer queen
                && queen.m_6084_()
                && queen.m_9236_() == level
                && queen.m_20270_(dead) <= RadiantQueen.flaw().getFloat("bond_range", 32.0F)) {
            RadiantQueen.grieve(queen);
        }

        // An ally fell near a singer: the hymn fails.
        for (ServerPlayer p : level.m_6907_()) {
            // Only other players holding the hymn buff, within the hymn radius (24 by default) and
            // allied with the dead, fail their hymn.
            if (p != dead && Buffs.active(p, "earthwarden_hymn")
                    && p.m_20270_(dead) <= Earthwarden.tuning().fifth().getFloat("radius", 24.0F)
                    && MothKit.ally(p, dead)) {
                Earthwarden.HYMN_FAILED.add(p.m_20148_());
            }
        }

        // A dead Earthwarden or Radiant Queen is cleaned up as on logout.
        if (dead instanceof ServerPlayer sp) {
            SoulDataHelper.get(sp).ifPresent(d -> {
                AspectBehavior b = Abilities.active(d);
                // Only the two moth aspects get the logout clean-up; other aspects are left alone.
                if (b instanceof Earthwarden || b instanceof RadiantQueen) b.onLogout(sp);
            });
        }
    }

    /** Damage adjustments from bonds, crowns, the Ashen memory, the veil, the
     * storm and scale dust. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onHurt(LivingHurtEvent event) {
        LivingEntity victim = event.getEntity();
        if (!(victim.m_9236_() instanceof ServerLevel level)) return;
        DamageSource source = event.getSource();
        float amount = event.getAmount();
        // Zero or negative damage skips every adjustment, including the Ashen mark and storm
        // return.
        if (amount <= 0.0F) return; // nothing to adjust

        MinecraftServer server = level.m_7654_();
        Entity attacker = source.m_7639_();

        // Magic damage dealt by another player.
        boolean magicFromPlayer = attacker instanceof ServerPlayer
                && attacker != victim
                && (source.m_276093_(DamageTypes.f_268530_) || source.m_276093_(DamageTypes.f_268515_));

        // Attacker modifiers run before the victim's own bond, veil, storm and dust reductions, so
        // multipliers stack in that order.
        if (attacker instanceof LivingEntity a && a != victim) {
            UUID q = RadiantQueen.BONDED_NEAR.get(a.m_20148_());
            if (q != null && MothKit.online(server, q) instanceof ServerPlayer queen) {
                amount = RadiantQueen.partnerDealt(queen, a, amount);
            }
            // A crowned partner hits harder.
            if (RadiantQueen.CROWNS.containsKey(a.m_20148_())) {
                // The crown multiplies after the bond adjustment; with the default 1.5 a 4-point
                // hit becomes 6.
                amount *= RadiantQueen.tuning().fifth().getFloat("crown_damage", 1.5F);
            }
            // The Ashen memory marks whoever its holder hits.
            if (a instanceof ServerPlayer ap
                    && (Memories.isHeld(ap, RadiantQueen.ASHEN) || Memories.isWornCurio(ap, RadiantQueen.ASHEN))) {
                victim.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 40, 0, false, false));
                level.m_8767_(MothKit.SUN, victim.m_20185_(),
                        victim.m_20186_() + victim.m_20206_() / 2.0F, victim.m_20189_(),
                        6, 0.2, 0.3, 0.2, 0.0);
            }
        }
        // Damage to a bonded partner goes through their queen.
        UUID q = RadiantQueen.BONDED_NEAR.get(victim.m_20148_());
        if (q != null && MothKit.online(server, q) instanceof ServerPlayer queen) {
            amount = RadiantQueen.partnerTaken(queen, victim, amount);
        }

        // The veil cuts damage from anyone but the veiling queen, player magic even more.
        ServerPlayer veil = RadiantQueen.veiling(victim);
        // With both defaults at 0.5, player magic through the veil keeps 0.5 x 0.5 = a quarter of
        // its damage.
        if (veil != null && attacker != veil) {
            amount *= 1.0F - RadiantQueen.tuning().fourth().getFloat("reduction", 0.5F);
            if (magicFromPlayer) {
                amount *= 1.0F - RadiantQueen.tuning().fourth()
                        .getFloat("beam_reduction", 0.5F);
            }
        }

        // A storm guarding the victim keeps only part of a hostile player's magic
        // and throws some of it back at the attacker.
        if (magicFromPlayer) {
            Earthwarden.Storm s = Earthwarden.stormGuarding(victim);
            if (s != null && !s.caster().equals(attacker.m_20148_())
                    && MothKit.online(server, s.caster()) instanceof ServerPlayer caster
                    && !MothKit.ally(caster, attacker)) {
                // The return is based on damage before the storm's cut: with defaults a 10-point
                // beam leaves 2 on the victim and sends 3 back.
                float before = amount;
                amount *= Earthwarden.tuning().tertiary().getFloat("beam_kept", 0.2F);
                // The cast is sound because magicFromPlayer already requires the attacker to be a
                // ServerPlayer.
                LivingEntity back = (LivingEntity) attacker;
                // Clearing invulnerability ticks lets the returned damage land even if the
                // attacker was just hurt.
                back.f_19802_ = 0;
                back.m_6469_(caster.m_269291_().m_269104_(caster, caster), before
                        * Earthwarden.tuning().tertiary().getFloat("beam_returned", 0.3F));
                level.m_8767_(ParticleTypes.f_123810_, victim.m_20185_(),
                        victim.m_20186_() + 1.0, victim.m_20189_(), 12, 0.4, 0.4, 0.4, 0.1);
            }
        }

        // While scale dust lasts, damage with this tag is reduced.
        if (source.m_269533_(DamageTypeTags.f_268524_) && level.m_46467_() < victim.getPersistentData()
                .m_128454_("shadowslave_scale_dust")) {
            // Only applies while the level's game time is before the stored expiry tick; an absent
            // tag reads as 0 and never applies.
            amount *= 1.0F - Earthwarden.flaw().getFloat("dust_resist", 0.1F);
        }

        // Clamped because the chained multipliers could push the amount below zero with
        // out-of-range tuning.
        event.setAmount(Math.max(0.0F, amount));
    }

    /** Passes each explosion's position to the Earthwarden's scatter. */
    @SubscribeEvent
    public static void onExplosion(ExplosionEvent.Detonate event) {
        // The scatter radius around each explosion is fixed at 4 blocks.
        Earthwarden.scatterNear(event.getLevel(), event.getExplosion().getPosition(), 4.0);
    }

    // --- Bonding --------------------------------------------------------------

    /** Sneak + empty-hand right-click on a creature tries to bond with it. */
    @SubscribeEvent
    public static void onInteractEntity(PlayerInteractEvent.EntityInteract event) {
        // Only the main hand counts, so the off-hand call for the same click does not bond a
        // second time.
        if (event.getHand() != InteractionHand.MAIN_HAND) return;
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        if (!sp.m_6144_() || !sp.m_21205_().m_41619_()) return;
        // Cancelling with SUCCESS stops the creature's own interaction from also running.
        if (RadiantQueen.tryBond(sp, event.getTarget())) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
        }
    }

    /** Sneak-using the silk memory. */
    @SubscribeEvent
    public static void onUseItem(PlayerInteractEvent.RightClickItem event) {
        if (!(event.getEntity() instanceof ServerPlayer sp) || !sp.m_6144_()) return;
        // Only items whose memory id is the silk memory reach useSilk.
        if (!RadiantQueen.SILK.equals(MemoryDef.memoryId(event.getItemStack()))) return;
        if (RadiantQueen.useSilk(sp)) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
        }
    }

    // --- Per-tick upkeep: crowns · Ashen healing ------------------------------

    /** Crowned partners and Ashen holders, updated each server tick. */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        int tick = server.m_129921_();

        // Crowned partners: expire, glow, and each second heal, speed up and burn foes.
        if (!RadiantQueen.CROWNS.isEmpty()) {
            Iterator<Map.Entry<UUID, RadiantQueen.Crown>> it =
                    RadiantQueen.CROWNS.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<UUID, RadiantQueen.Crown> e = it.next();
                RadiantQueen.Crown c = e.getValue();
                // The partner is looked up in the crown's dimension first, then among online
                // players anywhere.
                ServerLevel level = server.m_129880_(c.dim());
                Entity ent = level == null ? null : level.m_8791_(e.getKey());
                if (ent == null) ent = server.m_6846_().m_11259_(e.getKey());
                server.m_129783_().m_46467_();
                if (ent instanceof LivingEntity partner && partner.m_6084_()) {
                    // Expiry is measured in the partner's own level time, not the crown's stored
                    // dimension.
                    if (partner.m_9236_().m_46467_() >= c.until()) { it.remove(); continue; }
                    ServerLevel pl = (ServerLevel) partner.m_9236_();
                    // Particles every other tick; the heal, speed and aura every 20 ticks, once a
                    // second.
                    if (tick % 2 == 0) {
                        pl.m_8767_(ParticleTypes.f_123744_, partner.m_20185_(),
                                partner.m_20186_() + partner.m_20206_() + 0.2, partner.m_20189_(),
                                2, 0.25, 0.05, 0.25, 0.01);
                        pl.m_8767_(MothKit.SUN, partner.m_20185_(), partner.m_20186_() + 1.0,
                                partner.m_20189_(), 2, 0.6, 0.6, 0.6, 0.0);
                    }
                    // Skipping here also skips the burn for those ticks.
                    if (tick % 20 != 0) continue;
                    AspectTuning.Ability a = RadiantQueen.tuning().fifth();
                    partner.m_5634_(a.getFloat("crown_heal", 3.0F));
                    partner.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 40,
                            a.getInt("crown_speed", 2), false, false, true));
                    // Burn hostile mobs and those targeting the partner, sparing the queen's allies.
                    ServerPlayer queen = server.m_6846_().m_11259_(c.queen());
                    for (LivingEntity foe : pl.m_6443_(LivingEntity.class,
                            partner.m_20191_().m_82400_(a.getFloat("aura_radius", 3.0F)),
                            f -> f != partner && f.m_6084_()
                                    && (f instanceof Enemy
                                    || (f instanceof Mob m
                                    && m.m_5448_() == partner)))) {
                        // A queen who is offline spares no one; everyone matching the filter is
                        // burned.
                        if (queen != null && MothKit.ally(queen, foe)) continue;
                        foe.m_20254_(3);
                        foe.m_6469_(pl.m_269111_().m_269387_(), a.getFloat("aura_damage", 1.0F));
                    }
                } else if (ent != null) {
                    // Found but dead or not living: the crown ends. Not found at all: it is kept.
                    it.remove();
                }
            }
        }

        // Ashen holders heal while their queen is online and alive.
        if (tick % 20 == 10) {
            // Ticks with a remainder of 10 keep this heal half a second apart from the crown pulse
            // at remainder 0.
            for (ServerPlayer p : server.m_6846_().m_11314_()) {
                if (!Memories.isHeld(p, RadiantQueen.ASHEN)
                        && !Memories.isWornCurio(p, RadiantQueen.ASHEN)) continue;
                CompoundTag t = MothKit.persisted(p);
                // A holder with no recorded queen is skipped, so holding the memory alone never
                // heals.
                if (!t.m_128403_("shadowslave_ashen_queen")) continue;
                ServerPlayer queen = server.m_6846_().m_11259_(
                        t.m_128342_("shadowslave_ashen_queen"));
                if (queen != null && queen.m_6084_()) {
                    p.m_5634_(RadiantQueen.flaw().getFloat("ashen_heal", 1.0F));
                }
            }
        }
    }

    /** Whether the Earthwarden has silenced this player. */
    public static boolean silenced(ServerPlayer sp) {
        return Earthwarden.silenced(sp);
    }

    // --- Shared helpers -------------------------------------------------------

    /** Point halfway up the entity's body. */
    static Vec3 mid(LivingEntity e) {
        return e.m_20182_().m_82520_(0.0, e.m_20206_() / 2.0F, 0.0);
    }
}
