package com.talnolix.dream.entity;

import com.talnolix.entity.HornedBeast;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Ravager;
import net.minecraft.world.level.Level;

/**
 * A warden of the gates: a tougher, heavier horned beast that never despawns.
 */
public class GateWarden extends HornedBeast {

    public GateWarden(EntityType<? extends Ravager> type, Level level) {
        super(type, level);
        // A high experience reward matches the tougher stats.
        f_21364_ = 120;
    }

    public static AttributeSupplier.Builder createWardenAttributes() {
        // Starts from the base beast attributes and overrides health, attack, armour and follow
        // range.
        return HornedBeast.createBeastAttributes()
                .m_22268_(Attributes.f_22276_, 260.0)
                .m_22268_(Attributes.f_22281_, 13.0)
                .m_22268_(Attributes.f_22284_, 8.0)
                .m_22268_(Attributes.f_22277_, 40.0);
    }

    /** Never despawns, however far away the players are. */
    @Override
    public boolean m_6785_(double distanceToClosestPlayer) {
        // Returning false means the Warden is never removed by distance despawning.
        return false;
    }
}
