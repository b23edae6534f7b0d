/*
 * Upgrade item that returns the UpgradeType it was built with, passes the count-limit config
 * straight to UpgradeItemBase, and declares no conflicts with other upgrades.
 */
package com.talnolix.backpacks.upgrade;

import java.util.List;

import net.p3pp3rf1y.sophisticatedcore.upgrades.IUpgradeCountLimitConfig;
import net.p3pp3rf1y.sophisticatedcore.upgrades.IUpgradeItem;
import net.p3pp3rf1y.sophisticatedcore.upgrades.IUpgradeWrapper;
import net.p3pp3rf1y.sophisticatedcore.upgrades.UpgradeItemBase;
import net.p3pp3rf1y.sophisticatedcore.upgrades.UpgradeType;

/**
 * Basic item that carries a Sophisticated Backpacks upgrade type, with no conflicts with other upgrades.
 */
public class SimpleUpgradeItem<W extends IUpgradeWrapper> extends UpgradeItemBase<W> {

    /**
     * Fixed at construction, so getType returns the same instance on every call.
     */
    private final UpgradeType<W> type;

    public SimpleUpgradeItem(UpgradeType<W> type, IUpgradeCountLimitConfig countConfig) {
        super(countConfig);
        this.type = type;
    }

    @Override
    public UpgradeType<W> getType() {
        return type;
    }

    @Override
    public List<IUpgradeItem.UpgradeConflictDefinition> getUpgradeConflicts() {
        // An empty list means no other upgrade is ever reported as clashing with this one.
        return List.of();
    }
}
