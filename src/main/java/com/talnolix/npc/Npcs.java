/*
 * Keeps fixed villager NPCs at saved posts and routes player clicks on them to registered
 * conversation handlers. Posts are stored as world saved data and mapped by id. A living villager
 * is linked to its post only by two tags: the common tag and the id prefix followed by the post
 * id. place and remove change the saved posts and spawn or discard the matching villagers right
 * away. A server tick handler checks each loaded post every 100 ticks: it respawns a missing
 * villager, discards extra copies and moves a stray one back. The interaction handlers cancel
 * vanilla villager behaviour on tagged villagers and call talk with the id read back from the
 * tags.
 */
package com.talnolix.npc;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerData;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.entity.npc.VillagerType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingConversionEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

/**
 * Fixed NPCs: tagged, immobile, invulnerable villagers standing at saved posts,
 * respawned and put back in place when needed, with registered conversations.
 */
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class Npcs {

    public static final String TAG = "shadowslave_npc";
    /**
     * A villager carries both TAG and this prefix followed by its post id; found and idOf depend
     * on both.
     */
    private static final String ID_PREFIX = TAG + "_id:";

    /**
     * Plain handlers keyed by exact post id; registering the same id again replaces the earlier
     * handler.
     */
    private static final Map<String, Consumer<ServerPlayer>> TALK = new HashMap<>();
    /**
     * Sneak-only handlers; they are used only when the player is sneaking and an entry exists for
     * that id.
     */
    private static final Map<String, Consumer<ServerPlayer>> SHIFT_TALK = new HashMap<>();

    /** Conversations keyed by id prefix. Longest matching prefix answers. */
    private static final Map<String, BiConsumer<ServerPlayer, String>> PREFIX_TALK = new LinkedHashMap<>();

    private Npcs() {}

    /** One placed NPC. The living villager is found by tag, not kept. */
    public record Post(String id, ResourceKey<Level> dim, BlockPos pos, float yaw,
                       String profession, String nameKey, int color) {

        /**
         * The dimension and profession are saved as resource-location strings, the position as one
         * packed long, and the colour as a formatting id; load reverses each of these.
         */
        CompoundTag save() {
            CompoundTag t = new CompoundTag();
            t.m_128359_("id", id);
            t.m_128359_("dim", dim.m_135782_().toString());
            t.m_128356_("pos", pos.m_121878_());
            t.m_128350_("yaw", yaw);
            t.m_128359_("prof", profession);
            t.m_128359_("name", nameKey);
            t.m_128405_("color", color);
            return t;
        }

        static Post load(CompoundTag t) {
            return new Post(t.m_128461_("id"),
                    ResourceKey.m_135785_(Registries.f_256858_,
                            new ResourceLocation(t.m_128461_("dim"))),
                    BlockPos.m_122022_(t.m_128454_("pos")),
                    t.m_128457_("yaw"),
                    t.m_128461_("prof"),
                    t.m_128461_("name"),
                    t.m_128451_("color"));
        }
    }

    /** The saved posts, stored with the overworld. */
    static final class Data extends SavedData {
        /**
         * Insertion order is kept, so saving, the tick loop and ids() all follow the order posts
         * were first placed.
         */
        final Map<String, Post> posts = new LinkedHashMap<>();

        static Data get(MinecraftServer server) {
            // Stored with the overworld under the name shadowslave_npcs and created empty when
            // nothing is saved yet, so the posts are shared by all dimensions.
            return server.m_129783_().m_8895_()
                    .m_164861_(Data::load, Data::new, "shadowslave_npcs");
        }

        static Data load(CompoundTag t) {
            Data d = new Data();
            // Reads the list as compound entries (type 10); a post with a repeated id replaces the
            // earlier one.
            for (Tag e : t.m_128437_("posts", 10)) {
                Post p = Post.load((CompoundTag) e);
                d.posts.put(p.id(), p);
            }
            return d;
        }

        @Override
        public CompoundTag m_7176_(CompoundTag t) {
            ListTag l = new ListTag();
            // Posts are written in map order, which load then restores.
            for (Post p : posts.values()) l.add(p.save());
            t.m_128365_("posts", l);
            return t;
        }
    }

    /** Register a conversation for a post id. */
    public static void onTalk(String id, Consumer<ServerPlayer> talk) {
        TALK.put(id, talk);
    }

    /** As above, with a separate handler used when the player is sneaking. */
    public static void onTalk(String id, Consumer<ServerPlayer> talk, Consumer<ServerPlayer> shiftTalk) {
        TALK.put(id, talk);
        SHIFT_TALK.put(id, shiftTalk);
    }

    /** Register a conversation for every post whose id begins with `prefix`.
     *  The handler receives the full id. */
    public static void onTalkPrefix(String prefix, BiConsumer<ServerPlayer, String> talk) {
        // The handler receives the full post id, so one prefix can serve a family of posts such as
        // guide_1 and guide_2.
        PREFIX_TALK.put(prefix, talk);
    }

    /** Post (or re-post) an NPC, replacing any villager already holding that id nearby. */
    public static void place(MinecraftServer server, String id, ResourceKey<Level> dim,
                             BlockPos pos, float yaw, VillagerProfession prof,
                             String nameKey, ChatFormatting color) {
        Data d = Data.get(server);
        // Profession and colour are stored as strings and ids, so spawn has to look them up again.
        Post p = new Post(id, dim, pos.m_7949_(), yaw,
                ForgeRegistries.VILLAGER_PROFESSIONS.getKey(prof).toString(),
                nameKey, color.m_126656_());
        d.posts.put(id, p);
        // Marks the data dirty so the new or changed post is saved.
        d.m_77762_();
        ServerLevel level = server.m_129880_(dim);
        // If the dimension is not available, the post is saved but no villager spawns; the tick
        // loop spawns it later.
        if (level == null) return;
        // Any villager tagged with this id inside a 64-block radius is discarded first, so
        // re-posting never leaves two villagers behind.
        for (Villager v : found(level, p, 64)) v.m_146870_();
        spawn(level, p);
    }

    public static void remove(MinecraftServer server, String id) {
        Data d = Data.get(server);
        Post p = d.posts.remove(id);
        // An unknown id does nothing and does not mark the data dirty.
        if (p == null) return;
        d.m_77762_();
        ServerLevel level = server.m_129880_(p.dim());
        if (level != null) for (Villager v : found(level, p, 64)) v.m_146870_();
    }

    @Nullable
    public static Post post(MinecraftServer server, String id) {
        return Data.get(server).posts.get(id);
    }

    public static boolean near(ServerPlayer sp, String id, double r) {
        Post p = post(sp.f_8924_, id);
        // True only when the post exists, the player is in the post's dimension and the player's
        // block position is within r of the post.
        return p != null && sp.m_9236_().m_46472_() == p.dim()
                && sp.m_20183_().m_123314_(p.pos(), r);
    }

    /** The living villager for a post, if it is in this level near its post. */
    @Nullable
    public static Villager find(ServerLevel level, String id) {
        Post p = post(level.m_7654_(), id);
        // Returns null for an unknown id or when this level is not the post's dimension.
        if (p == null || p.dim() != level.m_46472_()) return null;
        // Uses the same 24-block radius as the tick loop; if duplicates exist, the first match is
        // returned.
        List<Villager> f = found(level, p, 24);
        return f.isEmpty() ? null : f.get(0);
    }

    public static List<String> ids(MinecraftServer server) {
        // Returns a copy, so callers can place or remove posts while iterating over it.
        return List.copyOf(Data.get(server).posts.keySet());
    }

    private static List<Villager> found(ServerLevel level, Post p, int r) {
        // Searches a box around the one-block post inflated by r on every side, e.g. 49 blocks
        // wide for r = 24, and keeps only villagers carrying this post's id tag.
        return level.m_6443_(Villager.class,
                new AABB(p.pos()).m_82400_(r),
                v -> v.m_19880_().contains(ID_PREFIX + p.id()));
    }

    private static void spawn(ServerLevel level, Post p) {
        Villager v = EntityType.f_20492_.m_20615_(level);
        // If entity creation gives null, nothing spawns and the tick loop tries again on its next
        // pass.
        if (v == null) return;
        VillagerProfession prof = ForgeRegistries.VILLAGER_PROFESSIONS
                .getValue(new ResourceLocation(p.profession()));
        // An unknown saved profession falls back to a default profession; the villager level is
        // fixed at 5.
        v.m_34375_(new VillagerData(VillagerType.f_35823_,
                prof == null ? VillagerProfession.f_35585_ : prof, 5));
        // Centres the villager on the post block (x + 0.5, z + 0.5) and faces it along the saved
        // yaw; the following two calls set the same yaw on its other rotations.
        v.m_7678_(p.pos().m_123341_() + 0.5, p.pos().m_123342_(), p.pos().m_123343_() + 0.5, p.yaw(), 0f);
        v.m_5616_(p.yaw());
        v.m_5618_(p.yaw());
        v.m_21557_(true);
        v.m_20331_(true);
        v.m_21530_();
        // Both tags are needed: TAG is what onInteractAt and onConvert check, and the id tag is
        // what found and idOf match.
        v.m_20049_(TAG);
        v.m_20049_(ID_PREFIX + p.id());
        // A colour id that does not resolve falls back to gold.
        ChatFormatting c = ChatFormatting.m_126647_(p.color());
        v.m_6593_(Component.m_237115_(p.nameKey())
                .m_130940_(c == null ? ChatFormatting.GOLD : c));
        v.m_20340_(true);
        level.m_7967_(v);
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs only in the END phase, so each server tick counts once.
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        // Runs when the tick count modulo 100 equals 61, i.e. on ticks 61, 161, 261 and so on.
        if (server.m_129921_() % 100 != 61) return; // five-second cadence
        for (Post p : Data.get(server).posts.values()) {
            ServerLevel level = server.m_129880_(p.dim());
            // Posts whose level is missing or whose position fails the level's check are skipped
            // until a later pass.
            if (level == null || !level.m_143340_(p.pos())) continue;
            List<Villager> f = found(level, p, 24);
            if (f.isEmpty()) {
                spawn(level, p); // missing; respawn
                continue;
            }
            // Keeps the first villager found and discards every other one with the same id.
            for (int i = 1; i < f.size(); i++) f.get(i).m_146870_(); // drop duplicates
            Villager v = f.get(0);
            // A villager past the 4.0 threshold from its post is teleported back to the post
            // centre and saved yaw; one inside the threshold is left where it is.
            if (v.m_20183_().m_123331_(p.pos()) > 4.0) { // moved away from its post
                v.m_7678_(p.pos().m_123341_() + 0.5, p.pos().m_123342_(),
                        p.pos().m_123343_() + 0.5, p.yaw(), 0f);
            }
        }
    }

    // ── Interaction ──────────────────────

    @Nullable
    static String idOf(Entity e) {
        // An entity needs TAG as well as an id tag to count as an NPC.
        if (!e.m_19880_().contains(TAG)) return null;
        for (String t : e.m_19880_()) {
            // Returns the text after the prefix from the first id tag found, e.g.
            // shadowslave_npc_id:guide gives guide.
            if (t.startsWith(ID_PREFIX)) return t.substring(ID_PREFIX.length());
        }
        return null;
    }

    /** Runs the conversation for a post id: the sneak handler if sneaking and one
     *  is registered, else the plain handler, else the longest matching prefix
     *  handler. Returns false if nothing answers. */
    public static boolean talk(ServerPlayer sp, String id, boolean shift) {
        // Sneaking without a registered sneak handler falls back to the plain handler for the same
        // id.
        Consumer<ServerPlayer> c = shift && SHIFT_TALK.containsKey(id)
                ? SHIFT_TALK.get(id) : TALK.get(id);
        if (c != null) {
            c.accept(sp);
            return true;
        }
        String best = null;
        // Keeps the longest prefix that matches, e.g. for guide_north_2, guide_north_ wins over
        // guide_.
        for (String prefix : PREFIX_TALK.keySet()) {
            if (id.startsWith(prefix) && (best == null || prefix.length() > best.length())) {
                best = prefix;
            }
        }
        if (best == null) return false;
        PREFIX_TALK.get(best).accept(sp, id);
        return true;
    }

    @SubscribeEvent
    public static void onInteract(PlayerInteractEvent.EntityInteract event) {
        String id = idOf(event.getTarget());
        if (id == null) return;
        // Cancelled before the hand and side checks, so the trading screen is blocked for either
        // hand and on either side.
        event.setCanceled(true); // no trading screen
        event.setCancellationResult(InteractionResult.SUCCESS);
        // Only the main-hand event on the server goes on to talk, so a single click starts one
        // conversation.
        if (!(event.getEntity() instanceof ServerPlayer sp)
                || event.getHand() != InteractionHand.MAIN_HAND) return;
        // The player's sneaking state chooses between the sneak and plain handlers.
        talk(sp, id, sp.m_6144_());
    }

    /** Cancels the position-specific interaction on NPCs as well. */
    @SubscribeEvent
    public static void onInteractAt(PlayerInteractEvent.EntityInteractSpecific event) {
        // Blocks the position-specific interaction on tagged villagers as well, using PASS instead
        // of SUCCESS.
        if (event.getTarget().m_19880_().contains(TAG)) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.PASS);
        }
    }

    /** NPCs never convert (e.g. zombification). */
    @SubscribeEvent
    public static void onConvert(LivingConversionEvent.Pre event) {
        // Cancels the conversion for any entity carrying TAG, so an NPC is never replaced by a
        // converted mob.
        if (event.getEntity().m_19880_().contains(TAG)) event.setCanceled(true);
    }

    /** A clickable chat button `[text]` that runs a command and shows it on hover. */
    public static MutableComponent button(String key, String command, ChatFormatting color) {
        // Builds the literal "[", the translated key and "]", then gives the whole text the
        // colour, a click that runs the command, and hover text showing that command.
        return Component.m_237113_("[").m_7220_(Component.m_237115_(key)).m_130946_("]")
                .m_130938_(s -> s.m_131140_(color)
                        .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, command))
                        .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_,
                                Component.m_237113_(command))));
    }
}
