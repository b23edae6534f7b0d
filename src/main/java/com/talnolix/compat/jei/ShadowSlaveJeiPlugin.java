/*
 * Hooks the soul forge into JEI: it adds one recipe category, fills it with the soul forge recipes
 * taken from the client level, shows the soul forge block as that category's catalyst and lets JEI
 * move ingredients into SoulForgeMenu. JEI finds the class through @JeiPlugin and calls
 * registerCategories before registerRecipes, so SoulForgeCategory.TYPE exists by the time recipes
 * are added under it.
 */
package com.talnolix.compat.jei;

import com.talnolix.TalnoLix;
import com.talnolix.forge.SoulForgeMenu;
import com.talnolix.registry.ModBlocks;
import com.talnolix.registry.ModMenus;
import com.talnolix.registry.ModRecipes;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.registration.IRecipeCatalystRegistration;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;
import mezz.jei.api.registration.IRecipeTransferRegistration;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

@JeiPlugin
public class ShadowSlaveJeiPlugin implements IModPlugin {

    @Override
    public ResourceLocation getPluginUid() {
        return TalnoLix.id("jei");
    }

    @Override
    public void registerCategories(IRecipeCategoryRegistration registration) {
        registration.addRecipeCategories(new SoulForgeCategory(registration.getJeiHelpers().getGuiHelper()));
    }

    @Override
    public void registerRecipes(IRecipeRegistration registration) {
        // With no client level there is nothing to read recipes from, so the category is left
        // empty instead of failing.
        if (Minecraft.m_91087_().f_91073_ == null) return;
        registration.addRecipes(SoulForgeCategory.TYPE,
                Minecraft.m_91087_().f_91073_.m_7465_()
                        .m_44013_(ModRecipes.SOUL_FORGE.get()));
    }

    @Override
    public void registerRecipeCatalysts(IRecipeCatalystRegistration registration) {
        registration.addRecipeCatalyst(new ItemStack(ModBlocks.SOUL_FORGE.get()), SoulForgeCategory.TYPE);
    }

    @Override
    public void registerRecipeTransferHandlers(IRecipeTransferRegistration registration) {
        // The four numbers are start and count pairs: ten recipe slots, 0 to 9, and 36 inventory
        // slots, 11 to 46. Menu slot 10 is in neither range, so JEI never moves items into or out
        // of it.
        registration.addRecipeTransferHandler(SoulForgeMenu.class, ModMenus.SOUL_FORGE.get(),
                SoulForgeCategory.TYPE, 0, 10, 11, 36); // recipe slots 0-9; player inventory from slot 11
    }
}
