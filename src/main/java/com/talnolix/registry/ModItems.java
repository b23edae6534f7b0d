/*
 * Queues the mod's items on one Forge DeferredRegister under the "shadowslave" namespace, keeping
 * each as a public RegistryObject whose supplier builds the Item only when the item registry
 * fires. Java runs the static field initializers and the three static blocks top to bottom, so
 * ITEMS is assigned before any register call, and FallenGear and ShardTools add their own entries
 * at their textual positions. The first access to any member of this class initializes the whole
 * class, so every entry is queued at once. Suppliers draw on SoulConfig values, ModBlocks and
 * ModEntities objects and ForgedTier constants, which must be resolvable by the time the suppliers
 * run. Shore shards are reached through the SHORE_SHARDS map instead of one field each.
 */
package com.talnolix.registry;

import com.talnolix.config.SoulConfig;
import com.talnolix.item.DreamShardItem;
import com.talnolix.item.MemoryArmorItem;
import com.talnolix.item.SeveredThreadItem;
import com.talnolix.item.ShardTools;
import com.talnolix.item.SoulShardItem;

import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Final with a private constructor: it is only a holder for static fields and initializer blocks.
 */
public final class ModItems {

    /**
     * This must stay the first static initializer, because any register call placed above it would
     * dereference a null ITEMS during class initialization. Every name passed to register,
     * including those from FallenGear and ShardTools, must be unique: DeferredRegister throws on a
     * duplicate name, which fails the initialization of ModItems as a whole. Each name joins the
     * "shadowslave" namespace, so "dream_shard" becomes shadowslave:dream_shard.
     */
    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "shadowslave");

    /**
     * No instances are ever made; the class is used only through its static members.
     */
    private ModItems() {
    }

    // --- Soul shards ----------------------------------------------------

    public static final RegistryObject<Item> DORMANT_SOUL_SHARD = ITEMS.register("dormant_soul_shard",
            () -> new SoulShardItem(SoulConfig.DORMANT_SHARD_FRAGMENTS::get,
                    new Item.Properties().m_41497_(Rarity.UNCOMMON)));

    /**
     * Each soul shard receives a method reference to its SoulConfig value, not the value itself,
     * so the number is read whenever SoulShardItem calls the supplier rather than when the item is
     * built. Config values therefore need not be loaded yet while registration runs. The shard
     * kinds differ only in which config entry and which Rarity they pass.
     */
    public static final RegistryObject<Item> AWAKENED_SOUL_SHARD = ITEMS.register("awakened_soul_shard",
            () -> new SoulShardItem(SoulConfig.AWAKENED_SHARD_FRAGMENTS::get,
                    new Item.Properties().m_41497_(Rarity.RARE)));

    /**
     * Same constructor as the shards above; only the config entry and the EPIC rarity differ.
     */
    public static final RegistryObject<Item> FALLEN_SOUL_SHARD = ITEMS.register("fallen_soul_shard",
            () -> new SoulShardItem(SoulConfig.FALLEN_SHARD_FRAGMENTS::get,
                    new Item.Properties().m_41497_(Rarity.EPIC)));

    // --- Memory armor ---------------------------------------------------

    public static final RegistryObject<Item> MEMORY_HELMET = ITEMS.register("memory_helmet",
            () -> new MemoryArmorItem(ArmorItem.Type.HELMET, new Item.Properties()));

    /**
     * The four memory armor pieces pass nothing but their ArmorItem.Type and default Properties,
     * so any other differences between them come from MemoryArmorItem itself.
     */
    public static final RegistryObject<Item> MEMORY_CHESTPLATE = ITEMS.register("memory_chestplate",
            () -> new MemoryArmorItem(ArmorItem.Type.CHESTPLATE, new Item.Properties()));

    /**
     * Leggings follow the same pattern; the slot type is the only argument that varies.
     */
    public static final RegistryObject<Item> MEMORY_LEGGINGS = ITEMS.register("memory_leggings",
            () -> new MemoryArmorItem(ArmorItem.Type.LEGGINGS, new Item.Properties()));

    /**
     * Boots close the set of four memory armor slots.
     */
    public static final RegistryObject<Item> MEMORY_BOOTS = ITEMS.register("memory_boots",
            () -> new MemoryArmorItem(ArmorItem.Type.BOOTS, new Item.Properties()));

    // --- Resources -------------------------------------------------------

    public static final RegistryObject<Item> DREAM_SHARD = ITEMS.register("dream_shard",
            () -> new DreamShardItem(new Item.Properties().m_41487_(16).m_41497_(Rarity.RARE)));

    /**
     * Like DREAM_SHARD above, this passes a number to m_41487_ before the rarity, here 1 instead
     * of 16.
     */
    public static final RegistryObject<Item> SEVERED_THREAD = ITEMS.register("severed_thread",
            () -> new SeveredThreadItem(new Item.Properties().m_41487_(1).m_41497_(Rarity.EPIC)));

    /**
     * Block items for the soul crystal ores.
     */
    public static final RegistryObject<Item> SOUL_CRYSTAL_ORE = ITEMS.register("soul_crystal_ore",
            () -> new net.minecraft.world.item.BlockItem(ModBlocks.SOUL_CRYSTAL_ORE.get(), new Item.Properties()));
    /**
     * The supplier calls ModBlocks.DEEPSLATE_SOUL_CRYSTAL_ORE.get() only when it runs. Forge
     * registers blocks before items, so the block exists by then. Calling get() outside the
     * lambda, during class initialization, would throw because the RegistryObject is still empty.
     */
    public static final RegistryObject<Item> DEEPSLATE_SOUL_CRYSTAL_ORE = ITEMS.register("deepslate_soul_crystal_ore",
            () -> new net.minecraft.world.item.BlockItem(ModBlocks.DEEPSLATE_SOUL_CRYSTAL_ORE.get(), new Item.Properties()));
    /**
     * The same deferred lookup applies to the shore ore block and to SOUL_FORGE below. Each item
     * name matches the ModBlocks field it wraps.
     */
    public static final RegistryObject<Item> SHORE_SOUL_CRYSTAL_ORE = ITEMS.register("shore_soul_crystal_ore",
            () -> new net.minecraft.world.item.BlockItem(ModBlocks.SHORE_SOUL_CRYSTAL_ORE.get(), new Item.Properties()));

    /** Block item for the soul forge. */
    public static final RegistryObject<Item> SOUL_FORGE = ITEMS.register("soul_forge",
            () -> new net.minecraft.world.item.BlockItem(ModBlocks.SOUL_FORGE.get(), new Item.Properties()));

    // --- Corrupted and great soul shards, sacred key --------------------

    public static final RegistryObject<Item> CORRUPTED_SOUL_SHARD = ITEMS.register("corrupted_soul_shard",
            () -> new SoulShardItem(SoulConfig.CORRUPTED_SHARD_FRAGMENTS::get,
                    new Item.Properties().m_41497_(Rarity.EPIC)));

    /**
     * DIVINE_SOUL_SHARD further down wraps this same config value in a lambda that multiplies it
     * by 3 on each call. A value of 4 therefore gives 12 for the divine shard, and the two always
     * stay in that ratio with no separate setting.
     */
    public static final RegistryObject<Item> GREAT_SOUL_SHARD = ITEMS.register("great_soul_shard",
            () -> new SoulShardItem(SoulConfig.GREAT_SHARD_FRAGMENTS::get,
                    new Item.Properties().m_41497_(Rarity.EPIC)));

    /**
     * A plain Item with no subclass, so it has only vanilla item behaviour.
     */
    public static final RegistryObject<Item> SACRED_KEY = ITEMS.register("sacred_key",
            () -> new Item(new Item.Properties().m_41487_(1).m_41497_(Rarity.EPIC)));

    // --- Soul crystals ---------------------------------------------------

    public static final RegistryObject<Item> DORMANT_SOUL_CRYSTAL = ITEMS.register("dormant_soul_crystal",
            () -> new Item(new Item.Properties().m_41497_(Rarity.UNCOMMON)));

    /**
     * The crystals are plain Items whose rarities follow the shard tiers: dormant UNCOMMON,
     * awakened RARE, fallen EPIC and corrupted EPIC.
     */
    public static final RegistryObject<Item> AWAKENED_SOUL_CRYSTAL = ITEMS.register("awakened_soul_crystal",
            () -> new Item(new Item.Properties().m_41497_(Rarity.RARE)));

    /**
     * Fallen crystal: EPIC, matching FALLEN_SOUL_SHARD.
     */
    public static final RegistryObject<Item> FALLEN_SOUL_CRYSTAL = ITEMS.register("fallen_soul_crystal",
            () -> new Item(new Item.Properties().m_41497_(Rarity.EPIC)));

    /**
     * Corrupted crystal: EPIC, matching CORRUPTED_SOUL_SHARD.
     */
    public static final RegistryObject<Item> CORRUPTED_SOUL_CRYSTAL = ITEMS.register("corrupted_soul_crystal",
            () -> new Item(new Item.Properties().m_41497_(Rarity.EPIC)));

    // Monster drops.
    public static final RegistryObject<Item> NIGHTMARE_HIDE   = ITEMS.register("nightmare_hide",   () -> new Item(new Item.Properties()));
    /**
     * The monster drops all use default Properties, so none of them passes a Rarity.
     */
    public static final RegistryObject<Item> NIGHTMARE_CHITIN = ITEMS.register("nightmare_chitin", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> NIGHTMARE_BONE   = ITEMS.register("nightmare_bone",   () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> NIGHTMARE_FANG   = ITEMS.register("nightmare_fang",   () -> new Item(new Item.Properties()));
    /**
     * The columns are aligned for reading only; each line is an independent register call.
     */
    public static final RegistryObject<Item> TIDE_CARAPACE    = ITEMS.register("tide_carapace",    () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> WHITEWIND_MANE   = ITEMS.register("whitewind_mane",   () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> LAKE_SCALE       = ITEMS.register("lake_scale",       () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> SKY_FEATHER      = ITEMS.register("sky_feather",      () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> SKY_TALON        = ITEMS.register("sky_talon",        () -> new Item(new Item.Properties()));
    /**
     * Another default-Properties drop.
     */
    public static final RegistryObject<Item> GOD_MARROW       = ITEMS.register("god_marrow",       () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> ROT_SINEW        = ITEMS.register("rot_sinew",        () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> DELVER_IRON      = ITEMS.register("delver_iron",      () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> MAWLING_HIDE     = ITEMS.register("mawling_hide",     () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> RAVEN_QUILL      = ITEMS.register("raven_quill",      () -> new Item(new Item.Properties()));
    /**
     * Last of the monster drops in this block.
     */
    public static final RegistryObject<Item> FOG_RAG          = ITEMS.register("fog_rag",          () -> new Item(new Item.Properties()));

    // Shard fragment crafting material.
    public static final RegistryObject<Item> SHARD_FRAGMENT = ITEMS.register("shard_fragment",
            () -> new Item(new Item.Properties().m_41497_(Rarity.UNCOMMON)));

    // --- Forged gear ------------------------------------------------------

    // Hunter's tier
    public static final RegistryObject<Item> HUNTERS_SWORD   = ITEMS.register("hunters_sword",
            () -> new net.minecraft.world.item.SwordItem(
                    com.talnolix.forge.ForgedTier.HUNTERS.tool(), 3, -2.4F, new Item.Properties()));
    /**
     * The vanilla tool classes take the tier through ForgedTier.HUNTERS.tool(), while the spear,
     * bow and armor take the ForgedTier itself. For SwordItem and AxeItem, the number is added to
     * the tier's damage bonus and the float to the player's base attack speed of 4. The sword's
     * -2.4F thus gives 1.6 swings per second, and this axe's -3.05F gives 0.95.
     */
    public static final RegistryObject<Item> HUNTERS_AXE     = ITEMS.register("hunters_axe",
            () -> new net.minecraft.world.item.AxeItem(
                    com.talnolix.forge.ForgedTier.HUNTERS.tool(), 5.5F, -3.05F, new Item.Properties()));
    /**
     * The spear and bow are not vanilla tiered tools, so they receive HUNTERS.getUses() through
     * m_41503_ directly. This ties them to the tier's value rather than to a literal.
     */
    public static final RegistryObject<Item> HUNTERS_SPEAR   = ITEMS.register("hunters_spear",
            () -> new com.talnolix.forge.ForgedSpearItem(
                    com.talnolix.forge.ForgedTier.HUNTERS,
                    new Item.Properties().m_41503_(com.talnolix.forge.ForgedTier.HUNTERS.getUses())));
    /**
     * The bow uses exactly the same tier and getUses() wiring as the spear.
     */
    public static final RegistryObject<Item> HUNTERS_BOW     = ITEMS.register("hunters_bow",
            () -> new com.talnolix.forge.ForgedBowItem(
                    com.talnolix.forge.ForgedTier.HUNTERS,
                    new Item.Properties().m_41503_(com.talnolix.forge.ForgedTier.HUNTERS.getUses())));
    /**
     * The pickaxe uses 1 and -2.8F, giving 4 - 2.8 = 1.2 swings per second. The shardforged
     * pickaxe repeats these numbers.
     */
    public static final RegistryObject<Item> HUNTERS_PICKAXE = ITEMS.register("hunters_pickaxe",
            () -> new net.minecraft.world.item.PickaxeItem(
                    com.talnolix.forge.ForgedTier.HUNTERS.tool(), 1, -2.8F, new Item.Properties()));
    /**
     * The shovel uses 1.5F and -3.0F, giving 1.0 swing per second. The shardforged shovel is
     * identical apart from rarity.
     */
    public static final RegistryObject<Item> HUNTERS_SHOVEL  = ITEMS.register("hunters_shovel",
            () -> new net.minecraft.world.item.ShovelItem(
                    com.talnolix.forge.ForgedTier.HUNTERS.tool(), 1.5F, -3.0F, new Item.Properties()));
    /**
     * Each ForgedArmorItem takes the ForgedTier plus its slot type. The four hunters pieces differ
     * only in that type.
     */
    public static final RegistryObject<Item> HUNTERS_HELMET     = ITEMS.register("hunters_helmet",
            () -> new com.talnolix.forge.ForgedArmorItem(
                    com.talnolix.forge.ForgedTier.HUNTERS, ArmorItem.Type.HELMET, new Item.Properties()));
    /**
     * Chestplate: same tier, CHESTPLATE slot.
     */
    public static final RegistryObject<Item> HUNTERS_CHESTPLATE = ITEMS.register("hunters_chestplate",
            () -> new com.talnolix.forge.ForgedArmorItem(
                    com.talnolix.forge.ForgedTier.HUNTERS, ArmorItem.Type.CHESTPLATE, new Item.Properties()));
    /**
     * Leggings: same tier, LEGGINGS slot.
     */
    public static final RegistryObject<Item> HUNTERS_LEGGINGS   = ITEMS.register("hunters_leggings",
            () -> new com.talnolix.forge.ForgedArmorItem(
                    com.talnolix.forge.ForgedTier.HUNTERS, ArmorItem.Type.LEGGINGS, new Item.Properties()));
    /**
     * Boots: same tier, BOOTS slot.
     */
    public static final RegistryObject<Item> HUNTERS_BOOTS      = ITEMS.register("hunters_boots",
            () -> new com.talnolix.forge.ForgedArmorItem(
                    com.talnolix.forge.ForgedTier.HUNTERS, ArmorItem.Type.BOOTS, new Item.Properties()));

    // Shardforged tier
    public static final RegistryObject<Item> SHARDFORGED_SWORD   = ITEMS.register("shardforged_sword",
            () -> new net.minecraft.world.item.SwordItem(
                    com.talnolix.forge.ForgedTier.SHARDFORGED.tool(), 3, -2.4F,
                    new Item.Properties().m_41497_(Rarity.UNCOMMON)));
    /**
     * This is the only shardforged item whose numbers differ from its hunters counterpart. It uses
     * 5.0F/-3.0F against 5.5F/-3.05F, so it gets 0.5 less added damage but swings at 1.0 per
     * second instead of 0.95. Every other shardforged entry copies the hunters numbers and adds
     * UNCOMMON.
     */
    public static final RegistryObject<Item> SHARDFORGED_AXE     = ITEMS.register("shardforged_axe",
            () -> new net.minecraft.world.item.AxeItem(
                    com.talnolix.forge.ForgedTier.SHARDFORGED.tool(), 5.0F, -3.0F,
                    new Item.Properties().m_41497_(Rarity.UNCOMMON)));
    /**
     * The Properties calls are chained, each returning the same builder, so m_41503_ and m_41497_
     * both apply to one Properties object.
     */
    public static final RegistryObject<Item> SHARDFORGED_SPEAR   = ITEMS.register("shardforged_spear",
            () -> new com.talnolix.forge.ForgedSpearItem(
                    com.talnolix.forge.ForgedTier.SHARDFORGED,
                    new Item.Properties().m_41503_(com.talnolix.forge.ForgedTier.SHARDFORGED.getUses())
                            .m_41497_(Rarity.UNCOMMON)));
    /**
     * The bow mirrors the spear, with SHARDFORGED.getUses() and UNCOMMON.
     */
    public static final RegistryObject<Item> SHARDFORGED_BOW     = ITEMS.register("shardforged_bow",
            () -> new com.talnolix.forge.ForgedBowItem(
                    com.talnolix.forge.ForgedTier.SHARDFORGED,
                    new Item.Properties().m_41503_(com.talnolix.forge.ForgedTier.SHARDFORGED.getUses())
                            .m_41497_(Rarity.UNCOMMON)));
    /**
     * Same 1 and -2.8F as the hunters pickaxe.
     */
    public static final RegistryObject<Item> SHARDFORGED_PICKAXE = ITEMS.register("shardforged_pickaxe",
            () -> new net.minecraft.world.item.PickaxeItem(
                    com.talnolix.forge.ForgedTier.SHARDFORGED.tool(), 1, -2.8F,
                    new Item.Properties().m_41497_(Rarity.UNCOMMON)));
    /**
     * Same 1.5F and -3.0F as the hunters shovel.
     */
    public static final RegistryObject<Item> SHARDFORGED_SHOVEL  = ITEMS.register("shardforged_shovel",
            () -> new net.minecraft.world.item.ShovelItem(
                    com.talnolix.forge.ForgedTier.SHARDFORGED.tool(), 1.5F, -3.0F,
                    new Item.Properties().m_41497_(Rarity.UNCOMMON)));
    /**
     * The shardforged armor pieces pass UNCOMMON, which the hunters pieces do not.
     */
    public static final RegistryObject<Item> SHARDFORGED_HELMET     = ITEMS.register("shardforged_helmet",
            () -> new com.talnolix.forge.ForgedArmorItem(com.talnolix.forge.ForgedTier.SHARDFORGED,
                    ArmorItem.Type.HELMET, new Item.Properties().m_41497_(Rarity.UNCOMMON)));
    /**
     * Chestplate of the shardforged set.
     */
    public static final RegistryObject<Item> SHARDFORGED_CHESTPLATE = ITEMS.register("shardforged_chestplate",
            () -> new com.talnolix.forge.ForgedArmorItem(com.talnolix.forge.ForgedTier.SHARDFORGED,
                    ArmorItem.Type.CHESTPLATE, new Item.Properties().m_41497_(Rarity.UNCOMMON)));
    /**
     * Leggings of the shardforged set.
     */
    public static final RegistryObject<Item> SHARDFORGED_LEGGINGS   = ITEMS.register("shardforged_leggings",
            () -> new com.talnolix.forge.ForgedArmorItem(com.talnolix.forge.ForgedTier.SHARDFORGED,
                    ArmorItem.Type.LEGGINGS, new Item.Properties().m_41497_(Rarity.UNCOMMON)));
    /**
     * Boots of the shardforged set, the last entry before FallenGear's block runs.
     */
    public static final RegistryObject<Item> SHARDFORGED_BOOTS      = ITEMS.register("shardforged_boots",
            () -> new com.talnolix.forge.ForgedArmorItem(com.talnolix.forge.ForgedTier.SHARDFORGED,
                    ArmorItem.Type.BOOTS, new Item.Properties().m_41497_(Rarity.UNCOMMON)));

    // Fallen tier gear is registered by FallenGear.
    static {
        // This runs in textual order, after SHARDFORGED_BOOTS and before CLAN_MARK are
        // initialized, so ITEMS is already assigned. Any name FallenGear registers that matches
        // one registered later in this class makes that later register call throw.
        com.talnolix.forge.FallenGear.register(ITEMS);
    }

    // --- Clan Marks (currency item) ---------------------------------------
    public static final RegistryObject<Item> CLAN_MARK = ITEMS.register("clan_mark",
            () -> new com.talnolix.item.CurrencyItem(new Item.Properties().m_41497_(Rarity.UNCOMMON)));

    // --- Fate-Weave Coins (currency item) ----------------------------------
    public static final RegistryObject<Item> FATE_WEAVE_COIN = ITEMS.register("fate_weave_coin",
            () -> new com.talnolix.item.CurrencyItem(new Item.Properties().m_41497_(Rarity.UNCOMMON)));

    // --- Ichor -------------------------------------------------------------
    public static final RegistryObject<Item> ICHOR = ITEMS.register("ichor",
            () -> new com.talnolix.item.IchorItem(new Item.Properties().m_41487_(16).m_41497_(Rarity.EPIC)));

    // --- Memory Writ -------------------------------------------------------
    public static final RegistryObject<Item> MEMORY_WRIT = ITEMS.register("memory_writ",
            () -> new com.talnolix.item.MemoryWritItem(new Item.Properties().m_41487_(1).m_41497_(Rarity.EPIC)));

    // --- Shore Shards, keyed by name ---------------------------------------
    public static final java.util.Map<String, RegistryObject<Item>> SHORE_SHARDS = new java.util.LinkedHashMap<>();
    static {
        // Each row holds the map key, the string handed to ShoreShardItem, and a rarity word. Only
        // the first column forms the registry name, so "tides" registers as shard_of_tides while
        // "eventide_shard" reaches the item as a constructor argument. Seven rows give seven
        // entries, and a repeated key would fail in register as a duplicate name.
        for (String[] s : new String[][]{
                {"dawn", "dawn_shard", "rare"},
                {"tides", "eventide_shard", "rare"},
                {"coral", "starlight_shard", "rare"},
                {"bone", "midnight_shard", "epic"},
                {"silence", "moonlight_shard", "epic"},
                {"ash", "dusk_shard", "rare"},
                {"crown", "noon_shard", "epic"}}) {
            // Only the exact string "epic" selects EPIC; any other word, including "uncommon" or
            // "Epic", falls through to RARE. For example, "bone" yields EPIC and "ash" yields
            // RARE.
            var rarity = s[2].equals("epic") ? Rarity.EPIC : Rarity.RARE;
            // Both s and rarity are new variables on each pass of the loop, so every lambda
            // captures its own row even though it runs much later. LinkedHashMap keeps table
            // order: dawn, tides, coral, bone, silence, ash, crown. The stored values are
            // RegistryObjects, whose get() works only after the item registry has fired.
            SHORE_SHARDS.put(s[0], ITEMS.register("shard_of_" + s[0],
                    () -> new com.talnolix.item.ShoreShardItem(s[1], new Item.Properties().m_41487_(16).m_41497_(rarity))));
        }
    }

    // --- Spawn eggs -------------------------------------------------------

    public static final RegistryObject<Item> STARVING_HOUND_SPAWN_EGG = ITEMS.register(
            "starving_hound_spawn_egg",
            () -> new net.minecraftforge.common.ForgeSpawnEggItem(
                    ModEntities.STARVING_HOUND, 0x1E1B1A, 0x7A716B,
                    new Item.Properties()));

    /**
     * The ModEntities object is passed as is, without get(). ForgeSpawnEggItem takes a Supplier
     * and resolves the entity type later, which matters because entity types register after items.
     * The two int arguments are the egg's base and spot colours as RGB.
     */
    public static final RegistryObject<Item> HELLHOUND_SPAWN_EGG = ITEMS.register(
            "hellhound_spawn_egg",
            () -> new net.minecraftforge.common.ForgeSpawnEggItem(
                    ModEntities.HELLHOUND, 0x2A1A18, 0xFF6A1E,
                    new Item.Properties()));

    /**
     * The twin has its own ModEntities entry and egg, separate from HELLHOUND.
     */
    public static final RegistryObject<Item> HELLHOUND_TWIN_SPAWN_EGG = ITEMS.register(
            "hellhound_twin_spawn_egg",
            () -> new net.minecraftforge.common.ForgeSpawnEggItem(
                    ModEntities.HELLHOUND_TWIN, 0x3A1E18, 0xFFA030,
                    new Item.Properties()));

    /**
     * The triple likewise has a separate entity and egg.
     */
    public static final RegistryObject<Item> HELLHOUND_TRIPLE_SPAWN_EGG = ITEMS.register(
            "hellhound_triple_spawn_egg",
            () -> new net.minecraftforge.common.ForgeSpawnEggItem(
                    ModEntities.HELLHOUND_TRIPLE, 0x1A1212, 0xFFD25A,
                    new Item.Properties()));

    /**
     * Same lazy entity wiring, with default Properties.
     */
    public static final RegistryObject<Item> FROZEN_DEAD_SPAWN_EGG = ITEMS.register(
            "frozen_dead_spawn_egg",
            () -> new net.minecraftforge.common.ForgeSpawnEggItem(
                    ModEntities.FROZEN_DEAD, 0x9FCBEA, 0x23405F,
                    new Item.Properties()));

    // --- Provision ---------------------------------------------------------------

    public static final RegistryObject<Item> PROVISION = ITEMS.register("provision",
            () -> new com.talnolix.item.ProvisionItem(
                    new Item.Properties().m_41487_(1)));

    // --- Yamato and guide book ───────────────────────────────────────────────────

    public static final RegistryObject<Item> YAMATO = ITEMS.register("yamato",
            () -> new com.talnolix.item.YamatoItem(
                    new Item.Properties().m_41487_(1).m_41497_(Rarity.EPIC).m_41486_()));

    /**
     * Like PROVISION and the other single-item entries, this passes 1 to m_41487_.
     */
    public static final RegistryObject<Item> GUIDE_BOOK = ITEMS.register("guide_book",
            () -> new com.talnolix.item.GuideBookItem(
                    new Item.Properties().m_41487_(1)));

    // --- Guard and beast spawn eggs -------------------------------------------

    public static final RegistryObject<Item> AWAKENED_GUARD_SPAWN_EGG = ITEMS.register("awakened_guard_spawn_egg",
            () -> new net.minecraftforge.common.ForgeSpawnEggItem(
                    ModEntities.AWAKENED_GUARD, 0x3A3A40, 0x8C1C1E, new Item.Properties()));

    /**
     * Guard and beast eggs use default Properties and pass no rarity.
     */
    public static final RegistryObject<Item> TRANSCENDENT_GUARD_SPAWN_EGG = ITEMS.register("transcendent_guard_spawn_egg",
            () -> new net.minecraftforge.common.ForgeSpawnEggItem(
                    ModEntities.TRANSCENDENT_GUARD, 0xD6DAE2, 0x78C8FF, new Item.Properties()));

    /**
     * Horned beast egg: same pattern.
     */
    public static final RegistryObject<Item> HORNED_BEAST_SPAWN_EGG = ITEMS.register("horned_beast_spawn_egg",
            () -> new net.minecraftforge.common.ForgeSpawnEggItem(
                    ModEntities.HORNED_BEAST, 0x24283A, 0xD7E8F2, new Item.Properties()));

    /**
     * Shadow stalker egg: same pattern.
     */
    public static final RegistryObject<Item> SHADOW_STALKER_SPAWN_EGG = ITEMS.register("shadow_stalker_spawn_egg",
            () -> new net.minecraftforge.common.ForgeSpawnEggItem(
                    ModEntities.SHADOW_STALKER, 0x120E18, 0xECE8FF, new Item.Properties()));

    // --- Boss spawn eggs ---------------------------------------------------------

    public static final RegistryObject<Item> ECLIPSE_TYRANT_SPAWN_EGG = ITEMS.register(
            "eclipse_tyrant_spawn_egg",
            () -> new net.minecraftforge.common.ForgeSpawnEggItem(
                    ModEntities.ECLIPSE_TYRANT, 0x1C1A20, 0xFF8C28,
                    new Item.Properties().m_41497_(Rarity.EPIC)));

    /**
     * All four boss eggs in this block pass EPIC, unlike the eggs above.
     */
    public static final RegistryObject<Item> FRENZY_HERALD_SPAWN_EGG = ITEMS.register(
            "frenzy_herald_spawn_egg",
            () -> new net.minecraftforge.common.ForgeSpawnEggItem(
                    ModEntities.FRENZY_HERALD, 0xECE2C8, 0xFFD66E,
                    new Item.Properties().m_41497_(Rarity.EPIC)));

    /**
     * Boss egg, EPIC.
     */
    public static final RegistryObject<Item> VERMILION_EMPEROR_SPAWN_EGG = ITEMS.register(
            "vermilion_emperor_spawn_egg",
            () -> new net.minecraftforge.common.ForgeSpawnEggItem(
                    ModEntities.VERMILION_EMPEROR, 0x9C1E20, 0xFF8428,
                    new Item.Properties().m_41497_(Rarity.EPIC)));

    /**
     * Boss egg, EPIC.
     */
    public static final RegistryObject<Item> ARGENT_EMPEROR_SPAWN_EGG = ITEMS.register(
            "argent_emperor_spawn_egg",
            () -> new net.minecraftforge.common.ForgeSpawnEggItem(
                    ModEntities.ARGENT_EMPEROR, 0xD6DAE4, 0x82C8FF,
                    new Item.Properties().m_41497_(Rarity.EPIC)));

    // --- Gate Breach -----------------------------------------------------------

    public static final RegistryObject<Item> GATE_SIGIL = ITEMS.register("gate_sigil",
            () -> new Item(new Item.Properties().m_41497_(Rarity.UNCOMMON)));

    /**
     * This is one of five entries that chain the argumentless m_41486_, along with YAMATO,
     * GOD_REMNANT, DIVINE_SOUL_SHARD and SEVENTH_KEY.
     */
    public static final RegistryObject<Item> ASHFALL_SILK = ITEMS.register("ashfall_silk",
            () -> new Item(new Item.Properties().m_41497_(Rarity.EPIC).m_41486_()));

    // ── G-Cells ──────────────────────────────────────────────────────────────
    public static final RegistryObject<Item> G_CELL = ITEMS.register("g_cell",
            () -> new com.talnolix.kaiju.GCellItem(new Item.Properties().m_41497_(Rarity.RARE)));
    /**
     * G_CELL uses a GCellItem constructor without a CellStrain, while KG, D and BIO each pass one
     * and EPIC instead of RARE. Whatever the plain cell carries is decided inside GCellItem.
     */
    public static final RegistryObject<Item> KG_CELL = ITEMS.register("kg_cell",
            () -> new com.talnolix.kaiju.GCellItem(com.talnolix.kaiju.CellStrain.KG, new Item.Properties().m_41497_(Rarity.EPIC)));
    /**
     * D strain: the same constructor as KG, with a different CellStrain.
     */
    public static final RegistryObject<Item> D_CELL = ITEMS.register("d_cell",
            () -> new com.talnolix.kaiju.GCellItem(com.talnolix.kaiju.CellStrain.D, new Item.Properties().m_41497_(Rarity.EPIC)));
    /**
     * BIO strain, the last G-cell variant.
     */
    public static final RegistryObject<Item> BIO_CELL = ITEMS.register("bio_cell",
            () -> new com.talnolix.kaiju.GCellItem(com.talnolix.kaiju.CellStrain.BIO, new Item.Properties().m_41497_(Rarity.EPIC)));

    // ── Kaiju spawn eggs and drops ───────────────────────────────────────────
    public static final RegistryObject<Item> AURUM_HYDRA_SPAWN_EGG = ITEMS.register("aurum_hydra_spawn_egg",
            () -> new net.minecraftforge.common.ForgeSpawnEggItem(
                    ModEntities.AURUM_HYDRA, 0xC89A2A, 0xFFE060, new Item.Properties()));

    /**
     * Kaiju eggs keep default Properties, with no rarity.
     */
    public static final RegistryObject<Item> CRIMSON_RUINATOR_SPAWN_EGG = ITEMS.register("crimson_ruinator_spawn_egg",
            () -> new net.minecraftforge.common.ForgeSpawnEggItem(
                    ModEntities.CRIMSON_RUINATOR, 0x8A1A1A, 0xFF3A20, new Item.Properties()));

    /**
     * Same lazy entity pattern.
     */
    public static final RegistryObject<Item> VERDANT_LEVIATHAN_SPAWN_EGG = ITEMS.register("verdant_leviathan_spawn_egg",
            () -> new net.minecraftforge.common.ForgeSpawnEggItem(
                    ModEntities.VERDANT_LEVIATHAN, 0x3A4A1E, 0x9A2A3A, new Item.Properties()));

    /**
     * Same lazy entity pattern.
     */
    public static final RegistryObject<Item> G_MUTANT_SPAWN_EGG = ITEMS.register("g_mutant_spawn_egg",
            () -> new net.minecraftforge.common.ForgeSpawnEggItem(
                    ModEntities.G_MUTANT, 0x6B4A3A, 0xFF4A3A, new Item.Properties()));

    /**
     * Kaiju drops are plain Items. Only LORD_CORE, ROOTBOUND_HEARTWOOD and HERALD_PLUME in this
     * run pass a Rarity.
     */
    public static final RegistryObject<Item> RIFT_FANG = ITEMS.register("rift_fang",
            () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> SHARD_PLATE = ITEMS.register("shard_plate",
            () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> GATE_CHAIN = ITEMS.register("gate_chain",
            () -> new Item(new Item.Properties()));
    /**
     * EPIC, the highest rarity among these drops.
     */
    public static final RegistryObject<Item> LORD_CORE = ITEMS.register("lord_core",
            () -> new Item(new Item.Properties().m_41497_(Rarity.EPIC)));
    public static final RegistryObject<Item> IVORY_SHARD = ITEMS.register("ivory_shard",
            () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> HOPE_CHAIN_LINK = ITEMS.register("hope_chain_link",
            () -> new Item(new Item.Properties()));
    /**
     * RARE, the only RARE entry in this run.
     */
    public static final RegistryObject<Item> ROOTBOUND_HEARTWOOD = ITEMS.register("rootbound_heartwood",
            () -> new Item(new Item.Properties().m_41497_(Rarity.RARE)));
    public static final RegistryObject<Item> HERALD_PLUME = ITEMS.register("herald_plume",
            () -> new Item(new Item.Properties().m_41497_(Rarity.EPIC)));
    public static final RegistryObject<Item> FROST_CARRION_HIDE = ITEMS.register("frost_carrion_hide",
            () -> new Item(new Item.Properties()));
    /**
     * Last kaiju drop, default Properties.
     */
    public static final RegistryObject<Item> FROZEN_LEGION_PLATE = ITEMS.register("frozen_legion_plate",
            () -> new Item(new Item.Properties()));

    // --- Drop rewards ----------------------------------------------------------
    public static final RegistryObject<Item> DIVINE_SOUL_SHARD = ITEMS.register("divine_soul_shard",
            () -> new SoulShardItem(() -> SoulConfig.GREAT_SHARD_FRAGMENTS.get() * 3,
                    new Item.Properties().m_41497_(Rarity.EPIC).m_41486_()));
    /**
     * This and the neighbouring rewards are plain Items; only GOD_REMNANT also chains m_41486_.
     */
    public static final RegistryObject<Item> GOD_BONE_FRAGMENT = ITEMS.register("god_bone_fragment",
            () -> new Item(new Item.Properties().m_41497_(Rarity.EPIC)));
    public static final RegistryObject<Item> GOD_REMNANT = ITEMS.register("god_remnant",
            () -> new Item(new Item.Properties().m_41497_(Rarity.EPIC).m_41486_()));
    /**
     * EPIC, without m_41486_.
     */
    public static final RegistryObject<Item> TITAN_HEARTFROST = ITEMS.register("titan_heartfrost",
            () -> new Item(new Item.Properties().m_41497_(Rarity.EPIC)));

    /**
     * Of these five eggs, only GATE_LORD and ATOMIC_SOVEREIGN pass EPIC.
     */
    public static final RegistryObject<Item> RIFTMAW_SPAWN_EGG = ITEMS.register("riftmaw_spawn_egg",
            () -> new net.minecraftforge.common.ForgeSpawnEggItem(
                    ModEntities.RIFTMAW, 0x1E1428, 0xA050F0, new Item.Properties()));
    public static final RegistryObject<Item> SHARDBACK_SPAWN_EGG = ITEMS.register("shardback_spawn_egg",
            () -> new net.minecraftforge.common.ForgeSpawnEggItem(
                    ModEntities.SHARDBACK, 0x2A2440, 0xC8A8FF, new Item.Properties()));
    public static final RegistryObject<Item> GATEBOUND_SPAWN_EGG = ITEMS.register("gatebound_spawn_egg",
            () -> new net.minecraftforge.common.ForgeSpawnEggItem(
                    ModEntities.GATEBOUND, 0x26222A, 0x8C8C9A, new Item.Properties()));
    /**
     * Boss-level egg with EPIC.
     */
    public static final RegistryObject<Item> GATE_LORD_SPAWN_EGG = ITEMS.register("gate_lord_spawn_egg",
            () -> new net.minecraftforge.common.ForgeSpawnEggItem(
                    ModEntities.GATE_LORD, 0x0E0C12, 0xFF3A44, new Item.Properties().m_41497_(Rarity.EPIC)));
    /**
     * The last spawn egg, EPIC.
     */
    public static final RegistryObject<Item> ATOMIC_SOVEREIGN_SPAWN_EGG = ITEMS.register("atomic_sovereign_spawn_egg",
            () -> new net.minecraftforge.common.ForgeSpawnEggItem(
                    ModEntities.ATOMIC_SOVEREIGN, 0x2A2226, 0xB070FF, new Item.Properties().m_41497_(Rarity.EPIC)));

    // --- Anchoring Candle ---------------------------------------------------

    public static final RegistryObject<Item> ANCHORING_CANDLE = ITEMS.register("anchoring_candle",
            () -> new com.talnolix.unknown.AnchoringCandleItem(
                    new Item.Properties().m_41487_(16).m_41497_(Rarity.UNCOMMON)));

    /**
     * SEVENTH_KEY is the last field here. The static block after it then lets ShardTools queue its
     * entries, so every field and helper registration sits in ITEMS before the register fires.
     */
    public static final RegistryObject<Item> SEVENTH_KEY = ITEMS.register("seventh_key",
            () -> new com.talnolix.keys.SeventhKeyItem(
                    new Item.Properties().m_41487_(1).m_41497_(Rarity.EPIC).m_41486_()));

    static {
        // Shard tool items register through the same DeferredRegister.
        ShardTools.register(ITEMS);
    }
}
