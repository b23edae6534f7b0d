/*
 * Adds combat effects to four memory items when the item's memory maps to the player's current
 * aspect and Abilities.active finds an ability. onHurt changes a player's own hit according to the
 * memory id path, and onUse turns a right-click into one of four area abilities; a successful
 * ability starts a per-player cooldown in READY. Both handlers call resonating first. Area damage
 * goes through hit, which sets the shared applying flag so the hurt events it raises do not
 * re-enter onHurt. WANED limits the argent wane per target and is trimmed on death and logout.
 */
package com.talnolix.memory;

import com.talnolix.TalnoLix;
import com.talnolix.aspect.Abilities;
import com.talnolix.aspect.Allies;
import com.talnolix.aspect.Aspects;
import com.talnolix.aspect.behavior.Argent;
import com.talnolix.aspect.behavior.EclipseSovereign;
import com.talnolix.aspect.behavior.Vermilion;
import com.talnolix.effect.Frenzy;
import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;
import com.talnolix.spell.Spell;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * 主手持与当前方面对应的 Boss 命魂时：攻击附加被动效果，潜行右键释放主动技能。
 */
@Mod.EventBusSubscriber(modid = "shadowslave")
public final class BossResonance {

    /**
     * Maps a memory id to the aspect it resonates with; an id missing here never resonates, and
     * the behaviour for a mapped id comes from the matching path case in onHurt and onUse.
     */
    private static final Map<ResourceLocation, ResourceLocation> ASPECT_OF = Map.of(
            TalnoLix.id("eclipse_fang"), Aspects.ECLIPSE_SOVEREIGN,
            TalnoLix.id("herald_talon"), Aspects.FRENZY_HERALD,
            Memories.VERMILION_BRAND, Aspects.VERMILION_EMPEROR,
            Memories.ARGENT_CRESCENT, Aspects.ARGENT_EMPEROR);

    /**
     * Ability cooldown in ticks per memory id; onUse falls back to 600 for ids not listed, and its
     * message converts ticks to seconds at 20 per second, so 500 is 25 seconds.
     */
    private static final Map<ResourceLocation, Integer> COOLDOWN = Map.of(
            TalnoLix.id("eclipse_fang"), 500,
            TalnoLix.id("herald_talon"), 600,
            Memories.VERMILION_BRAND, 400,
            Memories.ARGENT_CRESCENT, 600);

    /**
     * Crimson dust drawn along the cone trail in brandOfRuin.
     */
    private static final DustParticleOptions CRIMSON =
            new DustParticleOptions(new Vector3f(0.95f, 0.25f, 0.08f), 1.4f);
    /**
     * Pale blue dust for the ring of radius 8 drawn by silverTide.
     */
    private static final DustParticleOptions SILVER =
            new DustParticleOptions(new Vector3f(0.6f, 0.82f, 1.0f), 1.2f);
    /**
     * Game time at which each player may next use an ability; an absent entry reads as 0, so the
     * ability is ready.
     */
    private static final Map<UUID, Long> READY = new HashMap<>();
    /** {玩家 → {目标 → 最近一次凋零时刻}}，用于限制每个目标的凋零频率。 */
    private static final Map<UUID, Map<UUID, Long>> WANED = new HashMap<>();
    /**
     * True while this class is dealing damage itself, so onHurt ignores the hurt events raised by
     * that damage; every place that sets it clears it in a finally block.
     */
    private static boolean applying;

    /** 同一目标两次凋零之间的最少间隔（tick）。 */
    private static final int WANE_INTERVAL = 60;

    /**
     * Public lookup of the aspect for a memory id, or null when the memory has none.
     */
    public static @Nullable ResourceLocation aspectFor(ResourceLocation memory) {
        return ASPECT_OF.get(memory);
    }

    /**
     * Returns the memory id only when the stack's memory is mapped, the player has soul data with
     * an active ability, and the data's aspect equals the mapped aspect; in every other case it
     * returns null, which callers treat as no resonance.
     */
    private static @Nullable ResourceLocation resonating(Player sp, ItemStack stack) {
        ResourceLocation id = MemoryDef.memoryId(stack);
        ResourceLocation aspect = id == null ? null : ASPECT_OF.get(id);
        if (aspect == null) {
            return null;
        }
        SoulData data = SoulDataHelper.get(sp).orElse(null);
        if (data == null || Abilities.active(data) == null
                || !aspect.equals(data.getAspect())) {
            return null;
        }
        return id;
    }

    /**
     * Power factor from the stack's tier and level; the active abilities use it as the multiplier
     * s.
     */
    private static double scale(ItemStack stack) {
        return MemoryEntry.power(MemoryDef.tier(stack), MemoryDef.level(stack));
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onHurt(LivingHurtEvent event) {
        // Skips re-entrant events and any damage whose two source accessors do not both return the
        // same server player.
        if (applying || !(event.getSource().m_7639_() instanceof ServerPlayer sp)
                || event.getSource().m_7640_() != sp) {
            return;
        }
        LivingEntity target = event.getEntity();
        if (target == sp || !Allies.isValidTarget(sp, target)) {
            return;
        }
        ItemStack stack = sp.m_21205_();
        ResourceLocation id = resonating(sp, stack);
        if (id == null) {
            return;
        }
        ServerLevel level = sp.m_284548_();
        String path = id.m_135815_();
        // Set before the switch because the vermilion splash below deals further damage, and the
        // hurt events it raises must not re-enter this handler.
        applying = true;
        try {
            switch (path) {
                case "eclipse_fang" -> {
                    // Raises the hit by 20 percent, so 10 damage becomes 12, before the frost or
                    // blaze rider is added.
                    event.setAmount(event.getAmount() * 1.2F);
                    if (EclipseSovereign.isFrost(sp)) {
                        target.m_147207_(new MobEffectInstance(MobEffects.f_19597_, 80, 2), sp);
                        // Adds 100 to the value read by m_146891_, capped at m_146888_ plus 100: a
                        // current value of 300 with a base of 140 gives min(400, 240) = 240.
                        target.m_146917_(Math.min(target.m_146891_() + 100, target.m_146888_() + 100));
                        level.m_8767_(ParticleTypes.f_175821_, target.m_20185_(),
                                target.m_20186_() + 1, target.m_20189_(), 10, 0.3, 0.4, 0.3, 0.02);
                    } else {
                        target.m_20254_(6);
                        level.m_8767_(ParticleTypes.f_123745_, target.m_20185_(),
                                target.m_20186_() + 1, target.m_20189_(), 10, 0.3, 0.4, 0.3, 0.02);
                    }
                }
                case "herald_talon" -> {
                    // The 15 percent bonus needs 3 or more stacks before this hit; the stack is
                    // added afterwards, so the hit that brings a target from 2 to 3 stacks is not
                    // boosted, but the next hit is.
                    if (Frenzy.stacks(target) >= 3) {
                        event.setAmount(event.getAmount() * 1.15F);
                    }
                    Frenzy.addStacks(target, 1, sp);
                }
                case "vermilion_brand" -> {
                    // Once quicken reports 5 or more steps, the target ignites and other enemies
                    // within 3 blocks take 40 percent of this hit, so a 10 damage hit splashes 4
                    // to each.
                    int steps = Vermilion.quicken(sp, 2);
                    if (steps >= 5) {
                        target.m_20254_(4);
                        float part = event.getAmount() * 0.4F;
                        for (LivingEntity other : enemies(sp, target.m_20182_(), 3)) {
                            if (other == target) {
                                continue;
                            }
                            other.f_19802_ = 0;
                            // Damage is dealt directly instead of through hit, because hit would
                            // clear applying in its finally block while this switch is still
                            // running, and the later splashes would then re-enter onHurt.
                            other.m_6469_(sp.m_269291_().m_269104_(sp, sp), part);
                            other.m_20254_(3);
                        }
                        level.m_8767_(ParticleTypes.f_123744_, target.m_20185_(),
                                target.m_20186_() + 1, target.m_20189_(), 16, 0.6, 0.4, 0.6, 0.03);
                    }
                }
                case "argent_crescent" -> {
                    // 每个目标在间隔内只凋零一次。
                    long now = level.m_46467_();
                    // With WANE_INTERVAL at 60, hits on one target at ticks 100 and 150 wane only
                    // once, and a third hit at 160 wanes again.
                    Map<UUID, Long> mine = WANED.computeIfAbsent(sp.m_20148_(), k -> new HashMap<>());
                    Long last = mine.get(target.m_20148_());
                    if (last == null || now - last >= WANE_INTERVAL) {
                        mine.put(target.m_20148_(), now);
                        Argent.waneFrom(sp, target, 1);
                    }
                    // Heals 4 percent of the hit for each unit reported by Argent.taken; 10 damage
                    // with taken at 3 heals 1.2.
                    int taken = Argent.taken(sp);
                    if (taken > 0) {
                        sp.m_5634_(event.getAmount() * 0.04F * taken);
                    }
                    // Pruning runs only after this player's map holds more than 64 targets, and it
                    // drops entries older than 200 ticks.
                    if (mine.size() > 64) {
                        mine.entrySet().removeIf(e -> now - e.getValue() > 200L);
                    }
                }
                default -> { }
            }
        } finally {
            applying = false;
        }
    }

    @SubscribeEvent
    public static void onUse(PlayerInteractEvent.RightClickItem event) {
        // Only handled while m_6144_ is true for the player.
        if (!event.getEntity().m_6144_()) {
            return;
        }
        ItemStack stack = event.getItemStack();
        ResourceLocation id = resonating(event.getEntity(), stack);
        if (id == null) {
            return;
        }
        // The event is cancelled with SUCCESS on both sides once the item resonates, so the item's
        // own use never runs, not even during the cooldown.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        if (!(event.getEntity() instanceof ServerPlayer sp)) {
            return;
        }
        long now = sp.m_9236_().m_46467_();
        long ready = READY.getOrDefault(sp.m_20148_(), 0L);
        if (now < ready) {
            // Seconds left are rounded up: 21 ticks remaining gives (21 + 19) / 20 = 2.
            Spell.whisper(sp, "memory.shadowslave.resonance.cooldown", (ready - now + 19) / 20);
            return;
        }
        double s = scale(stack);
        // An ability returns false when it finds nothing to act on, and then no cooldown is set.
        boolean used = switch (id.m_135815_()) {
            case "eclipse_fang" -> corona(sp, s);
            case "herald_talon" -> reaping(sp, s);
            case "vermilion_brand" -> brandOfRuin(sp, s);
            case "argent_crescent" -> silverTide(sp);
            default -> false;
        };
        if (used) {
            // The cooldown counts from now, so herald_talon used at tick 1000 is ready again at
            // 1600.
            READY.put(sp.m_20148_(), now + COOLDOWN.getOrDefault(id, 600));
        }
    }

    /**
     * Strikes enemies within 6 blocks for 6 times s, adds the frost or blaze rider, pushes them
     * away and then flips the stored mode. It always returns true, so the cooldown starts even
     * when no enemy was in range.
     */
    private static boolean corona(ServerPlayer sp, double s) {
        ServerLevel level = sp.m_284548_();
        boolean frost = EclipseSovereign.isFrost(sp);
        float damage = (float) (6.0 * s);
        ParticleOptions p = frost ? ParticleTypes.f_175821_ : ParticleTypes.f_123745_;
        // Three rings of 24 particles at radii 2, 4 and 6; the outer ring matches the hit radius.
        for (int ring = 1; ring <= 3; ring++) {
            for (int i = 0; i < 24; i++) {
                double a = 2 * Math.PI * i / 24;
                double r = 2.0 * ring;
                level.m_8767_(p, sp.m_20185_() + Math.cos(a) * r, sp.m_20186_() + 0.3,
                        sp.m_20189_() + Math.sin(a) * r, 1, 0, 0.1, 0, 0.02);
            }
        }
        for (LivingEntity e : enemies(sp, sp.m_20182_(), 6)) {
            hit(sp, e, damage);
            if (frost) {
                e.m_147207_(new MobEffectInstance(MobEffects.f_19597_, 120, 3), sp);
                e.m_146917_(e.m_146891_() + 100);
            } else {
                e.m_20254_(8);
            }
            push(e, sp.m_20182_(), 0.8);
        }
        // Stores the opposite of the current mode, so casts alternate, and the message names the
        // new mode: a frost cast announces blaze.
        sp.getPersistentData().m_128379_("shadowslave_eclipse_frost", !frost);
        sp.m_5661_(Component.m_237115_(frost
                ? "aspect.shadowslave.eclipse_sovereign.blaze"
                : "aspect.shadowslave.eclipse_sovereign.frost")
                .m_130940_(frost ? ChatFormatting.GOLD : ChatFormatting.AQUA), true);
        level.m_5594_(null, sp.m_20183_(),
                frost ? SoundEvents.f_11983_ : SoundEvents.f_11705_,
                SoundSource.PLAYERS, 1.5f, 0.5f);
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_11739_,
                SoundSource.PLAYERS, 1.2f, 0.6f);
        return true;
    }

    /**
     * Bursts Frenzy on each enemy within 10 blocks that has stacks, with damage (3 + 3n) times s
     * capped at 2: 4 stacks with s at 3 gives (3 + 12) times 2 = 30. Returns false when no enemy
     * had stacks.
     */
    private static boolean reaping(ServerPlayer sp, double s) {
        ServerLevel level = sp.m_284548_();
        int burst = 0;
        for (LivingEntity e : enemies(sp, sp.m_20182_(), 10)) {
            int n = Frenzy.stacks(e);
            if (n == 0) {
                continue;
            }
            Frenzy.burst(e, sp, (float) ((3.0F + 3 * n) * Math.min(2.0, s)));
            burst++;
            // Frenzy.removeStack is called on the caster once for each target that bursts.
            Frenzy.removeStack(sp);
        }
        if (burst == 0) {
            Spell.whisper(sp, "memory.shadowslave.resonance.herald_talon.none");
            return false;
        }
        level.m_8767_(ParticleTypes.f_175828_,
                sp.m_20185_(), sp.m_20186_() + 1, sp.m_20189_(), 80, 4, 1, 4, 0.1);
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_11894_,
                SoundSource.PLAYERS, 0.8f, 1.6f);
        return true;
    }

    /**
     * Fails when Vermilion.spend returns no steps. Otherwise it hits enemies within 10 blocks that
     * lie in a forward cone for 5 + 3 times steps + 2 times s damage, so 4 steps at s 1.5 deals
     * 20.
     */
    private static boolean brandOfRuin(ServerPlayer sp, double s) {
        int steps = Vermilion.spend(sp);
        if (steps <= 0) {
            Spell.whisper(sp, "memory.shadowslave.resonance.vermilion_brand.none");
            return false;
        }
        ServerLevel level = sp.m_284548_();
        float damage = (float) (5 + 3 * steps + 2.0 * s);
        Vec3 look = sp.m_20154_();
        for (LivingEntity e : enemies(sp, sp.m_20182_(), 10)) {
            Vec3 to = e.m_20182_().m_82520_(0, e.m_20206_() / 2, 0)
                    .m_82546_(sp.m_146892_()).m_82541_();
            // Skips targets whose unit direction from m_146892_ has a dot product below 0.6 with
            // the look vector.
            if (to.m_82526_(look) < 0.6) {
                continue;
            }
            hit(sp, e, damage);
            e.m_20254_(6);
            push(e, sp.m_20182_(), 0.9);
        }
        // Trail points sit at 1 to 10 times the look vector, and their spread grows by 0.25 per
        // step so the cone widens.
        for (int i = 1; i <= 10; i++) {
            Vec3 p = sp.m_146892_().m_82549_(look.m_82490_(i));
            level.m_8767_(ParticleTypes.f_123744_, p.f_82479_, p.f_82480_ - 0.5, p.f_82481_, 8,
                    0.25 * i, 0.3, 0.25 * i, 0.04);
            level.m_8767_(CRIMSON, p.f_82479_, p.f_82480_ - 0.5, p.f_82481_, 4,
                    0.25 * i, 0.3, 0.25 * i, 0);
        }
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_11896_,
                SoundSource.PLAYERS, 1.5f, 0.6f);
        Spell.whisper(sp, "memory.shadowslave.resonance.vermilion_brand.spent", steps);
        return true;
    }

    /**
     * Fails when no enemy is within 8 blocks. It wanes every enemy it finds without checking or
     * updating WANED, so 3 enemies give 3 wanes and 6 healing even if they were waned moments
     * before.
     */
    private static boolean silverTide(ServerPlayer sp) {
        ServerLevel level = sp.m_284548_();
        List<LivingEntity> all = enemies(sp, sp.m_20182_(), 8);
        if (all.isEmpty()) {
            Spell.whisper(sp, "memory.shadowslave.resonance.argent_crescent.none");
            return false;
        }
        // 每个命中的目标凋零一层，并按目标数为玩家回复少量生命。
        for (LivingEntity e : all) {
            Argent.waneFrom(sp, e, 1);
            sp.m_5634_(2.0F);
        }
        for (int i = 0; i < 40; i++) {
            double a = 2 * Math.PI * i / 40;
            level.m_8767_(SILVER, sp.m_20185_() + Math.cos(a) * 8, sp.m_20186_() + 0.3,
                    sp.m_20189_() + Math.sin(a) * 8, 1, 0, 0, 0, 0);
        }
        level.m_8767_(ParticleTypes.f_123810_, sp.m_20185_(), sp.m_20186_() + 1, sp.m_20189_(),
                40, 2, 1, 2, 0.05);
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_276532_,
                SoundSource.PLAYERS, 1.5f, 0.6f);
        return true;
    }

    /**
     * Boxes candidates with an AABB grown by r around the point, then keeps entities whose
     * distance is at most r plus half of m_20205_, so wide mobs at the edge still count. Each kept
     * entity must pass m_6084_ and Allies.isValidTarget, and must be a player, an Enemy or a mob
     * that Allies.isHostile accepts.
     */
    private static List<LivingEntity> enemies(ServerPlayer sp, Vec3 at, double r) {
        return sp.m_284548_().m_6443_(LivingEntity.class,
                new AABB(at, at).m_82400_(r),
                e -> e != sp && e.m_6084_() && e.m_20182_().m_82554_(at) <= r + e.m_20205_() / 2
                        && Allies.isValidTarget(sp, e)
                        && (e instanceof Player || e instanceof Enemy
                        || e instanceof Mob m && Allies.isHostile(m)));
    }

    /**
     * Deals player-sourced damage with applying raised, so onHurt does not add the memory's on-hit
     * effect to ability damage; f_19802_ is zeroed first, as in the vermilion splash.
     */
    private static void hit(ServerPlayer sp, LivingEntity e, float amount) {
        applying = true;
        try {
            e.f_19802_ = 0;
            e.m_6469_(sp.m_269291_().m_269104_(sp, sp), amount);
        } finally {
            applying = false;
        }
    }

    private static void push(LivingEntity e, Vec3 from, double power) {
        Vec3 away = e.m_20182_().m_82546_(from);
        if (away.m_82556_() < 1.0E-4) {
            return;
        }
        // Uses only the x and z parts of the scaled unit vector, plus a fixed 0.3 upward; an
        // entity almost exactly at the origin point is skipped because it has no direction to push
        // along.
        Vec3 v = away.m_82541_().m_82490_(power);
        e.m_20256_(e.m_20184_().m_82520_(v.f_82479_, 0.3, v.f_82481_));
        e.f_19864_ = true;
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        // Removes the dead entity from every player's wane map so that dead targets do not linger
        // there.
        for (Map<UUID, Long> m : WANED.values()) {
            m.remove(event.getEntity().m_20148_());
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Removing the READY entry means a player who logs out and back in finds the ability ready
        // at once.
        READY.remove(event.getEntity().m_20148_());
        WANED.remove(event.getEntity().m_20148_());
    }

    private BossResonance() {
    }
}
