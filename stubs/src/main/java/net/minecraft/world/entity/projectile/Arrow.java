// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.entity.projectile;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/** An arrow that may carry effects for whoever it hits. */
public class Arrow extends net.minecraft.world.entity.projectile.AbstractArrow {
    private final List<MobEffectInstance> effects = new ArrayList<>();

    public Arrow(EntityType<? extends Arrow> type, Level level) { super(type, level); }
    public Arrow(Level level, LivingEntity shooter) { super(EntityType.f_20548_, shooter, level); }

    public void m_36870_(MobEffectInstance effect) { this.effects.add(effect); } // addEffect
    @Override protected void m_7761_(LivingEntity target) { for (MobEffectInstance e : this.effects) target.m_147207_(new MobEffectInstance(e), this.m_19749_()); } // doPostHurtEffects
}
