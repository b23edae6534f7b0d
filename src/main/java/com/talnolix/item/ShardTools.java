/*
 * Defines six soul-shard grades as tool tiers and registers a pickaxe, axe, shovel and hoe for
 * each one. Each ShardTier constant holds its harvest level, use count, speed, damage bonus,
 * enchantability, repair shard and rarity. register() walks the enum in declaration order, so the
 * FALLEN ordinal acts as the fire-resistance threshold. getTag() maps a tier's level to a vanilla
 * or Forge block tag.
 */
package com.talnolix.item;

import com.talnolix.registry.ModItems;

import java.util.Locale;
import java.util.function.Supplier;

import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.HoeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.PickaxeItem;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.ShovelItem;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.common.Tags;
import net.minecraftforge.registries.DeferredRegister;

/**
 * Shard tools: a pickaxe, axe, shovel and hoe for each soul-shard grade.
 * Each grade is its own {@link Tier}, repaired with its shard; grades from
 * FALLEN upward are fire resistant.
 */
public final class ShardTools {

    /** One tool tier per soul-shard grade. */
    public enum ShardTier implements Tier {
        /**
         * Argument order is level, uses, speed, damage, enchant. For DORMANT that gives level 2,
         * 420 uses, speed 6.5, damage bonus 2.0 and enchantability 16.
         */
        DORMANT(2, 420, 6.5F, 2.0F, 16, ModItems.DORMANT_SOUL_SHARD, Rarity.COMMON),
        AWAKENED(3, 1000, 8.0F, 3.0F, 14, ModItems.AWAKENED_SOUL_SHARD, Rarity.UNCOMMON),
        FALLEN(4, 1900, 9.0F, 4.0F, 15, ModItems.FALLEN_SOUL_SHARD, Rarity.UNCOMMON),
        CORRUPTED(4, 2700, 10.0F, 5.0F, 16, ModItems.CORRUPTED_SOUL_SHARD, Rarity.RARE),
        GREAT(4, 3800, 11.0F, 6.0F, 18, ModItems.GREAT_SOUL_SHARD, Rarity.RARE),
        DIVINE(4, 5200, 12.5F, 7.0F, 20, ModItems.DIVINE_SOUL_SHARD, Rarity.EPIC);

        final int level;
        final int uses;
        final int enchant;
        final float speed;
        final float damage;
        /**
         * A supplier, so the shard item is looked up only when a repair ingredient is built, not
         * when the enum is loaded.
         */
        final Supplier<Item> shard;
        final Rarity rarity;

        /**
         * The parameters come in a different order from the field declarations. Speed and damage
         * come before enchant here, so constant arguments must follow this signature.
         */
        ShardTier(int level, int uses, float speed, float damage, int enchant,
                  Supplier<Item> shard, Rarity rarity) {
            this.level = level;
            this.uses = uses;
            this.speed = speed;
            this.damage = damage;
            this.enchant = enchant;
            this.shard = shard;
            this.rarity = rarity;
        }

        /** Lower-case grade id, as used in item names. */
        public String id() {
            return name().toLowerCase(Locale.ROOT);
        }

        @Override
        public int m_6609_() { return uses; }

        @Override
        public float m_6624_() { return speed; }

        @Override
        public float m_6631_() { return damage; }

        @Override
        public int m_6604_() { return level; }

        @Override
        public int m_6601_() { return enchant; }

        @Override
        public Ingredient m_6282_() {
            // Each call builds a fresh Ingredient holding only this grade's shard.
            return Ingredient.m_43929_(shard.get());
        }

        /** The block tag matching this tier's harvest level. */
        public TagKey<Block> getTag() {
            // Only levels 2 and 3 have their own case. FALLEN, CORRUPTED, GREAT and DIVINE are all
            // level 4 and fall to the default.
            return switch (level) {
                case 2 -> BlockTags.f_144285_;   // needs iron tool
                case 3 -> BlockTags.f_144284_;   // needs diamond tool
                default -> Tags.Blocks.NEEDS_NETHERITE_TOOL;
            };
        }
    }

    private ShardTools() {
    }

    /** Registers the four tools of every grade. */
    public static void register(DeferredRegister<Item> items) {
        // The lambdas capture the loop variable t and the shared props. They run later, when the
        // deferred register creates the items.
        for (ShardTier t : ShardTier.values()) {
            Item.Properties props = new Item.Properties().m_41497_(t.rarity);
            // FALLEN has ordinal 2, so FALLEN, CORRUPTED, GREAT and DIVINE are fire resistant,
            // while DORMANT and AWAKENED are not.
            boolean fireproof = t.ordinal() >= ShardTier.FALLEN.ordinal();
            // Registry names follow "<grade>_shard_<tool>", for example "dormant_shard_pickaxe".
            items.register(t.id() + "_shard_pickaxe",
                    () -> new PickaxeItem(t, 1, -2.8F, fireproof ? props.m_41486_() : props));
            items.register(t.id() + "_shard_axe",
                    () -> new AxeItem(t, 5.0F, -3.0F, fireproof ? props.m_41486_() : props));
            items.register(t.id() + "_shard_shovel",
                    () -> new ShovelItem(t, 1.5F, -3.0F, fireproof ? props.m_41486_() : props));
            // The hoe's damage modifier is the negated tier damage, truncated to int. DIVINE's 7.0
            // gives -7, cancelling the tier bonus.
            items.register(t.id() + "_shard_hoe",
                    () -> new HoeItem(t, -(int) t.damage, 0.0F, fireproof ? props.m_41486_() : props));
        }
    }
}
