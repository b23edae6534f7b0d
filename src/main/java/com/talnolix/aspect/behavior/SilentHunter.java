package com.talnolix.aspect.behavior;

import com.talnolix.TalnoLix;
import com.talnolix.aspect.AspectBehavior;
import com.talnolix.aspect.AspectTuning;
import com.talnolix.aspect.AspectTuningLoader;
import com.talnolix.aspect.Aspects;
import com.talnolix.aspect.Buffs;
import com.talnolix.aspect.HorrorSync;
import com.talnolix.soul.SoulData;
import com.talnolix.spell.Spell;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.PlayLevelSoundEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.VanillaGameEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

/**
 * The Silent Hunter. The hunter hears the world: nearby noises leave pale blue echo marks, and the last one heard
 * is remembered for a pounce. Its flaw is a fog that is held off only while listening, and loud noises close by
 * stun the hunter (the horn scales that stun).
 *
 * <p>The five abilities are Listen, Shriek, Pounce, Hide and Dead Silence.</p>
 */
@Mod.EventBusSubscriber(modid = "shadowslave")
public class SilentHunter implements AspectBehavior {
    /** Carrying the horn scales the deafening stun and widens Listen. */
    public static final ResourceLocation HORN = TalnoLix.id("silence_horn");

    private static final String GRANTED = "shadowslave_silent_hunter";
    private static final String LISTENING = "silent_hunter_listening";
    private static final String HIDE = "silent_hunter_hide";
    private static final String DEAD_SILENCE = "silent_hunter_dead_silence";
    private static final String LANDING = "silent_hunter_landing";

    /** How long after a sound a creature still counts as heard for Listen. */
    private static final int HEARD_TICKS = 200;

    private static final DustParticleOptions MARK =
            new DustParticleOptions(new Vector3f(0.55F, 0.85F, 0.95F), 1.0F);
    private static final DustParticleOptions BONE =
            new DustParticleOptions(new Vector3f(0.75F, 0.72F, 0.6F), 1.1F);

    /** Players currently bearing the aspect, who receive echo marks and deafening stuns. */
    private static final Set<ServerPlayer> BEARERS = new HashSet<>();

    /** Game time of each creature's most recent noise. */
    private static final Map<LivingEntity, Long> NOISY = new HashMap<>();
    /** Each hunter's last remembered sound, for the pounce. */
    private static final Map<UUID, Vec3> LAST_SOUND = new HashMap<>();
    private static final Map<UUID, Long> LAST_SOUND_AT = new HashMap<>();

    /** Per-hunter cooldown between deafening stuns, in game ticks. */
    private static final Map<UUID, Long> STUN_REST = new HashMap<>();

    /** Game time at which each hunter's current pounce was launched. */
    private static final Map<UUID, Long> LAUNCHED_AT = new HashMap<>();

    @Override
    public boolean use(ServerPlayer player, SoulData data, int slot, AspectTuning.Ability ability, AspectTuning tuning) {
        // A stunned hunter cannot use any ability. Returning false reports that the use did not
        // happen.
        if (HorrorKit.stunned(player)) return false;
        return switch (slot) {
            case 0 -> listen(player, ability, tuning);
            case 1 -> shriek(player, data, ability);
            case 2 -> pounce(player, ability);
            case 3 -> hide(player, ability);
            case 4 -> deadSilence(player, ability);
            default -> false;
        };
    }

    @Override
    public void tickSecond(ServerPlayer player, SoulData data, AspectTuning tuning) {
        HorrorKit.gift(player, data, GRANTED, HORN, "aspect.shadowslave.silent_hunter.granted");
        BEARERS.add(player);
        AspectTuning.Params flaw = tuning.flaw();
        // Darkness never stays on the hunter.
        player.m_21195_(MobEffects.f_216964_);
        // The fog is the flaw, held off only while listening.
        HorrorSync.fog(player, Buffs.active(player, LISTENING) ? 0.0F : flaw.getFloat("fog_blocks", 12.0F));
        // Echo marks on sneaking creatures that are moving close by, so the quiet ones are still seen.
        float ears = flaw.getFloat("ears_radius", 10.0F);
        // Sneaking creatures make no game events, so they are marked here once a second as long as
        // they are moving.
        for (LivingEntity creature : player.m_284548_().m_6443_(LivingEntity.class,
                player.m_20191_().m_82400_(ears),
                e -> e != player && e.m_6084_() && e.m_6144_() && HorrorKit.speed(e) > 0.01)) {
            mark(player, creature.m_20182_(), creature, player.m_9236_().m_46467_());
        }
        // Dead Silence outlines recently noisy creatures and keeps the hunter invisible.
        if (Buffs.active(player, DEAD_SILENCE)) {
            AspectTuning.Ability active = tuning.fifth();
            for (LivingEntity near : heard(player, active.getFloat("radius", 32.0F), active.getInt("noisy_ticks", 100))) {
                HorrorKit.glow(near, 40, player);
            }
            // Invisibility lasts 30 ticks and is renewed each second, so it ends shortly after
            // Dead Silence does.
            player.m_7292_(new MobEffectInstance(MobEffects.f_19609_, 30, 0, false, false, false));
        }
    }

    @Override
    public void tick(ServerPlayer player, SoulData data, AspectTuning tuning) {
        // Mobs lose track of the hunter every 4 ticks instead of every tick, which limits the cost
        // of the search.
        if (Buffs.active(player, DEAD_SILENCE) && (player.f_19797_ % 4) == 0) {
            HorrorKit.loseTrack(player, tuning.fifth().getFloat("radius", 32.0F), true);
        }
        // Requiring more than 2 ticks since launch keeps a pounce started from the ground from
        // landing at once. Launch and landing would otherwise happen in the same few ticks.
        if (Buffs.active(player, LANDING) && player.m_20096_()
                && player.m_9236_().m_46467_() - LAUNCHED_AT.getOrDefault(player.m_20148_(), 0L) > 2) {
            land(player, tuning.tertiary());
        }
    }

    @Override
    public float onDealDamage(ServerPlayer player, LivingEntity target, DamageSource source, float amount, AspectTuning tuning) {
        if (!Buffs.active(player, DEAD_SILENCE)) return amount;
        AspectTuning.Ability dead = tuning.fifth();
        // Creatures never heard default to a very old time, so "now minus heard" is always huge
        // and never within noisy_ticks. The default is far enough below zero that the subtraction
        // cannot overflow a long.
        long heard = NOISY.getOrDefault(target, -4611686018427387904L);
        return player.m_9236_().m_46467_() - heard <= dead.getInt("noisy_ticks", 100)
                ? amount * (1.0F + dead.getFloat("bonus", 0.3F)) : amount;
    }

    @Override
    public float onTakeDamage(ServerPlayer player, DamageSource source, float amount, AspectTuning tuning) {
        // While hiding, damage taken is multiplied by "taken"; the default of 0.5 halves it.
        return Buffs.active(player, HIDE) ? amount * tuning.fourth().getFloat("taken", 0.5F) : amount;
    }

    @Override
    public boolean ignoresDamage(ServerPlayer player, DamageSource source) {
        // Only fall-type damage is ignored, and only while a pounce is in flight.
        return Buffs.active(player, LANDING) && source.m_269533_(DamageTypeTags.f_268549_);
    }

    // --- helpers ---

    /** Living things that recently made a noise within the radius. */
    private static List<LivingEntity> heard(ServerPlayer player, double radius, int withinTicks) {
        long now = player.m_9236_().m_46467_();
        return player.m_284548_().m_6443_(LivingEntity.class,
                player.m_20191_().m_82400_(radius),
                e -> e != player && e.m_6084_()
                        && e.m_20270_(player) <= radius
                        && now - NOISY.getOrDefault(e, -4611686018427387904L) <= withinTicks);
    }

    /** The game events the hunter can hear. */
    private static boolean audible(GameEvent event) {
        return event == GameEvent.f_157785_ || event == GameEvent.f_157770_ || event == GameEvent.f_157786_
                || event == GameEvent.f_157784_ || event == GameEvent.f_157778_
                || event == GameEvent.f_223706_ || event == GameEvent.f_223709_ || event == GameEvent.f_223710_
                || event == GameEvent.f_157794_ || event == GameEvent.f_157797_ || event == GameEvent.f_157796_
                || event == GameEvent.f_157793_ || event == GameEvent.f_157812_
                || event == GameEvent.f_223699_ || event == GameEvent.f_223696_
                || event == GameEvent.f_157806_ || event == GameEvent.f_223704_;
    }

    /** The audible events loud enough to stun a nearby hunter. */
    private static boolean deafening(GameEvent event) {
        return event == GameEvent.f_157812_ || event == GameEvent.f_223699_ || event == GameEvent.f_223696_;
    }

    /** Marks a pale blue thread of echo at a sound, and remembers it for the pounce. */
    private static void mark(ServerPlayer player, Vec3 at, Entity maker, long gameTime) {
        player.m_284548_().m_8624_(player, MARK, false,
                at.f_82479_, at.f_82480_ + 0.2, at.f_82481_, 2, 0.1, 0.05, 0.1, 0.0);
        LAST_SOUND.put(player.m_20148_(), at);
        LAST_SOUND_AT.put(player.m_20148_(), gameTime);
    }

    // --- reacting to noise: echo marks and stuns ---

    @SubscribeEvent
    public static void onGameEvent(VanillaGameEvent event) {
        // While nobody bears the aspect, noise is not tracked at all.
        if (BEARERS.isEmpty() || !(event.getLevel() instanceof ServerLevel level)) return;
        GameEvent game = event.getVanillaEvent();
        if (!audible(game)) return;
        Vec3 where = event.getEventPosition();
        Entity maker = event.getContext().f_223711_();
        long now = level.m_46467_();
        // Every audible noise from a living thing is recorded, whether or not any hunter is in
        // range. Listen and Dead Silence read this map later.
        if (maker instanceof LivingEntity living) NOISY.put(living, now);
        for (ServerPlayer hunter : BEARERS) {
            // The hunter's own noises are skipped, as are hunters in other levels, so a hunter
            // never stuns or marks itself.
            if (hunter == maker || hunter.m_9236_() != level) continue;
            AspectTuning.Params flaw = AspectTuningLoader.get(Aspects.SILENT_HUNTER).flaw();
            double dist = hunter.m_20182_().m_82554_(where);
            if (dist <= flaw.getFloat("echo_radius", 24.0F)) {
                mark(hunter, where, maker, now);
            }
            if (deafening(game) && dist <= flaw.getFloat("loud_radius", 16.0F)) {
                deafened(hunter, flaw, now);
            }
        }
    }

    /** One particular loud sound also stuns hunters within the loud radius. */
    @SubscribeEvent
    public static void onSound(PlayLevelSoundEvent.AtPosition event) {
        if (BEARERS.isEmpty() || !event.getSound().m_203373_(SoundEvents.f_11699_.m_11660_())) return;
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        long now = level.m_46467_();
        for (ServerPlayer hunter : BEARERS) {
            if (hunter.m_9236_() != level) continue;
            AspectTuning.Params flaw = AspectTuningLoader.get(Aspects.SILENT_HUNTER).flaw();
            if (hunter.m_20182_().m_82554_(event.getPosition()) <= flaw.getFloat("loud_radius", 16.0F)) {
                deafened(hunter, flaw, now);
            }
        }
    }

    private static void deafened(ServerPlayer hunter, AspectTuning.Params flaw, long now) {
        // Stuns are rate-limited per hunter. A hunter with no entry may always be stunned, and
        // each stun blocks further ones for stun_rest_ticks.
        if (STUN_REST.getOrDefault(hunter.m_20148_(), 0L) > now) return;
        STUN_REST.put(hunter.m_20148_(), now + flaw.getInt("stun_rest_ticks", 120));
        float horn = HorrorKit.carrying(hunter, HORN) ? flaw.getFloat("horn_stun", 0.5F) : 1.0F;
        // With the horn the default stun of 40 ticks becomes 20. The result is never below 1 tick,
        // even if horn_stun is very small.
        HorrorKit.stun(hunter, Math.max(1, Math.round(flaw.getInt("stun_ticks", 40) * horn)));
        hunter.m_284548_().m_8767_(ParticleTypes.f_123797_, hunter.m_20185_(), hunter.m_20188_(),
                hunter.m_20189_(), 12, 0.3, 0.2, 0.3, 0.1);
        Spell.whisper(hunter, "aspect.shadowslave.silent_hunter.too_loud");
    }

    // --- aspects ---

    /** Listen: sharpen the ears (outlining what is heard) and clear the fog for a while. */
    private boolean listen(ServerPlayer player, AspectTuning.Ability ability, AspectTuning tuning) {
        boolean horn = HorrorKit.carrying(player, HORN);
        // With the horn the default 48-block radius becomes 60.
        float radius = ability.getFloat("radius", 48.0F)
                * (horn ? tuning.flaw().getFloat("horn_listen", 1.25F) : 1.0F);
        int ticks = ability.getInt("ticks", 160);
        List<LivingEntity> heard = heard(player, radius, HEARD_TICKS);
        for (LivingEntity creature : heard) HorrorKit.glow(creature, ticks, player);
        Buffs.start(player, LISTENING, ticks);
        HorrorSync.fog(player, 0.0F);
        ServerLevel level = player.m_284548_();
        Ascended.ring(level, player.m_20182_().m_82520_(0, 1, 0), 3.0, MARK, 24);
        Ascended.ring(level, player.m_20182_().m_82520_(0, 1, 0), 6.0, MARK, 36);
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_215774_, SoundSource.PLAYERS, 1.5F, 1.0F);
        Spell.whisper(player, "aspect.shadowslave.silent_hunter.heard", heard.size());
        return true;
    }

    /** Shriek: a cone that damages, slows and confuses what it hits, and deafens struck players. */
    private boolean shriek(ServerPlayer player, SoulData data, AspectTuning.Ability ability) {
        float range = ability.getFloat("radius", 12.0F);
        ServerLevel level = player.m_284548_();
        float damage = ability.getFloat("damage", 8.0F) * HorrorKit.rankScale(data, ability);
        int silenced = ability.getInt("ticks", 80);
        List<LivingEntity> struck = HorrorKit.inCone(player, range, ability.getFloat("angle", 40.0F));
        for (LivingEntity hit : struck) {
            Ascended.hit(player, hit, damage);
            hit.m_147207_(new MobEffectInstance(MobEffects.f_19597_, silenced, 1), player);
            hit.m_147207_(new MobEffectInstance(MobEffects.f_19604_, silenced, 0), player);
            if (hit instanceof ServerPlayer victim) HorrorSync.deafen(victim, silenced);
        }
        // A line of particles along the look direction, to show where the Hunter shrieked.
        Vec3 eye = player.m_146892_();
        Vec3 look = player.m_20154_();
        for (double i = 2.0; i <= range; i += 2.0) {
            Vec3 point = eye.m_82549_(look.m_82490_(i));
            level.m_8767_(ParticleTypes.f_235902_, point.f_82479_, point.f_82480_, point.f_82481_, 1, 0, 0, 0, 0.0);
        }
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_215771_, SoundSource.PLAYERS, 1.2F, 1.4F);
        return true;
    }

    /** Pounce: vault to the last remembered sound; fall damage is ignored until the landing. */
    private boolean pounce(ServerPlayer player, AspectTuning.Ability ability) {
        Vec3 to = LAST_SOUND.get(player.m_20148_());
        long now = player.m_9236_().m_46467_();
        float range = ability.getFloat("range", 32.0F);
        // A hunter with no recorded time counts as having heard at tick 0, so once the game time
        // passes memory_ticks the pounce is refused. The memory window, the presence of a mark and
        // the range must all hold before the player is launched.
        if (to == null || now - LAST_SOUND_AT.getOrDefault(player.m_20148_(), 0L) > ability.getInt("memory_ticks", 300)
                || to.m_82554_(player.m_20182_()) > range) {
            Spell.whisper(player, "aspect.shadowslave.silent_hunter.nothing_heard");
            return false;
        }
        Vec3 dir = to.m_82546_(player.m_20182_());
        double flat = Math.sqrt(dir.f_82479_ * dir.f_82479_ + dir.f_82481_ * dir.f_82481_);
        double speed = ability.getFloat("speed", 1.4F);
        // The flight takes at least 6 ticks, so short hops still arc. For example, 14 blocks flat
        // at speed 1.4 gives 10 ticks, and 3 blocks gives 6 ticks, not about 2.
        double time = Math.max(6.0, flat / speed);
        double gravity = 0.08;
        // Vertical speed is chosen so that the rise minus gravity over the flight lands at the
        // target height: vy = dy/t + g*t/2. With dy = 2, t = 10 and g = 0.08, that is 0.2 + 0.4 =
        // 0.6. The cap of 1.6 keeps long or steep leaps from launching too high, so these may fall
        // short.
        player.m_20334_(dir.f_82479_ / time, Math.min(1.6, dir.f_82480_ / time + gravity * time / 2.0), dir.f_82481_ / time);
        // The velocity set here must reach the client, or the player would not actually move.
        player.f_19864_ = true;
        // Fall distance is reset at launch so the vault does not add to a fall already in
        // progress.
        player.m_183634_();
        // The landing buff outlives the flight by 30 ticks. If the player has still not touched
        // ground by then, it lapses and fall damage applies again.
        Buffs.start(player, LANDING, (int) time + 30);
        LAUNCHED_AT.put(player.m_20148_(), now);
        player.m_284548_().m_5594_(null, player.m_20183_(), SoundEvents.f_12361_, SoundSource.PLAYERS, 1.0F, 0.6F);
        return true;
    }

    /** The landing blow of a pounce. */
    private static void land(ServerPlayer player, AspectTuning.Ability ability) {
        // The landing buff ends first so the blow fires once per pounce. Fall distance is cleared
        // because fall damage is no longer ignored after this point.
        Buffs.end(player, LANDING);
        player.m_183634_();
        if (ability == null) return;
        ServerLevel level = player.m_284548_();
        for (LivingEntity hit : Ascended.enemies(player, player.m_20182_(), ability.getFloat("land_radius", 3.0F))) {
            Ascended.hit(player, hit, ability.getFloat("land_damage", 8.0F));
            Ascended.push(hit, player.m_20182_(), 0.5);
        }
        level.m_8767_(BONE, player.m_20185_(), player.m_20186_() + 0.2, player.m_20189_(), 24, 1.0, 0.1, 1.0, 0.0);
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_11668_, SoundSource.PLAYERS, 0.5F, 0.6F);
    }

    /** Hide: reduce the damage taken for a while. */
    private boolean hide(ServerPlayer player, AspectTuning.Ability ability) {
        Buffs.start(player, HIDE, ability.getInt("ticks", 120));
        ServerLevel level = player.m_284548_();
        level.m_8767_(BONE, player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(), 30, 0.4, 0.8, 0.4, 0.0);
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_11679_, SoundSource.PLAYERS, 1.4F, 0.6F);
        return true;
    }

    /** Dead Silence: the ultimate. Listen without fog and strike recently noisy creatures harder, for a time. */
    private boolean deadSilence(ServerPlayer player, AspectTuning.Ability ability) {
        Buffs.start(player, DEAD_SILENCE, ability.getInt("duration", 240));
        // Dead Silence also turns on Listening for the same duration, so the fog stays off and
        // ears stay open throughout.
        Buffs.start(player, LISTENING, ability.getInt("duration", 240));
        HorrorSync.fog(player, 0.0F);
        ServerLevel level = player.m_284548_();
        Ascended.ring(level, player.m_20182_().m_82520_(0, 1, 0), ability.getFloat("radius", 32.0F) / 2.0F, MARK, 64);
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_215772_, SoundSource.PLAYERS, 1.5F, 0.6F);
        return true;
    }

    /**
     * All per-player state is dropped at logout, so a player who returns starts with no remembered
     * sound, stun cooldown or active buffs.
     */
    @Override
    public void onLogout(ServerPlayer player) {
        BEARERS.remove(player);
        LAST_SOUND.remove(player.m_20148_());
        LAST_SOUND_AT.remove(player.m_20148_());
        STUN_REST.remove(player.m_20148_());
        LAUNCHED_AT.remove(player.m_20148_());
        Buffs.end(player, LISTENING);
        Buffs.end(player, HIDE);
        Buffs.end(player, DEAD_SILENCE);
        Buffs.end(player, LANDING);
        HorrorKit.endStun(player);
        HorrorSync.clearAspect(player);
    }

    /** Darkness cannot be applied to a Silent Hunter. */
    @SubscribeEvent
    public static void onEffectApplicable(MobEffectEvent.Applicable event) {
        if (event.getEffectInstance().m_19544_() != MobEffects.f_216964_) return;
        if (event.getEntity() instanceof ServerPlayer player && HorrorKit.is(player, Aspects.SILENT_HUNTER)) {
            event.setResult(Event.Result.DENY);
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Cleanup runs only every 40 ticks. Bearers who were removed or lost the aspect drop out,
        // and noise entries older than HEARD_TICKS or from removed entities are pruned.
        if (event.phase != TickEvent.Phase.END || event.getServer().m_129921_() % 40 != 0) return;
        BEARERS.removeIf(p -> p.m_213877_() || !HorrorKit.is(p, Aspects.SILENT_HUNTER));
        if (BEARERS.isEmpty()) {
            // With no bearers left, all noise history is dropped so the map does not keep entities
            // alive.
            NOISY.clear();
        } else {
            long now = event.getServer().m_129783_().m_46467_();
            // An entry older than HEARD_TICKS is not needed by Listen. Dead Silence's noisy_ticks
            // defaults to 100, which is within this window.
            NOISY.entrySet().removeIf(entry -> entry.getKey().m_213877_() || now - entry.getValue() > HEARD_TICKS);
        }
    }

    /**
     * The maps are static, so they are cleared when the server stops. Otherwise players and
     * entities would carry over into the next world loaded in the same process.
     */
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        BEARERS.clear();
        NOISY.clear();
        LAST_SOUND.clear();
        LAST_SOUND_AT.clear();
        STUN_REST.clear();
        LAUNCHED_AT.clear();
    }
}
