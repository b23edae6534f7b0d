/*
 * A BIO-strain CellTitan whose special attack alternates from call to call between a poison cloud
 * at the target and a damaging pull toward itself. Its tick adds slow healing while feeding()
 * holds and, once lastPhase is set, a bloom repeating on a 400-tick countdown. The spit flag
 * carries the alternation from one special call to the next, and bloomIn carries the bloom
 * countdown from tick to tick, with lastPhase(level) giving the first bloom.
 */
package com.talnolix.kaiju;

import com.talnolix.config.SoulConfig;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.AreaEffectCloud;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The Verdant Leviathan — the bio strain's Titan.
 *
 * <p>It alternates between spitting a poison cloud on its target and
 * dragging the target towards itself. It heals slowly while feeding
 * ({@link #feeding()}), and in its last phase it blooms repeatedly,
 * hurting, poisoning and slowing the fighters around it.
 */
public class VerdantLeviathan extends CellTitan {

    /**
     * Flips on each special call that reaches an attack and starts false, so the first attack is
     * the cloud.
     */
    private boolean spit;
    private int bloomIn; // ticks until the next last-phase bloom

    public VerdantLeviathan(EntityType<? extends Monster> type, Level level) {
        super(type, level, BossEvent.BossBarColor.GREEN);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return titanAttributes(800.0, 12.0, 10.0, 0.18);
    }

    @Override
    public CellStrain strain() {
        return CellStrain.BIO;
    }

    @Override
    protected int baseHealth() {
        return SoulConfig.LEVIATHAN_HEALTH.get();
    }

    @Override
    protected int special(ServerLevel level, @Nullable LivingEntity target) {
        // With no target, or a target farther than 20, it returns 40 instead of 120 without
        // attacking and without flipping spit.
        if (target == null || m_20270_(target) > 20.0f) return 40;
        spit = !spit;
        if (spit) {
            // The cloud is made at the target's feet, owned by this Titan, tinted with the
            // strain's colour, and carries a 120-tick effect at amplifier 1.
            AreaEffectCloud cloud = new AreaEffectCloud(level, target.m_20185_(), target.m_20186_(), target.m_20189_());
            cloud.m_19718_(this);
            cloud.m_19712_(3.0f);
            cloud.m_19734_(120);
            cloud.m_19738_(-0.01f);
            cloud.m_19714_(strain().color);
            cloud.m_19716_(new MobEffectInstance(MobEffects.f_19614_, 120, 1));
            level.m_7967_(cloud);
            beam(level, headPos(), target.m_20182_(), strain());
            level.m_5594_(null, m_20183_(), SoundEvents.f_12384_,
                    SoundSource.HOSTILE, 3.0f, 0.5f);
        } else {
            // The pull's strength is min(2.5, distance × 0.18), so a target 10 away gets 1.8, and
            // anything beyond about 13.9 gets the 2.5 cap.
            Vec3 pull = m_20182_().m_82546_(target.m_20182_()).m_82541_()
                    .m_82490_(Math.min(2.5, m_20270_(target) * 0.18));
            // Horizontal parts come from the pull vector, while the upward part is fixed at 0.4.
            target.m_5997_(pull.f_82479_, 0.4, pull.f_82481_);
            target.f_19864_ = true;
            // The pull also deals 6 damage and applies a 60-tick effect at amplifier 1.
            target.m_6469_(m_269291_().m_269333_(this), 6.0f);
            target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 60, 1));
            beam(level, m_20182_().m_82520_(0, 2.0, 0), target.m_20182_().m_82520_(0, 1.0, 0), strain());
            level.m_5594_(null, m_20183_(), SoundEvents.f_11939_,
                    SoundSource.HOSTILE, 3.0f, 0.5f);
        }
        return 120;
    }

    @Override
    protected void lastPhase(ServerLevel level) {
        shoutTo(level, "entity.shadowslave.verdant_leviathan.last_phase");
        bloom(level);
    }

    /** Bloom — hurts, poisons and slows nearby fighters, and resets the bloom timer. */
    void bloom(ServerLevel level) {
        // The countdown is reset first, so titanTick triggers the next bloom 400 ticks after this
        // one.
        bloomIn = 400;
        // Each fighter within 12 takes 6 damage and two 100-tick effects, plus a particle burst at
        // its body.
        for (ServerPlayer player : fighters(level, 12.0)) {
            player.m_6469_(m_269291_().m_269333_(this), 6.0f);
            player.m_7292_(new MobEffectInstance(MobEffects.f_19614_, 100, 0));
            player.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 100, 1));
            level.m_8767_(ParticleTypes.f_175833_, player.m_20185_(), player.m_20186_() + 0.5,
                    player.m_20189_(), 20, 0.5, 0.5, 0.5, 0.0);
        }
        level.m_5594_(null, m_20183_(), SoundEvents.f_144131_,
                SoundSource.HOSTILE, 4.0f, 0.5f);
    }

    /**
     * It feeds when rain falls on its head, or by day under open sky.
     */
    boolean feeding() {
        // Both sky checks test the block above the Titan's position by its height cut to an int,
        // so a height of 5.7 checks 5 blocks up.
        return m_9236_().m_46758_(m_20183_().m_6630_((int) m_20206_()))
                || (m_9236_().m_46461_() && m_9236_().m_45527_(m_20183_().m_6630_((int) m_20206_())));
    }

    @Override
    protected void titanTick(ServerLevel level) {
        // Heals 1 point every 20 ticks while below full health and feeding.
        if (f_19797_ % 20 == 0 && m_21223_() < m_21233_() && feeding()) {
            m_5634_(1.0f);
        }
        // The countdown only runs in the last phase, and reaching zero calls bloom, which resets
        // it to 400.
        if (lastPhase && --bloomIn <= 0) bloom(level);
    }
}
