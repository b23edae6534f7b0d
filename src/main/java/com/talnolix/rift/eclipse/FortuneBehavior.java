/*
 * Runs the five Fortune abilities by slot and reshapes every outgoing hit with chance. Lucky Star
 * stores a charge count through `DualAspect`; `onDealDamage` spends one charge per hit for ×1.5,
 * then rolls a doubling chance and, only if that fails, a quartering chance. Targeted casts use
 * `Kit.along` or `Kit.foes` and return false when nothing qualifies. The other casts return true.
 */
package com.talnolix.rift.eclipse;

import com.talnolix.aspect.AspectBehavior;
import com.talnolix.aspect.AspectTuning;
import com.talnolix.economy.Currency;
import com.talnolix.soul.SoulData;

import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * Fortune — the god of what happens by chance.
 * Kit: Lucky Star / Coin Flip / The Long Shadow / Fate's Wager / Heads or Tails.
 */
public final class FortuneBehavior implements AspectBehavior {

    /**
     * Shared instance; charges live through `DualAspect`, not in this object.
     */
    public static final FortuneBehavior INSTANCE = new FortuneBehavior();

    @Override
    public boolean use(ServerPlayer p, SoulData soul, int slot, AspectTuning.Ability ab, AspectTuning tuning) {
        ServerLevel l = p.m_284548_();
        RandomSource rnd = p.m_217043_();
        switch (slot) {
            // ── Lucky Star: your strikes find fortune in bloom ────────────
            // While charged, each hit deals extra damage.
            case 0 -> {
                // Sets the charge count rather than adding to it, so recasting with 2 left
                // restores 5, not 7.
                DualAspect.setCharges(p, ab.getInt("hits", 5));
                // This 600-tick effect runs on its own clock and does not end when the charges run
                // out.
                p.m_7292_(new MobEffectInstance(MobEffects.f_19621_, 600, 0, false, false, true));
                l.m_8767_(ParticleTypes.f_175828_, p.m_20185_(), p.m_20186_() + 1, p.m_20189_(), 30, 0.5, 0.9, 0.5, 0.1);
                l.m_5594_(null, p.m_20183_(), SoundEvents.f_144243_, SoundSource.PLAYERS, 1.2f, 1.6f);
                return true;
            }
            // ── Coin Flip: a coin across the gap — heads hits hard, tails barely ─
            case 1 -> {
                Vec3 eye = p.m_146892_();
                List<LivingEntity> ahead = Kit.along(p, eye, p.m_20154_(), ab.getFloat("range", 14f), 2.0);
                if (ahead.isEmpty()) return false;
                // Only the first entry the helper returns is struck, whatever its distance.
                LivingEntity t = ahead.get(0);
                // A fair boolean decides heads or tails, giving 22 or 4 damage by default.
                boolean heads = rnd.m_188499_();
                t.m_6469_(p.m_269291_().m_269104_(p, p), heads ? ab.getFloat("heads", 22f) : ab.getFloat("tails", 4f));
                Vec3 to = t.m_20182_().m_82520_(0, t.m_20206_() / 2, 0);
                Kit.line(l, ParticleTypes.f_175828_, eye.m_82492_(0, 0.3, 0), to, 0.6);
                if (heads) l.m_8767_(ParticleTypes.f_123797_, to.f_82479_, to.f_82480_, to.f_82481_, 20, 0.3, 0.3, 0.3, 0.3);
                p.m_5661_(Component.m_237115_(heads
                        ? "ssriftbound.fortune.heads" : "ssriftbound.fortune.tails"), true);
                l.m_5594_(null, t.m_20183_(), SoundEvents.f_11871_, SoundSource.PLAYERS, 1f, heads ? 1.8f : 0.6f);
                return true;
            }
            // ── The Long Shadow: their plans are no longer theirs ─────────
            // Enemies that were targeting you lose their target.
            case 2 -> {
                List<LivingEntity> hit = Kit.foes(p, p.m_20182_(), ab.getFloat("radius", 10f));
                if (hit.isEmpty()) return false;
                int dur = ab.getInt("duration", 100);
                for (LivingEntity e : hit) {
                    e.m_7292_(new MobEffectInstance(MobEffects.f_19619_, dur, 0));
                    e.m_7292_(new MobEffectInstance(MobEffects.f_19613_, dur, 0));
                    // Only mobs whose current target is the caster lose it; mobs aimed elsewhere
                    // keep theirs.
                    if (e instanceof Mob m && m.m_5448_() == p) m.m_6710_(null);
                    l.m_8767_(ParticleTypes.f_175828_, e.m_20185_(), e.m_20186_() + 1, e.m_20189_(),
                            14, 0.4, 0.6, 0.4, 0.1);
                }
                l.m_5594_(null, p.m_20183_(), SoundEvents.f_276532_, SoundSource.PLAYERS, 1.4f, 1.4f);
                return true;
            }
            // ── Fate's Wager: buffs and a purse of coins ──────────────────
            case 3 -> {
                p.m_7292_(new MobEffectInstance(MobEffects.f_19621_, ab.getInt("luck_ticks", 1200), 2));
                p.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 200, 1));
                p.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 200, 0));
                // a random handful of coins
                int coins = ab.getInt("coins_min", 3) + rnd.m_188503_(Math.max(1, ab.getInt("coins_range", 8)));
                p.m_150109_().m_150079_(new ItemStack(Currency.COINS.item(), coins));
                l.m_8767_(ParticleTypes.f_175828_, p.m_20185_(), p.m_20186_() + 1, p.m_20189_(), 40, 0.6, 1.0, 0.6, 0.1);
                l.m_5594_(null, p.m_20183_(), SoundEvents.f_12275_, SoundSource.PLAYERS, 0.8f, 1.4f);
                return true;
            }
            // ── Heads or Tails: a wave whose strength a roll decides ──────
            case 4 -> {
                List<LivingEntity> hit = Kit.foes(p, p.m_20182_(), ab.getFloat("radius", 12f));
                if (hit.isEmpty()) return false;
                // The roll is 0–99: 90–99 (10%) deals 60, 50–89 (40%) deals 25, and 0–49 (50%)
                // deals 8 and heals the caster 4. Every foe takes the same amount.
                int roll = rnd.m_188503_(100);
                float dmg;
                if (roll >= 90) { dmg = ab.getFloat("big", 60f); // jackpot
                    p.m_5661_(Component.m_237115_("ssriftbound.fortune.jackpot"), true); }
                else if (roll >= 50) dmg = ab.getFloat("hit", 25f);
                else { dmg = ab.getFloat("miss", 8f); p.m_5634_(4f); } // consolation heal
                for (LivingEntity e : hit) {
                    e.m_6469_(p.m_269291_().m_269104_(p, p), dmg);
                    // A jackpot changes the particles on each foe and the sound's event and pitch.
                    l.m_8767_(roll >= 90 ? ParticleTypes.f_123815_ : ParticleTypes.f_175828_,
                            e.m_20185_(), e.m_20186_() + 1, e.m_20189_(), 20, 0.4, 0.6, 0.4, 0.1);
                }
                l.m_5594_(null, p.m_20183_(), roll >= 90 ? SoundEvents.f_11930_ : SoundEvents.f_11871_,
                        SoundSource.PLAYERS, 1.4f, roll >= 90 ? 0.8f : 0.7f);
                return true;
            }
            default -> { return false; }
        }
    }

    @Override
    public float onDealDamage(ServerPlayer p, LivingEntity target, DamageSource source, float amount, AspectTuning tuning) {
        float a = amount;
        RandomSource rnd = p.m_217043_();
        // Lucky Star: each strike while charged spends one and swells
        int charges = DualAspect.charges(p);
        // Each hit while charged costs one charge and deals ×1.5.
        if (charges > 0) {
            DualAspect.setCharges(p, charges - 1);
            a *= 1.5f;
            ((ServerLevel) p.m_9236_()).m_8767_(ParticleTypes.f_123797_,
                    target.m_20185_(), target.m_20186_() + 1, target.m_20189_(), 10, 0.3, 0.4, 0.3, 0.2);
        }
        // the flip of a coin, every time — the bearer's one true flaw
        if (rnd.m_188501_() < tuning.flaw().getFloat("lucky_chance", 0.06f)) a *= 2.0f;
        else if (rnd.m_188501_() < tuning.flaw().getFloat("ruin_chance", 0.08f)) a *= 0.25f;
        // The ruin draw is a second, independent roll taken only when doubling fails, so at the
        // defaults ruin hits about 0.94 × 0.08 ≈ 7.5% of the time. A charged 10 becomes 15, then
        // 30 on doubling or 3.75 on ruin.
        return a;
    }
}
