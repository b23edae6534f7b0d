package com.talnolix.duel;

import com.talnolix.aspect.Allies;
import com.talnolix.citadel.CitadelSieges;
import com.talnolix.config.SoulConfig;
import com.talnolix.domain.WarGear;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * Blocks attacks between players' sides (players, their allies, pets and projectiles) unless
 * a duel, citadel siege, domain war or open-world PvP allows them.
 */
@Mod.EventBusSubscriber(modid = "shadowslave")
public final class PvpGuard {
    /** Cancels attacks from one side on another unless hostility between them is allowed. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onAttack(LivingAttackEvent event) {
        LivingEntity victim = event.getEntity();
        if (victim.level().isClientSide) return;
        UUID victimSide = sideOf(victim);
        if (victimSide == null) return;
        UUID attackerSide = attackerOf(event.getSource());
        // Attacks with no player side, or within one side, such as a player's own pet, are not
        // handled here.
        if (attackerSide == null || attackerSide.equals(victimSide)) return;
        if (allowed(victim.getServer(), attackerSide, victimSide)) return;
        event.setCanceled(true);
        // Make the attacking mob drop a target it isn't allowed to hurt.
        Entity src = event.getSource().getEntity();
        // Without this, a mob would keep targeting a victim it can no longer damage.
        if (src instanceof Mob mob && mob.getTarget() == victim) mob.setTarget(null);
    }

    /** Whether the attacker's side may hurt the victim's: a duel opponent only while in a duel,
     *  otherwise citadel siege foes, domain war foes, or open-world PvP when enabled. */
    public static boolean allowed(@Nullable MinecraftServer server, UUID attacker, UUID victim) {
        // A duelist may only hurt their own opponent, and only while the duel lasts; sieges, wars
        // and open PvP do not count for them.
        UUID foe = Duels.opponent(attacker);
        if (foe != null) return foe.equals(victim);
        // Nobody outside a duel may hurt a duelist, and a duelist may hurt no one but the
        // opponent.
        if (Duels.inDuel(attacker) || Duels.inDuel(victim)) return false;
        if (CitadelSieges.foes(server, attacker, victim)) return true;
        if (WarGear.foes(server, attacker, victim)) return true;
        // Open-world PvP needs both the server's PvP setting and the mod's config option.
        return server != null && server.isPvpAllowed() && SoulConfig.OPEN_WORLD_PVP.get();
    }

    /** The side behind a damage source: the causing entity's, else the direct entity's. */
    @Nullable
    public static UUID attackerOf(DamageSource source) {
        UUID side = source.getEntity() == null ? null : sideOf(source.getEntity());
        // Falls back to the direct entity, such as a projectile with no causing entity, so its
        // owner's side can still be found.
        if (side == null && source.getDirectEntity() != null) side = sideOf(source.getDirectEntity());
        return side;
    }

    @Nullable
    public static UUID sideOf(Entity e) {
        // A player is their own side; allies and tamed or owned entities take their owner's side.
        if (e instanceof Player p) return p.getUUID();
        UUID ally = Allies.allyOf(e);
        if (ally != null) return ally;
        if (e instanceof OwnableEntity own && own.getOwnerUUID() != null) return own.getOwnerUUID();
        // A projectile that owns itself is skipped so the recursion cannot loop on it.
        if (e instanceof Projectile proj && proj.getOwner() != null && proj.getOwner() != e) {
            return sideOf(proj.getOwner());
        }
        return null;
    }

    private PvpGuard() {}
}
