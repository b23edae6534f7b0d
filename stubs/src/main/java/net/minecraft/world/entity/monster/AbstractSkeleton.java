// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.entity.monster;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.*;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;

/** Shoots arrows when holding a bow, fights in melee otherwise; it spawns holding a bow and picks its way of fighting again whenever its hands change. */
public abstract class AbstractSkeleton extends net.minecraft.world.entity.monster.Monster implements net.minecraft.world.entity.monster.RangedAttackMob {
    /**
     * Fires every 20 ticks on every difficulty, whereas Minecraft's skeleton waits 40 ticks
     * between shots except on hard.
     */
    private final RangedAttackGoal bowGoal = new RangedAttackGoal(this, 1.0D, 20, 15.0F);
    private final MeleeAttackGoal meleeGoal = new MeleeAttackGoal(this, 1.2D, false);

    protected AbstractSkeleton(EntityType<? extends AbstractSkeleton> type, Level level) { super(type, level); this.m_32164_(); }

    public static AttributeSupplier.Builder m_32166_() { return Monster.m_33035_().m_22268_(Attributes.f_22279_, 0.25D); } // createAttributes

    @Override
    protected void m_8099_() {
        this.f_21345_.m_25352_(5, new WaterAvoidingRandomStrollGoal(this, 1.0D));
        this.f_21345_.m_25352_(6, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.f_21345_.m_25352_(6, new RandomLookAroundGoal(this));
        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this));
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
        this.f_21346_.m_25352_(3, new NearestAttackableTargetGoal<>(this, IronGolem.class, true));
    }

    /** The weapon it spawns with. */
    protected ItemStack spawnWeapon() { return new ItemStack(Items.f_42411_); }

    @Override
    public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType reason, SpawnGroupData data, CompoundTag tag) { // finalizeSpawn
        data = super.m_6518_(level, difficulty, reason, data, tag);
        this.m_8061_(EquipmentSlot.MAINHAND, this.spawnWeapon());
        return data;
    }

    @Override
    public void m_8061_(EquipmentSlot slot, ItemStack stack) {  // setItemSlot
        super.m_8061_(slot, stack);
        this.m_32164_();
    }

    public void m_32164_() {                                    // reassessWeaponGoal
        if (this.bowGoal == null || this.m_9236_() == null || this.m_9236_().f_46443_) return;
        this.f_21345_.m_25363_(this.meleeGoal);
        this.f_21345_.m_25363_(this.bowGoal);
        this.f_21345_.m_25352_(4, this.m_21205_().m_41720_() instanceof BowItem ? this.bowGoal : this.meleeGoal);
    }

    /** Shoots an arrow at the target. */
    @Override
    public void m_6504_(LivingEntity target, float power) {
        // The power argument is ignored here, while in Minecraft it scales the arrow's damage.
        Arrow arrow = new Arrow(this.m_9236_(), this);
        double dx = target.m_20185_() - this.m_20185_(), dz = target.m_20189_() - this.m_20189_();
        double dy = target.m_20227_(0.3333333333333333D) - arrow.m_20186_();
        // Minecraft derives this spread from the difficulty, 14 minus 4 per level, which gives 10
        // on easy and 2 on hard.
        arrow.m_6686_(dx, dy + Math.sqrt(dx * dx + dz * dz) * 0.2D, dz, 1.6F, 6.0F); // the spread of normal difficulty
        this.m_9236_().m_7967_(arrow);
    }
}
