/*
 * Defines the fixed set of front regions as constants of one Region subclass, each tying a layout,
 * a main boss, a hub gate id, colours, reward ids, a builder factory and a seed salt together. The
 * Region hooks answer geometry, safety and block protection from the layout and from the region's
 * single waygate. That waygate and the boss list are built on first request and then cached. The
 * gate's exit leads to the region chosen by backRegion, and a mid-lane boss is added for the keys
 * extraBoss recognises. The static ALL list backs the id lookups at the end.
 */
package com.talnolix.rift.dream.front;

import com.talnolix.dream.DreamState;
import com.talnolix.dream.region.Region;
import com.talnolix.dream.region.RegionBoss;
import com.talnolix.dream.region.RegionBuilder;
import com.talnolix.dream.region.RegionHazard;
import com.talnolix.dream.region.RegionWorld;
import com.talnolix.dream.region.Regions;
import com.talnolix.dream.region.Waygate;
import com.talnolix.rift.RiftRegistry;
import com.talnolix.rift.Riftbound;
import com.talnolix.rift.dream.court.GateCourt;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.BossEvent;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.phys.Vec3;

public final class FrontRegion extends Region {

    /**
     * Constructor arguments in order: key (also the region and biome id path), layout, main boss
     * id, boss entity supplier, paired hub gate id, boss name colour, boss bar colour, reward ids,
     * builder factory and seed salt. CRUSADE also gets a mid-lane boss through extraBoss.
     */
    public static final FrontRegion CRUSADE = new FrontRegion("ironfall_front",
            CrusadeLayout.I, "iron_marshal", RiftRegistry.IRON_MARSHAL, "steppe_ironfall",
            ChatFormatting.GOLD, BossEvent.BossBarColor.WHITE,
            List.of("ironfall_marshals_mace", "ironfall_oath_charm"), CrusadeBuilder::new, 2134499248894L);
    public static final FrontRegion HIVE = new FrontRegion("brood_hive",
            HiveLayout.I, "brood_sovereign", RiftRegistry.BROOD_SOVEREIGN, "steppe_brood",
            ChatFormatting.LIGHT_PURPLE, BossEvent.BossBarColor.PURPLE,
            List.of("sovereigns_talon", "brood_heart"), HiveBuilder::new, 283440040702L);
    public static final FrontRegion RIFT = new FrontRegion("the_rift",
            RiftLayout.I, "rift_tyrant", RiftRegistry.RIFT_TYRANT, "steppe_rift",
            ChatFormatting.DARK_PURPLE, BossEvent.BossBarColor.PURPLE,
            List.of("rift_tyrants_edge", "rift_anchor"), RiftBuilder::new, 145888758526L);
    public static final FrontRegion WILDHUNT = new FrontRegion("wildhunt_reach",
            WildhuntLayout.I, "huntmaster", RiftRegistry.HUNTMASTER, "steppe_wildhunt",
            ChatFormatting.DARK_GREEN, BossEvent.BossBarColor.GREEN,
            List.of("huntmasters_antlers", "wildhunt_horn"), WildhuntBuilder::new, 405020330750L);
    public static final FrontRegion WORMWOOD = new FrontRegion("wormwood_quarter",
            WormwoodLayout.I, "hollow_sire", RiftRegistry.HOLLOW_SIRE, "steppe_wormwood",
            ChatFormatting.DARK_RED, BossEvent.BossBarColor.RED,
            List.of("sires_signet", "hollow_fang"), WormwoodBuilder::new, 524174609150L);
    /**
     * SCHOOL and TOMB have hub gate ids without the steppe prefix, and backRegion special-cases
     * both keys so their exit leads to a fixed region instead of the court or steppe choice.
     */
    public static final FrontRegion SCHOOL = new FrontRegion("gloamwick_academy",
            SchoolLayout.I, "hollow_headmaster", RiftRegistry.HOLLOW_HEADMASTER, "bastion_lake",
            ChatFormatting.GOLD, BossEvent.BossBarColor.BLUE,
            List.of("headmasters_ferule", "honor_roll_pin"), SchoolBuilder::new, 257931201278L);
    public static final FrontRegion TOMB = new FrontRegion("umbral_sepulchre",
            TombLayout.I, "pallid_regent", RiftRegistry.PALLID_REGENT, "isle_under",
            ChatFormatting.DARK_PURPLE, BossEvent.BossBarColor.PURPLE,
            List.of("regents_signet", "sepulchral_crown"), TombBuilder::new, 459767728894L);

    public static final FrontRegion BLIGHT = new FrontRegion("the_rotwake",
            BlightLayout.I, "blightmother", RiftRegistry.BLIGHTMOTHER, "blight_overworld",
            ChatFormatting.DARK_RED, BossEvent.BossBarColor.RED,
            List.of("mothers_cinder", "rotwake_seal"), BlightBuilder::new, 601748916990L);

    public static final FrontRegion MIRROR = new FrontRegion("looking_glass",
            MirrorLayout.I, "reflection", RiftRegistry.REFLECTION, "mirror_gate",
            ChatFormatting.AQUA, BossEvent.BossBarColor.WHITE,
            List.of("reflections_edge", "argent_looking_glass"), MirrorBuilder::new, 5298552425214L);

    // ─── the realm fronts, all built from a RealmLayout ───
    public static final FrontRegion LIGHT = new FrontRegion("radiant_expanse",
            RealmLayout.LIGHT_I, "unsetting_sun", RiftRegistry.UNSETTING_SUN, "light_gate",
            ChatFormatting.YELLOW, BossEvent.BossBarColor.YELLOW,
            List.of("suns_crown", "dawn_ember"), RealmBuilder::new, 75711499006L);
    /**
     * Every realm front passes RealmBuilder::new. The factory receives this region, so it tells
     * the realm fronts apart through their fields, such as the RealmLayout constant.
     */
    public static final FrontRegion SHADOW = new FrontRegion("umbra_veil",
            RealmLayout.SHADOW_I, "long_shadow", RiftRegistry.LONG_SHADOW, "shadow_gate",
            ChatFormatting.DARK_GRAY, BossEvent.BossBarColor.PURPLE,
            List.of("shadows_hook", "umbral_cloak_pin"), RealmBuilder::new, 393745451774L);
    public static final FrontRegion DIVINE = new FrontRegion("celestial_court",
            RealmLayout.DIVINE_I, "seraph", RiftRegistry.SERAPH, "divine_gate",
            ChatFormatting.GOLD, BossEvent.BossBarColor.WHITE,
            List.of("seraphs_halo", "choir_feather"), RealmBuilder::new, 900897032958L);
    public static final FrontRegion DEMONIC = new FrontRegion("infernal_maw",
            RealmLayout.DEMONIC_I, "pit_lord", RiftRegistry.PIT_LORD, "demonic_gate",
            ChatFormatting.RED, BossEvent.BossBarColor.RED,
            List.of("pit_lords_cleaver", "brimstone_sigil"), RealmBuilder::new, 954298649342L);
    public static final FrontRegion ATLANTIS = new FrontRegion("sunken_meridian",
            RealmLayout.ATLANTIS_I, "thalassarch", RiftRegistry.THALASSARCH, "atlantis_gate",
            ChatFormatting.AQUA, BossEvent.BossBarColor.BLUE,
            List.of("tidelords_trident", "pearl_of_the_deep"), RealmBuilder::new, 717701499646L);
    public static final FrontRegion VESPER = new FrontRegion("vesperhold",
            RealmLayout.VESPER_I, "valmorrow", RiftRegistry.VALMORROW, "vesper_gate",
            ChatFormatting.DARK_RED, BossEvent.BossBarColor.RED,
            List.of("valmorrows_fang", "blood_moon_locket"), RealmBuilder::new, 542707469054L);
    public static final FrontRegion ABYSS = new FrontRegion("abyssal_descent",
            RealmLayout.ABYSS_I, "abyss_knight", RiftRegistry.ABYSS_KNIGHT, "abyss_overworld",
            ChatFormatting.DARK_PURPLE, BossEvent.BossBarColor.PURPLE,
            List.of("abyssal_greatblade", "knights_black_oath"), RealmBuilder::new, 734797023998L);
    public static final FrontRegion FROST = new FrontRegion("frostbound_citadel",
            RealmLayout.FROST_I, "rimeheart", RiftRegistry.RIMEHEART, "frost_gate",
            ChatFormatting.AQUA, BossEvent.BossBarColor.WHITE,
            List.of("regents_icebrand", "heart_of_winter"), RealmBuilder::new, 1060955605758L);

    public static final FrontRegion DRAGON = new FrontRegion("dragons_roost",
            RealmLayout.DRAGON_I, "ashwyrm", RiftRegistry.ASHWYRM, "steppe_dragon",
            ChatFormatting.GOLD, BossEvent.BossBarColor.YELLOW,
            List.of("ashwyrms_fang", "hoard_crown"), RealmBuilder::new, 926203693822L);
    public static final FrontRegion WILD = new FrontRegion("verdant_wildwood",
            RealmLayout.WILD_I, "antler_king", RiftRegistry.ANTLER_KING, "steppe_wildwood",
            ChatFormatting.GREEN, BossEvent.BossBarColor.GREEN,
            List.of("aldervanes_antlers", "heart_of_the_grove"), RealmBuilder::new, 404213517054L);
    public static final FrontRegion CRYSTAL = new FrontRegion("crystal_warrens",
            RealmLayout.CRYSTAL_I, "gem_queen", RiftRegistry.GEM_QUEEN, "steppe_crystal",
            ChatFormatting.LIGHT_PURPLE, BossEvent.BossBarColor.PINK,
            List.of("gemheart_diadem", "queens_shard"), RealmBuilder::new, 848810855166L);
    public static final FrontRegion STONE = new FrontRegion("stonebound_deep",
            RealmLayout.STONE_I, "anvil_king", RiftRegistry.ANVIL_KING, "steppe_stone",
            ChatFormatting.GOLD, BossEvent.BossBarColor.RED,
            List.of("anvil_kings_hammer", "forgeheart_core"), RealmBuilder::new, 376615848702L);

    public static final FrontRegion THRONE = new FrontRegion("shattered_throne",
            RealmLayout.THRONE_I, "hollow_sovereign", RiftRegistry.HOLLOW_SOVEREIGN, "steppe_throne",
            ChatFormatting.DARK_PURPLE, BossEvent.BossBarColor.PURPLE,
            List.of("hollow_crown", "sovereigns_edict"), RealmBuilder::new, 528583936766L);
    public static final FrontRegion OASIS = new FrontRegion("serpents_oasis",
            RealmLayout.OASIS_I, "oasis_cobra", RiftRegistry.OASIS_COBRA, "steppe_oasis",
            ChatFormatting.YELLOW, BossEvent.BossBarColor.YELLOW,
            List.of("hoodscale_mantle", "oasis_fang"), RealmBuilder::new, 44313922302L);
    public static final FrontRegion CARAPACE = new FrontRegion("hollow_carapace",
            RealmLayout.CARAPACE_I, "stinger_regent", RiftRegistry.STINGER_REGENT, "steppe_carapace",
            ChatFormatting.DARK_GREEN, BossEvent.BossBarColor.GREEN,
            List.of("regents_stinger", "carapace_crown"), RealmBuilder::new, 868298312446L);

    /**
     * isOurs and byId only scan this list, so a new constant must be added here as well. The list
     * must stay below the constants, because static fields initialise in textual order and an
     * earlier list would capture nulls.
     */
    public static final List<FrontRegion> ALL = List.of(
            CRUSADE, HIVE, RIFT, WILDHUNT, WORMWOOD, SCHOOL, TOMB, BLIGHT, MIRROR,
            LIGHT, SHADOW, DIVINE, DEMONIC, ATLANTIS, VESPER, ABYSS, FROST, DRAGON,
            WILD, CRYSTAL, STONE, THRONE, OASIS, CARAPACE
    );

    /**
     * builder() calls this each time it is invoked, passing this region so the builder can read
     * its layout and other public fields.
     */
    public interface BuilderFactory { RegionBuilder make(FrontRegion r, ServerLevel level, RegionWorld world); }

    public final FrontLayout layout;
    public final String key;
    public final ResourceKey<Biome> biome;
    private final String bossId;
    private final Supplier<? extends EntityType<? extends Mob>> bossType;
    private final String hubGate;
    private final ChatFormatting bossColor;
    private final BossEvent.BossBarColor barColor;
    private final List<String> rewards;
    private final BuilderFactory factory;
    private final long salt;
    /**
     * Filled on the first waygates() call and reused afterwards. The list always holds exactly one
     * gate, which several hooks read as index 0.
     */
    private List<Waygate> gates;
    /**
     * Filled on the first bosses() call with one or two bosses, depending on extraBoss(key).
     */
    private List<RegionBoss> bosses;

    private FrontRegion(String key, FrontLayout layout, String bossId, Supplier<? extends EntityType<? extends Mob>> bossType,
                        String hubGate, ChatFormatting bossColor, BossEvent.BossBarColor barColor,
                        List<String> rewards, BuilderFactory factory, long salt) {
        // The region id and the biome key below are both built from Riftbound.id(key), so each
        // front's biome shares its region's id.
        super(Riftbound.id(key));
        this.key = key;
        this.layout = layout;
        this.bossId = bossId;
        this.bossType = bossType;
        this.hubGate = hubGate;
        this.bossColor = bossColor;
        this.barColor = barColor;
        this.rewards = rewards;
        this.factory = factory;
        this.salt = salt;
        this.biome = ResourceKey.m_135785_(Registries.f_256952_, Riftbound.id(key));
    }

    /** Where the exit portal leads back to. */
    private ResourceLocation backRegion() {
        // The key checks come first, so these two fronts ignore the HubGates court test that
        // decides every other front.
        if (key.equals("gloamwick_academy")) return Regions.BASTION.id(); // school steps out onto the lake
        if (key.equals("umbral_sepulchre")) return Regions.CHAINED_ISLES.id(); // tomb steps out onto its isle
        return HubGates.inCourt(hubGate) ? GateCourt.ID : Regions.PALE_STEPPE.id();
    }

    /**
     * For example, "ironfall_front" gives "ironfall_front_exit". This id names the one waygate
     * built in waygates().
     */
    public String exitGateId() { return key + "_exit"; }

    /** Id of the hub gate paired with this front (see {@link HubGates}). */
    public String hubGateId() { return hubGate; }

    // ─── Region geometry ───────────────────────────────────────────────────────────
    @Override public int minX() { return layout.minX; }
    /**
     * Only the X extent comes from the layout. Every front spans the same Z band from -192 to 192,
     * which holds the gate at Z 158.
     */
    @Override public int minZ() { return -192; }
    @Override public int maxX() { return layout.maxX; }
    @Override public int maxZ() { return 192; }
    @Override public long seedSalt() { return salt; }
    /**
     * Paired with clearToY, this gives a fixed band of Y 48 to 160 for every front, whatever the
     * layout's heights.
     */
    @Override public int clearFromY() { return 48; }
    @Override public int clearToY() { return 160; }
    @Override public ResourceKey<Biome> biome() { return biome; }
    @Override public RegionBuilder builder(ServerLevel level, RegionWorld world) { return factory.make(this, level, world); }
    @Override public String zone(int x, int z) { return layout.zone(x, z); }
    @Override public boolean isSafe(double x, double y, double z) { return layout.inCamp(x, y, z); }

    /**
     * A block is protected if it lies in a box around the gate portal or in the camp at or above
     * campY.
     */
    @Override public boolean isProtected(BlockPos pos) {
        Waygate g = waygates().get(0);
        // The portal box spans m_123341_ offsets up to 5, m_123343_ offsets up to 3, and m_123342_
        // from one below the portal to five above it. For example, with the portal at 0,65,158, a
        // block at 5,70,161 is protected and one at 6,70,158 is not.
        if (Math.abs(pos.m_123341_() - g.portal().m_123341_()) <= 5 && Math.abs(pos.m_123343_() - g.portal().m_123343_()) <= 3
                && pos.m_123342_() >= g.portal().m_123342_() - 1 && pos.m_123342_() <= g.portal().m_123342_() + 5) return true;
        // The 0.5 offsets test the block's centre against the camp, and the campY bound keeps
        // blocks below the camp floor unprotected even inside its area.
        return layout.inCamp(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5) && pos.m_123342_() >= layout.campY;
    }

    /**
     * Calling waygates() forces the gate to be built, so placement checks work even before arrival
     * or protection has been asked for.
     */
    @Override public boolean blocksPlacement(BlockPos pos) { return waygates().get(0).contains(pos); }

    @Override public Vec3 arrival() { return waygates().get(0).exit(); }
    @Override public float arrivalYaw() { return 180f; } // face north, up the lane toward the boss

    // ─── Entry + exit: one gate by the camp; its exit returns to backRegion() ──
    @Override public List<Waygate> waygates() {
        // Lazy construction means backRegion() and the layout are first read on this call, not
        // while the static constants initialise.
        if (gates == null) {
            // The portal sits one block above the camp floor at Z 158. The arrival point is five
            // blocks lower in Z, at 153.5 on the block centre, with the same 180 yaw that
            // arrivalYaw reports.
            BlockPos portal = new BlockPos(layout.cx, layout.campY + 1, 158);
            gates = List.of(new Waygate(exitGateId(), portal, true,
                    new Vec3(layout.cx + 0.5, layout.campY + 1, 153.5), 180f, backRegion(), hubGate, null));
        }
        return gates;
    }

    // ─── The boss at the back of the climb, plus an optional mid-lane boss ─────────
    @Override public List<RegionBoss> bosses() {
        if (bosses == null) {
            // The arena point is the centre of the layout's arena block, one above arenaY. The
            // main boss's first position is derived from it through m_82520_(0, 0, -8), and the
            // second position is the arena point itself.
            Vec3 arena = new Vec3(layout.cx + 0.5, layout.arenaY + 1, layout.arenaZ + 0.5);
            RegionBoss main = new RegionBoss(bossId, bossType, arena.m_82520_(0, 0, -8), arena,
                    20.0, 12.0, 48.0, barColor, bossColor, rewards.stream().map(Riftbound::id).toList(), null);
            Supplier<? extends EntityType<? extends Mob>> extra = extraBoss(key);
            // The mid-lane boss stands halfway along Z between 150 and arenaZ, using integer
            // division, on the ground at the lane centre. For example, arenaZ -100 gives (150 -
            // 100) / 2 = 25, so it spawns at Z 25.5, one block above groundY(cx, 25). It uses a
            // fixed red bar, a gold name and no rewards.
            bosses = extra == null ? List.of(main) : List.of(main, new RegionBoss(extraBossId(key), extra,
                    new Vec3(layout.cx + 0.5, layout.groundY(layout.cx, (150 + layout.arenaZ) / 2) + 1, (150 + layout.arenaZ) / 2 + 0.5),
                    new Vec3(layout.cx + 0.5, layout.groundY(layout.cx, (150 + layout.arenaZ) / 2) + 1, (150 + layout.arenaZ) / 2 + 0.5),
                    10.0, 12.0, 48.0, BossEvent.BossBarColor.RED, ChatFormatting.GOLD, List.of(), null));
        }
        return bosses;
    }

    @Override public List<RegionHazard> hazards() { return List.of(); }

    // ─── Structured fights: a front surges ─────────────────────────────────────────
    @Override public boolean spawnEvent(ServerLevel level) { return FrontEvents.surge(this); }

    /** Players in the camp regenerate while hurt. */
    @Override public void secondTick(ServerPlayer p, DreamState state) {
        // Players outside the camp bounds are skipped before any health check.
        if (!layout.inCamp(p.m_20185_(), p.m_20186_(), p.m_20189_())) return;
        // The effect is only applied when health is below the maximum and the effect is not
        // already active, so a running instance is not refreshed each second. Each new instance
        // lasts 60 ticks at amplifier 0.
        if (p.m_21223_() < p.m_21233_() && !p.m_21023_(MobEffects.f_19605_))
            p.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 60, 0, true, false, true));
    }

    /**
     * This switch and extraBossId must stay in step. extraBossId is only called when this returns
     * a supplier, so its default "unspooled" pairs with the umbra_veil case, and any new case here
     * needs a matching id there.
     */
    private static Supplier<? extends EntityType<? extends Mob>> extraBoss(String key) {
        return switch (key) {
            case "ironfall_front" -> RiftRegistry.BANNER_EATER;
            case "the_rift" -> RiftRegistry.RIFT_WARDEN;
            case "dragons_roost" -> RiftRegistry.ASHEN_WARDEN;
            case "frostbound_citadel" -> RiftRegistry.WHITEWIND_MATRIARCH;
            case "umbra_veil" -> RiftRegistry.UNSPOOLED;
            default -> null;
        };
    }
    private static String extraBossId(String key) {
        return switch (key) {
            case "ironfall_front" -> "banner_eater";
            case "the_rift" -> "rift_warden";
            case "dragons_roost" -> "ashen_warden";
            case "frostbound_citadel" -> "whitewind_matriarch";
            default -> "unspooled";
        };
    }

    // ─── Lookups ───────────────────────────────────────────────────────────────────

    public static boolean isOurs(ResourceLocation id) {
        // This is a linear scan of the 24 entries in ALL, comparing full region ids. It returns
        // false for null or foreign ids.
        for (FrontRegion r : ALL) if (r.id().equals(id)) return true;
        return false;
    }

    public static FrontRegion byId(ResourceLocation id) {
        // Same scan as isOurs, but it returns the matching front or null, so callers must handle
        // the null on a miss.
        for (FrontRegion r : ALL) if (r.id().equals(id)) return r;
        return null;
    }
}
