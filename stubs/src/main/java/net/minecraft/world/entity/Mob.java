// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.JumpControl;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.pathfinder.BlockPathTypes;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;

/**
 * Imitates the Minecraft mob: one server AI step runs the target and goal selectors, the
 * navigation, the mob's own step and the jump control, and a despawn check runs before each tick.
 * Several of the game's behaviours are left out, as noted below.
 */
public abstract class Mob extends net.minecraft.world.entity.LivingEntity {
    public final GoalSelector f_21345_ = new GoalSelector();   // goalSelector
    public final GoalSelector f_21346_ = new GoalSelector();   // targetSelector
    protected int f_21364_;                                     // xpReward
    protected LookControl f_21365_;                             // lookControl
    protected MoveControl f_21342_;                             // moveControl
    protected JumpControl f_21343_;                             // jumpControl
    protected PathNavigation f_21344_;                          // navigation
    @Nullable private LivingEntity target;
    private boolean persistenceRequired, noAi, aggressive, canPickUpLoot;
    @Nullable private Entity leashHolder;
    private final Map<EquipmentSlot, Float> dropChances = new EnumMap<>(EquipmentSlot.class);
    private final Map<BlockPathTypes, Float> pathfindingMalus = new EnumMap<>(BlockPathTypes.class);
    private BlockPos restrictCenter = BlockPos.f_121853_;
    private float restrictRadius = -1.0F;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.f_21365_ = new LookControl(this);
        this.f_21342_ = new MoveControl(this);
        this.f_21343_ = new JumpControl(this);
        this.f_21344_ = this.m_6037_(level);
        if (level != null && !level.f_46443_) this.m_8099_();
    }

    public static AttributeSupplier.Builder m_21552_() {         // createMobAttributes
        return LivingEntity.m_21183_().m_22268_(Attributes.f_22277_, 16.0D);
    }

    protected void m_8099_() {}                                  // registerGoals
    protected void m_8024_() {}                                  // customServerAiStep
    protected PathNavigation m_6037_(Level level) { return new GroundPathNavigation(this, level); } // createNavigation

    /** Server AI step: targets, goals, a step along the navigation's path, the mob's own step, then the jump asked for (jumping). */
    @Override
    protected void m_6140_() {
        this.f_21346_.m_25373_();
        this.f_21345_.m_25373_();
        if (this.f_21344_ != null) this.f_21344_.tick();
        this.m_8024_();
        // Unlike Minecraft, which ticks the move and look controls just before the jump control,
        // this stub never ticks those two controls.
        this.f_21343_.m_8124_();
    }

    /** Despawns first, as the host's level does before each mob tick. */
    @Override
    public void m_8119_() {
        if (!this.m_9236_().f_46443_) { this.checkDespawn(); if (this.m_213877_()) return; }
        super.m_8119_();
    }

    /** Peaceful removes mobs that despawn there; a mob neither persistent nor leashed goes when no player is within 128 blocks. */
    private void checkDespawn() {
        if (this.m_9236_().m_46791_() == Difficulty.PEACEFUL && this.m_8028_()) { this.m_146870_(); return; }
        if (this.persistenceRequired || this.m_21523_()) return;
        Player nearest = this.m_9236_().m_45930_(this, -1.0D);
        if (nearest == null) return;
        double d = nearest.m_20280_(this);
        // Minecraft also gives an idle mob a random chance to despawn when it is farther than its
        // category's no-despawn distance but within 128 blocks; this stub only removes mobs past
        // 128 blocks.
        if (d > 128.0D * 128.0D && this.m_6785_(d)) this.m_146870_();
    }

    public PathNavigation m_21573_() { return this.f_21344_; }  // getNavigation
    public LookControl m_21563_() { return this.f_21365_; }     // getLookControl
    public JumpControl m_21569_() { return this.f_21343_; }     // getJumpControl
    public int m_8132_() { return 40; }                          // getMaxHeadXRot

    @Nullable public LivingEntity m_5448_() { return this.target; } // getTarget
    public void m_6710_(@Nullable LivingEntity target) {            // setTarget, as Forge: cancellable change event
        LivingChangeTargetEvent ev = new LivingChangeTargetEvent(this, target, LivingChangeTargetEvent.LivingTargetType.MOB_TARGET);
        if (!MinecraftForge.EVENT_BUS.post(ev)) this.target = ev.getNewTarget();
    }
    @Nullable public LivingEntity getTarget() { return this.m_5448_(); }
    public void setTarget(@Nullable LivingEntity target) { this.m_6710_(target); }

    public void m_21530_() { this.persistenceRequired = true; } // setPersistenceRequired
    public boolean m_21532_() { return this.persistenceRequired; }
    public void m_21557_(boolean noAi) { this.noAi = noAi; }   // setNoAi
    @Override public boolean m_21515_() { return super.m_21515_() && !this.noAi; } // isEffectiveAi
    public void m_21561_(boolean aggressive) { this.aggressive = aggressive; }
    public boolean m_5912_() { return this.aggressive; }
    public void m_21553_(boolean can) { this.canPickUpLoot = can; }
    public void m_21409_(EquipmentSlot slot, float chance) { this.dropChances.put(slot, chance); } // setDropChance
    public void m_21441_(BlockPathTypes type, float malus) { this.pathfindingMalus.put(type, malus); } // setPathfindingMalus
    public void m_21446_(BlockPos center, int radius) { this.restrictCenter = center; this.restrictRadius = radius; } // restrictTo

    public boolean m_21523_() { return this.leashHolder != null; }           // isLeashed
    /**
     * Both arguments are ignored; Minecraft would also send the detach packet and drop a lead item
     * when asked.
     */
    public void m_21455_(boolean sendPacket, boolean dropLead) { this.leashHolder = null; } // dropLeash
    public boolean m_6573_(Player player) { return !this.m_21523_(); }        // canBeLeashed
    protected InteractionResult m_6071_(Player player, InteractionHand hand) { return InteractionResult.PASS; } // mobInteract
    @Override public InteractionResult m_6096_(Player player, InteractionHand hand) { return m_6084_() ? m_6071_(player, hand) : InteractionResult.PASS; } // interact: a living mob's mobInteract

    @Nullable protected SoundEvent m_7515_() { return null; }   // getAmbientSound
    public int m_8100_() { return 80; }                          // getAmbientSoundInterval
    public void m_8032_() {}                                     // playAmbientSound: no sound in the stand-in
    public boolean m_6914_(LevelReader level) { return level.m_45784_(this); } // checkSpawnObstruction
    public boolean m_6785_(double distanceSqr) { return true; } // removeWhenFarAway
    protected boolean m_8028_() { return false; }               // shouldDespawnInPeaceful
    protected boolean m_21527_() { return false; }              // isSunBurnTick: no sky light in the stand-in
    @Override public int m_213860_() { return this.f_21364_; }  // getExperienceReward

    @Nullable
    public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType reason,
                                  @Nullable SpawnGroupData data, @Nullable CompoundTag tag) { // finalizeSpawn
        // Minecraft also adds a random follow-range bonus and may make the mob left-handed; this
        // stub only hands back the group data.
        return data;
    }

    public static EquipmentSlot m_147233_(ItemStack stack) {     // getEquipmentSlotForItem
        if (stack.m_41720_() instanceof net.minecraft.world.item.ArmorItem armor) return armor.m_40402_();
        return stack.m_41720_() instanceof net.minecraft.world.item.ShieldItem ? EquipmentSlot.OFFHAND : EquipmentSlot.MAINHAND;
    }

    /** Hits the target with the mob's attack damage. */
    @Override
    public boolean m_7327_(Entity target) {                       // doHurtTarget
        // Minecraft also applies knockback, fire aspect and enchantment damage here; this stub
        // deals only the attack damage attribute.
        boolean hit = target.m_6469_(this.m_269291_().m_269333_(this), (float) this.m_21133_(Attributes.f_22281_));
        if (hit) this.m_21335_(target);                          // setLastHurtMob
        return hit;
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // Unlike Minecraft, equipment, drop chances, the leash and the left-handed flag are not
        // written.
        tag.m_128379_("PersistenceRequired", this.persistenceRequired);
        tag.m_128379_("CanPickUpLoot", this.canPickUpLoot);
        if (this.noAi) tag.m_128379_("NoAI", true);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        this.persistenceRequired = tag.m_128471_("PersistenceRequired");
        this.canPickUpLoot = tag.m_128471_("CanPickUpLoot");
        this.noAi = tag.m_128471_("NoAI");
    }
}
