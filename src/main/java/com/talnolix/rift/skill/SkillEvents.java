/*
 * Reacts to player lifecycle events and entity deaths while the skills config switch is on. Login,
 * respawn and dimension change all go through ready, which rebuilds attribute effects from saved
 * state, sends the skill sync, then resyncs active cooldowns. A death caused by a server player
 * gives XP in each tree whose kill sources match the victim, handed to SkillState.award.
 */
package com.talnolix.rift.skill;

import com.talnolix.rift.RiftConfig;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Rebuilds skill effects and resyncs on login, respawn and dimension change, and awards skill
 * XP for kills.
 */
@Mod.EventBusSubscriber(modid = "shadowslave")
public final class SkillEvents {

    private SkillEvents() {
    }

    /**
     * Players that are not ServerPlayer instances are ignored, as is every player while skills are
     * disabled.
     */
    private static void ready(net.minecraft.world.entity.player.Player pl) {
        if (!(pl instanceof ServerPlayer p) || !RiftConfig.SKILLS_ENABLED.get()) {
            return;
        }
        SkillEffects.apply(p);
        SkillSync.send(p, true);
        SkillActives.syncCooldowns(p);
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent e) {
        ready(e.getEntity());
    }

    @SubscribeEvent
    public static void respawn(PlayerEvent.PlayerRespawnEvent e) {
        ready(e.getEntity());
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent e) {
        ready(e.getEntity());
    }

    @SubscribeEvent
    public static void kill(LivingDeathEvent e) {
        if (!RiftConfig.SKILLS_ENABLED.get()
                || !(e.getSource().m_7639_() instanceof ServerPlayer p)) {
            return;
        }
        LivingEntity victim = e.getEntity();
        // Player victims never give XP.
        if (victim instanceof net.minecraft.world.entity.player.Player
                || victim.m_9236_().f_46443_) {
            return;
        }
        boolean hostile = victim instanceof net.minecraft.world.entity.monster.Enemy;
        // A boss is anything with at least 120 max health or the world-boss tag.
        boolean boss = victim.m_21233_() >= 120f
                || victim.m_19880_().contains("ssriftbound_worldboss");
        // The key names the victim's entity type, e.g. kill:minecraft:zombie, and goes to award
        // along with the XP.
        String key = "kill:" + ForgeRegistries.ENTITY_TYPES.getKey(victim.m_6095_());
        for (SkillTree t : SkillData.all()) {
            double xp = 0;
            for (SkillTree.Source s : t.sources()) {
                // A source counts only if it is a kill source, the victim's max health reaches its
                // minHealth, and its filter matches; hostile and boss filters use the flags above,
                // and any other filter matches every victim.
                if (!"kill".equals(s.type()) || victim.m_21233_() < s.minHealth()) {
                    continue;
                }
                boolean ok = switch (s.filter()) {
                    case "hostile" -> hostile;
                    case "boss" -> boss;
                    default -> true;
                };
                if (ok) {
                    // Matching sources add up: flat 5 with perHealth 0.5 against a mob with 20 max
                    // health gives 15, and a second match with flat 2 raises it to 17.
                    xp += s.flat() + s.perHealth() * victim.m_21233_();
                }
            }
            // Trees whose total is zero or less are skipped.
            if (xp > 0) {
                SkillState.award(p, t, key, xp);
            }
        }
    }
}
