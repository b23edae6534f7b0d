/*
 * Turns allied mobs whose persistent data holds a light's form name into that light's echo form,
 * through three Forge event handlers. Each handler first calls formOf, which looks the tag string
 * up in BY_FORM and requires Allies.allyOf to report an owner, and then reads the form's numbers
 * from LightTable.FORMS. The tick handler stamps the stat modifiers once and, when the tick
 * counter is a multiple of 20, refreshes the aura and particles. The hurt handler checks the
 * attacker, and the death handler strikes hostiles around the dying echo.
 */
package com.talnolix.rift.lights;

import com.talnolix.aspect.Allies;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Allied mobs tagged with a {@link Light#formName() light form name} get that form's stats,
 *  aura, on-hit effect and death burst. */
@Mod.EventBusSubscriber(modid = "shadowslave")
public final class LightForms {
    private LightForms() {}

    /**
     * Persistent-data key whose string value is matched against formName; a value that matches no
     * form gives a null lookup, so the mob stays ordinary.
     */
    public static final String TAG = "shadowslave_echo_form";
    // Bespoke stats are stamped once; this per-mob marker keeps reapplication idempotent so
    // repeated ticks never stack the modifiers.
    private static final String APPLIED = "ssriftbound_light_form_applied";

    // Fixed modifier ids, so a reapplied modifier replaces the old one.
    private static final UUID HEALTH = UUID.fromString("7a2e4c10-3b5d-4e6f-8a91-0c2d4e6f8b01");
    private static final UUID ARMOR = UUID.fromString("7a2e4c10-3b5d-4e6f-8a91-0c2d4e6f8b02");
    private static final UUID SPEED = UUID.fromString("7a2e4c10-3b5d-4e6f-8a91-0c2d4e6f8b03");
    private static final UUID DAMAGE = UUID.fromString("7a2e4c10-3b5d-4e6f-8a91-0c2d4e6f8b04");

    /** Light aspect → its form's name. */
    public static final Map<ResourceLocation, String> FORM_NAMES = new HashMap<>();
    /**
     * Reverse index of formName to Light; if two lights shared a form name, the later one in
     * values() order would win here.
     */
    private static final Map<String, Light> BY_FORM = new HashMap<>();
    static {
        for (Light l : Light.values()) {
            FORM_NAMES.put(l.aspect(), l.formName());
            BY_FORM.put(l.formName(), l);
        }
    }

    /**
     * Returns null when e is not a Mob, when the flag on its level is set, when the tag matches no
     * form, or when Allies reports no owner, so a tagged but unowned mob gets no stats, aura, hit
     * effect or burst.
     */
    private static Light formOf(Entity e) {
        if (!(e instanceof Mob mob) || mob.m_9236_().f_46443_) return null;
        Light l = BY_FORM.get(mob.getPersistentData().m_128461_(TAG));
        return (l == null || Allies.allyOf(mob) == null) ? null : l;
    }

    /** Living hostile mobs within the radius of the echo that are not friendly to its owner. */
    private static List<LivingEntity> hostiles(Mob echo, double radius) {
        // The owner id lets isFriendly spare targets on the echo's side; the box query is grown by
        // radius, and the last test compares against radius squared (radius 5 gives 25).
        var id = Allies.allyOf(echo);
        return echo.m_9236_().m_6443_(LivingEntity.class,
                echo.m_20191_().m_82400_(radius), x -> x != echo && x.m_6084_() && x instanceof Enemy
                        && !Allies.isFriendly(id, x) && x.m_20280_(echo) <= radius * radius);
    }

    /**
     * Removes any modifier with the same fixed id before adding, so calling this again replaces
     * rather than stacks; a zero amount or an absent attribute leaves the mob untouched.
     */
    private static void modify(Mob mob, Attribute attribute, UUID id, double amount,
                               AttributeModifier.Operation op) {
        AttributeInstance instance = mob.m_21051_(attribute);
        if (instance == null || amount == 0) return;
        instance.m_22120_(id);
        instance.m_22125_(new AttributeModifier(id, "Light echo form", amount, op));
    }

    /** Applies the form's stat modifiers once and refills health. */
    private static void applyStats(Mob mob, Light l) {
        // The flag is set before the modifiers are added, so a mob that has passed here never gets
        // them again, even if its tag later names another form.
        if (mob.getPersistentData().m_128471_(APPLIED)) return;
        mob.getPersistentData().m_128379_(APPLIED, true);
        Spec.Form f = LightTable.FORMS.get(l);
        // MULTIPLY_BASE reads the values as shares of the base value, so WILL's 0.20 adds 20% of
        // base health; armor uses ADDITION, so WILL's 4 adds four flat points.
        modify(mob, Attributes.f_22276_, HEALTH, f.hp(), AttributeModifier.Operation.MULTIPLY_BASE);
        modify(mob, Attributes.f_22281_, DAMAGE, f.dmg(), AttributeModifier.Operation.MULTIPLY_BASE);
        modify(mob, Attributes.f_22279_, SPEED, f.spd(), AttributeModifier.Operation.MULTIPLY_BASE);
        modify(mob, Attributes.f_22284_, ARMOR, f.armor(), AttributeModifier.Operation.ADDITION);
        mob.m_21153_(mob.m_21233_());
    }

    @SubscribeEvent
    public static void tick(LivingEvent.LivingTickEvent e) {
        Light l = formOf(e.getEntity());
        if (l == null) return;
        Mob mob = (Mob) e.getEntity();
        applyStats(mob, l);
        // Stats are checked on every tick, but the aura and particles only on one tick in twenty
        // and only on a ServerLevel.
        if (mob.f_19797_ % 20 != 0 || !(mob.m_9236_() instanceof ServerLevel level)) return;
        Spec.Form f = LightTable.FORMS.get(l);
        // Short auras, reapplied every second: on the echo itself without a radius, else on nearby hostiles.
        if (f.auraEffect() != null) {
            // Every form in LightTable uses auraTicks 40, twice the 20-tick period, so the aura
            // does not lapse between refreshes.
            if (f.auraRadius() <= 0)
                mob.m_7292_(new MobEffectInstance(f.auraEffect(), f.auraTicks(), f.auraAmp(),
                        false, false, false));
            else for (LivingEntity t : hostiles(mob, f.auraRadius()))
                t.m_7292_(new MobEffectInstance(f.auraEffect(), f.auraTicks(), f.auraAmp()));
        }
        // Ambient particles of the light around the form.
        level.m_8767_(l.fx, mob.m_20185_(), mob.m_20186_() + mob.m_20206_() / 2.0F,
                mob.m_20189_(), 3, 0.4, 0.6, 0.4, 0.02);
    }

    @SubscribeEvent
    public static void hurt(LivingHurtEvent e) {
        // The damage source's entity is looked up, so this runs when an echo deals the hit;
        // hitFire takes priority, and hitTicks then becomes the fire argument (4 for RAGE).
        Light l = formOf(e.getSource().m_7639_());
        if (l == null) return;
        Spec.Form f = LightTable.FORMS.get(l);
        LivingEntity victim = e.getEntity();
        if (f.hitFire()) victim.m_20254_(f.hitTicks());
        else if (f.hitEffect() != null)
            victim.m_7292_(new MobEffectInstance(f.hitEffect(), f.hitTicks(), f.hitAmp()));
    }

    @SubscribeEvent
    public static void died(LivingDeathEvent e) {
        Light l = formOf(e.getEntity());
        if (l == null) return;
        Mob mob = (Mob) e.getEntity();
        if (!(mob.m_9236_() instanceof ServerLevel level)) return;
        Spec.Form f = LightTable.FORMS.get(l);
        // Each hostile takes deathDamage only when it is above zero, then fire for 4 if deathFire
        // is set, otherwise deathEffect for 100 ticks at amplifier 0.
        for (LivingEntity t : hostiles(mob, f.deathRadius())) {
            if (f.deathDamage() > 0)
                t.m_6469_(level.m_269111_().m_269425_(), f.deathDamage());
            if (f.deathFire()) t.m_20254_(4);
            else if (f.deathEffect() != null)
                t.m_7292_(new MobEffectInstance(f.deathEffect(), 100, 0));
        }
        level.m_8767_(l.fx, mob.m_20185_(), mob.m_20186_() + 1, mob.m_20189_(),
                40, f.deathRadius() / 3, 0.6, f.deathRadius() / 3, 0.08);
        level.m_8767_(ParticleTypes.f_123759_, mob.m_20185_(), mob.m_20186_() + 0.5, mob.m_20189_(),
                15, 0.5, 0.4, 0.5, 0.05);
    }
}
