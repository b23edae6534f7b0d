/*
 * Gives a player with this aspect five ability slots that cast on-foot moves, or the eikon's moves
 * while the dragoon rides an AzureEikon spawned for the transformation. Per-player runtime state
 * lives in static maps and sets keyed by the player's UUID and shared by every player on the
 * server. `use` starts each ability and queues its delayed parts. `tick` keeps the eikon in step
 * with the transformation, then lands dives, releases charged flares, pulses breath, moves orbs
 * and erupts pillars. `tickSecond` and the stone helpers keep a stone meter in the player's
 * persistent NBT, and static event handlers cancel falls and dismounts and halve stone on death.
 */
package com.talnolix.aspect.behavior;

import com.talnolix.TalnoLix;
import com.talnolix.aspect.Abilities;
import com.talnolix.aspect.Allies;
import com.talnolix.aspect.AspectBehavior;
import com.talnolix.aspect.AspectTuning;
import com.talnolix.aspect.AspectTuningLoader;
import com.talnolix.aspect.Aspects;
import com.talnolix.aspect.Buffs;
import com.talnolix.aspect.Targeting;
import com.talnolix.aspect.Transformations;
import com.talnolix.config.SoulConfig;
import com.talnolix.entity.AzureEikon;
import com.talnolix.memory.Memories;
import com.talnolix.memory.MemoryDef;
import com.talnolix.registry.ModEntities;
import com.talnolix.soul.Rank;
import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;
import com.talnolix.spell.Spell;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.ThrownTrident;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.EntityMountEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/** Aspect of the Azure Dragoon. On foot: leaps, lance strikes and dives. Transformed: the dragoon
 *  rides her Azure Eikon, and the same five slots cast the Eikon's abilities instead.
 *
 *    1. Jump / Flare Breath
 *    2. Spineshatter / Wings of Light
 *    3. Geirskogul / Gigaflare
 *    4. Stardiver / Exaflare
 *    5. Wyrmwind / Teraflare (Zettaflare when crouching)
 *
 *  Flaw: riding and casting with the Eikon builds up stone; at full stone the dragoon is petrified
 *  and the Eikon is silenced for a while. */
@Mod.EventBusSubscriber(modid = "shadowslave")
public class AzureDragoon implements AspectBehavior {

    /** The lance granted once to the Dragoon — see {@link #tickSecond}. */
    public static final ResourceLocation LANCE = TalnoLix.id("azure_lance");
    /** Bit flags of one-time grants (bit 0: the lance). */
    private static final String GRANTED = "shadowslave_azure_dragoon";
    /**
     * NBT key for the stone meter inside the tag returned by `persisted`; `setStone` keeps its
     * value between 0 and MAX_STONE.
     */
    private static final String SAVED_STONE = "shadowslave_azure_stone";

    /**
     * Names of timed per-player states handled through Buffs. Lines below test whether they are
     * active, read their remaining ticks and end them early.
     */
    private static final String LIFE = "dragoon_life";
    private static final String STARDIVE = "dragoon_stardiver";
    private static final String BREATH = "eikon_breath";
    private static final String DASH = "eikon_dash";
    private static final String TERAFLARE = "eikon_teraflare";
    /**
     * While active, every cast is refused in `use` and `addStone` adds nothing.
     */
    private static final String PETRIFIED = "dragoon_petrified";
    /**
     * Outlasts PETRIFIED; while either is active, `tick` refuses the transformation and refunds
     * its cost.
     */
    private static final String SILENT = "dragoon_eikon_silent";

    /**
     * The cap of the stone meter: reaching it petrifies the dragoon, and the action-bar meter
     * shows it as ten cells of 10 each.
     */
    private static final float MAX_STONE = 100f;

    /**
     * Dust colours are RGB components from 0 to 1 followed by a particle scale.
     */
    private static final DustParticleOptions AZURE = new DustParticleOptions(new Vector3f(0.30f, 0.62f, 1f), 1.4f);
    private static final DustParticleOptions LIGHT = new DustParticleOptions(new Vector3f(0.78f, 0.92f, 1f), 1.0f);
    private static final DustParticleOptions STONE = new DustParticleOptions(new Vector3f(0.52f, 0.52f, 0.55f), 1.2f);

    // ===================================================================================
    // The eikon — driven server-side.
    // ===================================================================================

    /** A Gigaflare orb in flight. */
    private static final class Orb {
        /**
         * Moved each tick by `tickOrbs`. `travelled` counts half-block steps, so the distance
         * covered is `travelled * 0.5`.
         */
        Vec3 pos;
        final Vec3 dir;
        int travelled;
        Orb(Vec3 pos, Vec3 dir) { this.pos = pos; this.dir = dir; }
    }

    /** Where an exaflare pillar will erupt, and at which game tick. */
    private record Pillar(Vec3 at, long when) {}

    /**
     * The eikon spawned for each player. An entry alone does not mean the player is riding it;
     * `eikon()` checks that. Entries are dropped only by `unprime`.
     */
    private static final Map<UUID, AzureEikon> EIKONS = new HashMap<>();
    /**
     * Orbs and pillars are kept apart from the eikon, so they still finish after a dismount;
     * `onLogout` drops them.
     */
    private static final Map<UUID, List<Orb>> ORBS = new HashMap<>();
    private static final Map<UUID, List<Pillar>> PILLARS = new HashMap<>();
    /** Dragoons mid-Stardiver — the plunge lands when the hang time runs out. */
    private static final Set<UUID> STARDIVING = new HashSet<>();
    /** Currently charging a flare. */
    private static final Set<UUID> CHARGING = new HashSet<>();
    /** Dismounts made by {@link #unprime} itself, which {@link #onMount} must let through. */
    private static final Set<UUID> RELEASING = new HashSet<>();
    /** Charging Zettaflare rather than Teraflare. */
    private static final Set<UUID> ZETTA = new HashSet<>();
    /** When each dragoon last tried to dismount their eikon — see {@link #onMount}. */
    private static final Map<UUID, Long> SNEAK_AT = new HashMap<>();

    /**
     * Needs both this aspect and a rank of at least SLEEPER; a player with no soul data yields
     * false. The static event handlers call this because they are not routed through the
     * behaviour.
     */
    public static boolean is(ServerPlayer sp) {
        return SoulDataHelper.get(sp).map(d -> Aspects.AZURE_DRAGOON.equals(d.getAspect())
                && d.getRank().atLeast(Rank.SLEEPER)).orElse(false);
    }

    /**
     * Static paths such as `starfall`, `tickOrbs`, `flareRelease`, `petrify` and the event
     * handlers get no tuning argument, so they look it up each time.
     */
    private static AspectTuning tuning() {
        return AspectTuningLoader.get(Aspects.AZURE_DRAGOON);
    }

    @Nullable
    private static AzureEikon eikon(ServerPlayer sp) {
        // A tracked eikon is returned only if it passes `m_6084_` and is the player's `m_20202_`.
        // Otherwise null, so a stale map entry counts as not riding.
        AzureEikon e = EIKONS.get(sp.m_20148_());
        return (e != null && e.m_6084_() && sp.m_20202_() == e) ? e : null;
    }

    /**
     * True for the whole charge of Teraflare or Zettaflare.
     */
    public static boolean holding(ServerPlayer sp) { return Buffs.active(sp, TERAFLARE); }

    /**
     * A speed multiplier, the tuning value (3.0 by default) while Wings of Light's DASH lasts and
     * 1.0 otherwise. The tuning key only happens to share the buff's name.
     */
    public static double speedBoost(ServerPlayer sp) {
        return Buffs.active(sp, DASH) ? tuning().secondary().getFloat("eikon_dash", 3.0f) : 1.0;
    }

    // ===================================================================================
    // The toolkit.
    // ===================================================================================

    @Override
    public boolean use(ServerPlayer sp, SoulData data, int slot, AspectTuning.Ability ability, AspectTuning cfg) {
        // Checked before the riding test, so petrification blocks both toolkits.
        if (Buffs.active(sp, PETRIFIED)) {
            Spell.whisper(sp, "aspect.shadowslave.azure_dragoon.stone_bound");
            return false;
        }

        // Riding the eikon, the same five slots cast the eikon's abilities.
        AzureEikon e = eikon(sp);
        if (e != null) {
            // A second cast during a charge is refused; the tick releases the charge when the buff
            // runs out.
            if (Buffs.active(sp, TERAFLARE)) return false; // released when the charge runs out — see the tick

            boolean used = switch (slot) {
                case 0 -> flareBreath(sp, e, ability);
                case 1 -> wingsOfLight(sp, e, ability);
                case 2 -> gigaflare(sp, e, ability);
                case 3 -> exaflare(sp, e, ability);
                // A crouch just before the cast turns Teraflare into Zettaflare.
                case 4 -> sneaking(sp) ? flare(sp, e, ability, true)
                        : flare(sp, e, ability, false);
                default -> false;
            };
            if (used) {
                // ZETTA has just been updated by `flare`, so only a Zettaflare cast pays
                // `eikon_zetta_stone` (45). The other defaults grow with the slot: 3, 5, 7, 9, and
                // 11 for Teraflare.
                addStone(sp, slot == 4 && ZETTA.contains(sp.m_20148_())
                        ? ability.getFloat("eikon_zetta_stone", 45) : ability.getFloat("eikon_stone", 3 + slot * 2));
            }
            return used;
        }

        // On foot, no stone is added; an unknown slot casts nothing.
        return switch (slot) {
            case 0 -> jump(sp, ability);
            case 1 -> spineshatter(sp, ability);
            case 2 -> geirskogul(sp, ability);
            case 3 -> stardiver(sp, ability);
            case 4 -> wyrmwind(sp, ability);
            default -> false;
        };
    }

    // --- on foot -------------------------------------------------------------------------------

    private boolean jump(ServerPlayer sp, AspectTuning.Ability ability) {
        // The look is flattened to the horizontal plane. When looking straight up or down it has
        // almost no length, so there is no forward push and the leap is purely vertical.
        Vec3 flat = sp.m_20154_().m_82542_(1, 0, 1);
        Vec3 push = flat.m_82556_() > 1.0E-4 ? flat.m_82541_().m_82490_(ability.getFloat("forward", 0.6f)) : Vec3.f_82478_;

        // The velocity is replaced rather than added to, so the leap height does not depend on the
        // current motion. `f_19864_` is set next to every velocity change in this file, and
        // `m_183634_` follows every leap and teleport.
        sp.m_20334_(push.f_82479_, ability.getFloat("lift", 1.5f), push.f_82481_);
        sp.f_19864_ = true;
        sp.m_183634_();

        ServerLevel level = sp.m_284548_();
        Ascended.ring(level, sp.m_20182_().m_82520_(0, 0.1, 0), 1.2, ParticleTypes.f_123796_, 16);
        level.m_8767_(AZURE, sp.m_20185_(), sp.m_20186_() + 0.2, sp.m_20189_(), 12, 0.4, 0.1, 0.4, 0);
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_11893_, SoundSource.PLAYERS, 1f, 1.4f);
        return true;
    }

    private boolean spineshatter(ServerPlayer sp, AspectTuning.Ability ability) {
        // With no target in range the cast fails without moving the dragoon.
        LivingEntity target = Targeting.lookTarget(sp, ability.getFloat("range", 20));
        if (target == null) { Spell.whisper(sp, "aspect.shadowslave.azure_dragoon.no_target"); return false; }

        ServerLevel level = sp.m_284548_();
        Vec3 from = sp.m_20182_();
        // Land just in front of the target; if that spot is blocked, land on top of it.
        Vec3 flat = target.m_20182_().m_82546_(from).m_82542_(1, 0, 1);
        Vec3 dir = flat.m_82556_() > 1.0E-4 ? flat.m_82541_() : Vec3.f_82478_;
        // Landing point: back off from the target toward the dragoon by half the target's width
        // plus 0.6. A 0.6-wide target gives 0.9 blocks short of its position.
        Vec3 land = target.m_20182_().m_82546_(dir.m_82490_(target.m_20205_() / 2f + 0.6));
        // The dragoon's own box is moved to the candidate point and tested with `m_45756_`. If the
        // spot in front fails, the top of the target is tried, and if that also fails the cast is
        // refused.
        if (!level.m_45756_(sp, sp.m_20191_().m_82383_(land.m_82546_(from)))) {
            land = target.m_20182_().m_82520_(0, target.m_20206_(), 0);
            if (!level.m_45756_(sp, sp.m_20191_().m_82383_(land.m_82546_(from)))) {
                Spell.whisper(sp, "ability.shadowslave.blocked");
                return false;
            }
        }

        // Drawn before the teleport, so the arc starts where the dragoon stood, one block up at
        // both ends.
        arc(level, from.m_82520_(0, 1, 0), land.m_82520_(0, 1, 0), 6);
        sp.m_6021_(land.f_82479_, land.f_82480_, land.f_82481_);
        sp.m_183634_();

        // A 2.5-radius hit for 9 with a 30-tick stun and no fire.
        impact(sp, land, ability.getFloat("radius", 2.5f), ability.getFloat("damage", 9), ability.getInt("stun_ticks", 30), 0);
        level.m_5594_(null, BlockPos.m_274446_(land), SoundEvents.f_12514_, SoundSource.PLAYERS, 1.4f, 0.7f);
        return true;
    }

    /** Geirskogul — a piercing line along the look; afterwards the dragoon enters Life of the Dragon. */
    private boolean geirskogul(ServerPlayer sp, AspectTuning.Ability ability) {
        ServerLevel level = sp.m_284548_();
        Vec3 from = sp.m_146892_();
        Vec3 dir = sp.m_20154_();
        float length = ability.getFloat("length", 18);

        // Foes are gathered first and hit before the trail is drawn. The trail only shows the
        // line; it does not test blocks, so it passes through walls.
        List<LivingEntity> hit = inLine(sp, from, dir, length, ability.getFloat("width", 1.6f));
        for (LivingEntity e : hit) {
            Ascended.hit(sp, e, ability.getFloat("damage", 14));
            level.m_8767_(ParticleTypes.f_123745_, e.m_20185_(), e.m_20186_() + e.m_20206_() / 2f, e.m_20189_(), 10, 0.3, 0.4, 0.3, 0.02);
        }
        // One puff every half block from 1 to `length`. The `(int)(d*2) % 3` test adds a second
        // particle at every third half-step: d = 1.5, 3.0, 4.5 and so on.
        for (double d = 1; d <= length; d += 0.5) {
            Vec3 p = from.m_82549_(dir.m_82490_(d));
            level.m_8767_(AZURE, p.f_82479_, p.f_82480_, p.f_82481_, 2, 0.15, 0.15, 0.15, 0);
            if ((int) (d * 2) % 3 == 0) level.m_8767_(ParticleTypes.f_123810_, p.f_82479_, p.f_82480_, p.f_82481_, 1, 0.1, 0.1, 0.1, 0.01);
        }

        // Life of the Dragon starts even when nothing was struck. The message reports how many
        // foes were hit.
        Buffs.start(sp, LIFE, ability.getInt("life_ticks", 400));
        level.m_8767_(ParticleTypes.f_123745_, sp.m_20185_(), sp.m_20186_() + 1, sp.m_20189_(), 30, 0.4, 0.8, 0.4, 0.03);
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_12521_, SoundSource.PLAYERS, 1f, 1.3f);
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_11894_, SoundSource.PLAYERS, 0.6f, 1.5f);
        Spell.say(sp, "aspect.shadowslave.azure_dragoon.life", hit.size());
        return true;
    }

    private boolean stardiver(ServerPlayer sp, AspectTuning.Ability ability) {
        // Leap straight up; the dive itself happens in the tick once the hang time runs out.
        sp.m_20334_(0, ability.getFloat("lift", 2.0f), 0);
        sp.f_19864_ = true;
        sp.m_183634_();
        Buffs.start(sp, STARDIVE, ability.getInt("hang_ticks", 14));
        STARDIVING.add(sp.m_20148_());

        ServerLevel level = sp.m_284548_();
        Ascended.ring(level, sp.m_20182_().m_82520_(0, 0.1, 0), 2, AZURE, 24);
        level.m_8767_(ParticleTypes.f_123810_, sp.m_20185_(), sp.m_20186_() + 0.5, sp.m_20189_(), 30, 0.3, 0.2, 0.3, 0.2);
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_12519_, SoundSource.PLAYERS, 1.2f, 0.8f);
        Spell.whisper(sp, "aspect.shadowslave.azure_dragoon.stardiver");
        return true;
    }

    /** The landing of {@link #stardiver}. */
    private static void starfall(ServerPlayer sp) {
        // Reads the fourth ability's tuning, the same one Stardiver is cast with from slot 3.
        AspectTuning.Ability ability = tuning().fourth();
        ServerLevel level = sp.m_284548_();

        // Land where the dragoon is looking; otherwise, or if that spot is blocked, straight below.
        BlockHitResult hit = Targeting.lookBlock(sp, ability.getFloat("range", 40),
                ClipContext.Fluid.NONE);
        // A look hit on a block lands beside that block. A miss, or a spot where the dragoon's box
        // does not fit, falls back to the first ground found up to 48 blocks below the dragoon.
        Vec3 at = hit != null && hit.m_6662_() == HitResult.Type.BLOCK
                ? Vec3.m_82539_(hit.m_82425_().m_7494_())
                : ground(level, sp.m_20182_(), 48);
        if (!level.m_45756_(sp, sp.m_20191_().m_82383_(at.m_82546_(sp.m_20182_())))) {
            at = ground(level, sp.m_20182_(), 48);
        }

        // The streak is drawn from the dragoon's current position to the landing before the
        // teleport.
        for (int i = 0; i <= 24; i++) {
            Vec3 p = sp.m_20182_().m_165921_(at, i / 24.0);
            level.m_8767_(LIGHT, p.f_82479_, p.f_82480_ + 1, p.f_82481_, 3, 0.2, 0.2, 0.2, 0);
            level.m_8767_(ParticleTypes.f_123745_, p.f_82479_, p.f_82480_ + 1, p.f_82481_, 1, 0.1, 0.1, 0.1, 0.01);
        }
        sp.m_6021_(at.f_82479_, at.f_82480_, at.f_82481_);
        // Zeroing the velocity stops the hang's motion from carrying past the landing.
        sp.m_20256_(Vec3.f_82478_);
        sp.f_19864_ = true;
        sp.m_183634_();

        float damage = ability.getFloat("damage", 22);
        // Life of the Dragon multiplies the landing damage, for example 22 × 1.5 = 33, with a
        // 20-tick stun and 5 seconds of fire.
        if (Buffs.active(sp, LIFE)) damage *= ability.getFloat("life_mult", 1.5f);
        impact(sp, at, ability.getFloat("radius", 6), damage, 20, ability.getInt("fire", 5));
        level.m_8767_(ParticleTypes.f_123812_, at.f_82479_, at.f_82480_ + 0.5, at.f_82481_, 1, 0, 0, 0, 0);
        level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_11913_, SoundSource.PLAYERS, 1.6f, 0.8f);
        level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_12090_, SoundSource.PLAYERS, 0.8f, 1.4f);
    }

    /** Wyrmwind — a dash along the look, striking and shoving aside every foe in the path. */
    private boolean wyrmwind(ServerPlayer sp, AspectTuning.Ability ability) {
        ServerLevel level = sp.m_284548_();
        Vec3 dir = sp.m_20154_();

        double max = ability.getFloat("distance", 20);
        Vec3 start = sp.m_20182_();
        Vec3 end = start;
        // Walks the look in half-block steps and stops at the first step where the dragoon's box
        // would not fit. `end` keeps the last free point, so a dash can run shorter than
        // `distance`.
        for (double d = 0.5; d <= max; d += 0.5) {
            Vec3 p = start.m_82549_(dir.m_82490_(d));
            if (!level.m_45756_(sp, sp.m_20191_().m_82383_(p.m_82546_(start)))) break;
            end = p;
        }
        // The squared distance is used, so a dash of under one block is refused without moving or
        // striking.
        if (end.m_82557_(start) < 1) {
            Spell.whisper(sp, "ability.shadowslave.blocked");
            return false;
        }

        double width = ability.getFloat("width", 2);
        // The strike zone is the union of the dragoon's box at the start and at the end, grown by
        // `width` on every side. Foes beside the path are hit too.
        AABB path = sp.m_20191_().m_82367_(sp.m_20191_().m_82383_(end.m_82546_(start))).m_82400_(width);
        float damage = ability.getFloat("damage", 28);
        for (LivingEntity e : level.m_6443_(LivingEntity.class, path, e -> e != sp && e.m_6084_() && Allies.isValidTarget(sp, e))) {
            Ascended.hit(sp, e, damage);
            // `side` is the foe's offset minus its projection on the look, which is the part at
            // right angles to the dash. A foe 3 blocks ahead and 1 block to the left gets shoved
            // 1.2 further left and 0.6 up. A foe right on the line only gets lifted.
            Vec3 side = e.m_20182_().m_82546_(start).m_82546_(dir.m_82490_(e.m_20182_().m_82546_(start).m_82526_(dir)));
            Vec3 shove = side.m_82556_() > 1.0E-4 ? side.m_82541_().m_82490_(1.2) : Vec3.f_82478_;
            e.m_20256_(e.m_20184_().m_82520_(shove.f_82479_, 0.6, shove.f_82481_));
            e.f_19864_ = true;
            level.m_8767_(ParticleTypes.f_123766_, e.m_20185_(), e.m_20186_() + e.m_20206_() / 2f, e.m_20189_(), 1, 0, 0, 0, 0);
        }

        for (int i = 0; i <= 30; i++) {
            Vec3 p = start.m_165921_(end, i / 30.0);
            level.m_8767_(ParticleTypes.f_123796_, p.f_82479_, p.f_82480_ + 1, p.f_82481_, 2, 0.3, 0.3, 0.3, 0.02);
            level.m_8767_(AZURE, p.f_82479_, p.f_82480_ + 1, p.f_82481_, 3, 0.4, 0.4, 0.4, 0);
        }
        // The dragoon is moved only after the foes are collected, which is why the path box was
        // built from the starting box.
        sp.m_6021_(end.f_82479_, end.f_82480_, end.f_82481_);
        sp.m_183634_();
        level.m_5594_(null, BlockPos.m_274446_(start), SoundEvents.f_12519_, SoundSource.PLAYERS, 1.4f, 0.7f);
        level.m_5594_(null, BlockPos.m_274446_(end), SoundEvents.f_12317_, SoundSource.PLAYERS, 1.4f, 0.6f);

        Spell.whisper(sp, "aspect.shadowslave.azure_dragoon.wyrmwind");
        return true;
    }

    // --- the eikon's toolkit ---------------------------------------------------------------------

    /** Flare Breath — starts the breath; further pulses follow in the tick while the buff lasts. */
    private boolean flareBreath(ServerPlayer sp, AzureEikon e, AspectTuning.Ability ability) {
        e.triggerAnim("action", "breath");
        // The immediate pulse comes from here. Later pulses come from `tick` each time the
        // remaining BREATH ticks are a multiple of five.
        Buffs.start(sp, BREATH, ability.getInt("eikon_ticks", 20));
        breathPulse(sp, e, ability);
        sp.m_284548_().m_5594_(null, e.m_20183_(), SoundEvents.f_11896_, SoundSource.PLAYERS, 2f, 0.7f);
        return true;
    }

    /** One pulse of the breath — a cone from the mouth, burning whatever is within it. */
    private static void breathPulse(ServerPlayer sp, AzureEikon e, AspectTuning.Ability ability) {
        ServerLevel level = sp.m_284548_();
        Vec3 look = sp.m_20154_();
        Vec3 mouth = e.mouth(look);
        float range = ability.getFloat("eikon_range", 16);
        float cone = ability.getFloat("eikon_cone", 0.82f);

        for (LivingEntity t : Ascended.enemies(sp, mouth, range)) {
            Vec3 to = t.m_20182_().m_82520_(0, t.m_20206_() / 2, 0).m_82546_(mouth);
            // Skips a foe whose direction from the mouth, taken at mid-height, has a dot product
            // with the look below `cone`. 0.82 gives about 35 degrees either side. A foe at the
            // mouth itself is not skipped.
            if (to.m_82556_() > 1.0E-4 && to.m_82541_().m_82526_(look) < cone) continue;
            Ascended.hit(sp, t, ability.getFloat("eikon_damage", 4));
            t.m_20254_(ability.getInt("eikon_fire", 4));
        }
        // A flame particle per block out to `range`, spreading 0.14 more per block, so 2.24 at 16
        // blocks. Azure dust is added every third block.
        for (int i = 1; i <= range; i++) {
            Vec3 p = mouth.m_82549_(look.m_82490_(i));
            double spread = i * 0.14;
            level.m_8767_(ParticleTypes.f_123745_, p.f_82479_, p.f_82480_, p.f_82481_, 4, spread, spread, spread, 0.02);
            if (i % 3 == 0) {
                level.m_8767_(AZURE, p.f_82479_, p.f_82480_, p.f_82481_, 2, spread, spread, spread, 0);
            }
        }
    }

    /** Wings of Light — a shockwave around the eikon that hits and pushes foes outward, then a
     * short speed dash. */
    private boolean wingsOfLight(ServerPlayer sp, AzureEikon e, AspectTuning.Ability ability) {
        ServerLevel level = sp.m_284548_();
        e.triggerAnim("action", "wings");
        float radius = ability.getFloat("eikon_radius", 9);
        Vec3 at = e.m_20182_().m_82520_(0, 1.5, 0);

        for (LivingEntity t : Ascended.enemies(sp, at, radius)) {
            Ascended.hit(sp, t, ability.getFloat("eikon_damage", 10));
            Ascended.push(t, at, ability.getFloat("eikon_push", 1.8f));
        }
        // Three rings rising 0.6 apart at 0.5, 0.75 and 1.0 of the radius: 4.5, 6.75 and 9 blocks
        // with the default 9.
        for (int i = 0; i < 3; i++) {
            Ascended.ring(level, at.m_82520_(0, i * 0.6, 0), radius * (0.5 + i * 0.25), LIGHT, 40);
        }
        level.m_8767_(ParticleTypes.f_123810_, at.f_82479_, at.f_82480_, at.f_82481_, 60, 2.5, 1.0, 2.5, 0.15);

        // `speedBoost` reads this buff, so the burst of speed lasts `eikon_dash_ticks`.
        Buffs.start(sp, DASH, ability.getInt("eikon_dash_ticks", 8));
        level.m_5594_(null, e.m_20183_(), SoundEvents.f_11893_, SoundSource.PLAYERS, 2f, 0.6f);
        level.m_5594_(null, e.m_20183_(), SoundEvents.f_276532_, SoundSource.PLAYERS, 1.5f, 1.4f);
        return true;
    }

    /** Gigaflare — loose an orb of light that travels along the look. */
    private boolean gigaflare(ServerPlayer sp, AzureEikon e, AspectTuning.Ability ability) {
        e.triggerAnim("action", "breath");
        Vec3 look = sp.m_20154_();
        // The orb's direction is fixed to the look at cast time. Several orbs can be in flight at
        // once, and each moves on its own.
        ORBS.computeIfAbsent(sp.m_20148_(), k -> new ArrayList<>()).add(new Orb(e.mouth(look), look));
        sp.m_284548_().m_5594_(null, e.m_20183_(), SoundEvents.f_11896_, SoundSource.PLAYERS, 2f, 0.5f);
        sp.m_284548_().m_5594_(null, e.m_20183_(), SoundEvents.f_11736_, SoundSource.PLAYERS, 1.5f, 1.6f);
        return true;
    }

    /** Every loosed orb travels, and bursts on a solid block, a foe, or at the end of its range. */
    private static void tickOrbs(ServerPlayer sp) {
        List<Orb> orbs = ORBS.get(sp.m_20148_());
        if (orbs == null || orbs.isEmpty()) return;

        AspectTuning.Ability ability = tuning().tertiary();
        ServerLevel level = sp.m_284548_();
        float speed = ability.getFloat("eikon_speed", 2.5f);
        float range = ability.getFloat("eikon_range", 64);

        Iterator<Orb> it = orbs.iterator();
        while (it.hasNext()) {
            Orb o = it.next();

            boolean burst = false;
            // Advances in half-block steps up to `speed` per tick and stops at the first burst
            // condition. Speed 2.5 allows steps at s = 0, 0.5, 1, 1.5 and 2: five steps, 2.5
            // blocks. The range test compares `travelled * 0.5`, so 64 blocks is 128 steps, about
            // 26 ticks.
            for (float s = 0; s < speed && !burst; s += 0.5f) {
                o.pos = o.pos.m_82549_(o.dir.m_82490_(0.5));
                o.travelled++;
                BlockPos bp = BlockPos.m_274446_(o.pos);
                // Bursts when the block at the orb has a non-empty collision shape, when an enemy
                // is within 1.2, or when the range is used up.
                burst = !level.m_8055_(bp).m_60812_(level, bp).m_83281_()
                        || !Ascended.enemies(sp, o.pos, 1.2).isEmpty()
                        || o.travelled * 0.5f >= range;
            }
            // The trail particles are also drawn on the tick an orb bursts, at the point where it
            // stopped.
            level.m_8767_(LIGHT, o.pos.f_82479_, o.pos.f_82480_, o.pos.f_82481_, 6, 0.25, 0.25, 0.25, 0);
            level.m_8767_(ParticleTypes.f_123810_, o.pos.f_82479_, o.pos.f_82480_, o.pos.f_82481_, 2, 0.1, 0.1, 0.1, 0.02);
            if (!burst) continue;

            // Removed through the iterator, because the list is being walked.
            it.remove();
            float radius = ability.getFloat("eikon_radius", 6);
            for (LivingEntity t : Ascended.enemies(sp, o.pos, radius)) {
                Ascended.hit(sp, t, ability.getFloat("eikon_damage", 22));
                t.m_20254_(ability.getInt("eikon_fire", 5));
                Ascended.push(t, o.pos, 0.8);
            }
            level.m_8767_(ParticleTypes.f_123812_, o.pos.f_82479_, o.pos.f_82480_, o.pos.f_82481_, 1, 0, 0, 0, 0);
            level.m_8767_(ParticleTypes.f_123745_, o.pos.f_82479_, o.pos.f_82480_, o.pos.f_82481_, 80, radius / 2, radius / 3, radius / 2, 0.05);
            Ascended.ring(level, o.pos, radius, AZURE, 48);
            level.m_5594_(null, bp(o.pos), SoundEvents.f_11913_, SoundSource.PLAYERS, 2f, 0.9f);
        }
    }

    /** Exaflare — pillars of light erupting along the look, one after another. */
    private boolean exaflare(ServerPlayer sp, AzureEikon e, AspectTuning.Ability ability) {
        ServerLevel level = sp.m_284548_();
        e.triggerAnim("action", "roar");
        Vec3 flat = sp.m_20154_().m_82542_(1, 0, 1);
        // When looking straight up or down the flattened look has no length, so the direction is
        // rebuilt from the yaw alone.
        if (flat.m_82556_() < 1.0E-4) flat = Vec3.m_82498_(0, sp.m_146908_());
        Vec3 dir = flat.m_82541_();

        int count = ability.getInt("eikon_count", 6);
        float spacing = ability.getFloat("eikon_spacing", 4);
        int delay = ability.getInt("eikon_delay", 5);
        long now = level.m_46467_();

        List<Pillar> list = PILLARS.computeIfAbsent(sp.m_20148_(), k -> new ArrayList<>());
        // With the defaults, six pillars at 4, 8, … 24 blocks ahead of the eikon, due at now,
        // now+5, … now+25 ticks. Each spot is grounded from 2 blocks above, down to 64 blocks.
        Vec3 start = e.m_20182_().m_82549_(dir.m_82490_(4));
        for (int i = 0; i < count; i++) {
            Vec3 at = ground(level, start.m_82549_(dir.m_82490_(i * spacing)).m_82520_(0, 2, 0), 64);
            // Appended to any pillars still pending, so casts made close together overlap rather
            // than replace each other.
            list.add(new Pillar(at, now + (long) i * delay));
            level.m_8767_(AZURE, at.f_82479_, at.f_82480_ + 0.1, at.f_82481_, 8, 1.0, 0, 1.0, 0);
        }
        level.m_5594_(null, e.m_20183_(), SoundEvents.f_11894_, SoundSource.PLAYERS, 1.5f, 1.2f);
        return true;
    }

    private static void tickPillars(ServerPlayer sp) {
        List<Pillar> list = PILLARS.get(sp.m_20148_());
        if (list == null || list.isEmpty()) return;

        ServerLevel level = sp.m_284548_();
        AspectTuning.Ability ability = tuning().fourth();
        long now = level.m_46467_();
        float radius = ability.getFloat("eikon_radius", 3);

        Iterator<Pillar> it = list.iterator();
        while (it.hasNext()) {
            Pillar p = it.next();
            // Pillars not yet due stay in the list; due ones are removed before striking, so each
            // erupts once.
            if (p.when() > now) continue;
            it.remove();

            // Only foes inside the pillar's column are struck.
            for (LivingEntity t : Ascended.enemies(sp, p.at().m_82520_(0, 2, 0), radius + 1)) {
                // Only the top of the column is checked, at 7 blocks above the base. The
                // candidates come from a sphere of radius+1 around a point 2 blocks up.
                if (t.m_20186_() > p.at().f_82480_ + 7) continue;
                // Horizontal reach is the radius plus half the foe's width: 3.3 for a 0.6-wide foe
                // with radius 3.
                if (Math.hypot(t.m_20185_() - p.at().f_82479_, t.m_20189_() - p.at().f_82481_) > radius + t.m_20205_() / 2f) continue;
                Ascended.hit(sp, t, ability.getFloat("eikon_damage", 14));
                t.m_20256_(t.m_20184_().m_82520_(0, ability.getFloat("eikon_lift", 0.7f), 0));
                t.f_19864_ = true;
            }
            for (int y = 0; y < 8; y++) {
                level.m_8767_(ParticleTypes.f_123810_, p.at().f_82479_, p.at().f_82480_ + y, p.at().f_82481_, 4, radius * 0.3, 0.3, radius * 0.3, 0.02);
                level.m_8767_(LIGHT, p.at().f_82479_, p.at().f_82480_ + y, p.at().f_82481_, 3, radius * 0.4, 0.3, radius * 0.4, 0);
            }
            level.m_8767_(ParticleTypes.f_123747_, p.at().f_82479_, p.at().f_82480_ + 1, p.at().f_82481_, 1, 0, 0, 0, 0);
            Ascended.ring(level, p.at().m_82520_(0, 0.2, 0), radius, AZURE, 24);
            level.m_5594_(null, bp(p.at()), SoundEvents.f_11928_, SoundSource.PLAYERS, 1.6f, 0.6f);
        }
    }

    /** Whether the dragoon crouched on the eikon within the last few ticks. */
    private static boolean sneaking(ServerPlayer sp) {
        Long at = SNEAK_AT.get(sp.m_20148_());
        // True if `onMount` recorded a blocked dismount no more than 4 game ticks ago. The record
        // is not consumed here; `unprime` clears it.
        return at != null && sp.m_284548_().m_46467_() - at <= 4;
    }

    /** The charge time of Teraflare or Zettaflare, read from the fifth slot's tuning. */
    private static int chargeTicks(AspectTuning.Ability ability, boolean zetta) {
        // `flare` sets the buff length from this and `tick` measures growth against it, so both
        // must read the same value.
        return zetta ? ability.getInt("eikon_zetta_charge_ticks", 100)
                : ability.getInt("eikon_charge_ticks", 60);
    }

    /** Starts gathering light in the mouth; the flare is released by the tick once the charge ends. */
    private boolean flare(ServerPlayer sp, AzureEikon e, AspectTuning.Ability ability, boolean zetta) {
        Buffs.start(sp, TERAFLARE, chargeTicks(ability, zetta));
        CHARGING.add(sp.m_20148_());
        // Clears the flag on a Teraflare so a Zettaflare flag left from an earlier cast does not
        // carry over.
        if (zetta) ZETTA.add(sp.m_20148_()); else ZETTA.remove(sp.m_20148_());
        e.triggerAnim("action", zetta ? "zettaflare" : "cast");

        ServerLevel level = sp.m_284548_();
        level.m_5594_(null, e.m_20183_(), SoundEvents.f_11739_, SoundSource.PLAYERS, 2.5f, zetta ? 0.35f : 0.5f);
        level.m_5594_(null, e.m_20183_(), SoundEvents.f_11894_, SoundSource.PLAYERS, 2.5f, zetta ? 0.45f : 0.6f);
        if (zetta) {
            level.m_5594_(null, e.m_20183_(), SoundEvents.f_12090_, SoundSource.PLAYERS, 2f, 0.5f);
        }
        Spell.say(sp, zetta ? "aspect.shadowslave.azure_dragoon.zettaflare_gather" : "aspect.shadowslave.azure_dragoon.teraflare_gather");
        return true;
    }

    /** The release itself — aimed at the block the dragoon looks at, or at the ground far ahead.
     * Zettaflare hits harder and wider, and ends the transformation. */
    private static void flareRelease(ServerPlayer sp, AzureEikon e, boolean zetta) {
        AspectTuning.Ability ability = tuning().fifth();
        // A key prefix: "eikon_range" for Teraflare, "eikon_zetta_range" for Zettaflare, and so on
        // for each value below.
        String p = zetta ? "eikon_zetta_" : "eikon_";
        ServerLevel level = sp.m_284548_();

        BlockHitResult hit = Targeting.lookBlock(sp,
                ability.getFloat(p + "range", zetta ? 128 : 96), ClipContext.Fluid.NONE);
        Vec3 at = hit != null && hit.m_6662_() == HitResult.Type.BLOCK
                ? Vec3.m_82539_(hit.m_82425_().m_7494_())
                : ground(level, e.m_20182_().m_82549_(sp.m_20154_().m_82542_(1, 0, 1).m_82490_(24)), 64);

        float radius = ability.getFloat(p + "radius", zetta ? 22 : 14);
        // Mighty foes take at most the boss damage.
        float damage = ability.getFloat(p + "damage", zetta ? 80 : 45);
        float mighty = ability.getFloat(p + "boss_damage", zetta ? 60 : 40);
        for (LivingEntity t : Ascended.enemies(sp, at, radius)) {
            // Foes for which `Hellbreaker.mighty` holds take the lower of the two values: min(80,
            // 60) = 60 for a Zettaflare.
            Ascended.hit(sp, t, Hellbreaker.mighty(t) ? Math.min(damage, mighty) : damage);
            t.m_20254_(8);
            Ascended.push(t, at, 1.5);
        }

        Vec3 mouth = e.mouth(sp.m_20154_());
        for (int i = 0; i <= 40; i++) {
            Vec3 p2 = mouth.m_165921_(at, i / 40.0);
            level.m_8767_(ParticleTypes.f_123810_, p2.f_82479_, p2.f_82480_, p2.f_82481_, 4, 0.3, 0.3, 0.3, 0.01);
            level.m_8767_(LIGHT, p2.f_82479_, p2.f_82480_, p2.f_82481_, 4, 0.5, 0.5, 0.5, 0);
        }

        // Several separate bursts inside the one blast.
        int blasts = zetta ? 14 : 6;
        // Bursts alternate between a third and two thirds of the radius around a full circle, with
        // heights cycling through +1, +1.6 and +2.2. Teraflare with radius 14 puts six of them at
        // about 4.7 and 9.3.
        for (int i = 0; i < blasts; i++) {
            double ang = i * Math.PI * 2 / blasts;
            double d = (i % 2 == 0 ? radius / 3 : radius * 2 / 3);
            level.m_8767_(ParticleTypes.f_123812_, at.f_82479_ + Math.cos(ang) * d, at.f_82480_ + 1 + (i % 3) * 0.6,
                    at.f_82481_ + Math.sin(ang) * d, 1, 0, 0, 0, 0);
        }
        if (zetta) {
            // A column of light above the blast, plus wider shockwave rings.
            for (int y = 0; y < 40; y += 2) {
                level.m_8767_(ParticleTypes.f_123810_, at.f_82479_, at.f_82480_ + y, at.f_82481_, 10, 1.5, 0.5, 1.5, 0.02);
            }
            // Zettaflare adds rings at 4, 7, … up to radius+6, so nine rings from 4 to 28 with
            // radius 22, each with more particles as it widens.
            for (int r = 4; r <= (int) radius + 6; r += 3) {
                Ascended.ring(level, at.m_82520_(0, 1, 0), r, ParticleTypes.f_123796_, 20 + r * 4);
            }
        }
        for (int r = 2; r <= (int) radius; r += 2) {
            Ascended.ring(level, at.m_82520_(0, 0.3, 0), r, AZURE, 12 + r * 4);
        }
        level.m_8767_(ParticleTypes.f_123745_, at.f_82479_, at.f_82480_ + 2, at.f_82481_, zetta ? 600 : 300,
                radius / 2, 3.0, radius / 2, 0.08);
        level.m_8767_(ParticleTypes.f_123747_, at.f_82479_, at.f_82480_ + 2, at.f_82481_, 3, 1, 1, 1, 0);
        level.m_5594_(null, bp(at), SoundEvents.f_11913_, SoundSource.PLAYERS, 4f, 0.5f);
        level.m_5594_(null, bp(at), SoundEvents.f_12090_, SoundSource.PLAYERS, 3f, 0.7f);
        level.m_5594_(null, e.m_20183_(), SoundEvents.f_11894_, SoundSource.PLAYERS, 3f, 0.8f);
        if (zetta) level.m_5594_(null, bp(at), SoundEvents.f_12555_, SoundSource.PLAYERS, 3f, 0.5f);

        Spell.say(sp, zetta ? "aspect.shadowslave.azure_dragoon.zettaflare"
                : "aspect.shadowslave.azure_dragoon.teraflare");

        // Only Zettaflare ends the form here. The next `tick` then sees no form while an eikon is
        // tracked and calls `unprime`.
        if (zetta && Transformations.active(sp)) Transformations.end(sp, false);
    }

    // ===================================================================================
    // Transformation
    // ===================================================================================

    /** Spawns the eikon and mounts the dragoon on it. */
    private static void prime(ServerPlayer sp, SoulData data, AspectTuning tuning) {
        ServerLevel level = sp.m_284548_();
        // If the entity type yields no entity, nothing happens; the form stays active and the next
        // tick tries again.
        AzureEikon e = ModEntities.AZURE_EIKON.get().m_20615_(level);
        if (e == null) return;

        // The eikon's health grows with every rank above Transcendent.
        AspectTuning.Params flaw = tuning.flaw();
        // Counts ranks above TRANSCENDENT, never below zero. Two ranks above gives 150 + 50 × 2 =
        // 250 health by default.
        int above = Math.max(0, data.getRank().ordinal() - Rank.TRANSCENDENT.ordinal());
        float health = flaw.getFloat("eikon_health", 150) + flaw.getFloat("eikon_health_per_rank", 50) * above;

        e.m_7678_(sp.m_20185_(), sp.m_20186_(), sp.m_20189_(), sp.m_146908_(), 0);
        Ascended.setBase(e, Attributes.f_22276_, health);
        Ascended.setBase(e, Attributes.f_22284_, flaw.getFloat("eikon_armor", 10));
        // The health is set after the attribute base, so the eikon starts at its new maximum.
        e.m_21153_(health);
        e.m_20049_("shadowslave.summon");
        e.bindTo(sp, flaw.getFloat("eikon_fly_speed", 0.8f), flaw.getFloat("eikon_walk_speed", 0.35f));
        level.m_7967_(e);

        // If mounting fails, the spawned eikon is removed and not tracked. `tick` will then try to
        // prime again on the next tick while the form is active.
        if (!sp.m_7998_(e, true)) {
            e.m_146870_();
            return;
        }
        EIKONS.put(sp.m_20148_(), e);

        // This 60-tick effect is renewed once a second by `tickSecond` while riding and removed by
        // `unprime`.
        sp.m_7292_(new MobEffectInstance(MobEffects.f_19609_, 60, 0, false, false, false));

        e.triggerAnim("action", "roar");
        for (int y = 0; y < 30; y += 2) {
            level.m_8767_(ParticleTypes.f_123810_, sp.m_20185_(), sp.m_20186_() + y, sp.m_20189_(), 6, 0.6, 0.6, 0.6, 0.02);
            level.m_8767_(AZURE, sp.m_20185_(), sp.m_20186_() + y, sp.m_20189_(), 6, 1.2, 0.6, 1.2, 0);
        }
        level.m_8767_(ParticleTypes.f_123812_, sp.m_20185_(), sp.m_20186_() + 1.5, sp.m_20189_(), 1, 0, 0, 0, 0);
        level.m_8767_(ParticleTypes.f_123745_, sp.m_20185_(), sp.m_20186_() + 1.5, sp.m_20189_(), 120, 2.5, 1.5, 2.5, 0.08);
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_11894_, SoundSource.PLAYERS, 3f, 0.8f);
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_12090_, SoundSource.PLAYERS, 1.5f, 1.2f);

        Spell.say(sp, "aspect.shadowslave.azure_dragoon.prime");
        // Taking the form costs stone.
        addStone(sp, flaw.getFloat("stone_prime", 15));
    }

    /** Dismounts the dragoon and removes the eikon. Always safe to call. */
    private static void unprime(ServerPlayer sp, boolean fell) {
        // All per-form state is cleared first, so this also clears leftovers when no eikon is
        // tracked.
        AzureEikon e = EIKONS.remove(sp.m_20148_());
        Buffs.end(sp, BREATH);
        Buffs.end(sp, DASH);
        Buffs.end(sp, TERAFLARE);
        CHARGING.remove(sp.m_20148_());
        ZETTA.remove(sp.m_20148_());
        SNEAK_AT.remove(sp.m_20148_());
        sp.m_21195_(MobEffects.f_19609_);
        if (e == null) return;

        // Read before the dismount, because afterwards the eikon's state is no longer tied to the
        // rider.
        boolean aloft = !e.m_20096_();
        // Mark this dismount as ours so onMount does not cancel it.
        if (sp.m_20202_() == e) {
            // Marking the id lets `onMount` pass this dismount. The finally block removes the mark
            // even if the dismount throws, so later crouches are still blocked.
            RELEASING.add(sp.m_20148_());
            try {
                sp.m_8127_();
            } finally {
                RELEASING.remove(sp.m_20148_());
            }
        }
        if (aloft) {
            // Given for 160 ticks only when the eikon was off the ground at release.
            sp.m_7292_(new MobEffectInstance(MobEffects.f_19591_, 160, 0, false, false, true));
        }
        sp.m_183634_();

        // With `fell` set, the entity is left as it is and only the extra effects are skipped.
        if (!fell && e.m_6084_() && e.m_9236_() instanceof ServerLevel level) {
            level.m_8767_(ParticleTypes.f_123810_, e.m_20185_(), e.m_20186_() + 1.5, e.m_20189_(), 80, 2.5, 1.5, 2.5, 0.10);
            level.m_8767_(AZURE, e.m_20185_(), e.m_20186_() + 1.5, e.m_20189_(), 60, 2.5, 1.5, 2.5, 0);
            level.m_5594_(null, e.m_20183_(), SoundEvents.f_11738_, SoundSource.PLAYERS, 1.5f, 0.7f);
            e.m_146870_();
        }
    }

    /** The eikon was brought down: the form ends, and the dragoon is dazed and gains stone. */
    public static void eikonFell(AzureEikon e) {
        // Looks up the owner among online players by UUID. Nothing happens if the owner is offline
        // or if the fallen entity is not the eikon this player tracks.
        if (e.owner() == null || !(e.m_9236_() instanceof ServerLevel level)) return;
        ServerPlayer sp = level.m_7654_().m_6846_().m_11259_(e.owner());
        if (sp == null || EIKONS.get(sp.m_20148_()) != e) return;

        // `unprime` is called with `fell` set so the fallen entity is not removed here.
        unprime(sp, true);
        if (Transformations.active(sp)) Transformations.end(sp, false);

        AspectTuning.Params flaw = tuning().flaw();
        int daze = flaw.getInt("broken_daze_ticks", 100);
        sp.m_7292_(new MobEffectInstance(MobEffects.f_19597_, daze, 1));
        sp.m_7292_(new MobEffectInstance(MobEffects.f_19613_, daze, 1));

        level.m_5594_(null, e.m_20183_(), SoundEvents.f_11891_, SoundSource.PLAYERS, 1.0f, 1.6f);
        Spell.say(sp, "aspect.shadowslave.azure_dragoon.broken");
        addStone(sp, flaw.getFloat("stone_broken", 20));
    }

    @Override
    public void tick(ServerPlayer sp, SoulData data, AspectTuning cfg) {
        // Runs every tick and brings the eikon in line with the transformation: it primes on the
        // first tick of the form and tears down as soon as the form ends, the eikon is gone or it
        // no longer carries the dragoon.
        UUID id = sp.m_20148_();
        boolean form = Transformations.active(sp);
        AzureEikon e = EIKONS.get(id);

        // The eikon exists exactly while the form is active.
        if (form && e == null) {
            // The form is ended within the same tick it started, and the essence it cost is given
            // back.
            if (Buffs.active(sp, SILENT) || Buffs.active(sp, PETRIFIED)) {
                // Silenced or petrified: the form is refused and its cost returned.
                Transformations.end(sp, false);
                refundPriming(data);
                // Remaining ticks / 20 + 1 in seconds, so 2400 ticks shows 121 and 19 ticks shows
                // 1.
                Spell.whisper(sp, "aspect.shadowslave.azure_dragoon.silent", Buffs.remaining(sp, SILENT) / 20 + 1);
            } else {
                prime(sp, data, cfg);
            }
        } else if (e != null && (!form || !e.m_6084_() || sp.m_20202_() != e)) {
            unprime(sp, false);
            if (form) Transformations.end(sp, false);
        }

        // The dive lands once the hang time runs out, unless the dragoon is riding.
        if (STARDIVING.contains(id) && !Buffs.active(sp, STARDIVE)) {
            STARDIVING.remove(id);
            if (!sp.m_20159_()) starfall(sp);
        }

        AzureEikon primed = eikon(sp);
        if (primed != null) {
            // The flare releases on its own when the charge runs out.
            if (CHARGING.contains(id) && !Buffs.active(sp, TERAFLARE)) {
                CHARGING.remove(id);
                // `ZETTA.remove` both reports whether this was a Zettaflare and clears the flag.
                flareRelease(sp, primed, ZETTA.remove(id));
            } else if (Buffs.active(sp, TERAFLARE) && sp.f_19797_ % 2 == 0) {
                // The gathering light grows as the charge nears completion.
                boolean zetta = ZETTA.contains(id);
                Vec3 c = primed.m_20182_().m_82520_(0, 3.2, 0);
                // `grow` runs from 0 to 1 over the charge. Teraflare with 30 of 60 ticks left
                // gives 0.5 and a ring radius of 3.75. Zettaflare with 25 of 100 left gives 0.75
                // and 7.5.
                double grow = 1.0 - (double) Buffs.remaining(sp, TERAFLARE) / chargeTicks(cfg.fifth(), zetta);
                double r = zetta ? 3 + 6 * grow : 2.5 + 2.5 * grow;
                if (zetta) sp.m_284548_().m_8767_(ParticleTypes.f_123745_, c.f_82479_, c.f_82480_, c.f_82481_, 6, r / 2, 1.0, r / 2, 0.04);
                Ascended.ring(sp.m_284548_(), c, r, LIGHT, 20);
                sp.m_284548_().m_8767_(ParticleTypes.f_123810_, c.f_82479_, c.f_82480_, c.f_82481_, 3, r / 2, 0.5, r / 2, 0.05);
            }
            // The breath pulses every five ticks while it lasts.
            if (Buffs.active(sp, BREATH)) {
                int left = Buffs.remaining(sp, BREATH);
                // Pulses when the remaining BREATH ticks are a positive multiple of five, using
                // the first slot's tuning.
                if (left % 5 == 0 && left > 0) breathPulse(sp, primed, cfg.primary());
            }
        }

        // Run whether or not the dragoon is riding, so orbs and pillars cast before a dismount
        // still finish.
        tickOrbs(sp);
        tickPillars(sp);

        if (Buffs.active(sp, LIFE) && sp.f_19797_ % 6 == 0) {
            sp.m_284548_().m_8767_(ParticleTypes.f_123745_, sp.m_20185_(), sp.m_20186_() + 1, sp.m_20189_(), 1, 0.3, 0.5, 0.3, 0.01);
        }

        if (Buffs.active(sp, PETRIFIED) && sp.f_19797_ % 5 == 0) {
            sp.m_284548_().m_8767_(STONE, sp.m_20185_(), sp.m_20186_() + 1, sp.m_20189_(), 4, 0.3, 0.6, 0.3, 0);
        }
    }

    /** Returns the essence spent on starting a transformation that was refused. */
    private static void refundPriming(SoulData data) {
        // Adds back max essence × TRANSFORM_START_COST, capped at the maximum: with 200 max and a
        // cost of 0.1, 20 essence. If this throws IllegalStateException, no refund is made.
        try {
            data.setEssence(Math.min(Abilities.maxEssence(data),
                    data.getEssence()
                            + (float) (Abilities.maxEssence(data)
                                * SoulConfig.TRANSFORM_START_COST.get())));
        } catch (IllegalStateException ignored) {
        }
    }

    @Override
    public void tickSecond(ServerPlayer sp, SoulData data, AspectTuning cfg) {
        CompoundTag tag = persisted(sp);

        // The lance is granted once.
        int got = tag.m_128451_(GRANTED);
        // Bit 0 is set once the grant succeeds or the memory is already owned; until then the
        // grant is tried again each second.
        if ((got & 1) == 0 && (Memories.grant(sp, LANCE, true) || data.ownedMemory(LANCE) != null)) got |= 1;
        tag.m_128405_(GRANTED, got);

        boolean primed = eikon(sp) != null;
        // Renewed every second with 60 ticks, so the effect does not lapse while riding.
        if (primed) sp.m_7292_(new MobEffectInstance(MobEffects.f_19609_, 60, 0, false, false, false));

        secondOfStone(sp, cfg.flaw(), primed);
    }

    // ===================================================================================
    // Damage
    // ===================================================================================

    @Override
    public float onDealDamage(ServerPlayer sp, LivingEntity target, DamageSource source, float amount, AspectTuning cfg) {
        // The bonuses multiply. In Life of the Dragon, a thrown trident deals 1.15 × 1.2 = 1.38
        // times. `life_bonus` is read from Geirskogul's slot, the ability that starts LIFE.
        if (Buffs.active(sp, LIFE)) amount *= 1 + cfg.tertiary().getFloat("life_bonus", 0.15f);
        if (source.m_7640_() instanceof ThrownTrident) {
            amount *= 1 + cfg.flaw().getFloat("lance_bonus", 0.2f);
        }
        return amount;
    }

    /** Eikon claws while riding; otherwise a bonus for the Azure Lance or any trident. */
    @Override
    public float onMeleeHit(ServerPlayer sp, LivingEntity target, float amount, AspectTuning cfg) {
        // Only the first matching case applies: claws while riding, else the Azure Lance, else any
        // trident. A 10-damage hit becomes 20 on the eikon.
        AspectTuning.Params flaw = cfg.flaw();

        if (eikon(sp) != null) {
            sp.m_284548_().m_8767_(ParticleTypes.f_123766_, target.m_20185_(),
                    target.m_20186_() + target.m_20206_() / 2f, target.m_20189_(), 2, 0.3, 0.3, 0.3, 0);
            return amount * flaw.getFloat("claw_mult", 2.0f);
        }
        if (LANCE.equals(MemoryDef.memoryId(sp.m_21205_()))) {
            return amount * (1 + flaw.getFloat("azure_lance_bonus", 0.35f));
        }
        if (sp.m_21205_().m_41720_() instanceof TridentItem) {
            return amount * (1 + flaw.getFloat("lance_bonus", 0.2f));
        }
        return amount;
    }

    /** While riding, damage with no attacker is ignored unless it bypasses invulnerability. */
    @Override
    public boolean ignoresDamage(ServerPlayer sp, DamageSource source) {
        // All three must hold: riding, no `m_7639_` on the source, and the source not carrying the
        // tag tested here. Otherwise the damage goes on to `onTakeDamage`.
        return eikon(sp) != null && source.m_7639_() == null && !source.m_269533_(DamageTypeTags.f_268738_);
    }

    /** While riding, the eikon takes the hits meant for the dragoon. */
    @Override
    public float onTakeDamage(ServerPlayer sp, DamageSource source, float amount, AspectTuning cfg) {
        // A hit that does not carry the bypass tag is passed to the eikon and the dragoon takes 0.
        // `f_19802_` is zeroed before each forwarded hit. A zero or negative amount is not
        // forwarded but still returns 0.
        AzureEikon e = eikon(sp);
        if (e != null && !source.m_269533_(DamageTypeTags.f_268738_)) {
            if (amount > 0) {
                e.f_19802_ = 0;
                e.m_6469_(source, amount);
            }
            return 0f;
        }
        return amount;
    }

    @Override
    public void onLogout(ServerPlayer sp) {
        // `unprime` clears the eikon and the charge state; the rest of the per-player runtime
        // state is dropped here. Stone stays in the persistent NBT.
        unprime(sp, false);
        UUID id = sp.m_20148_();
        ORBS.remove(id);
        PILLARS.remove(id);
        STARDIVING.remove(id);
        Buffs.end(sp, STARDIVE);
        Buffs.end(sp, LIFE);
    }

    // ===================================================================================
    // Events
    // ===================================================================================

    /** The dragoon takes no fall damage; a long fall on foot lands as a shockwave instead. */
    @SubscribeEvent
    public static void onFall(LivingFallEvent event) {
        // Every fall of a dragoon is cancelled, even those too short for a shockwave.
        if (!(event.getEntity() instanceof ServerPlayer sp) || !is(sp)) return;

        float distance = event.getDistance();
        event.setCanceled(true);
        // No shockwave while riding or while STARDIVE is active.
        if (sp.m_20159_() || Buffs.active(sp, STARDIVE)) return;

        AspectTuning.Params flaw = tuning().flaw();
        if (distance < flaw.getFloat("fall_min", 5)) return;

        float radius = flaw.getFloat("fall_radius", 3) * (Buffs.active(sp, LIFE) ? 1.5f : 1f);
        // Damage is the distance × 0.8, capped at 20: 12 blocks gives 9.6, and 30 blocks would
        // give 24 but is capped. In Life of the Dragon the radius grows from 3 to 4.5.
        float damage = Math.min(flaw.getFloat("fall_cap", 20), distance * flaw.getFloat("fall_per_block", 0.8f));
        impact(sp, sp.m_20182_(), radius, damage, 10, 0);
        sp.m_284548_().m_5594_(null, sp.m_20183_(), SoundEvents.f_12514_, SoundSource.PLAYERS, 1.2f, 0.6f);
    }

    /** The dragoon cannot dismount her own eikon; the attempt (crouching) is recorded instead and
     * read by {@link #sneaking}. */
    @SubscribeEvent
    public static void onMount(EntityMountEvent event) {
        // Acts only on the server, only on dismounts, and only from a live AzureEikon.
        if (event.getLevel().m_5776_()) return;
        if (event.isMounting()) return;
        if (!(event.getEntityBeingMounted() instanceof AzureEikon e) || !e.m_6084_()) return;

        if (event.getEntityMounting() instanceof ServerPlayer sp
                && EIKONS.get(sp.m_20148_()) == e && !RELEASING.contains(sp.m_20148_())) {
            event.setCanceled(true);
            SNEAK_AT.put(sp.m_20148_(), sp.m_284548_().m_46467_());
        }
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        // A cancelled death changes nothing.
        if (event.isCanceled() || !(event.getEntity() instanceof ServerPlayer sp)) return;
        if (EIKONS.containsKey(sp.m_20148_())) {
            unprime(sp, false);
        }
        CompoundTag tag = persisted(sp);
        // Death halves the stone.
        if (tag.m_128441_(SAVED_STONE)) tag.m_128350_(SAVED_STONE, tag.m_128457_(SAVED_STONE) / 2f);
        Buffs.end(sp, PETRIFIED);
    }

    // ===================================================================================
    // Stone
    // ===================================================================================

    private static float stone(ServerPlayer sp) { return persisted(sp).m_128457_(SAVED_STONE); }
    /**
     * Clamps into 0 to MAX_STONE, so decay cannot go negative.
     */
    private static void setStone(ServerPlayer sp, float v) { persisted(sp).m_128350_(SAVED_STONE, Math.max(0, Math.min(MAX_STONE, v))); }

    private static void addStone(ServerPlayer sp, float amount) {
        // Gains are dropped while petrified and for non-positive amounts. At 92, a Zettaflare's 45
        // is capped at 100 and petrifies at once.
        if (amount <= 0 || Buffs.active(sp, PETRIFIED)) return;
        float s = Math.min(MAX_STONE, stone(sp) + amount);
        setStone(sp, s);
        if (s >= MAX_STONE) petrify(sp);
    }

    /** Full stone: the dragoon is petrified for a while and the eikon is silenced for longer. */
    private static void petrify(ServerPlayer sp) {
        // Petrification sets stone back to `stone_after` (60), so the meter does not stay full.
        // SILENT defaults to 2400 ticks, two minutes at 20 ticks a second, far longer than the
        // 160-tick stone.
        AspectTuning.Params flaw = tuning().flaw();
        int ticks = flaw.getInt("petrified_ticks", 160);
        Buffs.start(sp, PETRIFIED, ticks);
        Buffs.start(sp, SILENT, flaw.getInt("silent_ticks", 2400));
        setStone(sp, flaw.getFloat("stone_after", 60));

        // Ending the form here leaves the teardown to the next `tick`.
        if (Transformations.active(sp)) Transformations.end(sp, false);

        sp.m_7292_(new MobEffectInstance(MobEffects.f_19597_, ticks, 9, false, false, true));
        sp.m_7292_(new MobEffectInstance(MobEffects.f_19599_, ticks, 2, false, false, true));
        sp.m_7292_(new MobEffectInstance(MobEffects.f_19613_, ticks, 1, false, false, true));

        sp.m_284548_().m_8767_(STONE, sp.m_20185_(), sp.m_20186_() + 1, sp.m_20189_(), 60, 0.4, 0.9, 0.4, 0);
        sp.m_284548_().m_5594_(null, sp.m_20183_(), SoundEvents.f_12442_, SoundSource.PLAYERS, 1.5f, 0.5f);
        sp.m_284548_().m_5594_(null, sp.m_20183_(), SoundEvents.f_11728_, SoundSource.PLAYERS, 1.5f, 0.6f);
        Spell.say(sp, "aspect.shadowslave.azure_dragoon.petrified");
    }

    /** Once a second: stone grows while riding and decays otherwise; high stone slows the body,
     * and the meter is shown on the action bar. */
    private static void secondOfStone(ServerPlayer sp, AspectTuning.Params flaw, boolean primed) {
        boolean petrified = Buffs.active(sp, PETRIFIED);
        float s = stone(sp);

        // Riding adds 0.5 a second by default, 200 seconds from empty to full. Off the eikon,
        // stone falls by 0.25 a second unless petrified.
        if (primed) {
            addStone(sp, flaw.getFloat("stone_per_second", 0.5f));
        } else if (!petrified && s > 0) {
            setStone(sp, s - flaw.getFloat("stone_decay", 0.25f));
        }
        s = stone(sp);

        // Effects only apply when neither petrified nor riding. They last 40 ticks and are renewed
        // each second, so they hold while stone stays above a stage.
        if (!petrified && !primed) {
            if (s >= flaw.getFloat("stage_two", 70)) {
                sp.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 40, 0, true, false, true));
                sp.m_7292_(new MobEffectInstance(MobEffects.f_19599_, 40, 0, true, false, true));
                sp.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 40, 0, true, false, true));
            } else if (s >= flaw.getFloat("stage_one", 40)) {
                sp.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 40, 0, true, false, true));
            }
        }

        // Nothing is shown on the action bar while transformed.
        if (Transformations.active(sp)) return;

        if (petrified) {
            sp.m_5661_(Component.m_237110_("aspect.shadowslave.azure_dragoon.stone_timer",
                            Buffs.remaining(sp, PETRIFIED) / 20 + 1)
                    .m_130940_(ChatFormatting.DARK_GRAY), true);
        } else if (s >= 1) {
            // Filled cells are stone / 10 rounded, so 47 shows five filled and five empty. The red
            // colour starts at a fixed 70, whatever `stage_two` is set to. Below 1, nothing is
            // shown.
            int filled = Math.round(s / 10f);
            String bar = "■".repeat(filled) + "□".repeat(10 - filled);
            sp.m_5661_(Component.m_237110_("aspect.shadowslave.azure_dragoon.meter", bar, (int) s)
                    .m_130940_(s >= 70 ? ChatFormatting.RED : ChatFormatting.GRAY), true);
        }
    }

    // ===================================================================================
    // Shared machinery
    // ===================================================================================

    private static void impact(ServerPlayer sp, Vec3 at, float radius, float damage, int stunTicks, int fireSeconds) {
        ServerLevel level = sp.m_284548_();
        // Each foe in the radius is hit, stunned if `stunTicks` > 0, set on fire if `fireSeconds`
        // > 0, and lifted 0.4.
        for (LivingEntity e : Ascended.enemies(sp, at, radius)) {
            Ascended.hit(sp, e, damage);
            if (stunTicks > 0) e.m_147207_(new MobEffectInstance(MobEffects.f_19597_, stunTicks, 9), sp);
            if (fireSeconds > 0) e.m_20254_(fireSeconds);
            e.m_20256_(e.m_20184_().m_82520_(0, 0.4, 0));
            e.f_19864_ = true;
        }
        // Particle counts grow with the radius: 25 and 15 for radius 2.5.
        Ascended.ring(level, at.m_82520_(0, 0.2, 0), radius, AZURE, (int) (radius * 10));
        Ascended.ring(level, at.m_82520_(0, 0.2, 0), radius * 0.5, ParticleTypes.f_123745_, (int) (radius * 6));
        level.m_8767_(ParticleTypes.f_123813_, at.f_82479_, at.f_82480_ + 0.5, at.f_82481_, 2, radius * 0.3, 0.2, radius * 0.3, 0);
    }

    /** Enemies within a thin cylinder along the given direction. */
    private static List<LivingEntity> inLine(ServerPlayer sp, Vec3 from, Vec3 dir, float length, float width) {
        // A coarse sphere around the line's midpoint with radius length/2 + width (10.6 around a
        // point 9 ahead for 18 × 1.6) narrows the search first. The exact test follows.
        Vec3 mid = from.m_82549_(dir.m_82490_(length / 2));
        List<LivingEntity> out = new ArrayList<>();
        for (LivingEntity e : Ascended.enemies(sp, mid, length / 2 + width)) {
            Vec3 c = e.m_20182_().m_82520_(0, e.m_20206_() / 2, 0).m_82546_(from);
            // The projection of the foe's mid-height on `dir`. `dir` comes from the look vector,
            // so this is a distance in blocks, and foes behind the start or past the end are
            // dropped.
            double along = c.m_82526_(dir);
            if (along < 0 || along > length) continue;
            Vec3 side = c.m_82546_(dir.m_82490_(along));
            // Accepts when the distance at right angles to the line is within the width plus half
            // the foe's width.
            if (side.m_82553_() <= width + e.m_20205_() / 2) out.add(e);
        }
        return out;
    }

    /** A particle arc between two points. */
    private static void arc(ServerLevel level, Vec3 from, Vec3 to, double height) {
        for (int i = 0; i <= 20; i++) {
            double t = i / 20.0;
            // Linear from `from` to `to`, plus a sine bump that is zero at both ends and reaches
            // `height` at the midpoint, over 21 points.
            Vec3 p = from.m_165921_(to, t).m_82520_(0, Math.sin(Math.PI * t) * height, 0);
            level.m_8767_(AZURE, p.f_82479_, p.f_82480_, p.f_82481_, 2, 0.1, 0.1, 0.1, 0);
        }
    }

    /** The first open spot above solid ground, searching down from {@code from}; {@code from}
     * itself if none is found within {@code depth} blocks. */
    private static Vec3 ground(ServerLevel level, Vec3 from, int depth) {
        BlockPos.MutableBlockPos p = BlockPos.m_274446_(from).m_122032_();
        // Moves down one block per step for up to `depth` steps, starting at the block holding
        // `from`. It stops at the first block with an empty collision shape resting on one with a
        // non-empty shape.
        for (int i = 0; i < depth; i++, p.m_122184_(0, -1, 0)) {
            BlockPos below = p.m_7495_();
            if (level.m_8055_(p).m_60812_(level, p).m_83281_()
                    && !level.m_8055_(below).m_60812_(level, below).m_83281_()) {
                // Keeps the original x and z and takes only the found block's y.
                return new Vec3(from.f_82479_, p.m_123342_(), from.f_82481_);
            }
        }
        return from;
    }

    private static BlockPos bp(Vec3 v) { return BlockPos.m_274446_(v); }

    /**
     * Creates the sub-tag on first use, so readers never get a missing tag; the stone meter and
     * the grant bits live in it.
     */
    private static CompoundTag persisted(ServerPlayer sp) {
        CompoundTag root = sp.getPersistentData();
        if (!root.m_128441_("PlayerPersisted"))
            root.m_128365_("PlayerPersisted", new CompoundTag());
        return root.m_128469_("PlayerPersisted");
    }
}
