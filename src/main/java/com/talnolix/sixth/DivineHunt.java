package com.talnolix.sixth;

import com.talnolix.TalnoLix;
import com.talnolix.balance.HealthCap;
import com.talnolix.economy.Wallet;
import com.talnolix.entity.HauntBoss;
import com.talnolix.entity.LanternHost;
import com.talnolix.registry.ModItems;
import com.talnolix.soul.Rank;
import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Act 2 - a hunter arriving near a Divine soul is reinforced - more body,
    harder blows. Beating one pays out divine soul shards. */
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class DivineHunt {

    /** Marker for a hunter already reinforced. */
    public static final String TAG = "shadowslave_divine_hunter";

    /**
     * Fixed UUIDs let makeDivine see an existing modifier and never stack a second one.
     */
    static final UUID HEALTH =
            UUID.fromString("9d1a7e10-3b2c-4f5e-8a9b-1c2d3e4f5a01");
    static final UUID DAMAGE =
            UUID.fromString("9d1a7e10-3b2c-4f5e-8a9b-1c2d3e4f5a02");

    private DivineHunt() {}

    static boolean hunter(Mob m) {
        return m instanceof HauntBoss || m instanceof LanternHost;
    }

    /** True if the player's soul is of Divine rank or higher. */
    static boolean divine(Player p) {
        return SoulDataHelper.get(p).map(SoulData::getRank)
                .orElse(Rank.NONE).atLeast(Rank.DIVINE);
    }

    /** On join, look for a Divine player nearby in a later server task and
        reinforce the hunter if one is found. */
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        // Server side only; tagged hunters are skipped so a reload or rejoin does not reinforce
        // twice.
        if (event.getLevel().m_5776_()
                || !(event.getEntity() instanceof Mob m) || !hunter(m)
                || m.m_19880_().contains(TAG) || m.m_20194_() == null) return;
        // Deferred because the hunter has only just joined; the nearest-player search runs once it
        // is in the level.
        m.m_20194_().execute(() -> {
            // The hunter may have died or been removed before the task runs.
            if (!m.m_6084_()) return;
            Player near = m.m_9236_().m_45930_(m, 96.0D);
            if (near != null && divine(near)) makeDivine(m);
        });
    }

    /** Reinforce a hunter for a divine place. */
    public static void makeDivine(Mob m) {
        // The tag is set before any change, so a repeat call returns even if an attribute was
        // missing.
        if (m.m_19880_().contains(TAG)) return;
        m.m_20049_(TAG);

        AttributeInstance hp = m.m_21051_(Attributes.f_22276_);
        if (hp != null && hp.m_22111_(HEALTH) == null) {
            // 2x its body, within the health cap -
            // and never beneath the body it already has.
            double want = Math.min(HealthCap.cap(), m.m_21233_() * 2);
            if (want > m.m_21233_()) {
                hp.m_22125_(new AttributeModifier(HEALTH, "Divine hunt",
                        want - m.m_21233_(), AttributeModifier.Operation.ADDITION));
            }
            // Refill so the added health is not left empty.
            m.m_21153_(m.m_21233_());
        }
        AttributeInstance dmg = m.m_21051_(Attributes.f_22281_);
        if (dmg != null && dmg.m_22111_(DAMAGE) == null) {
            // +50%.
            dmg.m_22125_(new AttributeModifier(DAMAGE, "Divine hunt", 0.5D,
                    AttributeModifier.Operation.MULTIPLY_BASE));
        }
        m.m_6593_(Component.m_237110_("divine_hunt.shadowslave.name",
                m.m_7755_()).m_130940_(ChatFormatting.GOLD));
        TalnoLix.LOGGER.info("Shadow Slave: a Divine hunt: {}",
                m.m_6095_().m_20675_());
    }

    /** Beating one is worth more. */
    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        // Only a player as the source pays; kills by mobs or the environment give nothing.
        if (!(event.getEntity() instanceof Mob m)
                || !m.m_19880_().contains(TAG)
                || !(event.getSource().m_7639_()
                        instanceof ServerPlayer sp)) return;
        // Three shards per reinforced hunter, paid to the killing player.
        Wallet.give(sp, new ItemStack(ModItems.DIVINE_SOUL_SHARD.get(), 3));
        sp.m_213846_(Component.m_237115_("divine_hunt.shadowslave.slain")
                .m_130940_(ChatFormatting.GOLD));
    }
}
