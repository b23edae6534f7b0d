/*
 * Implements five abilities chosen by index in use, plus per-tick, per-second, damage,
 * regeneration and logout hooks that keep their lasting effects going. The eye and raptor
 * abilities start named timers in Buffs, and tick and onTakeDamage read those timers to fire
 * periodic lightning or cancel projectile and explosion damage. Flight granted by the raptor
 * ability is tracked in a static UUID set shared by all players, so tick and onLogout revoke
 * flight only for players this class enabled it for. Lightning hits go through strike, which
 * spawns a visual-only bolt and applies damage separately.
 */
package com.talnolix.aspect.behavior;

import com.talnolix.aspect.AspectBehavior;
import com.talnolix.aspect.AspectTuning;
import com.talnolix.aspect.Buffs;
import com.talnolix.aspect.Targeting;
import com.talnolix.soul.SoulData;
import com.talnolix.spell.Spell;

import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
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
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * 하늘의 파도 애스펙트.
 * <ol>
 *   <li>질풍의 발톱: 돌진 + 경로의 적을 옆으로 밀쳐냄</li>
 *   <li>심판의 일격: 시점 대상에게 번개 + 체력 비례 추가 피해</li>
 *   <li>하늘의 파도: 주변 적을 띄우고 번개로 광역 타격</li>
 *   <li>폭풍의 눈: 떠오르며 버프 — 투사체/폭발 피해 무효</li>
 *   <li>폭풍 맹금: 일시 비행 + 버프, 주기적으로 가까운 적에게 번개</li>
 * </ol>
 */
public class SkyTide implements AspectBehavior {
    /**
     * Keys for the Buffs timers; use starts them, and tick, onTakeDamage and onLogout look them up
     * by these same strings.
     */
    private static final String EYE = "sky_tide_eye";
    private static final String RAPTOR = "sky_tide_raptor";

    private static final DustParticleOptions FEATHER = new DustParticleOptions(new Vector3f(0.96f, 0.96f, 1.0f), 1.3f);
    private static final DustParticleOptions CLOUD = new DustParticleOptions(new Vector3f(0.35f, 0.38f, 0.48f), 1.6f);
    /**
     * Players whose flight was switched on by stormRaptor; removing an entry is what lets land run
     * once when the buff ends or the player logs out.
     */
    private static final Set<UUID> FLYING = new HashSet<>();

    @Override
    public boolean use(ServerPlayer sp, SoulData data, int index, AspectTuning.Ability ability, AspectTuning tuning) {
        // Indexes outside 0 to 4 return false and do nothing.
        return switch (index) {
            case 0 -> galeTalon(sp, ability);
            case 1 -> judgment(sp, ability);
            case 2 -> skyTide(sp, ability);
            case 3 -> eyeOfTheStorm(sp, ability);
            case 4 -> stormRaptor(sp, ability);
            default -> false;
        };
    }

    // 1. 질풍의 발톱 — 바라보는 쪽으로 대시, 경로 적들을 옆으로 밀쳐낸다
    private boolean galeTalon(ServerPlayer sp, AspectTuning.Ability ability) {
        ServerLevel level = sp.m_284548_();
        Vec3 look = sp.m_20154_();
        // The vertical part is halved and floored at 0.1, so the dash always lifts slightly;
        // looking straight down gives y = max(0.1, -0.5) = 0.1, a nearly level dash.
        Vec3 dir = new Vec3(look.f_82479_, Math.max(0.1, look.f_82480_ * 0.5), look.f_82481_).m_82541_();
        sp.m_20256_(dir.m_82490_(ability.getFloat("speed", 1.8f)));
        // Marking the player hurt makes the server send the new velocity to the client, and
        // clearing fall distance keeps the dash arc from counting as a fall.
        sp.f_19864_ = true;
        sp.f_19789_ = 0;
        Vec3 from = sp.m_20182_();
        float range = ability.getFloat("range", 7f);
        // Enemies are searched in a sphere centred halfway along the dash line, with radius half
        // the range plus one: with range 7 the centre is 3.5 ahead and the radius 4.5.
        for (LivingEntity e : Ascended.enemies(sp, from.m_82549_(look.m_82490_(range / 2)), range / 2 + 1)) {
            Vec3 to = e.m_20182_().m_82546_(from).m_82541_();
            // Only enemies within roughly 72 degrees of the look direction (dot product at least
            // 0.3) are hit; those behind or far to the side are skipped.
            if (to.m_82526_(look) < 0.3) continue;
            Ascended.hit(sp, e, ability.getFloat("damage", 7f));
            // The push is sideways to the look direction, toward whichever side the enemy already
            // stands: facing +z, an enemy at +x gives signum(-to.x) = -1, so side becomes (0.9, 0,
            // 0). An enemy exactly on the line gets no sideways push, only the 0.3 upward bump.
            Vec3 side = new Vec3(-look.f_82481_, 0, look.f_82479_)
                    .m_82490_(Math.signum(to.f_82479_ * -look.f_82481_ + to.f_82481_ * look.f_82479_) * 0.9);
            e.m_20256_(e.m_20184_().m_82520_(side.f_82479_, 0.3, side.f_82481_));
            e.f_19864_ = true;
        }
        Ascended.line(level, from.m_82520_(0, 1, 0), from.m_82520_(0, 1, 0).m_82549_(look.m_82490_(range)),
                ParticleTypes.f_123796_);
        level.m_8767_(FEATHER, sp.m_20185_(), sp.m_20186_() + 1, sp.m_20189_(),
                20, 0.4, 0.5, 0.4, 0);
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_12230_,
                SoundSource.PLAYERS, 1.4f, 1.2f);
        return true;
    }

    // 2. 심판의 일격 — 시점 대상에게 번개 (최대 체력 비례 추가 피해)
    private boolean judgment(ServerPlayer sp, AspectTuning.Ability ability) {
        LivingEntity target = Targeting.lookTarget(sp, ability.getFloat("range", 24f));
        // With no target in range the player is told, and false reports that nothing was cast.
        if (target == null) {
            Spell.whisper(sp, "ability.shadowslave.sky_tide.no_target");
            return false;
        }
        // Bonus damage is a capped share of maximum health: with defaults, a 100-health target
        // adds 8 for 16 total, while a 500-health target would add 40 but is capped at 24, giving
        // 32.
        float dmg = ability.getFloat("damage", 8f)
                + Math.min(ability.getFloat("cap", 24f), target.m_21233_() * ability.getFloat("share", 0.08f));
        strike(sp, target, dmg);
        target.m_147207_(new MobEffectInstance(MobEffects.f_19597_, 40, 2), sp);
        return true;
    }

    // 3. 하늘의 파도 — 주변 적을 모두 띄우고 번개로 광역 타격
    private boolean skyTide(ServerPlayer sp, AspectTuning.Ability ability) {
        ServerLevel level = sp.m_284548_();
        float radius = ability.getFloat("radius", 8f);
        int n = 0;
        for (LivingEntity e : Ascended.enemies(sp, sp.m_20182_(), radius)) {
            // Lift is added to current velocity rather than replacing it, so an enemy that is
            // already falling rises less.
            e.m_20256_(e.m_20184_().m_82520_(0, ability.getFloat("lift", 1.1f), 0));
            e.f_19864_ = true;
            strike(sp, e, ability.getFloat("damage", 9f));
            n++;
        }
        // Rings are drawn every 2 blocks out to the radius truncated to an int, with the count
        // argument growing by 3 per block: radius 8 gives rings 2, 4, 6 and 8 with counts 16, 22,
        // 28 and 34.
        for (int r = 2; r <= (int) radius; r += 2)
            Ascended.ring(level, sp.m_20182_().m_82520_(0, 0.3, 0), r, ParticleTypes.f_123796_, 10 + r * 3);
        level.m_8767_(CLOUD, sp.m_20185_(), sp.m_20186_() + 6, sp.m_20189_(), 80,
                radius / 2, 0.6, radius / 2, 0);
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_11886_,
                SoundSource.PLAYERS, 1.2f, 1.4f);
        // An extra sound plays when nothing was in range; the ability still returns true.
        if (n == 0)
            level.m_5594_(null, sp.m_20183_(), SoundEvents.f_12090_,
                    SoundSource.WEATHER, 0.6f, 1.2f);
        return true;
    }

    // 4. 폭풍의 눈 — 떠오르며 버프, 지속 중 투사체/폭발 피해 무효
    private boolean eyeOfTheStorm(ServerPlayer sp, AspectTuning.Ability ability) {
        int ticks = ability.getInt("duration", 160);
        // Vertical velocity is replaced, not added, so the lift is the same whether the player was
        // falling or rising.
        sp.m_20334_(sp.m_20184_().f_82479_, ability.getFloat("lift", 1.2f),
                sp.m_20184_().f_82481_);
        sp.f_19864_ = true;
        sp.m_147207_(new MobEffectInstance(MobEffects.f_19591_, ticks, 0, false, false), sp);
        sp.m_147207_(new MobEffectInstance(MobEffects.f_19596_, ticks, 1, false, false), sp);
        // This timer, not the potion effects, is what onTakeDamage checks for the damage immunity.
        Buffs.start(sp, EYE, ticks);
        sp.m_284548_().m_8767_(FEATHER, sp.m_20185_(), sp.m_20186_(), sp.m_20189_(),
                40, 0.6, 0.2, 0.6, 0);
        sp.m_284548_().m_5594_(null, sp.m_20183_(), SoundEvents.f_12230_,
                SoundSource.PLAYERS, 1.5f, 0.7f);
        return true;
    }

    // 5. 폭풍 맹금 — 지속 시간 동안 비행 + 버프
    private boolean stormRaptor(ServerPlayer sp, AspectTuning.Ability ability) {
        int ticks = ability.getInt("duration", 400);
        Buffs.start(sp, RAPTOR, ticks);
        // Creative and spectator players already control their own flight, so they are not
        // recorded in FLYING and land later leaves them alone.
        if (!sp.m_7500_() && !sp.m_5833_()) {
            Abilities abilities = sp.m_150110_();
            abilities.f_35936_ = true;
            abilities.f_35935_ = true;
            // Sends the changed abilities to the client so the player can actually fly.
            sp.m_6885_();
            FLYING.add(sp.m_20148_());
        }
        sp.m_147207_(new MobEffectInstance(MobEffects.f_19600_, ticks, 1), sp);
        sp.m_147207_(new MobEffectInstance(MobEffects.f_19606_, ticks, 0), sp);
        ServerLevel level = sp.m_284548_();
        level.m_8767_(FEATHER, sp.m_20185_(), sp.m_20186_() + 1, sp.m_20189_(),
                80, 1.2, 0.8, 1.2, 0);
        level.m_8767_(CLOUD, sp.m_20185_(), sp.m_20186_() + 1.5, sp.m_20189_(),
                60, 1.6, 0.4, 1.6, 0);
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_12090_,
                SoundSource.PLAYERS, 1.5f, 0.8f);
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_11893_,
                SoundSource.PLAYERS, 1.5f, 1.2f);
        Spell.say(sp, "aspect.shadowslave.sky_tide.raptor");
        return true;
    }

    @Override
    public void tick(ServerPlayer sp, SoulData data, AspectTuning tuning) {
        // Runs every tick for anyone using this aspect, not only while the raptor buff is active.
        sp.f_19789_ = 0; // 낙하 데미지 면역
        ServerLevel level = sp.m_284548_();
        if (Buffs.active(sp, RAPTOR)) {
            // Ambient particles every third tick, and a strike every 20 ticks, both timed from the
            // player's own tick count.
            if (sp.f_19797_ % 3 == 0) {
                level.m_8767_(CLOUD, sp.m_20185_(), sp.m_20186_() + 1.2, sp.m_20189_(),
                        3, 1.0, 0.2, 1.0, 0);
                level.m_8767_(ParticleTypes.f_175830_, sp.m_20185_(), sp.m_20186_() + 1, sp.m_20189_(),
                        2, 0.6, 0.6, 0.6, 0.1);
            }
            // 1초마다 가장 가까운 적에게 번개
            if (sp.f_19797_ % 20 == 0) {
                // Falls back to radius 6 and damage 6 when tuning has no ability at index 4; only
                // the single nearest enemy, by squared distance, is struck.
                AspectTuning.Ability mantle = tuning.ability(4);
                Ascended.enemies(sp, sp.m_20182_(),
                                mantle == null ? 6 : mantle.getFloat("mantle_radius", 6f)).stream()
                        .min(Comparator.comparingDouble(e -> e.m_20280_(sp)))
                        .ifPresent(e -> strike(sp, e,
                                mantle == null ? 6f : mantle.getFloat("mantle_damage", 6f)));
            }
        } else if (FLYING.remove(sp.m_20148_())) {
            land(sp);
        }
    }

    @Override
    public void tickSecond(ServerPlayer sp, SoulData data, AspectTuning tuning) {
        // Reapplied each second with a 30-tick duration, so it runs out shortly after the player
        // moves under cover.
        if (openSky(sp)) {
            // 하늘이 보이는 곳에서 상시 버프
            sp.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 30, 0, true, false, true));
        }
    }

    @Override
    public float onTakeDamage(ServerPlayer sp, DamageSource source, float amount, AspectTuning tuning) {
        // Only projectile and explosion damage is cancelled while the eye timer runs; all other
        // damage passes through unchanged.
        if (Buffs.active(sp, EYE)
                && (source.m_269533_(DamageTypeTags.f_268524_) || source.m_269533_(DamageTypeTags.f_268415_))) {
            sp.m_284548_().m_8767_(FEATHER, sp.m_20185_(), sp.m_20186_() + 1, sp.m_20189_(),
                    8, 0.4, 0.5, 0.4, 0);
            return 0;
        }
        return amount;
    }

    @Override
    public float essenceRegenMultiplier(ServerPlayer sp, SoulData data, AspectTuning tuning) {
        // Essence regeneration is halved when there is no sky view above the player.
        return openSky(sp) ? 1.0f : 0.5f;
    }

    @Override
    public void onLogout(ServerPlayer sp) {
        // The timer is ended first so a later tick cannot strike for a player who has left.
        Buffs.end(sp, RAPTOR);
        if (FLYING.remove(sp.m_20148_())) land(sp);
    }

    private static boolean openSky(ServerPlayer sp) {
        // Sky visibility is tested at the block above the player's position, so a single block
        // overhead counts as covered.
        return sp.m_9236_().m_45527_(sp.m_20183_().m_7494_());
    }

    private static void land(ServerPlayer sp) {
        if (sp.m_7500_() || sp.m_5833_()) return;
        Abilities abilities = sp.m_150110_();
        abilities.f_35936_ = false;
        abilities.f_35935_ = false;
        sp.m_6885_();
        // Slow falling for 100 ticks lets a player who was airborne when flight ended drift down.
        sp.m_7292_(new MobEffectInstance(MobEffects.f_19591_, 100, 0, false, false));
    }

    /** 시각 효과용 번개 + 피해 + 파티클 */
    private static void strike(ServerPlayer sp, LivingEntity e, float damage) {
        ServerLevel level = sp.m_284548_();
        LightningBolt bolt = EntityType.f_20465_.m_20615_(level);
        if (bolt != null) {
            bolt.m_6027_(e.m_20185_(), e.m_20186_(), e.m_20189_());
            // The bolt is visual only and deals no damage itself; damage comes only from the hit
            // call below, which runs even if the bolt could not be created.
            bolt.m_20874_(true);
            level.m_7967_(bolt);
        }
        Ascended.hit(sp, e, damage);
        level.m_8767_(ParticleTypes.f_175830_, e.m_20185_(), e.m_20186_() + 1, e.m_20189_(),
                20, 0.3, 0.6, 0.3, 0.2);
    }
}
