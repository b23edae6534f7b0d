/*
 * Runs the Godgrave war front, made of six fixed camps. Each camp's holder and capture state lives
 * under "camps" in War's data, and build heights live separately under "campsBuilt" in the domain
 * data. Every twenty server ticks, and only while someone is in the Godgrave, onServerTick builds
 * unbuilt camps that players come near, then runs tickCamp on built camps during an active war
 * with no truce. tickCamp follows one uncontested claimant side and, after CAPTURE_TICKS of clear
 * control, calls capture, which removes rival soldiers, sets the holder and regarrisons the camp.
 * Soldiers are vindicators tagged with SOLDIER, their side and the season number, and the event
 * handlers filter their joining, targeting and deaths by those tags.
 */
package com.talnolix.domain;

import com.talnolix.TalnoLix;
import com.talnolix.creature.CreatureDef;
import com.talnolix.creature.CreatureRank;
import com.talnolix.creature.Creatures;
import com.talnolix.dream.DreamDimensions;
import com.talnolix.dream.region.Regions;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.monster.Vindicator;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

/**
 * Six war camps along the Godgrave's three frontier zones — skull, ribs, hand.
 * A held camp is garrisoned by its side's soldiers; players of another side
 * standing near it, with no other side's soldiers left in it, capture it, and
 * held camps count toward influence and war score.
 */
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class WarFront {
    private WarFront() {}

    /** Entity tag that marks war soldiers in the dream. */
    public static final String SOLDIER = "shadowslave_war_soldier";

    /**
     * id keys the camp's saved compound and its translation key, zone picks the zone label in
     * report, and dx/dz are block offsets from the Godgrave base point.
     */
    public record Camp(String id, String zone, int dx, int dz) {
        /** Offsets from a point 192 blocks in from the Godgrave's corner. */
        public BlockPos spot() {
            // Only the column matters here, so y stays 0 and centre supplies the real height; for
            // ribs_west the column is minX+132, minZ+282.
            return new BlockPos(Regions.GODGRAVE.minX() + 192 + dx, 0, Regions.GODGRAVE.minZ() + 192 + dz);
        }
        Component name() { return Component.m_237115_("war.shadowslave.camp." + id); }
    }

    /**
     * Two mirrored camps per zone; this order sets the order of ticking, influence merging and
     * report lines.
     */
    public static final List<Camp> CAMPS = List.of(
            new Camp("ribs_west", "ribs", -60, 90),
            new Camp("ribs_east", "ribs", 60, 90),
            new Camp("hand_west", "hand", -110, 0),
            new Camp("hand_east", "hand", 110, 0),
            new Camp("skull_west", "skull", -50, -110),
            new Camp("skull_east", "skull", 50, -110));

    /** Ticks of clear control before a camp changes hands. */
    static final int CAPTURE_TICKS = 600;
    /** Soldiers kept in a held camp. */
    static final int GARRISON = 3;

    /**
     * Creates the "camps" compound on first use, so the compound returned is the one held in the
     * war data and edits to it are kept there.
     */
    static CompoundTag camps(MinecraftServer server) {
        CompoundTag war = War.war(server);
        if (!war.m_128441_("camps")) war.m_128365_("camps", new CompoundTag());
        return war.m_128469_("camps");
    }

    /**
     * Creates an empty entry for an unknown id, and a missing key reads as "" or 0; tickCamp and
     * capture use the keys holder, by, since and garrisoned.
     */
    public static CompoundTag camp(MinecraftServer server, String id) {
        CompoundTag camps = camps(server);
        if (!camps.m_128441_(id)) camps.m_128365_(id, new CompoundTag());
        return camps.m_128469_(id);
    }

    /**
     * A missing or zero entry means the camp is not built yet; build stores its marker height
     * here, in the domain data rather than the war data.
     */
    static CompoundTag built(MinecraftServer server) {
        CompoundTag extra = Domains.Data.get(server).extra;
        if (!extra.m_128441_("campsBuilt")) extra.m_128365_("campsBuilt", new CompoundTag());
        return extra.m_128469_("campsBuilt");
    }

    /**
     * Outside an active war every camp reads as held by nobody, whatever holder is still saved.
     */
    public static String holder(MinecraftServer server, String id) {
        return War.active(server) ? camp(server, id).m_128461_("holder") : "";
    }

    @Nullable
    public static Camp byId(String id) {
        for (Camp c : CAMPS) if (c.id().equals(id)) return c;
        return null;
    }

    /**
     * The stored value is the top marker block that build places, so capture's flag replaces it;
     * with surface height 64 the floor is at 63, the markers at 64 and 65, and centre is 65, while
     * an unbuilt camp falls back to y 80.
     */
    public static BlockPos centre(MinecraftServer server, Camp c) {
        BlockPos s = c.spot();
        int y = built(server).m_128451_(c.id());
        return new BlockPos(s.m_123341_(), y == 0 ? 80 : y, s.m_123343_());
    }

    // ---------- season turn ----------

    /** Removes every war soldier from the dream when a season starts. */
    static void seasonStarted(MinecraftServer server) {
        // Only entities loaded at this moment are swept; soldiers in unloaded chunks carry an old
        // season tag and are refused by onJoin when they load.
        ServerLevel dream = server.m_129880_(DreamDimensions.DREAM_REALM);
        if (dream == null) return;
        // The entities are copied out first so that removing soldiers does not change the
        // collection being iterated.
        List<Entity> loaded = new ArrayList<>();
        dream.m_8583_().forEach(loaded::add);
        for (Entity e : loaded)
            if (e.m_19880_().contains(SOLDIER)) e.m_146870_();
    }

    /** The end of a season clears the soldiers the same way. */
    static void seasonEnded(MinecraftServer server) {
        seasonStarted(server); // same sweep
    }

    // ---------- influence ----------

    /** Influence from held camps, four per camp, counted per side. */
    static Map<String, Integer> campInfluence(MinecraftServer server) {
        // Empty outside a war; a side holding two camps gets 8 and a side holding none gets no
        // entry at all.
        Map<String, Integer> out = new LinkedHashMap<>();
        if (!War.active(server)) return out;
        for (Camp c : CAMPS) {
            String h = holder(server, c.id());
            if (!h.isEmpty()) out.merge(h, 4, Integer::sum);
        }
        return out;
    }

    /** Lays a 15x15 floor at the spot, clears the air above it and marks the centre. */
    static void build(ServerLevel dream, Camp c) {
        BlockPos s = c.spot();
        int x = s.m_123341_(), z = s.m_123343_();
        // Loads every chunk that touches x±10 and z±10 before reading the heightmap or placing
        // blocks; the shift floors negative coordinates, so x=-5 gives chunk -1 on both ends.
        for (int cx = (x - 10) >> 4; cx <= (x + 10) >> 4; cx++)
            for (int cz = (z - 10) >> 4; cz <= (z + 10) >> 4; cz++) dream.m_6325_(cx, cz);
        // y is the first free block above the surface; the floor replaces the block below it and
        // the six blocks from y upward are cleared.
        int y = dream.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        int f = 18;
        for (int dx = -7; dx <= 7; dx++) for (int dz = -7; dz <= 7; dz++) {
            BlockPos p = new BlockPos(x + dx, y - 1, z + dz);
            dream.m_7731_(p, Blocks.f_50546_.m_49966_(), f);
            for (int dy = 0; dy < 6; dy++) dream.m_7731_(p.m_6630_(1 + dy), Blocks.f_50016_.m_49966_(), f);
            // a two-high wall round the edge, open in the middle of each side
            int r = Math.max(Math.abs(dx), Math.abs(dz));
            // r==7 is the outer ring, and the gaps fall where |dx| or |dz| is at most 1, leaving a
            // three-block opening centred on each side: (7,0) stays open, while (7,5) and the
            // corner (7,7) get wall.
            if (r == 7 && (Math.abs(dx) > 1 && Math.abs(dz) > 1)) {
                dream.m_7731_(p.m_7494_(), Blocks.f_50453_.m_49966_(), f);
                dream.m_7731_(p.m_6630_(2), Blocks.f_50453_.m_49966_(), f);
            }
        }
        // A two-block marker at the centre; its top block's height y+1 is recorded as the built
        // flag and as the centre height used everywhere else.
        dream.m_7731_(new BlockPos(x, y, z), Blocks.f_50453_.m_49966_(), f);
        dream.m_7731_(new BlockPos(x, y + 1, z), Blocks.f_50414_.m_49966_(), f);
        built(dream.m_7654_()).m_128405_(c.id(), y + 1);
        // Marks the domain data changed so the recorded height is saved.
        Domains.Data.get(dream.m_7654_()).m_77762_();
        TalnoLix.LOGGER.info("Shadow Slave: built the war camp {} at {} {} {}", c.id(), x, y, z);
    }

    // ---------- the soldiers ----------

    static List<Vindicator> soldiers(ServerLevel dream, BlockPos at, int r, @Nullable String side) {
        // The box reaches r blocks out horizontally and 24 up and down; a null side matches living
        // soldiers of any side.
        return dream.m_6443_(Vindicator.class,
                new AABB(at).m_82377_(r, 24, r),
                v -> v.m_6084_() && v.m_19880_().contains(SOLDIER)
                        && (side == null || v.m_19880_().contains(SOLDIER + ":" + side)));
    }

    public static String sideOf(Entity e) {
        // The season tag starts with SOLDIER+"_season:", not SOLDIER+":", so it is never read as a
        // side; an untagged entity yields "".
        for (String t : e.m_19880_()) if (t.startsWith(SOLDIER + ":")) return t.substring(SOLDIER.length() + 1);
        return "";
    }

    /** Keep {@code side}'s soldiers at full strength. */
    static void garrison(ServerLevel dream, Camp c, String side) {
        BlockPos at = centre(dream.m_7654_(), c);
        // Only the shortfall within 20 blocks is spawned: with one present, i runs 1 and 2 and
        // places soldiers at x+0.5 and x+2.5, each at z+2.5.
        int have = soldiers(dream, at, 20, side).size();
        for (int i = have; i < GARRISON; i++) {
            Vindicator v = EntityType.f_20493_.m_20615_(dream);
            // If the entity cannot be created, the rest of the top-up is skipped until the next
            // refill.
            if (v == null) return;
            v.m_7678_(at.m_123341_() + 0.5 + (i - 1) * 2, at.m_123342_(), at.m_123343_() + 2.5, 0, 0);
            v.m_6518_(dream, dream.m_6436_(at), MobSpawnType.EVENT, null, null);
            // The "sword" side gets a different weapon from every other side.
            v.m_8061_(EquipmentSlot.MAINHAND, new ItemStack("sword".equals(side) ? Items.f_42383_ : Items.f_42386_));
            v.m_21530_();
            v.m_37897_(false);
            // stamped with this season, so onJoin can drop soldiers of another season
            v.m_20049_(SOLDIER); v.m_20049_(SOLDIER + ":" + side);
            // The season number read here is the one onJoin compares against.
            v.m_20049_(SOLDIER + "_season:" + War.war(dream.m_7654_()).m_128451_("number"));
            v.m_6593_(Component.m_237110_("war.shadowslave.soldier", Domains.name(dream.m_7654_(), side)));
            dream.m_7967_(v);
        }
    }

    /** Soldiers from another season, or outside a war, do not join the world. */
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        if (event.getLevel().m_5776_()) return;
        if (!event.getEntity().m_19880_().contains(SOLDIER)) return;
        MinecraftServer server = event.getLevel().m_7654_();
        if (server == null) return;
        // Refuses soldiers when no war is active or when their season tag differs from the current
        // number, which covers soldiers saved in chunks during earlier seasons.
        String now = SOLDIER + "_season:" + War.war(server).m_128451_("number");
        if (!War.active(server) || !event.getEntity().m_19880_().contains(now)) event.setCanceled(true);
    }

    /** Soldiers defend their camp from anything that is not their side's. */
    @SubscribeEvent
    public static void onTarget(LivingChangeTargetEvent event) {
        if (!event.getEntity().m_19880_().contains(SOLDIER)) return;
        LivingEntity t = event.getNewTarget();
        if (t == null) return;
        // Players of the same side, creative players, same-side soldiers,
        // villagers and iron golems are left alone.
        String mine = sideOf(event.getEntity());
        boolean friend;
        // A player with no side never matches the soldier's side, so they are attacked unless in
        // creative; a creative player of any side is left alone.
        if (t instanceof ServerPlayer sp) friend = War.side(sp).equals(mine) || sp.m_7500_();
        else if (t.m_19880_().contains(SOLDIER)) friend = sideOf(t).equals(mine);
        else friend = t instanceof AbstractVillager
                || t instanceof IronGolem;
        // Cancelling drops only this target change, so enemies and every other mob can still be
        // targeted.
        if (friend) event.setCanceled(true);
    }

    /** Killing another side's soldier scores for the killer. */
    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        if (!event.getEntity().m_19880_().contains(SOLDIER)) return;
        if (event.getSource().m_7639_() instanceof ServerPlayer sp) {
            // Sideless killers and killers of their own side's soldiers score nothing; otherwise
            // the kill is worth 3.
            if (!War.side(sp).isEmpty() && !War.side(sp).equals(sideOf(event.getEntity()))) War.score(sp, 3);
        }
    }

    // ---------- capture ----------

    static void tickCamp(ServerLevel dream, Camp c, long now) {
        MinecraftServer server = dream.m_7654_();
        CompoundTag t = camp(server, c.id());
        BlockPos at = centre(server, c);
        String holder = t.m_128461_("holder");

        // Refill the holder's garrison every two minutes while no capture is under way.
        if (!holder.isEmpty() && now - t.m_128454_("garrisoned") >= 2400L && !t.m_128441_("since"))
            { t.m_128356_("garrisoned", now); garrison(dream, c, holder); }

        String claimant = null;
        boolean contested = false;
        for (ServerPlayer p : dream.m_6907_()) {
            // 144 is twelve squared, so only living non-spectators within 12 blocks of the centre
            // count; the holder's side and sideless players are ignored.
            if (p.m_5833_() || !p.m_6084_() || p.m_20183_().m_123331_(at) > 12 * 12) continue;
            String s = War.side(p);
            if (s.isEmpty() || s.equals(holder)) continue;
            if (claimant == null) claimant = s;
            else if (!claimant.equals(s)) contested = true;
        }
        // Any soldier of another side near the camp halts the capture.
        if (claimant != null && !contested) {
            // This box is 16 blocks, so the holder's own garrison counts too; the claimant must
            // clear it before the timer can run.
            for (Vindicator v : soldiers(dream, at, 16, null)) {
                // Only "since" is removed and "by" is kept, so the next pass restarts the timer
                // through the else-if below without a second announcement.
                if (!sideOf(v).equals(claimant)) { t.m_128473_("since"); return; }
            }
        }

        // With no claimant or two rival claimants, all progress is lost.
        if (claimant == null || contested) { t.m_128473_("by"); t.m_128473_("since"); return; }
        // A new claimant restarts the timer and is announced to players within 96 blocks.
        if (!claimant.equals(t.m_128461_("by"))) {
            t.m_128359_("by", claimant);
            t.m_128356_("since", now);
            Component msg = Component.m_237110_("war.shadowslave.capturing", c.name(), Domains.name(server, claimant))
                    .m_130940_(ChatFormatting.YELLOW);
            for (ServerPlayer p : dream.m_6907_()) if (p.m_20183_().m_123331_(at) < 96 * 96) p.m_213846_(msg);
        } else if (!t.m_128441_("since")) {
            t.m_128356_("since", now);
        }
        // claimant is non-null here; with 600 ticks needed and checks every 20 ticks, draws come
        // at 0 and 400 elapsed ticks, and the capture at 600.
        if (now - t.m_128454_("since") >= CAPTURE_TICKS) capture(dream, c, claimant);
        else if ((now - t.m_128454_("since")) % 400 < 20) drawCreatures(dream, at);
    }

    /** Hands the camp to {@code side}: removes other sides' soldiers, marks the camp and garrisons it. */
    public static void capture(ServerLevel dream, Camp c, String side) {
        MinecraftServer server = dream.m_7654_();
        CompoundTag t = camp(server, c.id());
        // The old holder is read before it is overwritten, for the announcement.
        String old = t.m_128461_("holder");
        // Rival soldiers within 24 blocks are removed outright, not killed, so onDeath awards no
        // points for them.
        for (Vindicator v : soldiers(dream, centre(server, c), 24, null))
            if (!sideOf(v).equals(side)) v.m_146870_();
        t.m_128359_("holder", side);
        t.m_128473_("by");
        t.m_128473_("since");
        War.dirty(server);

        // The camp centre shows the new holder's block.
        BlockPos at = centre(server, c);
        // "sword" and "song" each have their own block; any other side gets the default.
        Block flag = switch (side) {
            case "sword" -> Blocks.f_50414_;
            case "song" -> Blocks.f_50428_;
            default -> Blocks.f_50424_;
        };
        dream.m_7731_(at, flag.m_49966_(), 3);
        dream.m_5594_(null, at, SoundEvents.f_12355_.m_203334_(), SoundSource.PLAYERS, 3, 1);

        // Nearby warriors of the side score; every sided player and anyone in the Godgrave hears of it.
        for (ServerPlayer p : dream.m_6907_()) {
            // Only the new holder's players within 16 blocks score 20 and get the story entry.
            if (p.m_20183_().m_123331_(at) < 16 * 16 && War.side(p).equals(side)) {
                War.score(p, 20);
                Domains.story(p, "war_camp");
            }
        }
        Component msg = Component.m_237110_("war.shadowslave.captured",
                Domains.name(server, side), c.name(), old.isEmpty() ? Component.m_237115_("war.shadowslave.nobody") : Domains.name(server, old))
                .m_130940_(ChatFormatting.GOLD);
        // Every online player with a side, or anywhere in the Godgrave, hears of it, even outside
        // the dream.
        for (ServerPlayer p : server.m_6846_().m_11314_())
            if (!War.side(p).isEmpty() || War.inGodgrave(p)) p.m_213846_(msg);

        // Uses the same overworld game-time clock as onServerTick, so the next refill comes two
        // minutes after this immediate garrison.
        t.m_128356_("garrisoned", server.m_129783_().m_46467_());
        garrison(dream, c, side);
        Influence.checkBorders(server);
    }

    /** Draws two fallen or corrupted creatures to a camp under capture. */
    static void drawCreatures(ServerLevel dream, BlockPos at) {
        // no more than six drawn creatures around the camp at once
        if (dream.m_6443_(Mob.class, new AABB(at).m_82400_(24),
                m -> m.m_19880_().contains("shadowslave_war_drawn")).size() >= 6) return;
        // Picks non-boss fallen or corrupted creatures with a registered entity type, leaving out
        // any whose id path contains "lurker" or "sea".
        List<CreatureDef> options = new ArrayList<>();
        for (CreatureDef d : Creatures.all())
            if (!d.boss() && (d.rank() == CreatureRank.FALLEN || d.rank() == CreatureRank.CORRUPTED)
                    && ForgeRegistries.ENTITY_TYPES.getValue(d.entity()) != null
                    && !d.entity().m_135815_().contains("lurker") && !d.entity().m_135815_().contains("sea")) options.add(d);
        if (options.isEmpty()) return;
        for (int i = 0; i < 2; i++) {
            // Each pick is independent, so the same creature can be drawn twice.
            CreatureDef d = options.get(dream.f_46441_.m_188503_(options.size()));
            Entity e = ForgeRegistries.ENTITY_TYPES.getValue(d.entity()).m_20615_(dream);
            // An entity that is not a Mob uses up an attempt without spawning anything.
            if (!(e instanceof Mob m)) continue;
            // Offsets run from -12 to +12 on each axis, and the height comes from that column's
            // surface.
            int x = at.m_123341_() + dream.f_46441_.m_188503_(25) - 12, z = at.m_123343_() + dream.f_46441_.m_188503_(25) - 12;
            int y = dream.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            m.m_7678_(x + 0.5, y, z + 0.5, 0, 0);
            // Tagged before it is added so that the six-creature cap counts it on later passes.
            m.m_20049_("shadowslave_war_drawn");
            m.m_6518_(dream, dream.m_6436_(at), MobSpawnType.EVENT, null, null);
            dream.m_7967_(m);
        }
    }

    // ---------- ticking ----------

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        int tick = server.m_129921_();
        // Runs once every twenty ticks, on the tick where the remainder is 3.
        if (tick % 20 != 3) return;
        ServerLevel dream = server.m_129880_(DreamDimensions.DREAM_REALM);
        if (dream == null) return;
        // nothing happens at the front with nobody at the front
        boolean anyone = false;
        // One player anywhere in the Godgrave is enough to run every camp, not just the ones near
        // that player.
        for (ServerPlayer p : dream.m_6907_()) if (War.inGodgrave(p)) anyone = true;
        if (!anyone) return;

        // Camp timers use overworld game time, not the server tick counter used for scheduling.
        long now = server.m_129783_().m_46467_();
        CompoundTag b = built(server);
        for (Camp c : CAMPS) {
            BlockPos s = c.spot();
            if (b.m_128451_(c.id()) == 0) {
                // build once a player comes within 96 blocks of the spot
                boolean near = false;
                // The distance uses the player's own y, so only horizontal distance counts; 96
                // blocks is the build radius.
                for (ServerPlayer p : dream.m_6907_()) if (p.m_20275_(s.m_123341_(), p.m_20186_(), s.m_123343_()) < 96 * 96) { near = true; }
                // Builds only when the spot's chunk is loaded and its surface is more than two
                // blocks above the level's minimum height.
                if (near && dream.m_46805_(s))
                    if (dream.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, s.m_123341_(), s.m_123343_()) > dream.m_141937_() + 2)
                        build(dream, c);
            } else if (War.active(server) && !War.truce(server)) {
                tickCamp(dream, c, now);
            }
        }
        // One war point per held camp every minute.
        if (War.active(server) && !War.truce(server) && tick % 1200 == 3) {
            for (Camp c : CAMPS) {
                String h = holder(server, c.id());
                if (h.isEmpty()) continue;
                // The scores compound is edited in place and then stored back under "scores"
                // before the data is marked changed.
                CompoundTag sc = War.war(server).m_128469_("scores");
                sc.m_128405_(h, sc.m_128451_(h) + 1);
                War.war(server).m_128365_("scores", sc);
                War.dirty(server);
            }
        }
    }

    /**
     * Empty outside a war; each line lists zone, camp, the spot's x and z (not the built centre),
     * and the holder or nobody.
     */
    static List<Component> report(ServerPlayer sp) {
        MinecraftServer server = sp.f_8924_;
        List<Component> out = new ArrayList<>();
        if (!War.active(server)) return out;
        out.add(Component.m_237115_("war.shadowslave.front").m_130940_(ChatFormatting.RED));
        for (Camp c : CAMPS) {
            String h = holder(server, c.id());
            BlockPos at = c.spot();
            out.add(Component.m_237113_("  ").m_7220_(Component.m_237115_("war.shadowslave.zone." + c.zone())).m_130946_(" / ")
                    .m_7220_(c.name()).m_130946_(" (" + at.m_123341_() + ", " + at.m_123343_() + "): ")
                    .m_7220_(h.isEmpty() ? Component.m_237115_("war.shadowslave.nobody") : Domains.name(server, h)));
        }
        return out;
    }
}
