package com.talnolix.rift.entity;

import com.talnolix.rift.RiftConfig;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

/**
 * Base for front monsters. Subclasses may opt in to scaling their health and
 * damage to the ranks of nearby players.
 */
public abstract class FrontMonster extends RiftMonster {

    protected FrontMonster(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Runs on the server once a second, on ticks 1, 21, 41 and so on, until scaling succeeds.
        if (!m_9236_().f_46443_ && f_19797_ % 20 == 1 && scalesWithRank()
                && RiftConfig.BLIGHT_SCALING.get()) {
            scaleOnce();
        }
    }

    /**
     * Whether this monster scales its max health and attack damage by the
     * average rank of non-spectator players within 48 blocks. The scaling is
     * applied once, the first time such players are found.
     */
    protected boolean scalesWithRank() { return false; }

    private static final java.util.UUID SCALE_HEALTH =
            java.util.UUID.fromString("5b0f6c1e-31a7-4c0e-9a55-6f3a2d1c0b01");
    private static final java.util.UUID SCALE_DAMAGE =
            java.util.UUID.fromString("5b0f6c1e-31a7-4c0e-9a55-6f3a2d1c0b02");
    private static final double SEARCH = 48.0;

    private void scaleOnce() {
        net.minecraft.world.entity.ai.attributes.AttributeInstance hp =
                m_21051_(net.minecraft.world.entity.ai.attributes.Attributes.f_22276_);
        // The health modifier's presence marks scaling as done, so it is applied at most once.
        if (hp == null || hp.m_22111_(SCALE_HEALTH) != null) return;
        double sum = 0;
        int n = 0;
        for (var p : m_9236_().m_6907_()) {
            if (p instanceof net.minecraft.server.level.ServerPlayer sp
                    && !sp.m_5833_() && sp.m_20280_(this) <= SEARCH * SEARCH) {
                // Players without soul data count as the lowest rank.
                int ord = com.talnolix.soul.SoulDataHelper.get(sp)
                        .map(d -> d.getRank().ordinal())
                        .orElse(com.talnolix.soul.Rank.SLEEPER.ordinal());
                sum += ord;
                n++;
            }
        }
        // With no players in range it returns unscaled and retries next second.
        if (n == 0) return;
        double steps = sum / n - com.talnolix.soul.Rank.SLEEPER.ordinal();
        // The multiplier is floored at half; with MULTIPLY_TOTAL the stored value is the factor
        // minus one. E.g. average two steps above base at 0.25 per rank gives 1.5, stored as 0.5.
        double mult = Math.max(0.5, 1.0 + steps * RiftConfig.BLIGHT_SCALE_PER_RANK.get()) - 1.0;
        hp.m_22125_(new net.minecraft.world.entity.ai.attributes.AttributeModifier(
                SCALE_HEALTH, "ssriftbound.rank_health", mult,
                net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.MULTIPLY_TOTAL));
        var dmg = m_21051_(net.minecraft.world.entity.ai.attributes.Attributes.f_22281_);
        if (dmg != null && dmg.m_22111_(SCALE_DAMAGE) == null) {
            dmg.m_22125_(new net.minecraft.world.entity.ai.attributes.AttributeModifier(
                    SCALE_DAMAGE, "ssriftbound.rank_damage", mult,
                    net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.MULTIPLY_TOTAL));
        }
        // Heals to the new max, so scaling never leaves the monster partly damaged.
        m_21153_(m_21233_()); // heal to the scaled max
    }
}
