// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.PushReaction;

// The base game's blocks the mod names, each registered under its id (plus the dyed families it looks up by colour).
// Strength, light, collision and shape follow the base game's kinds; states carry the properties of their kind.
public class Blocks {
    public static final Block f_49990_ = register("water", new LiquidBlock(Fluids.f_76193_, Properties.m_284310_().m_60913_(100f, 100f).m_278788_().m_60910_().m_280170_()));
    public static final Block f_49991_ = register("lava", new LiquidBlock(Fluids.f_76195_, Properties.m_284310_().m_60913_(100f, 100f).m_278788_().m_60910_().m_280170_().m_60953_(s -> 15)));
    /**
     * Sand and red sand take 0.5 to break in the game, not 0.6. In the game they fall when
     * unsupported, as gravel does; as plain blocks here, none of the three falls.
     */
    public static final Block f_49992_ = register("sand", new Block(Properties.m_284310_().m_60913_(0.6f, 0.6f)));
    public static final Block f_49993_ = register("red_sand", new Block(Properties.m_284310_().m_60913_(0.6f, 0.6f)));
    public static final Block f_49994_ = register("gravel", new Block(Properties.m_284310_().m_60913_(0.6f, 0.6f)));
    public static final Block f_49999_ = register("oak_log", new RotatedPillarBlock(Properties.m_284310_().m_60913_(2f, 3f)));
    public static final Block f_50000_ = register("spruce_log", new RotatedPillarBlock(Properties.m_284310_().m_60913_(2f, 3f)));
    public static final Block f_50001_ = register("birch_log", new RotatedPillarBlock(Properties.m_284310_().m_60913_(2f, 3f)));
    public static final Block f_50002_ = register("jungle_log", new RotatedPillarBlock(Properties.m_284310_().m_60913_(2f, 3f)));
    public static final Block f_50004_ = register("dark_oak_log", new RotatedPillarBlock(Properties.m_284310_().m_60913_(2f, 3f)));
    public static final Block f_50005_ = register("stripped_spruce_log", new RotatedPillarBlock(Properties.m_284310_().m_60913_(2f, 3f)));
    public static final Block f_50008_ = register("stripped_acacia_log", new RotatedPillarBlock(Properties.m_284310_().m_60913_(2f, 3f)));
    public static final Block f_50009_ = register("stripped_dark_oak_log", new RotatedPillarBlock(Properties.m_284310_().m_60913_(2f, 3f)));
    public static final Block f_50010_ = register("stripped_oak_log", new RotatedPillarBlock(Properties.m_284310_().m_60913_(2f, 3f)));
    public static final Block f_50013_ = register("birch_wood", new RotatedPillarBlock(Properties.m_284310_().m_60913_(2f, 3f)));
    public static final Block f_50016_ = register("air", new Block(Properties.m_284310_().air().m_60910_().m_280170_()));
    public static final Block f_50021_ = register("gray_bed", new BedBlock(Properties.m_284310_().m_60913_(0.2f, 0.2f).m_60955_().partial()));
    public static final Block f_50028_ = register("red_bed", new BedBlock(Properties.m_284310_().m_60913_(0.2f, 0.2f).m_60955_().partial()));
    /**
     * The game's cobweb takes 4.0 to break, needs the right tool for its drops and slows whatever
     * moves through it. Here it breaks at once and slows nothing.
     */
    public static final Block f_50033_ = register("cobweb", new Block(Properties.m_284310_().m_60913_(0f, 0f).m_60910_()));
    public static final Block f_50034_ = register("grass", new BushBlock(Properties.m_284310_().m_60913_(0f, 0f).m_60910_().m_280170_()));
    public static final Block f_50035_ = register("fern", new BushBlock(Properties.m_284310_().m_60913_(0f, 0f).m_60910_().m_280170_()));
    public static final Block f_50036_ = register("dead_bush", new BushBlock(Properties.m_284310_().m_60913_(0f, 0f).m_60910_().m_280170_()));
    public static final Block f_50037_ = register("seagrass", new BushBlock(Properties.m_284310_().m_60913_(0f, 0f).m_60910_().m_280170_()));
    public static final Block f_50041_ = register("white_wool", new Block(Properties.m_284310_().m_60913_(0.8f, 0.8f)));
    public static final Block f_50042_ = register("orange_wool", new Block(Properties.m_284310_().m_60913_(0.8f, 0.8f)));
    public static final Block f_50050_ = register("oak_leaves", new LeavesBlock(Properties.m_284310_().m_60913_(0.2f, 0.2f).m_60955_()));
    public static final Block f_50051_ = register("spruce_leaves", new LeavesBlock(Properties.m_284310_().m_60913_(0.2f, 0.2f).m_60955_()));
    public static final Block f_50052_ = register("birch_leaves", new LeavesBlock(Properties.m_284310_().m_60913_(0.2f, 0.2f).m_60955_()));
    public static final Block f_50053_ = register("jungle_leaves", new LeavesBlock(Properties.m_284310_().m_60913_(0.2f, 0.2f).m_60955_()));
    public static final Block f_50055_ = register("dark_oak_leaves", new LeavesBlock(Properties.m_284310_().m_60913_(0.2f, 0.2f).m_60955_()));
    public static final Block f_50058_ = register("glass", new Block(Properties.m_284310_().m_60913_(0.3f, 0.3f).m_60955_()));
    /**
     * The game's sandstone takes 0.8 to break, not 2, as do its chiseled and cut forms.
     */
    public static final Block f_50062_ = register("sandstone", new Block(Properties.m_284310_().m_60913_(2f, 6f).m_60999_()));
    public static final Block f_50063_ = register("chiseled_sandstone", new Block(Properties.m_284310_().m_60913_(2f, 6f).m_60999_()));
    public static final Block f_50064_ = register("cut_sandstone", new Block(Properties.m_284310_().m_60913_(2f, 6f).m_60999_()));
    public static final Block f_50066_ = register("white_bed", new BedBlock(Properties.m_284310_().m_60913_(0.2f, 0.2f).m_60955_().partial()));
    /**
     * The game's stone takes 1.5 to break, not 2; its resistance of 6 matches.
     */
    public static final Block f_50069_ = register("stone", new Block(Properties.m_284310_().m_60913_(2f, 6f).m_60999_()));
    public static final Block f_50071_ = register("lily_of_the_valley", new BushBlock(Properties.m_284310_().m_60913_(0f, 0f).m_60910_()));
    public static final Block f_50072_ = register("brown_mushroom", new BushBlock(Properties.m_284310_().m_60913_(0f, 0f).m_60910_()));
    /**
     * The game's gold block takes 3 to break, not 5.
     */
    public static final Block f_50074_ = register("gold_block", new Block(Properties.m_284310_().m_60913_(5f, 6f).m_60999_()));
    public static final Block f_50075_ = register("iron_block", new Block(Properties.m_284310_().m_60913_(5f, 6f).m_60999_()));
    public static final Block f_50076_ = register("bricks", new Block(Properties.m_284310_().m_60913_(2f, 6f).m_60999_()));
    /**
     * The game's bookshelf takes 1.5 to break, not 2.
     */
    public static final Block f_50078_ = register("bookshelf", new Block(Properties.m_284310_().m_60913_(2f, 3f)));
    public static final Block f_50079_ = register("mossy_cobblestone", new Block(Properties.m_284310_().m_60913_(2f, 6f).m_60999_()));
    public static final Block f_50080_ = register("obsidian", new Block(Properties.m_284310_().m_60913_(50f, 1200f).m_60999_().m_278166_(PushReaction.BLOCK)));
    public static final Block f_50081_ = register("torch", new Block(Properties.m_284310_().m_60913_(0f, 0f).m_60910_().m_60953_(s -> 14)));
    /**
     * Fire and soul fire are plain blocks here. Unlike the game's, they never spread, age, go out
     * or burn what stands in them; their light levels of 15 and 10 match.
     */
    public static final Block f_50083_ = register("fire", new Block(Properties.m_284310_().m_60913_(0f, 0f).m_60910_().m_280170_().m_60953_(s -> 15)));
    public static final Block f_50084_ = register("soul_fire", new Block(Properties.m_284310_().m_60913_(0f, 0f).m_60910_().m_280170_().m_60953_(s -> 10)));
    public static final Block f_50086_ = register("oak_stairs", new StairBlock(Properties.m_284310_().m_60913_(2f, 3f).m_60955_().partial()));
    public static final Block f_50087_ = register("chest", new ChestBlock(Properties.m_284310_().m_60913_(2.5f, 3f).m_60955_().partial()));
    public static final Block f_50091_ = register("crafting_table", new Block(Properties.m_284310_().m_60913_(2.5f, 3f)));
    public static final Block f_50092_ = register("wheat", new CropBlock(Properties.m_284310_().m_60913_(0f, 0f).m_60910_()));
    public static final Block f_50093_ = register("farmland", kind(Properties.m_284310_().m_60913_(0.6f, 0.6f).partial(), BlockStateProperties.f_61423_));
    /**
     * The game's furnace, smoker and blast furnace take 3.5 to break and hold a block entity with
     * a menu. These carry only the listed state properties, so using one opens nothing.
     */
    public static final Block f_50094_ = register("furnace", kind(Properties.m_284310_().m_60913_(2f, 6f).m_60999_(), BlockStateProperties.f_61374_, BlockStateProperties.f_61443_));
    /**
     * The game's standing sign takes 1.0 to break, not 2.
     */
    public static final Block f_50095_ = register("oak_sign", new StandingSignBlock(Properties.m_284310_().m_60913_(2f, 3f).m_60910_()));
    public static final Block f_50096_ = register("magenta_wool", new Block(Properties.m_284310_().m_60913_(0.8f, 0.8f)));
    /**
     * Light blue wool has no collision here, unlike the game's wool, which is solid. This stub
     * sets the same for light gray wool and for the light blue and light gray terracotta,
     * concrete, concrete powder, stained glass, panes and beds.
     */
    public static final Block f_50097_ = register("light_blue_wool", new Block(Properties.m_284310_().m_60913_(0.8f, 0.8f).m_60910_()));
    public static final Block f_50098_ = register("yellow_wool", new Block(Properties.m_284310_().m_60913_(0.8f, 0.8f)));
    public static final Block f_50099_ = register("lime_wool", new Block(Properties.m_284310_().m_60913_(0.8f, 0.8f)));
    public static final Block f_50101_ = register("gray_wool", new Block(Properties.m_284310_().m_60913_(0.8f, 0.8f)));
    public static final Block f_50102_ = register("light_gray_wool", new Block(Properties.m_284310_().m_60913_(0.8f, 0.8f).m_60910_()));
    public static final Block f_50104_ = register("purple_wool", new Block(Properties.m_284310_().m_60913_(0.8f, 0.8f)));
    public static final Block f_50107_ = register("green_wool", new Block(Properties.m_284310_().m_60913_(0.8f, 0.8f)));
    public static final Block f_50108_ = register("red_wool", new Block(Properties.m_284310_().m_60913_(0.8f, 0.8f)));
    public static final Block f_50111_ = register("dandelion", new BushBlock(Properties.m_284310_().m_60913_(0f, 0f).m_60910_()));
    public static final Block f_50112_ = register("poppy", new BushBlock(Properties.m_284310_().m_60913_(0f, 0f).m_60910_()));
    public static final Block f_50115_ = register("azure_bluet", new BushBlock(Properties.m_284310_().m_60913_(0f, 0f).m_60910_()));
    public static final Block f_50118_ = register("white_tulip", new BushBlock(Properties.m_284310_().m_60913_(0f, 0f).m_60910_()));
    public static final Block f_50120_ = register("oxeye_daisy", new BushBlock(Properties.m_284310_().m_60913_(0f, 0f).m_60910_()));
    public static final Block f_50121_ = register("cornflower", new BushBlock(Properties.m_284310_().m_60913_(0f, 0f).m_60910_()));
    /**
     * The game's snow layer carries a layer count from 1 to 8; this plain block has no state
     * properties.
     */
    public static final Block f_50125_ = register("snow", new Block(Properties.m_284310_().m_60913_(0.1f, 0.1f).m_280170_().partial()));
    /**
     * The game's snow block takes 0.2 to break, not 0.6.
     */
    public static final Block f_50127_ = register("snow_block", new Block(Properties.m_284310_().m_60913_(0.6f, 0.6f)));
    /**
     * The game's cactus takes 0.4 to break, grows through an age property and hurts what touches
     * it. This plain block breaks at once and does none of that.
     */
    public static final Block f_50128_ = register("cactus", new Block(Properties.m_284310_().m_60913_(0f, 0f)));
    public static final Block f_50129_ = register("clay", new Block(Properties.m_284310_().m_60913_(0.6f, 0.6f)));
    public static final Block f_50132_ = register("oak_fence", new Block(Properties.m_284310_().m_60913_(2f, 3f).m_60955_().partial()));
    public static final Block f_50134_ = register("netherrack", new Block(Properties.m_284310_().m_60913_(0.4f, 0.4f).m_60999_()));
    /**
     * Soul sand and soul soil take 0.5 to break in the game, not 0.6.
     */
    public static final Block f_50135_ = register("soul_sand", new Block(Properties.m_284310_().m_60913_(0.6f, 0.6f).partial()));
    public static final Block f_50136_ = register("soul_soil", new Block(Properties.m_284310_().m_60913_(0.6f, 0.6f)));
    public static final Block f_50137_ = register("basalt", new RotatedPillarBlock(Properties.m_284310_().m_60913_(2f, 6f).m_60999_()));
    public static final Block f_50138_ = register("polished_basalt", new RotatedPillarBlock(Properties.m_284310_().m_60913_(2f, 6f).m_60999_()));
    public static final Block f_50141_ = register("glowstone", new Block(Properties.m_284310_().m_60913_(0.3f, 0.3f).m_60953_(s -> 15)));
    /**
     * The game's carved pumpkin has strength and resistance of 1.0, not 1.5 and 6.
     */
    public static final Block f_50143_ = register("carved_pumpkin", kind(Properties.m_284310_().m_60913_(1.5f, 6f).m_60999_(), BlockStateProperties.f_61374_));
    public static final Block f_50147_ = register("white_stained_glass", new StainedGlassBlock(DyeColor.WHITE, Properties.m_284310_().m_60913_(0.3f, 0.3f).m_60955_()));
    public static final Block f_50154_ = register("oak_door", new DoorBlock(Properties.m_284310_().m_60913_(2f, 3f).m_60955_().partial()));
    public static final Block f_50155_ = register("ladder", new LadderBlock(Properties.m_284310_().m_60913_(0f, 0f).partial()));
    /**
     * The game's rail takes 0.7 to break and carries a shape property; this plain block breaks at
     * once and has no states.
     */
    public static final Block f_50156_ = register("rail", new Block(Properties.m_284310_().m_60913_(0f, 0f).m_60910_()));
    public static final Block f_50159_ = register("spruce_wall_sign", new WallSignBlock(Properties.m_284310_().m_60913_(2f, 3f).m_60910_()));
    public static final Block f_50160_ = register("birch_wall_sign", new WallSignBlock(Properties.m_284310_().m_60913_(2f, 3f).m_60910_()));
    public static final Block f_50163_ = register("dark_oak_wall_sign", new WallSignBlock(Properties.m_284310_().m_60913_(2f, 3f).m_60910_()));
    public static final Block f_50166_ = register("iron_door", new DoorBlock(Properties.m_284310_().m_60913_(5f, 6f).m_60955_().partial().m_60999_()));
    public static final Block f_50167_ = register("oak_pressure_plate", new Block(Properties.m_284310_().m_60913_(0f, 0f).m_60910_()));
    /**
     * The game's mushroom blocks and stem take 0.2 to break, not 0.
     */
    public static final Block f_50180_ = register("brown_mushroom_block", new Block(Properties.m_284310_().m_60913_(0f, 0f)));
    public static final Block f_50181_ = register("red_mushroom_block", new Block(Properties.m_284310_().m_60913_(0f, 0f)));
    public static final Block f_50182_ = register("mushroom_stem", new RotatedPillarBlock(Properties.m_284310_().m_60913_(0f, 0f)));
    public static final Block f_50183_ = register("iron_bars", new Block(Properties.m_284310_().m_60913_(5f, 6f).m_60955_().partial().m_60999_()));
    public static final Block f_50184_ = register("chain", new ChainBlock(Properties.m_284310_().m_60913_(5f, 6f).m_60955_().partial().m_60999_()));
    public static final Block f_50185_ = register("glass_pane", new Block(Properties.m_284310_().m_60913_(0.3f, 0.3f).m_60955_().partial()));
    public static final Block f_50194_ = register("stone_brick_stairs", new StairBlock(Properties.m_284310_().m_60913_(2f, 6f).m_60955_().partial().m_60999_()));
    public static final Block f_50195_ = register("mycelium", new Block(Properties.m_284310_().m_60913_(0.6f, 0.6f)));
    public static final Block f_50197_ = register("nether_bricks", new Block(Properties.m_284310_().m_60913_(2f, 6f).m_60999_()));
    public static final Block f_50198_ = register("nether_brick_fence", new Block(Properties.m_284310_().m_60913_(2f, 6f).m_60955_().partial().m_60999_()));
    /**
     * The game's enchanting table has strength 5 and resistance 1200, not 2 and 6.
     */
    public static final Block f_50201_ = register("enchanting_table", new Block(Properties.m_284310_().m_60913_(2f, 6f).partial().m_60999_()));
    public static final Block f_50203_ = register("light_blue_stained_glass", new StainedGlassBlock(DyeColor.LIGHT_BLUE, Properties.m_284310_().m_60913_(0.3f, 0.3f).m_60910_()));
    public static final Block f_50204_ = register("yellow_stained_glass", new StainedGlassBlock(DyeColor.YELLOW, Properties.m_284310_().m_60913_(0.3f, 0.3f).m_60955_()));
    public static final Block f_50214_ = register("red_stained_glass", new StainedGlassBlock(DyeColor.RED, Properties.m_284310_().m_60913_(0.3f, 0.3f).m_60955_()));
    public static final Block f_50215_ = register("black_stained_glass", new StainedGlassBlock(DyeColor.BLACK, Properties.m_284310_().m_60913_(0.3f, 0.3f).m_60955_()));
    public static final Block f_50217_ = register("spruce_trapdoor", kind(Properties.m_284310_().m_60913_(2f, 3f).m_60955_().partial(), BlockStateProperties.f_61374_, BlockStateProperties.f_61402_));
    public static final Block f_50222_ = register("stone_bricks", new Block(Properties.m_284310_().m_60913_(2f, 6f).m_60999_()));
    public static final Block f_50223_ = register("mossy_stone_bricks", new Block(Properties.m_284310_().m_60913_(2f, 6f).m_60999_()));
    public static final Block f_50224_ = register("cracked_stone_bricks", new Block(Properties.m_284310_().m_60913_(2f, 6f).m_60999_()));
    public static final Block f_50225_ = register("chiseled_stone_bricks", new Block(Properties.m_284310_().m_60913_(2f, 6f).m_60999_()));
    /**
     * The game's diorite and andesite take 1.5 to break, not 2, and so do their polished forms.
     */
    public static final Block f_50228_ = register("diorite", new Block(Properties.m_284310_().m_60913_(2f, 6f).m_60999_()));
    public static final Block f_50231_ = register("potted_fern", new Block(Properties.m_284310_().m_60913_(0f, 0f).m_60955_().partial()));
    public static final Block f_50233_ = register("potted_poppy", new Block(Properties.m_284310_().m_60913_(0f, 0f).m_60955_().partial()));
    public static final Block f_50250_ = register("potatoes", new CropBlock(Properties.m_284310_().m_60913_(0f, 0f).m_60910_()));
    /**
     * The game's brewing stand takes 0.5 to break, not 2; its light of 1 matches.
     */
    public static final Block f_50255_ = register("brewing_stand", new Block(Properties.m_284310_().m_60913_(2f, 6f).m_60955_().partial().m_60999_().m_60953_(s -> 1)));
    /**
     * The game's cauldrons take 2.0 to break, not 5, whether empty or filled.
     */
    public static final Block f_50256_ = register("cauldron", new Block(Properties.m_284310_().m_60913_(5f, 6f).m_60955_().partial().m_60999_()));
    /**
     * The game's end stone has strength 3 and resistance 9, not 2 and 6, and so do its bricks.
     */
    public static final Block f_50259_ = register("end_stone", new Block(Properties.m_284310_().m_60913_(2f, 6f).m_60999_()));
    /**
     * The game's ender chest has strength 22.5 and resistance 600 and holds a block entity. This
     * plain block keeps no contents.
     */
    public static final Block f_50265_ = register("ender_chest", new Block(Properties.m_284310_().m_60913_(2.5f, 3f).m_60955_().partial()));
    public static final Block f_50269_ = register("spruce_stairs", new StairBlock(Properties.m_284310_().m_60913_(2f, 3f).m_60955_().partial()));
    public static final Block f_50270_ = register("birch_stairs", new StairBlock(Properties.m_284310_().m_60913_(2f, 3f).m_60955_().partial()));
    /**
     * The game's beacon takes 3 to break, not 2.
     */
    public static final Block f_50273_ = register("beacon", new Block(Properties.m_284310_().m_60913_(2f, 6f).m_60955_().m_60953_(s -> 15)));
    public static final Block f_50274_ = register("cobblestone_wall", new Block(Properties.m_284310_().m_60913_(2f, 6f).m_60955_().partial().m_60999_()));
    public static final Block f_50275_ = register("mossy_cobblestone_wall", new Block(Properties.m_284310_().m_60913_(2f, 6f).m_60955_().partial().m_60999_()));
    public static final Block f_50281_ = register("polished_diorite", new Block(Properties.m_284310_().m_60913_(2f, 6f).m_60999_()));
    /**
     * The game's quartz block, chiseled quartz, quartz pillar and quartz bricks take 0.8 to break,
     * not 2; smooth quartz's 2 matches.
     */
    public static final Block f_50282_ = register("chiseled_quartz_block", new Block(Properties.m_284310_().m_60913_(2f, 6f).m_60999_()));
    public static final Block f_50283_ = register("quartz_pillar", new RotatedPillarBlock(Properties.m_284310_().m_60913_(2f, 6f).m_60999_()));
    /**
     * The game's terracotta, plain or dyed, has strength 1.25 and resistance 4.2, not 2 and 6.
     */
    public static final Block f_50287_ = register("white_terracotta", new Block(Properties.m_284310_().m_60913_(2f, 6f).m_60999_()));
    public static final Block f_50288_ = register("orange_terracotta", new Block(Properties.m_284310_().m_60913_(2f, 6f).m_60999_()));
    public static final Block f_50289_ = register("magenta_terracotta", new Block(Properties.m_284310_().m_60913_(2f, 6f).m_60999_()));
    public static final Block f_50290_ = register("light_blue_terracotta", new Block(Properties.m_284310_().m_60913_(2f, 6f).m_60910_().m_60999_()));
    public static final Block f_50291_ = register("yellow_terracotta", new Block(Properties.m_284310_().m_60913_(2f, 6f).m_60999_()));
    public static final Block f_50293_ = register("pink_terracotta", new Block(Properties.m_284310_().m_60913_(2f, 6f).m_60999_()));
    public static final Block f_50294_ = register("gray_terracotta", new Block(Properties.m_284310_().m_60913_(2f, 6f).m_60999_()));
    public static final Block f_50295_ = register("light_gray_terracotta", new Block(Properties.m_284310_().m_60913_(2f, 6f).m_60910_().m_60999_()));
    public static final Block f_50296_ = register("cyan_terracotta", new Block(Properties.m_284310_().m_60913_(2f, 6f).m_60999_()));
    public static final Block f_50297_ = register("purple_terracotta", new Block(Properties.m_284310_().m_60913_(2f, 6f).m_60999_()));
    public static final Block f_50301_ = register("red_terracotta", new Block(Properties.m_284310_().m_60913_(2f, 6f).m_60999_()));
    public static final Block f_50310_ = register("skeleton_skull", new Block(Properties.m_284310_().m_60913_(0f, 0f).partial()));
    public static final Block f_50312_ = register("wither_skeleton_skull", new Block(Properties.m_284310_().m_60913_(0f, 0f).partial()));
    public static final Block f_50322_ = register("anvil", new AnvilBlock(Properties.m_284310_().m_60913_(5f, 1200f).m_60955_().partial().m_60999_()));
    public static final Block f_50330_ = register("redstone_block", new Block(Properties.m_284310_().m_60913_(2f, 6f).m_60999_()));
    public static final Block f_50333_ = register("quartz_block", new Block(Properties.m_284310_().m_60913_(2f, 6f).m_60999_()));
    public static final Block f_50334_ = register("andesite", new Block(Properties.m_284310_().m_60913_(2f, 6f).m_60999_()));
    /**
     * The game's hay bale takes 0.5 to break, not 0.6.
     */
    public static final Block f_50335_ = register("hay_block", new RotatedPillarBlock(Properties.m_284310_().m_60913_(0.6f, 0.6f)));
    public static final Block f_50336_ = register("white_carpet", carpet());
    public static final Block f_50344_ = register("light_gray_carpet", carpet());
    public static final Block f_50348_ = register("brown_carpet", carpet());
    public static final Block f_50350_ = register("red_carpet", carpet());
    public static final Block f_50352_ = register("terracotta", new Block(Properties.m_284310_().m_60913_(2f, 6f).m_60999_()));
    public static final Block f_50449_ = register("frosted_ice", new Block(Properties.m_284310_().m_60913_(0.5f, 0.5f).m_60955_())); // frost walker
    public static final Block f_50354_ = register("packed_ice", new Block(Properties.m_284310_().m_60913_(0.5f, 0.5f).m_60955_()));
    public static final Block f_50359_ = register("tall_grass", new DoublePlantBlock(Properties.m_284310_().m_60913_(0f, 0f).m_60910_().m_280170_()));
    public static final Block f_50366_ = register("purple_stained_glass_pane", new StainedGlassPaneBlock(DyeColor.PURPLE, Properties.m_284310_().m_60913_(0.3f, 0.3f).m_60955_().partial()));
    public static final Block f_50373_ = register("dark_oak_stairs", new StairBlock(Properties.m_284310_().m_60913_(2f, 3f).m_60955_().partial()));
    public static final Block f_50375_ = register("barrier", new Block(Properties.m_284310_().m_60913_(-1f, 3600000f)));
    /**
     * The game's prismarine blocks take 1.5 to break, not 2.
     */
    public static final Block f_50377_ = register("prismarine", new Block(Properties.m_284310_().m_60913_(2f, 6f).m_60999_()));
    public static final Block f_50378_ = register("prismarine_bricks", new Block(Properties.m_284310_().m_60913_(2f, 6f).m_60999_()));
    public static final Block f_50379_ = register("dark_prismarine", new Block(Properties.m_284310_().m_60913_(2f, 6f).m_60999_()));
    public static final Block f_50381_ = register("prismarine_brick_stairs", new StairBlock(Properties.m_284310_().m_60913_(2f, 6f).m_60955_().partial().m_60999_()));
    public static final Block f_50382_ = register("dark_prismarine_stairs", new StairBlock(Properties.m_284310_().m_60913_(2f, 6f).m_60955_().partial().m_60999_()));
    public static final Block f_50384_ = register("prismarine_brick_slab", new SlabBlock(Properties.m_284310_().m_60913_(2f, 6f).m_60955_().partial().m_60999_()));
    public static final Block f_50385_ = register("dark_prismarine_slab", new SlabBlock(Properties.m_284310_().m_60913_(2f, 6f).m_60955_().partial().m_60999_()));
    /**
     * The game's sea lantern takes 0.3 to break, not 5; its light of 15 matches.
     */
    public static final Block f_50386_ = register("sea_lantern", new Block(Properties.m_284310_().m_60913_(5f, 6f).m_60955_().partial().m_60999_().m_60953_(s -> 15)));
    public static final Block f_50387_ = register("polished_andesite", new Block(Properties.m_284310_().m_60913_(2f, 6f).m_60999_()));
    public static final Block f_50392_ = register("red_wall_banner", new WallBannerBlock(DyeColor.RED, Properties.m_284310_().m_60913_(1f, 1f).m_60910_()));
    /**
     * The game's red sandstone and its cut form take 0.8 to break, not 2.
     */
    public static final Block f_50394_ = register("red_sandstone", new Block(Properties.m_284310_().m_60913_(2f, 6f).m_60999_()));
    public static final Block f_50396_ = register("cut_red_sandstone", new Block(Properties.m_284310_().m_60913_(2f, 6f).m_60999_()));
    public static final Block f_50398_ = register("oak_slab", new SlabBlock(Properties.m_284310_().m_60913_(2f, 3f).m_60955_().partial()));
    public static final Block f_50399_ = register("spruce_slab", new SlabBlock(Properties.m_284310_().m_60913_(2f, 3f).m_60955_().partial()));
    public static final Block f_50403_ = register("dark_oak_slab", new SlabBlock(Properties.m_284310_().m_60913_(2f, 3f).m_60955_().partial()));
    public static final Block f_50404_ = register("stone_slab", new SlabBlock(Properties.m_284310_().m_60913_(2f, 6f).m_60955_().partial().m_60999_()));
    public static final Block f_50405_ = register("smooth_stone_slab", new SlabBlock(Properties.m_284310_().m_60913_(2f, 6f).m_60955_().partial().m_60999_()));
    public static final Block f_50409_ = register("cobblestone_slab", new SlabBlock(Properties.m_284310_().m_60913_(2f, 6f).m_60955_().partial().m_60999_()));
    public static final Block f_50411_ = register("stone_brick_slab", new SlabBlock(Properties.m_284310_().m_60913_(2f, 6f).m_60955_().partial().m_60999_()));
    public static final Block f_50413_ = register("quartz_slab", new SlabBlock(Properties.m_284310_().m_60913_(2f, 6f).m_60955_().partial().m_60999_()));
    public static final Block f_50414_ = register("white_banner", new BannerBlock(DyeColor.WHITE, Properties.m_284310_().m_60913_(1f, 1f).m_60910_()));
    public static final Block f_50424_ = register("purple_banner", new BannerBlock(DyeColor.PURPLE, Properties.m_284310_().m_60913_(1f, 1f).m_60910_()));
    public static final Block f_50425_ = register("blue_banner", new BannerBlock(DyeColor.BLUE, Properties.m_284310_().m_60913_(1f, 1f).m_60910_()));
    public static final Block f_50428_ = register("red_banner", new BannerBlock(DyeColor.RED, Properties.m_284310_().m_60913_(1f, 1f).m_60910_()));
    public static final Block f_50430_ = register("white_wall_banner", new WallBannerBlock(DyeColor.WHITE, Properties.m_284310_().m_60913_(1f, 1f).m_60910_()));
    public static final Block f_50440_ = register("grass_block", new Block(Properties.m_284310_().m_60913_(0.6f, 0.6f)));
    /**
     * The game's purpur block and pillar take 1.5 to break, not 2.
     */
    public static final Block f_50441_ = register("purpur_pillar", new RotatedPillarBlock(Properties.m_284310_().m_60913_(2f, 6f).m_60999_()));
    public static final Block f_50442_ = register("purpur_stairs", new StairBlock(Properties.m_284310_().m_60913_(2f, 6f).m_60955_().partial().m_60999_()));
    public static final Block f_50443_ = register("end_stone_bricks", new Block(Properties.m_284310_().m_60913_(2f, 6f).m_60999_()));
    /**
     * The game's magma block takes 0.5 to break and burns entities standing on it. This one takes
     * 1 and burns nothing.
     */
    public static final Block f_50450_ = register("magma_block", new Block(Properties.m_284310_().m_60913_(1f, 1f).m_60953_(s -> 3)));
    public static final Block f_50451_ = register("nether_wart_block", new Block(Properties.m_284310_().m_60913_(1f, 1f)));
    public static final Block f_50452_ = register("red_nether_bricks", new Block(Properties.m_284310_().m_60913_(2f, 6f).m_60999_()));
    public static final Block f_50453_ = register("bone_block", new RotatedPillarBlock(Properties.m_284310_().m_60913_(2f, 6f).m_60999_()));
    public static final Block f_50469_ = register("purpur_slab", new SlabBlock(Properties.m_284310_().m_60913_(2f, 6f).m_60955_().partial().m_60999_()));
    public static final Block f_50470_ = register("smooth_stone", new Block(Properties.m_284310_().m_60913_(2f, 6f).m_60999_()));
    public static final Block f_50471_ = register("smooth_sandstone", new Block(Properties.m_284310_().m_60913_(2f, 6f).m_60999_()));
    public static final Block f_50472_ = register("smooth_quartz", new Block(Properties.m_284310_().m_60913_(2f, 6f).m_60999_()));
    public static final Block f_50473_ = register("smooth_red_sandstone", new Block(Properties.m_284310_().m_60913_(2f, 6f).m_60999_()));
    public static final Block f_50474_ = register("spruce_fence_gate", new FenceGateBlock(Properties.m_284310_().m_60913_(2f, 3f).m_60955_().partial()));
    public static final Block f_50479_ = register("spruce_fence", new Block(Properties.m_284310_().m_60913_(2f, 3f).m_60955_().partial()));
    public static final Block f_50480_ = register("birch_fence", new Block(Properties.m_284310_().m_60913_(2f, 3f).m_60955_().partial()));
    public static final Block f_50483_ = register("dark_oak_fence", new Block(Properties.m_284310_().m_60913_(2f, 3f).m_60955_().partial()));
    public static final Block f_50484_ = register("spruce_door", new DoorBlock(Properties.m_284310_().m_60913_(2f, 3f).m_60955_().partial()));
    public static final Block f_50485_ = register("birch_door", new DoorBlock(Properties.m_284310_().m_60913_(2f, 3f).m_60955_().partial()));
    public static final Block f_50488_ = register("dark_oak_door", new DoorBlock(Properties.m_284310_().m_60913_(2f, 3f).m_60955_().partial()));
    public static final Block f_50489_ = register("end_rod", new Block(Properties.m_284310_().m_60913_(0f, 0f).m_60955_().partial().m_60953_(s -> 14)));
    public static final Block f_50492_ = register("purpur_block", new Block(Properties.m_284310_().m_60913_(2f, 6f).m_60999_()));
    /**
     * Dirt takes 0.5 to break in the game, not 0.6, as do coarse dirt, podzol and rooted dirt.
     */
    public static final Block f_50493_ = register("dirt", new Block(Properties.m_284310_().m_60913_(0.6f, 0.6f)));
    /**
     * The game's concrete takes 1.8 to break, not 2. Its concrete powder takes 0.5 and falls when
     * unsupported, which these plain blocks never do.
     */
    public static final Block f_50497_ = register("gray_concrete", new Block(Properties.m_284310_().m_60913_(2f, 6f).m_60999_()));
    public static final Block f_50500_ = register("purple_concrete", new Block(Properties.m_284310_().m_60913_(2f, 6f).m_60999_()));
    public static final Block f_50505_ = register("black_concrete", new Block(Properties.m_284310_().m_60913_(2f, 6f).m_60999_()));
    public static final Block f_50506_ = register("white_concrete_powder", new Block(Properties.m_284310_().m_60913_(2f, 6f)));
    public static final Block f_50513_ = register("gray_concrete_powder", new Block(Properties.m_284310_().m_60913_(2f, 6f)));
    public static final Block f_50514_ = register("light_gray_concrete_powder", new Block(Properties.m_284310_().m_60913_(2f, 6f).m_60910_()));
    public static final Block f_50542_ = register("white_concrete", new Block(Properties.m_284310_().m_60913_(2f, 6f).m_60999_()));
    public static final Block f_50546_ = register("coarse_dirt", new Block(Properties.m_284310_().m_60913_(0.6f, 0.6f)));
    /**
     * The game's sea pickle gives light only while waterlogged. This formula ignores water: one
     * pickle in open air gives 3 + 3 × 1 = 6 here, where the game gives 0.
     */
    public static final Block f_50567_ = register("sea_pickle", new SeaPickleBlock(Properties.m_284310_().m_60913_(0f, 0f).m_60955_().partial().m_60953_(s -> 3 + 3 * s.m_61143_(SeaPickleBlock.f_56074_))));
    public static final Block f_50568_ = register("blue_ice", new Block(Properties.m_284310_().m_60913_(2.8f, 2.8f).m_60955_()));
    public static final Block f_50569_ = register("conduit", new Block(Properties.m_284310_().m_60913_(2f, 6f).m_60955_().partial().m_60953_(s -> 15)));
    /**
     * The game's dead coral blocks are solid, with strength 1.5 and resistance 6. Here this one
     * breaks at once and has no collision.
     */
    public static final Block f_50582_ = register("dead_fire_coral_block", new Block(Properties.m_284310_().m_60913_(0f, 0f).m_60910_()));
    public static final Block f_50599_ = register("podzol", new Block(Properties.m_284310_().m_60913_(0.6f, 0.6f)));
    public static final Block f_50601_ = register("red_nether_brick_slab", new SlabBlock(Properties.m_284310_().m_60913_(2f, 6f).m_60955_().partial().m_60999_()));
    public static final Block f_50605_ = register("prismarine_wall", new Block(Properties.m_284310_().m_60913_(2f, 6f).m_60955_().partial().m_60999_()));
    public static final Block f_50607_ = register("mossy_stone_brick_wall", new Block(Properties.m_284310_().m_60913_(2f, 6f).m_60955_().partial().m_60999_()));
    public static final Block f_50609_ = register("stone_brick_wall", new Block(Properties.m_284310_().m_60913_(2f, 6f).m_60955_().partial().m_60999_()));
    public static final Block f_50611_ = register("andesite_wall", new Block(Properties.m_284310_().m_60913_(2f, 6f).m_60955_().partial().m_60999_()));
    public static final Block f_50612_ = register("red_nether_brick_wall", new Block(Properties.m_284310_().m_60913_(2f, 6f).m_60955_().partial().m_60999_()));
    public static final Block f_50613_ = register("sandstone_wall", new Block(Properties.m_284310_().m_60913_(2f, 6f).m_60955_().partial().m_60999_()));
    public static final Block f_50615_ = register("diorite_wall", new Block(Properties.m_284310_().m_60913_(2f, 6f).m_60955_().partial().m_60999_()));
    public static final Block f_50617_ = register("loom", kind(Properties.m_284310_().m_60913_(2f, 3f), BlockStateProperties.f_61374_));
    public static final Block f_50618_ = register("barrel", new BarrelBlock(Properties.m_284310_().m_60913_(2.5f, 3f)));
    public static final Block f_50619_ = register("smoker", kind(Properties.m_284310_().m_60913_(2f, 6f).m_60999_(), BlockStateProperties.f_61374_, BlockStateProperties.f_61443_));
    public static final Block f_50620_ = register("blast_furnace", kind(Properties.m_284310_().m_60913_(2f, 6f).m_60999_(), BlockStateProperties.f_61374_, BlockStateProperties.f_61443_));
    public static final Block f_50621_ = register("cartography_table", new Block(Properties.m_284310_().m_60913_(2.5f, 3f)));
    public static final Block f_50622_ = register("fletching_table", new Block(Properties.m_284310_().m_60913_(2.5f, 3f)));
    public static final Block f_50623_ = register("grindstone", kind(Properties.m_284310_().m_60913_(2f, 6f).m_60955_().partial().m_60999_(), BlockStateProperties.f_61376_, BlockStateProperties.f_61374_));
    public static final Block f_50624_ = register("lectern", new LecternBlock(Properties.m_284310_().m_60913_(2.5f, 3f).m_60955_().partial()));
    public static final Block f_50625_ = register("smithing_table", new Block(Properties.m_284310_().m_60913_(2.5f, 3f)));
    public static final Block f_50635_ = register("stone_stairs", new StairBlock(Properties.m_284310_().m_60913_(2f, 6f).m_60955_().partial().m_60999_()));
    public static final Block f_50640_ = register("red_nether_brick_stairs", new StairBlock(Properties.m_284310_().m_60913_(2f, 6f).m_60955_().partial().m_60999_()));
    public static final Block f_50649_ = register("smooth_sandstone_slab", new SlabBlock(Properties.m_284310_().m_60913_(2f, 6f).m_60955_().partial().m_60999_()));
    public static final Block f_50650_ = register("smooth_quartz_slab", new SlabBlock(Properties.m_284310_().m_60913_(2f, 6f).m_60955_().partial().m_60999_()));
    public static final Block f_50652_ = register("cobblestone", new Block(Properties.m_284310_().m_60913_(2f, 6f).m_60999_()));
    public static final Block f_50654_ = register("crimson_roots", new BushBlock(Properties.m_284310_().m_60913_(0f, 0f).m_60910_().m_280170_()));
    public static final Block f_50655_ = register("crimson_planks", new Block(Properties.m_284310_().m_60913_(2f, 3f)));
    public static final Block f_50661_ = register("crimson_fence", new Block(Properties.m_284310_().m_60913_(2f, 3f).m_60955_().partial()));
    public static final Block f_50667_ = register("crimson_stairs", new StairBlock(Properties.m_284310_().m_60913_(2f, 3f).m_60955_().partial()));
    public static final Block f_50671_ = register("crimson_door", new DoorBlock(Properties.m_284310_().m_60913_(2f, 3f).m_60955_().partial()));
    /**
     * The game's stonecutter takes 3.5 to break, not 2.
     */
    public static final Block f_50679_ = register("stonecutter", kind(Properties.m_284310_().m_60913_(2f, 6f).m_60955_().partial().m_60999_(), BlockStateProperties.f_61374_));
    public static final Block f_50680_ = register("bell", kind(Properties.m_284310_().m_60913_(5f, 6f).m_60955_().partial().m_60999_(), BlockStateProperties.f_61374_, BlockStateProperties.f_61377_));
    /**
     * The game's lanterns take 3.5 to break, not 5; their lights of 15 and 10 match.
     */
    public static final Block f_50681_ = register("lantern", new LanternBlock(Properties.m_284310_().m_60913_(5f, 6f).m_60955_().partial().m_60999_().m_60953_(s -> 15)));
    public static final Block f_50682_ = register("soul_lantern", new LanternBlock(Properties.m_284310_().m_60913_(5f, 6f).m_60955_().partial().m_60999_().m_60953_(s -> 10)));
    public static final Block f_50683_ = register("campfire", new CampfireBlock(Properties.m_284310_().m_60913_(2f, 3f).m_60910_().m_60953_(s -> s.m_61143_(CampfireBlock.f_51227_) ? 15 : 0)));
    public static final Block f_50684_ = register("soul_campfire", new CampfireBlock(Properties.m_284310_().m_60913_(2f, 3f).m_60910_().m_60953_(s -> s.m_61143_(CampfireBlock.f_51227_) ? 10 : 0)));
    public static final Block f_50685_ = register("sweet_berry_bush", new BushBlock(Properties.m_284310_().m_60913_(0f, 0f).m_60910_()));
    public static final Block f_50686_ = register("warped_stem", new RotatedPillarBlock(Properties.m_284310_().m_60913_(2f, 3f)));
    public static final Block f_50690_ = register("warped_nylium", new Block(Properties.m_284310_().m_60913_(0.4f, 0.4f).m_60999_()));
    public static final Block f_50691_ = register("warped_fungus", new BushBlock(Properties.m_284310_().m_60913_(0f, 0f).m_60910_()));
    public static final Block f_50692_ = register("warped_wart_block", new Block(Properties.m_284310_().m_60913_(2f, 3f)));
    public static final Block f_50695_ = register("crimson_stem", new RotatedPillarBlock(Properties.m_284310_().m_60913_(2f, 3f)));
    public static final Block f_50696_ = register("stripped_crimson_stem", new RotatedPillarBlock(Properties.m_284310_().m_60913_(2f, 3f)));
    public static final Block f_50699_ = register("crimson_nylium", new Block(Properties.m_284310_().m_60913_(0.4f, 0.4f).m_60999_()));
    public static final Block f_50700_ = register("crimson_fungus", new BushBlock(Properties.m_284310_().m_60913_(0f, 0f).m_60910_()));
    /**
     * The game's shroomlight collides like a solid block; here it has no collision.
     */
    public static final Block f_50701_ = register("shroomlight", new Block(Properties.m_284310_().m_60913_(1f, 1f).m_60910_().m_60953_(s -> 15)));
    public static final Block f_50705_ = register("oak_planks", new Block(Properties.m_284310_().m_60913_(2f, 3f)));
    public static final Block f_50706_ = register("gilded_blackstone", new Block(Properties.m_284310_().m_60913_(2f, 6f).m_60999_()));
    public static final Block f_50707_ = register("polished_blackstone_stairs", new StairBlock(Properties.m_284310_().m_60913_(2f, 6f).m_60955_().partial().m_60999_()));
    public static final Block f_50708_ = register("polished_blackstone_slab", new SlabBlock(Properties.m_284310_().m_60913_(2f, 6f).m_60955_().partial().m_60999_()));
    public static final Block f_50711_ = register("polished_blackstone_wall", new Block(Properties.m_284310_().m_60913_(2f, 6f).m_60955_().partial().m_60999_()));
    public static final Block f_50713_ = register("cracked_nether_bricks", new Block(Properties.m_284310_().m_60913_(2f, 6f).m_60999_()));
    public static final Block f_50714_ = register("quartz_bricks", new Block(Properties.m_284310_().m_60913_(2f, 6f).m_60999_()));
    /**
     * The game's composter takes 0.6 to break and its target block 0.5, not 2 and 1.
     */
    public static final Block f_50715_ = register("composter", new Block(Properties.m_284310_().m_60913_(2f, 3f).partial()));
    public static final Block f_50716_ = register("target", new Block(Properties.m_284310_().m_60913_(1f, 1f)));
    public static final Block f_50722_ = register("ancient_debris", new Block(Properties.m_284310_().m_60913_(30f, 1200f).m_60999_()));
    public static final Block f_50723_ = register("crying_obsidian", new Block(Properties.m_284310_().m_60913_(50f, 1200f).m_60999_().m_60953_(s -> 10).m_278166_(PushReaction.BLOCK)));
    /**
     * The game's respawn anchor has strength 50 and resistance 1200, and its lodestone takes 3.5,
     * not 2.
     */
    public static final Block f_50724_ = register("respawn_anchor", new Block(Properties.m_284310_().m_60913_(2f, 6f).m_60999_()));
    public static final Block f_50729_ = register("lodestone", new Block(Properties.m_284310_().m_60913_(2f, 6f).m_60999_()));
    /**
     * The game's blackstone and gilded blackstone take 1.5 to break, not 2.
     */
    public static final Block f_50730_ = register("blackstone", new Block(Properties.m_284310_().m_60913_(2f, 6f).m_60999_()));
    public static final Block f_50731_ = register("blackstone_stairs", new StairBlock(Properties.m_284310_().m_60913_(2f, 6f).m_60955_().partial().m_60999_()));
    public static final Block f_50732_ = register("blackstone_wall", new Block(Properties.m_284310_().m_60913_(2f, 6f).m_60955_().partial().m_60999_()));
    public static final Block f_50733_ = register("blackstone_slab", new SlabBlock(Properties.m_284310_().m_60913_(2f, 6f).m_60955_().partial().m_60999_()));
    public static final Block f_50734_ = register("polished_blackstone", new Block(Properties.m_284310_().m_60913_(2f, 6f).m_60999_()));
    public static final Block f_50735_ = register("polished_blackstone_bricks", new Block(Properties.m_284310_().m_60913_(2f, 6f).m_60999_()));
    public static final Block f_50736_ = register("cracked_polished_blackstone_bricks", new Block(Properties.m_284310_().m_60913_(2f, 6f).m_60999_()));
    public static final Block f_50737_ = register("chiseled_polished_blackstone", new Block(Properties.m_284310_().m_60913_(2f, 6f).m_60999_()));
    public static final Block f_50738_ = register("polished_blackstone_brick_slab", new SlabBlock(Properties.m_284310_().m_60913_(2f, 6f).m_60955_().partial().m_60999_()));
    public static final Block f_50739_ = register("polished_blackstone_brick_stairs", new StairBlock(Properties.m_284310_().m_60913_(2f, 6f).m_60955_().partial().m_60999_()));
    public static final Block f_50740_ = register("polished_blackstone_brick_wall", new Block(Properties.m_284310_().m_60913_(2f, 6f).m_60955_().partial().m_60999_()));
    public static final Block f_50741_ = register("spruce_planks", new Block(Properties.m_284310_().m_60913_(2f, 3f)));
    public static final Block f_50742_ = register("birch_planks", new Block(Properties.m_284310_().m_60913_(2f, 3f)));
    public static final Block f_50743_ = register("jungle_planks", new Block(Properties.m_284310_().m_60913_(2f, 3f)));
    public static final Block f_50744_ = register("acacia_planks", new Block(Properties.m_284310_().m_60913_(2f, 3f)));
    public static final Block f_50745_ = register("dark_oak_planks", new Block(Properties.m_284310_().m_60913_(2f, 3f)));
    public static final Block f_50752_ = register("bedrock", new Block(Properties.m_284310_().m_60913_(-1f, 3600000f).m_60955_().partial().m_278166_(PushReaction.BLOCK)));
    public static final Block f_152467_ = register("deepslate_gold_ore", new Block(Properties.m_284310_().m_60913_(4.5f, 3f).m_60999_()));
    public static final Block f_152468_ = register("deepslate_iron_ore", new Block(Properties.m_284310_().m_60913_(4.5f, 3f).m_60999_()));
    public static final Block f_152470_ = register("azalea_leaves", new LeavesBlock(Properties.m_284310_().m_60913_(0.2f, 0.2f).m_60955_()));
    /**
     * The game's flowering azalea leaves collide like the other leaves; here they have no
     * collision.
     */
    public static final Block f_152471_ = register("flowering_azalea_leaves", new LeavesBlock(Properties.m_284310_().m_60913_(0.2f, 0.2f).m_60910_()));
    public static final Block f_152476_ = register("water_cauldron", kind(Properties.m_284310_().m_60913_(5f, 6f).m_60955_().partial().m_60999_(), BlockStateProperties.f_61418_));
    public static final Block f_152477_ = register("lava_cauldron", new Block(Properties.m_284310_().m_60913_(5f, 6f).m_60955_().partial().m_60999_().m_60953_(s -> 15)));
    public static final Block f_152478_ = register("powder_snow_cauldron", kind(Properties.m_284310_().m_60913_(5f, 6f).m_60955_().m_60999_(), BlockStateProperties.f_61418_));
    public static final Block f_152480_ = register("light", new LightBlock(Properties.m_284310_().m_60913_(-1f, 3600000f).m_60910_().m_280170_().m_60953_(s -> s.m_61143_(LightBlock.f_153657_))));
    public static final Block f_152481_ = register("dirt_path", new Block(Properties.m_284310_().m_60913_(0.6f, 0.6f).partial()));
    public static final Block f_152482_ = register("candle", kind(Properties.m_284310_().m_60913_(0f, 0f).m_60955_().partial().m_60953_(s -> s.m_61143_(BlockStateProperties.f_61443_) ? 3 * s.m_61143_(BlockStateProperties.f_155994_) : 0), BlockStateProperties.f_155994_, BlockStateProperties.f_61443_));
    public static final Block f_152483_ = register("white_candle", kind(Properties.m_284310_().m_60913_(0f, 0f).m_60955_().partial().m_60953_(s -> s.m_61143_(BlockStateProperties.f_61443_) ? 3 * s.m_61143_(BlockStateProperties.f_155994_) : 0), BlockStateProperties.f_155994_, BlockStateProperties.f_61443_));
    /**
     * The game's amethyst and budding amethyst take 1.5 to break, not 2.
     */
    public static final Block f_152490_ = register("amethyst_block", new Block(Properties.m_284310_().m_60913_(2f, 6f).m_60999_()));
    public static final Block f_152491_ = register("budding_amethyst", new Block(Properties.m_284310_().m_60913_(2f, 6f).m_60999_()));
    /**
     * The game's amethyst cluster and buds take 1.5 to break, not 0; their light levels of 5, 2
     * and 1 match.
     */
    public static final Block f_152492_ = register("amethyst_cluster", new Block(Properties.m_284310_().m_60913_(0f, 0f).m_60955_().partial().m_60953_(s -> 5)));
    public static final Block f_152494_ = register("medium_amethyst_bud", new Block(Properties.m_284310_().m_60913_(0f, 0f).m_60955_().partial().m_60953_(s -> 2)));
    public static final Block f_152495_ = register("small_amethyst_bud", new Block(Properties.m_284310_().m_60913_(0f, 0f).m_60955_().partial().m_60953_(s -> 1)));
    /**
     * The game's tuff takes 1.5 to break, not 2, and its calcite takes 0.75.
     */
    public static final Block f_152496_ = register("tuff", new Block(Properties.m_284310_().m_60913_(2f, 6f).m_60999_()));
    public static final Block f_152497_ = register("calcite", new Block(Properties.m_284310_().m_60913_(2f, 6f).m_60999_()));
    public static final Block f_152498_ = register("tinted_glass", new Block(Properties.m_284310_().m_60913_(0.3f, 0.3f).m_60955_()));
    /**
     * The game's powder snow takes 0.25 to break and lets entities sink into it. Here it takes 0.6
     * and is an ordinary block.
     */
    public static final Block f_152499_ = register("powder_snow", new Block(Properties.m_284310_().m_60913_(0.6f, 0.6f)));
    public static final Block f_152500_ = register("sculk_sensor", new Block(Properties.m_284310_().m_60913_(2f, 6f).m_60955_().partial().m_60953_(s -> 1)));
    /**
     * The game's copper blocks, including the cut and oxidized forms with their stairs and slabs,
     * take 3 to break, not 5.
     */
    public static final Block f_152503_ = register("exposed_copper", new Block(Properties.m_284310_().m_60913_(5f, 6f).m_60999_()));
    public static final Block f_152504_ = register("copper_block", new Block(Properties.m_284310_().m_60913_(5f, 6f).m_60999_()));
    /**
     * The game's dripstone block has strength 1.5 and resistance 1, not 2 and 6.
     */
    public static final Block f_152537_ = register("dripstone_block", new Block(Properties.m_284310_().m_60913_(2f, 6f).m_60999_()));
    public static final Block f_152541_ = register("azalea", new BushBlock(Properties.m_284310_().m_60913_(0f, 0f).m_60955_().partial()));
    /**
     * The game's moss block takes 0.1 to break, not 0.6.
     */
    public static final Block f_152544_ = register("moss_block", new Block(Properties.m_284310_().m_60913_(0.6f, 0.6f)));
    public static final Block f_152548_ = register("hanging_roots", new Block(Properties.m_284310_().m_60913_(0f, 0f).m_60910_().m_280170_()));
    public static final Block f_152549_ = register("rooted_dirt", new Block(Properties.m_284310_().m_60913_(0.6f, 0.6f)));
    public static final Block f_152550_ = register("deepslate", new RotatedPillarBlock(Properties.m_284310_().m_60913_(3f, 6f).m_60999_()));
    public static final Block f_152551_ = register("cobbled_deepslate", new Block(Properties.m_284310_().m_60913_(3.5f, 6f).m_60999_()));
    public static final Block f_152552_ = register("cobbled_deepslate_stairs", new StairBlock(Properties.m_284310_().m_60913_(3.5f, 6f).m_60955_().partial().m_60999_()));
    public static final Block f_152553_ = register("cobbled_deepslate_slab", new SlabBlock(Properties.m_284310_().m_60913_(3.5f, 6f).m_60955_().partial().m_60999_()));
    public static final Block f_152554_ = register("cobbled_deepslate_wall", new Block(Properties.m_284310_().m_60913_(3.5f, 6f).m_60955_().partial().m_60999_()));
    public static final Block f_152555_ = register("polished_deepslate", new Block(Properties.m_284310_().m_60913_(3f, 6f).m_60999_()));
    public static final Block f_152556_ = register("polished_deepslate_stairs", new StairBlock(Properties.m_284310_().m_60913_(3f, 6f).m_60955_().partial().m_60999_()));
    public static final Block f_152557_ = register("polished_deepslate_slab", new SlabBlock(Properties.m_284310_().m_60913_(3f, 6f).m_60955_().partial().m_60999_()));
    public static final Block f_152558_ = register("polished_deepslate_wall", new Block(Properties.m_284310_().m_60913_(3f, 6f).m_60955_().partial().m_60999_()));
    public static final Block f_152559_ = register("deepslate_tiles", new Block(Properties.m_284310_().m_60913_(3f, 6f).m_60999_()));
    public static final Block f_152560_ = register("deepslate_tile_stairs", new StairBlock(Properties.m_284310_().m_60913_(3f, 6f).m_60955_().partial().m_60999_()));
    public static final Block f_152561_ = register("deepslate_tile_slab", new SlabBlock(Properties.m_284310_().m_60913_(3f, 6f).m_60955_().partial().m_60999_()));
    public static final Block f_152562_ = register("deepslate_tile_wall", new Block(Properties.m_284310_().m_60913_(3f, 6f).m_60955_().partial().m_60999_()));
    public static final Block f_152575_ = register("oxidized_cut_copper", new Block(Properties.m_284310_().m_60913_(5f, 6f).m_60999_()));
    public static final Block f_152579_ = register("oxidized_cut_copper_stairs", new StairBlock(Properties.m_284310_().m_60913_(5f, 6f).m_60955_().partial().m_60999_()));
    public static final Block f_152583_ = register("oxidized_cut_copper_slab", new SlabBlock(Properties.m_284310_().m_60913_(5f, 6f).m_60955_().partial().m_60999_()));
    /**
     * The game's lightning rod takes 3 to break and has a collision shape; here it takes 5 and has
     * none.
     */
    public static final Block f_152587_ = register("lightning_rod", new Block(Properties.m_284310_().m_60913_(5f, 6f).m_60910_().m_60999_()));
    public static final Block f_152589_ = register("deepslate_bricks", new Block(Properties.m_284310_().m_60913_(3f, 6f).m_60999_()));
    public static final Block f_152590_ = register("deepslate_brick_stairs", new StairBlock(Properties.m_284310_().m_60913_(3f, 6f).m_60955_().partial().m_60999_()));
    public static final Block f_152591_ = register("deepslate_brick_slab", new SlabBlock(Properties.m_284310_().m_60913_(3f, 6f).m_60955_().partial().m_60999_()));
    public static final Block f_152592_ = register("deepslate_brick_wall", new Block(Properties.m_284310_().m_60913_(3f, 6f).m_60955_().partial().m_60999_()));
    public static final Block f_152593_ = register("chiseled_deepslate", new Block(Properties.m_284310_().m_60913_(3f, 6f).m_60999_()));
    public static final Block f_152594_ = register("cracked_deepslate_bricks", new Block(Properties.m_284310_().m_60913_(3f, 6f).m_60999_()));
    public static final Block f_152595_ = register("cracked_deepslate_tiles", new Block(Properties.m_284310_().m_60913_(3f, 6f).m_60999_()));
    public static final Block f_152597_ = register("smooth_basalt", new Block(Properties.m_284310_().m_60913_(2f, 6f).m_60999_()));
    public static final Block f_152602_ = register("potted_flowering_azalea_bush", new Block(Properties.m_284310_().m_60913_(0f, 0f).m_60955_().partial()));
    /**
     * The game's packed mud has strength 1 and resistance 3, and its mud bricks 1.5 and 3.
     */
    public static final Block f_220843_ = register("packed_mud", new Block(Properties.m_284310_().m_60913_(2f, 6f).m_60999_()));
    public static final Block f_220844_ = register("mud_bricks", new Block(Properties.m_284310_().m_60913_(2f, 6f).m_60999_()));
    /**
     * The game's sculk and sculk vein take 0.2 to break, and its sculk catalyst 3.
     */
    public static final Block f_220855_ = register("sculk", new Block(Properties.m_284310_().m_60913_(0.6f, 0.6f)));
    public static final Block f_220856_ = register("sculk_vein", new Block(Properties.m_284310_().m_60913_(0.6f, 0.6f).m_60910_().m_280170_()));
    public static final Block f_220857_ = register("sculk_catalyst", new Block(Properties.m_284310_().m_60913_(2f, 6f).m_60953_(s -> 6)));
    /**
     * The game's froglights are solid; these three have no collision here.
     */
    public static final Block f_220859_ = register("ochre_froglight", new Block(Properties.m_284310_().m_60913_(0.3f, 0.3f).m_60910_().m_60953_(s -> 15)));
    public static final Block f_220860_ = register("verdant_froglight", new Block(Properties.m_284310_().m_60913_(0.3f, 0.3f).m_60910_().m_60953_(s -> 15)));
    public static final Block f_220861_ = register("pearlescent_froglight", new Block(Properties.m_284310_().m_60913_(0.3f, 0.3f).m_60910_().m_60953_(s -> 15)));
    /**
     * The game's reinforced deepslate has strength 55 and resistance 1200. Here it can't be
     * broken, like bedrock.
     */
    public static final Block f_220863_ = register("reinforced_deepslate", new Block(Properties.m_284310_().m_60913_(-1f, 3600000f).m_278166_(PushReaction.BLOCK)));
    public static final Block f_220864_ = register("mud", new Block(Properties.m_284310_().m_60913_(0.6f, 0.6f)));
    public static final Block f_220865_ = register("mangrove_planks", new Block(Properties.m_284310_().m_60913_(2f, 3f)));
    /**
     * The game's chiseled bookshelf takes 1.5 to break, not 2.
     */
    public static final Block f_244299_ = register("chiseled_bookshelf", new Block(Properties.m_284310_().m_60913_(2f, 3f).partial()));
    public static final Block f_271304_ = register("cherry_planks", new Block(Properties.m_284310_().m_60913_(2f, 3f)));
    /**
     * The game's suspicious sand and gravel take 0.25 to break and fall when unsupported. These
     * plain blocks take 0.6 and never fall.
     */
    public static final Block f_271439_ = register("suspicious_sand", new Block(Properties.m_284310_().m_60913_(0.6f, 0.6f)));
    public static final Block f_276445_ = register("suspicious_gravel", new Block(Properties.m_284310_().m_60913_(0.6f, 0.6f)));

    // Dyed families the mod looks up by colour name.
    static { register("black_banner", new BannerBlock(DyeColor.BLACK, Properties.m_284310_().m_60913_(1f, 1f).m_60910_())); }
    static { register("black_bed", new BedBlock(Properties.m_284310_().m_60913_(0.2f, 0.2f).m_60955_().partial())); }
    static { register("black_carpet", carpet()); }
    static { register("black_concrete_powder", new Block(Properties.m_284310_().m_60913_(2f, 6f))); }
    static { register("black_stained_glass_pane", new StainedGlassPaneBlock(DyeColor.BLACK, Properties.m_284310_().m_60913_(0.3f, 0.3f).m_60955_().partial())); }
    static { register("black_terracotta", new Block(Properties.m_284310_().m_60913_(2f, 6f).m_60999_())); }
    static { register("black_wall_banner", new WallBannerBlock(DyeColor.BLACK, Properties.m_284310_().m_60913_(1f, 1f).m_60910_())); }
    static { register("black_wool", new Block(Properties.m_284310_().m_60913_(0.8f, 0.8f))); }
    static { register("blue_bed", new BedBlock(Properties.m_284310_().m_60913_(0.2f, 0.2f).m_60955_().partial())); }
    static { register("blue_carpet", carpet()); }
    static { register("blue_concrete", new Block(Properties.m_284310_().m_60913_(2f, 6f).m_60999_())); }
    static { register("blue_concrete_powder", new Block(Properties.m_284310_().m_60913_(2f, 6f))); }
    static { register("blue_stained_glass", new StainedGlassBlock(DyeColor.BLUE, Properties.m_284310_().m_60913_(0.3f, 0.3f).m_60955_())); }
    static { register("blue_stained_glass_pane", new StainedGlassPaneBlock(DyeColor.BLUE, Properties.m_284310_().m_60913_(0.3f, 0.3f).m_60955_().partial())); }
    static { register("blue_terracotta", new Block(Properties.m_284310_().m_60913_(2f, 6f).m_60999_())); }
    static { register("blue_wall_banner", new WallBannerBlock(DyeColor.BLUE, Properties.m_284310_().m_60913_(1f, 1f).m_60910_())); }
    static { register("blue_wool", new Block(Properties.m_284310_().m_60913_(0.8f, 0.8f))); }
    static { register("brown_banner", new BannerBlock(DyeColor.BROWN, Properties.m_284310_().m_60913_(1f, 1f).m_60910_())); }
    static { register("brown_bed", new BedBlock(Properties.m_284310_().m_60913_(0.2f, 0.2f).m_60955_().partial())); }
    static { register("brown_concrete", new Block(Properties.m_284310_().m_60913_(2f, 6f).m_60999_())); }
    static { register("brown_concrete_powder", new Block(Properties.m_284310_().m_60913_(2f, 6f))); }
    static { register("brown_stained_glass", new StainedGlassBlock(DyeColor.BROWN, Properties.m_284310_().m_60913_(0.3f, 0.3f).m_60955_())); }
    static { register("brown_stained_glass_pane", new StainedGlassPaneBlock(DyeColor.BROWN, Properties.m_284310_().m_60913_(0.3f, 0.3f).m_60955_().partial())); }
    static { register("brown_terracotta", new Block(Properties.m_284310_().m_60913_(2f, 6f).m_60999_())); }
    static { register("brown_wall_banner", new WallBannerBlock(DyeColor.BROWN, Properties.m_284310_().m_60913_(1f, 1f).m_60910_())); }
    static { register("brown_wool", new Block(Properties.m_284310_().m_60913_(0.8f, 0.8f))); }
    static { register("cyan_banner", new BannerBlock(DyeColor.CYAN, Properties.m_284310_().m_60913_(1f, 1f).m_60910_())); }
    static { register("cyan_bed", new BedBlock(Properties.m_284310_().m_60913_(0.2f, 0.2f).m_60955_().partial())); }
    static { register("cyan_carpet", carpet()); }
    static { register("cyan_concrete", new Block(Properties.m_284310_().m_60913_(2f, 6f).m_60999_())); }
    static { register("cyan_concrete_powder", new Block(Properties.m_284310_().m_60913_(2f, 6f))); }
    static { register("cyan_stained_glass", new StainedGlassBlock(DyeColor.CYAN, Properties.m_284310_().m_60913_(0.3f, 0.3f).m_60955_())); }
    static { register("cyan_stained_glass_pane", new StainedGlassPaneBlock(DyeColor.CYAN, Properties.m_284310_().m_60913_(0.3f, 0.3f).m_60955_().partial())); }
    static { register("cyan_wall_banner", new WallBannerBlock(DyeColor.CYAN, Properties.m_284310_().m_60913_(1f, 1f).m_60910_())); }
    static { register("cyan_wool", new Block(Properties.m_284310_().m_60913_(0.8f, 0.8f))); }
    static { register("gray_banner", new BannerBlock(DyeColor.GRAY, Properties.m_284310_().m_60913_(1f, 1f).m_60910_())); }
    static { register("gray_carpet", carpet()); }
    static { register("gray_stained_glass", new StainedGlassBlock(DyeColor.GRAY, Properties.m_284310_().m_60913_(0.3f, 0.3f).m_60955_())); }
    static { register("gray_stained_glass_pane", new StainedGlassPaneBlock(DyeColor.GRAY, Properties.m_284310_().m_60913_(0.3f, 0.3f).m_60955_().partial())); }
    static { register("gray_wall_banner", new WallBannerBlock(DyeColor.GRAY, Properties.m_284310_().m_60913_(1f, 1f).m_60910_())); }
    static { register("green_banner", new BannerBlock(DyeColor.GREEN, Properties.m_284310_().m_60913_(1f, 1f).m_60910_())); }
    static { register("green_bed", new BedBlock(Properties.m_284310_().m_60913_(0.2f, 0.2f).m_60955_().partial())); }
    static { register("green_carpet", carpet()); }
    static { register("green_concrete", new Block(Properties.m_284310_().m_60913_(2f, 6f).m_60999_())); }
    static { register("green_concrete_powder", new Block(Properties.m_284310_().m_60913_(2f, 6f))); }
    static { register("green_stained_glass", new StainedGlassBlock(DyeColor.GREEN, Properties.m_284310_().m_60913_(0.3f, 0.3f).m_60955_())); }
    static { register("green_stained_glass_pane", new StainedGlassPaneBlock(DyeColor.GREEN, Properties.m_284310_().m_60913_(0.3f, 0.3f).m_60955_().partial())); }
    static { register("green_terracotta", new Block(Properties.m_284310_().m_60913_(2f, 6f).m_60999_())); }
    static { register("green_wall_banner", new WallBannerBlock(DyeColor.GREEN, Properties.m_284310_().m_60913_(1f, 1f).m_60910_())); }
    static { register("light_blue_banner", new BannerBlock(DyeColor.LIGHT_BLUE, Properties.m_284310_().m_60913_(1f, 1f).m_60910_())); }
    static { register("light_blue_bed", new BedBlock(Properties.m_284310_().m_60913_(0.2f, 0.2f).m_60910_())); }
    static { register("light_blue_carpet", carpet()); }
    static { register("light_blue_concrete", new Block(Properties.m_284310_().m_60913_(2f, 6f).m_60910_().m_60999_())); }
    static { register("light_blue_concrete_powder", new Block(Properties.m_284310_().m_60913_(2f, 6f).m_60910_())); }
    static { register("light_blue_stained_glass_pane", new StainedGlassPaneBlock(DyeColor.LIGHT_BLUE, Properties.m_284310_().m_60913_(0.3f, 0.3f).m_60910_())); }
    static { register("light_blue_wall_banner", new WallBannerBlock(DyeColor.LIGHT_BLUE, Properties.m_284310_().m_60913_(1f, 1f).m_60910_())); }
    static { register("light_gray_banner", new BannerBlock(DyeColor.LIGHT_GRAY, Properties.m_284310_().m_60913_(1f, 1f).m_60910_())); }
    static { register("light_gray_bed", new BedBlock(Properties.m_284310_().m_60913_(0.2f, 0.2f).m_60910_())); }
    static { register("light_gray_concrete", new Block(Properties.m_284310_().m_60913_(2f, 6f).m_60910_().m_60999_())); }
    static { register("light_gray_stained_glass", new StainedGlassBlock(DyeColor.LIGHT_GRAY, Properties.m_284310_().m_60913_(0.3f, 0.3f).m_60910_())); }
    static { register("light_gray_stained_glass_pane", new StainedGlassPaneBlock(DyeColor.LIGHT_GRAY, Properties.m_284310_().m_60913_(0.3f, 0.3f).m_60910_())); }
    static { register("light_gray_wall_banner", new WallBannerBlock(DyeColor.LIGHT_GRAY, Properties.m_284310_().m_60913_(1f, 1f).m_60910_())); }
    static { register("lime_banner", new BannerBlock(DyeColor.LIME, Properties.m_284310_().m_60913_(1f, 1f).m_60910_())); }
    static { register("lime_bed", new BedBlock(Properties.m_284310_().m_60913_(0.2f, 0.2f).m_60955_().partial())); }
    static { register("lime_carpet", carpet()); }
    static { register("lime_concrete", new Block(Properties.m_284310_().m_60913_(2f, 6f).m_60999_())); }
    static { register("lime_concrete_powder", new Block(Properties.m_284310_().m_60913_(2f, 6f))); }
    static { register("lime_stained_glass", new StainedGlassBlock(DyeColor.LIME, Properties.m_284310_().m_60913_(0.3f, 0.3f).m_60955_())); }
    static { register("lime_stained_glass_pane", new StainedGlassPaneBlock(DyeColor.LIME, Properties.m_284310_().m_60913_(0.3f, 0.3f).m_60955_().partial())); }
    static { register("lime_terracotta", new Block(Properties.m_284310_().m_60913_(2f, 6f).m_60999_())); }
    static { register("lime_wall_banner", new WallBannerBlock(DyeColor.LIME, Properties.m_284310_().m_60913_(1f, 1f).m_60910_())); }
    static { register("magenta_banner", new BannerBlock(DyeColor.MAGENTA, Properties.m_284310_().m_60913_(1f, 1f).m_60910_())); }
    static { register("magenta_bed", new BedBlock(Properties.m_284310_().m_60913_(0.2f, 0.2f).m_60955_().partial())); }
    static { register("magenta_carpet", carpet()); }
    static { register("magenta_concrete", new Block(Properties.m_284310_().m_60913_(2f, 6f).m_60999_())); }
    static { register("magenta_concrete_powder", new Block(Properties.m_284310_().m_60913_(2f, 6f))); }
    static { register("magenta_stained_glass", new StainedGlassBlock(DyeColor.MAGENTA, Properties.m_284310_().m_60913_(0.3f, 0.3f).m_60955_())); }
    static { register("magenta_stained_glass_pane", new StainedGlassPaneBlock(DyeColor.MAGENTA, Properties.m_284310_().m_60913_(0.3f, 0.3f).m_60955_().partial())); }
    static { register("magenta_wall_banner", new WallBannerBlock(DyeColor.MAGENTA, Properties.m_284310_().m_60913_(1f, 1f).m_60910_())); }
    static { register("oak_wall_sign", new WallSignBlock(Properties.m_284310_().m_60913_(2f, 3f).m_60910_())); }
    static { register("orange_banner", new BannerBlock(DyeColor.ORANGE, Properties.m_284310_().m_60913_(1f, 1f).m_60910_())); }
    static { register("orange_bed", new BedBlock(Properties.m_284310_().m_60913_(0.2f, 0.2f).m_60955_().partial())); }
    static { register("orange_carpet", carpet()); }
    static { register("orange_concrete", new Block(Properties.m_284310_().m_60913_(2f, 6f).m_60999_())); }
    static { register("orange_concrete_powder", new Block(Properties.m_284310_().m_60913_(2f, 6f))); }
    static { register("orange_stained_glass", new StainedGlassBlock(DyeColor.ORANGE, Properties.m_284310_().m_60913_(0.3f, 0.3f).m_60955_())); }
    static { register("orange_stained_glass_pane", new StainedGlassPaneBlock(DyeColor.ORANGE, Properties.m_284310_().m_60913_(0.3f, 0.3f).m_60955_().partial())); }
    static { register("orange_wall_banner", new WallBannerBlock(DyeColor.ORANGE, Properties.m_284310_().m_60913_(1f, 1f).m_60910_())); }
    static { register("pink_banner", new BannerBlock(DyeColor.PINK, Properties.m_284310_().m_60913_(1f, 1f).m_60910_())); }
    static { register("pink_bed", new BedBlock(Properties.m_284310_().m_60913_(0.2f, 0.2f).m_60955_().partial())); }
    static { register("pink_carpet", carpet()); }
    static { register("pink_concrete", new Block(Properties.m_284310_().m_60913_(2f, 6f).m_60999_())); }
    static { register("pink_concrete_powder", new Block(Properties.m_284310_().m_60913_(2f, 6f))); }
    static { register("pink_stained_glass", new StainedGlassBlock(DyeColor.PINK, Properties.m_284310_().m_60913_(0.3f, 0.3f).m_60955_())); }
    static { register("pink_stained_glass_pane", new StainedGlassPaneBlock(DyeColor.PINK, Properties.m_284310_().m_60913_(0.3f, 0.3f).m_60955_().partial())); }
    static { register("pink_wall_banner", new WallBannerBlock(DyeColor.PINK, Properties.m_284310_().m_60913_(1f, 1f).m_60910_())); }
    static { register("pink_wool", new Block(Properties.m_284310_().m_60913_(0.8f, 0.8f))); }
    static { register("purple_bed", new BedBlock(Properties.m_284310_().m_60913_(0.2f, 0.2f).m_60955_().partial())); }
    static { register("purple_carpet", carpet()); }
    static { register("purple_concrete_powder", new Block(Properties.m_284310_().m_60913_(2f, 6f))); }
    static { register("purple_stained_glass", new StainedGlassBlock(DyeColor.PURPLE, Properties.m_284310_().m_60913_(0.3f, 0.3f).m_60955_())); }
    static { register("purple_wall_banner", new WallBannerBlock(DyeColor.PURPLE, Properties.m_284310_().m_60913_(1f, 1f).m_60910_())); }
    static { register("red_concrete", new Block(Properties.m_284310_().m_60913_(2f, 6f).m_60999_())); }
    static { register("red_concrete_powder", new Block(Properties.m_284310_().m_60913_(2f, 6f))); }
    static { register("red_stained_glass_pane", new StainedGlassPaneBlock(DyeColor.RED, Properties.m_284310_().m_60913_(0.3f, 0.3f).m_60955_().partial())); }
    static { register("white_stained_glass_pane", new StainedGlassPaneBlock(DyeColor.WHITE, Properties.m_284310_().m_60913_(0.3f, 0.3f).m_60955_().partial())); }
    static { register("yellow_banner", new BannerBlock(DyeColor.YELLOW, Properties.m_284310_().m_60913_(1f, 1f).m_60910_())); }
    static { register("yellow_bed", new BedBlock(Properties.m_284310_().m_60913_(0.2f, 0.2f).m_60955_().partial())); }
    static { register("yellow_carpet", carpet()); }
    static { register("yellow_concrete", new Block(Properties.m_284310_().m_60913_(2f, 6f).m_60999_())); }
    static { register("yellow_concrete_powder", new Block(Properties.m_284310_().m_60913_(2f, 6f))); }
    static { register("yellow_stained_glass_pane", new StainedGlassPaneBlock(DyeColor.YELLOW, Properties.m_284310_().m_60913_(0.3f, 0.3f).m_60955_().partial())); }
    static { register("yellow_wall_banner", new WallBannerBlock(DyeColor.YELLOW, Properties.m_284310_().m_60913_(1f, 1f).m_60910_())); }

    // Rich blocks Ore Veins names (the mod looks them up by id).
    static { register("raw_iron_block", new Block(Properties.m_284310_().m_60913_(5f, 6f).m_60999_())); }
    static { register("raw_copper_block", new Block(Properties.m_284310_().m_60913_(5f, 6f).m_60999_())); }
    static { register("raw_gold_block", new Block(Properties.m_284310_().m_60913_(5f, 6f).m_60999_())); }
    static { register("coal_block", new Block(Properties.m_284310_().m_60913_(5f, 6f).m_60999_())); }

    // a carpet: a sixteenth of a block high
    private static Block carpet() {
        return new Block(Properties.m_284310_().m_60913_(0.1f, 0.1f).partial()) {
            @Override public net.minecraft.world.phys.shapes.VoxelShape m_5940_(BlockState state, net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos, net.minecraft.world.phys.shapes.CollisionContext context) { return Block.m_49796_(0, 0, 0, 16, 1, 16); }
        };
    }
    private static Block register(String id, Block block) { return Registry.register(BuiltInRegistries.BLOCK, id, block); }

    // A plain block whose states carry the given properties (first values by default).
    private static Block kind(Properties properties, Property<?>... stateProperties) { Kind.pending = stateProperties; return new Kind(properties); }
    private static final class Kind extends Block {
        private static Property<?>[] pending;
        private Kind(Properties properties) { super(properties); }
        @Override protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) { b.m_61104_(pending); }
    }
}
