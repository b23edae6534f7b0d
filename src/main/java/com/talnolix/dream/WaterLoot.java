package com.talnolix.dream;

import com.talnolix.config.SoulConfig;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.level.storage.loot.LootPool;
import net.minecraft.world.level.storage.loot.entries.EmptyLootItem;
import net.minecraft.world.level.storage.loot.entries.LootItem;
import net.minecraft.world.level.storage.loot.functions.SetItemCountFunction;
import net.minecraft.world.level.storage.loot.functions.SetPotionFunction;
import net.minecraft.world.level.storage.loot.providers.number.ConstantValue;
import net.minecraft.world.level.storage.loot.providers.number.UniformGenerator;
import net.minecraftforge.event.LootTableLoadEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Adds a water pool to the chest loot tables of this mod and ssriftbound:
 * water bottles, empty bottles, and Tough As Nails' purified water when that
 * mod is loaded.
 */
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class WaterLoot {

    private WaterLoot() { }

    @SubscribeEvent
    public static void onLoad(LootTableLoadEvent event) {
        ResourceLocation id = event.getName();
        // Only tables from these two namespaces whose path starts with chests/ gain the pool.
        if (!(id.m_135827_().equals("shadowslave") || id.m_135827_().equals("ssriftbound"))) return;
        if (!id.m_135815_().startsWith("chests/")) return;
        try {
            // Reading the value before the config loads throws, so a missing config means the pool
            // is added.
            if (!SoulConfig.LOOT_WATER.get()) return;
        } catch (IllegalStateException ignored) {
            // Config not loaded yet: add the pool anyway.
        }

        // One roll from weights 5, 2 and 4 out of 11: water bottles about 45%, empty bottles 18%,
        // nothing 36%.
        LootPool.Builder pool = LootPool.m_79043_().name("shadowslave_water")
                .m_165133_(ConstantValue.m_165692_(1f))
                // Water bottles. The most common draw.
                .m_79076_(LootItem.m_79579_(Items.f_42589_).m_79707_(5)
                        .m_79078_(SetPotionFunction.m_193075_(Potions.f_43599_))
                        .m_79078_(SetItemCountFunction.m_165412_(UniformGenerator.m_165780_(1f, 3f))))
                // Bottle-o. Rarer.
                .m_79076_(LootItem.m_79579_(Items.f_42590_).m_79707_(2)
                        .m_79078_(SetItemCountFunction.m_165412_(UniformGenerator.m_165780_(1f, 2f))))
                // The unlucky draw — sometimes there is no water.
                .m_79076_(EmptyLootItem.m_79533_().m_79707_(4));

        // Tough As Nails' purified water, only when that mod is loaded.
        Item purified = ForgeRegistries.ITEMS.getValue(new ResourceLocation("toughasnails", "purified_water_bottle"));
        // The registry lookup may give the air item instead of null when the id is absent, so both
        // are ruled out; this entry raises the total weight to 15.
        if (purified != null && purified != Items.f_41852_) {
            pool.m_79076_(LootItem.m_79579_(purified).m_79707_(4)
                    .m_79078_(SetItemCountFunction.m_165412_(UniformGenerator.m_165780_(1f, 2f))));
        }

        event.getTable().addPool(pool.m_79082_());
    }
}
