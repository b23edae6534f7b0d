package com.talnolix.seventh;

import com.talnolix.TalnoLix;
import com.talnolix.aspect.Aspects;
import com.talnolix.config.SoulConfig;
import com.talnolix.hope.OldGods;
import com.talnolix.soul.SoulDataHelper;
import com.talnolix.unknown.UnknownHaunt;
import com.talnolix.untethered.Untethered;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import javax.annotation.Nullable;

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
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/**
 * The Unknown's forms: each wears an Aspect the group lacks, and the last
 * one wears a Patron the group did not follow. The forms are raised one
 * after another; when the last falls, the ring phase begins.
 */
public final class LooksBack {

    /** The monsters the Unknown wears, by body. */
    static final List<ResourceLocation> BODIES = List.of(
            TalnoLix.id("horned_beast"),
            TalnoLix.id("barrow_king"),
            TalnoLix.id("frozen_general"),
            TalnoLix.id("carrion_queen"),
            TalnoLix.id("unwritten_king"),
            TalnoLix.id("southern_titan"),
            TalnoLix.id("eclipse_tyrant"),
            TalnoLix.id("hollow_king"),
            TalnoLix.id("fallen_devil"));

    /** Forms turned toward the group: two Aspects and a Patron. */
    public static final int FORMS = 3;

    /** Kinds of blow a form can deal. */
    public static final int BLOWS = 6;

    /** One of the faces the Unknown wears. {@code aspect} null = the Patron form. */
    public record Form(@Nullable ResourceLocation aspect, @Nullable OldGods.Patron patron,
                       ResourceLocation body, int blow) {
        /** The form's name — its Aspect's, or its Patron's title. */
        public Component name() {
            // A Patron form always has a null aspect, so the patron check must come first or the
            // aspect lookup below would fail.
            if (patron != null) return patron.title();
            return Component.m_237115_("aspect." + aspect.m_135827_() + "." + aspect.m_135815_());
        }
    }

    private LooksBack() {}

    /** The group's forms: two Aspects it lacks, and a Patron it didn't follow. */
    public static List<Form> pick(List<ServerPlayer> group, long seed) {
        // Aspects held and Patrons followed by the group.
        java.util.Set<ResourceLocation> held = new java.util.HashSet<>();
        // Sets collapse group members who share an Aspect or Patron, so each counts once.
        java.util.Set<OldGods.Patron> followed = new java.util.HashSet<>();
        for (ServerPlayer p : group) {
            SoulDataHelper.get(p).ifPresent(d -> { if (d.getAspect() != null) held.add(d.getAspect()); });
            OldGods.Patron pt = Untethered.patron(p);
            if (pt != null) followed.add(pt);
        }
        List<ResourceLocation> missing = new ArrayList<>();
        for (Aspects.Entry e : Aspects.POOL) {
            // The contains check keeps a pool listing the same id twice from yielding two forms
            // with one Aspect.
            if (!held.contains(e.id()) && !missing.contains(e.id())) missing.add(e.id());
        }
        // Sort first so the seeded shuffle is reproducible; with too few
        // missing Aspects, pad with the ones the group holds.
        missing.sort((a, b) -> a.toString().compareTo(b.toString()));
        // One Random serves both shuffles in a fixed order, so the same seed and group always give
        // the same forms.
        Random r = new Random(seed);
        Collections.shuffle(missing, r);
        if (missing.size() < FORMS) {
            List<ResourceLocation> own = new ArrayList<>(held);
            // Held Aspects pad in reverse name order after the shuffled missing ones, so a
            // well-rounded group still sees its own Aspects last.
            own.sort((a, b) -> b.toString().compareTo(a.toString())); // reverse order
            missing.addAll(own);
        }
        // The Patron form wears a god not followed by the group.
        List<OldGods.Patron> unfollowed = new ArrayList<>();
        // If the group follows every Patron, this list is empty and the last form falls back to an
        // Aspect.
        for (OldGods.Patron pt : OldGods.Patron.values()) if (!followed.contains(pt)) unfollowed.add(pt);
        Collections.shuffle(unfollowed, r);

        List<Form> out = new ArrayList<>();
        java.util.Set<Integer> bodies = new java.util.HashSet<>();
        for (int i = 0; i < FORMS; i++) {
            ResourceLocation aspect = null;
            OldGods.Patron patron = null;
            int hash;
            // Only the last slot can wear a Patron; with FORMS = 3 that is index 2.
            if (i == FORMS - 1 && !unfollowed.isEmpty()) {
                patron = unfollowed.get(0);
                hash = patron.id().hashCode();
            } else {
                // Indexes past the end reuse the last entry, so a short list can repeat an Aspect;
                // an empty list falls back to the first pool entry.
                aspect = missing.isEmpty() ? Aspects.POOL.get(0).id() : missing.get(Math.min(i, missing.size() - 1));
                hash = aspect.toString().hashCode();
            }
            // Probe for a body no earlier form has taken.
            int b = Math.floorMod(hash, BODIES.size());
            while (bodies.contains(b)) b = (b + 1) % BODIES.size();
            // Linear probing over nine bodies always ends, since at most three are taken; two
            // forms never share a body.
            bodies.add(b);
            // The blow comes from the hash bits above the lowest eight, so it varies apart from
            // the body choice; floorMod keeps negative hashes in 0..5.
            out.add(new Form(aspect, patron, BODIES.get(b), Math.floorMod(hash >> 8, BLOWS)));
        }
        return out;
    }

    static void begin(MinecraftServer server, ServerLevel dream, SeventhNightmare.Run run) {
        List<ServerPlayer> in = SeventhNightmare.inside(server, run);
        run.forms.clear();
        // The run slot is folded into the seed, so two runs started on the same tick pick
        // differently.
        run.forms.addAll(pick(in, SeventhNightmare.now(server) ^ (run.slot * 7919L)));
        // Starts at -1 because next() increments before indexing, making the first raised form
        // index 0.
        run.form = -1;

        for (ServerPlayer p : in) {
            OldGods.Patron pt = Untethered.patron(p);
            if (pt != null) {
                p.m_213846_(Component.m_237110_("seventh.shadowslave.patron_speaks", pt.title(),
                        Component.m_237115_("seventh.shadowslave.patron." + pt.id())
                        ).m_130944_(ChatFormatting.GOLD, ChatFormatting.ITALIC));
            }
        }
        // Patron speeches go out before the first form rises, so they precede its announcement.
        next(server, dream, run, in);
    }

    /** Raise the next form, or end the ring. */
    static void next(MinecraftServer server, ServerLevel dream, SeventhNightmare.Run run, List<ServerPlayer> in) {
        run.form++;
        // Cleared before any return so tick() never keeps tracking a fallen or unspawned boss.
        run.boss = null;
        if (run.form >= run.forms.size()) {
            for (ServerPlayer p : in) Ending.story(p, "looked_back");
            SeventhNightmare.phase(server, dream, run, SeventhNightmare.Phase.RING);
            return;
        }
        Form f = run.forms.get(run.form);
        BlockPos at = run.center().m_7918_(0, 1, -12);
        Mob m = SeventhNightmare.boss(dream, run, f.body(), at,
                SoulConfig.SEVENTH_FORM_HEALTH.get(), in.size());
        if (m == null) {
            TalnoLix.LOGGER.warn("Shadow Slave: the Unknown's form body {} is missing", f.body());
            // Recursion skips a body that could not spawn; it ends at the ring once all forms are
            // spent.
            next(server, dream, run, in); // skip to the next form
            return;
        }
        m.m_6593_(Component.m_237113_("???").m_130940_(ChatFormatting.WHITE));
        m.m_20340_(true);
        m.m_146915_(true);
        run.boss = m.m_20148_();
        run.bar.m_6456_(Component.m_237110_("seventh.shadowslave.bar.form", run.form + 1, run.forms.size()));

        dream.m_8767_(ParticleTypes.f_123790_, at.m_123341_() + 0.5, at.m_123342_() + 1,
                at.m_123343_() + 0.5, 120, 1.5, 2.0, 1.5, 0.02);
        dream.m_5594_(null, at, SoundEvents.f_12563_, SoundSource.HOSTILE, 1.5f, 0.4f);
        for (ServerPlayer p : in) {
            p.m_213846_(Component.m_237110_("seventh.shadowslave.form", f.name())
                    .m_130944_(ChatFormatting.WHITE, ChatFormatting.ITALIC));
            UnknownHaunt.likeness(p);
        }
    }

    static void tick(MinecraftServer server, ServerLevel dream, SeventhNightmare.Run run, List<ServerPlayer> in) {
        // Work runs every 10 ticks, so the 100 and 400 checks below fire only on multiples of
        // those.
        if (run.ticks % 10 != 0) return;
        Entity e = run.boss == null ? null : dream.m_8791_(run.boss);
        if (e instanceof Mob boss && boss.m_6084_()) {
            // The max guards the bar against a negative ratio from health below zero.
            run.bar.m_142711_(Math.max(0, boss.m_21223_() / boss.m_21233_()));
            if (run.ticks % 100 == 0) blow(dream, run.forms.get(run.form), boss, in);
            if (run.ticks % 400 == 0) {
                SeventhNightmare.wave(dream, run, in.size(), 1 + in.size() / 2, 3 + in.size());
            }
            return;
        }
        // The form has fallen.
        for (ServerPlayer p : in) {
            p.m_213846_(Component.m_237115_("seventh.shadowslave.form_falls")
                    .m_130944_(ChatFormatting.GRAY, ChatFormatting.ITALIC));
        }
        next(server, dream, run, in);
    }

    /** Deal the form's blow to every player within 12 blocks of it. */
    static void blow(ServerLevel dream, Form f, Mob boss, List<ServerPlayer> in) {
        for (ServerPlayer p : in) {
            // Squared distance is compared with 144 to avoid a square root; 12 blocks is the
            // reach.
            if (p.m_20280_(boss) > 12 * 12) continue;
            switch (f.blow()) {
                case 0 -> p.m_20254_(5);
                case 1 -> p.m_7292_(new MobEffectInstance(MobEffects.f_19615_, 80, 1));
                case 2 -> p.m_7292_(new MobEffectInstance(MobEffects.f_19620_, 40, 1));
                case 3 -> p.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 80, 2));
                case 4 -> p.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 120, 1));
                default -> {
                    // Blow 5 pulls the player toward the boss at 1.2 horizontal with a fixed 0.3
                    // lift; the hurt-marked flag sends the new motion to the client.
                    Vec3 to = boss.m_20182_().m_82546_(p.m_20182_()).m_82541_().m_82490_(1.2);
                    p.m_20334_(to.f_82479_, 0.3, to.f_82481_);
                    // Without this flag the server-side velocity change would not reach the
                    // player.
                    p.f_19864_ = true;
                }
            }
        }
        dream.m_8767_(net.minecraft.core.particles.ParticleTypes.f_235902_,
                boss.m_20185_(), boss.m_20186_() + 1.5, boss.m_20189_(), 1, 0, 0, 0, 0);
    }
}
