package com.talnolix.rift.dream.front;

import com.talnolix.dream.region.Region;
import com.talnolix.dream.region.Regions;
import com.talnolix.rift.RiftConfig;
import com.talnolix.rift.entity.FrontMonster;
import com.talnolix.rift.entity.RealmBoss;
import com.talnolix.rift.entity.Reflection;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Lets front monsters leave alone players who hold the gate aspect of the
 * monster's region.
 * <p>
 * Config: ASPECT_CALM turns it on, ASPECT_CALMS_BOSSES extends it to realm bosses
 * and reflections.
 */
@Mod.EventBusSubscriber(modid = "shadowslave")
public final class AspectCalm {

    private AspectCalm() {}

    private static final List<com.talnolix.rift.dream.front.FrontRegion> REALMS = List.of(FrontRegion.MIRROR, FrontRegion.LIGHT,
            FrontRegion.SHADOW, FrontRegion.DIVINE, FrontRegion.DEMONIC,
            FrontRegion.ATLANTIS, FrontRegion.VESPER, FrontRegion.ABYSS,
            FrontRegion.FROST, FrontRegion.DRAGON, FrontRegion.WILD,
            FrontRegion.CRYSTAL, FrontRegion.STONE, FrontRegion.THRONE,
            FrontRegion.OASIS, FrontRegion.CARAPACE);

    /** True when the monster should not target this player: the player holds the
     *  aspect of the monster's region. */
    public static boolean ignores(FrontMonster m, ServerPlayer p) {
        // Both config checks run before the region lookup, so a disabled feature costs nothing per
        // target change.
        if (!RiftConfig.ASPECT_CALM.get()) return false;
        // bosses and reflections are only calmed when the config allows it
        if ((m instanceof RealmBoss || m instanceof Reflection)
                && !RiftConfig.ASPECT_CALMS_BOSSES.get()) return false;
        Region region = Regions.of(m);
        // A monster outside any region, or in a region with no matching FrontRegion, is never
        // calmed.
        FrontRegion fr = region == null ? null : FrontRegion.byId(region.id());
        return fr != null && REALMS.contains(fr) && GateAspects.holds(p, fr);
    }

    @SubscribeEvent
    public static void onTarget(LivingChangeTargetEvent e) {
        // Targeting is only decided on the server; on the client side the event is left alone.
        if (!(e.getEntity() instanceof FrontMonster m) || m.m_9236_().f_46443_) return;
        if (e.getNewTarget() instanceof ServerPlayer p && ignores(m, p)) {
            e.setCanceled(true);
        }
    }

    /** Strip a target already acquired before you put the Aspect on. */
    @SubscribeEvent
    public static void onTick(LivingEvent.LivingTickEvent e) {
        if (!(e.getEntity() instanceof FrontMonster m) || m.m_9236_().f_46443_) return;
        // Checked only every tenth tick of the monster's age, so a player who takes on the aspect
        // mid-fight is dropped within half a second at 20 ticks per second.
        if (m.f_19797_ % 10 != 0) return;
        if (m.m_5448_() instanceof ServerPlayer p && ignores(m, p)) {
            // Clearing to null drops the target outright; a later retarget to the same player is
            // then cancelled by onTarget.
            m.m_6710_(null);
        }
    }
}
