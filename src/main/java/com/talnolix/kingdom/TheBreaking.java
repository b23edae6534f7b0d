/*
 * Runs a timed finale in the Kingdom level, keeping its state in static fields that each server
 * tick reads. A bell ring calls start(), which resets the counters and brings a storm. After that,
 * each end-of-tick step spawns three waves of tagged raiders and then raises the Herald. When no
 * players are left, stop() clears the raid. won() ends the raid and sets endIn, and onServerTick()
 * checks endIn before anything else, so the countdown runs even after active is false and then
 * sends every player back.
 */
package com.talnolix.kingdom;

import com.talnolix.TalnoLix;
import com.talnolix.creature.CreatureRank;
import com.talnolix.spell.Spell;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * THE BREAKING: the finale rung at the Dome bell once the three Kingdom bosses are slain.
 * Three waves of raiders come through the gates, then the Herald of the Fall descends.
 *
 * <p>If it falls, the isles tear loose: after a short countdown everyone in the Kingdom is
 * sent back.
 */
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class TheBreaking {

    /**
     * Scoreboard tag put on each spawned raider, so raiders() can find them again by scanning the
     * level.
     */
    public static final String TAG = "shadowslave_breaking";
    static final int WAVES = 3;
    static final int WAVE_TICKS = 400;
    static final int HERALD_AFTER = 1200;

    /**
     * active, ticks, wave and herald are shared by the tick loop, start(), stop() and won(); wave
     * counts waves already spawned, from 0 to 3.
     */
    static boolean active;
    static int ticks;
    static int wave;
    /**
     * UUID of the Herald that was raised, or null while none is up, so a new one can be raised.
     */
    static UUID herald;

    /** server ticks before everyone is ejected after the fall, 10 s. */
    static int endIn = -1;

    private TheBreaking() {
    }

    public static boolean active() {
        return active;
    }

    public static boolean ready(MinecraftServer s) {
        return KingdomOfHope.marked(s, "slain_tower_warden")
                && KingdomOfHope.marked(s, "slain_rootbound_colossus")
                && KingdomOfHope.marked(s, "slain_chainmaster");
    }

    /** the Dome bell ringing: starts the Breaking when it is ready and due. */
    static void bellRung(ServerPlayer by) {
        MinecraftServer s = by.f_8924_;
        // A running raid, or a countdown still in progress, makes the bell do nothing and sends no
        // message.
        if (active || endIn >= 0) return;
        if (!ready(s)) {
            Spell.whisper(by, "kingdom.shadowslave.breaking_not_yet");
            return;
        }
        if (!HopeBosses.due(s, HopeBosses.Kind.HERALD)) {
            Spell.whisper(by, "kingdom.shadowslave.breaking_rest");
            return;
        }
        // The bell only starts the rite after all three bosses are marked slain and the Herald is
        // due.
        start((ServerLevel) by.m_9236_());
    }

    /**
     * Resets the counters so the first tick spawns wave 0 right away.
     */
    static void start(ServerLevel level) {
        active = true;
        ticks = 0;
        wave = 0;
        herald = null;
        level.m_8606_(0, 6_000, true, true); // thunderstorm for the length of the rite
        for (ServerPlayer p : level.m_6907_()) {
            p.f_8906_.m_9829_(new ClientboundSetTitleTextPacket(
                    Component.m_237115_("kingdom.shadowslave.breaking_title").m_130940_(ChatFormatting.DARK_RED)));
            Spell.say(p, "kingdom.shadowslave.breaking_begins");
        }
        // Plays the sound at the world origin at volume 4, so the whole Dome hears it.
        level.m_5594_(null, BlockPos.f_121853_, SoundEvents.f_12563_, SoundSource.AMBIENT, 4f, 0.4f);
        TalnoLix.LOGGER.info("Shadow Slave: the Breaking began with {} in the past",
                level.m_6907_().size());
    }

    /**
     * Scans every entity in the level and keeps only living mobs that carry TAG.
     */
    static List<Mob> raiders(ServerLevel level) {
        List<Mob> out = new ArrayList<>();
        for (Entity e : level.m_8583_()) {
            if (e instanceof Mob m && m.m_6084_() && m.m_19880_().contains(TAG)) out.add(m);
        }
        return out;
    }

    static void stop(ServerLevel level) {
        active = false;
        for (Mob m : raiders(level)) m.m_146870_();
        // Looks up the Herald by UUID and discards it only when that entity is still a Mob in this
        // level.
        if (herald != null && level.m_8791_(herald) instanceof Mob m) m.m_146870_();
        herald = null;
        // Uses the same weather call with the storm flags off, to end the storm start() began.
        level.m_8606_(6_000, 0, false, false);
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase runs, so the body runs once per server tick.
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer s = event.getServer();
        ServerLevel level = KingdomOfHope.level(s);
        if (level == null) return;

        // the fall: a countdown, then the expulsion
        if (endIn >= 0) {
            // Every 20 ticks, reapplies a 60-tick effect so it never lapses. From endIn = 200 it
            // is applied 11 times, the last time at endIn = 0.
            if (endIn % 20 == 0) {
                for (ServerPlayer p : level.m_6907_()) {
                    p.m_7292_(new MobEffectInstance(MobEffects.f_19604_, 60, 0, true, false));
                }
            }
            // The tick that takes endIn from 0 to -1 sends everyone back; after that the endIn >=
            // 0 branch is skipped.
            if (--endIn < 0) {
                // Loops over a copy, so the loop still works if sending a player back changes the
                // level's player list.
                for (ServerPlayer p : new ArrayList<>(level.m_6907_())) {
                    KingdomOfHope.sendBack(p, "kingdom.shadowslave.torn_loose");
                }
                level.m_8606_(6_000, 0, false, false);
            }
            return;
        }
        if (!active) return;
        if (level.m_6907_().isEmpty()) {
            stop(level);
            TalnoLix.LOGGER.info("Shadow Slave: the Breaking ended with nobody left in the past");
            return;
        }

        ticks++;
        // With 400 ticks per wave, wave 0 spawns on tick 1, wave 1 at tick 400 and wave 2 at tick
        // 800.
        if (wave < 3 && ticks >= 20 * 20 * wave) { // three waves, twenty seconds apart
            spawnWave(level, wave);
            wave++;
        }
        // the Herald descends once the last wave is cleared, or after 100 seconds
        boolean lull = wave >= 3 && raiders(level).isEmpty();
        // A lull only counts once all three waves are out. If raise() returns null, the next tick
        // tries again.
        if (herald == null && wave >= 3 && (lull || ticks >= 20 * 100)) {
            Mob h = HopeBosses.raise(level, HopeBosses.Kind.HERALD, new Vec3(0.5, 14, -8.5));
            if (h != null) {
                herald = h.m_20148_();
                h.m_7292_(new MobEffectInstance(MobEffects.f_19591_, 200, 0));
                level.m_8767_(ParticleTypes.f_123747_, h.m_20185_(), h.m_20186_(), h.m_20189_(),
                        3, 0, 0, 0, 0);
                for (ServerPlayer p : level.m_6907_()) {
                    Spell.say(p, "kingdom.shadowslave.herald_descends");
                }
            }
        }
        // a Herald that is gone (death, despawn) lets a new one be raised
        if (herald != null && ticks % 100 == 0
                && HopeBosses.alive(level, HopeBosses.Kind.HERALD) == null) {
            herald = null;
        }
    }

    /** raiders at the four gates, scaled to the players present. */
    static void spawnWave(ServerLevel level, int wave) {
        // Counts at least one player, so the count never drops to 3. With 2 players, count = 3 +
        // 2×2 = 7 raiders.
        int n = Math.max(1, level.m_6907_().size());
        int count = 3 + 2 * n;
        int ring = 47;
        BlockPos[] gates = {
                new BlockPos(0, 0, -ring), new BlockPos(0, 0, ring),
                new BlockPos(ring, 0, 0), new BlockPos(-ring, 0, 0)
        };
        for (int i = 0; i < count; i++) {
            // i % 4 rotates through the north, south, east and west gates. Each raider is shifted
            // by -1 to 1 on x and z.
            BlockPos at = gates[i % gates.length].m_7918_(
                    level.f_46441_.m_188503_(3) - 1, 0, level.f_46441_.m_188503_(3) - 1);
            // The third wave (index 2) spawns FALLEN raiders; the first two spawn AWAKENED.
            Mob m = KingdomOfHope.spawn(level, at, wave == 2 ? CreatureRank.FALLEN : CreatureRank.AWAKENED, false);
            if (m != null) {
                m.m_20049_(TAG);
                m.m_21530_();
                ServerPlayer near = level.m_8890_();
                // Only if the level gives back a player is the raider aimed at that player and
                // sent toward it at speed 1.1.
                if (near != null) {
                    m.m_6710_(near);
                    m.m_21573_().m_5624_(near, 1.1);
                }
            }
        }
        for (ServerPlayer p : level.m_6907_()) {
            Spell.say(p, "kingdom.shadowslave.breaking_wave", wave + 1, 3);
        }
    }

    /** the Herald falls: the raid ends and the countdown to the expulsion starts. */
    static void won(ServerLevel level) {
        MinecraftServer s = level.m_7654_();
        // Clearing active stops the wave and Herald logic; setting endIn to 200 below hands
        // control to the countdown branch.
        active = false;
        herald = null;
        for (Mob m : raiders(level)) m.m_146870_();
        KingdomOfHope.mark(s, "breaking_done");
        for (ServerPlayer p : level.m_6907_()) {
            HopeStory.flag(p, "breaking");
            HopeStory.witnessed(p); // the fall is witnessed before the tearing
            p.f_8906_.m_9829_(new ClientboundSetTitleTextPacket(
                    Component.m_237115_("kingdom.shadowslave.torn_title").m_130940_(ChatFormatting.GOLD)));
            Spell.say(p, "kingdom.shadowslave.breaking_won");
        }
        level.m_5594_(null, BlockPos.f_121853_, SoundEvents.f_11860_, SoundSource.AMBIENT, 4f, 0.5f);
        // 200 ticks is the 10 s countdown until everyone is sent back.
        endIn = 20 * 10;
        TalnoLix.LOGGER.info("Shadow Slave: the Herald of the Fall fell; the isles tear loose");
    }
}
