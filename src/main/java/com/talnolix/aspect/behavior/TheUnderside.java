/*
 * Implements one aspect's five slot abilities, its per-second passive and its form, keeping
 * server-wide state in static maps and a list keyed by player UUID. use sends a slot to rift,
 * vine, cloud, hive or flowerFace, and adds strain when the ability succeeds and the slot is not
 * the cloud slot. tickSecond fades the strain, stuns at 100 and eases it while the player stands
 * in their own cloud. Rifts and clouds outlive the cast: onServerTick advances rifts every tick
 * and clouds every twentieth tick until each expires, and onServerStopping empties all static
 * state. Flower Face is started by flowerFace and undone by endForm, which tick calls once the
 * buff is no longer active and onLogout calls when the player leaves.
 */
package com.talnolix.aspect.behavior;

import com.talnolix.TalnoLix;
import com.talnolix.aspect.Allies;
import com.talnolix.aspect.AspectBehavior;
import com.talnolix.aspect.AspectTuning;
import com.talnolix.aspect.Aspects;
import com.talnolix.aspect.Buffs;
import com.talnolix.aspect.HorrorSync;
import com.talnolix.aspect.Targeting;
import com.talnolix.soul.SoulData;
import com.talnolix.spell.Spell;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

/**
 * THE UNDERSIDE.
 *
 * Passive: the host is immune to poison and nearby mobs glow for it. A strain
 * meter rises with every ability use except the spore cloud and fades each
 * second; at 100 the host is stunned and the meter drops back.
 *
 * Rift (1): links the caster's spot to a standable spot ahead; living things
 * stepping into either end are teleported to the other.
 *
 * Vine whip (2): damages and roots everything in a line ahead of the caster.
 *
 * Spore cloud (3): poisons and darkens enemies inside it; casting it and
 * standing in your own cloud ease the strain.
 *
 * Hive (4): takes command of the nearest hostile, non-mighty mobs.
 *
 * Fifth (5) — Flower Face: a timed form with strength, resistance, extra
 * reach and speed and a larger look; every melee hit mauls nearby enemies.
 */
@Mod.EventBusSubscriber(modid = "shadowslave")
public class TheUnderside implements AspectBehavior {

    /**
     * Item id that HorrorKit.carrying checks to scale strain gains and widen clouds, and that
     * tickSecond hands out through HorrorKit.gift under the GRANTED key.
     */
    public static final ResourceLocation SPORE = TalnoLix.id("rift_spore");

    private static final String GRANTED = "shadowslave_the_underside";
    /**
     * Meter key read and written only through HorrorKit; every change goes through strain except
     * the reset right after a stun.
     */
    private static final String STRAIN = "shadowslave_the_underside_strain";
    /**
     * Only tick uses this constant; flowerFace, endForm and afterMeleeHit spell the same buff key
     * out literally, so renaming it means changing all four places.
     */
    private static final String FORM = "the_underside_form";
    /**
     * Zero-based case of the spore cloud in use's switch; it is the only successful cast that adds
     * no strain.
     */
    private static final int CLOUD_SLOT = 2;

    /**
     * Players currently in Flower Face; only the presence of a key is ever read, never the Boolean
     * value.
     */
    private static final Map<UUID, Boolean> IN_FORM = new HashMap<>();

    /**
     * Dust colours as RGB fractions plus a size: ASH trails the vine and the hive links, RED marks
     * rifts, high strain and stuns, PETAL marks the form.
     */
    private static final DustParticleOptions ASH = new DustParticleOptions(
            new Vector3f(0.55f, 0.5f, 0.5f), 1.0f);
    private static final DustParticleOptions RED = new DustParticleOptions(
            new Vector3f(0.7f, 0.1f, 0.12f), 1.1f);
    private static final DustParticleOptions PETAL = new DustParticleOptions(
            new Vector3f(0.82f, 0.38f, 0.34f), 1.4f);

    /**
     * An active rift: two endpoints in one level and the level time at which tickRifts drops it.
     */
    private record Rift(ServerLevel level, Vec3 from, Vec3 to, long until) {}
    /**
     * One rift per caster, because put replaces any earlier rift under the same UUID.
     */
    private static final Map<UUID, Rift> RIFTS = new HashMap<>();
    /**
     * Clouds from all players; one owner may have several at once, and each is removed only when
     * it expires or the server stops.
     */
    private static final java.util.List<Cloud> CLOUDS = new ArrayList<>();
    /**
     * A cloud fixed at one point, with its radius, poison amplifier and expiry time; the owner
     * UUID is looked up again on each pulse.
     */
    private record Cloud(UUID owner, ServerLevel level, Vec3 at, float radius, int poison, long until) {}
    /**
     * Per-entity UUID mapped to the level time before which rift teleports skip that entity;
     * casters and anyone stepping through share it.
     */
    private static final Map<UUID, Long> RIFT_REST = new HashMap<>();
    /**
     * Fixed modifier ids, so flowerFace can tell whether its modifier is already present and
     * endForm can remove exactly that modifier.
     */
    private static final java.util.UUID REACH_ID =
            java.util.UUID.fromString("d3a1c0de-71f4-4a2b-8e10-2f5b9a7c1102");
    private static final java.util.UUID FORM_SPEED_ID =
            java.util.UUID.fromString("d3a1c0de-71f4-4a2b-8e10-2f5b9a7c1103");

    /**
     * Stunned players cannot cast. With defaults, a successful vine whip adds 12 strain, or 6
     * while a spore is carried; a failed cast or a cloud adds none.
     */
    @Override
    public boolean use(ServerPlayer sp, SoulData d, int slot, AspectTuning.Ability a, AspectTuning t) {
        if (HorrorKit.stunned(sp)) return false;
        boolean ok = switch (slot) {
            case 0 -> rift(sp, a);
            case 1 -> vine(sp, d, a);
            case 2 -> cloud(sp, a, t);
            case 3 -> hive(sp, a);
            case 4 -> flowerFace(sp, a);
            default -> false;
        };
        if (ok && slot != CLOUD_SLOT) strain(sp, t.flaw(), t.flaw().getFloat("strain_per_use", 12f));
        return ok;
    }

    /**
     * Example: a gain of 12 with spore_strain 0.5 while carrying adds 6, while a fade of -0.34
     * applies in full whatever is carried. The meter is set by reading, adding and writing back,
     * and this method applies no bounds of its own.
     */
    private static void strain(ServerPlayer sp, AspectTuning.Params fl, float amount) {
        // carrying a spore scales strain gains; losses are never scaled
        float m = amount > 0 && HorrorKit.carrying(sp, SPORE) ? fl.getFloat("spore_strain", 0.5f) : 1f;
        HorrorKit.setMeter(sp, STRAIN, HorrorKit.meter(sp, STRAIN) + amount * m);
    }

    /**
     * Runs in a fixed order: gift, effect removal, glow, fade, display, stun check, then cloud
     * ease, so the ease comes after the stun check and cannot prevent a stun on the same pass.
     */
    @Override
    public void tickSecond(ServerPlayer sp, SoulData d, AspectTuning t) {
        HorrorKit.gift(sp, d, GRANTED, SPORE, "aspect.shadowslave.the_underside.granted");

        AspectTuning.Params fl = t.flaw();
        // the host is immune to poison
        sp.m_21195_(MobEffects.f_19614_);
        // every living mob near the host glows for it
        float r = fl.getFloat("sense_radius", 24f);
        // The box is grown by r and then filtered by true distance, so mobs in the corners of the
        // cube beyond r are left out; each pass renews a glow of length 60.
        for (Mob m : sp.m_284548_().m_6443_(Mob.class,
                sp.m_20191_().m_82400_(r),
                e -> e.m_6084_() && e.m_20270_(sp) <= r)) {
            HorrorKit.glow(m, 60, sp);
        }

        // strain fades slowly; at 100 the host is stunned and the meter drops back
        strain(sp, fl, -fl.getFloat("strain_fade", 0.34f));
        // Read after the fade, so the display and both thresholds see the faded value.
        float s = HorrorKit.meter(sp, STRAIN);
        HorrorKit.showMeter(sp, "aspect.shadowslave.the_underside.strain",
                s,
                fl.getFloat("strain_shown_from", 30f),
                fl.getFloat("strain_warn", 70f));
        if (s >= fl.getFloat("strain_warn", 70f)) {
            sp.m_284548_().m_8767_(RED,
                    sp.m_20185_(), sp.m_20188_() - 0.1, sp.m_20189_(),
                    3, 0.05, 0.05, 0.05, 0.0);
        }
        // Example with defaults: at 95 a vine whip brings the meter to 107; the next pass fades it
        // to 106.66, the host is stunned for 100 and the meter is set to 40 rather than lowered by
        // 100.
        if (s >= 100f) {
            HorrorKit.stun(sp, fl.getInt("stun_ticks", 100));
            HorrorKit.setMeter(sp, STRAIN, fl.getFloat("strain_after", 40f));
            sp.m_284548_().m_8767_(RED,
                    sp.m_20185_(), sp.m_20188_(), sp.m_20189_(),
                    30, 0.2, 0.3, 0.2, 0.0);
            sp.m_284548_().m_5594_(null, sp.m_20183_(), SoundEvents.f_12324_,
                    SoundSource.PLAYERS, 1f, 0.5f);
            Spell.whisper(sp, "aspect.shadowslave.the_underside.nosebleed");
        }
        // standing in your own cloud eases the strain
        for (Cloud c : CLOUDS) if (c.owner.equals(sp.m_20148_()) && c.level == sp.m_9236_()
                && c.at.m_82554_(sp.m_20182_()) <= c.radius) {
            strain(sp, fl, -fl.getFloat("cloud_ease_per_second", 2f));
            break;
        }
    }

    /** Ends Flower Face once its buff has run out and shows petals while it lasts. */
    @Override
    public void tick(ServerPlayer sp, SoulData d, AspectTuning t) {
        // The first branch runs as soon as the buff is inactive, however it ended; while the form
        // holds, particles appear only on every fourth player tick.
        if (IN_FORM.containsKey(sp.m_20148_())
                && !Buffs.active(sp, FORM)) endForm(sp);
        else if (IN_FORM.containsKey(sp.m_20148_()) && sp.f_19797_ % 4 == 0) {
            // the bloom stays visible so players can SEE the form is up
            sp.m_284548_().m_8767_(PETAL, sp.m_20185_(), sp.m_20186_() + 1.8, sp.m_20189_(),
                    4, 0.5, 0.4, 0.5, 0.0);
            sp.m_284548_().m_8767_(ParticleTypes.f_123790_, sp.m_20185_(),
                    sp.m_20186_() + 1.0, sp.m_20189_(), 6, 1.0, 1.0, 1.0, 0.0);
        }
    }

    /**
     * The Ability is read from the fifth slot's tuning; the struck target is skipped because it
     * already took the melee hit.
     */
    @Override
    public void afterMeleeHit(ServerPlayer sp, LivingEntity target, float amount, AspectTuning t) {
        if (!Buffs.active(sp, "the_underside_form")) return;
        AspectTuning.Ability a = t.fifth();
        net
        .minecraft.server.level.ServerLevel level = sp.m_284548_();
        for (LivingEntity e : Ascended.enemies(sp, target.m_20182_(), a.getFloat("maul_radius", 3f))) {
            if (e == target) continue;
            Ascended.hit(sp, e, a.getFloat("maul_damage", 8f));
        }
        level.m_8767_(PETAL, target.m_20185_(), target.m_20186_() + target.m_20206_() / 2.0f, target.m_20189_(),
                24, 0.6, 0.6, 0.6, 0.0);
        level.m_5594_(null, target.m_20183_(), SoundEvents.f_12357_, SoundSource.PLAYERS, 1.2f, 0.8f);
    }

    // rift
    private boolean rift(ServerPlayer sp, AspectTuning.Ability a) {
        float range = a.getFloat("range", 16f);
        net.minecraft.server.level.ServerLevel level = sp.m_284548_();
        net
        .minecraft.world.phys.BlockHitResult hit =
                Targeting.lookBlock(sp, range, net
        .minecraft.world.level.ClipContext.Fluid.NONE);
        Vec3 far = hit != null
                ? Vec3.m_82539_(hit.m_82425_().m_121945_(hit.m_82434_()))
                : sp.m_146892_().m_82549_(sp.m_20154_().m_82490_(range));
        net
        .minecraft.core.BlockPos stand = HorrorKit.standable(level, net.minecraft.core.BlockPos.m_274446_(far), 3);
        if (stand == null) {
            Spell.whisper(sp, "aspect.shadowslave.the_underside.no_room");
            return false;
        }
        Vec3 dest = Vec3.m_82539_(stand);
        // The near end is the caster's exact position at cast time, not a block centre, and with
        // defaults the rift expires 200 after now.
        RIFTS.put(sp.m_20148_(), new Rift(level, sp.m_20182_(), dest,
                level.m_46467_() + a.getInt("duration", 200)));
        RIFT_REST.put(sp.m_20148_(), level.m_46467_() + 30L); // the caster isn't pulled through straight away
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_11859_,
                SoundSource.PLAYERS, 1.2f, 0.6f);
        level.m_5594_(null, stand, SoundEvents.f_11859_,
                SoundSource.PLAYERS, 1.2f, 0.6f);
        return true;
    }

    /**
     * Uses the iterator so expired rifts can be removed during the loop; each rift's own level
     * time decides expiry, while the server tick only paces the particles to every other tick.
     */
    private static void tickRifts(long tick) {
        for (java.util.Iterator<Rift> it = RIFTS.values().iterator(); it.hasNext(); ) {
            Rift r = it.next();
            long now = r.level().m_46467_();
            if (now >= r.until()) {
                it.remove();
                continue;
            }
            if (tick % 2 == 0) {
                showRift(r.level(), r.from());
                showRift(r.level(), r.to());
            }
            // Both directions are checked every tick; RIFT_REST stops an entity that was just
            // moved from being sent straight back, since it now stands in the other end's box.
            step(r, r.from(), r.to(), now);
            step(r, r.to(), r.from(), now);
        }
    }

    private static void showRift(net.minecraft.server.level.ServerLevel level, Vec3 p) {
        level.m_8767_(RED, p.f_82479_, p.f_82480_ + 1.0, p.f_82481_,
                3, 0.2, 0.8, 0.2, 0.0);
        level.m_8767_(ParticleTypes.f_123783_,
                p.f_82479_, p.f_82480_ + 1.0, p.f_82481_, 3, 0.4, 0.8, 0.4, 0.0);
    }

    /**
     * The box is 1.2 wide and 2 tall above the endpoint; every entity moved rests until now plus
     * 40, and any entity still resting is skipped.
     */
    private static void step(Rift r, Vec3 from, Vec3 to, long now) {
        AABB box = new AABB(from.f_82479_ - 0.6, from.f_82480_, from.f_82481_ - 0.6,
                from.f_82479_ + 0.6, from.f_82480_ + 2.0, from.f_82481_ + 0.6);
        for (LivingEntity e : r.level().m_45976_(LivingEntity.class, box)) {
            if (RIFT_REST.getOrDefault(e.m_20148_(), 0L) > now) continue;
            RIFT_REST.put(e.m_20148_(), now + 40L);
            e.m_6021_(to.f_82479_, to.f_82480_, to.f_82481_);
            e.m_183634_();
            r.level().m_5594_(null, net.minecraft.core.BlockPos.m_274446_(to),
                    SoundEvents.f_11852_, SoundSource.PLAYERS, 0.7f, 0.5f);
        }
    }

    // vine whip
    private boolean vine(ServerPlayer sp, SoulData d, AspectTuning.Ability a) {
        float range = a.getFloat("length", 12f);
        net.minecraft.server.level.ServerLevel level = sp.m_284548_();
        Vec3 from = sp.m_20182_().m_82520_(0, 0.2, 0);
        Vec3 dir = sp.m_20154_().m_82542_(1, 0, 1);
        if (dir.m_82556_() < 1.0E-4) dir = new Vec3(1, 0, 0);
        dir = dir.m_82541_();
        for (double dist = 1.0; dist <= range; dist += 0.5) {
            Vec3 p = from.m_82549_(dir.m_82490_(dist));
            level.m_8767_(ParticleTypes.f_123784_, p.f_82479_, p.f_82480_, p.f_82481_,
                    2, 0.1, 0.05, 0.1, 0.0);
            level.m_8767_(ASH, p.f_82479_, p.f_82480_ + 0.3, p.f_82481_,
                    1, 0.1, 0.1, 0.1, 0.0);
        }

        // Damage is multiplied by HorrorKit.rankScale, and every target in the line takes it,
        // rooted or not.
        float dam = a.getFloat("damage", 7f) * HorrorKit.rankScale(d, a);
        int tot = a.getInt("root_ticks", 60);
        for (LivingEntity e
                : HorrorKit.inLine(sp, range, a.getFloat("width", 1.2f),
                        a.getInt("max_targets", 8))) {
            // Players are always rooted; other entities are rooted only if Hellbreaker.mighty is
            // false for them.
            if (e instanceof Player || !Hellbreaker.mighty(e)) {
                e.m_147207_(new MobEffectInstance(MobEffects.f_19597_,
                        tot, 9), sp);
                e.m_147207_(new MobEffectInstance(MobEffects.f_19603_,
                        tot, 128, false, false, false), sp);
            }
            Ascended.hit(sp, e, dam);
        }
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_12137_,
                SoundSource.PLAYERS, 1.5f, 0.6f);
        return true;
    }

    // spore cloud
    private boolean cloud(ServerPlayer sp, AspectTuning.Ability a, AspectTuning t) {
        float range = a.getFloat("range", 16f);
        net.minecraft.server.level.ServerLevel level = sp.m_284548_();
        net
        .minecraft.world.phys.BlockHitResult hit =
                Targeting.lookBlock(sp, range, net
        .minecraft.world.level.ClipContext.Fluid.NONE);
        Vec3 at = hit != null
                ? hit.m_82450_()
                : sp.m_146892_().m_82549_(sp.m_20154_().m_82490_(range));
        float r = a
        .getFloat("radius", 5f)
                + (HorrorKit.carrying(sp, SPORE)
                        ? t.flaw().getFloat("spore_radius", 2f) : 0f);
        // Only stored here; tickClouds, called from onServerTick, applies its effects until the
        // level time reaches until.
        CLOUDS.add(new Cloud(sp.m_20148_(), level, at, r,
                a.getInt("poison", 1),
                level.m_46467_() + a.getInt("duration", 160)));
        strain(sp, t.flaw(), -a.getFloat("strain_ease", 25f)); // casting a cloud eases the strain
        level.m_5594_(null, net.minecraft.core.BlockPos.m_274446_(at),
                SoundEvents.f_12290_, SoundSource.PLAYERS, 1.5f, 0.5f);
        return true;
    }

    /**
     * Particles show even when the owner is offline or in another level, but effects are applied
     * only when the owner is in the cloud's level, because Ascended.enemies needs the owner. Each
     * effect lasts 40, longer than the 20-tick pulse, so pulses overlap.
     */
    private static void tickClouds(ServerPlayer owner, Cloud c) {
        net.minecraft.server.level.ServerLevel level = c.level();
        level.m_8767_(ParticleTypes.f_123784_,
                c.at().f_82479_, c.at().f_82480_ + 1.0, c.at().f_82481_,
                40, c.radius() / 2, 1.0, c.radius() / 2, 0.01);
        level.m_8767_(ParticleTypes.f_123790_,
                c.at().f_82479_, c.at().f_82480_ + 1.0, c.at().f_82481_,
                40, c.radius() / 2, 1.0, c.radius() / 2, 0.01);
        if (owner == null || owner.m_9236_() != level) return;
        for (LivingEntity e : Ascended.enemies(owner, c.at(), c.radius())) {
            e.m_147207_(new MobEffectInstance(MobEffects.f_19614_,
                    40, c.poison()), owner);
            e.m_147207_(new MobEffectInstance(MobEffects.f_216964_,
                    40, 0), owner);
        }
    }

    // hive
    private boolean hive(ServerPlayer sp, AspectTuning.Ability a) {
        float r = a.getFloat("radius", 12f);
        int max = a.getInt("max", 3);
        int du = a.getInt("duration", 400);
        java.util.List<Mob> pick = sp.m_284548_().m_6443_(Mob.class,
                        sp.m_20191_().m_82400_(r),
                        m -> m.m_6084_() && m.m_20270_(sp) <= r
                                && Allies.isHostile(m) && !Hellbreaker.mighty(m)
                                && Allies.allyOf(m) == null);
        pick.sort((x, y) -> Double.compare(x.m_20280_(sp), y.m_20280_(sp)));
        int took
        = 0;
        net.minecraft.server.level.ServerLevel level = sp.m_284548_();
        for (Mob m : pick) {
            if (took >= max) break;
            Allies.command(m, sp, du);
            level.m_8767_(RED, m.m_20185_(), m.m_20188_() + 0.3, m.m_20189_(),
                    14, 0.3, 0.2, 0.3, 0.0);
            Ascended.line(level, sp.m_146892_(), m.m_146892_(), ASH);
            took++;
        }
        if (took == 0) {
            Spell.whisper(sp, "aspect.shadowslave.the_underside.no_minds");
            return false;
        }
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_215750_,
                SoundSource.PLAYERS, 0.8f, 1.4f);
        return true;
    }

    // flower face
    private boolean flowerFace(ServerPlayer sp, AspectTuning.Ability a) {
        int du = a.getInt("duration", 400);
        Buffs.start(sp, "the_underside_form", du);
        IN_FORM.put(sp.m_20148_(), true);
        sp.m_7292_(new MobEffectInstance(MobEffects.f_19600_,
                du, a.getInt("strength", 1)));
        sp.m_7292_(new MobEffectInstance(MobEffects.f_19606_,
                du, a.getInt("resistance", 0)));
        net
        .minecraft.world.entity.ai.attributes.AttributeInstance reach =
                sp.m_21051_(ForgeMod.ENTITY_REACH.get());
        if (reach != null && reach.m_22111_(REACH_ID) == null)
            reach.m_22118_(new net
        .minecraft.world.entity.ai.attributes.AttributeModifier(
                    REACH_ID, "Flower Face",
                            a.getFloat("reach", 2f), net
        .minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADDITION));
        net
        .minecraft.world.entity.ai.attributes.AttributeInstance swift =
                sp.m_21051_(net.minecraft.world.entity.ai.attributes.Attributes.f_22279_);
        if (swift != null && swift.m_22111_(FORM_SPEED_ID) == null)
            swift.m_22118_(new AttributeModifier(FORM_SPEED_ID, "Flower Face",
                    a.getFloat("speed", 0.1f), AttributeModifier.Operation.MULTIPLY_BASE));

        HorrorSync.look(sp, null, a.getFloat("scale", 1.5f));

        net.minecraft.server.level.ServerLevel level = sp.m_284548_();
        level.m_8767_(PETAL, sp.m_20185_(), sp.m_20186_() + 1.5, sp.m_20189_(),
                60, 0.8, 1.0, 0.8, 0.05);
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_12363_,
                SoundSource.PLAYERS, 2f, 0.7f);
        Spell.whisper(sp, "aspect.shadowslave.the_underside.flower_face");
        return true;
    }

    /**
     * Removes the flag, ends the buff, removes both modifiers by id and sets the scale back to 1;
     * the strength and resistance effects are not touched here and run for their own duration.
     */
    private static void endForm(ServerPlayer sp) {
        IN_FORM.remove(sp.m_20148_());
        Buffs.end(sp, "the_underside_form");
        net.minecraft.world.entity.ai.attributes.AttributeInstance reach =
                sp.m_21051_(ForgeMod.ENTITY_REACH.get());
        if (reach != null) reach.m_22120_(REACH_ID);
        net.minecraft.world.entity.ai.attributes.AttributeInstance swift =
                sp.m_21051_(net.minecraft.world.entity.ai.attributes.Attributes.f_22279_);
        if (swift != null) swift.m_22120_(FORM_SPEED_ID);
        HorrorSync.look(sp, null, 1.0f);
    }

    /**
     * Clouds are kept: they go on showing particles, but the owner lookup gives null while the
     * player is gone, so they apply no effects.
     */
    @Override
    public void onLogout(ServerPlayer sp) {
        if (IN_FORM.containsKey(sp.m_20148_())) endForm(sp);
        RIFTS.remove(sp.m_20148_());
        HorrorKit.endStun(sp);
    }

    /** Poison is never applied to a host of this aspect. */
    @SubscribeEvent
    public static void onEffectApplicable(net.minecraftforge.event.entity.living.MobEffectEvent.Applicable event) {
        if (!(event.getEffectInstance().m_19544_() == MobEffects.f_19614_)) return;
        // DENY refuses the effect only for players with this aspect, and tickSecond's removal
        // clears any instance that is already present.
        if (event.getEntity() instanceof ServerPlayer sp
                && HorrorKit.is(sp, Aspects.THE_UNDERSIDE))
            event.setResult(Event.Result.DENY);
    }

    /**
     * Acts only in the END phase; rifts are handled every server tick, while clouds and the
     * RIFT_REST cleanup run every 20 ticks.
     */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        long tick = event.getServer().m_129921_();
        if (!RIFTS.isEmpty()) tickRifts(tick);
        if (tick % 20 == 0) {
            if (!CLOUDS.isEmpty()) for (java.util.Iterator<Cloud> it = CLOUDS.iterator(); it.hasNext(); ) {
                Cloud c = it.next();
                if (c.level().m_46467_() >= c.until()) it.remove();
                else tickClouds(event.getServer().m_6846_().m_11259_(c.owner()), c);
            }
            // Above 256 entries the whole rest map is dropped at once, which also cancels any
            // rests still pending.
            if (RIFT_REST.size() > 256) RIFT_REST.clear();
        }
    }

    /**
     * The static collections outlive a server run and Rift and Cloud hold ServerLevel references,
     * so everything is cleared on stop.
     */
    @SubscribeEvent
    public static void onServerStopping(net.minecraftforge.event.server.ServerStoppingEvent event) {
        RIFTS.clear();
        CLOUDS.clear();
        RIFT_REST.clear();
        IN_FORM.clear();
    }
}
