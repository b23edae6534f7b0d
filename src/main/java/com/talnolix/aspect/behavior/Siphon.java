/*
 * Runs the Siphon aspect, whose current form and learned forms live in the player's persisted
 * compound tag and are re-read from it on every call rather than cached. Sneak with the first key
 * cycles through learned forms, and sneak with the second absorbs an aspect from a player or boss
 * in the caster's look. While the form names a known aspect, abilities and every hook below are
 * handed to that aspect's behaviour with its own tuning, loaded per call. Otherwise the inherited
 * Conduit logic runs, and Conduit's drain hooks are what teach the Neon form.
 */
package com.talnolix.aspect.behavior;

import com.talnolix.aspect.Abilities;
import com.talnolix.aspect.AspectBehavior;
import com.talnolix.aspect.AspectTuning;
import com.talnolix.aspect.AspectTuningLoader;
import com.talnolix.aspect.Aspects;
import com.talnolix.aspect.Targeting;
import com.talnolix.entity.ArgentEmperor;
import com.talnolix.entity.EclipseTyrant;
import com.talnolix.entity.FrenzyHeraldBoss;
import com.talnolix.entity.VermilionEmperor;
import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;
import com.talnolix.spell.Spell;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The Siphon cycles through learned forms &mdash; Smoke (its own), Neon, or an
 * aspect absorbed from another player or a boss &mdash; and while an absorbed
 * aspect is the current form, delegates to that aspect's {@link AspectBehavior}.
 */
public class Siphon extends Conduit {

    /**
     * FORM holds the current form as a string, and LEARNED holds a list of string tags for every
     * learned form except Smoke.
     */
    private static final String FORM = "shadowslave_siphon_form";
    private static final String LEARNED = "shadowslave_siphon_learned";
    /**
     * The two innate forms are plain words, while absorbed forms are stored as the aspect's
     * resource-location string, so these two are checked before any parsing.
     */
    private static final String SMOKE_FORM = "smoke";
    private static final String NEON_FORM = "neon";

    /**
     * Cap on absorbed aspects only; Smoke and Neon are filtered out before the count is taken.
     */
    private static final int MAX_ABSORBED = 4;
    /** Extra essence, as a fraction of the ability cost, charged for a mimicked ability. */
    private static final float MIMIC_COST = 0.25f;

    /**
     * An empty stored value, as when nothing has been saved yet, reads as Smoke.
     */
    private static String form(Player player) {
        String f = persisted(player).m_128461_(FORM);
        return f.isEmpty() ? SMOKE_FORM : f;
    }

    /**
     * Returns a fresh mutable list with Smoke always at index 0, then the stored entries in order
     * with duplicates dropped; callers edit it and pass it back to save.
     */
    private static List<String> learned(Player player) {
        List<String> out = new ArrayList<>();
        out.add(SMOKE_FORM);
        // 8 = string tag type
        for (Tag t : persisted(player).m_128437_(LEARNED, 8)) {
            String s = t.m_7916_();
            if (!out.contains(s)) out.add(s);
        }
        return out;
    }

    /**
     * Smoke is skipped when writing because learned re-adds it at index 0, so the stored order,
     * which cycle and the absorb eviction rely on, stays stable.
     */
    private static void save(ServerPlayer sp, String form, List<String> learned) {
        CompoundTag tag = persisted(sp);
        tag.m_128359_(FORM, form);
        ListTag list = new ListTag();
        for (String s : learned) {
            if (!s.equals(SMOKE_FORM)) list.add(StringTag.m_129297_(s));
        }
        tag.m_128365_(LEARNED, list);
        savePersisted(sp, tag);
    }

    /** The absorbed aspect currently worn through the siphon, or {@code null}. */
    @Nullable
    private static ResourceLocation mimic(Player player) {
        // Returns null for the innate forms, for a string that does not parse, and for an aspect
        // Aspects does not know, so a stale stored id simply behaves as no mimic.
        String form = form(player);
        if (form.equals(SMOKE_FORM) || form.equals(NEON_FORM)) return null;
        ResourceLocation id = ResourceLocation.m_135820_(form);
        return id != null && Aspects.isKnown(id) ? id : null;
    }

    /** The absorbed aspect currently worn, or {@code null} in Smoke or Neon form. */
    @Nullable
    public static ResourceLocation wornAspect(Player player) {
        return mimic(player);
    }

    /** Whether the current form is Neon. */
    public static boolean inNeon(Player player) {
        return form(player).equals(NEON_FORM);
    }

    /** The mimicked aspect's own behaviour, or {@code null} if none is worn. */
    @Nullable
    private static AspectBehavior mimicBehavior(Player player) {
        ResourceLocation id = mimic(player);
        return id == null ? null : Abilities.behavior(id);
    }

    @Override
    protected int power(ServerPlayer sp) {
        // Neon gives power 2; Smoke and every absorbed form give 1.
        return form(sp).equals(NEON_FORM) ? 2 : 1;
    }

    /**
     * Smoke and Neon are named through the power keys 1 and 2, an absorbed form through its
     * aspect's translation key, and an unparseable form as its raw text.
     */
    private static Component formName(String form) {
        if (form.equals(SMOKE_FORM)) return Component.m_237115_(powerKey(1));
        if (form.equals(NEON_FORM)) return Component.m_237115_(powerKey(2));
        ResourceLocation id = ResourceLocation.m_135820_(form);
        return id == null ? Component.m_237113_(form)
                : Component.m_237115_(Aspects.translationKey(id));
    }

    // ---- state changes --------------------------------------------------

    /** Step the current form to {@code form}, folding the old mimic back. */
    private static void become(ServerPlayer sp, String form) {
        // The old mimic must be read before save, since afterwards mimicBehavior reflects the new
        // form; its onLogout runs only on an actual change, so re-selecting the same form keeps
        // its state.
        AspectBehavior old = mimicBehavior(sp);
        if (old != null && !form.equals(form(sp))) old.onLogout(sp);

        // Only the form changes here; the learned list is written back as it is.
        save(sp, form, learned(sp));
        sp.m_5661_(Component
                .m_237110_("aspect.shadowslave.siphon.form", formName(form))
                .m_130940_(ChatFormatting.GRAY), true);
        sp.m_6330_(SoundEvents.f_11937_, SoundSource.PLAYERS, 0.6f, 1.4f);
        Abilities.sync(sp, true);
    }

    // ---- the keys -------------------------------------------------------

    @Override
    public boolean use(ServerPlayer sp, SoulData data, int slot, AspectTuning.Ability ability,
                       AspectTuning tuning) {
        // Sneak + key1 steps through the known shapes; Sneak + key2 absorbs
        // whatever the siphon is pointed at.
        if (sp.m_6144_() && slot == 0) return cycle(sp);
        // Both sneak combinations are checked before the mimic, so they work in every form;
        // sneaking with any other slot falls through to a normal use.
        if (sp.m_6144_() && slot == 1) return absorb(sp);

        ResourceLocation id = mimic(sp);
        // With no aspect worn, the inherited Conduit ability handles the key.
        if (id == null) return super.use(sp, data, slot, ability, tuning);

        AspectBehavior mimicked = Abilities.behavior(id);
        AspectTuning mimickedTuning = AspectTuningLoader.get(id);
        // The slot is looked up in the mimicked aspect's tuning; null means that aspect has
        // nothing in this slot.
        AspectTuning.Ability a = mimickedTuning.ability(slot);
        if (mimicked == null || a == null) {
            Spell.whisper(sp, "ability.shadowslave.no_ascended");
            return false;
        }

        // The mimicked aspect runs with its own tuning; the Siphon only adds the extra cost.
        float extra = ability.cost() * MIMIC_COST;
        if (data.getEssence() < ability.cost() + extra) {
            Spell.whisper(sp, "ability.shadowslave.no_essence",
                    (int) Math.ceil(ability.cost() + extra), (int) data.getEssence());
            return false;
        }

        boolean fired = mimicked.use(sp, data, slot, a, mimickedTuning);
        if (fired) data.setEssence(data.getEssence() - extra);
        return fired;
    }

    /**
     * Fewer than two forms means only Smoke is known.
     */
    private boolean cycle(ServerPlayer sp) {
        List<String> all = learned(sp);
        if (all.size() <= 1) {
            Spell.whisper(sp, "aspect.shadowslave.siphon.only_smoke");
            return false;
        }
        // If the stored form is missing from the list, indexOf gives -1 and the step lands on
        // index 0, Smoke; with [smoke, neon, x] and form x, (2 + 1) % 3 = 0 also wraps to Smoke.
        int i = all.indexOf(form(sp));
        become(sp, all.get((i + 1) % all.size()));
        return true;
    }

    /**
     * Point the siphon at a host and take their aspect &mdash; a player, or one
     * of the ascended bosses caught in the look ray.
     */
    private boolean absorb(ServerPlayer sp) {
        // A player within 5 blocks is tried first; only when none is in the ray is a living entity
        // within 8 blocks checked, and only the four boss classes map to aspects.
        ResourceLocation taken = null;
        Component from = null;

        Player player = lookPlayer(sp, 5.0);
        if (player != null) {
            ResourceLocation worn = SoulDataHelper.get(player)
                    .map(SoulData::getAspect).orElse(null);
            if (worn == null) {
                Spell.whisper(sp, "aspect.shadowslave.siphon.nothing", player.m_5446_());
                return false;
            }
            // A host wearing the Siphon is refused, so the worn mimic is never the Siphon itself.
            if (worn.equals(Aspects.SIPHON)) {
                Spell.whisper(sp, "aspect.shadowslave.siphon.no_siphon");
                return false;
            }
            taken = worn;
            from = player.m_5446_();
        } else {
            LivingEntity e = Targeting.lookTarget(sp, 8.0);
            if (e instanceof EclipseTyrant) taken = Aspects.ECLIPSE_SOVEREIGN;
            else if (e instanceof FrenzyHeraldBoss) taken = Aspects.FRENZY_HERALD;
            else if (e instanceof VermilionEmperor) taken = Aspects.VERMILION_EMPEROR;
            else if (e instanceof ArgentEmperor) taken = Aspects.ARGENT_EMPEROR;
            // The name is taken from any entity, but a non-boss leaves taken null and stops at the
            // next check.
            if (e != null) from = e.m_5446_();
        }
        if (taken == null) {
            Spell.whisper(sp, "aspect.shadowslave.siphon.no_source");
            return false;
        }

        List<String> all = learned(sp);
        String key = taken.toString();
        // Absorbing an already learned aspect adds nothing, but still saves and switches to it.
        if (!all.contains(key)) {
            all.add(key);
            // Bounded: the two innates never count against the cap.
            List<String> ascended = all.stream()
                    .filter(s -> !s.equals(SMOKE_FORM) && !s.equals(NEON_FORM)).toList();
            // New entries go at the end, so the first absorbed one is the oldest: with a, b, c, d
            // learned, absorbing e leaves b, c, d, e.
            if (ascended.size() > MAX_ABSORBED) all.remove(ascended.get(0));
        }
        // The form is saved unchanged, so become still compares the new key against the prior form
        // when folding the old mimic back.
        save(sp, form(sp), all);

        sp.m_284548_().m_8767_(ParticleTypes.f_123746_, sp.m_20185_(), sp.m_20186_() + 1.0,
                sp.m_20189_(), 30, 0.5, 0.7, 0.5, 0.05);
        sp.m_6330_(SoundEvents.f_11739_, SoundSource.PLAYERS, 1.0f, 1.6f);
        sp.m_213846_(Component.m_237110_("aspect.shadowslave.siphon.absorbed",
                        Component.m_237115_(Aspects.translationKey(taken)), from)
                .m_130940_(ChatFormatting.LIGHT_PURPLE));

        become(sp, key);
        return true;
    }

    /** The nearest player in a narrow ray along the caster's look. */
    @Nullable
    private static Player lookPlayer(ServerPlayer sp, double range) {
        // Candidates come from the caster's box grown by range, excluding the caster and those
        // rejected by the predicate.
        Vec3 eye = sp.m_146892_();
        Vec3 look = sp.m_20154_();
        Player best = null;
        double bestDist = Double.MAX_VALUE;
        for (Player other : sp.m_9236_().m_6443_(Player.class,
                sp.m_20191_().m_82400_(range),
                e -> e != sp && e.m_6084_() && !e.m_5833_())) {
            // The vector runs from the eye to the candidate's mid-height, and along is its
            // projection onto the look direction.
            Vec3 to = other.m_20182_().m_82520_(0.0, other.m_20206_() / 2.0F, 0.0).m_82546_(eye);
            double along = to.m_82526_(look);
            // Candidates behind the caster or beyond range are skipped.
            if (along < 0 || along > range) continue;
            // Candidates whose distance from the look ray exceeds 1.0 are skipped; of the rest,
            // the smallest along wins.
            if (to.m_82546_(look.m_82490_(along)).m_82553_() > 1.0) continue;
            if (along < bestDist) {
                bestDist = along;
                best = other;
            }
        }
        return best;
    }

    // ---- the drain hooks -----------------------------------------------

    /** Sources 1 and 2 can be drained. */
    @Override
    protected boolean drains(int source) {
        // Only sources 1 and 2 reach onDrained.
        return source == 1 || source == 2;
    }

    @Override
    protected boolean shortsOutInWater() {
        return false;
    }

    /** Learns the drained form (Neon for source 2, otherwise Smoke) and switches to it. */
    @Override
    protected void onDrained(ServerPlayer sp, int source) {
        // Smoke is always in the learned list, so only Neon can be missing and added, which is why
        // the message names Neon.
        String wanted = source == 2 ? NEON_FORM : SMOKE_FORM;
        List<String> all = learned(sp);
        if (!all.contains(wanted)) {
            // Inserting at index 1 puts Neon right after Smoke, so cycling runs Smoke, Neon, then
            // absorbed forms.
            all.add(1, wanted);
            save(sp, form(sp), all);
            sp.m_213846_(Component.m_237115_("aspect.shadowslave.siphon.learned_neon")
                    .m_130940_(ChatFormatting.LIGHT_PURPLE));
        }
        // Switching only on a difference avoids repeating the message and sound.
        if (!wanted.equals(form(sp))) become(sp, wanted);
    }

    // ---- everything else delegates to the mimicked aspect --------------

    @Override
    public void tick(ServerPlayer sp, SoulData data, AspectTuning tuning) {
        // With a mimic worn, its tick replaces the inherited tick entirely, and the passed Siphon
        // tuning is ignored in favour of the mimic's own.
        AspectBehavior m = mimicBehavior(sp);
        if (m != null) m.tick(sp, data, AspectTuningLoader.get(mimic(sp)));
        else super.tick(sp, data, tuning);
    }

    /**
     * Unlike tick, the inherited per-second work always runs, and the mimic's runs after it.
     */
    @Override
    public void tickSecond(ServerPlayer sp, SoulData data, AspectTuning tuning) {
        super.tickSecond(sp, data, tuning);
        AspectBehavior m = mimicBehavior(sp);
        if (m != null) m.tickSecond(sp, data, AspectTuningLoader.get(mimic(sp)));
    }

    /**
     * Without a mimic, the amount passes through unchanged.
     */
    @Override
    public float onDealDamage(ServerPlayer sp, LivingEntity target, DamageSource source,
                              float amount, AspectTuning tuning) {
        AspectBehavior m = mimicBehavior(sp);
        return m != null
                ? m.onDealDamage(sp, target, source, amount, AspectTuningLoader.get(mimic(sp)))
                : amount;
    }

    @Override
    public float onMeleeHit(ServerPlayer sp, LivingEntity target, float amount, AspectTuning tuning) {
        AspectBehavior m = mimicBehavior(sp);
        return m != null
                ? m.onMeleeHit(sp, target, amount, AspectTuningLoader.get(mimic(sp)))
                : amount;
    }

    @Override
    public void afterMeleeHit(ServerPlayer sp, LivingEntity target, float dealt, AspectTuning tuning) {
        AspectBehavior m = mimicBehavior(sp);
        if (m != null) m.afterMeleeHit(sp, target, dealt, AspectTuningLoader.get(mimic(sp)));
    }

    @Override
    public float onTakeDamage(ServerPlayer sp, DamageSource source, float amount, AspectTuning tuning) {
        AspectBehavior m = mimicBehavior(sp);
        return m != null
                ? m.onTakeDamage(sp, source, amount, AspectTuningLoader.get(mimic(sp)))
                : amount;
    }

    /**
     * Without a mimic, the inherited rule decides.
     */
    @Override
    public boolean ignoresDamage(ServerPlayer sp, DamageSource source) {
        AspectBehavior m = mimicBehavior(sp);
        return m != null ? m.ignoresDamage(sp, source) : super.ignoresDamage(sp, source);
    }

    @Override
    public void onShieldBlock(ServerPlayer sp, DamageSource source, float blocked, AspectTuning tuning) {
        AspectBehavior m = mimicBehavior(sp);
        if (m != null) m.onShieldBlock(sp, source, blocked, AspectTuningLoader.get(mimic(sp)));
    }

    /**
     * Without a mimic, healing is never blocked.
     */
    @Override
    public boolean blocksHeal(ServerPlayer sp, float amount) {
        AspectBehavior m = mimicBehavior(sp);
        return m != null && m.blocksHeal(sp, amount);
    }

    @Override
    public void onKill(ServerPlayer sp, SoulData data, LivingEntity victim, AspectTuning tuning) {
        AspectBehavior m = mimicBehavior(sp);
        if (m != null) m.onKill(sp, data, victim, AspectTuningLoader.get(mimic(sp)));
    }

    @Override
    public void onLowHealth(ServerPlayer sp, SoulData data, AspectTuning tuning) {
        AspectBehavior m = mimicBehavior(sp);
        if (m != null) m.onLowHealth(sp, data, AspectTuningLoader.get(mimic(sp)));
    }

    /**
     * Without a mimic, regeneration is unscaled at 1.
     */
    @Override
    public float essenceRegenMultiplier(ServerPlayer sp, SoulData data, AspectTuning tuning) {
        AspectBehavior m = mimicBehavior(sp);
        return m != null
                ? m.essenceRegenMultiplier(sp, data, AspectTuningLoader.get(mimic(sp)))
                : 1f;
    }

    @Override
    public void onLogout(ServerPlayer sp) {
        // The mimic's teardown runs before the Siphon's own cleanUp.
        AspectBehavior m = mimicBehavior(sp);
        if (m != null) m.onLogout(sp);
        cleanUp(sp);
    }
}
