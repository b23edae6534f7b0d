package com.talnolix.effect;

import com.talnolix.entity.FrenzyHeraldBoss;
import com.talnolix.memory.Memories;
import com.talnolix.memory.MemoryDef;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Adds FRENZY stacks on hits from frenzied attackers and from players wielding the Herald's Talon. */
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class FrenzyEvents {

    private FrenzyEvents() {}

    @SubscribeEvent
    public static void onHurt(LivingHurtEvent event) {
        // Stacks are only added on the server, where the effect state lives.
        if (event.getEntity().m_9236_().f_46443_) return;

        // A frenzied attacker's hit adds a stack to its victim — but never to a Frenzy Herald.
        if (event.getSource().m_7640_() instanceof LivingEntity attacker
                && attacker.m_19880_().contains("shadowslave.frenzied")
                && !(event.getEntity() instanceof FrenzyHeraldBoss)) {
            // A frenzied attacker's hit counts toward the victim's burst, and the attacker is
            // credited with the burst damage.
            Frenzy.addStacks(event.getEntity(), 1, attacker);
        }

        // Independent of the check above, so a frenzied player holding the Talon adds two stacks
        // per hit.
        if (event.getSource().m_7640_() instanceof Player player
                && Memories.HERALD_TALON.equals(MemoryDef.memoryId(player.m_21205_()))) {
            Frenzy.addStacks(event.getEntity(), 1, player);
        }
    }
}
