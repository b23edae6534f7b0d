/*
 * Declares the Dream's blocks, items and mob types as deferred registry entries under the
 * "shadowslave" namespace, and hooks them into mod loading along three paths. The register method
 * attaches the three DeferredRegisters to the mod event bus and adds the Dream server config. The
 * RegistryObject fields can be resolved with get() only after the registry events that this
 * enables have run. Because the class subscribes to the mod bus, registerAttributes then gives
 * each of the 35 entity types its attribute set, and fillCreativeTab puts every ITEMS entry into
 * the main creative tab. Spawn eggs and the crimson coral block-item refer back to entity and
 * block fields through their RegistryObjects, so those fields must stay in step with one another.
 */
package com.talnolix.dream;

import com.talnolix.TalnoLix;
import com.talnolix.dream.block.GatewayBlock;
import com.talnolix.dream.block.ShardShrineBlock;
import com.talnolix.dream.block.WakingStoneBlock;
import com.talnolix.dream.block.WaygateBlock;
import com.talnolix.dream.entity.AbyssCrawler;
import com.talnolix.dream.entity.BarrowKing;
import com.talnolix.dream.entity.BarrowWight;
import com.talnolix.dream.entity.BoundWyrm;
import com.talnolix.dream.entity.CarapaceScavenger;
import com.talnolix.dream.entity.ChainedWyrm;
import com.talnolix.dream.entity.CliffGaunt;
import com.talnolix.dream.entity.DarkSeaWretch;
import com.talnolix.dream.entity.DrownedChampion;
import com.talnolix.dream.entity.FallenDevil;
import com.talnolix.dream.entity.FrontierMob;
import com.talnolix.dream.entity.GaleStrider;
import com.talnolix.dream.entity.GateWarden;
import com.talnolix.dream.entity.LakeLurker;
import com.talnolix.dream.entity.SunkenSentinel;
import com.talnolix.item.SaintsSigilItem;
import com.talnolix.registry.ModCreativeTabs;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraftforge.common.ForgeSpawnEggItem;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Registries for the Dream: blocks, items, mobs and their spawn eggs, plus
 * the Dream server config. Every Dream item is added to the main creative
 * tab via {@link #fillCreativeTab}.
 */
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class DreamRegistry {

    /**
     * The namespace string here must equal the modid in the class annotation, and the one
     * TalnoLix.id uses for entity descriptions. A mismatch splits blocks and items across
     * two namespaces.
     */
    public static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create(ForgeRegistries.BLOCKS, "shadowslave");
    /**
     * Holds the sigil, the crimson coral block-item, both meats and the spawn eggs.
     * fillCreativeTab walks this register's entries, so anything added here also shows up in the
     * main creative tab without further code.
     */
    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "shadowslave");
    /**
     * Every entry here is registered under MobCategory.MONSTER. Each also needs a matching put in
     * registerAttributes, which currently has one line for each of the 35 types.
     */
    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "shadowslave");

    // ================================================================
    // Blocks
    // ================================================================

    // All Dream blocks use a destroy time of -1 (unbreakable) and refuse to be pushed.

    public static final RegistryObject<Block> CRIMSON_CORAL = BLOCKS.register("crimson_coral",
            () -> new Block(BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283913_)
                    .m_60913_(-1.0F, 3_600_000.0F)
                    .m_222994_()
                    .m_60918_(SoundType.f_56753_)
                    .m_278166_(PushReaction.BLOCK)));

    /** The Dream gateway. See {@link GatewayBlock}. */
    public static final RegistryObject<Block> GATEWAY = BLOCKS.register("gateway",
            () -> new GatewayBlock(BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283889_)
                    .m_60913_(-1.0F, 3_600_000.0F)
                    .m_60910_()
                    .m_60955_()
                    .m_222994_()
                    .m_60953_(state -> 15)                                     // light level
                    .m_60918_(SoundType.f_56744_)
                    .m_278166_(PushReaction.BLOCK)));

    /** Shard shrine. See {@link ShardShrineBlock}. */
    public static final RegistryObject<Block> SHARD_SHRINE = BLOCKS.register("shard_shrine",
            () -> new ShardShrineBlock(BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283869_)
                    .m_60913_(-1.0F, 3_600_000.0F)
                    .m_222994_()
                    .m_60955_()
                    .m_60953_(state -> 12)                                     // light level
                    .m_60918_(SoundType.f_154654_)
                    .m_278166_(PushReaction.BLOCK)));

    /** Waygate. See {@link WaygateBlock}. */
    public static final RegistryObject<Block> WAYGATE = BLOCKS.register("waygate",
            () -> new WaygateBlock(BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283832_)
                    .m_60913_(-1.0F, 3_600_000.0F)
                    .m_60910_()
                    .m_60955_()
                    .m_222994_()
                    .m_60953_(state -> 13)                                     // light level
                    .m_60918_(SoundType.f_56744_)
                    .m_278166_(PushReaction.BLOCK)));

    /** Waking stone. See {@link WakingStoneBlock}. */
    public static final RegistryObject<Block> WAKING_STONE = BLOCKS.register("waking_stone",
            () -> new WakingStoneBlock(BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283942_)
                    .m_60913_(-1.0F, 3_600_000.0F)
                    .m_222994_()
                    .m_60955_()
                    .m_60953_(state -> 10)                                     // light level
                    .m_60918_(SoundType.f_154654_)
                    .m_278166_(PushReaction.BLOCK)));

    /**
     * Follows the same unbreakable, non-pushable pattern as crimson coral and, like it, sets no
     * light-level lambda. Crimson coral is the only block with a block-item in ITEMS, so this
     * block does not appear through fillCreativeTab.
     */
    public static final RegistryObject<Block> SKY_CHAIN = BLOCKS.register("sky_chain",
            () -> new Block(BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283818_)
                    .m_60913_(-1.0F, 3_600_000.0F)
                    .m_222994_()
                    .m_60918_(SoundType.f_56728_)
                    .m_278166_(PushReaction.BLOCK)));

    // ================================================================
    // Items
    // ================================================================

    /** Saint's Sigil. See {@link SaintsSigilItem}. Stacks to 1. */
    public static final RegistryObject<Item> SAINTS_SIGIL = ITEMS.register("saints_sigil",
            () -> new SaintsSigilItem(new Item.Properties()
                    .m_41487_(1)
                    .m_41497_(Rarity.EPIC)));

    /** Crimson coral as a placeable/inventory block-item. */
    public static final RegistryObject<Item> CRIMSON_CORAL_ITEM =
            ITEMS.register("crimson_coral",
                    () -> new BlockItem(CRIMSON_CORAL.get(), new Item.Properties()));

    /**
     * Uses the same FoodProperties builder chain as the cooked item. The only differences are the
     * two numeric arguments, 2 and 0.3f here against 7 and 0.8f there.
     */
    public static final RegistryObject<Item> RAW_SCAVENGER_MEAT = ITEMS.register("raw_scavenger_meat",
            () -> new Item(new Item.Properties().m_41489_(
                    new FoodProperties.Builder().m_38760_(2).m_38758_(0.3f).m_38757_().m_38767_())));

    /**
     * The cooked counterpart of the raw meat. Its larger pair, 7 and 0.8f, is the only change from
     * the raw entry, so tuning one without the other changes the gap between them.
     */
    public static final RegistryObject<Item> COOKED_SCAVENGER_MEAT = ITEMS.register("cooked_scavenger_meat",
            () -> new Item(new Item.Properties().m_41489_(
                    new FoodProperties.Builder().m_38760_(7).m_38758_(0.8f).m_38757_().m_38767_())));

    // ================================================================
    // Mobs
    // ================================================================

    /** The Carapace Scavenger (see {@link CarapaceScavenger}). */
    public static final RegistryObject<EntityType<CarapaceScavenger>> CARAPACE_SCAVENGER =
            ENTITIES.register("carapace_scavenger", () -> EntityType.Builder
                    .m_20704_(CarapaceScavenger::new, MobCategory.MONSTER)
                    .m_20699_(1.55F, 1.0F)
                    .m_20702_(8)
                    .m_20712_(TalnoLix.id("carapace_scavenger").toString()));

    /** The Dark-Sea Wretch (see {@link DarkSeaWretch}). */
    public static final RegistryObject<EntityType<DarkSeaWretch>> DARK_SEA_WRETCH =
            ENTITIES.register("dark_sea_wretch", () -> EntityType.Builder
                    .m_20704_(DarkSeaWretch::new, MobCategory.MONSTER)
                    .m_20699_(0.6F, 1.95F)
                    .m_20702_(8)
                    .m_20712_(TalnoLix.id("dark_sea_wretch").toString()));

    /** The Gate-Warden (see {@link GateWarden}). */
    public static final RegistryObject<EntityType<GateWarden>> GATE_WARDEN =
            ENTITIES.register("gate_warden", () -> EntityType.Builder
                    .m_20704_(GateWarden::new, MobCategory.MONSTER)
                    .m_20699_(2.8F, 3.15F)
                    .m_20702_(10)
                    .m_20712_(TalnoLix.id("gate_warden").toString()));

    /** The Sunken Sentinel (see {@link SunkenSentinel}). */
    public static final RegistryObject<EntityType<SunkenSentinel>> SUNKEN_SENTINEL =
            ENTITIES.register("sunken_sentinel", () -> EntityType.Builder
                    .m_20704_(SunkenSentinel::new, MobCategory.MONSTER)
                    .m_20699_(0.8F, 2.2F)
                    .m_20702_(8)
                    .m_20712_(TalnoLix.id("sunken_sentinel").toString()));

    /** The Cliff Gaunt (see {@link CliffGaunt}). */
    public static final RegistryObject<EntityType<CliffGaunt>> CLIFF_GAUNT =
            ENTITIES.register("cliff_gaunt", () -> EntityType.Builder
                    .m_20704_(CliffGaunt::new, MobCategory.MONSTER)
                    .m_20699_(0.9F, 1.6F)
                    .m_20702_(10)
                    .m_20712_(TalnoLix.id("cliff_gaunt").toString()));

    /** The Abyss Crawler (see {@link AbyssCrawler}). */
    public static final RegistryObject<EntityType<AbyssCrawler>> ABYSS_CRAWLER =
            ENTITIES.register("abyss_crawler", () -> EntityType.Builder
                    .m_20704_(AbyssCrawler::new, MobCategory.MONSTER)
                    .m_20699_(1.3F, 0.7F)
                    .m_20702_(8)
                    .m_20712_(TalnoLix.id("abyss_crawler").toString()));

    /** The Barrow Wight (see {@link BarrowWight}). */
    public static final RegistryObject<EntityType<BarrowWight>> BARROW_WIGHT =
            ENTITIES.register("barrow_wight", () -> EntityType.Builder
                    .m_20704_(BarrowWight::new, MobCategory.MONSTER)
                    .m_20699_(0.7F, 2.1F)
                    .m_20702_(8)
                    .m_20712_(TalnoLix.id("barrow_wight").toString()));

    /** The Gale Strider (see {@link GaleStrider}). */
    public static final RegistryObject<EntityType<GaleStrider>> GALE_STRIDER =
            ENTITIES.register("gale_strider", () -> EntityType.Builder
                    .m_20704_(GaleStrider::new, MobCategory.MONSTER)
                    .m_20699_(1.5F, 2.6F)
                    .m_20702_(10)
                    .m_20712_(TalnoLix.id("gale_strider").toString()));

    /** The Barrow King (see {@link BarrowKing}). Fireproof. */
    public static final RegistryObject<EntityType<BarrowKing>> BARROW_KING =
            ENTITIES.register("barrow_king", () -> EntityType.Builder
                    .m_20704_(BarrowKing::new, MobCategory.MONSTER)
                    .m_20699_(1.4F, 3.6F)
                    .m_20719_()
                    .m_20702_(10)
                    .m_20712_(TalnoLix.id("barrow_king").toString()));

    /** The Lake Lurker (see {@link LakeLurker}). */
    public static final RegistryObject<EntityType<LakeLurker>> LAKE_LURKER =
            ENTITIES.register("lake_lurker", () -> EntityType.Builder
                    .m_20704_(LakeLurker::new, MobCategory.MONSTER)
                    .m_20699_(0.8F, 1.9F)
                    .m_20702_(10)
                    .m_20712_(TalnoLix.id("lake_lurker").toString()));

    /** The Drowned Champion (see {@link DrownedChampion}). */
    public static final RegistryObject<EntityType<DrownedChampion>> DROWNED_CHAMPION =
            ENTITIES.register("drowned_champion", () -> EntityType.Builder
                    .m_20704_(DrownedChampion::new, MobCategory.MONSTER)
                    .m_20699_(1.5F, 3.8F)
                    .m_20702_(10)
                    .m_20712_(TalnoLix.id("drowned_champion").toString()));

    /**
     * The {@link FrontierMob} types below share one entity class; each is
     * distinguished by its {@link FrontierMob.Kind} and declares its own hitbox.
     */
    public static final RegistryObject<EntityType<FrontierMob>> MARROW_CRAWLER =
            ENTITIES.register("marrow_crawler", () -> EntityType.Builder
                    .<FrontierMob>m_20704_((type, level) -> new FrontierMob(type, level, FrontierMob.Kind.MARROW_CRAWLER), MobCategory.MONSTER)
                    .m_20699_(1.1F, 0.8F)
                    .m_20702_(10)
                    .m_20712_(TalnoLix.id("marrow_crawler").toString()));
    /**
     * The Kind passed to the FrontierMob constructor must match the registry name.
     * registerAttributes looks up attributes through Kind.ROT_ACOLYTE, so passing a different Kind
     * here would give this type one kind's behaviour and another kind's stats. Its size pair 0.8F,
     * 2.3F is the same as Fallen Devil's.
     */
    public static final RegistryObject<EntityType<FrontierMob>> ROT_ACOLYTE =
            ENTITIES.register("rot_acolyte", () -> EntityType.Builder
                    .<FrontierMob>m_20704_((type, level) -> new FrontierMob(type, level, FrontierMob.Kind.ROT_ACOLYTE), MobCategory.MONSTER)
                    .m_20699_(0.8F, 2.3F)
                    .m_20702_(10)
                    .m_20712_(TalnoLix.id("rot_acolyte").toString()));
    /**
     * At 2.6F by 5.8F this is the second-largest pair among the FrontierMob types. Only the 3.2F
     * by 6.2F group used by the Keeper, the Faceless Herald and the Unwritten King is larger.
     */
    public static final RegistryObject<EntityType<FrontierMob>> BONE_SENTINEL =
            ENTITIES.register("bone_sentinel", () -> EntityType.Builder
                    .<FrontierMob>m_20704_((type, level) -> new FrontierMob(type, level, FrontierMob.Kind.BONE_SENTINEL), MobCategory.MONSTER)
                    .m_20699_(2.6F, 5.8F)
                    .m_20702_(10)
                    .m_20712_(TalnoLix.id("bone_sentinel").toString()));
    /**
     * Built exactly like the other FrontierMob entries. Only the Kind constant, the size pair and
     * the registry name change.
     */
    public static final RegistryObject<EntityType<FrontierMob>> HOLLOW_DELVER =
            ENTITIES.register("hollow_delver", () -> EntityType.Builder
                    .<FrontierMob>m_20704_((type, level) -> new FrontierMob(type, level, FrontierMob.Kind.HOLLOW_DELVER), MobCategory.MONSTER)
                    .m_20699_(0.7F, 2.2F)
                    .m_20702_(10)
                    .m_20712_(TalnoLix.id("hollow_delver").toString()));
    /**
     * Shares its 1.0F by 1.1F pair with the Unnamed Maw below. The two still get separate
     * attribute sets because each put in registerAttributes goes through its own Kind.
     */
    public static final RegistryObject<EntityType<FrontierMob>> CAVE_MAWLING =
            ENTITIES.register("cave_mawling", () -> EntityType.Builder
                    .<FrontierMob>m_20704_((type, level) -> new FrontierMob(type, level, FrontierMob.Kind.CAVE_MAWLING), MobCategory.MONSTER)
                    .m_20699_(1.0F, 1.1F)
                    .m_20702_(10)
                    .m_20712_(TalnoLix.id("cave_mawling").toString()));
    /**
     * The 2.8F by 3.4F pair is unique among the FrontierMob types, although it matches the
     * Gate-Warden's first value.
     */
    public static final RegistryObject<EntityType<FrontierMob>> HOLLOW_KING =
            ENTITIES.register("hollow_king", () -> EntityType.Builder
                    .<FrontierMob>m_20704_((type, level) -> new FrontierMob(type, level, FrontierMob.Kind.HOLLOW_KING), MobCategory.MONSTER)
                    .m_20699_(2.8F, 3.4F)
                    .m_20702_(10)
                    .m_20712_(TalnoLix.id("hollow_king").toString()));
    /**
     * Its 0.8F by 0.8F pair is shared with the Unnamed Wing.
     */
    public static final RegistryObject<EntityType<FrontierMob>> CRIMSON_CROW =
            ENTITIES.register("crimson_crow", () -> EntityType.Builder
                    .<FrontierMob>m_20704_((type, level) -> new FrontierMob(type, level, FrontierMob.Kind.CRIMSON_CROW), MobCategory.MONSTER)
                    .m_20699_(0.8F, 0.8F)
                    .m_20702_(10)
                    .m_20712_(TalnoLix.id("crimson_crow").toString()));
    /**
     * The 0.7F by 3.2F pair is shared by three types: this one, the Pale Wanderer and the Unnamed
     * Shade.
     */
    public static final RegistryObject<EntityType<FrontierMob>> FOG_STALKER =
            ENTITIES.register("fog_stalker", () -> EntityType.Builder
                    .<FrontierMob>m_20704_((type, level) -> new FrontierMob(type, level, FrontierMob.Kind.FOG_STALKER), MobCategory.MONSTER)
                    .m_20699_(0.7F, 3.2F)
                    .m_20702_(10)
                    .m_20712_(TalnoLix.id("fog_stalker").toString()));
    /**
     * Like every FrontierMob type, it passes 10 to m_20702_.
     */
    public static final RegistryObject<EntityType<FrontierMob>> CROW_MOTHER =
            ENTITIES.register("crow_mother", () -> EntityType.Builder
                    .<FrontierMob>m_20704_((type, level) -> new FrontierMob(type, level, FrontierMob.Kind.CROW_MOTHER), MobCategory.MONSTER)
                    .m_20699_(2.4F, 2.6F)
                    .m_20702_(10)
                    .m_20712_(TalnoLix.id("crow_mother").toString()));
    /**
     * Has an attribute put in registerAttributes but no spawn egg among the ITEMS entries, so it
     * cannot be spawned from an egg in the creative tab.
     */
    public static final RegistryObject<EntityType<FrontierMob>> PALE_WANDERER =
            ENTITIES.register("pale_wanderer", () -> EntityType.Builder
                    .<FrontierMob>m_20704_((type, level) -> new FrontierMob(type, level, FrontierMob.Kind.PALE_WANDERER), MobCategory.MONSTER)
                    .m_20699_(0.7F, 3.2F)
                    .m_20702_(10)
                    .m_20712_(TalnoLix.id("pale_wanderer").toString()));
    /**
     * Its 1.2F by 1.4F pair is shared with the Throne Hound. Like the Pale Wanderer, it has
     * attributes but no spawn egg here.
     */
    public static final RegistryObject<EntityType<FrontierMob>> BLANK_HOUND =
            ENTITIES.register("blank_hound", () -> EntityType.Builder
                    .<FrontierMob>m_20704_((type, level) -> new FrontierMob(type, level, FrontierMob.Kind.BLANK_HOUND), MobCategory.MONSTER)
                    .m_20699_(1.2F, 1.4F)
                    .m_20702_(10)
                    .m_20712_(TalnoLix.id("blank_hound").toString()));
    /**
     * Shares 0.8F by 2.4F with the Hollow Seraph. Only the Kind separates the two types at
     * construction.
     */
    public static final RegistryObject<EntityType<FrontierMob>> FACELESS_SERAPH =
            ENTITIES.register("faceless_seraph", () -> EntityType.Builder
                    .<FrontierMob>m_20704_((type, level) -> new FrontierMob(type, level, FrontierMob.Kind.FACELESS_SERAPH), MobCategory.MONSTER)
                    .m_20699_(0.8F, 2.4F)
                    .m_20702_(10)
                    .m_20712_(TalnoLix.id("faceless_seraph").toString()));
    /**
     * One of three FrontierMob types sized 3.2F by 6.2F. It has no spawn egg in this class.
     */
    public static final RegistryObject<EntityType<FrontierMob>> KEEPER_OF_THE_EMPTY =
            ENTITIES.register("keeper_of_the_empty", () -> EntityType.Builder
                    .<FrontierMob>m_20704_((type, level) -> new FrontierMob(type, level, FrontierMob.Kind.KEEPER_OF_THE_EMPTY), MobCategory.MONSTER)
                    .m_20699_(3.2F, 6.2F)
                    .m_20702_(10)
                    .m_20712_(TalnoLix.id("keeper_of_the_empty").toString()));
    /**
     * The constructor lambda is split across lines here and in the entries that follow, but it
     * does the same thing as the single-line ones above.
     */
    public static final RegistryObject<EntityType<FrontierMob>> UNNAMED_SHADE =
            ENTITIES.register("unnamed_shade", () -> EntityType.Builder
                    .<FrontierMob>m_20704_((type, level) -> new FrontierMob(type, level,
                            FrontierMob.Kind.UNNAMED_SHADE), MobCategory.MONSTER)
                    .m_20699_(0.7F, 3.2F)
                    .m_20702_(10)
                    .m_20712_(TalnoLix.id("unnamed_shade").toString()));
    /**
     * The Kind constant inside the lambda is the only thing that ties this type to the UNNAMED_MAW
     * attributes put in registerAttributes.
     */
    public static final RegistryObject<EntityType<FrontierMob>> UNNAMED_MAW =
            ENTITIES.register("unnamed_maw", () -> EntityType.Builder
                    .<FrontierMob>m_20704_((type, level) -> new FrontierMob(type, level,
                            FrontierMob.Kind.UNNAMED_MAW), MobCategory.MONSTER)
                    .m_20699_(1.0F, 1.1F)
                    .m_20702_(10)
                    .m_20712_(TalnoLix.id("unnamed_maw").toString()));
    /**
     * Sized like the Crimson Crow. It has attributes but no spawn egg.
     */
    public static final RegistryObject<EntityType<FrontierMob>> UNNAMED_WING =
            ENTITIES.register("unnamed_wing", () -> EntityType.Builder
                    .<FrontierMob>m_20704_((type, level) -> new FrontierMob(type, level,
                            FrontierMob.Kind.UNNAMED_WING), MobCategory.MONSTER)
                    .m_20699_(0.8F, 0.8F)
                    .m_20702_(10)
                    .m_20712_(TalnoLix.id("unnamed_wing").toString()));
    /**
     * The only FrontierMob type that passes 12 to m_20702_; every other FrontierMob entry passes
     * 10.
     */
    public static final RegistryObject<EntityType<FrontierMob>> FACELESS_HERALD =
            ENTITIES.register("faceless_herald", () -> EntityType.Builder
                    .<FrontierMob>m_20704_((type, level) -> new FrontierMob(type, level,
                            FrontierMob.Kind.FACELESS_HERALD), MobCategory.MONSTER)
                    .m_20699_(3.2F, 6.2F)
                    .m_20702_(12)
                    .m_20712_(TalnoLix.id("faceless_herald").toString()));
    /**
     * Its egg shares the spot color 0x7AF0FF with the Unwritten King's egg. Only the base colors
     * tell those two eggs apart.
     */
    public static final RegistryObject<EntityType<FrontierMob>> UNWRITTEN_SCRIBE =
            ENTITIES.register("unwritten_scribe", () -> EntityType.Builder
                    .<FrontierMob>m_20704_((type, level) -> new FrontierMob(type, level,
                            FrontierMob.Kind.UNWRITTEN_SCRIBE), MobCategory.MONSTER)
                    .m_20699_(0.8F, 2.8F)
                    .m_20702_(10)
                    .m_20712_(TalnoLix.id("unwritten_scribe").toString()));
    /**
     * Registered after the Faceless Seraph with the same size pair. Its behaviour comes only from
     * Kind.HOLLOW_SERAPH.
     */
    public static final RegistryObject<EntityType<FrontierMob>> HOLLOW_SERAPH =
            ENTITIES.register("hollow_seraph", () -> EntityType.Builder
                    .<FrontierMob>m_20704_((type, level) -> new FrontierMob(type, level,
                            FrontierMob.Kind.HOLLOW_SERAPH), MobCategory.MONSTER)
                    .m_20699_(0.8F, 2.4F)
                    .m_20702_(10)
                    .m_20712_(TalnoLix.id("hollow_seraph").toString()));
    /**
     * Shares its pair with the Blank Hound. Unlike the Blank Hound, it has a spawn egg below.
     */
    public static final RegistryObject<EntityType<FrontierMob>> THRONE_HOUND =
            ENTITIES.register("throne_hound", () -> EntityType.Builder
                    .<FrontierMob>m_20704_((type, level) -> new FrontierMob(type, level,
                            FrontierMob.Kind.THRONE_HOUND), MobCategory.MONSTER)
                    .m_20699_(1.2F, 1.4F)
                    .m_20702_(10)
                    .m_20712_(TalnoLix.id("throne_hound").toString()));
    /**
     * The last FrontierMob entry, and the third type sized 3.2F by 6.2F. Its egg uses the default
     * rarity, unlike the other large bosses' eggs.
     */
    public static final RegistryObject<EntityType<FrontierMob>> UNWRITTEN_KING =
            ENTITIES.register("unwritten_king", () -> EntityType.Builder
                    .<FrontierMob>m_20704_((type, level) -> new FrontierMob(type, level,
                            FrontierMob.Kind.UNWRITTEN_KING), MobCategory.MONSTER)
                    .m_20699_(3.2F, 6.2F)
                    .m_20702_(10)
                    .m_20712_(TalnoLix.id("unwritten_king").toString()));

    /** Fallen Devil (see {@link FallenDevil}). Fireproof. */
    public static final RegistryObject<EntityType<FallenDevil>> FALLEN_DEVIL =
            ENTITIES.register("fallen_devil", () -> EntityType.Builder
                    .m_20704_(FallenDevil::new, MobCategory.MONSTER)
                    .m_20699_(0.8F, 2.3F)
                    .m_20719_()
                    .m_20702_(10)
                    .m_20712_(TalnoLix.id("fallen_devil").toString()));

    /** Chained Wyrm (see {@link ChainedWyrm}). */
    public static final RegistryObject<EntityType<ChainedWyrm>> CHAINED_WYRM =
            ENTITIES.register("chained_wyrm", () -> EntityType.Builder
                    .m_20704_(ChainedWyrm::new, MobCategory.MONSTER)
                    .m_20699_(1.4F, 0.8F)
                    .m_20702_(10)
                    .m_20712_(TalnoLix.id("chained_wyrm").toString()));

    /** Bound Wyrm (see {@link BoundWyrm}). Fireproof. */
    public static final RegistryObject<EntityType<BoundWyrm>> BOUND_WYRM =
            ENTITIES.register("bound_wyrm", () -> EntityType.Builder
                    .m_20704_(BoundWyrm::new, MobCategory.MONSTER)
                    .m_20699_(2.6F, 2.4F)
                    .m_20719_()
                    .m_20702_(10)
                    .m_20712_(TalnoLix.id("bound_wyrm").toString()));

    // ================================================================
    // Spawn eggs
    // ================================================================

    public static final RegistryObject<Item> CARAPACE_SCAVENGER_SPAWN_EGG =
            ITEMS.register("carapace_scavenger_spawn_egg",
                    () -> new ForgeSpawnEggItem(CARAPACE_SCAVENGER, 0x7A1A1E, 0xE0905A,
                            new Item.Properties()));

    /**
     * ForgeSpawnEggItem takes the RegistryObject itself rather than a resolved EntityType, so the
     * type is looked up lazily when the egg is used. The two ints are the egg's base and spot
     * colors in 0xRRGGBB form.
     */
    public static final RegistryObject<Item> DARK_SEA_WRETCH_SPAWN_EGG =
            ITEMS.register("dark_sea_wretch_spawn_egg",
                    () -> new ForgeSpawnEggItem(DARK_SEA_WRETCH, 0x0B1426, 0x3E6E8E,
                            new Item.Properties()));

    /**
     * One of four spawn eggs marked Rarity.EPIC. The other three belong to the Barrow King, the
     * Drowned Champion and the Bound Wyrm.
     */
    public static final RegistryObject<Item> GATE_WARDEN_SPAWN_EGG =
            ITEMS.register("gate_warden_spawn_egg",
                    () -> new ForgeSpawnEggItem(GATE_WARDEN, 0x2A0F14, 0xC9A8FF,
                            new Item.Properties().m_41497_(Rarity.EPIC)));

    /**
     * Uses default Item.Properties, so it gets the normal rarity and stack size.
     */
    public static final RegistryObject<Item> SUNKEN_SENTINEL_SPAWN_EGG =
            ITEMS.register("sunken_sentinel_spawn_egg",
                    () -> new ForgeSpawnEggItem(SUNKEN_SENTINEL, 0x2E5A56, 0xB0402E,
                            new Item.Properties()));

    /**
     * Spawns CLIFF_GAUNT. Changing its registry name alone would not move its attribute put, which
     * is keyed by the entity field, not by the egg.
     */
    public static final RegistryObject<Item> CLIFF_GAUNT_SPAWN_EGG =
            ITEMS.register("cliff_gaunt_spawn_egg",
                    () -> new ForgeSpawnEggItem(CLIFF_GAUNT, 0x8A8E96, 0xE0C060,
                            new Item.Properties()));

    /**
     * Same pattern as the other plain eggs: an entity RegistryObject, two colors and default
     * properties.
     */
    public static final RegistryObject<Item> ABYSS_CRAWLER_SPAWN_EGG =
            ITEMS.register("abyss_crawler_spawn_egg",
                    () -> new ForgeSpawnEggItem(ABYSS_CRAWLER, 0x0A1420, 0x50E0C8,
                            new Item.Properties()));

    /**
     * The egg for the Barrow Wight. The Barrow King's egg uses the same scheme but is marked EPIC.
     */
    public static final RegistryObject<Item> BARROW_WIGHT_SPAWN_EGG =
            ITEMS.register("barrow_wight_spawn_egg",
                    () -> new ForgeSpawnEggItem(BARROW_WIGHT, 0x9A9E9C, 0x6FB4E8,
                            new Item.Properties()));

    /**
     * A plain egg. The entity it spawns gets its attributes from
     * GaleStrider.createStriderAttributes in registerAttributes.
     */
    public static final RegistryObject<Item> GALE_STRIDER_SPAWN_EGG =
            ITEMS.register("gale_strider_spawn_egg",
                    () -> new ForgeSpawnEggItem(GALE_STRIDER, 0xD8D2C0, 0x6E6252,
                            new Item.Properties()));

    /**
     * Marked EPIC like the Gate-Warden's egg. Its entity type is fireproof through m_20719_ in its
     * builder.
     */
    public static final RegistryObject<Item> BARROW_KING_SPAWN_EGG =
            ITEMS.register("barrow_king_spawn_egg",
                    () -> new ForgeSpawnEggItem(BARROW_KING, 0x2E3238, 0xD8B040,
                            new Item.Properties().m_41497_(Rarity.EPIC)));

    /**
     * A plain egg for the Lake Lurker.
     */
    public static final RegistryObject<Item> LAKE_LURKER_SPAWN_EGG =
            ITEMS.register("lake_lurker_spawn_egg",
                    () -> new ForgeSpawnEggItem(LAKE_LURKER, 0x1E3A40, 0x7EC8C0,
                            new Item.Properties()));

    /**
     * The third EPIC egg. The entity it spawns has the second-tallest size pair among the
     * non-FrontierMob types, 1.5F by 3.8F.
     */
    public static final RegistryObject<Item> DROWNED_CHAMPION_SPAWN_EGG =
            ITEMS.register("drowned_champion_spawn_egg",
                    () -> new ForgeSpawnEggItem(DROWNED_CHAMPION, 0x2A4A4E, 0xC0A060,
                            new Item.Properties().m_41497_(Rarity.EPIC)));

    /**
     * The first FrontierMob egg. Eggs reference the per-kind EntityType, so each spawns its own
     * Kind even though all of them share one entity class.
     */
    public static final RegistryObject<Item> MARROW_CRAWLER_SPAWN_EGG =
            ITEMS.register("marrow_crawler_spawn_egg",
                    () -> new ForgeSpawnEggItem(MARROW_CRAWLER, 0xD8CCB0, 0x2A2018,
                            new Item.Properties()));

    /**
     * Spawns the ROT_ACOLYTE type, whose constructor lambda supplies Kind.ROT_ACOLYTE.
     */
    public static final RegistryObject<Item> ROT_ACOLYTE_SPAWN_EGG =
            ITEMS.register("rot_acolyte_spawn_egg",
                    () -> new ForgeSpawnEggItem(ROT_ACOLYTE, 0x4A4A30, 0xA6F050,
                            new Item.Properties()));

    /**
     * Spawns the largest FrontierMob type that has an egg here.
     */
    public static final RegistryObject<Item> BONE_SENTINEL_SPAWN_EGG =
            ITEMS.register("bone_sentinel_spawn_egg",
                    () -> new ForgeSpawnEggItem(BONE_SENTINEL, 0xE4DAC0, 0xFF7038,
                            new Item.Properties()));

    /**
     * A plain FrontierMob egg with default rarity.
     */
    public static final RegistryObject<Item> HOLLOW_DELVER_SPAWN_EGG =
            ITEMS.register("hollow_delver_spawn_egg",
                    () -> new ForgeSpawnEggItem(HOLLOW_DELVER, 0x4C4438, 0xFFD070,
                            new Item.Properties()));

    /**
     * Unlike the Unnamed Maw, which shares its size, this type has an egg.
     */
    public static final RegistryObject<Item> CAVE_MAWLING_SPAWN_EGG =
            ITEMS.register("cave_mawling_spawn_egg",
                    () -> new ForgeSpawnEggItem(CAVE_MAWLING, 0xB4AEA0, 0xD84060,
                            new Item.Properties()));

    /**
     * The Hollow King egg uses default rarity, although its entity has one of the larger
     * FrontierMob size pairs.
     */
    public static final RegistryObject<Item> HOLLOW_KING_SPAWN_EGG =
            ITEMS.register("hollow_king_spawn_egg",
                    () -> new ForgeSpawnEggItem(HOLLOW_KING, 0x38343E, 0xB06CFF,
                            new Item.Properties()));
    /**
     * A plain egg for the Crimson Crow. The Unnamed Wing, which has the same size, has none.
     */
    public static final RegistryObject<Item> CRIMSON_CROW_SPAWN_EGG =
            ITEMS.register("crimson_crow_spawn_egg",
                    () -> new ForgeSpawnEggItem(CRIMSON_CROW, 0x2C1418, 0xFF3040,
                            new Item.Properties()));
    /**
     * Of the three types sized 0.7F by 3.2F, only this one has an egg.
     */
    public static final RegistryObject<Item> FOG_STALKER_SPAWN_EGG =
            ITEMS.register("fog_stalker_spawn_egg",
                    () -> new ForgeSpawnEggItem(FOG_STALKER, 0x1E1418, 0xFF4A4A,
                            new Item.Properties()));
    /**
     * Spawns CROW_MOTHER, whose attributes come from Kind.CROW_MOTHER.
     */
    public static final RegistryObject<Item> CROW_MOTHER_SPAWN_EGG =
            ITEMS.register("crow_mother_spawn_egg",
                    () -> new ForgeSpawnEggItem(CROW_MOTHER, 0x20101A, 0xFF2A3A,
                            new Item.Properties()));
    /**
     * Shares its spot color with the Unwritten King egg further down.
     */
    public static final RegistryObject<Item> UNWRITTEN_SCRIBE_SPAWN_EGG =
            ITEMS.register("unwritten_scribe_spawn_egg",
                    () -> new ForgeSpawnEggItem(UNWRITTEN_SCRIBE, 0xD8D0B8, 0x7AF0FF,
                            new Item.Properties()));
    /**
     * A plain egg for the Hollow Seraph.
     */
    public static final RegistryObject<Item> HOLLOW_SERAPH_SPAWN_EGG =
            ITEMS.register("hollow_seraph_spawn_egg",
                    () -> new ForgeSpawnEggItem(HOLLOW_SERAPH, 0xF0ECE0, 0xFFE890,
                            new Item.Properties()));
    /**
     * Of the two hound types, only this one has an egg.
     */
    public static final RegistryObject<Item> THRONE_HOUND_SPAWN_EGG =
            ITEMS.register("throne_hound_spawn_egg",
                    () -> new ForgeSpawnEggItem(THRONE_HOUND, 0xC8BC9A, 0xFF5030,
                            new Item.Properties()));
    /**
     * The last FrontierMob egg. It keeps default rarity, unlike the EPIC eggs of the
     * non-FrontierMob bosses.
     */
    public static final RegistryObject<Item> UNWRITTEN_KING_SPAWN_EGG =
            ITEMS.register("unwritten_king_spawn_egg",
                    () -> new ForgeSpawnEggItem(UNWRITTEN_KING, 0x1A1424, 0x7AF0FF,
                            new Item.Properties()));

    /**
     * Its entity type is fireproof through m_20719_, but the egg itself uses default properties.
     */
    public static final RegistryObject<Item> FALLEN_DEVIL_SPAWN_EGG =
            ITEMS.register("fallen_devil_spawn_egg",
                    () -> new ForgeSpawnEggItem(FALLEN_DEVIL, 0x3A2A2A, 0xFF6A2A,
                            new Item.Properties()));

    /**
     * A plain egg for the Chained Wyrm.
     */
    public static final RegistryObject<Item> CHAINED_WYRM_SPAWN_EGG =
            ITEMS.register("chained_wyrm_spawn_egg",
                    () -> new ForgeSpawnEggItem(CHAINED_WYRM, 0x4A5260, 0xB8C0C8,
                            new Item.Properties()));

    /**
     * The fourth and last EPIC egg. Together with the sigil, these are the only EPIC items in
     * ITEMS.
     */
    public static final RegistryObject<Item> BOUND_WYRM_SPAWN_EGG =
            ITEMS.register("bound_wyrm_spawn_egg",
                    () -> new ForgeSpawnEggItem(BOUND_WYRM, 0x2A2E36, 0xC83A2A,
                            new Item.Properties().m_41497_(Rarity.EPIC)));

    // ================================================================
    // Entry points
    // ================================================================

    public static void register(IEventBus modBus) {
        // Subscribes the block register to the mod bus. CRIMSON_CORAL_ITEM's supplier calls
        // CRIMSON_CORAL.get(), which depends on Forge filling the block registry before the item
        // registry, not on the order of these three calls.
        BLOCKS.register(modBus);
        // Once attached, the item suppliers run during the item registry event. Calling get() on
        // any item field before then throws.
        ITEMS.register(modBus);
        // After this call the entity suppliers run during registration, and each one builds its
        // EntityType from the builder chain declared above.
        ENTITIES.register(modBus);
        // Server-side config for the Dream.
        ModLoadingContext.get().registerConfig(ModConfig.Type.SERVER, DreamConfig.SPEC,
                "shadowslave-dream-server.toml");
    }

    /**
     * Runs on the mod bus because of the class-level subscriber annotation. By the time it runs
     * the entity registry is filled, so each get() below resolves. The list has one put for each
     * of the 35 types in ENTITIES, and a new mob type needs a new line here.
     */
    @SubscribeEvent
    public static void registerAttributes(EntityAttributeCreationEvent event) {
        // Each non-FrontierMob class supplies its own static attribute factory. The put pairs that
        // factory's result with the matching registry entry.
        event.put(CARAPACE_SCAVENGER.get(), CarapaceScavenger.createScavengerAttributes().m_22265_());
        event.put(DARK_SEA_WRETCH.get(), DarkSeaWretch.createWretchAttributes().m_22265_());
        event.put(GATE_WARDEN.get(), GateWarden.createWardenAttributes().m_22265_());
        event.put(SUNKEN_SENTINEL.get(), SunkenSentinel.createSentinelAttributes().m_22265_());
        event.put(CLIFF_GAUNT.get(), CliffGaunt.createGauntAttributes().m_22265_());
        event.put(ABYSS_CRAWLER.get(), AbyssCrawler.createCrawlerAttributes().m_22265_());
        event.put(BARROW_WIGHT.get(), BarrowWight.createWightAttributes().m_22265_());
        event.put(GALE_STRIDER.get(), GaleStrider.createStriderAttributes().m_22265_());
        event.put(BARROW_KING.get(), BarrowKing.createKingAttributes().m_22265_());
        event.put(LAKE_LURKER.get(), LakeLurker.createLurkerAttributes().m_22265_());
        event.put(DROWNED_CHAMPION.get(), DrownedChampion.createChampionAttributes().m_22265_());
        // For FrontierMob types, attributes come from Kind.attributes() rather than from the
        // shared class, which is how types built from one entity class still get distinct stats.
        event.put(MARROW_CRAWLER.get(), FrontierMob.Kind.MARROW_CRAWLER.attributes().m_22265_());
        // The FrontierMob puts do not follow the order in which the fields are declared. Only the
        // pairing of each field with its own Kind matters.
        event.put(PALE_WANDERER.get(), FrontierMob.Kind.PALE_WANDERER.attributes().m_22265_());
        event.put(UNNAMED_SHADE.get(), FrontierMob.Kind.UNNAMED_SHADE.attributes().m_22265_());
        event.put(UNNAMED_MAW.get(), FrontierMob.Kind.UNNAMED_MAW.attributes().m_22265_());
        event.put(UNNAMED_WING.get(), FrontierMob.Kind.UNNAMED_WING.attributes().m_22265_());
        event.put(FACELESS_HERALD.get(), FrontierMob.Kind.FACELESS_HERALD.attributes().m_22265_());
        // Pairs BLANK_HOUND with Kind.BLANK_HOUND. Swapping the Kind here would give this type
        // another kind's stats while its constructor still passes BLANK_HOUND.
        event.put(BLANK_HOUND.get(), FrontierMob.Kind.BLANK_HOUND.attributes().m_22265_());
        event.put(FACELESS_SERAPH.get(), FrontierMob.Kind.FACELESS_SERAPH.attributes().m_22265_());
        event.put(KEEPER_OF_THE_EMPTY.get(), FrontierMob.Kind.KEEPER_OF_THE_EMPTY.attributes().m_22265_());
        // Rot Acolyte, Bone Sentinel, Hollow Delver, Cave Mawling and Hollow King follow here,
        // after the Unnamed and Faceless entries.
        event.put(ROT_ACOLYTE.get(), FrontierMob.Kind.ROT_ACOLYTE.attributes().m_22265_());
        event.put(BONE_SENTINEL.get(), FrontierMob.Kind.BONE_SENTINEL.attributes().m_22265_());
        event.put(HOLLOW_DELVER.get(), FrontierMob.Kind.HOLLOW_DELVER.attributes().m_22265_());
        event.put(CAVE_MAWLING.get(), FrontierMob.Kind.CAVE_MAWLING.attributes().m_22265_());
        event.put(HOLLOW_KING.get(), FrontierMob.Kind.HOLLOW_KING.attributes().m_22265_());
        event.put(CRIMSON_CROW.get(), FrontierMob.Kind.CRIMSON_CROW.attributes().m_22265_());
        event.put(FOG_STALKER.get(), FrontierMob.Kind.FOG_STALKER.attributes().m_22265_());
        event.put(CROW_MOTHER.get(), FrontierMob.Kind.CROW_MOTHER.attributes().m_22265_());
        // The remaining FrontierMob puts follow the order of their field declarations.
        event.put(UNWRITTEN_SCRIBE.get(), FrontierMob.Kind.UNWRITTEN_SCRIBE.attributes().m_22265_());
        event.put(HOLLOW_SERAPH.get(), FrontierMob.Kind.HOLLOW_SERAPH.attributes().m_22265_());
        event.put(THRONE_HOUND.get(), FrontierMob.Kind.THRONE_HOUND.attributes().m_22265_());
        event.put(UNWRITTEN_KING.get(), FrontierMob.Kind.UNWRITTEN_KING.attributes().m_22265_());
        // The last three puts cover the non-FrontierMob types declared after the FrontierMob
        // block, each through its own class factory.
        event.put(FALLEN_DEVIL.get(), FallenDevil.createDevilAttributes().m_22265_());
        event.put(CHAINED_WYRM.get(), ChainedWyrm.createWyrmAttributes().m_22265_());
        event.put(BOUND_WYRM.get(), BoundWyrm.createBoundAttributes().m_22265_());
    }

    /** Adds every Dream item to the main creative tab. */
    @SubscribeEvent
    public static void fillCreativeTab(BuildCreativeModeTabContentsEvent event) {
        // The event fires once for each creative tab, so every tab except the main one returns
        // here without adding anything.
        if (event.getTabKey() != ModCreativeTabs.MAIN.getKey()) {
            return;
        }
        // Adds each ITEMS entry, including the block-item, both meats, the sigil and all the spawn
        // eggs. The Dream blocks reach the tab only through a block-item in ITEMS.
        ITEMS.getEntries().forEach(entry -> event.m_246326_(entry.get()));
    }

    /**
     * All members are static, so the class is never instantiated.
     */
    private DreamRegistry() {}
}
