package com.talnolix.aspect;

import com.talnolix.TalnoLix;
import com.talnolix.aspect.behavior.Ascended;
import com.talnolix.soul.Rank;
import com.talnolix.soul.SoulData;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

/**
 * The <b>Divine Steps</b> — the Divine-Rank 5th ability (slot 4), one per
 * {@link SacredSteps.Kind}, bound to the player's chosen Aspect's step in {@link #stepFor}:
 * <ul>
 *   <li>{@code NOVA} — radiant burst damaging enemies;</li>
 *   <li>{@code PRISON} — damage + slowness + weakness + a brief levitation;</li>
 *   <li>{@code AEGIS} — resistance + absorption + ally ward;</li>
 *   <li>{@code TEMPEST} — lingering storm around the caster (ticks via {@link #LINGERING});</li>
 *   <li>{@code PHANTOM} — speed, invisibility and a lingering damaging aura;</li>
 *   <li>{@code JUDGMENT} — multi-bolt strike on the toughest foes;</li>
 *   <li>{@code HARVEST} — damages foes and mends the player from them;</li>
 *   <li>{@code RENEWAL} — wipes every <em>other</em> cooldown, refills essence and mends nearby
 *       players.</li>
 * </ul>
 *
 * <p>The lingering kinds are {@code TEMPEST} and {@code PHANTOM} — each registers into
 * {@link #LINGERING} with a per-variant tick effect (AoE storm hit / a close-range damaging aura)
 * run from the {@code onServerTick} handler while its window lasts. Each step is its own small
 * case — readable, distinct, and extensible.
 */
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class DivineSteps {
    /** A lingering zone: its step, plus the server tick it ends. */
    private record Lingering(SacredSteps.Step step, int until) {}

    /**
     * Keyed by player UUID, so a new lingering step replaces any still-running one of the same
     * player.
     */
    private static final Map<UUID, Lingering> LINGERING = new HashMap<>();

    private static final DustParticleOptions GOLD =
            new DustParticleOptions(new Vector3f(1.0f, 0.85f, 0.35f), 2.0f);

    private DivineSteps() {}

    /** The Divine Step tied to an Aspect (falls back to a deterministic pick if not in the set). */
    public static SacredSteps.Step stepFor(ResourceLocation aspect) {
        SacredSteps.Step s = SacredSteps.of(aspect);
        if (s != null) return s;
        SacredSteps.Kind[] kinds = SacredSteps.Kind.values();
        // The hash of the path depends only on the name, so the same Aspect always gets the same
        // Kind across restarts.
        int h = Math.abs(aspect.m_135815_().hashCode());
        // The hash is already non-negative after Math.abs, so the index stays within kinds.
        return new SacredSteps.Step(aspect, kinds[h % kinds.length], 0xFFD86A, ParticleTypes.f_123810_);
    }

    /** The localized name of an Aspect's Divine Step. */
    public static Component name(ResourceLocation aspect) {
        return Component.m_237115_("divine.shadowslave.step." + stepFor(aspect).kind().name().toLowerCase(Locale.ROOT));
    }

    /**
     * Fires slot 4's Divine Step if this player has reached Rank.DIVINE and has an Aspect chosen;
     * returns whether it fired.
     */
    public static boolean fire(ServerPlayer sp, SoulData data, int slot) {
        // Only slot 4 is handled here, and only from the Divine rank up with an Aspect chosen;
        // false lets the caller handle the slot.
        if (slot != 4 || !data.getRank().atLeast(Rank.DIVINE) || data.getAspect() == null) return false;
        SacredSteps.Step step = stepFor(data.getAspect());
        ServerLevel level = sp.m_284548_();
        Vec3 at = sp.m_20182_();

        halo(level, step, at);
        sp.m_5661_(name(data.getAspect()).m_6881_().m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD), true);
        level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, SoundEvents.f_11736_, SoundSource.PLAYERS, 2.0f, 0.8f);
        level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, SoundEvents.f_276532_, SoundSource.PLAYERS, 2.0f, 0.5f);

        switch (step.kind()) {
            case NOVA -> {
                ring(level, step, at, 18);
                for (LivingEntity e : Ascended.enemies(sp, at, 18)) hit(sp, e, 60.0f);
                level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, SoundEvents.f_11913_, SoundSource.PLAYERS, 2.0f, 0.5f);
            }
            case PRISON -> {
                ring(level, step, at, 18);
                for (LivingEntity e : Ascended.enemies(sp, at, 18)) {
                    hit(sp, e, 20.0f);
                    // 160 ticks is 8 seconds; amplifier 4 is Slowness V.
                    e.m_147207_(new MobEffectInstance(MobEffects.f_19597_, 160, 4), sp); // slowness
                    e.m_147207_(new MobEffectInstance(MobEffects.f_19613_, 160, 2), sp); // weakness
                    e.m_147207_(new MobEffectInstance(MobEffects.f_19620_, 20, 0), sp); // brief levitation
                }
            }
            case AEGIS -> {
                sp.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 240, 2)); // 12s resistance
                // Math.max keeps a larger existing absorption instead of lowering it to 40.
                sp.m_7911_(Math.max(sp.m_6103_(), 40.0f));                          // a golden ward of absorption
                // The predicate excludes the caster, who already got the stronger resistance
                // above.
                for (Player p : level.m_6443_(Player.class, sp.m_20191_().m_82400_(10), x -> x != sp))
                    p.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 200, 0)); // ward allies too
                ring(level, step, at, 10);
            }
            case TEMPEST -> {
                // Lingers until `until`; the onServerTick handler below ticks the Tempest.
                LINGERING.put(sp.m_20148_(), new Lingering(step, sp.f_8924_.m_129921_() + 200));
            }
            case PHANTOM -> {
                sp.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 240, 3)); // 12s speed
                sp.m_7292_(new MobEffectInstance(MobEffects.f_19609_, 120, 0)); // 6s invisibility
                // Lingers until `until`; the onServerTick handler below ticks the Phantom.
                LINGERING.put(sp.m_20148_(), new Lingering(step, sp.f_8924_.m_129921_() + 240));
            }
            case JUDGMENT -> {
                List<LivingEntity> foes = new ArrayList<>(Ascended.enemies(sp, at, 28));
                // Sorted by maximum health descending, so the three bolts go to the foes with the
                // largest health pools.
                foes.sort(Comparator.comparingDouble(LivingEntity::m_21233_).reversed());
                for (int i = 0; i < Math.min(3, foes.size()); i++) {
                    LivingEntity e = foes.get(i);
                    LightningBolt bolt = EntityType.f_20465_.m_20615_(level);
                    // The bolt is marked visual-only, so its own strike does no damage and the 90
                    // damage below is the real hit.
                    if (bolt != null) { bolt.m_6027_(e.m_20185_(), e.m_20186_(), e.m_20189_()); bolt.m_20874_(true); level.m_7967_(bolt); }
                    column(level, step, e.m_20182_());
                    hit(sp, e, 90.0f);
                }
            }
            case HARVEST -> {
                ring(level, step, at, 14);
                float heal = 0f;
                for (LivingEntity e : Ascended.enemies(sp, at, 14)) { hit(sp, e, 35.0f); heal += 6.0f; }
                // 6 health per enemy hit, capped at 40; for example 5 enemies give 30, 8 give 40.
                if (heal > 0) sp.m_5634_(Math.min(40.0f, heal)); // mend from the culled
            }
            case RENEWAL -> {
                // The climactic heal: wipe every OTHER key's cooldown, refill essence and mend nearby players.
                for (int i = 0; i < 5; i++) if (i != slot) data.setCooldown(i, 0);
                Abilities.giveEssence(sp, data, Abilities.maxEssence(data));
                // The search includes the caster, who gets regeneration too.
                for (Player p : level.m_45976_(Player.class, sp.m_20191_().m_82400_(10)))
                    p.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 160, 1)); // mend allies too
                ring(level, step, at, 10);
                // Cooldowns and essence were changed directly, so the client must be resynced.
                Abilities.sync(sp, true);
            }
        }
        TalnoLix.LOGGER.debug("Shadow Slave: {}'s Divine step ({})", sp.m_36316_().getName(), step.kind());
        return true;
    }

    /** Damage an enemy attributed to the player, clearing its invulnerability window. */
    private static void hit(ServerPlayer sp, LivingEntity e, float damage) {
        // Zeroing the invulnerability timer lets repeated hits in the same tick, or from lingering
        // pulses, all land.
        e.f_19802_ = 0;
        e.m_6469_(sp.m_269291_().m_269104_(sp, sp), damage);
    }

    // --- the lingering Steps (Tempest/Phantom) tick here -------------------

    /**
     * Ticks this server tick's lingering Divine Steps: each entry whose owner is still around and
     * still inside its window runs its variant's tick effect; anything else (offline, dead, or
     * elapsed) is removed from {@link #LINGERING}. Safe to call every tick.
     */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Running only in the END phase keeps this to one pass per server tick.
        if (event.phase != TickEvent.Phase.END || LINGERING.isEmpty()) return;
        int now = event.getServer().m_129921_();
        // Collect per-tick actions first, then run them once: avoids mutating LINGERING while iterating it.
        List<Runnable> later = new ArrayList<>();
        Iterator<Map.Entry<UUID, Lingering>> it = LINGERING.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Lingering> e = it.next();
            ServerPlayer sp = event.getServer().m_6846_().m_11259_(e.getKey());
            // Entries are dropped once past until, after death, or when the owner is offline, all
            // through the iterator.
            if (sp == null || !sp.m_6084_() || now > e.getValue().until()) { it.remove(); continue; }
            SacredSteps.Step step = e.getValue().step();
            // With the tick counter a multiple of 20, the storm pulses once a second, about 10
            // times across a 200-tick window.
            if (step.kind() == SacredSteps.Kind.TEMPEST && now % 20 == 0)
                later.add(() -> {
                    ring(sp.m_284548_(), step, sp.m_20182_(), 14);
                    for (LivingEntity x : Ascended.enemies(sp, sp.m_20182_(), 14)) hit(sp, x, 12.0f);
                });
            // Particles every 5 ticks; the aura damages only on ticks that are multiples of 10,
            // twice a second.
            if (step.kind() == SacredSteps.Kind.PHANTOM && now % 5 == 0)
                later.add(() -> {
                    sp.m_284548_().m_8767_(GOLD, sp.m_20185_(), sp.m_20186_() + 1, sp.m_20189_(), 8, 0.4, 0.6, 0.4, 0.0);
                    if (now % 10 == 0)
                        for (LivingEntity x : Ascended.enemies(sp, sp.m_20182_(), 4)) hit(sp, x, 15.0f);
                });
        }
        // Running the actions after the loop keeps damage side effects from touching LINGERING
        // while it is being iterated.
        later.forEach(Runnable::run);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Clears the entry at once on logout instead of waiting for the next tick to notice the
        // player is gone.
        LINGERING.remove(event.getEntity().m_20148_());
    }

    // --- effect helpers ----------------------------------------------------------------

    private static DustParticleOptions dust(SacredSteps.Step step, float size) {
        int c = step.color();
        // Splits 0xRRGGBB into 0..1 channels; for example 0xFFD86A gives about (1.0, 0.85, 0.42).
        return new DustParticleOptions(new Vector3f(((c >> 16) & 0xFF) / 255.0f, ((c >> 8) & 0xFF) / 255.0f,
                (c & 0xFF) / 255.0f), size);
    }

    /** A signature column pillar + color ring around the caster. */
    private static void halo(ServerLevel level, SacredSteps.Step step, Vec3 at) {
        // The signature: a tall column of light.
        for (int y = 0; y < 30; y++) {
            level.m_8767_(GOLD, at.f_82479_, at.f_82480_ + y * 0.6, at.f_82481_, 4, 0.25, 0.2, 0.25, 0.0);
            level.m_8767_(ParticleTypes.f_123810_, at.f_82479_, at.f_82480_ + y * 0.6, at.f_82481_, 1, 0.2, 0.2, 0.2, 0.01);
        }
        // A one-shot ring outline overhead.
        for (int i = 0; i < 24; i++) {
            double a = Math.PI * 2 * i / 24;
            level.m_8767_(GOLD, at.f_82479_ + Math.cos(a) * 1.2, at.f_82480_ + 2.6, at.f_82481_ + Math.sin(a) * 1.2, 1, 0.0, 0.0, 0.0, 0.0);
        }
        // The Aspect's own color woven through the pillar.
        level.m_8767_(dust(step, 2.0f), at.f_82479_, at.f_82480_ + 1.0, at.f_82481_, 60, 1.2, 1.2, 1.2, 0.02);
        level.m_8767_(step.particle(), at.f_82479_, at.f_82480_ + 1.0, at.f_82481_, 40, 1.0, 1.0, 1.0, 0.05);
    }

    /** A flat ring of the Step's color — the area tell for an effect of radius {@code r}. */
    private static void ring(ServerLevel level, SacredSteps.Step step, Vec3 at, double r) {
        // Eight particles per block of radius, so the ring spacing stays roughly even; radius 18
        // gives 144 points.
        int n = (int) (r * 8);
        for (int i = 0; i < n; i++) {
            double a = Math.PI * 2 * i / n;
            double x = at.f_82479_ + Math.cos(a) * r, z = at.f_82481_ + Math.sin(a) * r;
            // Gold alternates with the Step's color, and every third point gets the Step's own
            // particle.
            level.m_8767_(i % 2 == 0 ? GOLD : dust(step, 1.6f), x, at.f_82480_ + 0.3, z, 1, 0.0, 0.1, 0.0, 0.0);
            if (i % 3 == 0) level.m_8767_(step.particle(), x, at.f_82480_ + 0.6, z, 1, 0.0, 0.2, 0.0, 0.01);
        }
    }

    /** A vertical shaft of light — marks each Judgment-struck foe. */
    private static void column(ServerLevel level, SacredSteps.Step step, Vec3 at) {
        for (int y = 0; y < 20; y++) {
            level.m_8767_(GOLD, at.f_82479_, at.f_82480_ + y * 0.7, at.f_82481_, 3, 0.2, 0.2, 0.2, 0.0);
            level.m_8767_(dust(step, 1.8f), at.f_82479_, at.f_82480_ + y * 0.7, at.f_82481_, 2, 0.15, 0.2, 0.15, 0.0);
        }
    }
}
