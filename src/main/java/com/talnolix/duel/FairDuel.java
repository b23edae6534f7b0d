package com.talnolix.duel;

import com.talnolix.aspect.Abilities;
import com.talnolix.soul.Rank;
import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Fair duels lower the stronger duelist's rank to the weaker one's for the fight and restore
 * the true rank afterwards.
 */
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class FairDuel {
    public static final String TRUE_RANK = "shadowslave_duel_true_rank";

    private FairDuel() {}

    /**
     * Data under the persisted player tag is kept across death, so a saved true rank survives
     * dying in the duel.
     */
    static CompoundTag persisted(Player p) {
        CompoundTag root = p.getPersistentData();
        if (!root.contains(Player.PERSISTED_NBT_TAG)) {
            root.put(Player.PERSISTED_NBT_TAG, new CompoundTag());
        }
        return root.getCompound(Player.PERSISTED_NBT_TAG);
    }

    public static Rank rank(ServerPlayer p) {
        return SoulDataHelper.get(p).map(SoulData::getRank).orElse(Rank.NONE);
    }

    /** Sets both duelists to the lower of their two ranks, saving each changed player's true rank. */
    public static Rank lower(ServerPlayer a, ServerPlayer b) {
        Rank ra = rank(a), rb = rank(b);
        // Lower ordinal counts as the lower rank; on a tie the first duelist's rank is used.
        Rank low = ra.ordinal() <= rb.ordinal() ? ra : rb;
        for (ServerPlayer p : List.of(a, b)) {
            Rank r = rank(p);
            if (r == low) continue; // already at the lower rank
            // Only the first saved rank is kept, so lowering a player again before a restore
            // cannot overwrite the true rank with an already lowered one.
            if (!persisted(p).contains(TRUE_RANK)) {
                persisted(p).putString(TRUE_RANK, r.id()); // keep the first saved rank
            }
            SoulDataHelper.modify(p, d -> d.setRank(low));
            SoulDataHelper.refresh(p);
            p.sendSystemMessage(Component.translatable("duel.shadowslave.fair.lowered",
                    Component.translatable(low.translationKey()))
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
        }
        return low;
    }

    /** Restores the true rank saved by {@link #lower}, if any. */
    public static void restore(ServerPlayer p) {
        CompoundTag per = persisted(p);
        if (!per.contains(TRUE_RANK)) return;
        Rank r = Rank.byId(per.getString(TRUE_RANK));
        // The saved rank is removed before it is applied, so a NONE or unknown saved id is dropped
        // without changing the rank.
        per.remove(TRUE_RANK);
        if (r == Rank.NONE) return;
        SoulDataHelper.modify(p, d -> d.setRank(r));
        SoulDataHelper.refresh(p);
        p.sendSystemMessage(Component.translatable("duel.shadowslave.fair.restored",
                Component.translatable(r.translationKey()))
                .withStyle(ChatFormatting.GRAY));
    }

    /** Clears harmful effects, fire and freezing, and refills health, food and abilities. */
    public static void heal(ServerPlayer p) {
        if (!p.isAlive()) return;
        // Iterates over a copy because removing effects changes the live collection.
        for (MobEffectInstance e : List.copyOf(p.getActiveEffects())) {
            if (e.getEffect().getCategory() == MobEffectCategory.HARMFUL) {
                p.removeEffect(e.getEffect());
            }
        }
        p.clearFire();
        p.setTicksFrozen(0);
        p.setHealth(p.getMaxHealth());
        p.getFoodData().setFoodLevel(20);
        p.getFoodData().setSaturation(20.0f);
        Abilities.refill(p);
    }

    /** Restores a rank still lowered from a duel when the player logs in outside a duel. */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Players still in a duel keep their lowered rank; anyone else gets a leftover saved rank
        // restored, for example after logging out during a fair duel.
        if (event.getEntity() instanceof ServerPlayer sp && !Duels.inDuel(sp.getUUID())) {
            restore(sp);
        }
    }
}
