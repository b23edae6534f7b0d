/*
 * Defines a BarBoss whose main attack locks each nearby player's currently selected WeaveState
 * slot until server.m_46467_() plus 160. A ring pulse, a phase-2 pull and phase-3 strikes back it
 * up. Each ability goes to ready under its own index from 0 to 3.
 */
package com.talnolix.rift.entity;

import com.talnolix.rift.weave.WeaveState;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

public class Unspooled extends BarBoss {
    /**
     * Passes the key "unspooled" and a white bar colour to BarBoss. Unlike the RealmBoss types, it
     * sets no f_21364_ value.
     */
    public Unspooled(EntityType<? extends Unspooled> type, Level level) { super(type, level, "unspooled", BossEvent.BossBarColor.WHITE); }
    public static AttributeSupplier.Builder attributes() { return Monster.m_33035_().m_22268_(Attributes.f_22276_, 700.0).m_22268_(Attributes.f_22281_, 14.0).m_22268_(Attributes.f_22279_, 0.27).m_22268_(Attributes.f_22277_, 40.0).m_22268_(Attributes.f_22284_, 8.0).m_22268_(Attributes.f_22278_, 0.8); }
    @Override protected void abilities(ServerLevel server, int phase) {
        // Phase 3 shortens the interval from 160 to 100 and also locks the next slot. floorMod
        // wraps past the last slot: with 4 slots and slot 3 selected, (3 + 1) mod 4 locks slot 0.
        // Math.max(1, ...) keeps the divisor at least 1, since floorMod throws on 0. With 0 or 1
        // slots, the second lock targets slot 0. Each player gets the message and their own
        // particle burst, while the sound plays once after the loop.
        if (ready(0, phase == 3 ? 100 : 160)) { for (ServerPlayer p : players(server, 28.0)) { int slot = WeaveState.selected(p); WeaveState.lock(p, slot, server.m_46467_() + 160L); if (phase == 3) WeaveState.lock(p, Math.floorMod(slot + 1, Math.max(1, WeaveState.slots(p))), server.m_46467_() + 160L); p.m_5661_(Component.m_237113_("The Unspooled snags your spell.").m_130944_(ChatFormatting.GRAY, ChatFormatting.ITALIC), true); server.m_8767_(ParticleTypes.f_123810_, p.m_20185_(), p.m_20186_() + 1.2, p.m_20189_(), 12, 0.4, 0.6, 0.4, 0.02); } sound(SoundEvents.f_12639_, 1.4F, 0.6F); }
        if (ready(1, 130) && ring(server, 8.0, 8.0F, 1.2, ParticleTypes.f_123810_, e -> e.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 60, 1)))) sound(SoundEvents.f_144242_, 1.6F, 0.5F);
        // In phases 2 and 3, each player within 22.0 gets pull(p, 1.1) plus f_19613_ for 80 ticks.
        if (phase >= 2 && ready(2, 280)) { for (ServerPlayer p : players(server, 22.0)) { pull(p, 1.1); p.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 80, 0)); } server.m_8767_(ParticleTypes.f_123789_, m_20185_(), m_20186_() + 1.5, m_20189_(), 100, 6.0, 2.0, 6.0, 0.3); sound(SoundEvents.f_11737_, 1.6F, 0.5F); }
        // In phase 3 only, this passes 36 strikes on a 150 interval, fewer than the 40 that
        // Thalassarch and UnsettingSun pass.
        if (phase == 3 && ready(3, 150)) { strikes(server, 36, 2.4F, 9.0F, false); sound(SoundEvents.f_12090_, 0.8F, 1.6F); }
    }
    /**
     * Unlike the other types in this set, there is no m_7515_ override.
     */
    @Override protected SoundEvent m_7975_(DamageSource source) { return SoundEvents.f_12641_; }
    /**
     * Returns f_12639_, the same event the slot-lock attack plays.
     */
    @Override protected SoundEvent m_5592_() { return SoundEvents.f_12639_; }
}
