// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.entity.monster;

import java.util.EnumSet;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/** Hunts players: it flies straight at its target and bites when within reach. */
public class Phantom extends net.minecraft.world.entity.FlyingMob implements net.minecraft.world.entity.monster.Enemy {
    private int size;

    public Phantom(EntityType<? extends Phantom> type, Level level) { super(type, level); this.f_21364_ = 5; }

    @Override
    protected void m_8099_() {                                  // registerGoals
        // Minecraft's phantom circles an anchor point and swoops through separate attack-strategy,
        // sweep and circle goals, and picks players with its own target goal. This stub instead
        // flies straight at the target, biting at most once every 20 ticks.
        this.f_21345_.m_25352_(1, new SweepGoal());
        this.f_21346_.m_25352_(1, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    public void m_33108_(int size) {                            // setPhantomSize
        this.size = Math.max(0, Math.min(size, 64));
        // as the host's size update does: the bite's base damage becomes 6 + size
        AttributeInstance damage = this.m_21051_(Attributes.f_22281_);
        if (damage != null) damage.m_22100_(6 + this.size);
    }

    @Override public void m_7380_(CompoundTag tag) { super.m_7380_(tag); tag.m_128405_("Size", this.size); }
    @Override public void m_7378_(CompoundTag tag) { super.m_7378_(tag); this.m_33108_(tag.m_128451_("Size")); }

    /** Flies at the target and bites it once a second while within reach. */
    private class SweepGoal extends Goal {
        private int cooldown;

        SweepGoal() { this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK)); }

        @Override
        public boolean m_8036_() {
            LivingEntity t = Phantom.this.m_5448_();
            return t != null && t.m_6084_() && !(t instanceof Player p && (p.m_5833_() || p.m_7500_()));
        }

        @Override public void m_8041_() { Phantom.this.m_21573_().m_26573_(); }
        @Override public boolean m_183429_() { return true; }

        @Override
        public void m_8037_() {
            LivingEntity t = Phantom.this.m_5448_();
            Phantom.this.m_21563_().m_24960_(t, 30.0F, 30.0F);
            Phantom.this.m_21573_().m_5624_(t, 1.0D);
            float w = Phantom.this.m_20205_();
            if (--this.cooldown <= 0 && Phantom.this.m_20280_(t) <= w * 2.0F * w * 2.0F + t.m_20205_()) {
                this.cooldown = 20;
                Phantom.this.m_7327_(t);
            }
        }
    }
}
