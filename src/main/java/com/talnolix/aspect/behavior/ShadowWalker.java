/*
 * Gives a player two shadow abilities plus light-dependent passives. use sends slot 0 to
 * shadowStep, which follows the look ray to a block face, finds a spot with two open blocks via
 * standingSpot and open, and teleports there only if that spot is dark enough; every other slot
 * goes to companion, which toggles a ShadowCompanion tracked in the static COMPANIONS map that
 * currentCompanion and onLogout also read. tickSecond adds or removes the dark-speed modifier and
 * drains essence in bright light, and onDealDamage uses the same isBright threshold to cut
 * outgoing damage.
 */
package com.talnolix.aspect.behavior;

import com.talnolix.aspect.AspectBehavior;
import com.talnolix.aspect.AspectTuning;
import com.talnolix.entity.ShadowCompanion;
import com.talnolix.registry.ModEntities;
import com.talnolix.soul.SoulData;
import com.talnolix.spell.Spell;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Shadow Walker. Steps through shadows and summons a shadow companion; faster in the
 * dark, drained and weakened in bright light. Behaviour is all tuning-driven.
 */
public class ShadowWalker implements AspectBehavior {
    /** Id of the movement-speed modifier granted in darkness. */
    private static final UUID DARK_SPEED_ID = UUID.fromString("2a7f8c31-6d4e-4b1a-9f02-5e3c1d7b8a01");

    /** One active companion per player, keyed by owner. */
    private static final Map<UUID, UUID> COMPANIONS = new HashMap<>();

    @Override
    public boolean use(ServerPlayer sp, SoulData data, int slot, AspectTuning.Ability a, AspectTuning tuning) {
        // Any slot other than 0, not just 1, runs the companion toggle.
        return slot == 0 ? shadowStep(sp, a) : companion(sp, a);
    }

    private boolean shadowStep(ServerPlayer sp, AspectTuning.Ability a) {
        ServerLevel level = sp.m_284548_();
        HitResult look = sp.m_19907_(a.getInt("range", 16), 1F, false);
        // Entity hits and misses fail here with a whisper; the pattern also binds hit for the next
        // step.
        if (look.m_6662_() != HitResult.Type.BLOCK || !(look instanceof BlockHitResult hit)) {
            Spell.whisper(sp, "ability.shadowslave.shadow_step.no_target");
            return false;
        }

        // Search starts at the block touching the struck face, e.g. the top face of a block at
        // y=64 gives start y=65, then standingSpot tries 65, 66 and 64.
        BlockPos dest = standingSpot(level, hit.m_82425_().m_121945_(hit.m_82434_()));
        if (dest == null) {
            Spell.whisper(sp, "ability.shadowslave.shadow_step.no_room");
            return false;
        }
        // Light is read at the chosen feet block; with the default 7, level 8 or more refuses the
        // step.
        if (level.m_46803_(dest) > a.getInt("max_light", 7)) {
            Spell.whisper(sp, "ability.shadowslave.shadow_step.too_bright");
            return false;
        }

        // Captured before teleporting so the first puff and sound mark the departure point.
        Vec3 from = sp.m_20182_();
        puff(level, from);
        // Adding 0.5 centres the player on the block; current yaw and pitch are kept.
        sp.f_8906_.m_9774_(dest.m_123341_() + 0.5, dest.m_123342_(), dest.m_123343_() + 0.5, sp.m_146908_(), sp.m_146909_());
        sp.m_183634_();
        puff(level, sp.m_20182_());
        level.m_6263_(null, from.f_82479_, from.f_82480_, from.f_82481_, SoundEvents.f_11852_, SoundSource.PLAYERS, 0.6F, 0.5F);
        level.m_6263_(null, sp.m_20185_(), sp.m_20186_(), sp.m_20189_(), SoundEvents.f_11852_, SoundSource.PLAYERS, 0.6F, 0.5F);
        return true;
    }

    /** The first of start, the block above and the block below with two open blocks stacked, or null. */
    @Nullable
    private static BlockPos standingSpot(ServerLevel level, BlockPos start) {
        for (BlockPos p : new BlockPos[]{start, start.m_7494_(), start.m_7495_()}) {
            // Both the feet block and the one above must be open, so the player needs two blocks
            // of headroom.
            if (open(level, p) && open(level, p.m_7494_())) return p;
        }
        return null;
    }

    private static boolean open(ServerLevel level, BlockPos pos) {
        // A position counts as open when the shape returned for its block state is empty.
        return level.m_8055_(pos).m_60812_(level, pos).m_83281_();
    }

    private static void puff(ServerLevel level, Vec3 at) {
        level.m_8767_(ParticleTypes.f_123755_, at.f_82479_, at.f_82480_ + 1D, at.f_82481_, 20, 0.3, 0.6, 0.3, 0.02);
        level.m_8767_(ParticleTypes.f_123765_, at.f_82479_, at.f_82480_ + 1D, at.f_82481_, 12, 0.3, 0.6, 0.3, 0.02);
    }

    private boolean companion(ServerPlayer sp, AspectTuning.Ability a) {
        // Toggle: dismiss an existing shadow first.
        ShadowCompanion existing = currentCompanion(sp);
        if (existing != null) {
            existing.fade();
            COMPANIONS.remove(sp.m_20148_());
            return false; // dismissal costs nothing
        }

        ServerLevel level = sp.m_284548_();
        ShadowCompanion shadow = ModEntities.SHADOW_COMPANION.get().m_20615_(level);
        // If the entity cannot be created, nothing is placed or recorded.
        if (shadow == null) return false;

        Vec3 look = sp.m_20154_();
        // Placed 1.5 blocks ahead along the look vector's horizontal parts only, at the player's
        // own height.
        shadow.m_7678_(sp.m_20185_() + look.f_82479_ * 1.5, sp.m_20186_(), sp.m_20189_() + look.f_82481_ * 1.5, sp.m_146908_(), 0);
        shadow.bind(sp, a.getInt("duration", 900));
        level.m_7967_(shadow);
        // Keyed by owner id; a summon overwrites any stale entry for that player.
        COMPANIONS.put(sp.m_20148_(), shadow.m_20148_());
        puff(level, shadow.m_20182_());
        level.m_6263_(null, shadow.m_20185_(), shadow.m_20186_(), shadow.m_20189_(),
                SoundEvents.f_12052_, SoundSource.PLAYERS, 1.0F, 0.6F);
        return true;
    }

    @Nullable
    private static ShadowCompanion currentCompanion(ServerPlayer sp) {
        UUID id = COMPANIONS.get(sp.m_20148_());
        if (id == null) return null;
        Entity entity = sp.m_284548_().m_8791_(id);
        // Stale entries for a removed or dead companion yield null but stay in the map until
        // overwritten or removed at logout.
        return (entity instanceof ShadowCompanion sc && sc.m_6084_()) ? sc : null;
    }

    @Override
    public void tickSecond(ServerPlayer sp, SoulData data, AspectTuning tuning) {
        int light = sp.m_9236_().m_46803_(sp.m_20183_());
        // Dark uses the primary threshold while bright uses the flaw threshold; with defaults 7
        // and 13, light 8 to 12 gives neither the speed bonus nor the drain.
        boolean dark = light <= tuning.primary().getInt("max_light", 7);

        // Dark-speed: movement-speed attribute modifier, only touched on change.
        setDarkSpeed(sp, dark ? tuning.flaw().getFloat("dark_speed_bonus", 0.15F) : 0F);

        // Light aversion: bright light drains essence; dealt damage is reduced in onDealDamage.
        if (isBright(sp, tuning)) {
            // No floor is applied here; the default removes 2 essence per call.
            data.setEssence(data.getEssence() - tuning.flaw().getFloat("essence_drain", 2.0F));
            // Only calls landing on a tick count divisible by 100 whisper, so the warning is not
            // repeated every call.
            if (sp.f_19797_ % 100 == 0) Spell.whisper(sp, "flaw.shadowslave.shadow_walker");
        }
    }

    @Override
    public float onDealDamage(ServerPlayer sp, LivingEntity target, DamageSource src,
                              float damage, AspectTuning tuning) {
        // With the default 0.2 penalty, a 10-damage hit becomes 8.
        return isBright(sp, tuning) ? damage * (1F - tuning.flaw().getFloat("damage_penalty", 0.2F)) : damage;
    }

    private static boolean isBright(ServerPlayer sp, AspectTuning tuning) {
        // The comparison is inclusive, so light exactly 13 counts as bright.
        return sp.m_9236_().m_46803_(sp.m_20183_()) >= tuning.flaw().getInt("bright_light", 13);
    }

    private static void setDarkSpeed(ServerPlayer sp, float bonus) {
        AttributeInstance speed = sp.m_21051_(Attributes.f_22279_);
        if (speed == null) return;
        // The bonus value is never compared, so a changed tuning value applies only after the
        // modifier is removed and added again.
        boolean has = speed.m_22111_(DARK_SPEED_ID) != null;
        if (bonus > 0 && !has) {
            // MULTIPLY_BASE means 0.15 adds 15% of base movement speed.
            speed.m_22118_(new AttributeModifier(DARK_SPEED_ID, "Shadow Walker darkness",
                    bonus, AttributeModifier.Operation.MULTIPLY_BASE));
        } else if (bonus <= 0 && has) {
            speed.m_22120_(DARK_SPEED_ID);
        }
    }

    @Override
    public void onLogout(ServerPlayer sp) {
        ShadowCompanion existing = currentCompanion(sp);
        if (existing != null) existing.fade();
        // The entry is removed even when no live companion was found, clearing stale ids.
        COMPANIONS.remove(sp.m_20148_());
        // Removing the modifier keeps the darkness speed from persisting once this behaviour stops
        // ticking.
        setDarkSpeed(sp, 0F);
    }
}
