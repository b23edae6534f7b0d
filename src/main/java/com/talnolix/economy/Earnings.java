/*
 * Pays coins on the server to the player credited with a mob's death. The low-priority death
 * handler drops out early for cancelled deaths, client-side worlds, victims that are not mobs,
 * tagged echoes, summons and spawner spawns, and allied mobs. It then finds the mob's rank and
 * scales that rank's base pay by the configured factor. The result is rounded and credited to the
 * killer's coin wallet.
 */
package com.talnolix.economy;

import com.talnolix.aspect.Allies;
import com.talnolix.config.SoulConfig;
import com.talnolix.creature.CreatureDef;
import com.talnolix.creature.CreatureRank;
import com.talnolix.creature.Creatures;
import com.talnolix.soul.KillEssence;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Zahlt dem Spieler, der eine Kreatur toetet, Muenzen nach ihrer Stufe.
 * Echos, Beschworene, Verbuendete und Brut aus Spawnern bringen nichts ein.
 */
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class Earnings {

    /**
     * Sold pro getoetetem Geschoepf nach Stufe, vor der Skalierung durch die
     * Konfiguration.
     */
    public static int coinsFor(CreatureRank rank) {
        // Pay roughly doubles with each rank, from 1 at DORMANT up to 60 at UNHOLY. An enum switch
        // expression with no default only compiles when every rank is handled.
        return switch (rank) {
            case DORMANT -> 1;
            case AWAKENED -> 2;
            case FALLEN -> 4;
            case CORRUPTED -> 8;
            case GREAT -> 15;
            case CURSED -> 30;
            case UNHOLY -> 60;
        };
    }

    /**
     * Handlers at higher priority run first and can cancel the death, which the isCanceled check
     * then honours by paying nothing.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onDeath(LivingDeathEvent event) {
        if (event.isCanceled()) return;
        LivingEntity victim = event.getEntity();
        if (victim.m_9236_().m_5776_()) return;
        if (!(victim instanceof Mob mob)) return;
        // Echos, Beschworene und Verbuendete bringen nichts ein.
        if (victim.m_19880_().contains("shadowslave.echo")
                || victim.m_19880_().contains("shadowslave.summon")
                || Allies.allyOf(victim) != null) return;
        // Brut aus Spawnern bringt ebenfalls nichts ein.
        if (victim.m_19880_().contains("shadowslave.from_spawner")) return;

        // A rank given to this particular mob takes precedence. Otherwise the rank from its
        // creature definition applies, and a mob with neither pays nothing.
        CreatureRank rank = Creatures.rankOf(mob);
        if (rank == null) {
            CreatureDef def = Creatures.def(mob);
            if (def != null) rank = def.rank();
        }
        if (rank == null) return;

        double scale = SoulConfig.ECON_KILL_COINS.get();
        // Worked example: a FALLEN kill has a base of 4. A scale of 0.5 gives 2 coins. A scale of
        // 0.1 gives round(0.4) = 0, so the next line returns without paying.
        long coins = Math.round(coinsFor(rank) * scale);
        if (coins <= 0) return;

        // The paid player is resolved from the damage source's responsible entity and the victim.
        // When no player results, nothing is paid.
        ServerPlayer killer = KillEssence.killer(event.getSource().m_7639_(), victim);
        if (killer == null) return;
        // Killers that pass either of these two player checks are excluded from pay.
        if (killer.m_7500_() || killer.m_5833_()) return;

        Wallet.add(killer, Currency.COINS, coins);
    }

    private Earnings() {
    }
}
