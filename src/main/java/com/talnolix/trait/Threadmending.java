/*
 * Lets a player standing beside a Threadmender entity pay soul shards to change one of their
 * traits, and keeps that entity at a recorded post in the overworld. fromClient checks that a
 * Threadmender is within reach, perform routes the request to reroll, choose or legacy, and each
 * of those checks the request before pay takes shards and swap rewrites the SoulData. The heritage
 * cooldown is an absolute time stored in the player's "PlayerPersisted" tag, so it carries across
 * sessions. The post position lives in a SavedData record: the server tick fills it in and keeps
 * an entity there, and moveTo relocates it.
 */
package com.talnolix.trait;

import com.talnolix.TalnoLix;
import com.talnolix.command.AdminCommands;
import com.talnolix.config.SoulConfig;
import com.talnolix.entity.Threadmender;
import com.talnolix.network.ModNetwork;
import com.talnolix.network.ThreadmenderStatePacket;
import com.talnolix.registry.ModEntities;
import com.talnolix.registry.ModItems;
import com.talnolix.soul.Rank;
import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;
import com.talnolix.spell.Spell;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * The Threadmender near world spawn. A player standing near it may, by paying
 * shards, REROLL a trait into a random one, CHOOSE a replacement from the pool,
 * or exchange their heritage (LEGACY), the latter subject to a cooldown in days.
 */
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class Threadmending {
    private Threadmending() {
    }

    /** Operation codes shared with the client interface. */
    public static final int REROLL = 0;
    /**
     * CHOOSE and LEGACY carry a trait id chosen on the client, while REROLL uses only the slot
     * index.
     */
    public static final int CHOOSE = 1;
    public static final int LEGACY = 2;

    /**
     * Key in the player's persisted tag that holds the end time of the heritage cooldown, not a
     * remaining duration.
     */
    private static final String COOLDOWN = "shadowslave_threadmender_legacy_until";
    /**
     * Inflation in blocks applied to the player's bounding box when looking for a nearby
     * Threadmender.
     */
    private static final int REACH = 8;

    public static int rerollCost(Rank rank) {
        // The multiplier is the rank ordinal minus one, but at least 1. With a configured base of
        // 4, ordinals 0 to 2 cost 4, ordinal 3 costs 8 and ordinal 4 costs 12.
        return SoulConfig.THREADMENDER_REROLL.get() * Math.max(1, rank.ordinal() - 1);
    }

    public static int chooseCost() {
        return SoulConfig.THREADMENDER_CHOOSE.get();
    }

    public static int legacyCost() {
        return SoulConfig.THREADMENDER_LEGACY.get();
    }

    /** Ticks until a player may exchange their heritage again (0 = now). */
    public static long legacyWait(ServerPlayer sp) {
        // A missing key reads as 0, which is in the past, so a player with no recorded cooldown
        // gets a wait of 0.
        long until = sp.getPersistentData().m_128469_("PlayerPersisted")
                .m_128454_(COOLDOWN);
        // Clamped at 0, so an expired end time reports 0 rather than a negative wait.
        return Math.max(0, until - sp.f_8924_.m_129783_().m_46467_());
    }

    private static void setLegacyWait(ServerPlayer sp, long ticks) {
        CompoundTag tag = sp.getPersistentData().m_128469_("PlayerPersisted");
        // A zero or negative duration removes the key instead of storing a past time, which is how
        // the admin reset clears the cooldown.
        if (ticks <= 0) {
            tag.m_128473_(COOLDOWN);
        } else {
            tag.m_128356_(COOLDOWN, sp.f_8924_.m_129783_().m_46467_() + ticks);
        }
        // Writes the compound back under the same key, so the change sticks even when the read at
        // the top returned a fresh, unattached tag.
        sp.getPersistentData().m_128365_("PlayerPersisted", tag);
    }

    /** Ordinary traits the player may choose, minus what the player owns. */
    public static List<ResourceLocation> choosable(SoulData data) {
        List<ResourceLocation> out = new ArrayList<>();
        for (TraitDef d : Traits.all()) {
            // Excludes heritage traits, traits marked for the legacy slot only, and anything
            // already owned, so choose can never create a duplicate trait.
            if (d.heritage() == null && !d.legacyOnly() && !data.getTraits().contains(d.id())) {
                out.add(d.id());
            }
        }
        // Sorting by m_135815_ gives the client a stable order, so positions in the sent list do
        // not shift between refreshes.
        out.sort(Comparator.comparing(ResourceLocation::m_135815_));
        return out;
    }

    /** Heritage traits the player does not own yet. */
    public static List<ResourceLocation> heritages(SoulData data) {
        List<ResourceLocation> out = new ArrayList<>();
        for (TraitDef d : Traits.all()) {
            if (d.heritage() != null && !data.getTraits().contains(d.id())) {
                out.add(d.id());
            }
        }
        out.sort(Comparator.comparing(ResourceLocation::m_135815_));
        return out;
    }

    /** Send the player the Threadmender interface, or tell them there is nothing to mend. */
    public static void open(ServerPlayer sp) {
        SoulData data = SoulDataHelper.get(sp).orElse(null);
        if (data == null) {
            return;
        }
        // Only players whose rank reports isInfected and who hold at least one trait get the
        // interface; everyone else gets the "nothing" message.
        if (!data.getRank().isInfected() || data.getTraits().isEmpty()) {
            Spell.whisper(sp, "threadmender.shadowslave.nothing");
            return;
        }
        // The heritage is sent as an empty string when there is none, and the cooldown goes from
        // ticks to seconds by dividing by 20.
        ModNetwork.sendToPlayer(new ThreadmenderStatePacket(
                List.copyOf(data.getTraits()),
                Traits.heritageOf(data) == null ? "" : Traits.heritageOf(data).toString(),
                choosable(data), heritages(data),
                rerollCost(data.getRank()), chooseCost(), legacyCost(),
                (int) (legacyWait(sp) / 20)), sp);
    }

    /** Apply one operation chosen in the interface. */
    public static void fromClient(ServerPlayer sp, int kind, int index, String chosen) {
        // Rechecks proximity on the server for every request, because the packet can arrive long
        // after the interface was opened.
        if (sp.m_284548_().m_45976_(Threadmender.class,
                sp.m_20191_().m_82400_(REACH)).isEmpty()) {
            return; // too far from any Threadmender
        }
        // An empty string from the client means that no trait was picked, so it is passed on as
        // null.
        perform(sp, kind, index, chosen.isEmpty() ? null : ResourceLocation.m_135820_(chosen));
        // Resends the interface state whether or not the operation succeeded, so costs, owned
        // traits and the cooldown shown are always current.
        open(sp); // refresh after the operation
    }

    public static boolean perform(ServerPlayer sp, int kind, int index,
                                  @Nullable ResourceLocation chosen) {
        SoulData data = SoulDataHelper.get(sp).orElse(null);
        if (data == null) {
            return false;
        }
        return switch (kind) {
            case REROLL -> reroll(sp, data, index);
            case CHOOSE -> choose(sp, data, index, chosen);
            case LEGACY -> legacy(sp, data, chosen);
            // Unknown operation codes are ignored and report failure.
            default -> false;
        };
    }

    /** The trait at a slot, if it may be changed (not a heritage). */
    @Nullable
    private static ResourceLocation traitAt(ServerPlayer sp, SoulData data, int index) {
        // An index outside the trait list is rejected without any message.
        if (index < 0 || index >= data.getTraits().size()) {
            return null;
        }
        ResourceLocation id = data.getTraits().get(index);
        TraitDef def = Traits.get(id);
        // Traits with no definition (def is null) are treated as ordinary and may be replaced;
        // only a defined heritage trait is refused.
        if (def != null && def.heritage() != null) {
            Spell.whisper(sp, "threadmender.shadowslave.heritage_is_apart");
            return null;
        }
        return id;
    }

    private static boolean reroll(ServerPlayer sp, SoulData data, int index) {
        ResourceLocation old = traitAt(sp, data, index);
        if (old == null) {
            return false;
        }
        // Tells the roll whether the slot being replaced is the legacy trait, and passes the
        // current traits so the roll can take them into account.
        boolean legacy = old.equals(data.getLegacyTrait());
        List<ResourceLocation> rolled = Traits.roll(sp.m_217043_(), 1, data.getTraits(), legacy);
        // The roll happens before payment, so a roll that yields nothing costs the player no
        // shards.
        if (rolled.isEmpty()) {
            return false;
        }
        if (!pay(sp, ModItems.FALLEN_SOUL_SHARD.get(), rerollCost(data.getRank()))) {
            return false;
        }
        swap(sp, old, rolled.get(0), "reroll");
        return true;
    }

    private static boolean choose(ServerPlayer sp, SoulData data, int index,
                                  @Nullable ResourceLocation chosen) {
        ResourceLocation old = traitAt(sp, data, index);
        // The candidate list is rebuilt here rather than trusted from the client, so an owned,
        // heritage or legacy-only id is refused.
        if (old == null || chosen == null || !choosable(data).contains(chosen)) {
            return false;
        }
        if (!pay(sp, ModItems.CORRUPTED_SOUL_SHARD.get(), chooseCost())) {
            return false;
        }
        swap(sp, old, chosen, "choose");
        return true;
    }

    private static boolean legacy(ServerPlayer sp, SoulData data, @Nullable ResourceLocation chosen) {
        ResourceLocation old = Traits.heritageOf(data);
        if (old == null) {
            Spell.whisper(sp, "threadmender.shadowslave.no_heritage");
            return false;
        }
        if (chosen == null || !heritages(data).contains(chosen)) {
            return false;
        }
        // The cooldown check comes after the request is validated but before payment, so a player
        // who must wait keeps their shards.
        long wait = legacyWait(sp);
        if (wait > 0) {
            // Converts ticks to days at 24000 ticks per day and adds one. A wait of 1000 ticks
            // shows 1 day, and 30000 shows 2.
            Spell.whisper(sp, "threadmender.shadowslave.wait", wait / 24000L + 1);
            return false;
        }
        if (!pay(sp, ModItems.GREAT_SOUL_SHARD.get(), legacyCost())) {
            return false;
        }
        swap(sp, old, chosen, "legacy");
        // The cooldown starts only after a successful exchange, and its length is the configured
        // number of days times 24000 ticks.
        setLegacyWait(sp, SoulConfig.THREADMENDER_LEGACY_DAYS.get() * 24000L);
        return true;
    }

    /** Consume shards from the player; refuse (with the cost shown) if short. */
    private static boolean pay(ServerPlayer sp, Item item, int cost) {
        Inventory inv = sp.m_150109_();
        // Counts all matching items first, so no shards are taken unless the whole cost can be
        // paid.
        if (inv.m_18947_(item) < cost) {
            Spell.whisper(sp, "threadmender.shadowslave.cannot_pay",
                    cost, Component.m_237115_(item.m_5524_()));
            return false;
        }
        // Removes cost matching items from the inventory. The count check above means the full
        // amount is there to take.
        inv.m_36022_(s -> s.m_150930_(item), cost, sp.f_36095_.m_39730_());
        return true;
    }

    private static void swap(ServerPlayer sp, ResourceLocation old, ResourceLocation now, String what) {
        SoulDataHelper.modify(sp, d -> {
            // Replaces the trait in both the trait list and the rank-trait list, so the two stay
            // in agreement. Every entry equal to old is replaced.
            d.getTraits().replaceAll(t -> t.equals(old) ? now : t);
            d.getRankTraits().replaceAll(t -> t.equals(old) ? now : t);
            // If the replaced trait was the legacy trait, the legacy pointer follows it to the new
            // id.
            if (old.equals(d.getLegacyTrait())) {
                d.setLegacyTrait(now);
            }
        });
        TalnoLix.LOGGER.info("Threadmender: {} {} {} -> {}",
                sp.m_36316_().getName(), what, old, now);
        Spell.say(sp, "threadmender.shadowslave.done",
                Traits.name(old), Traits.name(now));
        // Plays a low-pitched sound at pitch 0.7 to confirm the change to the player.
        sp.m_6330_(SoundEvents.f_144243_, SoundSource.PLAYERS, 1.0F, 0.7F);
    }

    // =====================================================================
    //  The post
    // =====================================================================

    /** The recorded post. Overworld only; position lives in SavedData. */
    private static final class Post extends SavedData {
        /**
         * Null until the post is first fixed by the server tick or set by moveTo.
         */
        @Nullable
        BlockPos at;

        /**
         * A save without an "at" entry loads with at left null, which makes the tick fall back to
         * the default spot next to spawn.
         */
        static Post load(CompoundTag tag) {
            Post post = new Post();
            if (tag.m_128441_("at")) {
                // The position is stored as a single packed long and unpacked here.
                post.at = BlockPos.m_122022_(tag.m_128454_("at"));
            }
            return post;
        }

        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            if (at != null) {
                tag.m_128356_("at", at.m_121878_());
            }
            return tag;
        }

        static Post get(MinecraftServer server) {
            // Always read from the overworld's data storage under one fixed name, so the post is
            // shared by the whole server.
            return server.m_129783_().m_8895_()
                    .m_164861_(Post::load, Post::new, "shadowslave_threadmender");
        }
    }

    @Nullable
    public static BlockPos post(MinecraftServer server) {
        return Post.get(server).at;
    }

    /** Move the post: record it, remove Threadmenders around spawn, place one at the new spot. */
    public static void moveTo(MinecraftServer server, BlockPos at) {
        Post p = Post.get(server);
        // Stores a copy of the given position, and m_77762_ then flags the record so the new
        // position is saved.
        p.at = at.m_7949_();
        p.m_77762_();

        ServerLevel level = server.m_129783_();
        // Loads the chunk at the new spot before looking for entities and spawning the new
        // Threadmender there.
        level.m_46865_(at); // load the chunk at the new spot
        // Removes only Threadmenders inside a 256-block inflated box around world spawn, not
        // around the old post.
        for (Threadmender t : level.m_45976_(Threadmender.class,
                new net.minecraft.world.phys.AABB(level.m_220360_()).m_82400_(256))) {
            t.m_146870_();
        }
        place(level, at);
    }

    private static void place(ServerLevel level, BlockPos at) {
        Threadmender t = ModEntities.THREADMENDER.get().m_20615_(level);
        // If the entity type yields no instance, nothing is placed and the tick will try again
        // later.
        if (t == null) {
            return;
        }
        // Centres the entity on the block in X and Z, facing yaw 0.
        t.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, 0.0F, 0.0F);
        t.m_21530_();
        level.m_7967_(t);
    }

    /**
     * Every 200 ticks, when a player is near the post (by default nine blocks
     * west of world spawn) and its chunk is loaded, fix the post to the ground
     * if it was never recorded and place a Threadmender if none is there.
     */
    @SubscribeEvent
    public static void onServerTick(net.minecraftforge.event.TickEvent.ServerTickEvent event) {
        if (event.phase != net.minecraftforge.event.TickEvent.Phase.END
                || event.getServer().m_129921_() % 200 != 37) {
            return;
        }
        MinecraftServer server = event.getServer();
        ServerLevel level = server.m_129783_();
        Post post = Post.get(server);
        BlockPos spawn = level.m_220360_();
        // Falls back to nine blocks west of spawn, at spawn height, until a post has been
        // recorded.
        BlockPos at = post.at != null ? post.at : spawn.m_7918_(-9, 0, 0);

        // Only tend the post when someone is near; chunks are never loaded to check it.
        boolean near = false;
        for (ServerPlayer p : level.m_6907_()) {
            // Compares against a point at the player's own height, so only horizontal distance
            // counts, within 64 blocks.
            if (p.m_20183_().m_123314_(new BlockPos(at.m_123341_(), p.m_146904_(), at.m_123343_()), 64)) {
                near = true;
            }
        }
        // Also requires the post's chunk to be loaded already, since this code never loads it.
        if (!near || !level.m_46805_(at)) {
            return;
        }
        if (post.at == null) {
            // The first time, the default spot is moved to the top of the
            // MOTION_BLOCKING_NO_LEAVES heightmap at that column and saved, so the post stays on
            // the ground from then on.
            post.at = level.m_5452_(
                    net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, at)
                    .m_7949_();
            post.m_77762_();
            at = post.at;
        }
        // Places a new Threadmender only when none is found within 16 blocks of the post, which
        // stops duplicates from piling up across ticks.
        if (level.m_45976_(Threadmender.class,
                new net.minecraft.world.phys.AABB(at).m_82400_(16)).isEmpty()) {
            place(level, at);
        }
    }

    // =====================================================================
    //  Admin: reset a player's heritage cooldown
    // =====================================================================

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // Registers /ss threadmender reset <player>, which needs permission level 2 and clears
        // that player's heritage cooldown.
        AdminCommands.register(event.getDispatcher(),
    Commands.m_82127_("ss")
                .requires(src -> src.m_6761_(2))
                .then(Commands.m_82127_("threadmender")
                        .then(Commands.m_82127_("reset")
                                .then(Commands.m_82129_("player",
                                                net.minecraft.commands.arguments.EntityArgument.m_91466_())
                                        .executes(ctx -> {
                                            ServerPlayer sp =
                                                    net.minecraft.commands.arguments.EntityArgument
                                                            .m_91474_(ctx, "player");
                                            // Passing 0 removes the stored cooldown key rather
                                            // than setting a time.
                                            setLegacyWait(sp, 0);
                                            // The confirmation is sent with the broadcast flag set
                                            // to true.
                                            ctx.getSource().m_288197_(
                                                    () -> Component
                                                            .m_237110_("threadmender.shadowslave.reset",
                                                                    sp.m_5446_()), true);
                                            return 1;
                                        })))));
    }
}
