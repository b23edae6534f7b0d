/*
 * Enum whose constants hold every stat for one Forged tier, set through three constructors. The
 * four-argument fallen-set constructor and the thirteen-argument plain constructor both delegate
 * to the full one. The full constructor stores the values and creates a private Tool view, which
 * reads them back through the enum's getters on each call. ForgedTier.of maps such a view back to
 * its constant. Armor durability multiplies a per-type table by the tier's multiplier, while
 * defense comes from a boots-first array.
 */
package com.talnolix.forge;

import com.talnolix.registry.ModItems;

import java.util.function.Supplier;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.ItemLike;

import org.jetbrains.annotations.Nullable;

//Progression tiers and fallen-soul sets for Forged gear. Each constant is an
//armor material and, through tool(), a tool tier with the same values.
//Fallen-soul sets may have a corrupted variant with stronger stats.
public enum ForgedTier implements ArmorMaterial {

    /**
     * Plain-constructor arguments: id, repair, level, uses, speed, damage, enchantment, defense
     * (boots, leggings, chestplate, helmet), durability multiplier, toughness, equip sound, spear
     * damage, bow damage.
     */
    HUNTERS("hunters", ModItems.DORMANT_SOUL_CRYSTAL::get, 2, 750, 7.0f, 2.5f, 14,
            new int[]{2, 5, 7, 3}, 22, 1.0f, SoundEvents.f_11678_, 8.0f, 0.5f),
    SHARDFORGED("shardforged", ModItems.AWAKENED_SOUL_CRYSTAL::get, 3, 2000, 8.0f, 3.0f, 12,
            new int[]{3, 6, 8, 3}, 40, 2.0f, SoundEvents.f_11673_, 9.0f, 1.0f),
    /**
     * Each fallen-set tier has identical stats and differs only in its set and repair item, since
     * the four-argument constructor picks every value from the corrupted flag.
     */
    SHOREBOUND(  "shorebound",   ModItems.FALLEN_SOUL_CRYSTAL::get,   FallenSet.SHOREBOUND,   false),
    STEPPEWALKER("steppewalker", ModItems.FALLEN_SOUL_CRYSTAL::get,   FallenSet.STEPPEWALKER, false),
    BASTION(     "bastion",      ModItems.FALLEN_SOUL_CRYSTAL::get,   FallenSet.BASTION,      false),
    SKYCHAIN(    "skychain",     ModItems.FALLEN_SOUL_CRYSTAL::get,   FallenSet.SKYCHAIN,     false),
    /**
     * Corrupted variants take the same set as their plain twin but are repaired with the corrupted
     * crystal and get the higher stats.
     */
    CORRUPTED_SHOREBOUND(  "corrupted_shorebound",   ModItems.CORRUPTED_SOUL_CRYSTAL::get, FallenSet.SHOREBOUND,   true),
    CORRUPTED_STEPPEWALKER("corrupted_steppewalker", ModItems.CORRUPTED_SOUL_CRYSTAL::get, FallenSet.STEPPEWALKER, true),
    CORRUPTED_BASTION(     "corrupted_bastion",      ModItems.CORRUPTED_SOUL_CRYSTAL::get, FallenSet.BASTION,      true),
    CORRUPTED_SKYCHAIN(    "corrupted_skychain",     ModItems.CORRUPTED_SOUL_CRYSTAL::get, FallenSet.SKYCHAIN,     true),
    GRAVEWARDEN(  "gravewarden",   ModItems.FALLEN_SOUL_CRYSTAL::get, FallenSet.GRAVEWARDEN,   false),
    DEEPDELVER(   "deepdelver",    ModItems.FALLEN_SOUL_CRYSTAL::get, FallenSet.DEEPDELVER,    false),
    RAVENBOUND(   "ravenbound",    ModItems.FALLEN_SOUL_CRYSTAL::get, FallenSet.RAVENBOUND,    false),
    CORRUPTED_GRAVEWARDEN(   "corrupted_gravewarden",   ModItems.CORRUPTED_SOUL_CRYSTAL::get, FallenSet.GRAVEWARDEN,  true),
    CORRUPTED_DEEPDELVER(    "corrupted_deepdelver",    ModItems.CORRUPTED_SOUL_CRYSTAL::get, FallenSet.DEEPDELVER,   true),
    CORRUPTED_RAVENBOUND(    "corrupted_ravenbound",    ModItems.CORRUPTED_SOUL_CRYSTAL::get, FallenSet.RAVENBOUND,   true),
    RIFTBREAKER(  "riftbreaker",  ModItems.FALLEN_SOUL_CRYSTAL::get,     FallenSet.RIFTBREAKER,   false),
    CORRUPTED_RIFTBREAKER("corrupted_riftbreaker", ModItems.CORRUPTED_SOUL_CRYSTAL::get, FallenSet.RIFTBREAKER, true),
    HOPEFORGED(   "hopeforged",   ModItems.FALLEN_SOUL_CRYSTAL::get,     FallenSet.HOPEFORGED,    false),
    CORRUPTED_HOPEFORGED("corrupted_hopeforged", ModItems.CORRUPTED_SOUL_CRYSTAL::get, FallenSet.HOPEFORGED, true),
    FROSTWARDEN(  "frostwarden",  ModItems.FALLEN_SOUL_CRYSTAL::get, FallenSet.FROSTWARDEN, false),
    CORRUPTED_FROSTWARDEN("corrupted_frostwarden", ModItems.CORRUPTED_SOUL_CRYSTAL::get, FallenSet.FROSTWARDEN, true),
    /**
     * These three sets exist only as corrupted tiers, so they get the higher stats and the
     * corrupted_bonus tooltip line.
     */
    VALORGUARD(   "valorguard",   ModItems.CORRUPTED_SOUL_CRYSTAL::get, FallenSet.VALORGUARD, true),
    SONGWEAVE(    "songweave",    ModItems.CORRUPTED_SOUL_CRYSTAL::get, FallenSet.SONGWEAVE,  true),
    /**
     * A lambda reads ModItems.GOD_BONE_FRAGMENT only when called, whereas a bound ::get reference
     * reads the ModItems field while the enum initializes.
     */
    GODBONE(      "godbone",      () -> ModItems.GOD_BONE_FRAGMENT.get(), FallenSet.GODBONE,  true),
    /**
     * Godslayer uses the full constructor directly for its own stats, including 0.2 knockback.
     */
    GODSLAYER("godslayer", () -> ModItems.GOD_REMNANT.get(), 5, 3400, 11.0f, 6.0f, 22,
            new int[]{4, 8, 10, 4}, 50, 5.0f, SoundEvents.f_11679_, 13.0f, 3.0f, 0.2f, FallenSet.GODSLAYER, true);

    /**
     * Indexed by ArmorItem.Type ordinal; ordinal 0 with Hunters' multiplier of 22 gives 11 * 22 =
     * 242 durability.
     */
    private static final int[] DURABILITY = {11, 16, 15, 13};

    private final String id;
    private final Supplier<Item> repair;
    private final int level;
    private final int uses;
    private final int enchantment;
    private final int durabilityMultiplier;
    private final float speed;
    private final float damage;
    private final float toughness;
    private final float spearDamage;
    private final float bowDamage;
    /**
     * Read by explicit type in m_7366_, boots first, not by ordinal like DURABILITY.
     */
    private final int[] defense;
    private final SoundEvent equipSound;
    private final float knockback;
    @Nullable
    private final FallenSet fallenSet;
    private final boolean corrupted;
    /**
     * One Tool per constant, created in the constructor so tool() always returns the same
     * instance.
     */
    private final Tool tool;

    //Fallen-soul set tier; the corrupted variant gets higher stats.
    ForgedTier(String id, Supplier<Item> repair, FallenSet fallenSet, boolean corrupted) {
        // With corrupted true: uses 2600, speed 10.0, damage 5.0, enchantability 18, chestplate
        // defense 9, multiplier 44, toughness 4.0, spear 11.0, bow 2.0, knockback 0.15; plain gets
        // 2250, 9.5, 4.5, 16, 8, 40, 3.5, 10.0, 1.5, 0.1.
        this(id, repair, 4, corrupted ? 2600 : 2250, corrupted ? 10.0f : 9.5f,
                corrupted ? 5.0f : 4.5f, corrupted ? 18 : 16, corrupted ? new int[]{3, 7, 9, 3} : new int[]{3, 7, 8, 3},
                corrupted ? 44 : 40, corrupted ? 4.0f : 3.5f, SoundEvents.f_11679_,
                corrupted ? 11.0f : 10.0f, corrupted ? 2.0f : 1.5f, corrupted ? 0.15f : 0.1f, fallenSet, corrupted);
    }

    //Plain tier: no knockback resistance and no fallen-soul set.
    ForgedTier(String id, Supplier<Item> repair, int level, int uses, float speed,
               float damage, int enchantment, int[] defense, int durabilityMultiplier,
               float toughness, SoundEvent equipSound, float spearDamage, float bowDamage) {
        // Also passes corrupted as false, so these tiers add no fallen-set tooltip lines.
        this(id, repair, level, uses, speed, damage, enchantment, defense, durabilityMultiplier,
                toughness, equipSound, spearDamage, bowDamage, 0.0f, null, false);
    }

    //Full constructor: adds knockback resistance plus the fallen-soul set descriptor.
    ForgedTier(String id, Supplier<Item> repair, int level, int uses, float speed,
               float damage, int enchantment, int[] defense, int durabilityMultiplier,
               float toughness, SoundEvent equipSound, float spearDamage, float bowDamage,
               float knockback, @Nullable FallenSet fallenSet, boolean corrupted) {
        this.knockback = knockback;
        this.fallenSet = fallenSet;
        this.corrupted = corrupted;
        this.id = id;
        this.repair = repair;
        this.level = level;
        this.uses = uses;
        this.speed = speed;
        this.damage = damage;
        this.enchantment = enchantment;
        this.defense = defense;
        this.durabilityMultiplier = durabilityMultiplier;
        this.toughness = toughness;
        this.equipSound = equipSound;
        this.spearDamage = spearDamage;
        this.bowDamage = bowDamage;
        // Created last; Tool copies nothing and calls the owner's getters each time, so its values
        // always match the owner's fields.
        this.tool = new Tool(this);
    }

    //Null for tiers without a fallen-soul set.
    public @Nullable FallenSet fallenSet() {
        return fallenSet;
    }

    //True for the corrupted tiers.
    public boolean corrupted() {
        return corrupted;
    }

    //Spear damage for this tier.
    public float spearDamage() {
        return spearDamage;
    }

    //Added to every arrow a Forged bow fires.
    public float bowDamage() {
        return bowDamage;
    }

    public Tier tool() {
        return tool;
    }

    public static @Nullable ForgedTier of(Tier tier) {
        // Null for any Tier not made here, such as vanilla tiers, so callers must handle a missing
        // Forged tier.
        return tier instanceof Tool t ? t.owner : null;
    }

    //Tool-tier view of a ForgedTier, delegating to the owning constant.
    private static final class Tool implements Tier {
        private final ForgedTier owner;

        Tool(ForgedTier owner) {
            this.owner = owner;
        }

        @Override
        public int m_6609_() {
            return owner.getUses();
        }

        @Override
        public float m_6624_() {
            return owner.getSpeed();
        }

        @Override
        public float m_6631_() {
            return owner.getAttackDamageBonus();
        }

        @Override
        public int m_6604_() {
            return owner.getLevel();
        }

        @Override
        public int m_6601_() {
            // Tools and armor of one tier share the same enchantability and repair ingredient.
            return owner.m_6646_();
        }

        @Override
        public Ingredient m_6282_() {
            return owner.m_6230_();
        }

        @Override
        public String toString() {
            // Yields the namespaced id, e.g. "shadowslave:hunters".
            return owner.m_6082_();
        }
    }

    //Tool-tier values, read through the Tool view.
    public int getUses() {
        return uses;
    }

    public float getSpeed() {
        return speed;
    }

    public float getAttackDamageBonus() {
        return damage;
    }

    public int getLevel() {
        return level;
    }

    @Override
    public int m_6646_() {
        return enchantment;
    }

    @Override
    public Ingredient m_6230_() {
        // Builds a fresh Ingredient each call and resolves the supplier at that moment, so the
        // repair item must already be registered when this runs.
        return Ingredient.m_43929_(new ItemLike[]{repair.get()});
    }

    @Override
    public int m_266425_(ArmorItem.Type type) {
        return DURABILITY[type.ordinal()] * durabilityMultiplier;
    }

    @Override
    public int m_7366_(ArmorItem.Type type) {
        // The switch covers all four types with no default; each case picks a fixed slot from the
        // boots-first array.
        return switch (type) {
            case BOOTS -> defense[0];
            case LEGGINGS -> defense[1];
            case CHESTPLATE -> defense[2];
            case HELMET -> defense[3];
        };
    }

    @Override
    public SoundEvent m_7344_() {
        return equipSound;
    }

    @Override
    public String m_6082_() {
        // Prefixes the id with the mod namespace, e.g. "shadowslave:corrupted_bastion".
        return "shadowslave:" + id;
    }

    @Override
    public float m_6651_() {
        return toughness;
    }

    @Override
    public float m_6649_() {
        // Returns the knockback value: 0.0 for plain tiers, 0.1 or 0.15 for fallen sets, 0.2 for
        // Godslayer.
        return knockback;
    }
}
