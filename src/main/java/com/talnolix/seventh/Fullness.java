/*
 * Tracks each player's fullness during the lantern phase of a seventh-nightmare run and pushes it
 * to the client. begin() resets the seven lanterns and every player's gauge. tick(), driven by
 * run.ticks, lights lanterns that players stand beside and raises fullness each second. It also
 * sends mob waves and ends the phase once all seven lanterns are lit. Each lit lantern lowers
 * fullness for the whole party, and fullness and run.lanternTicks progress are shared run state.
 */
package com.talnolix.seventh;

import com.talnolix.config.SoulConfig;
import com.talnolix.network.FullnessPacket;
import com.talnolix.network.ModNetwork;
import com.talnolix.registry.ModAttributes;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.level.block.Blocks;

/**
 * The fullness gauge: a per-player number from 0 to 100 that rises every second of the lantern phase.
 * Crossing 75 brings darkness; at 100 come blindness and slowness.
 *
 * It is pushed down for everyone by lighting one of the seven lanterns; once all seven are lit the
 * phase ends.
 */
public final class Fullness {

    private Fullness() {}

    /**
     * At 5 progress per check, a player must stand beside a lantern for 12 checks in a row to
     * light it.
     */
    public static final int LIGHT_TICKS = 60;

    /** Fullness gained per second, reduced by the Unknown resistance attribute. */
    public static double rise(ServerPlayer p) {
        AttributeInstance a = p.m_21051_(ModAttributes.UNKNOWN_RESISTANCE.get());
        double res = a == null ? 0 : Math.max(0, a.m_22135_());
        // A missing or negative resistance counts as 0. With a rate of 2 and resistance 25, the
        // rise is 2 × 100 / 125 = 1.6 per second.
        return SoulConfig.SEVENTH_FULLNESS_RATE.get() * 100.0 / (100.0 + res);
    }

    static void begin(MinecraftServer server, ServerLevel dream, SeventhNightmare.Run run) {
        for (int k = 0; k < 7; k++) {
            run.lanternLit[k] = false;
            run.lanternTicks[k] = 0;
            // Puts back the block that light() replaces at the same position.
            dream.m_7731_(SeventhNightmare.lantern(run, k).m_7494_(),
                    Blocks.f_152483_.m_49966_(), 2);
        }
        for (ServerPlayer p : SeventhNightmare.inside(server, run)) {
            run.fullness.put(p.m_20148_(), 0f);
        }
        run.bar.m_142711_(0);
    }

    public static float of(SeventhNightmare.Run run, ServerPlayer p) {
        // Players not yet in the map, such as ones who entered after begin(), read as 0.
        return run.fullness.getOrDefault(p.m_20148_(), 0f);
    }

    public static int lit(SeventhNightmare.Run run) {
        int n = 0;
        for (boolean b : run.lanternLit) if (b) n++;
        return n;
    }

    static void tick(MinecraftServer server, ServerLevel dream, SeventhNightmare.Run run,
                     List<ServerPlayer> in) {
        // a lantern lights once a player has stood beside it for LIGHT_TICKS
        if (run.ticks % 5 == 0) {
            for (int k = 0; k < 7; k++) {
                if (run.lanternLit[k]) continue;
                BlockPos lantern = SeventhNightmare.lantern(run, k);
                ServerPlayer nearest = null;
                for (ServerPlayer p : in) {
                    double dx = p.m_20185_() - (lantern.m_123341_() + 0.5);
                    double dz = p.m_20189_() - (lantern.m_123343_() + 0.5);
                    // A player counts when within 2.6 blocks horizontally and under 3 vertically.
                    // The first such player in list order is used, and more players do not speed
                    // up progress.
                    if (dx * dx + dz * dz <= 2.6 * 2.6 && Math.abs(p.m_20186_() - lantern.m_123342_()) < 3) {
                        nearest = p;
                        break;
                    }
                }
                if (nearest == null) {
                    // progress fades while nobody stands beside it
                    run.lanternTicks[k] = Math.max(0, run.lanternTicks[k] - 5);
                    continue;
                }
                run.lanternTicks[k] += 5;
                SeventhNightmare.sparkle(dream, lantern);
                if (run.lanternTicks[k] >= LIGHT_TICKS) light(server, dream, run, in, k, nearest);
            }

            // Checked only inside the five-tick block; the early return skips that tick's fullness
            // rise and wave.
            if (lit(run) >= 7) {
                // all seven lit: fullness resets and the Unknown looks back
                for (ServerPlayer p : in) {
                    run.fullness.put(p.m_20148_(), 0f);
                    send(p, 0);
                    Ending.story(p, "lanterns");
                }
                SeventhNightmare.phase(server, dream, run, SeventhNightmare.Phase.LOOKS_BACK);
                return;
            }
        }

        if (run.ticks % 20 == 0) {
            for (ServerPlayer p : in) {
                // Fullness is capped at 100 and sent truncated: 99.5 + 1.6 is stored as 100, and
                // 74.9 is sent as 74.
                float f = (float) Math.min(100, of(run, p) + rise(p));
                run.fullness.put(p.m_20148_(), f);
                effects(p, f);
                send(p, (int) f);
            }
        }

        // a wave every 300 ticks, sized by the party
        if (run.ticks % 300 == 0) {
            // The wave arguments grow with the party: three players give 3, 4 and 7.
            SeventhNightmare.wave(dream, run, in.size(), 1 + in.size(), 4 + in.size());
        }
    }

    static void light(MinecraftServer server, ServerLevel dream, SeventhNightmare.Run run,
                      List<ServerPlayer> in, int k, ServerPlayer by) {
        run.lanternLit[k] = true;
        BlockPos lantern = SeventhNightmare.lantern(run, k);
        // The lantern is marked lit before lit() counts it, so the first lantern's message shows
        // 1.
        dream.m_7731_(lantern.m_7494_(), Blocks.f_50386_.m_49966_(), 2);
        dream.m_5594_(null, lantern, SoundEvents.f_11736_, SoundSource.BLOCKS, 1.5F, 1.2F);

        double push = SoulConfig.SEVENTH_LANTERN_PUSH.get();
        int n = lit(run);
        for (ServerPlayer p : in) {
            // each lit lantern lowers the fullness of the whole party
            float f = (float) Math.max(0, of(run, p) - push);
            run.fullness.put(p.m_20148_(), f);
            send(p, (int) f);
            p.m_213846_(Component.m_237110_("seventh.shadowslave.lantern.lit",
                            by.m_36316_().getName(), n)
                    .m_130940_(ChatFormatting.YELLOW));
        }
        // The bar shows the share of lanterns lit: 3 lit gives 3/7 ≈ 0.43.
        run.bar.m_142711_(n / 7f);
    }

    /** At 75+ darkness; at full, blindness and slowness instead. */
    static void effects(ServerPlayer p, float f) {
        // At 100 the player gets blindness and level-two slowness but not darkness.
        if (f >= 100f) {
            // Each effect lasts 50 ticks, longer than the 20-tick update, so it holds without a
            // break while the value stays high.
            p.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 50, 0, false, false));
            p.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 50, 1, false, false));
        } else if (f >= 75f) {
            p.m_7292_(new MobEffectInstance(MobEffects.f_216964_, 50, 0, false, false));
        }
    }

    static void send(ServerPlayer p, int value) {
        ModNetwork.sendToPlayer(new FullnessPacket(value), p);
    }

    public static void clear(ServerPlayer p) {
        // Only resets the client display to 0; the run's stored value for the player is left as it
        // is.
        send(p, 0);
    }
}
