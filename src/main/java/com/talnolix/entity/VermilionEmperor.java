/*
 * Extends DragonEmperor with a surge counter that climbs one step per surgeTimer cycle, up to 8 or
 * 12 in calamity. Each step raises two attribute modifiers and, through mult(), the damage of
 * every art. damaged sums incoming damage inside a 100-tick window and halves the surge once that
 * sum reaches 8% of m_21233_(). chooseAttack starts at most one of breath, rush or shot per call,
 * by priority and cooldown, through setAction, and tickAttack then drives it; rush and breath
 * share the aim field. Only surge is saved, and applySurge must follow every change to it.
 */
package com.talnolix.entity;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Vermilion Emperor — a dragon emperor whose surge keeps rising.
 *
 * Over time his surge stack climbs, multiplying his attack damage, movement
 * speed and the damage of his arts. Calamity raises the cap and the pace.
 *
 * Dealing enough damage to him within a short window halves the surge, which
 * is how players push back against the climb.
 */
public class VermilionEmperor extends DragonEmperor {

    /**
     * Fixed, distinct ids let set remove and replace its own modifier on each change and after
     * reload, one id per attribute.
     */
    private static final UUID SURGE_DAMAGE = UUID.fromString("7b2f1d40-25a1-4c3e-9d11-0a5e5c1b2511");
    private static final UUID SURGE_SPEED  = UUID.fromString("7b2f1d40-25a1-4c3e-9d11-0a5e5c1b2512");

    // action ids
    private static final int SHOT = 1;     // beam fired at the target's eyes
    /**
     * Only compared in tickAttack's switch, so each id must be distinct.
     */
    private static final int RUSH = 2;     // a single committed dash
    private static final int BREATH = 3;   // sustained breath beam (calamity only)

    /**
     * Lengths passed to setAction. SHOT deals its damage when actionTicks is 1, and BREATH charges
     * while actionTicks is above BREATH_FIRE and fires from 20 down.
     */
    private static final int SHOT_TICKS = 20;
    private static final int RUSH_TICKS = 16;
    private static final int BREATH_TICKS = 60;
    private static final int BREATH_FIRE = 20;
    private static final double BREATH_RANGE = 26.0;

    /**
     * Current stack, from 0 up to maxSurge(); loading clamps negative values to 0.
     */
    private int surge = 0;
    /**
     * Countdown to the next surge step, reset to 100 in calamity or 200 otherwise.
     */
    private int surgeTimer = 200;
    /**
     * Initial values delay the first use of each art; tickPower lowers each by one per call and
     * never below 0.
     */
    private int shotCooldown = 80;
    private int rushCooldown = 140;
    private int breathCooldown = 120;
    /**
     * Damage summed since windowStart, compared against the halving threshold in damaged.
     */
    private float recent = 0;
    private int windowStart = 0;
    /**
     * Shared direction: RUSH sets it once when chosen, and BREATH re-aims it while charging.
     */
    private Vec3 aim = Vec3.f_82478_;

    public VermilionEmperor(EntityType<? extends Monster> type, Level level) {
        super(type, level, "vermilion_emperor", BossEvent.BossBarColor.RED);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 500.0)
                .m_22268_(Attributes.f_22281_, 13.0)
                .m_22268_(Attributes.f_22284_, 10.0)
                .m_22268_(Attributes.f_22285_, 4.0)
                .m_22268_(Attributes.f_22279_, 0.3)
                .m_22268_(Attributes.f_22278_, 1.0)
                .m_22268_(Attributes.f_22277_, 64.0);
    }

    // ------------------------------------------------------------------
    // Surge — power rises with time, falls when answered with damage
    // ------------------------------------------------------------------

    private int maxSurge() { return isCalamity() ? 12 : 8; }
    /**
     * For example, surge 8 gives 1.96, and the calamity cap of 12 gives 2.44.
     */
    private float mult() { return 1f + 0.12f * surge; }

    @Override protected ParticleOptions mote() { return ParticleTypes.f_123744_; }

    @Override
    protected MutableComponent barName() {
        MutableComponent name = super.barName();
        // With surge above 0 the bar uses the translation key with the base name and the stack as
        // arguments; at 0 the base name is kept.
        return surge > 0 ? Component.m_237110_("entity.shadowslave.vermilion_emperor.bar",
                name, surge) : name;
    }

    @Override
    protected void tickPower(ServerLevel level) {
        // Clamping at 0 keeps chooseAttack's == 0 tests true until an attack resets the value.
        shotCooldown = Math.max(0, shotCooldown - 1);
        rushCooldown = Math.max(0, rushCooldown - 1);
        breathCooldown = Math.max(0, breathCooldown - 1);

        // Pre-decrement: starting from 200, the first 199 calls return early and the 200th
        // proceeds.
        if (--surgeTimer > 0) return;
        // The reset happens before the cap check, so at the cap the timer keeps cycling instead of
        // staying at 0.
        surgeTimer = isCalamity() ? 100 : 200;
        if (surge >= maxSurge()) return;
        surge++;
        applySurge();
        level.m_8767_(ParticleTypes.f_123744_, m_20185_(), m_20186_() + m_20206_() * 0.6, m_20189_(),
                40 + surge * 5, 0.8, 1.2, 0.8, 0.12);
        level.m_8767_(ParticleTypes.f_123756_, m_20185_(), m_20186_() + m_20206_() * 0.6, m_20189_(), 6, 0.6, 0.8, 0.6, 0);
        m_5496_(SoundEvents.f_11705_, 3f, 0.5f + 0.06f * surge);
        // The arguments are surge and round(12 × surge); surge 5 sends 5 and 60, matching 12% per
        // step in mult().
        for (ServerPlayer p : players(level, 72)) {
            p.m_5661_(Component.m_237110_("entity.shadowslave.vermilion_emperor.surge", surge,
                    Math.round(12f * surge)).m_130944_(ChatFormatting.RED, ChatFormatting.BOLD), true);
        }
    }

    /**
     * Surge 4 gives 0.48 and 0.12 as MULTIPLY_TOTAL modifiers, so the two totals become ×1.48 and
     * ×1.12.
     */
    private void applySurge() {
        set(Attributes.f_22281_, SURGE_DAMAGE, 0.12 * surge);
        set(Attributes.f_22279_, SURGE_SPEED, 0.03 * surge);
    }

    /**
     * Removing by id first means the value is replaced, never stacked; a value of 0 only clears
     * the modifier.
     */
    private void set(Attribute attribute, UUID id, double value) {
        AttributeInstance inst = m_21051_(attribute);
        if (inst == null) return;
        inst.m_22120_(id);
        if (value > 0)
            inst.m_22118_(new AttributeModifier(id, "Surge", value, AttributeModifier.Operation.MULTIPLY_TOTAL));
    }

    @Override
    protected void damaged(ServerLevel level, float amount) {
        // enough damage within a 100-tick window halves the surge
        if (f_19797_ - windowStart > 100) { windowStart = f_19797_; recent = 0; }
        recent += amount;
        // For example, if m_21233_() returns 500 the threshold is 40, so 40 damage inside one
        // window halves the surge; at surge 0 the damage still adds up but nothing happens.
        if (surge > 0 && recent >= m_21233_() * 0.08f) {
            // Integer halving: 7 becomes 3, and 1 becomes 0.
            surge = surge / 2;
            applySurge();
            // Clearing the sum and restarting the window means the next halving needs a full
            // threshold again.
            recent = 0;
            windowStart = f_19797_;
            level.m_8767_(ParticleTypes.f_123755_, m_20185_(), m_20186_() + m_20206_() * 0.6, m_20189_(),
                    30, 0.8, 1.0, 0.8, 0.05);
            m_5496_(SoundEvents.f_11937_, 3f, 0.6f);
            for (ServerPlayer p : players(level, 72)) {
                p.m_5661_(Component.m_237110_("entity.shadowslave.vermilion_emperor.falters", surge)
                        .m_130940_(ChatFormatting.GOLD), true);
            }
        }
    }

    // ------------------------------------------------------------------
    // Attacks
    // ------------------------------------------------------------------

    @Override
    protected void chooseAttack(ServerLevel level, LivingEntity target, double distance) {
        // Checked in priority order; each branch returns, so at most one action starts per call.
        if (isCalamity() && breathCooldown == 0 && distance < 22 && m_142582_(target)) {
            // The cooldown is a base value plus a random offset from m_188503_(60).
            breathCooldown = 220 + f_19796_.m_188503_(60);
            setAction(BREATH, BREATH_TICKS);
            m_5496_(SoundEvents.f_11894_, 4f, 0.8f);
            return;
        }
        // Rush needs a mid range, strictly between 5 and 18, and unlike the other two it has no
        // m_142582_ check.
        if (rushCooldown == 0 && distance > 5 && distance < 18) {
            rushCooldown = (isCalamity() ? 120 : 180) + f_19796_.m_188503_(60);
            // Captured once here, so the dash keeps this direction and does not steer.
            aim = target.m_20182_().m_82546_(m_20182_()).m_82542_(1, 0, 1).m_82541_();
            setAction(RUSH, RUSH_TICKS);
            m_5496_(SoundEvents.f_12363_, 3f, 0.8f);
            return;
        }
        if (shotCooldown == 0 && distance > 4 && distance < 30 && m_142582_(target)) {
            shotCooldown = (isCalamity() ? 70 : 110) + f_19796_.m_188503_(40);
            setAction(SHOT, SHOT_TICKS);
            m_5496_(SoundEvents.f_11874_, 3f, 0.6f);
        }
    }

    @Override
    protected void tickAttack(ServerLevel level, int action) {
        LivingEntity target = m_5448_();
        switch (action) {
            case SHOT -> {
                Vec3 hand = chest();
                level.m_8767_(ParticleTypes.f_123744_, hand.f_82479_, hand.f_82480_, hand.f_82481_, 6, 0.3, 0.3, 0.3, 0.02);
                // The damage comes only on the tick where actionTicks is 1; earlier ticks only
                // show particles at the chest.
                if (actionTicks == 1 && target != null) shot(level, hand, target.m_146892_());
            }
            case RUSH -> {
                // With no target, actionTicks is set to 1, the same value a hit sets below.
                if (target == null) { actionTicks = 1; return; }
                // The horizontal velocity along aim is reapplied every tick, and the current
                // vertical speed is kept.
                m_20334_(aim.f_82479_ * 0.95, m_20184_().f_82480_, aim.f_82481_ * 0.95);
                level.m_8767_(ParticleTypes.f_123744_, m_20185_(), m_20186_() + 1, m_20189_(), 8, 0.6, 0.8, 0.6, 0.02);
                // Every entity that canHit accepts inside the inflated box is struck for 10 ×
                // mult(), for example 14.8 at surge 4, and each hit plays the sound and sets
                // actionTicks to 1.
                for (LivingEntity e : level.m_6443_(LivingEntity.class, m_20191_().m_82400_(1.2), this::canHit)) {
                    e.m_6469_(m_269291_().m_269333_(this), 10f * mult());
                    e.m_5997_(aim.f_82479_ * 0.6, 1.1, aim.f_82481_ * 0.6);
                    e.f_19864_ = true;
                    e.m_20254_(3);
                    actionTicks = 1;
                    m_5496_(SoundEvents.f_12314_, 3f, 0.6f);
                }
            }
            case BREATH -> breath(level, target);
        }
    }

    private void shot(ServerLevel level, Vec3 from, Vec3 at) {
        Vec3 dir = at.m_82546_(from);
        Vec3 end = from.m_82549_(dir.m_82541_().m_82490_(32));
        // The ray runs up to 32 blocks, stops at block colliders and ignores fluids.
        Vec3 land = level.m_45547_(new ClipContext(from, end,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, this)).m_82450_();
        // stop the beam at the first body it meets
        for (double t = 1; t < from.m_82554_(land); t += 0.5) {
            // Samples every 0.5 blocks from 1 up to the block hit; the first sample within 0.6 of
            // a hittable entity becomes the landing point.
            Vec3 p = from.m_82549_(dir.m_82541_().m_82490_(t));
            if (!level.m_6443_(LivingEntity.class,
                    new AABB(p, p).m_82400_(0.6), this::canHit).isEmpty()) {
                land = p;
                break;
            }
        }
        beam(level, from, land, ParticleTypes.f_123744_, 0.4);
        level.m_8767_(ParticleTypes.f_123813_, land.f_82479_, land.f_82480_, land.f_82481_, 2, 0.4, 0.4, 0.4, 0);
        level.m_8767_(ParticleTypes.f_123744_, land.f_82479_, land.f_82480_, land.f_82481_, 40, 1, 1, 1, 0.1);
        level.m_6263_(null, land.f_82479_, land.f_82480_, land.f_82481_, SoundEvents.f_11913_,
                SoundSource.HOSTILE, 2.0f, 0.9f);
        for (LivingEntity e : level.m_6443_(LivingEntity.class,
                new AABB(land, land).m_82400_(2.5), this::canHit)) {
            // The 2.5 box reaches corners farther than 3 blocks away, so this check trims by body
            // centre; a centre offset 2.4 on each axis is 4.16 away and is skipped.
            if (e.m_20182_().m_82520_(0, e.m_20206_() / 2, 0).m_82554_(land) > 3) continue;
            // 8 × mult(), for example 15.68 at surge 8.
            e.m_6469_(m_269291_().m_269333_(this), 8f * mult());
            e.m_20254_(3);
        }
    }

    /** The calamity breath: charges while tracking the target, then fires a burning beam. */
    private void breath(ServerLevel level, LivingEntity target) {
        Vec3 mouth = m_20182_().m_82520_(0, m_20206_() * 0.85, 0);
        if (actionTicks > BREATH_FIRE) {
            // Re-aims at the target on each charging tick; with no target, aim keeps its last
            // value.
            if (target != null) aim = target.m_146892_().m_82546_(mouth).m_82541_();
            for (int i = 0; i < 6; i++) {
                // Six particles per tick spawn on a ring 3–7 blocks out, from 1 below to 2 above
                // the mouth, with velocity arguments pointing back toward the mouth.
                double a = f_19796_.m_188500_() * Math.PI * 2, r = 3 + f_19796_.m_188500_() * 4;
                Vec3 pos = mouth.m_82520_(Math.cos(a) * r, f_19796_.m_188500_() * 3 - 1, Math.sin(a) * r);
                Vec3 v = mouth.m_82546_(pos).m_82490_(0.08);
                level.m_8767_(ParticleTypes.f_123744_, pos.f_82479_, pos.f_82480_, pos.f_82481_, 0, v.f_82479_, v.f_82480_, v.f_82481_, 1);
            }
            // The warning is sent once, when actionTicks equals BREATH_FIRE + 1.
            if (actionTicks == BREATH_FIRE + 1)
                for (ServerPlayer p : players(level, 72))
                    p.m_5661_(Component.m_237115_("entity.shadowslave.vermilion_emperor.breath")
                            .m_130940_(ChatFormatting.RED), true);
            return;
        }
        Vec3 end = level.m_45547_(new ClipContext(mouth, mouth.m_82549_(aim.m_82490_(BREATH_RANGE)),
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, this)).m_82450_();
        // The beam is drawn on even values of actionTicks, and damage is dealt only on multiples
        // of 4.
        if (actionTicks % 2 == 0) beam(level, mouth, end, ParticleTypes.f_123744_, 0.6);
        if (actionTicks % 4 != 0) return;
        m_5496_(SoundEvents.f_11705_, 3f, 0.4f);
        double len = mouth.m_82554_(end);
        for (LivingEntity e : level.m_6443_(LivingEntity.class,
                new AABB(mouth, end).m_82400_(2.0), this::canHit)) {
            Vec3 c = e.m_20182_().m_82520_(0, e.m_20206_() / 2, 0);
            // Projects the body centre onto aim, clamped to the beam's length, and skips bodies
            // more than 1.8 from that nearest point; a centre 10 ahead and 1.5 to the side is hit,
            // while one 2 to the side is not.
            double along = Math.max(0, Math.min(len, c.m_82546_(mouth).m_82526_(aim)));
            if (c.m_82554_(mouth.m_82549_(aim.m_82490_(along))) > 1.8) continue;
            e.m_6469_(m_269291_().m_269333_(this), 5f * mult());
            e.m_20254_(4);
        }
    }

    @Override
    protected void onCalamity(ServerLevel level) {
        // Entering calamity brings the next surge step and the first breath within 60 calls.
        surgeTimer = 60;
        breathCooldown = 60;
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // Only surge is written, so the timers, cooldowns and damage window restart from their
        // initial values after a reload.
        tag.m_128405_("Surge", surge);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // Clamps to 0 and reapplies the modifiers; set replaces anything already stored under the
        // same ids.
        surge = Math.max(0, tag.m_128451_("Surge"));
        applySurge();
    }
}
