// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.client.multiplayer;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.PrimaryLevelData;

/** The client's copy of a level; in the one-process stand-in it may share the server level's data (time, weather). */
public class ClientLevel extends net.minecraft.world.level.Level implements net.minecraft.world.level.BlockAndTintGetter {
    private final RecipeManager recipeManager;

    public ClientLevel(ResourceKey<Level> dimension, PrimaryLevelData levelData, RecipeManager recipeManager) {
        super(dimension, true, levelData, 0L);
        this.recipeManager = recipeManager;
    }
    @Override public RecipeManager m_7465_() { return recipeManager; } // getRecipeManager
}
