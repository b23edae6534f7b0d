/*
 * Runs the Dreamreaper aspect: five slot-bound abilities, a per-second passive and a per-tick
 * driver, all built around drowse stacks kept in each creature's persistent data. Razor Glove,
 * Lullaby and glove melee hits lay drowse. Dream Step, Waking Terror and The Long Dream read or
 * spend it. Combo and pocket state sit in static maps keyed by the caster's UUID, and tick()
 * advances them each tick. An insomnia meter on the player rises during the flagged part of the
 * day, falls otherwise, and is paid down by Lullaby and Waking Terror.
 */
package com.talnolix.aspect.behavior;

import com.talnolix.TalnoLix;
import com.talnolix.aspect.AspectBehavior;
import com.talnolix.aspect.AspectTuning;
import com.talnolix.aspect.AspectTuningLoader;
import com.talnolix.aspect.Aspects;
import com.talnolix.aspect.HorrorSync;
import com.talnolix.aspect.Targeting;
import com.talnolix.memory.Memories;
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
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.player.PlayerSleepInBedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "shadowslave")
public class Dreamreaper implements AspectBehavior {

    /**
     * tickSecond hands this to HorrorKit.gift. The same id is checked by carrying() to halve
     * insomnia gain and by Memories.isHeld() to let melee hits lay drowse.
     */
    public static final ResourceLocation GLOVE = TalnoLix.id("burnt_glove");

    /**
     * HorrorKit.gift takes this key along with the glove id.
     */
    private static final String GRANTED = "shadowslave_dreamreaper";
    /**
     * HorrorKit.meter and setMeter read and write the sleeplessness value under this key.
     */
    private static final String INSOMNIA = "shadowslave_dreamreaper_insomnia";
    /** Drowse stacks held on a target, and the tick their decay is counted from. */
    private static final String DROWSE = "shadowslave_drowse";
    private static final String DROWSE_SINCE = "shadowslave_drowse_since";

    /**
     * Colours drowse puffs, the over-head wisps, the Lullaby rings and the pocket walls.
     */
    private static final DustParticleOptions PURPLE =
            new DustParticleOptions(new Vector3f(0.42F, 0.20F, 0.65F), 1.2F);
    /**
     * Colours only the Razor Glove hit spray.
     */
    private static final DustParticleOptions RUST =
            new DustParticleOptions(new Vector3f(0.65F, 0.25F, 0.12F), 1.0F);

    // --- Razor Glove combos --------------------------------------------------
    private static final class Combo {
        /**
         * Held as a live entity reference, so tickCombo can check it each tick and drop the combo.
         */
        final LivingEntity target;
        final float damage;
        /**
         * Counts down once per landed hit. The combo is removed on the first due tick after it
         * reaches zero.
         */
        int hitsLeft;
        /**
         * Starts at 0, so the first hit lands on the next tick after the cast.
         */
        int wait;

        Combo(LivingEntity target, float damage, int hits) {
            this.target = target;
            this.damage = damage;
            this.hitsLeft = hits;
        }
    }

    /**
     * Keyed by caster, so a caster has at most one combo and a new Razor Glove cast replaces the
     * old one.
     */
    private static final Map<UUID, Combo> COMBOS = new HashMap<>();

    // --- The Long Dream ------------------------------------------------------
    private record Pocket(LivingEntity target, Vec3 center, long until) {}

    /**
     * Keyed by caster, holding at most one pocket each. Entries leave only through endPocket or
     * the server-stop clear.
     */
    private static final Map<UUID, Pocket> POCKETS = new HashMap<>();
    /** Players currently held in a Reaper's pocket. */
    private static final Set<UUID> SEALED = new HashSet<>();

    /**
     * Lets outside code ask whether a player is pocketed. SEALED only ever holds ServerPlayer
     * targets.
     */
    public static boolean sealed(ServerPlayer p) {
        return SEALED.contains(p.m_20148_());
    }

    // --- Active abilities ----------------------------------------------------

    @Override
    public boolean use(ServerPlayer player, SoulData soul, int slot, AspectTuning.Ability a, AspectTuning tuning) {
        // Returns false when no target or no drowsy creature is found, and for slots outside 0 to
        // 4.
        return switch (slot) {
            case 0 -> razorGlove(player, soul, a);
            case 1 -> lullaby(player, a);
            case 2 -> dreamStep(player, a);
            case 3 -> wakingTerror(player, soul, a, tuning);
            case 4 -> longDream(player, a);
            default -> false;
        };
    }

    // --- Drowse ----------------------------------------------------------------

    /** Current drowse stacks on a target, after lazy decay. */
    public static int drowse(LivingEntity entity) {
        // Decay is applied lazily on read. Every caller of drowse() also commits any decay that is
        // due back into the tag.
        CompoundTag tag = entity.getPersistentData();
        int stacks = tag.m_128451_(DROWSE);
        if (stacks <= 0) return 0;

        // Clamped to at least 1 so a zero or negative tuning value cannot divide by zero below.
        int every = Math.max(1, AspectTuningLoader.get(Aspects.DREAMREAPER).flaw()
                .getInt("drowse_decay_ticks", 120));
        long now = entity.m_9236_().m_46467_();
        long since = tag.m_128454_(DROWSE_SINCE);
        // Whole decay periods since the clock start. With every = 120, since = 1000 and now =
        // 1300, elapsed is 2.
        long elapsed = (now - since) / every;
        if (elapsed <= 0) return stacks;
        // When the periods cover all stacks, both keys are removed instead of storing zero. With 3
        // stacks and now = 1400, elapsed is 3, so the target is cleared.
        if (elapsed >= stacks) {
            clearDrowse(entity);
            return 0;
        }
        stacks -= (int) elapsed;
        tag.m_128405_(DROWSE, stacks);
        // The clock moves forward only by whole periods, keeping the remainder. In the example,
        // since becomes 1240, so the 60 leftover ticks still count toward the next stack lost.
        tag.m_128356_(DROWSE_SINCE, since + elapsed * every);
        return stacks;
    }

    /** Lays drowse on a target, capped by tuning; starts the decay clock. */
    public static void addDrowse(LivingEntity entity, int n) {
        if (n <= 0) return;
        // Reading through drowse() applies any pending decay before new stacks are added.
        int current = drowse(entity);
        CompoundTag tag = entity.getPersistentData();
        // The clock restarts only from zero stacks. Adding to existing stacks leaves the running
        // clock alone, so fresh stacks do not delay the next decay.
        if (current <= 0) {
            tag.m_128356_(DROWSE_SINCE, entity.m_9236_().m_46467_());
        }
        int max = AspectTuningLoader.get(Aspects.DREAMREAPER).flaw().getInt("drowse_max", 5);
        // Capped after adding. With max 5, 4 current and n = 3, the target ends at 5.
        tag.m_128405_(DROWSE, Math.min(max, current + n));

        if (entity.m_9236_() instanceof ServerLevel level) {
            // The puff grows with stacks added: 4 + 2n particles, so 6 for a single stack.
            HorrorKit.puff(level, entity, PURPLE, 4 + n * 2);
        }
    }

    private static void clearDrowse(LivingEntity entity) {
        entity.getPersistentData().m_128473_(DROWSE);
        entity.getPersistentData().m_128473_(DROWSE_SINCE);
    }

    // --- Passive: sleeplessness + the glove + drowse sight -------------------

    @Override
    public void tickSecond(ServerPlayer player, SoulData soul, AspectTuning tuning) {
        // Called every second. Whether it grants the glove only once is left to HorrorKit.gift and
        // the GRANTED key.
        HorrorKit.gift(player, soul, GRANTED, GLOVE, "aspect.shadowslave.dreamreaper.granted");
        AspectTuning.Params flaw = tuning.flaw();
        ServerLevel level = player.m_284548_();
        // Night Vision through the night, and while a pocket is open.
        boolean dark = level.m_46462_() || POCKETS.containsKey(player.m_20148_());
        if (dark) {
            // Reapplied each second with a 300-tick duration, so it never runs out while the
            // condition holds.
            player.m_7292_(new MobEffectInstance(MobEffects.f_19611_, 300, 0, false, false, false));
        } else {
            MobEffectInstance nv = player.m_21124_(MobEffects.f_19611_);
            // Removed once the condition ends, but only when the existing instance fails the
            // m_19572_ check.
            if (nv != null && !nv.m_19572_()) player.m_21195_(MobEffects.f_19611_);
        }

        // Sleeplessness builds by night and fades by day.
        float delta = level.m_46462_()
                ? flaw.getFloat("insomnia_per_night_second", 0.12F)
                : -flaw.getFloat("insomnia_day_fade", 0.02F);
        if (delta > 0 && HorrorKit.carrying(player, GLOVE)) {
            // The glove scales only gains. With the defaults, night gain falls from 0.12 to 0.06
            // per second, and daytime fade is untouched.
            delta *= flaw.getFloat("glove_insomnia", 0.5F);
        }
        // Any floor or ceiling on the stored value is left to HorrorKit.setMeter.
        float v = HorrorKit.meter(player, INSOMNIA) + delta;
        HorrorKit.setMeter(player, INSOMNIA, v);
        boolean hazed = v >= flaw.getFloat("insomnia_high", 70.0F);
        HorrorSync.haze(player, hazed);
        if (hazed) {
            // Amplifier 0 from 70, rising to 1 from 90. The 40-tick effect is renewed each second
            // while hazed.
            int worst = v >= flaw.getFloat("insomnia_worst", 90.0F) ? 1 : 0;
            player.m_7292_(new MobEffectInstance(MobEffects.f_19599_, 40, worst, false, false, true));
        }
        // The meter is shown from the insomnia_shown_from value, with insomnia_high as its second
        // bound.
        HorrorKit.showMeter(player, "aspect.shadowslave.dreamreaper.insomnia", v,
                flaw.getFloat("insomnia_shown_from", 40.0F), flaw.getFloat("insomnia_high", 70.0F));

        // Drowse sight: only the Reaper sees the purple wisps over drowsy creatures.
        for (LivingEntity e : player.m_284548_().m_6443_(LivingEntity.class,
                player.m_20191_().m_82400_(16.0), x -> x != player && x.m_6084_() && drowse(x) > 0)) {
            // Sent only to this player's connection, with a particle count of twice the creature's
            // drowse stacks.
            player.m_284548_().m_8624_(player, PURPLE, false, e.m_20185_(),
                    e.m_20186_() + e.m_20206_() + 0.2, e.m_20189_(), drowse(e) * 2, 0.2, 0.1, 0.2, 0.0);
        }
    }

    @Override
    public void tick(ServerPlayer player, SoulData soul, AspectTuning tuning) {
        // The combo advances before the pocket each tick. The two share no state.
        tickCombo(player);
        tickPocket(player);
    }

    // --- Sandman's Lullaby rider: drowsy prey falls sooner -------------------

    @Override
    public float onDealDamage(ServerPlayer player, LivingEntity target, DamageSource source, float amount, AspectTuning tuning) {
        AspectTuning.Params flaw = tuning.flaw();
        // Any drowse at all gives the same flat bonus, whatever the stack count.
        if (drowse(target) >= 1) amount *= 1.0F + flaw.getFloat("sandman_bonus", 0.20F);

        // The pocketed victim takes more damage.
        Pocket pocket = POCKETS.get(player.m_20148_());
        if (pocket != null && pocket.target() == target) {
            // Bonuses multiply together. A 10-damage hit on a drowsy, pocketed target becomes 10 ×
            // 1.2 × 1.5 = 18.
            amount *= 1.0F + tuning.fifth().getFloat("damage_bonus", 0.50F);
        }
        return amount;
    }

    @Override
    public void afterMeleeHit(ServerPlayer player, LivingEntity target, float dealt, AspectTuning tuning) {
        if (Memories.isHeld(player, GLOVE)) {
            // The glove must be held, not merely carried, for hits to lay drowse.
            addDrowse(target, tuning.flaw().getInt("glove_drowse", 1));
        }
    }

    // --- I: Razor Glove ------------------------------------------------------

    private boolean razorGlove(ServerPlayer player, SoulData soul, AspectTuning.Ability a) {
        LivingEntity target = Targeting.lookTarget(player, a.getFloat("range", 5.0F));
        if (target == null) {
            Spell.whisper(player, "aspect.shadowslave.horror.no_target");
            return false;
        }
        // Damage is fixed at cast time from the rank scale. Later rank changes do not alter a
        // running combo.
        COMBOS.put(player.m_20148_(), new Combo(target,
                a.getFloat("damage", 3.0F) * HorrorKit.rankScale(soul, a),
                a.getInt("hits", 3)));
        // The first drowse lands at cast, before any combo hit.
        addDrowse(target, a.getInt("drowse", 1));
        return true;
    }

    private static void tickCombo(ServerPlayer player) {
        Combo combo = COMBOS.get(player.m_20148_());
        if (combo == null) return;
        // Hits land every 5 ticks: after a hit sets wait to 5, the next four ticks return early
        // and the fifth proceeds. Three hits fall 5 and 10 ticks apart.
        if (--combo.wait > 0) return;
        // A dead target, or one in another level, ends the combo at once, even with hits left.
        if (combo.hitsLeft <= 0 || !combo.target.m_6084_()
                || combo.target.m_9236_() != player.m_9236_()) {
            COMBOS.remove(player.m_20148_());
            return;
        }
        combo.hitsLeft--;
        combo.wait = 5;
        Ascended.hit(player, combo.target, combo.damage);
        ServerLevel level = player.m_284548_();
        level.m_8767_(ParticleTypes.f_123766_, combo.target.m_20185_(),
                combo.target.m_20186_() + combo.target.m_20206_() / 2, combo.target.m_20189_(), 1, 0.1, 0.1, 0.1, 0.0);
        level.m_8767_(RUST, combo.target.m_20185_(),
                combo.target.m_20186_() + combo.target.m_20206_() / 2, combo.target.m_20189_(), 8, 0.3, 0.4, 0.3, 0.0);
        level.m_5594_(null, combo.target.m_20183_(), SoundEvents.f_12317_,
                SoundSource.PLAYERS, 0.8F, 1.5F);
    }

    // --- II: Lullaby ---------------------------------------------------------

    private boolean lullaby(ServerPlayer player, AspectTuning.Ability a) {
        ServerLevel level = player.m_284548_();
        float radius = a.getFloat("radius", 8.0F);
        List<LivingEntity> caught = Ascended.enemies(player, player.m_20182_(), radius);
        for (LivingEntity e : caught) {
            e.m_147207_(new MobEffectInstance(MobEffects.f_19597_,
                    a.getInt("ticks", 100), a.getInt("slowness", 1)), player);
            addDrowse(e, a.getInt("drowse", 2));
        }
        // A larger catch relieves more sleeplessness. Three creatures caught cost 10 + 3 × 5 = 25
        // off the meter.
        float cost = a.getFloat("insomnia", 10.0F) + caught.size() * a.getFloat("insomnia_per_target", 5.0F);
        HorrorKit.setMeter(player, INSOMNIA, HorrorKit.meter(player, INSOMNIA) - cost);

        Vec3 center = player.m_20182_().m_82520_(0.0, 1.0, 0.0);
        Ascended.ring(level, center, radius * 0.5, PURPLE, 24);
        Ascended.ring(level, center, radius, PURPLE, 44);
        level.m_8767_(ParticleTypes.f_123758_, center.f_82479_, center.f_82480_ + 1.0, center.f_82481_, 8, 1.5, 0.5, 1.5, 0.5);
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_12211_.m_203334_(), SoundSource.PLAYERS, 1.2F, 0.6F);
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_12211_.m_203334_(), SoundSource.PLAYERS, 0.8F, 0.8F);
        return true;
    }

    // --- III: Dream Step -----------------------------------------------------

    private boolean dreamStep(ServerPlayer player, AspectTuning.Ability a) {
        float range = a.getFloat("range", 24.0F);
        LivingEntity target = Targeting.lookTarget(player, range);
        // A look target with no drowse is dropped, so the nearest drowsy enemy is used instead.
        if (target == null || drowse(target) <= 0) {
            // Nearest drowsy creature if the look found nothing drowsy.
            target = null;
            double best = Double.MAX_VALUE;
            for (LivingEntity e : Ascended.enemies(player, player.m_20182_(), range)) {
                double d = e.m_20280_(player);
                // Only the ordering of d matters here. The smallest value among drowsy enemies
                // wins.
                if (drowse(e) > 0 && d < best) { best = d; target = e; }
            }
        }
        if (target == null) {
            Spell.whisper(player, "aspect.shadowslave.dreamreaper.none_drowsy");
            return false;
        }
        Vec3 from = HorrorKit.behind(player, target, 1.2);
        // When HorrorKit.behind gives no spot, the player lands on the target's own position.
        if (from == null) from = target.m_20182_();

        ServerLevel level = player.m_284548_();
        // Particles appear at both ends of the step, before and after the blink.
        level.m_8767_(PURPLE, player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(), 30, 0.3, 0.6, 0.3, 0.0);
        HorrorKit.blink(player, from);
        // Facing happens after the blink, so it is taken from the new position.
        HorrorKit.face(player, target);
        level.m_8767_(PURPLE, player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(), 30, 0.3, 0.6, 0.3, 0.0);
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_11852_, SoundSource.PLAYERS, 0.8F, 0.6F);
        return true;
    }

    // --- IV: Waking Terror ---------------------------------------------------

    private boolean wakingTerror(ServerPlayer player, SoulData soul, AspectTuning.Ability a, AspectTuning tuning) {
        ServerLevel level = player.m_284548_();
        float radius = a.getFloat("radius", 12.0F);
        int totalStacks = 0;
        float scale = HorrorKit.rankScale(soul, a);
        for (LivingEntity e : Ascended.enemies(player, player.m_20182_(), radius)) {
            int stacks = drowse(e);
            // Only drowsy enemies are struck. Each one's stacks are cleared before its hit.
            if (stacks <= 0) continue;
            clearDrowse(e);
            totalStacks += stacks;
            // Damage scales with that creature's own stacks. With 3 stacks, 5 per stack and scale
            // 1, it takes 15.
            float damage = stacks * a.getFloat("damage_per_stack", 5.0F) * scale;
            Ascended.hit(player, e, damage);
            level.m_8767_(ParticleTypes.f_123746_, e.m_20185_(),
                    e.m_20186_() + e.m_20206_() / 2, e.m_20189_(), 6 + stacks * 3, 0.3, 0.5, 0.3, 0.05);
        }
        // If no stacks were spent, the cast fails, after the loop has found nothing to clear or
        // hit.
        if (totalStacks == 0) {
            Spell.whisper(player, "aspect.shadowslave.dreamreaper.none_drowsy");
            return false;
        }
        // Healing and insomnia relief use the stacks summed over every creature struck. With 4 in
        // total and the defaults, that is 4 healed and 20 off the meter.
        player.m_5634_(totalStacks * a.getFloat("heal_per_stack", 1.0F));
        HorrorKit.setMeter(player, INSOMNIA,
                HorrorKit.meter(player, INSOMNIA) - totalStacks * a.getFloat("insomnia_per_stack", 5.0F));
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_12228_, SoundSource.PLAYERS, 1.4F, 0.6F);
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_12557_, SoundSource.PLAYERS, 0.6F, 1.4F);
        return true;
    }

    // --- V: The Long Dream ---------------------------------------------------

    private boolean longDream(ServerPlayer player, AspectTuning.Ability a) {
        LivingEntity target = Targeting.lookTarget(player, a.getFloat("range", 24.0F));
        // The default requirement of 5 matches the default drowse_max, so the target must be at
        // the cap.
        if (target == null || drowse(target) < a.getInt("needs", 5)) {
            Spell.whisper(player, "aspect.shadowslave.dreamreaper.not_deep");
            return false;
        }
        ServerLevel level = player.m_284548_();
        // All drowse is spent on cast, whether or not the target can be moved.
        clearDrowse(target);

        // Pull the sleeper into the Reaper's pocket, a few blocks ahead of the Reaper.
        Vec3 pocket = player.m_20182_().m_82549_(player.m_20154_().m_82542_(1, 0, 1).m_82541_().m_82490_(3.0));
        // Players are always moved. Other targets are moved unless Hellbreaker.mighty holds for
        // them. The move keeps the caster's height.
        if (!Hellbreaker.mighty(target) || target instanceof Player) {
            target.m_6021_(pocket.f_82479_, player.m_20186_(), pocket.f_82481_);
        }

        int duration = a.getInt("duration", 300);
        // The pocket's center is the Reaper's position at cast time, not the spot the target is
        // moved to; a new cast ends the old pocket, releasing its sealed target, before replacing it.
        endPocket(player);
        // The pocket ends at the current tick plus duration, so the default 300 gives 300 ticks.
        POCKETS.put(player.m_20148_(),
                new Pocket(target, player.m_20182_(), level.m_46467_() + duration));
        if (target instanceof ServerPlayer sp) {
            // Only player targets are recorded, so sealed() can report them. endPocket removes
            // them again.
            SEALED.add(sp.m_20148_());
            Spell.whisper(sp, "aspect.shadowslave.dreamreaper.pocketed", player.m_5446_());
        }
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_12288_, SoundSource.PLAYERS, 0.8F, 0.5F);
        return true;
    }

    private static void tickPocket(ServerPlayer player) {
        Pocket pocket = POCKETS.get(player.m_20148_());
        if (pocket == null) return;
        LivingEntity target = pocket.target();
        ServerLevel level = player.m_284548_();
        // Death, a change of level, the m_213877_ check or the end tick each close the pocket, and
        // the sealed player is released with it.
        boolean done = !target.m_6084_() || target.m_9236_() != level
                || target.m_213877_() || level.m_46467_() >= pocket.until();
        if (done) {
            endPocket(player);
            return;
        }

        // Read from the loader each tick, not from the caster's tuning argument, which tickPocket
        // does not receive.
        float radius = AspectTuningLoader.get(Aspects.DREAMREAPER).fifth().getFloat("radius", 8.0F);
        // The dream's walls hold: the dreamer cannot drift past them.
        if (target.m_20182_().m_82554_(pocket.center()) > radius
                && (target instanceof Player || !Hellbreaker.mighty(target))) {
            // The target is pulled back along its own bearing to one block inside the wall. With
            // radius 8 and the target 10 blocks east, it lands 7 blocks east, at the center's
            // height.
            Vec3 back = pocket.center().m_82549_(target.m_20182_()
                    .m_82546_(pocket.center()).m_82541_().m_82490_(radius - 1.0F));
            target.m_6021_(back.f_82479_, pocket.center().f_82480_, back.f_82481_);
        }
        // Runs every 10 ticks of the caster's tick count. The 40- and 20-tick effects outlast that
        // gap, so they stay on the target.
        if (player.f_19797_ % 10 == 0) {
            target.m_147207_(new MobEffectInstance(MobEffects.f_216964_, 40, 0, false, false, true), player);
            target.m_147207_(new MobEffectInstance(MobEffects.f_19597_, 20, 0, false, false, true), player);
            Ascended.ring(level, pocket.center().m_82520_(0, 0.5, 0), radius, PURPLE, 40);
            Ascended.ring(level, pocket.center().m_82520_(0, 2.0, 0), radius, PURPLE, 40);
        }
    }

    private static void endPocket(ServerPlayer player) {
        // Safe to call with no pocket open. longDream calls it before every new pocket.
        Pocket pocket = POCKETS.remove(player.m_20148_());
        if (pocket != null && pocket.target() instanceof ServerPlayer sp) {
            SEALED.remove(sp.m_20148_());
        }
    }

    @Override
    public void onLogout(ServerPlayer player) {
        // Drops the caster's own combo and pocket, releasing any sealed player, so no stale
        // entries stay keyed to a departed player.
        COMBOS.remove(player.m_20148_());
        endPocket(player);
        HorrorSync.clearAspect(player);
        MobEffectInstance nv = player.m_21124_(MobEffects.f_19611_);
        // Uses the same removal rule as tickSecond, so an effect that passes m_19572_ survives
        // logout.
        if (nv != null && !nv.m_19572_()) player.m_21195_(MobEffects.f_19611_);
    }

    // --- The Reaper does not sleep -------------------------------------------

    @SubscribeEvent
    public static void onSleep(PlayerSleepInBedEvent event) {
        // Ignores other entity types and players without this aspect.
        if (!(event.getEntity() instanceof ServerPlayer player) || !HorrorKit.is(player, Aspects.DREAMREAPER)) return;
        event.setResult(Player.BedSleepingProblem.OTHER_PROBLEM);
        // Sleep is refused, but the bed position is still passed to m_9158_ for the player's
        // current level.
        player.m_9158_(player.m_9236_().m_46472_(), event.getPos(),
                player.m_146908_(), false, true);
        Spell.whisper(player, "aspect.shadowslave.dreamreaper.no_sleep");
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // The maps are static, so they would outlive the server within the same JVM. Clearing them
        // drops entity references left over from the stopping world.
        COMBOS.clear();
        POCKETS.clear();
        SEALED.clear();
    }
}
