package com.talnolix.seventh;

import com.talnolix.config.SoulConfig;

import java.util.Collection;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Scales mobs with the rebirths of the players fighting them: a configurable
 * share of extra health and attack damage per rebirth.
 */
public final class RebornScaling {
    private RebornScaling() {}

    private static final UUID HEALTH = UUID.fromString("5e7e0041-4b3a-4c1e-9a30-7d0b8c3a1e11");
    private static final UUID DAMAGE = UUID.fromString("5e7e0041-4b3a-4c1e-9a30-7d0b8c3a1e12");

    /** The highest rebirth count among the online fighters. */
    public static int strongest(MinecraftServer server, Collection<UUID> fighters) {
        int deepest = 0;
        for (UUID id : fighters) {
            // Fighters who are offline are ignored. With none online, the result is 0.
            ServerPlayer fighter = server.m_6846_().m_11259_(id);
            if (fighter != null) {
                deepest = Math.max(deepest, Rebirth.count(fighter));
            }
        }
        return deepest;
    }

    /** Adds health and damage modifiers scaled by {@code rebirths}, once per mob. */
    public static void apply(Mob mob, int rebirths) {
        if (rebirths <= 0) {
            return;
        }
        // If the config is not loaded yet, the defaults are used: 8% health and 5% damage per
        // rebirth.
        double healthPer, damagePer;
        try {
            healthPer = SoulConfig.REBIRTH_SCALE_HEALTH.get();
            damagePer = SoulConfig.REBIRTH_SCALE_DAMAGE.get();
        } catch (IllegalStateException configNotLoaded) {
            healthPer = 0.08;
            damagePer = 0.05;
        }
        AttributeInstance health = mob.m_21051_(Attributes.f_22276_);
        // The fixed modifier UUID means a mob is scaled only once. Later calls with a higher count
        // do not stack or update it.
        if (health != null && healthPer > 0 && health.m_22111_(HEALTH) == null) {
            // MULTIPLY_TOTAL scales the final value. For example, 5 rebirths at 0.08 is +40%, so
            // 20 health becomes 28.
            health.m_22125_(new AttributeModifier(HEALTH, "Reborn foes",
                healthPer * rebirths, AttributeModifier.Operation.MULTIPLY_TOTAL));
            // Heals the mob to its new maximum so that it does not spawn part-damaged.
            mob.m_21153_(mob.m_21233_());
        }
        AttributeInstance damage = mob.m_21051_(Attributes.f_22281_);
        if (damage != null && damagePer > 0 && damage.m_22111_(DAMAGE) == null) {
            damage.m_22125_(new AttributeModifier(DAMAGE, "Reborn foes",
                damagePer * rebirths, AttributeModifier.Operation.MULTIPLY_TOTAL));
        }
        // Remember the rebirth count the mob was scaled for.
        mob.getPersistentData().m_128405_("shadowslave_reborn_scaled", rebirths);
    }
}
