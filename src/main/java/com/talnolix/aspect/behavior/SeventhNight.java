/*
 * Implements the Seventh Night aspect: five slot-indexed abilities, a per-second flaw that
 * punishes the holder for being far from water, and a timed curse that moves between entities and
 * hits hard when its deadline passes. The curse lives as an absolute game-time deadline in each
 * entity's persistent data, so it survives reloads, while the static CURSED set lets the server
 * tick find cursed non-players without scanning every level. Players are found for the curse by
 * walking the player list instead. Abilities, the hurt and death handlers and the server tick all
 * change the curse only through curse, lift and handOn, which keep the stored tag and CURSED in
 * step. The DRY and RELIEF buffs link the flaw to the grasp ability and to essence regeneration.
 */
package com.talnolix.aspect.behavior;

import com.talnolix.TalnoLix;
import com.talnolix.aspect.AspectBehavior;
import com.talnolix.aspect.AspectTuning;
import com.talnolix.aspect.AspectTuningLoader;
import com.talnolix.aspect.Aspects;
import com.talnolix.aspect.Buffs;
import com.talnolix.aspect.HorrorSync;
import com.talnolix.aspect.Targeting;
import com.talnolix.soul.SoulData;
import com.talnolix.spell.Spell;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "shadowslave")
public class SeventhNight implements AspectBehavior {

    public static final ResourceLocation REEL = TalnoLix.id("cursed_reel");

    private static final String GRANTED = "shadowslave_seventh_night";
    /**
     * Persistent-data key holding the game time at which the curse strikes, not a countdown, so no
     * per-tick decrement is needed.
     */
    private static final String CURSE_UNTIL = "shadowslave_seven_days_until";
    private static final String RELIEF = "seventh_night_relief";
    private static final String DRY = "seventh_night_dry";

    private static final DustParticleOptions MURK = new DustParticleOptions(new Vector3f(0.16F, 0.32F, 0.36F), 1.2F);
    private static final DustParticleOptions STATIC = new DustParticleOptions(new Vector3f(0.75F, 0.78F, 0.8F), 0.8F);

    // Entities carrying the seven-day curse; pruned once they are removed or dead.
    private static final Set<LivingEntity> CURSED = new HashSet<>();

    @Override
    public boolean use(ServerPlayer sp, SoulData data, int slot, AspectTuning.Ability a, AspectTuning tuning) {
        // Slots 0 to 4 map to the five abilities; any other slot does nothing and reports failure.
        return switch (slot) {
            case 0 -> grasp(sp, data, a, tuning);
            case 1 -> veil(sp, a);
            case 2 -> well(sp, a);
            case 3 -> passItOn(sp, a);
            case 4 -> sevenDays(sp, a);
            default -> false;
        };
    }

    // --- the flaw --------------------------------------------------------------
    // Away from water the Aspect weakens its holder and slows essence regeneration.

    @Override
    public void tickSecond(ServerPlayer sp, SoulData data, AspectTuning tuning) {
        HorrorKit.gift(sp, data, GRANTED, REEL, "aspect.shadowslave.seventh_night.granted");
        AspectTuning.Params flaw = tuning.flaw();

        // water breathing always, dolphin's grace while in water
        sp.m_7292_(new MobEffectInstance(MobEffects.f_19608_, 60, 0, false, false, false));
        if (sp.m_20069_()) sp.m_7292_(new MobEffectInstance(MobEffects.f_19593_, 60, 0, false, false, false));

        // invisible entities nearby show up to it as static
        float sight = flaw.getFloat("sight_radius", 16.0F);
        for (LivingEntity e : sp.m_284548_().m_6443_(LivingEntity.class, sp.m_20191_().m_82400_(sight),
                other -> other != sp && other.m_6084_() && other.m_20145_())) {
            sp.m_284548_().m_8624_(sp, STATIC, false, e.m_20185_(), e.m_20186_() + e.m_20206_() / 2.0F,
                    e.m_20189_(), 8, e.m_20205_() / 2.0F, e.m_20206_() / 2.0F, e.m_20205_() / 2.0F, 0.0);
        }

        // RELIEF, set by a grasp near water, counts as being near water until it expires, so the
        // holder can act away from water for a while.
        boolean near = Buffs.active(sp, RELIEF) || sp.m_20071_() || waterNear(sp, wellRange(sp, flaw));
        if (near) {
            Buffs.end(sp, DRY);
        } else {
            // The whisper is sent only on the first second away, while DRY is not yet running;
            // later seconds just refresh it.
            if (!Buffs.active(sp, DRY)) Spell.whisper(sp, "aspect.shadowslave.seventh_night.far");
            // DRY and the effect last 40 ticks, longer than the one-second gap between calls, so
            // they stay up while the holder remains dry and lapse soon after it returns.
            Buffs.start(sp, DRY, 40);
            sp.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 40, flaw.getInt("dry_weakness", 0), false, false, true));
        }
    }

    private static int wellRange(ServerPlayer sp, AspectTuning.Params f) {
        // With the defaults the holder counts as near water within 16 blocks, or 16 + 8 = 24 when
        // carrying the reel.
        return f.getInt("well_range", 16) + (HorrorKit.carrying(sp, REEL) ? f.getInt("reel_well_range", 8) : 0);
    }

    @Override
    public float essenceRegenMultiplier(ServerPlayer sp, SoulData data, AspectTuning tuning) {
        // Read by essence regeneration: while DRY runs, regeneration is scaled by dry_regen,
        // halved by default.
        return Buffs.active(sp, DRY) ? tuning.flaw().getFloat("dry_regen", 0.5F) : 1.0f;
    }

    private static boolean waterNear(ServerPlayer sp, int range) {
        return findWater(sp.m_9236_(), sp.m_20183_(), range, 8) != null;
    }

    @Nullable
    private static BlockPos findWater(Level level, BlockPos at, int range, int upDown) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int r = 0; r <= range; r++) {
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    // Inner cells were already checked at a smaller r; r = 0 gives the single
                    // centre column.
                    if (Math.abs(dx) != r && Math.abs(dz) != r) continue; // the shell only
                    // The shift applies to the sum, giving the chunk coordinate of the column;
                    // columns that fail this chunk check are skipped instead of being read.
                    if (!level.m_7232_(at.m_123341_() + dx >> 4, at.m_123343_() + dz >> 4)) continue;
                    for (int dy = -upDown; dy <= upDown; dy++) {
                        p.m_122178_(at.m_123341_() + dx, at.m_123342_() + dy, at.m_123343_() + dz);
                        // The position is mutable and reused, so an immutable copy is returned.
                        if (level.m_6425_(p).m_205070_(FluidTags.f_13131_)) return p.m_7949_();
                    }
                }
            }
        }
        return null;
    }

    private boolean grasp(ServerPlayer sp, SoulData data, AspectTuning.Ability a, AspectTuning tuning) {
        // With the reel and default tuning the reach becomes 16 * 1.5 = 24 blocks.
        float range = a.getFloat("range", 16.0F) * (HorrorKit.carrying(sp, REEL) ? tuning.flaw().getFloat("reel_grasp", 1.5F) : 1.0f);
        LivingEntity target = Targeting.lookTarget(sp, range);
        if (target == null) { Spell.whisper(sp, "aspect.shadowslave.horror.no_target"); return false; }
        ServerLevel level = sp.m_284548_();

        Ascended.line(level, sp.m_146892_().m_82520_(0, -0.3, 0),
                target.m_20182_().m_82520_(0, target.m_20206_() / 2.0F, 0), MURK);

        // Players are always pulled; only non-player targets judged mighty resist, and they still
        // take the damage below.
        if (!(target instanceof Player) && Hellbreaker.mighty(target)) {
            // cannot be pulled
        } else {
            Vec3 d = sp.m_20182_().m_82546_(target.m_20182_());
            // The pull is proportional to distance: a target 10 blocks away gets a horizontal push
            // of 10 * 0.28 = 2.8 toward the caster.
            Vec3 pull = d.m_82490_(a.getFloat("pull", 0.28F));
            // Vertical motion is at least 0.3 so the target is lifted off the ground instead of
            // dragged along it.
            target.m_20334_(pull.f_82479_, Math.max(0.3, pull.f_82480_), pull.f_82481_);
            target.f_19864_ = true;
            target.m_147207_(new MobEffectInstance(MobEffects.f_19597_, 40, 1), sp);
        }
        Ascended.hit(sp, target, a.getFloat("damage", 5.0F) * HorrorKit.rankScale(data, a));
        level.m_8767_(ParticleTypes.f_123803_, target.m_20185_(), target.m_20186_() + 1.0, target.m_20189_(),
                20, 0.3, 0.5, 0.3, 0.0);
        level.m_5594_(null, target.m_20183_(), SoundEvents.f_11816_, SoundSource.PLAYERS, 1.2f, 0.7f);

        // A grasp made near water grants RELIEF, 600 ticks by default, which tickSecond treats as
        // being near water, and ends any DRY state at once.
        if (sp.m_20071_() || waterNear(sp, wellRange(sp, tuning.flaw()))) {
            Buffs.start(sp, RELIEF, tuning.flaw().getInt("relief_ticks", 600));
            Buffs.end(sp, DRY);
        }
        return true;
    }

    private boolean veil(ServerPlayer sp, AspectTuning.Ability a) {
        ServerLevel level = sp.m_284548_();
        int ticks = a.getInt("ticks", 60);
        // Every enemy in the radius gets both effects for the same duration. Seventh Night holders
        // cannot receive the first of them because of onEffectApplicable.
        for (LivingEntity e : Ascended.enemies(sp, sp.m_20182_(), a.getFloat("radius", 8.0F))) {
            e.m_147207_(new MobEffectInstance(MobEffects.f_19610_, ticks, 0), sp);
            e.m_147207_(new MobEffectInstance(MobEffects.f_19597_, ticks, 0), sp);
            // Players get a client-side static effect for the same ticks; non-mighty mobs lose
            // their current target.
            if (e instanceof ServerPlayer victim) HorrorSync.staticFor(victim, ticks);
            else if (e instanceof Mob m && !Hellbreaker.mighty(m)) m.m_6710_(null);
            level.m_8767_(STATIC, e.m_20185_(), e.m_20186_() + e.m_20206_() / 2.0F, e.m_20189_(),
                    20, 0.3, 0.5, 0.3, 0.0);
        }
        level.m_8767_(STATIC, sp.m_20185_(), sp.m_20186_() + 1.0, sp.m_20189_(), 80, 3.0, 1.0, 3.0, 0.0);
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_11738_, SoundSource.PLAYERS, 1.2f, 2.0f);
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_11768_, SoundSource.PLAYERS, 1.0f, 2.0f);
        return true;
    }

    private boolean well(ServerPlayer sp, AspectTuning.Ability a) {
        ServerLevel level = sp.m_284548_();
        int range = a.getInt("range", 32);
        Vec3 eye = sp.m_146892_();
        // The ray stops at fluids of any kind, so looking at a water surface hits the water block
        // itself.
        BlockHitResult hit = level.m_45547_(new ClipContext(eye, eye.m_82549_(sp.m_20154_().m_82490_(range)),
                ClipContext.Block.OUTLINE, ClipContext.Fluid.ANY, sp));

        BlockPos water = null;
        if (hit.m_6662_() == HitResult.Type.BLOCK) {
            // If the ray hit something other than water, the search is limited to 6 blocks around
            // the hit.
            water = level.m_6425_(hit.m_82425_()).m_205070_(FluidTags.f_13131_)
                    ? hit.m_82425_() : findWater(level, hit.m_82425_(), 6, 6);
        }
        // Fallback when the ray found nothing: the player's own surroundings up to the full range,
        // 12 blocks vertically.
        if (water == null) water = findWater(level, sp.m_20183_(), range, 12);
        // The fallback search ranges over squares, so corners can lie beyond range; squared
        // distance is compared with range squared, 32 * 32 = 1024 by default.
        if (water == null || water.m_123331_(sp.m_20183_()) > (double) range * range) {
            Spell.whisper(sp, "aspect.shadowslave.seventh_night.no_water");
            return false;
        }
        // come out at the top of the column
        BlockPos top = water;
        while (level.m_6425_(top.m_7494_()).m_205070_(FluidTags.f_13131_)) top = top.m_7494_();

        level.m_8767_(MURK, sp.m_20185_(), sp.m_20186_() + 1.0, sp.m_20189_(), 30, 0.3, 0.6, 0.3, 0.0);
        // Centred on the block horizontally and 0.9 above its base, then pushed up by the motion
        // set on the next line.
        HorrorKit.blink(sp, new Vec3(top.m_123341_() + 0.5, top.m_123342_() + 0.9, top.m_123343_() + 0.5));
        sp.m_20334_(0.0, 0.35, 0.0);
        sp.f_19864_ = true;
        level.m_8767_(ParticleTypes.f_123769_, sp.m_20185_(), sp.m_20186_() + 0.5, sp.m_20189_(),
                60, 0.5, 0.2, 0.5, 0.1);
        level.m_8767_(MURK, sp.m_20185_(), sp.m_20186_() + 1.0, sp.m_20189_(), 30, 0.3, 0.6, 0.3, 0.0);
        for (LivingEntity e : Ascended.enemies(sp, sp.m_20182_(), a.getFloat("radius", 6.0F))) {
            e.m_147207_(new MobEffectInstance(MobEffects.f_19597_, a.getInt("ticks", 60), a.getInt("slowness", 2)), sp);
            e.m_147207_(new MobEffectInstance(MobEffects.f_19613_, a.getInt("ticks", 60), 0), sp);
        }
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_12278_, SoundSource.PLAYERS, 1.2f, 0.6f);
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_11815_, SoundSource.PLAYERS, 1.4f, 0.5f);
        return true;
    }

    private boolean passItOn(ServerPlayer sp, AspectTuning.Ability a) {
        LivingEntity target = Targeting.lookTarget(sp, a.getFloat("range", 16.0F));
        if (target == null) { Spell.whisper(sp, "aspect.shadowslave.horror.no_target"); return false; }
        ServerLevel level = sp.m_284548_();
        int moved = 0;
        // Each party member within ally_radius has harmful effects moved to the target, and the
        // caster is treated like any other member.
        for (ServerPlayer holder : Ascended.party(sp, a.getFloat("ally_radius", 8.0F))) {
            moved += passFrom(holder, target, sp);
            // a cursed party member hands the seven-day curse on to the target
            if (holder != sp && curseTicks(holder) > 0) {
                handOn(holder, target, level, AspectTuningLoader.get(Aspects.SEVENTH_NIGHT).fifth());
                moved++;
            } else if (curseTicks(holder) > 0) {
                handOn(holder, target, level, AspectTuningLoader.get(Aspects.SEVENTH_NIGHT).fifth());
                moved++;
            }
        }
        // Fails only when no effect and no curse moved; nothing was spent in that case.
        if (moved == 0) {
            Spell.whisper(sp, "aspect.shadowslave.seventh_night.nothing_to_pass");
            return false;
        }
        Ascended.line(level, sp.m_146892_().m_82520_(0, -0.3, 0),
                target.m_20182_().m_82520_(0, target.m_20206_() / 2.0F, 0), MURK);
        level.m_5594_(null, target.m_20183_(), SoundEvents.f_11880_, SoundSource.PLAYERS, 0.5f, 1.2f);
        return true;
    }

    /**
     * Effects are collected first and removed afterwards, because removing them while iterating
     * the holder's live effect collection would break the iteration.
     */
    private static int passFrom(ServerPlayer holder, LivingEntity target, ServerPlayer caster) {
        List<MobEffectInstance> ills = new ArrayList<>();
        for (MobEffectInstance i : holder.m_21220_()) {
            MobEffect effect = i.m_19544_();
            // Only harmful effects whose m_19572_ flag is set are moved.
            if (effect.m_19483_() == MobEffectCategory.HARMFUL && i.m_19572_()) ills.add(i);
        }
        for (MobEffectInstance i : ills) {
            holder.m_21195_(i.m_19544_());
            // The target gets a fresh instance with the same effect, remaining duration and
            // amplifier, credited to the caster.
            target.m_147207_(new MobEffectInstance(i.m_19544_(), i.m_19557_(), i.m_19564_()), caster);
        }
        return ills.size();
    }

    private boolean sevenDays(ServerPlayer sp, AspectTuning.Ability a) {
        LivingEntity target = Targeting.lookTarget(sp, a.getFloat("range", 24.0F));
        if (target == null) { Spell.whisper(sp, "aspect.shadowslave.horror.no_target"); return false; }
        // A target can carry only one curse; recasting on it is refused instead of resetting its
        // deadline.
        if (curseTicks(target) > 0) {
            Spell.whisper(sp, "aspect.shadowslave.seventh_night.already_cursed");
            return false;
        }
        // 8400 ticks by default, which is 420 seconds of game time.
        int ticks = a.getInt("ticks", 8400);
        curse(target, ticks);
        ServerLevel level = sp.m_284548_();
        level.m_8767_(STATIC, target.m_20185_(), target.m_20186_() + target.m_20206_() / 2.0F, target.m_20189_(),
                40, 0.4, 0.6, 0.4, 0.0);
        level.m_5594_(null, target.m_20183_(), SoundEvents.f_11880_, SoundSource.PLAYERS, 1.0f, 0.6f);
        if (target instanceof ServerPlayer victim) Spell.whisper(victim, "aspect.shadowslave.seventh_night.you_are_cursed");
        else Spell.whisper(sp, "aspect.shadowslave.seventh_night.cursed_it", target.m_5446_());
        return true;
    }

    // --- the curse's lifecycle ---------------------------------------------------

    public static int curseTicks(LivingEntity e) {
        CompoundTag tag = e.getPersistentData();
        if (!tag.m_128441_(CURSE_UNTIL)) return 0;
        // Remaining ticks, clamped at zero: a deadline of 10000 at game time 9400 gives 600. A
        // missing key and an expired deadline both give 0.
        return (int) Math.max(0, tag.m_128454_(CURSE_UNTIL) - e.m_9236_().m_46467_());
    }

    private static void curse(LivingEntity e, int ticks) {
        e.getPersistentData().m_128356_(CURSE_UNTIL, e.m_9236_().m_46467_() + ticks);
        // Added for the server tick's scan; players are added too but are skipped there and
        // checked through their tags.
        CURSED.add(e);
    }

    private static void lift(LivingEntity e) {
        e.getPersistentData().m_128473_(CURSE_UNTIL);
        CURSED.remove(e);
        // Zero seconds lets a cursed player's display clear.
        if (e instanceof ServerPlayer sp) HorrorSync.curseSeconds(sp, 0);
    }

    /** The new carrier gets the remaining time, but never less than the tuned minimum. */
    private static void handOn(LivingEntity from, LivingEntity to, ServerLevel level, AspectTuning.Ability a) {
        // The receiver gets at least min_ticks_after_pass: with 300 ticks left and the default
        // 1200, the new carrier gets 1200. The giver is cleared before the receiver is cursed.
        int left = Math.max(curseTicks(from), a.getInt("min_ticks_after_pass", 1200));
        lift(from);
        curse(to, left);
        level.m_8767_(STATIC, to.m_20185_(), to.m_20186_() + to.m_20206_() / 2.0F, to.m_20189_(),
                30, 0.4, 0.6, 0.4, 0.0);
        level.m_5594_(null, to.m_20183_(), SoundEvents.f_11880_, SoundSource.PLAYERS, 0.6f, 1.0f);
        if (from instanceof ServerPlayer was) Spell.whisper(was, "aspect.shadowslave.seventh_night.passed_off");
        if (to instanceof ServerPlayer now) Spell.whisper(now, "aspect.shadowslave.seventh_night.you_are_cursed");
    }

    /** Lifts the curse and deals its damage once the time has run out. */
    private static void strike(LivingEntity e, ServerLevel level, AspectTuning.Ability a) {
        lift(e);
        float damage = a.getFloat("damage", 60.0F);
        // Mighty non-players take a share of their maximum health instead, capped: 500 maximum
        // health * 0.2 = 100, cut down to the cap of 80.
        if (!(e instanceof Player) && Hellbreaker.mighty(e))
            damage = Math.min(a.getFloat("boss_cap", 80.0F), e.m_21233_() * a.getFloat("boss_share", 0.2F));
        e.f_19802_ = 0;
        e.m_6469_(level.m_269111_().m_269425_(), damage);
        level.m_8767_(MURK, e.m_20185_(), e.m_20186_() + e.m_20206_() / 2.0F, e.m_20189_(), 60, 0.5, 0.8, 0.5, 0.0);
        level.m_5594_(null, e.m_20183_(), SoundEvents.f_11881_, SoundSource.PLAYERS, 1.2f, 0.6f);
        if (e instanceof ServerPlayer sp) Spell.whisper(sp, "aspect.shadowslave.seventh_night.time_up");
    }

    @SubscribeEvent
    public static void onHurt(LivingHurtEvent event) {
        // Any hit whose causing entity is living and is not the victim itself can move the curse,
        // including hits from the wider code, not only abilities.
        if (!(event.getSource().m_7639_() instanceof LivingEntity from) || from == event.getEntity()) return;
        if (!(from.m_9236_() instanceof ServerLevel level) || curseTicks(from) <= 0) return;
        // The attacker's curse moves to the victim with the hand-on minimum, so hitting back
        // returns it.
        handOn(from, event.getEntity(), level, AspectTuningLoader.get(Aspects.SEVENTH_NIGHT).fifth());
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        // Dying while cursed only clears the curse; no strike damage is dealt.
        if (curseTicks(event.getEntity()) > 0) lift(event.getEntity());
    }

    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        // A cursed mob loaded back into a level rejoins CURSED, so its stored deadline still strikes.
        if (event.getLevel() instanceof ServerLevel && event.getEntity() instanceof LivingEntity e
                && !(e instanceof Player) && e.getPersistentData().m_128441_(CURSE_UNTIL)) CURSED.add(e);
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs at the end of every twentieth server tick, once a second.
        if (event.phase != TickEvent.Phase.END || event.getServer().m_129921_() % 20 != 0) return;
        AspectTuning.Ability a = AspectTuningLoader.get(Aspects.SEVENTH_NIGHT).fifth();
        for (ServerPlayer sp : event.getServer().m_6846_().m_11314_()) {
            // Players are checked by their tag each time, so a cursed player who logs back in is
            // still found without onJoin.
            if (!sp.getPersistentData().m_128441_(CURSE_UNTIL)) continue;
            int left = curseTicks(sp);
            // Rounds up to whole seconds for display: 21 ticks left shows as 2 seconds.
            if (left > 0) HorrorSync.curseSeconds(sp, (left + 19) / 20);
            else strike(sp, sp.m_284548_(), a);
        }
        // Dead or removed entities are dropped from CURSED here, which is the pruning the field
        // comment refers to.
        Iterator<LivingEntity> it = CURSED.iterator();
        // Expired entities are gathered and struck after the loop, because strike calls lift,
        // which removes them from CURSED and would break the running iterator.
        List<LivingEntity> due = new ArrayList<>();
        while (it.hasNext()) {
            LivingEntity e = it.next();
            if (e.m_213877_() || !e.m_6084_()) { it.remove(); continue; }
            if (e instanceof Player) continue; // players are handled above
            if (curseTicks(e) <= 0) { due.add(e); continue; }
            if (e.m_9236_() instanceof ServerLevel level) {
                // Cursed non-players with time left emit a little static above their heads each
                // second.
                level.m_8767_(STATIC, e.m_20185_(), e.m_20186_() + e.m_20206_(), e.m_20189_(), 3, 0.2, 0.1, 0.2, 0.0);
            }
        }
        for (LivingEntity e : due) {
            if (e.m_9236_() instanceof ServerLevel level) strike(e, level, a);
        }
    }

    @SubscribeEvent
    public static void onEffectApplicable(MobEffectEvent.Applicable event) {
        // Only the one effect that veil applies is affected; every other effect is left alone.
        if (event.getEffectInstance().m_19544_() != MobEffects.f_19610_) return;
        if (event.getEntity() instanceof ServerPlayer sp && HorrorKit.is(sp, Aspects.SEVENTH_NIGHT))
            event.setResult(Event.Result.DENY);
    }

    @Override
    public void onLogout(ServerPlayer sp) {
        // Both timed states are cleared at logout so none carry over to the next session.
        Buffs.end(sp, RELIEF);
        Buffs.end(sp, DRY);
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // CURSED is static and holds entity references, so it is emptied when the server stops;
        // entities that still have a tag rejoin through onJoin after the next load.
        CURSED.clear();
    }
}
