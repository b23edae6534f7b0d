/*
 * Gives allied echo mobs a fixed combat form, read from a string in the mob's persistent data, and
 * drives that form through three Forge event handlers registered by the annotation. formOf is the
 * single gate: tick, hurt and died each start by resolving the form and do nothing when it yields
 * null. The first time tick sees a form, applyStats installs that form's attribute modifiers and
 * marks the mob. After that, tick runs a themed pulse every 20 counts, hurt adds the attacker's
 * on-hit effect, and died releases a final burst. hostiles supplies the target list for most
 * pulses and bursts, and the shared splashing flag stops splash damage from re-triggering on-hit
 * effects.
 */
package com.talnolix.rift.monarch;

import com.talnolix.aspect.Allies;
import com.talnolix.rift.souls.Souls;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Permanent combat forms for echoes carrying a monarch or soul aspect.
 * An allied echo whose {@link #TAG} names a known form gets:
 *
 * <ul>
 *   <li>per-form stat modifiers (damage / health / speed / armor), applied once;</li>
 *   <li>a periodic themed aura pulse, an on-hit effect and a burst on death.</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "shadowslave")
public final class MonarchForms {

    /**
     * Key under which the form string is stored in a mob's persistent data; formOf reads it and
     * accepts only values found in ALL_FORMS.
     */
    public static final String TAG = "shadowslave_echo_form";
    /**
     * The switches below match on the same text as string literals, not through these constants,
     * so a value changed here must also be changed in each switch case.
     */
    public static final String FROST = "monarch_frost";
    public static final String BEAST = "monarch_beast";
    public static final String PLAGUE = "monarch_plague";
    public static final String STONE = "monarch_stone";
    public static final String DESTRUCTION = "monarch_destruction";
    public static final String SHADOW = "monarch_shadow";
    public static final String DEMON = "monarch_demon";
    public static final String ABYSS = "souls_abyss";
    public static final String LIGHTNING = "souls_lightning";
    public static final String CRYSTAL = "souls_crystal";
    public static final String DEATH = "souls_death";
    public static final String CINDER = "souls_cinder";
    /** Maps each monarch / soul aspect to its form name. */
    public static final Map<ResourceLocation, String> FORM_NAMES = Map.ofEntries(
            Map.entry(Monarch.FROST.aspect(), "monarch_frost"),
            Map.entry(Monarch.BEAST.aspect(), "monarch_beast"),
            Map.entry(Monarch.PLAGUE.aspect(), "monarch_plague"),
            Map.entry(Monarch.STONE.aspect(), "monarch_stone"),
            Map.entry(Monarch.DESTRUCTION.aspect(), "monarch_destruction"),
            Map.entry(Monarch.SHADOW.aspect(), "monarch_shadow"),
            Map.entry(Monarch.DEMON.aspect(), "monarch_demon"),
            Map.entry(Souls.ABYSSWALKER.aspect(), "souls_abyss"),
            Map.entry(Souls.DRAGONSLAYER.aspect(), "souls_lightning"),
            Map.entry(Souls.CRYSTAL_SORCERER.aspect(), "souls_crystal"),
            Map.entry(Souls.FIRST_OF_THE_DEAD.aspect(), "souls_death"),
            Map.entry(Souls.LORD_OF_CINDER.aspect(), "souls_cinder"));
    /**
     * Holds the values of FORM_NAMES and is the whitelist formOf checks, so a form string missing
     * from FORM_NAMES is rejected even if a switch has a case for it.
     */
    private static final Set<String> ALL_FORMS = Set.copyOf(FORM_NAMES.values());
    /**
     * applyStats sets this flag on its first run so later ticks skip it; because it stays set, a
     * form tag changed afterwards does not bring in the new form's stats.
     */
    private static final String APPLIED = "ssriftbound_form_applied";

    /**
     * Fixed modifier ids, one per attribute. modify removes any modifier with the same id before
     * adding, so calling it again replaces rather than stacks, and a mob carries at most one form
     * modifier per attribute.
     */
    private static final UUID HEALTH = UUID.fromString("5b1c7a40-6d3e-4f08-a2b1-7c9d0e3f4a01");
    private static final UUID ARMOR = UUID.fromString("5b1c7a40-6d3e-4f08-a2b1-7c9d0e3f4a02");
    private static final UUID SPEED = UUID.fromString("5b1c7a40-6d3e-4f08-a2b1-7c9d0e3f4a03");
    private static final UUID DAMAGE = UUID.fromString("5b1c7a40-6d3e-4f08-a2b1-7c9d0e3f4a04");
    private static final UUID KNOCK = UUID.fromString("5b1c7a40-6d3e-4f08-a2b1-7c9d0e3f4a05");

    /**
     * While true, hurt returns right after the Stone damage reduction. The damage dealt inside the
     * Destruction and Lightning splash loops therefore gets no on-hit effect of its own and cannot
     * start another splash. It is static, so it is shared by all echoes.
     */
    private static boolean splashing = false; // re-entrancy guard for AoE on-hit

    private MonarchForms() {
    }

    /**
     * The echo's form, or {@code null} unless the entity is a server-side mob
     * whose {@link #TAG} names a known form and which is allied to someone.
     */
    private static String formOf(Entity e) {
        // Non-Mob entities fail the pattern test. A true f_46443_ on the mob's m_9236_() also
        // yields null, so no caller reaches the form logic in either case.
        if (!(e instanceof Mob m) || m.m_9236_().f_46443_) return null;
        String f = m.getPersistentData().m_128461_(TAG);
        // Any tag value outside ALL_FORMS, an absent tag included, ends here.
        if (!ALL_FORMS.contains(f)) return null;
        // A known form is not enough on its own; the mob must also have an ally per Allies.allyOf,
        // and that id is what hostiles and ownerPlayer later rely on.
        return Allies.allyOf(m) == null ? null : f;
    }

    private static UUID owner(Mob echo) { return Allies.allyOf(echo); }

    /**
     * Looks the owner up among the server's players. It yields null when there is no ally id, no
     * m_20194_() server or no matching player, and each caller checks for null before use.
     */
    private static ServerPlayer ownerPlayer(Mob echo) {
        UUID o = owner(echo);
        return o != null && echo.m_20194_() != null
                ? echo.m_20194_().m_6846_().m_11259_(o) : null;
    }

    /** Living hostiles (per {@link Allies}) within {@code radius} of the echo. */
    private static List<LivingEntity> hostiles(Mob echo, double radius) {
        // Read once so the filter below asks Allies.isFriendly against the same owner for every
        // candidate.
        UUID o = owner(echo);
        // The box from m_82400_(radius) is only a coarse prefilter; the final test compares
        // m_20280_ against radius * radius, so radius 5 gives 25. The filter also drops the echo
        // itself, anything that is not an Enemy, anything friendly to the owner and MonarchNpc
        // entities.
        return echo.m_9236_().m_6443_(LivingEntity.class,
                echo.m_20191_().m_82400_(radius),
                e -> e != echo && e.m_6084_() && e instanceof Enemy
                        && !Allies.isFriendly(o, e) && !(e instanceof MonarchNpc)
                        && e.m_20280_(echo) <= radius * radius);
    }

    /* ---------------- per-form stat modifiers ---------------- */

    private static void applyStats(Mob m, String form) {
        // Runs once per mob: the flag is checked and then set before any modifier is added.
        if (m.getPersistentData().m_128471_(APPLIED)) return;
        m.getPersistentData().m_128379_(APPLIED, true);
        // MULTIPLY_BASE adds the base value times v, so Frost's 0.25 on a base of 20 adds 5, and
        // Stone's -0.10 on speed removes a tenth of the base. ADDITION adds the raw amount, such
        // as Stone's 6 armor.
        switch (form) {
            case "monarch_frost" -> {
                mult(m, Attributes.f_22276_, HEALTH, 0.25);
                add(m, Attributes.f_22284_, ARMOR, 4);
            }
            case "monarch_beast" -> {
                mult(m, Attributes.f_22279_, SPEED, 0.20);
                mult(m, Attributes.f_22281_, DAMAGE, 0.25);
                mult(m, Attributes.f_22276_, HEALTH, 0.10);
            }
            case "monarch_plague" -> {
                mult(m, Attributes.f_22276_, HEALTH, 0.15);
                mult(m, Attributes.f_22281_, DAMAGE, 0.10);
            }
            case "monarch_stone" -> {
                mult(m, Attributes.f_22276_, HEALTH, 0.60);
                add(m, Attributes.f_22284_, ARMOR, 6);
                add(m, Attributes.f_22278_, KNOCK, 0.5);
                mult(m, Attributes.f_22279_, SPEED, -0.10);
            }
            case "monarch_destruction" -> {
                mult(m, Attributes.f_22281_, DAMAGE, 0.40);
                mult(m, Attributes.f_22276_, HEALTH, 0.10);
            }
            case "monarch_shadow" -> {
                mult(m, Attributes.f_22279_, SPEED, 0.20);
                mult(m, Attributes.f_22281_, DAMAGE, 0.15);
                mult(m, Attributes.f_22276_, HEALTH, 0.10);
            }
            case "monarch_demon" -> {
                mult(m, Attributes.f_22281_, DAMAGE, 0.30);
                mult(m, Attributes.f_22276_, HEALTH, 0.20);
            }
            case "souls_abyss" -> {
                mult(m, Attributes.f_22281_, DAMAGE, 0.25);
                mult(m, Attributes.f_22276_, HEALTH, 0.15);
            }
            case "souls_lightning" -> {
                mult(m, Attributes.f_22279_, SPEED, 0.20);
                mult(m, Attributes.f_22281_, DAMAGE, 0.20);
            }
            case "souls_crystal" -> {
                add(m, Attributes.f_22284_, ARMOR, 6);
                mult(m, Attributes.f_22281_, DAMAGE, 0.10);
            }
            case "souls_death" -> {
                mult(m, Attributes.f_22276_, HEALTH, 0.20);
                mult(m, Attributes.f_22281_, DAMAGE, 0.10);
            }
            case "souls_cinder" -> {
                mult(m, Attributes.f_22276_, HEALTH, 0.30);
                mult(m, Attributes.f_22281_, DAMAGE, 0.15);
            }
            // A form with no case here still gets the flag and the closing call, only without
            // modifiers.
            default -> { }
        }
        // Comes after all modifiers so m_21233_() reflects them. Because applyStats returns early
        // on later ticks, this runs only on the first pass.
        m.m_21153_(m.m_21233_());
    }

    private static void add(Mob m, Attribute a, UUID id, double v) {
        modify(m, a, id, v, AttributeModifier.Operation.ADDITION);
    }

    private static void mult(Mob m, Attribute a, UUID id, double v) {
        modify(m, a, id, v, AttributeModifier.Operation.MULTIPLY_BASE);
    }

    /**
     * A mob without this attribute gets null here, and the modifier is skipped without error.
     */
    private static void modify(Mob m, Attribute a, UUID id, double v, AttributeModifier.Operation op) {
        AttributeInstance inst = m.m_21051_(a);
        if (inst == null) return;
        // Removing by id first keeps repeated calls down to a single modifier per id.
        inst.m_22120_(id);
        inst.m_22125_(new AttributeModifier(id, "Monarch echo form", v, op));
    }

    /* ---------------- continuous aura pulses ---------------- */

    @SubscribeEvent
    public static void tick(LivingEvent.LivingTickEvent e) {
        // formOf rejects non-Mobs, so the cast two lines down cannot fail once this check passes.
        String form = formOf(e.getEntity());
        if (form == null) return;
        Mob m = (Mob) e.getEntity();
        // Called every tick, but after the first call it returns at once on the APPLIED flag.
        applyStats(m, form);
        // Gates every pulse. The slower cases below add their own modulo on the same counter, and
        // those only line up because 160 and 100 are multiples of 20.
        if (m.f_19797_ % 20 != 0) return; // pulses on a 1s beat
        // Binds sl, which the puffs, sounds and damage sources below need.
        if (!(m.m_9236_() instanceof ServerLevel sl)) return;

        switch (form) {
            case "monarch_frost" -> {
                for (LivingEntity t : hostiles(m, 5)) {
                    t.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 40, 0));
                    // Adds 40 per pulse and caps the result at 300, so a target at 280 goes to
                    // 300, not 320.
                    t.m_146917_(Math.min(t.m_146888_() + 40, 300));
                }
                puff(sl, m, ParticleTypes.f_175821_, 6);
            }
            case "monarch_beast" -> {
                ServerPlayer o = ownerPlayer(m);
                // Needs an online owner, an m_5448_() target, and m_20280_ to the owner under 100;
                // if any of these is missing the pulse does nothing, not even particles.
                if (o != null && m.m_5448_() != null && m.m_20280_(o) < 100) {
                    o.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 60, 0, false, false, true));
                    puff(sl, m, ParticleTypes.f_123797_, 4);
                }
            }
            case "monarch_plague" -> {
                for (LivingEntity t : hostiles(m, 4))
                    t.m_7292_(new MobEffectInstance(MobEffects.f_19614_, 60, 0));
                puff(sl, m, ParticleTypes.f_175833_, 6);
            }
            case "monarch_stone" -> {
                // This return leaves tick entirely, which costs nothing because no code follows
                // the switch; 160 is eight 20-count beats.
                if (m.f_19797_ % 160 != 0) return; // rare stone slam, not a constant shove
                List<LivingEntity> near = hostiles(m, 6);
                // Returning before the loop also skips the particles and the sound.
                if (near.isEmpty()) return; // no ground quake into an empty field
                for (LivingEntity t : near) {
                    t.m_6469_(sl.m_269111_().m_269333_(m), 4);
                    t.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 40, 2));
                    // Adds 0.5 to the y part of the current m_20184_() value instead of replacing
                    // it, so existing motion is kept.
                    t.m_20256_(t.m_20184_().m_82520_(0, 0.5, 0));
                    t.f_19864_ = true;
                }
                puff(sl, m, ParticleTypes.f_123813_, 3);
                sl.m_5594_(null, m.m_20183_(), SoundEvents.f_11913_, SoundSource.NEUTRAL, 0.6f, 0.5f);
            }
            case "monarch_destruction" -> {
                for (LivingEntity t : hostiles(m, 3))
                    t.m_20254_(2);
                puff(sl, m, ParticleTypes.f_123744_, 5);
            }
            case "monarch_shadow" -> {
                // Every 5s, blink to 1.8 blocks from a visible target 6-24 blocks
                // away, landing on the echo's side of it.
                LivingEntity tgt = m.m_5448_();
                // The 100 check sits behind the 20 gate, so the blink is tried only on every fifth
                // beat; a missing or dead target skips it.
                if (tgt == null || !tgt.m_6084_() || m.f_19797_ % 100 != 0) return;
                double d2 = m.m_20280_(tgt);
                // Leaves when d2 falls outside the open range 36 to 576 or the m_142582_ check
                // fails, matching the 6-24 blocks in the note above.
                if (d2 <= 36 || d2 >= 576 || !m.m_142582_(tgt)) return;
                // Points from the target toward the echo. Only its x and z parts are used next, so
                // the landing point keeps the target's y.
                Vec3 away = m.m_20182_().m_82546_(tgt.m_20182_())
                        .m_82542_(1, 0, 1).m_82541_();
                // This puff marks the starting point and shows even if the move fails; the second
                // puff and the sound play only when m_20984_ returns true.
                puff(sl, m, ParticleTypes.f_123765_, 20);
                if (m.m_20984_(tgt.m_20185_() + away.f_82479_ * 1.8, tgt.m_20186_(),
                        tgt.m_20189_() + away.f_82481_ * 1.8, true)) {
                    puff(sl, m, ParticleTypes.f_123765_, 20);
                    sound(sl, m, SoundEvents.f_11852_);
                }
            }
            case "monarch_demon" -> {
                m.m_20095_();
                m.m_7292_(new MobEffectInstance(MobEffects.f_19607_, 60, 0, false, false, false));
                puff(sl, m, ParticleTypes.f_123745_, 4);
            }
            case "souls_abyss" -> puff(sl, m, ParticleTypes.f_123765_, 3);
            case "souls_lightning" -> {
                for (LivingEntity t : hostiles(m, 3))
                    t.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 30, 0));
                puff(sl, m, ParticleTypes.f_175830_, 5);
            }
            case "souls_crystal" -> {
                // Raises m_6103_() by one per beat up to 4, so from 0 it tops out after four beats
                // and then holds there.
                if (m.m_6103_() < 4) m.m_7911_(m.m_6103_() + 1);
                puff(sl, m, ParticleTypes.f_123810_, 2);
            }
            case "souls_death" -> {
                for (LivingEntity t : hostiles(m, 4))
                    t.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 60, 0));
                puff(sl, m, ParticleTypes.f_123746_, 4);
            }
            case "souls_cinder" -> {
                m.m_20095_();
                m.m_7292_(new MobEffectInstance(MobEffects.f_19607_, 60, 0, false, false, false));
                for (LivingEntity t : hostiles(m, 2.5))
                    t.m_20254_(2);
                puff(sl, m, ParticleTypes.f_123744_, 4);
            }
            default -> { }
        }
    }

    /* ---------------- signature on-hit ---------------- */

    @SubscribeEvent
    public static void hurt(LivingHurtEvent e) {
        // The Stone reduction below runs before the splashing guard, so it applies to every hit on
        // a Stone echo, splash hits included: 10 becomes 8.5.
        LivingEntity victim = e.getEntity();
        // Type-aware harm received: Stone bodies shrug off a little damage.
        if ("monarch_stone".equals(formOf(victim))) e.setAmount(e.getAmount() * 0.85f);

        // The form comes from the source's m_7639_() entity, not from the victim, so the effects
        // below belong to the attacking echo.
        Entity src = e.getSource().m_7639_();
        String form = formOf(src);
        if (form == null || splashing) return;
        Mob m = (Mob) src;

        switch (form) {
            case "monarch_frost" -> {
                victim.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 60, 1));
                victim.m_146917_(Math.min(victim.m_146888_() + 60, 300));
            }
            // Heals a fifth of the amount after any reduction above, so a 10 hit heals 2.
            case "monarch_beast" -> m.m_5634_(e.getAmount() * 0.20f); // lifesteal
            case "monarch_plague" -> victim.m_7292_(new MobEffectInstance(MobEffects.f_19614_, 80, 1));
            case "monarch_stone" -> { // lifts the victim upward
                victim.m_20256_(victim.m_20184_().m_82520_(0, 0.4, 0));
                victim.f_19864_ = true;
            }
            case "monarch_destruction" -> { // AoE melt
                victim.m_20254_(4);
                // Set before the loop and cleared in finally, so an exception inside the loop
                // cannot leave on-hit effects switched off for every echo.
                splashing = true;
                try {
                    DamageSource armyDmg = victim.m_9236_().m_269111_().m_269333_(m);
                    // The splash is centred on the victim and skips both the victim and the echo.
                    // Each living Enemy not friendly to the owner takes 40% of the hit, so a 10
                    // hit deals 4 to each. Unlike hostiles, this filter neither drops MonarchNpc
                    // nor makes an exact distance test.
                    for (LivingEntity t : victim.m_9236_().m_6443_(LivingEntity.class,
                            victim.m_20191_().m_82400_(2.5),
                            x -> x != victim && x != m && x.m_6084_() && x instanceof Enemy
                                    && !Allies.isFriendly(owner(m), x)))
                        t.m_6469_(armyDmg, e.getAmount() * 0.4f);
                } finally { splashing = false; }
            }
            case "monarch_shadow" -> victim.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 80, 0));
            case "monarch_demon" -> { // burn + sustain
                victim.m_20254_(5);
                m.m_5634_(e.getAmount() * 0.10f);
            }
            case "souls_abyss" -> victim.m_7292_(new MobEffectInstance(MobEffects.f_216964_, 80, 0));
            case "souls_cinder" -> victim.m_20254_(5);
            case "souls_death" -> victim.m_7292_(new MobEffectInstance(MobEffects.f_19615_, 80, 0));
            case "souls_crystal" -> victim.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 60, 1));
            case "souls_lightning" -> { // chain shock to one nearby foe
                splashing = true;
                try {
                    DamageSource s = victim.m_9236_().m_269111_().m_269333_(m);
                    for (LivingEntity t : victim.m_9236_().m_6443_(LivingEntity.class,
                            victim.m_20191_().m_82400_(4),
                            x -> x != victim && x != m && x.m_6084_() && x instanceof Enemy
                                    && !Allies.isFriendly(owner(m), x))) {
                        // The break after the first damage means only the first entity in query
                        // order is shocked, always for a flat 3 regardless of the hit.
                        t.m_6469_(s, 3);
                        break;
                    }
                } finally { splashing = false; }
            }
            default -> { }
        }
    }

    /* ---------------- spectacular finisher on death ---------------- */

    @SubscribeEvent
    public static void died(LivingDeathEvent e) {
        String form = formOf(e.getEntity());
        // Besides the form gate, the burst needs a ServerLevel for its particles, sounds and
        // damage sources.
        if (form == null || !(e.getEntity().m_9236_() instanceof ServerLevel sl)) return;
        Mob m = (Mob) e.getEntity();
        // Looked up once for the cases that reward the owner; it may be null, and each of those
        // cases checks before applying an effect.
        ServerPlayer o = ownerPlayer(m);

        switch (form) {
            case "monarch_frost" -> {
                // The Frost Monarch: a freezing detonation.
                for (LivingEntity t : hostiles(m, 5)) {
                    // The Frost, Lightning and Crystal bursts use the m_269425_() source, which is
                    // not tied to the echo, while Demon, Destruction and Cinder pass the echo to
                    // m_269333_.
                    t.m_6469_(sl.m_269111_().m_269425_(), 4);
                    t.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 80, 1));
                    // Adds 120 under the same 300 cap the pulse uses.
                    t.m_146917_(Math.min(t.m_146888_() + 120, 300));
                }
                puff(sl, m, ParticleTypes.f_175821_, 60);
                sound(sl, m, SoundEvents.f_11983_);
            }
            case "monarch_beast" -> { // a triumphant roar buff for the owner
                if (o != null)
                    o.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 200, 0, false, true, true));
                sound(sl, m, SoundEvents.f_12620_);
            }
            case "monarch_plague" -> {
                for (LivingEntity t : hostiles(m, 5)) {
                    t.m_7292_(new MobEffectInstance(MobEffects.f_19614_, 100, 1));
                    t.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 100, 0));
                }
                puff(sl, m, ParticleTypes.f_175833_, 60);
                sound(sl, m, SoundEvents.f_12388_);
            }
            case "monarch_stone" -> { // the stone body shatters
                if (o != null)
                    o.m_7292_(new MobEffectInstance(MobEffects.f_19617_, 200, 1, false, true, true));
                sl.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_,
                        Blocks.f_50069_.m_49966_()), m.m_20185_(), m.m_20186_() + 1, m.m_20189_(),
                        40, 0.6, 0.8, 0.6, 0.1);
                sound(sl, m, SoundEvents.f_12442_);
            }
            case "monarch_shadow" -> {
                for (LivingEntity t : hostiles(m, 6)) {
                    t.m_7292_(new MobEffectInstance(MobEffects.f_216964_, 100, 0));
                    t.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 60, 0));
                }
                if (o != null)
                    o.m_7292_(new MobEffectInstance(MobEffects.f_19609_, 100, 0, false, false, true));
                puff(sl, m, ParticleTypes.f_123765_, 80);
                sound(sl, m, SoundEvents.f_215775_);
            }
            case "monarch_demon" -> {
                // A burning blast around the fallen demon echo.
                DamageSource s = sl.m_269111_().m_269333_(m);
                for (LivingEntity t : hostiles(m, 5)) {
                    t.m_6469_(s, 10);
                    t.m_20254_(6);
                }
                puff(sl, m, ParticleTypes.f_123745_, 60);
                sl.m_8767_(ParticleTypes.f_123813_, m.m_20185_(), m.m_20186_() + 1, m.m_20189_(),
                        3, 1, 0.6, 1, 0);
                sound(sl, m, SoundEvents.f_11913_);
            }
            case "monarch_destruction" -> { // wrath erupts outward
                // Destruction's burst deals the most damage here: 12 plus m_20254_(4) on each
                // hostile within 5.
                DamageSource s = sl.m_269111_().m_269333_(m);
                for (LivingEntity t : hostiles(m, 5)) {
                    t.m_6469_(s, 12);
                    t.m_20254_(4);
                }
                sl.m_8767_(ParticleTypes.f_123813_, m.m_20185_(), m.m_20186_() + 1, m.m_20189_(),
                        4, 1, 0.6, 1, 0);
                sound(sl, m, SoundEvents.f_11913_);
            }
            case "souls_abyss" -> {
                for (LivingEntity t : hostiles(m, 5)) {
                    t.m_7292_(new MobEffectInstance(MobEffects.f_216964_, 120, 0));
                    t.m_7292_(new MobEffectInstance(MobEffects.f_19615_, 60, 0));
                }
                puff(sl, m, ParticleTypes.f_123765_, 70);
                sound(sl, m, SoundEvents.f_215775_);
            }
            case "souls_lightning" -> {
                // m_20615_ may give null; in that case the bolt is skipped but the damage loop
                // below still runs.
                LightningBolt bolt = EntityType.f_20465_.m_20615_(sl);
                if (bolt != null) {
                    bolt.m_6027_(m.m_20185_(), m.m_20186_(), m.m_20189_());
                    bolt.m_20874_(true);
                    sl.m_7967_(bolt);
                }
                for (LivingEntity t : hostiles(m, 5))
                    t.m_6469_(sl.m_269111_().m_269425_(), 8);
            }
            case "souls_crystal" -> {
                for (LivingEntity t : hostiles(m, 4)) {
                    t.m_6469_(sl.m_269111_().m_269425_(), 6);
                    t.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 80, 1));
                }
                puff(sl, m, ParticleTypes.f_123810_, 60);
                sound(sl, m, SoundEvents.f_144050_);
            }
            case "souls_death" -> {
                for (LivingEntity t : hostiles(m, 5)) {
                    t.m_7292_(new MobEffectInstance(MobEffects.f_19615_, 100, 1));
                    t.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 100, 0));
                }
                puff(sl, m, ParticleTypes.f_123746_, 60);
                sound(sl, m, SoundEvents.f_12554_);
            }
            case "souls_cinder" -> {
                DamageSource s = sl.m_269111_().m_269333_(m);
                for (LivingEntity t : hostiles(m, 5)) {
                    t.m_6469_(s, 8);
                    t.m_20254_(5);
                }
                puff(sl, m, ParticleTypes.f_123744_, 60);
                sound(sl, m, SoundEvents.f_11705_);
            }
            default -> { }
        }
    }

    /**
     * Spawns n particles centred half of m_20206_() above m_20186_(), spread 0.5 horizontally and
     * a third of m_20206_() vertically, at speed 0.03.
     */
    private static void puff(ServerLevel sl, Mob m, ParticleOptions p, int n) {
        sl.m_8767_(p, m.m_20185_(), m.m_20186_() + m.m_20206_() / 2, m.m_20189_(),
                n, 0.5, m.m_20206_() / 3, 0.5, 0.03);
    }

    /**
     * Plays at the echo's m_20183_() on the NEUTRAL source at volume 1 and pitch 0.9, the same for
     * every burst that uses it.
     */
    private static void sound(ServerLevel sl, Mob m, SoundEvent s) {
        sl.m_5594_(null, m.m_20183_(), s, SoundSource.NEUTRAL, 1f, 0.9f);
    }
}
