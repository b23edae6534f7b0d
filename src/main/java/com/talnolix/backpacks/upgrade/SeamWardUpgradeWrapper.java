/*
 * Prevents a player's death by spending one totem-tagged item from a live backpack ward. On each
 * tick a wrapper marks itself in the static TRACKER under its carrier's id with the current time.
 * The onDeath handler asks the tracker for wards still fresh at the time of death, extracts a
 * totem from the first one that yields one, restores the player and cancels the event. A ward that
 * the tracker does not report as fresh is not consulted, and damage sources tagged
 * DamageTypeTags.f_268738_ bypass the ward.
 */
package com.talnolix.backpacks.upgrade;

import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.items.IItemHandler;
import net.p3pp3rf1y.sophisticatedcore.api.IStorageWrapper;
import net.p3pp3rf1y.sophisticatedcore.upgrades.ITickableUpgrade;
import net.p3pp3rf1y.sophisticatedcore.upgrades.UpgradeType;
import net.p3pp3rf1y.sophisticatedcore.upgrades.UpgradeWrapperBase;

/**
 * Spends a totem from the backpack to prevent a player's death. The wrapper
 * marks its carrier every tick so the death handler can find live wards.
 */
public class SeamWardUpgradeWrapper extends UpgradeWrapperBase<SeamWardUpgradeWrapper, SimpleUpgradeItem<SeamWardUpgradeWrapper>> implements ITickableUpgrade {
    public static final UpgradeType<SeamWardUpgradeWrapper> TYPE = new UpgradeType<>(SeamWardUpgradeWrapper::new);
    public static final TagKey<Item> TOTEMS =
            Backpacks.tag("seam_ward_totems");

    /**
     * Static and shared by all instances; tick writes it and onDeath reads it.
     */
    static final Backpacks.Tracker<SeamWardUpgradeWrapper> TRACKER =
            new Backpacks.Tracker<>();

    public SeamWardUpgradeWrapper(IStorageWrapper w, ItemStack upgrade, Consumer<ItemStack> save) {
        super(w, upgrade, save);
    }

    @Override
    public void tick(@Nullable Entity entity, Level level, BlockPos pos) {
        // Marks only when f_46443_ is false and only for ServerPlayer carriers.
        if (!level.f_46443_ && entity instanceof ServerPlayer player) {
            TRACKER.mark(player.m_20148_(), this, level.m_46467_());
        }
    }

    /**
     * Lets the static death handler reach each ward's backpack contents.
     */
    IItemHandler inventory() {
        return Backpacks.inventory(storageWrapper);
    }

    public static final class Events {
        private Events() {}

        /**
         * LOW priority lets handlers registered at higher priorities run first.
         */
        @SubscribeEvent(priority = EventPriority.LOW)
        public static void onDeath(LivingDeathEvent event) {
            // Ignores deaths of anything but a ServerPlayer, and any source tagged f_268738_.
            if (!(event.getEntity() instanceof ServerPlayer player)
                    || event.getSource().m_269533_(DamageTypeTags.f_268738_)) {
                return;
            }
            long now = player.m_9236_().m_46467_();
            // Wards are tried in the tracker's order; only the first with an extractable totem is
            // spent, and the others keep theirs.
            for (SeamWardUpgradeWrapper w : TRACKER.fresh(player.m_20148_(), now)) {
                IItemHandler inv = w.inventory();
                int slot = Backpacks.findSlot(inv, TOTEMS);
                if (slot < 0) {
                    continue;
                }
                // a totem that cannot be extracted does not count
                if (inv.extractItem(slot, 1, false).m_41619_()) {
                    continue;
                }

                // Sets health to 6.0 and calls m_21219_, then adds three effects for 200, 200 and
                // 400 ticks, each at amplifier 1.
                player.m_21153_(6.0f);
                player.m_21219_();
                player.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 200, 1));
                player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 200, 1));
                player.m_7292_(new MobEffectInstance(MobEffects.f_19617_, 400, 1));
                player.m_9236_().m_7605_(player, (byte) 35); // totem animation

                // Cancelling the event is what keeps the player alive. If no ward yields a totem,
                // the loop ends without cancelling and the death goes ahead.
                event.setCanceled(true);
                return;
            }
        }
    }
}
