/*
 * Implements one soul aspect as a behavior driven by five ability slots, periodic ticks, damage
 * hooks and Forge events. Slots are dispatched by use to one handler each. Three static maps keyed
 * by entity UUID carry effects from a cast to later hooks: WANTING feeds onDealDamage, EMBALMED
 * feeds onHeal, and GATES is pulsed by tick and read by onKill. Expired entries are dropped lazily
 * when a hook next reads them, and onAnyDeath drops any WANTING or EMBALMED entry for a dying
 * entity. One-time grants and the death-rescue cooldown are kept in the player's persisted NBT, so
 * they survive relogging.
 */
package com.talnolix.aspect.behavior;

import com.talnolix.TalnoLix;
import com.talnolix.aspect.Abilities;
import com.talnolix.aspect.AspectBehavior;
import com.talnolix.aspect.AspectTuning;
import com.talnolix.aspect.AspectTuningLoader;
import com.talnolix.aspect.Aspects;
import com.talnolix.aspect.Buffs;
import com.talnolix.aspect.Targeting;
import com.talnolix.memory.EchoEntry;
import com.talnolix.memory.Echoes;
import com.talnolix.memory.Memories;
import com.talnolix.notice.Notices;
import com.talnolix.registry.ModEntities;
import com.talnolix.soul.Rank;
import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;
import com.talnolix.spell.Spell;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHealEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.joml.Vector3f;

/**
 * ANUBIS - The Death-Judge.
 * Weighing takes a weakened foe outright for Essence, or hurts and withers a
 * healthier one and marks it to take more damage from the caster. Embalming
 * slows a foe, makes it drop its target and blocks its healing. The Gates hurt
 * and slow foes around the spot where they were drawn, pulsing for a while.
 * Guide calls back and empowers the Duat Jackal Echoes. Judgment weighs every
 * foe in range and keeps weighing while it lingers. Passively grants the Was
 * Sceptre and a Duat Jackal Echo, fights undead better, is weaker under the
 * open daytime sky, and survives a lethal blow once per cooldown.
 */
@Mod.EventBusSubscriber(modid = "shadowslave")
public class Anubis implements AspectBehavior {
    /**
     * Memory id granted once by tickSecond; a player who already owns it also counts as granted.
     */
    public static final ResourceLocation SCEPTRE = TalnoLix.id("was_sceptre");
    /**
     * Bit flags in persisted NBT: 4 marks the secret as announced, 1 the sceptre granted, 2 the
     * jackal granted.
     */
    private static final String GRANTED = "shadowslave_anubis";
    /**
     * Level time at which the death rescue becomes available again; an unset key reads as 0, so
     * the first rescue is never blocked.
     */
    private static final String WORTHY = "shadowslave_anubis_worthy";
    private static final String GUIDE = "anubis_guide";
    private static final String JUDGMENT = "anubis_judgment";
    /**
     * Default rescue cooldown in ticks, used when the flaw tuning has no worthy_cooldown; 12000
     * ticks is ten minutes at 20 ticks per second.
     */
    private static final int WORTHY_COOLDOWN = 12000;

    private static final float KILL_ESSENCE = 5f;
    /**
     * Multiplier for damage from undead attackers, so 8 incoming becomes 6.
     */
    private static final float UNDEAD_TAKEN = 0.75f;
    private static final float UNDEAD_DEALT = 1.2f;

    /**
     * Damage mark on a target: only hits by owner get the bonus, and only up to level time until
     * inclusive.
     */
    private record Wanting(UUID owner, long until, float bonus) {}

    /**
     * A lingering gate tied to the dimension and spot where it was cast, with its own pulse damage
     * and kill Essence.
     */
    private record Gate(ResourceLocation dim, Vec3 at, double radius, long until,
                        float damage, float essence) {}

    /**
     * One mark per target; a later Weighing by any caster overwrites the earlier owner and expiry.
     */
    private static final Map<UUID, Wanting> WANTING = new HashMap<>();
    private static final Map<UUID, Long> EMBALMED = new HashMap<>();
    /**
     * Keyed by caster, so casting Gates again replaces that player's previous gate.
     */
    private static final Map<UUID, Gate> GATES = new HashMap<>();

    private static final DustParticleOptions GOLD =
        new DustParticleOptions(new Vector3f(0.9f, 0.72f, 0.25f), 1.3f);
    private static final DustParticleOptions LINEN =
        new DustParticleOptions(new Vector3f(0.92f, 0.88f, 0.78f), 1.2f);

    /** The entity type of the Echo bound to an Anubis soul. */
    public static ResourceLocation jackal() {
        // Registry key of the Duat Jackal entity type; boundEcho and giveJackal compare Echo types
        // against it.
        return ForgeRegistries.ENTITY_TYPES.getKey(com.talnolix.registry.ModEntities.DUAT_JACKAL.get());
    }

    public static boolean boundEcho(ResourceLocation type) {
        return type.equals(jackal());
    }

    public static boolean is(ServerPlayer sp) {
        // Players with no soul data count as not Anubis; a soul below the SLEEPER rank doesn't
        // count either.
        return SoulDataHelper.get(sp)
            .map(d -> Aspects.ANUBIS.equals(d.getAspect()) && d.getRank().atLeast(Rank.SLEEPER))
            .orElse(false);
    }

    @Override
    public boolean use(ServerPlayer sp, SoulData data, int slot,
                       AspectTuning.Ability ability, AspectTuning tuning) {
        // Slots 0 to 4 map to the five abilities; any other slot does nothing and reports false.
        return switch (slot) {
            case 0 -> weighing(sp, data, ability);
            case 1 -> embalm(sp, ability);
            case 2 -> gates(sp, ability);
            case 3 -> guide(sp, data, ability);
            case 4 -> judgment(sp, data, ability);
            default -> false;
        };
    }

    @Override
    public void tickSecond(ServerPlayer sp, SoulData data, AspectTuning tuning) {
        // Edits to p are made on the persisted sub-tag itself, so the single write below stores
        // all three bits together.
        CompoundTag p = persisted(sp);
        int got = p.m_128451_(GRANTED);

        // Runs once per player: starting from got = 0 it becomes 4 here, 5 after the sceptre and 7
        // after the jackal.
        if ((got & 4) == 0) {
            Spell.say(sp, "aspect.shadowslave.anubis.secret");
            sp.m_284548_().m_5594_(null, sp.m_20183_(), SoundEvents.f_12620_,
                SoundSource.PLAYERS, 1f, 0.7f);
            got |= 4;
        }
        if ((got & 1) == 0) {
            // The bit is also set when the grant reports false but the sceptre is already owned,
            // so a failed grant is retried each call.
            if (Memories.grant(sp, SCEPTRE, true) || data.ownedMemory(SCEPTRE) != null) got |= 1;
        }
        // The jackal is offered whenever the pouch has room and none exists;
        // a full but jackal-free pouch waits until there is room.
        if ((got & 2) == 0 && giveJackal(sp)) got |= 2;
        p.m_128405_(GRANTED, got);

        // Jackal Echoes are kept under short ambient buffs.
        for (Mob m : Echoes.findEchoes(sp)) {
            if (m.m_6095_() == ModEntities.DUAT_JACKAL.get()) {
                // The 40-tick effects are ambient and hidden, and reapplying them on each call
                // keeps them from running out.
                m.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 40, 0, true, false));
                m.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 40, 0, true, false));
            }
        }
    }

    /** Offers the Duat Jackal into the pouch (returns false until it fits). */
    private static boolean giveJackal(ServerPlayer sp) {
        SoulData data = SoulDataHelper.get(sp).orElse(null);
        ResourceLocation type = jackal();
        if (data == null) return false;
        // An existing jackal Echo counts as success, so the grant bit is set without adding a
        // duplicate.
        if (data.getEchoes().stream().anyMatch(e -> e.type.equals(type))) return true;
        // A full pouch delays the grant.
        if (data.getEchoes().size() >= 6) {
            // Whispers only when level time mod 1200 is below 20, a 20-tick window every 1200
            // ticks, so repeated calls don't whisper every time.
            if (sp.m_284548_().m_46467_() % 1200 < 20)
                Spell.whisper(sp, "aspect.shadowslave.anubis.no_room");
            return false;
        }
        SoulDataHelper.modify(sp, d -> d.getEchoes().add(new EchoEntry(type, false, 0L)));
        // The Echo is added through modify and then pushed out with refresh before the sound and
        // notices.
        SoulDataHelper.refresh(sp);
        sp.m_6330_(SoundEvents.f_12404_, SoundSource.PLAYERS, 1.5f, 0.8f);
        Spell.say(sp, "aspect.shadowslave.anubis.echo");
        Notices.echo(sp, type);
        return true;
    }

    private static CompoundTag persisted(ServerPlayer sp) {
        CompoundTag root = sp.getPersistentData();
        // Creates the sub-tag on first use, so callers always get a tag that lives inside the
        // player's persistent data.
        if (!root.m_128441_("PlayerPersisted")) root.m_128365_("PlayerPersisted", new CompoundTag());
        return root.m_128469_("PlayerPersisted");
    }

    private static boolean light(LivingEntity e, float share) {
        // Foes that Hellbreaker.mighty flags are never light, so they can't be taken outright;
        // otherwise a foe at 100 max health and share 0.35 is light at 35 health or less.
        return !Hellbreaker.mighty(e) && e.m_21223_() <= e.m_21233_() * share;
    }

    private boolean weighing(ServerPlayer sp, SoulData data, AspectTuning.Ability ability) {
        LivingEntity target = Targeting.lookTarget(sp, ability.getFloat("range", 24f));
        if (target == null) { Spell.whisper(sp, "ability.shadowslave.anubis.no_target"); return false; }
        ServerLevel level = sp.m_284548_();
        // The scales show for every weighed target, whether it turns out light or heavy.
        scales(level, target);

        if (light(target, ability.getFloat("feather", 0.35f))) {
            // Light enough: the soul is taken outright.
            take(sp, level, target);
            // Essence comes from the ability's own essence value, separate from the flat
            // KILL_ESSENCE that onKill grants.
            Abilities.giveEssence(sp, data, ability.getFloat("essence", 15f));
            level.m_5594_(null, target.m_20183_(), SoundEvents.f_12404_,
                SoundSource.PLAYERS, 1.5f, 0.6f);
            Spell.whisper(sp, "aspect.shadowslave.anubis.light");
            return true;
        }

        // Too heavy: hurt, withered and marked to take more damage from the caster.
        Ascended.hit(sp, target, ability.getFloat("damage", 10f));
        target.m_147207_(new MobEffectInstance(MobEffects.f_19615_, ability.getInt("wither_ticks", 100), 1), sp);
        // The mark expires at the current level time plus wanting_ticks; a bonus of 0.2 makes the
        // caster's hits deal 1.2 times as much.
        int ticks = ability.getInt("wanting_ticks", 100);
        WANTING.put(target.m_20148_(), new Wanting(sp.m_20148_(),
            level.m_46467_() + ticks, ability.getFloat("wanting", 0.2f)));
        level.m_5594_(null, target.m_20183_(), SoundEvents.f_11700_, SoundSource.PLAYERS, 1f, 0.6f);
        Spell.whisper(sp, "aspect.shadowslave.anubis.wanting");
        return true;
    }

    private boolean embalm(ServerPlayer sp, AspectTuning.Ability ability) {
        LivingEntity target = Targeting.lookTarget(sp, ability.getFloat("range", 20f));
        if (target == null) { Spell.whisper(sp, "ability.shadowslave.anubis.no_target"); return false; }
        // The first two effects last ticks, the third lasts 40 ticks longer.
        int ticks = ability.getInt("duration", 80);
        Ascended.hit(sp, target, ability.getFloat("damage", 6f));
        target.m_147207_(new MobEffectInstance(MobEffects.f_19597_, ticks, 9), sp);
        target.m_147207_(new MobEffectInstance(MobEffects.f_19610_, ticks, 0), sp);
        target.m_147207_(new MobEffectInstance(MobEffects.f_19613_, ticks + 40, 1), sp);
        // Clearing the mob's target makes it drop whoever it was attacking.
        if (target instanceof Mob m) m.m_6710_(null);
        ServerLevel level = sp.m_284548_();
        // Healing stays blocked until no_heal_ticks from now; by default that is duration plus 40,
        // so 120 ticks with the 80-tick default.
        EMBALMED.put(target.m_20148_(), level.m_46467_() + ability.getInt("no_heal_ticks", ticks + 40));
        // Linen wraps spiral up the target.
        for (int i = 0; i < 16; i++) {
            double ang = i * Math.PI / 4.0;
            double y = i * target.m_20206_() / 16f;
            level.m_8767_(LINEN, target.m_20185_() + Math.cos(ang) * 0.6, target.m_20186_() + y,
                target.m_20189_() + Math.sin(ang) * 0.6, 2, 0.05, 0.05, 0.05, 0.0);
        }
        level.m_5594_(null, target.m_20183_(), SoundEvents.f_12642_, SoundSource.PLAYERS, 1.5f, 0.7f);
        return true;
    }

    private boolean gates(ServerPlayer sp, AspectTuning.Ability ability) {
        ServerLevel level = sp.m_284548_();
        float radius = ability.getFloat("radius", 8f);
        Vec3 c = sp.m_20182_();
        for (LivingEntity e : Ascended.enemies(sp, c, radius)) {
            // Foes that pass the same check UNDEAD_DEALT uses take double, so 24 with the default
            // 12.
            Ascended.hit(sp, e, ability.getFloat("damage", 12f) * (e.m_21222_() ? 2 : 1));
            Ascended.push(e, c, -0.7);
            e.m_147207_(new MobEffectInstance(MobEffects.f_19597_, 80, 2), sp);
            e.m_147207_(new MobEffectInstance(MobEffects.f_216964_, 80, 0), sp);
        }
        // One particle ring per whole block of radius; a radius of 8 gives eight rings of 12 to 40
        // points.
        for (int r = 1; r <= (int) radius; r++)
            Ascended.ring(level, c.m_82520_(0.0, 0.1, 0.0), r, ParticleTypes.f_123745_, 8 + r * 4);
        Ascended.ring(level, c.m_82520_(0.0, 0.2, 0.0), radius, GOLD, 48);
        level.m_8767_(ParticleTypes.f_235898_, c.f_82479_, c.f_82480_ + 0.5, c.f_82481_, 40,
            radius / 2, 0.3, radius / 2, 0.02);
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_215772_, SoundSource.PLAYERS, 1f, 0.6f);
        // The gate is stored at the cast position, not the player's, so later pulses stay where it
        // was drawn even if the caster moves.
        GATES.put(sp.m_20148_(), new Gate(level.m_46472_().m_135782_(), c, radius,
            level.m_46467_() + ability.getInt("duration", 100),
            ability.getFloat("pulse_damage", 3f), ability.getFloat("essence", 5f)));
        return true;
    }

    private boolean guide(ServerPlayer sp, SoulData data, AspectTuning.Ability ability) {
        int ticks = ability.getInt("duration", 600);
        // The GUIDE buff is what onKill checks to add the extra heal and Essence.
        Buffs.start(sp, GUIDE, ticks);
        long now = sp.m_284548_().m_46467_();
        // Unsummoned jackal Echoes are called back at once...
        for (int i = 0; i < data.getEchoes().size(); i++) {
            EchoEntry e = data.getEchoes().get(i);
            if (boundEcho(e.type) && !e.summoned) {
                // Pulling reformAt back to now clears any remaining wait, so the summon call below
                // isn't held up by a pending reform.
                e.reformAt = Math.min(e.reformAt, now);
                // The Echo is summoned by its index in the pouch list, which is why the loop runs
                // by index.
                Echoes.summon(sp, i, true);
            }
        }
        // ...and every jackal is healed and empowered for the duration.
        for (Mob m : Echoes.findEchoes(sp)) {
            if (m.m_6095_() == ModEntities.DUAT_JACKAL.get()) {
                // Each jackal is healed by its full max health, then gets three effects that last
                // the Guide duration.
                m.m_5634_(m.m_21233_());
                m.m_7292_(new MobEffectInstance(MobEffects.f_19600_, ticks, 2));
                m.m_7292_(new MobEffectInstance(MobEffects.f_19596_, ticks, 1));
                m.m_7292_(new MobEffectInstance(MobEffects.f_19606_, ticks, 1));
                sp.m_284548_().m_8767_(GOLD, m.m_20185_(), m.m_20186_() + 1, m.m_20189_(), 20, 0.4, 0.5, 0.4, 0.0);
            }
        }
        sp.m_284548_().m_8767_(ParticleTypes.f_123746_, sp.m_20185_(), sp.m_20186_() + 1, sp.m_20189_(),
            30, 0.5, 0.8, 0.5, 0.03);
        sp.m_284548_().m_5594_(null, sp.m_20183_(), SoundEvents.f_12620_,
            SoundSource.PLAYERS, 1.2f, 0.8f);
        Spell.whisper(sp, "aspect.shadowslave.anubis.guide");
        return true;
    }

    private boolean judgment(ServerPlayer sp, SoulData data, AspectTuning.Ability ability) {
        ServerLevel level = sp.m_284548_();
        float threshold = ability.getFloat("threshold", 0.5f);
        float cap = ability.getFloat("cap", 60f);
        float bossCap = ability.getFloat("boss_cap", 30f);
        // Every enemy in range is weighed once at cast; lingeringJudgment keeps doing so
        // afterwards for light souls only.
        for (LivingEntity e : Ascended.enemies(sp, sp.m_20182_(), ability.getFloat("radius", 16f))) {
            scales(level, e);
            if (light(e, threshold)) {
                // Light souls are taken; the rest lose a capped share of their max health.
                take(sp, level, e);
                judged(sp, data, ability);
            } else {
                // A 400 max-health foe at share 0.25 would lose 100, capped to 60, or to 30 if
                // Hellbreaker.mighty flags it.
                Ascended.hit(sp, e, Math.min(Hellbreaker.mighty(e) ? bossCap : cap,
                    e.m_21233_() * ability.getFloat("share", 0.25f)));
            }
        }
        // The JUDGMENT buff's length decides how long tick keeps calling lingeringJudgment.
        Buffs.start(sp, JUDGMENT, ability.getInt("linger", 200));
        sp.m_147207_(new MobEffectInstance(MobEffects.f_19617_, 600, 2), sp);
        level.m_8767_(GOLD, sp.m_20185_(), sp.m_20186_() + 2.5, sp.m_20189_(), 80, 3, 0.5, 3, 0.0);
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_11699_, SoundSource.PLAYERS, 2f, 0.5f);
        Spell.say(sp, "aspect.shadowslave.anubis.judgment");
        return true;
    }

    /** Runs each second while Judgment lingers: light souls nearby keep being taken. */
    private static void lingeringJudgment(ServerPlayer sp, SoulData data, AspectTuning.Ability ability) {
        ServerLevel level = sp.m_284548_();
        float threshold = ability.getFloat("threshold", 0.5f);
        for (LivingEntity e : Ascended.enemies(sp, sp.m_20182_(), ability.getFloat("radius", 16f))) {
            // Unlike the cast, heavier foes are left alone here, and the scales only appear over
            // foes that are taken.
            if (light(e, threshold)) {
                scales(level, e);
                take(sp, level, e);
                judged(sp, data, ability);
            }
        }
        Ascended.ring(level, sp.m_20182_().m_82520_(0.0, 2.5, 0.0), 1.2, GOLD, 12);
    }

    /** Reward for a soul taken by Judgment: Essence and a little health. */
    private static void judged(ServerPlayer sp, SoulData data, AspectTuning.Ability ability) {
        // Essence and heal come from the fifth ability's tuning, defaulting to 10 and 2.
        Abilities.giveEssence(sp, data, ability.getFloat("essence", 10f));
        sp.m_5634_(ability.getFloat("heal", 2f));
    }

    /** One sweep of the lingering gate: pulse damage, a push and a short slow. */
    private static void pulse(ServerPlayer sp, Gate g) {
        ServerLevel level = sp.m_284548_();
        // A gate drawn in another dimension stays stored but does nothing until it expires.
        if (!level.m_46472_().m_135782_().equals(g.dim())) return; // the gate only stands where it was drawn
        for (LivingEntity e : Ascended.enemies(sp, g.at(), g.radius())) {
            Ascended.hit(sp, e, g.damage() * (e.m_21222_() ? 2 : 1));
            // The push is weaker and the slow shorter than in the cast, since this repeats about
            // once a second.
            Ascended.push(e, g.at(), -0.4);
            e.m_147207_(new MobEffectInstance(MobEffects.f_19597_, 30, 2), sp);
        }
        Ascended.ring(level, g.at().m_82520_(0.0, 0.2, 0.0), g.radius(), ParticleTypes.f_123745_, 32);
        level.m_8767_(ParticleTypes.f_235898_, g.at().f_82479_, g.at().f_82480_ + 0.4, g.at().f_82481_,
            8, g.radius() / 2, 0.2, g.radius() / 2, 0.01);
    }

    @Override
    public void tick(ServerPlayer sp, SoulData data, AspectTuning tuning) {
        // Runs only on every 20th tick of the player, so gates pulse and Judgment lingers about
        // once a second.
        if (sp.f_19797_ % 20 != 0) return;
        Gate g = GATES.get(sp.m_20148_());
        if (g != null) {
            // Expiry is checked before pulsing; a 100-tick gate pulses about five times before it
            // is removed.
            if (sp.m_284548_().m_46467_() >= g.until()) {
                GATES.remove(sp.m_20148_());
            } else {
                pulse(sp, g);
            }
        }
        // Judgment keeps weighing while its buff lasts.
        if (Buffs.active(sp, JUDGMENT) && tuning.fifth() != null)
            lingeringJudgment(sp, data, tuning.fifth());
    }

    @Override
    public void onLogout(ServerPlayer sp) {
        GATES.remove(sp.m_20148_()); // a gate never survives a rejoin
    }

    @Override
    public void onKill(ServerPlayer sp, SoulData data, LivingEntity victim, AspectTuning tuning) {
        // The flat kill reward is always given, before any gate or Guide bonus.
        Abilities.giveEssence(sp, data, KILL_ESSENCE);
        // Kills inside an active gate give its extra Essence.
        Gate g = GATES.get(sp.m_20148_());
        // Compares squared distances, so a radius of 8 covers kills within 64 squared blocks of
        // the gate center.
        if (g != null && sp.m_284548_().m_46467_() < g.until()
                && victim.m_20182_().m_82557_(g.at()) <= g.radius() * g.radius())
            Abilities.giveEssence(sp, data, g.essence());
        // While Guide is active, kills heal and give Essence.
        if (Buffs.active(sp, GUIDE) && tuning.fourth() != null) {
            sp.m_5634_(tuning.fourth().getFloat("heal", 6f));
            Abilities.giveEssence(sp, data, tuning.fourth().getFloat("essence", 10f));
            sp.m_284548_().m_8767_(ParticleTypes.f_123746_, victim.m_20185_(), victim.m_20186_() + 1,
                victim.m_20189_(), 8, 0.3, 0.5, 0.3, 0.03);
        }
    }

    @Override
    public float onTakeDamage(ServerPlayer sp, DamageSource source, float amount, AspectTuning tuning) {
        // Only damage whose attacker is a living entity passing the undead check is reduced; other
        // damage is unchanged.
        if (source.m_7639_() instanceof LivingEntity e && e.m_21222_()) return amount * UNDEAD_TAKEN;
        return amount;
    }

    @Override
    public float onDealDamage(ServerPlayer sp, LivingEntity target, DamageSource source,
                              float amount, AspectTuning tuning) {
        // The steps stack: 10 against a marked undead target becomes 12, then 14.4 with a 0.2
        // Wanting bonus, then 12.24 under the day sky.
        if (target.m_21222_()) amount *= UNDEAD_DEALT;     // bane of the undead
        // Wanting only boosts the caster's own hits, until it expires.
        Wanting w = WANTING.get(target.m_20148_());
        if (w != null) {
            // An expired mark is removed by whichever Anubis player hits the target first, even if
            // they don't own it.
            if (w.until() < sp.m_284548_().m_46467_()) {
                WANTING.remove(target.m_20148_());
            } else if (w.owner().equals(sp.m_20148_())) {
                amount *= 1f + w.bonus();
            }
        }
        // The sky check is made from the block above the player's position.
        if (sp.m_9236_().m_46461_() && sp.m_9236_().m_45527_(sp.m_20183_().m_7494_()))
            amount *= tuning.flaw().getFloat("day_multiplier", 0.85f);  // judged by the sun
        return amount;
    }

    /** Cancels a lethal blow once per cooldown and leaves the player standing. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        if (!is(sp)) return;
        if (event.getSource().m_269533_(DamageTypeTags.f_268738_)) return; // some damage is never judged
        CompoundTag p = persisted(sp);
        long now = sp.m_284548_().m_46467_();
        // A rescue can happen only once level time reaches the stored value, which is last rescue
        // time plus the cooldown.
        if (now < p.m_128454_(WORTHY)) return; // still on cooldown from the last rescue

        // A static event handler gets no tuning argument, so the flaw values are loaded here.
        AspectTuning.Params flaw = AspectTuningLoader.get(Aspects.ANUBIS).flaw();
        event.setCanceled(true);
        p.m_128356_(WORTHY, now + flaw.getInt("worthy_cooldown", WORTHY_COOLDOWN));
        // The player is left at a fixed 8 by default, not at a share of max health.
        sp.m_21153_(flaw.getFloat("worthy_health", 8f));
        sp.m_21195_(MobEffects.f_19615_);
        sp.m_21195_(MobEffects.f_19614_);
        sp.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 60, 1));
        sp.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 100, 1));
        ServerLevel level = sp.m_284548_();
        scales(level, sp);
        level.m_8767_(ParticleTypes.f_123746_, sp.m_20185_(), sp.m_20186_() + 1, sp.m_20189_(), 40, 0.5, 0.9, 0.5, 0.05);
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_12513_, SoundSource.PLAYERS, 0.8f, 0.7f);
        Spell.say(sp, "aspect.shadowslave.anubis.worthy");
    }

    /** Embalmed souls cannot mend. */
    @SubscribeEvent
    public static void onHeal(LivingHealEvent event) {
        // Returns at once when no entity is embalmed, so most heal events cost one check.
        if (EMBALMED.isEmpty()) return; // common case: nobody wrapped in linen
        LivingEntity e = event.getEntity();
        Long until = EMBALMED.get(e.m_20148_());
        if (until == null) return;
        // Healing is still blocked at exactly the expiry tick; the entry is removed on the first
        // heal after that.
        if (until < e.m_9236_().m_46467_()) {
            EMBALMED.remove(e.m_20148_());
            return;
        }
        event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onAnyDeath(LivingDeathEvent event) {
        // Fires for every dying entity, so marks and embalming never outlive their target.
        UUID id = event.getEntity().m_20148_();
        WANTING.remove(id);
        EMBALMED.remove(id);
    }

    private static void take(ServerPlayer sp, ServerLevel level, LivingEntity e) {
        // Hits for 20 more than the target's current health so that any reduction still leaves a
        // lethal blow.
        Ascended.hit(sp, e, e.m_21223_() + 20f);
        level.m_8767_(ParticleTypes.f_123746_, e.m_20185_(), e.m_20186_() + 1, e.m_20189_(), 16, 0.3, 0.6, 0.3, 0.05);
    }

    private static void scales(ServerLevel level, LivingEntity e) {
        // Two gold puffs half a block to each side, 0.6 above the head, form the pans of the
        // scales.
        double y = e.m_20186_() + e.m_20206_() + 0.6;
        level.m_8767_(GOLD, e.m_20185_() - 0.5, y, e.m_20189_(), 4, 0.15, 0.05, 0.15, 0.0);
        level.m_8767_(GOLD, e.m_20185_() + 0.5, y, e.m_20189_(), 4, 0.15, 0.05, 0.15, 0.0);
        level.m_8767_(ParticleTypes.f_123810_, e.m_20185_(), y + 0.2, e.m_20189_(), 2, 0.4, 0.02, 0.02, 0.0);
    }
}
