package com.talnolix.spell;

import com.talnolix.config.SoulConfig;
import com.talnolix.network.ModNetwork;
import com.talnolix.network.OpenSpellScreenPacket;
import com.talnolix.soul.InfectionMode;
import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.SleepFinishedTimeEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SpellEvents {
    /** Delay before showing the choice, so it lands after logging in settles. */
    private static final int OPEN_DELAY_TICKS = 40;
    /** How often to re-check the Chance option's guaranteed-by-day fallback. */
    private static final int GUARANTEE_CHECK_INTERVAL = 100;

    /** Players owed the mode screen, counted down each tick. */
    private static final Map<UUID, Integer> PENDING_SCREENS = new HashMap<>();

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer sp
                && SoulDataHelper.get(sp).map(SoulData::needsSpellChoice).orElse(false)) {
            // A second login simply restarts the 40-tick countdown.
            PENDING_SCREENS.put(sp.m_20148_(), OPEN_DELAY_TICKS);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Dropping the entry on logout keeps the map from holding absent players.
        PENDING_SCREENS.remove(event.getEntity().m_20148_());
    }

    /**
     * Owes the player the mode screen again, shown after the usual delay.
     */
    public static void requestScreen(ServerPlayer player) {
        PENDING_SCREENS.put(player.m_20148_(), OPEN_DELAY_TICKS);
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer sp)) return;

        Integer remaining = PENDING_SCREENS.get(sp.m_20148_());
        if (remaining != null) {
            // At 40, the screen opens on the 40th server tick after the entry is set.
            if (remaining <= 1) {
                PENDING_SCREENS.remove(sp.m_20148_());
                // Tells the screen which modes the server offers.
                ModNetwork.sendToPlayer(new OpenSpellScreenPacket(
                        SoulConfig.ALLOW_ACCEPT.get(), SoulConfig.ALLOW_CHANCE.get()), sp);
            } else {
                PENDING_SCREENS.put(sp.m_20148_(), remaining - 1);
            }
        }

        // Uses the player's own tick count, so the check runs every 100 ticks of that player, not
        // in step across players.
        if (sp.f_19797_ % GUARANTEE_CHECK_INTERVAL == 0 && isWaitingOnChance(sp)
                && currentDay(sp) >= SoulConfig.GUARANTEED_DAY.get()) {
            Spell.say(sp, "spell.shadowslave.chance.guaranteed");
            Spell.infect(sp);
        }
    }

    /** One roll per sleeping Chance-mode player when the night is over. */
    @SubscribeEvent
    public static void onSleepFinished(SleepFinishedTimeEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        // Iterate over a copy of the player list.
        for (ServerPlayer sp : new ArrayList<>(level.m_6907_())) {
            if (!sp.m_5803_() || !isWaitingOnChance(sp)) continue;
            SoulData data = SoulDataHelper.get(sp).orElse(null);
            if (data == null) continue;

            // The chance grows with each failed night: with base 0.1 and 0.05 per night, three
            // failed nights give 0.25.
            double chance = SoulConfig.BASE_CHANCE.get()
                    + SoulConfig.CHANCE_PER_NIGHT.get() * data.getNightsSlept();
            // A chance of 1 or more always succeeds, since the roll is below 1.
            if (sp.m_217043_().m_188500_() < chance) {
                Spell.infect(sp);
            } else {
                // A failed night counts towards the next roll and whispers to
                // the action bar.
                SoulDataHelper.modify(sp, d -> d.setNightsSlept(d.getNightsSlept() + 1));
                sp.m_6330_(SoundEvents.f_144243_, SoundSource.PLAYERS, 0.6F, 0.5F);
                Spell.whisper(sp, "spell.shadowslave.chance.passed");
            }
        }
    }

    private static boolean isWaitingOnChance(ServerPlayer sp) {
        return SoulDataHelper.get(sp).map(d ->
                d.getInfectionMode() == InfectionMode.CHANCE && !d.getRank().isInfected())
                .orElse(false);
    }

    private static long currentDay(ServerPlayer sp) {
        // Uses overworld day time, so every dimension shares the same day number.
        return sp.f_8924_.m_129783_().m_46468_() / 24000L;
    }

    private SpellEvents() {}
}
