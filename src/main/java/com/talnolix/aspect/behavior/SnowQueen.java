/*
 * Runs the Snow Queen aspect: five ability slots plus per-tick, per-second and damage hooks,
 * sharing static maps keyed by player UUID. Fear is a float from 0 to 100 held in FEAR.
 * onTakeDamage and tickSecond raise it, tickSecond drains it after calm_ticks without a counted
 * hit, and tick calls loseControl at 100, which seals abilities and drops fear to fear_after. Most
 * abilities place temporary blocks through freeze, which records the replaced block in ICE. The
 * server tick handler restores due entries every 10 ticks, and the stopping handler restores all
 * of them and thaws statues. Frozen Heart timers in HEARTS advance every tick, and Living Snow
 * summons are tracked in SNOW so dismiss can remove them.
 */
package com.talnolix.aspect.behavior;

import com.talnolix.TalnoLix;
import com.talnolix.aspect.AbilityFx;
import com.talnolix.aspect.Allies;
import com.talnolix.aspect.AspectBehavior;
import com.talnolix.aspect.AspectTuning;
import com.talnolix.aspect.AspectTuning.Ability;
import com.talnolix.aspect.AspectTuning.Params;
import com.talnolix.aspect.Aspects;
import com.talnolix.aspect.Buffs;
import com.talnolix.aspect.Targeting;
import com.talnolix.aspect.Transformations;
import com.talnolix.memory.Memories;
import com.talnolix.soul.Rank;
import com.talnolix.soul.SoulData;
import com.talnolix.spell.Spell;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.animal.SnowGolem;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.enchantment.FrostWalkerEnchantment;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.joml.Vector3f;

/**
 * The Snow Queen aspect.
 *
 * <p>The flaw is fear. It builds from damage taken, low health and being
 * crowded, and drains after a while without being hurt. At 100 it breaks
 * loose: a freezing burst hits everything nearby, friends included, and
 * her abilities are sealed for a while. Let It Go clears fear and holds it
 * at zero while it lasts, raising an ice palace around her. The coronation
 * gloves reduce both the fear she gains and the damage she deals.
 *
 * <p>Living Snow brings Olaf, who heals nearby allies, and at Transcendent
 * rank or during Let It Go also Marshmallow.
 */
@Mod.EventBusSubscriber(modid = "shadowslave")
public class SnowQueen implements AspectBehavior {

    /**
     * Public id used in three ways: granted once through Memories, checked as worn or held by
     * gloved, and looked up as owned in tickSecond.
     */
    public static final ResourceLocation GLOVES = TalnoLix.id("coronation_gloves");

    /**
     * Key of an int bit field in the persisted tag. tickSecond reads it, sets bits and writes it
     * back every second.
     */
    private static final String GRANTED = "shadowslave_snow_queen";
    /**
     * Buff id that drives the extra step height, together with LET_GO.
     */
    private static final String STAIRS = "snow_queen_stairs";
    /**
     * Buff id checked by nearly every hook. While it runs, fear is held at 0, damage taken adds no
     * fear and gloved hits are not reduced.
     */
    private static final String LET_GO = "snow_queen_let_it_go";
    /**
     * Buff id that blocks use before any cost check. loseControl starts it and Let It Go ends it.
     */
    private static final String SEALED = "snow_queen_sealed";
    /**
     * Added to a mob when it becomes a statue. onJoin thaws any mob that carries it but has no
     * STATUES entry.
     */
    private static final String STATUE_TAG = "shadowslave.ice_statue";
    /**
     * Added to every summon by spawn.
     */
    private static final String SNOW_TAG = "shadowslave.living_snow";

    /** Modifier id for the half-block step-up granted while the stairs
     *  or Let It Go are active. */
    private static final UUID STEP_ID = UUID.fromString("5b0d6c1e-7e47-4c39-9a51-0e15a5f1e0a7");

    /**
     * Pale dust used for rings, bolt lines, the Let It Go trail, statues and shatters.
     */
    private static final DustParticleOptions FROST =
            new DustParticleOptions(new Vector3f(0.62F, 0.86F, 1.0F), 1.3F);
    /**
     * Darker dust used only for Frozen Heart: the line to each target and the pulse particles.
     */
    private static final DustParticleOptions DEEP =
            new DustParticleOptions(new Vector3f(0.25F, 0.55F, 0.95F), 1.1F);

    /**
     * One Frozen Heart. start and end use the server tick counter, and end minus start is the
     * total that tickHearts uses to compute the stage.
     */
    private record Heart(LivingEntity target, int start, int end) {}
    /**
     * Thaw record for a statue, keyed in STATUES by the mob's UUID. until is a server tick.
     */
    private record Statue(ResourceKey<Level> dim, int until) {}
    /**
     * One block of placed ice. original is written back on melt or break. placed is compared by
     * identity to confirm the block is still this ice. until is the server tick when it becomes
     * due.
     */
    private record Ice(BlockState original, BlockState placed, int until) {}

    // Runtime-only state, per player.
    private static final Map<UUID, Float> FEAR = new HashMap<>();
    /**
     * Server tick of the last damage that counted toward fear. The default of -10000 in tickSecond
     * lets a player who was never hit start draining at once.
     */
    private static final Map<UUID, Integer> HURT_AT = new HashMap<>();
    /**
     * Present while fear is at or above slip_at, so the slipping whisper fires once per crossing
     * and not every second.
     */
    private static final Map<UUID, Boolean> WARNED = new HashMap<>();
    /**
     * UUIDs of the current summons, in spawn order. Olaf is at index 0 when he spawned; if only
     * Marshmallow spawned, index 0 is Marshmallow and hugs does nothing.
     */
    private static final Map<UUID, List<UUID>> SNOW = new HashMap<>();
    /**
     * Active hearts per caster. Each body appears at most once, because frozenHeart removes any
     * older entry first.
     */
    private static final Map<UUID, List<Heart>> HEARTS = new HashMap<>();
    /**
     * Statues waiting to thaw. Entries are removed only by thawStatues.
     */
    private static final Map<UUID, Statue> STATUES = new HashMap<>();
    /**
     * Placed ice per dimension. The inner map is a LinkedHashMap, so melt visits blocks in the
     * order they were first placed.
     */
    private static final Map<ResourceKey<Level>, Map<BlockPos, Ice>> ICE = new HashMap<>();

    // :: Abilities ::

    @Override
    public boolean use(ServerPlayer sp, SoulData data, int slot, Ability ability, AspectTuning tuning) {
        // Checked before the slip surcharge, so a sealed use costs nothing. (remaining + 19) / 20
        // rounds ticks up to whole seconds: 21 ticks becomes 40 / 20 = 2.
        if (Buffs.active(sp, SEALED)) {
            Spell.whisper(sp, "aspect.shadowslave.snow_queen.sealed",
                    (Buffs.remaining(sp, SEALED) + 19) / 20);
            return false;
        }

        // Once fear reaches the slip threshold, every ability costs more.
        float extra = 0F;
        // Surcharge example: cost 10, scale 1, slip_cost 0.5 gives extra 5, so at least 15 essence
        // must be on hand. Only the extra is deducted in this method, and only after a successful
        // use.
        Params flaw = tuning.flaw();
        if (!Buffs.active(sp, LET_GO) && fear(sp) >= flaw.getFloat("slip_at", 50F)) {
            float scale = Transformations.costScale(sp);
            extra = ability.cost() * scale * flaw.getFloat("slip_cost", 0.5F);
            if (data.getEssence() < ability.cost() * scale + extra) {
                Spell.whisper(sp, "aspect.shadowslave.snow_queen.slip_cost",
                        (int) Math.ceil(ability.cost() * scale + extra));
                return false;
            }
        }

        // Each case returns whether the ability took effect. Slot 0 picks spikes or the blast
        // using a check on the player. An unknown slot returns false, so no surcharge is taken.
        boolean used = switch (slot) {
            case 0 -> sp.m_6144_() ? spikes(sp, ability) : blast(sp, ability);
            case 1 -> stairs(sp, ability);
            case 2 -> livingSnow(sp, data, ability);
            case 3 -> frozenHeart(sp, ability);
            case 4 -> letItGo(sp, ability);
            default -> false;
        };

        // The extra is charged only on success and is floored at zero, so essence cannot go
        // negative here.
        if (used && extra > 0F) {
            data.setEssence(Math.max(0F, data.getEssence() - extra));
            sp.m_284548_().m_8767_(ParticleTypes.f_175821_,
                    sp.m_20185_(), sp.m_20186_() + 1.0, sp.m_20189_(), 12, 0.4, 0.6, 0.4, 0.02);
        }
        return used;
    }

    // :: Passives ::

    @Override
    public void tickSecond(ServerPlayer sp, SoulData data, AspectTuning tuning) {
        // The sub-tag under Player.PERSISTED_NBT_TAG, created if missing, holds the grant bits.
        CompoundTag tag = persisted(sp);

        // Bit 2: the grant message was shown. Bit 1: the gloves were given.
        int got = tag.m_128451_(GRANTED);
        // The grant message plays once per player. The bit is written back even if the glove grant
        // below fails.
        if ((got & 2) == 0) {
            Spell.say(sp, "aspect.shadowslave.snow_queen.granted");
            sp.m_284548_().m_5594_(null, sp.m_20183_(), SoundEvents.f_144243_,
                    SoundSource.PLAYERS, 1.2F, 0.6F);
            got |= 2;
        }
        if ((got & 1) == 0) {
            // Retried every second until Memories.grant succeeds or the gloves are already owned;
            // either result sets bit 1.
            if (Memories.grant(sp, GLOVES, true) || data.ownedMemory(GLOVES) != null) got |= 1;
        }
        // Stored in every case, including when neither bit changed.
        tag.m_128405_(GRANTED, got);

        Params flaw = tuning.flaw();
        UUID id = sp.m_20148_();
        // Same counter as HURT_AT, HEARTS, Statue and Ice, so these differences are in ticks.
        int now = sp.f_8924_.m_129921_();
        boolean letGo = Buffs.active(sp, LET_GO);

        float fear = fear(sp);
        // During Let It Go, fear is overwritten with 0 every second and the aura refreshes, so
        // nothing can build up.
        if (letGo) {
            // Fear is forgotten.
            fear = 0F;
            aura(sp, tuning.fifth());
        } else {
            float gain = 0F;
            // Low health adds a flat fear_low each second. With the default 0.4, the check passes
            // at or below 40 percent of the maximum.
            if (sp.m_21223_() <= sp.m_21233_() * flaw.getFloat("low_health", 0.4F)) {
                gain += flaw.getFloat("fear_low", 3F);
            }
            // Only enemies beyond crowd_size count. For example, 5 enemies within 8 blocks with
            // crowd_size 3 add (5 - 3) * 2 = 4.
            int crowd = Ascended.enemies(sp, sp.m_20182_(),
                    flaw.getFloat("crowd_radius", 8F)).size();
            int calm = flaw.getInt("crowd_size", 3);
            if (crowd > calm) gain += (crowd - calm) * flaw.getFloat("fear_crowd", 2F);

            // The gloves scale the gain. The drain runs only when there was no gain and calm_ticks
            // have passed since the last hit. Example: hit at tick 1000 with calm_ticks 100 means
            // draining starts at tick 1100, and 5 per second takes 100 fear to 0 in 20 seconds.
            if (gain > 0F) {
                fear += gain * gloveFactor(sp, flaw);
            } else if (now - HURT_AT.getOrDefault(id, -10000) >= flaw.getInt("calm_ticks", 100)) {
                // Nothing new to fear and not hurt for a while: she calms down.
                fear -= flaw.getFloat("fear_drain", 5F);
            }
            // Keeps fear within 0 to 100 so the bar and threshold math stay in range.
            fear = Mth.m_14036_(fear, 0F, 100F);
        }
        // Written every second, including the forced 0 during Let It Go.
        FEAR.put(id, fear);
        // Dropping below slip_at clears the flag; the next rise to it whispers once.
        if (fear < flaw.getFloat("slip_at", 50F)) {
            WARNED.remove(id);
        } else if (WARNED.putIfAbsent(id, true) == null) {
            Spell.whisper(sp, "aspect.shadowslave.snow_queen.slipping");
        }

        if (fear > 0F) {
            // One symbol per 10 fear, rounded. Fear 47 gives round(4.7) = 5 snowflakes and 5 dots.
            // Fear 100 gives 10 and 0, and the clamp keeps bars within 10.
            int bars = Math.round(fear / 10F);
            Component bar = Component.m_237113_(
                    "\u2744".repeat(bars) + "\u00b7".repeat(10 - bars))
                    .m_130940_(fear >= flaw.getFloat("slip_at", 50F)
                            ? ChatFormatting.RED : ChatFormatting.AQUA);
            // The bar is sent only while fear is above 0, so a calm player sees no message.
            sp.m_5661_(
                    Component.m_237110_("aspect.shadowslave.snow_queen.fear", bar), true);
        }

        // Marks the slip state visibly for as long as the surcharge applies.
        if (fear >= flaw.getFloat("slip_at", 50F)) {
            sp.m_284548_().m_8767_(ParticleTypes.f_175821_,
                    sp.m_20185_(), sp.m_20186_() + 0.3, sp.m_20189_(), 8, 0.6, 0.1, 0.6, 0.01);
        }

        // Called every second; hugs applies its own timing window.
        hugs(sp, tuning.tertiary());
    }

    @Override
    public void tick(ServerPlayer sp, SoulData data, AspectTuning tuning) {
        // Frost walker, built in.
        if (!sp.m_5833_() && sp.m_20096_()) {
            // The frost_walker tuning value is passed as the enchantment level. The call is
            // skipped unless both player checks above pass.
            FrostWalkerEnchantment.m_45018_(
                    sp, sp.m_9236_(), sp.m_20183_(), tuning.flaw().getInt("frost_walker", 2));
        }

        // Extra step height while the stairs or Let It Go last.
        stepHeight(sp, Buffs.active(sp, STAIRS) || Buffs.active(sp, LET_GO));

        // Hearts advance every tick, so their pulses and end times are exact to the tick.
        tickHearts(sp, tuning.fourth());

        // Throttled to every fourth tick of the player's own tick count.
        if (Buffs.active(sp, LET_GO) && sp.f_19797_ % 4 == 0) {
            sp.m_284548_().m_8767_(ParticleTypes.f_175821_,
                    sp.m_20185_(), sp.m_20186_() + 1.2, sp.m_20189_(), 4, 0.5, 0.8, 0.5, 0.01);
            sp.m_284548_().m_8767_(FROST,
                    sp.m_20185_(), sp.m_20186_() + 0.1, sp.m_20189_(), 3, 0.4, 0.05, 0.4, 0);
        }

        // Checked every tick, so a hit in onTakeDamage that reaches 100 breaks within a tick.
        // loseControl resets fear to fear_after, which stops it from repeating at once.
        if (fear(sp) >= 100F && !Buffs.active(sp, LET_GO)) loseControl(sp, tuning.flaw());
    }

    /**
     * Returns only the tag test on the source; no other damage is ignored.
     */
    @Override
    public boolean ignoresDamage(ServerPlayer sp, DamageSource source) {
        // Freezing damage doesn't touch her.
        return source.m_269533_(DamageTypeTags.f_268419_);
    }

    /**
     * Non-positive amounts and hits during Let It Go return early, so they do not reset HURT_AT
     * either. Example: 4 damage with fear_per_damage 3 and gloves at 0.5 adds 6 fear. The amount
     * is returned unchanged.
     */
    @Override
    public float onTakeDamage(ServerPlayer sp, DamageSource source, float amount, AspectTuning tuning) {
        // During Let It Go she still takes the damage, but gains no fear.
        if (amount <= 0F || Buffs.active(sp, LET_GO)) return amount;

        Params flaw = tuning.flaw();
        HURT_AT.put(sp.m_20148_(), sp.f_8924_.m_129921_());
        float fear = fear(sp) + amount * flaw.getFloat("fear_per_damage", 3F) * gloveFactor(sp, flaw);
        FEAR.put(sp.m_20148_(), Math.min(100F, fear));
        return amount;
    }

    /**
     * Example: a 10-point hit while gloved becomes 8.5 with gloves_damage 0.85. During Let It Go
     * it stays 10.
     */
    @Override
    public float onDealDamage(ServerPlayer sp, LivingEntity target, DamageSource source,
                              float amount, AspectTuning tuning) {
        // Gloved, she hits softer, except during Let It Go.
        if (gloved(sp) && !Buffs.active(sp, LET_GO)) {
            return amount * tuning.flaw().getFloat("gloves_damage", 0.85F);
        }
        return amount;
    }

    /**
     * Amplifier 0 is the lightest slow. Duration comes from touch_ticks.
     */
    @Override
    public void afterMeleeHit(ServerPlayer sp, LivingEntity target, float amount, AspectTuning tuning) {
        // Her touch leaves frost.
        chill(sp, target, tuning.flaw().getInt("touch_ticks", 40), 0);
        // Burst at half the target's height.
        sp.m_284548_().m_8767_(ParticleTypes.f_175821_,
                target.m_20185_(), target.m_20186_() + target.m_20206_() / 2, target.m_20189_(),
                6, 0.2, 0.3, 0.2, 0.02);
    }

    // :: Fear ::

    /** Fear reached 100: everything close to her is hurt, frozen and
     *  pushed away, friends included, and they are told who did it. */
    private static void loseControl(ServerPlayer sp, Params flaw) {
        // r serves twice: it inflates the search box, and it is the squared-distance cutoff that
        // turns the box into a sphere. With r = 6, anything farther than 36 squared blocks is
        // skipped.
        ServerLevel level = sp.m_284548_();
        float r = flaw.getFloat("burst_radius", 6F);
        float damage = flaw.getFloat("burst_damage", 8F);
        int freeze = flaw.getInt("burst_freeze", 100);

        boolean struckFriend = false;
        DamageSource cold = level.m_269111_().m_269109_();
        // Computed once at the burst radius and reused for every entity.
        List<ServerPlayer> party = Ascended.party(sp, r);

        for (LivingEntity e : level.m_6443_(LivingEntity.class,
                sp.m_20191_().m_82400_(r),
                e -> e != sp && e.m_6084_() && e.m_20280_(sp) <= r * r)) {
            // Players that pass either check are skipped entirely: no damage, chill or push.
            if (e instanceof Player pl && (pl.m_5833_() || pl.m_7500_())) continue;
            // A friend is a party player or anything Allies links to her, her own summons
            // included. Friends are still damaged.
            boolean friend = (e instanceof ServerPlayer ally && party.contains(ally))
                    || sp.m_20148_().equals(Allies.allyOf(e));
            // Every entity in range takes the same damage and a chill with amplifier 2.
            e.m_6469_(cold, damage);
            chill(sp, e, freeze, 2);
            // Entities for which Hellbreaker.mighty is true are not pushed.
            if (!Hellbreaker.mighty(e)) Ascended.push(e, sp.m_20182_(), 0.9);
            // Only player friends get the effect and the whisper, so striking only her summons
            // still ends with the plain lost_control message.
            if (e instanceof ServerPlayer victim && friend) {
                struckFriend = true;
                victim.m_7292_(new MobEffectInstance(MobEffects.f_19613_,
                        flaw.getInt("heart_ticks", 200), 0));
                Spell.whisper(victim, "aspect.shadowslave.snow_queen.struck_you",
                        sp.m_5446_());
            }
        }

        // A ring of ice around her.
        for (int i = 0; i < 16; i++) {
            // Sixteen points 22.5 degrees apart, on a circle one block inside the burst. With r =
            // 6, that is 5 blocks out.
            double ang = Math.PI * 2 * i / 16;
            BlockPos at = BlockPos.m_274561_(sp.m_20185_() + Math.cos(ang) * (r - 1),
                    sp.m_20186_(), sp.m_20189_() + Math.sin(ang) * (r - 1));
            // Points with no standing spot in range are skipped, so the ring can have gaps.
            BlockPos ground = surface(level, at);
            if (ground == null) continue;
            freeze(level, ground, Blocks.f_50354_.m_49966_(),
                    flaw.getInt("burst_ice_ticks", 160), true);
            // Even indices get a second block, so 8 of the 16 points stand two high.
            if (i % 2 == 0) freeze(level, ground.m_7494_(),
                    Blocks.f_50354_.m_49966_(), flaw.getInt("burst_ice_ticks", 160), true);
        }

        // Visuals and sounds only; nothing here changes state.
        Ascended.ring(level, sp.m_20182_().m_82520_(0, 1, 0), r, FROST, 64);
        level.m_8767_(ParticleTypes.f_175821_,
                sp.m_20185_(), sp.m_20186_() + 1.0, sp.m_20189_(), 200, r / 2, 1.5, r / 2, 0.15);
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_11983_,
                SoundSource.PLAYERS, 1.6F, 0.5F);
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_144205_,
                SoundSource.PLAYERS, 1.4F, 0.6F);

        // Sealed away for a while; fear drops back to a lower level.
        int sealed = flaw.getInt("sealed_ticks", 160);
        // The seal and the player effect share one duration, both from sealed_ticks.
        Buffs.start(sp, SEALED, sealed);
        AbilityFx.event(sp, Aspects.SNOW_QUEEN, "fear_break");
        sp.m_7292_(new MobEffectInstance(MobEffects.f_19597_, sealed, 0));
        // Fear drops to fear_after instead of 0. WARNED is cleared, so if fear_after is at or
        // above slip_at, the next second whispers again.
        FEAR.put(sp.m_20148_(), flaw.getFloat("fear_after", 25F));
        WARNED.remove(sp.m_20148_());

        Spell.whisper(sp, struckFriend
                ? "aspect.shadowslave.snow_queen.lost_control_friend"
                : "aspect.shadowslave.snow_queen.lost_control");
    }

    /**
     * A player with no entry counts as fearless.
     */
    private static float fear(ServerPlayer sp) {
        return FEAR.getOrDefault(sp.m_20148_(), 0F);
    }

    /** The gloves, worn as a curio or held. */
    private static boolean gloved(ServerPlayer sp) {
        // Either place counts, so holding the gloves is enough for both the fear and damage
        // factors.
        return Memories.isWornCurio(sp, GLOVES) || Memories.isHeld(sp, GLOVES);
    }

    /**
     * With the default 0.5, any fear gain is halved while gloved.
     */
    private static float gloveFactor(ServerPlayer sp, Params flaw) {
        return gloved(sp) ? flaw.getFloat("gloves_fear", 0.5F) : 1F;
    }

    // :: Freeze Blast ::

    private boolean blast(ServerPlayer sp, Ability ability) {
        // During Let It Go, three bolts fire at yaw offsets of -spread, 0 and +spread degrees.
        // Otherwise one bolt fires straight along her view. Returns true even when nothing is hit.
        ServerLevel level = sp.m_284548_();
        boolean letGo = Buffs.active(sp, LET_GO);
        float spread = ability.getFloat("let_go_spread", 12F);
        int bolts = letGo ? 3 : 1;
        for (int i = 0; i < bolts; i++) {
            float yaw = bolts == 1 ? 0F : (i - 1) * spread;
            // The direction is built from her view angles with the yaw offset added.
            bolt(sp, Vec3.m_82498_(sp.m_146909_(), sp.m_146908_() + yaw), ability);
        }
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_144243_,
                SoundSource.PLAYERS, 1.2F, 1.6F);
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_144203_,
                SoundSource.PLAYERS, 1.0F, 0.8F);
        return true;
    }

    /**
     * A ray of length range is clipped against blocks. reach is the distance to the first block,
     * or range on a miss.
     */
    private static void bolt(ServerPlayer sp, Vec3 look, Ability ability) {
        ServerLevel level = sp.m_284548_();
        float range = ability.getFloat("range", 20F);
        Vec3 eye = sp.m_146892_();
        BlockHitResult wall = level.m_45547_(new ClipContext(eye, eye.m_82549_(look.m_82490_(range)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, sp));
        double reach = wall.m_6662_() == HitResult.Type.MISS ? range
                : wall.m_82450_().m_82554_(eye);

        // Picks the enemy closest along the ray. t projects the enemy's center onto the look
        // vector. Candidates behind her or beyond the current best are rejected, and best shrinks
        // with each hit so the nearest wins.
        LivingEntity hit = null;
        double best = reach;
        // Candidates come from range + 1 around her feet, so anything the ray could reach is
        // included.
        for (LivingEntity e : Ascended.enemies(sp, sp.m_20182_(), range + 1)) {
            Vec3 to = e.m_20182_().m_82520_(0, e.m_20206_() / 2, 0).m_82546_(eye);
            double t = to.m_82526_(look);
            if (t < 0 || t > best) continue;
            // Perpendicular miss distance test. With width 0.9 and an entity 0.6 wide, the center
            // must lie within 1.2 of the line.
            if (to.m_82546_(look.m_82490_(t)).m_82553_() > ability.getFloat("width", 0.9F) + e.m_20205_() / 2) continue;
            hit = e;
            best = t;
        }

        // The end point is the hit entity, the wall, or the full range, whichever is nearest.
        Vec3 end = eye.m_82549_(look.m_82490_(best));
        Ascended.line(level, eye.m_82520_(0, -0.2, 0), end, FROST);
        level.m_8767_(ParticleTypes.f_175821_, end.f_82479_, end.f_82480_, end.f_82481_, 16, 0.3, 0.3, 0.3, 0.05);

        // An entity takes precedence. Ice is placed only when no entity was hit and the ray struck
        // a block.
        if (hit != null) {
            Ascended.hit(sp, hit, ability.getFloat("damage", 7F));
            chill(sp, hit, ability.getInt("freeze_ticks", 80), ability.getInt("slowness", 1));
            level.m_5594_(null, hit.m_20183_(), SoundEvents.f_144205_,
                    SoundSource.PLAYERS, 1.0F, 1.2F);
        } else if (wall.m_6662_() == HitResult.Type.BLOCK) {
            // The position beside the struck block, offset toward the hit side, so the ice lands
            // in open space.
            BlockPos at = wall.m_82425_().m_121945_(wall.m_82434_());
            freeze(level, at, Blocks.f_50354_.m_49966_(), ability.getInt("bloom_ticks", 100), true);
            level.m_5594_(null, at, SoundEvents.f_11986_, SoundSource.PLAYERS, 0.8F, 1.4F);
        }
    }

    // :: Ice Spikes ::

    private boolean spikes(ServerPlayer sp, Ability ability) {
        ServerLevel level = sp.m_284548_();
        // Horizontal direction only, so spikes follow her yaw and ignore her pitch.
        Vec3 dir = Vec3.m_82498_(0F, sp.m_146908_());
        int length = ability.getInt("spike_length", 10);
        int ticks = ability.getInt("spike_ticks", 160);
        float damage = ability.getFloat("spike_damage", 6F);
        List<LivingEntity> struck = new ArrayList<>();

        // Steps out one block at a time, centered at i + 0.5. Steps without a standing spot are
        // skipped, not ended.
        for (int i = 1; i <= length; i++) {
            Vec3 p = sp.m_20182_().m_82549_(dir.m_82490_(i + 0.5));
            BlockPos ground = surface(level, BlockPos.m_274446_(p));
            if (ground == null) continue;
            // Heights for i = 1 to 10 are 2, 1, 3, 1, 2, 3, 2, 1, 3, 1.
            int height = 1 + (i % 3 == 0 ? 2 : (i % 2)); // one to three blocks tall
            // struck makes each enemy take the spike damage once, even if it stands near several
            // steps.
            for (LivingEntity e : Ascended.enemies(sp, Vec3.m_82539_(ground), 1.4)) {
                if (struck.contains(e)) continue;
                struck.add(e);
                Ascended.hit(sp, e, damage);
                chill(sp, e, ability.getInt("spike_freeze", 60), 1);
                if (!Hellbreaker.mighty(e)) {
                    // Non-mighty targets are pushed 0.3 along the line and 0.6 upward.
                    e.m_20256_(e.m_20184_().m_82549_(dir.m_82490_(0.3)).m_82520_(0, 0.6, 0));
                    e.f_19864_ = true;
                }
            }
            // Each column stops at the first block that fails, for example one occupied by a mob.
            // Lifetime falls by 2 ticks per step: with 160, step 10 lasts 140.
            for (int h = 0; h < height; h++) {
                if (!freeze(level, ground.m_6630_(h), Blocks.f_50354_.m_49966_(),
                        ticks - i * 2, true)) {
                    break;
                }
            }
            level.m_8767_(ParticleTypes.f_175821_, ground.m_123341_() + 0.5,
                    ground.m_123342_() + 1, ground.m_123343_() + 0.5, 6, 0.3, 0.5, 0.3, 0.02);
        }
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_11983_,
                SoundSource.PLAYERS, 1.0F, 1.6F);
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_144200_,
                SoundSource.PLAYERS, 1.2F, 0.7F);
        return true;
    }

    // :: Ice Stairs ::

    private boolean stairs(ServerPlayer sp, Ability ability) {
        ServerLevel level = sp.m_284548_();
        int length = ability.getInt("length", 24);
        int ticks = ability.getInt("duration", 600);
        float maxPitch = ability.getFloat("max_pitch", 45F);
        // The pitch is negated so that looking up gives a positive slope, then clamped to plus or
        // minus max_pitch. Looking 30 degrees up gives a slope of about 0.577, so step 6 rises
        // round(3.46) = 3.
        float pitch = Mth.m_14036_(-sp.m_146909_(), -maxPitch, maxPitch);
        double slope = Math.tan(Math.toRadians(pitch));
        Vec3 dir = Vec3.m_82498_(0F, sp.m_146908_());
        // A unit vector perpendicular to dir in the horizontal plane, used to offset the two side
        // blocks.
        Vec3 side = new Vec3(-dir.f_82481_, 0, dir.f_82479_); // width runs across her line

        Vec3 start = sp.m_20182_();
        // Step 0 is one block below her feet, so a level stair replaces the floor she would walk
        // on.
        int baseY = Mth.m_14107_(start.f_82480_) - 1; // starts at the block under her feet
        int placed = 0;
        BlockPos last = null;

        // One-block steps along a diagonal can land in the same block; for example, at 45 degrees
        // each step moves about 0.71 per axis.
        for (int i = 1; i <= length; i++) {
            Vec3 p = start.m_82549_(dir.m_82490_(i));
            int y = baseY + (int) Math.round(slope * i);
            BlockPos c = BlockPos.m_274561_(p.f_82479_, y, p.f_82481_);
            // Skipping the repeat keeps a block from being frozen twice and its clearance from
            // being checked twice.
            if (c.equals(last)) continue;
            last = c;
            // Headroom check: a stair she can't stand on won't place.
            if (!passable(level, c.m_7494_()) || !passable(level, c.m_6630_(2))) break;
            // Three blocks wide: the middle is one block type and the two sides are another.
            for (int w = -1; w <= 1; w++) {
                BlockPos at = BlockPos.m_274561_(
                        p.f_82479_ + side.f_82479_ * w, y, p.f_82481_ + side.f_82481_ * w);
                BlockState state = w == 0
                        ? Blocks.f_50354_.m_49966_() // the middle of the stair
                        : Blocks.f_50568_.m_49966_();
                // Farther steps last longer: with duration 600, step 24 lasts 648 ticks. placed
                // counts only blocks that succeeded.
                if (freeze(level, at, state, ticks + i * 2, true)) placed++;
            }
            if (i % 2 == 0) {
                level.m_8767_(ParticleTypes.f_175821_, p.f_82479_, y + 1.2, p.f_82481_,
                        4, 0.6, 0.2, 0.6, 0.01);
            }
        }
        // With nothing placed, no buff starts and use reports failure, so the slip surcharge is
        // not taken.
        if (placed == 0) {
            Spell.whisper(sp, "aspect.shadowslave.snow_queen.no_room");
            return false;
        }
        // The buff runs for the base duration; tick keeps the step modifier in sync with it.
        Buffs.start(sp, STAIRS, ticks);
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_144243_,
                SoundSource.PLAYERS, 1.4F, 0.9F);
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_11986_,
                SoundSource.PLAYERS, 1.2F, 0.8F);
        return true;
    }

    /**
     * A position counts as passable when its block has an empty collision shape.
     */
    private static boolean passable(ServerLevel level, BlockPos pos) {
        BlockState state = level.m_8055_(pos);
        return state.m_60812_(level, pos).m_83281_();
    }

    /**
     * Safe to call every tick: it adds the modifier only when missing and removes it only when
     * present. It returns if the attribute is absent.
     */
    private static void stepHeight(ServerPlayer sp, boolean on) {
        AttributeInstance inst = sp.m_21051_(ForgeMod.STEP_HEIGHT_ADDITION.get());
        if (inst == null) return;
        boolean has = inst.m_22111_(STEP_ID) != null;
        if (on && !has) {
            // half a block of extra step height
            inst.m_22118_(new AttributeModifier(STEP_ID,
                    "Snow Queen ice stairs", 0.5, AttributeModifier.Operation.ADDITION));
        } else if (!on && has) {
            inst.m_22120_(STEP_ID);
        }
    }

    // :: Living Snow ::

    private boolean livingSnow(ServerPlayer sp, SoulData data, Ability ability) {
        ServerLevel level = sp.m_284548_();
        // Any earlier summons are removed first, so each player has at most one set.
        dismiss(sp);

        int ticks = ability.getInt("duration", 2400);
        List<UUID> made = new ArrayList<>();
        // The list is registered before spawning; spawn appends to it.
        SNOW.put(sp.m_20148_(), made);

        // Olaf, beside her.
        Vec3 dir = Vec3.m_82498_(0F, sp.m_146908_());
        SnowGolem olaf = EntityType.f_20528_.m_20615_(level);
        if (olaf != null) {
            olaf.m_29936_(false);
            // Two blocks ahead, offset by (dz, 0, -dx), which is one block to her side.
            place(sp, olaf, sp.m_20182_().m_82549_(dir.m_82490_(2)).m_82520_(dir.f_82481_, 0, -dir.f_82479_));
            // The maximum is set first, then current health is raised to it.
            Ascended.setBase(olaf, Attributes.f_22276_, ability.getFloat("olaf_health", 20F));
            olaf.m_21153_(olaf.m_21233_());
            olaf.m_6593_(Component.m_237115_(
                    "aspect.shadowslave.snow_queen.olaf").m_130940_(ChatFormatting.WHITE));
            // Ambient and visible are false, and the duration matches the summon time.
            olaf.m_7292_(new MobEffectInstance(MobEffects.f_19607_, ticks, 0, false, false));
            spawn(sp, olaf, ticks, made);
        }

        // Marshmallow: at Transcendent rank or during Let It Go.
        if (data.getRank().atLeast(Rank.TRANSCENDENT) || Buffs.active(sp, LET_GO)) {
            IronGolem marsh = EntityType.f_20460_.m_20615_(level);
            if (marsh != null) {
                marsh.m_28887_(true); // not hostile to her
                // Three blocks ahead and 1.5 to the side opposite Olaf.
                place(sp, marsh, sp.m_20182_().m_82549_(dir.m_82490_(3)).m_82520_(-dir.f_82481_ * 1.5, 0, dir.f_82479_ * 1.5));
                Ascended.setBase(marsh, Attributes.f_22276_, ability.getFloat("marshmallow_health", 100F));
                Ascended.setBase(marsh, Attributes.f_22281_, ability.getFloat("marshmallow_damage", 15F));
                marsh.m_21153_(marsh.m_21233_());
                marsh.m_6593_(Component.m_237115_(
                        "aspect.shadowslave.snow_queen.marshmallow").m_130940_(ChatFormatting.AQUA));
                marsh.m_7292_(new MobEffectInstance(MobEffects.f_19607_, ticks, 0, false, false));
                spawn(sp, marsh, ticks, made);
            }
        }

        // Nothing spawned: the empty entry is dropped and the cast fails.
        if (made.isEmpty()) {
            SNOW.remove(sp.m_20148_());
            return false;
        }
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_12476_,
                SoundSource.PLAYERS, 1.2F, 1.2F);
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_144203_,
                SoundSource.PLAYERS, 1.2F, 0.7F);
        // The message is chosen by count: two summons give snow_both, one gives snow_olaf.
        Spell.whisper(sp, made.size() > 1
                ? "aspect.shadowslave.snow_queen.snow_both"
                : "aspect.shadowslave.snow_queen.snow_olaf");
        return true;
    }

    private static void place(ServerPlayer sp, Mob mob, Vec3 at) {
        // Her Y and yaw are used at the offset position. If the level's check on the mob fails,
        // the mob is moved onto her own position instead.
        mob.m_7678_(at.f_82479_, sp.m_20186_(), at.f_82481_, sp.m_146908_(), 0F);
        if (!sp.m_284548_().m_45786_(mob)) {
            mob.m_7678_(sp.m_20185_(), sp.m_20186_(), sp.m_20189_(), sp.m_146908_(), 0F);
        }
    }

    /**
     * Order matters: Allies.summon and the tag come before the mob enters the level, and its UUID
     * is recorded last.
     */
    private static void spawn(ServerPlayer sp, Mob mob, int ticks, List<UUID> made) {
        // Nothing it carries drops.
        for (EquipmentSlot s : EquipmentSlot.values()) mob.m_21409_(s, 0F);
        Allies.summon(mob, sp, ticks);
        mob.m_20049_(SNOW_TAG);
        sp.m_284548_().m_7967_(mob);
        sp.m_284548_().m_8767_(ParticleTypes.f_175821_,
                mob.m_20185_(), mob.m_20186_() + 1, mob.m_20189_(), 40, 0.5, 1.0, 0.5, 0.05);
        made.add(mob.m_20148_());
    }

    /** Olaf hugs — radius healing, while he's there. */
    private static void hugs(ServerPlayer sp, Ability ability) {
        List<UUID> snow = SNOW.get(sp.m_20148_());
        if (snow == null || snow.isEmpty()) return;
        // With hug_every 5, the period is 100 ticks and hugs run only during ticks 0 to 19 of each
        // cycle. Math.max keeps the period at least 20.
        if (sp.f_8924_.m_129921_() % (20 * Math.max(1, ability.getInt("hug_every", 5))) >= 20) return;
        // Only index 0 is checked, and only a live SnowGolem heals.
        Entity e = sp.m_284548_().m_8791_(snow.get(0));
        if (!(e instanceof SnowGolem olaf) || !olaf.m_6084_()) return;

        float r = ability.getFloat("hug_radius", 6F);
        boolean hugged = false;
        // Party players within 64 blocks, plus herself, each healed only if within hug_radius of
        // Olaf and below maximum health.
        List<ServerPlayer> warm = new ArrayList<>(Ascended.party(sp, 64));
        if (!warm.contains(sp)) warm.add(sp);
        for (ServerPlayer p : warm) {
            if (p.m_20280_(olaf) > r * r || p.m_21223_() >= p.m_21233_()) continue;
            p.m_5634_(ability.getFloat("hug_heal", 2F));
            sp.m_284548_().m_8767_(ParticleTypes.f_123750_, p.m_20185_(), p.m_20186_() + 1.8, p.m_20189_(),
                    2, 0.3, 0.2, 0.3, 0);
            hugged = true;
        }
        // A one-in-three chance per hugging round. The line index runs from 0 to 3, and the line
        // reaches players within 24 blocks of Olaf in her level.
        if (hugged && sp.m_217043_().m_188503_(3) == 0) {
            // Now and then Olaf says something.
            Component line = Component.m_237110_("aspect.shadowslave.snow_queen.olaf_says",
                    Component.m_237115_("aspect.shadowslave.snow_queen.olaf_line."
                            + sp.m_217043_().m_188503_(4)))
                    .m_130944_(ChatFormatting.WHITE, ChatFormatting.ITALIC);
            for (ServerPlayer p : sp.m_284548_().m_6907_()) {
                if (p.m_20280_(olaf) <= 24 * 24) p.m_213846_(line);
            }
        }
    }

    private static void dismiss(ServerPlayer sp) {
        // The entry is removed first. Each UUID is searched across every loaded level until found,
        // and UUIDs not found are dropped silently.
        List<UUID> old = SNOW.remove(sp.m_20148_());
        if (old == null) return;
        for (UUID id : old) {
            for (ServerLevel level : sp.f_8924_.m_129785_()) {
                Entity e = level.m_8791_(id);
                if (e != null) {
                    level.m_8767_(ParticleTypes.f_175821_,
                            e.m_20185_(), e.m_20186_() + 1, e.m_20189_(), 30, 0.5, 1.0, 0.5, 0.05);
                    e.m_146870_();
                    break;
                }
            }
        }
    }

    // :: A Frozen Heart ::

    private boolean frozenHeart(ServerPlayer sp, Ability ability) {
        // Without a target the cast fails and costs no surcharge.
        LivingEntity target = Targeting.lookTarget(sp, ability.getFloat("range", 16F));
        if (target == null) {
            Spell.whisper(sp, "aspect.shadowslave.snow_queen.no_heart");
            return false;
        }
        List<LivingEntity> targets = new ArrayList<>();
        targets.add(target);
        // During Let It Go, every enemy within let_go_radius of the target gets its own heart as
        // well.
        if (Buffs.active(sp, LET_GO)) {
            for (LivingEntity e : Ascended.enemies(sp, target.m_20182_(),
                    ability.getFloat("let_go_radius", 5F))) {
                if (e != target) targets.add(e);
            }
        }
        int now = sp.f_8924_.m_129921_();
        int ticks = ability.getInt("duration", 160);
        // The list is created on first use and emptied only by tickHearts, logout or shutdown.
        List<Heart> hearts = HEARTS.computeIfAbsent(sp.m_20148_(), k -> new ArrayList<>());
        ServerLevel level = sp.m_284548_();

        for (LivingEntity e : targets) {
            // Recasting on the same body replaces its heart, so the timer restarts and the count
            // does not stack.
            hearts.removeIf(h -> h.target() == e); // one heart per body
            hearts.add(new Heart(e, now, now + ticks));
            Ascended.line(level, sp.m_146892_().m_82520_(0, -0.2, 0),
                    e.m_20182_().m_82520_(0, e.m_20206_() * 0.6, 0), DEEP);
            level.m_8767_(ParticleTypes.f_175821_, e.m_20185_(),
                    e.m_20186_() + e.m_20206_() * 0.6, e.m_20189_(), 20, 0.2, 0.2, 0.2, 0.05);
            // Player victims learn who cast it.
            if (e instanceof ServerPlayer victim) {
                Spell.whisper(victim, "aspect.shadowslave.snow_queen.heart_you", sp.m_5446_());
            }
        }

        level.m_5594_(null, target.m_20183_(), SoundEvents.f_144243_,
                SoundSource.PLAYERS, 1.4F, 0.5F);
        level.m_5594_(null, target.m_20183_(), SoundEvents.f_144205_,
                SoundSource.PLAYERS, 1.0F, 0.7F);
        return true;
    }

    private static void tickHearts(ServerPlayer sp, Ability ability) {
        List<Heart> hearts = HEARTS.get(sp.m_20148_());
        if (hearts == null || hearts.isEmpty()) return;
        int now = sp.f_8924_.m_129921_();
        Iterator<Heart> it = hearts.iterator();
        while (it.hasNext()) {
            Heart h = it.next();
            LivingEntity e = h.target();
            // A target that is dead or in another level is dropped. Only a dead one gets the
            // shatter effect.
            if (!e.m_6084_() || e.m_9236_() != sp.m_9236_()) {
                if (!e.m_6084_()) shatter(sp.m_284548_(), e);
                it.remove();
                continue;
            }
            int age = now - h.start();
            int total = h.end() - h.start();
            // At expiry, final_damage lands. Then one of three outcomes applies: the target
            // shatters if dead, becomes a statue if it is a non-mighty mob at or below
            // statue_below of max health, or, if it is a player, receives an amplifier 4 effect.
            if (now >= h.end()) {
                it.remove();
                Ascended.hit(sp, e, ability.getFloat("final_damage", 16F));
                if (!e.m_6084_()) {
                    shatter(sp.m_284548_(), e);
                } else if (e instanceof Mob mob && !Hellbreaker.mighty(mob)
                        && mob.m_21223_() <= mob.m_21233_() * ability.getFloat("statue_below", 0.3F)) {
                    // Low enough: frozen into a statue.
                    statue(sp.m_284548_(), mob, ability.getInt("statue_ticks", 120));
                } else if (e instanceof ServerPlayer p) {
                    p.m_7292_(new MobEffectInstance(MobEffects.f_19597_,
                            ability.getInt("player_ticks", 60), 4));
                }
                continue;
            }
            // Pulses every 20 ticks of age. With duration 160, pulses at ages 20 to 140 give 7
            // hits of 2 damage before the final one.
            if (age > 0 && age % 20 == 0) {
                Ascended.hit(sp, e, ability.getFloat("damage", 2F));
                // Stage grows with age. With a total of 160, age 20 gives 0, age 40 gives 1, age
                // 80 gives 2 and age 120 gives 3, and it is capped at 3.
                int stage = Math.min(3, age * 4 / Math.max(1, total));
                chill(sp, e, 40, stage); // it slows as the ice spreads
                sp.m_284548_().m_8767_(DEEP,
                        e.m_20185_(), e.m_20186_() + e.m_20206_() * 0.6, e.m_20189_(),
                        6 + stage * 4, 0.25, 0.3, 0.25, 0);
            }
        }
    }

    private static void statue(ServerLevel level, Mob mob, int ticks) {
        // The tag and the STATUES entry are set together; thaw undoes the first two calls.
        mob.m_21557_(true);
        mob.m_20049_(STATUE_TAG);
        // The value is only raised, never lowered, to twice the statue time beyond its base.
        mob.m_146917_(Math.max(mob.m_146888_(), mob.m_146891_() + ticks * 2));
        STATUES.put(mob.m_20148_(), new Statue(level.m_46472_(),
                level.m_7654_().m_129921_() + ticks));
        level.m_8767_(FROST, mob.m_20185_(), mob.m_20186_() + mob.m_20206_() / 2,
                mob.m_20189_(), 40, mob.m_20205_() / 2, mob.m_20206_() / 2, mob.m_20205_() / 2, 0);
        level.m_5594_(null, mob.m_20183_(), SoundEvents.f_11986_,
                SoundSource.PLAYERS, 1.2F, 0.6F);
    }

    private static void shatter(ServerLevel level, LivingEntity e) {
        level.m_8767_(ParticleTypes.f_175821_, e.m_20185_(), e.m_20186_() + e.m_20206_() / 2,
                e.m_20189_(), 40, 0.4, 0.5, 0.4, 0.1);
        level.m_8767_(FROST, e.m_20185_(), e.m_20186_() + e.m_20206_() / 2,
                e.m_20189_(), 30, 0.4, 0.5, 0.4, 0);
        level.m_5594_(null, e.m_20183_(), SoundEvents.f_11983_,
                SoundSource.PLAYERS, 1.2F, 0.8F);
    }

    // :: Let It Go ::

    private boolean letItGo(ServerPlayer sp, Ability ability) {
        ServerLevel level = sp.m_284548_();
        int ticks = ability.getInt("duration", 800);

        // Started before the palace and aura, so the first tickSecond already finds the buff.
        Buffs.start(sp, LET_GO, ticks);
        FEAR.put(sp.m_20148_(), 0F); // the fear is gone
        WARNED.remove(sp.m_20148_());
        // Also lifts any seal.
        Buffs.end(sp, SEALED);

        palace(sp, ability, ticks);

        Ascended.ring(level, sp.m_20182_().m_82520_(0, 0.2, 0), ability.getFloat("radius", 10F), FROST, 80);
        level.m_8767_(ParticleTypes.f_175821_,
                sp.m_20185_(), sp.m_20186_() + 2, sp.m_20189_(), 300, 4.0, 2.0, 4.0, 0.1);
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_144243_,
                SoundSource.PLAYERS, 2.0F, 0.5F);
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_11736_,
                SoundSource.PLAYERS, 1.2F, 1.4F);

        // Everyone within 48 blocks hears her.
        Component line = Component.m_237110_("aspect.shadowslave.snow_queen.speech",
                sp.m_5446_(), Component.m_237115_(
                        "aspect.shadowslave.snow_queen.line.let_go"))
                .m_130944_(ChatFormatting.AQUA, ChatFormatting.ITALIC);
        for (ServerPlayer p : level.m_6907_()) {
            // Players in her level within 48 blocks, compared squared as 2304.
            if (p.m_20280_(sp) <= 48 * 48) p.m_213846_(line);
        }
        Spell.whisper(sp, "aspect.shadowslave.snow_queen.let_go");
        return true;
    }

    /** The palace: a ring wall of ice with a gap for a door where she
     *  faces, and spires at the four cardinal points. */
    private static void palace(ServerPlayer sp, Ability ability, int ticks) {
        ServerLevel level = sp.m_284548_();
        int r = ability.getInt("palace_radius", 8);
        int height = ability.getInt("palace_height", 5);
        // A half-angle: cells within 22 degrees on either side of her facing are skipped, leaving
        // a 44 degree door. With r = 8, that is about 6 of the roughly 50 wall cells.
        float door = ability.getFloat("door_width", 22F);
        // The angle she faces, in the same frame as atan2(dx, dz) below.
        double facing = Math.atan2(-Math.sin(Math.toRadians(sp.m_146908_())),
                Math.cos(Math.toRadians(sp.m_146908_())));
        BlockPos c = sp.m_20183_();

        for (int dx = -r - 1; dx <= r + 1; dx++) {
            for (int dz = -r - 1; dz <= r + 1; dz++) {
                // Cells with distance in [r - 0.5, r + 0.5) form a one-block-thick circle.
                double d = Math.sqrt(dx * dx + dz * dz);
                if (d < r - 0.5 || d >= r + 0.5) continue; // the wall, give or take
                double ang = Math.atan2(dx, dz);
                if (Math.abs(Mth.m_14175_(Math.toDegrees(ang - facing))) <= door) continue; // the door
                // Without a standing spot, the wall starts at her own block level.
                BlockPos base = surface(level, c.m_7918_(dx, 0, dz));
                if (base == null) base = c.m_7918_(dx, 0, dz);
                for (int h = 0; h < height; h++) {
                    // The top block of each column uses the second block type.
                    boolean top = h == height - 1;
                    freeze(level, base.m_6630_(h),
                            (top ? Blocks.f_50568_ : Blocks.f_50354_).m_49966_(), ticks, true);
                }
                // Spires at the four cardinal points.
                if (dx == 0 || dz == 0) {
                    // Three more blocks stack above the wall, all of the second type.
                    for (int h = height; h < height + 3; h++) {
                        freeze(level, base.m_6630_(h), Blocks.f_50568_.m_49966_(), ticks, true);
                    }
                }
            }
        }
    }

    private static void aura(ServerPlayer sp, Ability ability) {
        float r = ability.getFloat("radius", 10F);
        // Enemies in radius are chilled each second during Let It Go; the party and she get two
        // effects.
        for (LivingEntity e : Ascended.enemies(sp, sp.m_20182_(), r)) {
            chill(sp, e, ability.getInt("chill_ticks", 50), ability.getInt("slowness", 1));
        }
        List<ServerPlayer> party = new ArrayList<>(Ascended.party(sp, r));
        if (!party.contains(sp)) party.add(sp);
        for (ServerPlayer p : party) {
            // The 40-tick effects are refreshed every second, so they lapse soon after Let It Go
            // ends.
            p.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 40,
                    ability.getInt("resistance", 0), false, false, true));
            p.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 40,
                    ability.getInt("regeneration", 0), false, false, true));
            p.m_146917_(0);
        }
    }

    // :: Housekeeping ::

    @Override
    public void onLogout(ServerPlayer sp) {
        // Clears her per-player state and summons. Her ice and statues stay in ICE and STATUES
        // until their timers run out.
        UUID id = sp.m_20148_();
        FEAR.remove(id);
        HURT_AT.remove(id);
        WARNED.remove(id);
        HEARTS.remove(id);
        dismiss(sp);
        stepHeight(sp, false);
        Buffs.end(sp, STAIRS);
        Buffs.end(sp, LET_GO);
        Buffs.end(sp, SEALED);
    }

    // :: Freezing — shared helpers ::

    /** Freeze a body, if it can freeze, and slow it. */
    private static void chill(ServerPlayer sp, LivingEntity e, int ticks, int slow) {
        // Applied only when the entity passes its check, and only raised, never lowered. The slow
        // lasts at least 20 ticks and is credited to her.
        if (e.m_142079_()) {
            e.m_146917_(Math.max(e.m_146888_(), e.m_146891_() + ticks));
        }
        e.m_147207_(new MobEffectInstance(MobEffects.f_19597_, Math.max(20, ticks), slow), sp);
    }

    /** The first free spot resting on solid ground near a point, from two
     *  blocks above down to three below. */
    private static BlockPos surface(ServerLevel level, BlockPos pos) {
        // Scans from 2 above down to 3 below. On flat ground the spots at +2 and +1 fail because
        // the block under each is empty, so pos itself is returned.
        for (int dy = 2; dy >= -3; dy--) {
            BlockPos p = pos.m_6630_(dy);
            BlockState below = level.m_8055_(p.m_7495_());
            if (freezable(level.m_8055_(p)) && !below.m_60812_(level, p.m_7495_()).m_83281_()) {
                return p;
            }
        }
        return null;
    }

    private static boolean freezable(BlockState state) {
        // Only these two kinds of block can be replaced by ice.
        return state.m_60795_() || state.m_60713_(Blocks.f_49990_);
    }

    /** Set a block to ice and remember what was there until it melts.
     *  With avoidMobs it won't place where a living entity stands. */
    private static boolean freeze(ServerLevel level, BlockPos pos,
                                  BlockState ice,
                                  int ticks, boolean avoidMobs) {
        // Both level checks must pass, or nothing is placed or recorded.
        if (!level.m_46739_(pos) || !level.m_46749_(pos)) return false;
        Map<BlockPos, Ice> map = ICE.computeIfAbsent(level.m_46472_(), k -> new LinkedHashMap<>());
        // Every block lasts at least 20 ticks from now.
        int until = level.m_7654_().m_129921_() + Math.max(20, ticks);
        BlockState cur = level.m_8055_(pos);
        Ice old = map.get(pos);
        // Refreshing keeps the first original and the later of the two end times, so overlapping
        // casts never record ice as the original.
        if (old != null && cur == old.placed()) {
            // Re-freezing our own ice refreshes it — and keeps the
            // ORIGINAL block underneath.
            map.put(pos, new Ice(old.original(), cur, Math.max(old.until(), until)));
            return true;
        }
        if (!freezable(cur)) return false;
        // With avoidMobs, any living entity in the block's box prevents the placement.
        if (avoidMobs && !level.m_45976_(LivingEntity.class, new AABB(pos)).isEmpty()) return false;
        BlockPos key = pos.m_7949_();
        // The original state is recorded before the block is set, so melt and onBreak can restore
        // it.
        map.put(key, new Ice(cur, ice, until));
        level.m_7731_(key, ice, 3);
        return true;
    }

    /** Melt what's due — or all of it, unconditionally (shutdown must
     *  always leave the world as it was found). */
    private static void melt(MinecraftServer server, boolean all) {
        int now = server.m_129921_();
        Iterator<Map.Entry<ResourceKey<Level>, Map<BlockPos, Ice>>> dims = ICE.entrySet().iterator();
        while (dims.hasNext()) {
            var dim = dims.next();
            ServerLevel level = server.m_129880_(dim.getKey());
            Iterator<Map.Entry<BlockPos, Ice>> it = dim.getValue().entrySet().iterator();
            while (it.hasNext()) {
                var e = it.next();
                Ice ice = e.getValue();
                // In a normal pass, entries not yet due are skipped. A vanished dimension drops
                // its entries, and unloaded chunks wait for a later pass.
                if (!all && now < ice.until()) continue;
                if (level == null) { it.remove(); continue; }
                if (!all && !level.m_46749_(e.getKey())) continue; // try again when it's loaded
                // Restored only if the block is still this ice. A block someone replaced is left
                // alone and simply forgotten.
                if (level.m_8055_(e.getKey()) == ice.placed()) {
                    level.m_7731_(e.getKey(), ice.original(), 3);
                }
                it.remove();
            }
            // Empty dimension maps are removed, so onServerTick can skip melt entirely.
            if (dim.getValue().isEmpty()) dims.remove();
        }
    }

    private static void thawStatues(MinecraftServer server, boolean all) {
        int now = server.m_129921_();
        Iterator<Map.Entry<UUID, Statue>> it = STATUES.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            if (!all && now < e.getValue().until()) continue;
            // The entry is removed before the lookup. An unloaded or missing mob is left tagged,
            // and onJoin thaws it when it next loads.
            it.remove();
            ServerLevel level = server.m_129880_(e.getValue().dim());
            Entity ent = level == null ? null : level.m_8791_(e.getKey());
            if (ent instanceof Mob mob) thaw(mob);
        }
    }

    private static void thaw(Mob mob) {
        mob.m_21557_(false);
        mob.m_20137_(STATUE_TAG);
    }

    // :: State ::

    private static CompoundTag persisted(ServerPlayer sp) {
        CompoundTag root = sp.getPersistentData();
        // Creates the sub-tag if missing so later reads get the same compound.
        if (!root.m_128441_(Player.PERSISTED_NBT_TAG)) root.m_128365_(Player.PERSISTED_NBT_TAG, new CompoundTag());
        return root.m_128469_(Player.PERSISTED_NBT_TAG);
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs once per tick, at END, and only on every tenth server tick, so ice and statues can
        // outlast their time by up to 9 ticks.
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null || server.m_129921_() % 10 != 0) return;
        if (!ICE.isEmpty()) melt(server, false);
        if (!STATUES.isEmpty()) thawStatues(server, false);
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // With all set, every ICE and STATUES entry is processed and removed, and the runtime maps
        // are emptied.
        melt(event.getServer(), true);
        thawStatues(event.getServer(), true);
        FEAR.clear();
        HURT_AT.clear();
        WARNED.clear();
        HEARTS.clear();
        SNOW.clear();
    }

    @SubscribeEvent
    public static void onBreak(BlockEvent.BreakEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        Map<BlockPos, Ice> map = ICE.get(level.m_46472_());
        if (map == null) return;
        Ice ice = map.get(event.getPos());
        // Acts only when the broken block is exactly the placed state. Canceling stops the normal
        // break and its drops, and the original block is written back in place.
        if (ice == null || event.getState() != ice.placed()) return;
        // Breaking her ice restores what was there and drops nothing.
        event.setCanceled(true);
        map.remove(event.getPos());
        level.m_7731_(event.getPos(), ice.original(), 3);
        level.m_5594_(null, event.getPos(), SoundEvents.f_11983_, SoundSource.BLOCKS, 1.0F, 1.2F);
    }

    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        // Returns early on the level check. Otherwise, a tagged mob that STATUES no longer tracks
        // is freed as it joins.
        if (event.getLevel().m_5776_()) return;
        if (event.getEntity() instanceof Mob mob && mob.m_19880_().contains(STATUE_TAG)
                && !STATUES.containsKey(mob.m_20148_())) {
            thaw(mob); // a statue no longer on the timer
        }
    }
}
