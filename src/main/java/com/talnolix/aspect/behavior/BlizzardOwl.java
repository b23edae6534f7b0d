/*
 * Runs the Blizzard Owl aspect for one player: use() routes slots 0 to 4 to the five abilities,
 * tick and tickSecond drive flight, passives and the lasting storms, and the damage and melee
 * hooks scale hits taken and dealt. Flight state lives in the static WINGED and TIRED sets and
 * active hailstorms in HAIL, all keyed by player UUID and held only in memory. Whiteout and the
 * blizzard are timed buffs under the WHITEOUT and BLIZZARD keys, which tick, onMeleeHit,
 * onTakeDamage and flightSecond read again. onLogout and onDeath clear a player's storms and
 * buffs, and one-time grants are kept as bit flags in the player's persisted tag.
 */
package com.talnolix.aspect.behavior;

import com.talnolix.TalnoLix;
import com.talnolix.aspect.Allies;
import com.talnolix.aspect.AspectBehavior;
import com.talnolix.aspect.AspectTuning;
import com.talnolix.aspect.Aspects;
import com.talnolix.aspect.Buffs;
import com.talnolix.aspect.Targeting;
import com.talnolix.memory.EchoEntry;
import com.talnolix.memory.Echoes;
import com.talnolix.memory.Memories;
import com.talnolix.notice.Notices;
import com.talnolix.registry.ModEntities;
import com.talnolix.soul.Rank;
import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;
import com.talnolix.spell.Spell;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.joml.Vector3f;

/**
 * Blizzard Owl aspect: survival flight paid for in essence, plus frost and
 * lightning abilities.
 *
 * Slot 1 Frost Talons — dash behind the target and strike; stronger with the
 * Rimetalon held or when diving from flight.
 * Slot 2 Whiteout — blind and chill nearby foes; the next melee hit is an ambush.
 * Slot 3 Hailstorm — a lingering storm that damages and chills foes in an area.
 * Slot 4 Thundersnow — lightning on the nearest foes; chilled ones shatter.
 * Slot 5 Eye of the Blizzard — a storm around the owl that chills foes and
 * shields the party and echoes.
 */
@Mod.EventBusSubscriber(modid = "shadowslave")
public class BlizzardOwl implements AspectBehavior {

    /** Memory granted to the owl once. */
    public static final ResourceLocation RIMETALON = TalnoLix.id("rimetalon");

    /** Bit flags: 1 = Rimetalon granted, 2 = owl echo given. */
    private static final String GRANTED = "shadowslave_blizzard_owl";
    /** Whiteout ambush tag (read by tick and onMeleeHit). */
    private static final String WHITEOUT = "owl_whiteout";
    /** Blizzard domain tag (read by tick and onTakeDamage). */
    private static final String BLIZZARD = "owl_blizzard";

    /** Pale-blue frost for the dive and the blizzard rings. */
    private static final DustParticleOptions FROST =
        new DustParticleOptions(new Vector3f(0.75f, 0.90f, 1.00f), 1.2f);
    /** Dark storm-cloud for the downbursts. */
    private static final DustParticleOptions STORM =
        new DustParticleOptions(new Vector3f(0.55f, 0.60f, 0.75f), 1.6f);

    /** One active hailstorm. */
    private static final class Hail {
        /**
         * Fixed at cast time; the storm stays here even if the target moves away.
         */
        final Vec3 center;
        /**
         * Game tick after which tickHail drops the storm; the check is strictly greater, so a
         * pulse can still land on this tick itself.
         */
        final long until;
        /**
         * Game tick of the next damage pulse; hailstorm sets it to the cast tick, so the first
         * pulse comes on the first tickHail at or after the cast.
         */
        long next;
        Hail(Vec3 center, long until, long next) {
            this.center = center; this.until = until; this.next = next;
        }
    }

    /**
     * One storm per player UUID, so casting again replaces the running storm instead of adding a
     * second one.
     */
    private static final Map<UUID, Hail> HAIL = new HashMap<>();
    /**
     * UUIDs whose flight this class switched on; revoke only touches abilities for ids in this
     * set.
     */
    private static final Set<UUID> WINGED = new HashSet<>();
    /** Exhausted owls — wings back once essence climbs to the resume line. */
    private static final Set<UUID> TIRED = new HashSet<>();

    /** Registry id of the rime owl echo. */
    public static ResourceLocation owl() {
        // Looks the key up on every call rather than caching it.
        return ForgeRegistries.ENTITY_TYPES.getKey(ModEntities.RIME_OWL.get());
    }

    /** Whether an echo of this type is the owl. */
    public static boolean boundEcho(ResourceLocation type) {
        // Throws if type is null, since equals is called on it.
        return type.equals(owl());
    }

    /**
     * A player with no soul data counts as not this aspect.
     */
    public static boolean is(ServerPlayer sp) {
        return SoulDataHelper.get(sp)
            .map(d -> Aspects.BLIZZARD_OWL.equals(d.getAspect()) && d.getRank().atLeast(Rank.SLEEPER))
            .orElse(false);
    }

    /**
     * Slots here are zero-based, so slot 0 is the documented Slot 1; any slot outside 0 to 4
     * returns false.
     */
    @Override
    public boolean use(ServerPlayer sp, SoulData data, int slot, AspectTuning.Ability ability,
                       AspectTuning tuning) {
        // Each branch returns its ability's success flag, which the caller receives unchanged.
        return switch (slot) {
            case 0 -> frostTalons(sp, ability);
            case 1 -> whiteout(sp, ability);
            case 2 -> hailstorm(sp, ability);
            case 3 -> thundersnow(sp, ability);
            case 4 -> eyeOfTheBlizzard(sp, ability);
            default -> false;
        };
    }

    /* ---------- cold ---------- */

    private static void chill(ServerPlayer sp, LivingEntity e, int ticks, int slow) {
        // The first part only runs when e.m_142079_() holds, and Math.max keeps whichever of the
        // current count and the new one is larger, so a shorter chill never lowers an existing
        // one.
        if (e.m_142079_()) e.m_146917_(Math.max(e.m_146888_(), e.m_146891_() + ticks));
        // Duration is floored at 20 ticks, so chill(…, 10, …) still lasts 20 and chill(…, 30, …)
        // lasts 30; slow is passed on as the amplifier.
        e.m_147207_(new MobEffectInstance(MobEffects.f_19597_, Math.max(20, ticks), slow), sp);
    }

    /** Whether frost is biting on this target (rime stacks or slowness). */
    private static boolean chilled(LivingEntity e) {
        // strike tests this before it applies its own f_19597_ stun; the stun is the same effect,
        // so a target struck again while the stun lasts counts as chilled.
        return e.m_146888_() > 0 || e.m_21023_(MobEffects.f_19597_);
    }

    /** Safe lightning strike — visual only, no fire. */
    private static void bolt(ServerLevel level, Vec3 at) {
        // The factory can return null, and then no bolt spawns.
        LightningBolt b = EntityType.f_20465_.m_20615_(level);
        if (b == null) return;
        b.m_20219_(at);
        b.m_20874_(true);
        level.m_7967_(b);
    }

    /** Whether the owl is somewhere warm: on fire, in the Nether, or in a
     *  warm biome. */
    private static boolean hot(ServerPlayer sp) {
        // Either condition alone is enough; the biome test below only runs when both are false.
        if (sp.m_6060_() || sp.m_9236_().m_46472_() == Level.f_46429_) return true;
        // Compares the biome at the owl's block position against 1.0; values of exactly 1.0 do not
        // count as warm.
        return sp.m_9236_().m_204166_(sp.m_20183_()).m_203334_().m_47554_() > 1.0f;
    }

    /* ---------- passives ---------- */

    @Override
    public void tickSecond(ServerPlayer sp, SoulData data, AspectTuning tuning) {
        // Goes through persisted so the GRANTED bits sit inside that sub-tag, created on first
        // use.
        CompoundTag tag = persisted(sp);
        // Reads 0 when the key is absent, so both grants are tried on the first call.
        int got = tag.m_128451_(GRANTED);
        if ((got & 1) == 0) {
            // Bit 1 is also set when the memory is already owned, so a failed grant for a player
            // who has it stops further tries.
            if (Memories.grant(sp, RIMETALON, true)) {
                Spell.say(sp, "aspect.shadowslave.blizzard_owl.rimetalon");
                sp.m_284548_().m_5594_(null, sp.m_20183_(), SoundEvents.f_144243_,
                    SoundSource.PLAYERS, 1.2f, 0.6f);
                got |= 1;
            } else if (data.ownedMemory(RIMETALON) != null) {
                got |= 1;
            }
        }
        // Bit 2 is set only when giveOwl reports success; with no room it stays clear and the next
        // call tries again.
        if ((got & 2) == 0 && giveOwl(sp)) got |= 2;
        // Written back every call even when unchanged.
        tag.m_128405_(GRANTED, got);

        // Runs after the grants, so essence upkeep is taken on every call while flying.
        flightSecond(sp, data, tuning);

        // Night vision, refreshed before it runs low.
        MobEffectInstance ne = sp.m_21124_(MobEffects.f_19611_);
        // Reapplies at 400 only when the effect is missing or below 260 ticks left, so it never
        // drops out between calls.
        if (ne == null || ne.m_19557_() < 260) {
            sp.m_7292_(new MobEffectInstance(MobEffects.f_19611_, 400, 0, true, false, true));
        }
    }

    /** No essence recovery in flight; slower recovery where it is warm. */
    @Override
    public float essenceRegenMultiplier(ServerPlayer sp, SoulData data, AspectTuning tuning) {
        // Zero while flying, so essence only refills on foot; flightSecond is the only drain.
        if (flying(sp)) return 0.0f;
        // With the default 0.5, warm places halve recovery; otherwise the multiplier is 1.
        return hot(sp) ? tuning.flaw().getFloat("thaw_regen", 0.5f) : 1.0f;
    }

    /* ---------- echo: rime owl ---------- */

    private static boolean giveOwl(ServerPlayer sp) {
        // Reads soul data fresh rather than taking it as a parameter, and returns false when there
        // is none.
        SoulData data = SoulDataHelper.get(sp).orElse(null);
        ResourceLocation type = owl();
        if (data == null) return false;
        // An existing owl echo counts as success, so bit 2 gets set for players who already have
        // it.
        if (data.getEchoes().stream().anyMatch(e -> e.type.equals(type))) return true;
        // Six echoes is the cap; with a seventh slot needed, nothing is added.
        if (data.getEchoes().size() >= 6) {
            // Only whispers in the first 20 ticks of each 1200-tick window of game time, so
            // repeated calls do not spam the message.
            if (sp.m_284548_().m_46467_() % 1200 < 20) {
                Spell.whisper(sp, "aspect.shadowslave.blizzard_owl.no_room");
            }
            return false;
        }
        // Adds the echo through modify and then refresh, so the change is stored before it is
        // synced.
        SoulDataHelper.modify(sp, d -> d.getEchoes().add(new EchoEntry(type, false, 0)));
        SoulDataHelper.refresh(sp);
        sp.m_6330_(SoundEvents.f_12230_, SoundSource.PLAYERS, 1.5f, 0.8f);
        Spell.say(sp, "aspect.shadowslave.blizzard_owl.echo");
        Notices.echo(sp, type);
        return true;
    }

    /* ---------- flight ---------- */

    private static boolean survivalLike(ServerPlayer sp) {
        // Reads the game mode from sp.f_8941_; creative and spectator are left alone by the flight
        // code.
        GameType gm = sp.f_8941_.m_9290_();
        return gm == GameType.SURVIVAL || gm == GameType.ADVENTURE;
    }

    public static boolean flying(ServerPlayer sp) {
        // Both must hold: the id is in WINGED and the ability flag f_35935_ is set, so a winged
        // owl standing on the ground is not flying.
        return WINGED.contains(sp.m_20148_()) && sp.m_150110_().f_35935_;
    }

    private static int steps(SoulData data) {
        // Ranks below AWAKENED clamp to 0; each rank above adds one step.
        return Math.max(0, data.getRank().ordinal() - Rank.AWAKENED.ordinal());
    }

    private static void flightTick(ServerPlayer sp, SoulData data, AspectTuning tuning) {
        // Outside survival or adventure the id is dropped without touching abilities, since the
        // game mode manages them.
        if (!survivalLike(sp)) {
            WINGED.remove(sp.m_20148_());
            return;
        }
        AspectTuning.Params f = tuning.flaw();
        UUID id = sp.m_20148_();
        // An exhausted owl stays grounded until essence reaches flight_rest, 20 by default, even
        // though flight only needs 1.
        if (TIRED.contains(id) && data.getEssence() >= f.getFloat("flight_rest", 20f)) {
            TIRED.remove(id);
        }
        // Flight needs at least AWAKENED rank, no exhaustion, and at least 1 essence.
        boolean owned = data.getRank().atLeast(Rank.AWAKENED) && !TIRED.contains(id);
        boolean ours = owned && data.getEssence() >= 1.0f;
        if (ours) {
            // Speed is flight_speed plus flight_speed_per_rank per step, capped at
            // flight_max_speed; with defaults, 3 steps give 0.058 and 7 steps give 0.082, capped
            // to 0.08.
            float speed = Math.min(f.getFloat("flight_max_speed", 0.08f),
                f.getFloat("flight_speed", 0.04f) + f.getFloat("flight_speed_per_rank", 0.006f) * steps(data));
            Abilities ab = sp.m_150110_();
            // Abilities are only written and synced through m_6885_ when the flag is off or the
            // speed has drifted by more than 1e-4, so this does not resend every tick.
            if (!ab.f_35936_ || Math.abs(ab.m_35942_() - speed) > 1e-4) {
                ab.f_35936_ = true;
                ab.m_35943_(speed);
                sp.m_6885_();
            }
            WINGED.add(id);
        } else if (WINGED.contains(id)) {
            revoke(sp);
        }
        if (flying(sp)) {
            // Trail particles every 6th tick, only while actually flying.
            if (sp.f_19797_ % 6 == 0) {
                sp.m_284548_().m_8767_(ParticleTypes.f_175821_, sp.m_20185_(),
                    sp.m_20186_() + 0.6, sp.m_20189_(), 2, 0.5, 0.2, 0.5, 0.0);
            }
            // silent flight: mobs hunting the owl from beyond flight_silent lose it
            if (sp.f_19797_ % 10 == 0) {
                // Compared squared below: with the default 8, a mob hunting from 10 blocks away
                // has 100 > 64 and loses its target.
                double silent = f.getFloat("flight_silent", 8f);
                // Only mobs whose target is the owl, within a box grown by 32 around it, are
                // checked.
                for (Mob m : sp.m_284548_().m_6443_(Mob.class,
                        sp.m_20191_().m_82400_(32),
                        m -> m.m_5448_() == sp)) {
                    if (m.m_20280_(sp) > silent * silent) m.m_6710_(null);
                }
            }
        }
    }

    private static void flightSecond(ServerPlayer sp, SoulData data, AspectTuning tuning) {
        // Flight costs nothing while the blizzard buff is active.
        if (!flying(sp) || Buffs.active(sp, BLIZZARD)) return;
        AspectTuning.Params f = tuning.flaw();
        // Upkeep is flight_drain minus flight_drain_per_rank per step, floored at
        // flight_min_drain: with defaults, 0 steps cost 2.0, 2 steps cost 1.4, and 5 steps would
        // give 0.5, raised to 0.8.
        float upkeep = Math.max(f.getFloat("flight_min_drain", 0.8f),
            f.getFloat("flight_drain", 2.0f) - f.getFloat("flight_drain_per_rank", 0.3f) * steps(data));
        // warm air makes flight costlier
        if (hot(sp)) upkeep *= f.getFloat("flight_hot", 2.0f);
        // Not enough essence for one more payment: essence is zeroed, the owl is marked tired, its
        // wings go, and it gets f_19591_ for 160 ticks.
        if (data.getEssence() < upkeep) {
            data.setEssence(0);
            TIRED.add(sp.m_20148_());
            revoke(sp);
            sp.m_7292_(new MobEffectInstance(MobEffects.f_19591_, 160, 0, true, false, true));
            sp.m_284548_().m_5594_(null, sp.m_20183_(), SoundEvents.f_12231_,
                SoundSource.PLAYERS, 0.6f, 1.4f);
            Spell.whisper(sp, "aspect.shadowslave.blizzard_owl.tired");
            return;
        }
        // Essence here is written through the passed data object, not through
        // SoulDataHelper.modify.
        data.setEssence(data.getEssence() - upkeep);
    }

    private static void revoke(ServerPlayer sp) {
        // Returns early for ids not in WINGED, so flight granted some other way is never cleared
        // here.
        if (!WINGED.remove(sp.m_20148_())) return;
        // In non-survival modes the id is still dropped but the abilities are left to the game
        // mode.
        if (!survivalLike(sp)) return;
        Abilities ab = sp.m_150110_();
        ab.f_35936_ = false;
        ab.f_35935_ = false;
        // Resets flying speed to 0.05 before syncing with m_6885_.
        ab.m_35943_(0.05f);
        sp.m_6885_();
    }

    /* ---------- damage ---------- */

    @Override
    public boolean ignoresDamage(ServerPlayer sp, DamageSource source) {
        // The first tag cancels damage always; the second only while m_6144_() holds for the owl.
        if (source.m_269533_(DamageTypeTags.f_268419_)) return true;
        if (source.m_269533_(DamageTypeTags.f_268549_) && sp.m_6144_()) return true;
        return false;
    }

    /**
     * Multipliers stack: with defaults, a 10-point hit carrying the tag becomes 15, and with the
     * blizzard active as well it becomes 12.
     */
    @Override
    public float onTakeDamage(ServerPlayer sp, DamageSource source, float amount,
                              AspectTuning tuning) {
        // Uses the flaw tuning section, the same one the flight and regen values come from.
        if (source.m_269533_(DamageTypeTags.f_268745_)) {
            amount *= tuning.flaw().getFloat("thaw_fire", 1.5f);
        }
        if (Buffs.active(sp, BLIZZARD)) {
            // Reads resist from the fifth-slot tuning, matching the section tickBlizzard uses.
            amount *= 1f - tuning.fifth().getFloat("resist", 0.2f);
        }
        return amount;
    }

    /* ---------- abilities ---------- */

    /** Slot 1 — dash behind the target and strike with frozen talons; harder
     *  with the Rimetalon held or when diving from flight. */
    private boolean frostTalons(ServerPlayer sp, AspectTuning.Ability ability) {
        ServerLevel level = sp.m_284548_();
        LivingEntity e = Targeting.lookTarget(sp, ability.getFloat("range", 16));
        // An invalid or missing target fails with a whisper and returns false.
        if (e == null || !Allies.isValidTarget(sp, e)) {
            Spell.whisper(sp, "aspect.shadowslave.blizzard_owl.no_prey");
            return false;
        }

        // Read before the teleport, since flying is checked against the owl's state at cast time.
        boolean onBack = flying(sp); // dive in from above
        Vec3 from = sp.m_20182_();
        // Horizontal direction from the owl to the target; the landing spot is past the target
        // along it, on the far side from the owl.
        Vec3 dir = e.m_20182_().m_82546_(from).m_82542_(1, 0, 1);
        // When the owl is straight above or below, the flattened vector is near zero, so the
        // flattened look direction is used to avoid normalizing nothing.
        if (dir.m_82556_() < 1e-4) dir = sp.m_20154_().m_82542_(1, 0, 1);
        dir = dir.m_82541_();
        Vec3 dest = null;
        // Two gaps are tried, nearest first: half the target's width plus 0.8, then plus 1.6; for
        // a 0.6-wide target that is 1.1 and then 1.9 blocks.
        for (double gap : new double[]{e.m_20205_() / 2 + 0.8, e.m_20205_() / 2 + 1.6}) {
            Vec3 c = e.m_20182_().m_82549_(dir.m_82490_(gap));
            // Tests the owl's own box moved to the candidate point, so only a spot it fits in is
            // accepted.
            if (level.m_45756_(sp, sp.m_20191_().m_82383_(c.m_82546_(from)))) {
                dest = c;
                break;
            }
        }
        if (dest == null) {
            Spell.whisper(sp, "ability.shadowslave.blocked");
            return false;
        }

        // Thirteen points from the start to the landing spot, i from 0 to 12 inclusive.
        for (int i = 0; i <= 12; i++) {
            Vec3 c = from.m_165921_(dest, (double) i / 12);
            level.m_8767_(ParticleTypes.f_175821_, c.f_82479_, c.f_82480_ + 1, c.f_82481_,
                3, 0.2, 0.3, 0.2, 0.01);
        }
        sp.m_6021_(dest.f_82479_, dest.f_82480_, dest.f_82481_);
        sp.m_183634_();

        // Checks the Rimetalon after the move, just before damage is worked out.
        boolean sharp = Memories.isHeld(sp, RIMETALON);
        // Bonuses multiply: with defaults, Rimetalon held and a dive give 8 × 1.5 × 1.5 = 18
        // damage.
        float damage = ability.getFloat("damage", 8) * (sharp ? ability.getFloat("rimetalon_bonus", 1.5f) : 1f)
            * (onBack ? ability.getFloat("dive_bonus", 1.5f) : 1f);
        // The Rimetalon doubles chill, so the default 80 becomes 160.
        int chill = ability.getInt("chill_ticks", 80) * (sharp ? 2 : 1);

        // Zeroes the target's f_19802_ counter before the hit lands.
        e.f_19802_ = 0;
        e.m_6469_(sp.m_269291_().m_269075_(sp), damage);
        chill(sp, e, chill, ability.getInt("slowness", 1));
        level.m_8767_(ParticleTypes.f_123766_, e.m_20185_(), e.m_20186_() + e.m_20206_() / 2,
            e.m_20189_(), 1, 0, 0, 0, 0);
        level.m_8767_(FROST, e.m_20185_(), e.m_20186_() + e.m_20206_() / 2, e.m_20189_(),
            20, 0.3, 0.4, 0.3, 0);
        level.m_5594_(null, BlockPos.m_274446_(dest), SoundEvents.f_12232_,
            SoundSource.PLAYERS, 1, 1.3f);
        level.m_5594_(null, BlockPos.m_274446_(dest), SoundEvents.f_144205_,
            SoundSource.PLAYERS, 0.8f, 1.2f);
        return true;
    }

    /** Slot 2 — blind and chill every foe nearby and drop their aggro on the
     *  owl, who turns unseen; the next melee hit is an ambush. */
    private boolean whiteout(ServerPlayer sp, AspectTuning.Ability ability) {
        ServerLevel level = sp.m_284548_();
        int duration = ability.getInt("duration", 120);
        int chill = ability.getInt("blind_ticks", 80);
        int hit = 0;
        // Each foe from Ascended.enemies within the radius gets the blind effect for blind_ticks
        // and a chill of the same length.
        for (LivingEntity e : Ascended.enemies(sp, sp.m_20182_(), ability.getFloat("radius", 10))) {
            e.m_147207_(new MobEffectInstance(MobEffects.f_19610_, chill, 0), sp);
            chill(sp, e, chill, ability.getInt("slowness", 1));
            // Only mobs currently targeting the owl have their target cleared.
            if (e instanceof Mob mob && mob.m_5448_() == sp) mob.m_6710_(null);
            hit++;
        }
        // The owl's effect and the WHITEOUT buff share one duration; tick keeps clearing aggro
        // while the buff lasts.
        sp.m_7292_(new MobEffectInstance(MobEffects.f_19609_, duration, 0, false, false, true));
        Buffs.start(sp, WHITEOUT, duration);
        level.m_8767_(ParticleTypes.f_175821_, sp.m_20185_(), sp.m_20186_() + 1, sp.m_20189_(),
            150, 4, 1.5, 4, 0.05);
        level.m_8767_(ParticleTypes.f_123796_, sp.m_20185_(), sp.m_20186_() + 1, sp.m_20189_(),
            40, 2, 1, 2, 0.02);
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_144200_, SoundSource.PLAYERS, 1.5f, 0.6f);
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_12230_, SoundSource.PLAYERS, 1, 0.8f);
        // The count of foes hit is passed to the message, so zero still reports.
        Spell.whisper(sp, "aspect.shadowslave.blizzard_owl.whiteout", hit);
        return true;
    }

    /**
     * Ends the buff and removes the effect whiteout put on the owl, so each whiteout gives one
     * ambush.
     */
    private static void leaveWhiteout(ServerPlayer sp) {
        Buffs.end(sp, WHITEOUT);
        sp.m_21195_(MobEffects.f_19609_);
    }

    /* ---------- Hailstorm ---------- */

    /** Slot 3 — call a hailstorm on the target, or where the owl looks. */
    private boolean hailstorm(ServerPlayer sp, AspectTuning.Ability ability) {
        float reach = ability.getFloat("range", 24);
        LivingEntity e = Targeting.lookTarget(sp, reach);
        // Falls back to the block the owl looks at when there is no valid living target.
        Vec3 center = e != null && Allies.isValidTarget(sp, e)
            ? e.m_20182_() : Targeting.lookBlock(sp, reach, ClipContext.Fluid.NONE).m_82450_();
        long now = sp.m_284548_().m_46467_();
        HAIL.put(sp.m_20148_(),
            new Hail(center, now + ability.getInt("duration", 120), now));
        sp.m_284548_().m_5594_(null, BlockPos.m_274446_(center),
            SoundEvents.f_12090_, SoundSource.PLAYERS, 0.6f, 1.6f);
        return true;
    }

    /**
     * Takes the tertiary tuning from tick, matching the slot-3 ability that starts the storm.
     */
    private static void tickHail(ServerPlayer sp, AspectTuning.Ability ability) {
        Hail w = HAIL.get(sp.m_20148_());
        if (w == null) return;
        ServerLevel level = sp.m_284548_();
        long now = level.m_46467_();
        if (now > w.until) {
            HAIL.remove(sp.m_20148_());
            return;
        }
        float radius = ability.getFloat("radius", 5);
        Vec3 c = w.center;
        // Particles every even game tick; damage follows its own schedule below.
        if (now % 2 == 0) {
            level.m_8767_(STORM, c.f_82479_, c.f_82480_ + 7, c.f_82481_,
                12, radius * 0.6, 0.4, radius * .6, 0);
            level.m_8767_(ParticleTypes.f_123754_, c.f_82479_, c.f_82480_ + 4, c.f_82481_,
                10, radius * 0.5, 2.5, radius * 0.5, 0.1);
        }
        // Between pulses only the visuals run.
        if (now < w.next) return;
        w.next = now + ability.getInt("interval", 20);
        // Foes are fetched within radius + 2, then trimmed to a cylinder: horizontal distance
        // within radius and height within 6 of the center.
        for (LivingEntity e : Ascended.enemies(sp, c, radius + 2)) {
            double dx = e.m_20185_() - c.f_82479_;
            double dz = e.m_20189_() - c.f_82481_;
            // Squared test: with radius 5, a foe 4 blocks off on both axes has 32 > 25 and is
            // skipped.
            if (dx * dx + dz * dz > radius * radius) continue;
            if (Math.abs(e.m_20186_() - c.f_82480_) > 6) continue;
            Ascended.hit(sp, e, ability.getFloat("damage", 3));
            chill(sp, e, ability.getInt("chill_ticks", 40), ability.getInt("slowness", 1));
        }
        level.m_5594_(null, BlockPos.m_274446_(c), SoundEvents.f_11983_,
            SoundSource.PLAYERS, 0.5f, 1.8f);
        level.m_5594_(null, BlockPos.m_274446_(c), SoundEvents.f_12474_,
            SoundSource.PLAYERS, 1, 0.8f);
    }

    /* ---------- finisher: Thundersnow ---------- */

    private boolean thundersnow(ServerPlayer sp, AspectTuning.Ability ability) {
        ServerLevel level = sp.m_284548_();
        List<LivingEntity> in = new ArrayList<>(
            Ascended.enemies(sp, sp.m_20182_(), ability.getFloat("radius", 16)));
        if (in.isEmpty()) {
            Spell.whisper(sp, "aspect.shadowslave.blizzard_owl.no_prey");
            return false;
        }
        // Nearest first by squared distance, so the cap keeps the closest foes.
        in.sort(Comparator.comparingDouble(e -> e.m_20280_(sp)));
        // With default 5 and 7 foes in range, only the 5 nearest are struck.
        int cap = Math.min(ability.getInt("max_targets", 5), in.size());
        int shatters = 0;
        for (int i = 0; i < cap; i++) {
            LivingEntity e = in.get(i);
            // Chilled foes take damage × shatter: 14 becomes 21 with the defaults.
            shatters += strike(sp, e, ability.getFloat("damage", 14),
                ability.getFloat("shatter", 1.5f), ability.getInt("stun_ticks", 20)) ? 1 : 0;
        }
        level.m_8767_(ParticleTypes.f_175821_, sp.m_20185_(), sp.m_20186_() + 3, sp.m_20189_(),
            60, 3, 1, 3, 0.05);
        // Reports the number struck and how many shattered.
        Spell.whisper(sp, "aspect.shadowslave.blizzard_owl.thundersnow", cap, shatters);
        return true;
    }

    /** One strike: shatter bonus on chilled prey, stun, and the lightning.
     *  Returns whether it shattered. */
    private static boolean strike(ServerPlayer sp, LivingEntity e, float damage,
                                  float shatter, int stun) {
        ServerLevel level = sp.m_284548_();
        // Captured before the stun below adds the same effect that chilled() tests, so the stun
        // cannot make a target count as frozen.
        boolean frozen = chilled(e);
        bolt(level, e.m_20182_());
        Ascended.hit(sp, e, frozen ? damage * shatter : damage);
        // Amplifier 9 for stun ticks, applied on every strike whether or not it shattered.
        e.m_147207_(new MobEffectInstance(MobEffects.f_19597_, stun, 9), sp);
        level.m_8767_(ParticleTypes.f_175830_, e.m_20185_(), e.m_20186_() + e.m_20206_() / 2,
            e.m_20189_(), 15, 0.3, 0.5, 0.3, 0.1);
        if (frozen) {
            // shattered: the rime is spent
            e.m_146917_(0);
            level.m_8767_(ParticleTypes.f_123754_, e.m_20185_(),
                e.m_20186_() + e.m_20206_() / 2, e.m_20189_(), 25, 0.4, 0.5, 0.4, 0.2);
            level.m_5594_(null, e.m_20183_(), SoundEvents.f_11983_, SoundSource.PLAYERS, 1, 0.7f);
        }
        return frozen;
    }

    /* ---------- Eye of the Blizzard ---------- */

    private boolean eyeOfTheBlizzard(ServerPlayer sp, AspectTuning.Ability ability) {
        // Starts the buff before the visuals; tick reads it to run tickBlizzard, flightSecond to
        // waive upkeep, onTakeDamage to apply resist.
        Buffs.start(sp, BLIZZARD, ability.getInt("duration", 500));
        ServerLevel level = sp.m_284548_();
        float radius = ability.getFloat("radius", 14);
        // Rings every 3 blocks up to the radius: with 14 that is radii 3, 6, 9 and 12, with 19,
        // 28, 37 and 46 particles.
        for (int r = 3; r <= radius; r += 3) {
            Ascended.ring(level, sp.m_20182_().m_82520_(0, 0.3, 0), r, FROST, 10 + r * 3);
        }
        level.m_8767_(ParticleTypes.f_175821_, sp.m_20185_(), sp.m_20186_() + 2, sp.m_20189_(),
            250, radius / 2, 2, radius / 2, 0.08);
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_12090_, SoundSource.PLAYERS, 1.2f, 0.7f);
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_12232_, SoundSource.PLAYERS, 1.2f, 0.5f);
        Spell.say(sp, "aspect.shadowslave.blizzard_owl.blizzard");
        return true;
    }

    /**
     * Runs each tick while the BLIZZARD buff is active, with the fifth-slot tuning.
     */
    private static void tickBlizzard(ServerPlayer sp, AspectTuning.Ability ability) {
        ServerLevel level = sp.m_284548_();
        float radius = ability.getFloat("radius", 14);
        if (sp.f_19797_ % 2 == 0) {
            level.m_8767_(ParticleTypes.f_175821_, sp.m_20185_(), sp.m_20186_() + 3, sp.m_20189_(),
                25, radius / 2, 2, radius / 2, 0.06);
            level.m_8767_(STORM, sp.m_20185_(), sp.m_20186_() + 8, sp.m_20189_(),
                6, radius / 2, 0.5, radius / 2, 0);
        }
        // Every 10 ticks; the 30-tick chill and 40-tick buffs outlast the gap, so they stay up
        // while the storm lasts.
        if (sp.f_19797_ % 10 == 0) {
            for (LivingEntity e : Ascended.enemies(sp, sp.m_20182_(), radius)) {
                chill(sp, e, 30, ability.getInt("slowness", 1));
            }
            // speed and resistance for the party and nearby echoes
            List<ServerPlayer> party =
                new ArrayList<>(Ascended.party(sp, radius));
            // Adds the owl when the party list leaves it out, so it always gets the buffs.
            if (!party.contains(sp)) party.add(sp);
            for (ServerPlayer a : party) {
                a.m_147207_(new MobEffectInstance(MobEffects.f_19596_, 40, 0, true, false, true), sp);
                a.m_147207_(new MobEffectInstance(MobEffects.f_19606_, 40, 0, true, false, true), sp);
            }
            for (Mob echo : Echoes.findEchoes(sp)) {
                // Echoes farther than the radius, compared squared, are skipped.
                if (echo.m_20280_(sp) > radius * radius) continue;
                echo.m_147207_(new MobEffectInstance(MobEffects.f_19596_, 40, 0, true, false), sp);
                echo.m_147207_(new MobEffectInstance(MobEffects.f_19606_, 40, 0, true, false),
                    sp);
            }
        }
        // periodic lightning on a random foe in the storm
        if (sp.f_19797_ % ability.getInt("bolt_ticks", 40) == 0) {
            List<LivingEntity> in = Ascended.enemies(sp, sp.m_20182_(), radius);
            if (!in.isEmpty()) {
                // Picks one foe at random from those in range, using the owl's random source.
                LivingEntity e = in.get(sp.m_217043_().m_188503_(in.size()));
                // Shatter factor 1, so chilled foes take no extra damage but lose their rime.
                strike(sp, e, ability.getFloat("bolt_damage", 10), 1, 10);
            }
        }
        if (sp.f_19797_ % 60 == 0) {
            level.m_5594_(null, sp.m_20183_(), SoundEvents.f_11886_, SoundSource.PLAYERS, 0.4f, 0.5f);
        }
    }

    /* ---------- ticks / hooks ---------- */

    @Override
    public void tick(ServerPlayer sp, SoulData data, AspectTuning tuning) {
        // Flight runs first, so the glide check below sees this tick's ability flags.
        flightTick(sp, data, tuning);

        // sneaking while falling fast glides down slowly
        if (sp.m_6144_() && !sp.m_20096_() && !sp.m_21255_() && !sp.m_150110_().f_35935_
                && !sp.m_20069_() && sp.m_20184_().f_82480_ < -0.15) {
            // A 10-tick effect reapplied each qualifying tick, so it lapses soon after the fall
            // stops.
            sp.m_7292_(new MobEffectInstance(MobEffects.f_19591_, 10, 0, true, false, false));
            if (sp.f_19797_ % 3 == 0) {
                sp.m_284548_().m_8767_(ParticleTypes.f_175821_,
                    sp.m_20185_(), sp.m_20186_() + 0.8, sp.m_20189_(), 2, 0.4, 0.1, 0.4, 0);
            }
        }

        // during whiteout, mobs targeting the owl keep losing it
        if (Buffs.active(sp, WHITEOUT) && sp.f_19797_ % 5 == 0) {
            for (Mob m : sp.m_284548_().m_6443_(Mob.class, sp.m_20191_().m_82400_(32),
                    mb -> mb.m_5448_() == sp)) {
                m.m_6710_(null);
            }
        }

        // Always called; tickHail returns at once when the owl has no storm.
        tickHail(sp, tuning.tertiary());
        if (Buffs.active(sp, BLIZZARD)) tickBlizzard(sp, tuning.fifth());
    }

    /**
     * Only the whiteout ambush changes the amount; otherwise the hit passes through unchanged.
     */
    @Override
    public float onMeleeHit(ServerPlayer sp, LivingEntity target, float amount,
                            AspectTuning tuning) {
        if (Buffs.active(sp, WHITEOUT)) {
            // Multiplies by ambush, 1.5 by default, so a 6-point hit becomes 9.
            amount *= tuning.secondary().getFloat("ambush", 1.5f);
            leaveWhiteout(sp);
            sp.m_284548_().m_8767_(ParticleTypes.f_123797_, target.m_20185_(),
                target.m_20186_() + target.m_20206_() / 2, target.m_20189_(), 12, 0.3, 0.3, 0.3, 0.2);
            sp.m_284548_().m_5594_(null, sp.m_20183_(), SoundEvents.f_12228_, SoundSource.PLAYERS, 1, 1.2f);
        }
        return amount;
    }

    /**
     * Revokes while the id is still in WINGED, then drops every entry this class holds for the
     * player.
     */
    @Override
    public void onLogout(ServerPlayer sp) {
        revoke(sp);
        TIRED.remove(sp.m_20148_());
        HAIL.remove(sp.m_20148_());
        Buffs.end(sp, WHITEOUT);
        Buffs.end(sp, BLIZZARD);
    }

    /**
     * Clears the storm and both buffs on death; WINGED and TIRED are left to flightTick.
     */
    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer sp) {
            HAIL.remove(sp.m_20148_());
            Buffs.end(sp, WHITEOUT);
            Buffs.end(sp, BLIZZARD);
        }
    }

    /**
     * Creates the PERSISTED_NBT_TAG sub-tag when absent, so callers always get a compound they can
     * write into.
     */
    private static CompoundTag persisted(ServerPlayer sp) {
        CompoundTag root = sp.getPersistentData();
        if (!root.m_128441_(Player.PERSISTED_NBT_TAG)) {
            root.m_128365_(Player.PERSISTED_NBT_TAG, new CompoundTag());
        }
        return root.m_128469_(Player.PERSISTED_NBT_TAG);
    }
}
