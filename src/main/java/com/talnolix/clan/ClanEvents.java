package com.talnolix.clan;

import com.talnolix.party.Parties;
import com.talnolix.soul.Origin;
import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;
import com.talnolix.spell.Clans;
import com.talnolix.spell.Spell;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Server-side hooks: clan hall ticks every 40 ticks, hunt credit on kills, and the clan hall compass on login.
 */
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ClanEvents {

    private ClanEvents() {}

    private static int tickCounter = 0;

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        // The counter increments only on END phases, so the hall tick runs every 40 server ticks,
        // about every 2 seconds at 20 TPS.
        if (++tickCounter % 40 != 0) return;
        ClanHalls.tick(event.getServer());
    }

    /** Hunt bookkeeping: a kill credits the killer and every nearby party member. */
    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        // Client-side deaths are ignored. Credit is given only once, on the server.
        if (event.getEntity().m_9236_().m_5776_()) return;
        if (event.getSource().m_7639_() instanceof ServerPlayer killer) {
            // The killer is passed in as the seed. Each returned UUID, killer included, receives
            // one kill.
            for (UUID u : Parties.withNearbyParty(List.of(killer.m_20148_()),
                    killer.f_8924_, event.getEntity())) {
                ServerPlayer p = killer.f_8924_.m_6846_().m_11259_(u);
                // Party members who have logged out resolve to null and are skipped.
                if (p != null) Hunts.onKill(p, event.getEntity());
            }
        }
    }

    /** Hand out the clan hall compass on login if it hasn't been given yet. */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer sp) giveCompassIfNeeded(sp);
    }

    public static void giveCompassIfNeeded(ServerPlayer sp) {
        SoulData data = SoulDataHelper.get(sp).orElse(null);
        // Players who have not picked an origin get nothing yet. Because the flag is not set, this
        // runs again on the next call.
        if (data == null || data.isCompassGiven() || data.getOrigin() == Origin.UNDECIDED) return;
        // Legacies with a clan keep it; everyone else gets the nearest hall's clan.
        ResourceLocation clan = data.getOrigin() == Origin.LEGACY && data.getClan() != null
                ? data.getClan()
                : ClanHalls.nearestClan(sp.f_8924_, sp.m_20183_());
        // If no clan can be resolved, the flag stays unset so the compass can still be handed out
        // on a later login.
        if (clan == null) return;
        // The flag is set before the item is given, so a full inventory still counts as delivered.
        // The compass is dropped at the player's feet instead of being retried.
        data.setCompassGiven(true);
        ItemStack compass = ClanHalls.compass(sp.f_8924_, clan);
        if (!sp.m_150109_().m_36054_(compass)) sp.m_36176_(compass, false);
        // Tell them where their hall is.
        BlockPos hall = ClanHalls.location(sp.f_8924_, clan);
        Spell.say(sp, "clan.shadowslave.hall_directions",
                Component.m_237115_(Clans.translationKey(clan)),
                hall.m_123341_(), hall.m_123343_());
        SoulDataHelper.refresh(sp);
    }
}
