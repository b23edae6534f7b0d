package com.talnolix.rift.skill;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

/**
 * The character mastery level, derived from the entire Rift path: the XP earned
 * beyond each tree's max level. Higher mastery grants stat bonuses; milestones are
 * announced and a mastery of 100 earns the "Unbroken" mark.
 */
public final class Mastery {
    private Mastery() {}

    public static final int MAX = 100;

    /** Mastery XP — the sum of XP spent ABOVE each tree's cap. Un-cappable: once a
     *  path is maxed, further funsouline still raises mastery. Nothing extra to train. */
    public static long xp(Player p) {
        long total = 0;
        for (SkillTree t : SkillData.all()) {
            // Only XP beyond the XP needed for a tree's max level counts; a tree below its cap
            // adds 0, never a negative amount.
            total += Math.max(0, SkillState.xp(p, t) - t.xpFor(t.maxLevel()));
        }
        return total;
    }

    /** XP for mastery level n: 2000 × n^1.4, rounded up. */
    public static long xpFor(int n) {
        // Level 1 needs 2000 XP; level 10 needs about 2000 × 25.12 ≈ 50238.
        return n <= 0 ? 0 : (long) Math.ceil(2_000.0 * Math.pow(n, 1.4));
    }

    public static int level(Player p) {
        long xp = xp(p);
        int l = 0;
        // Linear scan from 0, stopping at MAX, so XP past level 100 never raises the level
        // further.
        while (l < MAX && xp >= xpFor(l + 1)) {
            l++;
        }
        return l;
    }

    public static String mark(int level) {
        return level >= 100 ? "Unbroken"
                : level >= 50 ? "Ascendant"
                : level >= 25 ? "Veteran" : level >= 10 ? "Practiced" : "";
    }

    // ---- Stat bonuses (hearts + toughness) ----
    private static final UUID HP = UUID.fromString("7a1c5e02-9b44-4c1d-8d7e-5a6f2b3c0d01");
    private static final UUID TOUGH = UUID.fromString("7a1c5e02-9b44-4c1d-8d7e-5a6f2b3c0d02");

    /** Reapplies mastery stat bonuses. */
    public static void apply(ServerPlayer p) {
        // One heart of health and 0.5 toughness per 10 levels; level 25 gives +2 health and +1.0
        // toughness.
        int l = level(p);
        set(p.m_21051_(Attributes.f_22276_), HP, "ssriftbound mastery health", l / 10);
        set(p.m_21051_(Attributes.f_22285_), TOUGH, "ssriftbound mastery toughness", (l / 10) * 0.5);
    }

    private static void set(AttributeInstance inst, UUID id, String name, double amount) {
        if (inst == null) {
            return;
        }
        // The old modifier with this id is removed first so reapplying never stacks; an amount of
        // 0 leaves the attribute without one.
        inst.m_22120_(id);
        if (amount > 0) {
            inst.m_22118_(new AttributeModifier(id, name, amount, AttributeModifier.Operation.ADDITION));
        }
    }

    /** Checks for a new mastery milestone, announces it, and refreshes the bonuses. */
    public static void check(ServerPlayer p) {
        CompoundTag root = p.getPersistentData();
        // Tag type 10 is a compound; it is created when missing so the read below returns a stored
        // tag that the write then updates.
        if (!root.m_128425_("PlayerPersisted", 10)) {
            root.m_128365_("PlayerPersisted", new CompoundTag());
        }
        CompoundTag persisted = root.m_128469_("PlayerPersisted");
        int seen = persisted.m_128451_("ssr_mastery_seen");
        int now = level(p);
        // Announces only when the level rises above the highest level already seen, so losses are
        // silent and the bonuses are not refreshed here.
        if (now > seen) {
            persisted.m_128405_("ssr_mastery_seen", now);
            String mk = mark(now);
            p.m_213846_(Component.m_237113_("Mastery level " + now
                    + (mk.isEmpty() ? "" : " (" + mk + ")"))
                    .m_130940_(ChatFormatting.GOLD));
            apply(p);
        }
    }
}
