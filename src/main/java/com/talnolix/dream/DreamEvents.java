/*
 * Routes Forge events into the Dream Realm's logic. Server and player ticks drive Regions.tick and
 * DreamRealm.playerTick at the END phase. Login, logout, respawn and clone keep DreamRealm and
 * DreamState in step. The other handlers enforce the realm's rules: onTravel cancels departures
 * from the realm for a player whose DreamState is active, unless an exemption applies, and
 * returnIfStray sends such a player back after login or respawn. Block handlers consult the Region
 * at the block's x and z, and a throttled living tick removes unwanted wardens and shore mobs in
 * safe areas.
 */
package com.talnolix.dream;

import com.talnolix.dream.entity.GateWarden;
import com.talnolix.dream.region.Region;
import com.talnolix.dream.region.Regions;
import com.talnolix.nightmare.second.SecondNightmare;
import com.talnolix.seventh.SeventhNightmare;
import com.talnolix.sixth.SixthNightmare;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The Forge events the Dream Realm listens to.
 */
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class DreamEvents {

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Forge fires this event for both START and END, so filtering on END runs Regions.tick
        // once per server tick.
        if (event.phase == TickEvent.Phase.END) {
            Regions.tick(event.getServer());
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // The ServerPlayer pattern skips client-side players, for whom this event also fires.
        if (event.phase == TickEvent.Phase.END
                && event.player instanceof ServerPlayer sp) {
            DreamRealm.playerTick(sp);
        }
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer sp) {
            returnIfStray(sp);
        }
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer sp) {
            // DreamRealm.onLogin runs first, so returnIfStray sees the player as it stands after
            // that call.
            DreamRealm.onLogin(sp);
            returnIfStray(sp);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer sp) {
            DreamRealm.onLogout(sp);
        }
    }

    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        // DreamState.copy does nothing when the old player had no saved dream tag.
        DreamState.copy(event.getOriginal(), event.getEntity());
    }

    @SubscribeEvent
    public static void onTravel(EntityTravelToDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer sp)) {
            return;
        }
        // Only a player in the dream who is heading to another dimension is considered, so a move
        // that stays within the Dream Realm passes.
        if (!DreamRealm.isInDream(sp) || event.getDimension() == DreamDimensions.DREAM_REALM) {
            return;
        }
        // Creative and spectator players may leave freely.
        if (sp.m_7500_() || sp.m_5833_()) {
            return;
        }
        // A deliberate departure is already under way.
        if (DreamRealm.isLeaving(sp)) {
            return;
        }
        // Moves made by the nightmares themselves are allowed through.
        if (SecondNightmare.isMoving(sp)) {
            return;
        }
        // Departures to the sixth and seventh nightmares' dimensions are let through as well.
        if (event.getDimension() == SixthNightmare.DIMENSION
                || event.getDimension() == SeventhNightmare.DIMENSION) {
            return;
        }

        // Without an active DreamState the player is not held, even while inside the realm.
        if (!DreamState.get(sp).active) {
            return;
        }
        // The move is stopped only after every exemption above has failed, and the player is shown
        // the no_exit message.
        event.setCanceled(true);
        sp.m_5661_(Component.m_237115_("dream.shadowslave.no_exit"), true);
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        // Only a GateWarden carrying the "shadowslave.gate_warden" entry, and whose level's
        // m_5776_ is false, is reported to DreamRealm; any other GateWarden dies unnoticed.
        if (event.getEntity() instanceof GateWarden warden
                && !warden.m_9236_().m_5776_()
                && warden.m_19880_().contains("shadowslave.gate_warden")) {
            DreamRealm.onWardenDeath(warden);
        }
    }

    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        LivingEntity entity = event.getEntity();
        // Checked once every 20 ticks; neither check needs to run every tick.
        if (entity.f_19797_ % 20 != 0) {
            return;
        }
        // A client-side level is never a ServerLevel, so this stops the handler on the client.
        if (!(entity.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        if (level.m_46472_() != DreamDimensions.DREAM_REALM) {
            return;
        }

        // A tagged warden returns here whether it is kept or removed, so it never reaches the
        // shore-mob check below.
        if (entity instanceof GateWarden warden
                && warden.m_19880_().contains("shadowslave.gate_warden")) {
            // A warden nobody is fighting any more is removed.
            if (!DreamRealm.wardenStillWanted(warden)) {
                warden.m_146870_();
                event.setCanceled(true);
            }
            return;
        }
        if (!entity.m_19880_().contains("shadowslave.shore_mob")) {
            return;
        }

        // The region is found from x and z only; the y coordinate matters only to isSafe.
        Region region = Regions.at(entity.m_20185_(), entity.m_20189_());
        // Banishment needs all three: a region at this spot, a region that banishes creatures, and
        // a position inside its safe area.
        if (region == null
                || !region.banishesCreatures()
                || !region.isSafe(entity.m_20185_(), entity.m_20186_(), entity.m_20189_())) {
            return;
        }

        // Shore creatures that wander into a safe area are banished.
        level.m_8767_(ParticleTypes.f_123755_, entity.m_20185_(),
                entity.m_20186_() + 0.5D, entity.m_20189_(), 10, 0.3D, 0.4D, 0.3D, 0.02D);
        entity.m_146870_();
        event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onBreak(BlockEvent.BreakEvent event) {
        var player = event.getPlayer();
        // Only a player outside the m_7500_ exemption who is in the Dream Realm is checked; breaks
        // anywhere else pass.
        if (player == null || player.m_7500_()
                || !(player.m_9236_().m_46472_() == DreamDimensions.DREAM_REALM)) {
            return;
        }
        Region region = Regions.at(event.getPos().m_123341_(), event.getPos().m_123343_());
        // A block outside every region is never protected here.
        if (region != null && region.isProtected(event.getPos())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onPlace(BlockEvent.EntityPlaceEvent event) {
        // Placement by an entity that is not a Player is never blocked.
        if (!(event.getEntity() instanceof Player player)
                || player.m_7500_()
                || !(player.m_9236_().m_46472_() == DreamDimensions.DREAM_REALM)) {
            return;
        }
        Region region = Regions.at(event.getPos().m_123341_(), event.getPos().m_123343_());
        // Placing uses blocksPlacement rather than isProtected, so a region can treat breaking and
        // placing differently.
        if (region != null && region.blocksPlacement(event.getPos())) {
            event.setCanceled(true);
        }
    }

    /**
     * Sends a player back into the Dream Realm when their DreamState is still active but they are
     * outside it. m_7500_ or m_5833_ players, players already in the dream, and players in a
     * SecondNightmare run are left alone.
     */
    private static void returnIfStray(ServerPlayer sp) {
        if (sp.m_7500_() || sp.m_5833_() || DreamRealm.isInDream(sp)) {
            return;
        }
        if (SecondNightmare.inRun(sp)) {
            return;
        }
        // DreamRealm.sendBack is called only if the server has a Dream Realm level; otherwise the
        // player stays where they are.
        if (DreamState.get(sp).active && sp.f_8924_.m_129880_(DreamDimensions.DREAM_REALM) != null) {
            DreamRealm.sendBack(sp);
        }
    }

    private DreamEvents() {
    }
}
