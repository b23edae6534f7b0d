package com.talnolix.forge;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;

/** Full armor sets, recognised by the tier of each worn piece; plain and corrupted pieces count toward the same set. */
public enum FallenSet {
    SHOREBOUND("shorebound"), STEPPEWALKER("steppewalker"), BASTION("bastion"),
    SKYCHAIN("skychain"), GRAVEWARDEN("gravewarden"), DEEPDELVER("deepdelver"),
    RAVENBOUND("ravenbound"), RIFTBREAKER("riftbreaker"), HOPEFORGED("hopeforged"),
    FROSTWARDEN("frostwarden"), VALORGUARD("valorguard"), SONGWEAVE("songweave"),
    GODBONE("godbone"), GODSLAYER("godslayer");

    private final String id;

    FallenSet(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    /** 0 = not worn in full, 1 = worn in full, 2 = every piece corrupted. */
    public int level(Player player) {
        // Starts true and is ANDed with each piece's flag, so a single plain piece drops the
        // result to level 1.
        boolean corrupted = true;
        for (EquipmentSlot slot : PIECES) {
            // An empty or foreign item in any of the four slots means the set is not worn.
            if (!(player.m_6844_(slot).m_41720_() instanceof ForgedArmorItem piece)) {
                return 0;
            }
            // The piece's armor material must be a ForgedTier that maps back to this set; pieces
            // of other sets do not count.
            if (!(piece.m_40401_() instanceof ForgedTier tier && tier.fallenSet() == this)) {
                return 0;
            }
            corrupted &= tier.corrupted();
        }
        return corrupted ? 2 : 1;
    }

    public boolean worn(Player player) {
        return level(player) > 0;
    }

    private static final EquipmentSlot[] PIECES = {
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET
    };
}
