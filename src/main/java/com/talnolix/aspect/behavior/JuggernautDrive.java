package com.talnolix.aspect.behavior;

import com.talnolix.aspect.AbilityFx;
import com.talnolix.aspect.AspectTuning;
import com.talnolix.aspect.AspectTuningLoader;
import com.talnolix.aspect.Aspects;
import com.talnolix.aspect.Transformations;
import com.talnolix.memory.Memories;
import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;
import com.talnolix.spell.Spell;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHealEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

/**
 * Emperors burn fuel. Rage — fed by getting hurt, by hurting others and by
 * killing — fills a 0–100 meter, and at 100 they boil over: a five-line chant,
 * then Calamity.
 *
 * <p>Calamity hits harder and keeps the emperor's effects refreshed every
 * second, but blocks healing and drains a growing share of health while it
 * lasts.</p>
 *
 * <p>The meter survives a logout but not a death.</p>
 */
@Mod.EventBusSubscriber(modid = "shadowslave")
public final class JuggernautDrive {
    private JuggernautDrive() {}

    private static final String SAVED = "shadowslave_juggernaut";
    /** Meter kept across a logout. */
    private static final String SAVED_RAGE = "shadowslave_juggernaut_rage";
    private static final float MAX_RAGE = 100f;

    private static final int LINES = 5;
    private static final int LINE_TICKS = 50;          // 2.5s per line
    private static final double TELL_RANGE = 48.0;

    private static final DustParticleOptions CRIMSON = new DustParticleOptions(new Vector3f(0.95f, 0.25f, 0.08f), 1.4f);
    private static final DustParticleOptions SILVER = new DustParticleOptions(new Vector3f(0.6f, 0.82f, 1.0f), 1.4f);

    /** Per-player drive state. */
    private static final class State {
        final boolean vermilion;
        float value;
        int calm;       // ticks since last provocation, for slow decay
        int warned;     // last warning level announced, 0-3
        /** Ticks left in an open chant; 0 = not chanting. */
        int chant;
        /** Past the chant: Calamity is running. */
        boolean calamity;
        /** Calamity age in seconds, for the growing drain. */
        int burned;
        /** Last value shown in the meter line — redraw only on a real step. */
        float shown = -1f;

        State(boolean vermilion) { this.vermilion = vermilion; }

        String key() { return vermilion ? "vermilion_emperor" : "argent_emperor"; }
    }

    private static final Map<UUID, State> STATES = new HashMap<>();

    static ResourceLocation emperor(ServerPlayer sp) {
        ResourceLocation pick = SoulDataHelper.get(sp).map(d -> d.getAspect()).orElse(null);
        return Aspects.VERMILION_EMPEROR.equals(pick) || Aspects.ARGENT_EMPEROR.equals(pick) ? pick : null;
    }

    public static boolean chanting(ServerPlayer sp) {
        State st = STATES.get(sp.m_20148_());
        return st != null && st.chant > 0;
    }

    /** Whether Calamity is running for this player. */
    public static boolean calamity(ServerPlayer sp) {
        State st = STATES.get(sp.m_20148_());
        return st != null && st.calamity;
    }

    /** Blocks ability use while chanting, with a whisper to the player. */
    public static boolean allowAbility(ServerPlayer sp) {
        if (!chanting(sp)) return true;
        Spell.whisper(sp, "aspect.shadowslave.juggernaut.chanting");
        return false;
    }

    /** The meter's own knobs: rage rates, decay, and how much of the body
     *  Calamity eats each second. */
    private static AspectTuning.Params flaw(State st) {
        return AspectTuningLoader.get(st.vermilion ? Aspects.VERMILION_EMPEROR : Aspects.ARGENT_EMPEROR)
                .flaw();
    }

    private static State state(ServerPlayer sp) {
        ResourceLocation aspect = emperor(sp);
        // Fetched before the aspect check; a fresh State is built whenever the stored one belongs
        // to the other emperor, so switching emperor resets the meter.
        State st = STATES.get(sp.m_20148_());
        if (aspect == null) return null;
        boolean vermilion = aspect.equals(Aspects.VERMILION_EMPEROR);
        if (st == null || st.vermilion != vermilion) {
            st = new State(vermilion);
            // Pick up rage saved at logout, once.
            CompoundTag p = persisted(sp);
            // Saved rage is clamped to 100 and the key is removed at once, so a logout save is
            // restored only into the first State built afterwards.
            st.value = Math.min(MAX_RAGE, p.m_128457_(SAVED_RAGE));
            p.m_128473_(SAVED_RAGE);
            STATES.put(sp.m_20148_(), st);
        }
        return st;
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer sp)) return;
        if (!sp.m_6084_()) return;

        State st = STATES.get(sp.m_20148_());
        if (st != null) {
            st.calm++;
            if (st.chant > 0) tickChant(sp, st);
            else if (st.calamity) tickCalamity(sp, st);
        }
        // Runs whether or not a State exists; this is where the State is first created, so rage
        // from hits and kills only counts once a second has passed since login or respawn.
        if (sp.f_19797_ % 20 == 0) second(sp);
    }

    private static void second(ServerPlayer sp) {
        State prev = STATES.get(sp.m_20148_());
        State st = state(sp);
        // The previous state is read before state() because state() may replace or drop it; if the
        // old one was chanting or in Calamity, its effects are stripped so a changed or lost
        // aspect does not keep them.
        if (prev != null && st != prev && (prev.chant > 0 || prev.calamity)) endQuietly(sp);
        if (st == null) {
            STATES.remove(sp.m_20148_());
            return;
        }
        grantMail(sp, st);
        if (st.calamity) { burn(sp, st); return; }
        if (st.chant > 0) return; // the chant owns the second

        AspectTuning.Params tuning = flaw(st);
        // The chant starts only on a second boundary, so a meter reaching 100 mid-second waits up
        // to 19 ticks.
        if (st.value >= MAX_RAGE) { startChant(sp, st); return; }

        // calm counts ticks, so the default of 120 is six seconds without being hit or hitting.
        // Decay then takes 2 per second, so a meter at 60 empties in 30 seconds.
        if (st.calm >= tuning.getInt("drive_calm_after", 120) && st.value > 0f)
            st.value = Math.max(0f, st.value - tuning.getFloat("drive_decay", 2f));

        // Warnings climb per threshold and reset once the meter falls below 40.
        int level = st.value >= 90f ? 3 : st.value >= 75f ? 2 : st.value >= 50f ? 1 : 0;
        if (level > st.warned) Spell.whisper(sp, "aspect.shadowslave.juggernaut.warn_" + level);
        // The level sticks until the meter falls below 40, so falling from 55 to 45 and climbing
        // back does not whisper warn_1 again.
        st.warned = st.value < 40f ? 0 : Math.max(st.warned, level);

        // This check runs only on ticks that are multiples of 20, so tick % 40 < 20 is true every
        // other second and the sound plays every two seconds.
        if (st.value >= 75f && sp.f_19797_ % 40 < 20)
            sp.m_6330_(SoundEvents.f_215762_, SoundSource.PLAYERS, 1f, 0.6f);
        // The mote count is value / 25, so 50–74 gives 2 motes and 75–99 gives 3.
        if (st.value >= 50f)
            sp.m_284548_().m_8767_(mote(st), sp.m_20185_(), sp.m_20188_() - 0.3, sp.m_20189_(),
                    (int) (st.value / 25f), 0.3, 0.3, 0.3, 0.0);

        // The meter shows only once the first Calamity has revealed the drive,
        // and not while transformed.
        boolean chapterThree = (persisted(sp).m_128451_(SAVED) & 4) != 0;
        // shown starts at -1, so the first positive value always draws. After that, only a change
        // of at least 1 redraws.
        if (chapterThree && st.value > 0f && Math.abs(st.value - st.shown) >= 1f
                && !Transformations.active(sp)) {
            st.shown = st.value;
            // The bar has ten cells; for example, 47 rounds 4.7 to 5 filled and 5 empty.
            int filled = Math.round(st.value / 10f);
            String bar = "■".repeat(filled) + "□".repeat(10 - filled);
            sp.m_5661_(Component.m_237110_("aspect.shadowslave.juggernaut.meter", bar, (int) st.value)
                    .m_130940_(st.vermilion ? ChatFormatting.RED : ChatFormatting.AQUA), true);
        }
    }

    /** One feeding path, so every source respects the same gates: no rage while
     *  chanting or in Calamity, and faster rage at low health. */
    private static void addRage(ServerPlayer sp, State st, float amount) {
        if (st.chant > 0 || st.calamity || amount <= 0f) return;
        if (sp.m_7500_() || sp.m_5833_()) return;   // creative and spectator players build no rage
        AspectTuning.Params tuning = flaw(st);
        // With the defaults, a player under 30% of maximum health gains rage at double the rate.
        if (sp.m_21223_() < sp.m_21233_() * tuning.getFloat("drive_low_health", 0.3f))
            amount *= tuning.getFloat("drive_low_health_rate", 2f);
        st.value = Math.min(MAX_RAGE, st.value + amount);
    }

    @SubscribeEvent
    public static void onHurt(LivingHurtEvent event) {
        if (event.getEntity().m_9236_().m_5776_()) return;
        DamageSource source = event.getSource();

        // Hurt: rage in proportion, capped per hit.
        if (event.getEntity() instanceof ServerPlayer victim
                && source.m_7639_() instanceof LivingEntity hitter && hitter != victim) {
            State st = STATES.get(victim.m_20148_());
            if (st != null && emperor(victim) != null) {
                st.calm = 0;
                AspectTuning.Params tuning = flaw(st);
                // Rage is damage times 1.5, capped at 10; a 4-damage hit gives 6, while an
                // 8-damage hit gives 12, which is cut to 10.
                addRage(victim, st, Math.min(tuning.getFloat("drive_hurt_cap", 10f),
                    event.getAmount() * tuning.getFloat("drive_hurt", 1.5f)));
            }
        }

        // Hit: rage, and through Calamity the hit lands harder.
        if (source.m_7639_() instanceof ServerPlayer sp && event.getEntity() != sp) {
            State st = STATES.get(sp.m_20148_());
            if (st == null || emperor(sp) == null) return;
            st.calm = 0;
            AspectTuning.Params tuning = flaw(st);
            if (st.calamity) {
                // With the default of 0.5, Calamity multiplies outgoing damage by 1.5.
                event.setAmount(event.getAmount() * (1f + tuning.getFloat("drive_damage", 0.5f)));
                // Vermilion sets its victims alight.
                if (st.vermilion) event.getEntity().m_20254_(tuning.getInt("drive_burn_seconds", 5));
            } else addRage(sp, st, tuning.getFloat("drive_hit", 2f));
        }
    }

    /**
     * Runs after handlers at higher priorities. A dead emperor loses both the live meter and any
     * saved one.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDeath(LivingDeathEvent event) {
        if (event.getEntity().m_9236_().m_5776_()) return;
        if (event.getEntity() instanceof ServerPlayer sp) {
            STATES.remove(sp.m_20148_());
            persisted(sp).m_128473_(SAVED_RAGE);  // dying also drops any rage saved at logout
            return;
        }
        if (event.getSource().m_7639_() instanceof ServerPlayer sp) {
            State st = STATES.get(sp.m_20148_());
            if (st != null && emperor(sp) != null) addRage(sp, st, flaw(st).getFloat("drive_kill", 5f));
        }
    }

    // ---- the boil ----------------------------------------------------------

    private static void startChant(ServerPlayer sp, State st) {
        // 5 lines × 50 ticks = 250 ticks, or 12.5 seconds of chanting.
        st.chant = LINES * LINE_TICKS;
        st.warned = 0;
        ServerLevel level = sp.m_284548_();
        // Announce the chant to everyone nearby.
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_11736_, SoundSource.PLAYERS, 3f, 0.5f);
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_11894_, SoundSource.PLAYERS, 1.5f, 0.5f);
        for (ServerPlayer p : near(sp))
            p.m_213846_(Component.m_237110_("aspect.shadowslave.juggernaut.begins", sp.m_5446_())
                    .m_130944_(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD));
    }

    private static void tickChant(ServerPlayer sp, State st) {
        // Counts up from 0 on the first chant tick to 249 on the last.
        int lived = LINES * LINE_TICKS - st.chant;

        // Hold the chanter in place: no horizontal motion, no rising.
        sp.m_20334_(0, Math.min(0, sp.m_20184_().f_82480_), 0);
        sp.f_19864_ = true;
        if (lived % 10 == 0)
            sp.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 15, 6, false, false, false));

        // Motes spiral inward on the chanter as the chant runs.
        ServerLevel level = sp.m_284548_();
        // The radius shrinks linearly from 3.0 at the start toward 0.8 at the end.
        double r = 3.0 - 2.2 * lived / (double) (LINES * LINE_TICKS);
        for (int i = 0; i < 3; i++) {
            double a = sp.f_19797_ * 0.35 + i * Math.PI * 2 / 3;
            level.m_8767_(mote(st), sp.m_20185_() + Math.cos(a) * r, sp.m_20186_() + 0.3 + (lived % 40) / 20.0,
                    sp.m_20189_() + Math.sin(a) * r, 1, 0.0, 0.0, 0.0, 0.0);
        }

        // One line every LINE_TICKS; line 0 comes from the aspect's own keys.
        if (lived % LINE_TICKS == 0 && lived / LINE_TICKS < LINES) {
            int line = lived / LINE_TICKS;
            String key = line == 0 ? "aspect.shadowslave.juggernaut." + st.key() + ".chant.0"
                    : "entity.shadowslave." + st.key() + ".chant." + line;
            say(sp, key, false);
            level.m_5594_(null, sp.m_20183_(), SoundEvents.f_11739_, SoundSource.PLAYERS, 2f, 0.5f + 0.15f * line);
        }

        // Pre-decrement, so transform() runs on the 250th tick, and chant is already 0 when
        // Calamity begins.
        if (--st.chant <= 0) transform(sp, st);
    }

    private static void say(ServerPlayer sp, String key, boolean last) {
        MutableComponent line = Component.m_237110_("entity.shadowslave.emperor.chant_line",
                sp.m_5446_(), Component.m_237115_(key));
        line = last ? line.m_130944_(ChatFormatting.DARK_RED, ChatFormatting.BOLD)
                : line.m_130944_(ChatFormatting.LIGHT_PURPLE, ChatFormatting.ITALIC);
        for (ServerPlayer p : near(sp)) p.m_213846_(line);
        sp.m_5661_(Component.m_237115_(key)
                .m_130940_(last ? ChatFormatting.DARK_RED : ChatFormatting.LIGHT_PURPLE), true);
    }

    // ---- Calamity ----------------------------------------------------------

    private static void transform(ServerPlayer sp, State st) {
        st.chant = 0;
        st.calamity = true;
        AbilityFx.event(sp, st.vermilion ? Aspects.VERMILION_EMPEROR : Aspects.ARGENT_EMPEROR, "calamity");
        st.burned = 0;
        // The meter is pinned full during Calamity, and addRage() refuses to feed it then.
        st.value = MAX_RAGE;
        AspectTuning.Params tuning = flaw(st);

        // The final line, in the Calamity style.
        say(sp, "entity.shadowslave." + st.key() + ".chant.final", true);

        ServerLevel level = sp.m_284548_();
        Vec3 at = sp.m_20182_();
        level.m_8767_(ParticleTypes.f_123747_, at.f_82479_, at.f_82480_ + 1.0, at.f_82481_, 1, 0, 0, 0, 0);
        level.m_8767_(ParticleTypes.f_123812_, at.f_82479_, at.f_82480_ + 0.5, at.f_82481_, 1, 0.5, 0.2, 0.5, 0);
        level.m_8767_(mote(st), at.f_82479_, at.f_82480_ + 1.0, at.f_82481_, 200, 2.5, 1.5, 2.5, 0.2);
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_11894_, SoundSource.PLAYERS, 4f, 0.6f);
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_11913_, SoundSource.PLAYERS, 3f, 0.5f);

        // Opening blast: every enemy close by is hit and pushed away.
        float blast = tuning.getFloat("drive_blast_radius", 6f);
        for (LivingEntity e : Ascended.enemies(sp, at, blast)) {
            Ascended.hit(sp, e, tuning.getFloat("drive_blast_damage", 8f));
            Ascended.push(e, at, 1.6);
        }

        empower(sp, st);

        sp.f_8906_.m_9829_(new ClientboundSetTitlesAnimationPacket(5, 50, 20));
        sp.f_8906_.m_9829_(new ClientboundSetTitleTextPacket(
                Component.m_237115_("aspect.shadowslave.juggernaut.title")
                        .m_130944_(st.vermilion ? ChatFormatting.RED : ChatFormatting.AQUA, ChatFormatting.BOLD)));
        sp.f_8906_.m_9829_(new ClientboundSetSubtitleTextPacket(
                Component.m_237115_("aspect.shadowslave.juggernaut.subtitle").m_130940_(ChatFormatting.GRAY)));

        CompoundTag p = persisted(sp);
        int bits = p.m_128451_(SAVED);
        // Bit 4 marks that Calamity has been revealed, and it also unlocks the meter display. Bits
        // 1 and 2 belong to the mail grants.
        if ((bits & 4) == 0) {
            Spell.say(sp, "aspect.shadowslave.juggernaut.reveal");
            p.m_128405_(SAVED, bits | 4);
        }
    }

    /** What a Calamity body is worth while it lasts. Refreshed every second so
     *  the power is continuous. */
    private static void empower(ServerPlayer sp, State st) {
        AspectTuning.Params tuning = flaw(st);
        give(sp, MobEffects.f_19600_, tuning.getInt("drive_strength", 2) - 1);
        give(sp, MobEffects.f_19606_, tuning.getInt("drive_resistance", 2) - 1);
        give(sp, MobEffects.f_19596_, 1);   // swiftness
        give(sp, MobEffects.f_19598_, 1);   // haste
        give(sp, MobEffects.f_19603_, 0);   // jump boost

        // The two emperors differ in the rest: vermilion quickens, argent wanes
        // a limited number of nearby enemies.
        if (st.vermilion) {
            give(sp, MobEffects.f_19607_, 0);
            Vermilion.quicken(sp, 10);
        } else {
            give(sp, MobEffects.f_19591_, 0);
            int pulled = 0;
            for (LivingEntity e : Ascended.enemies(sp, sp.m_20182_(), tuning.getFloat("drive_wane_radius", 10f))) {
                // The count is checked before incrementing, so the default of 4 wanes at most four
                // enemies per second.
                if (pulled++ >= tuning.getInt("drive_wane_count", 4)) break;
                Argent.waneFrom(sp, e, 1);
            }
        }
    }

    private static void give(ServerPlayer sp, MobEffect e, int amp) {
        // The 40-tick duration outlasts the 20-tick refresh, so the effects never lapse between
        // seconds while Calamity runs.
        sp.m_7292_(new MobEffectInstance(e, 40, Math.max(0, amp), true, false, true));
    }

    private static void tickCalamity(ServerPlayer sp, State st) {
        // Particles are spawned every other tick only.
        if (sp.f_19797_ % 2 != 0) return;
        ServerLevel level = sp.m_284548_();
        ParticleOptions fire = st.vermilion
                ? ParticleTypes.f_123744_ : ParticleTypes.f_123810_;
        level.m_8767_(fire, sp.m_20185_(), sp.m_20186_() + 1.0, sp.m_20189_(), 2, 0.4, 0.7, 0.4, 0.02);
        level.m_8767_(mote(st), sp.m_20185_(), sp.m_20186_() + 1.2, sp.m_20189_(), 2, 0.45, 0.7, 0.45, 0.0);
    }

    /** The tithe: by default 1.5% of maximum HP a second, growing. When the drain
     *  would empty the health bar, it kills and tells everyone nearby. */
    private static void burn(ServerPlayer sp, State st) {
        // Creative or spectator mode ends Calamity immediately and empties the meter, with no
        // drain and no death.
        if (sp.m_7500_() || sp.m_5833_()) { endQuietly(sp); st.calamity = false; st.value = 0f; return; }
        empower(sp, st);
        AspectTuning.Params tuning = flaw(st);
        // The drain grows by the growth rate each second, with burned counting up from 0. With the
        // defaults, second 10 takes 3% of maximum health, which is 0.6 of 20.
        float frac = tuning.getFloat("drive_drain", 0.015f) + tuning.getFloat("drive_drain_growth", 0.0015f) * st.burned++;
        // Wearing the matching mail cuts the drain to 75% by default.
        if (ScaleMail.wearsOwn(sp, st.vermilion)) frac *= tuning.getFloat("drive_mail_drain", 0.75f);
        float cost = sp.m_21233_() * frac;

        ServerLevel level = sp.m_284548_();
        level.m_8767_(ParticleTypes.f_123798_, sp.m_20185_(), sp.m_20186_() + 1.2, sp.m_20189_(), 3, 0.3, 0.4, 0.3, 0.1);
        sp.m_6330_(SoundEvents.f_215762_, SoundSource.PLAYERS, 1f, 0.5f + 0.02f * Math.min(30, st.burned));

        // Health is set directly only while more than 0.01 would remain. Otherwise the player is
        // killed outright with maximum damage, so the death goes through normal death handling,
        // including onDeath.
        if (sp.m_21223_() - cost > 0.01f) {
            sp.m_21153_(sp.m_21223_() - cost);
            sp.m_5661_(Component.m_237110_("aspect.shadowslave.juggernaut.burning",
                    String.format("%.1f", sp.m_21223_() / 2f))
                    .m_130940_(ChatFormatting.DARK_RED), true);
        } else {
            for (ServerPlayer p : near(sp))
                p.m_213846_(Component.m_237110_("aspect.shadowslave.juggernaut.consumed", sp.m_5446_())
                        .m_130940_(ChatFormatting.DARK_RED));
            // Float.MAX_VALUE makes the hit lethal whatever the armour or resistance.
            sp.m_6469_(sp.m_269291_().m_287172_(), Float.MAX_VALUE);
        }
    }

    private static void endQuietly(ServerPlayer sp) {
        sp.m_21195_(MobEffects.f_19597_);
        sp.m_21195_(MobEffects.f_19600_);
        sp.m_21195_(MobEffects.f_19606_);
    }

    /** While chanting, the emperor can neither deal nor take damage. */
    @SubscribeEvent
    public static void onAttacked(LivingAttackEvent event) {
        // A chanter cannot attack anyone else.
        if (event.getSource().m_7639_() instanceof ServerPlayer hitter) {
            // Hitting oneself is not blocked, so self-inflicted sources still pass.
            if (chanting(hitter) && event.getEntity() != hitter) { event.setCanceled(true); return; }
        }
        if (!(event.getEntity() instanceof ServerPlayer sp) || !chanting(sp)) return;
        // Damage types tagged this way are not cancelled even during the chant.
        if (event.getSource().m_269533_(DamageTypeTags.f_268738_)) return;  // damage that bypasses invulnerability still lands
        event.setCanceled(true);
        // Feedback is throttled to ticks that are multiples of 6, so several hits in one tick do
        // not spam particles.
        if (sp.f_19797_ % 6 == 0) {
            sp.m_284548_().m_8767_(ParticleTypes.f_123808_, sp.m_20185_(), sp.m_20186_() + 1.0, sp.m_20189_(),
                    10, 0.5, 0.7, 0.5, 0.2);
            sp.m_284548_().m_5594_(null, sp.m_20183_(), SoundEvents.f_12346_, SoundSource.PLAYERS, 1f, 0.6f);
        }
        if (event.getSource().m_7639_() instanceof ServerPlayer p)
            p.m_5661_(Component.m_237115_("entity.shadowslave.emperor.untouchable").m_130940_(ChatFormatting.GRAY), true);
    }

    /** No healing during Calamity. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onHeal(LivingHealEvent event) {
        // HIGH priority cancels the heal before most other handlers see it.
        if (event.getEntity() instanceof ServerPlayer sp && calamity(sp)) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        State st = STATES.remove(sp.m_20148_());
        // Save the meter; a quit mid-chant or mid-Calamity saves it full.
        if (st != null) persisted(sp).m_128350_(SAVED_RAGE, st.chant > 0 || st.calamity ? 100f : st.value);
    }

    // ---- the mail ----------------------------------------------------------

    /** Hands over the emperor's scale mail once per kind, and records it once
     *  the memory is owned. */
    private static void grantMail(ServerPlayer sp, State st) {
        CompoundTag p = persisted(sp);
        int bits = p.m_128451_(SAVED);
        int bit = st.vermilion ? 1 : 2;
        if ((bits & bit) != 0) return;
        ResourceLocation pattern = st.vermilion ? ScaleMail.VERMILION : ScaleMail.ARGENT;
        SoulData data = SoulDataHelper.get(sp).orElse(null);
        if (data == null) return;
        // The bit is set either when the grant succeeds or when the memory is already owned. If
        // the grant fails and the memory is not owned, nothing is recorded and the grant is
        // retried next second.
        if (Memories.grant(sp, pattern, true)) {
            Spell.say(sp, "aspect.shadowslave.juggernaut." + st.key() + ".mail");
            sp.m_284548_().m_5594_(null, sp.m_20183_(), SoundEvents.f_11679_, SoundSource.PLAYERS, 1.2f, 0.7f);
        } else if (data.ownedMemory(pattern) == null) {
            return;
        }
        p.m_128405_(SAVED, bits | bit);
    }

    private static ParticleOptions mote(State st) {
        return st.vermilion ? CRIMSON : SILVER;
    }

    private static Iterable<ServerPlayer> near(ServerPlayer sp) {
        // The speaker is always included, even if the distance check would exclude them.
        return sp.m_284548_().m_8795_(p -> p == sp || p.m_20270_(sp) <= TELL_RANGE);
    }

    private static CompoundTag persisted(ServerPlayer sp) {
        CompoundTag data = sp.getPersistentData();
        // The sub-tag is created on first use, so callers never receive a missing tag.
        if (!data.m_128441_("PlayerPersisted")) data.m_128365_("PlayerPersisted", new CompoundTag());
        return data.m_128469_("PlayerPersisted");
    }
}
