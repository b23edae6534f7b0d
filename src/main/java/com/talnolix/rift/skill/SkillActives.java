/*
 * Manages active skill abilities. unlocked() scans every skill tree for nodes at level 1 or higher
 * and turns each effect of type "active" into an Entry, in a fixed order. A selection index and
 * one cooldown end time per ability are kept in a compound under the player's persistent data.
 * cycle() and useIndex() move the index, and use() resolves the selected entry, refuses while it
 * is on cooldown, and runs fire() with FIRING set. If the ability fired, use() stores the new end
 * time and sends a SkillCdPacket. fire() picks the ability by its string and scales it through
 * ActiveParams, with times in game ticks at 20 per second.
 */
package com.talnolix.rift.skill;

import com.talnolix.rift.Seasons;
import com.talnolix.rift.net.RiftNet;
import com.talnolix.rift.net.SkillCdPacket;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Active (cooldown) skill abilities, unlocked from ACTIVE nodes. Select one from the unlocked
 *  list and use it; each ability then goes on cooldown. */
public final class SkillActives {
    /**
     * Key of the compound that holds this class's "sel" index and its "cd_<ability>" end times.
     */
    private static final String TAG = "ssr_skillact";

    /**
     * Static utility; not instantiated.
     */
    private SkillActives() {}

    /**
     * ability is the effect's flag string, and level is the node level capped at the node's
     * maxLevel.
     */
    public record Entry(String treeId, SkillTree.Node node, String ability, int level) {}

    /**
     * Creates any missing nested compound on every call, so each read or write in this class
     * reaches the same compound under "PlayerPersisted" and never a detached one.
     */
    private static CompoundTag tag(Player p) {
        CompoundTag root = p.getPersistentData();
        if (!root.m_128425_("PlayerPersisted", 10)) root.m_128365_("PlayerPersisted", new CompoundTag());
        CompoundTag persisted = root.m_128469_("PlayerPersisted");
        if (!persisted.m_128425_(TAG, 10)) persisted.m_128365_(TAG, new CompoundTag());
        return persisted.m_128469_(TAG);
    }

    /** Enumerate all unlocked ACTIVE abilities, in stable tree/node order. */
    public static List<Entry> unlocked(Player p) {
        // The order follows SkillData.all() and then each tree's nodes, so a stored "sel" index
        // only points at the same ability while that order and the unlocked set stay the same. A
        // node with several active effects gives several entries that share its node and level.
        List<Entry> out = new ArrayList<>();
        for (SkillTree t : SkillData.all()) {
            for (SkillTree.Node n : t.nodes()) {
                // Caps the stored level at maxLevel, so maxLevel 3 with a stored 5 gives 3. Zero
                // or negative levels are skipped.
                int lvl = Math.min(n.maxLevel(), SkillState.nodeLevel(p, t.id(), n.id()));
                if (lvl <= 0) continue;
                for (SkillTree.Effect fx : n.effects())
                    if ("active".equals(fx.type())) out.add(new Entry(t.id(), n, fx.flag(), lvl));
            }
        }
        return out;
    }

    /**
     * floorMod wraps a stale or negative "sel" into range, so sel 7 with 3 entries picks index 1.
     * Callers must pass a non-empty list, because a size of 0 would throw.
     */
    private static Entry selected(ServerPlayer p, List<Entry> l) {
        int i = Math.floorMod(tag(p).m_128451_("sel"), l.size());
        return l.get(i);
    }

    /** Move the selection by dir and tell the player what's now selected. */
    public static void cycle(ServerPlayer p, int dir) {
        List<Entry> l = unlocked(p);
        // Checks for an empty list before floorMod, which would otherwise divide by zero.
        if (l.isEmpty()) { none(p); return; }
        // Wraps in both directions, so sel 0 with dir -1 and 4 entries gives 3.
        int i = Math.floorMod(tag(p).m_128451_("sel") + dir, l.size());
        tag(p).m_128405_("sel", i);
        Entry e = l.get(i);
        // Shows the node name and level, then the seconds still left or "(ready)".
        p.m_5661_(Component.m_237113_("Skill: ").m_130940_(ChatFormatting.GRAY)
                .m_7220_(Component.m_237113_(e.node().name() + " " + e.level()).m_130940_(ChatFormatting.GOLD))
                .m_7220_(Component.m_237113_(cooldownLeft(p, e) > 0 ? "  (" + cooldownLeft(p, e) + "s)" : "  (ready)")
                        .m_130940_(ChatFormatting.DARK_GRAY)), true);
    }

    private static void none(ServerPlayer p) {
        p.m_5661_(Component.m_237113_("No active skills unlocked yet. Look for ACTIVE nodes in the skill trees.")
                .m_130940_(ChatFormatting.GRAY), true);
    }

    // --- cooldowns ---
    private static int cooldownTicks(Entry e) { return ActiveParams.cooldownSeconds(e.ability(), e.level())*20; }

    /** Cooldown after Link reductions (skill flag link.<ability>.cd, in seconds) and the season's
     *  cooldown multiplier; never shorter than 5 seconds. */
    private static int linkedCooldownTicks(ServerPlayer p, Entry e) {
        // Example: a base of 30s with a link flag of 8 gives 22s. That is clamped to at least 5,
        // multiplied by the season multiplier (22 × 0.8 = 17.6, rounded to 18), floored at 5 again
        // and turned into 360 ticks. The flag is truncated to an int before it is subtracted.
        int secs = ActiveParams.cooldownSeconds(e.ability(), e.level())
                - (int) Skills.flag(p, "link." + e.ability() + ".cd");
        return (int) Math.max(5L, Math.round(Math.max(5, secs) * Seasons.cooldownMul(p.f_8924_)))*20;
    }
    /** The player whose skill is being fired while {@link #fire} runs; read by {@link #linkPower}. */
    static final ThreadLocal<ServerPlayer> FIRING = new ThreadLocal<>();
    /** 1 + link.<ability>.power% while a skill is firing, else 1. */
    public static double linkPower(String ability) {
        // Outside fire() this returns 1.0. With a power flag of 25 it returns 1.25.
        ServerPlayer p = FIRING.get();
        return p == null ? 1.0 : 1.0 + Skills.flag(p, "link." + ability + ".power") / 100.0;
    }

    /** Send current cooldowns so the client HUD is accurate. */
    public static void syncCooldowns(ServerPlayer p) {
        // Sends only abilities that still have time left. Each value is sent as whole seconds ×
        // 20, so the HUD sees the time rounded up.
        for (Entry e : unlocked(p)) {
            int left = cooldownLeft(p, e);
            if (left > 0) RiftNet.sendTo(p,
                    new SkillCdPacket(e.ability(), left*20));
        }
    }

    /** Server cooldown in seconds left, rounded up; a sub-second remainder counts as 1s. */
    private static int cooldownLeft(ServerPlayer p, Entry e) {
        // Adding 19 before dividing by 20 rounds up. With end 1000 and time 961, 39 ticks are left
        // and (39+19)/20 = 2 seconds. A past end time gives a negative value, which is clamped to
        // 0.
        long end = tag(p).m_128454_("cd_" + e.ability());
        return (int) Math.max(0, (end - p.m_9236_().m_46467_() + 19) / 20);
    }

    /** Select slot `index` (presented order) and fire it. */
    public static void useIndex(ServerPlayer p, int index) {
        List<Entry> l = unlocked(p);
        if (l.isEmpty()) { none(p); return; }
        // An out-of-range index is ignored and leaves the stored selection unchanged.
        if (index < 0 || index >= l.size()) return;
        tag(p).m_128405_("sel", index);
        // use() rebuilds the list and finds the same index through selected(), because the index
        // was in range just above.
        use(p);
    }
    /** Cooldown seconds left for an ability, rounded up. */
    public static int secondsLeft(ServerPlayer p, String ability) {
        // The same rounding as cooldownLeft, but keyed by any ability string, including one that
        // is not unlocked.
        long end = tag(p).m_128454_("cd_" + ability);
        return (int) Math.max(0, (end - p.m_9236_().m_46467_() + 19) / 20);
    }

    // --- use ---
    public static void use(ServerPlayer p) {
        List<Entry> l = unlocked(p);
        if (l.isEmpty()) { none(p); return; }
        Entry e = selected(p, l);
        // Cooldowns are keyed by ability, so two entries that carry the same ability share one
        // cooldown.
        int left = cooldownLeft(p, e);
        if (left > 0) {
            p.m_5661_(Component.m_237113_(e.node().name() + " is recharging: " + left + "s")
                    .m_130940_(ChatFormatting.RED), true);
            return;
        }
        // Set before fire() so that linkPower, reached during the ability, can see the caster's
        // link flags.
        FIRING.set(p);
        boolean ok;
        try { ok = fire(p, e); } finally { FIRING.remove(); }
        // An ability that fire() does not know sets no cooldown and shows no message.
        if (!ok) return;
        int cd = linkedCooldownTicks(p, e);
        // Stores an absolute game-time end in ticks. cooldownLeft and secondsLeft compare it with
        // the current time.
        tag(p).m_128356_("cd_" + e.ability(), p.m_9236_().m_46467_() + cd);
        RiftNet.sendTo(p,
                new SkillCdPacket(e.ability(), cd));
        p.m_5661_(Component.m_237113_(e.node().name()).m_130940_(ChatFormatting.GOLD), true);
    }

    /**
     * Spawns n particles one block above the player's position with a 0.6 spread and plays the
     * sound there. Every branch of fire() ends with this call.
     */
    private static void fx(ServerPlayer p, ParticleOptions part, int n,
                           SoundEvent snd) {
        ServerLevel level = p.m_284548_();
        level.m_8767_(part, p.m_20185_(), p.m_20186_() + 1, p.m_20189_(), n, 0.6, 0.6, 0.6, 0.05);
        level.m_5594_(null, p.m_20183_(), snd, SoundSource.PLAYERS, 0.9F, 1.0F);
    }

    /** Execute one ability. Returns true if it fired. Scaling uses the node's level (lv). */
    private static boolean fire(ServerPlayer p, Entry e) {
        // Each ActiveParams call passes the ability, this level and a default value as its last
        // argument.
        int lv = e.level();
        String ab = e.ability();
        ServerLevel level = p.m_284548_();
        switch (ab) {
            case "second_wind" -> {
                // Heals a fraction of max health; at the default 0.30 and 20 max health, that is
                // 6.
                p.m_5634_((float) (p.m_21233_() * ActiveParams.power(ab, lv, 0.30)));
                p.m_7292_(new MobEffectInstance(MobEffects.f_19605_, ActiveParams.durationTicks(ab, lv, 8), 1));
                fx(p, ParticleTypes.f_123750_, 12, SoundEvents.f_12275_);
            }
            case "echo_pulse" -> {
                // The inflated box is a cube, so enemies in its corners are reached at a greater
                // distance than the radius.
                AABB box = p.m_20191_().m_82400_(ActiveParams.radius(ab, 7));
                for (LivingEntity t : level.m_6443_(LivingEntity.class, box,
                        x -> x != p && x instanceof Enemy && x.m_6084_())) {
                    t.m_6469_(level.m_269111_().m_269075_(p), (float) ActiveParams.power(ab, lv, 6));
                    // Horizontal direction from the player to the target with y zeroed, normalized
                    // and scaled to 1.10, then applied with a fixed 0.35 upward component.
                    Vec3 away = t.m_20182_().m_82546_(p.m_20182_()).m_82542_(1, 0, 1).m_82541_().m_82490_(1.10);
                    t.m_5997_(away.f_82479_, 0.35, away.f_82481_);
                    t.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 120, 0));
                    t.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 80, 1));
                }
                fx(p, ParticleTypes.f_235902_, 1, SoundEvents.f_215771_);
            }
            case "thread_dash" -> {
                // The vertical part of the look is damped to 0.15 before normalizing. The next
                // line floors it at 0.2, so even a downward look still lifts the player.
                Vec3 look = p.m_20154_().m_82542_(1, 0.15, 1).m_82541_().m_82490_(ActiveParams.power(ab, lv, 1.5));
                p.m_20334_(look.f_82479_, Math.max(0.2, look.f_82480_), look.f_82481_);
                p.f_19864_ = true;
                p.f_19789_ = 0f;
                p.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 40, 1));
                fx(p, ParticleTypes.f_123810_, 20, SoundEvents.f_11852_);
            }
            case "sunder_echo" -> {
                Vec3 look = p.m_20154_().m_82542_(1, 0, 1).m_82541_();
                // Default reach is 12; the box gathers candidates, and the distance and cone
                // checks below narrow them.
                double range = ActiveParams.radius(ab, 12);
                for (LivingEntity t : level.m_6443_(LivingEntity.class,
                        p.m_20191_().m_82400_(range),
                        x -> x != p && x instanceof Enemy && x.m_6084_())) {
                    Vec3 to = t.m_20182_().m_82546_(p.m_20182_()).m_82542_(1, 0, 1);
                    double d = to.m_82553_();
                    // The distance check trims the box's corners to a circle. The near-zero check
                    // avoids normalizing a zero vector for a target directly on the player.
                    if (d > range || d < 1e-3) continue;
                    // A dot product of at least 0.5 keeps targets within 60° of the horizontal
                    // look direction.
                    if (to.m_82541_().m_82526_(look) < 0.5) continue; // not in the cone
                    t.m_6469_(level.m_269111_().m_269075_(p), (float) ActiveParams.power(ab, lv, 8));
                    t.m_7292_(new MobEffectInstance(MobEffects.f_19619_, ActiveParams.durationTicks(ab, lv, 5), 0));
                    t.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 60, 1));
                }
                fx(p, ParticleTypes.f_235902_, 3, SoundEvents.f_215771_);
            }
            case "temper_surge" -> {
                // One duration is shared by both effects.
                int dur = ActiveParams.durationTicks(ab, lv, 15);
                p.m_7292_(new MobEffectInstance(MobEffects.f_19598_, dur, 2));
                p.m_7292_(new MobEffectInstance(MobEffects.f_19600_, dur, 0));
                fx(p, ParticleTypes.f_123744_, 25, SoundEvents.f_11671_);
            }
            case "hearthlight" -> {
                float amt = (float) ActiveParams.power(ab, lv, 12);
                // The filter does not exclude the caster or spectators, so the caster is healed
                // too. Food gained is 6 + 2·lv, which is 10 at level 2.
                for (Player other : level.m_6443_(Player.class, p.m_20191_().m_82400_(ActiveParams.radius(ab, 10)), x -> x.m_6084_())) {
                    other.m_5634_(amt);
                    other.m_36324_().m_38707_(6 + 2 * lv, 0.6f);
                }
                fx(p, ParticleTypes.f_123748_, 25, SoundEvents.f_144243_);
            }
            case "pack_howl" -> {
                int dur = ActiveParams.durationTicks(ab, lv, 15);
                p.m_7292_(new MobEffectInstance(MobEffects.f_19596_, dur, 1));
                p.m_7292_(new MobEffectInstance(MobEffects.f_19600_, dur, 0));
                // Only living ownable entities whose owner id equals the caster's id receive the
                // buffs.
                for (LivingEntity pet : level.m_6443_(LivingEntity.class, p.m_20191_().m_82400_(ActiveParams.radius(ab, 16)),
                        x -> x instanceof OwnableEntity ow && p.m_20148_().equals(ow.m_21805_()) && x.m_6084_())) {
                    pet.m_7292_(new MobEffectInstance(MobEffects.f_19596_, dur, 1));
                    pet.m_7292_(new MobEffectInstance(MobEffects.f_19600_, dur, 0));
                }
                fx(p, ParticleTypes.f_123758_, 12, SoundEvents.f_12620_);
            }
            case "loom_snare" -> { // pulls enemies in
                int dur = ActiveParams.durationTicks(ab, lv, 4);
                AABB box = p.m_20191_().m_82400_(ActiveParams.radius(ab, 8));
                for (LivingEntity t : level.m_6443_(LivingEntity.class, box,
                        x -> x != p && x instanceof Enemy && x.m_6084_())) {
                    // Points from the target toward the caster, horizontally, scaled by power
                    // (default 1.0). The next line adds a 0.2 lift.
                    Vec3 in = p.m_20182_().m_82546_(t.m_20182_()).m_82542_(1, 0, 1).m_82541_().m_82490_(ActiveParams.power(ab, lv, 1.0));
                    t.m_5997_(in.f_82479_, 0.2, in.f_82481_);
                    t.m_7292_(new MobEffectInstance(MobEffects.f_19597_, dur, 3));
                    t.m_7292_(new MobEffectInstance(MobEffects.f_19613_, dur, 0));
                }
                fx(p, ParticleTypes.f_123771_, 30, SoundEvents.f_11862_);
            }
            case "bulwark", "resonant_ward" -> {
                // Adds to the current value instead of replacing it, so repeated casts stack.
                p.m_7911_(p.m_6103_() + (float) ActiveParams.power(ab, lv, 4));
                p.m_7292_(new MobEffectInstance(MobEffects.f_19606_, ActiveParams.durationTicks(ab, lv, 10), 0));
                fx(p, ParticleTypes.f_123809_, 25, SoundEvents.f_11669_);
            }
            case "veil_step" -> {
                int d = ActiveParams.durationTicks(ab, lv, 6);
                p.m_7292_(new MobEffectInstance(MobEffects.f_19609_, d, 0));
                p.m_7292_(new MobEffectInstance(MobEffects.f_19596_, d, 1));
                fx(p, ParticleTypes.f_123760_, 25, SoundEvents.f_11852_);
            }
            // Shared branch: both heal allies who are alive and not spectators, and only
            // warm_hearth also adds food.
            case "mend_thread", "warm_hearth" -> {
                float amt = (float) ActiveParams.power(ab, lv, 6);
                for (Player ally : level.m_6443_(Player.class, p.m_20191_().m_82400_(ActiveParams.radius(ab, 8)),
                        x -> x.m_6084_() && !x.m_5833_())) {
                    ally.m_5634_(amt);
                    if (ab.equals("warm_hearth")) ally.m_36324_().m_38707_(4, 0.6f);
                }
                fx(p, ParticleTypes.f_123748_, 20, SoundEvents.f_144243_);
            }
            case "shockwave", "anvil_drop" -> { // stagger (+ slam)
                // anvil_drop applies an effect to each target, and shockwave instead pushes each
                // one straight up by 0.9.
                boolean slam = ab.equals("anvil_drop");
                for (LivingEntity t : level.m_6443_(LivingEntity.class,
                        p.m_20191_().m_82400_(ActiveParams.radius(ab, 5)),
                        x -> x != p && x instanceof Enemy && x.m_6084_())) {
                    t.m_6469_(level.m_269111_().m_269075_(p), (float) ActiveParams.power(ab, lv, 8));
                    if (slam) t.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 100, 2));
                    else t.m_5997_(0, 0.9, 0);
                }
                fx(p, slam ? ParticleTypes.f_123813_ : ParticleTypes.f_235902_, slam ? 4 : 1,
                        slam ? SoundEvents.f_11668_ : SoundEvents.f_215771_);
            }
            case "molten_edge" -> { int d = ActiveParams.durationTicks(ab, lv, 10);
                p.m_7292_(new MobEffectInstance(MobEffects.f_19600_, d, 0));
                p.m_7292_(new MobEffectInstance(MobEffects.f_19607_, d, 0));
                fx(p, ParticleTypes.f_123744_, 25, SoundEvents.f_11705_); }
            case "cleanse" -> { // strip non-beneficial effects and fire from nearby players
                for (Player ally : level.m_6443_(Player.class, p.m_20191_().m_82400_(ActiveParams.radius(ab, 9)),
                        x -> x.m_6084_() && !x.m_5833_())) {
                    // Gathers the effects first and removes them after the loop, so the
                    // active-effect collection is not changed while it is being iterated.
                    List<MobEffect> bad = new ArrayList<>();
                    for (MobEffectInstance ei : ally.m_21220_())
                        if (!ei.m_19544_().m_19486_()) bad.add(ei.m_19544_());
                    for (MobEffect m : bad) ally.m_21195_(m);
                    ally.m_20095_();
                }
                fx(p, ParticleTypes.f_123769_, 30, SoundEvents.f_11772_);
            }
            case "iron_will" -> {
                int dur = ActiveParams.durationTicks(ab, lv, 10);
                // Amplifier is power/4 − 1, floored at 0. The default 8 gives 1, and a power below
                // 8 gives 0.
                p.m_7292_(new MobEffectInstance(MobEffects.f_19617_, dur, Math.max(0, (int) (ActiveParams.power(ab, lv, 8) / 4) - 1)));
                p.m_7292_(new MobEffectInstance(MobEffects.f_19606_, dur, 1));
                fx(p, ParticleTypes.f_123808_, 25, SoundEvents.f_12009_);
            }
            case "slag_burst" -> { // heat blast
                AABB box = p.m_20191_().m_82400_(ActiveParams.radius(ab, 5.5));
                for (LivingEntity t : level.m_6443_(LivingEntity.class, box,
                        x -> x != p && x instanceof Enemy && x.m_6084_())) {
                    t.m_6469_(level.m_269111_().m_269075_(p), (float) ActiveParams.power(ab, lv, 7));
                    // Ticks are turned back into whole seconds by integer division, so fewer than
                    // 20 ticks gives 0.
                    t.m_20254_(ActiveParams.durationTicks(ab, lv, 4) / 20);
                    Vec3 away = t.m_20182_().m_82546_(p.m_20182_()).m_82542_(1, 0, 1).m_82541_().m_82490_(1.3);
                    t.m_5997_(away.f_82479_, 0.4, away.f_82481_);
                }
                fx(p, ParticleTypes.f_123756_, 30, SoundEvents.f_11913_);
            }
            case "ember_feast" -> {
                int dur = ActiveParams.durationTicks(ab, lv, 20);
                for (Player other : level.m_6443_(Player.class, p.m_20191_().m_82400_(ActiveParams.radius(ab, 10)), x -> x.m_6084_())) {
                    // The first effect always lasts a fixed 40 ticks; the other two scale with
                    // dur.
                    other.m_7292_(new MobEffectInstance(MobEffects.f_19618_, 40, 1));
                    other.m_7292_(new MobEffectInstance(MobEffects.f_19607_, dur, 0));
                    other.m_7292_(new MobEffectInstance(MobEffects.f_19606_, dur, 0));
                }
                fx(p, ParticleTypes.f_123777_, 15, SoundEvents.f_11784_);
            }
            case "wild_pounce" -> { // leap + pack frenzy
                double r = ActiveParams.radius(ab, 3.5);
                // Damages enemies before the leap, so the hit lands around the starting position.
                for (LivingEntity t : level.m_6443_(LivingEntity.class, p.m_20191_().m_82400_(r),
                        x -> x != p && x instanceof Enemy && x.m_6084_()))
                    t.m_6469_(level.m_269111_().m_269075_(p), (float) ActiveParams.power(ab, lv, 8));
                Vec3 look = p.m_20154_().m_82542_(1, 0.2, 1).m_82541_().m_82490_(1.9);
                p.m_20334_(look.f_82479_, 0.55, look.f_82481_);
                p.f_19864_ = true;
                p.f_19789_ = 0f;
                int dur = ActiveParams.durationTicks(ab, lv, 6);
                // The pet search uses a fixed 16 radius instead of ActiveParams.radius, unlike
                // pack_howl.
                for (LivingEntity pet : level.m_6443_(LivingEntity.class, p.m_20191_().m_82400_(16),
                        x -> x instanceof OwnableEntity ow && p.m_20148_().equals(ow.m_21805_()) && x.m_6084_()))
                    pet.m_7292_(new MobEffectInstance(MobEffects.f_19596_, dur, 1));
                fx(p, ParticleTypes.f_123796_, 20, SoundEvents.f_12363_);
            }
            case "adrenaline" -> {
                int d = ActiveParams.durationTicks(ab, lv, 8);
                p.m_7292_(new MobEffectInstance(MobEffects.f_19596_, d, 1));
                p.m_7292_(new MobEffectInstance(MobEffects.f_19600_, d, 0));
                fx(p, ParticleTypes.f_123797_, 18, SoundEvents.f_12316_);
            }
            case "hunters_mark" -> {
                int d = ActiveParams.durationTicks(ab, lv, 10);
                // Marks every living enemy within the default 14 radius with two effects for d
                // ticks.
                for (LivingEntity t : level.m_6443_(LivingEntity.class,
                        p.m_20191_().m_82400_(ActiveParams.radius(ab, 14)),
                        x -> x != p && x instanceof Enemy && x.m_6084_())) {
                    t.m_7292_(new MobEffectInstance(MobEffects.f_19619_, d, 0));
                    t.m_7292_(new MobEffectInstance(MobEffects.f_19613_, d, 0));
                }
                fx(p, ParticleTypes.f_123792_, 8, SoundEvents.f_12619_);
            }
            case "prowl" -> {
                int d = ActiveParams.durationTicks(ab, lv, 12);
                p.m_7292_(new MobEffectInstance(MobEffects.f_19596_, d, 1));
                p.m_7292_(new MobEffectInstance(MobEffects.f_19603_, d, 1));
                // The third effect lasts 200 ticks (10s) longer than the other two.
                p.m_7292_(new MobEffectInstance(MobEffects.f_19611_, d + 200, 0));
                fx(p, ParticleTypes.f_123796_, 10, SoundEvents.f_11951_);
            }
            // Unknown ability strings return false, so use() sets no cooldown.
            default -> { return false; }
        }
        // Every matched branch falls through to here, so any known ability counts as fired even if
        // it found no targets.
        return true;
    }

}
