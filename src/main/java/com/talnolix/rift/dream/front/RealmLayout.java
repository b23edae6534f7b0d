/*
 * Supplies per-realm terrain for a front layout: a surface height, a zone name for each wild
 * column, and the blocks for the surface, the layers below it and the pools. One class serves
 * fifteen realms. The kind id picks the branch in every method. wildHeight shapes the ground and
 * pulls it down into hollows that pool() measures. wildZone then names the column from that height
 * and the distance to the centre line. top, sub, deep, liquid and liquidTop turn a zone name into
 * blocks. The realm palette is chosen by kind before the zone name is checked, so zone names may
 * repeat across realms.
 */
package com.talnolix.rift.dream.front;

import com.talnolix.rift.dream.Noise;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The front layout of a realm: one reusable FrontLayout driven by a kind id instead
 * of one class per realm. Each constant is a complete variation (palette + terrain
 * shape + per-zone choice) — a new realm is a new constant here, not a new file.
 */
public final class RealmLayout extends FrontLayout {

    /**
     * Kind ids run from 0 to 14 and are the labels of every switch below. Any value outside them
     * would fall into the default branches, but the constructor is private, so only the constants
     * declared here exist.
     */
    public static final int LIGHT = 0, SHADOW = 1, DIVINE = 2, DEMONIC = 3, ATLANTIS = 4,
            VESPER = 5, ABYSS = 6, FROST = 7, DRAGON = 8, WILD = 9, CRYSTAL = 10,
            STONE = 11, THRONE = 12, OASIS = 13, CARAPACE = 14;

    /**
     * In every constant arenaY is four below campY, and the first super argument rises by 1000 per
     * realm, from 25000 to 39000. LIGHT_I, for example, gets campY 80, arenaY 76 and poolY 80 - 7
     * = 73.
     */
    public static final RealmLayout LIGHT_I =
            new RealmLayout(LIGHT, 25000, 80, 76, 1155265L);
    public static final RealmLayout SHADOW_I =
            new RealmLayout(SHADOW, 26000, 70, 66, 6008078L);
    public static final RealmLayout DIVINE_I =
            new RealmLayout(DIVINE, 27000, 90, 86, 13746597L);
    public static final RealmLayout DEMONIC_I =
            new RealmLayout(DEMONIC, 28000, 72, 68, 14561441L);
    public static final RealmLayout ATLANTIS_I =
            new RealmLayout(ATLANTIS, 29000, 76, 72, 10951255L);
    public static final RealmLayout VESPER_I =
            new RealmLayout(VESPER, 30000, 74, 70, 8281058L);
    public static final RealmLayout ABYSS_I =
            new RealmLayout(ABYSS, 31000, 72, 68, 11212112L);
    public static final RealmLayout FROST_I =
            new RealmLayout(FROST, 32000, 76, 72, 16188897L);
    public static final RealmLayout DRAGON_I =
            new RealmLayout(DRAGON, 33000, 78, 74, 14132746L);
    public static final RealmLayout WILD_I =
            new RealmLayout(WILD, 34000, 78, 74, 6167808L);
    public static final RealmLayout CRYSTAL_I =
            new RealmLayout(CRYSTAL, 35000, 78, 74, 12951825L);
    public static final RealmLayout STONE_I =
            new RealmLayout(STONE, 36000, 78, 74, 5746701L);
    public static final RealmLayout THRONE_I =
            new RealmLayout(THRONE, 37000, 80, 76, 8065550L);
    public static final RealmLayout OASIS_I =
            new RealmLayout(OASIS, 38000, 80, 76, 676176L);
    public static final RealmLayout CARAPACE_I =
            new RealmLayout(CARAPACE, 39000, 76, 72, 13249180L);

    public static final int SEA_GLASS_Y = 126;

    /**
     * Realm id chosen at construction and never changed; each override switches on it to pick its
     * palette and shape.
     */
    public final int kind;
    /**
     * Liquid surface height of this realm's pools, seven below campY. liquidTop reports it and
     * wildZone uses it as the limit for pool ground.
     */
    private final int poolY;

    private RealmLayout(int kind, int minX, int campY, int arenaY, long seed) {
        super(minX, campY, arenaY, -40, seed);
        this.kind = kind;
        this.poolY = campY - 7;
    }

    /**
     * Shortens every palette entry by turning a Block into the BlockState these methods return.
     */
    private static BlockState s(Block b) {
        return b.m_49966_();
    }

    /**
     * Distance from the centre column cx, ignoring side, so any rule written with ax(x) is
     * mirrored. For example, cx + 120 and cx - 120 both give 120.
     */
    private int ax(int x) {
        return Math.abs(x - cx);
    }

    /**
     * Scaled hollow measure: values below 1.0 make wildHeight sink the ground, and values below
     * 1.2 let wildZone mark low ground as pool. DIVINE returns a constant 9.0, which clears both
     * thresholds, so it never gets a hollow or a pool zone.
     */
    private double pool(int x, int z) {
        if (kind == DIVINE) {
            return 9.0; // DIVINE has no pool
        }
        if (kind == DEMONIC) {
            // Two hollows, mirrored on both sides of the centre line.
            return Math.min(dist(ax(x), z, 88.0, 28.0) / 28.0, dist(ax(x), z, 60.0, 105.0) / 22.0);
        }
        // Every other kind has a single hollow at x offset -90 from cx and z 36, scaled by 30. It
        // uses x rather than ax(x), so it appears on one side only.
        return dist(x, z, cx - 90, 36.0) / 30.0;
    }

    /**
     * Builds the wild ground height from realm-scaled broad noise, a small fine-noise layer,
     * SHADOW spires, and finally a pull toward the pool floor. The amplitude chain lists every
     * kind but DIVINE, which therefore gets the fallback amplitude 6.
     */
    @Override
    protected double wildHeight(int x, int z) {
        // per-realm relief amplitude
        double amp = kind == SHADOW ? 18 : kind == DEMONIC ? 14 : kind == ABYSS ? 15
                : kind == DRAGON ? 17 : kind == WILD ? 10 : kind == CRYSTAL ? 12
                : kind == STONE ? 8 : kind == THRONE ? 13 : kind == OASIS ? 9
                : kind == CARAPACE ? 11 : kind == FROST ? 11 : kind == VESPER ? 12
                : kind == LIGHT ? 9 : kind == ATLANTIS ? 7 : 6;
        // Broad relief centred two above campY. For example, SHADOW with campY 70, amp 18 and an
        // fbm value of 0.75 gives 72 + 0.25 * 36 = 81.
        double h = campY + 2 + (Noise.fbm(seed, x / 40.0, z / 40.0, 4) - 0.5) * amp * 2.0;
        // Fine detail on a shorter 11-block scale with its own seed offset. Each 0.1 that fbm
        // moves away from 0.5 shifts the height by 0.3.
        h += (Noise.fbm(seed + 9, x / 11.0, z / 11.0, 2) - 0.5) * 3.0;
        // Spires only for SHADOW columns more than 100 from the centre, on both sides. The offset
        // is 0.3 rather than 0.5, so an fbm value of 0.8 adds 8 blocks and 0.3 adds nothing.
        if (kind == SHADOW && ax(x) > 100) {
            h += (Noise.fbm(seed + 3, x / 9.0, z / 9.0, 2) - 0.3) * 16.0; // spires
        }
        // The hollow blend comes last so it overrides the relief and the spires alike.
        double p = pool(x, z);
        if (p < 1.0) {
            // Blends toward three below poolY, so the hollow floor sits under the liquid top; for
            // LIGHT that target is 73 - 3 = 70. The weight is 1 - smooth(p), which depends on how
            // far p is below 1.0.
            h = lerp(h, poolY - 3, 1.0 - smooth(p));
        }
        return h;
    }

    /**
     * Names the zone of a wild column from its ground height g and its position. Pool is tested
     * first so it overrides every realm zone. The rest of the split uses ax(x), so the zones are
     * symmetric about cx.
     */
    @Override
    protected String wildZone(int x, int z, int g) {
        // ground at or below the pool level inside the hollow is a pool (never in DIVINE)
        if (kind != DIVINE && g <= poolY && pool(x, z) < 1.2) {
            // The 1.2 limit is wider than the 1.0 where wildHeight starts sinking the ground, so
            // columns just outside the blended area also count as pool if their own height is at
            // or below poolY.
            return "pool";
        }
        // Most realms use a single split at 100 from the centre: an outer zone beyond it and an
        // inner zone otherwise. Zone names repeat across realms ("spire" for SHADOW and CRYSTAL,
        // "grove" for WILD and OASIS); top tells them apart by kind.
        return switch (kind) {
            case LIGHT -> ax(x) > 100 ? "prism" : "meadow";
            case SHADOW -> ax(x) > 100 ? "spire" : "dusk";
            // DIVINE has three bands: beyond 120 is cloud, from 46 to 120 is garden, and 45 or
            // less is marble.
            case DIVINE -> ax(x) > 120 ? "cloud" : ax(x) > 45 ? "garden" : "marble";
            case DEMONIC -> ax(x) > 100 ? "magma" : "ash";
            case ATLANTIS -> ax(x) > 100 ? "reef" : "plaza";
            case VESPER -> ax(x) > 100 ? "forest" : "moor";
            case ABYSS -> ax(x) > 100 ? "rift" : "gloom";
            case FROST -> ax(x) > 100 ? "glacier" : "snowfield";
            case DRAGON -> ax(x) > 100 ? "cliff" : "nest";
            case WILD -> ax(x) > 100 ? "thicket" : "grove";
            case CRYSTAL -> ax(x) > 100 ? "spire" : "warren";
            case STONE -> ax(x) > 100 ? "vein" : "hall";
            case THRONE -> ax(x) > 100 ? "ruin" : "court";
            case OASIS -> ax(x) > 100 ? "grove" : "dune";
            // Reached by CARAPACE, the only kind without its own case here.
            default -> ax(x) > 100 ? "husk" : "hollow"; // CARAPACE
        };
    }

    /**
     * Only pool columns hold liquid up to poolY. Every other zone reports 0.
     */
    @Override
    public int liquidTop(String zone) {
        return zone.equals("pool") ? poolY : 0;
    }

    /**
     * Picks the surface block for a column. Camp and road use a three-way random palette, arena
     * uses rings measured from the arena centre, and all other zones use a per-realm wild palette.
     * The thresholds are cumulative: k below 50 picks the first block, 50 to 79 the second, and 80
     * or more the third.
     */
    @Override
    public BlockState top(String zone, int x, int z, RandomSource r) {
        // One draw with bound 100 is taken on every call before any branch, so the arena branch
        // also advances r even though it never reads k.
        int k = r.m_188503_(100);
        // DEMONIC has no case of its own and is served by the default branch.
        if (zone.equals("camp") || zone.equals("road")) {
            return switch (kind) {
                case LIGHT -> k < 50 ? s(Blocks.f_50471_)
                        : k < 80 ? s(Blocks.f_50064_) : s(Blocks.f_50714_);
                case SHADOW -> k < 50 ? s(Blocks.f_152555_)
                        : k < 80 ? s(Blocks.f_152559_) : s(Blocks.f_152595_);
                case DIVINE -> k < 50 ? s(Blocks.f_50714_)
                        : k < 80 ? s(Blocks.f_50472_) : s(Blocks.f_50281_);
                case ATLANTIS -> k < 50 ? s(Blocks.f_50378_)
                        : k < 80 ? s(Blocks.f_50379_) : s(Blocks.f_50377_);
                case VESPER -> k < 50 ? s(Blocks.f_50222_)
                        : k < 80 ? s(Blocks.f_50224_) : s(Blocks.f_50735_);
                case ABYSS -> k < 50 ? s(Blocks.f_50735_)
                        : k < 80 ? s(Blocks.f_152559_) : s(Blocks.f_152595_);
                case FROST -> k < 50 ? s(Blocks.f_50354_)
                        : k < 80 ? s(Blocks.f_50127_) : s(Blocks.f_50568_);
                case DRAGON -> k < 50 ? s(Blocks.f_50735_)
                        : k < 80 ? s(Blocks.f_50730_) : s(Blocks.f_50706_);
                case WILD -> k < 50 ? s(Blocks.f_50599_)
                        : k < 80 ? s(Blocks.f_152544_) : s(Blocks.f_50079_);
                case CRYSTAL -> k < 50 ? s(Blocks.f_152497_)
                        : k < 80 ? s(Blocks.f_152597_) : s(Blocks.f_152490_);
                case STONE -> k < 50 ? s(Blocks.f_152589_)
                        : k < 80 ? s(Blocks.f_152555_) : s(Blocks.f_152594_);
                case THRONE -> k < 50 ? s(Blocks.f_50443_)
                        : k < 80 ? s(Blocks.f_50492_) : s(Blocks.f_50735_);
                case OASIS -> k < 50 ? s(Blocks.f_50064_)
                        : k < 80 ? s(Blocks.f_50471_) : s(Blocks.f_50291_);
                case CARAPACE -> k < 50 ? s(Blocks.f_50735_)
                        : k < 80 ? s(Blocks.f_50453_) : s(Blocks.f_152559_);
                default /* DEMONIC */ -> k < 50 ? s(Blocks.f_50735_)
                        : k < 80 ? s(Blocks.f_50736_) : s(Blocks.f_50452_);
            };
            // the arena ring
        } else if (zone.equals("arena")) {
            // Measured from the block centre (+0.5) so that the rings come out symmetric.
            double d = arenaDist(x + 0.5, z + 0.5);
            return switch (kind) {
                // Up to 5 is the core and up to 24 a checkerboard on the parity of x + z; anything
                // farther gets an outer block. For example, (3, 4) gives 7 & 1 = 1, the second
                // block, and (-1, 0) also gives 1, because & works on the two's-complement bits of
                // negative values.
                case LIGHT -> d <= 5 ? s(Blocks.f_50141_)
                        : d <= 24 ? ((x + z) & 1) == 0 ? s(Blocks.f_50472_) : s(Blocks.f_50074_)
                        : s(Blocks.f_50471_);
                case SHADOW -> d <= 5 ? s(Blocks.f_220855_)
                        : d <= 24 ? ((x + z) & 1) == 0 ? s(Blocks.f_50734_) : s(Blocks.f_50080_)
                        : s(Blocks.f_152550_);
                case DIVINE -> d <= 5 ? s(Blocks.f_50074_)
                        : d <= 24 ? ((x + z) & 1) == 0 ? s(Blocks.f_50333_) : s(Blocks.f_50281_)
                        : s(Blocks.f_152497_);
                case ATLANTIS -> d <= 5 ? s(Blocks.f_50074_)
                        : d <= 24 ? ((x + z) & 1) == 0 ? s(Blocks.f_50378_) : s(Blocks.f_50379_)
                        : s(Blocks.f_49992_);
                case VESPER -> d <= 5 ? s(Blocks.f_50723_)
                        : d <= 24 ? ((x + z) & 1) == 0 ? s(Blocks.f_50734_) : s(Blocks.f_50452_)
                        : s(Blocks.f_152559_);
                case ABYSS -> d <= 5 ? s(Blocks.f_50723_)
                        : d <= 24 ? ((x + z) & 1) == 0 ? s(Blocks.f_50734_) : s(Blocks.f_50080_)
                        : s(Blocks.f_152550_);
                case FROST -> d <= 5 ? s(Blocks.f_50568_)
                        : d <= 24 ? ((x + z) & 1) == 0 ? s(Blocks.f_50354_) : s(Blocks.f_50127_)
                        : s(Blocks.f_50127_);
                case DRAGON -> d <= 5 ? s(Blocks.f_50074_)
                        : d <= 24 ? ((x + z) & 1) == 0 ? s(Blocks.f_50730_) : s(Blocks.f_50706_)
                        : s(Blocks.f_50137_);
                case WILD -> d <= 5 ? s(Blocks.f_152544_)
                        : d <= 24 ? ((x + z) & 1) == 0 ? s(Blocks.f_50223_) : s(Blocks.f_50599_)
                        : s(Blocks.f_50440_);
                case CRYSTAL -> d <= 5 ? s(Blocks.f_152490_)
                        : d <= 24 ? ((x + z) & 1) == 0 ? s(Blocks.f_152497_) : s(Blocks.f_152597_)
                        : s(Blocks.f_152496_);
                case STONE -> d <= 5 ? s(Blocks.f_50450_)
                        : d <= 24 ? ((x + z) & 1) == 0 ? s(Blocks.f_152555_) : s(Blocks.f_152559_)
                        : s(Blocks.f_152550_);
                case THRONE -> d <= 5 ? s(Blocks.f_50723_)
                        : d <= 24 ? ((x + z) & 1) == 0 ? s(Blocks.f_50492_) : s(Blocks.f_50080_)
                        : s(Blocks.f_50259_);
                case OASIS -> d <= 5 ? s(Blocks.f_50074_)
                        : d <= 24 ? ((x + z) & 1) == 0 ? s(Blocks.f_50064_) : s(Blocks.f_50473_)
                        : s(Blocks.f_49992_);
                case CARAPACE -> d <= 5 ? s(Blocks.f_50451_)
                        : d <= 24 ? ((x + z) & 1) == 0 ? s(Blocks.f_50453_) : s(Blocks.f_50734_)
                        : s(Blocks.f_152550_);
                default /* DEMONIC */ -> d <= 5 ? s(Blocks.f_50450_)
                        : d <= 24 ? ((x + z) & 1) == 0 ? s(Blocks.f_50452_) : s(Blocks.f_50734_)
                        : s(Blocks.f_50730_);
            };
        } else {
            // Each realm block tests pool first, then its outer zone name, and yields its inner
            // palette for any other name.
            return switch (kind) {
                // "meadow" and any unlisted zone reach the final yield.
                case LIGHT -> {
                    if (zone.equals("pool")) {
                        yield s(Blocks.f_50471_);
                    }
                    if (zone.equals("prism")) {
                        yield k < 40 ? s(Blocks.f_50228_) : k < 70 ? s(Blocks.f_50333_)
                                : k < 92 ? s(Blocks.f_152497_) : s(Blocks.f_50386_);
                    }
                    yield k < 45 ? s(Blocks.f_50471_)
                            : k < 75 ? s(Blocks.f_49992_) : k < 94 ? s(Blocks.f_50287_)
                            : s(Blocks.f_50141_);
                }
                case SHADOW -> {
                    if (zone.equals("pool")) {
                        yield k < 55 ? s(Blocks.f_220864_) : s(Blocks.f_220855_);
                    }
                    if (zone.equals("spire")) {
                        yield k < 50 ? s(Blocks.f_50137_) : k < 85
                                ? s(Blocks.f_152597_) : s(Blocks.f_50080_);
                    }
                    yield k < 45 ? s(Blocks.f_152550_)
                            : k < 75 ? s(Blocks.f_50730_)
                            : k < 90 ? s(Blocks.f_152551_) : s(Blocks.f_220855_);
                }
                // There is no pool branch because wildZone never gives DIVINE a pool. "marble"
                // falls to the last yield after cloud and garden.
                case DIVINE -> {
                    if (zone.equals("cloud")) {
                        yield k < 80 ? s(Blocks.f_50041_) : s(Blocks.f_50102_);
                    }
                    if (zone.equals("garden")) {
                        yield k < 55 ? s(Blocks.f_152544_)
                                : k < 90 ? s(Blocks.f_50440_) : s(Blocks.f_152549_);
                    }
                    yield k < 45 ? s(Blocks.f_152497_)
                            : k < 75 ? s(Blocks.f_50472_) : k < 94 ? s(Blocks.f_50281_)
                            : s(Blocks.f_50074_);
                }
                case ATLANTIS -> {
                    if (zone.equals("pool")) {
                        yield s(Blocks.f_49992_);
                    }
                    if (zone.equals("reef")) {
                        yield k < 25 ? s(Blocks.f_50293_)
                                : k < 50 ? s(Blocks.f_50289_) : k < 75
                                ? s(Blocks.f_50296_) : k < 92 ? s(Blocks.f_50290_)
                                : s(Blocks.f_50386_);
                    }
                    yield k < 40 ? s(Blocks.f_49992_)
                            : k < 65 ? s(Blocks.f_50377_) : k < 80
                            ? s(Blocks.f_50379_) : k < 92 ? s(Blocks.f_49994_)
                            : s(Blocks.f_50386_);
                }
                case VESPER -> {
                    if (zone.equals("pool")) {
                        yield s(Blocks.f_220864_);
                    }
                    if (zone.equals("forest")) {
                        yield k < 45 ? s(Blocks.f_50599_) : k < 75 ? s(Blocks.f_50546_)
                                : s(Blocks.f_220864_);
                    }
                    yield k < 35 ? s(Blocks.f_50440_)
                            : k < 65 ? s(Blocks.f_50599_) : k < 85 ? s(Blocks.f_50546_)
                            : s(Blocks.f_152544_);
                }
                case ABYSS -> {
                    if (zone.equals("pool")) {
                        yield s(Blocks.f_220855_);
                    }
                    if (zone.equals("rift")) {
                        yield k < 40 ? s(Blocks.f_50137_) : k < 70 ? s(Blocks.f_152597_)
                                : k < 90 ? s(Blocks.f_50080_) : s(Blocks.f_152490_);
                    }
                    yield k < 40 ? s(Blocks.f_152550_)
                            : k < 70 ? s(Blocks.f_50730_) : k < 88 ? s(Blocks.f_152551_)
                            : s(Blocks.f_220855_);
                }
                case FROST -> {
                    if (zone.equals("pool")) {
                        yield s(Blocks.f_50354_);
                    }
                    if (zone.equals("glacier")) {
                        yield k < 45 ? s(Blocks.f_50354_) : k < 80 ? s(Blocks.f_50568_)
                                : s(Blocks.f_50127_);
                    }
                    yield k < 60 ? s(Blocks.f_50127_) : k < 85 ? s(Blocks.f_152499_)
                            : s(Blocks.f_50354_);
                }
                case DRAGON -> {
                    if (zone.equals("pool")) {
                        yield s(Blocks.f_50730_);
                    }
                    if (zone.equals("nest")) {
                        yield k < 40 ? s(Blocks.f_50730_) : k < 65
                                ? s(Blocks.f_50546_) : k < 88 ? s(Blocks.f_50137_)
                                : s(Blocks.f_50450_);
                    }
                    yield k < 45 ? s(Blocks.f_50137_)
                            : k < 75 ? s(Blocks.f_50730_) : k < 92
                            ? s(Blocks.f_152496_) : s(Blocks.f_50450_);
                }
                // WILD's inner "grove" is handled by the final yield. It does not share blocks
                // with OASIS "grove", because the kind is matched first.
                case WILD -> {
                    if (zone.equals("pool")) {
                        yield s(Blocks.f_220864_);
                    }
                    if (zone.equals("thicket")) {
                        yield k < 45 ? s(Blocks.f_50599_)
                                : k < 75 ? s(Blocks.f_152549_) : s(Blocks.f_152544_);
                    }
                    yield k < 55 ? s(Blocks.f_50440_)
                            : k < 80 ? s(Blocks.f_152544_) : s(Blocks.f_50599_);
                }
                case CRYSTAL -> {
                    if (zone.equals("pool")) {
                        yield s(Blocks.f_152597_);
                    }
                    if (zone.equals("spire")) {
                        yield k < 40 ? s(Blocks.f_152496_)
                                : k < 70 ? s(Blocks.f_152497_) : k < 92
                                ? s(Blocks.f_152490_) : s(Blocks.f_152491_);
                    }
                    yield k < 45 ? s(Blocks.f_152496_)
                            : k < 75 ? s(Blocks.f_152550_) : k < 92
                            ? s(Blocks.f_152597_) : s(Blocks.f_152490_);
                }
                case STONE -> {
                    if (zone.equals("pool")) {
                        yield s(Blocks.f_50137_);
                    }
                    if (zone.equals("vein")) {
                        yield k < 40 ? s(Blocks.f_152550_) : k < 65
                                ? s(Blocks.f_152551_) : k < 85
                                ? s(Blocks.f_152468_) : s(Blocks.f_152467_);
                    }
                    yield k < 45 ? s(Blocks.f_152550_)
                            : k < 75 ? s(Blocks.f_152551_) : k < 90
                            ? s(Blocks.f_50334_) : s(Blocks.f_50730_);
                }
                case THRONE -> {
                    if (zone.equals("pool")) {
                        yield s(Blocks.f_50080_);
                    }
                    if (zone.equals("ruin")) {
                        yield k < 40 ? s(Blocks.f_50259_) : k < 65
                                ? s(Blocks.f_50730_) : k < 85
                                ? s(Blocks.f_50080_) : s(Blocks.f_152490_);
                    }
                    yield k < 45 ? s(Blocks.f_50259_)
                            : k < 70 ? s(Blocks.f_50443_) : k < 90
                            ? s(Blocks.f_50492_) : s(Blocks.f_50723_);
                }
                // Here "grove" is the outer zone beyond 100 and gets an explicit branch; "dune"
                // falls to the final yield.
                case OASIS -> {
                    if (zone.equals("pool")) {
                        yield s(Blocks.f_49992_);
                    }
                    if (zone.equals("grove")) {
                        yield k < 45 ? s(Blocks.f_50440_)
                                : k < 70 ? s(Blocks.f_49992_) : k < 88
                                ? s(Blocks.f_50546_) : s(Blocks.f_50599_);
                    }
                    yield k < 55 ? s(Blocks.f_49992_)
                            : k < 75 ? s(Blocks.f_50062_) : k < 90
                            ? s(Blocks.f_49993_) : s(Blocks.f_50288_);
                }
                case CARAPACE -> {
                    if (zone.equals("pool")) {
                        yield s(Blocks.f_220864_);
                    }
                    if (zone.equals("husk")) {
                        yield k < 35 ? s(Blocks.f_50453_) : k < 60
                                ? s(Blocks.f_50137_) : k < 85
                                ? s(Blocks.f_152550_) : s(Blocks.f_50451_);
                    }
                    yield k < 40 ? s(Blocks.f_152550_)
                            : k < 65 ? s(Blocks.f_152496_) : k < 85
                            ? s(Blocks.f_220864_) : s(Blocks.f_50453_);
                }
                // Covers DEMONIC, the only kind without a case here. Its inner "ash" zone reaches
                // the last yield, and the thresholds 40/70/85/94 give five bands.
                default /* DEMONIC */ -> {
                    if (zone.equals("pool")) {
                        yield s(Blocks.f_50730_);
                    }
                    if (zone.equals("magma")) {
                        yield k < 45 ? s(Blocks.f_50450_) : k < 80
                                ? s(Blocks.f_50134_) : s(Blocks.f_50730_);
                    }
                    yield k < 40 ? s(Blocks.f_50730_)
                            : k < 70 ? s(Blocks.f_50137_) : k < 85
                            ? s(Blocks.f_50134_) : k < 94 ? s(Blocks.f_50136_)
                            : s(Blocks.f_50450_);
                }
            };
        }
    }

    /**
     * Layer block below the surface. It depends only on kind, so the zone and r arguments are not
     * read and no random draw is taken.
     */
    @Override
    public BlockState sub(String zone, RandomSource r) {
        return switch (kind) {
            case LIGHT -> s(Blocks.f_50062_);
            case SHADOW -> s(Blocks.f_152551_);
            case DIVINE -> s(Blocks.f_152497_);
            case ATLANTIS -> s(Blocks.f_50062_);
            case VESPER -> s(Blocks.f_50493_);
            case ABYSS -> s(Blocks.f_152551_);
            case FROST -> s(Blocks.f_50354_);
            case DRAGON -> s(Blocks.f_50730_);
            case WILD -> s(Blocks.f_50493_);
            case CRYSTAL -> s(Blocks.f_152496_);
            case STONE -> s(Blocks.f_152551_);
            case THRONE -> s(Blocks.f_50259_);
            case OASIS -> s(Blocks.f_50062_);
            case CARAPACE -> s(Blocks.f_152551_);
            default /* DEMONIC */ -> s(Blocks.f_50730_);
        };
    }

    /**
     * Fill block for deeper layers. Kinds with a mixed fill draw from r with bound 3 and take the
     * first block on zero; single-block kinds never touch r.
     */
    @Override
    public BlockState deep(RandomSource r) {
        return switch (kind) {
            case LIGHT -> s(Blocks.f_50062_);
            case SHADOW -> s(Blocks.f_152550_);
            case DIVINE -> s(Blocks.f_50228_);
            case ATLANTIS -> s(Blocks.f_50062_);
            // From here the mixed kinds each draw once per call, so the number of draws taken from
            // r depends on kind.
            case VESPER -> r.m_188503_(3) == 0 ? s(Blocks.f_152550_) : s(Blocks.f_50069_);
            case ABYSS -> s(Blocks.f_152550_);
            case FROST -> r.m_188503_(3) == 0 ? s(Blocks.f_50568_) : s(Blocks.f_50354_);
            case DRAGON -> r.m_188503_(3) == 0 ? s(Blocks.f_152496_) : s(Blocks.f_50137_);
            case WILD -> r.m_188503_(3) == 0 ? s(Blocks.f_50079_) : s(Blocks.f_50069_);
            case CRYSTAL -> r.m_188503_(3) == 0 ? s(Blocks.f_152496_) : s(Blocks.f_152550_);
            case STONE -> s(Blocks.f_152550_);
            case THRONE -> r.m_188503_(3) == 0 ? s(Blocks.f_50080_) : s(Blocks.f_50259_);
            case OASIS -> r.m_188503_(3) == 0 ? s(Blocks.f_50394_) : s(Blocks.f_50062_);
            case CARAPACE -> r.m_188503_(3) == 0 ? s(Blocks.f_152496_) : s(Blocks.f_152550_);
            default /* DEMONIC */ -> r.m_188503_(3) == 0 ? s(Blocks.f_50730_) : s(Blocks.f_50134_);
        };
    }

    /**
     * The pool liquid depends on kind only. The same block fills every pool of a realm up to the
     * poolY reported by liquidTop.
     */
    @Override
    public BlockState liquid() {
        // DEMONIC, DRAGON and STONE pools hold lava; all others water.
        return kind != DEMONIC && kind != DRAGON && kind != STONE
                ? s(Blocks.f_49990_) : s(Blocks.f_49991_);
    }
}
