// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.level.Level;

/**
 * A cloud that gives its effects (a quarter of their duration) every 20 ticks to living entities
 * inside its radius; the radius changes by radiusPerTick, and it vanishes after waitTime + duration.
 */
public class AreaEffectCloud extends net.minecraft.world.entity.Entity {
    private final List<MobEffectInstance> effects = new ArrayList<>();
    private final Map<Entity, Integer> victims = new HashMap<>();
    private float radius = 3.0F, radiusPerTick;
    private int duration = 600, waitTime = 20, fixedColor = -1;
    @Nullable private ParticleOptions particle;
    @Nullable private LivingEntity owner;

    public AreaEffectCloud(EntityType<? extends AreaEffectCloud> type, Level level) { super(type, level); }
    public AreaEffectCloud(Level level, double x, double y, double z) { this(EntityType.f_20476_, level); this.m_6034_(x, y, z); }

    public void m_19718_(@Nullable LivingEntity owner) { this.owner = owner; }      // setOwner
    public void m_19712_(float radius) { this.radius = radius; }                     // setRadius
    public void m_19738_(float perTick) { this.radiusPerTick = perTick; }            // setRadiusPerTick
    public void m_19734_(int duration) { this.duration = duration; }                 // setDuration
    public void m_19740_(int waitTime) { this.waitTime = waitTime; }                 // setWaitTime
    public void m_19714_(int color) { this.fixedColor = color; }                     // setFixedColor
    public void m_19724_(ParticleOptions particle) { this.particle = particle; }     // setParticle
    public void m_19716_(MobEffectInstance effect) { this.effects.add(effect); }     // addEffect

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (this.m_9236_().f_46443_) return;
        int age = this.f_19797_;
        if (age >= this.waitTime + this.duration) { this.m_146870_(); return; }
        if (age < this.waitTime) return;
        this.radius += this.radiusPerTick;
        if (this.radius < 0.5F) { this.m_146870_(); return; }
        if (age % 5 != 0) return;
        this.victims.values().removeIf(until -> age >= until);
        for (LivingEntity e : this.m_9236_().m_45976_(LivingEntity.class, this.m_20191_().m_82400_(this.radius))) {
            double dx = e.m_20185_() - this.m_20185_(), dz = e.m_20189_() - this.m_20189_();
            if (this.victims.containsKey(e) || dx * dx + dz * dz > this.radius * this.radius) continue;
            this.victims.put(e, age + 20);
            // Unlike the game, every added effect is quartered here and loses its ambient and
            // particle flags, instant effects are given as timed instances rather than applied at
            // once, and entities unaffected by potions aren't skipped; the game quarters only its
            // potion's effects.
            for (MobEffectInstance inst : this.effects)
                e.m_147207_(new MobEffectInstance(inst.m_19544_(), Math.max(1, inst.m_19557_() / 4), inst.m_19564_()), this);
        }
    }
}
