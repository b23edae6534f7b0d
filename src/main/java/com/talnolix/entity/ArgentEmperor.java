/*
 * Runs a boss that grows stronger each time its periodic Wane lands. tickPower counts down the
 * Wane and the attack cooldowns, applies effects to players in range and raises a stacking
 * attack-damage modifier, while chooseAttack picks one of three moves by distance and tickAttack
 * plays the chosen action out until its last tick. The lance targets and the field's centre,
 * radius and end time are shared state: they are written when a move is chosen or finishes its
 * windup, then read by the per-tick code and by incomingDamage. The stack count is saved with the
 * entity so the bonus survives a reload.
 */
package com.talnolix.entity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.DustParticleOptions;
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
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Argent Emperor. Every few seconds the Wane weakens and slows the nearest player
 * (every player on Calamity), heals him a little and adds 10% to his attack damage,
 * up to five times. Blows struck from inside his Argent Field deal half damage.
 */
public class ArgentEmperor extends DragonEmperor {

    /**
     * Fixed identity of the Wane damage modifier, so each new stack replaces the old one instead
     * of adding a second copy, and loading can test whether it is already present.
     */
    private static final UUID TAKEN_DAMAGE = UUID.fromString("7b2f1d40-25a1-4c3e-9d11-0a5e5c1b2521");
    /**
     * Pale blue dust used for the field ring and the lance telegraphs.
     */
    private static final DustParticleOptions LIGHT = new DustParticleOptions(new Vector3f(0.55f, 0.8f, 1.0f), 1.2f);
    /**
     * Length of the lance telegraph; the strikes land on the action's last tick, so targets have
     * this long to move off the marks.
     */
    private static final int LANCE_TICKS = 24;
    private static final int FIELD_WINDUP = 24;
    private static final double WANE_RANGE = 20.0;

    /** Wanes drawn so far; each adds 10% attack damage, up to five. */
    private int taken = 0;
    /**
     * Ticks until the first Wane; later intervals are set in tickPower.
     */
    private int waneTimer = 160;
    private int lanceCooldown = 60;
    private int fieldCooldown = 200;
    private int blinkCooldown = 100;
    /**
     * Game time at which the field drops; 0 keeps it down until the first raise.
     */
    private long fieldUntil = 0;
    private Vec3 fieldCenter = Vec3.f_82478_;
    private double fieldRadius = 10;
    /**
     * Strike points, filled by markLances and used then cleared on the final lance tick.
     */
    private final List<Vec3> lances = new ArrayList<>();

    public ArgentEmperor(EntityType<? extends Monster> type, Level level) {
        super(type, level, "argent_emperor", BossEvent.BossBarColor.WHITE);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 500.0)
                .m_22268_(Attributes.f_22281_, 10.0)
                .m_22268_(Attributes.f_22284_, 8.0)
                .m_22268_(Attributes.f_22285_, 4.0)
                .m_22268_(Attributes.f_22279_, 0.32)
                .m_22268_(Attributes.f_22278_, 1.0)
                .m_22268_(Attributes.f_22277_, 64.0);
    }

    /**
     * Damage scale for lance strikes, 10% per stack: taken 5 gives 1.5, so a strike deals 7 × 1.5
     * = 10.5.
     */
    private float mult() {
        return 1.0f + 0.1f * taken;
    }

    @Override
    protected ParticleOptions mote() {
        return ParticleTypes.f_123810_;
    }

    @Override
    protected MutableComponent barName() {
        MutableComponent name = super.barName();
        // With no stacks the plain name is kept; otherwise the stack count is inserted into the
        // translated bar text.
        return taken > 0
                ? Component.m_237110_("entity.shadowslave.argent_emperor.bar", name, Integer.valueOf(taken))
                : name;
    }

    private boolean fieldUp() {
        return m_9236_().m_46467_() < fieldUntil;
    }

    private boolean inField(Entity e) {
        // Scaling by (1, 0, 1) drops the vertical offset, so the field is a cylinder of
        // fieldRadius with no height limit, and it only counts while it is up.
        return fieldUp() && e.m_20182_().m_82546_(fieldCenter)
                .m_82542_(1, 0, 1).m_82553_() <= fieldRadius;
    }

    // -------------------------------------------------- Wane + field --

    @Override
    protected float incomingDamage(DamageSource source, float amount) {
        Entity attacker = source.m_7639_();
        // Only the entity behind the damage is checked, so a hit with no such entity is never
        // halved; a 12-damage blow from inside the field becomes 6.
        return attacker != null && inField(attacker) ? amount * 0.5f : amount;
    }

    @Override
    protected void tickPower(ServerLevel level) {
        // Cooldowns stop at 0, which is the value chooseAttack treats as ready.
        lanceCooldown = Math.max(0, lanceCooldown - 1);
        fieldCooldown = Math.max(0, fieldCooldown - 1);
        blinkCooldown = Math.max(0, blinkCooldown - 1);

        if (fieldUp()) {
            tickField(level);
        }

        // The timer is reset before players are looked for, so a Wane with nobody in range waits a
        // full interval again rather than retrying every tick.
        if (--waneTimer > 0) {
            return;
        }
        waneTimer = isCalamity() ? 120 : 200;
        List<ServerPlayer> near = players(level, WANE_RANGE);
        if (near.isEmpty()) {
            return;
        }
        List<ServerPlayer> victims = isCalamity()
                ? near
                : List.of(near.stream().min(Comparator.comparingDouble(p -> p.m_20280_(this))).get());
        for (ServerPlayer p : victims) {
            // These players are skipped: no effects and no healing, though the stack below is
            // still added.
            if (p.m_7500_()) {
                continue;
            }
            MobEffectInstance weak = p.m_21124_(MobEffects.f_19613_);
            // Weakness steps up one level per Wane while it is still active and stops at amplifier
            // 2: none gives 0, 0 gives 1, and 1 or 2 gives 2.
            int amp = weak == null ? 0 : Math.min(2, weak.m_19564_() + 1);
            p.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 200, amp));
            p.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 200, 0));
            beam(level, p.m_20182_().m_82520_(0, 1, 0), m_20182_().m_82520_(0, m_20206_() * 0.6, 0),
                    ParticleTypes.f_123810_, 0.5);
            p.m_5661_(Component.m_237115_("entity.shadowslave.argent_emperor.waned")
                    .m_130944_(ChatFormatting.AQUA, ChatFormatting.BOLD), true);
            // Each waned player heals him a little.
            m_5634_(m_21233_() * 0.03f);
        }
        // One stack per Wane however many players were hit, capped at five.
        if (taken < 5) {
            taken++;
            AttributeInstance inst = m_21051_(Attributes.f_22281_);
            if (inst != null) {
                // The old modifier is removed first, because adding one whose UUID is already
                // applied is refused. The new value is the full total, e.g. taken 3 gives ×1.3
                // rather than stacking 0.1 three times.
                inst.m_22120_(TAKEN_DAMAGE);
                inst.m_22118_(new AttributeModifier(TAKEN_DAMAGE, "Wane",
                        0.1 * taken, AttributeModifier.Operation.MULTIPLY_TOTAL));
            }
        }
        m_5496_(SoundEvents.f_276532_, 3, 0.5f);
        level.m_8767_(ParticleTypes.f_123810_, m_20185_(), m_20186_() + m_20206_() * 0.6,
                m_20189_(), 40, 0.8, 1.2, 0.8, 0.05);
    }

    private void tickField(ServerLevel level) {
        // Ring of 24 dust points at the field edge, drawn every fourth tick and turned 0.02
        // radians per tick so it appears to rotate.
        if (f_19797_ % 4 == 0) {
            for (int i = 0; i < 24; i++) {
                double a = i * Math.PI * 2 / 24 + f_19797_ * 0.02;
                level.m_8767_(LIGHT, fieldCenter.f_82479_ + Math.cos(a) * fieldRadius,
                        fieldCenter.f_82480_ + 0.3,
                        fieldCenter.f_82481_ + Math.sin(a) * fieldRadius, 1, 0, 0.2, 0, 0);
            }
        }
        // Effects are reapplied every 10 ticks and last 30, so they stay on while a target remains
        // inside and wear off soon after it leaves.
        if (f_19797_ % 10 != 0) {
            return;
        }
        // The box is only a coarse search; inField trims it to the circle.
        for (LivingEntity e : level.m_6443_(LivingEntity.class,
                new AABB(fieldCenter, fieldCenter).m_82377_(fieldRadius, 4, fieldRadius),
                living -> canHit(living) && inField(living))) {
            e.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 30, 2));
            e.m_7292_(new MobEffectInstance(MobEffects.f_19599_, 30, 1));
        }
    }

    // ---------------------------------------------------------- Attacks --

    @Override
    protected void chooseAttack(ServerLevel level, LivingEntity target, double distance) {
        // Branches are tried in order and at most one fires per call: field when close, blink when
        // far, lance in between or as a fallback. Each cooldown gets a random extra, e.g. a field
        // on Calamity waits 260 to 339 ticks.
        if (fieldCooldown == 0 && distance < 12) {
            fieldCooldown = (isCalamity() ? 260 : 400) + f_19796_.m_188503_(80);
            // Action 3 is the field windup; the field itself is placed on the windup's last tick,
            // centred where the boss stands then.
            setAction(3, FIELD_WINDUP);
            m_5496_(SoundEvents.f_11736_, 3, 1.4f);
        } else if (blinkCooldown == 0 && distance > 16) {
            blinkCooldown = 160 + f_19796_.m_188503_(60);
            blink(level, target);
        } else if (lanceCooldown == 0 && distance < 32) {
            lanceCooldown = (isCalamity() ? 80 : 120) + f_19796_.m_188503_(40);
            markLances(level, target);
            setAction(1, LANCE_TICKS);
            m_5496_(SoundEvents.f_144053_, 3, 0.6f);
        }
    }

    private void markLances(ServerLevel level, LivingEntity target) {
        lances.clear();
        // Positions are captured now, not when the strikes land.
        List<ServerPlayer> near = players(level, 32);
        if (isCalamity()) {
            // A lance on every nearby player, up to five.
            for (ServerPlayer p : near) {
                if (lances.size() < 5) {
                    lances.add(p.m_20182_());
                }
            }
        }
        // Also reached on Calamity when no player is within 32. Then the target plus two ground
        // points 2 to 5 blocks around it are used, with y taken from the surface heightmap at the
        // rounded-down x and z.
        if (lances.isEmpty() || !isCalamity()) {
            lances.add(target.m_20182_());
            for (int i = 0; i < 2; i++) {
                double angle = f_19796_.m_188500_() * Math.PI * 2;
                double radius = 2 + f_19796_.m_188500_() * 3;
                double x = target.m_20185_() + Math.cos(angle) * radius;
                double z = target.m_20189_() + Math.sin(angle) * radius;
                lances.add(new Vec3(x, level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                        (int) Math.floor(x), (int) Math.floor(z)), z));
            }
        }
    }

    @Override
    protected void tickAttack(ServerLevel level, int action) {
        switch (action) {
            case 1 -> {
                for (Vec3 at : lances) {
                    level.m_8767_(LIGHT, at.f_82479_, at.f_82480_ + 0.1, at.f_82481_, 4, 0.6, 0, 0.6, 0);
                }
                // The strike happens once, on the final tick; clearing keeps stale marks out of
                // the next volley.
                if (actionTicks == 1) {
                    for (Vec3 at : lances) {
                        strike(level, at);
                    }
                    lances.clear();
                }
            }
            case 3 -> {
                level.m_8767_(ParticleTypes.f_123810_, m_20185_(), m_20186_() + m_20206_(),
                        m_20189_(), 3, 0.6, 0.4, 0.6, 0.05);
                if (actionTicks == 1) {
                    raiseField(level);
                }
            }
            default -> {
            }
        }
    }

    private void strike(ServerLevel level, Vec3 at) {
        // A 12-block column of 24 particle steps marks each lance.
        for (double y = 0; y < 12; y += 0.5) {
            level.m_8767_(ParticleTypes.f_123810_, at.f_82479_, at.f_82480_ + y, at.f_82481_, 1, 0.05, 0, 0.05, 0);
        }
        level.m_8767_(ParticleTypes.f_123747_, at.f_82479_, at.f_82480_ + 0.5, at.f_82481_, 1, 0, 0, 0, 0);
        level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_,
                SoundEvents.f_12521_, SoundSource.HOSTILE, 1.2f, 1.6f);
        for (LivingEntity e : level.m_6443_(LivingEntity.class,
                new AABB(at, at).m_82377_(1.8, 3, 1.8), this::canHit)) {
            // The box finds candidates and this distance test trims them to a vertical cylinder of
            // radius 1.8 around the mark.
            if (e.m_20182_().m_82546_(at).m_82542_(1, 0, 1).m_82553_() > 1.8) {
                continue;
            }
            e.m_6469_(m_269291_().m_269104_(this, this), 7.0f * mult());
        }
    }

    private void raiseField(ServerLevel level) {
        fieldCenter = m_20182_();
        fieldRadius = isCalamity() ? 14 : 10;
        // Stored as an absolute game time, so fieldUp keeps working without its own countdown.
        fieldUntil = level.m_46467_() + (isCalamity() ? 160 : 120);
        m_5496_(SoundEvents.f_12049_, 4, 0.6f);
        for (ServerPlayer p : players(level, 72)) {
            p.m_5661_(Component.m_237115_("entity.shadowslave.argent_emperor.field")
                    .m_130940_(ChatFormatting.AQUA), true);
        }
    }

    private void blink(ServerLevel level, LivingEntity target) {
        // Up to eight random points 4 blocks from the target are tried, and the first whose
        // surface height is within 6 of the target is taken. If all eight fail he stays put,
        // though blinkCooldown was already spent by the caller.
        for (int i = 0; i < 8; i++) {
            double angle = f_19796_.m_188500_() * Math.PI * 2;
            double x = target.m_20185_() + Math.cos(angle) * 4;
            double z = target.m_20189_() + Math.sin(angle) * 4;
            int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    (int) Math.floor(x), (int) Math.floor(z));
            if (Math.abs(y - target.m_20186_()) <= 6) {
                level.m_8767_(ParticleTypes.f_123810_, m_20185_(), m_20186_() + 2,
                        m_20189_(), 40, 0.6, 1.2, 0.6, 0.1);
                m_6021_(x, y, z);
                level.m_8767_(ParticleTypes.f_123810_, x, y + 2, z, 40, 0.6, 1.2, 0.6, 0.1);
                m_5496_(SoundEvents.f_11852_, 3, 0.7f);
                return;
            }
        }
    }

    @Override
    protected void onCalamity(ServerLevel level) {
        // Entering Calamity brings the next Wane within 40 ticks and the field ready after 100.
        waneTimer = 40;
        fieldCooldown = 100;
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128405_("Taken", taken);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // The loaded count is clamped to 0..5 so a bad tag cannot push the bonus past five stacks.
        taken = Math.max(0, Math.min(5, tag.m_128451_("Taken")));
        // Reapply the wane bonus if the loaded attributes lack it.
        AttributeInstance inst = m_21051_(Attributes.f_22281_);
        // The modifier is only added when absent, since adding a second one with the same UUID is
        // refused.
        if (inst != null && taken > 0 && inst.m_22111_(TAKEN_DAMAGE) == null) {
            inst.m_22118_(new AttributeModifier(TAKEN_DAMAGE, "Wane",
                    0.1 * taken, AttributeModifier.Operation.MULTIPLY_TOTAL));
        }
    }
}
