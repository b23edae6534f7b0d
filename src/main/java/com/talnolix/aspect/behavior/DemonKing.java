package com.talnolix.aspect.behavior;

import com.talnolix.TalnoLix;
import com.talnolix.aspect.Allies;
import com.talnolix.aspect.AspectBehavior;
import com.talnolix.aspect.AspectTuning;
import com.talnolix.aspect.AspectTuningLoader;
import com.talnolix.aspect.Aspects;
import com.talnolix.aspect.Buffs;
import com.talnolix.aspect.Targeting;
import com.talnolix.memory.Memories;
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

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Demon King aspect.
 *
 * <p>Abilities: a cone of blood whips, a disguise that makes nearby mobs lose
 * track, blood (gift to a party member, make a demon, feed demons up the Demon
 * Moon titles or curse them), scattering into fragments and reforming ahead,
 * and the King's form.</p>
 *
 * <p>Flaw: burns in sunlight, where it also cannot heal and regains less
 * essence; out of the sun it regenerates, faster at night.</p>
 */
public class DemonKing implements AspectBehavior {

    public static final ResourceLocation LILY = TalnoLix.id("blue_spider_lily");

    private static final String GRANTED = "shadowslave_demon_king";
    private static final String DEMON_OF = "shadowslave_demon_of";
    private static final String BLOOD_OF = "shadowslave_demon_blood_of";
    private static final String BLOOD_UNTIL = "shadowslave_demon_blood_until";
    private static final String DISGUISE = "demon_king_disguise";
    private static final String FRAGMENTS = "demon_king_fragments";
    private static final String FORM = "demon_king_form";

    private static final String DOSES = "shadowslave_demon_doses";

    /** The Demon Moon a demon has earned by blood (absent if it has not earned one). */
    private static final String MOON = "shadowslave_demon_moon";
    /** Demon's captured base max-health (so titles never compound). */
    private static final String BASE_HP = "shadowslave_demon_base_hp";
    private static final String BASE_DMG = "shadowslave_demon_base_dmg";
    /** King's persisted registry: Demon Moon (as string) -> the demon holding it. */
    private static final String MOONS = "shadowslave_demon_king_moons";

    /** Twelve Demon Moons; those above the sixth are the upper moons. */
    public static final int TWELVE = 12;

    private static final DustParticleOptions FLESH = new DustParticleOptions(new Vector3f(0.55F, 0.05F, 0.1F), 1.3F);
    private static final DustParticleOptions PLUM = new DustParticleOptions(new Vector3f(0.45F, 0.1F, 0.4F), 1.1F);

    /** Seconds in full sun, for the growing burn. */
    private static final Map<UUID, Integer> SUN = new HashMap<>();
    /** Fragment scatter reform points. */
    private static final Map<UUID, Vec3> REFORM = new HashMap<>();
    /** Players currently in the King's form. */
    private static final Set<UUID> KINGS = new HashSet<>();

    public static boolean is(ServerPlayer sp) {
        return SoulDataHelper.get(sp).map(d -> Aspects.DEMON_KING.equals(d.getAspect())).orElse(false);
    }

    /** Daytime, open sky at eye level, and not wet. */
    public static boolean inSunlight(Entity e) {
        Level level = e.m_9236_();
        if (!level.m_46461_()) return false;
        BlockPos pos = BlockPos.m_274561_(e.m_20185_(), e.m_20188_(), e.m_20189_());
        return level.m_45527_(pos) && !e.m_20071_();
    }

    private static boolean night(ServerPlayer sp) {
        return !sp.m_9236_().m_46461_();
    }

    private static boolean lily(ServerPlayer sp) {
        return Memories.isHeld(sp, LILY) || Memories.isWornCurio(sp, LILY);
    }

    private static boolean king(ServerPlayer sp) {
        return Buffs.active(sp, FORM);
    }

    // ---- uses --------------------------------------------------------------

    @Override
    public boolean use(ServerPlayer sp, SoulData data, int slot, AspectTuning.Ability ability, AspectTuning tuning) {
        // While scattered, every ability is refused; the player must wait to reform.
        if (Buffs.active(sp, FRAGMENTS)) {
            Spell.whisper(sp, "aspect.shadowslave.demon_king.scattered");
            return false;
        }
        return switch (slot) {
            case 0 -> whips(sp, ability);
            case 1 -> shapeshift(sp, ability);
            case 2 -> blood(sp, data, ability);
            case 3 -> fragments(sp, ability);
            case 4 -> kingsForm(sp, ability);
            default -> false;
        };
    }

    /** One-time grants, sunlight burn or regeneration, and upkeep of demons and blood gifts. */
    @Override
    public void tickSecond(ServerPlayer sp, SoulData data, AspectTuning tuning) {
        CompoundTag tag = persisted(sp);
        int got = tag.m_128451_(GRANTED);
        // Bit 4 marks the announcement and bit 1 marks the lily grant. They are kept in one int
        // under PlayerPersisted, so each happens once per player.
        if ((got & 4) == 0) {
            // announced once
            Spell.say(sp, "aspect.shadowslave.demon_king.secret");
            sp.m_284548_().m_5594_(null, sp.m_20183_(), SoundEvents.f_215762_, SoundSource.PLAYERS, 1F, 1.3F);
            got |= 4;
        }
        if ((got & 1) == 0) {
            // The flag is set only once the lily is granted or already owned. A failed grant is
            // retried every second.
            if (Memories.grant(sp, LILY, true) || data.ownedMemory(LILY) != null) got |= 1;
        }
        tag.m_128405_(GRANTED, got);

        AspectTuning.Params params = tuning.flaw();

        if (inSunlight(sp)) {
            // no regeneration in the sun
            burn(sp, params);
        } else {
            // The shade message appears only when leaving the sun, because that is the only time
            // an entry exists to remove.
            if (SUN.remove(sp.m_20148_()) != null) {
                Spell.whisper(sp, "aspect.shadowslave.demon_king.shade");
            }
            float regen = params.getFloat("regen", 0.5F);
            // The multipliers stack. At night in the King's form the defaults give 0.5 × 2 × 3 = 3
            // health per second.
            if (night(sp)) regen *= params.getFloat("night_regen", 2.0F);
            if (king(sp)) regen *= tuning.fifth().getFloat("regen", 3F);
            if (sp.m_6084_() && sp.m_21223_() < sp.m_21233_()) sp.m_5634_(regen);
        }

        tickDemons(sp, params);
        tickGifted(sp, params);
    }

    /** Full sun burns, ramping with each second past the grace. */
    private static void burn(ServerPlayer sp, AspectTuning.Params params) {
        // Counts whole seconds in the sun, since this is called once per second from tickSecond.
        // Leaving the sun removes the entry, so the ramp starts again at 1.
        int seconds = SUN.merge(sp.m_20148_(), 1, Integer::sum);
        ServerLevel level = sp.m_284548_();
        boolean lily = lily(sp);
        if (seconds == 1) {
            Spell.whisper(sp, lily ? "aspect.shadowslave.demon_king.sun_lily"
                    : "aspect.shadowslave.demon_king.sun");
            level.m_5594_(null, sp.m_20183_(), SoundEvents.f_11937_, SoundSource.PLAYERS, 1F, 0.6F);
        }
        level.m_8767_(ParticleTypes.f_123755_, sp.m_20185_(), sp.m_20186_() + 1, sp.m_20189_(),
                6, 0.3, 0.6, 0.3, 0.01);
        // No damage during the grace seconds, only the warning and particles.
        if (seconds <= params.getInt("sun_grace", 1)) return;
        // Damage ramps from sun_damage and is capped at sun_max. With the defaults, second 2 deals
        // 1, second 3 deals 1.5, and from second 8 on it is capped at 4.
        float damage = Math.min(params.getFloat("sun_max", 4f),
                params.getFloat("sun_damage", 1f)
                        + (seconds - 1 - params.getInt("sun_grace", 1)) * params.getFloat("sun_ramp", 0.5f));
        // The lily halves the burn and prevents ignition, but still does not stop it.
        if (lily) {
            damage *= params.getFloat("lily_sun", 0.5F);
        } else {
            sp.m_20254_(2);
        }
        sp.m_6469_(sp.m_269291_().m_269425_(), damage);
    }

    /** No healing in sunlight. */
    @Override
    public boolean blocksHeal(ServerPlayer sp, float amount) {
        return inSunlight(sp);
    }

    @Override
    public float essenceRegenMultiplier(ServerPlayer sp, SoulData data, AspectTuning tuning) {
        // reduced essence recovery in sunlight
        return inSunlight(sp) ? tuning.flaw().getFloat("sun_essence", 0.25F) : 1F;
    }

    @Override
    public float onDealDamage(ServerPlayer sp, LivingEntity target, DamageSource source, float amount, AspectTuning tuning) {
        // striking breaks the disguise
        if (Buffs.active(sp, DISGUISE)) {
            Buffs.end(sp, DISGUISE);
            Spell.whisper(sp, "aspect.shadowslave.demon_king.disguise_end");
        }
        return night(sp) ? amount * (1 + tuning.flaw().getFloat("night_bonus", 0.15F)) : amount;
    }

    /** Kills feed the Demon King; humans and villagers feed more. */
    @Override
    public void onKill(ServerPlayer sp, SoulData data, LivingEntity killed, AspectTuning tuning) {
        // Undead kills and self-damage give no food.
        if (killed.m_6336_() == MobType.f_21641_ || killed == sp) return;
        AspectTuning.Params params = tuning.flaw();
        boolean human = killed instanceof Player || killed instanceof AbstractVillager;
        int food = human ? params.getInt("feed_human", 6) : params.getInt("feed", 2);
        sp.m_36324_().m_38707_(food, params.getFloat("feed_saturation", 0.3f));
        sp.m_284548_().m_8767_(FLESH, killed.m_20185_(), killed.m_20186_() + killed.m_20206_() / 2,
                killed.m_20189_(), 12, 0.3, 0.3, 0.3, 0);
    }

    /** In the King's form, a close melee attacker is bitten back. */
    @Override
    public float onTakeDamage(ServerPlayer sp, DamageSource source, float amount, AspectTuning tuning) {
        // Only a living direct attacker within 5 blocks (distance squared under 25) gets bitten.
        // Projectiles, and damage whose direct source is not the attacker, are ignored.
        if (king(sp) && source.m_7639_() instanceof LivingEntity attacker
                && attacker != sp && source.m_7640_() == attacker && attacker.m_20280_(sp) < 25.0) {
            Ascended.hit(sp, attacker, tuning.fifth().getFloat("bite", 3F));
            sp.m_284548_().m_8767_(FLESH, attacker.m_20185_(), attacker.m_20186_() + 1, attacker.m_20189_(),
                    8, 0.3, 0.3, 0.3, 0);
        }
        return amount;
    }

    /**
     * A cone of blood whips: every enemy in range inside the cone is lashed and
     * pulled in, up to a target limit; each hit heals the King.
     */
    private boolean whips(ServerPlayer sp, AspectTuning.Ability ability) {
        ServerLevel level = sp.m_284548_();
        float range = ability.getFloat("range", 7f);
        Vec3 eye = sp.m_146892_();
        Vec3 look = sp.m_20154_();
        float damage = ability.getFloat("damage", 7f) * (king(sp) ? 1.5f : 1f);
        int hits = 0;
        for (LivingEntity e : Ascended.enemies(sp, sp.m_20182_(), range)) {
            Vec3 to = e.m_20182_().m_82520_(0, e.m_20206_() / 2, 0).m_82546_(eye);
            // Skips targets at the eye, where normalising would be unstable.
            if (to.m_82556_() < 0.01) continue;
            // The dot product of unit vectors is the cosine of the angle. A cone value of 0.5
            // allows up to 60 degrees off the look direction.
            if (to.m_82541_().m_82526_(look) >= ability.getFloat("cone", 0.5f)) {
                lash(sp, e, damage, ability.getInt("cells_ticks", 60));
                if (!Hellbreaker.mighty(e))
                    e.m_20256_(e.m_20184_().m_82549_(to.m_82541_().m_82490_(-ability.getFloat("pull", 0.6f))));
                hits++;
                // Targets are taken in the order the enemy query returns them, not by distance.
                if (hits >= ability.getInt("max_targets", 6)) break;
            }
        }
        // the cone of chains lashes out visibly: five whips spreading from the hand
        for (int i = -2; i <= 2; i++) {
            double yaw = Math.toRadians(sp.m_146908_()) + i * 0.3;
            // The spread only changes the yaw, and the shared vertical part is renormalised, so
            // the five visual lines fan out 0.3 radians apart. They are visual only; hits come
            // from the cone test.
            Vec3 dir = new Vec3(-Math.sin(yaw), look.f_82480_, Math.cos(yaw)).m_82541_();
            Ascended.line(level, eye.m_82520_(0, -0.4, 0),
                    eye.m_82520_(0, -0.4, 0).m_82549_(dir.m_82490_(range)), FLESH);
        }
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_12317_, SoundSource.PLAYERS, 1.2F, 0.5F);
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_12388_, SoundSource.PLAYERS, 1.2F, 0.6F);
        if (hits > 0) sp.m_5634_(hits * ability.getFloat("heal_per_hit", 1.0F));
        return true;
    }

    /** A single blood chain: damage, wither, and a red line to the target. */
    private static void lash(ServerPlayer sp, LivingEntity e, float damage, int cellsTicks) {
        Ascended.hit(sp, e, damage);
        e.m_147207_(new MobEffectInstance(MobEffects.f_19615_, cellsTicks, 0), sp);
        Ascended.line(sp.m_284548_(), sp.m_146892_().m_82520_(0, -0.4, 0),
                e.m_20182_().m_82520_(0, e.m_20206_() / 2, 0), FLESH);
    }

    /** Disguise: nearby mobs targeting the King lose track of it for a while. */
    private boolean shapeshift(ServerPlayer sp, AspectTuning.Ability ability) {
        Buffs.start(sp, DISGUISE, ability.getInt("duration", 900));
        loseTrack(sp, ability.getFloat("radius", 32f));
        ServerLevel level = sp.m_284548_();
        level.m_8767_(PLUM, sp.m_20185_(), sp.m_20186_() + 1, sp.m_20189_(), 40, 0.4, 0.8, 0.4, 0);
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_12052_, SoundSource.PLAYERS, 1F, 0.8F);
        Spell.whisper(sp, "aspect.shadowslave.demon_king.disguise");
        return true;
    }

    private static void loseTrack(ServerPlayer sp, float radius) {
        for (Mob mob : sp.m_284548_().m_6443_(Mob.class, sp.m_20191_().m_82400_(radius),
                m -> m.m_5448_() == sp && !Hellbreaker.mighty(m))) {
            mob.m_6710_(null);
        }
    }

    // ---- blood ---------------------------------------------------------------

    /**
     * Blood on the looked-at target: one of your demons is fed (or cursed when
     * sneaking), a party member gets a timed blood gift, a suitable unowned mob
     * becomes a demon, and anything else rejects the blood and is hurt.
     */
    private boolean blood(ServerPlayer sp, SoulData data, AspectTuning.Ability ability) {
        LivingEntity target = Targeting.lookTarget(sp, ability.getFloat("range", 6f));
        if (target == null) {
            // sneaking at nothing calls the roll of the Demon Moons
            if (sp.m_6144_()) rollCall(sp);
            else Spell.whisper(sp, "aspect.shadowslave.demon_king.no_target");
            return false;
        }
        ServerLevel level = sp.m_284548_();
        Vec3 center = target.m_20182_().m_82520_(0, target.m_20206_() / 2, 0);
        Ascended.line(level, sp.m_146892_(), center, FLESH);

        // ---- one of your demons: feed it ----
        if (sp.m_20148_().equals(demonOf(target))) {
            // sneaking curses it instead of feeding
            if (sp.m_6144_()) {
                // The cast is safe here because only makeDemon tags entities with DEMON_OF, and it
                // only ever tags Mobs.
                curse(sp, (Mob) target, ability);
                return true;
            }
            return feed(sp, data, (Mob) target, ability);
        }
        // ---- a party member: a timed blood gift ----
        if (target instanceof ServerPlayer ally && Ascended.party(sp, 64).contains(ally)) {
            int ticks = ability.getInt("gift_ticks", 1200);
            ally.m_147207_(new MobEffectInstance(MobEffects.f_19600_, ticks, 0), sp);
            ally.m_147207_(new MobEffectInstance(MobEffects.f_19605_, ticks, 0), sp);
            ally.m_147207_(new MobEffectInstance(MobEffects.f_19611_, ticks, 0, false, false, true), sp);
            CompoundTag allyTag = persisted(ally);
            allyTag.m_128362_(BLOOD_OF, sp.m_20148_());
            allyTag.m_128356_(BLOOD_UNTIL, level.m_46467_() + ticks);
            level.m_8767_(FLESH, center.f_82479_, center.f_82480_, center.f_82481_, 30, 0.3, 0.5, 0.3, 0);
            level.m_5594_(null, ally.m_20183_(), SoundEvents.f_215762_, SoundSource.PLAYERS, 1F, 1.4F);
            Spell.whisper(ally, "aspect.shadowslave.demon_king.gift_you", sp.m_5446_());
            Spell.whisper(sp, "aspect.shadowslave.demon_king.gift", ally.m_5446_());
            return true;
        }
        // Allies of this King that are not demons are refused without a cost, rather than hurt by
        // rejection.
        if (sp.m_20148_().equals(Allies.allyOf(target))) {
            Spell.whisper(sp, "aspect.shadowslave.demon_king.already_yours");
            return false;
        }

        // ---- a weak enough, unowned living mob becomes a demon ----
        if (target instanceof Mob mob && !(target instanceof Player) && !Hellbreaker.mighty(mob)
                && mob.m_6336_() != MobType.f_21641_ && mob.m_21233_() <= ability.getFloat("max_health", 40f)
                && Allies.allyOf(mob) == null) {
            makeDemon(sp, mob, ability);
            return true;
        }

        // ---- everything else rejects the blood ----
        Ascended.hit(sp, target, ability.getFloat("reject_damage", 8f));
        target.m_147207_(new MobEffectInstance(MobEffects.f_19615_, ability.getInt("reject_ticks", 100), 1), sp);
        level.m_8767_(FLESH, center.f_82479_, center.f_82480_, center.f_82481_, 40, 0.4, 0.5, 0.4, 0);
        level.m_5594_(null, target.m_20183_(), SoundEvents.f_12385_, SoundSource.PLAYERS, 1.2F, 0.5F);
        Spell.whisper(sp, "aspect.shadowslave.demon_king.rejected");
        if (target instanceof ServerPlayer victim) {
            Spell.whisper(victim, "aspect.shadowslave.demon_king.rejected_you", sp.m_5446_());
        }
        return true;
    }

    /** Binds a mob as a demon for a while, releasing the oldest untitled demons over the limit. */
    private static void makeDemon(ServerPlayer sp, Mob mob, AspectTuning.Ability ability) {
        ServerLevel level = sp.m_284548_();
        int max = ability.getInt("max_demons", 4);
        List<Mob> demons = demons(sp, 128);
        // Only untitled demons count toward max_demons; a titled demon is never released to make
        // room.
        demons.removeIf(demon -> moon(demon) > 0); // titled demons do not count against the limit
        // Entities with a higher tick count have lived longer in memory, so sorting by the negated
        // count puts the oldest first.
        demons.sort(Comparator.comparingInt(e -> -e.f_19797_)); // oldest first
        // This releases demons.size() - max + 1 demons, leaving max - 1 so the new one brings the
        // count back to max. With max 4 and 4 existing demons, one is released; with 2 existing,
        // none are.
        for (int i = 0; i <= demons.size() - max; i++) release(demons.get(i));

        int ticks = ability.getInt("demon_ticks", 12000);
        Allies.command(mob, sp, ticks);
        mob.getPersistentData().m_128362_(DEMON_OF, sp.m_20148_());
        // Makes the demon persistent so it does not despawn while bound.
        mob.m_21530_();
        mob.m_7292_(new MobEffectInstance(MobEffects.f_19600_, ticks,
                ability.getInt("demon_strength", 0), false, true));
        mob.m_7292_(new MobEffectInstance(MobEffects.f_19605_, ticks, 0, false, true));
        mob.m_7292_(new MobEffectInstance(MobEffects.f_19596_, ticks, 0, false, true));
        mob.m_5634_(mob.m_21233_());
        // A custom name already on the mob is kept; release clears only the name given here.
        if (!mob.m_8077_()) {
            mob.m_6593_(Component.m_237110_("aspect.shadowslave.demon_king.demon",
                    mob.m_6095_().m_20676_()).m_130940_(ChatFormatting.DARK_RED));
        }

        Vec3 center = mob.m_20182_().m_82520_(0, mob.m_20206_() / 2, 0);
        level.m_8767_(FLESH, center.f_82479_, center.f_82480_, center.f_82481_, 50, 0.4, 0.6, 0.4, 0);
        level.m_8767_(ParticleTypes.f_123798_, center.f_82479_, center.f_82480_, center.f_82481_,
                6, 0.3, 0.3, 0.3, 0.1);
        level.m_5594_(null, mob.m_20183_(), SoundEvents.f_12616_, SoundSource.PLAYERS, 1F, 0.6F);
        // The count is capped at max because the list still holds the demons just released above.
        Spell.whisper(sp, "aspect.shadowslave.demon_king.made", Math.min(max, demons.size() + 1), max);
    }

    /**
     * Sneaking at one of your demons: it bursts, hurting enemies around it, and
     * dies; a Demon Moon it held falls vacant.
     */
    private static void curse(ServerPlayer sp, Mob demon, AspectTuning.Ability ability) {
        ServerLevel level = sp.m_284548_();
        Vec3 center = demon.m_20182_().m_82520_(0, demon.m_20206_() / 2, 0);
        for (LivingEntity e : Ascended.enemies(sp, center, ability.getFloat("curse_radius", 4f))) {
            if (e == demon) continue;
            Ascended.hit(sp, e, ability.getFloat("curse_damage", 10f));
        }
        level.m_8767_(FLESH, center.f_82479_, center.f_82480_, center.f_82481_, 80, 0.6, 0.6, 0.6, 0.05);
        level.m_8767_(ParticleTypes.f_123813_, center.f_82479_, center.f_82480_, center.f_82481_, 1, 0, 0, 0, 0);
        level.m_5594_(null, demon.m_20183_(), SoundEvents.f_12385_, SoundSource.PLAYERS, 1.5F, 0.4F);
        level.m_5594_(null, demon.m_20183_(), SoundEvents.f_11913_, SoundSource.PLAYERS, 0.6F, 1.3F);
        int title = moon(demon);
        if (title > 0) {
            // The moon is freed before the demon is killed, so the roll call shows it vacant at
            // once.
            moons(sp).m_128473_(Integer.toString(title));
            Spell.whisper(sp, "aspect.shadowslave.demon_king.moon_vacant", moonTitle(title));
        }
        // The DEMON_OF tag is removed before the kill so the dying mob no longer counts as this
        // King's demon.
        demon.getPersistentData().m_128473_(DEMON_OF);
        demon.m_6074_();
        Spell.whisper(sp, "aspect.shadowslave.demon_king.curse");
    }

    // ---- the army ------------------------------------------------------------

    private static UUID demonOf(Entity e) {
        CompoundTag tag = e.getPersistentData();
        return tag.m_128403_(DEMON_OF) ? tag.m_128342_(DEMON_OF) : null;
    }

    /** Living demons of this player within range; those whose bond lapsed are released. */
    private static List<Mob> demons(ServerPlayer sp, double radius) {
        List<Mob> out = new ArrayList<>();
        for (Mob mob : sp.m_284548_().m_6443_(Mob.class, sp.m_20191_().m_82400_(radius),
                m -> m.m_6084_() && sp.m_20148_().equals(demonOf(m)))) {
            if (sp.m_20148_().equals(Allies.allyOf(mob))) {
                out.add(mob);
            } else {
                release(mob); // bond lapsed
            }
        }
        return out;
    }

    private static void release(Mob mob) {
        mob.getPersistentData().m_128473_(DEMON_OF);
        // Setting the ally expiry to 0 ends the bond that Allies.command set, so the mob stops
        // fighting for the King.
        mob.getPersistentData().m_128356_("shadowslave_ally_until", 0L);
        mob.m_21195_(MobEffects.f_19600_);
        mob.m_21195_(MobEffects.f_19605_);
        mob.m_21195_(MobEffects.f_19596_);
        // The name is removed only when it is still the demon name given by makeDemon, so a name
        // the player set themselves survives the release.
        if (mob.m_8077_() && mob.m_7770_().m_214077_() instanceof TranslatableContents tc
                && tc.m_237508_().equals("aspect.shadowslave.demon_king.demon")) {
            mob.m_6593_(null);
        }
    }

    /** Demons lose titles no longer in the registry, and burn in the sun. */
    private static void tickDemons(ServerPlayer sp, AspectTuning.Params params) {
        CompoundTag registry = moons(sp);
        // The scan covers 64 blocks, so demons further away keep stale titles and skip the sun
        // until the King comes closer.
        for (Mob mob : demons(sp, 64)) {
            int title = moon(mob);
            // a title keeps only while the registry still names this demon for it
            if (title > 0 && !mob.m_20148_().equals(registry.m_128403_(Integer.toString(title))
                    ? registry.m_128342_(Integer.toString(title)) : null)) {
                strip(mob);
            }
            if (!inSunlight(mob)) continue;
            mob.m_20254_(3);
            mob.m_6469_(mob.m_269291_().m_269425_(), params.getFloat("demon_sun", 2f));
        }
    }

    /** Players holding this King's blood gift burn in the sun until the gift expires. */
    private static void tickGifted(ServerPlayer sp, AspectTuning.Params params) {
        long now = sp.m_284548_().m_46467_();
        // Gifted players burn only while the giving King is online and ticking.
        for (ServerPlayer other : sp.f_8924_.m_6846_().m_11314_()) {
            if (other == sp) continue;
            CompoundTag tag = persisted(other);
            if (!tag.m_128403_(BLOOD_OF) || !sp.m_20148_().equals(tag.m_128342_(BLOOD_OF))) continue;
            // An expired gift is cleared only while its King is online, since only the King's tick
            // reads it.
            if (tag.m_128454_(BLOOD_UNTIL) < now) {
                tag.m_128473_(BLOOD_OF);
                tag.m_128473_(BLOOD_UNTIL);
                continue;
            }
            if (inSunlight(other)) {
                other.m_20254_(2);
                other.m_6469_(other.m_269291_().m_269425_(), params.getFloat("gift_sun", 1f));
            }
        }
    }

    /**
     * Feeds the King's blood (health) to one of his demons. After the needed
     * doses it rises to a Demon Moon, and each further dose reaches one moon
     * higher. Moons above the sixth need Transcendent rank. If the reached moon
     * is held, the holder takes this demon's old moon, or is stripped if it had none.
     */
    private static boolean feed(ServerPlayer sp, SoulData data, Mob mob, AspectTuning.Ability ability) {
        float cost = ability.getFloat("blood_cost", 4f);
        // The King must keep more than one health point after paying, so a dose can never kill him
        // by itself.
        if (sp.m_21223_() <= cost + 1) {
            Spell.whisper(sp, "aspect.shadowslave.demon_king.too_little_blood");
            return false;
        }
        int needed = ability.getInt("moon_doses", 3);
        CompoundTag tag = mob.getPersistentData();
        int cur = moon(mob);

        // past the needed doses, each dose reaches one Demon Moon higher
        int doses = tag.m_128451_(DOSES) + 1;
        // Dose n reaches moon n - needed + 1: with needed 3, doses 1 and 2 give 0 (plain demon),
        // dose 3 gives the first moon, dose 8 the sixth, dose 14 is capped at the twelfth.
        int want = Math.min(TWELVE, Math.max(0, doses - needed + 1));
        // the upper moons (7th–12th) need Transcendent rank
        boolean upperAllowed = data.getRank().atLeast(Rank.TRANSCENDENT);
        if (want > 6 && !upperAllowed) {
            want = 6; // held at the sixth
            // A demon already on the sixth moon can go no higher here, so the feed is refused
            // before any blood is taken.
            if (cur == 6) {
                Spell.whisper(sp, "aspect.shadowslave.demon_king.upper_locked");
                return false;
            }
            // Without Transcendent rank the count is pinned at the dose that reaches the sixth
            // moon (needed + 5, 8 with the default), so extra doses never bank toward the upper
            // moons.
            doses = needed + 5;
        }
        // This check comes after the rank clamp but before the health is paid, so a twelfth-moon
        // demon costs the King nothing.
        if (cur >= TWELVE) {
            // already the highest moon
            Spell.whisper(sp, "aspect.shadowslave.demon_king.upper_one");
            return false;
        }

        sp.m_21153_(sp.m_21223_() - cost);
        tag.m_128405_(DOSES, doses);
        ServerLevel level = sp.m_284548_();
        Vec3 center = mob.m_20182_().m_82520_(0, mob.m_20206_() / 2, 0);
        level.m_8767_(FLESH, center.f_82479_, center.f_82480_, center.f_82481_, 30, 0.3, 0.5, 0.3, 0.0);
        level.m_5594_(null, mob.m_20183_(), SoundEvents.f_215762_, SoundSource.PLAYERS, 1.2F, 0.8F);

        // The dose is still counted and paid for; only the moon stays the same. A plain demon that
        // is fed also has its bond renewed.
        if (want <= cur) {
            // not enough blood yet for a higher moon
            Spell.whisper(sp, "aspect.shadowslave.demon_king.fed",
                    Math.min(doses, needed), needed);
            mob.m_5634_(mob.m_21233_());
            if (cur == 0) Allies.command(mob, sp, ability.getInt("demon_ticks", 12000));
            return true;
        }

        // holder also clears a stale registry entry, so a moon whose holder died or left is taken
        // with no blood battle.
        Mob holder = holder(sp, want);
        // the old moon is freed unless it passes to the current holder
        if (cur > 0 && (holder == null || holder == mob)) moons(sp).m_128473_(Integer.toString(cur));
        if (holder != null && holder != mob) {
            // A displaced holder swaps into this demon's old moon, or is stripped to a plain demon
            // if this one had no moon. The new holder is written last, so the registry entry for
            // the reached moon names this demon.
            if (cur > 0) giveTitle(sp, holder, cur, ability); else strip(holder);
            Spell.say(sp, "aspect.shadowslave.demon_king.blood_battle", mob.m_5446_(), holder.m_5446_(), moonTitle(want));
        }
        giveTitle(sp, mob, want, ability);
        Spell.say(sp, "aspect.shadowslave.demon_king.risen",
                mob.m_6095_().m_20676_(), moonTitle(want));
        level.m_5594_(null, mob.m_20183_(), SoundEvents.f_12563_, SoundSource.PLAYERS, 0.6F, 1.6F);
        level.m_8767_(ParticleTypes.f_235898_, center.f_82479_, center.f_82480_ + 0.5, center.f_82481_, 20, 0.4, 0.5, 0.4, 0.03);
        return true;
    }

    /** Gives a demon a Demon Moon title, scaling from its recorded base stats. */
    private static void giveTitle(ServerPlayer sp, Mob mob, int title, AspectTuning.Ability ability) {
        CompoundTag tag = mob.getPersistentData();
        AttributeInstance hp = mob.m_21051_(Attributes.f_22276_);
        AttributeInstance dmg = mob.m_21051_(Attributes.f_22281_);
        // first-title bookkeeping: freeze its true base so nothing compounds
        if (!tag.m_128441_(BASE_HP) && hp != null) tag.m_128347_(BASE_HP, hp.m_22115_());
        if (!tag.m_128441_(BASE_DMG) && dmg != null) tag.m_128347_(BASE_DMG, dmg.m_22115_());
        tag.m_128405_(MOON, title);
        // keep the dose count at least at what this title needs
        tag.m_128405_(DOSES, Math.max(tag.m_128451_(DOSES),
                title + ability.getInt("moon_doses", 3) - 1));
        moons(sp).m_128362_(Integer.toString(title), mob.m_20148_());
        Allies.bind(mob, sp);
        mob.m_21530_();

        // stronger with each moon; upper moons get higher amplifiers and resistance
        boolean upper = title > 6;
        // Health grows linearly with the moon. With a base of 20 and moon_health 0.25, the sixth
        // moon gives 20 × (1 + 1.5) = 50.
        Ascended.setBase(mob, Attributes.f_22276_, tag.m_128459_(BASE_HP)
                * (1 + ability.getFloat("moon_health", 0.25f) * title));
        if (tag.m_128441_(BASE_DMG)) {
            // Damage is added, not multiplied. With a base of 3 and moon_damage 0.75, the twelfth
            // moon gives 3 + 9 = 12.
            Ascended.setBase(mob, Attributes.f_22281_, tag.m_128459_(BASE_DMG)
                    + ability.getFloat("moon_damage", 0.75f) * title);
        }
        // The timed demon effects are removed first so the endless ones added below (duration -1)
        // replace them instead of being merged with them.
        mob.m_21195_(MobEffects.f_19600_);
        mob.m_21195_(MobEffects.f_19605_);
        mob.m_21195_(MobEffects.f_19596_);
        mob.m_21195_(MobEffects.f_19606_);
        int amp = upper ? 1 : 0;
        mob.m_7292_(new MobEffectInstance(MobEffects.f_19600_, -1, amp, false, true));
        mob.m_7292_(new MobEffectInstance(MobEffects.f_19605_, -1, amp, false, true));
        mob.m_7292_(new MobEffectInstance(MobEffects.f_19596_, -1, 0, false, true));
        if (upper) mob.m_7292_(new MobEffectInstance(MobEffects.f_19606_, -1, 0, false, true));
        mob.m_5634_(mob.m_21233_());

        // named by its title, red for the upper moons
        mob.m_6593_(Component.m_237110_("aspect.shadowslave.demon_king.moon_name",
                moonTitle(title), mob.m_6095_().m_20676_()).m_130944_(new ChatFormatting[]{
                        upper ? ChatFormatting.RED : ChatFormatting.DARK_RED, ChatFormatting.BOLD}));
    }

    /** Strips a demon's title back to a plain demon. */
    private static void strip(Mob mob) {
        CompoundTag tag = mob.getPersistentData();
        tag.m_128473_(MOON);
        // one dose short of the first moon
        tag.m_128405_(DOSES, Math.max(0, AspectTuningLoader.get(Aspects.DEMON_KING)
                .tertiary().getInt("moon_doses", 3) - 1));
        if (tag.m_128441_(BASE_HP)) {
            Ascended.setBase(mob, Attributes.f_22276_, tag.m_128459_(BASE_HP));
        }
        if (tag.m_128441_(BASE_DMG)) {
            Ascended.setBase(mob, Attributes.f_22281_, tag.m_128459_(BASE_DMG));
        }
        // Max health has just dropped back to the base, so current health is clipped to it.
        if (mob.m_21223_() > mob.m_21233_()) mob.m_21153_(mob.m_21233_());
        mob.m_21195_(MobEffects.f_19606_);
        mob.m_6593_(Component.m_237110_("aspect.shadowslave.demon_king.demon",
                mob.m_6095_().m_20676_()).m_130940_(ChatFormatting.DARK_RED));
    }

    // ---- the Demon Moons (King's registry) ----------------------------------

    /** The living demon registered for a moon; a stale entry is cleared. */
    private static Mob holder(ServerPlayer sp, int title) {
        CompoundTag registry = moons(sp);
        String key = Integer.toString(title);
        if (!registry.m_128403_(key)) return null;
        UUID id = registry.m_128342_(key);
        // Every server level is searched, so a holder in another dimension still counts as long as
        // its chunk is loaded.
        for (net.minecraft.server.level.ServerLevel level : sp.f_8924_.m_129785_()) {
            if (level.m_8791_(id) instanceof Mob mob && mob.m_6084_() && moon(mob) == title
                    && sp.m_20148_().equals(demonOf(mob))) {
                return mob;
            }
        }
        // An entry whose demon is not found loaded, alive, on this moon and owned by this King is
        // removed. The moon can then be claimed without a blood battle.
        registry.m_128473_(key); // gone or dead — the title lies vacant
        return null;
    }

    /** The roll call: who holds each Demon Moon, with their health. */
    private static void rollCall(ServerPlayer sp) {
        Spell.say(sp, "aspect.shadowslave.demon_king.roll");
        // The roll call runs from the twelfth moon down, and through holder it also clears stale
        // entries as it goes.
        for (int title = TWELVE; title >= 1; title--) {
            Mob mob = holder(sp, title);
            if (mob == null) {
                Spell.whisper(sp, "aspect.shadowslave.demon_king.roll_vacant", moonTitle(title));
            } else {
                Spell.whisper(sp, "aspect.shadowslave.demon_king.roll_line", moonTitle(title),
                        mob.m_6095_().m_20676_(), (int) mob.m_21223_(), (int) mob.m_21233_());
            }
        }
    }

    private static int moon(Entity e) {
        return e.getPersistentData().m_128451_(MOON);
    }

    private static Component moonTitle(int title) {
        return Component.m_237115_("aspect.shadowslave.demon_king.moon." + title);
    }

    private static CompoundTag moons(ServerPlayer sp) {
        CompoundTag tag = persisted(sp);
        // The registry lives under PlayerPersisted, so it survives death and relogging. The
        // compound is created on first use so callers can write to it straight away.
        if (!tag.m_128441_(MOONS)) tag.m_128365_(MOONS, new CompoundTag());
        return tag.m_128469_(MOONS);
    }

    /**
     * The King bursts into fragments: nearby enemies are hurt and pushed away,
     * harmful effects and fire are shed, and while scattered the King is invisible
     * and highly resistant; it reforms where it was looking.
     */
    private boolean fragments(ServerPlayer sp, AspectTuning.Ability ability) {
        ServerLevel level = sp.m_284548_();
        float range = ability.getFloat("range", 20f);
        Vec3 look = sp.m_20154_();
        BlockHitResult hit = Targeting.lookBlock(sp, range, ClipContext.Fluid.NONE);
        // Reforming one block back along the look ray from the hit keeps the destination out of
        // the block that was struck.
        Vec3 dest = hit != null && hit.m_6662_() != HitResult.Type.MISS
                ? hit.m_82450_().m_82546_(look.m_82490_(1.0))
                : sp.m_146892_().m_82549_(look.m_82490_(range));
        REFORM.put(sp.m_20148_(), dest);

        Vec3 c = sp.m_20182_().m_82520_(0, 1, 0);
        for (LivingEntity e : Ascended.enemies(sp, c, ability.getFloat("radius", 5f))) {
            Ascended.hit(sp, e, ability.getFloat("damage", 6f));
            if (!Hellbreaker.mighty(e)) Ascended.push(e, c, 0.8);
        }
        // shed every harmful effect
        for (MobEffectInstance inst : new ArrayList<>(sp.m_21220_())) {
            if (!inst.m_19544_().m_19486_()) sp.m_21195_(inst.m_19544_());
        }
        sp.m_20095_();
        int ticks = ability.getInt("scatter_ticks", 40);
        Buffs.start(sp, FRAGMENTS, ticks);
        // The effects outlast the scatter by 5 ticks, so they still cover the tick in which reform
        // runs.
        sp.m_7292_(new MobEffectInstance(MobEffects.f_19609_, ticks + 5, 0, false, false, false));
        sp.m_7292_(new MobEffectInstance(MobEffects.f_19606_, ticks + 5, 3, false, false, false));
        loseTrack(sp, 32f);

        level.m_8767_(FLESH, c.f_82479_, c.f_82480_, c.f_82481_, 150, 0.8, 1.0, 0.8, 0.15);
        level.m_8767_(ParticleTypes.f_123755_, c.f_82479_, c.f_82480_, c.f_82481_, 20, 0.5, 0.8, 0.5, 0.05);
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_12385_, SoundSource.PLAYERS, 1.5F, 0.5F);
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_11913_, SoundSource.PLAYERS, 0.8F, 1.5F);
        Spell.whisper(sp, "aspect.shadowslave.demon_king.fragments");
        return true;
    }

    private static void reform(ServerPlayer sp) {
        Vec3 dest = REFORM.remove(sp.m_20148_());
        sp.m_21195_(MobEffects.f_19609_);
        if (dest == null) return;
        ServerLevel level = sp.m_284548_();
        AABB box = sp.m_20191_();
        Vec3 feet = null;
        // try heights around the destination for a free spot
        for (double dy : new double[]{-1.0, -0.5, 0.0, 0.5, 1.0, -1.6, 1.5}) {
            Vec3 at = dest.m_82520_(0, dy, 0);
            // The bounding box is moved by the offset from the current position to the candidate
            // feet, then checked for collision.
            if (level.m_45756_(sp, box.m_82383_(at.m_82546_(sp.m_20182_())))) {
                feet = at;
                break;
            }
        }
        if (feet != null) sp.m_6021_(feet.f_82479_, feet.f_82480_, feet.f_82481_);
        level.m_8767_(FLESH, sp.m_20185_(), sp.m_20186_() + 1, sp.m_20189_(), 100, 0.6, 1.0, 0.6, 0);
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_12388_, SoundSource.PLAYERS, 1.5F, 0.5F);
    }

    /**
     * The King's form: strength, resistance and extra health for a while,
     * periodic blood-chain ripples, and a bite back at melee attackers.
     */
    private boolean kingsForm(ServerPlayer sp, AspectTuning.Ability ability) {
        if (king(sp)) {
            Spell.whisper(sp, "aspect.shadowslave.demon_king.already_king");
            return false;
        }
        int ticks = ability.getInt("duration", 600);
        Buffs.start(sp, FORM, ticks);
        KINGS.add(sp.m_20148_());
        sp.m_7292_(new MobEffectInstance(MobEffects.f_19600_, ticks,
                ability.getInt("strength", 1), false, false, true));
        sp.m_7292_(new MobEffectInstance(MobEffects.f_19606_, ticks, 0, false, false, true));
        sp.m_7292_(new MobEffectInstance(MobEffects.f_19616_, ticks,
                ability.getInt("health_boost", 3), false, false, true));
        sp.m_5634_(sp.m_21233_());

        ServerLevel level = sp.m_284548_();
        level.m_8767_(FLESH, sp.m_20185_(), sp.m_20186_() + 1, sp.m_20189_(), 160, 0.9, 1.3, 0.9, 0.05);
        level.m_8767_(ParticleTypes.f_235898_, sp.m_20185_(), sp.m_20186_() + 1, sp.m_20189_(), 20, 0.6, 0.8, 0.6, 0.02);
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_215781_, SoundSource.PLAYERS, 1.5F, 0.8F);
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_215762_, SoundSource.PLAYERS, 2F, 0.6F);

        sp.f_8906_.m_9829_(new ClientboundSetTitlesAnimationPacket(5, 40, 15));
        sp.f_8906_.m_9829_(new ClientboundSetTitleTextPacket(
                Component.m_237115_("aspect.shadowslave.demon_king.form_title")
                        .m_130944_(new ChatFormatting[]{ChatFormatting.DARK_RED, ChatFormatting.BOLD})));
        sp.f_8906_.m_9829_(new ClientboundSetSubtitleTextPacket(
                Component.m_237115_("aspect.shadowslave.demon_king.form_sub").m_130940_(ChatFormatting.GRAY)));
        return true;
    }

    /** King's form — a ripple of blood chains lashes enemies around the King. */
    private static void kingsLash(ServerPlayer sp, AspectTuning.Ability ability) {
        int hits = 0;
        for (LivingEntity e : Ascended.enemies(sp, sp.m_20182_(), ability.getFloat("radius", 8f))) {
            lash(sp, e, ability.getFloat("lash_damage", 6f), 60);
            hits++;
            if (hits >= ability.getInt("max_targets", 6)) break;
        }
        if (hits > 0) {
            sp.m_5634_(hits * ability.getFloat("heal_per_hit", 1.0F));
            sp.m_284548_().m_5594_(null, sp.m_20183_(), SoundEvents.f_12317_, SoundSource.PLAYERS, 1F, 0.4F);
        }
    }

    private static void endKingsForm(ServerPlayer sp) {
        KINGS.remove(sp.m_20148_());
        sp.m_21195_(MobEffects.f_19616_);
        // Removing the health boost can leave health above the new maximum, so it is clipped to it
        // here.
        if (sp.m_21223_() > sp.m_21233_()) sp.m_21153_(sp.m_21233_()); // health above the normal maximum is lost
        // The check against the tick count spares a player whose form ended on joining, since
        // f_19797_ restarts after a respawn or login.
        if (sp.f_19797_ < 40) return; // just spawned or joined: no exhaustion
        int spent = flaw().getInt("spent_ticks", 100);
        sp.m_7292_(new MobEffectInstance(MobEffects.f_19597_, spent, 0)); // spent: slowness and hunger
        sp.m_7292_(new MobEffectInstance(MobEffects.f_19612_, spent, 1));
        Spell.whisper(sp, "aspect.shadowslave.demon_king.form_end");
    }

    @Override
    public void tick(ServerPlayer sp, SoulData data, AspectTuning tuning) {
        // While disguised, mobs are made to lose track every 4 ticks, so they cannot simply target
        // the King again.
        if (Buffs.active(sp, DISGUISE) && sp.f_19797_ % 4 == 0) {
            loseTrack(sp, tuning.secondary().getFloat("radius", 32f));
        }
        if (Buffs.active(sp, FRAGMENTS)) {
            if (sp.f_19797_ % 4 == 0) {
                sp.m_284548_().m_8767_(FLESH, sp.m_20185_(), sp.m_20186_() + 0.5, sp.m_20189_(), 6, 0.6, 0.4, 0.6, 0.05);
            }
        } else if (REFORM.containsKey(sp.m_20148_())) {
            reform(sp);
        }

        if (king(sp)) {
            if (sp.f_19797_ % 20 == 0) kingsLash(sp, tuning.fifth()); // the King's ripple
            if (sp.f_19797_ % 3 == 0) { // particles at his back
                Vec3 look = sp.m_20154_();
                Vec3 back = sp.m_20182_().m_82520_(-look.f_82479_ * 0.4, 1.3, -look.f_82481_ * 0.4);
                sp.m_284548_().m_8767_(FLESH, back.f_82479_, back.f_82480_, back.f_82481_, 4, 0.35, 0.3, 0.35, 0);
            }
        } else if (KINGS.contains(sp.m_20148_())) {
            endKingsForm(sp); // the form has ended
        }
    }

    @Override
    public void onLogout(ServerPlayer sp) {
        // Logging out removes the effects directly without the exhaustion penalty, and clears all
        // in-memory state so nothing leaks.
        if (KINGS.remove(sp.m_20148_())) sp.m_21195_(MobEffects.f_19616_);
        if (REFORM.remove(sp.m_20148_()) != null) sp.m_21195_(MobEffects.f_19609_);
        SUN.remove(sp.m_20148_());
        Buffs.end(sp, FORM);
        Buffs.end(sp, FRAGMENTS);
        Buffs.end(sp, DISGUISE);
    }

    private static AspectTuning.Params flaw() {
        return AspectTuningLoader.get(Aspects.DEMON_KING).flaw();
    }

    private static CompoundTag persisted(ServerPlayer sp) {
        CompoundTag root = sp.getPersistentData();
        // Both the gift records on allies and the Demon Moon registry use this same sub-compound.
        if (!root.m_128441_("PlayerPersisted")) root.m_128365_("PlayerPersisted", new CompoundTag());
        return root.m_128469_("PlayerPersisted");
    }
}
