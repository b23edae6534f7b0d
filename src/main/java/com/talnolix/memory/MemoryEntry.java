package com.talnolix.memory;

import com.talnolix.config.SoulConfig;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * One memory inside the vault.
 *
 * save() and load() write and read the same keys. The crafted data ("crafted" + "name") and the
 * other optional parts are only written when present, so a plain memory's entry stays small.
 *
 * Accretion raises {@link #level} from 1 to 5 within a tier; {@link #xp} fills toward the next
 * level, which costs ACCRETION_LEVEL_BASE × tier × level.
 */
public class MemoryEntry {

    /** The highest tier a memory can reach. */
    public static final int MAX_TIER = 8;
    /** Named tiers: 5 supreme, 6 sacred, 7 divine. */
    public static final int SUPREME_TIER = 5;
    public static final int SACRED_TIER = 6;
    public static final int DIVINE_TIER = 7;
    /** A tier levels 1 through this. */
    public static final int MAX_LEVEL = 5;

    public final ResourceLocation id;
    public final ResourceLocation item;
    public int tier;
    public int level = 1;                 // accretion level 1..5
    public int xp = 0;                    // progress toward the next level
    public long nonce;                    // summon token

    /** Crafted Memories carry their item tag and a custom name. */
    @Nullable public CompoundTag crafted;
    @Nullable public String name;

    /** Whether this Memory sits in a charm slot. */
    public boolean charmSlotted;

    /** Whether this Memory counts as a charm. */
    public boolean charm;

    /** Provision Memories: when they recharge and the length of a full recharge. */
    public boolean provision;
    public long rechargeUntil;
    public int rechargeTotal;

    /** Optional mutable state, only saved when non-empty. */
    @Nullable public ListTag inscriptions;
    @Nullable public CompoundTag enchantEdits;

    /** An aspect imprinted on this Memory, and its slot (0-4). */
    @Nullable public ResourceLocation imprintAspect;
    public int imprintSlot;

    public MemoryEntry(ResourceLocation id, ResourceLocation item, int tier, long nonce) {
        this.id = id;
        this.item = item;
        // The tier is clamped to 1..8, so a missing or zero "tier" on load becomes tier 1.
        this.tier = Math.max(1, Math.min(MAX_TIER, tier));
        this.nonce = nonce;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("id", id.toString());
        tag.m_128359_("item", item.toString());
        tag.m_128405_("tier", tier);
        tag.m_128405_("level", level);
        tag.m_128405_("xp", xp);
        tag.m_128356_("nonce", nonce);
        // Only true is written, since a missing key reads back as false on load.
        if (charmSlotted) tag.m_128379_("charm_slotted", true);
        if (crafted != null) {
            tag.m_128365_("crafted", crafted.m_6426_());
            // A name is only saved together with crafted data; a name on a plain memory is not
            // saved.
            if (name != null) tag.m_128359_("name", name);
        }
        if (provision) {                      // recharge keys are only written for provisions
            tag.m_128379_("provision", true);
            tag.m_128356_("recharge_until", rechargeUntil);
            tag.m_128405_("recharge_total", rechargeTotal);
        }
        if (inscriptions != null && !inscriptions.isEmpty())
            tag.m_128365_("inscriptions", inscriptions.m_6426_());
        if (enchantEdits != null && !enchantEdits.m_128456_())
            tag.m_128365_("enchant_edits", enchantEdits.m_6426_());
        if (imprintAspect != null) {
            tag.m_128359_("imprint_aspect", imprintAspect.toString());
            tag.m_128405_("imprint_slot", imprintSlot);
        }
        return tag;
    }

    /** Null if the id or the item doesn't parse. */
    @Nullable
    public static MemoryEntry load(CompoundTag tag) {
        ResourceLocation id = ResourceLocation.m_135820_(tag.m_128461_("id"));
        ResourceLocation item = ResourceLocation.m_135820_(tag.m_128461_("item"));
        if (id == null || item == null) return null;
        MemoryEntry e = new MemoryEntry(id, item, tag.m_128451_("tier"), tag.m_128454_("nonce"));
        // An entry saved without "level" loads at level 1 rather than 0, and the value is clamped
        // to 1..5.
        e.level = Math.max(1, Math.min(MAX_LEVEL, tag.m_128441_("level") ? tag.m_128451_("level") : 1));
        e.xp = Math.max(0, tag.m_128451_("xp"));
        e.charmSlotted = tag.m_128471_("charm_slotted");
        // "charm" is read here, but save never writes it, so it is false after any round trip
        // through save.
        e.charm = tag.m_128471_("charm");
        if (tag.m_128441_("crafted")) {
            e.crafted = tag.m_128469_("crafted");
            e.name = tag.m_128441_("name") ? tag.m_128461_("name") : null;
        }
        e.provision = tag.m_128471_("provision");
        // For a non-provision entry the keys are absent and these read as 0.
        e.rechargeUntil = tag.m_128454_("recharge_until");
        e.rechargeTotal = tag.m_128451_("recharge_total");
        // Type 10 is a compound tag, so only inscriptions stored as a list of compounds are read.
        if (tag.m_128441_("inscriptions")) e.inscriptions = tag.m_128437_("inscriptions", 10);
        if (tag.m_128441_("enchant_edits")) e.enchantEdits = tag.m_128469_("enchant_edits");
        if (tag.m_128441_("imprint_aspect")) {
            e.imprintAspect = ResourceLocation.m_135820_(tag.m_128461_("imprint_aspect"));
            // An imprint slot outside 0..4 is clamped into that range.
            e.imprintSlot = Math.max(0, Math.min(4, tag.m_128451_("imprint_slot")));
        }
        return e;
    }

    /** XP needed for the next level; 0 at the maximum level. */
    public int xpToNext() { return level >= MAX_LEVEL ? 0 : xpToNext(tier, level); }

    /** Accretion cost for the NEXT level of a tier — read live from ACCRETION_LEVEL_BASE. */
    public static int xpToNext(int tier, int level) {
        int base;
        try { base = SoulConfig.ACCRETION_LEVEL_BASE.get(); }
        catch (IllegalStateException notLoaded) { base = 50; }   // read before the config loads
        return base * tier * level;
    }

    /** At the maximum level with a tier still to climb. */
    public boolean readyToReforge() { return level >= MAX_LEVEL && tier < MAX_TIER; }

    /** The per-tier base multiplier; each level above 1 adds 10%. */
    public static double power(int tier, int level) {
        // A tier outside 2..8 gets a base of 1.0.
        double base = switch (tier) {
            case 2 -> 1.5; case 3 -> 2.1; case 4 -> 2.8; case 5 -> 3.6;
            case 6 -> 4.8; case 7 -> 6.6; case 8 -> 10.0; default -> 1.0;
        };
        // Tier 5 at level 3 gives 3.6 × 1.2 = 4.32.
        return base * (1.0 + 0.10 * (level - 1));
    }

    public double power() { return power(tier, level); }

    public boolean isCrafted() { return crafted != null; }

    /** The name a tooltip shows: the custom name for crafted work, the translated name otherwise. */
    public Component displayName() {
        // A custom name only shows on crafted work; otherwise the translated name is used.
        if (crafted != null && name != null) return Component.m_237113_(name);
        return Component.m_237115_(MemoryDef.nameKey(id));
    }

}
