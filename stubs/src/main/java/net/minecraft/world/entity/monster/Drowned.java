// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.RangedAttackGoal;
import net.minecraft.world.entity.projectile.ThrownTrident;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

/** The zombie's ways; holding a trident it throws it from up to 10 blocks away instead. */
public class Drowned extends net.minecraft.world.entity.monster.Zombie implements net.minecraft.world.entity.monster.RangedAttackMob {
    public Drowned(EntityType<? extends Drowned> type, Level level) { super(type, level); }

    @Override
    protected void m_8099_() {                                  // registerGoals: the trident goal first, so it wins over the zombie's melee
        this.f_21345_.m_25352_(2, new RangedAttackGoal(this, 1.0D, 40, 10.0F) {
            @Override public boolean m_8036_() { return super.m_8036_() && Drowned.this.m_21205_().m_150930_(Items.f_42713_); }
        });
        super.m_8099_();
    }

    /** Throws a trident at the target. */
    @Override
    public void m_6504_(LivingEntity target, float power) {
        ThrownTrident trident = new ThrownTrident(this.m_9236_(), this, new ItemStack(Items.f_42713_));
        double dx = target.m_20185_() - this.m_20185_(), dz = target.m_20189_() - this.m_20189_();
        double dy = target.m_20227_(0.3333333333333333D) - trident.m_20186_();
        // The spread is fixed here; Minecraft uses 14 minus 4 times the difficulty id.
        trident.m_6686_(dx, dy + Math.sqrt(dx * dx + dz * dz) * 0.2D, dz, 1.6F, 6.0F); // the spread of normal difficulty
        this.m_9236_().m_7967_(trident);
    }
}
