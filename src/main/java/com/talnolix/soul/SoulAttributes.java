package com.talnolix.soul;

import com.talnolix.aspect.Aspects;
import com.talnolix.clan.ClanPerks;
import com.talnolix.memory.CharmSlots;
import com.talnolix.trait.Traits;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Keeps the soul core's attribute effects in sync with the player's rank and
 * core state: fill-based bonus health and damage, the Iron Oath aspect's armor
 * from the Sleeper rank on, and the clan Valor perk's toughness and knockback resistance.
 */
public final class SoulAttributes {

    /**
     * Fixed ids let each apply call remove the previous modifier before adding a new one. Changing
     * an id would leave old bonuses stuck on existing players.
     */
    private static final UUID HEALTH_ID = UUID.fromString("6f1c2b9e-5a0d-4c3e-9b71-3d2a8e4f1c01");
    private static final UUID DAMAGE_ID = UUID.fromString("6f1c2b9e-5a0d-4c3e-9b71-3d2a8e4f1c02");
    private static final UUID IRON_OATH_ARMOR_ID = UUID.fromString("6f1c2b9e-5a0d-4c3e-9b71-3d2a8e4f1c03");

    /** Armor granted by the Iron Oath aspect at or above the Sleeper rank. */
    private static final double IRON_OATH_ARMOR = 4.0D;

    private static final UUID VALOR_TOUGHNESS_ID = UUID.fromString("6f1c2b9e-5a0d-4c3e-9b71-3d2a8e4f1c04");
    private static final UUID VALOR_KNOCKBACK_ID = UUID.fromString("6f1c2b9e-5a0d-4c3e-9b71-3d2a8e4f1c05");

    /** Reapply all rank-gated attribute bonuses for the player. */
    public static void apply(ServerPlayer player, SoulData data) {
        Rank rank = data.getRank();
        // Fill is worked out once and feeds both the health and damage bonuses.
        double fill = SoulStats.fill(data.getFragments(), SoulStats.capacity(rank));

        set(player.m_21051_(Attributes.f_22276_), HEALTH_ID, "Soul core health",
                SoulStats.healthBonus(rank, fill));
        set(player.m_21051_(Attributes.f_22281_), DAMAGE_ID, "Soul core damage",
                SoulStats.damageBonus(rank, fill));

        boolean ironOath = Aspects.IRON_OATH.equals(data.getAspect())
                && rank.atLeast(Rank.SLEEPER);
        set(player.m_21051_(Attributes.f_22284_), IRON_OATH_ARMOR_ID, "Iron Oath armor",
                ironOath ? IRON_OATH_ARMOR : 0D);

        // Clan Valor — toughness + knockback resistance.
        boolean valor = ClanPerks.is(data, ClanPerks.VALOR);
        set(player.m_21051_(Attributes.f_22285_), VALOR_TOUGHNESS_ID, "Clan Valor toughness",
                valor ? 2D : 0D);
        set(player.m_21051_(Attributes.f_22278_), VALOR_KNOCKBACK_ID,
                "Clan Valor knockback", valor ? 0.1D : 0D);

        // Traits and charm slots apply their own modifiers after the core ones.
        Traits.applyAttributes(player, data);
        CharmSlots.applyAttributes(player, data);

        // A lowered max health must not leave current health above the new maximum.
        if (player.m_21223_() > player.m_21233_()) {
            player.m_21153_(player.m_21233_());
        }
    }

    /**
     * Removal always happens first, so repeated calls never stack. An amount of zero or less just
     * clears the bonus.
     */
    private static void set(AttributeInstance instance, UUID id, String name, double amount) {
        // A player without this attribute is skipped.
        if (instance == null) {
            return;
        }
        instance.m_22120_(id);
        if (amount > 0D) {
            instance.m_22125_(
                    new AttributeModifier(id, name, amount, AttributeModifier.Operation.ADDITION));
        }
    }

    private SoulAttributes() {
    }
}
