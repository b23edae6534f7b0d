package com.talnolix.seventh;

import com.talnolix.TalnoLix;
import com.talnolix.config.SoulConfig;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

/** Act 3 - the Ring, and the finish. A circle of pedestals around the
    center keeps the Unknown's last body healed while any pedestal still
    stands; once every pedestal is broken it can die. */
public final class TheRing {

    /** The ring's radius, in blocks. */
    public static final int LINK_R = 9;

    /** The Unknown's last body - reused, its name replaced. */
    public static final ResourceLocation CORE =
            TalnoLix.id("faceless_seraph");

    private TheRing() {}

    /** Pedestal i of n, standing on the ring. */
    public static BlockPos link(SeventhNightmare.Run run, int i, int n) {
        // Angle of pedestal i; n must be positive. With n = 6 and i = 1 the angle is 60 degrees,
        // so the offset is (round(9*0.5), 1, round(9*0.866)) = (5, 1, 8).
        double a = 2 * Math.PI * i / n;
        return run.center().m_7918_(
                (int) Math.round(LINK_R * Math.cos(a)), 1,
                (int) Math.round(LINK_R * Math.sin(a)));
    }

    /** Lay the ring and call the Unknown. */
    static void begin(MinecraftServer server, ServerLevel dream,
                      SeventhNightmare.Run run) {
        List<ServerPlayer> in = SeventhNightmare.inside(server, run);
        int links = SoulConfig.SEVENTH_RING_LINKS.get();
        // Cleared first so a repeated begin never keeps pedestals from an earlier ring.
        run.links.clear();
        for (int i = 0; i < links; i++) {
            BlockPos b = link(run, i, links);
            // Block at b is what tick and the removeIf check look for; the block above is only the
            // marker that broke() clears.
            dream.m_7731_(b, Blocks.f_50706_.m_49966_(), 2);
            dream.m_7731_(b.m_7494_(), Blocks.f_50184_.m_49966_(), 2);
            run.links.add(b);
        }

        // Health and scaling follow the number of players inside when the ring is laid.
        Mob core = SeventhNightmare.boss(dream, run, CORE,
                run.center().m_7494_(), SoulConfig.SEVENTH_CORE_HEALTH.get(),
                in.size());
        // With no body spawned the act cannot be fought, so it counts as won at once rather than
        // leaving the run stuck.
        if (core == null) {
            // The Unknown's last body is unbound - there is nothing to fight.
            TalnoLix.LOGGER.warn("Shadow Slave: the Unknown's last body {} is missing; the ring ends the fight", CORE);
            Ending.won(server, dream, run, in);
            return;
        }
        core.m_6593_(Component.m_237115_("seventh.shadowslave.unknown")
                .m_130940_(ChatFormatting.WHITE));
        core.m_20340_(true);
        core.m_146915_(true);
        core.m_21557_(false);
        // Stored by UUID; tick looks the body up again each time, since it can unload or die
        // between ticks.
        run.boss = core.m_20148_();
        run.bar.m_6456_(Component.m_237110_("seventh.shadowslave.bar.ring",
                links, links));
        run.bar.m_142711_(1.0F);
    }

    /** A pedestal broke: forget it and tell everyone inside. */
    static void broke(ServerPlayer by, SeventhNightmare.Run run, BlockPos pos) {
        // Removing a position not in the list changes nothing, so a repeat call only replays the
        // effects and messages.
        run.links.remove(pos);
        ServerLevel dream = (ServerLevel) by.m_9236_();
        dream.m_7731_(pos.m_7494_(), Blocks.f_50016_.m_49966_(), 2);
        dream.m_8767_(ParticleTypes.f_123809_, pos.m_123341_() + 0.5,
                pos.m_123342_() + 1, pos.m_123343_() + 0.5,
                60, 0.5D, 1.0D, 0.5D, 0.5D);
        dream.m_5594_(null, pos, SoundEvents.f_11794_, SoundSource.BLOCKS,
                2.0F, 0.5F);
        // The total is the configured count, so the bar reads remaining out of configured even if
        // fewer pedestals were placed.
        int links = SoulConfig.SEVENTH_RING_LINKS.get();
        for (ServerPlayer p : SeventhNightmare.inside(by.f_8924_, run)) {
            p.m_213846_(Component.m_237110_(
                    run.links.isEmpty() ? "seventh.shadowslave.ring.broken"
                                        : "seventh.shadowslave.ring.link",
                    by.m_36316_().getName(), run.links.size())
                    .m_130940_(run.links.isEmpty()
                            ? ChatFormatting.GOLD : ChatFormatting.YELLOW));
        }
        run.bar.m_6456_(Component.m_237110_(
                run.links.isEmpty() ? "seventh.shadowslave.bar.unbound"
                                    : "seventh.shadowslave.bar.ring",
                run.links.size(), links));
    }

    /** Ring worker - wounds heal while pedestals stand. */
    static void tick(MinecraftServer server, ServerLevel dream,
                     SeventhNightmare.Run run, List<ServerPlayer> in) {
        // Null when no boss was bound or the entity is not loaded in this level.
        Entity boss = run.boss == null ? null : dream.m_8791_(run.boss);
        // Win when the body is dead or missing, unless pedestals remain and an entity is still
        // found. A missing body ends the fight even with pedestals standing.
        if (run.ticks % 10 == 0
                && !(boss instanceof Mob core && core.m_6084_())
                && !(!run.links.isEmpty() && boss != null)) {
            // Won once the Unknown is dead and either the ring is broken
            // or its body is gone.
            Ending.won(server, dream, run, in);
            return;
        }
        // Forget pedestals that are no longer standing.
        if (run.ticks % 20 == 0) {
            // Any pedestal position whose block has been replaced drops out, even if broke() was
            // never called for it.
            run.links.removeIf(b ->
                    !dream.m_8055_(b).m_60713_(Blocks.f_50706_));
        }
        if (boss instanceof Mob core && run.ticks % 10 == 0) {
            // The whole point of the Ring: it cannot die while a pedestal stands.
            if (!run.links.isEmpty()) {
                // Full heal every half second while a pedestal stands, so damage between checks
                // never sticks.
                core.m_21153_(core.m_21233_());
                run.bar.m_142711_((float) run.links.size()
                        / SoulConfig.SEVENTH_RING_LINKS.get());
            } else {
                // Clamped because health can drop below zero on a lethal hit.
                run.bar.m_142711_(
                        Math.max(0.0F, core.m_21223_() / core.m_21233_()));
            }
            BlockPos c = run.center();
            // 36 is the squared distance, so the body is put back once it strays more than 6
            // blocks from the center.
            if (core.m_20275_(c.m_123341_() + 0.5, c.m_123342_() + 1,
                    c.m_123343_() + 0.5) > 36.0) {
                core.m_6021_(c.m_123341_() + 0.5, c.m_123342_() + 1,
                        c.m_123343_() + 0.5);
            }
        }
        if (run.ticks % 10 == 0) {
            pull(server, dream, run, in);
        }
        if (run.ticks % 400 == 0) {
            // Every 20 seconds; wave sizes grow with players inside, e.g. 4 players give 3 and 7.
            SeventhNightmare.wave(dream, run, in.size(),
                    1 + in.size() / 2, 3 + in.size());
        }
    }

    /** Draw everyone toward the door; whoever reaches it is taken out. */
    static void pull(MinecraftServer server, ServerLevel dream,
                     SeventhNightmare.Run run, List<ServerPlayer> in) {
        BlockPos c = run.door();
        double strength = SoulConfig.SEVENTH_PULL.get();
        for (ServerPlayer p : in) {
            // Creative and spectator players are neither pulled nor taken out.
            if (p.m_7500_() || p.m_5833_()) continue;
            // Horizontal only: y is zeroed so the pull never lifts or drops anyone.
            Vec3 to = new Vec3(c.m_123341_() + 0.5 - p.m_20185_(), 0,
                    c.m_123343_() + 0.5 - p.m_20189_());
            double d = to.m_82553_();
            // Within 3 blocks of the door, the player leaves instead of being pushed, which also
            // avoids normalizing a near-zero vector.
            if (d < 3) {
                SeventhNightmare.takeOut(server, run, p.m_20148_(), p,
                        "seventh.shadowslave.out.pulled");
                continue;
            }
            Vec3 v = to.m_82541_().m_82490_(strength);
            p.m_5997_(v.f_82479_, 0, v.f_82481_);
            // Marks the motion as changed so the push is sent to the client.
            p.f_19864_ = true;
        }
    }
}
