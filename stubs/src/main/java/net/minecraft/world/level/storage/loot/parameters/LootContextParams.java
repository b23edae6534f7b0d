// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.level.storage.loot.parameters;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class LootContextParams {
    public static final LootContextParam<Entity> f_81455_ = new LootContextParam<>(new ResourceLocation("this_entity")); // THIS_ENTITY
    public static final LootContextParam<Player> f_81456_ = new LootContextParam<>(new ResourceLocation("last_damage_player")); // LAST_DAMAGE_PLAYER
    public static final LootContextParam<Vec3> f_81460_ = new LootContextParam<>(new ResourceLocation("origin")); // ORIGIN
    public static final LootContextParam<BlockState> f_81461_ = new LootContextParam<>(new ResourceLocation("block_state")); // BLOCK_STATE
    public static final LootContextParam<BlockEntity> f_81462_ = new LootContextParam<>(new ResourceLocation("block_entity")); // BLOCK_ENTITY
    public static final LootContextParam<ItemStack> f_81463_ = new LootContextParam<>(new ResourceLocation("tool")); // TOOL
}
