package com.talnolix.rift.memory;

import com.talnolix.memory.Memories;
import com.talnolix.memory.MemoryLoader;
import com.talnolix.rift.RiftConfig;
import com.talnolix.rift.Riftbound;
import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * A mob killed by a player may drop a random charm memory. The pool is built from the charm_
 * memories that are loaded; the charm of the killer's own aspect is moved to the front with a
 * configured chance. Mobs tagged "ssriftbound_no_charm" never drop one.
 */
@Mod.EventBusSubscriber(modid = "shadowslave")
public final class CharmDrops {

    private CharmDrops() {
    }

    @SubscribeEvent
    public static void onKill(LivingDeathEvent e) {
        // Client-side deaths are ignored so the drop is decided once, on the server.
        if (!(e.getEntity() instanceof Mob mob) || mob.m_9236_().f_46443_) {
            return;
        }
        if (!(e.getSource().m_7639_() instanceof ServerPlayer p)) {
            return;
        }
        // Mobs tagged to never drop charms
        if (mob.getPersistentData().m_128471_("ssriftbound_no_charm")) {
            return;
        }
        // Config value is a percent, so 5 becomes 0.05; zero or less disables drops entirely.
        double chance = RiftConfig.CHARM_DROP_PERCENT.get() / 100.0;
        if (chance <= 0.0 || p.m_217043_().m_188500_() >= chance) {
            return;
        }

        // Only aspects whose charm memory is actually loaded enter the pool, so removing a charm
        // file just shrinks it.
        List<ResourceLocation> pool = new ArrayList<>();
        for (String id : CharmIds.ASPECTS) {
            ResourceLocation rl = Riftbound.id("charm_" + id);
            if (MemoryLoader.get(rl) != null) {
                pool.add(rl);
            }
        }
        if (pool.isEmpty()) {
            return;
        }
        // Shuffled with a seed from the player's random source, so each kill tries the charms in a
        // fresh order.
        Collections.shuffle(pool, new Random(p.m_217043_().m_188505_()));

        ResourceLocation own = SoulDataHelper.get(p).map(SoulData::getAspect).map(CharmDrops::charmFor).orElse(null);
        // The own-aspect charm is moved to the front only if it is in the pool and the percent
        // roll succeeds.
        if (own != null && pool.contains(own)
                && p.m_217043_().m_188503_(100) < RiftConfig.CHARM_OWN_ASPECT_PERCENT.get()) {
            pool.remove(own);
            pool.add(0, own);
        }

        // Tries each charm in order until one grant succeeds; if every grant fails, nothing drops.
        for (ResourceLocation id : pool) {
            if (Memories.grant(p, id, true)) {
                return;
            }
        }
    }

    /**
     * Builds the charm id from the aspect's path only, so any aspect namespace maps into this
     * mod's namespace.
     */
    public static ResourceLocation charmFor(ResourceLocation aspect) {
        return Riftbound.id("charm_" + aspect.m_135815_());
    }

}
