/*
 * Raises skeleton and zombie allies for a player and drives the abilities that spend them. use()
 * sends slots 0–4 to five abilities, and each summon goes through rise(). Summons are remembered
 * by UUID per owner in two maps: RISEN for ability-made mobs and PASSIVE for mobs raised on kills.
 * alive() prunes dead or missing ids from a stored list before every read. The lich buff
 * strengthens both groups in tick() and doubles the passive cap in onKill(), the pact consumes
 * both groups, tickSecond() applies a daylight penalty, and onLogout() discards every mob still
 * tracked.
 */
package com.talnolix.aspect.behavior;

import com.talnolix.aspect.Allies;
import com.talnolix.aspect.AspectBehavior;
import com.talnolix.aspect.AspectTuning;
import com.talnolix.aspect.Buffs;
import com.talnolix.aspect.Targeting;
import com.talnolix.soul.SoulData;
import com.talnolix.spell.Spell;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.AbstractSkeleton;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public class Gravecaller implements AspectBehavior {

    /**
     * Maps an owner UUID to the UUIDs of mobs raised by abilities; the lists grow until alive()
     * prunes them or pact and logout remove them.
     */
    private static final Map<UUID, List<UUID>> RISEN = new HashMap<>();

    /**
     * Buff key shared by lich(), tick() and onKill(), so the buff's timer is read in all three
     * places.
     */
    private static final String LICH = "lich_form";

    @Override
    public boolean use(ServerPlayer sp, SoulData data, int slot, AspectTuning.Ability a, AspectTuning tuning) {
        return switch (slot) {
            case 0 -> raise(sp, a);
            case 1 -> pact(sp, a);
            case 2 -> army(sp, a);
            case 3 -> lich(sp, a);
            case 4 -> graveTide(sp, a);
            default -> false;
        };
    }

    private boolean raise(ServerPlayer sp, AspectTuning.Ability a) {
        Vec3 at = aim(sp, a.getFloat("range", 16F));
        int n = a.getInt("count", 2);
        int made = 0;
        // Spreads the mobs along x, 1.5 apart and centred on the aim point: with n=2 the offsets
        // are -0.75 and +0.75. Even indices are skeletons, and the ability succeeds if at least
        // one mob spawned.
        for (int i = 0; i < n; i++) {
            Mob m = rise(sp, at.m_82520_((i - (n - 1) / 2.0) * 1.5, 0, 0),
                    i % 2 == 0, a.getInt("duration", 600), false);
            if (m != null) {
                track(RISEN, sp, m);
                made++;
            }
        }
        return made > 0;
    }

    private boolean pact(ServerPlayer sp, AspectTuning.Ability a) {
        ServerLevel level = sp.m_284548_();
        // Copied into a fresh list, so adding the passive mobs never touches a stored map list.
        List<Mob> mine = new ArrayList<>(alive(level, RISEN.get(sp.m_20148_())));
        mine.addAll(alive(level, PASSIVE.get(sp.m_20148_())));
        if (mine.isEmpty()) {
            Spell.whisper(sp, "ability.shadowslave.grave_pact.none");
            return false;
        }
        // Each minion bursts: it damages enemies within the radius around itself, shows effects,
        // and is removed.
        for (Mob m : mine) {
            for (LivingEntity e : Ascended.enemies(sp, m.m_20182_(), a.getFloat("radius", 3.5F))) {
                Ascended.hit(sp, e, a.getFloat("damage", 8F));
            }
            level.m_8767_(ParticleTypes.f_123746_, m.m_20185_(), m.m_20186_() + 1, m.m_20189_(),
                    20, 0.4, 0.5, 0.4, 0.05);
            level.m_8767_(ParticleTypes.f_123813_, m.m_20185_(), m.m_20186_() + 1, m.m_20189_(),
                    1, 0, 0, 0, 0);
            level.m_5594_(null, m.m_20183_(), SoundEvents.f_12424_, SoundSource.PLAYERS, 1F, 0.6F);
            m.m_146870_();
        }
        // Healing scales with the minions spent: 4 minions at the default 3 heal 12.
        sp.m_5634_(mine.size() * a.getFloat("heal_per", 3F));
        // Both entries are dropped because every tracked mob was just removed.
        RISEN.remove(sp.m_20148_());
        PASSIVE.remove(sp.m_20148_());
        return true;
    }

    private boolean army(ServerPlayer sp, AspectTuning.Ability a) {
        int n = a.getInt("count", 6);
        int ticks = a.getInt("duration", 800);
        for (int i = 0; i < n; i++) {
            // Places the mobs evenly on a circle of radius 3 around the player, 60 degrees apart
            // when n=6. The ability reports success even if nothing spawned.
            double ang = i * Math.PI * 2 / n;
            Mob m = rise(sp, sp.m_20182_().m_82520_(Math.cos(ang) * 3, 0, Math.sin(ang) * 3),
                    i % 2 == 0, ticks, true);
            if (m != null) {
                track(RISEN, sp, m);
            }
        }
        sp.m_284548_().m_5594_(null, sp.m_20183_(), SoundEvents.f_12563_, SoundSource.PLAYERS,
                0.6F, 1.4F);
        return true;
    }

    private boolean lich(ServerPlayer sp, AspectTuning.Ability a) {
        int ticks = a.getInt("duration", 400);
        Buffs.start(sp, LICH, ticks);
        sp.m_147207_(new MobEffectInstance(MobEffects.f_19606_, ticks, 1), sp);
        sp.m_284548_().m_8767_(ParticleTypes.f_123746_, sp.m_20185_(), sp.m_20186_() + 1, sp.m_20189_(),
                50, 0.6, 1.0, 0.6, 0.04);
        sp.m_284548_().m_5594_(null, sp.m_20183_(), SoundEvents.f_12554_, SoundSource.PLAYERS,
                1F, 0.6F);
        return true;
    }

    private boolean graveTide(ServerPlayer sp, AspectTuning.Ability a) {
        int n = a.getInt("count", 10);
        int ticks = a.getInt("duration", 900);
        for (int i = 0; i < n; i++) {
            double ang = i * Math.PI * 2 / n;
            // Rings alternate between radius 3 and 5. Indices divisible by 3 become zombies, so
            // with n=10 entries 0, 3, 6 and 9 are zombies, and even indices are armoured.
            double d = 3 + (i % 2) * 2;
            Mob m = rise(sp, sp.m_20182_().m_82520_(Math.cos(ang) * d, 0, Math.sin(ang) * d),
                    i % 3 != 0, ticks, i % 2 == 0);
            if (m != null) {
                track(RISEN, sp, m);
            }
        }

        ServerLevel level = sp.m_284548_();
        Mob champion = EntityType.f_20497_.m_20615_(level);
        if (champion != null) {

            // The champion goes 2 blocks ahead along the horizontal look direction, because
            // scaling y by 0 keeps the pitch out; if the placement check there fails it falls back
            // to the player's position.
            Vec3 at = sp.m_20182_().m_82549_(sp.m_20154_().m_82542_(1, 0, 1).m_82541_().m_82490_(2.0));
            champion.m_7678_(at.f_82479_, sp.m_20186_(), at.f_82481_, sp.m_146908_(), 0F);
            if (!level.m_45786_(champion)) {
                champion.m_7678_(sp.m_20185_(), sp.m_20186_(), sp.m_20189_(), sp.m_146908_(), 0F);
            }
            Allies.summon(champion, sp, ticks);
            champion.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42393_));
            champion.m_8061_(EquipmentSlot.HEAD, new ItemStack(Items.f_42480_));
            for (EquipmentSlot es : EquipmentSlot.values()) {
                champion.m_21409_(es, 0F);
            }
            champion.m_7292_(new MobEffectInstance(MobEffects.f_19600_, ticks, 1));
            champion.m_7292_(new MobEffectInstance(MobEffects.f_19607_, ticks, 0, false, false));
            // Health is set to the new maximum after the base is raised, so the champion spawns
            // full rather than at its default health.
            Ascended.setBase(champion, Attributes.f_22276_, a.getFloat("champion_health", 80F));
            champion.m_21153_(champion.m_21233_());
            champion.m_6593_(Component.m_237115_("ability.shadowslave.grave_tide.revenant"));
            level.m_7967_(champion);
            // Tracked only after being added to the level, because alive() later finds mobs by
            // looking their UUID up in the level.
            track(RISEN, sp, champion);
        }
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_12563_, SoundSource.PLAYERS,
                0.8F, 0.8F);
        return true;
    }

    @Override
    public void tick(ServerPlayer sp, SoulData data, AspectTuning tuning) {
        // Runs every 20 ticks while the lich buff is active; the 40-tick effects outlast that gap,
        // so buffed minions never lose them between refreshes.
        if (!Buffs.active(sp, LICH) || sp.f_19797_ % 20 != 0) {
            return;
        }
        ServerLevel level = sp.m_284548_();
        for (Map<UUID, List<UUID>> map : List.of(RISEN, PASSIVE)) {
            for (Mob m : alive(level, map.get(sp.m_20148_()))) {
                m.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 40, 1));
                m.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 40, 0));
            }
        }
        level.m_8767_(ParticleTypes.f_123746_, sp.m_20185_(), sp.m_20186_() + 1, sp.m_20189_(),
                4, 0.4, 0.6, 0.4, 0.02);
    }

    private static final Map<UUID, List<UUID>> PASSIVE = new HashMap<>();

    @Override
    public void onKill(ServerPlayer sp, SoulData data, LivingEntity victim, AspectTuning tuning) {
        // Non-Mob victims and anything tagged shadowslave.summon are skipped, so a raised minion
        // that dies never raises another.
        if (!(victim instanceof Mob) || victim.m_19880_().contains("shadowslave.summon")) {
            return;
        }
        boolean lich = Buffs.active(sp, LICH);
        // Under lich the roll is skipped; otherwise a roll of 0.3 against the default 0.25 stops
        // the rise.
        if (!lich && sp.m_217043_().m_188501_() >= tuning.primary().getFloat("rise_chance", 0.25F)) {
            return;
        }
        List<Mob> passive = alive(sp.m_284548_(), PASSIVE.get(sp.m_20148_()));
        // Only living passive mobs count toward the cap: the default 3, or 6 under lich.
        if (passive.size() >= tuning.primary().getInt("max_risen", 3) * (lich ? 2 : 1)) {
            return;
        }
        Mob m = rise(sp, victim.m_20182_(), sp.m_217043_().m_188499_(),
                tuning.primary().getInt("duration", 600), false);
        if (m != null) {
            track(PASSIVE, sp, m);
        }
    }

    @Override
    public void tickSecond(ServerPlayer sp, SoulData data, AspectTuning tuning) {
        ServerLevel level = sp.m_284548_();
        // Sunlight requires all four checks: m_46461_, no m_46471_, m_45527_ on the block above
        // the player's position, and the dimension-type flag.
        boolean sun = level.m_46461_() && !level.m_46471_()
                && level.m_45527_(sp.m_20183_().m_7494_()) && level.m_6042_().f_223549_();
        if (!sun) {
            return;
        }
        sp.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 40, 0, true, false, true));
        // Drains essence once per call with no floor applied here, 1.5 by default.
        data.setEssence(data.getEssence() - tuning.flaw().getFloat("essence_drain", 1.5F));
        // The reminder shows only when the tick counter is divisible by 200.
        if (sp.f_19797_ % 200 == 0) {
            Spell.whisper(sp, "flaw.shadowslave.gravecaller");
        }
    }

    @Override
    public void onLogout(ServerPlayer sp) {
        for (Map<UUID, List<UUID>> map : List.of(RISEN, PASSIVE)) {
            // map.remove hands back the list, or null, which alive() turns into an empty list.
            for (Mob m : alive(sp.m_284548_(), map.remove(sp.m_20148_()))) {
                m.m_146870_();
            }
        }
    }

    private static Mob rise(ServerPlayer sp, Vec3 near, boolean skeleton, int ticks, boolean armoured) {
        ServerLevel level = sp.m_284548_();
        // Returns null if the entity cannot be created, and every caller checks for that.
        Mob m = (Mob) (skeleton ? EntityType.f_20524_ : EntityType.f_20501_).m_20615_(level);
        if (m == null) {
            return null;
        }

        // Snap to the surface only when it is close to the requested height.
        BlockPos top = level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                BlockPos.m_274446_(near));
        // Snapping only applies within 4 blocks: a request at y 64 with the surface at 66 lands at
        // 66, but with the surface at 80 it stays at 64.
        double y = Math.abs(top.m_123342_() - near.f_82480_) <= 4 ? top.m_123342_() : near.f_82480_;
        m.m_7678_(near.f_82479_, y, near.f_82481_, sp.m_217043_().m_188501_() * 360F, 0F);
        // Falls back to the owner's position when the first spot fails the placement check.
        if (!level.m_45786_(m)) {
            m.m_7678_(sp.m_20185_(), sp.m_20186_(), sp.m_20189_(), sp.m_146908_(), 0F);
        }
        Allies.summon(m, sp, ticks);
        if (skeleton) {
            m.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42411_));
        } else {
            m.m_8061_(EquipmentSlot.MAINHAND,
                    new ItemStack(armoured ? Items.f_42383_ : Items.f_42425_));
        }
        if (armoured) {
            m.m_8061_(EquipmentSlot.HEAD, new ItemStack(Items.f_42468_));
            m.m_8061_(EquipmentSlot.CHEST, new ItemStack(Items.f_42469_));
            m.m_7292_(new MobEffectInstance(MobEffects.f_19600_, ticks, 0));
        }

        for (EquipmentSlot s : EquipmentSlot.values()) {
            m.m_21409_(s, 0F);
        }
        m.m_7292_(new MobEffectInstance(MobEffects.f_19607_, ticks, 0, false, false));
        if (m instanceof AbstractSkeleton skel) {
            skel.m_32164_();
        }
        // Sets a fixed base of 24 for this attribute on every raised mob, whatever its type.
        Ascended.setBase(m, Attributes.f_22277_, 24.0);
        level.m_7967_(m);
        level.m_8767_(ParticleTypes.f_123746_, m.m_20185_(), m.m_20186_() + 0.2, m.m_20189_(),
                12, 0.3, 0.1, 0.3, 0.02);
        level.m_8767_(ParticleTypes.f_123762_, m.m_20185_(), m.m_20186_() + 0.2, m.m_20189_(),
                12, 0.3, 0.1, 0.3, 0.02);
        level.m_5594_(null, m.m_20183_(), SoundEvents.f_12616_, SoundSource.PLAYERS, 0.6F, 0.6F);
        return m;
    }

    private static void track(Map<UUID, List<UUID>> map, ServerPlayer sp, Mob m) {
        // Creates the owner's list on first use; the same UUID is not checked for before adding.
        map.computeIfAbsent(sp.m_20148_(), k -> new ArrayList<>()).add(m.m_20148_());
    }

    private static List<Mob> alive(ServerLevel level, List<UUID> ids) {
        List<Mob> out = new ArrayList<>();
        if (ids == null) {
            return out;
        }
        // Prunes the stored list itself, so the maps shrink as mobs die; the second loop then
        // looks up each survivor to build the result.
        ids.removeIf(uuid -> !(level.m_8791_(uuid) instanceof Mob mob) || !mob.m_6084_());
        for (UUID id : ids) {
            Entity e = level.m_8791_(id);
            if (e instanceof Mob m) {
                out.add(m);
            }
        }
        return out;
    }

    /**
     * Aims at the entity being looked at, then at the block beside the face that was hit, and
     * finally 3 blocks ahead horizontally when nothing is hit within range.
     */
    private static Vec3 aim(ServerPlayer sp, double range) {
        LivingEntity t = Targeting.lookTarget(sp, range);
        if (t != null) {
            return t.m_20182_();
        }
        BlockHitResult hit = Targeting.lookBlock(sp, range, ClipContext.Fluid.NONE);
        if (hit != null) {
            return Vec3.m_82539_(hit.m_82425_().m_121945_(hit.m_82434_()));
        }
        return sp.m_20182_().m_82549_(sp.m_20154_().m_82542_(1, 0, 1).m_82541_().m_82490_(3.0));
    }
}
