/*
 * Implements the five abilities and passive reactions of one aspect for a server player, and use
 * sends each ability slot to its own private method. Per-player state lives in static UUID-keyed
 * collections. CRAWLING and SHORT_REST link the crawl toggle in use to the essence drain in
 * tickSecond and the cooldown write in tick. BURN_UNTIL holds the burn window that tick keeps up,
 * and SPLASHED rate-limits acid counters per attacker. Implant writes its owner and expiry into
 * the victim's persistent data, so the static death handler can raise a burster later. onLogout
 * drops one player's entries, and the server-stopping handler empties every collection.
 */
package com.talnolix.aspect.behavior;

import com.talnolix.TalnoLix;
import com.talnolix.aspect.Abilities;
import com.talnolix.aspect.AspectBehavior;
import com.talnolix.aspect.AspectTuning;
import com.talnolix.aspect.AspectTuningLoader;
import com.talnolix.aspect.Aspects;
import com.talnolix.aspect.HorrorSync;
import com.talnolix.aspect.Targeting;
import com.talnolix.aspect.Transformations;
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
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

/**
 * Perfect Organism aspect.
 *
 * <ul>
 *   <li><b>Inner Jaw</b> — acid bite on the looked-at target that also heals.</li>
 *   <li><b>Acid Tail</b> — lance that hits targets along a line.</li>
 *   <li><b>Wall Crawl</b> — toggle; drains essence every second while active, and
 *       turning it off refunds the ability's cost.</li>
 *   <li><b>Implant</b> — marks a target; if it dies while the mark lasts, a burster
 *       minion rises to fight for the owner.</li>
 *   <li><b>Hive Queen</b> — summons a ring of drone minions.</li>
 * </ul>
 *
 * Passive {@code acid_blood}: melee attackers are splashed with acid that hurts them
 * and wears their armour. Fire deals extra damage and, once set alight, keeps her
 * burning for a while. Darkness grants speed.
 */
@Mod.EventBusSubscriber(modid = "shadowslave")
public class PerfectOrganism implements AspectBehavior {

    /**
     * Id of the item that HorrorKit.gift hands out once, and that HorrorKit.carrying checks to
     * double acid strength.
     */
    public static final ResourceLocation CARAPACE = TalnoLix.id("acid_carapace");

    /**
     * Marker key that HorrorKit.gift uses to remember the carapace was already granted.
     */
    private static final String GRANTED = "shadowslave_perfect_organism";
    /**
     * Persistent-data keys on an implanted entity: the owner's UUID and the level time at which
     * the mark expires. implant writes them and onDeath reads them.
     */
    private static final String IMPLANT = "shadowslave_implant_owner";
    private static final String IMPLANT_UNTIL = "shadowslave_implant_until";
    /** Ability slot of Wall Crawl. */
    private static final int CRAWL_SLOT = 2;

    /**
     * Acid-green dust used for every acid effect; BLACK is near-black dust for the tail line and
     * the drone spawn points.
     */
    private static final DustParticleOptions ACID =
            new DustParticleOptions(new Vector3f(0.50f, 0.85f, 0.15f), 1.1f);
    private static final DustParticleOptions BLACK =
            new DustParticleOptions(new Vector3f(0.08f, 0.08f, 0.10f), 1.1f);

    /** Players currently wall-crawling; mirrored to clients via HorrorSync. */
    private static final Set<UUID> CRAWLING = new HashSet<>();
    /** Players whose crawl cooldown is set to a short rest on the next tick. */
    private static final Set<UUID> SHORT_REST = new HashSet<>();
    /**
     * Player UUID mapped to the level time at which the current burn window ends; tick creates,
     * extends and removes entries.
     */
    private static final Map<UUID, Long> BURN_UNTIL = new HashMap<>();
    /** Per-attacker rest so a flurry of hits doesn't melt the whole armour set at once. */
    private static final Map<UUID, Long> SPLASHED = new HashMap<>();

    /**
     * Slots 0 to 4 map to the five abilities, and any other slot returns false.
     */
    @Override
    public boolean use(ServerPlayer sp, SoulData data, int slot, AspectTuning.Ability a, AspectTuning tuning) {
        return switch (slot) {
            case 0 -> innerJaw(sp, data, a);
            case 1 -> tailLance(sp, data, a);
            case CRAWL_SLOT -> wallcrawl(sp, data, a);
            case 3 -> implant(sp, a);
            case 4 -> hiveQueen(sp, data, a);
            default -> false;
        };
    }

    @Override
    public void tickSecond(ServerPlayer sp, SoulData data, AspectTuning tuning) {
        // Runs every second, but the gift is only granted once per player, per the GRANTED marker.
        HorrorKit.gift(sp, data, GRANTED, CARAPACE, "aspect.shadowslave.perfect_organism.granted");

        AspectTuning.Params fl = tuning.flaw(); // shared: lighting + acid + fire flags, in the config
        // Light at the player's position at or below dark_light (default 7) gives a 40-tick effect
        // at amplifier dark_speed. Refreshing it each second, which is 20 ticks, keeps it from
        // lapsing between calls.
        if (sp.m_284548_().m_46803_(sp.m_20183_()) <= fl.getInt("dark_light", 7)) {
            sp.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 40, fl.getInt("dark_speed", 0), false, false, true));
        }

        // crawling drains essence every second
        if (CRAWLING.contains(sp.m_20148_())) {
            // The drain falls back to 0.5 per second when the config has no tertiary ability
            // block.
            float drain = tuning.tertiary() != null
                    ? tuning.tertiary().getFloat("drain_per_second", 0.5f) : 0.5f;
            // If essence can't cover a full second, the crawl ends instead of leaving the essence
            // at a fractional leftover. With a drain of 0.5 and 0.3 essence left, the crawl stops
            // and essence stays at 0.3.
            if (data.getEssence() < drain) {
                stopCrawling(sp);
                Spell.whisper(sp, "aspect.shadowslave.perfect_organism.crawl_spent");
            } else {
                data.setEssence(data.getEssence() - drain);
            }
        }
    }

    @Override
    public void tick(ServerPlayer sp, SoulData data, AspectTuning tuning) {
        // toggling the crawl leaves only a short cooldown
        if (SHORT_REST.remove(sp.m_20148_())) {
            // Both toggle directions queue this, so each crawl toggle ends with a 40-tick
            // cooldown. It is written one tick after use returns instead of inside use.
            data.setCooldown(CRAWL_SLOT, 40);
            Abilities.sync(sp, true);
        }

        // once set alight, she keeps burning until the burn window ends unless doused
        Long until = BURN_UNTIL.get(sp.m_20148_());
        // Burn window handling. Example with burn_ticks 160: fire first seen at time 1000 gives
        // until = 1160. If the flames go out at 1100 without a dousing, the fire is set again for
        // 60 ticks. From 1160 on the entry is dropped, and a fresh fire opens a new window.
        if (until != null) {
            long now = sp.m_9236_().m_46467_();
            if (now >= until) {
                BURN_UNTIL.remove(sp.m_20148_());
            } else if (sp.m_20071_()) {
                // Being doused ends the window early, so the fire is not restored afterwards.
                BURN_UNTIL.remove(sp.m_20148_()); // doused: the window ends here
            } else if (sp.m_20094_() <= 0) {
                // The cast to int is safe because until - now is positive and bounded by
                // burn_ticks here.
                sp.m_7311_((int) (until - now)); // reignite for the remaining time
            }
        } else if (sp.m_20094_() > 0) {
            // A window only opens when no entry exists, so an ongoing fire doesn't keep pushing
            // the end time forward.
            BURN_UNTIL.put(sp.m_20148_(), sp.m_9236_().m_46467_()
                    + tuning.flaw().getInt("burn_ticks", 160));
        }
    }

    @Override
    public boolean ignoresDamage(ServerPlayer sp, DamageSource source) {
        // While crawling, damage carrying this damage-type tag is ignored entirely.
        return CRAWLING.contains(sp.m_20148_()) && source.m_269533_(DamageTypeTags.f_268549_);
    }

    @Override
    public float onTakeDamage(ServerPlayer sp, DamageSource source, float amount, AspectTuning tuning) {
        AspectTuning.Params fl = tuning.flaw();
        // Triggers only when the source's causing and direct entities are the same living
        // attacker, which excludes hits delivered through another entity. The check attacker != sp
        // keeps self-inflicted damage from splashing.
        if (source.m_7639_() instanceof LivingEntity attacker && source.m_7640_() == attacker && attacker != sp) {
            acidBlood(sp, attacker, fl);
        }
        if (source.m_269533_(DamageTypeTags.f_268745_)) {
            // Fire-tagged damage is multiplied, for example 5 damage becomes 10 with the default
            // factor of 2. The acid counter above has already run by then.
            return amount * fl.getFloat("fire_damage", 2.0f);
        }
        return amount;
    }

    /** The acid-blood counter: hurt the attacker, eat their armour. Rate-limited per attacker. */
    private static void acidBlood(ServerPlayer sp, LivingEntity attacker, AspectTuning.Params fl) {
        long now = sp.m_9236_().m_46467_();
        // splash cadence ("acid_rest_ticks") from the config
        if (SPLASHED.getOrDefault(attacker.m_20148_(), 0L) > now) return;
        SPLASHED.put(attacker.m_20148_(), now + fl.getInt("acid_rest_ticks", 10));
        // Clearing the whole map resets every attacker's rest once more than 256 are tracked.
        if (SPLASHED.size() > 256) SPLASHED.clear(); // keep the map from growing without bound

        // With the carapace held, damage and wear scale together. At the defaults that is 2 × 2 =
        // 4 damage and round(2 × 2) = 4 durability on each armour piece.
        float scale = HorrorKit.carrying(sp, CARAPACE) ? fl.getFloat("carapace_acid", 2.0f) : 1.0f;
        Ascended.hit(sp, attacker, fl.getFloat("acid_damage", 2.0f) * scale);
        int wear = Math.round(fl.getInt("acid_durability", 2) * scale);
        for (EquipmentSlot slot : new EquipmentSlot[]{EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
            ItemStack armor = attacker.m_6844_(slot);
            // Only non-empty, damageable armour is worn down; the callback is the one that runs
            // when a piece breaks.
            if (!armor.m_41619_() && armor.m_41763_()) {
                armor.m_41622_(wear, attacker, e -> e.m_21166_(slot));
            }
        }
        sp.m_284548_().m_8767_(ACID, attacker.m_20185_(), attacker.m_20186_() + attacker.m_20206_() / 2.0, attacker.m_20189_(),
                12, 0.3, 0.4, 0.3, 0);
        sp.m_284548_().m_5594_(null, attacker.m_20183_(), SoundEvents.f_12031_, SoundSource.PLAYERS, 0.6f, 1.6f);
    }

    // -- A0 : Inner Jaw ---------------------------------------------------------

    private boolean innerJaw(ServerPlayer sp, SoulData data, AspectTuning.Ability a) {
        // Damage is scaled by the caster's rank, but the heal is a flat amount.
        LivingEntity target = Targeting.lookTarget(sp, a.getFloat("range", 4.0f));
        if (target == null) {
            Spell.whisper(sp, "aspect.shadowslave.horror.no_target");
            return false;
        }
        Ascended.hit(sp, target, a.getFloat("damage", 10.0f) * HorrorKit.rankScale(data, a));
        sp.m_5634_(a.getFloat("heal", 1.0f)); // she eats as she bites
        ServerLevel level = sp.m_284548_();
        level.m_8767_(ACID, target.m_20185_(), target.m_20188_(), target.m_20189_(),
                12, 0.2, 0.2, 0.2, 0);
        // Particles spawn at the target's eye height, where the bite lands.
        level.m_8767_(ParticleTypes.f_123797_, target.m_20185_(), target.m_20188_(), target.m_20189_(),
                10, 0.2, 0.2, 0.2, 0.3);
        level.m_5594_(null, target.m_20183_(), SoundEvents.f_11865_, SoundSource.PLAYERS, 1.2f, 0.7f);
        return true;
    }

    // -- A1 : Acid Tail ---------------------------------------------------------

    private boolean tailLance(ServerPlayer sp, SoulData data, AspectTuning.Ability a) {
        float length = a.getFloat("length", 9.0f);
        ServerLevel level = sp.m_284548_();
        // Up to max_targets entities (default 3) within width of a line of the given length are
        // collected.
        List<LivingEntity> hit = HorrorKit.inLine(sp, length, a.getFloat("width", 0.8f), a.getInt("max_targets", 3));
        // The line starts half a block below the eyes and is drawn before the empty check, so a
        // miss still shows the lance.
        Vec3 from = sp.m_146892_().m_82520_(0, -0.5, 0);
        Ascended.line(level, from, from.m_82549_(sp.m_20154_().m_82490_(length)), BLACK);

        if (hit.isEmpty()) {
            Spell.whisper(sp, "aspect.shadowslave.horror.no_target");
            return false;
        }

        // The rank-scaled damage is worked out once and applied equally to each entity hit.
        float damage = a.getFloat("damage", 12.0f) * HorrorKit.rankScale(data, a);
        for (LivingEntity e : hit) {
            Ascended.hit(sp, e, damage);
            level.m_8767_(ACID, e.m_20185_(), e.m_20186_() + e.m_20206_() / 2.0, e.m_20189_(),
                    8, 0.2, 0.3, 0.2, 0);
        }
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_12520_, SoundSource.PLAYERS, 1.2f, 0.7f);
        return true;
    }

    // -- A2 : Wall Crawl (toggle) -----------------------------------------------

    private boolean wallcrawl(ServerPlayer sp, SoulData data, AspectTuning.Ability a) {
        ServerLevel level = sp.m_284548_();
        // Turning off refunds the cost after applying Transformations.costScale, so the caster
        // gets back the scaled amount that was charged.
        if (CRAWLING.contains(sp.m_20148_())) {
            stopCrawling(sp);
            SHORT_REST.add(sp.m_20148_());
            // turning the crawl off refunds the ability's cost
            data.setEssence(data.getEssence() + Abilities.cost(data, a) * Transformations.costScale(sp));
            level.m_5594_(null, sp.m_20183_(), SoundEvents.f_12435_, SoundSource.PLAYERS, 0.6f, 0.6f);
            return true;
        }
        // Switching on only changes state and syncs to clients. The essence drain itself happens
        // in tickSecond.
        CRAWLING.add(sp.m_20148_());
        HorrorSync.crawl(sp, true);
        SHORT_REST.add(sp.m_20148_());
        Spell.whisper(sp, "aspect.shadowslave.perfect_organism.crawl_on");
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_12432_, SoundSource.PLAYERS, 0.8f, 0.6f);
        return true;
    }

    /**
     * Used by the toggle, by tickSecond when essence runs out, and by onLogout. The client sync
     * runs even when the player was not crawling.
     */
    private static void stopCrawling(ServerPlayer sp) {
        CRAWLING.remove(sp.m_20148_());
        HorrorSync.crawl(sp, false);
    }

    // -- A3 : Implant -----------------------------------------------------------

    private boolean implant(ServerPlayer sp, AspectTuning.Ability a) {
        LivingEntity target = Targeting.lookTarget(sp, a.getFloat("range", 6.0f));
        if (target == null) {
            Spell.whisper(sp, "aspect.shadowslave.horror.no_target");
            return false;
        }
        // Implanting again replaces the owner and restarts the expiry. With mark_ticks 600, a mark
        // placed at time 2000 expires at 2600.
        CompoundTag tag = target.getPersistentData();
        tag.m_128362_(IMPLANT, sp.m_20148_());
        tag.m_128356_(IMPLANT_UNTIL, target.m_9236_().m_46467_() + a.getInt("mark_ticks", 600));

        // Implant damage is not scaled by rank, unlike the other attacks.
        Ascended.hit(sp, target, a.getFloat("damage", 3.0f));
        target.m_147207_(new MobEffectInstance(MobEffects.f_19613_, 60, 0), sp);

        ServerLevel level = sp.m_284548_();
        level.m_8767_(ACID, target.m_20185_(), target.m_20186_() + target.m_20206_() / 2.0, target.m_20189_(),
                14, 0.2, 0.3, 0.2, 0);
        level.m_5594_(null, target.m_20183_(), SoundEvents.f_12534_, SoundSource.PLAYERS, 1.2f, 0.6f);
        return true;
    }

    // -- A4 : Hive Queen --------------------------------------------------------

    private boolean hiveQueen(ServerPlayer sp, SoulData data, AspectTuning.Ability a) {
        int n = a.getInt("count", 4);
        int ticks = a.getInt("duration", 600);
        float scale = HorrorKit.rankScale(data, a);
        ServerLevel level = sp.m_284548_();
        for (int i = 0; i < n; i++) {
            // The drones sit evenly on a circle of radius 2.5 around the caster. With count 4 the
            // offsets in x and z are (2.5, 0), (0, 2.5), (-2.5, 0) and (0, -2.5).
            double ang = i * Math.PI * 2 / n;
            Vec3 at = sp.m_20182_().m_82520_(Math.cos(ang) * 2.5, 0, Math.sin(ang) * 2.5);
            // Each drone has duration ticks of life and a flat health value, and only its damage
            // is scaled by rank.
            HorrorKit.minion(sp, EntityType.f_20479_, at, ticks, a.getFloat("health", 30.0f),
                    a.getFloat("drone_damage", 6.0f) * scale, "entity.shadowslave.hive_drone");
            level.m_8767_(BLACK, at.f_82479_, at.f_82480_ + 0.3, at.f_82481_, 16, 0.3, 0.2, 0.3, 0);
        }
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_12363_, SoundSource.PLAYERS, 1.2f, 1.6f);
        return true;
    }

    @Override
    public void onLogout(ServerPlayer sp) {
        // Clears this player's crawl, pending cooldown and burn window, and dismisses their
        // minions. SPLASHED is keyed by attackers and is left untouched.
        stopCrawling(sp);
        SHORT_REST.remove(sp.m_20148_());
        BURN_UNTIL.remove(sp.m_20148_());
        HorrorKit.dismissMinions(sp);
    }

    // -- implant bursting -------------------------------------------------------

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        LivingEntity dead = event.getEntity();
        CompoundTag tag = dead.getPersistentData();
        // Only marked entities in a server level go further.
        if (!tag.m_128403_(IMPLANT) || !(dead.m_9236_() instanceof ServerLevel level)) return;

        UUID owner = tag.m_128342_(IMPLANT);
        // The mark is ripe strictly before its expiry. For a mark ending at 2600, a death at 2599
        // bursts and a death at 2600 does not.
        boolean ripe = level.m_46467_() < tag.m_128454_(IMPLANT_UNTIL);
        // Both keys are removed before the owner checks, so an expired mark or one with an absent
        // owner is still cleared.
        tag.m_128473_(IMPLANT);
        tag.m_128473_(IMPLANT_UNTIL);
        ServerPlayer sp = level.m_7654_().m_6846_().m_11259_(owner);
        // The owner must be online and in the same level as the victim.
        if (!ripe || sp == null || sp.m_9236_() != level) return;

        // config-tunable: burster ticks / health / damage for the implant victims
        AspectTuning.Ability a = AspectTuningLoader.get(Aspects.PERFECT_ORGANISM).fourth();
        HorrorKit.minion(sp, EntityType.f_20554_, dead.m_20182_(), a.getInt("burster_ticks", 1200),
                a.getFloat("burster_health", 24.0f), a.getFloat("burster_damage", 5.0f),
                "entity.shadowslave.burster");
        level.m_8767_(ParticleTypes.f_123798_, dead.m_20185_(), dead.m_20186_() + 1.0, dead.m_20189_(),
                20, 0.3, 0.4, 0.3, 0.1);
        level.m_8767_(ACID, dead.m_20185_(), dead.m_20186_() + 1.0, dead.m_20189_(), 24, 0.3, 0.4, 0.3, 0);
        level.m_5594_(null, dead.m_20183_(), SoundEvents.f_12535_, SoundSource.PLAYERS, 1.6f, 0.7f);
        Spell.whisper(sp, "aspect.shadowslave.perfect_organism.burst");
    }

    /**
     * The static collections outlive a single server, so they are emptied here to keep entries
     * from carrying into the next server in the same process.
     */
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        CRAWLING.clear();
        SHORT_REST.clear();
        BURN_UNTIL.clear();
        SPLASHED.clear();
    }
}
