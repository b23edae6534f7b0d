/*
 * Defines a boss whose third ability depends on a clan string chosen from a fixed list of seven.
 * setClan rejects unknown values, and the two tag methods store the clan under the key "clan" so
 * it is written and read back. The abilities hook runs two shared abilities in every phase. Once
 * slot 2 is ready, it dispatches on the clan to one of seven effects. Phase changes only the
 * periods, and any phase other than 1 uses the shorter one.
 */
package com.talnolix.rift.entity;

import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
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

/** Bar boss with one of seven clans; the clan picks its third ability. */
public class VaultWarden extends BarBoss {

    /**
     * The list is unmodifiable (List.of), and the switch in abilities has one case per entry, so a
     * new clan here needs a matching case there.
     */
    public static final List<String> CLANS = List.of("valor", "song", "night",
            "ashen_spear", "silent_tide", "iron_lantern", "woven_star");

    /**
     * Starts as "valor" and is reassigned only through setClan, so it always holds one of the
     * CLANS entries.
     */
    private String clan = "valor";

    public VaultWarden(EntityType<? extends VaultWarden> type, Level level) {
        super(type, level, "vault_warden", BossEvent.BossBarColor.BLUE);
        this.f_21364_ = 250;
    }

    public static AttributeSupplier.Builder attributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 420.0D)
                .m_22268_(Attributes.f_22281_, 12.0D)
                .m_22268_(Attributes.f_22279_, 0.26D)
                .m_22268_(Attributes.f_22277_, 36.0D)
                .m_22268_(Attributes.f_22284_, 12.0D)
                .m_22268_(Attributes.f_22278_, 1.0D);
    }

    /**
     * A string not in CLANS is ignored and the current clan is kept.
     */
    public void setClan(String c) { if (CLANS.contains(c)) this.clan = c; }
    public String clan() { return this.clan; }

    @Override
    public void m_7380_(CompoundTag tag) {
        // Parent state is written first, then the clan under the same key the read method below
        // uses.
        super.m_7380_(tag);
        tag.m_128359_("clan", clan);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // Goes through setClan, so a stored string outside CLANS leaves the clan as it was instead
        // of failing.
        setClan(tag.m_128461_("clan"));
    }

    @Override
    protected void abilities(ServerLevel server, int phase) {
        // Slowing shockwave.
        if (ready(0, 110) && ring(server, 6.0, 8.0f, 1.4,
                ParticleTypes.f_123797_,
                e -> e.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 40, 1)))) {
            sound(SoundEvents.f_12346_, 1.4f, 0.6f);
        }

        // The slot 1 period is 200 in phase 1 and 140 in any other phase.
        if (ready(1, phase == 1 ? 200 : 140)) {
            strikes(server, 36, 2.2f, 8.0f, false);
            sound(SoundEvents.f_12442_, 1.2f, 0.6f);
        }

        // This early return skips the whole clan switch until slot 2 is ready, with a period of
        // 240 in phase 1 and 170 otherwise; anything added after the switch would also be skipped
        // on those calls.
        if (!ready(2, phase == 1 ? 240 : 170)) return;
        switch (clan) {
            case "valor" -> {   // strength buff and shockwave
                // The effect goes on the boss itself for 120 ticks at amplifier 1, and the ring
                // that follows is passed null, so no per-entity effect is given.
                this.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 120, 1));
                ring(server, 7.0, 6.0f, 1.0, ParticleTypes.f_123744_, null);
            }
            case "song" -> {    // weakening, slowing hymn
                // Each entity handed to the callback gets two effects: f_19613_ for 100 ticks and
                // f_19597_ for 60.
                ring(server, 12.0, 5.0f, 0.4, ParticleTypes.f_123758_, e -> {
                    e.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 100, 0));
                    e.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 60, 0));
                });
            }
            case "night" -> {   // blind nearby players
                for (ServerPlayer p : players(server, 20.0)) {
                    p.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 80, 0));
                }
                server.m_8767_(ParticleTypes.f_123762_, this.m_20185_(),
                        this.m_20186_() + 1.0, this.m_20189_(), 60, 4.0, 1.0, 4.0, 0.02);
            }
            case "ashen_spear" -> {    // charging lance line
                // The sound plays only when charge returns true.
                if (charge(4.0, 22.0, 1.2)) {
                    sound(SoundEvents.f_12363_, 1.2f, 0.8f);
                }
            }
            case "silent_tide" -> {    // pull nearby players to him
                for (ServerPlayer p : players(server, 16.0)) {
                    // Every player from players(server, 16.0) is passed to pull with 0.9 and then
                    // gets f_19597_ at amplifier 1 for 60 ticks; the particle burst runs even when
                    // no player is found.
                    pull(p, 0.9);
                    p.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 60, 1));
                }
                server.m_8767_(ParticleTypes.f_123772_, this.m_20185_(),
                        this.m_20186_() + 1.0, this.m_20189_(), 60, 4.0, 1.0, 4.0, 0.05);
            }
            case "iron_lantern" -> {   // lantern strikes around him
                strikes(server, 30, 2.6f, 9.0f, false);
                server.m_8767_(ParticleTypes.f_123756_, this.m_20185_(),
                        this.m_20186_() + 2.0, this.m_20189_(), 30, 3.0, 1.0, 3.0, 0.1);
            }
            case "woven_star" -> {    // blink beside a random player
                List<ServerPlayer> ps = players(server, 24.0);
                if (!ps.isEmpty()) {
                    ServerPlayer t = ps.get(this.f_19796_.m_188503_(ps.size()));
                    // Places the boss at the target's x plus 2, with the target's y and z, keeping
                    // its own m_146908_ value and passing 0.0f last; the ring is called only when
                    // a player was found.
                    this.m_7678_(t.m_20185_() + 2.0, t.m_20186_(), t.m_20189_(), this.m_146908_(), 0.0f);
                    ring(server, 5.0, 7.0f, 1.2, ParticleTypes.f_123809_, null);
                }
            }
            default -> {
            }
        }
    }

    @Override
    protected SoundEvent m_7975_(DamageSource source) {
        return SoundEvents.f_12008_;
    }

    @Override
    protected SoundEvent m_5592_() {
        return SoundEvents.f_12059_;
    }
}
