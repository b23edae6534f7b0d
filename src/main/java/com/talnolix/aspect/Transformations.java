/*
 * Runs per-player transformation forms on the server. toggle charges a share of max essence,
 * stores a State in ACTIVE keyed by the player's UUID, and applies up to four attribute modifiers
 * taken from the aspect's Form. The END-phase player tick drains essence once per 20 ticks, runs
 * the form's recurring perk, and ends the form when essence, rank or aspect no longer hold. The
 * hurt and death handlers apply hit-based perks, and the applying flag keeps damage dealt through
 * hit from retriggering onHurt. Ending a form strips the modifiers and records a rest deadline in
 * RESTING, which toggle checks before the next start.
 */
package com.talnolix.aspect;

import com.talnolix.aspect.behavior.Argent;
import com.talnolix.aspect.behavior.EclipseSovereign;
import com.talnolix.booktwo.NightmareSeal;
import com.talnolix.config.SoulConfig;
import com.talnolix.effect.Frenzy;
import com.talnolix.party.Parties;
import com.talnolix.soul.Rank;
import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;
import com.talnolix.spell.Spell;
import com.talnolix.util.Guide;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * The aspect transformations, open to Transcendent rank and above.
 *
 * <p>Every aspect maps to a {@code Form}: a damage multiplier, bonus
 * armour, speed, extra health and one {@link Perk} that fires each
 * second or on hits. A form costs essence to start, drains essence
 * every second and ends when the essence runs out, followed by a rest
 * period.
 */
@Mod.EventBusSubscriber(modid = "shadowslave")
public final class Transformations {

    public static final int SLOT = 9;

    /**
     * Holds only static state and handlers, so no instance is ever made.
     */
    private Transformations() {
    }

    /** The recurring perk a form keeps up. */
    public enum Perk {
        /**
         * NONE does nothing in either perk switch. REAP acts only in onDeath. THORNS, MIRROR and
         * UNDYING act only when the transformed player is the one being hurt.
         */
        SHADOWS, FIRE_AURA, THORNS, PRIMAL, LIFESTEAL, ECLIPSE, FORGED, RADIANCE, BLUR, REAP,
        MIRROR, FRENZY, STORM, SMOKE, GRAVITY, TIDE, CHAINS, UNDYING, TIME, SURGE, WANE, NONE
    }

    /**
     * damage goes in as a MULTIPLY_TOTAL fraction and speed as a MULTIPLY_BASE fraction, while
     * armor and health are flat additions. color is 0xRRGGBB and feeds both the dust particles and
     * the title text. name builds the translation keys.
     */
    public record Form(String name, int color, ParticleOptions particle,
                       double damage, double armor, double speed, double health,
                       Perk perk) {
    }

    private static Form form(String name, int rgb, ParticleOptions p,
                             double dmg, double armor, double speed, double health, Perk perk) {
        return new Form(name, rgb, p, dmg, armor, speed, health, perk);
    }

    /**
     * Splits 0xRRGGBB into channels scaled to 0..1 at particle size 1.3. For example, 0xFF7A2A
     * gives red 255/255 = 1.0, green 122/255 ≈ 0.478 and blue 42/255 ≈ 0.165.
     */
    private static DustParticleOptions dust(int rgb) {
        return new DustParticleOptions(new Vector3f(
                ((rgb >> 16) & 0xff) / 255f, ((rgb >> 8) & 0xff) / 255f, (rgb & 0xff) / 255f), 1.3f);
    }

    /**
     * Map.ofEntries builds an immutable map and throws on duplicate keys, so two entries for equal
     * aspect locations would fail class initialisation. A zero speed or health, as in the
     * azure_eikon entry, means that modifier is skipped entirely.
     */
    private static final Map<ResourceLocation, Form> FORMS = Map.ofEntries(
            Map.entry(Aspects.SHADOW_WALKER,       form("umbral", 0x3A3060, ParticleTypes.f_123762_, 0.25, 4, 0.15, 8, Perk.SHADOWS)),
            Map.entry(Aspects.EMBER_HEART,         form("phoenix", 0xFF7A2A, ParticleTypes.f_123744_, 0.30, 4, 0.10, 8, Perk.FIRE_AURA)),
            Map.entry(Aspects.IRON_OATH,           form("bastion", 0xB8C0CC, dust(0xB8C0CC), 0.15, 10, 0.00, 16, Perk.THORNS)),
            Map.entry(Aspects.BEAST_SPEAKER,       form("primal", 0x8A6A3A, dust(0x8A6A3A), 0.30, 4, 0.25, 10, Perk.PRIMAL)),
            Map.entry(Aspects.BLOOD_WEAVER,        form("crimson", 0xB0101A, dust(0xB0101A), 0.30, 4, 0.10, 8, Perk.LIFESTEAL)),
            Map.entry(Aspects.ECLIPSE_SOVEREIGN,   form("eclipse", 0x6A2AA0, ParticleTypes.f_123745_, 0.35, 6, 0.10, 10, Perk.ECLIPSE)),
            Map.entry(Aspects.MEMORY_CRAFTER,      form("arsenal", 0xD8B04A, ParticleTypes.f_123809_, 0.30, 8, 0.10, 10, Perk.FORGED)),
            Map.entry(Aspects.SHADOW_SLAVE,        form("shadow", 0x1A1428, ParticleTypes.f_123765_, 0.35, 6, 0.15, 10, Perk.SHADOWS)),
            Map.entry(Aspects.LIGHT_BRINGER,       form("changing_star", 0xFFF2C0, ParticleTypes.f_123810_, 0.30, 6, 0.10, 10, Perk.RADIANCE)),
            Map.entry(Aspects.CASTER,              form("blur", 0x9CE8FF, ParticleTypes.f_123796_, 0.20, 2, 0.45, 6, Perk.BLUR)),
            Map.entry(Aspects.SOUL_REAPER,         form("reaper", 0x5A8A8A, ParticleTypes.f_123746_, 0.30, 4, 0.10, 8, Perk.REAP)),
            Map.entry(Aspects.MIRROR_PRINCE,       form("mirror", 0xDDE8F0, ParticleTypes.f_123810_, 0.25, 4, 0.15, 8, Perk.MIRROR)),
            Map.entry(Aspects.FRENZY_HERALD,       form("plague", 0xE0B44A, ParticleTypes.f_175828_, 0.30, 4, 0.10, 8, Perk.FRENZY)),
            Map.entry(Aspects.CONDUIT,             form("storm", 0x8CD8FF, ParticleTypes.f_175830_, 0.30, 4, 0.15, 8, Perk.STORM)),
            Map.entry(Aspects.SIPHON,              form("smoke", 0x707070, ParticleTypes.f_123755_, 0.25, 4, 0.15, 8, Perk.SMOKE)),
            Map.entry(Aspects.SINGULARITY,         form("event_horizon", 0x2A0A3A, ParticleTypes.f_123789_, 0.35, 8, 0.10, 12, Perk.GRAVITY)),
            Map.entry(Aspects.TIDECALLER,          form("tide", 0x2E8C96, ParticleTypes.f_123769_, 0.25, 6, 0.10, 10, Perk.TIDE)),
            Map.entry(Aspects.CHAIN_WARDEN,        form("warden", 0x8a8a9a, dust(0x8a8a9a), 0.25, 8, 0.05, 12, Perk.CHAINS)),
            Map.entry(Aspects.GRAVECALLER,         form("lich", 0x6AA06A, ParticleTypes.f_235898_, 0.25, 6, 0.05, 12, Perk.UNDYING)),
            Map.entry(Aspects.CHRONARCH,           form("timeless", 0xF2E2A0, dust(0xF2E2A0), 0.25, 4, 0.20, 8, Perk.TIME)),
            Map.entry(Aspects.HELLBREAKER,         form("slayer", 0xC02010, ParticleTypes.f_123784_, 0.40, 6, 0.15, 10, Perk.REAP)),
            Map.entry(Aspects.VERMILION_EMPEROR,   form("vermilion_scale", 0xE0401A, ParticleTypes.f_123744_, 0.20, 8, 0.10, 12, Perk.SURGE)),
            Map.entry(Aspects.ARGENT_EMPEROR,      form("argent_scale", 0xA8C8FF, ParticleTypes.f_123810_, 0.25, 8, 0.10, 12, Perk.WANE)),
            Map.entry(Aspects.SKYBORN,             form("seraph", 0xF4F0FF, ParticleTypes.f_123796_, 0.25, 4, 0.20, 8, Perk.NONE)),
            Map.entry(Aspects.MEMORY_ARTISAN,      form("grandmaster", 0xE8C878, ParticleTypes.f_123809_, 0.20, 6, 0.10, 10, Perk.NONE)),
            Map.entry(Aspects.TWINBOUND,           form("eternal_hunt", 0xE8E2F4, ParticleTypes.f_123746_, 0.40, 6, 0.20, 12, Perk.NONE)),
            Map.entry(Aspects.JESTER,              form("grand_masquerade", 0xF2F2F2, ParticleTypes.f_123815_, 0.25, 4, 0.20, 8, Perk.NONE)),
            Map.entry(Aspects.SKY_TIDE,            form("white_raptor", 0xF4F6FF, ParticleTypes.f_175830_, 0.30, 6, 0.20, 10, Perk.STORM)),
            Map.entry(Aspects.ANUBIS,              form("jackal_god", 0xD8B04A, ParticleTypes.f_123746_, 0.35, 8, 0.15, 12, Perk.REAP)),
            Map.entry(Aspects.WEREWOLF,            form("lunar_beast", 0x8A1C1C, dust(0x8A1C1C), 0.35, 6, 0.20, 10, Perk.PRIMAL)),
            Map.entry(Aspects.WEAVER,              form("fate_woven", 0xD8D0F0, dust(0xD8D0F0), 0.35, 8, 0.15, 12, Perk.MIRROR)),
            Map.entry(Aspects.EXCALIBUR,           form("exalted", 0xE8F4FF, dust(0xE8F4FF), 0.40, 6, 0.15, 10, Perk.RADIANCE)),
            Map.entry(Aspects.BLIZZARD_OWL,        form("snowstorm", 0xDDEEFF, dust(0xDDEEFF), 0.35, 6, 0.20, 10, Perk.STORM)),
            Map.entry(Aspects.SHADOW_KING,         form("king", 0x6A3FD0, dust(0x6A3FD0), 0.30, 6, 0.15, 8, Perk.NONE)),
            Map.entry(Aspects.AZURE_DRAGOON,       form("azure_eikon", 0x4A9BFF, ParticleTypes.f_123745_, 0.20, 4, 0.00, 0, Perk.NONE)),
            Map.entry(Aspects.WITCHBANE,           form("half_freed", 0x2B2233, dust(0x2B2233), 0.25, 6, 0.15, 8, Perk.PRIMAL)),
            Map.entry(Aspects.DEMON_KING,          form("progenitor", 0x8B1A2B, dust(0x8B1A2B), 0.25, 4, 0.15, 6, Perk.LIFESTEAL)),
            Map.entry(Aspects.GOD_INCARNATE,       form("perfect_organism", 0x9B5CFF, dust(0x9B5CFF), 0.30, 8, 0.00, 12, Perk.FIRE_AURA)),
            Map.entry(Aspects.MONSTER_ZERO,        form("false_king", 0xE8B830, dust(0xE8B830), 0.30, 8, 0.00, 12, Perk.STORM)),
            Map.entry(Aspects.STORMWRIGHT,         form("living_tempest", 0x9FD8FF, dust(0x9FD8FF), 0.25, 6, 0.00, 10, Perk.STORM)),
            Map.entry(Aspects.SHIRYU,              form("god_of_busomas", 0x8A3FE0, dust(0x8A3FE0), 0.40, 10, 0.00, 20, Perk.FRENZY)),
            Map.entry(Aspects.HERALD_OF_THE_GRANDFATHER, form("plague_lord", 0x73C72E, dust(0x73C72E), 0.20, 4, 0.00, 10, Perk.NONE)),
            Map.entry(Aspects.EMINENCE,            form("shadow_attire", 0x8A3FFC, dust(0x8A3FFC), 0.25, 4, 0.20, 4, Perk.BLUR)),
            Map.entry(Aspects.SNOW_QUEEN,          form("ice_gown", 0x9FD8FF, dust(0x9FD8FF), 0.30, 6, 0.15, 8, Perk.THORNS)),
            Map.entry(Aspects.LIGHTS_BEYOND,       form("deadglow", 0xFF8C1F, ParticleTypes.f_123810_, 0.35, 6, 0.15, 10, Perk.NONE)),
            Map.entry(Aspects.DREAMREAPER,         form("waking_nightmare", 0x6B33A6, dust(0x6B33A6), 0.35, 4, 0.20, 8, Perk.REAP)),
            Map.entry(Aspects.THE_RELENTLESS,      form("unkillable", 0x73381E, dust(0x73381E), 0.35, 10, 0.00, 16, Perk.UNDYING)),
            Map.entry(Aspects.SEVENTH_NIGHT,       form("drowned_one", 0x28525C, ParticleTypes.f_123803_, 0.30, 6, 0.15, 10, Perk.TIDE)),
            Map.entry(Aspects.THE_UNDERSIDE,       form("upside_bloom", 0xB21A1F, ParticleTypes.f_123790_, 0.35, 6, 0.15, 10, Perk.SMOKE)),
            Map.entry(Aspects.PERFECT_ORGANISM,    form("apex_form", 0x80D926, dust(0x80D926), 0.35, 8, 0.20, 10, Perk.LIFESTEAL)),
            Map.entry(Aspects.SILENT_HUNTER,       form("hollow_ear", 0x8CD9F2, dust(0x8CD9F2), 0.35, 8, 0.20, 10, Perk.BLUR)),
            Map.entry(Aspects.THING_THAT_WEARS,    form("the_mass", 0xBF1419, dust(0xBF1419), 0.35, 6, 0.10, 14, Perk.LIFESTEAL)),
            Map.entry(Aspects.EARTHWARDEN,         form("prismwing", 0xC8F0E8, dust(0xC8F0E8), 0.20, 6, 0.10, 10, Perk.RADIANCE)),
            Map.entry(Aspects.RADIANT_QUEEN,       form("queens_dawn", 0xFFE7A0, ParticleTypes.f_123810_, 0.25, 6, 0.10, 10, Perk.RADIANCE)),
            Map.entry(Aspects.THUNDERKIN,          form("live_wire", 0xFFF080, ParticleTypes.f_175830_, 0.20, 4, 0.20, 6, Perk.STORM)));

    /** Fallback form for a missing or unmapped aspect. */
    private static final Form ASCENDANT = form("ascendant", 0xC9A8FF, ParticleTypes.f_123810_, 0.25, 6, 0.10, 8, Perk.NONE);

    /**
     * Returns one of the fixed Form instances, so the same aspect always yields the same object.
     * The reference comparison in onPlayerTick depends on this.
     */
    public static Form formOf(@Nullable ResourceLocation aspect) {
        return aspect == null ? ASCENDANT : FORMS.getOrDefault(aspect, ASCENDANT);
    }

    // --- Live state -----------------------------------------------------

    private static final class State {
        /**
         * Fixed when the form starts. Each second it is compared by reference with the form of the
         * player's current aspect.
         */
        final Form form;
        /**
         * Counts drained seconds since the start. It times the HUD readout and the SURGE damage
         * bonus.
         */
        int seconds;
        /**
         * Marks the UNDYING rescue as spent. Every toggle creates a fresh State, so each
         * activation gets one rescue.
         */
        boolean saved;

        State(Form form) {
            this.form = form;
        }
    }

    /**
     * An entry exists from a paid toggle until end removes it, and its presence alone is what
     * active() reports.
     */
    private static final Map<UUID, State> ACTIVE = new HashMap<>();
    /**
     * Holds the game tick at which each player may transform again. Expired entries stay until
     * logout removes them.
     */
    private static final Map<UUID, Long> RESTING = new HashMap<>();

    /** Set while {@link #hit} deals damage, so onHurt does not react to it. */
    private static boolean applying;

    public static boolean active(Player player) {
        return ACTIVE.containsKey(player.m_20148_());
    }

    /** Essence-cost multiplier while transformed. */
    public static float costScale(ServerPlayer sp) {
        // For example, a 10-essence cost becomes 7 while transformed.
        return active(sp) ? 0.7f : 1f;
    }

    /** Cooldown multiplier while transformed. */
    public static float cooldownScale(ServerPlayer sp) {
        // For example, a 100-tick cooldown becomes 50 while transformed.
        return active(sp) ? 0.5f : 1f;
    }

    // --- Cast -----------------------------------------------------------

    public static void toggle(ServerPlayer sp) {
        // Calling toggle while transformed ends the form as a voluntary end, and that still starts
        // the rest period.
        if (active(sp)) {
            end(sp, false);
            return;
        }
        // The seal check comes before the config check, so a sealed player is told even when
        // transformations are switched off.
        if (NightmareSeal.blocksForm(sp)) {
            Spell.whisper(sp, "booktwo.shadowslave.seal.held_form");
            return;
        }
        // A disabled feature returns silently, with no message.
        if (!enabled()) {
            return;
        }
        SoulData data = SoulDataHelper.get(sp).orElse(null);
        if (data == null) {
            return;
        }
        if (!data.getRank().atLeast(Rank.TRANSCENDENT)) {
            Spell.whisper(sp, "transformation.shadowslave.locked",
                    Component.m_237115_(Rank.TRANSCENDENT.translationKey()));
            return;
        }
        if (data.getAspect() == null) {
            Spell.whisper(sp, "ability.shadowslave.no_aspect");
            return;
        }
        // ready defaults to 0, so a player who has never ended a form can start at once. The
        // message rounds the remaining ticks up: 21 ticks gives (21 + 19) / 20 = 2 seconds, and 20
        // ticks gives 1.
        long now = sp.m_9236_().m_46467_();
        long ready = RESTING.getOrDefault(sp.m_20148_(), 0L);
        if (now < ready) {
            Spell.whisper(sp, "transformation.shadowslave.resting", (ready - now + 19) / 20);
            return;
        }
        // The start cost is a config fraction of max essence. For example, max 200 at 0.25 costs
        // 50. The message shows the cost rounded up and the current essence truncated.
        float max = Abilities.maxEssence(data);
        float cost = (float) (max * (double) SoulConfig.TRANSFORM_START_COST.get());
        if (data.getEssence() < cost) {
            Spell.whisper(sp, "ability.shadowslave.no_essence",
                    (int) Math.ceil(cost), (int) data.getEssence());
            return;
        }
        // Essence is paid before the state is stored, and nothing in this class refunds it.
        data.setEssence(data.getEssence() - cost);

        Form f = formOf(data.getAspect());
        // The state is stored before any feedback and before the sync, so active() already reports
        // true for them.
        ACTIVE.put(sp.m_20148_(), new State(f));
        apply(sp, f);

        // Everything from here to the sync is feedback only: two particle bursts, two sounds and
        // the title packets.
        ServerLevel level = sp.m_284548_();
        AbilityFx.event(sp, data.getAspect(), "transform");
        level.m_8767_(f.particle(), sp.m_20185_(), sp.m_20186_() + 1, sp.m_20189_(), 120, 0.8, 1.2, 0.8, 0.12);
        level.m_8767_(dust(f.color()), sp.m_20185_(), sp.m_20186_() + 1, sp.m_20189_(), 60, 0.8, 1.2, 0.8, 0);
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_12513_, SoundSource.PLAYERS, 0.8f, 0.7f);
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_11736_, SoundSource.PLAYERS, 1.2f, 0.6f);

        // Title timing is 5 ticks fade-in, 40 ticks shown and 15 ticks fade-out.
        sp.f_8906_.m_9829_(new ClientboundSetTitlesAnimationPacket(5, 40, 15));
        // The title key is "transformation.shadowslave." plus the form name, coloured with the
        // form colour. The subtitle uses the same key with ".desc".
        sp.f_8906_.m_9829_(new ClientboundSetTitleTextPacket(
                Component.m_237115_("transformation.shadowslave." + f.name())
                        .m_130938_(s -> s.m_178520_(f.color()))));
        sp.f_8906_.m_9829_(new ClientboundSetSubtitleTextPacket(
                Component.m_237115_("transformation.shadowslave." + f.name() + ".desc")
                        .m_130940_(ChatFormatting.GRAY)));
        Guide.grant(sp, "aspect");
        Abilities.sync(sp, true);
    }

    /**
     * Returns at once when no state exists. Repeated calls, such as death followed by logout,
     * therefore do nothing and do not push the rest deadline back.
     */
    public static void end(ServerPlayer sp, boolean exhausted) {
        State st = ACTIVE.remove(sp.m_20148_());
        if (st == null) {
            return;
        }
        remove(sp);
        // The SHADOWS perk keeps this effect up only in dim light, so it is cleared here rather
        // than left to run out its remaining duration.
        if (st.form.perk() == Perk.SHADOWS) {
            sp.m_21195_(MobEffects.f_19609_);
        }
        // The rest deadline is the current tick plus the configured seconds times 20. For example,
        // 30 seconds adds 600 ticks. Every end sets it, whether voluntary, exhausted or on death.
        RESTING.put(sp.m_20148_(), sp.m_9236_().m_46467_()
                + (int) SoulConfig.TRANSFORM_REST_SECONDS.get() * 20L);
        // Only the particles, sound and message depend on this check of the player. Modifier
        // removal and the rest deadline happen either way.
        if (sp.m_6084_()) {
            sp.m_284548_().m_8767_(ParticleTypes.f_123759_,
                    sp.m_20185_(), sp.m_20186_() + 1, sp.m_20189_(), 30, 0.5, 0.8, 0.5, 0.02);
            sp.m_284548_().m_5594_(null, sp.m_20183_(),
                    SoundEvents.f_11738_, SoundSource.PLAYERS, 1f, 0.8f);
            Spell.whisper(sp, exhausted ? "transformation.shadowslave.exhausted"
                    : "transformation.shadowslave.ended");
        }
    }

    /**
     * If reading the config value throws IllegalStateException, as before the config is loaded,
     * transformations count as enabled.
     */
    private static boolean enabled() {
        try {
            return (boolean) SoulConfig.TRANSFORMATIONS.get();
        } catch (IllegalStateException notLoaded) {
            return true;
        }
    }

    // --- Attribute modifiers (removed explicitly — persistent) ----------

    private static final UUID DAMAGE_ID = UUID.fromString("a4e1c2b0-7d3f-4f2a-9c1e-5b6d7e8f9a01");
    /**
     * Fixed UUIDs let remove and modifier find the same modifiers again on later calls. The four
     * IDs differ only in their last digit.
     */
    private static final UUID ARMOR_ID  = UUID.fromString("a4e1c2b0-7d3f-4f2a-9c1e-5b6d7e8f9a02");
    private static final UUID SPEED_ID  = UUID.fromString("a4e1c2b0-7d3f-4f2a-9c1e-5b6d7e8f9a03");
    private static final UUID HEALTH_ID = UUID.fromString("a4e1c2b0-7d3f-4f2a-9c1e-5b6d7e8f9a04");

    /**
     * f.damage() goes in as MULTIPLY_TOTAL, so 0.25 scales that attribute's final value by 1.25.
     * f.speed() goes in as MULTIPLY_BASE, so 0.15 adds 15% of the base value.
     */
    private static void apply(ServerPlayer sp, Form f) {
        modifier(sp, Attributes.f_22281_, DAMAGE_ID, f.damage(), AttributeModifier.Operation.MULTIPLY_TOTAL);
        modifier(sp, Attributes.f_22284_, ARMOR_ID, f.armor(), AttributeModifier.Operation.ADDITION);
        modifier(sp, Attributes.f_22279_, SPEED_ID, f.speed(), AttributeModifier.Operation.MULTIPLY_BASE);
        modifier(sp, Attributes.f_22276_, HEALTH_ID, f.health(), AttributeModifier.Operation.ADDITION);
        sp.m_5634_((float) f.health()); // heal by the bonus so the new hearts start filled
    }

    /**
     * Strips all four IDs from all four attributes without checking which ones were applied.
     * Attributes the player lacks are skipped.
     */
    private static void remove(ServerPlayer sp) {
        for (Attribute attribute : java.util.List.of(
                Attributes.f_22281_, Attributes.f_22284_, Attributes.f_22279_, Attributes.f_22276_)) {
            AttributeInstance inst = sp.m_21051_(attribute);
            if (inst == null) {
                continue;
            }
            for (UUID id : java.util.List.of(DAMAGE_ID, ARMOR_ID, SPEED_ID, HEALTH_ID)) {
                inst.m_22120_(id);
            }
        }
        // Lowering the health bonus can leave current health above the new maximum, so it is cut
        // down to that maximum.
        if (sp.m_21223_() > sp.m_21233_()) {
            sp.m_21153_(sp.m_21233_());
        }
    }

    /**
     * A zero amount adds nothing. The existing modifier under the same UUID is removed before
     * adding, so reapplying after a dimension change replaces it instead of colliding with it.
     */
    private static void modifier(ServerPlayer sp, Attribute attr, UUID id, double amount,
                                 AttributeModifier.Operation op) {
        AttributeInstance inst = sp.m_21051_(attr);
        if (inst == null || amount == 0) {
            return;
        }
        inst.m_22120_(id);
        inst.m_22118_(new AttributeModifier(id, "Transformation", amount, op));
    }

    // --- Drain + perks --------------------------------------------------

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Runs only in the END phase and only for server players. Every other case returns before
        // touching state.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer sp)) {
            return;
        }
        State st = ACTIVE.get(sp.m_20148_());
        if (st == null) {
            return;
        }
        Form f = st.form;
        ServerLevel level = sp.m_284548_();
        // Ambient particles appear every third tick, apart from the once-per-20-ticks drain below.
        if (sp.f_19797_ % 3 == 0) {
            level.m_8767_(f.particle(), sp.m_20185_(), sp.m_20186_() + 1, sp.m_20189_(), 2, 0.35, 0.6, 0.35, 0.01);
            level.m_8767_(dust(f.color()), sp.m_20185_(), sp.m_20186_() + 1.2, sp.m_20189_(), 2, 0.35, 0.6, 0.35, 0);
        }
        if (sp.f_19797_ % 20 != 0) {
            return;
        }

        SoulData data = SoulDataHelper.get(sp).orElse(null);
        // Checks run before the drain, so a player who lost rank or changed aspect is not charged
        // for that second.
        if (data == null || !data.getRank().atLeast(Rank.TRANSCENDENT)
                || formOf(data.getAspect()) != f) { // rank lost or aspect changed: the form collapses
            end(sp, false);
            return;
        }
        // The counter rises before the drain check, so an exhausted second still counts, although
        // the form ends straight after.
        st.seconds++;
        // The drain is a config fraction of max essence. For example, max 200 at 0.01 drains 2 per
        // second. With less than that left, essence is set to 0 and the form ends as exhausted.
        float drain = (float) (Abilities.maxEssence(data)
                * (double) SoulConfig.TRANSFORM_DRAIN.get());
        if (data.getEssence() < drain) {
            data.setEssence(0);
            end(sp, true);
            return;
        }
        data.setEssence(data.getEssence() - drain);

        // The perk runs only after the second's essence has been paid.
        second(sp, st, level);
        if (st.seconds % 2 == 0) { // action-bar readout every other second
            sp.m_5661_(Component.m_237110_("transformation.shadowslave.hud",
                    Component.m_237115_("transformation.shadowslave." + f.name()),
                    (int) data.getEssence()).m_130938_(s -> s.m_178520_(f.color())), true);
        }
    }

    /**
     * Called once per drained second. Effects last 40 ticks against a 20-tick refresh, so they
     * stay unbroken while the form lasts.
     */
    private static void second(ServerPlayer sp, State st, ServerLevel level) {
        switch (st.form.perk()) {
            case SHADOWS -> {
                // SHADOWS keeps the first effect only where the light reading at the player's
                // block is 9 or less, and removes it elsewhere.
                if (level.m_46803_(sp.m_20183_()) <= 9) {
                    effect(sp, MobEffects.f_19609_, 0);
                } else {
                    sp.m_21195_(MobEffects.f_19609_);
                }
                effect(sp, MobEffects.f_19611_, 0);
            }
            case FIRE_AURA -> {
                effect(sp, MobEffects.f_19607_, 0);
                // Enemies within 4 blocks are set alight and take 2 damage through hit, so onHurt
                // ignores that damage.
                for (LivingEntity e : enemies(sp, 4)) {
                    e.m_20254_(3);
                    hit(sp, e, 2);
                }
            }
            case PRIMAL -> effect(sp, MobEffects.f_19603_, 1);
            case ECLIPSE -> {
                // The frost mode is read once per second, and every enemy within 5 blocks gets the
                // same treatment.
                boolean frost = EclipseSovereign.isFrost(sp);
                for (LivingEntity e : enemies(sp, 5)) {
                    if (frost) {
                        e.m_147207_(new MobEffectInstance(MobEffects.f_19597_, 40, 1), sp);
                        // Build up freezing on the target, capped a little past fully frozen.
                        e.m_146917_(Math.min(e.m_146891_() + 40, e.m_146888_() + 30));
                    } else {
                        e.m_20254_(3);
                    }
                }
            }
            case FORGED -> {
                effect(sp, MobEffects.f_19598_, 1);
                effect(sp, MobEffects.f_19606_, 0);
            }
            case RADIANCE -> {
                effect(sp, MobEffects.f_19607_, 0);
                // Heals party members in the same level within 8 blocks by 1 each second.
                for (ServerPlayer ally : Parties.online(sp)) {
                    if (ally.m_9236_() == sp.m_9236_() && ally.m_20270_(sp) <= 8) {
                        ally.m_5634_(1f);
                    }
                }
                for (LivingEntity e : enemies(sp, 6)) {
                    // Within 6 blocks, only enemies of one mob type are set alight.
                    if (e.m_6336_() == MobType.f_21641_) {
                        e.m_20254_(3);
                    }
                }
            }
            // BLUR refreshes a single effect at amplifier 2.
            case BLUR -> effect(sp, MobEffects.f_19598_, 2);
            case SMOKE -> {
                for (LivingEntity e : enemies(sp, 6)) {
                    // Enemies within 6 blocks get two short effects, 40 and 30 ticks, which the
                    // 20-tick refresh keeps renewing while they stay in range.
                    e.m_147207_(new MobEffectInstance(MobEffects.f_19613_, 40, 0), sp);
                    e.m_147207_(new MobEffectInstance(MobEffects.f_19610_, 30, 0), sp);
                }
            }
            case GRAVITY -> {
                for (LivingEntity e : enemies(sp, 7)) { // pull enemies toward the player, skipping close ones
                    Vec3 pull = sp.m_20182_().m_82546_(e.m_20182_());
                    // Enemies already close to the player are skipped, so the pull does not keep
                    // shoving those in contact.
                    if (pull.m_82556_() < 4) {
                        continue;
                    }
                    // Adds a step of length 0.35 toward the player to the target's current motion.
                    e.m_20256_(e.m_20184_().m_82549_(pull.m_82541_().m_82490_(0.35)));
                    e.f_19864_ = true;
                }
            }
            case TIDE -> {
                effect(sp, MobEffects.f_19608_, 0);
                effect(sp, MobEffects.f_19593_, 0);
                effect(sp, MobEffects.f_19592_, 0);
            }
            // UNDYING keeps one effect up each second, separate from its once-per-activation
            // rescue in onHurt.
            case UNDYING -> effect(sp, MobEffects.f_19605_, 0);
            case TIME -> {
                for (LivingEntity e : enemies(sp, 7)) {
                    // Every enemy within 7 blocks gets the effect for 40 ticks at amplifier 1.
                    e.m_147207_(new MobEffectInstance(MobEffects.f_19597_, 40, 1), sp);
                }
            }
            default -> {
            }
        }
    }

    /**
     * One effect gets 300 ticks and all others 40. The effect is ambient with no particles but
     * still shows its icon.
     */
    private static void effect(ServerPlayer sp, MobEffect effect, int amp) {
        sp.m_7292_(new MobEffectInstance(effect, effect == MobEffects.f_19611_ ? 300 : 40,
                amp, false, false, true));
    }

    /** Form perks that fire on blows the player deals or takes. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onHurt(LivingHurtEvent event) {
        // Skips damage that hit itself deals, and any event on the client side.
        if (applying || event.getEntity().m_9236_().m_5776_()) {
            return;
        }
        DamageSource source = event.getSource();
        // Both entity references of the source must be the player, and the target must be someone
        // else. Damage passed through another entity, or self-damage, does not trigger attacker
        // perks.
        if (source.m_7639_() instanceof ServerPlayer sp && source.m_7640_() == sp
                && event.getEntity() != sp) {
            State st = ACTIVE.get(sp.m_20148_());
            LivingEntity target = event.getEntity();
            // Form perks keep to the party's code: no dragging an ally down.
            if (st != null && Allies.isValidTarget(sp, target)) {
                float amount = event.getAmount();
                switch (st.form.perk()) {
                    // Knocks the target back with strength 0.6, directed by the offset between the
                    // player and the target.
                    case TIDE -> target.m_147240_(0.6, sp.m_20185_() - target.m_20185_(), sp.m_20189_() - target.m_20189_());
                    // Heals 20% of the amount as it stands at this priority. For example, a
                    // 10-damage hit heals 2.
                    case LIFESTEAL -> sp.m_5634_(amount * 0.2f);
                    case FRENZY -> Frenzy.addStacks(target, 1, sp);
                    // Hits only the first other enemy found within 5 blocks of the target, for 35%
                    // of the amount, so 10 damage arcs for 3.5. The particles show even when no
                    // second target is found.
                    case STORM -> { // forked lightning
                        for (LivingEntity other : enemies(sp, target.m_20182_(), 5)) {
                            if (other != target) {
                                hit(sp, other, amount * 0.35f);
                                break;
                            }
                        }
                        sp.m_284548_().m_8767_(ParticleTypes.f_175830_,
                                target.m_20185_(), target.m_20186_() + 1, target.m_20189_(), 12, 0.3, 0.4, 0.3, 0.1);
                    }
                    // The target gets 40 ticks of an effect at amplifier 3.
                    case CHAINS -> target.m_147207_(new MobEffectInstance(MobEffects.f_19597_, 40, 3), sp);
                    // Adds 4% per drained second, capped at 40% from 10 seconds on. For example, 5
                    // seconds turns 10 damage into 12.
                    case SURGE -> event.setAmount(amount * (1f + Math.min(0.4f, 0.04f * st.seconds)));
                    // WANE hands the target to Argent.waneFrom with a count of 1.
                    case WANE -> Argent.waneFrom(sp, target, 1);
                    default -> {
                    }
                }
            }
        }
        // Runs regardless of the attacker branch above, so a transformed player who hits another
        // transformed player triggers both sides' perks.
        if (event.getEntity() instanceof ServerPlayer victim) {
            State st = ACTIVE.get(victim.m_20148_());
            if (st == null) {
                return;
            }
            Entity attacker = source.m_7639_();
            switch (st.form.perk()) {
                case UNDYING -> {
                    // A blow that would take all remaining health instead leaves 1. For example, 6
                    // health against 10 damage becomes 5 damage. Below 1 health the amount clamps
                    // to 0.
                    if (!st.saved && event.getAmount() >= victim.m_21223_()) {
                        st.saved = true;
                        event.setAmount(Math.max(0, victim.m_21223_() - 1));
                        victim.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 100, 2));
                        victim.m_284548_().m_8767_(ParticleTypes.f_235898_,
                                victim.m_20185_(), victim.m_20186_() + 1, victim.m_20189_(), 30, 0.5, 0.8, 0.5, 0.05);
                        Spell.whisper(victim, "transformation.shadowslave.undying");
                    }
                }
                case THORNS -> {
                    // The reflected damage goes through hit, so the applying flag stops two THORNS
                    // players from bouncing damage back and forth forever.
                    if (attacker instanceof LivingEntity living && living != victim
                            && source.m_7640_() == attacker) {
                        hit(victim, living, event.getAmount() * 0.3f); // real damage, so real callbacks fire
                    }
                }
                case MIRROR -> {
                    // Each hit from an attacker has a 20% chance of being parried. Damage with no
                    // attacker entity is never parried.
                    if (attacker != null && victim.m_217043_().m_188501_() < 0.2f) {
                        event.setAmount(0); // parried
                        victim.m_284548_().m_8767_(ParticleTypes.f_123810_,
                                victim.m_20185_(), victim.m_20186_() + 1, victim.m_20189_(), 15, 0.4, 0.6, 0.4, 0.05);
                    }
                }
                default -> {
                }
            }
        }
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        // A player's death ends the form as a normal end, which still sets the rest deadline.
        if (event.getEntity() instanceof ServerPlayer sp) {
            end(sp, false);
            return;
        }
        if (!(event.getSource().m_7639_() instanceof ServerPlayer killer)) {
            return;
        }
        State st = ACTIVE.get(killer.m_20148_());
        // A REAP kill heals 3 and returns 3% of max essence through Abilities.giveEssence.
        if (st != null && st.form.perk() == Perk.REAP) {
            killer.m_5634_(3f);
            SoulDataHelper.get(killer).ifPresent(d ->
                    Abilities.giveEssence(killer, d, Abilities.maxEssence(d) * 0.03f));
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Ending first writes a rest deadline, and the removal below then clears it, so rest does
        // not carry across a reconnect.
        if (event.getEntity() instanceof ServerPlayer sp) {
            end(sp, false);
        }
        RESTING.remove(event.getEntity().m_20148_());
    }

    /** Reapplies the form's modifiers after a dimension change. */
    @SubscribeEvent
    public static void onChangeDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // Reapplying replaces the modifiers by UUID, but apply also heals by the health bonus
        // again.
        if (event.getEntity() instanceof ServerPlayer sp && ACTIVE.containsKey(sp.m_20148_())) {
            apply(sp, ACTIVE.get(sp.m_20148_()).form);
        }
    }

    // --- Shared helpers -------------------------------------------------

    private static List<LivingEntity> enemies(ServerPlayer sp, double r) {
        // Searches around the player's own position.
        return enemies(sp, sp.m_20182_(), r);
    }

    private static List<LivingEntity> enemies(ServerPlayer sp, Vec3 at, double r) {
        // The box search is narrowed to a sphere by the distance check, so entities in the box
        // corners beyond r are dropped. The player and entities failing the alive check are
        // excluded as well.
        return sp.m_284548_().m_6443_(LivingEntity.class,
                new AABB(at, at).m_82400_(r), e -> {
                    if (e == sp || !e.m_6084_() || e.m_20182_().m_82554_(at) > r) {
                        return false;
                    }
                    // A form hits the player's enemies — never the party's
                    // loyal, never the party itself.
                    if (!Allies.isValidTarget(sp, e)) {
                        return false;
                    }
                    // Forms fight players and the hostile — never the
                    // tame, never the trusting.
                    return e instanceof Player
                            || e instanceof Enemy
                            || (e instanceof Mob m && Allies.isHostile(m));
                });
    }

    /** Damage through the normal hurt path: resistances, targeting, callbacks. */
    private static void hit(ServerPlayer sp, LivingEntity e, float amount) {
        // The flag is set only for the duration of the call, and finally clears it even if the
        // damage throws. The source names the player as both the cause and the direct entity.
        applying = true;
        try {
            e.f_19802_ = 0;
            e.m_6469_(sp.m_269291_().m_269104_(sp, sp), amount);
        } finally {
            applying = false;
        }
    }
}
