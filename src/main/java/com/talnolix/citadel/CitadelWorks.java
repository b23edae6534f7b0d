/*
 * Lets a citadel's owner buy levelled works with wallet coins and the soul shards of the region's
 * rank, and places each finished work's blocks around the site centre. Beacon and waygate clicks
 * and the /citadel build and /citadel go commands all first resolve the player's own citadel
 * through ownSiteHere. That check needs the dream realm, a site for the region underfoot, a
 * nonzero stored height, standing within the walls and ownership. Work levels are stored in each
 * holding's upgrades map under the lowercase work id, and CitadelData is the state shared by the
 * ledger, the waygate list, travel and the infirmary tick, which renews regeneration for owners
 * inside walls that have an infirmary built.
 */
package com.talnolix.citadel;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.talnolix.creature.CreatureRank;
import com.talnolix.dream.DreamDimensions;
import com.talnolix.dream.DreamRealm;
import com.talnolix.dream.region.Region;
import com.talnolix.dream.region.Regions;
import com.talnolix.economy.Currency;
import com.talnolix.economy.Wallet;
import com.talnolix.guard.Garrisons;
import com.talnolix.registry.ModBlocks;
import com.talnolix.registry.ModItems;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * Citadel works: upgrades an owner buys for their citadel with coins from the
 * {@link Wallet} and the soul shards of the region's rank.
 *
 * <p>Clicking the citadel's beacon opens the list of works; a built waygate lists
 * travel to the owner's other citadels with waygates. The infirmary grants
 * regeneration to the owner while standing inside the walls.
 */
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CitadelWorks {

    private CitadelWorks() {}

    /** Everything that can be built, with base shard and coin prices. */
    public enum Work {
        /**
         * Constructor arguments are, in order: maximum level, base coins, base shards.
         */
        WALLS(1, 200, 4),      // repaired curtain wall, gate and corner towers
        GUARDS(3, 300, 4),     // garrison post behind the gate, at this level
        FORGE(1, 400, 6),      // soul forge with a workstation on each side
        WAYGATE(1, 500, 8),    // travel between owned citadels with waygates
        RAMPARTS(1, 600, 8),   // two inner wall rings, wall-walk, stairs
        INFIRMARY(2, 400, 6),  // regeneration for the owner inside the walls
        STOREHOUSE(1, 300, 4), // storage blocks in the yard
        LAMPS(1, 150, 2);      // the yard lit and ringed

        /**
         * Highest level that build accepts; showWorks prints "done" once a holding reaches it.
         */
        final int maxLevel;
        /** Cost is base << (level - 1), so each level doubles in price. */
        final int coins;
        /**
         * Base shard price at level 1, scaled the same way as coins.
         */
        final int shards;

        Work(int maxLevel, int coins, int shards) {
            this.maxLevel = maxLevel;
            this.coins = coins;
            this.shards = shards;
        }

        /**
         * The lowercase name is the key in Holding.upgrades, the suffix of the translation keys
         * and the command argument, so renaming a constant changes all three and orphans stored
         * levels.
         */
        String id() {
            return name().toLowerCase(Locale.ROOT);
        }

        /**
         * For example, GUARDS level 3 costs 300 << 2 = 1200 coins, and INFIRMARY level 2 costs 400
         * << 1 = 800.
         */
        int coins(int level) {
            return coins << (level - 1);
        }

        /**
         * For example, GUARDS level 3 needs 4 << 2 = 16 shards; a level of 0 would give a negative
         * shift count, so callers pass level + 1 or higher.
         */
        int shards(int level) {
            return shards << (level - 1);
        }

        /**
         * Linear search over the eight constants; an unknown id yields null, which the build
         * command turns into a result of 0 with no message.
         */
        static @Nullable Work byId(String id) {
            for (Work w : values()) {
                if (w.id().equals(id)) {
                    return w;
                }
            }
            return null;
        }
    }

    /** A work's current level for a holding (0 = unbuilt). */
    static int level(CitadelData.Holding h, Work w) {
        // A work missing from the map counts as unbuilt, so a fresh holding starts every work at
        // 0.
        return h.upgrades.getOrDefault(w.id(), 0);
    }

    /** The rank's shard is also the currency of its keep's works. */
    static Item shard(CreatureRank rank) {
        // Only the three named ranks have their own shard; every other rank pays with the
        // corrupted shard.
        return switch (rank) {
            case DORMANT -> ModItems.DORMANT_SOUL_SHARD.get();
            case AWAKENED -> ModItems.AWAKENED_SOUL_SHARD.get();
            case FALLEN -> ModItems.FALLEN_SOUL_SHARD.get();
            default -> ModItems.CORRUPTED_SOUL_SHARD.get();
        };
    }

    // ───────────────── geometry ─────────────────

    static BlockPos forgeSpot(Citadels.Site s, int y) {
        // Forge centre, nine blocks toward negative x from the site centre at the given yard
        // height.
        return new BlockPos(s.x() - 9, y, s.z());
    }

    /**
     * Waygate centre, nine blocks toward positive x; go also measures the player's distance from
     * this spot and lands arrivals two blocks south of it.
     */
    static BlockPos waygateSpot(Citadels.Site s, int y) {
        return new BlockPos(s.x() + 9, y, s.z());
    }

    /**
     * Guard post, nine blocks toward negative z, the same side as the gate opening in repair.
     */
    static BlockPos postSpot(Citadels.Site s, int y) {
        return new BlockPos(s.x(), y, s.z() - 9);
    }

    /**
     * Infirmary pool centre, nine blocks toward positive z.
     */
    static BlockPos infirmarySpot(Citadels.Site s, int y) {
        return new BlockPos(s.x(), y, s.z() + 9);
    }

    /**
     * Storehouse centre, diagonally eight blocks toward negative x and positive z, clear of the
     * other four spots.
     */
    static BlockPos storeSpot(Citadels.Site s, int y) {
        return new BlockPos(s.x() - 8, y, s.z() + 8);
    }

    private static net.minecraft.network.chat.MutableComponent button(net.minecraft.network.chat.Component text, String command,
                                                                      ChatFormatting color) {
        // Returns a styled version of the text in the given colour: clicking runs the command as
        // the player, and hovering shows the command text.
        return text.m_6881_().m_130938_(st -> st.m_131140_(color)
                .m_131142_(new net.minecraft.network.chat.ClickEvent(
                        net.minecraft.network.chat.ClickEvent.Action.RUN_COMMAND, command))
                .m_131144_(new net.minecraft.network.chat.HoverEvent(
                        net.minecraft.network.chat.HoverEvent.Action.f_130831_,
                        net.minecraft.network.chat.Component.m_237113_(command))));
    }

    // ───────────────── ledger ─────────────────

    static void showWorks(ServerPlayer sp, Citadels.Site s, CitadelData.Holding h) {
        // The region's rank decides which shard every cost line names.
        CreatureRank rank = Citadels.rank(s.region());
        Item shard = shard(rank);
        sp.m_213846_(Component.m_237110_("citadel.shadowslave.works.title", Citadels.name(s))
                .m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD));
        // One chat line per work, in enum order: name, "level/max", then either "done" or the next
        // level's cost with a build button.
        for (Work w : Work.values()) {
            int lv = level(h, w);
            var line = Component.m_237115_("citadel.shadowslave.work." + w.id()).m_130946_(" ")
                    .m_7220_(Component.m_237110_("citadel.shadowslave.works.level", lv, w.maxLevel)).m_130946_(" ");
            if (lv >= w.maxLevel) {
                line.m_7220_(Component.m_237115_("citadel.shadowslave.works.done").m_130940_(ChatFormatting.DARK_GRAY));
            } else {
                // Costs shown are for the next level, matching what build will charge.
                int next = lv + 1;
                line.m_7220_(Component.m_237110_("citadel.shadowslave.works.cost",
                        Currency.COINS.amount(w.coins(next)), w.shards(next),
                        new ItemStack(shard).m_41786_())).m_130946_(" ")
                        .m_7220_(button(Component.m_237115_("citadel.shadowslave.works.build"),
                                "/citadel build " + w.id(), ChatFormatting.GREEN));
            }
            sp.m_213846_(line);
        }
        // The hint appears only after a waygate exists at this citadel.
        if (level(h, Work.WAYGATE) > 0) {
            sp.m_213846_(Component.m_237115_("citadel.shadowslave.works.waygate_hint")
                    .m_130940_(ChatFormatting.GRAY));
        }
    }

    /** The player's own citadel if they stand within its walls, or null. */
    private static Citadels.@Nullable Site ownSiteHere(ServerPlayer sp) {
        // Citadels exist only in the dream realm, so any other dimension ends the search at once.
        if (sp.m_9236_().m_46472_() != DreamDimensions.DREAM_REALM) {
            return null;
        }
        // The region is looked up from horizontal x and z only.
        Region r = Regions.at(sp.m_20185_(), sp.m_20189_());
        Citadels.Site s = r == null ? null : Citadels.site(sp.f_8924_, r);
        if (s == null) {
            return null;
        }
        CitadelData.Holding h = CitadelData.get(sp.f_8924_).of(s.key());
        // A stored height of 0 is treated as no placed citadel; the wall bounds check uses that
        // height, and ownership is checked last.
        if (h.y == 0 || !Citadels.within(s, h.y, sp.m_20183_()) || !Citadels.isOwner(sp, h)) {
            return null;
        }
        return s;
    }

    /** Builds the next level of a work; the shards and coins are consumed, the works appear. */
    static int build(ServerPlayer sp, Work w) {
        // Both the command and this check run server side; failure sends the "not here" message
        // and returns 0 as the command result.
        Citadels.Site s = ownSiteHere(sp);
        if (s == null) {
            sp.m_213846_(Component.m_237115_("citadel.shadowslave.works.not_here")
                    .m_130940_(ChatFormatting.RED));
            return 0;
        }
        CitadelData data = CitadelData.get(sp.f_8924_);
        CitadelData.Holding h = data.of(s.key());
        int next = level(h, w) + 1;
        // Already at maximum, for example WALLS at level 1, nothing is charged.
        if (next > w.maxLevel) {
            sp.m_213846_(Component.m_237115_("citadel.shadowslave.works.done")
                    .m_130940_(ChatFormatting.GRAY));
            return 0;
        }
        Item shard = shard(Citadels.rank(s.region()));
        int coins = w.coins(next);
        int shards = w.shards(next);
        // Both prices are checked before anything is taken, so a player short of either currency
        // loses neither.
        if (Wallet.balance(sp, Currency.COINS) < coins || count(sp.m_150109_(), shard) < shards) {
            sp.m_213846_(Component.m_237110_("citadel.shadowslave.works.cant_afford",
                    Currency.COINS.amount(coins), shards, new ItemStack(shard).m_41786_())
                    .m_130940_(ChatFormatting.RED));
            return 0;
        }
        // Payment happens only after the checks, and take can remove every shard because count has
        // just confirmed enough are held.
        Wallet.take(sp, Currency.COINS, coins);
        take(sp.m_150109_(), shard, shards);
        // The level is stored before the blocks are placed and the data is marked changed, so the
        // new level persists even if placement is only partly visible.
        h.upgrades.put(w.id(), next);
        data.m_77762_();
        // Each build re-places the work for its new level; GUARDS passes the level on to the
        // garrison post, and INFIRMARY changes its corner lights at level 2.
        apply(sp.m_284548_(), s, h, w, next);
        // The sound plays at the citadel heart, the same block that opens the ledger.
        sp.m_284548_().m_5594_(null, Citadels.heart(s, h.y), SoundEvents.f_11671_,
                SoundSource.BLOCKS, 1.2F, 0.7F);
        sp.m_213846_(Component.m_237110_("citadel.shadowslave.works.built",
                Component.m_237115_("citadel.shadowslave.work." + w.id()), next).m_130940_(ChatFormatting.GOLD));
        return 1;
    }

    /** Places a finished work into the world. */
    static void apply(ServerLevel level, Citadels.Site s, CitadelData.Holding h, Work w, int lv) {
        // Every work is placed relative to the site centre at the holding's yard height h.y, with
        // floors one block below it.
        switch (w) {
            case WALLS -> repair(level, s, h.y);
            // The garrison receives the work level; lose later resets this same post to 0.
            case GUARDS -> Garrisons.setCitadelPost(level.m_7654_(), postSpot(s, h.y), lv);
            case FORGE -> {
                // Forge: a 3×3 floor under the spot, the forge on top of it, and one block two
                // steps either way along z.
                BlockPos f = forgeSpot(s, h.y);
                for (int dx = -1; dx <= 1; dx++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        level.m_7731_(f.m_7918_(dx, -1, dz), Blocks.f_50723_.m_49966_(), 3);
                    }
                }
                level.m_7731_(f, ModBlocks.SOUL_FORGE.get().m_49966_(), 3);
                level.m_7731_(f.m_7918_(0, 0, 2), Blocks.f_50322_.m_49966_(), 3);
                level.m_7731_(f.m_7918_(0, 0, -2), Blocks.f_50091_.m_49966_(), 3);
            }
            case RAMPARTS -> ramparts(level, s, h.y);
            case INFIRMARY -> {
                // Infirmary: a 5×5 pool one block down whose outer ring is the rim block and whose
                // inner 3×3 is the fill block, over a 5×5 base layer two blocks down.
                BlockPos f = infirmarySpot(s, h.y);
                for (int dx = -2; dx <= 2; dx++) {
                    for (int dz = -2; dz <= 2; dz++) {
                        boolean rim = Math.abs(dx) == 2 || Math.abs(dz) == 2;
                        level.m_7731_(f.m_7918_(dx, -1, dz),
                                rim ? Blocks.f_50714_.m_49966_() : Blocks.f_49990_.m_49966_(), 3);
                        level.m_7731_(f.m_7918_(dx, -2, dz), Blocks.f_50714_.m_49966_(), 3);
                    }
                }
                // This overwrites the base layer's centre with a single different block beneath
                // the pool.
                level.m_7731_(f.m_7918_(0, -2, 0), Blocks.f_50141_.m_49966_(), 3);
                // Four corner posts on the rim; the block on top is the only part that differs
                // between levels 1 and 2.
                for (int[] c : new int[][]{{-2, -2}, {2, -2}, {-2, 2}, {2, 2}}) {
                    level.m_7731_(f.m_7918_(c[0], 0, c[1]), Blocks.f_50283_.m_49966_(), 3);
                    level.m_7731_(f.m_7918_(c[0], 1, c[1]),
                            lv > 1 ? Blocks.f_50386_.m_49966_() : Blocks.f_50681_.m_49966_(), 3);
                }
            }
            case STOREHOUSE -> {
                // Storehouse: a 3×3 floor with the centre block and its four side neighbours
                // filled, east and west matching, north and south differing.
                BlockPos st = storeSpot(s, h.y);
                for (int dx = -1; dx <= 1; dx++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        level.m_7731_(st.m_7918_(dx, -1, dz), Blocks.f_50741_.m_49966_(), 3);
                    }
                }
                level.m_7731_(st, Blocks.f_50265_.m_49966_(), 3);
                level.m_7731_(st.m_7918_(1, 0, 0), Blocks.f_50618_.m_49966_(), 3);
                level.m_7731_(st.m_7918_(-1, 0, 0), Blocks.f_50618_.m_49966_(), 3);
                level.m_7731_(st.m_7918_(0, 0, 1), Blocks.f_50087_.m_49966_(), 3);
                level.m_7731_(st.m_7918_(0, 0, -1), Blocks.f_50625_.m_49966_(), 3);
            }
            case LAMPS -> lamps(level, s, h.y);
            case WAYGATE -> {
                // Waygate: a 3×3 floor, the centre block that onUse watches for clicks, and a
                // two-high post at each corner.
                BlockPos g = waygateSpot(s, h.y);
                for (int dx = -1; dx <= 1; dx++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        level.m_7731_(g.m_7918_(dx, -1, dz), Blocks.f_50735_.m_49966_(), 3);
                    }
                }
                level.m_7731_(g, Blocks.f_50729_.m_49966_(), 3);
                for (int[] c : new int[][]{{-1, -1}, {1, -1}, {-1, 1}, {1, 1}}) {
                    level.m_7731_(g.m_7918_(c[0], 0, c[1]), Blocks.f_50711_.m_49966_(), 3);
                    level.m_7731_(g.m_7918_(c[0], 1, c[1]), Blocks.f_50682_.m_49966_(), 3);
                }
            }
        }
    }

    /**
     * Rebuilds the walls around the yard: curtain wall with crenels and a gate opening,
     * and four corner towers with a light on top.
     */
    static void repair(ServerLevel level, Citadels.Site s, int y) {
        // Half-width of the yard; the curtain runs at 14 blocks from the centre in x and z, and
        // ramparts and lamps use the same value.
        int half = 14;
        int flags = 2;
        BlockState wall = Blocks.f_50222_.m_49966_();
        BlockState air = Blocks.f_50016_.m_49966_();
        for (int dx = -half; dx <= half; dx++) {
            for (int dz = -half; dz <= half; dz++) {
                // Only the outer ring of the 29×29 square is wall; cells with both offsets at 12
                // or more are skipped, so each corner's three-by-three block goes to the towers.
                boolean edge = Math.abs(dx) == half || Math.abs(dz) == half;
                // The corners are left to the towers.
                if (!edge || (Math.abs(dx) >= half - 2 && Math.abs(dz) >= half - 2)) {
                    continue;
                }
                // Gate opening on the north face.
                boolean gate = dz == -half && Math.abs(dx) <= 2;
                // The curtain is six blocks high; inside the gate (five columns, dx −2 to 2 on the
                // negative-z face) the lower four are air and the top two form a lintel.
                for (int yy = 0; yy < 6; yy++) {
                    // Air is placed as well as wall, so a rebuild also clears anything standing in
                    // the gate.
                    level.m_7731_(new BlockPos(s.x() + dx, y + yy, s.z() + dz), gate && yy < 4 ? air : wall, flags);
                }
                // Crenel teeth.
                level.m_7731_(new BlockPos(s.x() + dx, y + 6, s.z() + dz), ((dx + dz) & 1) == 0 ? wall : air, flags);
            }
        }
        // Corner towers.
        for (int[] c : new int[][]{{-1, -1}, {-1, 1}, {1, -1}, {1, 1}}) {
            // Tower centres sit at ±13, so each 5×5 tower spans 11 to 15 from the centre and juts
            // one block past the curtain.
            int cx = s.x() + c[0] * (half - 1);
            int cz = s.z() + c[1] * (half - 1);
            for (int dx = -2; dx <= 2; dx++) {
                for (int dz = -2; dz <= 2; dz++) {
                    boolean ring = Math.abs(dx) == 2 || Math.abs(dz) == 2;
                    for (int yy = 0; yy <= 11; yy++) {
                        // Ring cells are wall at heights 0 to 10, inner cells are air except a
                        // solid floor at height 10, which hollows the tower above the yard.
                        BlockState b = ring || yy == 10 ? wall : air;
                        // The top layer keeps only ring cells whose dx + dz is even, giving
                        // alternating teeth like the curtain's.
                        if (yy == 11) {
                            b = ring && ((dx + dz) & 1) == 0 ? wall : air;
                        }
                        level.m_7731_(new BlockPos(cx + dx, y + yy, cz + dz), b, flags);
                    }
                }
            }
            // The centre of the top layer, which the loop left as air, gets the tower's light.
            level.m_7731_(new BlockPos(cx, y + 11, cz),
                    Blocks.f_50681_.m_49966_(), flags);
            // A doorway on the tower's inner side.
            int ix = cx - c[0] * 2;
            // ix is the ring column facing the yard along x; for the corner (−1, −1), cx is x − 13
            // and ix is x − 11, and two air blocks there make the doorway.
            level.m_7731_(new BlockPos(ix, y, cz), air, flags);
            level.m_7731_(new BlockPos(ix, y + 1, cz), air, flags);
        }
    }

    /**
     * Thickens the curtain with two inner rings, five blocks high with a walk on top,
     * leaving the gate way open and adding stairs up on both sides of it.
     */
    static void ramparts(ServerLevel level, Citadels.Site s, int y) {
        // Same yard size as repair, so these rings sit just inside the curtain at 13 and 12.
        int half = 14;
        int flags = 2;
        BlockState wall = Blocks.f_50222_.m_49966_();
        BlockState walk = Blocks.f_50387_.m_49966_();
        for (int ring = 1; ring <= 2; ring++) {
            // Ring 1 runs at 13 and ring 2 at 12; each d visits one cell on each of the four
            // sides.
            int e = half - ring;
            for (int d = -e; d <= e; d++) {
                for (int[] p : new int[][]{{d, -e}, {d, e}, {-e, d}, {e, d}}) {
                    // With both offsets at 11 or more the cell belongs to a tower corner; this
                    // also drops the four duplicate corner visits of each ring.
                    if (Math.abs(p[0]) >= half - 3 && Math.abs(p[1]) >= half - 3) {
                        continue; // corners are the towers'
                    }
                    // A seven-wide gap (x offset −3 to 3) on the negative-z side, wider than the
                    // curtain's five-wide gate, keeps the way in clear.
                    if (p[1] == -e && Math.abs(p[0]) <= 3) {
                        continue; // the gate way, walking straight in
                    }
                    // Five courses of wall with the walk block on a sixth, one below the curtain's
                    // crenel layer.
                    for (int yy = 0; yy < 5; yy++) {
                        level.m_7731_(new BlockPos(s.x() + p[0], y + yy, s.z() + p[1]), wall, flags);
                    }
                    level.m_7731_(new BlockPos(s.x() + p[0], y + 5, s.z() + p[1]), walk, flags);
                }
            }
        }
        // The stairs up the north face, flanking the gate way.
        for (int side : new int[]{-1, 1}) {
            // Six steps per side climb from yard height to y + 5, the walk height.
            for (int step = 0; step < 6; step++) {
                // Steps run outward from the gate from x offset ±5 to ±10, leaving the seven-wide
                // gate way free.
                int x = s.x() + side * (5 + step);
                // z = centre − 11 is the row just inside ring 2 at −12, so the stairs lean against
                // the inner rampart.
                int z = s.z() - half + 3;
                // Stairs on the negative-x side face west and those on the positive-x side face
                // east, so each flight rises away from the gate.
                level.m_7731_(new BlockPos(x, y + step, z), Blocks.f_50194_.m_49966_()
                        .m_61124_(net.minecraft.world.level.block.StairBlock.f_56841_,
                                side < 0 ? net.minecraft.core.Direction.WEST : net.minecraft.core.Direction.EAST), flags);
                // Fills the column under each step with wall, so a step at height 3 stands on
                // three wall blocks.
                for (int below = 0; below < step; below++) {
                    level.m_7731_(new BlockPos(x, y + below, z), wall, flags);
                }
            }
        }
    }

    /** Lights on a ring four blocks inside the curtain, placed only where the spot is free. */
    static void lamps(ServerLevel level, Citadels.Site s, int y) {
        // Lights stand on a square ring ten blocks from the centre.
        int half = 14;
        int flags = 2;
        // d takes −10, −4, 2 and 8, so spacing is six and the +10 end of each side is reached only
        // through the perpendicular side.
        for (int d = -half + 4; d <= half - 4; d += 6) {
            for (int[] p : new int[][]{{d, -half + 4}, {d, half - 4}, {-half + 4, d}, {half - 4, d}}) {
                BlockPos at = new BlockPos(s.x() + p[0], y, s.z() + p[1]);
                // A spot that is not free, including a corner already lit from the other side, is
                // skipped, so re-running never overwrites blocks.
                if (level.m_8055_(at).m_60795_()) {
                    level.m_7731_(at, Blocks.f_50711_.m_49966_(), flags);
                    level.m_7731_(at.m_7494_(), Blocks.f_50682_.m_49966_(), flags);
                }
            }
        }
    }

    // ───────────────── the infirmary ─────────────────

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Acts only at the end of a server tick and only when the server counter modulo 40 equals
        // 17, so the work runs once per 40 ticks.
        if (event.phase != TickEvent.Phase.END || event.getServer().m_129921_() % 40 != 17) {
            return;
        }
        // With no dream level loaded there are no citadels to check.
        ServerLevel dream = event.getServer().m_129880_(DreamDimensions.DREAM_REALM);
        if (dream == null) {
            return;
        }
        CitadelData data = CitadelData.get(event.getServer());
        // Each player in the dream realm is checked against the citadel of the region they stand
        // in.
        for (ServerPlayer sp : dream.m_6907_()) {
            Region r = Regions.at(sp.m_20185_(), sp.m_20189_());
            Citadels.Site s = r == null ? null : Citadels.site(sp.f_8924_, r);
            if (s == null) {
                continue;
            }
            CitadelData.Holding h = data.of(s.key());
            int lv = level(h, Work.INFIRMARY);
            // Regeneration needs a built infirmary, a placed citadel, standing inside its walls
            // and owning it, the same tests as ownSiteHere plus the level.
            if (lv == 0 || h.y == 0 || !Citadels.within(s, h.y, sp.m_20183_()) || !Citadels.isOwner(sp, h)) {
                continue;
            }
            // Amplifier is level − 1, so level 1 gives amplifier 0 and level 2 gives 1; the
            // 60-tick duration outlasts the 40-tick gap, so the effect does not lapse while the
            // owner stays.
            sp.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 60, lv - 1, true, false, true));
        }
    }

    // ───────────────── losses, shards and the waygate ─────────────────

    /** On losing a citadel, its guard post is stood down. */
    static void lose(net.minecraft.server.MinecraftServer server, Citadels.Site s, CitadelData.Holding h) {
        // Without a placed citadel height there is no post spot to stand down.
        if (h.y != 0) {
            Garrisons.setCitadelPost(server, postSpot(s, h.y), 0);
        }
    }

    private static int count(net.minecraft.world.entity.player.Inventory inv, Item item) {
        // Totals the stack sizes of every slot holding the item, so shards split over several
        // stacks all count.
        int n = 0;
        for (int i = 0; i < inv.m_6643_(); i++) {
            if (inv.m_8020_(i).m_150930_(item)) {
                n += inv.m_8020_(i).m_41613_();
            }
        }
        return n;
    }

    private static void take(net.minecraft.world.entity.player.Inventory inv, Item item, int n) {
        // Takes from slots in inventory order until n is met; if fewer are held, the loop ends
        // with the remainder untaken, which build prevents by checking count first.
        for (int i = 0; i < inv.m_6643_() && n > 0; i++) {
            ItemStack st = inv.m_8020_(i);
            if (st.m_150930_(item)) {
                int t = Math.min(n, st.m_41613_());
                st.m_41774_(t);
                n -= t;
            }
        }
    }

    /** Lists every other owned citadel with a built waygate, each with a travel button. */
    static void showWaygate(ServerPlayer sp, Citadels.Site from) {
        // Lists destinations only; travel itself is checked again by go.
        CitadelData data = CitadelData.get(sp.f_8924_);
        sp.m_213846_(Component.m_237115_("citadel.shadowslave.waygate.title")
                .m_130940_(ChatFormatting.GOLD));
        int n = 0;
        for (Region r : Regions.ALL) {
            Citadels.Site s = Citadels.site(sp.f_8924_, r);
            // The citadel being viewed is left out, so one built waygate alone gives the "none"
            // message.
            if (s == null || s.key().equals(from.key())) {
                continue;
            }
            CitadelData.Holding h = data.of(s.key());
            // Only citadels this player owns that have a waygate are listed.
            if (!Citadels.isOwner(sp, h) || level(h, Work.WAYGATE) == 0) {
                continue;
            }
            sp.m_213846_(Component.m_237113_(" ").m_7220_(Citadels.name(s)).m_130946_(" ")
                    .m_7220_(button(Component.m_237115_("citadel.shadowslave.waygate.go"),
                            "/citadel go " + s.key(), ChatFormatting.AQUA)));
            n++;
        }
        // n counts the listed destinations, so the fallback line appears only when nothing was
        // listed.
        if (n == 0) {
            sp.m_213846_(Component.m_237115_("citadel.shadowslave.waygate.none")
                    .m_130940_(ChatFormatting.GRAY));
        }
    }

    /** Steps to another of your citadels' waygates, from this one's. */
    static int go(ServerPlayer sp, String key) {
        // Travel starts only from the player's own citadel, from a built waygate, and within a
        // bound of 36 of its spot.
        Citadels.Site from = ownSiteHere(sp);
        CitadelData data = CitadelData.get(sp.f_8924_);
        if (from == null || level(data.of(from.key()), Work.WAYGATE) == 0
                || sp.m_20183_().m_123331_(waygateSpot(from, data.of(from.key()).y)) > 36) {
            sp.m_213846_(Component.m_237115_("citadel.shadowslave.waygate.not_here")
                    .m_130940_(ChatFormatting.RED));
            return 0;
        }
        // Finds the target by key among all regions; a key with no site falls through to the
        // "closed" message.
        for (Region r : Regions.ALL) {
            Citadels.Site s = Citadels.site(sp.f_8924_, r);
            if (s == null || !s.key().equals(key)) {
                continue;
            }
            CitadelData.Holding h = data.of(s.key());
            if (!Citadels.isOwner(sp, h) || level(h, Work.WAYGATE) == 0) {
                // Matching key but not owned or without a waygate stops the search with the same
                // "closed" message.
                break;
            }
            // The arrival point is two blocks toward positive z from the target waygate spot,
            // beside the gate rather than on its centre block.
            BlockPos to = waygateSpot(s, h.y).m_7918_(0, 0, 2);
            // Moves the player to that point in the target region facing 0.
            DreamRealm.travel(sp, r, Vec3.m_82539_(to), 0.0F);
            sp.m_6330_(SoundEvents.f_12287_, SoundSource.PLAYERS, 0.4F, 1.4F);
            return 1;
        }
        sp.m_213846_(Component.m_237115_("citadel.shadowslave.waygate.closed")
                .m_130940_(ChatFormatting.RED));
        return 0;
    }

    // ───────────────── beacon & gate interaction ─────────────────

    /**
     * Clicking the owner's own beacon opens the works list, clicking a built waygate
     * opens the travel list. The click itself is cancelled for both.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onUse(PlayerInteractEvent.RightClickBlock event) {
        // Only server-side players in the dream realm are handled; anything else passes through
        // untouched.
        if (!(event.getEntity() instanceof ServerPlayer sp) || sp.m_9236_().m_46472_() != DreamDimensions.DREAM_REALM) {
            return;
        }
        Citadels.Site s = ownSiteHere(sp);
        if (s == null) {
            return;
        }
        CitadelData.Holding h = CitadelData.get(sp.f_8924_).of(s.key());
        // The heart position is derived from the site and stored height, so any other clicked
        // block is ignored.
        boolean beacon = event.getPos().equals(Citadels.heart(s, h.y));
        // The waygate centre counts only once the work is built; before that it is an ordinary
        // block.
        boolean gate = level(h, Work.WAYGATE) > 0 && event.getPos().equals(waygateSpot(s, h.y));
        if (!beacon && !gate) {
            return;
        }
        // Cancelling for both hands blocks the block's own use, while only the main-hand event
        // prints, so one click gives one message.
        event.setCanceled(true);
        if (event.getHand() != InteractionHand.MAIN_HAND) {
            return;
        }
        if (beacon) {
            showWorks(sp, s, h);
        } else {
            showWaygate(sp, s);
        }
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // Ids are computed once at registration and serve as suggestions for the build argument.
        String[] works = java.util.Arrays.stream(Work.values()).map(Work::id).toArray(String[]::new);
        event.getDispatcher().register(Commands.m_82127_("citadel")
                .then(Commands.m_82127_("build")
                        .then(Commands.m_82129_("work", StringArgumentType.word())
                                .suggests((c, b) -> net.minecraft.commands.SharedSuggestionProvider.m_82967_(works, b))
                                .executes(ctx -> {
                                    // The argument is one word matched against work ids; an
                                    // unknown word returns 0 without feedback.
                                    Work w = Work.byId(StringArgumentType.getString(ctx, "work"));
                                    // build needs a player source, so costs are paid from the
                                    // command sender's wallet and inventory.
                                    return w == null ? 0 : build(ctx.getSource().m_81375_(), w);
                                })))
                .then(Commands.m_82127_("go")
                        .then(Commands.m_82129_("citadel", StringArgumentType.word())
                                .executes(ctx -> go(ctx.getSource().m_81375_(),
                                        StringArgumentType.getString(ctx, "citadel"))))));
    }
}
