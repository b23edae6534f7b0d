/*
 * Registers, when the class is first loaded, the ssriftbound entity types and spawn-egg items on
 * two Forge DeferredRegisters, then supplies three event handlers that use them. Hand-written
 * static fields come first. After them, five static blocks loop over SchoolKind, TombKind,
 * BlightKind, Monarch and Role, registering one type per constant (two per Monarch) and keeping
 * the handles in EnumMaps and egg lists. attributes() pairs registered types with attribute
 * builders, spawnPlacements() gives seven types placement rules, and tabs() adds eggs to one
 * creative tab. All three handlers call get() on the handles, so they only work once the
 * registries have been filled.
 */
package com.talnolix.rift;

import com.talnolix.rift.active.OrbitShield;
import com.talnolix.rift.entity.AbyssHound;
import com.talnolix.rift.entity.AbyssKnight;
import com.talnolix.rift.entity.AbyssSeer;
import com.talnolix.rift.entity.AbyssThrall;
import com.talnolix.rift.entity.AbyssalAngler;
import com.talnolix.rift.entity.AnimatedArmor;
import com.talnolix.rift.entity.AntlerKing;
import com.talnolix.rift.entity.AnvilKing;
import com.talnolix.rift.entity.AshenWarden;
import com.talnolix.rift.entity.Ashwyrm;
import com.talnolix.rift.entity.AuricSquall;
import com.talnolix.rift.entity.BannerEater;
import com.talnolix.rift.entity.BasaltSentinel;
import com.talnolix.rift.entity.BlightStalker;
import com.talnolix.rift.entity.Blightmother;
import com.talnolix.rift.entity.Bloomcaster;
import com.talnolix.rift.entity.BoltGunner;
import com.talnolix.rift.entity.BoneColossus;
import com.talnolix.rift.entity.BoneKnight;
import com.talnolix.rift.entity.BriarWolf;
import com.talnolix.rift.entity.BrokenHerald;
import com.talnolix.rift.entity.BroodSovereign;
import com.talnolix.rift.entity.CarapaceBrute;
import com.talnolix.rift.entity.CarapaceSentinel;
import com.talnolix.rift.entity.ChainLeviathan;
import com.talnolix.rift.entity.CherubSentinel;
import com.talnolix.rift.entity.ChitinSkitterer;
import com.talnolix.rift.entity.ChoirKnight;
import com.talnolix.rift.entity.CinderHusk;
import com.talnolix.rift.entity.CinderRegent;
import com.talnolix.rift.entity.CrimsonReaper;
import com.talnolix.rift.entity.CryptSentinel;
import com.talnolix.rift.entity.DeepDelver;
import com.talnolix.rift.entity.DetentionWarden;
import com.talnolix.rift.entity.DuneAsp;
import com.talnolix.rift.entity.DuskCreeper;
import com.talnolix.rift.entity.EmberMagistrate;
import com.talnolix.rift.entity.Gargoyle;
import com.talnolix.rift.entity.GemQueen;
import com.talnolix.rift.entity.GeodeBrute;
import com.talnolix.rift.entity.GlassStalker;
import com.talnolix.rift.entity.GloomAcolyte;
import com.talnolix.rift.entity.GloomArcher;
import com.talnolix.rift.entity.GraveGhoul;
import com.talnolix.rift.entity.GravemantleColossus;
import com.talnolix.rift.entity.HaloGuard;
import com.talnolix.rift.entity.HammerWarden;
import com.talnolix.rift.entity.Hellhound;
import com.talnolix.rift.entity.HoardGuardian;
import com.talnolix.rift.entity.HollowHeadmaster;
import com.talnolix.rift.entity.HollowHuntsman;
import com.talnolix.rift.entity.HollowSaint;
import com.talnolix.rift.entity.HollowSire;
import com.talnolix.rift.entity.HollowSovereign;
import com.talnolix.rift.entity.Huntmaster;
import com.talnolix.rift.entity.HuskedThrall;
import com.talnolix.rift.entity.IceWraith;
import com.talnolix.rift.entity.Imp;
import com.talnolix.rift.entity.IronMarshal;
import com.talnolix.rift.entity.IronPenitent;
import com.talnolix.rift.entity.IronZealot;
import com.talnolix.rift.entity.LongShadow;
import com.talnolix.rift.entity.LumenHound;
import com.talnolix.rift.entity.MaelstromKraken;
import com.talnolix.rift.entity.MagmaHound;
import com.talnolix.rift.entity.MarbleWarden;
import com.talnolix.rift.entity.Maulkin;
import com.talnolix.rift.entity.MirageNomad;
import com.talnolix.rift.entity.MirrorKnight;
import com.talnolix.rift.entity.MossTroll;
import com.talnolix.rift.entity.OasisCobra;
import com.talnolix.rift.entity.Ossifex;
import com.talnolix.rift.entity.PaleDrinker;
import com.talnolix.rift.entity.PallidRegent;
import com.talnolix.rift.entity.PitBrute;
import com.talnolix.rift.entity.PitLord;
import com.talnolix.rift.entity.Poltergeist;
import com.talnolix.rift.entity.PrismStalker;
import com.talnolix.rift.entity.PyreWraith;
import com.talnolix.rift.entity.ReefGnasher;
import com.talnolix.rift.entity.Reflection;
import com.talnolix.rift.entity.ReliquaryLynx;
import com.talnolix.rift.entity.RiftTyrant;
import com.talnolix.rift.entity.RiftWarden;
import com.talnolix.rift.entity.RiftWraith;
import com.talnolix.rift.entity.RimeGuard;
import com.talnolix.rift.entity.Rimeheart;
import com.talnolix.rift.entity.RoostDrake;
import com.talnolix.rift.entity.RuneConstruct;
import com.talnolix.rift.entity.ScarabReaver;
import com.talnolix.rift.entity.SeaMonster;
import com.talnolix.rift.entity.Seraph;
import com.talnolix.rift.entity.ShadeHound;
import com.talnolix.rift.entity.ShardKnight;
import com.talnolix.rift.entity.ShardSkitter;
import com.talnolix.rift.entity.ShardWraith;
import com.talnolix.rift.entity.SiegeWalker;
import com.talnolix.rift.entity.Skitterling;
import com.talnolix.rift.entity.SlagBorer;
import com.talnolix.rift.entity.SnowStalker;
import com.talnolix.rift.entity.SpectralStag;
import com.talnolix.rift.entity.SpineDrone;
import com.talnolix.rift.entity.SporeHusk;
import com.talnolix.rift.entity.StingerDrone;
import com.talnolix.rift.entity.StingerRegent;
import com.talnolix.rift.entity.StingerRevenant;
import com.talnolix.rift.entity.StormscaleViper;
import com.talnolix.rift.entity.SunSprite;
import com.talnolix.rift.entity.ThornDryad;
import com.talnolix.rift.entity.Thornhound;
import com.talnolix.rift.entity.TomeMimic;
import com.talnolix.rift.entity.UnsettingSun;
import com.talnolix.rift.entity.Unspooled;
import com.talnolix.rift.entity.Valmorrow;
import com.talnolix.rift.entity.VaultWarden;
import com.talnolix.rift.entity.VeilStalker;
import com.talnolix.rift.entity.VeilwingStalker;
import com.talnolix.rift.entity.VoidCourtier;
import com.talnolix.rift.entity.WhitewindMatriarch;
import com.talnolix.rift.entity.Wormcarrier;
import com.talnolix.rift.entity.Wyrmling;
import com.talnolix.rift.worldboss.SeaGiants;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.common.ForgeSpawnEggItem;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.event.entity.SpawnPlacementRegisterEvent;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Entity, item and spawn-egg registration.
 */
public final class RiftRegistry {

    /**
     * Queues entity types under the ssriftbound namespace. register only stores the id and the
     * supplier; each builder lambda below runs later, when Forge fires the entity registry, and
     * the RegistryObject returned here holds no value until then. Every register call sits in a
     * static initializer, so the first touch of this class queues the whole list. That has to
     * happen before the register is attached to the registry events, because Forge refuses entries
     * added after that point.
     */
    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "ssriftbound");
    /**
     * Companion register for the spawn-egg items in the same namespace. Each egg id is written as
     * its entity id plus _spawn_egg. In the hand-written entries the two strings are typed
     * separately, so renaming an entity means renaming its egg by hand. In the loops both ids come
     * from one name variable.
     */
    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "ssriftbound");

    // ===== Rift Wraith =====
    public static final RegistryObject<EntityType<RiftWraith>> RIFT_WRAITH = ENTITIES.register("rift_wraith",
            () -> EntityType.Builder.m_20704_(RiftWraith::new, MobCategory.MONSTER)
                    .m_20699_(0.6F, 1.95F).m_20702_(8).m_20712_("rift_wraith"));

    // ===== Rift Tyrant =====
    public static final RegistryObject<EntityType<RiftTyrant>> RIFT_TYRANT = ENTITIES.register("rift_tyrant",
            () -> EntityType.Builder.m_20704_(RiftTyrant::new, MobCategory.MONSTER)
                    .m_20699_(1.4F, 3.5F).m_20702_(10).m_20719_().m_20712_("rift_tyrant"));

    // ===== Hollow Saint =====
    public static final RegistryObject<EntityType<HollowSaint>> HOLLOW_SAINT = ENTITIES.register("hollow_saint",
            () -> EntityType.Builder.m_20704_(HollowSaint::new, MobCategory.MONSTER)
                    .m_20699_(1.2F, 3.2F).m_20702_(10).m_20719_().m_20712_("hollow_saint"));

    /**
     * The egg receives the RegistryObject itself, not its value; ForgeSpawnEggItem keeps it as a
     * supplier, so the entity type is looked up when the egg needs it rather than when the item is
     * built. The two ints are the egg's base and dot colours, in that order.
     */
    public static final RegistryObject<Item> RIFT_WRAITH_EGG = ITEMS.register("rift_wraith_spawn_egg",
            () -> new ForgeSpawnEggItem(RIFT_WRAITH, 2825034, 10185727, new Item.Properties()));
    /**
     * Same layout as the egg above. Moving these declarations does not change where the eggs
     * appear in the creative tab, because tabs() fixes that order separately.
     */
    public static final RegistryObject<Item> RIFT_TYRANT_EGG = ITEMS.register("rift_tyrant_spawn_egg",
            () -> new ForgeSpawnEggItem(RIFT_TYRANT, 1182244, 16735191, new Item.Properties()));

    // ===== Cinder line (fire-immune) =====
    public static final RegistryObject<EntityType<CinderHusk>> CINDER_HUSK = ENTITIES.register("cinder_husk",
            () -> EntityType.Builder.m_20704_(CinderHusk::new, MobCategory.MONSTER)
                    .m_20699_(0.6F, 1.95F).m_20702_(8).m_20719_().m_20712_("cinder_husk"));
    /**
     * MAGMA_HOUND, like every Cinder entry, adds m_20719_ to its chain. It is the only one in this
     * section whose two m_20699_ floats are equal, 0.9 and 0.9.
     */
    public static final RegistryObject<EntityType<MagmaHound>> MAGMA_HOUND = ENTITIES.register("magma_hound",
            () -> EntityType.Builder.m_20704_(MagmaHound::new, MobCategory.MONSTER)
                    .m_20699_(0.9F, 0.9F).m_20702_(8).m_20719_().m_20712_("magma_hound"));
    /**
     * BASALT_SENTINEL passes 10 to m_20702_, between the 8 of the smaller Cinder types and the 12
     * of CINDER_REGENT.
     */
    public static final RegistryObject<EntityType<BasaltSentinel>> BASALT_SENTINEL = ENTITIES.register("basalt_sentinel",
            () -> EntityType.Builder.m_20704_(BasaltSentinel::new, MobCategory.MONSTER)
                    .m_20699_(1.2F, 2.8F).m_20702_(10).m_20719_().m_20712_("basalt_sentinel"));
    /**
     * PYRE_WRAITH shares its first float, 0.6, with CINDER_HUSK, but passes a taller second value,
     * 2.4 instead of 1.95.
     */
    public static final RegistryObject<EntityType<PyreWraith>> PYRE_WRAITH = ENTITIES.register("pyre_wraith",
            () -> EntityType.Builder.m_20704_(PyreWraith::new, MobCategory.MONSTER)
                    .m_20699_(0.6F, 2.4F).m_20702_(8).m_20719_().m_20712_("pyre_wraith"));
    /**
     * CINDER_REGENT passes 12 to m_20702_, the largest value in this section, and the largest
     * floats of the line, 2.0 and 4.4.
     */
    public static final RegistryObject<EntityType<CinderRegent>> CINDER_REGENT = ENTITIES.register("cinder_regent",
            () -> EntityType.Builder.m_20704_(CinderRegent::new, MobCategory.MONSTER)
                    .m_20699_(2.0F, 4.4F).m_20702_(12).m_20719_().m_20712_("cinder_regent"));
    /**
     * Each egg field names an entity field declared above it. Java requires that order when a
     * static initializer refers to another static field by its simple name, so an egg cannot be
     * moved above its entity.
     */
    public static final RegistryObject<Item> CINDER_HUSK_EGG = ITEMS.register("cinder_husk_spawn_egg",
            () -> new ForgeSpawnEggItem(CINDER_HUSK, 2761248, 16742938, new Item.Properties()));
    /**
     * The egg id is the entity id plus _spawn_egg, matching the pattern of the other eggs.
     */
    public static final RegistryObject<Item> MAGMA_HOUND_EGG = ITEMS.register("magma_hound_spawn_egg",
            () -> new ForgeSpawnEggItem(MAGMA_HOUND, 3807762, 16753178, new Item.Properties()));
    public static final RegistryObject<Item> BASALT_SENTINEL_EGG = ITEMS.register("basalt_sentinel_spawn_egg",
            () -> new ForgeSpawnEggItem(BASALT_SENTINEL, 2829104, 13780510, new Item.Properties()));
    public static final RegistryObject<Item> PYRE_WRAITH_EGG = ITEMS.register("pyre_wraith_spawn_egg",
            () -> new ForgeSpawnEggItem(PYRE_WRAITH, 5905930, 16769126, new Item.Properties()));
    /**
     * Last of the Cinder eggs. tabs() accepts all five Cinder eggs in the same order they are
     * declared here.
     */
    public static final RegistryObject<Item> CINDER_REGENT_EGG = ITEMS.register("cinder_regent_spawn_egg",
            () -> new ForgeSpawnEggItem(CINDER_REGENT, 1312778, 16726810, new Item.Properties()));

    // ===== Iron line =====
    public static final RegistryObject<EntityType<IronZealot>> IRON_ZEALOT = ENTITIES.register("iron_zealot",
            () -> EntityType.Builder.m_20704_(IronZealot::new, MobCategory.MONSTER)
                    .m_20699_(0.6F, 1.95F).m_20702_(8).m_20712_("iron_zealot"));
    /**
     * BOLT_GUNNER uses the same builder values as IRON_ZEALOT: 0.6 and 1.95 to m_20699_ and 8 to
     * m_20702_. It has no m_20719_.
     */
    public static final RegistryObject<EntityType<BoltGunner>> BOLT_GUNNER = ENTITIES.register("bolt_gunner",
            () -> EntityType.Builder.m_20704_(BoltGunner::new, MobCategory.MONSTER)
                    .m_20699_(0.6F, 1.95F).m_20702_(8).m_20712_("bolt_gunner"));
    /**
     * IRON_PENITENT keeps 8 for m_20702_ even though its floats, 1.1 and 2.7, are larger than
     * those of the first two Iron types.
     */
    public static final RegistryObject<EntityType<IronPenitent>> IRON_PENITENT = ENTITIES.register("iron_penitent",
            () -> EntityType.Builder.m_20704_(IronPenitent::new, MobCategory.MONSTER)
                    .m_20699_(1.1F, 2.7F).m_20702_(8).m_20712_("iron_penitent"));
    public static final RegistryObject<EntityType<SiegeWalker>> SIEGE_WALKER = ENTITIES.register("siege_walker",
            () -> EntityType.Builder.m_20704_(SiegeWalker::new, MobCategory.MONSTER)
                    .m_20699_(1.5F, 2.8F).m_20702_(8).m_20712_("siege_walker"));
    /**
     * ORBIT_SHIELD is the only hand-written entry registered as MobCategory.MISC. Its chain also
     * carries m_20717_(2) and m_20716_() besides m_20719_, calls no other entry in the class
     * makes. No attributes() line and no egg are made for it in this class.
     */
    public static final RegistryObject<EntityType<OrbitShield>> ORBIT_SHIELD = ENTITIES.register("orbit_shield",
            () -> EntityType.Builder.m_20704_(OrbitShield::new, MobCategory.MISC)
                    .m_20699_(0.9F, 0.9F).m_20702_(8).m_20717_(2)
                    .m_20716_().m_20719_().m_20712_("orbit_shield"));
    /**
     * IRON_MARSHAL passes 12 to m_20702_, while the other Iron types pass 8.
     */
    public static final RegistryObject<EntityType<IronMarshal>> IRON_MARSHAL = ENTITIES.register("iron_marshal",
            () -> EntityType.Builder.m_20704_(IronMarshal::new, MobCategory.MONSTER)
                    .m_20699_(1.8F, 3.6F).m_20702_(12).m_20712_("iron_marshal"));
    /**
     * The Iron eggs cover the five MONSTER types of this section, IRON_ZEALOT through
     * IRON_MARSHAL, and skip the MISC type ORBIT_SHIELD.
     */
    public static final RegistryObject<Item> IRON_ZEALOT_EGG = ITEMS.register("iron_zealot_spawn_egg",
            () -> new ForgeSpawnEggItem(IRON_ZEALOT, 3816000, 13148746, new Item.Properties()));
    public static final RegistryObject<Item> BOLT_GUNNER_EGG = ITEMS.register("bolt_gunner_spawn_egg",
            () -> new ForgeSpawnEggItem(BOLT_GUNNER, 3027256, 14737640, new Item.Properties()));
    public static final RegistryObject<Item> IRON_PENITENT_EGG = ITEMS.register("iron_penitent_spawn_egg",
            () -> new ForgeSpawnEggItem(IRON_PENITENT, 3947588, 12105920, new Item.Properties()));
    public static final RegistryObject<Item> SIEGE_WALKER_EGG = ITEMS.register("siege_walker_spawn_egg",
            () -> new ForgeSpawnEggItem(SIEGE_WALKER, 2763824, 14254635, new Item.Properties()));
    /**
     * IRON_MARSHAL_EGG is accepted in tabs() directly after SIEGE_WALKER_EGG, the same neighbour
     * it has here.
     */
    public static final RegistryObject<Item> IRON_MARSHAL_EGG = ITEMS.register("iron_marshal_spawn_egg",
            () -> new ForgeSpawnEggItem(IRON_MARSHAL, 2434603, 15123034, new Item.Properties()));

    // ===== Hive line =====
    public static final RegistryObject<EntityType<Skitterling>> SKITTERLING = ENTITIES.register("skitterling",
            () -> EntityType.Builder.m_20704_(Skitterling::new, MobCategory.MONSTER)
                    .m_20699_(0.6F, 0.5F).m_20702_(8).m_20712_("skitterling"));
    /**
     * SPINE_DRONE, like every Hive entry, passes 8 to m_20702_ except BROOD_SOVEREIGN, and none of
     * them add m_20719_.
     */
    public static final RegistryObject<EntityType<SpineDrone>> SPINE_DRONE = ENTITIES.register("spine_drone",
            () -> EntityType.Builder.m_20704_(SpineDrone::new, MobCategory.MONSTER)
                    .m_20699_(0.8F, 1.4F).m_20702_(8).m_20712_("spine_drone"));
    public static final RegistryObject<EntityType<CarapaceBrute>> CARAPACE_BRUTE = ENTITIES.register("carapace_brute",
            () -> EntityType.Builder.m_20704_(CarapaceBrute::new, MobCategory.MONSTER)
                    .m_20699_(1.4F, 1.9F).m_20702_(8).m_20712_("carapace_brute"));
    public static final RegistryObject<EntityType<VeilStalker>> VEIL_STALKER = ENTITIES.register("veil_stalker",
            () -> EntityType.Builder.m_20704_(VeilStalker::new, MobCategory.MONSTER)
                    .m_20699_(0.7F, 1.8F).m_20702_(8).m_20712_("veil_stalker"));
    /**
     * BROOD_SOVEREIGN has the largest Hive floats, 2.2 and 3.4, and passes 12 to m_20702_.
     */
    public static final RegistryObject<EntityType<BroodSovereign>> BROOD_SOVEREIGN = ENTITIES.register("brood_sovereign",
            () -> EntityType.Builder.m_20704_(BroodSovereign::new, MobCategory.MONSTER)
                    .m_20699_(2.2F, 3.4F).m_20702_(12).m_20712_("brood_sovereign"));
    /**
     * Hive eggs are declared in the same order as the Hive entities, and tabs() keeps that order.
     */
    public static final RegistryObject<Item> SKITTERLING_EGG = ITEMS.register("skitterling_spawn_egg",
            () -> new ForgeSpawnEggItem(SKITTERLING, 3811908, 11858010, new Item.Properties()));
    public static final RegistryObject<Item> SPINE_DRONE_EGG = ITEMS.register("spine_drone_spawn_egg",
            () -> new ForgeSpawnEggItem(SPINE_DRONE, 4864594, 10216299, new Item.Properties()));
    public static final RegistryObject<Item> CARAPACE_BRUTE_EGG = ITEMS.register("carapace_brute_spawn_egg",
            () -> new ForgeSpawnEggItem(CARAPACE_BRUTE, 3023416, 13944736, new Item.Properties()));
    public static final RegistryObject<Item> VEIL_STALKER_EGG = ITEMS.register("veil_stalker_spawn_egg",
            () -> new ForgeSpawnEggItem(VEIL_STALKER, 1972776, 8019199, new Item.Properties()));
    /**
     * BROOD_SOVEREIGN_EGG shares its second colour int, 16735191, with RIFT_TYRANT_EGG. The
     * colours are plain ints, so any number of eggs may repeat one value without conflict.
     */
    public static final RegistryObject<Item> BROOD_SOVEREIGN_EGG = ITEMS.register("brood_sovereign_spawn_egg",
            () -> new ForgeSpawnEggItem(BROOD_SOVEREIGN, 2759224, 16735191, new Item.Properties()));

    // ===== Thornhound and Spectral Stag =====
    public static final RegistryObject<EntityType<Thornhound>> THORNHOUND = ENTITIES.register("thornhound",
            () -> EntityType.Builder.m_20704_(Thornhound::new, MobCategory.MONSTER)
                    .m_20699_(0.7F, 0.9F).m_20702_(8).m_20712_("thornhound"));
    /**
     * SPECTRAL_STAG sits with THORNHOUND in a two-entry section; both are MONSTER types and both
     * pass 8 to m_20702_.
     */
    public static final RegistryObject<EntityType<SpectralStag>> SPECTRAL_STAG = ENTITIES.register("spectral_stag",
            () -> EntityType.Builder.m_20704_(SpectralStag::new, MobCategory.MONSTER)
                    .m_20699_(1.0F, 1.9F).m_20702_(8).m_20712_("spectral_stag"));
    /**
     * The THORNHOUND egg names the thornhound entity field; its id is thornhound_spawn_egg.
     */
    public static final RegistryObject<Item> THORNHOUND_EGG = ITEMS.register("thornhound_spawn_egg",
            () -> new ForgeSpawnEggItem(THORNHOUND, 2767394, 12116080, new Item.Properties()));
    public static final RegistryObject<Item> SPECTRAL_STAG_EGG = ITEMS.register("spectral_stag_spawn_egg",
            () -> new ForgeSpawnEggItem(SPECTRAL_STAG, 1718858, 8448255, new Item.Properties()));

    // ===== Huntsman line =====
    public static final RegistryObject<EntityType<HollowHuntsman>> HOLLOW_HUNTSMAN = ENTITIES.register("hollow_huntsman",
            () -> EntityType.Builder.m_20704_(HollowHuntsman::new, MobCategory.MONSTER)
                    .m_20699_(0.6F, 1.95F).m_20702_(8).m_20712_("hollow_huntsman"));
    /**
     * MAULKIN is the middle Huntsman entry, with floats 0.9 and 2.1.
     */
    public static final RegistryObject<EntityType<Maulkin>> MAULKIN = ENTITIES.register("maulkin",
            () -> EntityType.Builder.m_20704_(Maulkin::new, MobCategory.MONSTER)
                    .m_20699_(0.9F, 2.1F).m_20702_(8).m_20712_("maulkin"));
    /**
     * HUNTMASTER keeps 8 for m_20702_ despite floats of 2.0 and 3.2, larger than its Huntsman
     * neighbours.
     */
    public static final RegistryObject<EntityType<Huntmaster>> HUNTMASTER = ENTITIES.register("huntmaster",
            () -> EntityType.Builder.m_20704_(Huntmaster::new, MobCategory.MONSTER)
                    .m_20699_(2.0F, 3.2F).m_20702_(8).m_20712_("huntmaster"));
    public static final RegistryObject<Item> HOLLOW_HUNTSMAN_EGG = ITEMS.register("hollow_huntsman_spawn_egg",
            () -> new ForgeSpawnEggItem(HOLLOW_HUNTSMAN, 3025442, 13154432, new Item.Properties()));
    public static final RegistryObject<Item> MAULKIN_EGG = ITEMS.register("maulkin_spawn_egg",
            () -> new ForgeSpawnEggItem(MAULKIN, 3811870, 13660224, new Item.Properties()));
    /**
     * HUNTMASTER_EGG closes the Huntsman eggs; in tabs() it is followed directly by the Husk eggs.
     */
    public static final RegistryObject<Item> HUNTMASTER_EGG = ITEMS.register("huntmaster_spawn_egg",
            () -> new ForgeSpawnEggItem(HUNTMASTER, 1977890, 15259792, new Item.Properties()));

    // ===== Husk line =====
    public static final RegistryObject<EntityType<HuskedThrall>> HUSKED_THRALL = ENTITIES.register("husked_thrall",
            () -> EntityType.Builder.m_20704_(HuskedThrall::new, MobCategory.MONSTER)
                    .m_20699_(0.6F, 1.95F).m_20702_(8).m_20712_("husked_thrall"));
    /**
     * WORMCARRIER's first float, 1.1, is the widest in the Husk line.
     */
    public static final RegistryObject<EntityType<Wormcarrier>> WORMCARRIER = ENTITIES.register("wormcarrier",
            () -> EntityType.Builder.m_20704_(Wormcarrier::new, MobCategory.MONSTER)
                    .m_20699_(1.1F, 2.1F).m_20702_(8).m_20712_("wormcarrier"));
    public static final RegistryObject<EntityType<PaleDrinker>> PALE_DRINKER = ENTITIES.register("pale_drinker",
            () -> EntityType.Builder.m_20704_(PaleDrinker::new, MobCategory.MONSTER)
                    .m_20699_(0.6F, 1.9F).m_20702_(8).m_20712_("pale_drinker"));
    public static final RegistryObject<EntityType<StingerRevenant>> STINGER_REVENANT = ENTITIES.register("stinger_revenant",
            () -> EntityType.Builder.m_20704_(StingerRevenant::new, MobCategory.MONSTER)
                    .m_20699_(0.8F, 2.5F).m_20702_(8).m_20712_("stinger_revenant"));
    /**
     * HOLLOW_SIRE closes the Husk line with 0.9 and 2.6. Like the rest of the line it passes 8 to
     * m_20702_ and adds no m_20719_.
     */
    public static final RegistryObject<EntityType<HollowSire>> HOLLOW_SIRE = ENTITIES.register("hollow_sire",
            () -> EntityType.Builder.m_20704_(HollowSire::new, MobCategory.MONSTER)
                    .m_20699_(0.9F, 2.6F).m_20702_(8).m_20712_("hollow_sire"));
    /**
     * The five Husk eggs follow in the same order as the five Husk entities.
     */
    public static final RegistryObject<Item> HUSKED_THRALL_EGG = ITEMS.register("husked_thrall_spawn_egg",
            () -> new ForgeSpawnEggItem(HUSKED_THRALL, 4866104, 10133616, new Item.Properties()));
    public static final RegistryObject<Item> WORMCARRIER_EGG = ITEMS.register("wormcarrier_spawn_egg",
            () -> new ForgeSpawnEggItem(WORMCARRIER, 5913144, 14704752, new Item.Properties()));
    public static final RegistryObject<Item> PALE_DRINKER_EGG = ITEMS.register("pale_drinker_spawn_egg",
            () -> new ForgeSpawnEggItem(PALE_DRINKER, 3816004, 15261936, new Item.Properties()));
    public static final RegistryObject<Item> STINGER_REVENANT_EGG = ITEMS.register("stinger_revenant_spawn_egg",
            () -> new ForgeSpawnEggItem(STINGER_REVENANT, 2762800, 12591168, new Item.Properties()));
    /**
     * HOLLOW_SIRE_EGG is the last Husk egg; tabs() continues straight into the School monster eggs
     * after it.
     */
    public static final RegistryObject<Item> HOLLOW_SIRE_EGG = ITEMS.register("hollow_sire_spawn_egg",
            () -> new ForgeSpawnEggItem(HOLLOW_SIRE, 1708056, 16724048, new Item.Properties()));

    // ===== School monsters =====
    public static final RegistryObject<EntityType<Poltergeist>> POLTERGEIST = ENTITIES.register("poltergeist",
            () -> EntityType.Builder.m_20704_(Poltergeist::new, MobCategory.MONSTER)
                    .m_20699_(0.6F, 1.8F).m_20702_(8).m_20712_("poltergeist"));
    /**
     * ANIMATED_ARMOR uses 0.8 and 2.1; this line and the others in this section differ only in
     * class, id and floats.
     */
    public static final RegistryObject<EntityType<AnimatedArmor>> ANIMATED_ARMOR = ENTITIES.register("animated_armor",
            () -> EntityType.Builder.m_20704_(AnimatedArmor::new, MobCategory.MONSTER)
                    .m_20699_(0.8F, 2.1F).m_20702_(8).m_20712_("animated_armor"));
    public static final RegistryObject<EntityType<TomeMimic>> TOME_MIMIC = ENTITIES.register("tome_mimic",
            () -> EntityType.Builder.m_20704_(TomeMimic::new, MobCategory.MONSTER)
                    .m_20699_(0.7F, 0.7F).m_20702_(8).m_20712_("tome_mimic"));
    /**
     * DETENTION_WARDEN and HOLLOW_HEADMASTER have the tallest second floats of the School
     * monsters, 2.2 and 2.6.
     */
    public static final RegistryObject<EntityType<DetentionWarden>> DETENTION_WARDEN = ENTITIES.register("detention_warden",
            () -> EntityType.Builder.m_20704_(DetentionWarden::new, MobCategory.MONSTER)
                    .m_20699_(0.9F, 2.2F).m_20702_(8).m_20712_("detention_warden"));
    /**
     * HOLLOW_HEADMASTER passes 8 to m_20702_ like the rest of its section.
     */
    public static final RegistryObject<EntityType<HollowHeadmaster>> HOLLOW_HEADMASTER = ENTITIES.register("hollow_headmaster",
            () -> EntityType.Builder.m_20704_(HollowHeadmaster::new, MobCategory.MONSTER)
                    .m_20699_(0.9F, 2.6F).m_20702_(8).m_20712_("hollow_headmaster"));
    public static final RegistryObject<Item> POLTERGEIST_EGG = ITEMS.register("poltergeist_spawn_egg",
            () -> new ForgeSpawnEggItem(POLTERGEIST, 6978186, 12114160, new Item.Properties()));
    public static final RegistryObject<Item> ANIMATED_ARMOR_EGG = ITEMS.register("animated_armor_spawn_egg",
            () -> new ForgeSpawnEggItem(ANIMATED_ARMOR, 5922406, 13148746, new Item.Properties()));
    public static final RegistryObject<Item> TOME_MIMIC_EGG = ITEMS.register("tome_mimic_spawn_egg",
            () -> new ForgeSpawnEggItem(TOME_MIMIC, 5909034, 15259792, new Item.Properties()));
    public static final RegistryObject<Item> DETENTION_WARDEN_EGG = ITEMS.register("detention_warden_spawn_egg",
            () -> new ForgeSpawnEggItem(DETENTION_WARDEN, 2767450, 14211296, new Item.Properties()));
    /**
     * Last School monster egg. Note that the SchoolFolk eggs below go into their own list,
     * SCHOOL_EGGS, rather than into named fields like these.
     */
    public static final RegistryObject<Item> HOLLOW_HEADMASTER_EGG = ITEMS.register("hollow_headmaster_spawn_egg",
            () -> new ForgeSpawnEggItem(HOLLOW_HEADMASTER, 1710640, 16765024, new Item.Properties()));

    // ===== School folk =====
    public static final java.util.Map<com.talnolix.rift.dream.school.SchoolKind,
            RegistryObject<EntityType<com.talnolix.rift.dream.school.SchoolFolk>>> SCHOOL_FOLK =
            new java.util.EnumMap<>(com.talnolix.rift.dream.school.SchoolKind.class);
    /**
     * SCHOOL_EGGS holds the egg handles for the SchoolFolk types, appended in SchoolKind
     * declaration order by the loop below. SCHOOL_FOLK, declared just above, maps each kind to its
     * entity handle. The JVM fills both once, while it initializes the class; nothing in this
     * class removes entries afterwards.
     */
    public static final java.util.List<RegistryObject<Item>> SCHOOL_EGGS = new java.util.ArrayList<>();
    static {
        // {egg base, egg dots} per kind in SchoolKind order
        int[][] schoolEggs = {
                {2767466, 15261904}, {6953514, 15253584}, {2760768, 13148415},
                {4864552, 11061408}, {4868690, 15253584}, {3033642, 11567162}
        };
        // Runs once per SchoolKind constant, in declaration order. schoolEggs is indexed by
        // kind.ordinal(), so its rows must match the enum one to one. It has six rows; a seventh
        // constant would throw ArrayIndexOutOfBoundsException inside this static block, failing
        // initialization of the whole class and with it every registration here.
        for (com.talnolix.rift.dream.school.SchoolKind kind
                : com.talnolix.rift.dream.school.SchoolKind.values()) {
            // One string serves as the registry id, as the argument to m_20712_ and, with
            // _spawn_egg appended, as the egg id. If two kinds returned the same entityName, the
            // second register call would reuse the id, and DeferredRegister rejects a duplicate.
            String name = kind.entityName();
            // Every school kind shares the SchoolFolk class. The factory lambda captures kind, so
            // each registered type builds its entities with the constant it was registered for.
            // The category is MISC rather than MONSTER, and every kind gets the same floats, 0.6
            // and 1.95, and 10 for m_20702_.
            RegistryObject<EntityType<com.talnolix.rift.dream.school.SchoolFolk>> folk =
                    ENTITIES.register(name, () -> EntityType.Builder
                            .<com.talnolix.rift.dream.school.SchoolFolk>m_20704_(
                                    (t, l) -> new com.talnolix.rift.dream.school.SchoolFolk(t, l, kind),
                                    MobCategory.MISC)
                            .m_20699_(0.6F, 1.95F).m_20702_(10).m_20712_(name));
            // attributes() later reads SCHOOL_FOLK.get(kind).get() for each constant without a
            // null check. That relies on this put having run for every kind, which the loop over
            // values() ensures.
            SCHOOL_FOLK.put(kind, folk);
            // Row lookup by ordinal: the third constant (ordinal 2) takes {2760768, 13148415}. The
            // egg supplier captures c, and the colours are read from it only when the item is
            // built.
            int[] c = schoolEggs[kind.ordinal()];
            // The egg is given folk, the RegistryObject, rather than folk.get(), because the
            // entity type does not exist yet while this static block runs.
            SCHOOL_EGGS.add(ITEMS.register(name + "_spawn_egg",
                    () -> new ForgeSpawnEggItem(folk, c[0], c[1], new Item.Properties())));
        }
    }

    // ===== Crypt =====
    public static final RegistryObject<EntityType<CryptSentinel>> CRYPT_SENTINEL = ENTITIES.register("crypt_sentinel",
            () -> EntityType.Builder.m_20704_(CryptSentinel::new, MobCategory.MONSTER)
                    .m_20699_(0.9F, 2.3F).m_20702_(8).m_20712_("crypt_sentinel"));
    /**
     * The Crypt section interleaves each entity with its egg, unlike the earlier sections that
     * list all entities first. Both layouts work because order within ENTITIES or ITEMS only
     * affects the queue order.
     */
    public static final RegistryObject<Item> CRYPT_SENTINEL_EGG = ITEMS.register("crypt_sentinel_spawn_egg",
            () -> new ForgeSpawnEggItem(CRYPT_SENTINEL, 1842214, 9067720, new Item.Properties()));
    /**
     * GLOOM_ACOLYTE uses 0.6 and 1.9, slightly shorter than the 1.95 that several other
     * single-height types use.
     */
    public static final RegistryObject<EntityType<GloomAcolyte>> GLOOM_ACOLYTE = ENTITIES.register("gloom_acolyte",
            () -> EntityType.Builder.m_20704_(GloomAcolyte::new, MobCategory.MONSTER)
                    .m_20699_(0.6F, 1.9F).m_20702_(8).m_20712_("gloom_acolyte"));
    public static final RegistryObject<Item> GLOOM_ACOLYTE_EGG = ITEMS.register("gloom_acolyte_spawn_egg",
            () -> new ForgeSpawnEggItem(GLOOM_ACOLYTE, 2498618, 8051912, new Item.Properties()));

    // ===== Barrows =====
    public static final RegistryObject<EntityType<GraveGhoul>> GRAVE_GHOUL = ENTITIES.register("grave_ghoul",
            () -> EntityType.Builder.m_20704_(GraveGhoul::new, MobCategory.MONSTER)
                    .m_20699_(0.6F, 1.8F).m_20702_(8).m_20712_("grave_ghoul"));
    /**
     * GRAVE_GHOUL_EGG follows its entity directly, in the interleaved layout used from the Crypt
     * section onward.
     */
    public static final RegistryObject<Item> GRAVE_GHOUL_EGG = ITEMS.register("grave_ghoul_spawn_egg",
            () -> new ForgeSpawnEggItem(GRAVE_GHOUL, 5921354, 13156506, new Item.Properties()));
    /**
     * BONE_COLOSSUS passes 1.4 and 3.4, and keeps 8 for m_20702_ even at this size.
     */
    public static final RegistryObject<EntityType<BoneColossus>> BONE_COLOSSUS = ENTITIES.register("bone_colossus",
            () -> EntityType.Builder.m_20704_(BoneColossus::new, MobCategory.MONSTER)
                    .m_20699_(1.4F, 3.4F).m_20702_(8).m_20712_("bone_colossus"));
    /**
     * The colour ints are given in ForgeSpawnEggItem's order, base first and dots second, as in
     * every other egg here.
     */
    public static final RegistryObject<Item> BONE_COLOSSUS_EGG = ITEMS.register("bone_colossus_spawn_egg",
            () -> new ForgeSpawnEggItem(BONE_COLOSSUS, 14209208, 3811914, new Item.Properties()));

    // ===== Pallid Regent =====
    public static final RegistryObject<EntityType<PallidRegent>> PALLID_REGENT = ENTITIES.register("pallid_regent",
            () -> EntityType.Builder.m_20704_(PallidRegent::new, MobCategory.MONSTER)
                    .m_20699_(1.0F, 2.8F).m_20702_(8).m_20712_("pallid_regent"));
    /**
     * PALLID_REGENT is the only entity in its section, with floats 1.0 and 2.8; this is its egg.
     */
    public static final RegistryObject<Item> PALLID_REGENT_EGG = ITEMS.register("pallid_regent_spawn_egg",
            () -> new ForgeSpawnEggItem(PALLID_REGENT, 15262960, 6957722, new Item.Properties()));

    // ===== Tomb folk =====
    public static final java.util.Map<com.talnolix.rift.dream.tomb.TombKind,
            RegistryObject<EntityType<com.talnolix.rift.dream.tomb.TombFolk>>> TOMB_FOLK =
            new java.util.EnumMap<>(com.talnolix.rift.dream.tomb.TombKind.class);
    /**
     * Tomb egg handles, filled like SCHOOL_EGGS but from tombEggs. tabs() adds this list before
     * SCHOOL_EGGS, even though it is declared later.
     */
    public static final java.util.List<RegistryObject<Item>> TOMB_EGGS = new java.util.ArrayList<>();
    static {
        // {egg base, egg dots} per kind in TombKind order
        int[][] tombEggs = {
                {1842214, 15263984}, {2759226, 14203120},
                {3816008, 13148746}, {2763312, 14703152}
        };
        // tombEggs has four rows, one per TombKind constant in declaration order. A fifth constant
        // would have no row and would fail this block with an out-of-range index.
        for (com.talnolix.rift.dream.tomb.TombKind kind
                : com.talnolix.rift.dream.tomb.TombKind.values()) {
            // entityName supplies the id for both the type and its egg. A name n yields the entity
            // id n and the item id n_spawn_egg.
            String name = kind.entityName();
            // Each TombFolk is built with its kind through the captured loop variable. The
            // enhanced-for variable is a fresh, effectively final variable on each pass, which is
            // what lets each lambda keep its own constant.
            RegistryObject<EntityType<com.talnolix.rift.dream.tomb.TombFolk>> folk =
                    ENTITIES.register(name, () -> EntityType.Builder
                            .<com.talnolix.rift.dream.tomb.TombFolk>m_20704_(
                                    (t, l) -> new com.talnolix.rift.dream.tomb.TombFolk(t, l, kind),
                                    MobCategory.MISC)
                            .m_20699_(0.6F, 1.95F).m_20702_(10).m_20712_(name));
            // Filled for every TombKind. attributes() dereferences TOMB_FOLK.get(kind) directly,
            // with no null check.
            TOMB_FOLK.put(kind, folk);
            // Trace: the second TombKind (ordinal 1) reads {2759226, 14203120}.
            int[] c = tombEggs[kind.ordinal()];
            // Same egg construction as in the school loop. The supplier resolves the TombFolk type
            // only when the egg needs it, not while this block runs.
            TOMB_EGGS.add(ITEMS.register(name + "_spawn_egg",
                    () -> new ForgeSpawnEggItem(folk, c[0], c[1], new Item.Properties())));
        }
    }

    // ===== Frost band =====
    public static final RegistryObject<EntityType<RimeGuard>> RIME_GUARD = ENTITIES.register("rime_guard",
            () -> EntityType.Builder.m_20704_(RimeGuard::new, MobCategory.MONSTER)
                    .m_20699_(0.8F, 2.3F).m_20702_(8).m_20712_("rime_guard"));
    /**
     * RIME_GUARD_EGG follows its entity directly, in the interleaved layout.
     */
    public static final RegistryObject<Item> RIME_GUARD_EGG = ITEMS.register("rime_guard_spawn_egg",
            () -> new ForgeSpawnEggItem(RIME_GUARD, 12115188, 3828378, new Item.Properties()));
    public static final RegistryObject<EntityType<IceWraith>> ICE_WRAITH = ENTITIES.register("ice_wraith",
            () -> EntityType.Builder.m_20704_(IceWraith::new, MobCategory.MONSTER)
                    .m_20699_(0.6F, 2.0F).m_20702_(8).m_20712_("ice_wraith"));
    /**
     * ICE_WRAITH_EGG names ICE_WRAITH, declared two lines above, as every egg must name an entity
     * declared before it.
     */
    public static final RegistryObject<Item> ICE_WRAITH_EGG = ITEMS.register("ice_wraith_spawn_egg",
            () -> new ForgeSpawnEggItem(ICE_WRAITH, 14217471, 6990040, new Item.Properties()));
    public static final RegistryObject<EntityType<SnowStalker>> SNOW_STALKER = ENTITIES.register("snow_stalker",
            () -> EntityType.Builder.m_20704_(SnowStalker::new, MobCategory.MONSTER)
                    .m_20699_(0.9F, 0.9F).m_20702_(8).m_20712_("snow_stalker"));
    public static final RegistryObject<Item> SNOW_STALKER_EGG = ITEMS.register("snow_stalker_spawn_egg",
            () -> new ForgeSpawnEggItem(SNOW_STALKER, 15791354, 9090266, new Item.Properties()));
    /**
     * RIMEHEART passes 10 to m_20702_, where the other Frost band types pass 8.
     */
    public static final RegistryObject<EntityType<Rimeheart>> RIMEHEART = ENTITIES.register("rimeheart",
            () -> EntityType.Builder.m_20704_(Rimeheart::new, MobCategory.MONSTER)
                    .m_20699_(1.6F, 3.6F).m_20702_(10).m_20712_("rimeheart"));
    /**
     * Last Frost egg. tabs() lists the four Frost eggs in the same order they are declared.
     */
    public static final RegistryObject<Item> RIMEHEART_EGG = ITEMS.register("rimeheart_spawn_egg",
            () -> new ForgeSpawnEggItem(RIMEHEART, 11065592, 2775706, new Item.Properties()));

    // ===== Dragon band =====
    public static final RegistryObject<EntityType<RoostDrake>> ROOST_DRAKE = ENTITIES.register("roost_drake",
            () -> EntityType.Builder.m_20704_(RoostDrake::new, MobCategory.MONSTER)
                    .m_20699_(1.2F, 1.4F).m_20702_(8).m_20712_("roost_drake"));
    /**
     * ROOST_DRAKE_EGG begins the Dragon band eggs, which tabs() keeps in declaration order.
     */
    public static final RegistryObject<Item> ROOST_DRAKE_EGG = ITEMS.register("roost_drake_spawn_egg",
            () -> new ForgeSpawnEggItem(ROOST_DRAKE, 9843240, 15247440, new Item.Properties()));
    public static final RegistryObject<EntityType<Wyrmling>> WYRMLING = ENTITIES.register("wyrmling",
            () -> EntityType.Builder.m_20704_(Wyrmling::new, MobCategory.MONSTER)
                    .m_20699_(0.8F, 0.7F).m_20702_(8).m_20712_("wyrmling"));
    public static final RegistryObject<Item> WYRMLING_EGG = ITEMS.register("wyrmling_spawn_egg",
            () -> new ForgeSpawnEggItem(WYRMLING, 12606002, 16765024, new Item.Properties()));
    /**
     * HOARD_GUARDIAN has the same floats as GEODE_BRUTE and MOSS_TROLL, 1.1 and 2.8.
     */
    public static final RegistryObject<EntityType<HoardGuardian>> HOARD_GUARDIAN = ENTITIES.register("hoard_guardian",
            () -> EntityType.Builder.m_20704_(HoardGuardian::new, MobCategory.MONSTER)
                    .m_20699_(1.1F, 2.8F).m_20702_(8).m_20712_("hoard_guardian"));
    public static final RegistryObject<Item> HOARD_GUARDIAN_EGG = ITEMS.register("hoard_guardian_spawn_egg",
            () -> new ForgeSpawnEggItem(HOARD_GUARDIAN, 14068284, 4597792, new Item.Properties()));
    /**
     * ASHWYRM passes a first float of 3.2 and a second of 2.8, and 10 to m_20702_, the only Dragon
     * band entry above 8.
     */
    public static final RegistryObject<EntityType<Ashwyrm>> ASHWYRM = ENTITIES.register("ashwyrm",
            () -> EntityType.Builder.m_20704_(Ashwyrm::new, MobCategory.MONSTER)
                    .m_20699_(3.2F, 2.8F).m_20702_(10).m_20712_("ashwyrm"));
    /**
     * Egg for ASHWYRM; it closes the Dragon band eggs in the tab as well.
     */
    public static final RegistryObject<Item> ASHWYRM_EGG = ITEMS.register("ashwyrm_spawn_egg",
            () -> new ForgeSpawnEggItem(ASHWYRM, 3941408, 16752690, new Item.Properties()));

    // ===== Briar band =====
    public static final RegistryObject<EntityType<BriarWolf>> BRIAR_WOLF = ENTITIES.register("briar_wolf",
            () -> EntityType.Builder.m_20704_(BriarWolf::new, MobCategory.MONSTER)
                    .m_20699_(1.0F, 0.9F).m_20702_(8).m_20712_("briar_wolf"));
    /**
     * BRIAR_WOLF_EGG opens the Briar band eggs in the tab, right after ASHWYRM_EGG.
     */
    public static final RegistryObject<Item> BRIAR_WOLF_EGG = ITEMS.register("briar_wolf_spawn_egg",
            () -> new ForgeSpawnEggItem(BRIAR_WOLF, 5136436, 12386158, new Item.Properties()));
    public static final RegistryObject<EntityType<ThornDryad>> THORN_DRYAD = ENTITIES.register("thorn_dryad",
            () -> EntityType.Builder.m_20704_(ThornDryad::new, MobCategory.MONSTER)
                    .m_20699_(0.7F, 2.2F).m_20702_(8).m_20712_("thorn_dryad"));
    public static final RegistryObject<Item> THORN_DRYAD_EGG = ITEMS.register("thorn_dryad_spawn_egg",
            () -> new ForgeSpawnEggItem(THORN_DRYAD, 6046250, 4630590, new Item.Properties()));
    public static final RegistryObject<EntityType<MossTroll>> MOSS_TROLL = ENTITIES.register("moss_troll",
            () -> EntityType.Builder.m_20704_(MossTroll::new, MobCategory.MONSTER)
                    .m_20699_(1.1F, 2.8F).m_20702_(8).m_20712_("moss_troll"));
    public static final RegistryObject<Item> MOSS_TROLL_EGG = ITEMS.register("moss_troll_spawn_egg",
            () -> new ForgeSpawnEggItem(MOSS_TROLL, 6844511, 3960376, new Item.Properties()));
    /**
     * ANTLER_KING passes 10 to m_20702_ and the largest Briar floats, 1.6 and 3.6.
     */
    public static final RegistryObject<EntityType<AntlerKing>> ANTLER_KING = ENTITIES.register("antler_king",
            () -> EntityType.Builder.m_20704_(AntlerKing::new, MobCategory.MONSTER)
                    .m_20699_(1.6F, 3.6F).m_20702_(10).m_20712_("antler_king"));
    /**
     * Egg for ANTLER_KING. In tabs() it is followed by the warden and reliquary eggs, not by the
     * Crystal band declared next.
     */
    public static final RegistryObject<Item> ANTLER_KING_EGG = ITEMS.register("antler_king_spawn_egg",
            () -> new ForgeSpawnEggItem(ANTLER_KING, 5520424, 12517220, new Item.Properties()));

    // ===== Crystal band =====
    public static final RegistryObject<EntityType<ShardSkitter>> SHARD_SKITTER = ENTITIES.register("shard_skitter",
            () -> EntityType.Builder.m_20704_(ShardSkitter::new, MobCategory.MONSTER)
                    .m_20699_(0.8F, 0.7F).m_20702_(8).m_20712_("shard_skitter"));
    /**
     * SHARD_SKITTER_EGG starts the Crystal band eggs. In tabs() they come after
     * STINGER_REGENT_EGG, not after the Briar band.
     */
    public static final RegistryObject<Item> SHARD_SKITTER_EGG = ITEMS.register("shard_skitter_spawn_egg",
            () -> new ForgeSpawnEggItem(SHARD_SKITTER, 4730976, 14459135, new Item.Properties()));
    public static final RegistryObject<EntityType<GeodeBrute>> GEODE_BRUTE = ENTITIES.register("geode_brute",
            () -> EntityType.Builder.m_20704_(GeodeBrute::new, MobCategory.MONSTER)
                    .m_20699_(1.1F, 2.8F).m_20702_(8).m_20712_("geode_brute"));
    /**
     * GEODE_BRUTE_EGG is the middle Crystal egg, declared and listed between SHARD_SKITTER_EGG and
     * PRISM_STALKER_EGG.
     */
    public static final RegistryObject<Item> GEODE_BRUTE_EGG = ITEMS.register("geode_brute_spawn_egg",
            () -> new ForgeSpawnEggItem(GEODE_BRUTE, 6050922, 11697392, new Item.Properties()));
    public static final RegistryObject<EntityType<PrismStalker>> PRISM_STALKER = ENTITIES.register("prism_stalker",
            () -> EntityType.Builder.m_20704_(PrismStalker::new, MobCategory.MONSTER)
                    .m_20699_(0.7F, 2.3F).m_20702_(8).m_20712_("prism_stalker"));
    /**
     * Last Crystal band egg; PRISM_STALKER passes 0.7 and 2.3.
     */
    public static final RegistryObject<Item> PRISM_STALKER_EGG = ITEMS.register("prism_stalker_spawn_egg",
            () -> new ForgeSpawnEggItem(PRISM_STALKER, 9881830, 14453980, new Item.Properties()));

    // ===== Delver and construct =====
    public static final RegistryObject<EntityType<DeepDelver>> DEEP_DELVER = ENTITIES.register("deep_delver",
            () -> EntityType.Builder.m_20704_(DeepDelver::new, MobCategory.MONSTER)
                    .m_20699_(0.7F, 2.0F).m_20702_(8).m_20712_("deep_delver"));
    /**
     * DEEP_DELVER and RUNE_CONSTRUCT form their own section; both pass 8 to m_20702_.
     */
    public static final RegistryObject<Item> DEEP_DELVER_EGG = ITEMS.register("deep_delver_spawn_egg",
            () -> new ForgeSpawnEggItem(DEEP_DELVER, 6444095, 16766584, new Item.Properties()));
    public static final RegistryObject<EntityType<RuneConstruct>> RUNE_CONSTRUCT = ENTITIES.register("rune_construct",
            () -> EntityType.Builder.m_20704_(RuneConstruct::new, MobCategory.MONSTER)
                    .m_20699_(1.2F, 3.0F).m_20702_(8).m_20712_("rune_construct"));
    /**
     * RUNE_CONSTRUCT_EGG closes the Delver section in both declaration and tab order.
     */
    public static final RegistryObject<Item> RUNE_CONSTRUCT_EGG = ITEMS.register("rune_construct_spawn_egg",
            () -> new ForgeSpawnEggItem(RUNE_CONSTRUCT, 6316650, 16755270, new Item.Properties()));

    // ===== Slag Borer =====
    public static final RegistryObject<EntityType<SlagBorer>> SLAG_BORER = ENTITIES.register("slag_borer",
            () -> EntityType.Builder.m_20704_(SlagBorer::new, MobCategory.MONSTER)
                    .m_20699_(1.0F, 0.9F).m_20702_(8).m_20712_("slag_borer"));
    /**
     * SLAG_BORER is the only entry in its section; its egg follows it directly.
     */
    public static final RegistryObject<Item> SLAG_BORER_EGG = ITEMS.register("slag_borer_spawn_egg",
            () -> new ForgeSpawnEggItem(SLAG_BORER, 4998728, 15759400, new Item.Properties()));

    // ===== Herald and knight =====
    public static final RegistryObject<EntityType<BrokenHerald>> BROKEN_HERALD = ENTITIES.register("broken_herald",
            () -> EntityType.Builder.m_20704_(BrokenHerald::new, MobCategory.MONSTER)
                    .m_20699_(0.7F, 2.3F).m_20702_(8).m_20712_("broken_herald"));
    /**
     * BROKEN_HERALD and SHARD_KNIGHT are listed in tabs() between SLAG_BORER_EGG and
     * VOID_COURTIER_EGG, matching their declaration order here.
     */
    public static final RegistryObject<Item> BROKEN_HERALD_EGG = ITEMS.register("broken_herald_spawn_egg",
            () -> new ForgeSpawnEggItem(BROKEN_HERALD, 4994152, 13143295, new Item.Properties()));
    public static final RegistryObject<EntityType<ShardKnight>> SHARD_KNIGHT = ENTITIES.register("shard_knight",
            () -> EntityType.Builder.m_20704_(ShardKnight::new, MobCategory.MONSTER)
                    .m_20699_(0.8F, 2.6F).m_20702_(8).m_20712_("shard_knight"));
    /**
     * SHARD_KNIGHT_EGG uses 3946580 as its base colour.
     */
    public static final RegistryObject<Item> SHARD_KNIGHT_EGG = ITEMS.register("shard_knight_spawn_egg",
            () -> new ForgeSpawnEggItem(SHARD_KNIGHT, 3946580, 12485375, new Item.Properties()));

    // ===== Void Courtier =====
    public static final RegistryObject<EntityType<VoidCourtier>> VOID_COURTIER = ENTITIES.register("void_courtier",
            () -> EntityType.Builder.m_20704_(VoidCourtier::new, MobCategory.MONSTER)
                    .m_20699_(0.7F, 2.4F).m_20702_(8).m_20712_("void_courtier"));
    /**
     * VOID_COURTIER_EGG is the single egg of its section, listed just before the Gem Queen group
     * in the tab.
     */
    public static final RegistryObject<Item> VOID_COURTIER_EGG = ITEMS.register("void_courtier_spawn_egg",
            () -> new ForgeSpawnEggItem(VOID_COURTIER, 2235448, 11169535, new Item.Properties()));

    // ===== Gem Queen, Anvil King, Hollow Sovereign =====
    public static final RegistryObject<EntityType<GemQueen>> GEM_QUEEN = ENTITIES.register("gem_queen",
            () -> EntityType.Builder.m_20704_(GemQueen::new, MobCategory.MONSTER)
                    .m_20699_(1.6F, 3.8F).m_20702_(10).m_20712_("gem_queen"));
    /**
     * GEM_QUEEN passes 10 to m_20702_, as do ANVIL_KING and HOLLOW_SOVEREIGN in this section.
     */
    public static final RegistryObject<Item> GEM_QUEEN_EGG = ITEMS.register("gem_queen_spawn_egg",
            () -> new ForgeSpawnEggItem(GEM_QUEEN, 4600938, 15780095, new Item.Properties()));
    public static final RegistryObject<EntityType<AnvilKing>> ANVIL_KING = ENTITIES.register("anvil_king",
            () -> EntityType.Builder.m_20704_(AnvilKing::new, MobCategory.MONSTER)
                    .m_20699_(1.7F, 3.9F).m_20702_(10).m_20712_("anvil_king"));
    /**
     * ANVIL_KING has the largest floats of the three, 1.7 and 3.9.
     */
    public static final RegistryObject<Item> ANVIL_KING_EGG = ITEMS.register("anvil_king_spawn_egg",
            () -> new ForgeSpawnEggItem(ANVIL_KING, 5592422, 16752700, new Item.Properties()));
    /**
     * HOLLOW_SOVEREIGN repeats GEM_QUEEN's floats exactly, 1.6 and 3.8.
     */
    public static final RegistryObject<EntityType<HollowSovereign>> HOLLOW_SOVEREIGN = ENTITIES.register("hollow_sovereign",
            () -> EntityType.Builder.m_20704_(HollowSovereign::new, MobCategory.MONSTER)
                    .m_20699_(1.6F, 3.8F).m_20702_(10).m_20712_("hollow_sovereign"));
    /**
     * HOLLOW_SOVEREIGN_EGG shares its second colour int, 12485375, with SHARD_KNIGHT_EGG; repeated
     * colour values are allowed.
     */
    public static final RegistryObject<Item> HOLLOW_SOVEREIGN_EGG = ITEMS.register("hollow_sovereign_spawn_egg",
            () -> new ForgeSpawnEggItem(HOLLOW_SOVEREIGN, 1972276, 12485375, new Item.Properties()));

    // ===== Desert band =====
    public static final RegistryObject<EntityType<DuneAsp>> DUNE_ASP = ENTITIES.register("dune_asp",
            () -> EntityType.Builder.m_20704_(DuneAsp::new, MobCategory.MONSTER)
                    .m_20699_(0.9F, 0.7F).m_20702_(8).m_20712_("dune_asp"));
    /**
     * DUNE_ASP_EGG starts the Desert band eggs; in tabs() they follow RELIQUARY_LYNX_EGG.
     */
    public static final RegistryObject<Item> DUNE_ASP_EGG = ITEMS.register("dune_asp_spawn_egg",
            () -> new ForgeSpawnEggItem(DUNE_ASP, 13149280, 7883820, new Item.Properties()));
    public static final RegistryObject<EntityType<ScarabReaver>> SCARAB_REAVER = ENTITIES.register("scarab_reaver",
            () -> EntityType.Builder.m_20704_(ScarabReaver::new, MobCategory.MONSTER)
                    .m_20699_(1.2F, 1.0F).m_20702_(8).m_20712_("scarab_reaver"));
    /**
     * SCARAB_REAVER_EGG is the middle Desert egg.
     */
    public static final RegistryObject<Item> SCARAB_REAVER_EGG = ITEMS.register("scarab_reaver_spawn_egg",
            () -> new ForgeSpawnEggItem(SCARAB_REAVER, 1734776, 14068284, new Item.Properties()));
    public static final RegistryObject<EntityType<MirageNomad>> MIRAGE_NOMAD = ENTITIES.register("mirage_nomad",
            () -> EntityType.Builder.m_20704_(MirageNomad::new, MobCategory.MONSTER)
                    .m_20699_(0.7F, 2.3F).m_20702_(8).m_20712_("mirage_nomad"));
    /**
     * MIRAGE_NOMAD_EGG closes the Desert eggs, followed in the tab by the Chitin band.
     */
    public static final RegistryObject<Item> MIRAGE_NOMAD_EGG = ITEMS.register("mirage_nomad_spawn_egg",
            () -> new ForgeSpawnEggItem(MIRAGE_NOMAD, 14069872, 9712682, new Item.Properties()));

    // ===== Chitin and stinger band =====
    public static final RegistryObject<EntityType<ChitinSkitterer>> CHITIN_SKITTERER = ENTITIES.register("chitin_skitterer",
            () -> EntityType.Builder.m_20704_(ChitinSkitterer::new, MobCategory.MONSTER)
                    .m_20699_(0.9F, 0.9F).m_20702_(8).m_20712_("chitin_skitterer"));
    /**
     * CHITIN_SKITTERER_EGG begins the Chitin and stinger eggs.
     */
    public static final RegistryObject<Item> CHITIN_SKITTERER_EGG = ITEMS.register("chitin_skitterer_spawn_egg",
            () -> new ForgeSpawnEggItem(CHITIN_SKITTERER, 3816002, 7929720, new Item.Properties()));
    public static final RegistryObject<EntityType<StingerDrone>> STINGER_DRONE = ENTITIES.register("stinger_drone",
            () -> EntityType.Builder.m_20704_(StingerDrone::new, MobCategory.MONSTER)
                    .m_20699_(0.6F, 2.4F).m_20702_(8).m_20712_("stinger_drone"));
    /**
     * STINGER_DRONE_EGG and CARAPACE_SENTINEL_EGG share the dot colour 10495534.
     */
    public static final RegistryObject<Item> STINGER_DRONE_EGG = ITEMS.register("stinger_drone_spawn_egg",
            () -> new ForgeSpawnEggItem(STINGER_DRONE, 4079174, 10495534, new Item.Properties()));
    public static final RegistryObject<EntityType<CarapaceSentinel>> CARAPACE_SENTINEL = ENTITIES.register("carapace_sentinel",
            () -> EntityType.Builder.m_20704_(CarapaceSentinel::new, MobCategory.MONSTER)
                    .m_20699_(1.2F, 2.8F).m_20702_(8).m_20712_("carapace_sentinel"));
    /**
     * CARAPACE_SENTINEL_EGG closes the Chitin and stinger eggs.
     */
    public static final RegistryObject<Item> CARAPACE_SENTINEL_EGG = ITEMS.register("carapace_sentinel_spawn_egg",
            () -> new ForgeSpawnEggItem(CARAPACE_SENTINEL, 4605520, 10495534, new Item.Properties()));

    // ===== Oasis Cobra and Stinger Regent =====
    public static final RegistryObject<EntityType<OasisCobra>> OASIS_COBRA = ENTITIES.register("oasis_cobra",
            () -> EntityType.Builder.m_20704_(OasisCobra::new, MobCategory.MONSTER)
                    .m_20699_(3.0F, 3.8F).m_20702_(10).m_20712_("oasis_cobra"));
    /**
     * OASIS_COBRA passes 3.0 and 3.8 and 10 to m_20702_, without m_20719_.
     */
    public static final RegistryObject<Item> OASIS_COBRA_EGG = ITEMS.register("oasis_cobra_spawn_egg",
            () -> new ForgeSpawnEggItem(OASIS_COBRA, 11567168, 4628540, new Item.Properties()));
    /**
     * STINGER_REGENT's second float, 4.4, equals CINDER_REGENT's, but this entry has no m_20719_.
     */
    public static final RegistryObject<EntityType<StingerRegent>> STINGER_REGENT = ENTITIES.register("stinger_regent",
            () -> EntityType.Builder.m_20704_(StingerRegent::new, MobCategory.MONSTER)
                    .m_20699_(1.2F, 4.4F).m_20702_(10).m_20712_("stinger_regent"));
    /**
     * STINGER_REGENT_EGG is followed in the tab by the Crystal band eggs.
     */
    public static final RegistryObject<Item> STINGER_REGENT_EGG = ITEMS.register("stinger_regent_spawn_egg",
            () -> new ForgeSpawnEggItem(STINGER_REGENT, 3816004, 7929720, new Item.Properties()));

    // ===== Reliquary band =====
    public static final RegistryObject<EntityType<ReliquaryLynx>> RELIQUARY_LYNX = ENTITIES.register("reliquary_lynx",
            () -> EntityType.Builder.m_20704_(ReliquaryLynx::new, MobCategory.MONSTER)
                    .m_20699_(1.0F, 1.1F).m_20702_(8).m_20712_("reliquary_lynx"));
    public static final RegistryObject<Item> RELIQUARY_LYNX_EGG = ITEMS.register("reliquary_lynx_spawn_egg",
            () -> new ForgeSpawnEggItem(RELIQUARY_LYNX, 3817036, 7271670, new Item.Properties()));
    /**
     * UNSPOOLED passes 10 to m_20702_, as do VAULT_WARDEN below and every entry in the Wardens
     * section.
     */
    public static final RegistryObject<EntityType<Unspooled>> UNSPOOLED = ENTITIES.register("unspooled",
            () -> EntityType.Builder.m_20704_(Unspooled::new, MobCategory.MONSTER)
                    .m_20699_(1.0F, 3.0F).m_20702_(10).m_20712_("unspooled"));
    public static final RegistryObject<Item> UNSPOOLED_EGG = ITEMS.register("unspooled_spawn_egg",
            () -> new ForgeSpawnEggItem(UNSPOOLED, 14076586, 7923455, new Item.Properties()));
    public static final RegistryObject<EntityType<VaultWarden>> VAULT_WARDEN = ENTITIES.register("vault_warden",
            () -> EntityType.Builder.m_20704_(VaultWarden::new, MobCategory.MONSTER)
                    .m_20699_(1.0F, 3.2F).m_20702_(10).m_20712_("vault_warden"));
    /**
     * The three Reliquary eggs appear in tabs() in reverse of the order declared here: vault,
     * unspooled, then lynx.
     */
    public static final RegistryObject<Item> VAULT_WARDEN_EGG = ITEMS.register("vault_warden_spawn_egg",
            () -> new ForgeSpawnEggItem(VAULT_WARDEN, 3817038, 14068294, new Item.Properties()));

    // ===== Wardens =====
    public static final RegistryObject<EntityType<EmberMagistrate>> EMBER_MAGISTRATE = ENTITIES.register("ember_magistrate",
            () -> EntityType.Builder.m_20704_(EmberMagistrate::new, MobCategory.MONSTER)
                    .m_20699_(1.0F, 3.2F).m_20702_(10).m_20712_("ember_magistrate"));
    /**
     * The Wardens eggs, declared ember, rift, ashen, are accepted in tabs() as ashen, rift, ember.
     */
    public static final RegistryObject<Item> EMBER_MAGISTRATE_EGG = ITEMS.register("ember_magistrate_spawn_egg",
            () -> new ForgeSpawnEggItem(EMBER_MAGISTRATE, 3544090, 16750130, new Item.Properties()));
    /**
     * RIFT_WARDEN shares 1.0 and 3.2 with EMBER_MAGISTRATE, VAULT_WARDEN and WHITEWIND_MATRIARCH.
     */
    public static final RegistryObject<EntityType<RiftWarden>> RIFT_WARDEN = ENTITIES.register("rift_warden",
            () -> EntityType.Builder.m_20704_(RiftWarden::new, MobCategory.MONSTER)
                    .m_20699_(1.0F, 3.2F).m_20702_(10).m_20712_("rift_warden"));
    public static final RegistryObject<Item> RIFT_WARDEN_EGG = ITEMS.register("rift_warden_spawn_egg",
            () -> new ForgeSpawnEggItem(RIFT_WARDEN, 2758214, 12482815, new Item.Properties()));
    public static final RegistryObject<EntityType<AshenWarden>> ASHEN_WARDEN = ENTITIES.register("ashen_warden",
            () -> EntityType.Builder.m_20704_(AshenWarden::new, MobCategory.MONSTER)
                    .m_20699_(1.2F, 3.4F).m_20702_(10).m_20712_("ashen_warden"));
    /**
     * ASHEN_WARDEN_EGG is accepted in the tab just after BANNER_EATER_EGG.
     */
    public static final RegistryObject<Item> ASHEN_WARDEN_EGG = ITEMS.register("ashen_warden_spawn_egg",
            () -> new ForgeSpawnEggItem(ASHEN_WARDEN, 4867664, 16747560, new Item.Properties()));

    // ===== Banner Eater and Whitewind Matriarch =====
    public static final RegistryObject<EntityType<BannerEater>> BANNER_EATER = ENTITIES.register("banner_eater",
            () -> EntityType.Builder.m_20704_(BannerEater::new, MobCategory.MONSTER)
                    .m_20699_(1.4F, 3.0F).m_20702_(10).m_20712_("banner_eater"));
    public static final RegistryObject<Item> BANNER_EATER_EGG = ITEMS.register("banner_eater_spawn_egg",
            () -> new ForgeSpawnEggItem(BANNER_EATER, 9839142, 16762970, new Item.Properties()));
    /**
     * WHITEWIND_MATRIARCH is declared after BANNER_EATER, but both attributes() and tabs() handle
     * it first.
     */
    public static final RegistryObject<EntityType<WhitewindMatriarch>> WHITEWIND_MATRIARCH = ENTITIES.register("whitewind_matriarch",
            () -> EntityType.Builder.m_20704_(WhitewindMatriarch::new, MobCategory.MONSTER)
                    .m_20699_(1.0F, 3.2F).m_20702_(10).m_20712_("whitewind_matriarch"));
    /**
     * WHITEWIND_MATRIARCH_EGG heads the reversed run of eggs in tabs() that ends with
     * RELIQUARY_LYNX_EGG.
     */
    public static final RegistryObject<Item> WHITEWIND_MATRIARCH_EGG = ITEMS.register("whitewind_matriarch_spawn_egg",
            () -> new ForgeSpawnEggItem(WHITEWIND_MATRIARCH, 15528696, 9234175, new Item.Properties()));

    // ===== Abyss band =====
    public static final RegistryObject<EntityType<AbyssThrall>> ABYSS_THRALL = ENTITIES.register("abyss_thrall",
            () -> EntityType.Builder.m_20704_(AbyssThrall::new, MobCategory.MONSTER)
                    .m_20699_(0.7F, 2.0F).m_20702_(8).m_20712_("abyss_thrall"));
    /**
     * ABYSS_THRALL_EGG begins the Abyss eggs, which tabs() keeps in declaration order.
     */
    public static final RegistryObject<Item> ABYSS_THRALL_EGG = ITEMS.register("abyss_thrall_spawn_egg",
            () -> new ForgeSpawnEggItem(ABYSS_THRALL, 1708584, 10113264, new Item.Properties()));
    public static final RegistryObject<EntityType<AbyssHound>> ABYSS_HOUND = ENTITIES.register("abyss_hound",
            () -> EntityType.Builder.m_20704_(AbyssHound::new, MobCategory.MONSTER)
                    .m_20699_(0.8F, 1.1F).m_20702_(8).m_20712_("abyss_hound"));
    /**
     * ABYSS_HOUND uses 0.8 and 1.1, the same floats as the other hound-style entries
     * BLIGHT_STALKER, GLASS_STALKER, LUMEN_HOUND, SHADE_HOUND and HELLHOUND.
     */
    public static final RegistryObject<Item> ABYSS_HOUND_EGG = ITEMS.register("abyss_hound_spawn_egg",
            () -> new ForgeSpawnEggItem(ABYSS_HOUND, 1577002, 11560191, new Item.Properties()));
    public static final RegistryObject<EntityType<AbyssSeer>> ABYSS_SEER = ENTITIES.register("abyss_seer",
            () -> EntityType.Builder.m_20704_(AbyssSeer::new, MobCategory.MONSTER)
                    .m_20699_(0.6F, 1.9F).m_20702_(8).m_20712_("abyss_seer"));
    /**
     * ABYSS_SEER_EGG is the third Abyss egg, listed after ABYSS_HOUND_EGG.
     */
    public static final RegistryObject<Item> ABYSS_SEER_EGG = ITEMS.register("abyss_seer_spawn_egg",
            () -> new ForgeSpawnEggItem(ABYSS_SEER, 1445412, 12615935, new Item.Properties()));
    public static final RegistryObject<EntityType<AbyssKnight>> ABYSS_KNIGHT = ENTITIES.register("abyss_knight",
            () -> EntityType.Builder.m_20704_(AbyssKnight::new, MobCategory.MONSTER)
                    .m_20699_(1.6F, 3.6F).m_20702_(10).m_20712_("abyss_knight"));
    /**
     * ABYSS_KNIGHT is the only Abyss entry passing 10 to m_20702_. Its egg is followed in the tab
     * by the Glass band, while the Blight band declared next appears much earlier.
     */
    public static final RegistryObject<Item> ABYSS_KNIGHT_EGG = ITEMS.register("abyss_knight_spawn_egg",
            () -> new ForgeSpawnEggItem(ABYSS_KNIGHT, 1182752, 10510576, new Item.Properties()));

    // ===== Blight band =====
    public static final RegistryObject<EntityType<SporeHusk>> SPORE_HUSK = ENTITIES.register("spore_husk",
            () -> EntityType.Builder.m_20704_(SporeHusk::new, MobCategory.MONSTER)
                    .m_20699_(0.7F, 1.9F).m_20702_(8).m_20712_("spore_husk"));
    /**
     * SPORE_HUSK_EGG starts the Blight band eggs; tabs() lists them right after PALLID_REGENT_EGG.
     */
    public static final RegistryObject<Item> SPORE_HUSK_EGG = ITEMS.register("spore_husk_spawn_egg",
            () -> new ForgeSpawnEggItem(SPORE_HUSK, 5909034, 15249568, new Item.Properties()));
    public static final RegistryObject<EntityType<BlightStalker>> BLIGHT_STALKER = ENTITIES.register("blight_stalker",
            () -> EntityType.Builder.m_20704_(BlightStalker::new, MobCategory.MONSTER)
                    .m_20699_(0.8F, 1.1F).m_20702_(8).m_20712_("blight_stalker"));
    /**
     * BLIGHT_STALKER_EGG comes second among the Blight eggs in both places.
     */
    public static final RegistryObject<Item> BLIGHT_STALKER_EGG = ITEMS.register("blight_stalker_spawn_egg",
            () -> new ForgeSpawnEggItem(BLIGHT_STALKER, 3807770, 14700624, new Item.Properties()));
    public static final RegistryObject<EntityType<Bloomcaster>> BLOOMCASTER = ENTITIES.register("bloomcaster",
            () -> EntityType.Builder.m_20704_(Bloomcaster::new, MobCategory.MONSTER)
                    .m_20699_(0.6F, 1.9F).m_20702_(8).m_20712_("bloomcaster"));
    public static final RegistryObject<Item> BLOOMCASTER_EGG = ITEMS.register("bloomcaster_spawn_egg",
            () -> new ForgeSpawnEggItem(BLOOMCASTER, 6955072, 15777952, new Item.Properties()));
    /**
     * BLIGHTMOTHER keeps 8 for m_20702_ despite floats of 1.6 and 3.2.
     */
    public static final RegistryObject<EntityType<Blightmother>> BLIGHTMOTHER = ENTITIES.register("blightmother",
            () -> EntityType.Builder.m_20704_(Blightmother::new, MobCategory.MONSTER)
                    .m_20699_(1.6F, 3.2F).m_20702_(8).m_20712_("blightmother"));
    public static final RegistryObject<Item> BLIGHTMOTHER_EGG = ITEMS.register("blightmother_spawn_egg",
            () -> new ForgeSpawnEggItem(BLIGHTMOTHER, 9050650, 15781984, new Item.Properties()));

    // ===== Glass band =====
    public static final RegistryObject<EntityType<ShardWraith>> SHARD_WRAITH = ENTITIES.register("shard_wraith",
            () -> EntityType.Builder.m_20704_(ShardWraith::new, MobCategory.MONSTER)
                    .m_20699_(0.6F, 1.9F).m_20702_(8).m_20712_("shard_wraith"));
    /**
     * SHARD_WRAITH_EGG starts the Glass band eggs.
     */
    public static final RegistryObject<Item> SHARD_WRAITH_EGG = ITEMS.register("shard_wraith_spawn_egg",
            () -> new ForgeSpawnEggItem(SHARD_WRAITH, 10137816, 15791359, new Item.Properties()));
    public static final RegistryObject<EntityType<GlassStalker>> GLASS_STALKER = ENTITIES.register("glass_stalker",
            () -> EntityType.Builder.m_20704_(GlassStalker::new, MobCategory.MONSTER)
                    .m_20699_(0.8F, 1.1F).m_20702_(8).m_20712_("glass_stalker"));
    /**
     * GLASS_STALKER_EGG uses 16777215 as its dot colour; SUN_SPRITE_EGG, HALO_GUARD_EGG and
     * UNSETTING_SUN_EGG use the same value.
     */
    public static final RegistryObject<Item> GLASS_STALKER_EGG = ITEMS.register("glass_stalker_spawn_egg",
            () -> new ForgeSpawnEggItem(GLASS_STALKER, 12109020, 16777215, new Item.Properties()));
    public static final RegistryObject<EntityType<MirrorKnight>> MIRROR_KNIGHT = ENTITIES.register("mirror_knight",
            () -> EntityType.Builder.m_20704_(MirrorKnight::new, MobCategory.MONSTER)
                    .m_20699_(0.8F, 2.0F).m_20702_(8).m_20712_("mirror_knight"));
    /**
     * MIRROR_KNIGHT_EGG comes third of the four Glass eggs.
     */
    public static final RegistryObject<Item> MIRROR_KNIGHT_EGG = ITEMS.register("mirror_knight_spawn_egg",
            () -> new ForgeSpawnEggItem(MIRROR_KNIGHT, 13160672, 6965914, new Item.Properties()));
    public static final RegistryObject<EntityType<Reflection>> REFLECTION = ENTITIES.register("reflection",
            () -> EntityType.Builder.m_20704_(Reflection::new, MobCategory.MONSTER)
                    .m_20699_(1.2F, 2.8F).m_20702_(8).m_20712_("reflection"));
    /**
     * REFLECTION passes 1.2 and 2.8; its egg closes the Glass band.
     */
    public static final RegistryObject<Item> REFLECTION_EGG = ITEMS.register("reflection_spawn_egg",
            () -> new ForgeSpawnEggItem(REFLECTION, 15265016, 9067216, new Item.Properties()));

    // ===== Sun band =====
    public static final RegistryObject<EntityType<SunSprite>> SUN_SPRITE = ENTITIES.register("sun_sprite",
            () -> EntityType.Builder.m_20704_(SunSprite::new, MobCategory.MONSTER)
                    .m_20699_(0.6F, 1.6F).m_20702_(8).m_20712_("sun_sprite"));
    /**
     * SUN_SPRITE_EGG opens the Sun band eggs, kept in declaration order in the tab.
     */
    public static final RegistryObject<Item> SUN_SPRITE_EGG = ITEMS.register("sun_sprite_spawn_egg",
            () -> new ForgeSpawnEggItem(SUN_SPRITE, 16773280, 16777215, new Item.Properties()));
    public static final RegistryObject<EntityType<HaloGuard>> HALO_GUARD = ENTITIES.register("halo_guard",
            () -> EntityType.Builder.m_20704_(HaloGuard::new, MobCategory.MONSTER)
                    .m_20699_(0.8F, 2.0F).m_20702_(8).m_20712_("halo_guard"));
    /**
     * HALO_GUARD_EGG is the second Sun egg.
     */
    public static final RegistryObject<Item> HALO_GUARD_EGG = ITEMS.register("halo_guard_spawn_egg",
            () -> new ForgeSpawnEggItem(HALO_GUARD, 16769136, 16777215, new Item.Properties()));
    public static final RegistryObject<EntityType<LumenHound>> LUMEN_HOUND = ENTITIES.register("lumen_hound",
            () -> EntityType.Builder.m_20704_(LumenHound::new, MobCategory.MONSTER)
                    .m_20699_(0.8F, 1.1F).m_20702_(8).m_20712_("lumen_hound"));
    /**
     * LUMEN_HOUND_EGG is the third Sun egg.
     */
    public static final RegistryObject<Item> LUMEN_HOUND_EGG = ITEMS.register("lumen_hound_spawn_egg",
            () -> new ForgeSpawnEggItem(LUMEN_HOUND, 16767072, 16777184, new Item.Properties()));
    public static final RegistryObject<EntityType<UnsettingSun>> UNSETTING_SUN = ENTITIES.register("unsetting_sun",
            () -> EntityType.Builder.m_20704_(UnsettingSun::new, MobCategory.MONSTER)
                    .m_20699_(1.4F, 3.0F).m_20702_(8).m_20712_("unsetting_sun"));
    /**
     * UNSETTING_SUN keeps 8 for m_20702_ with floats 1.4 and 3.0; its egg closes the Sun band.
     */
    public static final RegistryObject<Item> UNSETTING_SUN_EGG = ITEMS.register("unsetting_sun_spawn_egg",
            () -> new ForgeSpawnEggItem(UNSETTING_SUN, 16769088, 16777215, new Item.Properties()));

    // ===== Shadow band =====
    public static final RegistryObject<EntityType<DuskCreeper>> DUSK_CREEPER = ENTITIES.register("dusk_creeper",
            () -> EntityType.Builder.m_20704_(DuskCreeper::new, MobCategory.MONSTER)
                    .m_20699_(0.7F, 1.9F).m_20702_(8).m_20712_("dusk_creeper"));
    /**
     * DUSK_CREEPER_EGG opens the Shadow band eggs.
     */
    public static final RegistryObject<Item> DUSK_CREEPER_EGG = ITEMS.register("dusk_creeper_spawn_egg",
            () -> new ForgeSpawnEggItem(DUSK_CREEPER, 2105392, 6308000, new Item.Properties()));
    public static final RegistryObject<EntityType<GloomArcher>> GLOOM_ARCHER = ENTITIES.register("gloom_archer",
            () -> EntityType.Builder.m_20704_(GloomArcher::new, MobCategory.MONSTER)
                    .m_20699_(0.6F, 1.9F).m_20702_(8).m_20712_("gloom_archer"));
    /**
     * GLOOM_ARCHER_EGG is the second Shadow egg.
     */
    public static final RegistryObject<Item> GLOOM_ARCHER_EGG = ITEMS.register("gloom_archer_spawn_egg",
            () -> new ForgeSpawnEggItem(GLOOM_ARCHER, 1579048, 8413376, new Item.Properties()));
    public static final RegistryObject<EntityType<ShadeHound>> SHADE_HOUND = ENTITIES.register("shade_hound",
            () -> EntityType.Builder.m_20704_(ShadeHound::new, MobCategory.MONSTER)
                    .m_20699_(0.8F, 1.1F).m_20702_(8).m_20712_("shade_hound"));
    /**
     * SHADE_HOUND_EGG and LONG_SHADOW_EGG share the base int 1052696, the same value the monarch
     * eggs use.
     */
    public static final RegistryObject<Item> SHADE_HOUND_EGG = ITEMS.register("shade_hound_spawn_egg",
            () -> new ForgeSpawnEggItem(SHADE_HOUND, 1052696, 7360688, new Item.Properties()));
    public static final RegistryObject<EntityType<LongShadow>> LONG_SHADOW = ENTITIES.register("long_shadow",
            () -> EntityType.Builder.m_20704_(LongShadow::new, MobCategory.MONSTER)
                    .m_20699_(1.0F, 2.6F).m_20702_(8).m_20712_("long_shadow"));
    /**
     * LONG_SHADOW_EGG closes the Shadow band.
     */
    public static final RegistryObject<Item> LONG_SHADOW_EGG = ITEMS.register("long_shadow_spawn_egg",
            () -> new ForgeSpawnEggItem(LONG_SHADOW, 1052696, 10514672, new Item.Properties()));

    // ===== Choir band =====
    public static final RegistryObject<EntityType<CherubSentinel>> CHERUB_SENTINEL = ENTITIES.register("cherub_sentinel",
            () -> EntityType.Builder.m_20704_(CherubSentinel::new, MobCategory.MONSTER)
                    .m_20699_(0.6F, 1.8F).m_20702_(8).m_20712_("cherub_sentinel"));
    /**
     * CHERUB_SENTINEL_EGG and SERAPH_EGG both start with 16777215 as their base colour.
     */
    public static final RegistryObject<Item> CHERUB_SENTINEL_EGG = ITEMS.register("cherub_sentinel_spawn_egg",
            () -> new ForgeSpawnEggItem(CHERUB_SENTINEL, 16777215, 16767088, new Item.Properties()));
    public static final RegistryObject<EntityType<ChoirKnight>> CHOIR_KNIGHT = ENTITIES.register("choir_knight",
            () -> EntityType.Builder.m_20704_(ChoirKnight::new, MobCategory.MONSTER)
                    .m_20699_(0.8F, 2.0F).m_20702_(8).m_20712_("choir_knight"));
    /**
     * CHOIR_KNIGHT_EGG is the second Choir egg.
     */
    public static final RegistryObject<Item> CHOIR_KNIGHT_EGG = ITEMS.register("choir_knight_spawn_egg",
            () -> new ForgeSpawnEggItem(CHOIR_KNIGHT, 16052448, 14725184, new Item.Properties()));
    public static final RegistryObject<EntityType<MarbleWarden>> MARBLE_WARDEN = ENTITIES.register("marble_warden",
            () -> EntityType.Builder.m_20704_(MarbleWarden::new, MobCategory.MONSTER)
                    .m_20699_(1.1F, 2.8F).m_20702_(8).m_20712_("marble_warden"));
    /**
     * MARBLE_WARDEN_EGG is the third Choir egg.
     */
    public static final RegistryObject<Item> MARBLE_WARDEN_EGG = ITEMS.register("marble_warden_spawn_egg",
            () -> new ForgeSpawnEggItem(MARBLE_WARDEN, 15658734, 12619824, new Item.Properties()));
    public static final RegistryObject<EntityType<Seraph>> SERAPH = ENTITIES.register("seraph",
            () -> EntityType.Builder.m_20704_(Seraph::new, MobCategory.MONSTER)
                    .m_20699_(1.2F, 3.0F).m_20702_(8).m_20712_("seraph"));
    /**
     * SERAPH passes 1.2 and 3.0; its egg closes the Choir band.
     */
    public static final RegistryObject<Item> SERAPH_EGG = ITEMS.register("seraph_spawn_egg",
            () -> new ForgeSpawnEggItem(SERAPH, 16777215, 15777856, new Item.Properties()));

    // ===== Pit band =====
    public static final RegistryObject<EntityType<Imp>> IMP = ENTITIES.register("imp",
            () -> EntityType.Builder.m_20704_(Imp::new, MobCategory.MONSTER)
                    .m_20699_(0.5F, 1.2F).m_20702_(8).m_20712_("imp"));
    /**
     * IMP has the smallest first float of the class's hand-written entries, 0.5.
     */
    public static final RegistryObject<Item> IMP_EGG = ITEMS.register("imp_spawn_egg",
            () -> new ForgeSpawnEggItem(IMP, 8392720, 16748576, new Item.Properties()));
    public static final RegistryObject<EntityType<Hellhound>> HELLHOUND = ENTITIES.register("hellhound",
            () -> EntityType.Builder.m_20704_(Hellhound::new, MobCategory.MONSTER)
                    .m_20699_(0.8F, 1.1F).m_20702_(8).m_20712_("hellhound"));
    /**
     * HELLHOUND_EGG is the second Pit egg.
     */
    public static final RegistryObject<Item> HELLHOUND_EGG = ITEMS.register("hellhound_spawn_egg",
            () -> new ForgeSpawnEggItem(HELLHOUND, 5246992, 16736288, new Item.Properties()));
    public static final RegistryObject<EntityType<PitBrute>> PIT_BRUTE = ENTITIES.register("pit_brute",
            () -> EntityType.Builder.m_20704_(PitBrute::new, MobCategory.MONSTER)
                    .m_20699_(1.0F, 2.6F).m_20702_(8).m_20712_("pit_brute"));
    /**
     * PIT_BRUTE_EGG is the third Pit egg.
     */
    public static final RegistryObject<Item> PIT_BRUTE_EGG = ITEMS.register("pit_brute_spawn_egg",
            () -> new ForgeSpawnEggItem(PIT_BRUTE, 6295568, 16756800, new Item.Properties()));
    public static final RegistryObject<EntityType<PitLord>> PIT_LORD = ENTITIES.register("pit_lord",
            () -> EntityType.Builder.m_20704_(PitLord::new, MobCategory.MONSTER)
                    .m_20699_(1.5F, 3.4F).m_20702_(8).m_20712_("pit_lord"));
    /**
     * PIT_LORD_EGG closes the Pit band in the tab, just before TIDE_HOPLITE_EGG.
     */
    public static final RegistryObject<Item> PIT_LORD_EGG = ITEMS.register("pit_lord_spawn_egg",
            () -> new ForgeSpawnEggItem(PIT_LORD, 7344144, 16748592, new Item.Properties()));

    // ===== Tide band =====
    public static final RegistryObject<EntityType<com.talnolix.rift.entity.TideHoplite>> TIDE_HOPLITE =
            ENTITIES.register("tide_hoplite", () -> EntityType.Builder.m_20704_(com.talnolix.rift.entity.TideHoplite::new, MobCategory.MONSTER)
                    .m_20699_(0.8F, 2.0F).m_20702_(8).m_20712_("tide_hoplite"));
    /**
     * From the Tide band onward, several entity classes are written fully qualified in their field
     * types; the egg still refers only to the field.
     */
    public static final RegistryObject<Item> TIDE_HOPLITE_EGG = ITEMS.register("tide_hoplite_spawn_egg",
            () -> new ForgeSpawnEggItem(TIDE_HOPLITE, 2788506, 15259792, new Item.Properties()));
    /**
     * SIREN_CHANTER is built through a fully qualified constructor reference, with the same
     * MONSTER category and 8 for m_20702_ as its neighbours.
     */
    public static final RegistryObject<EntityType<com.talnolix.rift.entity.SirenChanter>> SIREN_CHANTER =
            ENTITIES.register("siren_chanter", () -> EntityType.Builder.m_20704_(com.talnolix.rift.entity.SirenChanter::new, MobCategory.MONSTER)
                    .m_20699_(0.6F, 1.9F).m_20702_(8).m_20712_("siren_chanter"));
    /**
     * SIREN_CHANTER_EGG is the second Tide egg.
     */
    public static final RegistryObject<Item> SIREN_CHANTER_EGG = ITEMS.register("siren_chanter_spawn_egg",
            () -> new ForgeSpawnEggItem(SIREN_CHANTER, 4243632, 15769808, new Item.Properties()));
    public static final RegistryObject<EntityType<com.talnolix.rift.entity.ReefCrawler>> REEF_CRAWLER =
            ENTITIES.register("reef_crawler", () -> EntityType.Builder.m_20704_(com.talnolix.rift.entity.ReefCrawler::new, MobCategory.MONSTER)
                    .m_20699_(1.0F, 0.9F).m_20702_(8).m_20712_("reef_crawler"));
    /**
     * REEF_CRAWLER_EGG closes the Tide band. REEF_CRAWLER, like the other Tide types, has no rule
     * in spawnPlacements().
     */
    public static final RegistryObject<Item> REEF_CRAWLER_EGG = ITEMS.register("reef_crawler_spawn_egg",
            () -> new ForgeSpawnEggItem(REEF_CRAWLER, 14704768, 15782048, new Item.Properties()));

    // ===== Sea monsters =====
    public static final RegistryObject<EntityType<ReefGnasher>> REEF_GNASHER =
            ENTITIES.register("reef_gnasher", () -> EntityType.Builder.m_20704_(ReefGnasher::new, MobCategory.MONSTER)
                    .m_20699_(1.6F, 0.9F).m_20702_(10).m_20712_("reef_gnasher"));
    /**
     * REEF_GNASHER is one of the five sea types that spawnPlacements() registers for IN_WATER
     * spawning on the OCEAN_FLOOR heightmap.
     */
    public static final RegistryObject<Item> REEF_GNASHER_EGG = ITEMS.register("reef_gnasher_spawn_egg",
            () -> new ForgeSpawnEggItem(REEF_GNASHER, 6058114, 14870766, new Item.Properties()));
    /**
     * HAMMER_WARDEN passes a first float of 2.2 and a second of 1.2, and 10 to m_20702_ like every
     * sea monster here.
     */
    public static final RegistryObject<EntityType<HammerWarden>> HAMMER_WARDEN =
            ENTITIES.register("hammer_warden", () -> EntityType.Builder.m_20704_(HammerWarden::new, MobCategory.MONSTER)
                    .m_20699_(2.2F, 1.2F).m_20702_(10).m_20712_("hammer_warden"));
    public static final RegistryObject<Item> HAMMER_WARDEN_EGG = ITEMS.register("hammer_warden_spawn_egg",
            () -> new ForgeSpawnEggItem(HAMMER_WARDEN, 4345442, 7915740, new Item.Properties()));
    /**
     * The field and the id are abyss_angler, while the class is AbyssalAngler. Code that looks the
     * type up by id must use abyss_angler.
     */
    public static final RegistryObject<EntityType<AbyssalAngler>> ABYSS_ANGLER =
            ENTITIES.register("abyss_angler", () -> EntityType.Builder.m_20704_(AbyssalAngler::new, MobCategory.MONSTER)
                    .m_20699_(1.8F, 1.6F).m_20702_(10).m_20712_("abyss_angler"));
    /**
     * ABYSS_ANGLER_EGG uses the same abyss_angler prefix for its item id.
     */
    public static final RegistryObject<Item> ABYSS_ANGLER_EGG = ITEMS.register("abyss_angler_spawn_egg",
            () -> new ForgeSpawnEggItem(ABYSS_ANGLER, 2499642, 7929820, new Item.Properties()));
    /**
     * MAELSTROM_KRAKEN passes equal floats, 2.4 and 2.4, and is one of the five sea types given a
     * water placement in spawnPlacements().
     */
    public static final RegistryObject<EntityType<MaelstromKraken>> MAELSTROM_KRAKEN =
            ENTITIES.register("maelstrom_kraken", () -> EntityType.Builder.m_20704_(MaelstromKraken::new, MobCategory.MONSTER)
                    .m_20699_(2.4F, 2.4F).m_20702_(10).m_20712_("maelstrom_kraken"));
    public static final RegistryObject<Item> MAELSTROM_KRAKEN_EGG = ITEMS.register("maelstrom_kraken_spawn_egg",
            () -> new ForgeSpawnEggItem(MAELSTROM_KRAKEN, 4597872, 15096575, new Item.Properties()));
    /**
     * CHAIN_LEVIATHAN has the largest first float in the class, 4.0, with 2.2 second.
     */
    public static final RegistryObject<EntityType<ChainLeviathan>> CHAIN_LEVIATHAN =
            ENTITIES.register("chain_leviathan", () -> EntityType.Builder.m_20704_(ChainLeviathan::new, MobCategory.MONSTER)
                    .m_20699_(4.0F, 2.2F).m_20702_(10).m_20712_("chain_leviathan"));
    /**
     * CHAIN_LEVIATHAN_EGG closes the sea monster eggs.
     */
    public static final RegistryObject<Item> CHAIN_LEVIATHAN_EGG = ITEMS.register("chain_leviathan_spawn_egg",
            () -> new ForgeSpawnEggItem(CHAIN_LEVIATHAN, 3432638, 13117496, new Item.Properties()));

    // ===== Large fire-immune bosses =====
    public static final RegistryObject<EntityType<StormscaleViper>> STORMSCALE_VIPER =
            ENTITIES.register("stormscale_viper", () -> EntityType.Builder.m_20704_(StormscaleViper::new, MobCategory.MONSTER)
                    .m_20699_(3.0F, 2.6F).m_20702_(12).m_20719_().m_20712_("stormscale_viper"));
    /**
     * Every entry in the large-boss section passes 12 to m_20702_ and adds m_20719_ before
     * m_20712_.
     */
    public static final RegistryObject<Item> STORMSCALE_VIPER_EGG = ITEMS.register("stormscale_viper_spawn_egg",
            () -> new ForgeSpawnEggItem(STORMSCALE_VIPER, 7224490, 16769360, new Item.Properties()));
    public static final RegistryObject<EntityType<VeilwingStalker>> VEILWING_STALKER =
            ENTITIES.register("veilwing_stalker", () -> EntityType.Builder.m_20704_(VeilwingStalker::new, MobCategory.MONSTER)
                    .m_20699_(3.2F, 1.8F).m_20702_(12).m_20719_().m_20712_("veilwing_stalker"));
    /**
     * VEILWING_STALKER_EGG is the second of the four large-boss eggs.
     */
    public static final RegistryObject<Item> VEILWING_STALKER_EGG = ITEMS.register("veilwing_stalker_spawn_egg",
            () -> new ForgeSpawnEggItem(VEILWING_STALKER, 1978960, 9889535, new Item.Properties()));
    /**
     * GRAVEMANTLE_COLOSSUS passes 3.6 and 3.4.
     */
    public static final RegistryObject<EntityType<GravemantleColossus>> GRAVEMANTLE_COLOSSUS =
            ENTITIES.register("gravemantle_colossus", () -> EntityType.Builder.m_20704_(GravemantleColossus::new, MobCategory.MONSTER)
                    .m_20699_(3.6F, 3.4F).m_20702_(12).m_20719_().m_20712_("gravemantle_colossus"));
    /**
     * GRAVEMANTLE_COLOSSUS_EGG is the third large-boss egg.
     */
    public static final RegistryObject<Item> GRAVEMANTLE_COLOSSUS_EGG = ITEMS.register("gravemantle_colossus_spawn_egg",
            () -> new ForgeSpawnEggItem(GRAVEMANTLE_COLOSSUS, 7890265, 16750140, new Item.Properties()));
    public static final RegistryObject<EntityType<AuricSquall>> AURIC_SQUALL =
            ENTITIES.register("auric_squall", () -> EntityType.Builder.m_20704_(AuricSquall::new, MobCategory.MONSTER)
                    .m_20699_(3.2F, 2.2F).m_20702_(12).m_20719_().m_20712_("auric_squall"));
    /**
     * AURIC_SQUALL_EGG closes the large-boss eggs. In the tab, the sea monster eggs follow it,
     * even though they are declared before it here.
     */
    public static final RegistryObject<Item> AURIC_SQUALL_EGG = ITEMS.register("auric_squall_spawn_egg",
            () -> new ForgeSpawnEggItem(AURIC_SQUALL, 5949630, 16771990, new Item.Properties()));

    // ===== Thalassarch =====
    public static final RegistryObject<EntityType<com.talnolix.rift.entity.Thalassarch>> THALASSARCH =
            ENTITIES.register("thalassarch", () -> EntityType.Builder.m_20704_(com.talnolix.rift.entity.Thalassarch::new, MobCategory.MONSTER)
                    .m_20699_(1.3F, 3.0F).m_20702_(8).m_20712_("thalassarch"));
    /**
     * THALASSARCH passes 8 to m_20702_ and no m_20719_; its egg is accepted in the tab right after
     * the Tide eggs.
     */
    public static final RegistryObject<Item> THALASSARCH_EGG = ITEMS.register("thalassarch_spawn_egg",
            () -> new ForgeSpawnEggItem(THALASSARCH, 2138296, 15784080, new Item.Properties()));

    // ===== Ossifex band =====
    public static final RegistryObject<EntityType<Ossifex>> OSSIFEX =
            ENTITIES.register("ossifex", () -> EntityType.Builder.m_20704_(Ossifex::new, MobCategory.MONSTER)
                    .m_20699_(2.4F, 4.8F).m_20702_(12).m_20719_().m_20712_("ossifex"));
    /**
     * OSSIFEX has the largest second float in the class, 4.8, and like CRIMSON_REAPER passes 12
     * and m_20719_; BONE_KNIGHT and VESPER_ACOLYTE in this band do neither.
     */
    public static final RegistryObject<Item> OSSIFEX_EGG = ITEMS.register("ossifex_spawn_egg",
            () -> new ForgeSpawnEggItem(OSSIFEX, 14999762, 7875636, new Item.Properties()));
    /**
     * CRIMSON_REAPER pairs a narrow 0.9 with 2.9.
     */
    public static final RegistryObject<EntityType<CrimsonReaper>> CRIMSON_REAPER =
            ENTITIES.register("crimson_reaper", () -> EntityType.Builder.m_20704_(CrimsonReaper::new, MobCategory.MONSTER)
                    .m_20699_(0.9F, 2.9F).m_20702_(12).m_20719_().m_20712_("crimson_reaper"));
    /**
     * CRIMSON_REAPER_EGG comes right after OSSIFEX_EGG in the tab, ahead of the large-boss eggs.
     */
    public static final RegistryObject<Item> CRIMSON_REAPER_EGG = ITEMS.register("crimson_reaper_spawn_egg",
            () -> new ForgeSpawnEggItem(CRIMSON_REAPER, 4853268, 16726576, new Item.Properties()));
    /**
     * BONE_KNIGHT uses 0.8 and 2.1, and 8 for m_20702_.
     */
    public static final RegistryObject<EntityType<BoneKnight>> BONE_KNIGHT =
            ENTITIES.register("bone_knight", () -> EntityType.Builder.m_20704_(BoneKnight::new, MobCategory.MONSTER)
                    .m_20699_(0.8F, 2.1F).m_20702_(8).m_20712_("bone_knight"));
    public static final RegistryObject<Item> BONE_KNIGHT_EGG = ITEMS.register("bone_knight_spawn_egg",
            () -> new ForgeSpawnEggItem(BONE_KNIGHT, 14210244, 7346208, new Item.Properties()));
    /**
     * VESPER_ACOLYTE is built through a fully qualified constructor reference, like the Tide
     * types.
     */
    public static final RegistryObject<EntityType<com.talnolix.rift.entity.VesperAcolyte>> VESPER_ACOLYTE =
            ENTITIES.register("vesper_acolyte", () -> EntityType.Builder.m_20704_(com.talnolix.rift.entity.VesperAcolyte::new, MobCategory.MONSTER)
                    .m_20699_(0.6F, 1.9F).m_20702_(8).m_20712_("vesper_acolyte"));
    /**
     * VESPER_ACOLYTE_EGG and GARGOYLE_EGG share the dot colour 12595280.
     */
    public static final RegistryObject<Item> VESPER_ACOLYTE_EGG = ITEMS.register("vesper_acolyte_spawn_egg",
            () -> new ForgeSpawnEggItem(VESPER_ACOLYTE, 4198432, 12595280, new Item.Properties()));

    // ===== Gargoyle and Valmorrow =====
    public static final RegistryObject<EntityType<Gargoyle>> GARGOYLE =
            ENTITIES.register("gargoyle", () -> EntityType.Builder.m_20704_(Gargoyle::new, MobCategory.MONSTER)
                    .m_20699_(1.0F, 2.2F).m_20702_(8).m_20712_("gargoyle"));
    /**
     * GARGOYLE_EGG is among the last hand-written eggs accepted before the enum-driven lists.
     */
    public static final RegistryObject<Item> GARGOYLE_EGG = ITEMS.register("gargoyle_spawn_egg",
            () -> new ForgeSpawnEggItem(GARGOYLE, 7368824, 12595280, new Item.Properties()));
    public static final RegistryObject<EntityType<Valmorrow>> VALMORROW =
            ENTITIES.register("valmorrow", () -> EntityType.Builder.m_20704_(Valmorrow::new, MobCategory.MONSTER)
                    .m_20699_(1.0F, 2.6F).m_20702_(8).m_20712_("valmorrow"));
    /**
     * VALMORROW_EGG is the last hand-written egg accepted in tabs(), just before BLIGHT_EGGS.
     */
    public static final RegistryObject<Item> VALMORROW_EGG = ITEMS.register("valmorrow_spawn_egg",
            () -> new ForgeSpawnEggItem(VALMORROW, 3147792, 13641800, new Item.Properties()));

    // ===== Blight folk =====
    public static final java.util.Map<com.talnolix.rift.dream.blight.BlightKind,
            RegistryObject<EntityType<com.talnolix.rift.dream.blight.BlightFolk>>> BLIGHT_FOLK =
            new java.util.EnumMap<>(com.talnolix.rift.dream.blight.BlightKind.class);
    /**
     * BLIGHT_EGGS holds the BlightFolk egg handles in BlightKind order. tabs() adds this list
     * first among the enum-driven lists, although its loop is the third one declared.
     */
    public static final java.util.List<RegistryObject<Item>> BLIGHT_EGGS = new java.util.ArrayList<>();
    static {
        // Two rows in the same {base, dots} layout as the earlier tables. BlightKind may hold at
        // most two constants before ordinal indexing runs past the table.
        int[][] blightEggs = { {3816008, 14703152}, {3033642, 15253584} };
        // One iteration per BlightKind constant; each one registers one entity type and one egg.
        for (com.talnolix.rift.dream.blight.BlightKind kind
                : com.talnolix.rift.dream.blight.BlightKind.values()) {
            // The same name serves as entity id, m_20712_ argument and egg-id prefix.
            String name = kind.entityName();
            // BlightFolk types use MISC, 0.6 and 1.95, and 10 for m_20702_, the same builder
            // values as the school and tomb folk. The captured kind decides which variant the
            // factory builds.
            RegistryObject<EntityType<com.talnolix.rift.dream.blight.BlightFolk>> folk =
                    ENTITIES.register(name, () -> EntityType.Builder
                            .<com.talnolix.rift.dream.blight.BlightFolk>m_20704_(
                                    (t, l) -> new com.talnolix.rift.dream.blight.BlightFolk(t, l, kind),
                                    MobCategory.MISC)
                            .m_20699_(0.6F, 1.95F).m_20702_(10).m_20712_(name));
            // attributes() reads BLIGHT_FOLK.get(kind) for each constant, so this put has to cover
            // every value, which the loop over values() does.
            BLIGHT_FOLK.put(kind, folk);
            // Trace: ordinal 0 takes {3816008, 14703152} and ordinal 1 takes {3033642, 15253584}.
            int[] c = blightEggs[kind.ordinal()];
            // The egg gets the RegistryObject folk as its supplier, for the same reason as in the
            // earlier loops: the type does not exist while this block runs.
            BLIGHT_EGGS.add(ITEMS.register(name + "_spawn_egg",
                    () -> new ForgeSpawnEggItem(folk, c[0], c[1], new Item.Properties())));
        }
    }

    // ===== Monarch NPCs and echoes =====
    public static final java.util.Map<com.talnolix.rift.monarch.Monarch,
            RegistryObject<EntityType<com.talnolix.rift.monarch.MonarchNpc>>> MONARCH_NPCS =
            new java.util.EnumMap<>(com.talnolix.rift.monarch.Monarch.class);
    /**
     * MONARCH_ECHOES is keyed by the same Monarch constants as MONARCH_NPCS, so one key reaches
     * both types of a monarch.
     */
    public static final java.util.Map<com.talnolix.rift.monarch.Monarch,
            RegistryObject<EntityType<com.talnolix.rift.monarch.MonarchEcho>>> MONARCH_ECHOES =
            new java.util.EnumMap<>(com.talnolix.rift.monarch.Monarch.class);
    /**
     * No colour table is indexed in this loop. Colours come from m.color, so a new Monarch
     * constant needs no extra row.
     */
    public static final java.util.List<RegistryObject<Item>> MONARCH_EGGS = new java.util.ArrayList<>();
    static {
        // Each Monarch constant registers two entity types and two eggs on one pass.
        for (com.talnolix.rift.monarch.Monarch m
                : com.talnolix.rift.monarch.Monarch.values()) {
            // The ids come from the constant's key plus a fixed suffix: key k yields the entity
            // ids k_monarch and k_echo and the egg ids k_monarch_spawn_egg and k_echo_spawn_egg.
            // Two constants with the same key would collide on all four ids.
            String npcName = m.key + "_monarch";
            String echoName = m.key + "_echo";
            // The NPC type is MISC with m_20719_ and uses one size for every monarch, 0.8 and 2.6,
            // with 10 for m_20702_.
            RegistryObject<EntityType<com.talnolix.rift.monarch.MonarchNpc>> npc =
                    ENTITIES.register(npcName, () -> EntityType.Builder
                            .<com.talnolix.rift.monarch.MonarchNpc>m_20704_(
                                    (t, l) -> new com.talnolix.rift.monarch.MonarchNpc(t, l, m),
                                    MobCategory.MISC)
                            .m_20699_(0.8F, 2.6F).m_20702_(10).m_20719_().m_20712_(npcName));
            // The echo is a MONSTER type, and the only type in the loops whose m_20699_ arguments
            // depend on the constant. STONE gets 1.1 and 2.6, BEAST gets 0.7 and 1.0, and any
            // other monarch gets 0.7 and 1.95. Trace for BEAST: the first test against STONE
            // fails, giving 0.7, and the BEAST test succeeds, giving 1.0.
            RegistryObject<EntityType<com.talnolix.rift.monarch.MonarchEcho>> echo =
                    ENTITIES.register(echoName, () -> EntityType.Builder
                            .<com.talnolix.rift.monarch.MonarchEcho>m_20704_(
                                    (t, l) -> new com.talnolix.rift.monarch.MonarchEcho(t, l, m),
                                    MobCategory.MONSTER)
                            .m_20699_(m == com.talnolix.rift.monarch.Monarch.STONE ? 1.1F : 0.7F,
                                    m == com.talnolix.rift.monarch.Monarch.BEAST ? 1.0F
                                            : (m == com.talnolix.rift.monarch.Monarch.STONE ? 2.6F : 1.95F))
                            .m_20702_(8).m_20712_(echoName));
            // Both maps are filled on the same pass, so every Monarch key is in both before class
            // initialization ends; attributes() reads them together.
            MONARCH_NPCS.put(m, npc);
            MONARCH_ECHOES.put(m, echo);
            // The NPC egg uses the fixed int 1052696 as its base and m.color as its dots; the echo
            // egg below swaps the two, so each monarch gets two eggs with mirrored colours.
            MONARCH_EGGS.add(ITEMS.register(npcName + "_spawn_egg",
                    () -> new ForgeSpawnEggItem(npc, 1052696, m.color, new Item.Properties())));
            // MONARCH_EGGS therefore holds two entries per Monarch, NPC then echo. Three
            // constants, for example, would give six eggs in the order npc0, echo0, npc1, echo1,
            // npc2, echo2, and tabs() adds them in that order.
            MONARCH_EGGS.add(ITEMS.register(echoName + "_spawn_egg",
                    () -> new ForgeSpawnEggItem(echo, m.color, 1052696, new Item.Properties())));
        }
    }

    // ===== Haven NPCs, one per Role =====
    public static final java.util.Map<com.talnolix.rift.dream.haven.Role,
            RegistryObject<EntityType<com.talnolix.rift.dream.haven.HavenNpc>>> HAVEN_NPCS =
            new java.util.EnumMap<>(com.talnolix.rift.dream.haven.Role.class);
    /**
     * HAVEN_EGGS holds one egg per Role, in Role order. tabs() adds it last of all the egg lists.
     */
    public static final java.util.List<RegistryObject<Item>> HAVEN_EGGS = new java.util.ArrayList<>();
    static {
        // {egg base, egg dots} per role in Role order
        int[][] havenEggs = {
                {3811876, 14715450},
                {4474958, 12107980},
                {3813456, 10124000},
                {4864536, 15253584},
                {3033642, 15261888},
                {2763338, 5951688}
        };
        // One iteration per Role constant, each registering a single HavenNpc type and its egg.
        for (com.talnolix.rift.dream.haven.Role role
                : com.talnolix.rift.dream.haven.Role.values()) {
            // The role's entityName is the entity id, the m_20712_ argument and the egg-id prefix.
            String name = role.entityName();
            // HavenNpc types are MISC with m_20719_, the same floats as the folk types, 0.6 and
            // 1.95, and 10 for m_20702_. The role is captured into the factory, so each type
            // builds NPCs for its own role.
            RegistryObject<EntityType<com.talnolix.rift.dream.haven.HavenNpc>> npc =
                    ENTITIES.register(name, () -> EntityType.Builder
                            .<com.talnolix.rift.dream.haven.HavenNpc>m_20704_(
                                    (t, l) -> new com.talnolix.rift.dream.haven.HavenNpc(t, l, role),
                                    MobCategory.MISC)
                            .m_20699_(0.6F, 1.95F).m_20702_(10).m_20719_().m_20712_(name));
            // attributes() looks up HAVEN_NPCS.get(role) for each constant, which this put
            // guarantees for every Role.
            HAVEN_NPCS.put(role, npc);
            // havenEggs has six rows, so Role may hold at most six constants; the last row,
            // {2763338, 5951688}, belongs to ordinal 5.
            int[] c = havenEggs[role.ordinal()];
            // The egg supplier captures npc and c, so it builds the item with this role's type and
            // colours whenever Forge runs it.
            HAVEN_EGGS.add(ITEMS.register(name + "_spawn_egg",
                    () -> new ForgeSpawnEggItem(npc, c[0], c[1], new Item.Properties())));
        }
    }

    /**
     * The private constructor keeps the class from being instantiated; it only holds static
     * registrations and handlers.
     */
    private RiftRegistry() {}

    // ----- Event wiring -----

    public static void attributes(net.minecraftforge.event.entity.EntityAttributeCreationEvent e) {
        // Handler for Forge's EntityAttributeCreationEvent. Each put pairs a registered type with
        // the builder from that class's static attributes(), finished by m_22265_. Every
        // RegistryObject is dereferenced with get(), so this must run after the entity registry
        // has been filled, which that event's timing provides. A new entity added above needs its
        // own line here, since nothing in this method discovers types on its own.
        e.put(RIFT_WRAITH.get(), RiftWraith.attributes().m_22265_());
        // The order of these put calls is free: each pairs a different type, so reordering the
        // lines changes nothing.
        e.put(RIFT_TYRANT.get(), RiftTyrant.attributes().m_22265_());
        e.put(HOLLOW_SAINT.get(), HollowSaint.attributes().m_22265_());
        e.put(CINDER_HUSK.get(), CinderHusk.attributes().m_22265_());
        e.put(MAGMA_HOUND.get(), MagmaHound.attributes().m_22265_());
        e.put(BASALT_SENTINEL.get(), BasaltSentinel.attributes().m_22265_());
        e.put(PYRE_WRAITH.get(), PyreWraith.attributes().m_22265_());
        e.put(CINDER_REGENT.get(), CinderRegent.attributes().m_22265_());
        e.put(IRON_ZEALOT.get(), IronZealot.attributes().m_22265_());
        e.put(BOLT_GUNNER.get(), BoltGunner.attributes().m_22265_());
        e.put(IRON_PENITENT.get(), IronPenitent.attributes().m_22265_());
        e.put(SIEGE_WALKER.get(), SiegeWalker.attributes().m_22265_());
        e.put(IRON_MARSHAL.get(), IronMarshal.attributes().m_22265_());
        e.put(SKITTERLING.get(), Skitterling.attributes().m_22265_());
        e.put(SPINE_DRONE.get(), SpineDrone.attributes().m_22265_());
        e.put(CARAPACE_BRUTE.get(), CarapaceBrute.attributes().m_22265_());
        e.put(VEIL_STALKER.get(), VeilStalker.attributes().m_22265_());
        e.put(BROOD_SOVEREIGN.get(), BroodSovereign.attributes().m_22265_());
        e.put(THORNHOUND.get(), Thornhound.attributes().m_22265_());
        e.put(SPECTRAL_STAG.get(), SpectralStag.attributes().m_22265_());
        e.put(HOLLOW_HUNTSMAN.get(), HollowHuntsman.attributes().m_22265_());
        e.put(MAULKIN.get(), Maulkin.attributes().m_22265_());
        e.put(HUNTMASTER.get(), Huntmaster.attributes().m_22265_());
        e.put(HUSKED_THRALL.get(), HuskedThrall.attributes().m_22265_());
        e.put(WORMCARRIER.get(), Wormcarrier.attributes().m_22265_());
        e.put(PALE_DRINKER.get(), PaleDrinker.attributes().m_22265_());
        e.put(STINGER_REVENANT.get(), StingerRevenant.attributes().m_22265_());
        e.put(HOLLOW_SIRE.get(), HollowSire.attributes().m_22265_());
        e.put(POLTERGEIST.get(), Poltergeist.attributes().m_22265_());
        e.put(ANIMATED_ARMOR.get(), AnimatedArmor.attributes().m_22265_());
        e.put(TOME_MIMIC.get(), TomeMimic.attributes().m_22265_());
        e.put(DETENTION_WARDEN.get(), DetentionWarden.attributes().m_22265_());
        e.put(HOLLOW_HEADMASTER.get(), HollowHeadmaster.attributes().m_22265_());
        e.put(CRYPT_SENTINEL.get(), CryptSentinel.attributes().m_22265_());
        e.put(GLOOM_ACOLYTE.get(), GloomAcolyte.attributes().m_22265_());
        e.put(GRAVE_GHOUL.get(), GraveGhoul.attributes().m_22265_());
        e.put(BONE_COLOSSUS.get(), BoneColossus.attributes().m_22265_());
        e.put(PALLID_REGENT.get(), PallidRegent.attributes().m_22265_());
        e.put(SPORE_HUSK.get(), SporeHusk.attributes().m_22265_());
        e.put(BLIGHT_STALKER.get(), BlightStalker.attributes().m_22265_());
        e.put(BLOOMCASTER.get(), Bloomcaster.attributes().m_22265_());
        e.put(BLIGHTMOTHER.get(), Blightmother.attributes().m_22265_());
        e.put(RIME_GUARD.get(), RimeGuard.attributes().m_22265_());
        e.put(ICE_WRAITH.get(), IceWraith.attributes().m_22265_());
        e.put(SNOW_STALKER.get(), SnowStalker.attributes().m_22265_());
        e.put(RIMEHEART.get(), Rimeheart.attributes().m_22265_());
        e.put(ROOST_DRAKE.get(), RoostDrake.attributes().m_22265_());
        e.put(WYRMLING.get(), Wyrmling.attributes().m_22265_());
        e.put(HOARD_GUARDIAN.get(), HoardGuardian.attributes().m_22265_());
        e.put(ASHWYRM.get(), Ashwyrm.attributes().m_22265_());
        e.put(BRIAR_WOLF.get(), BriarWolf.attributes().m_22265_());
        e.put(THORN_DRYAD.get(), ThornDryad.attributes().m_22265_());
        e.put(MOSS_TROLL.get(), MossTroll.attributes().m_22265_());
        e.put(ANTLER_KING.get(), AntlerKing.attributes().m_22265_());
        // From here the order does not follow the declarations, for example WHITEWIND_MATRIARCH
        // before BANNER_EATER. That is harmless, since the puts are independent of each other.
        e.put(WHITEWIND_MATRIARCH.get(), WhitewindMatriarch.attributes().m_22265_());
        e.put(BANNER_EATER.get(), BannerEater.attributes().m_22265_());
        e.put(ASHEN_WARDEN.get(), AshenWarden.attributes().m_22265_());
        e.put(RIFT_WARDEN.get(), RiftWarden.attributes().m_22265_());
        e.put(EMBER_MAGISTRATE.get(), EmberMagistrate.attributes().m_22265_());
        e.put(VAULT_WARDEN.get(), VaultWarden.attributes().m_22265_());
        e.put(UNSPOOLED.get(), Unspooled.attributes().m_22265_());
        e.put(RELIQUARY_LYNX.get(), ReliquaryLynx.attributes().m_22265_());
        e.put(DUNE_ASP.get(), DuneAsp.attributes().m_22265_());
        e.put(SCARAB_REAVER.get(), ScarabReaver.attributes().m_22265_());
        e.put(MIRAGE_NOMAD.get(), MirageNomad.attributes().m_22265_());
        e.put(CHITIN_SKITTERER.get(), ChitinSkitterer.attributes().m_22265_());
        e.put(STINGER_DRONE.get(), StingerDrone.attributes().m_22265_());
        e.put(CARAPACE_SENTINEL.get(), CarapaceSentinel.attributes().m_22265_());
        e.put(OASIS_COBRA.get(), OasisCobra.attributes().m_22265_());
        e.put(STINGER_REGENT.get(), StingerRegent.attributes().m_22265_());
        e.put(SHARD_SKITTER.get(), ShardSkitter.attributes().m_22265_());
        e.put(GEODE_BRUTE.get(), GeodeBrute.attributes().m_22265_());
        e.put(PRISM_STALKER.get(), PrismStalker.attributes().m_22265_());
        e.put(DEEP_DELVER.get(), DeepDelver.attributes().m_22265_());
        e.put(RUNE_CONSTRUCT.get(), RuneConstruct.attributes().m_22265_());
        e.put(SLAG_BORER.get(), SlagBorer.attributes().m_22265_());
        e.put(BROKEN_HERALD.get(), BrokenHerald.attributes().m_22265_());
        e.put(SHARD_KNIGHT.get(), ShardKnight.attributes().m_22265_());
        e.put(VOID_COURTIER.get(), VoidCourtier.attributes().m_22265_());
        e.put(GEM_QUEEN.get(), GemQueen.attributes().m_22265_());
        e.put(ANVIL_KING.get(), AnvilKing.attributes().m_22265_());
        e.put(HOLLOW_SOVEREIGN.get(), HollowSovereign.attributes().m_22265_());
        e.put(ABYSS_THRALL.get(), AbyssThrall.attributes().m_22265_());
        e.put(ABYSS_HOUND.get(), AbyssHound.attributes().m_22265_());
        e.put(ABYSS_SEER.get(), AbyssSeer.attributes().m_22265_());
        e.put(ABYSS_KNIGHT.get(), AbyssKnight.attributes().m_22265_());
        e.put(SHARD_WRAITH.get(), ShardWraith.attributes().m_22265_());
        e.put(GLASS_STALKER.get(), GlassStalker.attributes().m_22265_());
        e.put(MIRROR_KNIGHT.get(), MirrorKnight.attributes().m_22265_());
        e.put(REFLECTION.get(), Reflection.attributes().m_22265_());
        e.put(SUN_SPRITE.get(), SunSprite.attributes().m_22265_());
        e.put(HALO_GUARD.get(), HaloGuard.attributes().m_22265_());
        e.put(LUMEN_HOUND.get(), LumenHound.attributes().m_22265_());
        e.put(UNSETTING_SUN.get(), UnsettingSun.attributes().m_22265_());
        e.put(DUSK_CREEPER.get(), DuskCreeper.attributes().m_22265_());
        e.put(GLOOM_ARCHER.get(), GloomArcher.attributes().m_22265_());
        e.put(SHADE_HOUND.get(), ShadeHound.attributes().m_22265_());
        e.put(LONG_SHADOW.get(), LongShadow.attributes().m_22265_());
        e.put(CHERUB_SENTINEL.get(), CherubSentinel.attributes().m_22265_());
        e.put(CHOIR_KNIGHT.get(), ChoirKnight.attributes().m_22265_());
        e.put(MARBLE_WARDEN.get(), MarbleWarden.attributes().m_22265_());
        e.put(SERAPH.get(), Seraph.attributes().m_22265_());
        e.put(IMP.get(), Imp.attributes().m_22265_());
        e.put(HELLHOUND.get(), Hellhound.attributes().m_22265_());
        e.put(PIT_BRUTE.get(), PitBrute.attributes().m_22265_());
        e.put(PIT_LORD.get(), PitLord.attributes().m_22265_());
        // From here the classes are written fully qualified, even where an import exists; each is
        // still the same static attributes() call.
        e.put(TIDE_HOPLITE.get(), com.talnolix.rift.entity.TideHoplite.attributes().m_22265_());
        e.put(SIREN_CHANTER.get(), com.talnolix.rift.entity.SirenChanter.attributes().m_22265_());
        e.put(REEF_CRAWLER.get(), com.talnolix.rift.entity.ReefCrawler.attributes().m_22265_());
        e.put(THALASSARCH.get(), com.talnolix.rift.entity.Thalassarch.attributes().m_22265_());
        e.put(OSSIFEX.get(), com.talnolix.rift.entity.Ossifex.attributes().m_22265_());
        e.put(CRIMSON_REAPER.get(), com.talnolix.rift.entity.CrimsonReaper.attributes().m_22265_());
        e.put(STORMSCALE_VIPER.get(), com.talnolix.rift.entity.StormscaleViper.attributes().m_22265_());
        e.put(VEILWING_STALKER.get(), com.talnolix.rift.entity.VeilwingStalker.attributes().m_22265_());
        e.put(GRAVEMANTLE_COLOSSUS.get(), com.talnolix.rift.entity.GravemantleColossus.attributes().m_22265_());
        e.put(AURIC_SQUALL.get(), com.talnolix.rift.entity.AuricSquall.attributes().m_22265_());
        e.put(REEF_GNASHER.get(), com.talnolix.rift.entity.ReefGnasher.attributes().m_22265_());
        e.put(HAMMER_WARDEN.get(), com.talnolix.rift.entity.HammerWarden.attributes().m_22265_());
        e.put(ABYSS_ANGLER.get(), com.talnolix.rift.entity.AbyssalAngler.attributes().m_22265_());
        e.put(MAELSTROM_KRAKEN.get(), com.talnolix.rift.entity.MaelstromKraken.attributes().m_22265_());
        e.put(CHAIN_LEVIATHAN.get(), com.talnolix.rift.entity.ChainLeviathan.attributes().m_22265_());
        e.put(BONE_KNIGHT.get(), com.talnolix.rift.entity.BoneKnight.attributes().m_22265_());
        e.put(VESPER_ACOLYTE.get(), com.talnolix.rift.entity.VesperAcolyte.attributes().m_22265_());
        e.put(GARGOYLE.get(), com.talnolix.rift.entity.Gargoyle.attributes().m_22265_());
        e.put(VALMORROW.get(), com.talnolix.rift.entity.Valmorrow.attributes().m_22265_());
        // The enum-driven types follow. Folk kinds pass their constant to attributes(kind), so
        // each kind can get its own values.
        for (com.talnolix.rift.dream.blight.BlightKind kind
                : com.talnolix.rift.dream.blight.BlightKind.values()) {
            // BLIGHT_FOLK.get(kind) is non-null for every constant because the static block made
            // one entry per value. A constant without a colour row would already have failed class
            // initialization before this handler could run.
            e.put(BLIGHT_FOLK.get(kind).get(), com.talnolix.rift.dream.blight.BlightFolk.attributes(kind).m_22265_());
        }
        for (com.talnolix.rift.dream.tomb.TombKind kind
                : com.talnolix.rift.dream.tomb.TombKind.values()) {
            // Same pattern for the tomb kinds, reading the TOMB_FOLK map filled by its static
            // block.
            e.put(TOMB_FOLK.get(kind).get(), com.talnolix.rift.dream.tomb.TombFolk.attributes(kind).m_22265_());
        }
        for (com.talnolix.rift.dream.school.SchoolKind kind
                : com.talnolix.rift.dream.school.SchoolKind.values()) {
            // Same pattern for the school kinds, reading the SCHOOL_FOLK map.
            e.put(SCHOOL_FOLK.get(kind).get(), com.talnolix.rift.dream.school.SchoolFolk.attributes(kind).m_22265_());
        }
        for (com.talnolix.rift.dream.haven.Role role
                : com.talnolix.rift.dream.haven.Role.values()) {
            // HavenNpc.attributes() takes no role, so every Role type is given the same attribute
            // builder.
            e.put(HAVEN_NPCS.get(role).get(), com.talnolix.rift.dream.haven.HavenNpc.attributes().m_22265_());
        }
        for (com.talnolix.rift.monarch.Monarch m
                : com.talnolix.rift.monarch.Monarch.values()) {
            // Each Monarch puts twice: the NPC with MonarchNpc.attributes(), which takes no
            // argument, and the echo with MonarchEcho.attributes(m), which takes the constant.
            e.put(MONARCH_NPCS.get(m).get(), com.talnolix.rift.monarch.MonarchNpc.attributes().m_22265_());
            e.put(MONARCH_ECHOES.get(m).get(), com.talnolix.rift.monarch.MonarchEcho.attributes(m).m_22265_());
        }
    }

    /**
     * Replaces the spawn placement rules: the Rift Wraith and Rift Tyrant use the
     * default monster rule on the ground, the sea monsters spawn in water on the ocean floor.
     */
    public static void spawnPlacements(SpawnPlacementRegisterEvent e) {
        // The wraith spawns ON_GROUND, measured against the MOTION_BLOCKING_NO_LEAVES heightmap.
        // Operation.REPLACE discards any placement already registered for the type instead of
        // combining predicates with it. Types without a line here, such as TIDE_HOPLITE or
        // REEF_CRAWLER, get no placement from this method.
        e.register(RIFT_WRAITH.get(), SpawnPlacements.Type.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                Monster::m_219013_, SpawnPlacementRegisterEvent.Operation.REPLACE);
        // The tyrant uses the same settings as the wraith.
        e.register(RIFT_TYRANT.get(), SpawnPlacements.Type.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                Monster::m_219013_, SpawnPlacementRegisterEvent.Operation.REPLACE);

        // The kraken and the leviathan use the SeaGiants rule, the others the SeaMonster rule.
        e.register(REEF_GNASHER.get(), SpawnPlacements.Type.IN_WATER,
                Heightmap.Types.OCEAN_FLOOR, SeaMonster::spawnRule, SpawnPlacementRegisterEvent.Operation.REPLACE);
        // HAMMER_WARDEN shares REEF_GNASHER's IN_WATER type, OCEAN_FLOOR heightmap and
        // SeaMonster::spawnRule predicate.
        e.register(HAMMER_WARDEN.get(), SpawnPlacements.Type.IN_WATER,
                Heightmap.Types.OCEAN_FLOOR, SeaMonster::spawnRule, SpawnPlacementRegisterEvent.Operation.REPLACE);
        // ABYSS_ANGLER is the third of the three sea types using SeaMonster::spawnRule.
        e.register(ABYSS_ANGLER.get(), SpawnPlacements.Type.IN_WATER,
                Heightmap.Types.OCEAN_FLOOR, SeaMonster::spawnRule, SpawnPlacementRegisterEvent.Operation.REPLACE);
        // The two larger sea types keep the same IN_WATER type and OCEAN_FLOOR heightmap as the
        // others; only the predicate differs.
        e.register(MAELSTROM_KRAKEN.get(), SpawnPlacements.Type.IN_WATER,
                Heightmap.Types.OCEAN_FLOOR, SeaGiants::spawnRule, SpawnPlacementRegisterEvent.Operation.REPLACE);
        // CHAIN_LEVIATHAN is the last of the seven types placed by this method.
        e.register(CHAIN_LEVIATHAN.get(), SpawnPlacements.Type.IN_WATER,
                Heightmap.Types.OCEAN_FLOOR, SeaGiants::spawnRule, SpawnPlacementRegisterEvent.Operation.REPLACE);
    }

    /**
     * Handler for BuildCreativeModeTabContentsEvent, which Forge fires once per creative tab. The
     * key check limits additions to the one tab CreativeModeTabs.f_256731_; for any other tab the
     * call does nothing. The accept order below is the order in which the eggs appear in that tab.
     */
    public static void tabs(BuildCreativeModeTabContentsEvent e) {
        // Comparing keys with == works because tab keys are shared ResourceKey constants, not
        // rebuilt per event.
        if (e.getTabKey() == CreativeModeTabs.f_256731_) {
            // Each accept receives the RegistryObject as a supplier, so the egg item is read while
            // the tab is built, after item registration has completed.
            e.accept(RIFT_WRAITH_EGG);
            e.accept(RIFT_TYRANT_EGG);
            e.accept(CINDER_HUSK_EGG);
            e.accept(MAGMA_HOUND_EGG);
            e.accept(BASALT_SENTINEL_EGG);
            e.accept(PYRE_WRAITH_EGG);
            e.accept(CINDER_REGENT_EGG);
            e.accept(IRON_ZEALOT_EGG);
            e.accept(BOLT_GUNNER_EGG);
            e.accept(IRON_PENITENT_EGG);
            e.accept(SIEGE_WALKER_EGG);
            // ORBIT_SHIELD has no egg.
            e.accept(IRON_MARSHAL_EGG);
            // The Hive eggs follow IRON_MARSHAL_EGG in the same order as their declarations.
            e.accept(SKITTERLING_EGG);
            e.accept(SPINE_DRONE_EGG);
            e.accept(CARAPACE_BRUTE_EGG);
            e.accept(VEIL_STALKER_EGG);
            e.accept(BROOD_SOVEREIGN_EGG);
            e.accept(THORNHOUND_EGG);
            e.accept(SPECTRAL_STAG_EGG);
            e.accept(HOLLOW_HUNTSMAN_EGG);
            e.accept(MAULKIN_EGG);
            e.accept(HUNTMASTER_EGG);
            e.accept(HUSKED_THRALL_EGG);
            e.accept(WORMCARRIER_EGG);
            e.accept(PALE_DRINKER_EGG);
            e.accept(STINGER_REVENANT_EGG);
            e.accept(HOLLOW_SIRE_EGG);
            e.accept(POLTERGEIST_EGG);
            e.accept(ANIMATED_ARMOR_EGG);
            e.accept(TOME_MIMIC_EGG);
            e.accept(DETENTION_WARDEN_EGG);
            e.accept(HOLLOW_HEADMASTER_EGG);
            e.accept(CRYPT_SENTINEL_EGG);
            e.accept(GLOOM_ACOLYTE_EGG);
            e.accept(GRAVE_GHOUL_EGG);
            e.accept(BONE_COLOSSUS_EGG);
            e.accept(PALLID_REGENT_EGG);
            // The Blight band eggs are listed here, right after PALLID_REGENT_EGG, although they
            // are declared after the Abyss band.
            e.accept(SPORE_HUSK_EGG);
            e.accept(BLIGHT_STALKER_EGG);
            e.accept(BLOOMCASTER_EGG);
            e.accept(BLIGHTMOTHER_EGG);
            e.accept(RIME_GUARD_EGG);
            e.accept(ICE_WRAITH_EGG);
            e.accept(SNOW_STALKER_EGG);
            e.accept(RIMEHEART_EGG);
            e.accept(ROOST_DRAKE_EGG);
            e.accept(WYRMLING_EGG);
            e.accept(HOARD_GUARDIAN_EGG);
            e.accept(ASHWYRM_EGG);
            e.accept(BRIAR_WOLF_EGG);
            e.accept(THORN_DRYAD_EGG);
            e.accept(MOSS_TROLL_EGG);
            e.accept(ANTLER_KING_EGG);
            // From here to RELIQUARY_LYNX_EGG the eggs appear in the reverse of their declaration
            // order. EMBER_MAGISTRATE, for example, is declared before RIFT_WARDEN and
            // ASHEN_WARDEN but is listed after them.
            e.accept(WHITEWIND_MATRIARCH_EGG);
            e.accept(BANNER_EATER_EGG);
            e.accept(ASHEN_WARDEN_EGG);
            e.accept(RIFT_WARDEN_EGG);
            e.accept(EMBER_MAGISTRATE_EGG);
            e.accept(VAULT_WARDEN_EGG);
            e.accept(UNSPOOLED_EGG);
            e.accept(RELIQUARY_LYNX_EGG);
            e.accept(DUNE_ASP_EGG);
            e.accept(SCARAB_REAVER_EGG);
            e.accept(MIRAGE_NOMAD_EGG);
            e.accept(CHITIN_SKITTERER_EGG);
            e.accept(STINGER_DRONE_EGG);
            e.accept(CARAPACE_SENTINEL_EGG);
            e.accept(OASIS_COBRA_EGG);
            e.accept(STINGER_REGENT_EGG);
            // The Crystal band eggs are listed after the stinger regent, not after the Briar band
            // they follow in the declarations.
            e.accept(SHARD_SKITTER_EGG);
            e.accept(GEODE_BRUTE_EGG);
            e.accept(PRISM_STALKER_EGG);
            e.accept(DEEP_DELVER_EGG);
            e.accept(RUNE_CONSTRUCT_EGG);
            e.accept(SLAG_BORER_EGG);
            e.accept(BROKEN_HERALD_EGG);
            e.accept(SHARD_KNIGHT_EGG);
            e.accept(VOID_COURTIER_EGG);
            e.accept(GEM_QUEEN_EGG);
            e.accept(ANVIL_KING_EGG);
            e.accept(HOLLOW_SOVEREIGN_EGG);
            e.accept(ABYSS_THRALL_EGG);
            e.accept(ABYSS_HOUND_EGG);
            e.accept(ABYSS_SEER_EGG);
            e.accept(ABYSS_KNIGHT_EGG);
            e.accept(SHARD_WRAITH_EGG);
            e.accept(GLASS_STALKER_EGG);
            e.accept(MIRROR_KNIGHT_EGG);
            e.accept(REFLECTION_EGG);
            e.accept(SUN_SPRITE_EGG);
            e.accept(HALO_GUARD_EGG);
            e.accept(LUMEN_HOUND_EGG);
            e.accept(UNSETTING_SUN_EGG);
            e.accept(DUSK_CREEPER_EGG);
            e.accept(GLOOM_ARCHER_EGG);
            e.accept(SHADE_HOUND_EGG);
            e.accept(LONG_SHADOW_EGG);
            e.accept(CHERUB_SENTINEL_EGG);
            e.accept(CHOIR_KNIGHT_EGG);
            e.accept(MARBLE_WARDEN_EGG);
            e.accept(SERAPH_EGG);
            e.accept(IMP_EGG);
            e.accept(HELLHOUND_EGG);
            e.accept(PIT_BRUTE_EGG);
            e.accept(PIT_LORD_EGG);
            // TIDE_HOPLITE_EGG starts the run of eggs whose entity classes are written fully
            // qualified above; the tab treats them no differently.
            e.accept(TIDE_HOPLITE_EGG);
            e.accept(SIREN_CHANTER_EGG);
            e.accept(REEF_CRAWLER_EGG);
            e.accept(THALASSARCH_EGG);
            e.accept(OSSIFEX_EGG);
            e.accept(CRIMSON_REAPER_EGG);
            // The large-boss eggs come before the sea monster eggs here, the reverse of their
            // section order in the declarations.
            e.accept(STORMSCALE_VIPER_EGG);
            e.accept(VEILWING_STALKER_EGG);
            e.accept(GRAVEMANTLE_COLOSSUS_EGG);
            e.accept(AURIC_SQUALL_EGG);
            e.accept(REEF_GNASHER_EGG);
            e.accept(HAMMER_WARDEN_EGG);
            e.accept(ABYSS_ANGLER_EGG);
            e.accept(MAELSTROM_KRAKEN_EGG);
            e.accept(CHAIN_LEVIATHAN_EGG);
            e.accept(BONE_KNIGHT_EGG);
            e.accept(VESPER_ACOLYTE_EGG);
            e.accept(GARGOYLE_EGG);
            e.accept(VALMORROW_EGG);
            // The enum-driven lists follow the hand-written eggs: blight first, then tomb, school,
            // monarch and haven. That is not their declaration order, in which school comes before
            // tomb and blight. Each list was filled during class initialization, so it is complete
            // by the time this handler runs.
            BLIGHT_EGGS.forEach(e::accept);
            TOMB_EGGS.forEach(e::accept);
            SCHOOL_EGGS.forEach(e::accept);
            // MONARCH_EGGS adds two eggs per monarch, each NPC egg directly followed by its echo
            // egg.
            MONARCH_EGGS.forEach(e::accept);
            // HAVEN_EGGS is last, so the egg of any new Role constant lands at the very end of the
            // tab.
            HAVEN_EGGS.forEach(e::accept);
        }
    }
}
