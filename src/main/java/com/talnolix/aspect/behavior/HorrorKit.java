package com.talnolix.aspect.behavior;

import com.talnolix.aspect.Allies;
import com.talnolix.aspect.AspectTuning;
import com.talnolix.aspect.Buffs;
import com.talnolix.memory.Memories;
import com.talnolix.memory.MemoryEntry;
import com.talnolix.soul.Rank;
import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;
import com.talnolix.spell.Spell;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Shared helpers for the horror aspects: persisted meters, memory gifts, the shared stun, aim
 * maths, and per-tick upkeep for frightened mobs and summoned minions.
 */
@Mod.EventBusSubscriber(modid = "shadowslave")
public final class HorrorKit {

    /** Buff key of the shared stun. */
    private static final String STUN = "horror_stun";

    /** Gift flags (persisted): the memory was issued, the gift was announced. */
    private static final int GRANT_MEMORY = 1, GRANT_ANNOUNCED = 2;

    // ------------------------------------------------------------------
    // Player state
    // ------------------------------------------------------------------

    /** True when this player has the given aspect and is at Sleeper rank or above. */
    static boolean is(ServerPlayer sp, ResourceLocation aspect) {
        SoulData data = SoulDataHelper.get(sp).orElse(null);
        return data != null && aspect.equals(data.getAspect()) && data.getRank().atLeast(Rank.SLEEPER);
    }

    /** The persisted-data sub-tag the state here is stored on, created when missing. */
    static CompoundTag persisted(ServerPlayer sp) {
        CompoundTag root = sp.getPersistentData();
        if (!root.m_128441_("PlayerPersisted")) root.m_128365_("PlayerPersisted", new CompoundTag());
        return root.m_128469_("PlayerPersisted");
    }

    /** Rank scaling: each rank above Sleeper adds the configured fraction. */
    static float rankScale(SoulData data, AspectTuning.Ability ability) {
        // Ranks below Sleeper clamp to no bonus. With the default 0.10, a player two ranks above
        // Sleeper gets 1 + 0.10 * 2 = 1.2.
        return 1f + ability.getFloat("rank_bonus", 0.10f) * Math.max(0, data.getRank().ordinal() - Rank.SLEEPER.ordinal());
    }

    /**
     * Whether the player carries the named memory: held, or owned in the soul and present.
     */
    static boolean carrying(ServerPlayer sp, ResourceLocation memory) {
        if (Memories.isHeld(sp, memory)) return true;
        SoulData data = SoulDataHelper.get(sp).orElse(null);
        MemoryEntry entry = data == null ? null : data.ownedMemory(memory);
        return entry != null && Memories.isPresent(sp, entry);
    }

    /**
     * One-time gift: announces it once, and issues the memory until it has been granted or is
     * already owned.
     */
    static void gift(ServerPlayer sp, SoulData data, String flagKey,
                     ResourceLocation memory, String grantedKey) {
        CompoundTag tag = persisted(sp);
        // Both flags are kept in one int under flagKey, so a missing key reads as 0 and the gift
        // runs in full.
        int got = tag.m_128451_(flagKey);
        if ((got & GRANT_ANNOUNCED) == 0) {
            Spell.say(sp, grantedKey);
            sp.m_284548_().m_5594_(null, sp.m_20183_(), SoundEvents.f_11689_.m_203334_(),
                    SoundSource.PLAYERS, 1.4f, 0.6f);
            got |= GRANT_ANNOUNCED;
        }
        // The memory flag is set only once the grant succeeds or the soul already owns the memory.
        // A failed grant is retried on the next call, while the announcement is not repeated.
        if ((got & GRANT_MEMORY) == 0
                && (Memories.grant(sp, memory, true) || data.ownedMemory(memory) != null)) {
            got |= GRANT_MEMORY;
        }
        tag.m_128405_(flagKey, got);
    }

    /** A persisted 0..100 meter. */
    static float meter(ServerPlayer sp, String key) {
        return persisted(sp).m_128457_(key);
    }

    /** Clamped write of a 0..100 meter. */
    static void setMeter(ServerPlayer sp, String key, float value) {
        persisted(sp).m_128350_(key, Math.max(0f, Math.min(100f, value)));
    }

    /** Meter read-out over the hotbar; hidden below {@code from}, red from {@code warn}. */
    static void showMeter(ServerPlayer sp, String langKey, float value, float from, float warn) {
        if (value < from) return;
        // Each bar stands for ten points, so 47 rounds to 5 filled marks and 5 dots. The meter is
        // clamped to 0..100, which keeps bars within 0..10 and stops repeat from getting a
        // negative count.
        int bars = Math.round(value / 10f);
        Component bar = Component.m_237113_("\u2726".repeat(bars) + "\u00b7".repeat(10 - bars))
                .m_130940_(value >= warn ? ChatFormatting.RED : ChatFormatting.GOLD);
        sp.m_5661_(Component.m_237110_(langKey, bar), true);
    }

    // ------------------------------------------------------------------
    // The shared stun
    // ------------------------------------------------------------------

    /** Locks the player in place for the given ticks. */
    static void stun(ServerPlayer sp, int ticks) {
        Buffs.start(sp, STUN, ticks);
        // These three effects are removed again by endStun, so any effect added here must also be
        // cleared there.
        sp.m_7292_(new MobEffectInstance(MobEffects.f_19597_, ticks, 9, false, false, true));
        sp.m_7292_(new MobEffectInstance(MobEffects.f_19603_, ticks, 128, false, false, false));
        sp.m_7292_(new MobEffectInstance(MobEffects.f_19613_, ticks, 2, false, false, true));
    }

    /** True while stunned; whispers the seconds left. */
    static boolean stunned(ServerPlayer sp) {
        if (!Buffs.active(sp, STUN)) return false;
        Spell.whisper(sp, "aspect.shadowslave.horror.stunned",
                (Buffs.remaining(sp, STUN) + 19) / 20);
        return true;
    }

    /** Ends the stun early. */
    static void endStun(ServerPlayer sp) {
        if (!Buffs.active(sp, STUN)) return;
        Buffs.end(sp, STUN);
        sp.m_21195_(MobEffects.f_19597_);
        sp.m_21195_(MobEffects.f_19603_);
        sp.m_21195_(MobEffects.f_19613_);
    }

    // ------------------------------------------------------------------
    // Aim maths
    // ------------------------------------------------------------------

    /**
     * Enemies inside the corridor of the given reach: inside the width of the view line, not
     * behind a wall before them, nearest first, at most {@code limit} of them.
     */
    static List<LivingEntity> inLine(ServerPlayer sp, double length, double width, int limit) {
        Vec3 eye = sp.m_146892_();
        Vec3 look = sp.m_20154_();
        BlockHitResult wall = sp.m_9236_().m_45547_(new ClipContext(eye,
                eye.m_82549_(look.m_82490_(length)), ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, sp));
        // When the ray hits a block, the corridor ends at that hit. Enemies farther along the line
        // count as behind the wall.
        double reach = wall.m_6662_() == HitResult.Type.MISS
                ? length : wall.m_82450_().m_82554_(eye);
        List<LivingEntity> out = new ArrayList<>();
        // The search radius is one more than the length, so bodies near the far end are still
        // found before the distance test.
        for (LivingEntity e : Ascended.enemies(sp, eye, length + 1)) {
            Vec3 to = e.m_20182_().m_82520_(0, e.m_20206_() / 2f, 0).m_82546_(eye);
            // t is the distance along the view line to the body's centre. Negative means behind
            // the player, and the look vector has unit length.
            double t = to.m_82526_(look);
            if (t < 0 || t > reach) continue;
            // Perpendicular distance from the view line. Half the body width is added so broad
            // mobs touching the corridor still count.
            if (to.m_82546_(look.m_82490_(t)).m_82553_() > width + e.m_20205_() / 2f) continue;
            out.add(e);
        }
        out.sort((a, b) -> Double.compare(a.m_20238_(eye), b.m_20238_(eye)));
        // Copies the sublist so callers get an independent list rather than a view of out.
        return out.size() > limit ? new ArrayList<>(out.subList(0, limit)) : out;
    }

    /** Enemies inside a facing cone: within the radius and the given half-angle of the view. */
    static List<LivingEntity> inCone(ServerPlayer sp, double radius, double degrees) {
        // degrees is the half-angle. For 45, targets within 45 degrees either side of the view
        // pass, since cos 45 is about 0.707.
        double cos = Math.cos(Math.toRadians(degrees));
        Vec3 eye = sp.m_146892_();
        Vec3 look = sp.m_20154_();
        List<LivingEntity> out = new ArrayList<>();
        for (LivingEntity e : Ascended.enemies(sp, eye, radius)) {
            Vec3 to = e.m_20182_().m_82520_(0, e.m_20206_() / 2f, 0).m_82546_(eye);
            // A target at the eye itself has no direction to normalise, so it is always included.
            if (to.m_82556_() < 1.0E-4 || to.m_82541_().m_82526_(look) >= cos) out.add(e);
        }
        return out;
    }

    /** A landing spot behind the target at the given distance, or null when it is blocked. */
    static Vec3 behind(ServerPlayer sp, LivingEntity target, double distance) {
        // Uses the target's facing flattened to the horizontal. If it looks straight up or down,
        // the direction from the target back toward the player is used instead, and a fixed axis
        // is the last fallback.
        Vec3 back = target.m_20154_().m_82542_(1, 0, 1);
        if (back.m_82556_() < 1.0E-4)
            back = target.m_20182_().m_82546_(sp.m_20182_()).m_82542_(1, 0, 1).m_82490_(-1);
        if (back.m_82556_() < 1.0E-4) back = new Vec3(1, 0, 0);
        Vec3 spot = target.m_20182_().m_82546_(back.m_82541_()
                .m_82490_(distance + target.m_20205_() / 2f));
        // Tests the player's own bounding box moved to the spot for collisions, so the returned
        // spot fits the player.
        return sp.m_9236_().m_45756_(sp, sp.m_20191_().m_82383_(spot.m_82546_(sp.m_20182_())))
                ? spot : null;
    }

    /** Teleports the player and resets the fall distance. */
    static void blink(ServerPlayer sp, Vec3 to) {
        sp.m_6021_(to.f_82479_, to.f_82480_, to.f_82481_);
        sp.m_183634_();
    }

    /** Turns the player to look at the target's eyes. */
    static void face(ServerPlayer sp, LivingEntity target) {
        sp.m_7618_(EntityAnchorArgument.Anchor.EYES, target.m_146892_());
    }

    // ------------------------------------------------------------------
    // Mob helpers
    // ------------------------------------------------------------------

    /** Horizontal movement last tick. */
    static double speed(LivingEntity e) {
        double dx = e.m_20185_() - e.f_19854_, dz = e.m_20189_() - e.f_19856_;
        return Math.sqrt(dx * dx + dz * dz);
    }

    /** Applies glowing; skipped while more than half of the duration is still left. */
    static void glow(LivingEntity e, int ticks, ServerPlayer from) {
        MobEffectInstance on = e.m_21124_(MobEffects.f_19619_);
        // Reapplies only once less than half remains, so frequent callers do not keep resetting
        // the effect.
        if (on == null || on.m_19557_() < ticks / 2)
            e.m_147207_(new MobEffectInstance(MobEffects.f_19619_, ticks, 0, false, false, false), from);
    }

    /** Particles spread around the entity's body. */
    static void puff(ServerLevel level, LivingEntity e, ParticleOptions type, int n) {
        level.m_8767_(type, e.m_20185_(), e.m_20186_() + e.m_20206_() / 2f, e.m_20189_(),
                n, e.m_20205_() / 2f, e.m_20206_() / 3f, e.m_20205_() / 2f, 0.02);
    }

    /**
     * Nearby mobs targeting the player drop that target; mighty mobs are left alone. With
     * {@code unlessAttacked}, mobs last hurt by the player keep chasing.
     */
    static void loseTrack(ServerPlayer sp, double radius, boolean unlessAttacked) {
        for (Mob m : sp.m_284548_().m_6443_(Mob.class,
                sp.m_20191_().m_82400_(radius),
                m -> m.m_5448_() == sp && !Hellbreaker.mighty(m))) {
            // The last attacker check lets mobs the player has struck keep their target.
            if (unlessAttacked && m.m_21188_() == sp) continue;
            m.m_6710_(null);
        }
    }

    /** Makes a mob drop its target and flee from the player for the given ticks (see tickFleeing). */
    static void frighten(Mob m, ServerPlayer from, int ticks) {
        if (Hellbreaker.mighty(m)) return;
        m.m_6710_(null);
        // Keyed by mob UUID, so frightening the same mob again replaces its entry and end time
        // instead of stacking.
        FLEEING.put(m.m_20148_(), new Fleeing(m, from.m_20148_(),
                m.m_9236_().m_46467_() + ticks));
    }

    /**
     * Summons a minion at {@code at} (or at the player when that spot is blocked), allied to the
     * player for {@code ticks}, with no equipment drops and the given stats and name. Returns it,
     * or null when the entity could not be created.
     */
    static Mob minion(ServerPlayer sp, EntityType<? extends Mob> type, Vec3 at, int ticks,
                      float health, float damage, String nameKey) {
        ServerLevel level = sp.m_284548_();
        Mob m = type.m_20615_(level);
        if (m == null) return null;
        m.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_,
                sp.m_217043_().m_188501_() * 360f, 0f);
        // Falls back to the player's position when the chosen spot collides. The player's spot is
        // not checked again.
        if (!level.m_45786_(m))
            m.m_7678_(sp.m_20185_(), sp.m_20186_(), sp.m_20189_(), sp.m_146908_(), 0f);
        Allies.summon(m, sp, ticks);
        // Zero drop chance in every slot, so gear on the summoned mob is never dropped.
        for (EquipmentSlot slot : EquipmentSlot.values()) m.m_21409_(slot, 0f);
        Ascended.setBase(m, Attributes.f_22276_, health);
        // Health is filled after the max health is raised, so the minion starts at its new full
        // value.
        m.m_21153_(m.m_21233_());
        Ascended.setBase(m, Attributes.f_22281_, damage);
        Ascended.setBase(m, Attributes.f_22277_, 24.0);
        m.m_6593_(Component.m_237115_(nameKey));
        level.m_7967_(m);
        // Tracked per owner so tickMinions can steer it and dismissMinions can remove it.
        MINIONS.computeIfAbsent(sp.m_20148_(), id -> new ArrayList<>()).add(m);
        return m;
    }

    /** Removes all of the player's minions. */
    static void dismissMinions(ServerPlayer sp) {
        // Removing the whole list first means later ticks never see these mobs, even ones skipped
        // as already removed.
        List<Mob> mine = MINIONS.remove(sp.m_20148_());
        if (mine == null) return;
        for (Mob m : mine) {
            if (m.m_213877_()) continue;
            if (m.m_9236_() instanceof ServerLevel level)
                level.m_8767_(ParticleTypes.f_123759_, m.m_20185_(), m.m_20186_() + 0.5,
                        m.m_20189_(), 8, 0.2, 0.2, 0.2, 0.02);
            m.m_146870_();
        }
    }

    // ------------------------------------------------------------------
    // Per-tick upkeep
    // ------------------------------------------------------------------

    /** A frightened mob, the player it flees from, and the game time the fear ends. */
    private record Fleeing(Mob mob, java.util.UUID from, long until) {}

    /**
     * Server-thread state that is not persisted. Both maps are emptied when the server stops, and
     * fears and minion tracking do not survive a restart.
     */
    private static final Map<java.util.UUID, Fleeing> FLEEING = new HashMap<>();
    private static final Map<java.util.UUID, List<Mob>> MINIONS = new HashMap<>();

    /** Updates frightened mobs every tick and minions every 10 ticks. */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs once per tick, at the END phase only.
        if (event.phase != TickEvent.Phase.END) return;
        if (!FLEEING.isEmpty()) tickFleeing();
        if (!MINIONS.isEmpty() && event.getServer().m_129921_() % 10 == 0) tickMinions(event);
    }

    /** Drops ended fears; the rest keep off the player and run away from them. */
    private static void tickFleeing() {
        Iterator<Fleeing> it = FLEEING.values().iterator();
        while (it.hasNext()) {
            Fleeing f = it.next();
            Mob m = f.mob();
            Level level = m.m_9236_();
            Player from = level.m_46003_(f.from());
            if (m.m_213877_() || !m.m_6084_() || from == null
                    || level.m_46467_() >= f.until()) { it.remove(); continue; }
            if (m.m_5448_() == from) m.m_6710_(null);   // a frightened mob does not fight its cause
            // Repaths only once a second per mob, based on its own tick count. The mob runs 8
            // blocks directly away at speed 1.3.
            if (m.f_19797_ % 20 == 0) {
                Vec3 away = m.m_20182_().m_82546_(from.m_20182_());
                if (away.m_82556_() > 1e-4) {
                    Vec3 to = m.m_20182_().m_82549_(away.m_82541_().m_82490_(8.0));
                    m.m_21573_().m_26519_(to.f_82479_, to.f_82480_, to.f_82481_, 1.3);
                }
            }
        }
    }

    /** Forgets dead or removed minions; the rest pick the nearest enemy or return to their owner. */
    private static void tickMinions(TickEvent.ServerTickEvent event) {
        Iterator<Map.Entry<java.util.UUID, List<Mob>>> it = MINIONS.entrySet().iterator();
        while (it.hasNext()) {
            var entry = it.next();
            entry.getValue().removeIf(m -> m.m_213877_() || !m.m_6084_());
            ServerPlayer owner = event.getServer().m_6846_().m_11259_(entry.getKey());
            // An offline owner keeps their list so minions resume once they return. The entry is
            // dropped only when no minion is left alive.
            if (entry.getValue().isEmpty() || owner == null) { if (entry.getValue().isEmpty()) it.remove(); continue; }
            for (Mob m : entry.getValue()) {
                if (m.m_9236_() != owner.m_9236_()) continue;   // no chasing across dimensions
                LivingEntity current = m.m_5448_();
                // A new target is picked when there is none, it died, or it counts as friendly to
                // the owner.
                if (current == null || !current.m_6084_() || Allies.isFriendly(owner.m_20148_(), current)) {
                    LivingEntity prey = null; double best = Double.MAX_VALUE;
                    for (LivingEntity e : Ascended.enemies(owner, m.m_20182_(), 16.0)) {
                        double d = e.m_20280_(m);
                        if (d < best) { best = d; prey = e; }
                    }
                    m.m_6710_(prey);
                    // 64 is a squared distance, so minions with no prey walk back once more than 8
                    // blocks from their owner.
                    if (prey == null && m.m_20280_(owner) > 64.0)
                        m.m_21573_().m_5624_(owner, 1.2);
                }
            }
        }
    }

    /** Clears the tracked mobs when the server stops. */
    @SubscribeEvent
    public static void onServerStopping(net.minecraftforge.event.server.ServerStoppingEvent event) {
        FLEEING.clear();
        MINIONS.clear();
    }

    /** The nearest position within range above or below with two open blocks over solid ground, or null. */
    static BlockPos standable(Level level, BlockPos at, int range) {
        // Checks upward before downward at each offset, so at equal distance the higher spot wins.
        // Offset 0 is tested twice.
        for (int dy = 0; dy <= range; dy++) for (int sign : new int[]{1, -1}) {
            BlockPos p = at.m_6630_(dy * sign);
            if (level.m_8055_(p).m_60795_() && level.m_8055_(p.m_7494_()).m_60795_()
                    && !level.m_8055_(p.m_7495_()).m_60795_()) return p;
        }
        return null;
    }

    private HorrorKit() {}
}
