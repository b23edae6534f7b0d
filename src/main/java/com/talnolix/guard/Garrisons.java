package com.talnolix.guard;

import com.mojang.brigadier.CommandDispatcher;
import com.talnolix.aspect.Allies;
import com.talnolix.config.SoulConfig;
import com.talnolix.dream.DreamDimensions;
import com.talnolix.dream.region.Region;
import com.talnolix.dream.region.RegionSpawner;
import com.talnolix.dream.region.RegionWorld;
import com.talnolix.dream.region.Regions;
import com.talnolix.entity.Guard;
import com.talnolix.nightmare.FirstGate;
import com.talnolix.soul.Rank;
import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * Guard posts: places that are owed a quota of guards of each rank. Spawn, village,
 * manual and town posts live in the overworld; region and citadel posts live in the
 * Dream Realm.
 *
 * <p>Every post is looked after periodically: guards still posted at a post's former
 * position are moved over, and once a rank falls short, the post waits
 * {@code GUARD_RESPAWN_MINUTES} and then raises every missing guard.
 */
@Mod.EventBusSubscriber(modid = "shadowslave")
public final class Garrisons {

    private Garrisons() {}

    /** Radius around a post within which its guards are counted, and within which no second post is made. */
    private static final int SAME_PLACE = 48;
    /** Radius searched for village bells around each player. */
    private static final int VILLAGE_SEARCH = 96;

    static final int SPAWN = 0;
    static final int VILLAGE = 1;
    static final int MANUAL = 2;
    static final int TOWN = 3;
    static final int REGION = 4;
    /** A Citadel post; like region posts, it lives in the Dream Realm. */
    static final int CITADEL = 5;
    /** How many awakened guards each town gate posts. */
    private static final int TOWN_GUARDS = 2;

    static final class Post {
        BlockPos at;
        int kind;
        /** Quotas of awakened and transcendent guards. */
        int awakened;
        int transcendent;
        /** Game time at which the next gap may be filled; 0 = no replacement pending. */
        long nextReplacement;
        /** The wander radius handed to the guards this post raises. */
        int range = 24;
        /** Region and citadel posts: whether the first guards were raised once the ground around the post was built. */
        boolean filled;
        /** The initial ranking is done; upkeep replaces gaps after that rather than topping up at will. */
        boolean ranked;
        /** Citadels only: below level 3 only the awakened and transcendent ranks are posted. */
        int citadelLevel;
        /** Previous position of a moved post; guards still posted there are taken over. */
        @Nullable
        BlockPos formerly;

        CompoundTag save() {
            CompoundTag t = new CompoundTag();
            t.m_128365_("at", NbtUtils.m_129224_(at));
            if (formerly != null) t.m_128365_("formerly", NbtUtils.m_129224_(formerly));
            t.m_128405_("kind", kind);
            t.m_128405_("awakened", awakened);
            t.m_128405_("transcendent", transcendent);
            t.m_128356_("next", nextReplacement);
            t.m_128405_("range", range);
            t.m_128379_("filled", filled);
            t.m_128379_("ranked", ranked);
            t.m_128405_("citadelLevel", citadelLevel);
            return t;
        }

        static Post load(CompoundTag t) {
            Post p = new Post();
            p.at = NbtUtils.m_129239_(t.m_128469_("at"));
            p.kind = t.m_128451_("kind");
            p.awakened = t.m_128451_("awakened");
            p.transcendent = t.m_128451_("transcendent");
            p.nextReplacement = t.m_128454_("next");
            // Saves that lack a range keep the field default of 24, so older posts load with that
            // wander radius.
            if (t.m_128441_("range")) p.range = t.m_128451_("range");
            p.filled = t.m_128471_("filled");
            p.ranked = t.m_128471_("ranked");
            p.citadelLevel = t.m_128451_("citadelLevel");
            if (t.m_128441_("formerly")) p.formerly = NbtUtils.m_129239_(t.m_128469_("formerly"));
            return p;
        }
    }

    static final class Data extends SavedData {
        private static final String NAME = "shadowslave_garrisons";
        final List<Post> posts = new ArrayList<>();

        static Data get(MinecraftServer server) {
            return server.m_129783_().m_8895_()
                    .m_164861_(Data::load, Data::new, NAME);
        }

        private static Data load(CompoundTag tag) {
            Data d = new Data();
            // The list type 10 is the compound tag id; entries of any other type are ignored.
            for (Tag t : tag.m_128437_("posts", 10)) d.posts.add(Post.load((CompoundTag) t));
            return d;
        }

        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            ListTag l = new ListTag();
            for (Post p : posts) l.add(p.save());
            tag.m_128365_("posts", l);
            return tag;
        }

        Post near(BlockPos pos, int range) {
            for (Post p : posts) {
                // Only overworld kinds are matched, so a Dream Realm post never keeps a village
                // post from being made at the same coordinates.
                if (p.kind != REGION && p.kind != CITADEL && p.at.m_123314_(pos, range)) return p;
            }
            return null;
        }

    }

    /** @return the nearest overworld post's position and whether it is a village or town post, or null if there is none. */
    @Nullable
    public static Map.Entry<BlockPos, Boolean> nearestPost(MinecraftServer server, BlockPos pos) {
        Post best = null;
        for (Post p : Data.get(server).posts) {
            if (p.kind == REGION || p.kind == CITADEL) continue;
            if (best == null || p.at.m_123331_(pos) < best.at.m_123331_(pos)) best = p;
        }
        return best == null ? null : Map.entry(best.at,
                best.kind == VILLAGE || best.kind == TOWN);
    }

    /**
     * Set the Citadel post at a point to the quota its level holds; at level 0 or below
     * the post is removed.
     */
    public static void setCitadelPost(MinecraftServer server, BlockPos at, int level) {
        Data data = Data.get(server);
        Post post = null;
        // Keeps the last match if duplicates exist; the position has to match exactly and is not a
        // radius test.
        for (Post p : data.posts) if (p.kind == CITADEL && p.at.equals(at)) post = p;
        if (level <= 0) {
            if (post != null) data.posts.remove(post);
            data.m_77762_();
            return;
        }
        if (post == null) {
            post = new Post();
            post.at = at.m_7949_();
            post.kind = CITADEL;
            post.range = 18;
            // Raised by upkeep once the ground around it is built.
            post.filled = false;
            data.posts.add(post);
        }
        post.citadelLevel = level;
        post.awakened = level >= 2 ? 3 : 2;
        post.transcendent = level >= 2 ? 1 : 0;
        // A post that was never filled is left alone, because the first fill in upkeep raises the
        // whole quota anyway.
        if (post.filled) post.ranked = false; // let the upkeep top the new quota up
        data.m_77762_();
    }

    /**
     * Set the manual post at a point: up to three awakened guards, plus a transcendent
     * one from level 3. At level 0 or below the post is removed.
     */
    public static void setBasePost(MinecraftServer server, BlockPos at, int level) {
        Data data = Data.get(server);
        Post post = null;
        for (Post p : data.posts) {
            if (p.kind == MANUAL && p.at.equals(at)) post = p;
        }
        if (level <= 0) {
            if (post != null) data.posts.remove(post);
            data.m_77762_();
            return;
        }
        if (post == null) {
            post = new Post();
            post.at = at.m_7949_();
            post.kind = MANUAL;
            data.posts.add(post);
        }
        post.awakened = Math.min(3, level);
        post.transcendent = level >= 3 ? 1 : 0;
        // No initial spawn: upkeep fills the gaps on its respawn timer.
        post.ranked = true;
        data.m_77762_();
    }

    /**
     * Whether any overworld post exists. Region and Citadel posts do not count.
     */
    public static boolean anyPosts(MinecraftServer server) {
        for (Post p : Data.get(server).posts) {
            if (p.kind != REGION && p.kind != CITADEL) return true;
        }
        return false;
    }

    /** Replace the town-kind posts with the given gates. */
    public static void setTownPosts(MinecraftServer server, List<BlockPos> gates) {
        ServerLevel level = server.m_129783_();
        Data data = Data.get(server);
        for (Post old : new ArrayList<>(data.posts)) {
            if (old.kind != TOWN) continue;
            data.posts.remove(old);
            // Their guards go too.
            AABB box = new AABB(old.at).m_82400_(SAME_PLACE);
            // Only guards whose post is exactly this gate are removed, and only within SAME_PLACE
            // blocks of it; anything in unloaded chunks is not reached.
            for (var g : level.m_6443_(Guard.class, box, g -> old.at.equals(g.post()))) g.m_146870_();
        }
        // With guards disabled the old town posts are still cleared, but no new ones are made.
        if (SoulConfig.GUARDS.get()) {
            for (BlockPos gate : gates) {
                Post post = new Post();
                post.at = gate.m_7949_();
                post.kind = TOWN;
                post.awakened = TOWN_GUARDS;
                data.posts.add(post);
                fill(level, post);
            }
        }
        data.m_77762_();
    }

    /** Bring the region posts in line with the guard posts the regions declare. */
    @SubscribeEvent
    public static void onServerStartedRegions(net.minecraftforge.event.server.ServerStartedEvent event) {
        Data data = Data.get(event.getServer());
        List<Post> wanted = new ArrayList<>();
        for (Region region : Regions.ALL) {
            for (Region.GuardPost g : region.guardPosts()) {
                Post post = null;
                // Matches by exact position, so a post that a region moves comes back as a new
                // post, and guards tied to the old spot are not adopted.
                for (Post p : data.posts) if (p.kind == REGION && p.at.equals(g.at())) post = p;
                if (post == null) {
                    post = new Post();
                    post.at = g.at().m_7949_();
                    post.kind = REGION;
                }
                // Quotas and range are always re-read from the region.
                post.awakened = g.awakened();
                post.transcendent = g.transcendent();
                post.range = g.range();
                wanted.add(post);
            }
        }
        // Drop region posts that no longer exist and adopt the new ones.
        data.posts.removeIf(p -> p.kind == REGION);
        data.posts.addAll(wanted);
        data.m_77762_();
    }

    /** Set up the spawn post, or move it to the current world spawn. */
    @SubscribeEvent
    public static void onServerStarted(net.minecraftforge.event.server.ServerStartedEvent event) {
        if (!SoulConfig.GUARDS.get()) return;
        MinecraftServer server = event.getServer();
        ServerLevel overworld = server.m_129783_();
        Data data = Data.get(server);

        // The world's own spawn is the spawn post.
        BlockPos centre = overworld.m_220360_().m_7949_();
        int awakened = SoulConfig.SPAWN_AWAKENED.get();
        int transcendent = SoulConfig.SPAWN_TRANSCENDENT.get();
        // Returning here leaves any existing spawn post untouched, with its old quotas.
        if (awakened + transcendent <= 0) return; // it guards nothing

        // One spawn post per world: look it up by kind, not by position, so a moved spawn
        // moves its post instead of adding a second one.
        Post existing = null;
        for (Post p : data.posts) if (p.kind == SPAWN) existing = p;
        if (existing != null) {
            // Only one former position is remembered; moving twice before an upkeep run forgets
            // the spot before.
            if (!existing.at.equals(centre)) existing.formerly = existing.at; // guards at the old spot are taken over
            existing.at = centre;
            existing.awakened = awakened;
            existing.transcendent = transcendent;
            data.m_77762_();
        } else {
            Post post = new Post();
            post.at = centre;
            post.kind = SPAWN;
            post.awakened = awakened;
            post.transcendent = transcendent;
            data.posts.add(post);
            data.m_77762_();
            fill(overworld, post); // raise the first guards now
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !SoulConfig.GUARDS.get()) return;
        MinecraftServer server = event.getServer();
        int t = server.m_129921_();
        // Runs on one tick in every 200 (200 ticks at 20 ticks a second is ten seconds); the
        // offset of 11 keeps this work off tick 0 and off other tasks that run on round multiples.
        if (t % 200 != 11) return; // every ten seconds
        ServerLevel overworld = server.m_129783_();
        Data data = Data.get(server);

        // Look for new villages around players every thirty seconds.
        if (t % 600 == 11 && SoulConfig.VILLAGE_GUARDS.get()) {
            for (ServerPlayer sp : overworld.m_6907_()) {
                findVillages(overworld, data, sp.m_20183_());
            }
        }

        // Upkeep of every post.
        long now = overworld.m_46467_();
        // With dream guards turned off, region and citadel posts are skipped entirely: no upkeep,
        // no first filling and no replacements.
        ServerLevel dream = SoulConfig.DREAM_GUARDS.get() ? server.m_129880_(DreamDimensions.DREAM_REALM) : null;
        // Iterates over a copy because upkeep may remove a village post from data.posts while the
        // loop is running.
        for (Post post : new ArrayList<>(data.posts)) {
            if (post.kind == REGION || post.kind == CITADEL) { // these live in the Dream Realm
                if (dream != null) upkeep(dream, data, post, now);
                continue;
            }
            upkeep(overworld, data, post, now);
        }
    }

    private static void findVillages(ServerLevel level, Data data, BlockPos around) {
        List<BlockPos> bells = level.m_8904_()
                .m_27138_(holder -> holder.m_203565_(PoiTypes.f_218061_), pos -> true, around, VILLAGE_SEARCH,
                        net.minecraft.world.entity.ai.village.poi.PoiManager.Occupancy.ANY)
                .collect(Collectors.toList());
        for (BlockPos bell : bells) {
            // Skips bells that already have an overworld post within SAME_PLACE blocks, and bells
            // whose chunk is not loaded.
            if (data.near(bell, SAME_PLACE) != null || !level.m_46749_(bell)) continue;
            // Only bells with living villagers nearby get a post.
            boolean villagers = !level.m_6443_(net.minecraft.world.entity.npc.Villager.class,
                    new AABB(bell).m_82400_(32), v -> v.m_6084_()).isEmpty();
            if (!villagers) continue;
            Post post = new Post();
            post.at = bell.m_7949_();
            post.kind = VILLAGE;
            post.awakened = SoulConfig.VILLAGE_AWAKENED.get();
            // The transcendent slot is rolled once when the post is made and saved; it is not
            // rolled again later.
            post.transcendent = level.f_46441_.m_188500_() < SoulConfig.VILLAGE_TRANSCENDENT_CHANCE.get() ? 1 : 0;
            if (post.awakened + post.transcendent <= 0) continue; // nothing to post
            data.posts.add(post);
            data.m_77762_();
            fill(level, post);
        }
    }

    private static void upkeep(ServerLevel level, Data data, Post post, long now) {
        // Upkeep needs the post's chunk and the whole 64-block square around it loaded; otherwise
        // guards that are out of view would be counted as missing and replaced again.
        if (!level.m_46749_(post.at) || !level.m_46832_(post.at.m_7918_(-32, 0, -32), post.at.m_7918_(32, 0, 32))) return;
        // Loaded chunks can still have their entities unloaded; counting then would see no guards
        // and start the replacement timer for nothing.
        if (!entitiesLoaded(level, post.at)) return; // re-posting leftovers needs them to be seen
        if (post.kind == REGION || post.kind == CITADEL) {
            // The first guards come once the region is built on all four sides of the post.
            if (!post.filled) {
                Region region = Regions.at(post.at.m_123341_(), post.at.m_123343_());
                if (region == null) return;
                RegionWorld world = RegionWorld.get(level, region);
                int x = post.at.m_123341_(), z = post.at.m_123343_();
                if (!world.isBuiltAt(x - 8, z - 8) || !world.isBuiltAt(x + 8, z - 8)
                        || !world.isBuiltAt(x - 8, z + 8) || !world.isBuiltAt(x + 8, z + 8)) return;
                fill(level, post);
                post.filled = true;
                data.m_77762_();
                return;
            }
        }
        // A village post lives only as long as its bell point of interest; once that is gone the
        // post is dropped, and its guards are left where they are.
        if (post.kind == VILLAGE && !level.m_8904_().m_217874_(PoiTypes.f_218061_, post.at)) {
            data.posts.remove(post); // the bell fell
            data.m_77762_();
            return;
        }

        int[] have = count(level, post);

        // A post not yet ranked gets its missing upper ranks at once (every rank for a Citadel).
        if (!post.ranked) {
            // Rank indices 0 and 2 are the awakened and transcendent quotas, which fill already
            // raised. Non-Citadel posts only top up ranks 1, 3 and 4 here, so a later rise in
            // those config quotas is met at once and not after the respawn delay.
            for (int r : post.kind == CITADEL
                    ? new int[] {0, 1, 2, 3, 4} : new int[] {1, 3, 4}) {
                // Starts at have[r], so this only adds the shortfall. A rank that already has too
                // many guards is never trimmed.
                for (int i = have[r]; i < want(post, r); i++) spawn(level, post, r, true);
            }
            post.ranked = true;
            data.m_77762_();
            return;
        }

        // Find whether any rank is short, checking from the top.
        int missing = -1;
        // Stops at the first short rank found; only whether some rank is short matters here,
        // because the refill below covers every rank.
        for (int r = Guard.RANKS.length - 1; r >= 0 && missing < 0; r--) {
            if (have[r] < want(post, r)) missing = r;
        }

        if (missing < 0) {
            if (post.nextReplacement != 0) { post.nextReplacement = 0; data.m_77762_(); }
            return;
        }

        // A nextReplacement of 0 is the "no timer" sentinel. The first tick that sees a gap only
        // arms the timer, so nothing is raised on that same tick.
        if (post.nextReplacement == 0) {
            // The clock starts when the gap is first noticed.
            post.nextReplacement = now + SoulConfig.GUARD_RESPAWN_MINUTES.get() * 1200L;
            data.m_77762_();
            return;
        }

        // When the gap closes before the timer runs out (a guard wanders back or is re-posted),
        // the missing < 0 branch above clears the timer, so the wait starts over from the next
        // gap.
        if (now < post.nextReplacement) return;

        // Raise everything the quota now calls for, in every rank.
        for (int r = 0; r < Guard.RANKS.length; r++) {
            for (int i = have[r]; i < want(post, r); i++) spawn(level, post, r, true);
        }
        post.nextReplacement = 0;
        data.m_77762_();
    }

    private static boolean entitiesLoaded(ServerLevel level, BlockPos at) {
        final int r = 32;
        // Converts block coordinates to chunk coordinates with >> 4. This rounds toward negative
        // infinity, so negative coordinates still map to the right chunk; x = -33 gives chunk -3.
        for (int cx = (at.m_123341_() - r) >> 4; cx <= (at.m_123341_() + r) >> 4; cx++) {
            for (int cz = (at.m_123343_() - r) >> 4; cz <= (at.m_123343_() + r) >> 4; cz++) {
                if (!level.m_143319_(ChunkPos.m_45589_(cx, cz))) return false;
            }
        }
        return true;
    }

    /**
     * The quota for a rank at a post. Below level 3, a Citadel posts only its awakened
     * and transcendent guards.
     */
    static int want(Post post, int rank) {
        // The Citadel level check hides ranks 1, 3 and 4 (the ascended, supreme and sacred config
        // quotas) below level 3, leaving only rank 0 (awakened) and rank 2 (transcendent).
        if (post.kind == CITADEL && rank != 0 && rank != 2 && post.citadelLevel < 3) return 0;
        // The awakened and transcendent counts come from the post; the other ranks use one config
        // value that is shared by every post.
        return switch (rank) {
            case 4 -> SoulConfig.POST_SACRED.get();
            case 3 -> SoulConfig.POST_SUPREME.get();
            case 2 -> post.transcendent;
            case 1 -> SoulConfig.POST_ASCENDED.get();
            default -> post.awakened;
        };
    }

    private static int[] count(ServerLevel level, Post post) {
        int[] n = new int[Guard.RANKS.length];
        BlockPos old = post.formerly;
        // Guards posted here, or at the post's former position; the latter are moved over.
        AABB box = new AABB(post.at).m_82400_(SAME_PLACE);
        // The box is widened to cover the former position as well, so guards that were left there
        // are found and moved onto the current post.
        if (old != null) box = box.m_82367_(new AABB(old).m_82400_(SAME_PLACE));
        for (var g : level.m_6443_(Guard.class, box,
                g -> g.m_6084_() && (post.at.equals(g.post())
                        || (old != null && old.equals(g.post()))))) {
            // This re-posting side effect also runs when the guards command only lists posts.
            if (!post.at.equals(g.post())) g.setPost(post.at);
            n[g.rankIndex()]++;
        }
        return n;
    }

    private static void fill(ServerLevel level, Post post) {
        for (int r = 0; r < Guard.RANKS.length; r++) {
            // Spawns the full quota without regard to guards already there, so it is only called
            // on posts that were just made or were never filled.
            for (int i = 0; i < want(post, r); i++) spawn(level, post, r, false);
        }
        // Once a post is filled, upkeep goes straight to gap detection and skips the top-up pass.
        post.ranked = true;
    }

    private static void spawn(ServerLevel level, Post post, int rank, boolean arriving) {
        Guard guard = Guard.typeFor(rank).m_20615_(level);
        // Entity creation can return null; the spawn is then skipped, and upkeep will try again
        // after the next respawn delay.
        if (guard == null) return;
        // Region and Citadel posts look for ground in a narrower height band.
        BlockPos at = standingSpot(level, post.at, level.f_46441_,
                post.kind == REGION || post.kind == CITADEL ? 2 : 6,
                post.kind == REGION || post.kind == CITADEL ? 4 : 8);
        guard.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, level.f_46441_.m_188501_() * 360, 0);
        guard.setPost(post.at, post.range);
        guard.m_6518_(level, level.m_6436_(at), MobSpawnType.EVENT, null, null);
        guard.setRank(rank);
        guard.setRole(pickRole(level.f_46441_));
        GuardAspects.assign(guard, level.f_46441_);
        level.m_7967_(guard);
        if (arriving) {
            level.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123746_,
                    guard.m_20185_(), guard.m_20186_() + 1, guard.m_20189_(), 12, 0.3, 0.6, 0.3, 0.02);
            level.m_5594_(null, at, SoundEvents.f_11679_, SoundSource.NEUTRAL, 1, 0.8f);
        }
    }

    /**
     * Guard arrows pass through players, guards, villagers, iron golems and allies.
     */
    @SubscribeEvent
    public static void onArrow(net.minecraftforge.event.entity.ProjectileImpactEvent event) {
        if (!event.getProjectile().m_19880_().contains("shadowslave_guard_arrow")) return;
        if (!(event.getRayTraceResult() instanceof net.minecraft.world.phys.EntityHitResult hit)) return;
        Entity e = hit.m_82443_();
        if (e instanceof net.minecraft.world.entity.player.Player
                || e instanceof Guard
                || e instanceof net.minecraft.world.entity.npc.AbstractVillager
                || e instanceof net.minecraft.world.entity.animal.IronGolem
                || Allies.allyOf(e) != null) {
            event.setImpactResult(net.minecraftforge.event.entity.ProjectileImpactEvent.ImpactResult.SKIP_ENTITY);
        }
    }

    /** Roughly 40% sword, 25% bow, 20% spear, 15% shield. */
    public static Guard.Role pickRole(net.minecraft.util.RandomSource random) {
        // Twenty equal buckets: 0 to 7 is sword (8/20 = 40%), 8 to 12 is bow (25%), 13 to 16 is
        // spear (20%), and 17 to 19 is shield (15%).
        int n = random.m_188503_(20);
        return n < 8 ? Guard.Role.SWORD : n < 13 ? Guard.Role.BOW : n < 17 ? Guard.Role.SPEAR : Guard.Role.SHIELD;
    }

    private static BlockPos standingSpot(ServerLevel level, BlockPos centre, net.minecraft.util.RandomSource random,
                                         int radius, int depth) {
        // Makes at most 16 random tries within ±6 blocks (13 values from -6 to +6) of the centre.
        // A spot needs ground inside the height band, no fluid, and no player within 3 blocks.
        for (int i = 0; i < 16; i++) {
            int x = centre.m_123341_() + random.m_188503_(13) - 6;
            int z = centre.m_123343_() + random.m_188503_(13) - 6;
            int y = RegionSpawner.ground(level, x, z, centre.m_123342_() + radius, centre.m_123342_() - depth);
            if (y == Integer.MIN_VALUE) continue;
            if (level.m_6425_(new BlockPos(x, y, z)).m_76178_() && level.m_45924_(x + 0.5, y, z + 0.5, 3, false) == null) {
                return new BlockPos(x, y, z);
            }
        }
        // When every try fails, falls back to the surface height at the post's centre. That spot
        // may be in fluid or next to a player.
        return level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, centre);
    }

    // -- dialogue -------------------------------------------------------------

    /** Send the given Guard's words to the player. */
    public static void talk(ServerPlayer sp, Guard guard) {
        SoulData data = SoulDataHelper.get(sp).orElse(null);
        String kind = guard.isTranscendent() ? "transcendent" : "awakened";
        String key;
        if (data != null && data.getRank() == Rank.ASPIRANT && !data.getNightmare().active
                && FirstGate.gatewayEntry()) {
            // The Aspirant's line, followed by a reminder.
            key = "guard.shadowslave.aspirant";
        } else if (data == null || !data.getRank().isInfected()) {
            // No infected soul: the untouched line.
            key = "guard.shadowslave.untouched";
        } else {
            // Picks one of four numbered lines per kind, from 0 to 3.
            key = "guard.shadowslave." + kind + "." + sp.m_217043_().m_188503_(4);
        }
        sp.m_213846_(Component.m_237110_("guard.shadowslave.speech",
                guard.m_5446_().m_6881_().m_130940_(guard.isTranscendent() ? ChatFormatting.AQUA : ChatFormatting.GRAY),
                Component.m_237115_(key).m_130944_(ChatFormatting.ITALIC, ChatFormatting.WHITE)));
        // The reminder is sent after the speech so that it shows up below the guard's line in
        // chat.
        if (key.equals("guard.shadowslave.aspirant")) FirstGate.remind(sp);
        sp.m_6330_(SoundEvents.f_11677_, SoundSource.NEUTRAL, 0.6f, 1.1f);
    }

    // -- commands -------------------------------------------------------------

    @SubscribeEvent
    public static void onRegisterCommands(net.minecraftforge.event.RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> d = event.getDispatcher();
        com.talnolix.command.AdminCommands.register(d, Commands.m_82127_("ss")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82127_("guards")
                .executes(context -> {
                    Data data = Data.get(context.getSource().m_81377_());
                    MinecraftServer server = context.getSource().m_81377_();
                    ServerLevel overworld = server.m_129783_();
                    ServerLevel dream = server.m_129880_(DreamDimensions.DREAM_REALM);
                    if (data.posts.isEmpty()) {
                        context.getSource().m_288197_(() -> Component.m_237115_("commands.shadowslave.guards.none"), false);
                    }
                    for (Post p : data.posts) {
                        ServerLevel at = (p.kind == REGION || p.kind == CITADEL) ? dream : overworld;
                        // Posts whose chunk is not loaded are shown as "not loaded" and are not
                        // counted; counting would miss guards outside loaded chunks.
                        int[] have = at != null && at.m_46749_(p.at) ? count(at, p) : null;
                        StringBuilder sb = new StringBuilder();
                        for (int r = 0; have != null && r < Guard.RANKS.length; r++) {
                            if (r > 0) sb.append(", ");
                            String rn = Guard.RANKS[r].id();
                            sb.append(have[r]).append('/').append(want(p, r)).append(' ')
                                    .append(Character.toUpperCase(rn.charAt(0))).append(rn.substring(1));
                        }
                        String status = have == null ? "not loaded" : sb.toString();
                        context.getSource().m_288197_(() -> Component.m_237113_(
                                (p.kind == Garrisons.VILLAGE ? "village " : p.kind == Garrisons.SPAWN ? "spawn " : p.kind == Garrisons.REGION ? "Dream Realm " : "post ")
                                        + p.at.m_123344_() + ": " + status), false);
                    }
                    return data.posts.size();
                })
                .then(Commands.m_82127_("post")
                .executes(context -> {
                    ServerPlayer sp = context.getSource().m_81375_();
                    ServerLevel level = sp.m_284548_();
                    if (level != sp.f_8924_.m_129783_()) {
                        context.getSource().m_81352_(Component.m_237115_("commands.shadowslave.guards.overworld_only"));
                        return 0;
                    }
                    Data data = Data.get(sp.f_8924_);
                    Post post = new Post();
                    post.at = sp.m_20183_();
                    post.kind = MANUAL;
                    // At least one awakened guard even when the village quota in config is 0, so a
                    // manual post is never empty.
                    post.awakened = Math.max(1, SoulConfig.VILLAGE_AWAKENED.get());
                    post.transcendent = 1;
                    data.posts.add(post);
                    data.m_77762_();
                    fill(level, post);
                    context.getSource().m_288197_(() -> Component.m_237110_("commands.shadowslave.guards.posted",
                            post.at.m_123344_()), true);
                    return 1;
                })))
        );
    }
}
