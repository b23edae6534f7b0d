// Stand-in for Sophisticated Core: only the members this mod calls.
package net.p3pp3rf1y.sophisticatedcore.upgrades;

import net.minecraft.network.chat.Component;

/** Upgrades limited together. */
public class UpgradeGroup {
    public static final UpgradeGroup NONE = new UpgradeGroup("none", Component.m_237119_());
    private final String name;
    private final Component translName;

    public UpgradeGroup(String name, Component translName) { this.name = name; this.translName = translName; }
}
