/*
 * Gives each echo a form based on its owner's aspect, and turns that form into stat changes,
 * per-tick abilities and combat effects. The form name lives in the echo's persistent NBT:
 * onSummon stamps it from the imprinted aspect, and beltTick can lend a form from the belt memory
 * to an echo that has none. tick runs beltTick first and then the form's ability, throttled by
 * ready. The event handlers read the same NBT to change damage, dodge attacks and cheat death. The
 * static SHADOW_BOND map, keyed by owner UUID, links the shadow form's tick to the damage changes
 * in onHurt.
 */
package com.talnolix.memory;

import com.talnolix.aspect.Allies;
import com.talnolix.aspect.Aspects;
import com.talnolix.aspect.behavior.Dreamreaper;
import com.talnolix.aspect.behavior.Earthwarden;
import com.talnolix.aspect.behavior.Hellbreaker;
import com.talnolix.aspect.behavior.LightsBeyond;
import com.talnolix.aspect.behavior.MothKit;
import com.talnolix.aspect.behavior.Thunderkin;
import com.talnolix.config.SoulConfig;
import com.talnolix.effect.Frenzy;
import com.talnolix.party.Parties;
import com.talnolix.registry.ModEffects;
import com.talnolix.registry.ModItems;
import com.talnolix.rift.RiftHooks;
import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;
import com.talnolix.spell.Spell;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.FlyingMob;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * Echo Forms: an echo imprinted with an aspect takes that aspect's
 * <em>form</em>, which shapes its body and gives it on-hit, on-kill and
 * per-tick behaviour. Several aspects may share one form.
 *
 * <p><b>Attunement.</b> When the memory worn on the owner's belt has the
 * same form as the echo's own imprint, the echo deals more damage and
 * takes less. A form only borrowed from the belt does not count.</p>
 */
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class EchoForms {

    private EchoForms() {}

    /** Echo NBT: the form currently wearing this echo. */
    public static final String FORM_KEY = "shadowslave_echo_form";

    /**
     * Hit counter in the echo's NBT, shared by the eclipse, chained and surging cases of strike;
     * an echo wears one form at a time, so only one of them uses it at once.
     */
    private static final String HITS_KEY = "shadowslave_form_hits";
    /**
     * Kills scored in smoke form, capped at 10 by onDeath and read by strike for its damage bonus.
     */
    private static final String KILLS_KEY = "shadowslave_form_kills";
    /**
     * Set once a revenant echo has risen, so its next death is final.
     */
    private static final String ROSE_KEY = "shadowslave_form_rose";
    /**
     * One cooldown timestamp per echo, in game ticks, shared by every throttled ability in tick
     * through ready.
     */
    private static final String NEXT_KEY = "shadowslave_form_next";
    /**
     * Game time of the last surging blow; a gap of more than 100 ticks resets the streak.
     */
    private static final String SURGE_AT_KEY = "shadowslave_form_surge_at";

    /**
     * Fixed modifier IDs let modify replace an existing modifier instead of stacking a second one,
     * and let clearForm find and remove them later.
     */
    private static final UUID HEALTH_ID = UUID.fromString("7d2e4b10-3a5c-4f61-9b0e-2c8d1e6f5a01");
    private static final UUID ARMOR_ID = UUID.fromString("7d2e4b10-3a5c-4f61-9b0e-2c8d1e6f5a02");
    private static final UUID SPEED_ID = UUID.fromString("7d2e4b10-3a5c-4f61-9b0e-2c8d1e6f5a03");
    private static final UUID KNOCKBACK_ID = UUID.fromString("7d2e4b10-3a5c-4f61-9b0e-2c8d1e6f5a04");
    private static final UUID DAMAGE_ID = UUID.fromString("7d2e4b10-3a5c-4f61-9b0e-2c8d1e6f5a05");

    /** Timeless form caps an echo's reform time at 5s (in ticks). */
    private static final int TIMELESS_REFORM = 100;

    /** Echo NBT: the form from the echo's own imprint. */
    static final String OWN_FORM = "shadowslave_echo_own_form";
    /** Echo NBT: set while the current form is borrowed from the belt. */
    static final String BORROWED = "shadowslave_echo_belt_form";
    /** Echo NBT: set while the belt's form matches the echo's own form. */
    static final String ATTUNED = "shadowslave_echo_attuned";

    /** The aspect → form table: the whole feature in one map. */
    private static final Map<ResourceLocation, String> FORMS = RiftHooks.echoForms(Collections.unmodifiableMap(new LinkedHashMap<ResourceLocation, String>() {{
        // The LinkedHashMap keeps insertion order, so all() lists aspects in this order. Several
        // aspects map to one form; for example SHADOW_WALKER and EMINENCE both give "umbral". The
        // result of RiftHooks.echoForms on the unmodifiable map is what every lookup uses.
        put(Aspects.SHADOW_WALKER, "umbral"); put(Aspects.EMBER_HEART, "ember");
        put(Aspects.IRON_OATH, "oathbound"); put(Aspects.BEAST_SPEAKER, "alpha");
        put(Aspects.BLOOD_WEAVER, "crimson"); put(Aspects.ECLIPSE_SOVEREIGN, "eclipse");
        put(Aspects.MEMORY_CRAFTER, "memory_forged");
        put(Aspects.SHADOW_SLAVE, "shadow"); put(Aspects.LIGHT_BRINGER, "radiant");
        put(Aspects.CASTER, "afterimage"); put(Aspects.SOUL_REAPER, "wraith");
        put(Aspects.MIRROR_PRINCE, "mirror"); put(Aspects.FRENZY_HERALD, "frenzied");
        put(Aspects.CONDUIT, "storm"); put(Aspects.SIPHON, "smoke");
        put(Aspects.SINGULARITY, "void"); put(Aspects.TIDECALLER, "tide");
        put(Aspects.CHAIN_WARDEN, "chained"); put(Aspects.GRAVECALLER, "revenant");
        put(Aspects.CHRONARCH, "timeless"); put(Aspects.HELLBREAKER, "slayer");
        put(Aspects.VERMILION_EMPEROR, "surging"); put(Aspects.ARGENT_EMPEROR, "waning");
        put(Aspects.SKYBORN, "afterimage"); put(Aspects.MEMORY_ARTISAN, "memory_forged");
        put(Aspects.TWINBOUND, "wraith"); put(Aspects.JESTER, "mirror");
        put(Aspects.SKY_TIDE, "storm"); put(Aspects.ANUBIS, "wraith");
        put(Aspects.WEREWOLF, "frenzied"); put(Aspects.WEAVER, "afterimage");
        put(Aspects.EXCALIBUR, "radiant"); put(Aspects.BLIZZARD_OWL, "storm");
        put(Aspects.SHADOW_KING, "arisen"); put(Aspects.AZURE_DRAGOON, "radiant");
        put(Aspects.WITCHBANE, "slayer"); put(Aspects.DEMON_KING, "crimson");
        put(Aspects.GOD_INCARNATE, "ember"); put(Aspects.MONSTER_ZERO, "storm");
        put(Aspects.STORMWRIGHT, "storm"); put(Aspects.SHIRYU, "slayer");
        put(Aspects.HERALD_OF_THE_GRANDFATHER, "poxwalker");
        put(Aspects.EMINENCE, "umbral"); put(Aspects.SNOW_QUEEN, "tide");
        put(Aspects.LIGHTS_BEYOND, "glimmer");
        put(Aspects.DREAMREAPER, "drowsing"); put(Aspects.THE_RELENTLESS, "relentless");
        put(Aspects.SEVENTH_NIGHT, "drowned"); put(Aspects.THE_UNDERSIDE, "sporing");
        put(Aspects.PERFECT_ORGANISM, "acid"); put(Aspects.SILENT_HUNTER, "sounding");
        put(Aspects.THING_THAT_WEARS, "wearing");
        put(Aspects.EARTHWARDEN, "prism"); put(Aspects.RADIANT_QUEEN, "lumen");
        put(Aspects.THUNDERKIN, "spark");
    }}));

    // ---- the table ----

    public static Map<ResourceLocation, String> all() { return FORMS; }

    /**
     * False for null as well as for aspects missing from the table, so callers need no null check
     * of their own.
     */
    public static boolean hasForm(@Nullable ResourceLocation aspect) {
        return aspect != null && FORMS.containsKey(aspect);
    }

    /** The form name for an aspect, or null if it has none. */
    @Nullable
    public static String formName(@Nullable ResourceLocation aspect) {
        // Null when the aspect is null or unmapped; formOf relies on this to leave formless echoes
        // unstamped.
        return aspect == null ? null : FORMS.get(aspect);
    }

    public static Component title(ResourceLocation aspect) {
        // Unmapped aspects fall back to the "none" translation key instead of producing a key
        // containing "null".
        return Component.m_237115_(
                "echo_form.shadowslave." + FORMS.getOrDefault(aspect, "none"));
    }

    public static Component description(ResourceLocation aspect) {
        // Same key as title with ".desc" appended, using the same "none" fallback.
        return Component.m_237115_(
                "echo_form.shadowslave." + FORMS.getOrDefault(aspect, "none") + ".desc");
    }

    /** The creature's name wrapped in its form's title; unchanged without a form. */
    public static Component formed(@Nullable ResourceLocation form, Component creature) {
        // hasForm is null-safe, so a null form also returns the creature unchanged.
        if (!hasForm(form)) return creature;
        return Component.m_237110_("echo_form.shadowslave.formed", title(form), creature);
    }

    // ---- imprinting ----

    /**
     * Re-imprint an echo with your current aspect's form, spending
     * dormant soul shards (free in creative).
     */
    public static void imprint(ServerPlayer sp, int index) {
        // With the feature switched off in config, the player is told so and nothing is charged.
        if (!SoulConfig.ECHO_FORMS.get()) {
            Spell.whisper(sp, "echo.shadowslave.form.disabled");
            return;
        }
        SoulData data = SoulDataHelper.get(sp).orElse(null);
        // An out-of-range index or missing soul data returns silently without a message.
        if (data == null || index < 0 || index >= data.getEchoes().size()) return;
        EchoEntry entry = data.getEchoes().get(index);
        ResourceLocation aspect = data.getAspect();
        if (!hasForm(aspect)) {
            Spell.whisper(sp, "echo.shadowslave.form.no_aspect");
            return;
        }
        // entry.form stores the aspect id, not the form name, so re-imprinting with a different
        // aspect that maps to the same form still proceeds and costs shards.
        if (aspect.equals(entry.form)) {
            Spell.whisper(sp, "echo.shadowslave.form.already", EchoGrowth.name(entry));
            return;
        }
        Item shard = ModItems.DORMANT_SOUL_SHARD.get();
        int cost = SoulConfig.ECHO_IMPRINT_SHARDS.get();
        // The shard count is checked before anything is taken, so a player who cannot pay loses
        // nothing. Players with the ability flag checked here skip both the check and the payment.
        if (!sp.m_150110_().f_35937_ && EchoGrowth.count(sp.m_150109_(), shard) < cost) {
            Spell.whisper(sp, "echo.shadowslave.form.cost", cost,
                    Component.m_237115_(shard.m_5524_()));
            return;
        }
        if (!sp.m_150110_().f_35937_) EchoGrowth.take(sp.m_150109_(), shard, cost);
        Component before = EchoGrowth.name(entry);
        // A summoned echo is dismissed before its form changes and summoned again afterwards, so
        // onSummon stamps the new form and body; otherwise the old form's NBT and modifiers would
        // remain on the live mob.
        boolean out = entry.summoned;
        if (out) Echoes.dismiss(sp, index);
        entry.form = aspect;
        // The refresh runs after entry.form is set and before the re-summon.
        SoulDataHelper.refresh(sp);
        if (out) Echoes.summon(sp, index);
        sp.m_284548_().m_8767_(ParticleTypes.f_123745_,
                sp.m_20185_(), sp.m_20186_() + 1.0, sp.m_20189_(), 30, 0.5, 0.7, 0.5, 0.04);
        sp.m_6330_(SoundEvents.f_11887_, SoundSource.PLAYERS, 1.0f, 0.7f);
        sp.m_213846_(
                Component.m_237110_("echo.shadowslave.form.imprinted",
                        before, title(aspect)).m_130940_(ChatFormatting.LIGHT_PURPLE));
        sp.m_213846_(description(aspect).m_6881_().m_130940_(ChatFormatting.GRAY));
    }

    /** Timeless caps an echo's reform time at 5s. */
    public static int reformTicks(EchoEntry entry, int normal) {
        // Example: a normal reform time of 300 ticks becomes 100, while 60 stays 60. With echo
        // forms disabled in config the normal time is kept.
        return "timeless".equals(formName(entry.form)) && SoulConfig.ECHO_FORMS.get()
                ? Math.min(normal, TIMELESS_REFORM) : normal;
    }

    /** Drops the player's shadow bond; bonds are keyed by player UUID. */
    public static void forget(ServerPlayer sp) { SHADOW_BOND.remove(sp.m_20148_()); }

    // ---- runtime: the form is a tag on the creature ----

    /** This echo's form, if any. */
    @Nullable
    public static String formOf(Entity e) {
        // Only mobs carrying the "shadowslave.echo" tag count as echoes. A missing NBT string
        // reads as empty, which is returned as null.
        if (!(e instanceof Mob) || !e.m_19880_().contains("shadowslave.echo")) return null;
        String f = e.getPersistentData().m_128461_(FORM_KEY);
        return f.isEmpty() ? null : f;
    }

    /** On summon: stamp the form and shape the body. */
    static void onSummon(Mob mob, EchoEntry entry, ServerPlayer owner) {
        // Echoes whose imprint has no form are left unstamped, so OWN_FORM stays empty and
        // beltTick may lend them the belt's form.
        String form = formName(entry.form);
        if (form == null || !SoulConfig.ECHO_FORMS.get()) return;
        mob.getPersistentData().m_128359_(FORM_KEY, form);
        // OWN_FORM records the imprint's form separately from FORM_KEY, so a borrowed form can
        // later be told apart and stripped.
        mob.getPersistentData().m_128359_(OWN_FORM, form);
        applyForm(mob, form);
    }

    /** Applies the form's attribute modifiers and lasting effects. */
    private static void applyForm(Mob mob, String form) {
        // Forms not listed here change no attributes and act only through tick and the damage
        // hooks. Only the five modifier IDs and the two tide effects are applied here, and
        // clearForm removes exactly these.
        switch (form) {
            // Tougher, armored, and hits with more knockback.
            case "oathbound" -> {
                // MULTIPLY_TOTAL scales the final value by 1 plus the amount: 20 max health
                // becomes 30. Armor and knockback simply add 4.0 and 0.6.
                modify(mob, Attributes.f_22276_, HEALTH_ID, 0.5, AttributeModifier.Operation.MULTIPLY_TOTAL);
                modify(mob, Attributes.f_22284_, ARMOR_ID, 4.0, AttributeModifier.Operation.ADDITION);
                modify(mob, Attributes.f_22278_, KNOCKBACK_ID, 0.6, AttributeModifier.Operation.ADDITION);
            }
            // A little more health.
            case "alpha" -> modify(mob, Attributes.f_22276_, HEALTH_ID, 0.2, AttributeModifier.Operation.MULTIPLY_TOTAL);
            // Extra armor.
            case "memory_forged" -> modify(mob, Attributes.f_22284_, ARMOR_ID, 2.0, AttributeModifier.Operation.ADDITION);
            // Much quicker.
            case "afterimage" -> modify(mob, Attributes.f_22279_, SPEED_ID, 0.35, AttributeModifier.Operation.MULTIPLY_BASE);
            // A hair quicker.
            case "umbral" -> modify(mob, Attributes.f_22279_, SPEED_ID, 0.1, AttributeModifier.Operation.MULTIPLY_BASE);
            // Harder-hitting.
            case "slayer" -> modify(mob, Attributes.f_22281_, DAMAGE_ID, 0.15, AttributeModifier.Operation.MULTIPLY_TOTAL);
            // Permanent, hidden water effects.
            case "tide" -> {
                mob.m_7292_(new MobEffectInstance(MobEffects.f_19608_, -1, 0, false, false));
                mob.m_7292_(new MobEffectInstance(MobEffects.f_19593_, -1, 0, false, false));
            }
            default -> {}
        }
    }

    private static void modify(Mob mob, Attribute attribute,
                               UUID id, double amount, AttributeModifier.Operation op) {
        // Mobs without this attribute are skipped instead of failing.
        AttributeInstance inst = mob.m_21051_(attribute);
        if (inst == null) return;
        // Removing by ID first makes a repeat call replace the modifier rather than add a
        // duplicate.
        inst.m_22120_(id);
        inst.m_22125_(new AttributeModifier(id, "Echo form", amount, op));
    }

    /**
     * Belt mimicry: an echo without a form of its own wears the form of
     * the memory imprint worn on the owner's belt, and loses it when the
     * belt no longer provides one. Also marks whether the echo is attuned.
     */
    static void beltTick(Mob mob, ServerPlayer owner) {
        // With forms disabled in config, beltForm is null: attunement goes false and any borrowed
        // form is stripped below.
        MemoryEntry belt = BeltImprints.worn(owner);
        String beltForm = belt == null || !SoulConfig.ECHO_FORMS.get() ? null
                : formName(belt.imprintAspect);
        String own = mob.getPersistentData().m_128461_(OWN_FORM);
        boolean borrowed = mob.getPersistentData().m_128471_(BORROWED);
        // Attuned when the belt's form matches the echo's own imprint form.
        mob.getPersistentData().m_128379_(ATTUNED,
                beltForm != null && beltForm.equals(own));
        // Borrowing only happens while OWN_FORM is empty and the belt's form differs from the
        // current one, so an unchanged belt does not reapply modifiers every tick. Clearing the
        // old borrowed form first removes effects, such as tide's, that the new form would not
        // replace.
        if (own.isEmpty() && beltForm != null
                && !beltForm.equals(mob.getPersistentData().m_128461_(FORM_KEY))) {
            if (borrowed) clearForm(mob);
            mob.getPersistentData().m_128359_(FORM_KEY, beltForm);
            mob.getPersistentData().m_128379_(BORROWED, true);
            applyForm(mob, beltForm);
        } else if (borrowed && beltForm == null) {
            clearForm(mob);
        }
    }

    /** Strip a borrowed form: attributes, effects, and flags. */
    private static void clearForm(Mob mob) {
        mob.getPersistentData().m_128473_(FORM_KEY);
        mob.getPersistentData().m_128473_(BORROWED);
        // Which ID went on which attribute is not recorded, so every ID is removed from all five
        // attributes, 25 attempts, each harmless when absent.
        UUID[] ids = {HEALTH_ID, ARMOR_ID, SPEED_ID, KNOCKBACK_ID, DAMAGE_ID};
        var attrs = new Attribute[]{
                Attributes.f_22276_, Attributes.f_22284_, Attributes.f_22279_,
                Attributes.f_22278_, Attributes.f_22281_};
        for (UUID id : ids) for (var a : attrs) {
            AttributeInstance inst = mob.m_21051_(a);
            if (inst != null) inst.m_22120_(id);
        }
        // Both tide effects are removed whatever the borrowed form was.
        mob.m_21195_(MobEffects.f_19608_);
        mob.m_21195_(MobEffects.f_19593_);
        // Health is clamped after the max-health modifiers go: an echo at 30 of 30 health that
        // loses oathbound's bonus drops to 20 of 20.
        if (mob.m_21223_() > mob.m_21233_()) mob.m_21153_(mob.m_21233_());
    }

    /** Per-echo ability heartbeat. */
    static void tick(Mob mob, ServerPlayer owner, ServerLevel level) {
        // The belt is checked first, so a form borrowed or dropped this tick is already reflected
        // when formOf is read.
        beltTick(mob, owner);
        String form = formOf(mob);
        if (form == null) return;
        long now = level.m_46467_();
        switch (form) {
            // Keeps the owner's shadow bond alive for a moment.
            case "shadow" -> SHADOW_BOND.put(owner.m_20148_(), now + 30);
            // Blinks behind a distant target.
            case "umbral" -> {
                LivingEntity target = mob.m_5448_();
                // The same squared-distance call as crimson's 24.0 * 24.0 check, so the target
                // must be more than 4 blocks away. The blink can repeat at most every 120 ticks.
                if (target != null && target.m_6084_()
                        && mob.m_20280_(target) > 16.0 && ready(mob, now, 120))
                    blinkBehind(mob, target, ParticleTypes.f_123762_);
            }
            // Scorch what's close.
            case "ember" -> {
                if (!ready(mob, now, 40)) break;
                // hostilesNear searches a cube around the echo, not a sphere, and excludes the
                // echo itself.
                for (Mob m : hostilesNear(mob, owner, 2.5)) {
                    m.m_20254_(3);
                    m.m_6469_(level.m_269111_().m_269104_(mob, mob), 1.0f);
                }
                level.m_8767_(ParticleTypes.f_123744_, mob.m_20185_(), mob.m_20186_() + 0.3,
                        mob.m_20189_(), 10, 1.0, 0.2, 1.0, 0.01);
            }
            // Pulls mobs targeting the owner onto itself.
            case "oathbound" -> {
                if (!ready(mob, now, 40)) break;
                // Only mobs whose current target is the owner are redirected, which draws attacks
                // off the owner.
                for (Mob m : level.m_6443_(Mob.class,
                        mob.m_20191_().m_82400_(10.0),
                        m -> m.m_6084_() && m.m_5448_() == owner
                                && Allies.isValidTarget(owner, m)))
                    m.m_6710_(mob);
            }
            // Buffs the owner's other echoes nearby.
            case "alpha" -> {
                // No cooldown: the 50-tick effects are renewed every tick, so they last about 2.5
                // seconds after an echo leaves the 16-block range (256 is 16 squared).
                for (Mob other : Echoes.findEchoes(owner)) {
                    if (other == mob || other.m_20280_(mob) > 256.0) continue;
                    other.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 50, 0, false, true));
                    other.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 50, 0, false, true));
                }
            }
            // Heals the owner's party and echoes nearby.
            case "radiant" -> {
                if (!ready(mob, now, 60)) break;
                // Party members must share the echo's level and be within 8 blocks (64 is 8
                // squared); each gets 2.0 health every 60 ticks.
                for (ServerPlayer p : Parties.online(owner))
                    if (p.m_9236_() == level && p.m_6084_()
                            && p.m_20280_(mob) <= 64.0) p.m_5634_(2.0f);
                for (Mob other : Echoes.findEchoes(owner))
                    if (other.m_20280_(mob) <= 64.0) other.m_5634_(2.0f);
                level.m_8767_(ParticleTypes.f_123810_, mob.m_20185_(), mob.m_20186_() + 1.0,
                        mob.m_20189_(), 12, 1.5, 0.6, 1.5, 0.01);
            }
            // Pulls nearby hostiles toward the echo.
            case "void" -> {
                if (!ready(mob, now, 80)) break;
                boolean any = false;
                for (Mob m : hostilesNear(mob, owner, 6.0)) {
                    // The vector points from the hostile to the echo; a squared length below 1.0
                    // means it is already within a block and is left alone.
                    var pull = mob.m_20182_().m_82546_(m.m_20182_());
                    if (pull.m_82556_() < 1.0) continue;
                    // Adds a 0.7-length pull toward the echo plus 0.15 upward to the current
                    // velocity; setting the flag below marks the velocity change so it is sent
                    // out.
                    m.m_20256_(m.m_20184_()
                            .m_82549_(pull.m_82541_().m_82490_(0.7)).m_82520_(0.0, 0.15, 0.0));
                    m.f_19864_ = true;
                    m.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 40, 0));
                    any = true;
                }
                // Particles and sound play only when at least one mob was pulled, although the
                // cooldown is spent either way.
                if (any) {
                    level.m_8767_(ParticleTypes.f_123789_, mob.m_20185_(),
                            mob.m_20186_() + 1.0, mob.m_20189_(), 40, 2.0, 0.6, 2.0, 0.05);
                    level.m_5594_(null, mob.m_20183_(), SoundEvents.f_12288_,
                            SoundSource.HOSTILE, 0.3f, 1.8f);
                }
            }
            // Shimmers; while airborne, now and then dusts the ground below.
            case "prism" -> {
                level.m_8767_(MothKit.rainbow(now, mob.m_19879_()), mob.m_20185_(),
                        mob.m_20186_() + mob.m_20206_() * 0.6, mob.m_20189_(), 3,
                        0.4, 0.4, 0.4, 0.0);
                // Counts as flying when the mob is a FlyingMob, has gravity turned off, or is
                // airborne with a fall distance under 0.5 and not in water; a falling echo
                // therefore builds fall distance and stops counting.
                boolean flies = mob instanceof FlyingMob
                        || mob.m_20068_() || (!mob.m_20096_() && mob.f_19789_ < 0.5f
                        && !mob.m_20069_());
                // ready is only consulted while flying, so the 200-tick cooldown is not used up on
                // the ground.
                if (flies && ready(mob, now, 200))
                    Earthwarden.dustBelow(owner, mob, 4.0f, 100);
            }
            // Glows, trailing white-gold motes.
            case "lumen" -> {
                MothKit.glow(mob, 10);
                level.m_8767_(MothKit.WHITE_GOLD, mob.m_20185_(), mob.m_20186_()
                        + mob.m_20206_() * 0.6, mob.m_20189_(), 2, 0.3, 0.3, 0.3, 0.0);
            }
            // Crackles with sparks.
            case "spark" -> {
                // Gated on game time instead of ready, so sparks do not use up the echo's shared
                // cooldown.
                if (now % 10L == 0L) level.m_8767_(ParticleTypes.f_175830_,
                        mob.m_20185_(), mob.m_20186_() + mob.m_20206_() * 0.6, mob.m_20189_(),
                        2, 0.3, 0.3, 0.3, 0.05);
            }
            default -> {}
        }
    }

    /** Throttle gate: true once every {@code every} ticks. */
    private static boolean ready(Mob mob, long now, int every) {
        // A missing key reads as 0, so the first call passes. Example: at tick 1000 with every 40
        // the next pass is 1040. Because the key is shared, a form change carries the previous
        // form's wait over.
        if (now < mob.getPersistentData().m_128454_(NEXT_KEY)) return false;
        mob.getPersistentData().m_128356_(NEXT_KEY, now + every);
        return true;
    }

    private static List<Mob> hostilesNear(Mob echo, ServerPlayer owner, double radius) {
        // The radius inflates the echo's bounding box, so corners reach farther than the radius.
        return echo.m_9236_().m_6443_(Mob.class,
                echo.m_20191_().m_82400_(radius),
                m -> m != echo && m.m_6084_() && Allies.isHostile(m)
                        && Allies.isValidTarget(owner, m));
    }

    /** Teleports the echo just behind the target, with particles and a sound. */
    private static void blinkBehind(Mob echo, LivingEntity target, ParticleOptions particle) {
        if (!(echo.m_9236_() instanceof ServerLevel level)) return;
        // The vertical part is dropped so the echo lands level with the target. A target looking
        // straight up or down has a near-zero horizontal look and falls back to +z.
        Vec3 look = target.m_20154_().m_82542_(1.0, 0.0, 1.0);
        if (look.m_82556_() < 1.0E-4) look = new Vec3(0.0, 0.0, 1.0);
        // The destination is 1.5 blocks opposite the target's facing, i.e. behind it.
        Vec3 to = target.m_20182_().m_82546_(look.m_82541_().m_82490_(1.5));
        // The start position is captured before teleporting so particles can mark both ends.
        double fx = echo.m_20185_(), fy = echo.m_20186_(), fz = echo.m_20189_();
        // Particles and sound play only when the teleport call reports success; a failed blink
        // leaves no trace.
        if (echo.m_20984_(to.f_82479_, to.f_82480_, to.f_82481_, false)) {
            level.m_8767_(particle, fx, fy + 1.0, fz, 15, 0.3, 0.5, 0.3, 0.02);
            level.m_8767_(particle, echo.m_20185_(), echo.m_20186_() + 1.0, echo.m_20189_(), 15, 0.3, 0.5, 0.3, 0.02);
            level.m_5594_(null, echo.m_20183_(), SoundEvents.f_11852_, SoundSource.NEUTRAL, 0.5f, 1.4f);
        }
    }

    /** The online player this echo belongs to, if any. */
    @Nullable
    private static ServerPlayer owner(Mob echo) {
        UUID id = Allies.allyOf(echo);
        // Null when the echo has no ally owner, has no server, or the owner is not online; every
        // caller must handle null.
        return id == null || echo.m_20194_() == null ? null
                : echo.m_20194_().m_6846_().m_11259_(id);
    }

    /** True for the damage kinds that count as an echo's blow. */
    private static boolean blow(DamageSource source) {
        return source.m_276093_(DamageTypes.f_268566_)
                || source.m_276093_(DamageTypes.f_268511_)
                || source.m_269533_(DamageTypeTags.f_268524_);
    }

    /** Shadow bond expiry (game time), keyed by owner UUID. */
    private static final Map<UUID, Long> SHADOW_BOND = new HashMap<>();

    // ---- the form hooks ----

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onHurt(LivingHurtEvent event) {
        LivingEntity victim = event.getEntity();
        // Damage is only adjusted on the server side.
        if (victim.m_9236_().m_5776_()) return;
        DamageSource source = event.getSource();
        Entity attacker = source.m_7639_();
        // Only blows matching blow() get the form's on-hit effect, so strike does not run for
        // other damage kinds.
        if (attacker instanceof Mob echo && echo != victim && blow(source)) {
            String form = formOf(echo);
            if (form != null) event.setAmount(strike(echo, victim, form, event.getAmount()));
        }
        // Attuned echoes: +25% dealt, -15% taken.
        if (attacker instanceof Mob a && a.getPersistentData().m_128471_(ATTUNED)
                && formOf(a) != null && blow(source))
            event.setAmount(event.getAmount() * 1.25f);
        // Unlike the attacker check, the attuned-victim reduction applies to any damage source,
        // not just blows.
        if (victim instanceof Mob v && v.getPersistentData().m_128471_(ATTUNED)
                && formOf(v) != null)
            event.setAmount(event.getAmount() * 0.85f);
        // Oathbound echoes take 20% less.
        String struck = formOf(victim);
        if ("oathbound".equals(struck)) event.setAmount(event.getAmount() * 0.8f);
        // Shadow bond: the owner deals 10% more and takes 10% less.
        if (attacker instanceof ServerPlayer sp && sp != victim && bonded(sp))
            event.setAmount(event.getAmount() * 1.1f);
        if (victim instanceof ServerPlayer sp && bonded(sp))
            event.setAmount(event.getAmount() * 0.9f);
    }

    private static boolean bonded(ServerPlayer sp) {
        // The expiry is inclusive: a bond written at tick 100 holds through tick 130.
        Long until = SHADOW_BOND.get(sp.m_20148_());
        return until != null && sp.m_9236_().m_46467_() <= until;
    }

    /** Applies the form's on-hit effect and returns the adjusted damage. */
    private static float strike(Mob echo, LivingEntity victim, String form, float amount) {
        // The cast relies on onHurt having returned early for client-side victims.
        ServerLevel level = (ServerLevel) echo.m_9236_();
        // Null when the owner is offline. The crimson, memory_forged and storm cases then do
        // nothing extra, and the others ignore the owner.
        ServerPlayer owner = owner(echo);
        switch (form) {
            case "umbral" -> {
                // Light at the echo's own position of 7 or less gives ×1.4.
                if (level.m_46803_(echo.m_20183_()) <= 7) amount *= 1.4f;
            }
            case "ember" -> victim.m_20254_(4);
            // Bleeds the victim; a quarter of the blow heals a nearby owner.
            case "crimson" -> {
                victim.m_7292_(new MobEffectInstance(
                        ModEffects.BLEEDING.get(), 60, 0));
                // The owner must be alive, in the same level and within 24 blocks. The heal is a
                // quarter of the amount at this point, before attunement: an 8-damage blow heals
                // 2.
                if (owner != null && owner.m_6084_() && owner.m_9236_() == level
                        && owner.m_20280_(echo) <= 24.0 * 24.0) {
                    owner.m_5634_(amount * 0.25f);
                    level.m_8767_(ParticleTypes.f_123798_, owner.m_20185_(),
                            owner.m_20186_() + 1.0, owner.m_20189_(), 3, 0.3, 0.3, 0.3, 0.05);
                }
            }
            // Alternates: odd blows burn, even blows slow and chill.
            case "eclipse" -> {
                // Shares HITS_KEY with chained and surging: the first blow (count 1) burns, the
                // second slows and chills, and so on.
                int hits = echo.getPersistentData().m_128451_(HITS_KEY) + 1;
                echo.getPersistentData().m_128405_(HITS_KEY, hits);
                if (hits % 2 == 1) {
                    victim.m_20254_(3);
                } else {
                    victim.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 60, 1));
                    // Adds 80 freeze ticks, capped at 60 above the value of the second call, so
                    // repeated even blows stop stacking.
                    victim.m_146917_(Math.min(victim.m_146888_() + 80, victim.m_146891_() + 60));
                }
            }
            // +8% per memory the owner has out, up to six.
            case "memory_forged" -> {
                int out = 0;
                SoulData data = owner == null ? null : SoulDataHelper.get(owner).orElse(null);
                if (data != null) for (MemoryEntry m : data.getMemories())
                    if (Memories.isPresent(owner, m)) out++;
                // Example: three memories present gives ×1.24; nine are capped at six for ×1.48.
                amount *= 1.0f + 0.08f * Math.min(6, out);
            }
            case "shadow" -> victim.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 60, 0));
            // Extra damage to undead.
            case "radiant" -> {
                if (victim.m_6336_() == MobType.f_21641_) amount *= 1.5f;
            }
            // A quarter of blows deal double.
            case "afterimage" -> {
                // One random roll per blow, so about a quarter of blows double.
                if (echo.m_217043_().m_188501_() < 0.25f) {
                    amount *= 2.0f;
                    level.m_8767_(ParticleTypes.f_123766_, victim.m_20185_(),
                            victim.m_20186_() + victim.m_20206_() / 2.0f, victim.m_20189_(), 1, 0, 0, 0, 0);
                }
            }
            // The echo heals for a fifth of the blow.
            case "wraith" -> echo.m_5634_(amount * 0.2f);
            case "frenzied" -> Frenzy.addStacks(victim, 1, echo);
            case "glimmer" -> LightsBeyond.addFear(victim, 1);
            case "drowsing" -> Dreamreaper.addDrowse(victim, 1);
            case "relentless" -> victim.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 40, 1));
            case "drowned" -> victim.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 60, 0));
            case "sporing" -> victim.m_7292_(new MobEffectInstance(MobEffects.f_19614_, 60, 0));
            case "acid" -> amount *= 1.15f;
            case "sounding" -> victim.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 100, 0));
            case "prism" -> {
                if (echo.m_217043_().m_188501_() < 0.15f)
                    victim.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 30, 0));
            }
            case "lumen" -> victim.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 100, 0));
            case "spark" -> {
                if (echo.m_217043_().m_188501_() < 0.15f) Thunderkin.jolt(victim, 20);
            }
            case "wearing" -> echo.m_5634_(amount * 0.2f);
            // Chains a share of the blow to up to two hostiles near the victim.
            case "storm" -> {
                int arcs = 0;
                // No owner means no targets. Candidates come from a 5-block cube around the echo
                // and must also lie within 5 blocks of the victim (25 is 5 squared).
                for (Mob m : owner == null ? List.<Mob>of() : hostilesNear(echo, owner, 5.0)) {
                    if (m == victim || m.m_20280_(victim) > 25.0) continue;
                    // Each arc deals 40% of the blow as it stands at this point; a 10-damage blow
                    // arcs 4 to each of up to two mobs.
                    m.m_6469_(level.m_269111_().m_269104_(echo, echo), amount * 0.4f);
                    arc(level, victim.m_20182_(), m.m_20182_());
                    if (++arcs >= 2) break;
                }
            }
            case "smoke" -> {
                victim.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 40, 0));
                victim.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 40, 0));
                // +5% per kill scored in this form, up to ten.
                amount *= 1.0f + 0.05f * Math.min(10, echo.getPersistentData().m_128451_(KILLS_KEY));
            }
            // Knocks the victim back and slows it.
            case "tide" -> {
                // The direction runs from the victim toward the echo, with strength 0.9.
                victim.m_147240_(0.9, echo.m_20185_() - victim.m_20185_(), echo.m_20189_() - victim.m_20189_());
                victim.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 40, 1));
                level.m_8767_(ParticleTypes.f_123769_, victim.m_20185_(), victim.m_20186_() + 0.5,
                        victim.m_20189_(), 20, 0.4, 0.4, 0.4, 0.1);
            }
            // Every third blow roots the victim.
            case "chained" -> {
                int hits = echo.getPersistentData().m_128451_(HITS_KEY) + 1;
                echo.getPersistentData().m_128405_(HITS_KEY, hits);
                // Counts 3, 6, 9 root the victim: amplifier 6 for 30 ticks.
                if (hits % 3 == 0) {
                    victim.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 30, 6));
                    level.m_8767_(ParticleTypes.f_123797_, victim.m_20185_(),
                            victim.m_20186_() + 0.2, victim.m_20189_(), 16, 0.4, 0.1, 0.4, 0.05);
                    level.m_5594_(null, victim.m_20183_(), SoundEvents.f_11745_,
                            SoundSource.NEUTRAL, 1.0f, 0.7f);
                }
            }
            case "timeless" -> victim.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 60, 0));
            // Double damage to staggered foes.
            case "slayer" -> {
                if (Hellbreaker.staggered(victim)) amount *= 2.0f;
            }
            // Blows within 5s of each other build up to +30%; a pause resets it.
            case "surging" -> {
                long now = level.m_46467_();
                CompoundTag d = echo.getPersistentData();
                // A missing timestamp reads as 0, so a first blow usually starts at zero steps.
                // Example: a previous blow 60 ticks ago with a stored count of 2 gives ×1.12 and
                // stores 3; a gap over 100 ticks gives ×1.0 and stores 1.
                int steps = now - d.m_128454_(SURGE_AT_KEY) > 100L ? 0 : d.m_128451_(HITS_KEY);
                amount *= 1.0f + 0.06f * steps;
                // The stored count is capped at 5, so the bonus tops out at ×1.30.
                d.m_128405_(HITS_KEY, Math.min(5, steps + 1));
                d.m_128356_(SURGE_AT_KEY, now);
                if (steps > 0) level.m_8767_(ParticleTypes.f_123744_, victim.m_20185_(),
                        victim.m_20186_() + victim.m_20206_() / 2.0f, victim.m_20189_(),
                        3 + steps, 0.2, 0.3, 0.2, 0.02);
            }
            // The echo heals for a tenth of the blow.
            case "waning" -> {
                victim.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 60, 0));
                victim.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 60, 0));
                // The heal uses the damage as adjusted by the cases above it, which for waning is
                // the unchanged amount: a 10-damage blow heals 1.
                echo.m_5634_(amount * 0.1f);
                level.m_8767_(ParticleTypes.f_123810_, victim.m_20185_(),
                        victim.m_20186_() + victim.m_20206_() / 2.0f, victim.m_20189_(), 4, 0.2, 0.3, 0.2, 0.02);
            }
            default -> {}
        }
        return amount;
    }

    /** A line of sparks between two points. */
    private static void arc(ServerLevel level, Vec3 from, Vec3 to) {
        // Seven points from start to end inclusive, one sixth of the gap apart, raised by 1.0 so
        // the line sits above the feet.
        Vec3 step = to.m_82546_(from).m_82490_(1.0 / 6.0);
        for (int i = 0; i <= 6; i++) {
            Vec3 p = from.m_82549_(step.m_82490_(i));
            level.m_8767_(ParticleTypes.f_175830_, p.f_82479_, p.f_82480_ + 1.0, p.f_82481_, 2, 0.05, 0.05, 0.05, 0.02);
        }
    }

    /** Mirror form: dodges a quarter of attacks by blinking behind the attacker. */
    @SubscribeEvent
    public static void onAttack(LivingAttackEvent event) {
        LivingEntity victim = event.getEntity();
        if (victim.m_9236_().m_5776_()) return;
        // formOf only returns a form for Mobs, so the cast to Mob below cannot fail.
        if (!"mirror".equals(formOf(victim))) return;
        if (!(event.getSource().m_7639_() instanceof LivingEntity attacker) || attacker == victim) return;
        // Continues on a roll below 0.25, so about a quarter of living attacks are dodged.
        if (victim.m_217043_().m_188501_() >= 0.25f) return;
        // Cancelling the attack stops it before any damage, so onHurt never sees it.
        event.setCanceled(true);
        blinkBehind((Mob) victim, attacker, ParticleTypes.f_123810_);
    }

    /** Revenant form: cheats its first death and rises at half health. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onDeath(LivingDeathEvent event) {
        LivingEntity dead = event.getEntity();
        if (dead.m_9236_().m_5776_()) return;
        // ROSE_KEY stays in the entity's persistent NBT, so this rise happens once for that
        // entity.
        if ("revenant".equals(formOf(dead)) && !dead.getPersistentData().m_128471_(ROSE_KEY)) {
            event.setCanceled(true);
            dead.getPersistentData().m_128379_(ROSE_KEY, true);
            // Half of max health, e.g. 10 of 20. All effects and fire are cleared next, so the
            // three effects added afterwards are the only ones left.
            dead.m_21153_(dead.m_21233_() * 0.5f);
            dead.m_21219_();
            dead.m_20095_();
            dead.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 200, 0));
            dead.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 100, 0));
            dead.m_7292_(new MobEffectInstance(MobEffects.f_19607_, -1, 0, false, false));
            if (dead.m_9236_() instanceof ServerLevel level) {
                level.m_8767_(ParticleTypes.f_123746_, dead.m_20185_(), dead.m_20186_() + 0.5,
                        dead.m_20189_(), 30, 0.4, 0.6, 0.4, 0.05);
                level.m_5594_(null, dead.m_20183_(), SoundEvents.f_12644_,
                        SoundSource.NEUTRAL, 0.6f, 1.4f);
            }
            if (dead instanceof Mob echo) {
                ServerPlayer owner = owner(echo);
                if (owner != null)
                    Spell.whisper(owner, "echo.shadowslave.form.rose", dead.m_5446_());
            }
            // Returning skips the kill rewards, since the death was cancelled.
            return;
        }
        // Kill rewards for the smoke, wraith and slayer forms.
        if (event.getSource().m_7639_() instanceof Mob echo && echo != dead) {
            String form = formOf(echo);
            if (form == null) return;
            ServerPlayer owner = owner(echo);
            switch (form) {
                // Capped at 10, the same limit strike applies to the smoke bonus.
                case "smoke" -> echo.getPersistentData().m_128405_(KILLS_KEY,
                        Math.min(10, echo.getPersistentData().m_128451_(KILLS_KEY) + 1));
                case "wraith" -> {
                    // Heals a quarter of the echo's own max health; the owner's effect needs the
                    // owner online.
                    echo.m_5634_(echo.m_21233_() * 0.25f);
                    if (owner != null) owner.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 80, 0));
                }
                case "slayer" -> {
                    // A fifth of the echo's max health, plus 2.0 health for a living owner.
                    echo.m_5634_(echo.m_21233_() * 0.2f);
                    if (owner != null && owner.m_6084_()) owner.m_5634_(2.0f);
                }
                default -> {}
            }
        }
    }
}
