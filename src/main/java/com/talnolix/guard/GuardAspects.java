/*
 * Runs the server-side behaviour of a Guard's Aspect. The Aspect is chosen at random from a
 * filtered pool, adds attribute modifiers and sets the nametag. Every behaviour switches on the
 * path of the Aspect's ResourceLocation, so two Aspects with the same path in different namespaces
 * act alike. tick drives the rank aura, the passives, a pending Azure Dragoon dive and one ability
 * gated by a cooldown, keeping its timers in the Guard's persistent data. The Forge handlers for
 * hurt, attack and death change damage, evade hits, revive once and heal killers, all through the
 * shared helpers at the end.
 */
package com.talnolix.guard;

import com.talnolix.aspect.Aspects;
import com.talnolix.entity.Guard;
import com.talnolix.registry.ModEffects;
import com.talnolix.soul.Rank;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Witch;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.raid.Raider;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.Tags;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/** Aspect behavior for Guards: drives the Aspect a Guard manifested. */
@Mod.EventBusSubscriber(modid = "shadowslave")
public final class GuardAspects {

    /**
     * Persistent-data keys. NEXT holds the world time at which the cooldown ability may fire
     * again. HITS, with a "_target" variant, is the Frenzy Herald streak. TOGGLE alternates
     * Eclipse Sovereign hits, ROSE marks a spent Gravecaller revive, and DIVE, with a "_at"
     * variant, marks a pending dive.
     */
    private static final String NEXT = "ssg_next";
    private static final String HITS = "ssg_hits";
    private static final String TOGGLE = "ssg_toggle";
    private static final String ROSE = "ssg_rose";
    private static final String DIVE = "ssg_dive";

    // Stable attribute UUIDs so re-applying does not stack duplicates.
    private static final UUID HEALTH_ID = UUID.fromString("b6f1e0a2-5c3d-4e8f-9a71-2d4c6e8f0a01");
    /**
     * HEALTH_ID is used by both beast_speaker and iron_oath with different amounts; a Guard has
     * one Aspect, so only one of them is ever added through assign.
     */
    private static final UUID ARMOR_ID = UUID.fromString("b6f1e0a2-5c3d-4e8f-9a71-2d4c6e8f0a02");
    private static final UUID SPEED_ID = UUID.fromString("b6f1e0a2-5c3d-4e8f-9a71-2d4c6e8f0a03");
    private static final UUID KNOCKBACK_ID = UUID.fromString("b6f1e0a2-5c3d-4e8f-9a71-2d4c6e8f0a04");

    /**
     * Cache built on first call to pool(); volatile so a thread that reads it sees the finished
     * list.
     */
    private static volatile List<ResourceLocation> pool;

    private GuardAspects() {
    }

    /** Aspects a Guard may manifest — never Lost or Secret. */
    public static List<ResourceLocation> pool() {
        // Read the field once into a local so the null check and the return use the same value.
        List<ResourceLocation> p = pool;
        if (p == null) {
            // If two threads race here, each builds an equal list and one overwrites the other;
            // the result does not change.
            p = Aspects.POOL.stream().map(Aspects.Entry::id)
                    .filter(id -> !Aspects.LOST.contains(id) && !Aspects.SECRET.contains(id))
                    .toList();
            // Publish only after the list is complete; toList gives an unmodifiable list, so
            // callers cannot change the shared cache.
            pool = p;
        }
        return p;
    }

    /** Assign a random Aspect, apply its stat bonuses, and name the Guard after it. */
    public static void assign(Guard g, RandomSource random) {
        List<ResourceLocation> p = pool();
        // The index comes from m_188503_ applied to the pool size, so every pool entry can be
        // drawn.
        g.setAspect(p.get(random.m_188503_(p.size())));
        // Bonuses go before rename so the stats are in place when the Guard is named; both read
        // the Aspect set just above.
        applyBonuses(g);
        rename(g);
    }

    /** Rewrite the nametag from rank, Aspect and role. */
    public static void rename(Guard g) {
        // Without an Aspect there is no key to translate, so the existing name is left as it is.
        if (g.aspect() == null) return;
        // Builds the title from two translatable parts: the rank key and the Aspect key.
        Component name = Component.m_237110_("guard.shadowslave.title", Component.m_237115_(g.rank().translationKey()), Component.m_237115_(Aspects.translationKey(g.aspect())));
        // SWORD is the default role and keeps the plain title; any other role wraps that title in
        // a second key that adds the role.
        if (g.role() != Guard.Role.SWORD)
            name = Component.m_237110_("guard.shadowslave.title_role", name, Component.m_237115_("guard.shadowslave.role." + g.role().name().toLowerCase(Locale.ROOT)));
        g.m_6593_(name);
        g.m_20340_(false);
    }

    private static String form(Guard g) {
        // Returns an empty string when there is no Aspect, so every switch on form falls to its
        // default branch and does nothing.
        return g.aspect() == null ? "" : g.aspect().m_135815_();
    }

    /** Per-Aspect stat bonuses, then heal to full. */
    private static void applyBonuses(Guard g) {
        // MULTIPLY_TOTAL 0.2 scales the final value by 1.2, and 0.5 by 1.5; MULTIPLY_BASE 0.35
        // adds 35% of the base value; ADDITION adds a flat amount.
        switch (form(g)) {
            case "beast_speaker" -> modify(g, Attributes.f_22276_, HEALTH_ID, 0.2, AttributeModifier.Operation.MULTIPLY_TOTAL);
            case "memory_crafter" -> modify(g, Attributes.f_22284_, ARMOR_ID, 4.0, AttributeModifier.Operation.ADDITION);
            case "iron_oath" -> {
                modify(g, Attributes.f_22276_, HEALTH_ID, 0.5, AttributeModifier.Operation.MULTIPLY_TOTAL);
                modify(g, Attributes.f_22284_, ARMOR_ID, 4.0, AttributeModifier.Operation.ADDITION);
                modify(g, Attributes.f_22278_, KNOCKBACK_ID, 0.3, AttributeModifier.Operation.ADDITION);
            }
            case "swiftness" -> modify(g, Attributes.f_22279_, SPEED_ID, 0.35, AttributeModifier.Operation.MULTIPLY_BASE);
            default -> { }
        }
        // The heal comes after the modifiers so it reads the new m_21233_; a max raised by 1.5 is
        // filled at once.
        g.m_21153_(g.m_21233_());
    }

    private static void modify(Guard g, Attribute attribute, UUID id, double amount,
                               AttributeModifier.Operation op) {
        // The entity may not have this attribute at all; then nothing is added.
        AttributeInstance inst = g.m_21051_(attribute);
        // An existing modifier with the same id is left untouched, so calling applyBonuses again
        // adds nothing and never replaces an older amount.
        if (inst == null || inst.m_22111_(id) != null) return;
        inst.m_22125_(new AttributeModifier(id, "Guard Aspect", amount, op));
    }

    /** Ticks the Aspect a Guard manifested — its passive aura and its cooldown ability. */
    public static void tick(Guard g, @Nullable LivingEntity target) {
        // All effects here run only on the server level.
        if (!(g.m_9236_() instanceof ServerLevel sl)) return;
        // A Guard reaching its first tick without an Aspect gets one here, so later code can rely
        // on aspect() being set.
        if (g.aspect() == null) assign(g, g.m_217043_());

        // The aura runs before any early return, so it shows with or without a target.
        aura(g, sl);

        String form = form(g);
        CompoundTag d = g.getPersistentData();
        long now = sl.m_46467_();

        // Passives — run every tick / on their own cadence, not the ability cooldown.
        if (form.equals("memory_artisan") && g.f_19797_ % 40 == 0 && g.m_21223_() < g.m_21233_())
            g.m_5634_(1.0F + g.rankIndex());
        // Reapplied every 100 ticks with a 220-tick duration, so the effects overlap by 120 ticks
        // and never lapse while the check holds.
        if (form.equals("tidecaller") && g.m_20069_() && g.f_19797_ % 100 == 0) {
            g.m_7292_(new MobEffectInstance(MobEffects.f_19608_, 220, 0, false, false));
            g.m_7292_(new MobEffectInstance(MobEffects.f_19593_, 220, 0, false, false));
        }
        // Azure Dragoon dive — a beat after the leap lands, strike and shockwave the crowd.
        if (d.m_128471_(DIVE) && g.m_20096_() && g.f_19797_ > d.m_128451_(DIVE + "_at") + 8) {
            // The flag is cleared first so the shockwave fires once per leap.
            d.m_128473_(DIVE);
            float dmg = atk(g) * 1.2F;
            sl.m_8767_(ParticleTypes.f_123813_, g.m_20185_(), g.m_20186_() + 0.3, g.m_20189_(), 3, 1.2, 0.2, 1.2, 0.0);
            sl.m_8767_(ParticleTypes.f_123745_, g.m_20185_(), g.m_20186_() + 0.3, g.m_20189_(), 30, 2.0, 0.2, 2.0, 0.05);
            g.m_5496_(SoundEvents.f_11913_, 0.7F, 1.2F);
            for (Mob m : hostiles(g, g.m_20182_(), 3.5)) power(g, m, dmg);
        }

        // Passives and the dive are done; only the cooldown ability below needs a target that
        // passes m_6084_.
        if (target == null || !target.m_6084_()) return;
        // While the current world time is below the stored NEXT, the ability waits.
        if (now < d.m_128454_(NEXT)) return;

        // A form that leaves every at 0 never writes NEXT, so it checks again each tick.
        int every = 0;
        switch (form) {
            case "shadow_walker" -> {
                every = 120;
                // A blink is tried only when m_20280_ to the target exceeds 16. The 120-tick
                // cooldown applies even if blinkBehind finds the spot blocked; otherwise the retry
                // comes after 20 ticks.
                if (g.m_20280_(target) > 16) blinkBehind(g, target, ParticleTypes.f_123762_);
                else every = 20;
            }
            case "ember_heart" -> {
                every = 40;
                List<Mob> near = hostiles(g, g.m_20182_(), 2.5);
                for (Mob m : near) {
                    power(g, m, atk(g) * 0.25F);
                    m.m_20254_(2);
                }
                burst(sl, ParticleTypes.f_123744_, g.m_20182_(), 20, 1.5);
            }
            case "iron_oath" -> {
                every = 40;
                for (Mob m : hostiles(g, g.m_20182_(), 8)) {
                    // Every hostile within 8 whose m_5448_ is not this Guard is pointed at it
                    // through m_6710_.
                    if (m.m_5448_() != g) m.m_6710_(g);
                }
                burst(sl, ParticleTypes.f_123808_, g.m_20182_(), 10, 0.8);
            }
            case "beast_speaker" -> {
                every = 100;
                // Buffs other Guards within 10 of the bounding box that pass m_6084_; the caster
                // itself is excluded.
                for (Guard other : sl.m_6443_(Guard.class, g.m_20191_().m_82400_(10), o -> o != g && o.m_6084_())) {
                    other.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 120, 0));
                    other.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 120, 0));
                }
                g.m_5496_(SoundEvents.f_12620_, 0.6F, 1.1F);
            }
            case "light_bringer" -> {
                every = 60;
                float heal = 2.0F + g.rankIndex();
                for (LivingEntity e : sl.m_6443_(LivingEntity.class, g.m_20191_().m_82400_(6),
                        e -> e.m_6084_() && (e instanceof Guard || e instanceof Player))) {
                    e.m_5634_(heal);
                }
                burst(sl, ParticleTypes.f_123810_, g.m_20182_(), 16, 2.0);
            }
            case "singularity" -> {
                every = 80;
                for (Mob m : hostiles(g, g.m_20182_(), 6)) {
                    // Builds a unit vector from the mob toward the Guard, scaled to 0.7.
                    Vec3 pull = g.m_20182_().m_82546_(m.m_20182_()).m_82541_().m_82490_(0.7);
                    // Only the horizontal parts of the pull are used, plus a fixed upward 0.15,
                    // added to the mob's current m_20184_.
                    m.m_20256_(m.m_20184_().m_82520_(pull.f_82479_, 0.15, pull.f_82481_));
                    m.f_19864_ = true;
                    m.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 40, 1));
                }
                burst(sl, ParticleTypes.f_123789_, g.m_20182_(), 40, 3.0);
            }
            case "chronarch" -> {
                every = 160;
                for (Mob m : hostiles(g, g.m_20182_(), 6)) m.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 80, 2));
                burst(sl, ParticleTypes.f_123809_, g.m_20182_(), 40, 3.0);
                g.m_5496_(SoundEvents.f_11700_, 0.6F, 1.5F);
            }
            case "vermilion_emperor" -> {
                every = 200;
                g.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 80, 1));
                burst(sl, ParticleTypes.f_123744_, g.m_20182_(), 30, 0.8);
            }
            case "skyborn" -> {
                every = 80;
                // Leaps only when m_20280_ to the target exceeds 25 and the Guard passes m_20096_;
                // otherwise the cooldown is 20 ticks.
                if (g.m_20280_(target) > 25 && g.m_20096_()) leapAt(g, target, 0.6);
                else every = 20;
            }
            case "azure_dragoon" -> {
                every = 160;
                // Leaps only from m_20096_ and with m_20280_ below 144; DIVE and the tick count
                // are stored so tick can trigger the landing strike later.
                if (g.m_20096_() && g.m_20280_(target) < 144) {
                    leapAt(g, target, 1.0);
                    d.m_128379_(DIVE, true);
                    d.m_128405_(DIVE + "_at", g.f_19797_);
                } else every = 20;
            }
            case "sky_tide" -> {
                every = 160;
                LightningBolt bolt = EntityType.f_20465_.m_20615_(sl);
                // The factory call can return null; then no bolt is placed, but the area damage
                // below still lands.
                if (bolt != null) {
                    bolt.m_6027_(target.m_20185_(), target.m_20186_(), target.m_20189_());
                    bolt.m_20874_(true);
                    sl.m_7967_(bolt);
                }
                // The damage is centred on the target, not the Guard, and uses 0.8 of the Guard's
                // attack.
                for (Mob m : hostiles(g, target.m_20182_(), 2.5)) power(g, m, atk(g) * 0.8F);
            }
            case "excalibur" -> {
                every = 120;
                // look is the flat unit direction to the target; flattening makes the cone ignore
                // height differences.
                Vec3 look = target.m_20182_().m_82546_(g.m_20182_()).m_82542_(1, 0, 1).m_82541_();
                for (Mob m : hostiles(g, g.m_20182_(), 6)) {
                    Vec3 to = m.m_20182_().m_82546_(g.m_20182_()).m_82542_(1, 0, 1).m_82541_();
                    // Both vectors are unit length, so a dot product above 0.4 means within about
                    // 66 degrees of look; a mob level with the target is hit.
                    if (to.m_82526_(look) > 0.4) power(g, m, atk(g) * 0.9F);
                }
                for (int i = 1; i <= 6; i++) {
                    Vec3 p = g.m_20182_().m_82549_(look.m_82490_(i));
                    sl.m_8767_(ParticleTypes.f_123766_, p.f_82479_, g.m_20186_() + 1, p.f_82481_, 1, 0.3, 0.1, 0.3, 0.0);
                }
                g.m_5496_(SoundEvents.f_12317_, 1.0F, 0.8F);
            }
            case "god_incarnate" -> {
                every = 200;
                // A ranged bolt: strike everything along the sightline.
                Vec3 from = g.m_146892_();
                Vec3 to = target.m_146892_();
                Vec3 dir = to.m_82546_(from);
                // The beam is capped at 12; a target 20 away still gets a 12-long beam, and one 5
                // away gets 5.
                double len = Math.min(12, dir.m_82553_());
                dir = dir.m_82541_();
                // With steps of 0.5, a 12-long beam gets 25 particle points, from s = 0 to s = 12.
                for (double s = 0; s <= len; s += 0.5) {
                    Vec3 p = from.m_82549_(dir.m_82490_(s));
                    sl.m_8767_(ParticleTypes.f_123799_, p.f_82479_, p.f_82480_, p.f_82481_, 2, 0.1, 0.1, 0.1, 0.01);
                }
                // The search radius is len + 1; each mob is then tested against the beam itself.
                for (Mob m : hostiles(g, g.m_20182_(), len + 1)) {
                    // The test point sits half of m_20206_ above the mob's position, measured from
                    // the eye point the beam starts at.
                    Vec3 rel = m.m_20182_().m_82520_(0, m.m_20206_() / 2, 0).m_82546_(from);
                    double along = rel.m_82526_(dir);
                    // along is the projection onto the beam; mobs behind the start or past the end
                    // are skipped.
                    if (along < 0 || along > len) continue;
                    // The perpendicular distance from the beam must be at most 1.5.
                    if (rel.m_82546_(dir.m_82490_(along)).m_82553_() > 1.5) continue;
                    power(g, m, atk(g));
                    m.m_20254_(5);
                }
                g.m_5496_(SoundEvents.f_11894_, 0.5F, 1.4F);
            }
            case "snow_queen" -> {
                every = 120;
                for (Mob m : hostiles(g, g.m_20182_(), 5)) {
                    power(g, m, atk(g) * 0.4F);
                    // Math.max only raises m_146888_ to 160 and never lowers a larger value
                    // already set.
                    m.m_146917_(Math.max(m.m_146888_(), 160));
                    m.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 60, 1));
                }
                burst(sl, ParticleTypes.f_175821_, g.m_20182_(), 50, 3.0);
                g.m_5496_(SoundEvents.f_11983_, 0.6F, 1.6F);
            }
            default -> { }
        }
        // The next use is stored in world time; shadow_walker blinking at time 1000 stores 1120.
        if (every > 0) d.m_128356_(NEXT, now + every);
    }

    /** A rank-tinged aura for Sacred and Supreme Guards. */
    private static void aura(Guard g, ServerLevel sl) {
        // The aura fires once every 10 ticks; ranks other than SACRED and SUPREME show nothing.
        if (g.f_19797_ % 10 != 0) return;
        Rank r = g.rank();
        if (r == Rank.SACRED) {
            sl.m_8767_(ParticleTypes.f_123810_, g.m_20185_(), g.m_20186_() + 1.2, g.m_20189_(), 2, 0.35, 0.6, 0.35, 0.01);
        } else if (r == Rank.SUPREME) {
            sl.m_8767_(ParticleTypes.f_123745_, g.m_20185_(), g.m_20186_() + 1.0, g.m_20189_(), 1, 0.3, 0.5, 0.3, 0.01);
        }
    }

    /** Form behavior when a living thing is struck:
     *  - A Guard strikes with its Aspect's power: scaling and on-hit abilities.
     *  - A Guard that is hurt has resistances. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onHurt(LivingHurtEvent event) {
        LivingEntity victim = event.getEntity();
        // Damage is changed on the server side only.
        if (victim.m_9236_().m_5776_()) return;
        DamageSource source = event.getSource();

        // Resistances of a Guard that is hurt come first, so an attacker branch below reads the
        // already reduced amount.
        if (victim instanceof Guard g && g.aspect() != null) {
            String form = form(g);
            // For these two forms, damage carrying the tag f_268549_ is cancelled outright and
            // nothing else in this handler runs.
            if ((form.equals("skyborn") || form.equals("azure_dragoon")) && source.m_269533_(DamageTypeTags.f_268549_)) {
                event.setCanceled(true);
                return;
            }
            // Iron Oath and Witchbane both multiply, so 10 incoming becomes 8 for Iron Oath, or 5
            // for Witchbane on either listed damage type.
            if (form.equals("iron_oath")) event.setAmount(event.getAmount() * 0.8F);
            if (form.equals("witchbane") && (source.m_276093_(DamageTypes.f_268515_) || source.m_276093_(DamageTypes.f_268530_)))
                event.setAmount(event.getAmount() * 0.5F);
        }

        // A Guard's own melee hit — its outgoing power.
        if (source.m_7639_() instanceof Guard g && source.m_7640_() == g
                && source.m_276093_(DamageTypes.f_268566_) && g.aspect() != null) {
            if (!(g.m_9236_() instanceof ServerLevel sl)) return;
            float amount = event.getAmount();
            // The mark bonus applies before the form switch, so the two multiply: a marked
            // low-health target under hellbreaker takes 1.2 × 1.15 × 2 = 2.76 times.
            if (victim.m_21023_(MobEffects.f_19619_) && victim.getPersistentData().m_128471_("ssg_marked"))
                amount *= 1.2F;
            switch (form(g)) {
                case "ember_heart" -> victim.m_20254_(4);
                case "blood_weaver" -> {
                    victim.m_7292_(new MobEffectInstance(ModEffects.BLEEDING.get(), 100, 0));
                    // The heal uses the amount after the mark bonus, so it grows with it.
                    g.m_5634_(amount * 0.25F);
                }
                case "eclipse_sovereign" -> {
                    CompoundTag d = g.getPersistentData();
                    // With TOGGLE unset, the first hit burns and later hits alternate between
                    // burning and freezing.
                    boolean burn = !d.m_128471_(TOGGLE);
                    d.m_128379_(TOGGLE, burn);
                    if (burn) victim.m_20254_(4);
                    else {
                        victim.m_146917_(Math.max(victim.m_146888_(), 160));
                        victim.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 60, 1));
                    }
                }
                // Only forms that change amount affect the damage; the others add effects and
                // leave amount as it is.
                case "memory_crafter" -> amount *= 1.15F;
                case "shadow_slave" -> {
                    victim.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 80, 0));
                    burst(sl, ParticleTypes.f_123755_, victim.m_20182_(), 8, 0.4);
                }
                case "light_bringer" -> { if (victim.m_6336_() == MobType.f_21641_) amount *= 1.5F; }
                case "swiftness" -> {
                    if (g.m_217043_().m_188501_() < 0.25F) {
                        amount *= 2.0F;
                        burst(sl, ParticleTypes.f_123766_, victim.m_20182_(), 2, 0.3);
                    }
                }
                case "soul_reaper" -> g.m_5634_(amount * 0.2F);
                // The bonus needs m_46803_ at the victim's position to be 7 or less.
                case "shadow_walker" -> { if (sl.m_46803_(victim.m_20183_()) <= 7) amount *= 1.4F; }
                case "frenzy_herald" -> {
                    CompoundTag d = g.getPersistentData();
                    // The streak continues only on the same entity id: hits on one target scale
                    // 1.0, 1.1, 1.2 and so on, capped at 1.5, and a new target starts again at
                    // 1.0.
                    int hits = d.m_128451_(HITS + "_target") == victim.m_19879_()
                            ? Math.min(5, d.m_128451_(HITS) + 1) : 0;
                    d.m_128405_(HITS + "_target", victim.m_19879_());
                    d.m_128405_(HITS, hits);
                    amount *= 1.0F + 0.1F * hits;
                }
                case "conduit" -> {
                    int arcs = 0;
                    for (Mob m : hostiles(g, victim.m_20182_(), 5)) {
                        // Arcs reach at most two other hostiles; the victim itself is skipped.
                        if (m == victim || arcs >= 2) continue;
                        arcs++;
                        power(g, m, amount * 0.4F);
                        Vec3 a = victim.m_20182_().m_82520_(0, 1, 0), b = m.m_20182_().m_82520_(0, 1, 0);
                        // Draws 9 evenly spaced particles between the two chest-high points, from
                        // i/8 = 0 to 1.
                        for (int i = 0; i <= 8; i++) {
                            Vec3 p = a.m_165921_(b, i / 8.0);
                            sl.m_8767_(ParticleTypes.f_175830_, p.f_82479_, p.f_82480_, p.f_82481_, 1, 0.05, 0.05, 0.05, 0.0);
                        }
                    }
                }
                case "siphon" -> {
                    victim.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 60, 0));
                    victim.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 60, 0));
                }
                case "tidecaller" -> {
                    // Knockback points from the Guard toward the victim, since the direction is
                    // the Guard's position minus the victim's.
                    victim.m_147240_(0.8, g.m_20185_() - victim.m_20185_(), g.m_20189_() - victim.m_20189_());
                    victim.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 40, 0));
                    burst(sl, ParticleTypes.f_123769_, victim.m_20182_(), 20, 0.5);
                }
                case "chain_warden" -> {
                    CompoundTag d = victim.getPersistentData();
                    // The counter lives on the victim, so hits by different Chain Warden Guards
                    // add up. It goes 1, 2, then on the third hit resets to 0 and applies the
                    // strong effect.
                    int hits = d.m_128451_("ssg_chain") + 1;
                    if (hits >= 3) {
                        hits = 0;
                        victim.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 30, 9));
                        burst(sl, ParticleTypes.f_123797_, victim.m_20182_(), 20, 0.5);
                        g.m_5496_(SoundEvents.f_11745_, 1.0F, 0.8F);
                    }
                    d.m_128405_("ssg_chain", hits);
                }
                case "chronarch" -> victim.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 60, 1));
                case "hellbreaker" -> {
                    amount *= 1.15F;
                    // Execute weakened non-boss targets.
                    if (victim.m_21223_() <= victim.m_21233_() * 0.2F
                            && !victim.m_6095_().m_204039_(Tags.EntityTypes.BOSSES))
                        amount *= 2.0F;
                }
                case "argent_emperor" -> {
                    victim.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 60, 0));
                    g.m_5634_(amount * 0.1F);
                }
                case "twinbound" -> {
                    victim.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 100, 0));
                    // This flag, together with the effect applied above, is what the mark bonus at
                    // the top of the attacker branch checks.
                    victim.getPersistentData().m_128379_("ssg_marked", true);
                }
                case "witchbane" -> { if (victim instanceof Raider || victim instanceof Witch) amount *= 1.5F; }
                case "blizzard_owl" -> {
                    victim.m_146917_(Math.max(victim.m_146888_(), 200));
                    victim.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 60, 1));
                    burst(sl, ParticleTypes.f_175821_, victim.m_20182_(), 12, 0.5);
                }
                case "snow_queen" -> victim.m_146917_(Math.max(victim.m_146888_(), 140));
                case "god_incarnate" -> victim.m_20254_(3);
                default -> { }
            }
            // The final amount replaces the event's damage, so effects added earlier in the
            // pipeline are kept while the number is overwritten.
            event.setAmount(amount);
            return;
        }
    }

    /** Reflection Guards have a 25% chance to evade a non-Guard attacker and blink behind it. */
    @SubscribeEvent
    public static void onAttack(LivingAttackEvent event) {
        // Only a Guard that is attacked, and only on the server.
        if (!(event.getEntity() instanceof Guard g) || g.m_9236_().m_5776_()) return;
        if (!"reflection".equals(form(g))) return;
        if (!(event.getSource().m_7639_() instanceof LivingEntity attacker)) return;
        // Attacks from Guards are never evaded.
        if (attacker instanceof Guard) return;
        if (g.m_217043_().m_188501_() >= 0.25F) return; // the other 75%: the hit lands normally
        // Cancelling the attack event stops the hit before it does damage.
        event.setCanceled(true);
        blinkBehind(g, attacker, ParticleTypes.f_175827_);
    }

    // --- death: Gravecaller and the healing reapers ----------------

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onDeath(LivingDeathEvent event) {
        LivingEntity dead = event.getEntity();
        if (dead.m_9236_().m_5776_()) return;

        // A Gravecaller survives one death; ROSE is set and nothing here clears it, so a second
        // death goes through.
        if (dead instanceof Guard g && "gravecaller".equals(form(g))
                && !g.getPersistentData().m_128471_(ROSE)) {
            event.setCanceled(true);
            g.getPersistentData().m_128379_(ROSE, true);
            // Comes back at half of m_21233_ with two short effects.
            g.m_21153_(g.m_21233_() * 0.5F);
            g.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 200, 1));
            g.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 60, 1));
            if (g.m_9236_() instanceof ServerLevel sl) burst(sl, ParticleTypes.f_123746_, g.m_20182_(), 30, 0.8);
            g.m_5496_(SoundEvents.f_12644_, 0.6F, 0.8F);
            // Returning here keeps the killer-heal branch from running for a death that was
            // cancelled.
            return;
        }

        // The credited killer must be a Guard that passes m_6084_; each heal is a share of its own
        // m_21233_.
        if (event.getSource().m_7639_() instanceof Guard g && g.m_6084_()) {
            switch (form(g)) {
                case "soul_reaper" -> g.m_5634_(g.m_21233_() * 0.25F);
                case "hellbreaker" -> g.m_5634_(g.m_21233_() * 0.2F);
                default -> { }
            }
        }
    }

    // --- helpers ----------------------------------------------------------

    private static float atk(Guard g) {
        // Ability damage scales with the Guard's f_22281_ attribute.
        return (float) g.m_21133_(Attributes.f_22281_);
    }

    private static void power(Guard g, LivingEntity victim, float amount) {
        // The damage source is built with the Guard as both arguments to m_269104_.
        victim.m_6469_(g.m_269291_().m_269104_(g, g), amount);
    }

    private static List<Mob> hostiles(Guard g, Vec3 around, double radius) {
        // The box spans radius horizontally but only 2.5 vertically around the point.
        return g.m_9236_().m_6443_(Mob.class,
                new AABB(around, around).m_82377_(radius, 2.5, radius),
                m -> Guard.hunts(m) && m.m_20182_().m_82554_(around) <= radius + 0.5);
    }

    private static void burst(ServerLevel sl, ParticleOptions p, Vec3 at, int count, double spread) {
        // Particles rise 1.0 above the given point, with a fixed vertical spread of 0.4.
        sl.m_8767_(p, at.f_82479_, at.f_82480_ + 1.0, at.f_82481_, count, spread, 0.4, spread, 0.02);
    }

    private static void blinkBehind(Guard g, LivingEntity target, ParticleOptions particle) {
        if (!(g.m_9236_() instanceof ServerLevel sl)) return;
        // The spot is 1.5 behind the target along its flattened m_20154_ direction.
        Vec3 back = target.m_20154_().m_82542_(1, 0, 1).m_82541_().m_82490_(-1.5);
        Vec3 to = target.m_20182_().m_82549_(back);
        BlockPos at = BlockPos.m_274446_(to);
        // Both the destination block and the one above must pass m_83281_ on their m_60812_ shape;
        // otherwise the Guard stays put and nothing is shown.
        if (!sl.m_8055_(at).m_60812_(sl, at).m_83281_() || !sl.m_8055_(at.m_7494_()).m_60812_(sl, at.m_7494_()).m_83281_())
            return;
        burst(sl, particle, g.m_20182_(), 15, 0.4);
        // Moves at the target's height, then turns the Guard toward the target through m_21563_.
        g.m_6021_(to.f_82479_, target.m_20186_(), to.f_82481_);
        g.m_21563_().m_148051_(target);
        burst(sl, particle, g.m_20182_(), 15, 0.4);
        g.m_5496_(SoundEvents.f_11852_, 0.5F, 1.3F);
    }

    /** Arc at the target, scaled to the gap. */
    private static void leapAt(Guard g, Entity target, double up) {
        Vec3 dir = target.m_20182_().m_82546_(g.m_20182_());
        Vec3 flat = new Vec3(dir.f_82479_, 0, dir.f_82481_);
        // Only horizontal distance sets the speed; height is given by up.
        double dist = flat.m_82553_();
        // Speed is 0.25 + 0.12 × dist, capped at 1.6: 6 apart gives 0.97, and anything past 11.25
        // apart gives 1.6.
        Vec3 v = flat.m_82541_().m_82490_(Math.min(1.6, 0.25 + dist * 0.12));
        // Sets the velocity directly, replacing any current motion, with the fixed up value as the
        // vertical part.
        g.m_20334_(v.f_82479_, up, v.f_82481_);
        g.f_19864_ = true;
        if (g.m_9236_() instanceof ServerLevel sl) burst(sl, ParticleTypes.f_123796_, g.m_20182_(), 10, 0.4);
    }
}
