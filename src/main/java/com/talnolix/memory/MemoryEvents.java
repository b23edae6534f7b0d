package com.talnolix.memory;

import com.talnolix.aspect.Allies;
import com.talnolix.clan.ClanPerks;
import com.talnolix.soul.Origin;
import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;
import com.talnolix.spell.Spell;
import com.talnolix.untethered.Untethered;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingExperienceDropEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Forge events for Memories and echoes: drop stripping, kill rewards, combat multipliers, and
 * the login, logout and dimension-change bookkeeping.
 */
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class MemoryEvents {

    // --- stripping: a memory is never a normal item in the world ----------------

    /** A player's Memories never drop on death; an echo drops nothing at all. */
    @SubscribeEvent
    public static void onDrops(LivingDropsEvent event) {
        if (event.getEntity() instanceof ServerPlayer) {
            // Only memory stacks are removed, so the rest of the player's drops still fall.
            event.getDrops().removeIf(item -> MemoryDef.isMemory(item.m_32055_()));
        } else if (event.getEntity().m_19880_().contains("shadowslave.echo")) {
            // Cancelling the event drops nothing at all from an echo.
            event.setCanceled(true);
        }
    }
    /** An echo drops no experience. */
    @SubscribeEvent
    public static void onExperienceDrop(LivingExperienceDropEvent event) {
        if (event.getEntity().m_19880_().contains("shadowslave.echo"))
            event.setCanceled(true);
    }


    /** A memory can't be tossed. */
    @SubscribeEvent
    public static void onToss(ItemTossEvent event) {
        if (MemoryDef.isMemory(event.getEntity().m_32055_())) {
            event.setCanceled(true);
            if (event.getPlayer() instanceof ServerPlayer sp)
                Spell.whisper(sp, "memory.shadowslave.returned");
        }
    }

    /** A memory is never placed: it's a summon, not a block. */
    @SubscribeEvent
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (MemoryDef.isMemory(event.getItemStack())
                && event.getItemStack().m_41720_() instanceof BlockItem)
            event.setUseItem(Event.Result.DENY);
    }

    // --- combat: echoes, drops, captures (killer-gated) -------------------------

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        LivingEntity dead = event.getEntity();
        // Deaths on the client side are ignored; all rewards are handled on the server.
        if (dead.m_9236_().m_5776_()) return;

        // An echo's death goes to Echoes and stops here, so an echo killed by a player gives no
        // drops, accretion or capture.
        if (dead instanceof Mob mob && mob.m_19880_().contains("shadowslave.echo")) {
            Echoes.onEchoDeath(mob);
            return;
        }
        // Only deaths whose source entity is a server player give rewards; kills by the
        // environment or other mobs do not.
        if (!(event.getSource().m_7639_() instanceof ServerPlayer killer)) return;
        if (!(dead instanceof Mob victim)) return;
        // nightmare mobs give no drops, no accretion and no echo

        if (victim.m_19880_().contains("shadowslave.nightmare_mob")) return;
        // an untethered killer rolls no drops and captures no echo

        boolean untethered = Untethered.is(killer);
        if (!untethered) Memories.rollDrops(killer, victim);
        // Accretion still counts for an untethered killer; only drops and captures are held back.
        Accretion.onKill(killer, victim);
        if (!untethered) Echoes.tryCapture(killer, victim);
    }

    @SubscribeEvent
    public static void onHurt(LivingHurtEvent event) {
        DamageSource source = event.getSource();
        if (!(source.m_7639_() instanceof ServerPlayer attacker)) return;
        // Hitting yourself gets no clan multiplier.
        if (attacker == event.getEntity()) return;
        SoulData data = SoulDataHelper.get(attacker).orElse(null);
        if (data == null) return;
        float amount = event.getAmount();
        // A projectile counts as ranged even when the direct source is the player's arrow, so
        // melee is only when the player is the direct source of that damage type.
        if (source.m_7640_() instanceof Projectile) {
            amount *= ClanPerks.rangedMultiplier(data);
            // Frostbound Bow: the shot chills, and builds deep-freeze fast.
            if (Memories.isHeld(attacker, Memories.FROSTBOUND_BOW)) {
                // Slowness II for 60 ticks.
                event.getEntity().m_7292_(new MobEffectInstance(
                        MobEffects.f_19597_, 60, 1));
                int frozen = event.getEntity().m_146888_() + 60;
                // Each hit adds 60 ticks of freeze but is capped at 60 above the fully frozen
                // amount, so repeated hits can't pile up freeze without end.
                event.getEntity().m_146917_(Math.min(frozen,
                        event.getEntity().m_146891_() + 60));
            }
        } else if (source.m_7640_() == attacker
                && source.m_276093_(DamageTypes.f_268464_)) {
            amount *= ClanPerks.meleeMultiplier(data);
        }
        event.setAmount(amount);
    }

    // --- presence: login, logout and dimension changes --------------------------

    /** On login, echoes are marked unsummoned and the starting Memory is granted once. */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        SoulDataHelper.get(sp).ifPresent(d -> {
        	// Echo entities don't outlive the session, so all flags are cleared to match.
        	d.getEchoes().forEach(e -> e.summoned = false);
        	// The starting Memory, granted once per soul, chosen by clan.
	        if (!d.isLegacyGranted() && d.getOrigin() != Origin.UNDECIDED) {
	            d.setLegacyGranted(true);
	            ResourceLocation starter =
			            ClanPerks.startingMemory(
			            ClanPerks.clanOf(d));
	            if (starter != null) Memories.grant(sp, starter, true);
	        }
        });
        // The refresh comes after the changes so the client sees the cleared echoes and any
        // granted memory.
        SoulDataHelper.refresh(sp);
    }

    /** On logout, echoes are dismissed and the per-player vault and echo-form state is dropped. */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        // Echoes are dismissed before the vault state is forgotten.
        Echoes.dismissAll(sp);
        MemoryVault.forget(sp);

        EchoForms.forget(sp);

    }

    /** Echoes left in the old dimension are removed and marked unsummoned. */
    @SubscribeEvent
    public static void onChangeDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        ServerLevel from = sp.f_8924_.m_129880_(event.getFrom());
        // Only this player's echoes are removed, found by the echo tag and by being allied to this
        // player's UUID.
        if (from != null) from.m_143280_(EntityTypeTest.m_156916_(Mob.class),
                m -> m.m_19880_().contains("shadowslave.echo")
                        && sp.m_20148_().equals(Allies.allyOf(m)))
                .forEach(Mob::m_146870_);

        // Every echo is marked unsummoned, not only those found above, since none came along to
        // the new dimension.
        SoulDataHelper.get(sp).ifPresent(d -> d.getEchoes().forEach(e -> e.summoned = false));
        SoulDataHelper.refresh(sp);
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Runs once per tick, at the end phase, and only on the server.
        if (event.phase != TickEvent.Phase.END) return;
        if (!(event.player instanceof ServerPlayer sp)) return;
        // This work runs once a second, every 20 ticks, not on every tick.
        if ((sp.f_19797_ % 20) != 0) return;
        SoulData data = SoulDataHelper.get(sp).orElse(null);
        if (data == null) return;
        // The vault is validated before effects tick, so effects only apply to a vault that has
        // just been checked.
        Memories.validate(sp, data);
        Memories.tickEffects(sp, data);
        ClanPerks.tickSecond(sp, data);
    }

}
