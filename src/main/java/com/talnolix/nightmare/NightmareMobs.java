/*
 * Creates the nightmare's mobs, places them, makes them persistent and hostile to a player, and
 * adds them to the level. Each of the three owned spawn methods builds a mob from its registered
 * type and hands it to finish. finish scales health and damage by the SoulConfig factors, tags the
 * mob and stores the owner's UUID and the run id in its persistent data; owner, runId and
 * belongsTo read those values back. The dormant creature skips finish, so it carries no owner, no
 * run id and no scaling.
 */
package com.talnolix.nightmare;

import com.talnolix.config.SoulConfig;
import com.talnolix.entity.FrozenDead;
import com.talnolix.entity.HornedBeast;
import com.talnolix.entity.StarvingHound;
import com.talnolix.registry.ModEntities;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Spawns nightmare mobs into a Nightmare and tags them with their owner and
 * run, so they can never be mistaken for another player's copies. Applies a
 * difficulty scale that is tunable in SoulConfig.
 */
public final class NightmareMobs {
    /**
     * Added to every mob that passes through finish; the dormant creature gets DORMANT_TAG
     * instead.
     */
    public static final String MOB_TAG = "shadowslave.nightmare_mob";
    public static final String BOSS_TAG = "shadowslave.nightmare_boss";
    public static final String DORMANT_TAG = "shadowslave.dormant_creature";
    private static final String OWNER_KEY = "shadowslave_owner";
    private static final String RUN_KEY = "shadowslave_run";

    public static void spawnFrozenDead(ServerLevel level, ServerPlayer owner, long runId, Vec3 pos) {
        FrozenDead mob = ModEntities.FROZEN_DEAD.get().m_20615_(level);
        // If creation yields null, nothing is spawned and no error is raised.
        if (mob == null) return;
        // Armed, but the weapon never drops.
        mob.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42411_));
        mob.m_21409_(EquipmentSlot.MAINHAND, 0.0F);
        finish(level, mob, owner, runId, pos);
    }

    public static void spawnHound(ServerLevel level, ServerPlayer owner, long runId, Vec3 pos) {
        StarvingHound mob = ModEntities.STARVING_HOUND.get().m_20615_(level);
        if (mob == null) return;
        finish(level, mob, owner, runId, pos);
    }

    @Nullable
    public static HornedBeast spawnHornedBeast(ServerLevel level, ServerPlayer owner, long runId, Vec3 pos) {
        HornedBeast mob = ModEntities.HORNED_BEAST.get().m_20615_(level);
        if (mob == null) return null;
        mob.setHome(pos);
        // Must be added before finish, because finish reads the tag set to choose the boss health
        // and damage factors.
        mob.m_20049_(BOSS_TAG);
        finish(level, mob, owner, runId, pos);
        return mob;
    }

    /**
     * A weak, named creature that is spawned at the given position and
     * targets the given player.
     */
    public static void spawnDormantCreature(ServerLevel level, ServerPlayer target, Vec3 pos) {
        StarvingHound mob = ModEntities.STARVING_HOUND.get().m_20615_(level);
        if (mob == null) return;

        // Base maximum health and current health are both set to 20, so the creature starts full;
        // no SoulConfig factor applies here.
        var health = mob.m_21051_(net.minecraft.world.entity.ai.attributes.Attributes.f_22276_);
        if (health != null) health.m_22100_(20.0);
        mob.m_21153_(20.0f);

        float a = level.m_213780_().m_188501_() * 360.0f;
        mob.m_7678_(pos.f_82479_, pos.f_82480_, pos.f_82481_, a, 0);
        mob.m_6593_(net.minecraft.network.chat.Component.m_237115_("entity.shadowslave.dormant_creature"));
        mob.m_21530_();
        mob.m_20049_(DORMANT_TAG);
        mob.m_6710_(target);
        level.m_7967_(mob);
    }

    @Nullable
    public static UUID owner(Entity entity) {
        // Returns null when no owner UUID was stored, for example on the dormant creature.
        return entity.getPersistentData().m_128403_(OWNER_KEY)
                ? entity.getPersistentData().m_128342_(OWNER_KEY) : null;
    }

    public static long runId(Entity entity) {
        // A missing run key reads as 0, the same value NightmareState uses when no run is active.
        return entity.getPersistentData().m_128454_(RUN_KEY);
    }

    public static boolean belongsTo(Entity entity, ServerPlayer player, long runId) {
        // A null owner never equals the player's UUID, and the run must match too, so a mob from
        // the same player's earlier run is rejected.
        return player.m_20148_().equals(owner(entity)) && runId(entity) == runId;
    }

    // --- Mercy difficulty (First Nightmare) --------------------------------

    private static final UUID MERCY_HEALTH_ID =
            UUID.fromString("a3f1c7d2-5b8e-4c19-9d6a-7e2b4f0c1a01");
    /**
     * Fixed IDs let scale find a modifier already on the attribute, so each factor is applied at
     * most once per mob.
     */
    private static final UUID MERCY_DAMAGE_ID =
            UUID.fromString("a3f1c7d2-5b8e-4c19-9d6a-7e2b4f0c1a02");

    /** First Nightmare adjustments; no-op at the standard difficulty (1.0). */
    private static void weaken(Mob mob, boolean boss) {
        // Bosses and ordinary mobs read separate health and damage factors.
        double health = boss ? SoulConfig.NIGHTMARE_BOSS_HEALTH.get()
                : SoulConfig.NIGHTMARE_MOB_HEALTH.get();
        double damage = boss ? SoulConfig.NIGHTMARE_BOSS_DAMAGE.get()
                : SoulConfig.NIGHTMARE_MOB_DAMAGE.get();
        scale(mob.m_21051_(Attributes.f_22276_), MERCY_HEALTH_ID, health);
        scale(mob.m_21051_(Attributes.f_22281_), MERCY_DAMAGE_ID, damage);
        mob.m_21153_(mob.m_21233_()); // full health at the new maximum
    }

    private static void scale(@Nullable AttributeInstance attr, UUID id, double factor) {
        // A factor within 1e-6 of 1.0 would change nothing, so no modifier is created.
        if (attr == null || Math.abs(factor - 1.0) < 1.0e-6) return;
        if (attr.m_22111_(id) != null) return; // already applied
        // MULTIPLY_TOTAL multiplies the final value by one plus the amount, so an amount of factor
        // minus 1 yields factor times the value; for example, factor 0.5 gives amount -0.5 and a
        // 20-health mob ends at 10.
        attr.m_22125_(new AttributeModifier(id, "First Nightmare", factor - 1.0,
                AttributeModifier.Operation.MULTIPLY_TOTAL));
    }

    private static void finish(ServerLevel level, Mob mob, ServerPlayer owner, long runId, Vec3 pos) {
        // The boss flag comes from the tags present at this moment; MOB_TAG is added afterwards
        // and does not affect it.
        weaken(mob, mob.m_19880_().contains(BOSS_TAG));
        // Random yaw in the range 0 to 360 degrees, with pitch 0.
        mob.m_7678_(pos.f_82479_, pos.f_82480_, pos.f_82481_,
                level.m_213780_().m_188501_() * 360.0f, 0);
        // Marked persistent so the mob is not despawned.
        mob.m_21530_();
        mob.m_20049_(MOB_TAG);
        // Owner and run id go into persistent data, where owner and runId read them back.
        mob.getPersistentData().m_128362_(OWNER_KEY, owner.m_20148_());
        mob.getPersistentData().m_128356_(RUN_KEY, runId);
        mob.m_6710_(owner);
        // The mob is added only after it is fully set up, so it enters the world already tagged
        // and targeting its owner.
        level.m_7967_(mob);
    }

    private NightmareMobs() {}
}
