/*
 * Builds a three-phase boss on RealmBoss that opts into rank scaling. Its abilities method gets
 * the server level and the current phase, and each ability is gated by ready with its own first
 * argument from 0 to 5. The ring and the strikes run in every phase, the lunge and the summon
 * start at phase 2, and a wide burst and a self-applied effect come only in phase 3. On death it
 * reports to AbyssEvents once the inherited death handling has run.
 */
package com.talnolix.rift.entity;

import com.talnolix.rift.RiftRegistry;
import com.talnolix.rift.dream.abyss.AbyssEvents;

import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class AbyssKnight extends RealmBoss {
    @Override protected boolean scalesWithRank() { return true; }
    public AbyssKnight(EntityType<? extends AbyssKnight> type, Level level) {
        super(type, level, "ssriftbound_abyss_knight_summon");
        this.f_21364_ = 300;
    }
    public static AttributeSupplier.Builder attributes() {
        return Monster.m_33035_().m_22268_(Attributes.f_22276_, 1100.0)
                .m_22268_(Attributes.f_22281_, 17.0).m_22268_(Attributes.f_22279_, 0.26)
                .m_22268_(Attributes.f_22277_, 48.0).m_22268_(Attributes.f_22284_, 12.0)
                .m_22268_(Attributes.f_22278_, 1.0);
    }
    @Override
    protected void abilities(ServerLevel s, int phase) {
        // Java's && stops early, so ring is called only when ready(0, 120) is true, and the sound
        // plays only when ring itself returns true.
        if (ready(0, 120) && ring(s, 8.0, 9f, 1.4, ParticleTypes.f_123760_, e -> e.m_7292_(new MobEffectInstance(MobEffects.f_216964_, 100, 0)))) sound(SoundEvents.f_215778_, 1.6f, 0.6f);
        // The second argument to ready shrinks as the phase rises: 170 in phase 1, 125 in phase 2,
        // and 85 in phase 3 or any other value. AntlerKing and AnvilKing pass false as the last
        // strikes argument where this one passes true.
        if (ready(1, phase == 1 ? 170 : phase == 2 ? 125 : 85)) { strikes(s, 40, 2.8f, 10f, true); sound(SoundEvents.f_215750_, 1f, 0.5f); }
        if (phase >= 2) {
            if (ready(2, 210)) lunge(s);
            // The first count is 9 in phase 3 and 7 otherwise, which here can only mean phase 2
            // because the block needs phase >= 2.
            if (ready(3, 330)) { summon(s, phase == 3 ? 9 : 7, 3, ParticleTypes.f_123789_, RiftRegistry.ABYSS_THRALL, RiftRegistry.ABYSS_SEER, RiftRegistry.ABYSS_HOUND); sound(SoundEvents.f_11868_, 1.4f, 0.4f); }
        }
        if (phase == 3) {
            // Every player in players(s, 22) takes 12 damage from a source built from this boss,
            // plus a 140-tick effect; the particle burst and the sound come once, after the loop.
            if (ready(4, 260)) { for (ServerPlayer p : players(s, 22)) { p.m_6469_(this.m_269291_().m_269333_(this), 12f); p.m_7292_(new MobEffectInstance(MobEffects.f_216964_, 140, 0)); }
                s.m_8767_(ParticleTypes.f_123789_, this.m_20185_(), this.m_20186_() + 1.5, this.m_20189_(), 160, 6, 2, 6, 0.08); sound(SoundEvents.f_215771_, 1.4f, 0.7f); }
            // The five-argument MobEffectInstance gives amplifier 1 for 80 ticks with the ambient
            // flag set and particles hidden.
            if (ready(5, 300)) { this.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 80, 1, true, false)); sound(SoundEvents.f_12346_, 1.4f, 0.6f); }
        }
    }
    /**
     * Picks one player at random from players(s, 24) and pushes itself toward them; an empty list
     * ends the method at once.
     */
    private void lunge(ServerLevel s) { List<ServerPlayer> ps = players(s, 24);
        if (ps.isEmpty()) return; ServerPlayer p = ps.get(this.f_19796_.m_188503_(ps.size())); Vec3 d = p.m_20182_().m_82546_(this.m_20182_());
        // When d.m_82556_() is under 9 nothing happens. Otherwise d is rescaled by m_82541_ and
        // then m_82490_(1.7), and its outer components become the motion, with a fixed 0.35
        // between them. f_19812_ is set right after the motion changes.
        if (d.m_82556_() < 9) return; d = d.m_82541_().m_82490_(1.7); this.m_20334_(d.f_82479_, 0.35, d.f_82481_); this.f_19812_ = true;
        s.m_8767_(ParticleTypes.f_123760_, this.m_20185_(), this.m_20186_() + 1.0, this.m_20189_(), 40, 0.5, 1, 0.5, 0.3); sound(SoundEvents.f_11852_, 1.2f, 0.5f); }
    @Override public void m_6667_(DamageSource source) { super.m_6667_(source);
        // The instanceof both binds s and keeps bossDied to server levels; super comes first so
        // the inherited death handling completes before AbyssEvents is told.
        if (this.m_9236_() instanceof ServerLevel s) AbyssEvents.bossDied(s, this); }
    @Override
    protected void clientParticles() { if (this.f_19796_.m_188503_(2) == 0) this.m_9236_().m_7106_(ParticleTypes.f_123760_, this.m_20208_(1.2), this.m_20187_(), this.m_20262_(1.2), 0, 0.04, 0); }
    @Override protected SoundEvent m_7515_() { return SoundEvents.f_215776_; }
    @Override protected SoundEvent m_7975_(DamageSource s) { return SoundEvents.f_215763_; }
    @Override protected SoundEvent m_5592_() { return SoundEvents.f_215779_; }
}
