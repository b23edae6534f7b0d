package com.talnolix.rift.story;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.talnolix.dream.region.Region;
import com.talnolix.dream.region.Regions;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetActionBarTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Everything that advances the narrative:
 *
 * <ul>
 *   <li>A server-side tick check notices when a player has just walked into a
 *       {@code ssriftbound:} region and plays that chapter's prologue, once.
 *   <li>When a {@code ssriftbound:} chapter boss dies inside its own region, every
 *       non-spectator player within 96 blocks, not just the one who struck the killing
 *       blow, completes that chapter.
 *   <li>Each of those players is also reported to {@link NameAwards#onBossKill}.
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "shadowslave")
public final class StoryEvents {

    private StoryEvents() {}

    /** Plays a chapter's prologue or epilogue as a title, subtitle and two chat lines. */
    private static void lines(ServerPlayer p, StoryChapters.Chapter c, boolean epilogue) {
        // Fade-in, stay and fade-out are in ticks, so the title shows for 0.5 s, holds 3.5 s and
        // fades over 1 s.
        p.f_8906_.m_9829_(new ClientboundSetTitlesAnimationPacket(10, 70, 20));
        p.f_8906_.m_9829_(new ClientboundSetTitleTextPacket(
                Component.m_237115_(c.title()).m_130940_(ChatFormatting.DARK_PURPLE)));
        p.f_8906_.m_9829_(new ClientboundSetSubtitleTextPacket(
                Component.m_237115_(c.area()).m_130940_(ChatFormatting.GRAY)));
        // Each chapter carries exactly two prologue lines and two epilogue lines, indexed from 1.
        for (int i = 1; i <= 2; i++) {
            p.m_213846_(Component
                    .m_237115_(epilogue ? c.epilogue(i) : c.prologue(i))
                    .m_130944_(epilogue ? ChatFormatting.GOLD : ChatFormatting.GRAY,
                            ChatFormatting.ITALIC));
        }
    }

    /** Every two seconds, notices a player walking into a new chapter's region. */
    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent e) {
        if (e.phase != TickEvent.Phase.END || !(e.player instanceof ServerPlayer p)) return;
        // Tick count modulo 40 runs the region lookup once every two seconds per player, not every
        // tick. Spectators never trigger a prologue.
        if (p.f_19797_ % 40 != 0 || p.m_5833_()) return;

        Region r = Regions.of(p);
        // Regions from other namespaces are ignored even when their path matches a chapter key.
        if (r == null || !"ssriftbound".equals(r.id().m_135827_())) return;

        StoryChapters.Chapter c = StoryChapters.byRegion(r.id().m_135815_());
        if (c == null || Story.seen(p, c)) return;

        // The seen flag is set before the lines are sent, so a later tick inside the same region
        // finds it set and returns early.
        Story.markSeen(p, c);
        lines(p, c, false);
    }

    /** When a chapter boss falls, complete that chapter for everyone near the arena. */
    @SubscribeEvent
    public static void died(LivingDeathEvent e) {
        LivingEntity dead = e.getEntity();
        // Client-side deaths are skipped, so progress is only written on the server.
        if (!(dead.m_9236_() instanceof ServerLevel level)) return;

        ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(dead.m_6095_());
        if (id == null || !"ssriftbound".equals(id.m_135827_())) return;

        StoryChapters.Chapter c = StoryChapters.byBoss(id.m_135815_());
        if (c == null) return;

        // Only counts if the boss died inside its own chapter's region.
        Region r = Regions.of(dead);
        // The chapter key must equal the region path. A boss summoned or lured outside its arena
        // completes nothing for anyone.
        if (r == null || !r.id().m_135815_().equals(c.key())) return;

        // Everyone within 96 blocks, not just the killing blow.
        for (ServerPlayer nearby : level.m_6907_()) {
            if (nearby.m_5833_()) continue;
            // Squared distance avoids a square root. The limit is 96 × 96 = 9216, so a player
            // exactly 96 blocks away still counts.
            if (nearby.m_20280_(dead) > 96.0 * 96.0) continue;
            // Players already done are returned from early inside complete, but
            // NameAwards.onBossKill is still called for them on every kill.
            complete(nearby, c);
            NameAwards.onBossKill(nearby, c);
        }
    }

    /** Idempotent: firing twice for one player changes nothing the second time. */
    public static void complete(ServerPlayer p, StoryChapters.Chapter c) {
        // Without this guard a repeat kill would replay the epilogue and the action bar.
        if (Story.done(p, c)) return;

        // What was still missing before this completion, so each unlock is announced once.
        int before3 = Story.missing(p, 3).size();
        // The counts are taken before markDone. A tier is announced only when it goes from some
        // missing chapters to none, so a tier that was already complete stays silent.
        int before4 = Story.missing(p, 4).size();

        // Marking the chapter done first makes Story.count on the action bar include this chapter.
        Story.markDone(p, c);
        lines(p, c, true);

        p.f_8906_.m_9829_(new ClientboundSetActionBarTextPacket(Component
                .m_237110_("ssriftbound.story.mended", Component.m_237115_(c.area()),
                        Story.count(p), StoryChapters.ALL.size())
                .m_130940_(ChatFormatting.LIGHT_PURPLE)));

        // Announce a tier the moment its last missing chapter is completed.
        if (before3 > 0 && Story.missing(p, 3).isEmpty())
            p.m_213846_(Component.m_237115_("ssriftbound.story.unlocked.3")
                    .m_130940_(ChatFormatting.GOLD));
        // Tiers 3 and 4 are checked separately, so one completion can announce both when it was
        // the last chapter missing for each.
        if (before4 > 0 && Story.missing(p, 4).isEmpty())
            p.m_213846_(Component.m_237115_("ssriftbound.story.unlocked.4")
                    .m_130940_(ChatFormatting.GOLD));
    }

    // ---- admin ----------------------------------------------------------

    @SubscribeEvent
    public static void commands(RegisterCommandsEvent e) {
        // The grant, complete and reset branches require permission level 3. The plain story
        // listing has no requirement.
        e.getDispatcher().register(Commands.m_82127_("riftbound")
                .then(Commands.m_82127_("story")
                        .executes(c -> show(c.getSource()))
                        // Finish every chapter up to a tier (3 or 4); omitted = every chapter.
                        .then(Commands.m_82127_("grant").requires(s -> s.m_6761_(3))
                                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                        .executes(c -> grant(c.getSource(),
                                                EntityArgument.m_91474_(c, "player"), 0))
                                        .then(Commands.m_82129_("tier", IntegerArgumentType.integer(3, 4))
                                                .executes(c -> grant(c.getSource(),
                                                        EntityArgument.m_91474_(c, "player"),
                                                        IntegerArgumentType.getInteger(c, "tier"))))))
                        .then(Commands.m_82127_("complete").requires(s -> s.m_6761_(3))
                                .executes(c -> grant(c.getSource(),
                                        c.getSource().m_81375_(), 0))
                                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                        .executes(c -> grant(c.getSource(),
                                                EntityArgument.m_91474_(c, "player"), 0))))
                        .then(Commands.m_82127_("reset").requires(s -> s.m_6761_(3))
                                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                        .executes(c -> {
                                            ServerPlayer t = EntityArgument.m_91474_(c, "player");
                                            Story.clear(t);
                                            c.getSource().m_288197_(() -> Component
                                                    .m_237110_("ssriftbound.story.reset", t.m_7755_()), true);
                                            return 1;
                                        })))));
    }

    private static int show(CommandSourceStack src) {
        ServerPlayer p;
        // A source that is not a player, such as the console, makes m_81375_ throw, so the command
        // returns 0 and sends nothing.
        try { p = src.m_81375_(); } catch (Exception ex) { return 0; }

        p.m_213846_(Component.m_237115_("ssriftbound.story.header")
                .m_130944_(ChatFormatting.DARK_PURPLE, ChatFormatting.BOLD));
        p.m_213846_(Component
                .m_237110_("ssriftbound.story.progress", Story.count(p), StoryChapters.ALL.size())
                .m_130940_(ChatFormatting.LIGHT_PURPLE));
        for (StoryChapters.Chapter c : StoryChapters.ALL) {
            boolean done = Story.done(p, c);
            p.m_213846_(Component
                    .m_237110_(done ? "ssriftbound.story.line.done" : "ssriftbound.story.line.todo",
                            Component.m_237115_(c.title()))
                    .m_130940_(done ? ChatFormatting.GREEN
                            : Story.seen(p, c) ? ChatFormatting.GRAY : ChatFormatting.DARK_GRAY));
        }
        // Returns the chapter count as the command result, not the number completed.
        return StoryChapters.ALL.size();
    }

    /**
     * A tier of 0 means no limit, and every chapter is granted.
     */
    private static int grant(CommandSourceStack src, ServerPlayer t, int tier) {
        int n = 0;
        for (StoryChapters.Chapter c : StoryChapters.ALL) {
            // Chapters whose tier is above the limit are skipped, so tier 3 grants only chapters
            // of tier 3 or lower.
            if (tier != 0 && c.tier() > tier) continue;
            if (Story.done(t, c)) continue;
            // Plain markDone here plays no epilogue, sends no unlock message and makes no
            // NameAwards call.
            Story.markDone(t, c);
            n++;
        }
        // The lambda passed to m_288197_ needs an effectively final copy of the counter.
        final int fn = n;
        src.m_288197_(() -> Component.m_237110_("ssriftbound.story.granted", fn, t.m_7755_()), true);
        // Returns how many chapters were newly marked, so it is 0 when the player already had them
        // all.
        return n;
    }
}
