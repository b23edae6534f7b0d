/*
 * Declares every custom entity type of the mod through one DeferredRegister and then answers two
 * mod-bus events for those types. Each static field holds a RegistryObject whose supplier builds
 * the EntityType only when the entity registry is filled, so until then the fields are handles
 * rather than finished types. Hand-written entries name a constructor and chain builder calls,
 * while the gateMob, southMob and sixthMob helpers build whole families from one class plus a Kind
 * value. registerAttributes later gives each of the 44 registered types an attribute set, and
 * registerSpawnPlacements attaches ground spawn rules to the three hellhound types only.
 */
package com.talnolix.registry;

import com.talnolix.TalnoLix;
import com.talnolix.entity.ArgentEmperor;
import com.talnolix.entity.AtomicSovereign;
import com.talnolix.entity.AzureEikon;
import com.talnolix.entity.DuatJackal;
import com.talnolix.entity.EclipseTyrant;
import com.talnolix.entity.FrenzyHeraldBoss;
import com.talnolix.entity.FrozenDead;
import com.talnolix.entity.GMutant;
import com.talnolix.entity.GloamHound;
import com.talnolix.entity.Guard;
import com.talnolix.entity.HauntBoss;
import com.talnolix.entity.HellHound;
import com.talnolix.entity.HornedBeast;
import com.talnolix.entity.LanternHost;
import com.talnolix.entity.MemoryVendor;
import com.talnolix.entity.PaleArcher;
import com.talnolix.entity.Quartermaster;
import com.talnolix.entity.RimeOwl;
import com.talnolix.entity.Saint;
import com.talnolix.entity.ShadowCompanion;
import com.talnolix.entity.ShadowStalker;
import com.talnolix.entity.StarvingHound;
import com.talnolix.entity.Threadmender;
import com.talnolix.entity.VermilionEmperor;
import com.talnolix.gate.GateMob;
import com.talnolix.kaiju.AurumHydra;
import com.talnolix.kaiju.CrimsonRuinator;
import com.talnolix.kaiju.VerdantLeviathan;
import com.talnolix.sixth.SixthMob;
import com.talnolix.south.SouthMob;

import java.util.List;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.event.entity.SpawnPlacementRegisterEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** Entity type + spawn-placement registration. */
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class ModEntities {

    /**
     * Must stay the first static field. Static fields initialize in textual order, and every field
     * below calls ENTITIES.register while the class initializes, including those built through the
     * helper methods. A register declared lower would still be null at that point. Its namespace
     * string matches the modid in the subscriber annotation above, so the types and the event
     * handlers belong to the same mod.
     */
    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "shadowslave");

    /**
     * The builder chain runs inside the supplier, not here. register only records the name and the
     * supplier, and the EntityType is created when the entity registry is populated, so calling
     * get() on this field earlier fails.
     */
    public static final RegistryObject<EntityType<StarvingHound>> STARVING_HOUND = ENTITIES.register(
            "starving_hound",
            () -> EntityType.Builder.m_20704_(StarvingHound::new, MobCategory.MONSTER)
                    .m_20699_(0.6F, 0.85F)
                    .m_20702_(10)
                    .m_20712_(TalnoLix.id("starving_hound").toString())
    );

    /**
     * The three hellhound types share the HellHound class and differ only in the third constructor
     * argument (1, 2 or 3) and in the values given to the builder calls. The same number goes to
     * HellHound.createAttributes in registerAttributes, so changing one place without the other
     * leaves a type built with one number but given another number's attributes. The explicit
     * <HellHound> witness is needed because an implicitly typed lambda gives Java no type to infer
     * the builder's parameter from.
     */
    public static final RegistryObject<EntityType<HellHound>> HELLHOUND = ENTITIES.register(
            "hellhound",
            () -> EntityType.Builder.<HellHound>m_20704_((t, l) -> new HellHound(t, l, 1), MobCategory.MONSTER)
                    .m_20699_(0.8F, 1.15F)
                    .m_20719_()
                    .m_20702_(10)
                    .m_20712_(TalnoLix.id("hellhound").toString())
    );
    /**
     * Passes 2 to the constructor. Compared with the single hound, its m_20699_ arguments rise
     * from 0.8 and 1.15 to 1.1 and 1.5, while m_20702_ stays at 10.
     */
    public static final RegistryObject<EntityType<HellHound>> HELLHOUND_TWIN = ENTITIES.register(
            "hellhound_twin",
            () -> EntityType.Builder.<HellHound>m_20704_((t, l) -> new HellHound(t, l, 2), MobCategory.MONSTER)
                    .m_20699_(1.1F, 1.5F)
                    .m_20719_()
                    .m_20702_(10)
                    .m_20712_(TalnoLix.id("hellhound_twin").toString())
    );
    /**
     * Passes 3 to the constructor, and it is the only hellhound entry that gives m_20702_ 12
     * instead of 10.
     */
    public static final RegistryObject<EntityType<HellHound>> HELLHOUND_TRIPLE = ENTITIES.register(
            "hellhound_triple",
            () -> EntityType.Builder.<HellHound>m_20704_((t, l) -> new HellHound(t, l, 3), MobCategory.MONSTER)
                    .m_20699_(1.5F, 2.0F)
                    .m_20719_()
                    .m_20702_(12)
                    .m_20712_(TalnoLix.id("hellhound_triple").toString())
    );

    // ========================================================================
    //  Act I — the Northern Tribes
    // ========================================================================

    public static final RegistryObject<EntityType<FrozenDead>> FROZEN_DEAD = ENTITIES.register(
            "frozen_dead",
            () -> EntityType.Builder.m_20704_(FrozenDead::new, MobCategory.MONSTER)
                    .m_20699_(0.6F, 1.99F)
                    .m_20702_(8)
                    .m_20712_(TalnoLix.id("frozen_dead").toString())
    );
    /**
     * The id passed to register and the one passed to TalnoLix.id are written twice in each
     * entry and must be kept identical when renaming.
     */
    public static final RegistryObject<EntityType<HornedBeast>> HORNED_BEAST = ENTITIES.register(
            "horned_beast",
            () -> EntityType.Builder.m_20704_(HornedBeast::new, MobCategory.MONSTER)
                    .m_20699_(2.5F, 2.85F)
                    .m_20702_(10)
                    .m_20712_(TalnoLix.id("horned_beast").toString())
    );
    public static final RegistryObject<EntityType<ShadowStalker>> SHADOW_STALKER = ENTITIES.register(
            "shadow_stalker",
            () -> EntityType.Builder.m_20704_(ShadowStalker::new, MobCategory.MONSTER)
                    .m_20699_(0.6F, 2.6F)
                    .m_20702_(10)
                    .m_20712_(TalnoLix.id("shadow_stalker").toString())
    );
    public static final RegistryObject<EntityType<EclipseTyrant>> ECLIPSE_TYRANT = ENTITIES.register(
            "eclipse_tyrant",
            () -> EntityType.Builder.m_20704_(EclipseTyrant::new, MobCategory.MONSTER)
                    .m_20699_(3.4F, 3.6F)
                    .m_20702_(16)
                    .m_20712_(TalnoLix.id("eclipse_tyrant").toString())
    );

    // ========================================================================
    //  Act II — the Tiamat Empire
    // ========================================================================

    public static final RegistryObject<EntityType<FrenzyHeraldBoss>> FRENZY_HERALD = ENTITIES.register(
            "frenzy_herald",
            () -> EntityType.Builder.m_20704_(FrenzyHeraldBoss::new, MobCategory.MONSTER)
                    .m_20699_(3.0F, 3.8F)
                    .m_20702_(16)
                    .m_20712_(TalnoLix.id("frenzy_herald").toString())
    );
    /**
     * LANTERN_HOST and HAUNT_BOSS are the only entries whose chain calls m_20716_, each time right
     * after m_20719_.
     */
    public static final RegistryObject<EntityType<LanternHost>> LANTERN_HOST = ENTITIES.register(
            "lantern_host",
            () -> EntityType.Builder.m_20704_(LanternHost::new, MobCategory.MONSTER)
                    .m_20699_(1.0F, 3.2F)
                    .m_20719_().m_20716_()
                    .m_20702_(16)
                    .m_20712_(TalnoLix.id("lantern_host").toString())
    );
    /**
     * Registered under MobCategory.MISC, while the other Act II combat entries use MONSTER. The
     * category is fixed when the type is built and decides which spawn category the type counts
     * toward.
     */
    public static final RegistryObject<EntityType<HauntBoss>> HAUNT_BOSS = ENTITIES.register(
            "haunt_boss",
            () -> EntityType.Builder.m_20704_(HauntBoss::new, MobCategory.MISC)
                    .m_20699_(0.7F, 2.1F)
                    .m_20719_().m_20716_()
                    .m_20702_(16)
                    .m_20712_(TalnoLix.id("haunt_boss").toString())
    );
    /**
     * Calls m_20719_, which ARGENT_EMPEROR below does not, even though both use 16 for m_20702_
     * and the same first m_20699_ value of 1.6.
     */
    public static final RegistryObject<EntityType<VermilionEmperor>> VERMILION_EMPEROR = ENTITIES.register(
            "vermilion_emperor",
            () -> EntityType.Builder.m_20704_(VermilionEmperor::new, MobCategory.MONSTER)
                    .m_20699_(1.6F, 4.2F)
                    .m_20719_()
                    .m_20702_(16)
                    .m_20712_(TalnoLix.id("vermilion_emperor").toString())
    );
    /**
     * Differs from VERMILION_EMPEROR only in its constructor, in the second m_20699_ value (4.4
     * against 4.2) and in leaving out m_20719_.
     */
    public static final RegistryObject<EntityType<ArgentEmperor>> ARGENT_EMPEROR = ENTITIES.register(
            "argent_emperor",
            () -> EntityType.Builder.m_20704_(ArgentEmperor::new, MobCategory.MONSTER)
                    .m_20699_(1.6F, 4.4F)
                    .m_20702_(16)
                    .m_20712_(TalnoLix.id("argent_emperor").toString())
    );

    /**
     * MEMORY_VENDOR and THREADMENDER use MobCategory.MISC, as does every Act III entry from SAINT
     * through TRANSCENDENT_GUARD.
     */
    public static final RegistryObject<EntityType<MemoryVendor>> MEMORY_VENDOR = ENTITIES.register(
            "memory_vendor",
            () -> EntityType.Builder.m_20704_(MemoryVendor::new, MobCategory.MISC)
                    .m_20699_(0.6F, 1.95F)
                    .m_20702_(10)
                    .m_20712_(TalnoLix.id("memory_vendor").toString())
    );
    /**
     * The registered name and the TalnoLix.id argument are the same literal here, as in every
     * hand-written entry.
     */
    public static final RegistryObject<EntityType<Threadmender>> THREADMENDER = ENTITIES.register(
            "threadmender",
            () -> EntityType.Builder.m_20704_(Threadmender::new, MobCategory.MISC)
                    .m_20699_(0.7F, 2.2F)
                    .m_20702_(10)
                    .m_20712_(TalnoLix.id("threadmender").toString())
    );

    // ========================================================================
    //  Act III — Vesper's mercy
    // ========================================================================

    public static final RegistryObject<EntityType<Saint>> SAINT = ENTITIES.register(
            "saint",
            () -> EntityType.Builder.m_20704_(Saint::new, MobCategory.MISC)
                    .m_20699_(0.6F, 2.05F)
                    .m_20702_(10)
                    .m_20712_(TalnoLix.id("saint").toString())
    );

    /**
     * Like the other Act III entries up to TRANSCENDENT_GUARD, it is registered as MISC and uses
     * 10 for m_20702_.
     */
    public static final RegistryObject<EntityType<GloamHound>> GLOAM_HOUND = ENTITIES.register(
            "gloam_hound",
            () -> EntityType.Builder.m_20704_(GloamHound::new, MobCategory.MISC)
                    .m_20699_(0.9F, 1.15F)
                    .m_20702_(10)
                    .m_20712_(TalnoLix.id("gloam_hound").toString())
    );
    public static final RegistryObject<EntityType<PaleArcher>> PALE_ARCHER = ENTITIES.register(
            "pale_archer",
            () -> EntityType.Builder.m_20704_(PaleArcher::new, MobCategory.MISC)
                    .m_20699_(0.6F, 2.1F)
                    .m_20702_(10)
                    .m_20712_(TalnoLix.id("pale_archer").toString())
    );
    public static final RegistryObject<EntityType<DuatJackal>> DUAT_JACKAL = ENTITIES.register(
            "duat_jackal",
            () -> EntityType.Builder.m_20704_(DuatJackal::new, MobCategory.MISC)
                    .m_20699_(0.8F, 1.2F)
                    .m_20702_(10)
                    .m_20712_(TalnoLix.id("duat_jackal").toString())
    );
    /**
     * Its attributes come from RimeOwl.createAttributes in registerAttributes, the same pattern
     * used by GloamHound, PaleArcher, DuatJackal and AzureEikon.
     */
    public static final RegistryObject<EntityType<RimeOwl>> RIME_OWL = ENTITIES.register(
            "rime_owl",
            () -> EntityType.Builder.m_20704_(RimeOwl::new, MobCategory.MISC)
                    .m_20699_(0.8F, 1.5F)
                    .m_20702_(10)
                    .m_20712_(TalnoLix.id("rime_owl").toString())
    );
    /**
     * AZURE_EIKON and HAUNT_BOSS are the MISC entries whose chain calls m_20719_. Here the first
     * m_20699_ argument (3.0) is larger than the second (2.6), as in SHARDBACK.
     */
    public static final RegistryObject<EntityType<AzureEikon>> AZURE_EIKON = ENTITIES.register(
            "azure_eikon",
            () -> EntityType.Builder.m_20704_(AzureEikon::new, MobCategory.MISC)
                    .m_20699_(3.0F, 2.6F)
                    .m_20719_()
                    .m_20702_(10)
                    .m_20712_(TalnoLix.id("azure_eikon").toString())
    );
    /**
     * Registered under MISC. Its attributes come from ShadowCompanion.createShadowAttributes
     * rather than a method named createAttributes, so a search for one name alone misses it.
     */
    public static final RegistryObject<EntityType<ShadowCompanion>> SHADOW_COMPANION = ENTITIES.register(
            "shadow_companion",
            () -> EntityType.Builder.m_20704_(ShadowCompanion::new, MobCategory.MISC)
                    .m_20699_(0.6F, 1.8F)
                    .m_20702_(10)
                    .m_20712_(TalnoLix.id("shadow_companion").toString())
    );
    /**
     * Uses the same m_20699_ values (0.6, 1.95) as MEMORY_VENDOR and AWAKENED_GUARD.
     */
    public static final RegistryObject<EntityType<Quartermaster>> QUARTERMASTER = ENTITIES.register(
            "quartermaster",
            () -> EntityType.Builder.m_20704_(Quartermaster::new, MobCategory.MISC)
                    .m_20699_(0.6F, 1.95F)
                    .m_20702_(10)
                    .m_20712_(TalnoLix.id("quartermaster").toString())
    );
    /**
     * Both guard types are built by Guard::new with the same constructor. What separates them is
     * the registered name, the m_20699_ values and the attribute set chosen in registerAttributes:
     * createAwakenedAttributes here and createTranscendentAttributes for the next entry.
     */
    public static final RegistryObject<EntityType<Guard>> AWAKENED_GUARD = ENTITIES.register(
            "awakened_guard",
            () -> EntityType.Builder.m_20704_(Guard::new, MobCategory.MISC)
                    .m_20699_(0.6F, 1.95F)
                    .m_20702_(10)
                    .m_20712_(TalnoLix.id("awakened_guard").toString())
    );
    /**
     * Its only builder difference from AWAKENED_GUARD is the m_20699_ pair, 0.65 and 2.05 instead
     * of 0.6 and 1.95.
     */
    public static final RegistryObject<EntityType<Guard>> TRANSCENDENT_GUARD = ENTITIES.register(
            "transcendent_guard",
            () -> EntityType.Builder.m_20704_(Guard::new, MobCategory.MISC)
                    .m_20699_(0.65F, 2.05F)
                    .m_20702_(10)
                    .m_20712_(TalnoLix.id("transcendent_guard").toString())
    );

    /**
     * Passes the same value, 1.0, as both m_20699_ arguments, and is registered as MONSTER unlike
     * the surrounding MISC entries.
     */
    public static final RegistryObject<EntityType<GMutant>> G_MUTANT = ENTITIES.register(
            "g_mutant",
            () -> EntityType.Builder.m_20704_(GMutant::new, MobCategory.MONSTER)
                    .m_20699_(1.0F, 1.0F)
                    .m_20702_(10)
                    .m_20712_(TalnoLix.id("g_mutant").toString())
    );
    /**
     * Uses the same m_20699_ values as SOUTHERN_TITAN (3.0 and 8.0), but it adds m_20719_, which
     * southMob never calls.
     */
    public static final RegistryObject<EntityType<AtomicSovereign>> ATOMIC_SOVEREIGN = ENTITIES.register(
            "atomic_sovereign",
            () -> EntityType.Builder.m_20704_(AtomicSovereign::new, MobCategory.MONSTER)
                    .m_20699_(3.0F, 8.0F)
                    .m_20719_()
                    .m_20702_(16)
                    .m_20712_(TalnoLix.id("atomic_sovereign").toString())
    );

    // ========================================================================
    //  Act III — the Kaiju Gods
    // ========================================================================

    public static final RegistryObject<EntityType<AurumHydra>> AURUM_HYDRA = ENTITIES.register(
            "aurum_hydra",
            () -> EntityType.Builder.m_20704_(AurumHydra::new, MobCategory.MONSTER)
                    .m_20699_(3.5F, 6.0F)
                    .m_20719_()
                    .m_20702_(16)
                    .m_20712_(TalnoLix.id("aurum_hydra").toString())
    );
    /**
     * AURUM_HYDRA and CRIMSON_RUINATOR call m_20719_, while VERDANT_LEVIATHAN, the third Kaiju
     * entry, leaves it out.
     */
    public static final RegistryObject<EntityType<CrimsonRuinator>> CRIMSON_RUINATOR = ENTITIES.register(
            "crimson_ruinator",
            () -> EntityType.Builder.m_20704_(CrimsonRuinator::new, MobCategory.MONSTER)
                    .m_20699_(2.6F, 6.0F)
                    .m_20719_()
                    .m_20702_(16)
                    .m_20712_(TalnoLix.id("crimson_ruinator").toString())
    );
    /**
     * Has the largest first m_20699_ value in the file (4.0) and uses 16 for m_20702_ like the
     * other Kaiju entries.
     */
    public static final RegistryObject<EntityType<VerdantLeviathan>> VERDANT_LEVIATHAN = ENTITIES.register(
            "verdant_leviathan",
            () -> EntityType.Builder.m_20704_(VerdantLeviathan::new, MobCategory.MONSTER)
                    .m_20699_(4.0F, 5.0F)
                    .m_20702_(16)
                    .m_20712_(TalnoLix.id("verdant_leviathan").toString())
    );
    // ========================================================================
    //  Gate stratum
    // ========================================================================

    public static final RegistryObject<EntityType<GateMob>> RIFTMAW =
            gateMob("riftmaw", GateMob.Kind.RIFTMAW, 0.9F, 1.0F);
    /**
     * Each gate field fixes its id, its Kind and the two floats in one helper call, so the Kind
     * chosen here decides both the constructor argument and, through kind.boss, the m_20702_
     * value.
     */
    public static final RegistryObject<EntityType<GateMob>> SHARDBACK =
            gateMob("shardback", GateMob.Kind.SHARDBACK, 1.4F, 0.9F);
    public static final RegistryObject<EntityType<GateMob>> GATEBOUND =
            gateMob("gatebound", GateMob.Kind.GATEBOUND, 0.7F, 2.3F);
    /**
     * Whether this type gets 16 or 10 for m_20702_ depends on GateMob.Kind.GATE_LORD.boss, not on
     * anything written here.
     */
    public static final RegistryObject<EntityType<GateMob>> GATE_LORD =
            gateMob("gate_lord", GateMob.Kind.GATE_LORD, 1.6F, 4.0F);

    // ========================================================================
    //  Southern stratum — mobs + boss as SouthMob kinds
    // ========================================================================

    public static final RegistryObject<EntityType<SouthMob>> FROST_CARRION =
            southMob("frost_carrion", SouthMob.Kind.FROST_CARRION, 0.9F, 1.1F);
    /**
     * Every southern field goes through southMob, so none of them call m_20719_.
     */
    public static final RegistryObject<EntityType<SouthMob>> HOARFANG =
            southMob("hoarfang", SouthMob.Kind.HOARFANG, 1.0F, 1.3F);
    public static final RegistryObject<EntityType<SouthMob>> FROZEN_LEGIONNAIRE =
            southMob("frozen_legionnaire", SouthMob.Kind.FROZEN_LEGIONNAIRE, 0.6F, 1.95F);
    public static final RegistryObject<EntityType<SouthMob>> RIME_CAPTAIN =
            southMob("rime_captain", SouthMob.Kind.RIME_CAPTAIN, 0.7F, 2.1F);
    /**
     * The kinds' boss flags, not the field order, decide which southern types get the boss value
     * 16; the order here only sets the order in which they are registered.
     */
    public static final RegistryObject<EntityType<SouthMob>> CARRION_QUEEN =
            southMob("carrion_queen", SouthMob.Kind.CARRION_QUEEN, 2.0F, 2.2F);
    public static final RegistryObject<EntityType<SouthMob>> FROZEN_GENERAL =
            southMob("frozen_general", SouthMob.Kind.FROZEN_GENERAL, 1.2F, 3.4F);
    /**
     * Uses the same two m_20699_ values as ATOMIC_SOVEREIGN, but it is built through southMob, so
     * it has no m_20719_ call.
     */
    public static final RegistryObject<EntityType<SouthMob>> SOUTHERN_TITAN =
            southMob("southern_titan", SouthMob.Kind.SOUTHERN_TITAN, 3.0F, 8.0F);


    // ========================================================================
    //  Sixth stratum
    // ========================================================================

    public static final RegistryObject<EntityType<SixthMob>> GODSPAWN =
            sixthMob("godspawn", SixthMob.Kind.GODSPAWN, 0.9F, 2.0F);
    /**
     * Each sixth-stratum type is built by sixthMob, so it always includes m_20719_, unlike the
     * gate and southern families.
     */
    public static final RegistryObject<EntityType<SixthMob>> DIVINE_HUSK =
            sixthMob("divine_husk", SixthMob.Kind.DIVINE_HUSK, 0.8F, 2.4F);
    /**
     * Gets 16 or 10 for m_20702_ according to SixthMob.Kind.LAST_GOD.boss.
     */
    public static final RegistryObject<EntityType<SixthMob>> LAST_GOD =
            sixthMob("last_god", SixthMob.Kind.LAST_GOD, 2.4F, 7.0F);

    /**
     * Registers one SixthMob type. The lambda captures kind, so every entity this type creates
     * gets the same Kind, and the kind's boss flag picks 16 or 10 for m_20702_: a Kind whose boss
     * is true yields 16. Unlike southMob and gateMob, the chain also calls m_20719_. The one id
     * parameter feeds both register and TalnoLix.id, so the two copies cannot drift apart as they
     * can in the hand-written entries.
     */
    private static RegistryObject<EntityType<SixthMob>> sixthMob(
            String id, SixthMob.Kind kind, float w, float h) {
        // The <SixthMob> witness pins the builder's type, because the implicitly typed constructor
        // lambda gives the compiler nothing to infer it from.
        return ENTITIES.register(id, () -> EntityType.Builder.<SixthMob>m_20704_(
                (t, l) -> new SixthMob(t, l, kind), MobCategory.MONSTER)
                .m_20699_(w, h).m_20719_().m_20702_(kind.boss ? 16 : 10)
                .m_20712_(TalnoLix.id(id).toString()));
    }

    /**
     * Same shape as sixthMob, including the boss-driven choice between 16 and 10, but the chain
     * calls only m_20699_, m_20702_ and m_20712_.
     */
    private static RegistryObject<EntityType<SouthMob>> southMob(
            String id, SouthMob.Kind kind, float w, float h) {
        return ENTITIES.register(id, () -> EntityType.Builder.<SouthMob>m_20704_(
                (t, l) -> new SouthMob(t, l, kind), MobCategory.MONSTER)
                .m_20699_(w, h).m_20702_(kind.boss ? 16 : 10)
                .m_20712_(TalnoLix.id(id).toString()));
    }

    /**
     * Same shape as southMob for GateMob. The Kind is captured by the constructor lambda here and
     * named again in registerAttributes, so a type and its attributes match only while both places
     * use the same constant.
     */
    private static RegistryObject<EntityType<GateMob>> gateMob(
            String id, GateMob.Kind kind, float w, float h) {
        return ENTITIES.register(id, () -> EntityType.Builder.<GateMob>m_20704_(
                (t, l) -> new GateMob(t, l, kind), MobCategory.MONSTER)
                .m_20699_(w, h).m_20702_(kind.boss ? 16 : 10)
                .m_20712_(TalnoLix.id(id).toString()));
    }

    /**
     * Runs on the mod bus after the entity registry has been filled, which is why get() can be
     * called on every field here. Each of the 44 registered types has exactly one put. Forge
     * expects an attribute set for each living entity type, so a type added above without a line
     * here would have none. m_22265_ is called on each returned builder to produce the value that
     * put stores.
     */
    @SubscribeEvent
    public static void registerAttributes(EntityAttributeCreationEvent event) {
        // The gate, southern and sixth types take their attributes from the same Kind constants
        // their constructor lambdas capture, through Kind.attributes() rather than a static method
        // on the entity class.
        event.put(RIFTMAW.get(), GateMob.Kind.RIFTMAW.attributes().m_22265_());
        event.put(SHARDBACK.get(), GateMob.Kind.SHARDBACK.attributes().m_22265_());
        event.put(GATEBOUND.get(), GateMob.Kind.GATEBOUND.attributes().m_22265_());
        event.put(GATE_LORD.get(), GateMob.Kind.GATE_LORD.attributes().m_22265_());
        event.put(FROST_CARRION.get(), SouthMob.Kind.FROST_CARRION.attributes().m_22265_());
        event.put(HOARFANG.get(), SouthMob.Kind.HOARFANG.attributes().m_22265_());
        event.put(FROZEN_LEGIONNAIRE.get(), SouthMob.Kind.FROZEN_LEGIONNAIRE.attributes().m_22265_());
        event.put(RIME_CAPTAIN.get(), SouthMob.Kind.RIME_CAPTAIN.attributes().m_22265_());
        event.put(CARRION_QUEEN.get(), SouthMob.Kind.CARRION_QUEEN.attributes().m_22265_());
        event.put(FROZEN_GENERAL.get(), SouthMob.Kind.FROZEN_GENERAL.attributes().m_22265_());
        event.put(SOUTHERN_TITAN.get(), SouthMob.Kind.SOUTHERN_TITAN.attributes().m_22265_());
        event.put(GODSPAWN.get(), SixthMob.Kind.GODSPAWN.attributes().m_22265_());
        event.put(DIVINE_HUSK.get(), SixthMob.Kind.DIVINE_HUSK.attributes().m_22265_());
        event.put(LAST_GOD.get(), SixthMob.Kind.LAST_GOD.attributes().m_22265_());
        // Both guard types share the Guard class, so the attribute method is the only place here
        // that tells them apart.
        event.put(AWAKENED_GUARD.get(), Guard.createAwakenedAttributes().m_22265_());
        event.put(TRANSCENDENT_GUARD.get(), Guard.createTranscendentAttributes().m_22265_());
        event.put(QUARTERMASTER.get(), Quartermaster.createQuartermasterAttributes().m_22265_());
        // ShadowCompanion, Quartermaster and the guards each use a method with its own name, so
        // these lines cannot be rewritten as a loop over one method.
        event.put(SHADOW_COMPANION.get(), ShadowCompanion.createShadowAttributes().m_22265_());
        event.put(GLOAM_HOUND.get(), GloamHound.createAttributes().m_22265_());
        event.put(PALE_ARCHER.get(), PaleArcher.createAttributes().m_22265_());
        event.put(DUAT_JACKAL.get(), DuatJackal.createAttributes().m_22265_());
        event.put(RIME_OWL.get(), RimeOwl.createAttributes().m_22265_());
        event.put(AZURE_EIKON.get(), AzureEikon.createAttributes().m_22265_());
        event.put(STARVING_HOUND.get(), StarvingHound.createHoundAttributes().m_22265_());
        // The arguments 1, 2 and 3 must match the numbers passed to the HellHound constructor in
        // the three hellhound suppliers.
        event.put(HELLHOUND.get(), HellHound.createAttributes(1).m_22265_());
        event.put(HELLHOUND_TWIN.get(), HellHound.createAttributes(2).m_22265_());
        event.put(HELLHOUND_TRIPLE.get(), HellHound.createAttributes(3).m_22265_());
        event.put(FROZEN_DEAD.get(), FrozenDead.createFrozenDeadAttributes().m_22265_());
        event.put(HORNED_BEAST.get(), HornedBeast.createBeastAttributes().m_22265_());
        event.put(SHADOW_STALKER.get(), ShadowStalker.createStalkerAttributes().m_22265_());
        event.put(ECLIPSE_TYRANT.get(), EclipseTyrant.createTyrantAttributes().m_22265_());
        event.put(FRENZY_HERALD.get(), FrenzyHeraldBoss.createHeraldAttributes().m_22265_());
        event.put(VERMILION_EMPEROR.get(), VermilionEmperor.createAttributes().m_22265_());
        event.put(LANTERN_HOST.get(), LanternHost.createAttributes().m_22265_());
        event.put(HAUNT_BOSS.get(), HauntBoss.createAttributes().m_22265_());
        event.put(ARGENT_EMPEROR.get(), ArgentEmperor.createAttributes().m_22265_());
        event.put(MEMORY_VENDOR.get(), MemoryVendor.createVendorAttributes().m_22265_());
        event.put(THREADMENDER.get(), Threadmender.createAttributes().m_22265_());
        event.put(SAINT.get(), Saint.createSaintAttributes().m_22265_());
        event.put(G_MUTANT.get(), GMutant.createAttributes().m_22265_());
        event.put(ATOMIC_SOVEREIGN.get(), AtomicSovereign.createAttributes().m_22265_());
        event.put(AURUM_HYDRA.get(), AurumHydra.createAttributes().m_22265_());
        event.put(CRIMSON_RUINATOR.get(), CrimsonRuinator.createAttributes().m_22265_());
        // The last put covers the last hand-written type. The gate, southern and sixth helper
        // families were handled at the top of this method, so every field declared above is
        // matched.
        event.put(VERDANT_LEVIATHAN.get(), VerdantLeviathan.createAttributes().m_22265_());
    }

    /**
     * Only the three hellhound types receive placement rules in this method. Each rule uses
     * ON_GROUND placement, the MOTION_BLOCKING_NO_LEAVES heightmap to find the spawn height and
     * HellHound::checkHellhoundSpawnRules as the predicate, so all three sizes share one rule set.
     */
    @SubscribeEvent
    public static void registerSpawnPlacements(SpawnPlacementRegisterEvent event) {
        // REPLACE so these rules override any other registration for the same types.
        for (RegistryObject<EntityType<HellHound>> h :
                List.of(HELLHOUND, HELLHOUND_TWIN, HELLHOUND_TRIPLE)) {
            // h.get() resolves each type at event time. List.of only fixes the order of the three
            // calls, which do not depend on one another.
            event.register(h.get(), SpawnPlacements.Type.ON_GROUND,
                    Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, HellHound::checkHellhoundSpawnRules,
                    SpawnPlacementRegisterEvent.Operation.REPLACE);
        }
    }

    /**
     * The constructor is private because the class only holds static fields and static event
     * handlers, which the bus calls on the class itself without an instance.
     */
    private ModEntities() {}
}
