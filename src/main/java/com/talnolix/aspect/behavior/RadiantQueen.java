/*
 * Runs one player aspect on the server: two 0–100 meters, radiance and wing, kept in
 * MothKit.persisted, plus a bonded partner, five slotted abilities, a crouched glare and a silk
 * cocoon. Static maps keyed by uuid hold state that spans players and ticks: crowns, partners in
 * range, active veils, pins, bleeds, anchors and egg health. The tick method finds timed buffs
 * that ended since the last tick by comparing a remembered set with Buffs.active. An ended Last
 * Light runs burst, an ended egg runs hatch, and an ended cocoon restores her wings. tickSecond
 * raises or drains radiance and regrows wings, and onLogout removes her entries from every map.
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
import com.talnolix.aspect.Transformations;
import com.talnolix.entity.WorldBossEntity;
import com.talnolix.memory.Memories;
import com.talnolix.soul.Rank;
import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;
import com.talnolix.spell.Spell;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.Tags;

/**
 * Radiant Queen aspect: radiance and wing meters, a bonded partner, five
 * abilities, and the egg that Last Light leaves behind.
 */
public class RadiantQueen implements AspectBehavior {

    /**
     * Granted once by tickSecond, which records success in bit 1 of the GRANTED flags.
     */
    public static final ResourceLocation SILK = TalnoLix.id("waterfall_silk");
    /** Memory granted to a partner crowned by Last Light. */
    public static final ResourceLocation ASHEN =
            TalnoLix.id("ashen_scale");

    /**
     * Bit flags: 4 marks the awaken message as sent, 1 marks the silk memory as granted or already
     * owned.
     */
    private static final String GRANTED = "shadowslave_radiant_queen";
    /**
     * Always stored clamped to 0–100 by setRadiance.
     */
    private static final String RADIANCE = "shadowslave_radiant_queen_radiance";
    private static final String WING = "shadowslave_radiant_queen_wing";
    /**
     * Set once when wing falls to 0. It stays set until wing climbs back to mend_at, so a wing
     * between 0 and 30 can still be torn.
     */
    private static final String TORN = "shadowslave_radiant_queen_torn";
    private static final String PARTNER = "shadowslave_radiant_queen_partner";
    private static final String PARTNER_NAME = "shadowslave_radiant_queen_partner_name";
    /**
     * Game time of her last bond, checked against bond_change before she may switch partner.
     */
    private static final String BOND_AT = "shadowslave_radiant_queen_bond_at";
    /**
     * Absolute game time at which the cocoon may be used again; resetTimers removes it.
     */
    private static final String SILK_READY = "shadowslave_radiant_queen_silk_ready";
    /**
     * Absolute game time at which the glare may be used again; resetTimers removes it.
     */
    private static final String GLARE_READY = "shadowslave_radiant_queen_glare_ready";

    /** Tag on a crowned partner holding the uuid of the queen who crowned them. */
    public static final String ASHEN_QUEEN = "shadowslave_ashen_queen";
    /**
     * Key passed to MothKit.grantFlight and MothKit.land, so granting and revoking flight refer to
     * the same source.
     */
    static final String FLIGHT = "shadowslave_radiant_queen_flight";
    static final String VEIL = "radiant_queen_veil";
    static final String RISE = "radiant_queen_rise";
    static final String EGG = "radiant_queen_egg";
    static final String COCOON = "radiant_queen_silk";
    /**
     * Started for 10 ticks by the gale and ended on logout.
     */
    private static final String GALE_FX = "radiant_queen_gale";

    /** A crown granted to a partner by Last Light. */
    public record Crown(UUID queen, ResourceKey<Level> dim, long until) {}

    /** A creature held in place by the lance or the glare. */
    private record Pin(UUID owner, Vec3 at, long until) {}

    /** Bleeding left by a bright lance hit. */
    private record Bleed(UUID owner, long until) {}

    /** Crowned partners, by uuid. */
    public static final Map<UUID, Crown> CROWNS = new HashMap<>();

    /** Partners currently in bond range, partner uuid -> queen uuid. */
    public static final Map<UUID, UUID> BONDED_NEAR = new HashMap<>();

    /** Queens with an active Aurora Veil. */
    public static final Set<UUID> VEILS = new HashSet<>();
    /**
     * Keyed by the victim's uuid, so a victim holds at most one pin and a newer pin replaces an
     * older one. Each queen's tickPins only handles entries whose owner is her.
     */
    private static final Map<UUID, Pin> PINNED = new HashMap<>();
    /**
     * Keyed by victim uuid like PINNED; only the owning queen's tickPins applies or removes an
     * entry.
     */
    private static final Map<UUID, Bleed> BLEEDING = new HashMap<>();
    /**
     * Position a wrapped queen is held at each tick. It is set by becomeEgg and useSilk, and
     * cleared when the wrap ends or she logs out.
     */
    private static final Map<UUID, Vec3> ANCHOR = new HashMap<>();
    /**
     * Remaining health of her egg, lowered by onTakeDamage.
     */
    private static final Map<UUID, Float> EGG_HP = new HashMap<>();
    /**
     * Radiance rounded when Last Light began. burst reads it after radiance may have changed
     * during the rise, to choose the crown length.
     */
    private static final Map<UUID, Integer> RISE_RADIANCE = new HashMap<>();

    /**
     * Buff keys that were active on her previous tick; a key found here but no longer active has
     * just ended.
     */
    private static final Map<UUID, Set<String>> WAS = new HashMap<>();
    /**
     * Queens whose egg shattered, so hatch skips its revival.
     */
    private static final Set<UUID> EGG_BROKEN = new HashSet<>();

    /**
     * False when there is no soul data, a different aspect, or a rank below SLEEPER.
     */
    public static boolean is(ServerPlayer sp) {
        return SoulDataHelper.get(sp).map(d -> Aspects.RADIANT_QUEEN.equals(d.getAspect())
                && d.getRank().atLeast(Rank.SLEEPER)).orElse(false);
    }

    static AspectTuning tuning() {
        return AspectTuningLoader.get(Aspects.RADIANT_QUEEN);
    }

    static AspectTuning.Params flaw() {
        return tuning().flaw();
    }

    public static float radiance(ServerPlayer sp) {
        return MothKit.persisted(sp).m_128457_(RADIANCE);
    }

    /**
     * Clamps before storing: 95 + 10 is stored as 100, and 3 − 5 is stored as 0.
     */
    public static void setRadiance(ServerPlayer sp, float v) {
        MothKit.persisted(sp).m_128350_(RADIANCE, Math.max(0f, Math.min(100f, v)));
    }

    public static float wing(ServerPlayer sp) {
        var t = MothKit.persisted(sp);
        // A queen with no stored wing value reads as 100, so wings start whole.
        return t.m_128441_(WING) ? t.m_128457_(WING) : 100f;
    }

    public static void setWing(ServerPlayer sp, float v) {
        var t = MothKit.persisted(sp);
        // Clamped like radiance.
        float w = Math.max(0f, Math.min(100f, v));
        t.m_128350_(WING, w);
        // The tear happens only on the first drop to 0, because TORN guards it. The landing, sound
        // and message therefore fire once.
        if (w <= 0f && !t.m_128471_(TORN)) {
            t.m_128379_(TORN, true);
            land(sp);
            sp.m_284548_().m_5594_(null, sp.m_20183_(),
                    SoundEvents.f_11983_, SoundSource.PLAYERS, 1.5f, 0.6f);
            Spell.say(sp, "aspect.shadowslave.radiant_queen.torn");
        } else if (t.m_128471_(TORN) && w >= flaw().getFloat("mend_at", 30f)) {
            t.m_128473_(TORN);
            Spell.whisper(sp, "aspect.shadowslave.radiant_queen.mended");
        }
    }

    public static boolean torn(ServerPlayer sp) {
        return MothKit.persisted(sp).m_128471_(TORN);
    }

    /** Whether she is currently transformed. */
    private static boolean dawn(ServerPlayer sp) {
        return Transformations.active(sp);
    }

    private static boolean bright(ServerPlayer sp) {
        // Bright at 50 radiance or more by default; this threshold gates the heal, slam and bleed
        // extras.
        return radiance(sp) >= flaw().getFloat("bright_at", 50f);
    }

    public static boolean wrapped(ServerPlayer sp) {
        return Buffs.active(sp, EGG) || Buffs.active(sp, COCOON);
    }

    public static boolean egg(ServerPlayer sp) {
        return Buffs.active(sp, EGG);
    }

    /** Her bonded partner's id, if any. */
    public static UUID partnerId(ServerPlayer sp) {
        var t = MothKit.persisted(sp);
        // Null when no partner has been stored.
        return t.m_128403_(PARTNER) ? t.m_128342_(PARTNER) : null;
    }

    /** Her bonded partner, loaded and alive in her world. */
    public static LivingEntity partner(ServerPlayer sp) {
        UUID id = partnerId(sp);
        if (id == null) return null;
        // Looked up only in her own level, so a partner in another dimension reads as null here.
        var e = sp.m_284548_().m_8791_(id);
        return e instanceof LivingEntity le && le.m_6084_() ? le : null;
    }

    /** Her partner, if loaded and within her bond range. */
    public static LivingEntity partnerNear(ServerPlayer sp) {
        LivingEntity p = partner(sp);
        // Compared with bond_range, 32 blocks by default.
        return p != null && p.m_20270_(sp) <= flaw().getFloat("bond_range", 32f) ? p : null;
    }

    public static String partnerName(ServerPlayer sp) {
        // The name is saved at bond time and is not refreshed afterwards.
        return MothKit.persisted(sp).m_128461_(PARTNER_NAME);
    }

    /** Tries to bond with the target; returns whether the interaction was handled. */
    public static boolean tryBond(ServerPlayer sp, Entity target) {
        // Returns false only when she is not the queen or the target is not a living entity; every
        // later path returns true and so consumes the interaction.
        if (!is(sp) || !(target instanceof LivingEntity le) || !le.m_6084_()) return false;
        // Only players, her own echoes, or tamables that pass m_21830_ against her can be bonded.
        boolean allowed = target instanceof ServerPlayer
                || MothKit.isOwnEcho(sp, target)
                || (target instanceof TamableAnimal ta && ta.m_21830_(sp));
        if (!allowed) {
            Spell.whisper(sp, "aspect.shadowslave.radiant_queen.bond_not");
            return true;
        }
        var tag = MothKit.persisted(sp);
        if (target.m_20148_().equals(partnerId(sp))) {
            Spell.whisper(sp, "aspect.shadowslave.radiant_queen.bond_already",
                    target.m_5446_());
            return true;
        }
        long now = sp.m_284548_().m_46467_();
        long wait = flaw().getInt("bond_change", 24000);
        // The wait applies only when she already has a partner and a stored BOND_AT, so a first
        // bond is immediate. For example, with a wait of 24000, a bond at 10000 and now at 20000,
        // 14000 ticks remain. That is 14000/20/60 = 11 by integer division, and the +1 makes the
        // message say 12 minutes.
        if (partnerId(sp) != null && tag.m_128441_(BOND_AT)
                && now - tag.m_128454_(BOND_AT) < wait) {
            Spell.whisper(sp, "aspect.shadowslave.radiant_queen.bond_wait",
                    (int) ((tag.m_128454_(BOND_AT) + wait - now) / 20 / 60 + 1));
            return true;
        }
        // Removes her old partner's entry so it no longer counts as bonded near; tickSecond adds
        // the new partner's entry later.
        BONDED_NEAR.values().removeIf(q -> q.equals(sp.m_20148_()));
        tag.m_128362_(PARTNER, target.m_20148_());
        tag.m_128359_(PARTNER_NAME, target.m_5446_().getString());
        tag.m_128356_(BOND_AT, now);
        var level = sp.m_284548_();
        Ascended.line(level, sp.m_20182_().m_82520_(0, 1, 0),
                target.m_20182_().m_82520_(0, target.m_20206_() / 2, 0), MothKit.WHITE_GOLD);
        level.m_8767_(MothKit.SUN, target.m_20185_(), target.m_20186_() + target.m_20206_() / 2,
                target.m_20189_(), 30, 0.4, 0.5, 0.4, 0.0);
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_276532_,
                SoundSource.PLAYERS, 1.5f, 1.4f);
        Spell.say(sp, "aspect.shadowslave.radiant_queen.bonded", target.m_5446_());
        if (target instanceof ServerPlayer p) {
            Spell.say(p, "aspect.shadowslave.radiant_queen.bonded_you", sp.m_5446_());
        }
        return true;
    }

    /** Grief: a long weakness and all radiance lost. */
    public static void grieve(ServerPlayer sp) {
        var params = flaw();
        // Lasts grief_ticks, 1200 by default.
        sp.m_7292_(new MobEffectInstance(MobEffects.f_19613_,
                params.getInt("grief_ticks", 1200), 0));
        setRadiance(sp, 0f);
        sp.m_284548_().m_5594_(null, sp.m_20183_(),
                SoundEvents.f_12229_, SoundSource.PLAYERS, 1.0f, 0.6f);
        Spell.say(sp, "aspect.shadowslave.radiant_queen.grief");
    }

    private static float bondScale(ServerPlayer sp, LivingEntity partner) {
        // The bond doubles by default (god_bond) when the partner is a player who passes
        // GodIncarnate.is; otherwise the scale is 1.
        return partner instanceof ServerPlayer p && GodIncarnate.is(p)
                ? flaw().getFloat("god_bond", 2f) : 1f;
    }

    /** Damage dealt by her bonded partner, raised by the bond. */
    public static float partnerDealt(ServerPlayer queen, LivingEntity partner, float amount) {
        // For example, 10 damage with bond_damage 0.1 becomes 11, and becomes 12 with a scale of
        // 2.
        return amount * (1f + flaw().getFloat("bond_damage", 0.1f)
                * bondScale(queen, partner));
    }

    /** Her bonded partner is struck - shielded in proportion to her radiance. */
    public static float partnerTaken(ServerPlayer queen, LivingEntity partner, float amount) {
        // The cut grows with her radiance and is capped at 0.8. At radiance 50 and scale 1 the cut
        // is 0.1, so 10 damage becomes 9. At radiance 100 and scale 2 it is 0.4, so 10 becomes 6.
        float cut = flaw().getFloat("bond_shield", 0.2f) * bondScale(queen, partner)
                * radiance(queen) / 100f;
        return amount * (1f - Math.min(0.8f, cut));
    }

    @Override
    public boolean use(ServerPlayer sp, SoulData data, int slot,
                       AspectTuning.Ability ability,
                       AspectTuning tuning) {
        // Blocks every slot while she is an egg, in the cocoon, or rising.
        if (wrapped(sp) || Buffs.active(sp, RISE)) {
            Spell.whisper(sp, "aspect.shadowslave.radiant_queen.wrapped");
            return false;
        }
        // At 100 radiance her next ability costs her nothing
        boolean free = slot < 4 && radiance(sp) >= 100f;
        boolean done = switch (slot) {
            case 0 -> glowPulse(sp, ability);
            case 1 -> wingGale(sp, ability);
            case 2 -> stingerLance(sp, ability);
            case 3 -> auroraVeil(sp, ability);
            case 4 -> {
                // This is the branch costMultiplier makes cost nothing. It yields false even when
                // the glare fires, because the glare takes its own essence and sets its own
                // cooldown.
                if (sp.m_6144_() && data.getRank().atLeast(Rank.SACRED)) {
                    eyespotGlare(sp, data, tuning.flaw());
                    yield false;
                }
                yield lastLight(sp, ability);
            }
            default -> false;
        };
        if (done && free) {
            setRadiance(sp, radiance(sp) - tuning.flaw().getFloat("free_spend", 50f));
        }
        return done;
    }

    @Override
    public float costMultiplier(ServerPlayer sp, SoulData data, int slot) {
        // The glare pays its own essence cost
        if (slot == 4 && sp.m_6144_()
                && data.getRank().atLeast(Rank.SACRED)) return 0f;
        // Matches the free check in use: slots 0–3 cost nothing at 100 radiance, measured before
        // the cast.
        return slot < 4 && radiance(sp) >= 100f ? 0f : 1f;
    }

    /**
     * Always returns true, even when no enemy is in range.
     */
    private boolean glowPulse(ServerPlayer sp, AspectTuning.Ability ability) {
        ServerLevel level = sp.m_284548_();
        float r = ability.getFloat("radius", 12f);
        for (LivingEntity e : Ascended.enemies(sp, sp.m_20182_(), r)) {
            e.m_147207_(new MobEffectInstance(MobEffects.f_19610_,
                    ability.getInt("blind_ticks", 60), 0), sp);
            e.m_147207_(new MobEffectInstance(MobEffects.f_19619_,
                    ability.getInt("glow_ticks", 200), 0), sp);
            // A mob with a target has a 50% chance each pulse to drop it.
            if (e instanceof Mob m && m.m_5448_() != null
                    && sp.m_217043_().m_188501_() < 0.5f) m.m_6710_(null);
        }
        // Only a bright queen heals allies, by bright_heal each.
        if (bright(sp)) {
            for (LivingEntity a : MothKit.allies(sp, sp.m_20182_(), r)) {
                a.m_5634_(ability.getFloat("bright_heal", 4f));
            }
        }
        level.m_8767_(ParticleTypes.f_123747_, sp.m_20185_(), sp.m_20186_() + 1, sp.m_20189_(),
                1, 0, 0, 0, 0);
        Ascended.ring(level, sp.m_20182_().m_82520_(0, 1, 0), r * 0.5, MothKit.WHITE_GOLD, 40);
        Ascended.ring(level, sp.m_20182_().m_82520_(0, 1, 0), r, ParticleTypes.f_123810_, 60);
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_11736_,
                SoundSource.PLAYERS, 1.5f, 1.8f);
        return true;
    }

    private boolean wingGale(ServerPlayer sp, AspectTuning.Ability ability) {
        // The gale and the veil both need whole wings.
        if (torn(sp)) {
            Spell.whisper(sp, "aspect.shadowslave.radiant_queen.no_wings");
            return false;
        }
        ServerLevel level = sp.m_284548_();
        Vec3 eye = sp.m_146892_();
        Vec3 look = sp.m_20154_();
        float range = ability.getFloat("range", 10f);
        float cone = ability.getFloat("cone", 0.5f);
        float push = ability.getFloat("push", 2f);
        for (LivingEntity e : Ascended.enemies(sp, eye, range)) {
            Vec3 to = e.m_20182_().m_82520_(0, e.m_20206_() / 2, 0).m_82546_(eye);
            // Skips anything at her eye, where the direction cannot be normalised, and anything
            // outside the cone. A dot product of at least 0.5 means within 60 degrees of her look.
            if (to.m_82556_() < 0.01 || to.m_82541_().m_82526_(look) < cone) continue;
            // A bright queen slams airborne enemies down instead of pushing and damaging them.
            if (bright(sp) && MothKit.airborne(e)) {
                MothKit.ground(e, ability.getFloat("down", 1.4f));
                continue;
            }
            // push is scaled by max(0.2, 1 − resist). With push 2 and resist 0.5 the horizontal
            // shove is 1.0, plus 0.45 upward. Even full resist still gets 0.4.
            double resist = e.m_21133_(Attributes.f_22278_);
            Vec3 v = new Vec3(to.f_82479_, 0, to.f_82481_).m_82541_()
                    .m_82490_(push * Math.max(0.2, 1 - resist)).m_82520_(0, 0.45, 0);
            e.m_20256_(e.m_20184_().m_82549_(v));
            e.f_19864_ = true;
            Ascended.hit(sp, e, ability.getFloat("damage", 2f));
        }
        // Turns projectiles in the cone along her look, except her allies'
        for (Projectile p : level.m_45976_(Projectile.class,
                new AABB(eye, eye).m_82400_(range))) {
            Vec3 to = p.m_20182_().m_82546_(eye);
            if (to.m_82556_() < 0.01 || to.m_82541_().m_82526_(look) < cone) continue;
            // Projectiles owned by her allies are left alone; projectiles with no owner are
            // turned.
            if (p.m_19749_() != null && MothKit.ally(sp, p.m_19749_())) continue;
            // The velocity is replaced rather than added to: it becomes her look times 1.2, plus
            // 0.2 upward.
            p.m_20256_(look.m_82490_(1.2).m_82520_(0, 0.2, 0));
            p.f_19864_ = true;
        }
        // Clears leaves in the cone
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        // Steps one block at a time along her look. The half-width is w = max(1, i/3), so it is 1
        // for steps 1–5, 2 for steps 6–8 and 3 for steps 9–10. Each step spans heights −2 to +1
        // around the line.
        for (int i = 1; i <= range; i++) {
            Vec3 c = eye.m_82549_(look.m_82490_(i));
            int w = Math.max(1, i / 3);
            for (int dx = -w; dx <= w; dx++) {
                for (int dy = -2; dy <= 1; dy++) {
                    for (int dz = -w; dz <= w; dz++) {
                        m.m_122169_(c.f_82479_ + dx, c.f_82480_ + dy, c.f_82481_ + dz);
                        if (level.m_8055_(m).m_204336_(BlockTags.f_13076_)) {
                            level.m_7731_(m, Blocks.f_50016_.m_49966_(), 3);
                        }
                    }
                }
            }
        }
        for (LivingEntity a : MothKit.allies(sp, eye.m_82549_(look.m_82490_(range / 2)), range / 2 + 1)) {
            a.m_20095_();
        }
        // Centred halfway along the gale with half its range.
        Earthwarden.scatterNear(level, eye.m_82549_(look.m_82490_(range / 2)), range / 2);
        for (int i = 1; i <= range; i += 2) {
            Vec3 c = eye.m_82549_(look.m_82490_(i));
            level.m_8767_(ParticleTypes.f_123796_, c.f_82479_, c.f_82480_, c.f_82481_, 6, i * 0.2, i * 0.15, i * 0.2, 0.08);
            level.m_8767_(MothKit.WHITE_GOLD, c.f_82479_, c.f_82480_, c.f_82481_, 3, i * 0.2, i * 0.15, i * 0.2, 0.0);
        }
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_11893_,
                SoundSource.PLAYERS, 2f, 1.2f);
        // Each gale costs gale_wing (10) from the wing meter, so repeated gales can tear her wings
        // through setWing.
        setWing(sp, wing(sp) - flaw().getFloat("gale_wing", 10f));
        Buffs.start(sp, GALE_FX, 10);
        return true;
    }

    /**
     * Dashes up to dash blocks. The trace from the eye sets the reach used to find an enemy, and
     * the trace from the feet limits how far her body moves.
     */
    private boolean stingerLance(ServerPlayer sp, AspectTuning.Ability ability) {
        ServerLevel level = sp.m_284548_();
        Vec3 start = sp.m_20182_();
        Vec3 look = sp.m_20154_();
        float dist = ability.getFloat("dash", 8f);
        Vec3 eye = sp.m_146892_();
        Vec3 wall = level.m_45547_(new ClipContext(eye, eye.m_82549_(look.m_82490_(dist)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, sp)).m_82450_();
        // The same line traced from her feet, where the dash is applied
        Vec3 floor = level.m_45547_(new ClipContext(start, start.m_82549_(look.m_82490_(dist)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, sp)).m_82450_();
        // The first enemy along the line ends the dash and is struck
        double reach = wall.m_82554_(eye);
        LivingEntity hit = null;
        double best = reach;
        // The sphere at the segment's midpoint, with radius reach/2 + 2, covers the whole line.
        // Each enemy is projected onto the look (t) and kept if it lies ahead, no farther than the
        // best so far, and within half its width plus 1 of the line. best keeps shrinking, so the
        // nearest enemy wins.
        for (LivingEntity e : Ascended.enemies(sp, eye.m_82549_(look.m_82490_(reach / 2)), reach / 2 + 2)) {
            Vec3 c = e.m_20182_().m_82520_(0, e.m_20206_() / 2, 0);
            double t = c.m_82546_(eye).m_82526_(look);
            if (t <= 0 || t > best) continue;
            if (c.m_82554_(eye.m_82549_(look.m_82490_(t))) > e.m_20205_() / 2 + 1) continue;
            best = t;
            hit = e;
        }
        // Stops 1.2 short of a hit or 0.6 short of the wall, never past the feet trace minus 0.6,
        // and never negative. For example, an enemy at 5 with clear traces gives a travel of 3.8.
        // With no enemy and walls at 8, the travel is 7.4.
        double travel = Math.max(0, Math.min(hit != null ? best - 1.2 : reach - 0.6,
                floor.m_82554_(start) - 0.6));
        Vec3 end = start.m_82549_(look.m_82490_(travel));
        Ascended.line(level, start.m_82520_(0, 1, 0), end.m_82520_(0, 1, 0), MothKit.WHITE_GOLD);
        sp.m_6021_(end.f_82479_, end.f_82480_, end.f_82481_);
        sp.f_19789_ = 0;
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_12517_,
                SoundSource.PLAYERS, 1.5f, 1.3f);
        // A miss still counts as a cast, but grants no radiance.
        if (hit == null) return true;
        Ascended.hit(sp, hit, ability.getFloat("damage", 14f));
        // Each hit grants stinger_radiance, 5 by default.
        setRadiance(sp, radiance(sp) + flaw().getFloat("stinger_radiance", 5f));
        Vec3 at = hit.m_20182_();
        // Airborne victims are dropped to the first block up to 64 below them and pinned there.
        if (MothKit.airborne(hit)) {
            Vec3 down = level.m_45547_(new ClipContext(at, at.m_82520_(0, -64, 0),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, hit)).m_82450_();
            at = down;
            hit.m_6021_(at.f_82479_, at.f_82480_, at.f_82481_);
            MothKit.ground(hit, 1);
        }
        // The pin and the effect applied below both last pin_ticks, 40 by default.
        PINNED.put(hit.m_20148_(), new Pin(sp.m_20148_(), at,
                level.m_46467_() + ability.getInt("pin_ticks", 40)));
        hit.m_147207_(new MobEffectInstance(MobEffects.f_19597_,
                ability.getInt("pin_ticks", 40), 9, false, false), sp);
        // Only a bright queen's lance leaves a bleed, lasting bleed_ticks (100).
        if (bright(sp)) {
            BLEEDING.put(hit.m_20148_(), new Bleed(sp.m_20148_(),
                    level.m_46467_() + ability.getInt("bleed_ticks", 100)));
        }
        level.m_8767_(ParticleTypes.f_123797_, at.f_82479_, at.f_82480_ + 1, at.f_82481_, 20, 0.3, 0.4, 0.3, 0.2);
        level.m_5594_(null, hit.m_20183_(), SoundEvents.f_12514_,
                SoundSource.PLAYERS, 1.5f, 0.8f);
        return true;
    }

    /** Holds her pinned creatures in place and ticks the bleeds she caused. */
    private static void tickPins(ServerPlayer sp, AspectTuning.Ability lance) {
        ServerLevel level = sp.m_284548_();
        long now = level.m_46467_();
        var it = PINNED.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            Pin p = e.getValue();
            if (!p.owner().equals(sp.m_20148_())) continue;
            Entity t = level.m_8791_(e.getKey());
            if (now >= p.until() || !(t instanceof LivingEntity le) || !le.m_6084_()) {
                it.remove();
                continue;
            }
            // Snaps the victim back when it drifts more than 0.2 blocks (0.04 squared), and zeroes
            // its velocity every tick.
            if (le.m_20182_().m_82557_(p.at()) > 0.04) {
                le.m_6021_(p.at().f_82479_, p.at().f_82480_, p.at().f_82481_);
            }
            le.m_20256_(Vec3.f_82478_);
        }
        var bi = BLEEDING.entrySet().iterator();
        while (bi.hasNext()) {
            var e = bi.next();
            if (!e.getValue().owner().equals(sp.m_20148_())) continue;
            Entity t = level.m_8791_(e.getKey());
            if (now >= e.getValue().until() || !(t instanceof LivingEntity le) || !le.m_6084_()) {
                bi.remove();
                continue;
            }
            // Fires on game times divisible by 20, not counted from each bleed's start. A 100-tick
            // bleed therefore lands about five hits of bleed_damage, and f_19802_ is zeroed before
            // each hit.
            if (now % 20 == 0) {
                le.f_19802_ = 0;
                le.m_6469_(sp.m_269291_().m_269104_(sp, sp), lance.getFloat("bleed_damage", 2f));
                level.m_8767_(MothKit.dust(0xB01818, 1f), le.m_20185_(),
                        le.m_20186_() + le.m_20206_() * 0.6, le.m_20189_(), 6, 0.2, 0.2, 0.2, 0.0);
            }
        }
    }

    private boolean auroraVeil(ServerPlayer sp, AspectTuning.Ability ability) {
        if (torn(sp)) {
            Spell.whisper(sp, "aspect.shadowslave.radiant_queen.no_wings");
            return false;
        }
        float need = ability.getFloat("radiance_cost", 30f);
        // At 100 radiance nothing is deducted here; use then takes free_spend instead. Otherwise,
        // for example, 40 radiance pays 30 and drops to 10.
        if (radiance(sp) < need && radiance(sp) < 100f) {
            Spell.whisper(sp, "aspect.shadowslave.radiant_queen.no_radiance", (int) need);
            return false;
        }
        if (radiance(sp) < 100f) setRadiance(sp, radiance(sp) - need);
        Buffs.start(sp, VEIL, ability.getInt("duration", 160));
        // veiling reads this set; tick removes her from it once the VEIL buff ends.
        VEILS.add(sp.m_20148_());
        // The veil also costs veil_wing from her wings.
        setWing(sp, wing(sp) - flaw().getFloat("veil_wing", 10f));
        sp.m_284548_().m_5594_(null, sp.m_20183_(),
                SoundEvents.f_11739_, SoundSource.PLAYERS, 2f, 1.2f);
        Spell.whisper(sp, "aspect.shadowslave.radiant_queen.veil");
        return true;
    }

    /** Veil particles; every second heals allies inside and dazzles enemies looking at her. */
    private static void tickVeil(ServerPlayer sp, AspectTuning.Ability ability) {
        ServerLevel level = sp.m_284548_();
        float r = ability.getFloat("radius", 6f);
        // Ring of light above her
        if (sp.f_19797_ % 3 == 0) {
            for (int i = 0; i < 16; i++) {
                double ang = i * Math.PI / 8 + sp.f_19797_ * 0.03;
                double y = sp.m_20186_() + 2.6 + Math.sin(i * 0.8) * 0.2;
                level.m_8767_(i % 2 == 0 ? MothKit.WHITE_GOLD : MothKit.SUN,
                        sp.m_20185_() + Math.cos(ang) * r * 0.8, y,
                        sp.m_20189_() + Math.sin(ang) * r * 0.8, 1, 0, 0, 0, 0);
            }
            level.m_8767_(ParticleTypes.f_123810_, sp.m_20185_(), sp.m_20186_() + 2.4, sp.m_20189_(),
                    3, r * 0.5, 0.2, r * 0.5, 0.01);
        }
        // The heal and dazzle run only when the veil's remaining time is a multiple of 20, so
        // their rhythm follows the buff rather than the game clock.
        if (Buffs.remaining(sp, VEIL) % 20 != 0) return;
        for (LivingEntity a : MothKit.allies(sp, sp.m_20182_(), r)) {
            a.m_5634_(ability.getFloat("heal", 1f));
        }
        // Enemies looking straight at her are dazzled
        for (LivingEntity e : Ascended.enemies(sp, sp.m_20182_(),
                ability.getFloat("dazzle_range", 16f))) {
            Vec3 toMe = sp.m_146892_().m_82546_(e.m_146892_());
            // Dazzles an enemy only if its look points within about 32 degrees of her (dot product
            // ≥ 0.85) and it can see her.
            if (toMe.m_82556_() < 0.01
                    || e.m_20154_().m_82526_(toMe.m_82541_()) < 0.85
                    || !e.m_142582_(sp)) continue;
            e.m_147207_(new MobEffectInstance(MobEffects.f_19604_,
                    ability.getInt("dazzle_ticks", 60), 0), sp);
        }
    }

    /** The queen whose active veil covers this ally, if any. */
    public static ServerPlayer veiling(LivingEntity victim) {
        // Checks VEILS in HashSet order and returns the first queen who is online in the victim's
        // level, still has the veil, is within the fourth ability's radius, and counts the victim
        // as an ally. When several queens qualify, which one is returned is unspecified.
        if (VEILS.isEmpty()
                || !(victim.m_9236_() instanceof ServerLevel level)) return null;
        for (UUID q : VEILS) {
            var queen = MothKit.online(level.m_7654_(), q);
            if (!(queen instanceof ServerPlayer sp)
                    || sp.m_9236_() != level
                    || !Buffs.active(sp, VEIL)
                    || sp.m_20270_(victim) > tuning().fourth().getFloat("radius", 6f)
                    || !MothKit.ally(sp, victim)) continue;
            return sp;
        }
        return null;
    }

    private boolean lastLight(ServerPlayer sp, AspectTuning.Ability ability) {
        // Needs the partner within bond range; burst later uses a wider range.
        LivingEntity partner = partnerNear(sp);
        if (partner == null) {
            Spell.whisper(sp, "aspect.shadowslave.radiant_queen.no_partner");
            return false;
        }
        // The RISE buff blocks abilities, the cocoon and flight. tick runs burst once it ends.
        Buffs.start(sp, RISE, ability.getInt("rise_ticks", 60));
        // Snapshot taken because radiance keeps changing through tickSecond during the rise, and
        // burst zeroes it.
        RISE_RADIANCE.put(sp.m_20148_(), Math.round(radiance(sp)));
        sp.m_7292_(new MobEffectInstance(MobEffects.f_19620_,
                ability.getInt("rise_ticks", 60), 1, false, false, false));
        sp.m_7292_(new MobEffectInstance(MobEffects.f_19606_,
                ability.getInt("rise_ticks", 60), 4, false, false, false));
        ServerLevel level = sp.m_284548_();
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_11736_,
                SoundSource.PLAYERS, 3f, 0.6f);
        Spell.say(sp, "aspect.shadowslave.radiant_queen.last_light");
        return true;
    }

    /**
     * Particles only; the end of the rise is handled by burst through tick.
     */
    private static void tickRise(ServerPlayer sp) {
        ServerLevel level = sp.m_284548_();
        level.m_8767_(MothKit.SUN, sp.m_20185_(), sp.m_20186_() + 1, sp.m_20189_(),
                10, 0.5, 0.8, 0.5, 0.02);
        level.m_8767_(ParticleTypes.f_123810_, sp.m_20185_(), sp.m_20186_() + 1, sp.m_20189_(),
                4, 0.6, 0.6, 0.6, 0.05);
    }

    /** Ends Last Light: crowns the partner, then she becomes an egg or burns out. */
    private static void burst(ServerPlayer sp, SoulData data) {
        // Radiance is zeroed before the partner check, so it is lost even when nobody is crowned.
        // The partner may be as far as the fifth ability's range plus 16, which is 48 blocks by
        // default.
        AspectTuning.Ability ability = tuning().fifth();
        ServerLevel level = sp.m_284548_();
        // Falls back to the current radiance when no snapshot exists.
        int spent = RISE_RADIANCE.getOrDefault(sp.m_20148_(), Math.round(radiance(sp)));
        RISE_RADIANCE.remove(sp.m_20148_());
        setRadiance(sp, 0f);
        LivingEntity partner = partner(sp);
        if (partner == null
                || partner.m_20270_(sp) > ability.getFloat("range", 32f) + 16) {
            Spell.whisper(sp, "aspect.shadowslave.radiant_queen.no_partner");
            return;
        }
        Vec3 from = sp.m_20182_().m_82520_(0, 1, 0);
        Vec3 to = partner.m_20182_().m_82520_(0, partner.m_20206_(), 0);
        level.m_8767_(MothKit.SUN, from.f_82479_, from.f_82480_, from.f_82481_, 200, 1.5, 1.5, 1.5, 0.1);
        level.m_8767_(ParticleTypes.f_123747_, from.f_82479_, from.f_82480_, from.f_82481_, 1, 0, 0, 0, 0);
        Ascended.line(level, from, to, MothKit.SUN);
        level.m_8767_(ParticleTypes.f_123782_, to.f_82479_, to.f_82480_ + 1, to.f_82481_, 80, 0.8, 0.5, 0.8, 0);
        level.m_8767_(ParticleTypes.f_123790_, to.f_82479_, to.f_82480_ + 1, to.f_82481_, 80, 0.8, 0.5, 0.8, 0);
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_11930_,
                SoundSource.PLAYERS, 3f, 0.7f);
        // The full crown needs the snapshot to be 100. Because it is rounded, 99.6 counts as full
        // and gets 1800 ticks instead of 1200.
        int ticks = spent >= 100 ? ability.getInt("crown_ticks_full", 1800)
                : ability.getInt("crown_ticks", 1200);
        // Stores her uuid, the partner's dimension, and an expiry in game time on her level's
        // clock.
        CROWNS.put(partner.m_20148_(), new Crown(sp.m_20148_(), partner.m_9236_().m_46472_(),
                level.m_46467_() + ticks));
        if (partner instanceof ServerPlayer p) {
            // A crowned player has all five ability cooldowns cleared and synced. A GodIncarnate
            // partner also has its heat reset.
            SoulDataHelper.get(p).ifPresent(pd -> {
                for (int i = 0; i < 5; i++) pd.setCooldown(i, 0);
            });
            Abilities.sync(p, true);
            if (GodIncarnate.is(p)) GodIncarnate.setHeat(p, 0f);
            Spell.say(p, "aspect.shadowslave.radiant_queen.crowned", sp.m_5446_());
            // Grant the memory and record which queen crowned them
            if (Memories.grant(p, ASHEN, true)
                    || SoulDataHelper.get(p)
                            .map(d -> d.ownedMemory(ASHEN) != null).orElse(false)) {
                // Written when the grant succeeds or the memory was already owned.
                MothKit.persisted(p).m_128362_(ASHEN_QUEEN, sp.m_20148_());
            }
        }
        // Divine rank survives as an egg; below that she burns out
        if (data.getRank().atLeast(Rank.DIVINE)) {
            becomeEgg(sp);
        } else {
            Spell.say(sp, "aspect.shadowslave.radiant_queen.burned_out");
            // Float.MAX_VALUE damage kills her outright.
            sp.m_6469_(sp.m_269291_().m_287172_(), Float.MAX_VALUE);
        }
    }

    /**
     * Sets egg health, clears any earlier broken flag, and anchors her on the ground beneath her.
     * The effect applied here is removed by hatch or by a broken egg.
     */
    private static void becomeEgg(ServerPlayer sp) {
        var params = flaw();
        Buffs.start(sp, EGG, params.getInt("egg_ticks", 600));
        EGG_HP.put(sp.m_20148_(), params.getFloat("egg_health", 30f));
        EGG_BROKEN.remove(sp.m_20148_());
        ServerLevel level = sp.m_284548_();
        // Traces up to 64 blocks down, stopping at fluids too; if nothing is hit, the trace's end
        // point is used.
        Vec3 ground = level.m_45547_(new ClipContext(sp.m_20182_(),
                sp.m_20182_().m_82520_(0, -64, 0), ClipContext.Block.COLLIDER,
                ClipContext.Fluid.ANY, sp)).m_82450_();
        ANCHOR.put(sp.m_20148_(), ground);
        sp.m_6021_(ground.f_82479_, ground.f_82480_, ground.f_82481_);
        // Removes the effect that lastLight applied for the rise.
        sp.m_21195_(MobEffects.f_19620_);
        land(sp);
        sp.m_7292_(new MobEffectInstance(MobEffects.f_19609_,
                params.getInt("egg_ticks", 600), 0, false, false, false));
        Spell.say(sp, "aspect.shadowslave.radiant_queen.egg");
    }

    /** Holds a wrapped queen at her anchor and draws the egg or cocoon around her. */
    private static void tickWrapped(ServerPlayer sp) {
        // If no anchor exists, her current position becomes one. She is snapped back when she
        // drifts more than 0.1 blocks, and her velocity is zeroed every tick.
        Vec3 at = ANCHOR.computeIfAbsent(sp.m_20148_(), k -> sp.m_20182_());
        if (sp.m_20182_().m_82557_(at) > 0.01) {
            sp.m_6021_(at.f_82479_, at.f_82480_, at.f_82481_);
        }
        sp.m_20256_(Vec3.f_82478_);
        sp.f_19789_ = 0;
        if (sp.f_19797_ % 3 != 0) return;
        ServerLevel level = sp.m_284548_();
        boolean egg = Buffs.active(sp, EGG);
        for (int i = 0; i < 10; i++) {
            double ang = i * Math.PI / 5 + sp.f_19797_ * 0.05;
            double y = (i % 5) * 0.4;
            // The egg's radius swells and narrows with height. At y = 0 it is about 0.24, at y =
            // 0.8 about 0.69, and at y = 1.6 about 0.40. The cocoon stays at a flat 0.45.
            double r = egg ? 0.55 * Math.sin(Math.PI * (y + 0.1) / 2) + 0.15 : 0.45;
            level.m_8767_(egg ? MothKit.WHITE_GOLD : ParticleTypes.f_123796_,
                    at.f_82479_ + Math.cos(ang) * r, at.f_82480_ + 0.1 + y, at.f_82481_ + Math.sin(ang) * r,
                    1, 0, 0, 0, 0);
        }
        if (egg) {
            level.m_8767_(ParticleTypes.f_123810_, at.f_82479_, at.f_82480_ + 1, at.f_82481_, 1,
                    0.2, 0.4, 0.2, 0.01);
        } else {
            level.m_8767_(ParticleTypes.f_123803_, at.f_82479_, at.f_82480_ + 2, at.f_82481_, 2, 0.3, 0.1, 0.3, 0);
        }
    }

    /**
     * Called by tick once EGG ends; the anchor and egg health are cleared either way.
     */
    private static void hatch(ServerPlayer sp) {
        ANCHOR.remove(sp.m_20148_());
        EGG_HP.remove(sp.m_20148_());
        if (EGG_BROKEN.remove(sp.m_20148_())) return; // a broken egg does not hatch
        sp.m_21195_(MobEffects.f_19609_);
        // Health is restored to hatch_health of maximum, with a floor of 1. For example, a maximum
        // of 20 gives 10.
        sp.m_21153_(Math.max(1f, sp.m_21233_() * flaw().getFloat("hatch_health", 0.5f)));
        ServerLevel level = sp.m_284548_();
        level.m_8767_(MothKit.SUN, sp.m_20185_(), sp.m_20186_() + 1, sp.m_20189_(),
                120, 0.8, 1.0, 0.8, 0.1);
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_12535_,
                SoundSource.PLAYERS, 2f, 0.7f);
        Spell.say(sp, "aspect.shadowslave.radiant_queen.hatched");
    }

    /** Wraps her in a silk cocoon on its own cooldown; her wings are restored when it ends. */
    public static boolean useSilk(ServerPlayer sp) {
        // Returns false only when she is not the queen; the blocked and cooldown paths still
        // return true and so consume the use.
        if (!is(sp)) return false;
        if (wrapped(sp) || Buffs.active(sp, RISE)) return true;
        var params = flaw();
        long now = sp.m_284548_().m_46467_();
        long ready = MothKit.persisted(sp).m_128454_(SILK_READY);
        if (now < ready) {
            // Seconds are rounded up, so 25 ticks shows as 2.
            Spell.whisper(sp, "ability.shadowslave.cooldown",
                    (int) ((ready - now + 19) / 20));
            return true;
        }
        // The cooldown starts at use, not when the cocoon ends.
        MothKit.persisted(sp).m_128356_(SILK_READY, now + params.getInt("silk_cooldown", 3600));
        Buffs.start(sp, COCOON, params.getInt("silk_ticks", 200));
        // Anchored where she stands, unlike the egg, which drops to the ground. Her wings are set
        // to 100 when the cocoon ends in tick.
        ANCHOR.put(sp.m_20148_(), sp.m_20182_());
        land(sp);
        sp.m_284548_().m_5594_(null, sp.m_20183_(),
                SoundEvents.f_12642_, SoundSource.PLAYERS, 2f, 0.7f);
        Spell.whisper(sp, "aspect.shadowslave.radiant_queen.silk");
        return true;
    }

    /** Crouched fifth ability: frightens and freezes enemies in view that are facing her. */
    private static void eyespotGlare(ServerPlayer sp, SoulData data,
                                     AspectTuning.Params params) {
        long now = sp.m_284548_().m_46467_();
        long ready = MothKit.persisted(sp).m_128454_(GLARE_READY);
        if (now < ready) {
            Spell.whisper(sp, "ability.shadowslave.cooldown",
                    (int) ((ready - now + 19) / 20));
            return;
        }
        // The essence cost is scaled by Transformations.costScale. The message rounds the need up
        // and shows current essence truncated.
        float cost = params.getFloat("glare_cost", 60f) * Transformations.costScale(sp);
        if (data.getEssence() < cost) {
            Spell.whisper(sp, "ability.shadowslave.no_essence",
                    (int) Math.ceil(cost), (int) data.getEssence());
            return;
        }
        data.setEssence(data.getEssence() - cost);
        MothKit.persisted(sp).m_128356_(GLARE_READY, now + params.getInt("glare_cooldown", 1200));
        ServerLevel level = sp.m_284548_();
        Vec3 eye = sp.m_146892_();
        Vec3 look = sp.m_20154_();
        float range = params.getFloat("glare_range", 20f);
        int frozen = 0;
        for (LivingEntity e : Ascended.enemies(sp, eye, range)) {
            Vec3 to = e.m_146892_().m_82546_(eye);
            // The enemy must be within about 45 degrees of her look (dot product ≥ 0.707) and
            // visible to her. It must also face her, with its look at a dot product of at least
            // 0.3 toward her.
            if (to.m_82556_() < 0.01 || to.m_82541_().m_82526_(look) < 0.707
                    || !sp.m_142582_(e)
                    || e.m_20154_().m_82526_(to.m_82541_().m_82490_(-1)) < 0.3) continue;
            LightsBeyond.addFear(e, params.getInt("glare_fear", 3));
            // Bosses are only slowed; everything else is pinned and weakened
            boolean boss = e instanceof WorldBossEntity
                    || e.m_6095_().m_204039_(Tags.EntityTypes.BOSSES)
                    || e.m_19880_().contains("shadowslave.nightmare_boss");
            // Bosses get a weaker effect (amplifier 1). Everything else gets amplifier 9, a pin at
            // its current position, and a second effect.
            int ticks = params.getInt("glare_ticks", 40);
            e.m_147207_(new MobEffectInstance(MobEffects.f_19597_,
                    ticks, boss ? 1 : 9, false, true), sp);
            if (!boss) {
                PINNED.put(e.m_20148_(), new Pin(sp.m_20148_(), e.m_20182_(), now + ticks));
                e.m_147207_(new MobEffectInstance(MobEffects.f_19613_,
                        ticks, 1, false, true), sp);
            }
            // Bosses are counted too.
            frozen++;
        }
        // Two eyespots at her shoulders
        double yaw = Math.toRadians(sp.m_146908_());
        // A vector across her shoulders taken from her yaw. s = −1 and +1 place the spots 1.2
        // blocks to either side, at height 1.5 and 0.3 behind her.
        Vec3 right = new Vec3(-Math.cos(yaw), 0, -Math.sin(yaw));
        for (int s = -1; s <= 1; s += 2) {
            Vec3 spot = sp.m_20182_().m_82520_(0, 1.5, 0).m_82549_(right.m_82490_(s * 1.2))
                    .m_82546_(look.m_82490_(0.3));
            level.m_8767_(MothKit.dust(0x202020, 2.0f),
                    spot.f_82479_, spot.f_82480_, spot.f_82481_, 12, 0.15, 0.15, 0.15, 0);
            level.m_8767_(MothKit.SUN, spot.f_82479_, spot.f_82480_, spot.f_82481_,
                    20, 0.3, 0.3, 0.3, 0);
        }
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_11880_,
                SoundSource.PLAYERS, 1f, 1.5f);
        Spell.whisper(sp, "aspect.shadowslave.radiant_queen.glare", frozen);
        // Synced after essence and the glare's timer have changed.
        Abilities.sync(sp, true);
    }

    @Override
    public float onDealDamage(ServerPlayer sp, LivingEntity target, DamageSource source,
                              float amount, AspectTuning tuning) {
        // Uses the same formula as partnerDealt, but applies it to her own damage while her
        // partner is in bond range.
        LivingEntity partner = partnerNear(sp);
        if (partner != null) {
            amount *= 1f + tuning.flaw().getFloat("bond_damage", 0.1f)
                    * bondScale(sp, partner);
        }
        return amount;
    }

    @Override
    public boolean ignoresDamage(ServerPlayer sp, DamageSource source) {
        return false;
    }

    @Override
    public float onTakeDamage(ServerPlayer sp, DamageSource source, float amount,
                              AspectTuning tuning) {
        // Damage that bypasses invulnerability is left untouched
        if (source.m_269533_(DamageTypeTags.f_268738_)) return amount;
        var params = tuning.flaw();
        // While she is an egg, hits drain egg health and return 0. With 30 egg health, a 12 hit
        // leaves 18. A later 20 hit takes it to −2, which breaks the egg.
        if (Buffs.active(sp, EGG)) {
            // The egg absorbs hits until its own health runs out
            float hp = EGG_HP.getOrDefault(sp.m_20148_(), params.getFloat("egg_health", 30f))
                    - amount;
            EGG_HP.put(sp.m_20148_(), hp);
            sp.m_284548_().m_5594_(null, sp.m_20183_(),
                    SoundEvents.f_12534_, SoundSource.PLAYERS, 1.5f, 0.8f);
            // EGG_BROKEN.add is true only the first time, so the break runs once. Ending EGG here
            // lets tick call hatch on its next run, and hatch returns early because of this flag.
            if (hp <= 0 && EGG_BROKEN.add(sp.m_20148_())) {
                Buffs.end(sp, EGG);
                sp.m_21195_(MobEffects.f_19609_);
                Spell.say(sp, "aspect.shadowslave.radiant_queen.egg_broken");
                return 1000f; // the egg shatters; hatching is skipped
            }
            return 0f;
        }
        if (Buffs.active(sp, COCOON)) {
            // With the default 0.7, 10 damage becomes 3. This reduced amount is then used for the
            // wing loss.
            amount *= 1f - params.getFloat("silk_reduction", 0.7f);
        }
        // Only one wing cost applies per hit: explosion-tagged damage costs 2×, the fall damage
        // type 1×, and otherwise any hit while flying or airborne 3×. For example, 5 damage while
        // flying costs 15 wing.
        float w = wing(sp);
        if (source.m_269533_(DamageTypeTags.f_268415_)) {
            w -= amount * params.getFloat("explosion_wing", 2f);
        } else if (source.m_276093_(DamageTypes.f_268671_)) {
            w -= amount * params.getFloat("fall_wing", 1f);
        } else if (sp.m_150110_().f_35935_ || MothKit.airborne(sp)) {
            w -= amount * params.getFloat("flying_wing", 3f);
        }
        if (w != wing(sp)) setWing(sp, w);
        // Applied after the wing update, so the hit that tears her wings is itself raised.
        if (torn(sp)) amount *= params.getFloat("torn_taken", 1.2f);
        // Monster Zero and mobs allied to one hit her harder
        Entity attacker = source.m_7639_();
        // The attacker is a rival if it is a MonsterZero player, or a mob whose Allies owner is an
        // online MonsterZero player.
        boolean rival = attacker instanceof ServerPlayer p
                && MonsterZero.is(p);
        if (!rival && attacker instanceof Mob m) {
            UUID owner = Allies.allyOf(m);
            rival = owner != null
                    && MothKit.online(sp.f_8924_, owner) instanceof ServerPlayer o
                    && MonsterZero.is(o);
        }
        if (rival) {
            amount *= params.getFloat("rival_taken", 1.3f);
        }
        return amount;
    }

    @Override
    public float essenceRegenMultiplier(ServerPlayer sp, SoulData data,
                                        AspectTuning tuning) {
        // Essence does not regenerate while she is an egg.
        return Buffs.active(sp, EGG) ? 0f : 1f;
    }

    @Override
    public void tick(ServerPlayer sp, SoulData data, AspectTuning tuning) {
        var params = tuning.flaw();
        // React to timed buffs that ended since the last tick
        UUID id = sp.m_20148_();
        // Each key present last tick but inactive now triggers its end handler exactly once.
        // Active keys are then recorded again for the next tick.
        Set<String> was = WAS.computeIfAbsent(id, k -> new HashSet<>());
        // burst may start a new egg through becomeEgg; the loop below records EGG so that its end
        // is caught later.
        if (was.remove(RISE) && !Buffs.active(sp, RISE)) burst(sp, data);
        if (was.remove(EGG) && !Buffs.active(sp, EGG)) hatch(sp);
        if (was.remove(COCOON) && !Buffs.active(sp, COCOON)) {
            ANCHOR.remove(id);
            setWing(sp, 100f);
            Spell.whisper(sp, "aspect.shadowslave.radiant_queen.silk_done");
        }
        if (was.remove(VEIL) && !Buffs.active(sp, VEIL)) VEILS.remove(id);
        for (String k : new String[]{RISE, EGG, COCOON, VEIL}) {
            if (Buffs.active(sp, k)) was.add(k);
        }
        if (Buffs.active(sp, RISE)) tickRise(sp);
        if (wrapped(sp)) tickWrapped(sp);
        if (Buffs.active(sp, VEIL)) tickVeil(sp, tuning.fourth());
        // Runs every tick whatever her state, with the lance's parameters for bleed damage.
        tickPins(sp, tuning.tertiary());
        // Every fifth tick her glow is 15 while transformed, otherwise glow_light (12), and 8
        // while she is an egg.
        if (sp.f_19797_ % 5 == 0 && !Buffs.active(sp, EGG)) {
            MothKit.glow(sp, dawn(sp) ? 15
                    : params.getInt("glow_light", 12));
        } else if (Buffs.active(sp, EGG) && sp.f_19797_ % 5 == 0) {
            MothKit.glow(sp, 8); // dimmer glow while an egg
        }
        // Flight while her wings are whole and she is free to move
        boolean canFly = data.getRank().atLeast(Rank.AWAKENED)
                && !torn(sp) && !wrapped(sp) && !Buffs.active(sp, RISE);
        if (canFly && !MothKit.grounded(sp)) {
            MothKit.grantFlight(sp, FLIGHT);
            if (sp.m_150110_().f_35935_ && sp.f_19797_ % 2 == 0) {
                sp.m_284548_().m_8767_(dawn(sp) ? MothKit.SUN
                                : MothKit.WHITE_GOLD,
                        sp.m_20185_(), sp.m_20186_() + 1.1, sp.m_20189_(),
                        2, 0.7, 0.3, 0.7, 0.0);
            }
        } else land(sp);
        // Shimmer while transformed
        if (dawn(sp) && sp.f_19797_ % 4 == 0) {
            sp.m_284548_().m_8767_(ParticleTypes.f_123810_,
                    sp.m_20185_(), sp.m_20186_() + 1, sp.m_20189_(), 1, 0.5, 0.7, 0.5, 0.01);
        }
    }

    @Override
    public void tickSecond(ServerPlayer sp, SoulData data,
                           AspectTuning tuning) {
        var params = tuning.flaw();
        var tag = MothKit.persisted(sp);
        // The flag bits make the awaken message play once per persisted tag.
        int got = tag.m_128451_(GRANTED);
        if ((got & 4) == 0) {
            Spell.say(sp, "aspect.shadowslave.radiant_queen.awaken");
            sp.m_284548_().m_5594_(null, sp.m_20183_(),
                    SoundEvents.f_11736_, SoundSource.PLAYERS, 1f, 1.6f);
            got |= 4;
        }
        // The memory grant is retried each call until it succeeds or the memory is already owned.
        if ((got & 1) == 0
                && (Memories.grant(sp, SILK, true)
                        || data.ownedMemory(SILK) != null)) got |= 1;
        tag.m_128405_(GRANTED, got);
        ServerLevel level = sp.m_284548_();
        // Keep night vision topped up
        MobEffectInstance nv = sp.m_21124_(MobEffects.f_19611_);
        // Night vision is refreshed to 400 ticks whenever less than 240 remain.
        if (nv == null || nv.m_19557_() < 240) {
            sp.m_7292_(new MobEffectInstance(MobEffects.f_19611_, 400, 0, false, false, true));
        }
        // Reveal invisible enemies nearby
        for (LivingEntity e : Ascended.enemies(sp, sp.m_20182_(),
                params.getFloat("reveal_range", 16f))) {
            // Removes that effect from nearby enemies and passes false to m_6842_ on each.
            if (e.m_21023_(MobEffects.f_19609_)) e.m_21195_(MobEffects.f_19609_);
            e.m_6842_(false);
        }
        // Her BONDED_NEAR entry is rebuilt on each call and re-added only when her partner is near
        // and she is not an egg, so it can lag by one call.
        BONDED_NEAR.values().removeIf(q -> q.equals(sp.m_20148_()));
        LivingEntity partner = partnerNear(sp);
        float r = radiance(sp);
        float before = r;
        if (partner != null && !Buffs.active(sp, EGG)) {
            BONDED_NEAR.put(partner.m_20148_(), sp.m_20148_());
            float heal = params.getFloat("bond_heal", 1f) * bondScale(sp, partner);
            sp.m_5634_(heal);
            partner.m_5634_(heal);
            r += params.getFloat("bond_radiance", 1f);
            // The bond line is drawn only when f_19797_ % 60 falls below 20.
            if (sp.f_19797_ % 60 < 20) {
                Ascended.line(level, sp.m_20182_().m_82520_(0, 1, 0),
                        partner.m_20182_().m_82520_(0, partner.m_20206_() / 2, 0),
                        MothKit.dust(0xFFF4D0, 0.5f));
            }
        }
        int blockLight = level.m_45517_(LightLayer.BLOCK, sp.m_20183_());
        // For example, in sun with block light 12 and her partner near, she gains 2 + 1 + 1 = 4.
        // Dark time with block light of 11 or less drains 1, and torn wings drain 2 more.
        if (MothKit.inSun(sp)) r += params.getFloat("sun_radiance", 2f);
        if (blockLight >= params.getInt("light_at", 12)) r += params.getFloat("light_radiance", 1f);
        if (MothKit.darkTime(sp) && blockLight <= params.getInt("dark_at", 11)) {
            r -= params.getFloat("dark_drain", 1f);
        }
        if (torn(sp)) r -= params.getFloat("torn_drain", 2f);
        // While transformed radiance may rise but never ends below its starting value.
        if (dawn(sp)) r = Math.max(r, before); // radiance does not drop while transformed
        setRadiance(sp, r);
        // Wings regrow in sun, rain or water
        if (!MothKit.darkTime(sp) || sp.m_20069_()) {
            float grow = 0f;
            if (MothKit.inSun(sp)) grow = params.getFloat("sun_regrow", 2f);
            else if (sp.m_20069_() || level.m_46758_(sp.m_20183_().m_7494_())) grow = params.getFloat("rain_regrow", 1f);
            if (sp.m_20069_() && MothKit.darkTime(sp) && !level.m_46461_()) grow = 0f;
            if (grow > 0 && wing(sp) < 100f) setWing(sp, wing(sp) + grow);
        }
    }

    static void land(ServerPlayer sp) {
        MothKit.land(sp, FLIGHT);
    }

    @Override
    public void onLogout(ServerPlayer sp) {
        UUID id = sp.m_20148_();
        // Flight and glow are revoked first; an egg is hatched at once instead of waiting for the
        // buff to end.
        land(sp);
        MothKit.unglow(sp.m_20194_(), id);
        if (Buffs.active(sp, EGG)) hatchNow(sp);
        // Ends the buffs directly, so tick's end handlers such as burst do not run for this
        // logout.
        for (String k : new String[]{VEIL, RISE, EGG, COCOON, GALE_FX}) Buffs.end(sp, k);
        VEILS.remove(id);
        ANCHOR.remove(id);
        EGG_HP.remove(id);
        EGG_BROKEN.remove(id);
        RISE_RADIANCE.remove(id);
        WAS.remove(id);
        BONDED_NEAR.values().removeIf(q -> q.equals(id));
        // Pins and bleeds she owns are released, leaving other queens' entries.
        PINNED.values().removeIf(p -> p.owner().equals(id));
        BLEEDING.values().removeIf(b -> b.owner().equals(id));
        sp.m_21195_(MobEffects.f_19611_);
    }

    /**
     * Restores health like hatch, with a floor of 1, but without particles, sound or message.
     */
    private static void hatchNow(ServerPlayer sp) {
        sp.m_21195_(MobEffects.f_19609_);
        sp.m_21153_(Math.max(1f, sp.m_21233_() * flaw().getFloat("hatch_health", 0.5f)));
    }

    /**
     * Removing these keys lifts the bond wait and the cocoon and glare cooldowns.
     */
    public static void resetTimers(ServerPlayer sp) {
        var t = MothKit.persisted(sp);
        t.m_128473_(BOND_AT);
        t.m_128473_(SILK_READY);
        t.m_128473_(GLARE_READY);
    }

    public static boolean pinned(LivingEntity e) {
        // True while any queen's pin entry exists; an expired entry stays until its owner's
        // tickPins removes it.
        return PINNED.containsKey(e.m_20148_());
    }

    public static Component bondLine(ServerPlayer sp) {
        String n = partnerName(sp);
        // Empty when no partner name was stored.
        return n.isEmpty() ? Component.m_237119_() : Component.m_237113_(n);
    }
}
