/*
 * Runs one aspect's five abilities and its passive hooks, and keeps a rage meter that abilities,
 * landed blows, damage from living attackers, kills and full-moon nights all fill, with calm
 * periods draining it. Each player's Rage lives in a static UUID-keyed map: rage() creates it
 * lazily from a value saved in the player's persisted NBT, onLogout writes it back, and onDeath
 * throws it away. tick() advances the calm clock and any frenzy, and tickSecond() handles one-time
 * grants through bit flags before secondOfRage applies moon pull, decay, warnings and the meter.
 * When rage reaches MAX_RAGE, startFrenzy sets a countdown. While it runs, tickFrenzy steers and
 * attacks for the player and use() refuses abilities, until endFrenzy resets the state and applies
 * the come-down.
 */
package com.talnolix.aspect.behavior;

import com.talnolix.TalnoLix;
import com.talnolix.aspect.Allies;
import com.talnolix.aspect.AspectBehavior;
import com.talnolix.aspect.AspectTuning;
import com.talnolix.aspect.AspectTuningLoader;
import com.talnolix.aspect.Aspects;
import com.talnolix.aspect.Buffs;
import com.talnolix.aspect.Targeting;
import com.talnolix.aspect.Transformations;
import com.talnolix.memory.Memories;
import com.talnolix.registry.ModEffects;
import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;
import com.talnolix.spell.Spell;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHealEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "shadowslave")
public class Werewolf implements AspectBehavior {

    /** Memory granted to every Werewolf. */
    public static final ResourceLocation CLAWS = TalnoLix.id("moonfang_claws");

    /**
     * Bit flags in the persisted tag: 1 marks the claws memory as granted, 4 marks the secret
     * message as shown, and 8 (set by endFrenzy) means the rage meter is revealed.
     */
    private static final String GRANTED = "shadowslave_werewolf";
    /**
     * Holds the rage carried across a logout; rage() reads it once and removes it.
     */
    private static final String SAVED_RAGE = "shadowslave_werewolf_rage";
    private static final String SENSES = "werewolf_senses";
    private static final String MOONFANG = "werewolf_moonfang";
    /**
     * Reaching this value starts a frenzy. onLogout also saves this value when the player leaves
     * mid-frenzy.
     */
    private static final float MAX_RAGE = 100f;

    /**
     * BLOOD marks hits and rising rage; SILVER marks the senses, the howl rings and the hounds.
     */
    private static final DustParticleOptions BLOOD =
            new DustParticleOptions(new Vector3f(0.55f, 0.05f, 0.06f), 1.2f);
    private static final DustParticleOptions SILVER =
            new DustParticleOptions(new Vector3f(0.78f, 0.80f, 0.88f), 1.2f);

    /** Per-player rage state and the tally kept during Frenzy. */
    private static final class Rage {
        /**
         * Kept between 0 and MAX_RAGE by addRage and the decay in secondOfRage.
         */
        float value;
        /**
         * Counts tick() calls since the player last landed a melee hit or took damage from a
         * living source; secondOfRage lets decay start only once it reaches calm_after.
         */
        int calm;
        /**
         * Remaining frenzy ticks; any value above zero means frenzied.
         */
        int frenzy;
        /**
         * Highest warning level already whispered, so each threshold is announced once per climb.
         */
        int warned;
        /**
         * Counted only while frenzied, reset by startFrenzy and reported by endFrenzy.
         */
        int blows, kills, innocents;
    }

    /**
     * Held in memory only. An entry exists once rage() has run for a player, and tick and frenzied
     * treat a missing entry as no rage at all.
     */
    private static final Map<UUID, Rage> RAGE = new HashMap<>();

    public static boolean is(ServerPlayer sp) {
        // Yields false when the player has no soul data.
        return SoulDataHelper.get(sp).map(d ->
                Aspects.WEREWOLF.equals(d.getAspect())).orElse(false);
    }

    public static boolean frenzied(Entity e) {
        // Looks up by UUID, so any entity without an entry (every non-player) reads as not
        // frenzied.
        Rage r = RAGE.get(e.m_20148_());
        return r != null && r.frenzy > 0;
    }

    /** True at night under a full moon. */
    public static boolean fullMoon(ServerPlayer sp) {
        Level level = sp.m_9236_();
        return level.m_46462_() && level.m_46941_() == 0;
    }

    /**
     * Whether the Moonfang buff or a Transformation is active.
     */
    private static boolean beast(ServerPlayer sp) {
        return Buffs.active(sp, MOONFANG) || Transformations.active(sp);
    }

    // --- abilities ----------------------------------------------------------

    @Override
    public boolean use(ServerPlayer sp, SoulData data, int slot, AspectTuning.Ability a,
                       AspectTuning tuning) {
        // Frenzy takes the body: the beast acts, the soul does not.
        if (frenzied(sp)) {
            // While frenzied no ability runs, and so no rage is added either.
            Spell.whisper(sp, "aspect.shadowslave.werewolf.frenzy_locked");
            return false;
        }
        // An unknown slot yields false, which also skips the rage gain below.
        boolean used = switch (slot) {
            case 0 -> senses(sp, a);
            case 1 -> rend(sp, a);
            case 2 -> howl(sp, a);
            case 3 -> moonfang(sp, a);
            case 4 -> overlord(sp, a);
            default -> false;
        };
        // Slots 2 and 4 add rage_howl (8 by default) and the rest add rage_ability (3). addRage
        // then scales the amount: a howl in beast form under a full moon gives 8 × 1.5 × 2 = 24.
        if (used) {
            // Every ability builds rage; the howl and the overlord build more.
            addRage(sp, slot == 2 || slot == 4 ? flaw().getFloat("rage_howl", 8f)
                    : flaw().getFloat("rage_ability", 3f));
        }
        return used;
    }

    @Override
    public void tickSecond(ServerPlayer sp, SoulData data, AspectTuning tuning) {
        CompoundTag tag = persisted(sp);
        // The flags are read and written back as one int, so every bit set below survives the next
        // call.
        int got = tag.m_128451_(GRANTED);

        // One-time secret message with a howl.
        if ((got & 4) == 0) {
            Spell.say(sp, "aspect.shadowslave.werewolf.secret");
            sp.m_284548_().m_5594_(null, sp.m_20183_(),
                    SoundEvents.f_12620_, SoundSource.PLAYERS, 1f, 0.7f);
            got |= 4;
        }

        // Grant the claws memory once.
        if ((got & 1) == 0 && (Memories.grant(sp, CLAWS, true)
                || data.ownedMemory(CLAWS) != null)) {
            got |= 1;
        }

        // Written back on every call, including when only the secret-message bit changed.
        tag.m_128405_(GRANTED, got);

        // Bit 8 decides whether secondOfRage draws the meter on the action bar.
        secondOfRage(sp, (got & 8) != 0);
    }

    // --- 1: Senses ------------------------------------------------------------

    private boolean senses(ServerPlayer sp, AspectTuning.Ability a) {
        // The effect below lasts 200 ticks longer than the buff, so with the default 600 the buff
        // runs 600 ticks and the effect runs 800.
        int ticks = a.getInt("duration", 600);

        // While this buff is active, tick() calls sniff every 40 ticks.
        Buffs.start(sp, SENSES, ticks);
        sp.m_7292_(new MobEffectInstance(MobEffects.f_19611_,
                ticks + 200, 0, false, false, true));

        sp.m_284548_().m_8767_(SILVER, sp.m_20185_(), sp.m_20188_(), sp.m_20189_(),
                20, 0.4, 0.3, 0.4, 0);
        sp.m_284548_().m_5594_(null, sp.m_20183_(),
                SoundEvents.f_12623_, SoundSource.PLAYERS, 1f, 0.8f);

        Spell.whisper(sp, "aspect.shadowslave.werewolf.senses");
        return true;
    }

    /** Makes nearby hostiles, players and invisible entities glow. */
    private static void sniff(ServerPlayer sp, float radius) {
        // Matches every living entity in the box around the player except the player, as long as
        // it passes the first entity check and is an Enemy, a Player, passes the second entity
        // check, or is a Mob that Allies.isHostile reports as hostile.
        for (LivingEntity e : sp.m_284548_().m_6443_(LivingEntity.class,
                sp.m_20191_().m_82400_(radius),
                e -> e != sp && e.m_6084_()
                        && (e instanceof Enemy || e instanceof Player
                        || e.m_20145_()
                        || e instanceof Mob m && Allies.isHostile(m)))) {
            // Each application lasts 50 ticks and tick() reapplies it every 40, so the 10-tick
            // overlap keeps the effect unbroken while the buff lasts.
            e.m_147207_(new MobEffectInstance(MobEffects.f_19619_, 50, 0, false, false), sp);
        }
    }

    // --- 2: Rend --------------------------------------------------------------

    private boolean rend(ServerPlayer sp, AspectTuning.Ability a) {
        // With no entity found within range (6 by default), nothing happens and the ability
        // reports failure, so use() adds no rage.
        LivingEntity target = Targeting.lookTarget(sp, a.getFloat("range", 6f));
        if (target == null) {
            Spell.whisper(sp, "aspect.shadowslave.werewolf.no_target");
            return false;
        }
        ServerLevel level = sp.m_284548_();

        Vec3 to = target.m_20182_().m_82546_(sp.m_20182_());
        // Only a target beyond this threshold triggers the lunge; nearer targets are struck in
        // place.
        if (to.m_82556_() > 4.0) {
            // Lunge toward a distant target.
            Vec3 dash = to.m_82541_().m_82490_(a.getFloat("lunge", 1.2f));
            // The horizontal push follows the direction to the target, scaled by lunge, with a
            // fixed upward 0.25.
            sp.m_20334_(dash.f_82479_, 0.25, dash.f_82481_);
            sp.f_19864_ = true;
        }

        // The hit uses damage from the ability params (9 by default), followed by a bleed whose
        // length and level are also configurable.
        Ascended.hit(sp, target, a.getFloat("damage", 9f));
        target.m_147207_(new MobEffectInstance(ModEffects.BLEEDING.get(),
                a.getInt("bleed_ticks", 160), a.getInt("bleed_level", 1)), sp);

        // Centre of the target's body, where the particles and sounds gather.
        Vec3 c = target.m_20182_().m_82520_(0, target.m_20206_() / 2f, 0);
        level.m_8767_(ParticleTypes.f_123766_, c.f_82479_, c.f_82480_, c.f_82481_, 3, 0.3, 0.2, 0.3, 0);
        level.m_8767_(BLOOD, c.f_82479_, c.f_82480_, c.f_82481_, 30, 0.3, 0.4, 0.3, 0);
        level.m_5594_(null, target.m_20183_(),
                SoundEvents.f_12317_, SoundSource.PLAYERS, 1.2f, 0.7f);
        level.m_5594_(null, target.m_20183_(),
                SoundEvents.f_12619_, SoundSource.PLAYERS, 1f, 0.8f);
        return true;
    }

    // --- 3: Howl --------------------------------------------------------------

    private boolean howl(ServerPlayer sp, AspectTuning.Ability a) {
        ServerLevel level = sp.m_284548_();
        float radius = a.getFloat("radius", 10f);
        int ticks = a.getInt("duration", 160);
        // Enemies whose health value is at or below this threshold (40 by default) count as lesser
        // and are staggered.
        float lesser = a.getFloat("stagger_health", 40f);

        for (LivingEntity e : Ascended.enemies(sp, sp.m_20182_(), radius)) {
            // The howl weakens every enemy in range.
            e.m_147207_(new MobEffectInstance(MobEffects.f_19613_, ticks, 1), sp);
            // Every enemy in range gets the first effect, but only those that fail
            // Hellbreaker.mighty and pass the health check are staggered, pushed and made to drop
            // the player as their target.
            if (!Hellbreaker.mighty(e) && e.m_21233_() <= lesser) {
                // Lesser foes are staggered and pushed back.
                e.m_147207_(new MobEffectInstance(MobEffects.f_19597_,
                        a.getInt("stagger_ticks", 40), 3), sp);
                Ascended.push(e, sp.m_20182_(), 0.8);
                // The mob drops its target only when that target is the caster.
                if (e instanceof Mob m && m.m_5448_() == sp) m.m_6710_(null);
                level.m_8767_(ParticleTypes.f_123792_, e.m_20185_(), e.m_20186_() + e.m_20206_() + 0.3,
                        e.m_20189_(), 1, 0, 0, 0, 0);
            }
        }
        // Each party member within the radius gets the buff for the same duration.
        for (ServerPlayer p : Ascended.party(sp, radius)) {
            // The pack's howl strengthens them.
            p.m_147207_(new MobEffectInstance(MobEffects.f_19600_, ticks, 0), sp);
        }

        // Draws one ring every 2 blocks up to the radius truncated to an int. With radius 10 that
        // gives rings at 2, 4, 6, 8 and 10, holding 18, 26, 34, 42 and 50 particles.
        for (int r = 2; r <= (int) radius; r += 2) {
            Ascended.ring(level, sp.m_20182_().m_82520_(0, 0.3, 0), r, SILVER, 10 + r * 4);
        }
        level.m_5594_(null, sp.m_20183_(),
                SoundEvents.f_12620_, SoundSource.PLAYERS, 2f, 0.6f);
        level.m_5594_(null, sp.m_20183_(),
                SoundEvents.f_12363_, SoundSource.PLAYERS, 1f, 1.2f);
        return true;
    }

    // --- 4: Moonfang ----------------------------------------------------------

    private boolean moonfang(ServerPlayer sp, AspectTuning.Ability a) {
        ServerLevel level = sp.m_284548_();
        int ticks = a.getInt("duration", 400);
        // Lasts longer at night.
        if (level.m_46462_()) ticks = Math.round(ticks * a.getFloat("night_bonus", 1.5f));

        // The MOONFANG buff makes beast() true, which turns on the bonus hits, the tick particles,
        // faster rage and the full-moon healing block.
        Buffs.start(sp, MOONFANG, ticks);
        sp.m_7292_(new MobEffectInstance(MobEffects.f_19600_,
                ticks, 1, false, false, true));
        sp.m_7292_(new MobEffectInstance(MobEffects.f_19596_,
                ticks, 1, false, false, true));
        sp.m_7292_(new MobEffectInstance(MobEffects.f_19603_,
                ticks, 1, false, false, true));
        sp.m_7292_(new MobEffectInstance(MobEffects.f_19605_,
                ticks, 1, false, false, true));
        sp.m_7292_(new MobEffectInstance(MobEffects.f_19606_,
                ticks, 0, false, false, true));

        level.m_8767_(BLOOD, sp.m_20185_(), sp.m_20186_() + 1f, sp.m_20189_(),
                60, 0.6, 1.0, 0.6, 0);
        level.m_8767_(ParticleTypes.f_123755_, sp.m_20185_(), sp.m_20186_() + 1f, sp.m_20189_(),
                30, 0.5, 0.8, 0.5, 0.02);
        level.m_5594_(null, sp.m_20183_(),
                SoundEvents.f_12620_, SoundSource.PLAYERS, 2f, 0.5f);
        level.m_5594_(null, sp.m_20183_(),
                SoundEvents.f_12363_, SoundSource.PLAYERS, 1.2f, 0.8f);

        Spell.say(sp, "aspect.shadowslave.werewolf.moonfang");
        // The extra whisper plays only under a full moon, when onHeal blocks all healing for as
        // long as the buff lasts.
        if (fullMoon(sp)) Spell.whisper(sp, "flaw.shadowslave.werewolf");
        return true;
    }

    // --- 5: Lunar Overlord ----------------------------------------------------

    private boolean overlord(ServerPlayer sp, AspectTuning.Ability a) {
        ServerLevel level = sp.m_284548_();
        int ticks = a.getInt("duration", 600);
        int wolves = a.getInt("wolves", 3);

        // The hounds sit evenly on a circle of radius 1.5 around the player; three wolves land at
        // 0, 120 and 240 degrees.
        for (int i = 0; i < wolves; i++) {
            Wolf wolf = EntityType.f_20499_.m_20615_(level);
            // If the entity cannot be created, that slot is skipped and the rest still spawn.
            if (wolf == null) continue;
            double ang = i * Math.PI * 2 / wolves;
            wolf.m_7678_(sp.m_20185_() + Math.cos(ang) * 1.5,
                    sp.m_20186_(), sp.m_20189_() + Math.sin(ang) * 1.5, sp.m_146908_(), 0);
            wolf.m_21828_(sp);
            wolf.m_6593_(Component.m_237115_("aspect.shadowslave.werewolf.hound")
                    .m_130940_(ChatFormatting.GRAY));
            // Sturdier hounds than ordinary wolves.
            Ascended.setBase(wolf, Attributes.f_22276_, a.getFloat("hound_health", 30f));
            Ascended.setBase(wolf, Attributes.f_22281_, a.getFloat("hound_damage", 6f));
            wolf.m_21153_(wolf.m_21233_());
            wolf.m_7292_(new MobEffectInstance(MobEffects.f_19596_, ticks, 1, false, false));
            wolf.m_7292_(new MobEffectInstance(MobEffects.f_19606_, ticks, 0, false, false));
            Allies.summon(wolf, sp, ticks);

            // The entity joins the world only after every attribute, effect and owner has been
            // set.
            level.m_7967_(wolf);
            level.m_8767_(SILVER, wolf.m_20185_(), wolf.m_20186_() + 0.5, wolf.m_20189_(),
                    20, 0.3, 0.3, 0.3, 0);
        }

        float radius = a.getFloat("radius", 12f);
        // Enemies within the larger radius (12 by default) get an effect for the full duration and
        // a shorter bleed.
        for (LivingEntity e : Ascended.enemies(sp, sp.m_20182_(), radius)) {
            e.m_147207_(new MobEffectInstance(MobEffects.f_19619_, ticks, 0, false, false), sp);
            e.m_147207_(new MobEffectInstance(ModEffects.BLEEDING.get(),
                    a.getInt("bleed_ticks", 100), 1), sp);
        }

        Ascended.ring(level, sp.m_20182_().m_82520_(0, 0.2, 0), radius, SILVER, 64);
        level.m_8767_(ParticleTypes.f_123810_, sp.m_20185_(), sp.m_20186_() + 3, sp.m_20189_(),
                40, 2, 0.5, 2, 0.02);
        level.m_5594_(null, sp.m_20183_(),
                SoundEvents.f_12620_, SoundSource.PLAYERS, 3f, 0.5f);
        level.m_5594_(null, sp.m_20183_(),
                SoundEvents.f_12620_, SoundSource.PLAYERS, 3f, 0.8f);

        Spell.say(sp, "aspect.shadowslave.werewolf.lunar_overlord");
        return true;
    }

    // --- passive --------------------------------------------------------------

    @Override
    public void tick(ServerPlayer sp, SoulData data, AspectTuning tuning) {
        // The sniff radius comes from the primary ability's params (24 by default), not from the
        // values passed to senses.
        if (Buffs.active(sp, SENSES) && sp.f_19797_ % 40 == 0) {
            sniff(sp, tuning.primary().getFloat("radius", 24f));
        }
        if (Buffs.active(sp, MOONFANG) && sp.f_19797_ % 4 == 0) {
            // Every 4th tick, a random choice between blood dust and the other particle.
            ParticleOptions p = sp.m_217043_().m_188499_() ? BLOOD : ParticleTypes.f_123762_;
            sp.m_284548_().m_8767_(p, sp.m_20185_(), sp.m_20186_() + 1f, sp.m_20189_(),
                    2, 0.35, 0.6, 0.35, 0);
        }

        // Only players who already have a rage entry get the calm clock and the frenzy countdown.
        Rage r = RAGE.get(sp.m_20148_());
        if (r != null) {
            r.calm++;                                        // restraint clock
            if (r.frenzy > 0) tickFrenzy(sp, r);
        }
    }

    @Override
    public float onDealDamage(ServerPlayer sp, LivingEntity target, DamageSource source, float amount,
                              AspectTuning tuning) {
        // A wolf hunts best at night.
        return sp.m_9236_().m_46462_() ? amount * 1.10f : amount;
    }

    @Override
    public float onMeleeHit(ServerPlayer sp, LivingEntity target, float amount, AspectTuning tuning) {
        // rage() creates the entry, restoring any saved value, so the first hit after login starts
        // from where the player left off.
        Rage r = rage(sp);
        r.calm = 0;
        if (r.frenzy > 0) r.blows++;
        addRage(sp, flaw().getFloat("rage_hit", 3f));         // every blow stokes the flaw

        // Outside beast form the hit adds rage but no bleed or bonus.
        if (!beast(sp)) return amount;
        // In beast form, hits cause bleeding and deal bonus damage.
        target.m_147207_(new MobEffectInstance(ModEffects.BLEEDING.get(), 60, 0), sp);
        sp.m_284548_().m_8767_(BLOOD, target.m_20185_(), target.m_20186_() + target.m_20206_() / 2f,
                target.m_20189_(), 6, 0.2, 0.3, 0.2, 0);
        // The bonus comes from the fourth ability's params (0.30 by default), so 10 damage becomes
        // 13.
        return amount * (1f + tuning.fourth().getFloat("bonus", 0.30f));
    }

    @Override
    public float onTakeDamage(ServerPlayer sp, DamageSource source, float amount, AspectTuning tuning) {
        // Damage from a living attacker builds rage.
        if (amount > 0 && source.m_7639_() instanceof LivingEntity) {
            rage(sp).calm = 0;
            addRage(sp, Math.min(flaw().getFloat("rage_hurt_cap", 10f),
                    amount * flaw().getFloat("rage_hurt", 1.5f)));
        }
        return amount;
    }

    @Override
    public void onKill(ServerPlayer sp, SoulData data, LivingEntity victim, AspectTuning tuning) {
        Rage r = rage(sp);
        // During a frenzy, kills are only tallied, and any victim that is not an Enemy counts as
        // an innocent; outside a frenzy a kill adds rage_kill (6).
        if (r.frenzy > 0) {
            r.kills++;
            if (!(victim instanceof Enemy)) r.innocents++;
        } else {
            addRage(sp, flaw().getFloat("rage_kill", 6f));
        }
    }

    @Override
    public void onLogout(ServerPlayer sp) {
        Rage r = RAGE.remove(sp.m_20148_());
        if (r != null) {
            // A frenzied player saves MAX_RAGE, but rage() restores at most 99, so the frenzy does
            // not restart on login and the next gain of rage triggers it.
            persisted(sp).m_128350_(SAVED_RAGE, r.frenzy > 0 ? MAX_RAGE : r.value);
        }
        // Both buffs end on logout.
        Buffs.end(sp, MOONFANG);
        Buffs.end(sp, SENSES);
    }

    @SubscribeEvent
    public static void onHeal(LivingHealEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        // The effect applies only to server players of this aspect under a full moon.
        if (!fullMoon(sp) || !is(sp)) return;

        // Under a full moon healing is reduced, and blocked entirely in beast form.
        if (beast(sp)) {
            event.setCanceled(true);
        } else {
            // With the default 0.5 a 4-point heal becomes 2.
            event.setAmount(event.getAmount() * flaw().getFloat("moon_heal", 0.5f));
        }
    }

    // --- the Flaw: rage -------------------------------------------------------

    private static AspectTuning.Params flaw() {
        // Params are looked up on every call rather than cached.
        return AspectTuningLoader.get(Aspects.WEREWOLF).flaw();
    }

    private static Rage rage(ServerPlayer sp) {
        // The restored value is clamped to MAX_RAGE - 1 = 99, and the saved key is removed so it
        // is consumed exactly once.
        return RAGE.computeIfAbsent(sp.m_20148_(), id -> {
            Rage r = new Rage();
            CompoundTag tag = persisted(sp);
            r.value = Math.min(MAX_RAGE - 1, tag.m_128457_(SAVED_RAGE));
            tag.m_128473_(SAVED_RAGE);
            return r;
        });
    }

    /** Stoke the beast. Under Frenzy there is no higher to climb. */
    private static void addRage(ServerPlayer sp, float amount) {
        Rage r = rage(sp);
        // No gain happens during a frenzy or from a non-positive amount.
        if (r.frenzy > 0 || amount <= 0) return;

        // Rage builds faster in beast form and under a full moon.
        if (beast(sp)) amount *= flaw().getFloat("beast_rate", 1.5f);
        if (fullMoon(sp)) amount *= flaw().getFloat("moon_rate", 2f);

        // Clamped to 100; reaching it starts the frenzy at once.
        r.value = Math.min(MAX_RAGE, r.value + amount);
        if (r.value >= MAX_RAGE) startFrenzy(sp, r);
    }

    private static void secondOfRage(ServerPlayer sp, boolean revealed) {
        Rage r = rage(sp);
        if (r.frenzy > 0) return;

        AspectTuning.Params f = flaw();
        // A full moon adds rage on every call (0.5, then at least × 2 from moon_rate) and no decay
        // happens that night.
        if (fullMoon(sp)) {
            addRage(sp, f.getFloat("rage_moon", 0.5f));       // the moon pulls
        } else if (r.calm >= f.getInt("calm_after", 120) && r.value > 0) {
            // Rage decays after a calm period; sneaking while standing still speeds it up.
            boolean still = sp.m_6144_() && sp.m_20184_().m_165925_() < 1.0E-3;
            r.value = Math.max(0, r.value - f.getFloat("decay", 3f) * (still ? 2.5f : 1f));
        }
        // The moon's gain above may have pushed rage to 100 and started a frenzy.
        if (r.frenzy > 0) return;   // the surge above carried him over

        // Warnings at three thresholds.
        int level = r.value >= 90 ? 3 : r.value >= 75 ? 2 : r.value >= 50 ? 1 : 0;
        // The whisper fires only for a level above the highest already given.
        if (level > r.warned) {
            Spell.whisper(sp, "aspect.shadowslave.werewolf.warn_" + level);
        }
        // The warning record clears only below 40. Falling from 80 to 60 and back does not repeat
        // warn_2, while dropping to 35 and climbing past 50 whispers warn_1 again.
        r.warned = r.value < 40 ? 0 : Math.max(r.warned, level);

        // Heartbeat and blood particles as rage climbs.
        if (r.value >= 75 && sp.f_19797_ % 40 < 20) {
            sp.m_6330_(SoundEvents.f_215762_, SoundSource.PLAYERS, 1f, 1f);
        }
        if (r.value >= 50) {
            // The particle count is value / 25 truncated: 2 for 50–74, 3 for 75–99.
            sp.m_284548_().m_8767_(BLOOD, sp.m_20185_(), sp.m_20188_(), sp.m_20189_(),
                    (int) (r.value / 25f), 0.3, 0.2, 0.3, 0);
        }

        // Once revealed, the rage meter is shown on the action bar.
        if (revealed && r.value > 0 && !Transformations.active(sp)) {
            // Since the value never exceeds 100, at most 10 cells are filled and the empty count
            // stays non-negative; 67 gives 7 filled and 3 empty.
            int filled = Math.round(r.value / 10f);
            String bar = "\u25A0".repeat(filled) + "\u25A1".repeat(10 - filled);
            // The second argument true sends the message to the action bar. Text turns red at 75
            // and above.
            sp.m_5661_(Component.m_237110_(
                            "aspect.shadowslave.werewolf.meter", bar, (int) r.value)
                    .m_130940_(r.value >= 75 ? ChatFormatting.RED : ChatFormatting.DARK_RED), true);
        }
    }

    private static void startFrenzy(ServerPlayer sp, Rage r) {
        AspectTuning.Params f = flaw();
        // A frenzy lasts 300 ticks under a full moon and 200 otherwise, by default.
        int ticks = fullMoon(sp)
                ? f.getInt("frenzy_moon_ticks", 300) : f.getInt("frenzy_ticks", 200);
        r.frenzy = ticks;
        // The tallies reset so the report in endFrenzy covers only this frenzy.
        r.innocents = 0;
        r.kills = 0;
        r.blows = 0;

        // Frenzy grants strength and speed.
        sp.m_7292_(new MobEffectInstance(MobEffects.f_19600_, ticks, 0, false, false, true));
        sp.m_7292_(new MobEffectInstance(MobEffects.f_19596_, ticks, 1, false, false, true));

        ServerLevel level = sp.m_284548_();
        level.m_8767_(BLOOD, sp.m_20185_(), sp.m_20186_() + 1f, sp.m_20189_(), 80, 0.6, 1.0, 0.6, 0);
        level.m_5594_(null, sp.m_20183_(),
                SoundEvents.f_12363_, SoundSource.PLAYERS, 2f, 0.6f);
        level.m_5594_(null, sp.m_20183_(),
                SoundEvents.f_12620_, SoundSource.PLAYERS, 2f, 0.5f);
        // Sets the title timings (fade-in 5, stay 40, fade-out 15 ticks) before sending the title
        // and subtitle.
        sp.f_8906_.m_9829_(new ClientboundSetTitlesAnimationPacket(5, 40, 15));
        sp.f_8906_.m_9829_(new ClientboundSetTitleTextPacket(
                Component.m_237115_("aspect.shadowslave.werewolf.frenzy_title")
                        .m_130944_(ChatFormatting.DARK_RED, ChatFormatting.BOLD)));
        sp.f_8906_.m_9829_(new ClientboundSetSubtitleTextPacket(
                Component.m_237115_("aspect.shadowslave.werewolf.frenzy_sub")
                        .m_130940_(ChatFormatting.GRAY)));
    }

    private static void tickFrenzy(ServerPlayer sp, Rage r) {
        // Decrementing before the test means a frenzy set to 200 ends on the 200th tick() call.
        if (--r.frenzy <= 0) {
            endFrenzy(sp, r);
            return;
        }
        if (sp.f_19797_ % 3 == 0) {
            sp.m_284548_().m_8767_(BLOOD, sp.m_20185_(), sp.m_20186_() + 1.2, sp.m_20189_(),
                    3, 0.3, 0.5, 0.3, 0);
        }

        // Acts only every 4th tick, and not when sp.m_5833_() is true, the same check the prey
        // filter applies to other players.
        if (sp.f_19797_ % 4 != 0 || sp.m_5833_()) return;
        // Hunt the nearest visible attackable entity, skipping armour stands
        // and creative or spectator players.
        float radius = flaw().getFloat("frenzy_radius", 10f);
        // Picks the nearest match by squared distance, limited to entities the player has line of
        // sight to.
        LivingEntity prey = sp.m_284548_().m_6443_(LivingEntity.class,
                sp.m_20191_().m_82400_(radius),
                e -> e != sp && e.m_6084_() && !(e instanceof ArmorStand)
                        && e.m_6097_()
                        && !(e instanceof Player p && (p.m_7500_() || p.m_5833_()))
                        && sp.m_142582_(e))
                .stream().min(Comparator.comparingDouble(e -> e.m_20280_(sp))).orElse(null);
        if (prey == null) return;

        // Face the prey, then close in or strike.
        sp.m_9107_(EntityAnchorArgument.Anchor.EYES, prey, EntityAnchorArgument.Anchor.EYES);
        // Reach grows with the prey's width: a prey 0.6 wide gives 3.1 blocks.
        double reach = 2.8 + prey.m_20205_() / 2;
        if (sp.m_20270_(prey) > reach) {
            // Out of reach, the player is pushed horizontally at 0.45 toward the prey while
            // keeping vertical motion.
            Vec3 to = prey.m_20182_().m_82546_(sp.m_20182_()).m_82542_(1, 0, 1).m_82541_().m_82490_(0.45);
            sp.m_20334_(to.f_82479_, sp.m_20184_().f_82480_, to.f_82481_);
            sp.f_19864_ = true;
        } else if (sp.m_36403_(0.5f) >= 0.9f) {
            sp.m_5706_(prey);
            sp.m_21011_(InteractionHand.MAIN_HAND, true);
        }
    }

    private static void endFrenzy(ServerPlayer sp, Rage r) {
        // Everything resets to zero, so the next frenzy needs a full climb to 100.
        r.frenzy = 0;
        r.value = 0;
        r.warned = 0;
        r.calm = 0;

        sp.m_21195_(MobEffects.f_19600_);
        sp.m_21195_(MobEffects.f_19596_);
        // The come-down: weakness, slowness and exhaustion.
        int spent = flaw().getInt("spent_ticks", 200);
        sp.m_7292_(new MobEffectInstance(MobEffects.f_19613_, spent, 0));
        sp.m_7292_(new MobEffectInstance(MobEffects.f_19597_, spent, 0));
        sp.m_36399_(flaw().getFloat("exhaustion", 8f));

        sp.m_284548_().m_5594_(null, sp.m_20183_(),
                SoundEvents.f_12625_, SoundSource.PLAYERS, 1f, 0.8f);

        // The tallies fill in the message's arguments.
        Spell.say(sp, "aspect.shadowslave.werewolf.remember", r.blows, r.kills, r.innocents);

        // The first Frenzy reveals the rage meter.
        CompoundTag tag = persisted(sp);
        int got = tag.m_128451_(GRANTED);
        // After the first frenzy, bit 8 stays set, so every later tickSecond shows the meter.
        if ((got & 8) == 0) {
            Spell.say(sp, "aspect.shadowslave.werewolf.reveal");
            tag.m_128405_(GRANTED, got | 8);
        }
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        // Dropping both the map entry and the saved value makes rage start afresh after respawn.
        RAGE.remove(sp.m_20148_());
        persisted(sp).m_128473_(SAVED_RAGE);
    }

    private static CompoundTag persisted(ServerPlayer sp) {
        // Creates the sub-tag when it is absent, so callers always get a compound they can write
        // to; onDeath removes SAVED_RAGE from it explicitly.
        CompoundTag root = sp.getPersistentData();
        if (!root.m_128441_(Player.PERSISTED_NBT_TAG)) {
            root.m_128365_(Player.PERSISTED_NBT_TAG, new CompoundTag());
        }
        return root.m_128469_(Player.PERSISTED_NBT_TAG);
    }
}
