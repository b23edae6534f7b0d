/*
 * Runs a periodic "Long Night" event: active() decides whether it is on from the day number, the
 * time of day, the config switch and an admin override, and the other methods read it. A
 * once-a-second server tick compares active() with the previous check to announce the start and
 * the end, change the weather and show omens. Story flags live in each player's persistent tag
 * through story(). While the night is active, the hurt handler scales damage from the mod's
 * creatures, strengthen() raises ranks, and the gate listener flags players who were inside a gate
 * when it closed.
 */
package com.talnolix.balance;

import com.talnolix.TalnoLix;
import com.talnolix.command.AdminCommands;
import com.talnolix.config.SoulConfig;
import com.talnolix.creature.CreatureRank;
import com.talnolix.creature.Creatures;
import com.talnolix.gate.Gates;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.Commands;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * "The Long Night": каждый седьмой игровой день ночью (13000–23000)
 * поднимается гроза, игроки получают Omen-тексты, существа мода бьют
 * на 25% сильнее и получают ранг выше. Флаги сюжета хранятся в данных игрока.
 */
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class LongNight {
    private LongNight() {}

    public static final String STORY = "shadowslave_long_night";
    static final int OMENS = 3;

    // Номер игрового дня.
    static long day(MinecraftServer server) {
        // Integer division gives a zero-based day index, so time 150000 gives day 6, which is the
        // one that passes the day % 7 == 6 test in active().
        return server.m_129783_().m_46468_() / 24000;
    }

    /** Игровое время, до которого ночь включена принудительно. */
    private static long forcedUntil = 0;

    /**
     * The override is checked before the config switch, so a forced night works even when
     * LONG_NIGHT is off. A null server (for example from a mob with no server) simply counts as
     * inactive.
     */
    public static boolean active(MinecraftServer server) {
        if (server == null) return false;
        if (server.m_129783_().m_46467_() < forcedUntil) return true;
        if (!SoulConfig.LONG_NIGHT.get()) return false;
        long tod = server.m_129783_().m_46468_() % 24000;
        // Example: time 157000 gives day 6 and a time of day of 13000, so the night is active; at
        // 167000 (23000 into the day) it is already over.
        return day(server) % 7 == 6 && tod >= 13000 && tod < 23000;
    }

    /** Admin-тест: включить ночь на ticks тиков; ticks <= 0 выключает. */
    public static void force(MinecraftServer server, int ticks) {
        // Example: at game time 5000, force(server, 12000) keeps the night on until 17000; 0 or a
        // negative value clears the override.
        forcedUntil = ticks <= 0 ? 0 : server.m_129783_().m_46467_() + ticks;
    }

    /* ---------- состояние игрока: флаги сюжета ---------- */

    public static CompoundTag story(Player player) {
        // Creates the "PlayerPersisted" and STORY compounds on first use, so callers can read and
        // write flags without null checks and always get the same nested tag back.
        CompoundTag root = player.getPersistentData();
        if (!root.m_128441_("PlayerPersisted")) root.m_128365_("PlayerPersisted", new CompoundTag());
        CompoundTag per = root.m_128469_("PlayerPersisted");
        if (!per.m_128441_(STORY)) per.m_128365_(STORY, new CompoundTag());
        return per.m_128469_(STORY);
    }

    /* ---------- триггер: три Omen-текста в ночь ---------- */

    static int nextOmen(Player player) {
        CompoundTag s = story(player);
        // Returns the lowest omen index from 1 to OMENS whose flag is unset, or 0 once all three
        // are set. This class never clears them, so each omen is shown to a player only once.
        for (int i = 1; i <= OMENS; i++) if (!s.m_128471_("omen_" + i)) return i;
        return 0;
    }

    static void showOmen(ServerPlayer sp) {
        int n = nextOmen(sp);
        if (n == 0) return;
        // The flag is set before the message is sent, so the next call moves on to the following
        // page.
        story(sp).m_128379_("omen_" + n, true);
        sp.m_213846_(Component.m_237115_("omen.shadowslave.page_" + n)
                .m_130944_(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC));
    }

    private static boolean wasActive = false;

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs only on END, and only on ticks where the tick count % 20 is 15, which is once a
        // second.
        if (event.phase != TickEvent.Phase.END) return;
        if (event.getServer().m_129921_() % 20 != 15) return;
        MinecraftServer server = event.getServer();
        boolean now = active(server);
        ServerLevel ow = server.m_129783_();

        // The start and end branches fire only on a change from the previous check, so each one
        // runs once per night. wasActive is kept only in memory, so a restart during a night
        // announces the start again.
        if (now && !wasActive) {
            // Начало: гроза на 10000 тиков.
            ow.m_8606_(0, 10000, true, true);
            for (ServerPlayer sp : server.m_6846_().m_11314_()) {
                sp.m_213846_(Component.m_237115_("omen.shadowslave.begins")
                        .m_130944_(ChatFormatting.DARK_RED, ChatFormatting.BOLD));
                sp.m_6330_(SoundEvents.f_11689_.m_203334_(), SoundSource.AMBIENT, 1.0f, 0.5f);
                showOmen(sp);
            }
            TalnoLix.LOGGER.info("Shadow Slave: a Long Night begins");
        } else if (!now && wasActive) {
            // Конец: ясная погода на 6000 тиков.
            ow.m_8606_(6000, 0, false, false);
            for (ServerPlayer sp : server.m_6846_().m_11314_()) {
                sp.m_213846_(Component.m_237115_("omen.shadowslave.ends")
                        .m_130940_(ChatFormatting.GRAY));
                // A player earns night_survived only if in_night was set during the night and the
                // player is in the Level.f_46428_ dimension when the night ends.
                if (story(sp).m_128471_("in_night") && sp.m_9236_().m_46472_() == Level.f_46428_)
                    story(sp).m_128379_("night_survived", true);
            }
        }
        // This is updated before the in_night loop; on the tick the night ends, now is false, so
        // no flag is added after dawn.
        wasActive = now;

        // in_night: игрок был в верхнем мире этой ночью; night_survived ставится
        // выше на рассвете, если флаг есть.
        if (now) {
            for (ServerPlayer sp : ow.m_6907_()) {
                // Only players in ow for whom m_5833_ is false get the flag, and it is renewed
                // every second while the night lasts.
                if (!sp.m_5833_())
                    story(sp).m_128379_("in_night", true);
            }
        }
    }

    /* ---------- сила: +25% урона существ мода в Long Night ---------- */

    @SubscribeEvent
    public static void onHurt(LivingHurtEvent event) {
        if (!(event.getSource().m_7639_() instanceof Mob m)) return;
        // The night is judged by the attacker's server, so active()'s null check covers a mob
        // without one.
        if (m.m_9236_().m_46472_() != Level.f_46428_ || !active(m.m_20194_())) return;
        if (Creatures.def(m) == null) return; // только существа мода
        // Example: a hit of 8 becomes 10.
        event.setAmount(event.getAmount() * 1.25f);
    }

    /** В Long Night повышает ранг на одну ступень, но не выше CORRUPTED. */
    public static CreatureRank strengthen(MinecraftServer server, CreatureRank r) {
        // Relies on enum order: a rank below CORRUPTED becomes the next constant, and CORRUPTED or
        // any later constant is returned unchanged, as is any rank while the night is inactive.
        if (!active(server) || r.ordinal() >= CreatureRank.CORRUPTED.ordinal()) return r;
        return CreatureRank.values()[r.ordinal() + 1];
    }

    /* ---------- закрытие ворот в Long Night ---------- */

    public static void gateClosed(List<ServerPlayer> inside, MinecraftServer server) {
        // зовётся слушателем Gates при закрытии ворот: отсюда только флаг
        if (!active(server)) return;
        // Every player in the list gets night_gate, whichever gate closed.
        for (ServerPlayer p : inside) story(p).m_128379_("night_gate", true);
    }

    static {
        // Registered once, when the class is initialised; the id and chain arguments are ignored.
        com.talnolix.gate.Gates.LISTENERS.add(new Gates.Listener() {
            @Override public void closedWith(MinecraftServer server, int id, int chain, List<ServerPlayer> inside) {
                gateClosed(inside, server);
            }
        });
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        AdminCommands.register(event.getDispatcher(), Commands.m_82127_("ss")
                .requires(s -> s.m_6761_(2))
                .then(Commands.m_82127_("longnight")
                        .then(Commands.m_82127_("start").executes(ctx -> {
                            // 12000 ticks at 20 ticks per second is the ten minutes noted here;
                            // both subcommands need permission level 2.
                            force(ctx.getSource().m_81377_(), 12000); // ~10 минут
                            return 1;
                        }))
                        .then(Commands.m_82127_("stop").executes(ctx -> {
                            force(ctx.getSource().m_81377_(), 0);
                            return 1;
                        }))));
    }
}
