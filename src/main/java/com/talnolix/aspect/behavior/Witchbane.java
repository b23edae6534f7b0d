/*
 * Gives a player with the Witchbane aspect five slot-bound abilities, passive damage rules and a
 * per-second routine that tells a one-time secret, grants the coffin memory and sniffs for nearby
 * witches. Kissing a witch appends its UUID to a comma-separated list and adds one release, both
 * stored in the player's PlayerPersisted tag. True Form spends one release. Timed states run as
 * Buffs keys and are driven from tick. Two static maps keyed by player UUID, UNLEASHED and
 * SMELLED, let tick notice when True Form ends and throttle the scent whispers; onLogout clears
 * both.
 */
package com.talnolix.aspect.behavior;

import com.talnolix.TalnoLix;
import com.talnolix.aspect.Allies;
import com.talnolix.aspect.AspectBehavior;
import com.talnolix.aspect.AspectTuning;
import com.talnolix.aspect.AspectTuningLoader;
import com.talnolix.aspect.Aspects;
import com.talnolix.aspect.Buffs;
import com.talnolix.aspect.Targeting;
import com.talnolix.memory.Memories;
import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;
import com.talnolix.spell.Spell;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.SpellcasterIllager;
import net.minecraft.world.entity.monster.Vex;
import net.minecraft.world.entity.monster.Witch;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Aspect of the Witchbane: a hunter of witches. Abilities are the scent, Brute Force, Ashaf's Aid,
 * the Kiss (which stores releases, one per witch) and True Form (which spends a release).
 */
public class Witchbane implements AspectBehavior {

    /**
     * Memory id that tickSecond grants once, and that lengthens True Form when Memories.isHeld
     * reports it.
     */
    public static final ResourceLocation COFFIN = TalnoLix.id("ashafs_coffin");
    /**
     * Entity-type tag that isWitch accepts in addition to the Witch and SpellcasterIllager
     * classes.
     */
    public static final TagKey<EntityType<?>> WITCHES =
            TagKey.m_203882_(Registries.f_256939_, TalnoLix.id("witches"));

    /**
     * Bit flags in one int: bit 4 means the secret was told, bit 1 means the coffin memory is
     * granted or already owned.
     */
    private static final String GRANTED = "shadowslave_witchbane";
    /**
     * Count of stored releases: kiss raises it up to max_releases and trueForm lowers it by one.
     */
    private static final String RELEASES = "shadowslave_witchbane_releases";
    /**
     * Because membership is tested with String.contains on this list, a witch's id only needs to
     * appear somewhere in the string.
     */
    private static final String KISSED = "shadowslave_witchbane_kissed";  // "uuid,uuid,..." — persists
    /**
     * Kiss keeps at most this many ids, the new one included, dropping the oldest first.
     */
    private static final int MAX_KISSED = 64;                             // list cap (releases cap is config)
    /**
     * The next three strings are Buffs keys; tick branches on whether each is active.
     */
    private static final String SCENT = "witchbane_scent";
    private static final String BARRIER = "witchbane_barrier";
    private static final String TRUE_FORM = "witchbane_true_form";

    /**
     * Three dust colours: INK for True Form, BARRIER_GOLD for the ward rings, WITCH_PURPLE for the
     * scent trail and kiss.
     */
    private static final DustParticleOptions INK = new DustParticleOptions(new Vector3f(0.08f, 0.07f, 0.10f), 1.6f);
    private static final DustParticleOptions BARRIER_GOLD = new DustParticleOptions(new Vector3f(0.95f, 0.80f, 0.35f), 1.2f);
    private static final DustParticleOptions WITCH_PURPLE = new DustParticleOptions(new Vector3f(0.60f, 0.20f, 0.75f), 1.1f);
    /**
     * Players whose True Form started and whose ending has not yet been handled. It exists only in
     * memory, so it is lost on restart.
     */
    private static final Set<UUID> UNLEASHED = new HashSet<>();
    /**
     * Per player, the earliest f_19797_ value at which smell may whisper again.
     */
    private static final Map<UUID, Integer> SMELLED = new HashMap<>();

    /**
     * False when SoulDataHelper yields no data for the player.
     */
    public static boolean is(ServerPlayer sp) {
        return SoulDataHelper.get(sp).map(d -> Aspects.WITCHBANE.equals(d.getAspect())).orElse(false);
    }

    /**
     * Any one of three tests is enough: the Witch class, the SpellcasterIllager class, or the
     * WITCHES type tag.
     */
    public static boolean isWitch(Entity e) {
        return e instanceof Witch
                || e instanceof SpellcasterIllager
                || e.m_6095_().m_204039_(WITCHES);
    }

    /**
     * True Form counts as active exactly while its Buffs key is active. UNLEASHED is tracked
     * separately.
     */
    public static boolean unleashed(ServerPlayer sp) { return Buffs.active(sp, TRUE_FORM); }

    @Override
    public boolean use(ServerPlayer sp, SoulData data, int slot, AspectTuning.Ability ability, AspectTuning tuning) {
        // Slots 0 to 4 map to the five abilities in order; any other slot does nothing and returns
        // false.
        return switch (slot) {
            case 0 -> scent(sp, ability);
            case 1 -> bruteForce(sp, ability);
            case 2 -> ashafsAid(sp, ability);
            case 3 -> kiss(sp, ability);
            case 4 -> trueForm(sp, ability);
            default -> false;
        };
    }

    @Override
    public void tickSecond(ServerPlayer sp, SoulData data, AspectTuning tuning) {
        CompoundTag tag = persisted(sp);
        int got = tag.m_128451_(GRANTED);
        // The flags are read, updated locally and written back once at the end, so both branches
        // share a single write.
        if ((got & 4) == 0) {                                       // the secret is told only once
            Spell.say(sp, "aspect.shadowslave.witchbane.secret");
            sp.m_284548_().m_5594_(null, sp.m_20183_(), SoundEvents.f_215762_,
                    SoundSource.PLAYERS, 1f, 0.7f);
            got |= 4;
        }
        // The short-circuit skips the grant once bit 1 is set. Either a successful grant or an
        // owned memory sets the bit, so the grant is never retried after that.
        if ((got & 1) == 0 && (Memories.grant(sp, COFFIN, true) || data.ownedMemory(COFFIN) != null)) {
            got |= 1;                                               // coffin memory granted once
        }
        tag.m_128405_(GRANTED, got);
        // sniff for witches during the first second of every five
        if (sp.f_19797_ % 100 < 20) smell(sp);
    }

    /** Whispers when an unkissed witch is near, at most once per cooldown. */
    private static void smell(ServerPlayer sp) {
        Integer next = SMELLED.get(sp.m_20148_());
        // Before the stored counter value is reached, the method returns without searching.
        if (next != null && sp.f_19797_ < next) return;
        float radius = flaw().getFloat("smell_radius", 24);
        var nearest = nearestWitch(sp, radius, true);
        if (nearest == null) return;
        // The cooldown starts only when a witch is found, so an empty search leaves the next sniff
        // free. With the default of 1200, a whisper at 5000 blocks any other until 6200.
        SMELLED.put(sp.m_20148_(), sp.f_19797_ + flaw().getInt("smell_cooldown", 1200));
        Spell.whisper(sp, "aspect.shadowslave.witchbane.smell");
        sp.m_6330_(SoundEvents.f_11951_, SoundSource.PLAYERS, 1f, 0.8f);
    }

    private static LivingEntity nearestWitch(ServerPlayer sp, float radius, boolean unkissedOnly) {
        // Reads the list once per call; an empty string excludes nothing.
        String kissed = persisted(sp).m_128461_(KISSED);
        // Searches a box grown by radius around the player and keeps entities that pass m_6084_,
        // are not the player and are witches. With unkissedOnly, ids present in the list are
        // excluded. Picks the smallest m_20280_ value, or null if nothing is left.
        return sp.m_284548_().m_6443_(LivingEntity.class, sp.m_20191_().m_82400_(radius),
                        e -> e.m_6084_() && e != sp && isWitch(e)
                                && (!unkissedOnly || !kissed.contains(e.m_20148_().toString())))
                .stream().min(Comparator.comparingDouble(e -> e.m_20280_(sp))).orElse(null);
    }

    private boolean scent(ServerPlayer sp, AspectTuning.Ability a) {
        // The timed state lasts dur ticks, while the potion effect lasts 200 ticks longer, so 600
        // gives 800.
        int dur = a.getInt("duration", 600);
        Buffs.start(sp, SCENT, dur);
        sp.m_7292_(new MobEffectInstance(MobEffects.f_19611_, dur + 200, 0, false, false, true));
        sp.m_284548_().m_5594_(null, sp.m_20183_(), SoundEvents.f_11951_,
                SoundSource.PLAYERS, 1.2f, 0.7f);
        var w = nearestWitch(sp, a.getFloat("radius", 32), true);
        if (w == null) Spell.whisper(sp, "aspect.shadowslave.witchbane.scent_none");
        else Spell.whisper(sp, "aspect.shadowslave.witchbane.scent", (int) Math.round(Math.sqrt(w.m_20280_(sp))));
        // Shows the release meter on every scent use, even when no witch is found.
        showReleases(sp);
        return true;
    }

    /** While the scent lasts: an effect on every witch in range, plus a faint purple trail
     *  pointing toward the nearest unkissed one. */
    private static void tickScent(ServerPlayer sp, AspectTuning.Ability a) {
        ServerLevel level = sp.m_284548_();
        float radius = a.getFloat("radius", 32);
        // Every witch in range is affected, kissed or not. The 50-tick effect outlasts the
        // ten-tick interval, so it stays on while the scent lasts.
        for (LivingEntity e : level.m_6443_(LivingEntity.class, sp.m_20191_().m_82400_(radius),
                e -> e.m_6084_() && e != sp && isWitch(e))) {
            e.m_147207_(new MobEffectInstance(MobEffects.f_19619_, 50, 0, false, false), sp);
        }
        var nearest = nearestWitch(sp, radius, true);                    // skip witches already kissed
        if (nearest == null) return;
        Vec3 from = sp.m_20182_().m_82520_(0, 0.3, 0);
        // The offset to the target is multiplied by (1, 0, 1) before being normalised, so only its
        // horizontal part sets the direction.
        Vec3 dir = nearest.m_20182_().m_82546_(sp.m_20182_()).m_82542_(1, 0, 1);
        // No trail when the m_82556_ value of that offset is under 1, which also avoids
        // normalising a near-zero vector.
        if (dir.m_82556_() < 1.0) return;
        dir = dir.m_82541_();
        // Six points spaced 0.8 apart along the direction, from 0.8 to 4.8 from the raised start
        // point, each sent to the player with one particle.
        for (int i = 1; i <= 6; i++) {
            Vec3 p = from.m_82549_(dir.m_82490_(i * 0.8));
            level.m_8624_(sp, WITCH_PURPLE, true, p.f_82479_, p.f_82480_, p.f_82481_, 1, 0.05, 0.05, 0.05, 0);
        }
    }

    private boolean bruteForce(ServerPlayer sp, AspectTuning.Ability a) {
        LivingEntity target = Targeting.lookTarget(sp, a.getFloat("range", 4.5f));
        if (target == null) { Spell.whisper(sp, "aspect.shadowslave.witchbane.no_target"); return false; }
        ServerLevel level = sp.m_284548_();
        boolean witch = isWitch(target);
        // Defaults give 10 against others and 15 against witches; True Form multiplies again, so a
        // witch takes 22.5.
        float dmg = a.getFloat("damage", 10) * (witch ? a.getFloat("witch_bonus", 1.5f) : 1f);
        if (unleashed(sp)) dmg *= 1.5f;
        Ascended.hit(sp, target, dmg);
        // Targets for which Hellbreaker.mighty holds still take the damage but are not pushed.
        if (!Hellbreaker.mighty(target)) Ascended.push(target, sp.m_20182_(), a.getFloat("knockback", 2f));
        if (target instanceof Player p && p.m_21254_()) p.m_36384_(true);
        // Witches also get two effects for reel_ticks at amplifiers 2 and 1; a Mob target
        // additionally has m_5810_ called.
        if (witch) {
            int reel = a.getInt("reel_ticks", 100);
            target.m_147207_(new MobEffectInstance(MobEffects.f_19597_, reel, 2), sp);
            target.m_147207_(new MobEffectInstance(MobEffects.f_19613_, reel, 1), sp);
            if (target instanceof Mob m) m.m_5810_();
        }
        // Particle centre is half the target's m_20206_ above its position.
        Vec3 c = target.m_20182_().m_82520_(0, target.m_20206_() / 2f, 0);
        level.m_8767_(ParticleTypes.f_123813_, c.f_82479_, c.f_82480_, c.f_82481_, 1, 0, 0, 0, 0);
        level.m_8767_(ParticleTypes.f_123797_, c.f_82479_, c.f_82480_, c.f_82481_, 20, 0.3, 0.3, 0.3, 0.3);
        level.m_5594_(null, target.m_20183_(), SoundEvents.f_12314_, SoundSource.PLAYERS, 1.5f, 0.6f);
        level.m_5594_(null, target.m_20183_(), SoundEvents.f_11668_, SoundSource.PLAYERS, 0.5f, 1.4f);
        return true;
    }

    private boolean ashafsAid(ServerPlayer sp, AspectTuning.Ability a) {
        ServerLevel level = sp.m_284548_();
        // The ward's duration and radius run separately from the crows; tickBarrier reads the same
        // radius key from the tertiary tuning.
        Buffs.start(sp, BARRIER, a.getInt("barrier_ticks", 160));
        int ticks = a.getInt("crow_ticks", 400);
        int crows = a.getInt("crows", 3);
        for (int i = 0; i < crows; i++) {
            Vex crow = EntityType.f_20491_.m_20615_(level);        // a named vex stands in for each crow
            if (crow == null) continue;
            // Spreads crows evenly on a circle of 1.5 around the player, 2 above them. With 3
            // crows the angles are 0, 120 and 240 degrees.
            double ang = Math.PI * 2 * i / crows;
            crow.m_7678_(sp.m_20185_() + Math.cos(ang) * 1.5, sp.m_20186_() + 2.0, sp.m_20189_() + Math.sin(ang) * 1.5,
                    sp.m_146908_(), 0);
            crow.m_6593_(Component.m_237115_("aspect.shadowslave.witchbane.crow").m_130940_(ChatFormatting.DARK_GRAY));
            // Base values are set before m_21153_ copies m_21233_, so the crow starts with the
            // configured maximum and not the vex default.
            Ascended.setBase(crow, Attributes.f_22276_, a.getFloat("crow_health", 10));
            Ascended.setBase(crow, Attributes.f_22281_, a.getFloat("crow_damage", 4));
            crow.m_21153_(crow.m_21233_());
            // This value is twenty ticks longer than the duration passed to Allies.summon.
            crow.m_33987_(ticks + 20);
            Allies.summon(crow, sp, ticks);
            // The crow is fully configured before level.m_7967_ is called on it.
            level.m_7967_(crow);
            level.m_8767_(ParticleTypes.f_123762_, crow.m_20185_(), crow.m_20186_() + 0.3, crow.m_20189_(),
                    12, 0.2, 0.2, 0.2, 0.02);
        }
        Ascended.ring(level, sp.m_20182_().m_82520_(0, 0.2, 0), a.getFloat("radius", 5), BARRIER_GOLD, 48);
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_144243_, SoundSource.PLAYERS, 1.5f, 0.6f);
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_12220_, SoundSource.PLAYERS, 1.0f, 0.5f);
        Spell.say(sp, "aspect.shadowslave.witchbane.ashaf");
        return true;
    }

    /** The gold ward: projectiles inside it that are not the caster's or an ally's are destroyed;
     *  every half-second enemies are pushed out and the caster and nearby party get a short effect. */
    private static void tickBarrier(ServerPlayer sp, AspectTuning.Ability a) {
        // The whole ward runs only on even counter values. The push, effects and rings below run
        // when the counter is a multiple of 10.
        if (sp.f_19797_ % 2 != 0) return;
        ServerLevel level = sp.m_284548_();
        float radius = a.getFloat("radius", 5);
        Vec3 c = sp.m_20182_();
        // The box search is narrowed to a sphere by comparing m_20238_ with radius squared; the
        // default radius of 5 gives 25.
        for (Projectile p : level.m_6443_(Projectile.class, sp.m_20191_().m_82400_(radius),
                pr -> pr.m_6084_() && pr.m_20238_(c) <= radius * radius)) {
            Entity owner = p.m_19749_();
            // Projectiles are kept when their owner is the caster or a living entity
            // Allies.isFriendly accepts for the caster's UUID. Ownerless ones are removed.
            if (owner == sp || (owner instanceof LivingEntity le && Allies.isFriendly(sp.m_20148_(), le))) continue;
            level.m_8767_(BARRIER_GOLD, p.m_20185_(), p.m_20186_(), p.m_20189_(), 6, 0.1, 0.1, 0.1, 0);
            p.m_146870_();
        }
        if (sp.f_19797_ % 10 == 0) {
            // Enemies for which Hellbreaker.mighty holds are not pushed.
            for (var e : Ascended.enemies(sp, c, radius)) if (!Hellbreaker.mighty(e)) Ascended.push(e, c, 0.7);
            // The 30-tick effect is reapplied every 10 ticks, so it never lapses while the ward is
            // up.
            for (var pl : Ascended.party(sp, radius)) pl.m_147207_(
                    new MobEffectInstance(MobEffects.f_19606_, 30, 0, false, false, true), sp);
            sp.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 30, 0, false, false, true));
            Ascended.ring(level, c.m_82520_(0, 0.2, 0), radius, BARRIER_GOLD, 32);
            Ascended.ring(level, c.m_82520_(0, 1.6, 0), radius * 0.8, BARRIER_GOLD, 24);
        }
    }

    private boolean kiss(ServerPlayer sp, AspectTuning.Ability a) {
        LivingEntity target = Targeting.lookTarget(sp, a.getFloat("range", 3.5f));
        // Each failed check returns false before any state is written, so a refused kiss changes
        // neither the list nor the count.
        if (target == null || !isWitch(target)) {
            Spell.whisper(sp, "aspect.shadowslave.witchbane.not_witch");
            return false;
        }
        CompoundTag tag = persisted(sp);
        String id = target.m_20148_().toString();
        String kissed = tag.m_128461_(KISSED);
        // A repeat kiss on the same witch is refused, so each witch can add only one release.
        if (kissed.contains(id)) {
            Spell.whisper(sp, "aspect.shadowslave.witchbane.kissed_before");
            return false;
        }
        // Maximum comes from the kiss ability's tuning; showReleases reads max_releases from
        // fourth().
        int max = a.getInt("max_releases", 3);
        int releases = tag.m_128451_(RELEASES);
        if (releases >= max) {
            Spell.whisper(sp, "aspect.shadowslave.witchbane.releases_full", max);
            return false;
        }
        // remember this witch, keeping only the most recent ids
        String[] ids = kissed.isEmpty() ? new String[0] : kissed.split(",");
        StringBuilder kept = new StringBuilder();
        // Copies only the last MAX_KISSED - 1 ids, each followed by a comma, before the new id is
        // appended. With 64 ids stored, copying starts at index 1, keeps 63, and the total stays
        // at 64.
        for (int i = Math.max(0, ids.length - MAX_KISSED + 1); i < ids.length; i++) kept.append(ids[i]).append(',');
        tag.m_128359_(KISSED, kept.append(id).toString());
        // Both the list and the count are written before any damage or effects are applied.
        tag.m_128405_(RELEASES, releases + 1);

        ServerLevel level = sp.m_284548_();
        int torn = a.getInt("torn_ticks", 200);
        Ascended.hit(sp, target, a.getFloat("damage", 8));
        target.m_147207_(new MobEffectInstance(MobEffects.f_19613_, torn, 1), sp);
        target.m_147207_(new MobEffectInstance(MobEffects.f_19597_, torn, 1), sp);
        // A Mob target has m_5810_ called, as Brute Force does for witches.
        if (target instanceof Mob m) m.m_5810_();
        Vec3 mouth = target.m_146892_();
        level.m_8767_(ParticleTypes.f_123750_, mouth.f_82479_, mouth.f_82480_ + 0.3, mouth.f_82481_, 3, 0.2, 0.1, 0.2, 0);
        level.m_8767_(WITCH_PURPLE, mouth.f_82479_, mouth.f_82480_, mouth.f_82481_, 30, 0.3, 0.3, 0.3, 0);
        Ascended.line(level, mouth, sp.m_146892_(), WITCH_PURPLE);
        level.m_8767_(ParticleTypes.f_123771_, sp.m_20185_(), sp.m_20186_() + 1, sp.m_20189_(), 30, 0.4, 0.6, 0.4, 0.05);
        level.m_5594_(null, target.m_20183_(), SoundEvents.f_12552_, SoundSource.PLAYERS, 1.2f, 0.7f);
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_11794_, SoundSource.PLAYERS, 1.2f, 0.6f);
        // Shows the new total against the maximum, for example 1 of 3.
        Spell.say(sp, "aspect.shadowslave.witchbane.kiss", releases + 1, max);
        // A witch that is itself a player is told who kissed it.
        if (target instanceof ServerPlayer enemyWitch) {
            Spell.whisper(enemyWitch, "aspect.shadowslave.witchbane.kissed_you", sp.m_5446_());
        }
        return true;
    }

    private boolean trueForm(ServerPlayer sp, AspectTuning.Ability a) {
        // A second cast during True Form is refused without spending a release.
        if (unleashed(sp)) {
            Spell.whisper(sp, "aspect.shadowslave.witchbane.already_out");
            return false;
        }
        CompoundTag tag = persisted(sp);
        int releases = tag.m_128451_(RELEASES);
        if (releases <= 0) {
            Spell.whisper(sp, "aspect.shadowslave.witchbane.sealed");
            return false;
        }
        // The release is spent before the effects, and nothing in this method restores it.
        tag.m_128405_(RELEASES, releases - 1);

        int ticks = a.getInt("duration", 600);
        // A held coffin lengthens the form: 600 ticks with the default 1.5 becomes 900.
        if (Memories.isHeld(sp, COFFIN)) ticks = Math.round(ticks * a.getFloat("coffin_bonus", 1.5f));
        Buffs.start(sp, TRUE_FORM, ticks);
        // Marks the player so tick can run endTrueForm once the buff ends.
        UNLEASHED.add(sp.m_20148_());
        sp.m_7292_(new MobEffectInstance(MobEffects.f_19600_, ticks, a.getInt("strength", 2), false, false, true));
        sp.m_7292_(new MobEffectInstance(MobEffects.f_19606_, ticks, 1, false, false, true));
        sp.m_7292_(new MobEffectInstance(MobEffects.f_19596_, ticks, 0, false, false, true));
        sp.m_7292_(new MobEffectInstance(MobEffects.f_19603_, ticks, 1, false, false, true));
        // The health_boost value is this effect's amplifier; endTrueForm removes this effect and
        // caps health when the form ends.
        sp.m_7292_(new MobEffectInstance(MobEffects.f_19616_, ticks, a.getInt("health_boost", 4), false, false, true));
        // Passes the value from m_21233_ after the effects are applied.
        sp.m_5634_(sp.m_21233_());
        ServerLevel level = sp.m_284548_();
        level.m_8767_(INK, sp.m_20185_(), sp.m_20186_() + 1, sp.m_20189_(), 120, 0.7, 1.2, 0.7, 0);
        level.m_8767_(ParticleTypes.f_123755_, sp.m_20185_(), sp.m_20186_() + 1, sp.m_20189_(), 40, 0.6, 1.0, 0.6, 0.03);
        level.m_8767_(ParticleTypes.f_123746_, sp.m_20185_(), sp.m_20186_() + 1.5, sp.m_20189_(), 20, 0.5, 0.6, 0.5, 0.02);
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_12056_, SoundSource.PLAYERS, 1.5f, 0.5f);
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_215769_, SoundSource.PLAYERS, 1.5f, 0.9f);
        // Title timing is fade-in 5, stay 40 and fade-out 15 ticks; it is sent before the title
        // and subtitle texts.
        sp.f_8906_.m_9829_(new ClientboundSetTitlesAnimationPacket(5, 40, 15));
        sp.f_8906_.m_9829_(new ClientboundSetTitleTextPacket(Component.m_237115_("aspect.shadowslave.witchbane.true_title")
                .m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.BOLD)));
        sp.f_8906_.m_9829_(new ClientboundSetSubtitleTextPacket(Component.m_237115_("aspect.shadowslave.witchbane.true_sub")
                .m_130940_(ChatFormatting.GRAY)));
        return true;
    }

    /**
     * Runs once per form: from tick after the buff expires, which removes the UUID. onLogout
     * clears the mark first, so logging out applies no penalty.
     */
    private static void endTrueForm(ServerPlayer sp) {
        UNLEASHED.remove(sp.m_20148_());
        sp.m_21195_(MobEffects.f_19616_);
        // Once the boosted maximum is gone, health above the new maximum is lowered to it.
        if (sp.m_21223_() > sp.m_21233_()) sp.m_21153_(sp.m_21233_());
        // At counter values under 40 the form still ends, but the penalty, particles and message
        // are skipped.
        if (sp.f_19797_ < 40) return;   // no penalty right after (re)spawning
        // Both penalty effects use spent_ticks from the flaw tuning, 100 by default.
        int spent = flaw().getInt("spent_ticks", 100);
        sp.m_7292_(new MobEffectInstance(MobEffects.f_19597_, spent, 0));
        sp.m_7292_(new MobEffectInstance(MobEffects.f_19613_, spent, 1));
        sp.m_284548_().m_8767_(INK, sp.m_20185_(), sp.m_20186_() + 1, sp.m_20189_(), 40, 0.5, 0.8, 0.5, 0);
        sp.m_284548_().m_5594_(null, sp.m_20183_(), SoundEvents.f_12055_, SoundSource.PLAYERS, 1.2f, 0.5f);
        Spell.whisper(sp, "aspect.shadowslave.witchbane.true_end");
        showReleases(sp);
    }

    private static void showReleases(ServerPlayer sp) {
        int have = persisted(sp).m_128451_(RELEASES);
        int max = AspectTuningLoader.get(Aspects.WITCHBANE).fourth().getInt("max_releases", 3);
        // Filled marks are clamped to max and empty ones to zero. With 2 of 3 the bar is two
        // filled and one empty; with 5 of 3 it is three filled.
        String bar = "◆".repeat(Math.min(have, max)) + "◇".repeat(Math.max(0, max - have));  // filled, then empty
        sp.m_5661_(Component.m_237110_("aspect.shadowslave.witchbane.meter", bar)
                .m_130940_(ChatFormatting.LIGHT_PURPLE), true);
    }

    @Override
    public void tick(ServerPlayer sp, SoulData data, AspectTuning tuning) {
        if (Buffs.active(sp, SCENT) && sp.f_19797_ % 10 == 0) tickScent(sp, tuning.primary());
        if (Buffs.active(sp, BARRIER)) tickBarrier(sp, tuning.tertiary());
        // While the form lasts, ink is drawn every third tick. Once it lapses, only players still
        // in UNLEASHED reach endTrueForm.
        if (unleashed(sp)) {
            if (sp.f_19797_ % 3 == 0) {
                Vec3 look = sp.m_20154_();
                // The point sits 0.45 to the side of the look direction, across x and z, and 1
                // above the player's position.
                Vec3 arm = sp.m_20182_().m_82520_(-look.f_82481_ * 0.45, 1.0, look.f_82479_ * 0.45);
                sp.m_284548_().m_8767_(INK, arm.f_82479_, arm.f_82480_, arm.f_82481_, 3, 0.08, 0.25, 0.08, 0);
            }
        } else if (UNLEASHED.contains(sp.m_20148_())) {
            endTrueForm(sp);
        }
    }

    @Override
    public float onDealDamage(ServerPlayer sp, LivingEntity target, DamageSource source, float amount, AspectTuning t) {
        // The flaw bonus is added to one; with the default 0.3, damage to a witch rises from 10 to
        // 13.
        return isWitch(target) ? amount * (1f + t.flaw().getFloat("witch_bonus", 0.3f)) : amount;
    }

    /** Bare fists hit harder; in True Form every hit is multiplied, more so against witches. */
    @Override
    public float onMeleeHit(ServerPlayer sp, LivingEntity target, float amount, AspectTuning t) {
        // The flat bonus is added before any multiplier, so in True Form it is multiplied too.
        if (sp.m_21205_().m_41619_()) amount += t.flaw().getFloat("fist_bonus", 4f);   // flat bonus for bare fists
        if (!unleashed(sp)) return amount;
        AspectTuning.Ability f = t.fifth();
        // With a base of 5 and bare fists: 5 + 4 = 9, times 1.5 = 13.5, times 1.33 against a witch
        // ≈ 17.96.
        return amount * f.getFloat("bonus", 1.5f) * (isWitch(target) ? f.getFloat("witch_bonus", 1.33f) : 1f);
    }

    /** In True Form, a melee hit also deals a share of its damage to enemies around the target. */
    @Override
    public void afterMeleeHit(ServerPlayer sp, LivingEntity target, float amount, AspectTuning t) {
        if (!unleashed(sp)) return;
        AspectTuning.Ability f = t.fifth();
        // With the default share of 0.5, a 12-damage hit deals 6 to each other enemy within
        // sweep_radius of the target.
        float sweep = amount * f.getFloat("sweep", 0.5f);
        ServerLevel level = sp.m_284548_();
        for (var e : Ascended.enemies(sp, target.m_20182_(), f.getFloat("sweep_radius", 3f))) {
            if (e == target) continue;
            Ascended.hit(sp, e, sweep);
        }
        Vec3 c = target.m_20182_().m_82520_(0, target.m_20206_() / 2f, 0);
        level.m_8767_(ParticleTypes.f_123766_, c.f_82479_, c.f_82480_, c.f_82481_, 2, 0.5, 0.2, 0.5, 0);
        level.m_8767_(INK, c.f_82479_, c.f_82480_, c.f_82481_, 14, 0.5, 0.4, 0.5, 0);
    }

    /** In True Form, damage of this tagged kind is ignored entirely. */
    @Override
    public boolean ignoresDamage(ServerPlayer sp, DamageSource source) {
        // Outside True Form the same tag is only reduced by onTakeDamage.
        return unleashed(sp) && source.m_269533_(DamageTypeTags.f_268731_);
    }

    @Override
    public float onTakeDamage(ServerPlayer sp, DamageSource source, float amount, AspectTuning t) {
        // Any source with the tag is scaled by magic_taken: 10 becomes 6 with the default. Other
        // damage passes through unchanged.
        if (source.m_269533_(DamageTypeTags.f_268731_)) amount *= t.flaw().getFloat("magic_taken", 0.6f);
        return amount;
    }

    /** Essence regenerates more slowly. */
    @Override
    public float essenceRegenMultiplier(ServerPlayer sp, SoulData data, AspectTuning t) {
        // The multiplier comes from flaw tuning only; the player and data are not read.
        return t.flaw().getFloat("essence_regen", 0.75f);
    }

    @Override
    public void onLogout(ServerPlayer sp) {
        // Set.remove is true only for a player in UNLEASHED, so the boost effect is removed only
        // from those.
        if (UNLEASHED.remove(sp.m_20148_())) sp.m_21195_(MobEffects.f_19616_);
        SMELLED.remove(sp.m_20148_());
        Buffs.end(sp, TRUE_FORM);
        Buffs.end(sp, BARRIER);
        // The three Buffs keys are ended here; the PlayerPersisted values are left in place.
        Buffs.end(sp, SCENT);   // kissed list and releases persist
    }

    /**
     * Looks up the loader on every call and does not cache the result.
     */
    private static AspectTuning.Params flaw() {
        return AspectTuningLoader.get(Aspects.WITCHBANE).flaw();
    }

    /**
     * Creates the PlayerPersisted compound when it is absent and returns it, so callers write
     * straight into the player's persistent data.
     */
    private static CompoundTag persisted(ServerPlayer sp) {
        CompoundTag root = sp.getPersistentData();
        if (!root.m_128441_("PlayerPersisted")) root.m_128365_("PlayerPersisted", new CompoundTag());
        return root.m_128469_("PlayerPersisted");
    }
}
