package com.talnolix.backpacks.upgrade;

import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.p3pp3rf1y.sophisticatedcore.api.IStorageWrapper;
import net.p3pp3rf1y.sophisticatedcore.upgrades.ITickableUpgrade;
import net.p3pp3rf1y.sophisticatedcore.upgrades.UpgradeType;
import net.p3pp3rf1y.sophisticatedcore.upgrades.UpgradeWrapperBase;

/**
 * The Adaptive Lining upgrade. Each server tick it is ticked while carried by a player, it records
 * that player in {@link #TRACKER}; {@link #isLined} reports whether such a mark is still fresh.
 */
public class AdaptiveLiningUpgradeWrapper
        extends UpgradeWrapperBase<AdaptiveLiningUpgradeWrapper, SimpleUpgradeItem<AdaptiveLiningUpgradeWrapper>>
        implements ITickableUpgrade {

    public static final UpgradeType<AdaptiveLiningUpgradeWrapper> TYPE =
            new UpgradeType<>(AdaptiveLiningUpgradeWrapper::new);

    /** Per-upgrade instance of the shared freshness tracker (keyed by wearer UUID, then the upgrade). */
    static final Backpacks.Tracker<AdaptiveLiningUpgradeWrapper> TRACKER = new Backpacks.Tracker<>();

    public AdaptiveLiningUpgradeWrapper(IStorageWrapper storageWrapper, ItemStack upgradeStack,
                                        Consumer<ItemStack> upgradeSaveHandler) {
        super(storageWrapper, upgradeStack, upgradeSaveHandler);
    }

    @Override
    public void tick(@Nullable Entity entity, Level level, BlockPos pos) {
        // Client-side ticks and any holder that is not a server player, such as a placed backpack
        // with a null entity, are ignored.
        if (level.f_46443_ || !(entity instanceof ServerPlayer player)) {
            return;
        }
        // Stores the current game time for this wrapper instance under the player's UUID.
        TRACKER.mark(player.m_20148_(), this, level.m_46467_());
    }

    /** Whether this player carried the upgrade within the carry window. */
    public static boolean isLined(Player player) {
        // Compares against the game time of the player's current level. A player with no marks
        // reads as not lined.
        return TRACKER.any(player.m_20148_(), player.m_9236_().m_46467_());
    }
}
