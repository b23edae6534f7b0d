/*
 * Cancels a carrying player's damage by chance: the hurt handler checks the carry, a readiness
 * time kept in the player's persistent data and a random roll, in that order, and only a winning
 * roll writes a new readiness time, zeroes the damage and moves the player.
 */
package com.talnolix.rift.memory;

import com.talnolix.memory.MemoryDef;
import com.talnolix.rift.Riftbound;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * With a Rift Anchor memory in the main inventory or offhand, any hit has a chance to be
 * cancelled: the player is thrown a short way sideways and the anchor rests for a cooldown.
 */
@Mod.EventBusSubscriber(modid = "shadowslave")
public final class AnchorEvents {

    private AnchorEvents() {
    }

    private static final String COOLDOWN_KEY = "ssriftbound_anchor_ready";
    /**
     * Compared against a float in [0, 1), so 0.15 gives a 15% chance per eligible hit.
     */
    private static final float CHANCE = 0.15f;
    /**
     * At the standard 20 ticks per second this is a 20-second rest.
     */
    private static final long COOLDOWN_TICKS = 400L;

    @SubscribeEvent
    public static void onHurt(LivingHurtEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) {
            return;
        }
        // Hits of zero or less leave early, so they never spend the cooldown.
        if (e.getAmount() <= 0f || !carriesAnchor(p)) {
            return;
        }
        long now = p.m_9236_().m_46467_();
        // The stored value is the game time at which the anchor is ready again, and any hit before
        // then keeps its damage.
        if (p.getPersistentData().m_128454_(COOLDOWN_KEY) > now) {
            return;
        }
        if (p.m_217043_().m_188501_() >= CHANCE) {
            return;
        }

        // The cooldown starts only after a winning roll, so lost rolls cost nothing.
        p.getPersistentData().m_128356_(COOLDOWN_KEY, now + COOLDOWN_TICKS);
        e.setAmount(0f);

        ServerLevel level = p.m_284548_();
        // Two random components in [-0.5, 0.5) are normalized and then scaled by 4, so (0.3, -0.4)
        // becomes (2.4, -3.2), a 4-block horizontal offset at the same height.
        Vec3 dir = new Vec3(p.m_217043_().m_188500_() - 0.5, 0, p.m_217043_().m_188500_() - 0.5)
                .m_82541_().m_82490_(4.0);
        level.m_8767_(ParticleTypes.f_123789_, p.m_20185_(), p.m_20186_() + 1.0, p.m_20189_(),
                40, 0.4, 0.8, 0.4, 0.2);
        p.m_20984_(p.m_20185_() + dir.f_82479_, p.m_20186_(), p.m_20189_() + dir.f_82481_, true);
        level.m_5594_(null, p.m_20183_(), SoundEvents.f_11852_,
                SoundSource.PLAYERS, 1.0f, 1.4f);
    }

    private static boolean carriesAnchor(ServerPlayer p) {
        for (ItemStack s : p.m_150109_().f_35974_) {
            if (isAnchor(s)) {
                return true;
            }
        }
        for (ItemStack s : p.m_150109_().f_35976_) {
            if (isAnchor(s)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isAnchor(ItemStack s) {
        return !s.m_41619_() && MemoryDef.isMemory(s)
                && Riftbound.RIFT_ANCHOR.equals(MemoryDef.memoryId(s));
    }
}
