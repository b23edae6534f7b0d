// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.client.multiplayer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.PrimaryLevelData;

/**
 * The client's copy of a level; in the one-process stand-in it shares the server level's data (time, weather), and its
 * blocks (with their heights and light) are the server level's, as the chunk and block updates keep them on a client.
 */
public class ClientLevel extends net.minecraft.world.level.Level implements net.minecraft.world.level.BlockAndTintGetter {
    private final RecipeManager recipeManager;
    private final Level mirrored;

    public ClientLevel(Level mirrored, RecipeManager recipeManager) {
        super(mirrored.m_46472_(), true, (PrimaryLevelData) mirrored.m_6106_(), 0L);
        this.recipeManager = recipeManager;
        this.mirrored = mirrored;
    }
    @Override public RecipeManager m_7465_() { return recipeManager; } // getRecipeManager
    @Override public BlockState m_8055_(BlockPos pos) { return mirrored.m_8055_(pos); } // getBlockState
    @Override public int m_6924_(Heightmap.Types type, int x, int z) { return mirrored.m_6924_(type, x, z); } // getHeight
    @Override public int m_45517_(LightLayer layer, BlockPos pos) { return mirrored.m_45517_(layer, pos); } // getBrightness
}
