/*
 * Registers items into the given DeferredRegister as suppliers, so each item is only built when
 * the register creates it: four armor pieces per ArmorItem.Type for every set, plus weapons that
 * add something on hit. Ten sets come in a plain and a corrupted tier; valorguard, songweave,
 * godbone and godslayer are plain only. Corrupted tiers get a "corrupted_" name prefix, EPIC
 * instead of RARE rarity and stronger weapon effects, all read from ForgedTier.corrupted(). Each
 * weapon class replaces its tooltip with one gray line from describe.
 */
package com.talnolix.forge;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

import org.jetbrains.annotations.Nullable;

/** Registers the forged armor sets and their weapons, each in a plain and a corrupted form. */
public final class FallenGear {

    /**
     * Filled only by register, with the plain and the corrupted sky bow; register should run once,
     * or this list gains duplicates and names are registered twice.
     */
    public static final List<RegistryObject<Item>> BOWS = new ArrayList<>();

    private FallenGear() {}

    public static void register(DeferredRegister<Item> items) {
        set(items, "shorebound", ForgedTier.SHOREBOUND, ForgedTier.CORRUPTED_SHOREBOUND);
        set(items, "steppewalker", ForgedTier.STEPPEWALKER, ForgedTier.CORRUPTED_STEPPEWALKER);
        set(items, "bastion", ForgedTier.BASTION, ForgedTier.CORRUPTED_BASTION);
        set(items, "skychain", ForgedTier.SKYCHAIN, ForgedTier.CORRUPTED_SKYCHAIN);
        set(items, "gravewarden", ForgedTier.GRAVEWARDEN, ForgedTier.CORRUPTED_GRAVEWARDEN);
        set(items, "deepdelver", ForgedTier.DEEPDELVER, ForgedTier.CORRUPTED_DEEPDELVER);
        set(items, "ravenbound", ForgedTier.RAVENBOUND, ForgedTier.CORRUPTED_RAVENBOUND);
        set(items, "riftbreaker", ForgedTier.RIFTBREAKER, ForgedTier.CORRUPTED_RIFTBREAKER);
        set(items, "hopeforged", ForgedTier.HOPEFORGED, ForgedTier.CORRUPTED_HOPEFORGED);
        set(items, "frostwarden", ForgedTier.FROSTWARDEN, ForgedTier.CORRUPTED_FROSTWARDEN);

        // Only a plain tier exists for valorguard and songweave, so no prefix is used; the name
        // suffix is the type's m_266355_() value.
        for (ArmorItem.Type type : ArmorItem.Type.values()) {
            final String s = type.m_266355_();
            items.register("valorguard_" + s, () -> new ForgedArmorItem(ForgedTier.VALORGUARD, type, props(ForgedTier.VALORGUARD)));
            items.register("songweave_" + s, () -> new ForgedArmorItem(ForgedTier.SONGWEAVE, type, props(ForgedTier.SONGWEAVE)));
        }
        // 5 and -2.6f go to SwordItem together with the tier's tool() stats; StatusBlade also
        // applies f_19613_ on each hit.
        items.register("valor_blade", () -> new StatusBlade(ForgedTier.VALORGUARD, 5, -2.6f, "valor_blade",
                MobEffects.f_19613_, props(ForgedTier.VALORGUARD)));

        for (ArmorItem.Type type : ArmorItem.Type.values()) {
            final String s = type.m_266355_();
            items.register("godbone_" + s, () -> new ForgedArmorItem(ForgedTier.GODBONE, type, props(ForgedTier.GODBONE)));
        }
        items.register("godbone_glaive", () -> new StatusBlade(ForgedTier.GODBONE, 6, -2.8f, "godbone_glaive",
                MobEffects.f_19615_, props(ForgedTier.GODBONE)));

        // The godslayer pieces are fire-resistant.
        for (ArmorItem.Type type : ArmorItem.Type.values()) {
            final String s = type.m_266355_();
            // The same m_41486_ call is chained on the godslayer blade below, so the armor and its
            // weapon share that property.
            items.register("godslayer_" + s, () -> new ForgedArmorItem(ForgedTier.GODSLAYER, type, props(ForgedTier.GODSLAYER).m_41486_()));
        }
        items.register("godslayer_blade", () -> new StatusBlade(ForgedTier.GODSLAYER, 7, -2.4f, "godslayer_blade",
                MobEffects.f_19613_, props(ForgedTier.GODSLAYER).m_41486_()));
        // The lance reuses the SONGWEAVE tier, so its rarity and effect strength follow that tier.
        items.register("song_lance", () -> new StatusBlade(ForgedTier.SONGWEAVE, 4, -2.8f, "song_lance",
                MobEffects.f_19597_, props(ForgedTier.SONGWEAVE)));

        // Each iteration's supplier captures its own tier, so the plain and corrupted spears stay
        // distinct even though registration runs later.
        for (ForgedTier tier : new ForgedTier[]{ForgedTier.SHOREBOUND, ForgedTier.CORRUPTED_SHOREBOUND}) {
            // Durability is passed in explicitly through m_41503_(tier.getUses()), which the
            // SwordItem-based weapons here do not do.
            items.register(prefix(tier) + "tide_spear", () -> new TideSpearItem(tier, props(tier).m_41503_(tier.getUses())));
        }
        for (ForgedTier tier : new ForgedTier[]{ForgedTier.STEPPEWALKER, ForgedTier.CORRUPTED_STEPPEWALKER}) {
            items.register(prefix(tier) + "frost_glaive", () -> new FrostGlaiveItem(tier, props(tier)));
        }
        for (ForgedTier tier : new ForgedTier[]{ForgedTier.BASTION, ForgedTier.CORRUPTED_BASTION}) {
            items.register(prefix(tier) + "mirror_greatsword", () -> new MirrorGreatswordItem(tier, props(tier)));
        }
        for (ForgedTier tier : new ForgedTier[]{ForgedTier.SKYCHAIN, ForgedTier.CORRUPTED_SKYCHAIN}) {
            // The returned RegistryObject is kept in BOWS; the other loops discard theirs.
            BOWS.add(items.register(prefix(tier) + "sky_bow", () -> new SkyBowItem(tier, props(tier).m_41503_(tier.getUses()))));
        }

        frontierWeapons(items);
    }

    /** One status blade per remaining set, in its plain and corrupted form. */
    private static void frontierWeapons(DeferredRegister<Item> items) {
        for (ForgedTier tier : new ForgedTier[]{ForgedTier.GRAVEWARDEN, ForgedTier.CORRUPTED_GRAVEWARDEN}) {
            // The key stays unprefixed, so both tiers share one tooltip key, e.g.
            // "item.shadowslave.grave_halberd.effect" for the corrupted halberd too.
            items.register(prefix(tier) + "grave_halberd", () -> new StatusBlade(tier, 5, -2.9f, "grave_halberd",
                    MobEffects.f_19615_, props(tier)));
        }
        for (ForgedTier tier : new ForgedTier[]{ForgedTier.DEEPDELVER, ForgedTier.CORRUPTED_DEEPDELVER}) {
            items.register(prefix(tier) + "delver_maul", () -> new StatusBlade(tier, 5, -3.0f, "delver_maul",
                    MobEffects.f_19597_, props(tier)));
        }
        for (ForgedTier tier : new ForgedTier[]{ForgedTier.RAVENBOUND, ForgedTier.CORRUPTED_RAVENBOUND}) {
            // Lowest damage and fastest speed offset of the weapons here (2, -1.8f).
            items.register(prefix(tier) + "crimson_talons", () -> new StatusBlade(tier, 2, -1.8f, "crimson_talons",
                    MobEffects.f_19610_, props(tier)));
        }
        for (ForgedTier tier : new ForgedTier[]{ForgedTier.RIFTBREAKER, ForgedTier.CORRUPTED_RIFTBREAKER}) {
            items.register(prefix(tier) + "rift_cleaver", () -> new StatusBlade(tier, 6, -3.0f, "rift_cleaver",
                    MobEffects.f_19613_, props(tier)));
        }
        for (ForgedTier tier : new ForgedTier[]{ForgedTier.HOPEFORGED, ForgedTier.CORRUPTED_HOPEFORGED}) {
            items.register(prefix(tier) + "ivory_blade", () -> new StatusBlade(tier, 4, -2.4f, "ivory_blade",
                    MobEffects.f_19620_, props(tier)));
        }
        for (ForgedTier tier : new ForgedTier[]{ForgedTier.FROSTWARDEN, ForgedTier.CORRUPTED_FROSTWARDEN}) {
            items.register(prefix(tier) + "rime_cleaver", () -> new StatusBlade(tier, 6, -3.0f, "rime_cleaver",
                    MobEffects.f_19597_, props(tier)));
        }
    }

    /** Swords on the tier's tool stats, plus an effect applied on hit (stronger when corrupted). */
    public static class StatusBlade extends SwordItem {
        /**
         * Tooltip key part, shared by the plain and corrupted versions of one weapon.
         */
        private final String key;
        private final MobEffect effect;
        private final boolean corrupted;

        StatusBlade(ForgedTier tier, int damage, float speed, String key, MobEffect effect, Item.Properties props) {
            super(tier.tool(), damage, speed, props);
            this.key = key;
            this.effect = effect;
            // Read once here; the corrupted flag then fixes the on-hit amplifier for the item's
            // lifetime.
            this.corrupted = tier.corrupted();
        }

        @Override
        public boolean m_7579_(ItemStack stack, LivingEntity target, LivingEntity attacker) {
            // Effect lasts 60 ticks with amplifier 1 for a corrupted tier and 0 otherwise, applied
            // with the attacker as source before the parent's hit handling, whose result is passed
            // through unchanged.
            target.m_147207_(new MobEffectInstance(effect, 60, corrupted ? 1 : 0), attacker);
            return super.m_7579_(stack, target, attacker);
        }

        @Override
        public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
            // Does not call super, so this single describe line is all the override adds.
            describe(tooltip, key);
        }
    }

    /** Applies its effect only to targets that are in water or rain. */
    public static class TideSpearItem extends ForgedSpearItem {
        private final boolean corrupted;

        TideSpearItem(ForgedTier tier, Item.Properties props) {
            super(tier, props);
            this.corrupted = tier.corrupted();
        }

        @Override
        public boolean m_7579_(ItemStack stack, LivingEntity target, LivingEntity attacker) {
            // When target.m_20070_() is false, no effect is applied, but the hit still goes
            // through super.
            if (target.m_20070_()) {
                target.m_147207_(new MobEffectInstance(MobEffects.f_19597_, 60, corrupted ? 1 : 0), attacker);
            }
            return super.m_7579_(stack, target, attacker);
        }

        @Override
        public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
            describe(tooltip, "tide_spear");
        }
    }

    /** Adds freezing to targets that can freeze, capped above the freeze threshold. */
    public static class FrostGlaiveItem extends SwordItem {
        private final boolean corrupted;

        FrostGlaiveItem(ForgedTier tier, Item.Properties props) {
            // Damage 4 and speed -2.6f are fixed, so both tiers differ only in tool stats and the
            // freeze cap.
            super(tier.tool(), 4, -2.6f, props);
            this.corrupted = tier.corrupted();
        }

        @Override
        public boolean m_7579_(ItemStack stack, LivingEntity target, LivingEntity attacker) {
            // Targets for which m_142079_() is false are left unchanged.
            if (target.m_142079_()) {
                // Each hit adds 40, capped at m_146891_() + 80, or + 120 when corrupted; with
                // m_146891_() = 140 and a current value of 200, a plain glaive sets min(240, 220)
                // = 220, and a value already above the cap is brought down to it.
                target.m_146917_(Math.min(target.m_146888_() + 40, target.m_146891_() + (corrupted ? 120 : 80)));
            }
            return super.m_7579_(stack, target, attacker);
        }

        @Override
        public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
            describe(tooltip, "frost_glaive");
        }
    }

    /**
     * Same pattern as StatusBlade with fixed values: damage 5, speed -2.9f, f_19613_ for 60 ticks,
     * amplifier 1 when corrupted.
     */
    public static class MirrorGreatswordItem extends SwordItem {
        private final boolean corrupted;

        MirrorGreatswordItem(ForgedTier tier, Item.Properties props) {
            super(tier.tool(), 5, -2.9f, props);
            this.corrupted = tier.corrupted();
        }

        @Override
        public boolean m_7579_(ItemStack stack, LivingEntity target, LivingEntity attacker) {
            target.m_147207_(new MobEffectInstance(MobEffects.f_19613_, 60, corrupted ? 1 : 0), attacker);
            return super.m_7579_(stack, target, attacker);
        }

        @Override
        public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
            describe(tooltip, "mirror_greatsword");
        }
    }

    /** Its arrows pierce one target, or two when corrupted. */
    public static class SkyBowItem extends ForgedBowItem {
        private final boolean corrupted;

        SkyBowItem(ForgedTier tier, Item.Properties props) {
            super(tier, props);
            this.corrupted = tier.corrupted();
        }

        @Override
        public AbstractArrow customArrow(AbstractArrow arrow) {
            // The byte is 2 for a corrupted tier and 1 otherwise, set before delegating to
            // ForgedBowItem.customArrow.
            arrow.m_36767_((byte) (corrupted ? 2 : 1));
            return super.customArrow(arrow);
        }

        @Override
        public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
            describe(tooltip, "sky_bow");
        }
    }

    /** Registers all four armor pieces of a set for both its plain and corrupted tier. */
    private static void set(DeferredRegister<Item> items, String setName, ForgedTier plain, ForgedTier corrupted) {
        // Plain tier first, then corrupted, each over all ArmorItem types, giving names like
        // "corrupted_bastion_" followed by the type's m_266355_() value.
        for (ForgedTier tier : new ForgedTier[]{plain, corrupted}) {
            for (ArmorItem.Type type : ArmorItem.Type.values()) {
                // Names must be unique in the register, so two calls with the same setName would
                // clash.
                items.register(prefix(tier) + setName + "_" + type.m_266355_(),
                        () -> new ForgedArmorItem(tier, type, props(tier)));
            }
        }
    }

    private static String prefix(ForgedTier tier) {
        // Plain tiers get an empty prefix, so their names start with the set name.
        return tier.corrupted() ? "corrupted_" : "";
    }

    private static Item.Properties props(ForgedTier tier) {
        // A fresh Properties per call, so chained calls such as m_41486_ or m_41503_ affect only
        // the item being built.
        return new Item.Properties().m_41497_(tier.corrupted() ? Rarity.EPIC : Rarity.RARE);
    }

    private static void describe(List<Component> tooltip, String item) {
        // Key is "item.shadowslave." + item + ".effect"; e.g. item "sky_bow" gives
        // "item.shadowslave.sky_bow.effect".
        tooltip.add(Component.m_237115_("item.shadowslave." + item + ".effect").m_130940_(ChatFormatting.GRAY));
    }
}
