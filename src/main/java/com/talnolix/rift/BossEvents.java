package com.talnolix.rift;

import com.talnolix.domain.CourtTasks;
import com.talnolix.domain.Domains;
import com.talnolix.domain.War;
import com.talnolix.rift.entity.RealmBoss;
import com.talnolix.rift.worldboss.RoamingBossEvents;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Killing a realm boss credits every living, non-spectator player nearby.
 */
@Mod.EventBusSubscriber(modid = "shadowslave")
public final class BossEvents {
    private BossEvents() {}

    static int warPoints(RealmBoss boss) {
        // Scales with the boss's max health and is clamped to 2..25 before the cast. A 1500-health
        // boss gives 15, a 150-health boss gives 2, and a 4000-health boss gives 25.
        return (int) Math.max(2, Math.min(25, boss.m_21233_() / 100f));
    }

    /** record + bounty + roaming hunt, then the optional war/domain/court hooks. */
    @SubscribeEvent
    public static void died(LivingDeathEvent event) {
        // Runs only on the logical server, so a kill is never credited twice when the client also
        // sees the death.
        if (!(event.getEntity() instanceof RealmBoss boss) || boss.m_9236_().f_46443_) return;

        ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(boss.m_6095_());
        // Skips unregistered entity types, since the registry path is the key shared by records
        // and bounties.
        if (id == null) return;
        String key = id.m_135815_();

        // Credits everyone within 48 blocks of the boss's box who is alive and not a spectator.
        // The killer gets nothing extra.
        for (ServerPlayer p : boss.m_9236_().m_6443_(ServerPlayer.class,
                boss.m_20191_().m_82400_(48), x -> x.m_6084_() && !x.m_5833_())) {
            Records.kill(p, key);
            Bounties.progress(p, key);
            RoamingBossEvents.hunt(p);

            // Realm War kills score points and bank Domain reputation
            // This layer is isolated: if any optional call breaks, the other players are still credited
            try {
                // War points are the clamped health score times the season multiplier, and they
                // are granted only while a war is active.
                if (War.active(p.f_8924_)) {
                    War.score(p, warPoints(boss) * Seasons.warMul(p.f_8924_));
                }
                String dom = Domains.of(p);
                // Reputation is granted only to players who belong to a domain. A null or empty
                // domain means none.
                if (dom != null && !dom.isEmpty()) {
                    Domains.addRep(p, 1);
                }
                CourtTasks.progress(
                        p, CourtTasks.Kind.SLAY, 1);
            } catch (Throwable ignored) {
            }

        }
    }

    static boolean isPlayer(Object o) { return o instanceof Player; }
}
