package com.talnolix.aspect.behavior;

import com.talnolix.aspect.Allies;
import com.talnolix.aspect.AspectBehavior;
import com.talnolix.aspect.AspectTuning;
import com.talnolix.aspect.Buffs;
import com.talnolix.aspect.Targeting;
import com.talnolix.soul.SoulData;
import com.talnolix.spell.Spell;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeMod;

import org.joml.Vector3f;

/**
 * SINGULARITY.
 *
 * <p><b>1</b> Gravity well — pull a foe toward you; shift to shove nearby foes away
 * instead.<br>
 * <b>2</b> Crush — slam everything around the aimed point downward and pin it.<br>
 * <b>3</b> Black hole — open a well at the aimed point for a while; it drags items and foes
 * in, grinds those in its core, and collapses in a blast when it ends.<br>
 * <b>4</b> Event horizon — a buff that draws nearby foes in, slows and weakens them, and
 * turns hostile projectiles back.<br>
 * <b>5</b> Great black hole — a larger, longer-lived, harder-pulling black hole whose
 * collapse pins foes for {@code pin_ticks}.<br>
 * <b>Flaw:</b> extra gravity, slow swimming and added knockback resistance. Sneaking while
 * falling counters the gravity and cancels fall damage. Projectile damage taken is scaled
 * by {@code missile_taken}.
 */
public class Singularity implements AspectBehavior {

    /**
     * Fixed ids let each tick find and replace its own modifier, and let onLogout remove it,
     * instead of stacking new ones.
     */
    private static final UUID GRAVITY_ID = UUID.fromString("6b1f3c2e-9a4d-4c71-8f0e-5d2b9e7a1c33");
    private static final UUID SWIM_ID = UUID.fromString("0e7d4a91-3b2c-4f6e-a815-c94d2f6b8e10");
    private static final UUID ANCHOR_ID = UUID.fromString("3c9a7e52-1f4b-4d08-9b6e-7a2d5c8e1f44");

    private static final DustParticleOptions VOID = new DustParticleOptions(new Vector3f(0.02f, 0.00f, 0.05f), 2.5f);
    private static final DustParticleOptions RIM = new DustParticleOptions(new Vector3f(0.55f, 0.25f, 1.0f), 1.2f);

    private static final String HORIZON = "event_horizon"; // event horizon buff id
    private static final float ANCHOR = 0.5f;             // default knockback resistance bonus
    private static final float MISSILE_TAKEN = 0.6f;      // default projectile damage multiplier

    /**
     * An open black hole: its dimension, centre, end tick and the ability slot that opened it.
     */
    private record Hole(ResourceKey<Level> dim, Vec3 at, int endsAt, int slot) {}

    // player id -> [target id -> keep pressed down until this tick]
    private static final Map<UUID, Map<UUID, Integer>> PINNED = new HashMap<>();
    /**
     * One map per ability, so both holes can stand at once. Keyed by player id.
     */
    private static final Map<UUID, Hole> HOLES = new HashMap<>();
    private static final Map<UUID, Hole> GREAT = new HashMap<>();

    @Override
    public boolean use(ServerPlayer sp, SoulData data, int slot, AspectTuning.Ability ability, AspectTuning tuning) {
        return switch (slot) {
            // Sneaking picks the repulse; otherwise the look target is pulled.
            case 0 -> sp.m_6144_() ? repulse(sp, ability) : pull(sp, ability);
            case 1 -> crush(sp, ability);
            case 2 -> blackHole(sp, ability, 2);
            case 3 -> eventHorizon(sp, ability);
            case 4 -> blackHole(sp, ability, 4);
            default -> false;
        };
    }

    // ---- 1) Gravity well / repulsion ----

    private boolean pull(ServerPlayer sp, AspectTuning.Ability ability) {
        LivingEntity target = Targeting.lookTarget(sp, ability.getFloat("range", 28f));
        if (target == null) return false;
        ServerLevel level = sp.m_284548_();
        Vec3 to = sp.m_20182_().m_82546_(target.m_20182_());
        double dist = to.m_82553_();
        // The speed scales with distance but is capped by power. At dist 10: 0.35 + 1.2 = 1.55,
        // below the 2.6 cap, then scaled by mobility.
        double speed = Math.min(ability.getFloat("power", 2.6f), 0.35 + dist * 0.12) * mobility(target);
        Vec3 v = to.m_82541_().m_82490_(speed);
        // The vertical push is at least 0.25 and always gets 0.3 of lift, so the target leaves the
        // ground instead of dragging along it.
        launch(target, new Vec3(v.f_82479_, Math.max(0.25, v.f_82480_ + 0.3), v.f_82481_));
                target.m_6469_(sp.m_269291_().m_269104_(sp, sp), ability.getFloat("damage", 6f));
                target.m_147207_(new MobEffectInstance(MobEffects.f_19597_, ability.getInt("slow_ticks", 40), 1), sp);
                // Particle trail from the target to the caster
                for (int i = 0; i <= 10; i++) {
                    Vec3 p = target.m_20182_().m_82520_(0, target.m_20206_() / 2f, 0)
                            .m_82549_(to.m_82490_(i / 10.0));
                    level.m_8767_(RIM, p.f_82479_, p.f_82480_, p.f_82481_, 2, 0.05, 0.05, 0.05, 0);
                }
                level.m_5594_(null, sp.m_20183_(), SoundEvents.f_11852_, SoundSource.PLAYERS, 0.8f, 0.5f);
                return true;
    }

    private boolean repulse(ServerPlayer sp, AspectTuning.Ability ability) {
        ServerLevel level = sp.m_284548_();
        float radius = ability.getFloat("repulse_radius", 8f);
        boolean any = false;
                for (LivingEntity e : enemies(sp, sp.m_20182_(), radius)) {
                    Vec3 away = e.m_20182_().m_82546_(sp.m_20182_());
                    // The 0.5 floor keeps a foe standing on the caster from getting a zero-length
                    // direction.
                    double dist = Math.max(0.5, away.m_82553_());
                    // Stronger near the source, falling off toward the edge
                    Vec3 v = away.m_82541_().m_82490_(
                            ability.getFloat("repulse_power", 2.2f) * (1.2 - dist / (radius * 1.5))
                                    * mobility(e));
                    // The vertical speed is fixed at 0.45 whatever the distance, so every hit foe
                    // is lifted the same.
                    launch(e, new Vec3(v.f_82479_, 0.45, v.f_82481_));
                    e.m_6469_(sp.m_269291_().m_269104_(sp, sp), ability.getFloat("damage", 6f));
                    any = true;
                }
                ring(level, sp.m_20182_().m_82520_(0, 0.2, 0), radius, ParticleTypes.f_123789_, 48);
                level.m_5594_(null, sp.m_20183_(), SoundEvents.f_215771_, SoundSource.PLAYERS, 0.5f, 1.6f);
                return any;
    }

    // ---- 2) Crush ----

    private boolean crush(ServerPlayer sp, AspectTuning.Ability ability) {
        ServerLevel level = sp.m_284548_();
        Vec3 at = aimPoint(sp, ability.getFloat("range", 20f));
        float radius = ability.getFloat("radius", 7f);
        float damage = ability.getFloat("damage", 12f);
        float airborne = ability.getFloat("airborne_damage", 8f);
        int slow = ability.getInt("slow_ticks", 100);
        int pin = ability.getInt("pin_ticks", 60);
                for (LivingEntity e : enemies(sp, at, radius)) {
                    boolean flying = !e.m_20096_();
                    // Slammed down
                    launch(e, new Vec3(e.m_20184_().f_82479_ * 0.2, -2.5 * mobility(e) - 0.5,
                            e.m_20184_().f_82481_ * 0.2));
                    // Foes off the ground take the airborne bonus on top of the base damage.
                    e.m_6469_(sp.m_269291_().m_269104_(sp, sp), damage + (flying ? airborne : 0f));
                    e.m_147207_(new MobEffectInstance(MobEffects.f_19597_, slow, 2), sp);
                    pin(sp, e, pin);
                }
                for (int i = 0; i < 3; i++) ring(level, at.m_82520_(0, 0.1 + i * 0.8, 0), radius - i,
                        ParticleTypes.f_123765_, 40);
                level.m_8767_(VOID, at.f_82479_, at.f_82480_ + 3, at.f_82481_, 30, radius / 2f, 0.3, radius / 2f, 0);
                level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, SoundEvents.f_11668_, SoundSource.PLAYERS, 1.0f, 0.5f);
                level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, SoundEvents.f_11913_, SoundSource.PLAYERS, 0.6f, 0.6f);
                return true;
    }

    // ---- 3/5) Black hole ----

    private boolean blackHole(ServerPlayer sp, AspectTuning.Ability ability, int slot) {
        boolean big = slot == 4;
        Vec3 at = aimPoint(sp, ability.getFloat("range", big ? 40f : 28f))
                .m_82520_(0, big ? 5.0 : 2.5, 0);
        // endsAt counts in the level's game time, so holeTick must compare against that same
        // clock.
        int ticks = ability.getInt("duration", big ? 200 : 120);
        (big ? GREAT : HOLES).put(sp.m_20148_(),
                new Hole(sp.m_9236_().m_46472_(), at, (int) (sp.m_9236_().m_46467_() + ticks), slot));
        sp.m_284548_().m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_,
                SoundEvents.f_11860_, SoundSource.PLAYERS, 1.0f, 0.5f);
        Spell.whisper(sp, "aspect.shadowslave.singularity.opened", ticks / 20);
        return true;
    }

    // ---- 4) Event horizon ----

    private boolean eventHorizon(ServerPlayer sp, AspectTuning.Ability ability) {
        Buffs.start(sp, HORIZON, ability.getInt("duration", 240));
        sp.m_284548_().m_5594_(null, sp.m_20183_(), SoundEvents.f_12376_,
                SoundSource.PLAYERS, 1.2f, 0.5f);
        return true;
    }

    // ---- Passives: the open holes, the sustained horizon, weight, pin drag ----

    @Override
    public void tick(ServerPlayer sp, SoulData data, AspectTuning tuning) {
        weight(sp, tuning);
        horizonTick(sp, tuning);
        pinTick(sp);
        holeTick(sp, tuning, HOLES);
        holeTick(sp, tuning, GREAT);
    }

    /**
     * While the event horizon buff is active: pulls nearby foes toward you, periodically
     * slows and weakens them, and turns hostile projectiles back at reduced or full speed.
     * Turned projectiles are tagged "event_horizon" so each is turned only once.
     */
    private void horizonTick(ServerPlayer sp, AspectTuning tuning) {
        if (!Buffs.active(sp, HORIZON)) return;
        AspectTuning.Ability ability = tuning.fourth();
        ServerLevel level = sp.m_284548_();
        float r = ability.getFloat("radius", 12f);
        Vec3 c = sp.m_20182_().m_82520_(0, 1.0, 0);
        // Pull foes toward you until they are close
        for (LivingEntity e : enemies(sp, sp.m_20182_(), r)) {
            Vec3 to = c.m_82546_(e.m_20182_());
            // Foes within 2 blocks of the pull centre get no more pull, so they are not shoved
            // into or through the player.
            if (to.m_82553_() > 2.0) {
                e.m_20256_(e.m_20184_().m_82549_(to.m_82541_().m_82490_(
                        ability.getFloat("pull", 0.08f) * mobility(e))));
                e.f_19864_ = true;
            }
            // The 15-tick effects are renewed every 10 ticks, so they overlap and never lapse
            // while the buff lasts.
            if (sp.f_19797_ % 10 == 0) { // refresh the effects every 10 ticks
                e.m_147207_(new MobEffectInstance(MobEffects.f_19597_, 15, 2), sp);
                e.m_147207_(new MobEffectInstance(MobEffects.f_19599_, 15, 1), sp);
            }
        }
        float back = ability.getFloat("reflect", 1.0f);
        // Projectiles are skipped if the player owns them, if they were already turned, or if a
        // friendly living entity shot them.
        for (Projectile p : level.m_6443_(Projectile.class, sp.m_20191_().m_82400_(r),
                proj -> proj.m_19749_() != sp
                        && !proj.m_19880_().contains("event_horizon")
                        && !(proj.m_19749_() instanceof LivingEntity owner
                        && Allies.isFriendly(sp.m_20148_(), owner)))) {
            // A negative scale reverses the direction. A reflect of 1.0 keeps full speed, and a
            // smaller value slows the returning shot.
            p.m_20256_(p.m_20184_().m_82490_(-back));
            // Taking over ownership credits hits to the player and also excludes the projectile
            // from this filter on later ticks.
            p.m_5602_(sp);
            p.m_20049_("event_horizon");
            p.f_19864_ = true;
            level.m_8767_(RIM, p.m_20185_(), p.m_20186_(), p.m_20189_(), 4, 0.1, 0.1, 0.1, 0);
        }
        if (sp.f_19797_ % 2 == 0) ring(level, sp.m_20182_().m_82520_(0, 0.1, 0), r, ParticleTypes.f_123789_, 24);
    }

    /** Keep a target pressed down for the given number of ticks. */
    private static void pin(ServerPlayer sp, LivingEntity e, int ticks) {
        if (ticks <= 0) return;
        // Pinning again overwrites the end tick, so the latest pin wins even if it is shorter.
        PINNED.computeIfAbsent(sp.m_20148_(), k -> new HashMap<>())
                .put(e.m_20148_(), (int) sp.m_9236_().m_46467_() + ticks);
    }

    private static void pinTick(ServerPlayer sp) {
        Map<UUID, Integer> pins = PINNED.get(sp.m_20148_());
        if (pins == null) return;
        ServerLevel level = sp.m_284548_();
        var it = pins.entrySet().iterator();
        while (it.hasNext()) {
            var pin = it.next();
            var e = level.m_8791_(pin.getKey());
            // A pin is dropped when its target cannot be found in the caster's current level, is
            // dead, or has expired.
            if (!(e instanceof LivingEntity target) || !target.m_6084_()
                    || (int) level.m_46467_() >= pin.getValue()) {
                it.remove();
                continue;
            }
            Vec3 v = target.m_20184_();
            // Upward or gentle downward motion is forced to -0.6, and horizontal motion is halved.
            // Faster falls are left alone.
            if (v.f_82480_ > -0.6) { // no hop can undo the grip
                target.m_20334_(v.f_82479_ * 0.5, -0.6, v.f_82481_ * 0.5);
                target.f_19864_ = true;
            }
            if (sp.f_19797_ % 5 == 0) {
                level.m_8767_(VOID, target.m_20185_(), target.m_20186_() + 0.1, target.m_20189_(),
                        2, 0.3, 0.0, 0.3, 0);
            }
        }
        // Empty per-player maps are removed so PINNED only holds players with live pins.
        if (pins.isEmpty()) PINNED.remove(sp.m_20148_());
    }

    /**
     * One open hole: pulls items and valid targets toward its centre, damages targets in its
     * core every 10 ticks, and collapses when its time runs out. It is dropped if the player
     * leaves its dimension or the ability is no longer configured.
     */
    private void holeTick(ServerPlayer sp, AspectTuning tuning, Map<UUID, Hole> holes) {
        Hole hole = holes.get(sp.m_20148_());
        if (hole == null) return;
        // ResourceKeys are interned, so comparing by identity is enough to tell the dimension
        // changed.
        if (hole.dim() != sp.m_9236_().m_46472_()) { // player left the hole's dimension
            holes.remove(sp.m_20148_());
            return;
        }
        ServerLevel level = sp.m_284548_();
        // The tuning is read again on every tick, so config changes reach an open hole; if the
        // slot has no ability any more, the hole is dropped without a collapse.
        AspectTuning.Ability ability = tuning.ability(hole.slot());
        boolean big = hole.slot() == 4;
        if (ability == null) { holes.remove(sp.m_20148_()); return; }

        // The hole is removed before collapse runs, so it is never processed twice, even if the
        // collapse throws.
        if ((int) level.m_46467_() >= hole.endsAt()) {
            holes.remove(sp.m_20148_());
            collapse(sp, level, hole.at(), ability, big);
            return;
        }

        Vec3 c = hole.at();
        float radius = ability.getFloat("radius", big ? 24f : 14f);
        float pull = ability.getFloat("pull", big ? 0.32f : 0.24f);

        // Pull items and targets in, stronger toward the centre and scaled by knockback resistance
        AABB box = new AABB(c, c).m_82400_(radius);
        for (Entity e : level.m_6249_(sp, box, candidate -> candidate instanceof ItemEntity
                || candidate instanceof LivingEntity living && Allies.isValidTarget(sp, living))) {
            Vec3 to = c.m_82546_(e.m_20182_().m_82520_(0, e.m_20206_() / 2f, 0));
            double d = to.m_82553_();
            // Near the centre the direction vector is close to zero and normalizing it is
            // unstable, so those entities are skipped. Entities whose centre lies outside the
            // sphere (the box corners) are skipped too.
            if (d > radius || d < 0.05) continue;
            // The pull grows linearly from 35% at the rim to 100% at the centre. With pull 0.24,
            // radius 14 and d 7: 0.24 * (0.35 + 0.325) = 0.162 per tick.
            double pull_s = pull * (0.35 + 0.65 * (1.0 - d / radius))
                    * (e instanceof LivingEntity mob ? mobility(mob) : 1.0);
            // Damping the old velocity by 0.85 makes entities spiral in rather than overshoot. The
            // 1.2 cap keeps accumulated speed from flinging them through the core.
            Vec3 v = e.m_20184_().m_82490_(0.85).m_82549_(to.m_82541_().m_82490_(pull_s));
            if (v.m_82553_() > 1.2) v = v.m_82541_().m_82490_(1.2);
            e.m_20256_(v);
            e.f_19864_ = true;
            // Clearing fall distance every tick means dropping out of the hole does no fall
            // damage.
            e.m_183634_(); // being dragged around causes no fall damage
        }

        // Core damage every 10 ticks, ignoring the hurt cooldown
        if (sp.f_19797_ % 10 == 0) {
            float core = ability.getFloat("core_radius", big ? 5f : 3f);
            for (LivingEntity ex : enemies(sp, c, core)) {
                // Resetting the hurt cooldown lets the 10-tick core hits land even if something
                // else hurt the target just before.
                ex.f_19802_ = 0;
                ex.m_6469_(sp.m_269291_().m_269104_(sp, sp),
                        ability.getFloat("core_damage", big ? 12f : 6f));
            }
        }

        level.m_8767_(VOID, c.f_82479_, c.f_82480_, c.f_82481_, big ? 30 : 12,
                big ? 0.8 : 0.35, big ? 0.8 : 0.35, big ? 0.8 : 0.35, 0);
        double spin = sp.f_19797_ * 0.3;
        for (int i = 0; i < 6; i++) {
            double ang = spin + i * Math.PI / 3;
            level.m_8767_(RIM, c.f_82479_ + Math.cos(ang) * 1.6, c.f_82480_ + Math.sin(ang * 2) * 0.15,
                    c.f_82481_ + Math.sin(ang) * 1.6, 1, 0, 0, 0, 0);
        }
        // Particles streaking in toward the centre
        RandomSource rng = level.f_46441_;
        for (int i = 0; i < 4; i++) {
            double ang = rng.m_188500_() * Math.PI * 2;
            double r = radius * (0.5 + rng.m_188500_() * 0.5);
            double px = c.f_82479_ + Math.cos(ang) * r;
            double py = c.f_82480_ + (rng.m_188500_() - 0.5) * 3.0;
            double pz = c.f_82481_ + Math.sin(ang) * r;
            level.m_8767_(ParticleTypes.f_123760_, px, py, pz, 0,
                    (c.f_82479_ - px) * 0.1, (c.f_82480_ - py) * 0.1, (c.f_82481_ - pz) * 0.1, 1.0); // count 0: a directed streak
        }
        if (sp.f_19797_ % 20 == 0) {
            level.m_6263_(null, c.f_82479_, c.f_82480_, c.f_82481_, SoundEvents.f_11737_,
                    SoundSource.PLAYERS, 1.2f, 0.4f);
        }
    }

    /**
     * End of the hole: a blast that damages foes by distance from the centre, throws them
     * outward and may pin them.
     */
    private void collapse(ServerPlayer sp, ServerLevel level, Vec3 c, AspectTuning.Ability ability, boolean big) {
        float radius = ability.getFloat("blast_radius", big ? 12f : 7f);
        int pin = ability.getInt("pin_ticks", big ? 60 : 0);
        for (LivingEntity e : enemies(sp, c, radius)) {
            Vec3 away = e.m_20182_().m_82520_(0, e.m_20206_() / 2f, 0).m_82546_(c);
            double d = Math.max(0.5, away.m_82553_());
            // Clearing the hurt cooldown makes the blast hit even right after a core tick.
            e.f_19802_ = 0;
            e.m_6469_(sp.m_269291_().m_269104_(sp, sp),
                    (float) (ability.getFloat("blast_damage", big ? 60f : 24f) * (1.1 - d / (radius * 1.2))));
            Vec3 v = away.m_82541_().m_82490_(1.8 * mobility(e));
            launch(e, new Vec3(v.f_82479_, Math.max(0.5, v.f_82480_), v.f_82481_));
            // A pin of 0 ticks is ignored, so by default only the great hole pins.
            pin(sp, e, pin);
        }
        level.m_8767_(ParticleTypes.f_123812_, c.f_82479_, c.f_82480_, c.f_82481_, 1, 0, 0, 0, 0);
        level.m_8767_(ParticleTypes.f_123789_, c.f_82479_, c.f_82480_, c.f_82481_, 200, 0.5, 0.5, 0.5, 1.2);
        level.m_8767_(VOID, c.f_82479_, c.f_82480_, c.f_82481_, 60, radius / 3f, radius / 3f, radius / 3f, 0);
        level.m_6263_(null, c.f_82479_, c.f_82480_, c.f_82481_, SoundEvents.f_11913_, SoundSource.PLAYERS, 1.4f, 0.5f);
        level.m_6263_(null, c.f_82479_, c.f_82480_, c.f_82481_, SoundEvents.f_12555_, SoundSource.PLAYERS, 0.8f, 0.6f);
    }

    // ---- Weight & resistances ----

    private void weight(ServerPlayer sp, AspectTuning tuning) {
        // Sneaking while falling (out of water, not flying or gliding) swaps the extra gravity
        // for a strong reduction, so the player drifts down instead of dropping.
        boolean drifting = sp.m_6144_() && !sp.m_20096_() && !sp.m_20069_()
                && sp.m_20184_().f_82480_ < 0 && !sp.m_150110_().f_35935_ && !sp.m_21255_();
        // MULTIPLY_TOTAL with -0.85 leaves 15% of normal gravity while drifting. Otherwise the
        // flaw adds 35% by default.
        double gravity = drifting ? -0.85 : tuning.flaw().getFloat("extra_gravity", 0.35f);
        setModifier(sp, ForgeMod.ENTITY_GRAVITY.get(), GRAVITY_ID, "Singularity gravity", gravity,
                AttributeModifier.Operation.MULTIPLY_TOTAL);
        // The value is negated, so a positive swim_slow in the config slows swimming.
        setModifier(sp, ForgeMod.SWIM_SPEED.get(), SWIM_ID, "Singularity dense core",
                -tuning.flaw().getFloat("swim_slow", 0.6f), AttributeModifier.Operation.MULTIPLY_TOTAL);
        setModifier(sp, Attributes.f_22278_, ANCHOR_ID, "Singularity immovable",
                tuning.flaw().getFloat("anchor", ANCHOR), AttributeModifier.Operation.ADDITION);
        if (drifting) {
            // Fall distance is cleared every drifting tick, so landing after a sneak-drift does no
            // fall damage.
            sp.m_183634_(); // drifting down causes no fall damage
            if (sp.f_19797_ % 3 == 0) {
                sp.m_284548_().m_8767_(RIM, sp.m_20185_(), sp.m_20186_(), sp.m_20189_(), 1, 0.3, 0.0, 0.3, 0);
            }
        }
        if (sp.m_20069_() && sp.f_19797_ % 200 == 0) Spell.whisper(sp, "flaw.shadowslave.singularity");
    }

    /** Scales damage from projectiles by the flaw's missile_taken factor. */
    @Override
    public float onTakeDamage(ServerPlayer sp, DamageSource source, float amount, AspectTuning tuning) {
        // Only damage whose direct source is a projectile is scaled. Melee and other damage pass
        // through unchanged.
        if (source.m_7640_() instanceof Projectile) {
            return amount * tuning.flaw().getFloat("missile_taken", MISSILE_TAKEN);
        }
        return amount;
    }

    private static void setModifier(ServerPlayer sp, Attribute attribute, UUID id, String name, double amount,
                                    AttributeModifier.Operation op) {
        AttributeInstance inst = sp.m_21051_(attribute);
        if (inst == null) return;
        AttributeModifier current = inst.m_22111_(id);
        // This skips the work when the value is unchanged. Adding a modifier whose id is already
        // present throws, so the old one is removed before the new one is added.
        if (current != null && current.m_22218_() == amount) return;
        if (current != null) inst.m_22120_(id);
        inst.m_22118_(new AttributeModifier(id, name, amount, op));
    }

    /**
     * The hole and pin maps are static and keyed by player id, and the modifiers sit on the
     * player, so all of them must be cleared here or they outlive the session.
     */
    @Override
    public void onLogout(ServerPlayer sp) {
        HOLES.remove(sp.m_20148_());
        GREAT.remove(sp.m_20148_());
        PINNED.remove(sp.m_20148_());
        AttributeInstance gravityInst = sp.m_21051_(ForgeMod.ENTITY_GRAVITY.get());
        if (gravityInst != null) gravityInst.m_22120_(GRAVITY_ID);
        AttributeInstance swimInst = sp.m_21051_(ForgeMod.SWIM_SPEED.get());
        if (swimInst != null) swimInst.m_22120_(SWIM_ID);
        AttributeInstance anchorInst = sp.m_21051_(Attributes.f_22278_);
        if (anchorInst != null) anchorInst.m_22120_(ANCHOR_ID);
    }

    private static Iterable<LivingEntity> enemies(ServerPlayer sp, Vec3 at, double radius) {
        return sp.m_284548_().m_6443_(LivingEntity.class,
                new AABB(at, at).m_82400_(radius), e -> e != sp && e.m_6084_()
                        && e.m_20182_().m_82554_(at) <= radius + e.m_20205_()
                        && Allies.isValidTarget(sp, e));
    }

    /** Multiplier for displacement effects from knockback resistance, never below 0.15. */
    private static double mobility(LivingEntity e) {
        double kr = e.m_21051_(Attributes.f_22278_) == null ? 0.0
                : e.m_21133_(Attributes.f_22278_);
        // Knockback resistance 0.5 gives 0.5, and 1.0 or more gives the 0.15 floor, so no foe is
        // fully immovable.
        return Math.max(0.15, 1.0 - kr);
    }

    private static void launch(Entity e, Vec3 v) {
        e.m_20256_(v);
        e.f_19864_ = true;
        // Players move on their own client, so the flags are needed for the server to push the new
        // velocity to them.
        if (e instanceof Player) e.f_19812_ = true;
    }

    private static Vec3 aimPoint(ServerPlayer sp, double range) {
        LivingEntity target = Targeting.lookTarget(sp, range);
        if (target != null) return target.m_20182_();
        BlockHitResult hit = Targeting.lookBlock(sp, range, ClipContext.Fluid.NONE);
        // The block next to the hit face is used, so the point sits in the open air in front of
        // the surface rather than inside the block.
        return hit != null ? Vec3.m_82539_(hit.m_82425_().m_121945_(hit.m_82434_()))
                : sp.m_146892_().m_82549_(sp.m_20154_().m_82490_(range));
    }

    private static void ring(ServerLevel level, Vec3 c, double radius, ParticleOptions type, int n) {
        for (int i = 0; i < n; i++) {
            double ang = i * 2 * Math.PI / n;
            level.m_8767_(type, c.f_82479_ + Math.cos(ang) * radius, c.f_82480_, c.f_82481_ + Math.sin(ang) * radius,
                    1, 0, 0, 0, 0);
        }
    }
}
