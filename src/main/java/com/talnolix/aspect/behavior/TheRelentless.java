package com.talnolix.aspect.behavior;

import com.talnolix.TalnoLix;
import com.talnolix.aspect.Abilities;
import com.talnolix.aspect.AspectBehavior;
import com.talnolix.aspect.AspectTuning;
import com.talnolix.aspect.AspectTuningLoader;
import com.talnolix.aspect.Aspects;
import com.talnolix.aspect.Buffs;
import com.talnolix.aspect.Targeting;
import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;
import com.talnolix.spell.Spell;

import java.util.HashSet;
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
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.VanillaGameEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

/**
 * The Relentless, the Horror.
 *
 * <ul>
 *   <li><b>Primary, The Stalk:</b> while moving slowly you stay hidden; the first blow dealt
 *       is boosted and ends the stalk. {@code primary.creep_speed}, {@code primary.first_blow}</li>
 *   <li><b>Secondary, Cleave:</b> a heavy hit on the looked-at target, stronger while carrying
 *       the cleaver.</li>
 *   <li><b>Tertiary, Behind You:</b> blink behind a fleeing target, slow it and strike it.
 *       {@code min_speed}, {@code slowness}, {@code ticks}, {@code damage}</li>
 *   <li><b>Quaternary, The Cannot Die:</b> triggers on death; cancels it and stands you back up.
 *       {@code fourth.health}, {@code fourth.regen}, {@code fourth.regen_ticks}</li>
 *   <li><b>Quinary, The Night:</b> Resistance and Strength for the duration, and once a second
 *       enemies in range are slowed, weakened and frightened. {@code fifth.*}</li>
 * </ul>
 *
 * Passive: a once-a-second check hands out the cleaver, keeps the knockback modifier and
 * silence in place; sprinting is always cancelled.
 */
@Mod.EventBusSubscriber(modid = "shadowslave")
public class TheRelentless implements AspectBehavior {

    public static final ResourceLocation CLEAVER = TalnoLix.id("rusted_cleaver");

    private static final String GRANTED = "shadowslave_the_relentless";
    private static final String STALK = "the_relentless_stalk";
    private static final String NIGHT = "the_relentless_night";

    /**
     * Shared by use, the death hook and the cooldown check; they must agree on this slot for the
     * rank gate and cooldown to apply.
     */
    private static final int CANNOT_DIE_SLOT = 3;

    /**
     * Fixed id lets tickSecond detect the modifier it already added and onLogout remove exactly
     * that one.
     */
    private static final UUID UNHURRIED_ID = UUID.fromString("d3a1c0de-71f4-4a2b-8e10-2f5b9a7c1101");

    private static final DustParticleOptions RUST =
        new DustParticleOptions(new Vector3f(0.45F, 0.22F, 0.12F), 1.1F);

    /** Players whose vanilla game events are suppressed. Logged out cleans up. */
    private static final Set<UUID> SILENT = new HashSet<>();

    @Override
    public boolean use(ServerPlayer sp, SoulData data, int slot, AspectTuning.Ability ability,
                       AspectTuning tuning) {
        return switch (slot) {
            case 0 -> stalk(sp, ability);
            case 1 -> cleave(sp, data, ability);
            case 2 -> behindYou(sp, data, ability);
            // The Cannot Die triggers on death; used by hand it only reports that it is ready.
            case CANNOT_DIE_SLOT -> {
                Spell.whisper(sp, "aspect.shadowslave.the_relentless.cannot_die_ready");
                yield false;
            }
            case 4 -> theNight(sp, ability);
            default -> false;
        };
    }

    // ─────────────────────────────────────────────────────────── passive gifts and flaw

    @Override
    public void tickSecond(ServerPlayer sp, SoulData data, AspectTuning tuning) {
        // hand out the cleaver if it has not been given yet
        HorrorKit.gift(sp, data, GRANTED, CLEAVER, "aspect.shadowslave.the_relentless.granted");

        // Unhurried: a +1 modifier on the knockback attribute, added once.
        AttributeInstance knockback = sp.m_21051_(Attributes.f_22278_);
        // Checked by id so the once-a-second pass adds the +1 only once; adding twice would throw
        // or stack.
        if (knockback != null && knockback.m_22111_(UNHURRIED_ID) == null) {
            knockback.m_22118_(new AttributeModifier(UNHURRIED_ID, "Unhurried",
                1.0, AttributeModifier.Operation.ADDITION));
        }

        // silent to sounds and to the game events filtered in onGameEvent
        sp.m_20225_(true);
        // Re-added every second, so the set refills after a logout once the player is ticked
        // again.
        SILENT.add(sp.m_20148_());
    }

    @Override
    public void tick(ServerPlayer sp, SoulData data, AspectTuning tuning) {
        // the Horror never runs
        if (sp.m_20142_()) sp.m_6858_(false);

        if (Buffs.active(sp, STALK)) {
            // creeping slowly keeps you hidden; speeding up drops it
            boolean creeping = HorrorKit.speed(sp) <= tuning.primary().getFloat("creep_speed", 0.14F);
            // Ten ticks with no particles or icon, renewed each tick while creeping, so it lapses
            // quickly once this stops.
            if (creeping) sp.m_7292_(new MobEffectInstance(MobEffects.f_19609_, 10, 0,
                false, false, false));
            else sp.m_21195_(MobEffects.f_19609_);
        }

        // the Night's grip, once a second
        if (Buffs.active(sp, NIGHT) && sp.f_19797_ % 20 == 0) {
            AspectTuning.Ability ability = tuning.fifth();
            ServerLevel level = sp.m_284548_();
            for (LivingEntity enemy : Ascended.enemies(sp, sp.m_20182_(),
                    ability.getFloat("radius", 14.0F))) {
                enemy.m_147207_(new MobEffectInstance(MobEffects.f_19597_, 40,
                    ability.getInt("slowness", 2)), sp);
                enemy.m_147207_(new MobEffectInstance(MobEffects.f_19613_, 40, 0), sp);
                if (enemy instanceof Mob mob) HorrorKit.frighten(mob, sp, 40);
                level.m_8767_(RUST, enemy.m_20185_(), enemy.m_20186_() + enemy.m_20206_(),
                    enemy.m_20189_(), 4, 0.2, 0.1, 0.2, 0.0);
            }
        }
    }

    // ─────────────────────────────────────────────────── combat: stalk, first blow, cleaver

    @Override
    public float onDealDamage(ServerPlayer sp, LivingEntity target, DamageSource source,
                              float amount, AspectTuning tuning) {
        // the first blow out of the stalk hits harder and ends it
        if (Buffs.active(sp, STALK)) {
            // Ends the stalk before returning, so only the first damage dealt gets the bonus: at
            // first_blow 0.5 a 10 hit becomes 15.
            Buffs.end(sp, STALK);
            sp.m_21195_(MobEffects.f_19609_);
            // Also applies to damage from the Aspect's own abilities, since any dealt damage goes
            // through here.
            return amount * (1.0F + tuning.primary().getFloat("first_blow", 0.5F));
        }
        return amount;
    }

    private boolean stalk(ServerPlayer sp, AspectTuning.Ability ability) {
        Buffs.start(sp, STALK, ability.getInt("duration", 400));
        sp.m_284548_().m_5594_(null, sp.m_20183_(), SoundEvents.f_12404_,
            SoundSource.PLAYERS, 0.4F, 0.5F);
        return true;
    }

    private boolean cleave(ServerPlayer sp, SoulData data, AspectTuning.Ability ability) {
        LivingEntity target = Targeting.lookTarget(sp, ability.getFloat("range", 5.0F));
        if (target == null) {
            Spell.whisper(sp, "aspect.shadowslave.horror.no_target");
            return false;
        }
        // carrying the cleaver adds a damage bonus
        float bonus = HorrorKit.carrying(sp, CLEAVER) ? ability.getFloat("cleaver_bonus", 1.25F) : 1.0F;
        // With defaults and the cleaver, 16 × 1.25 = 20 before the rank scale.
        float damage = ability.getFloat("damage", 16.0F) * HorrorKit.rankScale(data, ability) * bonus;

        Ascended.hit(sp, target, damage);
        target.m_147207_(new MobEffectInstance(MobEffects.f_19597_, 40, 1), sp);

        ServerLevel level = sp.m_284548_();
        level.m_8767_(ParticleTypes.f_123797_, target.m_20185_(),
            target.m_20186_() + target.m_20206_() / 2.0F, target.m_20189_(), 20, 0.3, 0.4, 0.3, 0.3);
        level.m_8767_(RUST, target.m_20185_(), target.m_20186_() + target.m_20206_() / 2.0F,
            target.m_20189_(), 16, 0.3, 0.4, 0.3, 0.0);
        level.m_5594_(null, target.m_20183_(), SoundEvents.f_12313_,
            SoundSource.PLAYERS, 1.2F, 0.5F);
        level.m_5594_(null, target.m_20183_(), SoundEvents.f_11688_,
            SoundSource.PLAYERS, 1.5F, 0.6F);
        return true;
    }

    // ─────────────────────────────────────────────────────────── tertiary: Behind You

    /**
     * Behind You (tertiary): blink behind a target that is running away, turn to face it,
     * slow it and strike it. Fails if the target is not fleeing or there is no room behind it.
     */
    private boolean behindYou(ServerPlayer sp, SoulData data, AspectTuning.Ability ability) {
        LivingEntity target = Targeting.lookTarget(sp, ability.getFloat("range", 32.0F));
        if (target == null) {
            Spell.whisper(sp, "aspect.shadowslave.horror.no_target");
            return false;
        }

        // the mark must be running: sprinting, or moving fast enough away from you
        Vec3 away = target.m_20182_().m_82546_(sp.m_20182_()).m_82542_(1, 0, 1);
        // Last tick's horizontal displacement, used as the target's current velocity.
        Vec3 moved = new Vec3(target.m_20185_() - target.f_19854_, 0, target.m_20189_() - target.f_19856_);
        boolean fleeing = target.m_20142_()
            || (moved.m_82553_() >= ability.getFloat("min_speed", 0.08F) && moved.m_82526_(away) > 0.0);
        if (!fleeing) {
            Spell.whisper(sp, "aspect.shadowslave.the_relentless.not_running");
            return false;
        }

        Vec3 spot = HorrorKit.behind(sp, target, 1.2);
        // Fails before any effect, so no blink, slow or damage happens without room behind the
        // target.
        if (spot == null) {
            Spell.whisper(sp, "aspect.shadowslave.the_relentless.no_room");
            return false;
        }

        ServerLevel level = sp.m_284548_();
        level.m_8767_(RUST, sp.m_20185_(), sp.m_20186_() + 1.0, sp.m_20189_(), 20, 0.3, 0.6, 0.3, 0.0);
        HorrorKit.blink(sp, spot);
        // Facing is set after the blink, since turning first would aim from the old position.
        HorrorKit.face(sp, target);
        target.m_147207_(new MobEffectInstance(MobEffects.f_19597_,
            ability.getInt("ticks", 40), ability.getInt("slowness", 2)), sp);

        float damage = ability.getFloat("damage", 6.0F) * HorrorKit.rankScale(data, ability);
        Ascended.hit(sp, target, damage);

        level.m_8767_(RUST, sp.m_20185_(), sp.m_20186_() + 1.0, sp.m_20189_(), 20, 0.3, 0.6, 0.3, 0.0);
        level.m_5594_(null, target.m_20183_(), SoundEvents.f_11880_,
            SoundSource.PLAYERS, 0.6F, 1.6F);
        return true;
    }

    // ─────────────────────────────────────────────────────────── fifth: The Night

    private boolean theNight(ServerPlayer sp, AspectTuning.Ability ability) {
        int ticks = ability.getInt("duration", 200);
        // The buff and both effects share one duration so the Night's pulses stop when the bonuses
        // do.
        Buffs.start(sp, NIGHT, ticks);
        sp.m_7292_(new MobEffectInstance(MobEffects.f_19606_,
            ticks, ability.getInt("resistance", 1)));
        sp.m_7292_(new MobEffectInstance(MobEffects.f_19600_,
            ticks, ability.getInt("strength", 1)));

        ServerLevel level = sp.m_284548_();
        Ascended.ring(level, sp.m_20182_().m_82520_(0, 1, 0), ability.getFloat("radius", 14.0F),
            RUST, 64);
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_215762_,
            SoundSource.PLAYERS, 3.0F, 0.5F);
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_11689_.m_203334_(),
            SoundSource.PLAYERS, 2.0F, 0.5F);
        return true;
    }

    // ─────────────────────────────────────────────────────────── quaternary: The Cannot Die

    /**
     * When a player of this Aspect dies, and The Cannot Die is unlocked for their rank and off
     * cooldown, the death is cancelled: the player stands up with low health and regeneration,
     * and the ability's essence cost and cooldown are paid. Damage that bypasses invulnerability
     * still kills.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        if (!HorrorKit.is(sp, Aspects.THE_RELENTLESS)) return;
        // damage that bypasses invulnerability cannot be cheated
        if (event.getSource().m_269533_(DamageTypeTags.f_268738_)) return;

        SoulData data = SoulDataHelper.get(sp).orElse(null);
        // A player without soul data, below the required rank or on cooldown dies normally.
        if (data == null || !data.getRank().atLeast(Abilities.requiredRank(CANNOT_DIE_SLOT))
            || data.getCooldown(CANNOT_DIE_SLOT) > 0) return;

        AspectTuning.Ability ability = AspectTuningLoader.get(Aspects.THE_RELENTLESS).fourth();
        // Cancel first, then set health; without cancelling the death still goes through after the
        // heal.
        event.setCanceled(true);
        sp.m_21153_(ability.getFloat("health", 1.0F));
        // Clears two harmful effects so a lingering one cannot finish off a player left at 1
        // health.
        sp.m_21195_(MobEffects.f_19615_);
        sp.m_21195_(MobEffects.f_19614_);
        sp.m_7292_(new MobEffectInstance(MobEffects.f_19605_,
            ability.getInt("regen_ticks", 200), ability.getInt("regen", 1)));

        // The cost is paid even when essence is short, clamped at zero rather than blocking the
        // save.
        data.setEssence(Math.max(0.0F, data.getEssence() - Abilities.cost(data, ability)));
        data.setCooldown(CANNOT_DIE_SLOT, ability.cooldown());
        // Sends the new essence and cooldown to the client, otherwise its display keeps the old
        // values.
        Abilities.sync(sp, true);

        ServerLevel level = sp.m_284548_();
        level.m_8767_(RUST, sp.m_20185_(), sp.m_20186_() + 1.0, sp.m_20189_(), 40, 0.4, 0.8, 0.4, 0.0);
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_215762_,
            SoundSource.PLAYERS, 2.0F, 0.5F);
        Spell.say(sp, "aspect.shadowslave.the_relentless.got_up");
    }

    // ─────────────────────────────────────────────────────────── flaw: silence

    /**
     * Cancels three kinds of vanilla game events raised by players in {@link #SILENT}.
     * Scoped to the players currently running the Aspect; the set is usually small or empty.
     */
    @SubscribeEvent
    public static void onGameEvent(VanillaGameEvent event) {
        // Fast path: with no silent players no event is inspected.
        if (SILENT.isEmpty()) return;
        if (!(event.getContext().f_223711_() instanceof ServerPlayer sp)) return;
        if (!SILENT.contains(sp.m_20148_())) return;

        GameEvent e = event.getVanillaEvent();
        if (e == GameEvent.f_157785_ || e == GameEvent.f_157770_
            || e == GameEvent.f_157786_) {
            event.setCanceled(true);
        }
    }

    @Override
    public void onLogout(ServerPlayer sp) {
        // Clears every lasting effect tickSecond and the buffs keep applying, so a player logged
        // out as another Aspect is not left hidden, knocked-back-resistant or silent.
        Buffs.end(sp, STALK);
        Buffs.end(sp, NIGHT);
        AttributeInstance knockback = sp.m_21051_(Attributes.f_22278_);
        if (knockback != null) knockback.m_22120_(UNHURRIED_ID);
        sp.m_20225_(false);
        SILENT.remove(sp.m_20148_());
    }
}
