/*
 * Runs a three-region campaign over six fixed outposts whose state lives in one saved compound
 * inside SouthernQuadrant's data, created on demand by outpost() and chains() and marked for
 * saving through dirty(). A server tick, every 40 ticks, discards soldiers of fallen outposts,
 * drops finished chains, builds outposts that players come near, tops up garrisons every 400
 * ticks, and on a configured interval starts one chain of Gates around the nearest built, standing
 * outpost. Gate events arrive through a listener registered in the static block: a closed chain
 * Gate weakens the other Gates in its chain, and a broken one adds pressure to the chain's
 * outpost. Enough pressure calls fall(), which ruins the outpost, removes its commander and
 * soldiers, and tells Evacuation. retake() reverses a fall, and report() and showMap() read the
 * same state back to the player.
 */
package com.talnolix.south;

import com.talnolix.TalnoLix;
import com.talnolix.config.SoulConfig;
import com.talnolix.creature.CreatureRank;
import com.talnolix.gate.Gates;
import com.talnolix.npc.Npcs;
import com.talnolix.spell.Spell;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * The long game of the Southern Quadrant.
 *
 * Three regions, each with fixed outposts. The player has:
 *
 * - a MAP — every outpost, standing or fallen, whether it has been found,
 *   and any chain gate standing against it;
 * - VILLAGER COMMANDERS to report to;
 * - IRON GOLEM SOLDIERS guarding each standing outpost.
 *
 * Chains of Gates open around standing outposts; every broken Gate adds
 * pressure, and too much pressure makes the outpost fall. Fallen outposts
 * can be retaken.
 */
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class Campaign {
    private Campaign() {}

    public static final String WAVE_TAG = "shadowslave_south_wave";

    /** Tag carried by an outpost's soldier golems. */
    public static final String SOLDIER_TAG = "shadowslave_south_soldier";

    /** Z from which the second region begins. */
    public static final int REGION_2 = 450;
    /** Z from which the third region begins. */
    public static final int REGION_3 = 900;

    /**
     * An outpost the system knows about: fixed ground, a region, one NPC.
     * Its BUILT state is saved.
     */
    public record Outpost(String id, int region, int x, int z) {
        /**
         * Builds the NPC id from the outpost id, e.g. "south_outpost_windbreak"; the talk handler
         * in the static block routes NPCs by exactly this prefix, so the two must stay in step.
         */
        String npc() {
            return "south_outpost_" + id;
        }

        /**
         * The display name is a translation key built from the id, so every id needs a matching
         * language entry.
         */
        Component name() {
            return Component.m_237115_("south.shadowslave.outpost." + id);
        }
    }

    /**
     * Two outposts per region, and each region number agrees with what region() gives for its z:
     * black_spire at z 600 lies between 450 and 900, so it is region 2. This order is the order
     * buildNear, startChain and the map scan them, and startChain's strict comparison gives a
     * distance tie to the earlier entry.
     */
    public static final List<Outpost> OUTPOSTS = List.of(
            new Outpost("hollow_cairn", 1, -150, 200),
            new Outpost("windbreak", 1, 160, 300),
            new Outpost("black_spire", 2, -210, 600),
            new Outpost("drowned_bell", 2, 230, 720),
            new Outpost("last_watch", 3, -130, 1050),
            new Outpost("titans_step", 3, 150, 1180));

    // ---------------------------------------------------------------
    // State
    // ---------------------------------------------------------------

    static CompoundTag state(MinecraftServer server) {
        // Everything this class saves lives in this one compound under "outposts", "chains",
        // "nextChain", "nextChainAt" and "chainsBroken". Callers change it in place and then call
        // dirty so the change is written.
        return SouthernQuadrant.Data.get(server).campaign;
    }

    static void dirty(MinecraftServer server) {
        // Marks the shared saved data as changed so the server writes it at its next save.
        SouthernQuadrant.Data.get(server).m_77762_();
    }

    /** Per-outpost campaign state: built, y, fallen, pressure, fellAt. */
    public static CompoundTag outpost(MinecraftServer server, String id) {
        // Both levels are created on first access, so a caller can write straight into the
        // returned compound. Even a plain read of an id adds an empty entry for it.
        CompoundTag c = state(server);
        if (!c.m_128441_("outposts")) c.m_128365_("outposts", new CompoundTag());
        CompoundTag all = c.m_128469_("outposts");
        if (!all.m_128441_(id)) all.m_128365_(id, new CompoundTag());
        return all.m_128469_(id);
    }

    @Nullable
    public static Outpost byId(String id) {
        // Linear scan. It returns null for an id that is not in OUTPOSTS, such as one read from
        // saved chain data or taken from an NPC id, and every caller checks for that.
        for (Outpost o : OUTPOSTS) if (o.id().equals(id)) return o;
        return null;
    }

    public static boolean fallen(MinecraftServer server, String id) {
        // A missing key reads as false, so an outpost that has never been touched counts as
        // standing.
        return outpost(server, id).m_128471_("fallen");
    }

    /** Where an outpost stands (or stood). Before it is built, y defaults to 70. */
    public static BlockPos centre(MinecraftServer server, Outpost o) {
        // A missing "y" reads as 0, which is taken to mean "not built yet". A floor recorded at
        // exactly y 0 would also come back as 70.
        int y = outpost(server, o.id()).m_128451_("y");
        return new BlockPos(o.x(), y == 0 ? 70 : y, o.z());
    }

    public static int region(BlockPos p) {
        // Only z matters, and the thresholds are inclusive: z 449 gives 1, z 450 gives 2, z 900
        // gives 3, and every negative z gives 1.
        return p.m_123343_() >= REGION_3 ? 3 : p.m_123343_() >= REGION_2 ? 2 : 1;
    }

    /** The highest region opened so far. */
    public static int unlocked(MinecraftServer server) {
        // Region unlocking is owned by Evacuation; this only forwards its answer.
        return Evacuation.unlockedRegion(server);
    }

    // ---------------------------------------------------------------
    // Ranks by region
    // ---------------------------------------------------------------

    public static CreatureRank regionRank(BlockPos p, RandomSource r) {
        // Each branch is a one-in-five roll for the higher rank. In region 2, for example,
        // nextInt(5) returns 0 one time in five, giving CORRUPTED, and otherwise FALLEN.
        return switch (region(p)) {
            case 3 -> r.m_188503_(5) == 0 ? CreatureRank.GREAT : CreatureRank.CORRUPTED;
            case 2 -> r.m_188503_(5) == 0 ? CreatureRank.CORRUPTED : CreatureRank.FALLEN;
            default -> r.m_188503_(5) == 0 ? CreatureRank.FALLEN : CreatureRank.AWAKENED;
        };
    }

    /** The rank a Gate against a region's outposts stands at. */
    static CreatureRank gateRank(int region) {
        // For each region, the Gate rank is the more common of the two ranks regionRank rolls
        // there.
        return switch (region) {
            case 3 -> CreatureRank.CORRUPTED;
            case 2 -> CreatureRank.FALLEN;
            default -> CreatureRank.AWAKENED;
        };
    }

    // ---------------------------------------------------------------
    // Building & garrisoning outposts
    // ---------------------------------------------------------------

    /** Build any outpost not yet built once a player comes near it. */
    static void buildNear(ServerLevel s) {
        // Runs from the tick only when the level has players. Each outpost is built at most once,
        // because build() sets "built" and the check below skips it after that.
        MinecraftServer server = s.m_7654_();
        for (Outpost o : OUTPOSTS) {
            CompoundTag t = outpost(server, o.id());
            if (t.m_128471_("built")) continue;
            boolean near = false;
            for (ServerPlayer sp : s.m_6907_()) {
                // The target takes the player's own block y, so only horizontal distance counts.
                // closerThan compares squared distances, so a player strictly less than 144 blocks
                // away counts as near.
                if (sp.m_20183_().m_123314_(new BlockPos(o.x(), sp.m_146904_(), o.z()), 144.0)) {
                    near = true;
                }
            }
            if (near) build(s, o);
        }
    }

    /** Raise the outpost: levelled ground, a floor, a ring of posts, tents and a fire. */
    static void build(ServerLevel s, Outpost o) {
        MinecraftServer server = s.m_7654_();
        // Loads every chunk that a 25-block square around the centre touches before the height is
        // read and blocks are written. For x -150 the span is -162..-138, and >> rounds negatives
        // down, so chunks -11 through -9 are loaded.
        for (int cx = (o.x() - 12) >> 4; cx <= (o.x() + 12) >> 4; cx++) {
            for (int cz = (o.z() - 12) >> 4; cz <= (o.z() + 12) >> 4; cz++) {
                s.m_6325_(cx, cz);
            }
        }
        // The heightmap gives the first free block above the surface, ignoring leaves. It is
        // raised to at least one above sea level, and the floor f then replaces the block just
        // below that height.
        int y = s.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, o.x(), o.z());
        y = Math.max(y, s.m_5736_() + 1);
        int f = y - 1;

        // One flag value is used for every block of the build; ruin and retake write with 3
        // instead.
        int flags = 18;
        // Covers a 21 by 21 square, from -10 to +10 on both axes, around the fixed outpost
        // position.
        for (int dx = -10; dx <= 10; dx++) {
            for (int dz = -10; dz <= 10; dz++) {
                int x = o.x() + dx;
                int z = o.z() + dz;
                // Fill air and fluid under the floor so it stands square.
                for (int yy = f - 6; yy < f; yy++) {
                    // Only air and cells holding any fluid are filled in the six layers under the
                    // floor; solid ground there is left as it is.
                    if (s.m_8055_(new BlockPos(x, yy, z)).m_60795_()
                            || !s.m_6425_(new BlockPos(x, yy, z)).m_76178_()) {
                        s.m_7731_(new BlockPos(x, yy, z), Blocks.f_50354_.m_49966_(), flags);
                    }
                }
                // The floor, with a different block along the centre cross.
                s.m_7731_(new BlockPos(x, f, z),
                        (Math.abs(dx) > 1 && Math.abs(dz) > 1 ? Blocks.f_50127_ : Blocks.f_50741_).m_49966_(), flags);
                // Clear the space above it.
                for (int yy = y; yy < y + 8; yy++) {
                    s.m_7731_(new BlockPos(x, yy, z), Blocks.f_50016_.m_49966_(), flags);
                }
                // A ring of posts, open along the centre cross.
                int r = Math.max(Math.abs(dx), Math.abs(dz));
                // r is the larger of the two offsets, so r == 9 traces a square outline nine
                // blocks out. Skipping cells where either offset is at most 1 leaves a three-wide
                // gap in each side: (9, 1) stays open, while (9, 2) gets a post of two stacked
                // blocks.
                if (r == 9 && Math.abs(dx) > 1 && Math.abs(dz) > 1) {
                    s.m_7731_(new BlockPos(x, y, z), Blocks.f_50000_.m_49966_(), flags);
                    s.m_7731_(new BlockPos(x, y + 1, z), Blocks.f_50479_.m_49966_(), flags);
                }
            }
        }
        // A campfire at the centre and four tents around it.
        s.m_7731_(new BlockPos(o.x(), y, o.z()), Blocks.f_50683_.m_49966_(), flags);
        // Each tent is a 3 by 3 footprint inside the posts. The tent at {-5, -4} has base rows at
        // z -5 and -3 across x -6..-4, with a ridge one block higher along z -4.
        for (int[] tent : new int[][]{{-5, -4}, {5, -4}, {-5, 4}, {5, 4}}) {
            int tx = o.x() + tent[0];
            int tz = o.z() + tent[1];
            for (int a = -1; a <= 1; a++) {
                s.m_7731_(new BlockPos(tx + a, y, tz - 1), Blocks.f_50041_.m_49966_(), flags);
                s.m_7731_(new BlockPos(tx + a, y, tz + 1), Blocks.f_50041_.m_49966_(), flags);
                s.m_7731_(new BlockPos(tx + a, y + 1, tz), Blocks.f_50041_.m_49966_(), flags);
            }
        }
        s.m_7731_(new BlockPos(o.x() + 2, y, o.z() + 2), Blocks.f_50425_.m_49966_(), flags);

        // State is written after the blocks are placed. Saving "y" is what makes centre() return
        // the real height from now on instead of 70.
        CompoundTag t = outpost(server, o.id());
        t.m_128379_("built", true);
        t.m_128405_("y", y);
        dirty(server);

        // A standing outpost gets its commander two east and two north of the fire, facing yaw 0,
        // and then its soldiers.
        if (!t.m_128471_("fallen")) {
            Npcs.place(server, o.npc(), SouthernQuadrant.DIMENSION,
                    new BlockPos(o.x() + 2, y, o.z() - 2), 0.0f,
                    VillagerProfession.f_35586_, "south.shadowslave.npc.commander", ChatFormatting.BLUE);
            garrison(s, o);
        } else {
            // It fell before it was ever built; build it as a ruin.
            ruin(s, o);
        }
        TalnoLix.LOGGER.info("Shadow Slave: built the southern outpost {} at {} {} {}",
                o.id(), o.x(), y, o.z());
    }

    /** Call stray soldiers back to the outpost and top the garrison up to three. */
    static void garrison(ServerLevel s, Outpost o) {
        // Does nothing unless the centre is loaded, so a garrison never spawns into an unloaded
        // area. The tick retries every 400 ticks.
        BlockPos c = centre(s.m_7654_(), o);
        if (!s.m_143340_(c) && !s.m_46805_(c)) return;
        List<IronGolem> here = soldiers(s, o);
        for (IronGolem g : here) {
            // 196 is 14 squared, so a soldier more than 14 blocks from the centre is pulled back
            // to 3.5 blocks south of it. Soldiers outside the search box in soldiers() are not
            // seen at all and so are not recalled.
            if (g.m_20183_().m_123331_(c) > 196.0) {
                g.m_6021_(c.m_123341_() + 0.5, c.m_123342_(), c.m_123343_() + 3.5);
            }
        }
        // Tops up from the current count to three. Spawn x offsets are (i - 1) * 3, so -3, 0 and
        // +3. With one soldier alive, i runs 1 and 2, spawning at offsets 0 and +3.
        for (int i = here.size(); i < 3; i++) {
            IronGolem g = EntityType.f_20460_.m_20615_(s);
            // If the golem cannot be created, the top-up stops and the next garrison call tries
            // again.
            if (g == null) return;
            g.m_7678_(c.m_123341_() + 0.5 + (i - 1) * 3, c.m_123342_(),
                    c.m_123343_() + 3.5, 0.0f, 0.0f);
            // Each new golem is flagged as player-made and marked persistent so it does not
            // despawn.
            g.m_28887_(true);
            g.m_21530_();
            // The plain tag lets onJoin filter quickly. The id-suffixed tag ties the golem to one
            // outpost for soldiers() and for onJoin's fallen check.
            g.m_20049_(SOLDIER_TAG);
            g.m_20049_(SOLDIER_TAG + ":" + o.id());
            g.m_6593_(Component.m_237115_("south.shadowslave.soldier"));
            s.m_7967_(g);
        }
    }

    /** A fallen outpost may not garrison. */
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        // Only the server side is checked; joins on the client are ignored.
        if (event.getLevel().m_5776_()) return;
        if (!(event.getEntity() instanceof IronGolem g)
                || !g.m_19880_().contains(SOLDIER_TAG)) return;
        MinecraftServer server = event.getLevel().m_7654_();
        if (server == null) return;
        for (Outpost o : OUTPOSTS) {
            // Cancelling stops the golem from being added to the level at all, whether it has just
            // spawned or is being loaded with its chunk. This keeps a fallen outpost's soldiers
            // out even when its chunks were unloaded at the moment it fell.
            if (g.m_19880_().contains(SOLDIER_TAG + ":" + o.id()) && fallen(server, o.id())) {
                event.setCanceled(true);
                return;
            }
        }
    }

    /** The outpost a chain is attacking, or empty if the chain is unknown. */
    public static String chainOutpost(MinecraftServer server, int chain) {
        // An unknown chain and a chain with no "outpost" key both give the empty string.
        CompoundTag c = chain(server, chain);
        return c == null ? "" : c.m_128461_("outpost");
    }

    /** An outpost's own soldiers, alive and near its gates. */
    static List<IronGolem> soldiers(ServerLevel s, Outpost o) {
        BlockPos c = centre(s.m_7654_(), o);
        // The search box is the centre block widened by 48 horizontally and 80 vertically. Only
        // living golems carrying this outpost's own tag count, so one outpost's soldiers are never
        // counted for another.
        return s.m_6443_(IronGolem.class, new AABB(c).m_82377_(48, 80, 48),
                g -> g.m_6084_() && g.m_19880_().contains(SOLDIER_TAG + ":" + o.id()));
    }

    // ---------------------------------------------------------------
    // Fall, ruin, retake
    // ---------------------------------------------------------------

    /** The outpost has taken more pressure than it can stand. */
    public static void fall(MinecraftServer server, Outpost o) {
        // This guard makes a second call a no-op: no state change, messages or Evacuation call
        // repeat.
        CompoundTag t = outpost(server, o.id());
        if (t.m_128471_("fallen")) return;
        t.m_128379_("fallen", true);
        // Pressure is cleared so a retaken outpost starts with none. "fellAt" stores overworld
        // game time.
        t.m_128405_("pressure", 0);
        t.m_128356_("fellAt", server.m_129783_().m_46467_());
        dirty(server);

        // The commander is removed even when the southern level is unavailable; the golem and
        // block changes below need the level.
        Npcs.remove(server, o.npc());
        ServerLevel s = SouthernQuadrant.level(server);
        if (s != null) {
            for (IronGolem g : soldiers(s, o)) g.m_146870_();
            // An outpost that falls before it is built is not ruined here; build() ruins it later
            // when it sees "fallen".
            if (t.m_128471_("built")) ruin(s, o);
            Component msg = Component.m_237110_("south.shadowslave.outpost_fell", o.name())
                    .m_130940_(ChatFormatting.RED);
            for (ServerPlayer p : s.m_6907_()) p.m_213846_(msg);
        }
        TalnoLix.LOGGER.info("Shadow Slave: the southern outpost {} fell", o.id());
        // Evacuation is told last, after the fallen state is saved and players have been messaged.
        Evacuation.outpostFell(server, o);
    }

    /**
     * What is left behind: the campfire out and some of the tent and post
     * blocks torn down.
     */
    static void ruin(ServerLevel s, Outpost o) {
        BlockPos c = centre(s.m_7654_(), o);
        // The fire is written back as an unlit campfire; the fire at the centre is the only block
        // this method always changes.
        s.m_7731_(c, Blocks.f_50683_.m_49966_().m_61124_(CampfireBlock.f_51227_, false), 3);
        RandomSource r = s.f_46441_;
        for (int i = 0; i < 24; i++) {
            // Offsets run -9..9 across and 0..2 up, which covers the posts and tents. Only the
            // tent block and the block on top of each post are cleared, so the 24 picks remove at
            // most 24 blocks, and fewer when picks repeat or land on anything else.
            BlockPos p = c.m_7918_(r.m_188503_(19) - 9, r.m_188503_(3), r.m_188503_(19) - 9);
            if (s.m_8055_(p).m_60713_(Blocks.f_50041_) || s.m_8055_(p).m_60713_(Blocks.f_50479_)) {
                s.m_7731_(p, Blocks.f_50016_.m_49966_(), 3);
            }
        }
    }

    /** Retake a fallen outpost: it stands again, and if built is manned again. */
    public static void retake(MinecraftServer server, Outpost o) {
        CompoundTag t = outpost(server, o.id());
        // Retaking a standing outpost does nothing, so repeated calls are harmless.
        if (!t.m_128471_("fallen")) return;
        t.m_128379_("fallen", false);
        t.m_128405_("pressure", 0);
        dirty(server);
        ServerLevel s = SouthernQuadrant.level(server);
        // If the outpost was never built, only the saved state changes; build() later sees it is
        // not fallen and places the commander and garrison itself.
        if (s != null && t.m_128471_("built")) {
            // Light the fire again and bring back the commander.
            BlockPos c = centre(server, o);
            // The campfire's default state is lit, which relights the fire that ruin() put out.
            s.m_7731_(c, Blocks.f_50683_.m_49966_(), 3);
            Npcs.place(server, o.npc(), SouthernQuadrant.DIMENSION, c.m_7918_(2, 0, -2), 0.0f,
                    VillagerProfession.f_35586_, "south.shadowslave.npc.commander", ChatFormatting.BLUE);
            garrison(s, o);
        }
    }

    static {
        // Registered once when the class initialises. Chain ids start at 1, so chain 0 marks a
        // Gate outside any chain, and each callback below ignores those.
        Gates.LISTENERS.add(new Gates.Listener() {
            @Override
            public void closed(MinecraftServer server, int id, int chain) {
                if (chain > 0) Campaign.linkClosed(server, id, chain);
            }

            @Override
            public void closedWith(MinecraftServer server, int id, int chain, List<ServerPlayer> inside) {
                if (chain > 0) {
                    // Each player still inside when a chain Gate closes gets the "chain" story
                    // entry.
                    for (ServerPlayer p : inside) SouthernQuadrant.story(p, "chain");
                }
            }

            @Override
            public void broken(MinecraftServer server, int id, int chain, BlockPos pos, CreatureRank rank) {
                if (chain > 0) Campaign.linkBroken(server, id, chain);
            }
        });
        // Routes talk from every NPC whose id starts with this prefix. Stripping it turns
        // "south_outpost_windbreak" back into "windbreak", and commander() ignores a remainder
        // that matches no outpost.
        Npcs.onTalkPrefix("south_outpost_", (sp, id) -> commander(sp, id.substring("south_outpost_".length())));
    }

    /** The commander's briefing: whether the outpost stands easy or is pressed. */
    static void commander(ServerPlayer sp, String id) {
        // An unknown id returns before anything is recorded or sent.
        Outpost o = byId(id);
        if (o == null) return;
        SouthernQuadrant.story(sp, "outpost");
        CompoundTag t = outpost(sp.f_8924_, id);
        // Any pressure above zero picks the "pressed" line; only zero gives the greeting.
        sp.m_213846_(Component.m_237110_(
                        t.m_128451_("pressure") > 0 ? "south.shadowslave.commander_pressed"
                                : "south.shadowslave.commander_hello", o.name())
                .m_130940_(ChatFormatting.BLUE));
        // The evacuation offer follows the briefing, so the player sees the outpost's state first.
        Evacuation.offer(sp, o);
    }

    // ---------------------------------------------------------------
    // Chains — Rauziel's gate grids around a standing outpost
    // ---------------------------------------------------------------

    static ListTag chains(MinecraftServer server) {
        CompoundTag c = state(server);
        // Creating the key first means getList returns the stored list itself, so startChain's add
        // and settleChains' remove change the saved state directly.
        if (!c.m_128441_("chains")) c.m_128365_("chains", new ListTag());
        return c.m_128437_("chains", Tag.TAG_COMPOUND);
    }

    @Nullable
    static CompoundTag chain(MinecraftServer server, int id) {
        for (Tag t : chains(server)) {
            // The first chain with a matching id wins. Ended chains have been removed from the
            // list, so they give null.
            if (((CompoundTag) t).m_128451_("id") == id) return (CompoundTag) t;
        }
        return null;
    }

    public static List<Integer> activeChains(MinecraftServer server) {
        List<Integer> out = new ArrayList<>();
        // Ids come back in list order, which is the order the chains were started.
        for (Tag t : chains(server)) out.add(((CompoundTag) t).m_128451_("id"));
        return out;
    }

    public static int[] chainGates(MinecraftServer server, int chain) {
        CompoundTag c = chain(server, chain);
        // An unknown chain gives an empty array, not null, so callers can loop over it directly.
        return c == null ? new int[0] : c.m_128465_("gates");
    }

    /**
     * Start a chain: a ring of Rauziel's Gates around a built, standing
     * outpost near the player. Returns the chain id, or 0 if none could be
     * raised.
     */
    public static int startChain(ServerPlayer near) {
        ServerLevel s = SouthernQuadrant.level(near.f_8924_);
        // Only a player inside the southern level can cause a chain.
        if (s == null || near.m_9236_() != s) return 0;
        MinecraftServer server = near.f_8924_;

        // The unfallen built outpost we are closest to, and still in reach.
        Outpost best = null;
        double bestD = Double.MAX_VALUE;
        for (Outpost o : OUTPOSTS) {
            // Outposts in locked regions, fallen outposts, unbuilt outposts and outposts that
            // already have a chain are all skipped, so each outpost faces at most one chain at a
            // time.
            if (o.region() > unlocked(server)) continue;
            if (fallen(server, o.id())) continue;
            if (!outpost(server, o.id()).m_128471_("built")) continue;
            boolean busy = false;
            for (Tag t : chains(server)) {
                if (((CompoundTag) t).m_128461_("outpost").equals(o.id())) busy = true;
            }
            if (busy) continue;
            // Uses the player's own y, so this is a squared horizontal distance.
            double d = near.m_20275_(o.x(), near.m_20186_(), o.z());
            if (d < bestD) {
                bestD = d;
                best = o;
            }
        }
        // 400 blocks is the reach, compared in squared form against 160000.
        if (best == null || bestD > 400 * 400) return 0;

        BlockPos c = centre(server, best);
        RandomSource r = s.f_46441_;
        CompoundTag st = state(server);
        // A missing "nextChain" reads 0, so the first id is 1, and ids stay positive as the
        // listener's chain > 0 test requires. The id is used up even when no Gate opens and 0 is
        // returned.
        int id = st.m_128451_("nextChain") + 1;
        st.m_128405_("nextChain", id);

        List<Integer> gates = new ArrayList<>();
        // At most 60 placements are tried, so a chain can end up with fewer Gates than configured.
        int want = SoulConfig.SOUTH_CHAIN_GATES.get();
        // Scatter Gates in a ring, out past the palisade, kept clearly apart.
        for (int tries = 0; tries < 60 && gates.size() < want; tries++) {
            // The angle is uniform and the distance runs 40..90 blocks, well past the posts at 9.
            // For example, angle 0 and distance 40 give a spot 40 blocks east of the centre on the
            // same z.
            double a = r.m_188500_() * Math.PI * 2.0;
            double d = 40.0 + r.m_188500_() * 50.0;
            int x = (int) Math.floor(c.m_123341_() + Math.cos(a) * d);
            int z = (int) Math.floor(c.m_123343_() + Math.sin(a) * d);
            // The chunk is loaded before its height is read, because the spot may be far from any
            // player.
            s.m_6325_(x >> 4, z >> 4);
            int y = s.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            BlockPos p = new BlockPos(x, y, z);
            // A spot is rejected if the block under it holds fluid or the spot itself is not air.
            if (!s.m_6425_(p.m_7495_()).m_76178_()) continue;
            if (!s.m_8055_(p).m_60795_()) continue;
            if (FalconScott.safe(p)) continue; // never inside a safe zone
            boolean close = false;
            for (int g : gates) {
                BlockPos gp = Gates.posOf(server, g);
                // 576 is 24 squared, so a candidate within 24 blocks of an already opened Gate is
                // dropped.
                if (gp != null && gp.m_123331_(p) < 24 * 24) close = true;
            }
            if (close) continue;
            // Each Gate gets the region's rank, a lifetime in configured minutes, the player's
            // UUID, the chain id and the outpost centre, and the Gate id that comes back is kept.
            gates.add(Gates.openAt(s, p, gateRank(best.region()),
                    SoulConfig.SOUTH_CHAIN_MINUTES.get(), near.m_20148_(), id, c));
        }
        // If every try failed, nothing is saved for the chain and the caller sees 0.
        if (gates.isEmpty()) return 0;

        CompoundTag ch = new CompoundTag();
        ch.m_128405_("id", id);
        ch.m_128359_("outpost", best.id());
        // Gate ids are saved as an int array, and "started" records overworld game time.
        ch.m_128365_("gates", new IntArrayTag(gates.stream().mapToInt(Integer::intValue).toArray()));
        ch.m_128356_("started", server.m_129783_().m_46467_());
        chains(server).add(ch);
        dirty(server);
        Component msg = Component.m_237110_("south.shadowslave.chain_opened",
                gates.size(), best.name(), c.m_123341_(), c.m_123343_())
                .m_130940_(ChatFormatting.DARK_PURPLE);
        for (ServerPlayer p : s.m_6907_()) p.m_213846_(msg);
        // The sound plays at the outpost centre, not at the player's position.
        s.m_5594_(null, c, SoundEvents.f_12563_, SoundSource.HOSTILE, 0.6f, 0.5f);
        TalnoLix.LOGGER.info("Shadow Slave: chain {} of {} Gates opened around {}",
                id, gates.size(), best.id());
        return id;
    }

    // Chain / outpost outcomes from Gate events.
    static void linkClosed(MinecraftServer server, int gate, int chain) {
        // Events for a chain that is unknown or already settled are ignored.
        CompoundTag c = chain(server, chain);
        if (c == null) return;
        int weakened = 0;
        for (int g : c.m_128465_("gates")) {
            // The Gate that just closed is skipped, and a Gate counts only when Gates.weaken
            // reports true. The count is used only for the message below.
            if (g != gate && Gates.weaken(server, g)) weakened++;
        }
        // Each closure of a Gate in this chain adds one to the chain's "closed" count.
        c.m_128405_("closed", c.m_128451_("closed") + 1);
        dirty(server);
        ServerLevel s = SouthernQuadrant.level(server);
        if (s != null && weakened > 0) {
            Component msg = Component.m_237110_("south.shadowslave.chain_weakened", weakened)
                    .m_130940_(ChatFormatting.AQUA);
            for (ServerPlayer p : s.m_6907_()) p.m_213846_(msg);
        }
    }

    static void linkBroken(MinecraftServer server, int gate, int chain) {
        CompoundTag c = chain(server, chain);
        if (c == null) return;
        // The break is counted before the outpost checks, so settleChains withholds relief from
        // this chain even when its outpost is unknown or already fallen.
        c.m_128405_("broken", c.m_128451_("broken") + 1);
        Outpost o = byId(c.m_128461_("outpost"));
        if (o == null || fallen(server, o.id())) return;
        CompoundTag t = outpost(server, o.id());
        t.m_128405_("pressure", t.m_128451_("pressure") + 1);
        dirty(server);
        ServerLevel s = SouthernQuadrant.level(server);
        // With a limit of 3, for example, the first two breaks send the "pressed" message and the
        // third calls fall().
        if (t.m_128451_("pressure") >= SoulConfig.SOUTH_OUTPOST_HITS.get()) {
            fall(server, o);
        } else if (s != null) {
            Component msg = Component.m_237110_("south.shadowslave.outpost_pressed", o.name())
                    .m_130940_(ChatFormatting.RED);
            for (ServerPlayer p : s.m_6907_()) p.m_213846_(msg);
        }
    }

    /** A chain is removed once none of its Gates is open. */
    static void settleChains(MinecraftServer server) {
        ListTag list = chains(server);
        // The loop runs backwards so that removing entry i does not shift entries still to be
        // visited.
        for (int i = list.size() - 1; i >= 0; i--) {
            CompoundTag c = list.m_128728_(i);
            boolean live = false;
            for (int g : c.m_128465_("gates")) {
                // A chain stays while any of its Gates reports "open"; every other state counts as
                // finished.
                if (Gates.stateOf(server, g).equals("open")) live = true;
            }
            if (live) continue;
            list.remove(i);
            dirty(server);

            Outpost o = byId(c.m_128461_("outpost"));
            ServerLevel s = SouthernQuadrant.level(server);
            // A chain with no broken Gate relieves the outpost of all pressure.
            if (o != null && c.m_128451_("broken") == 0 && !fallen(server, o.id())) {
                outpost(server, o.id()).m_128405_("pressure", 0);
                CompoundTag st = state(server);
                st.m_128405_("chainsBroken", st.m_128451_("chainsBroken") + 1);
                if (s != null) {
                    Component msg = Component.m_237110_("south.shadowslave.chain_done", o.name())
                            .m_130940_(ChatFormatting.GOLD);
                    for (ServerPlayer p : s.m_6907_()) p.m_213846_(msg);
                }
            }
        }
    }

    // ---------------------------------------------------------------
    // Tick: build near, garrison, and raise chains on a cadence
    // ---------------------------------------------------------------

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Work is done only in the END phase, once per server tick.
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        int t = server.m_129921_();
        // Runs every 40 ticks, on those where the count mod 40 is 13. 400 is a multiple of 40, so
        // the mod-400 check below can only pass on these same ticks.
        if (t % 40 != 13) return;
        ServerLevel s = SouthernQuadrant.level(server);
        if (s == null) return;

        // Fallen outposts' soldiers do not walk the earth.
        for (Outpost o : OUTPOSTS) {
            // Runs even when no player is in the level, so a fallen outpost's soldiers are cleared
            // without anyone present.
            if (!fallen(server, o.id()) || !outpost(server, o.id()).m_128471_("built")) continue;
            for (IronGolem g : soldiers(s, o)) g.m_146870_();
        }

        if (!chains(server).isEmpty()) settleChains(server);
        // Building, garrisons and new chains all wait until a player is in the level.
        if (s.m_6907_().isEmpty()) return;

        buildNear(s);

        // Garrisons are topped up on a slower rhythm.
        if (t % 400 == 13) {
            for (Outpost o : OUTPOSTS) {
                if (outpost(server, o.id()).m_128471_("built") && !fallen(server, o.id())) {
                    garrison(s, o);
                }
            }
        }

        // Chains.
        if (!SoulConfig.SOUTH_CHAINS.get() || s.m_46791_() == Difficulty.PEACEFUL) return;
        CompoundTag st = state(server);
        long now = server.m_129783_().m_46467_();
        long next = st.m_128454_("nextChainAt");
        // The interval is configured days times 24000 ticks. With 2 days it is 48000 ticks, and
        // the first chain is scheduled 24000 ticks out.
        long interval = SoulConfig.SOUTH_CHAIN_DAYS.get() * 24000L;
        // Zero means no chain has been scheduled yet, as on a fresh save.
        if (next == 0) {
            // First chain comes half an interval in.
            st.m_128356_("nextChainAt", now + interval / 2);
            dirty(server);
            return;
        }
        // No new chain starts while one stands, so this path never has two chains open at once.
        if (now < next || !chains(server).isEmpty()) return;
        // Rauziel strikes where the player actually is.
        for (ServerPlayer sp : s.m_6907_()) {
            // Spectators and players whose position FalconScott.safe accepts are skipped. The
            // first player for whom startChain succeeds sets the next full interval.
            if (sp.m_5833_() || FalconScott.safe(sp.m_20183_())) continue;
            if (startChain(sp) > 0) {
                st.m_128356_("nextChainAt", now + interval);
                dirty(server);
                return;
            }
        }
        // No place to cut: try again in a minute.
        st.m_128356_("nextChainAt", now + 1200L);
        dirty(server);
    }

    // ---------------------------------------------------------------
    // The map
    // ---------------------------------------------------------------

    static MutableComponent stateOf(MinecraftServer server, Outpost o) {
        // Checks go in this order, so an outpost that fell before it was built still shows as
        // unseen, and pressure shows only on a standing one.
        CompoundTag t = outpost(server, o.id());
        if (!t.m_128471_("built")) {
            return Component.m_237115_("south.shadowslave.map_unseen")
                    .m_130940_(ChatFormatting.DARK_GRAY);
        }
        if (t.m_128471_("fallen")) {
            return Component.m_237115_("south.shadowslave.map_fallen")
                    .m_130940_(ChatFormatting.RED);
        }
        if (t.m_128451_("pressure") > 0) {
            return Component.m_237115_("south.shadowslave.map_pressed")
                    .m_130940_(ChatFormatting.GOLD);
        }
        return Component.m_237115_("south.shadowslave.map_standing")
                .m_130940_(ChatFormatting.GREEN);
    }

    /** The whole report: outposts by region, standing chains, then the evacuation. */
    public static List<Component> report(ServerPlayer sp) {
        MinecraftServer server = sp.f_8924_;
        List<Component> out = new ArrayList<>();
        // A region above the unlocked one gets only its greyed header with the locked note, and
        // none of its outposts are listed.
        int open = unlocked(server);
        for (int region = 1; region <= 3; region++) {
            boolean locked = region > open;
            out.add(Component.m_237115_("south.shadowslave.region_" + region)
                    .m_130940_(locked ? ChatFormatting.DARK_GRAY : ChatFormatting.AQUA)
                    .m_7220_(locked
                            ? Component.m_237115_("south.shadowslave.map_locked")
                            .m_130940_(ChatFormatting.DARK_GRAY)
                            : Component.m_237119_()));
            if (locked) continue;
            for (Outpost o : OUTPOSTS) {
                if (o.region() != region) continue;
                // Each line reads as the indented name, then the coordinates, then the coloured
                // state.
                out.add(Component.m_237113_("  ")
                        .m_7220_(o.name())
                        .m_130946_(" (" + o.x() + ", " + o.z() + "): ")
                        .m_7220_(stateOf(server, o)));
            }
        }
        // Standing chains.
        for (Tag t : chains(server)) {
            // An outpost id that matches nothing shows as "?" and still lists its Gates.
            CompoundTag c = (CompoundTag) t;
            Outpost o = byId(c.m_128461_("outpost"));
            out.add(Component.m_237110_("south.shadowslave.map_chain",
                            o == null ? Component.m_237113_("?") : o.name())
                    .m_130940_(ChatFormatting.DARK_PURPLE));
            for (int g : c.m_128465_("gates")) {
                BlockPos p = Gates.posOf(server, g);
                CreatureRank rk = Gates.rankOf(server, g);
                String st = Gates.stateOf(server, g);
                // Gates with no known position or rank are left out; others show as open with
                // minutes left, or as their state's key.
                if (p == null || rk == null) continue;
                // Integer division by 1200: 1199 left shows as 0 minutes, and 2400 shows as 2.
                long left = Gates.timeLeft(server, g) / 1200L;
                out.add(Component.m_237113_("  ")
                        .m_7220_(Component.m_237110_("south.shadowslave.map_gate",
                                Component.m_237115_(rk.translationKey()),
                                p.m_123341_(), p.m_123343_(),
                                st.equals("open")
                                        ? Component.m_237110_("south.shadowslave.map_gate_left", left)
                                        : Component.m_237115_("south.shadowslave.map_gate_" + st)))
                        .m_130940_(ChatFormatting.GRAY));
            }
        }
        // The evacuation lines always come after the regions and chains.
        out.addAll(Evacuation.report(server));
        return out;
    }

    public static void showMap(ServerPlayer sp) {
        // The title goes first, then every report line as its own message, then a whispered hint.
        sp.m_213846_(Component.m_237115_("south.shadowslave.map_title")
                .m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD));
        for (Component c : report(sp)) sp.m_213846_(c);
        Spell.whisper(sp, "south.shadowslave.map_hint");
    }
}
