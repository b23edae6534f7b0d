/*
 * Registers the dream realm's chat commands with Brigadier when Forge fires the
 * command-registration event. There are two player commands, /shore and /saint, and an operator
 * tree under /ss dream that is handed to AdminCommands. Most operator subcommands either run a
 * per-player action on a set of target players through forTargets, which counts the successes, or
 * move the calling player into the dream level through teleport, which builds terrain around the
 * destination first. Per-player progress is read and written through DreamState get/save pairs and
 * SoulDataHelper. Shrines, regions, bosses and waygates come from static tables such as
 * ShoreShards.SHRINES and Regions.ALL. The diagnostic subcommands (perf, gates, spawns, status,
 * shards) only send feedback lines and encode a pass or a fail in their integer result.
 */
package com.talnolix.dream;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.talnolix.command.AdminCommands;
import com.talnolix.dream.region.DreamPerf;
import com.talnolix.dream.region.Region;
import com.talnolix.dream.region.RegionBoss;
import com.talnolix.dream.region.RegionSpawner;
import com.talnolix.dream.region.RegionWorld;
import com.talnolix.dream.region.Regions;
import com.talnolix.dream.region.Waygate;
import com.talnolix.dream.saint.Saints;
import com.talnolix.memory.MemoryDef;
import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;

import java.util.Collection;
import java.util.Comparator;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Player and operator commands for the dream realm, registered on the FORGE bus. */
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class DreamCommands {

    /** {@code /shore visit} and {@code /shore return}. */
    private static final LiteralArgumentBuilder<CommandSourceStack> SHORE = Commands.m_82127_("shore")
            .then(Commands.m_82127_("visit").executes(ctx -> {
                // Both shore subcommands need a player as the source. On success "visit" returns 1
                // and sends nothing. On failure it sends the localized failure text and returns 0,
                // while "return" only turns endVisit's result into 1 or 0 and never sends a
                // message.
                ServerPlayer sp = ctx.getSource().m_81375_();
                if (DreamRealm.visit(sp)) return 1;
                ctx.getSource().m_81352_(Component.m_237115_("commands.shadowslave.shore.cannot_visit"));
                return 0;
            }))
            .then(Commands.m_82127_("return").executes(ctx ->
                    DreamRealm.endVisit(ctx.getSource().m_81375_(), false) ? 1 : 0));

    /** {@code /saint go <place>}: the place is a greedy string so it may contain spaces. */
    private static final LiteralArgumentBuilder<CommandSourceStack> SAINT = Commands.m_82127_("saint")
            .then(Commands.m_82127_("go").then(Commands.m_82129_("place", StringArgumentType.greedyString()).executes(ctx ->
                    Saints.choose(ctx.getSource().m_81375_(),
                            StringArgumentType.getString(ctx, "place")) ? 1 : 0)));

    /**
     * Forge calls this on each dispatcher build, and it only forwards the dispatcher, so
     * registration can also be driven by calling register directly.
     */
    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        register(event.getDispatcher());
    }

    /**
     * SHORE and SAINT are static builders, so each call to register reuses the same builder
     * instances rather than creating new trees.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(SHORE);
        dispatcher.register(SAINT);

        // The ss root requires permission level 2, so every dream subcommand below inherits that
        // check. The finished builder goes to AdminCommands instead of being registered here.
        AdminCommands.register(dispatcher,
        Commands.m_82127_("ss").requires(src -> src.m_6761_(2))
                .then(Commands.m_82127_("dream")
                .then(forTargets("enter", DreamRealm::enterFromHere, "commands.shadowslave.dream.enter"))
                .then(forTargets("escape", DreamRealm::escape, "commands.shadowslave.dream.escape"))
                .then(forTargets("leave", DreamRealm::leave, "commands.shadowslave.dream.leave"))
                .then(forTargets("open", DreamCommands::openGateway, "commands.shadowslave.dream.open"))
                .then(forTargets("countdown", p -> { DreamRealm.schedule(p, true); return true; },
                        "commands.shadowslave.dream.countdown"))
                .then(forTargets("trip", DreamRealm::beginTrip, "commands.shadowslave.dream.trip"))
                .then(forTargets("wake", DreamRealm::wake, "commands.shadowslave.dream.wake"))
                .then(forTargets("sigil", DreamCommands::giveSigil, "commands.shadowslave.dream.sigil"))
                .then(forTargets("resetbosses", DreamCommands::resetBosses,
                        "commands.shadowslave.dream.resetbosses"))
                .then(Commands.m_82127_("region")
                        .then(Commands.m_82129_("region", StringArgumentType.word())
                                .suggests((ctx, b) -> SharedSuggestionProvider.m_82981_(
                                        Regions.ALL.stream().map(r -> r.id().m_135815_()), b))
                                .executes(ctx -> gotoRegion(ctx, StringArgumentType.getString(ctx, "region")))))
                .then(Commands.m_82127_("boss")
                        .then(Commands.m_82129_("boss", StringArgumentType.word())
                                .suggests((ctx, b) -> SharedSuggestionProvider.m_82981_(
                                        Regions.ALL.stream().flatMap(r -> r.bosses().stream()).map(x -> x.key()), b))
                                .executes(ctx -> gotoBoss(ctx, StringArgumentType.getString(ctx, "boss")))))
                .then(Commands.m_82127_("perf").executes(DreamCommands::perf))
                .then(Commands.m_82127_("gates")
                        .executes(ctx -> gates(ctx, false))
                        .then(Commands.m_82127_("repair").executes(ctx -> gates(ctx, true))))
                .then(Commands.m_82127_("spawns").executes(DreamCommands::spawns))
                .then(Commands.m_82127_("status")
                        .executes(ctx -> status(ctx, ctx.getSource().m_81375_()))
                        .then(Commands.m_82129_("target", EntityArgument.m_91466_())
                                .executes(ctx -> status(ctx, EntityArgument.m_91474_(ctx, "target")))))
                .then(Commands.m_82127_("shards")
                        .executes(ctx -> shards(ctx, ctx.getSource().m_81375_()))
                        .then(Commands.m_82129_("target", EntityArgument.m_91466_())
                                .executes(ctx -> shards(ctx, EntityArgument.m_91474_(ctx, "target")))))
                .then(forTargets("giveshards", DreamCommands::giveShards,
                        "commands.shadowslave.dream.giveshards"))
                .then(Commands.m_82127_("shrine")
                        .then(Commands.m_82129_("number", IntegerArgumentType.integer(1, 7))
                                .executes(ctx -> {
                                    // The argument is 1-based and limited to 1..7, so subtracting
                                    // one indexes SHRINES 0..6. For a shrine at x 10, z 20 with
                                    // floor 64, the player lands at (12.5, 65, 18.5), facing yaw
                                    // 180.
                                    var s = ShoreShards.SHRINES.get(
                                            IntegerArgumentType.getInteger(ctx, "number") - 1);
                                    // The room is built (on its tiles) before the player arrives,
                                    // offset from the shrine, one block above its floor.
                                    ServerLevel dream = ctx.getSource().m_81377_().m_129880_(DreamDimensions.DREAM_REALM);
                                    // If the dream level is not loaded, building is skipped, but
                                    // teleport still runs and sends the missing-level failure
                                    // itself.
                                    if (dream != null) {
                                        // Tiles within 24 blocks are built before ensureBuilt
                                        // places the shrine room on them. teleport later builds
                                        // the same point and radius again.
                                        Regions.buildNow(dream, s.x() + 2.5, s.z() - 1.5, 24);
                                        ShoreShards.ensureBuilt(dream, s);
                                    }
                                    return teleport(ctx, new Vec3(s.x() + 2.5, s.floor() + 1, s.z() - 1.5), 180f);
                                })))
                .then(Commands.m_82127_("hub").executes(ctx ->
                        teleport(ctx, ShoreLayout.hubPoint(), 180f)))
                .then(Commands.m_82127_("gateway").executes(ctx ->
                        teleport(ctx, ShoreLayout.spireTop(), 180f)))
                .then(Commands.m_82127_("arrival").executes(ctx ->
                        teleport(ctx, ShoreLayout.arrivalPoint(), 180f)))
                .then(Commands.m_82127_("tide")
                        .then(Commands.m_82127_("rise").executes(ctx -> setTime(ctx, 12900)))
                        .then(Commands.m_82127_("ebb").executes(ctx -> setTime(ctx, 23100))))
                .then(Commands.m_82127_("rebuild")
                        .executes(ctx -> rebuild(ctx, 48))
                        .then(Commands.m_82129_("radius", IntegerArgumentType.integer(16, 256))
                                .executes(ctx -> rebuild(ctx, IntegerArgumentType.getInteger(ctx, "radius")))))));
    }

    /** {@code <literal> <targets>}: runs the action on each player, reporting how many it succeeded for. */
    private static LiteralArgumentBuilder<CommandSourceStack> forTargets(
            String name, Predicate<ServerPlayer> action, String messageKey) {
        // The "targets" argument accepts several players, and the command's result is the number
        // of players the action succeeded for, not the number selected.
        return Commands.m_82127_(name).then(Commands.m_82129_("targets", EntityArgument.m_91470_()).executes(ctx -> {
            Collection<ServerPlayer> targets = EntityArgument.m_91477_(ctx, "targets");
            int n = 0;
            // Each player is tested on its own, and a false result only leaves that player out of
            // the count. For example, three targets with two successes reports 2 and returns 2.
            for (ServerPlayer p : targets) if (action.test(p)) n++;
            // The message supplier is a lambda and needs an effectively final copy of the counter.
            final int done = n;
            // Passing true also sends the success message to other operators, as admin feedback.
            ctx.getSource().m_288197_(() -> Component.m_237110_(messageKey, done), true);
            return n;
        }));
    }

    /**
     * One sigil is given per call. If the inventory cannot take it, it is dropped by the player
     * instead, so this always returns true and every target is counted.
     */
    private static boolean giveSigil(ServerPlayer sp) {
        ItemStack sigil = new ItemStack(DreamRegistry.SAINTS_SIGIL.get());
        if (!sp.m_150109_().m_36054_(sigil)) sp.m_36176_(sigil, false);
        return true;
    }

    /**
     * Clears the player's whole boss record, not a single boss, and reports success even when the
     * record was already empty. It uses the same get, modify, save pattern as openGateway.
     */
    private static boolean resetBosses(ServerPlayer sp) {
        DreamState st = DreamState.get(sp);
        st.bosses.clear();
        DreamState.save(sp, st);
        return true;
    }

    /**
     * Compares against each region id's path exactly, the same strings the suggestions offer. The
     * first region in Regions.ALL order that matches wins.
     */
    private static int gotoRegion(CommandContext<CommandSourceStack> ctx, String name)
            throws CommandSyntaxException {
        for (Region r : Regions.ALL) {
            if (r.id().m_135815_().equals(name))
                return teleport(ctx, r.arrival(), r.arrivalYaw());
        }
        // An unknown name sends a failure naming it and returns 0, and the player is not moved.
        ctx.getSource().m_81352_(Component.m_237110_("commands.shadowslave.dream.no_region", name));
        return 0;
    }

    /**
     * Searches bosses across all regions in list order, and the first boss with an equal key is
     * used.
     */
    private static int gotoBoss(CommandContext<CommandSourceStack> ctx, String key)
            throws CommandSyntaxException {
        for (Region r : Regions.ALL) {
            for (RegionBoss b : r.bosses()) {
                if (!b.key().equals(key)) continue;
                // A couple of blocks out past the arena's east edge, facing in.
                Vec3 at = b.arena().m_82520_(b.radius() + 2.0, 0.0, 0.0);
                // Only the x of the offset point is kept, and y and z come straight from the
                // arena. An arena at (100, 64, 50) with radius 10 gives (112, 64, 50). Yaw 90
                // faces toward negative x, back at the arena.
                return teleport(ctx, new Vec3(at.f_82479_, b.arena().f_82480_, b.arena().f_82481_), 90f);
            }
        }
        ctx.getSource().m_81352_(Component.m_237110_("commands.shadowslave.dream.no_boss", key));
        return 0;
    }

    /**
     * Diagnoses spawning at the caller's position, but only inside the dream, and prints the
     * region, the mob counts, the spawn table, trip state, any blocking gate and per-outcome
     * tallies.
     */
    private static int spawns(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer sp = src.m_81375_();
        if (!DreamRealm.isInDream(sp)) {
            src.m_81352_(Component.m_237115_("commands.shadowslave.dream.spawns.not_in_dream"));
            return 0;
        }
        // The same count goes to diagnose and is echoed in the attempts header, so each outcome's
        // tally can be read against it.
        int attempts = 40;
        var r = RegionSpawner.diagnose(sp, attempts);
        // Without a region the diagnosis carries a gate whose key is sent as the failure text, and
        // the command returns 0.
        if (r.region() == null) {
            src.m_81352_(Component.m_237115_(r.gate().key()));
            return 0;
        }

        // The time label is night or day, and it is wrapped in the event message when an event is
        // running.
        Component time = Component.m_237115_(r.night()
                ? "commands.shadowslave.dream.spawns.night" : "commands.shadowslave.dream.spawns.day");
        if (r.event()) time = Component.m_237110_("commands.shadowslave.dream.spawns.event", time);
        Component region = Component.m_237115_(r.region().nameKey());
        Component zone = Component.m_237113_(r.zone());
        // A copy is needed because time may be reassigned above, so it is not effectively final
        // for the lambda.
        Component when = time;
        src.m_288197_(() -> Component.m_237110_(
                "commands.shadowslave.dream.spawns.region", region, zone, when), false);

        // Prints the nearby count against the cap, then how many table entries exist against how
        // many match.
        src.m_288197_(() -> Component.m_237110_(
                "commands.shadowslave.dream.spawns.count", r.nearby(), r.cap()), false);
        src.m_288197_(() -> Component.m_237110_(
                "commands.shadowslave.dream.spawns.table", r.entries(), r.matching()), false);

        // The trip line shows whether the player's dream state is active, plus the name of the
        // player's current game mode.
        DreamState st = DreamState.get(sp);
        Component trip = Component.m_237115_(st.active
                ? "commands.shadowslave.dream.spawns.yes" : "commands.shadowslave.dream.spawns.no");
        src.m_288197_(() -> Component.m_237110_(
                "commands.shadowslave.dream.spawns.trip", trip, sp.f_8941_.m_9290_().m_151499_()), false);

        // A gate reported alongside a found region is printed in red after the summary lines.
        if (r.gate() != null) {
            src.m_288197_(() -> Component.m_237115_(r.gate().key()).m_130940_(ChatFormatting.RED), false);
        }
        // With no per-outcome results, the command stops here and still returns 1.
        if (r.results().isEmpty()) return 1;

        src.m_288197_(() -> Component.m_237110_(
                "commands.shadowslave.dream.spawns.attempts", attempts), false);
        // Outcomes are sorted by their tally, highest first, and each one gets its own line with
        // its count and localized key.
        r.results().entrySet().stream()
                .sorted(Map.Entry.comparingByValue(Comparator.reverseOrder()))
                .forEach(e -> src.m_288197_(() -> Component.m_237110_(
                        "commands.shadowslave.dream.spawns.result", e.getValue(),
                        Component.m_237115_(e.getKey().key())), false));
        return 1;
    }

    /**
     * What the realm is costing right now: the numbers from {@link DreamPerf}, one line
     * per instrumented part plus the total.
     *
     * <p>Returns {@code 1} when under budget and {@code 0} when not.
     */
    private static int perf(CommandContext<CommandSourceStack> ctx) {
        // Each instrumented part gets one line with two statistics from stats, s[0] and s[1], each
        // at two decimals. The lowercased enum name picks its label key.
        for (DreamPerf.Part part : DreamPerf.Part.values()) {
            double[] s = DreamPerf.stats(part);
            ctx.getSource().m_288197_(() -> Component.m_237110_(
                    "commands.shadowslave.dream.perf.part",
                    Component.m_237115_("commands.shadowslave.dream.perf." + part.name().toLowerCase(Locale.ROOT)),
                    String.format(Locale.ROOT, "%.2f", s[0]),
                    String.format(Locale.ROOT, "%.2f", s[1])), false);
        }
        // Passing null asks for the figures across all parts, printed with the same two-decimal
        // formatting.
        double[] total = DreamPerf.stats(null);
        // The count returned by overBudget(5.0) is shown in the total line and also decides the
        // command result.
        int over = DreamPerf.overBudget(5.0);
        int window = DreamPerf.window();
        double rows = DreamPerf.rowsPerTick();

        var dream = ctx.getSource().m_81377_().m_129880_(DreamDimensions.DREAM_REALM);
        // Counts the players in the dream level, or 0 if it is not loaded.
        int players = dream == null ? 0 : dream.m_6907_().size();

        ctx.getSource().m_288197_(() -> Component.m_237110_(
                "commands.shadowslave.dream.perf.total",
                String.format(Locale.ROOT, "%.2f", total[0]),
                String.format(Locale.ROOT, "%.2f", total[1]),
                over, window, String.format(Locale.ROOT, "%.1f", rows), players), false);

        // A nonzero over-budget count gives 0, which lets the result be used as a pass or fail
        // check.
        return over == 0 ? 1 : 0;
    }

    /**
     * Lists every waygate with how much of its opening stands and whether it leads anywhere,
     * optionally repairing them. Returns {@code 1} when no built gate is broken.
     */
    private static int gates(CommandContext<CommandSourceStack> ctx, boolean repair) {
        // Without the dream level there is nothing to inspect, so the command fails before listing
        // anything.
        CommandSourceStack src = ctx.getSource();
        ServerLevel dream = src.m_81377_().m_129880_(DreamDimensions.DREAM_REALM);
        if (dream == null) {
            src.m_81352_(Component.m_237115_("commands.shadowslave.dream.missing"));
            return 0;
        }

        // Whether the caller could use a gate right now.
        if (src.m_81373_() instanceof ServerPlayer sp) {
            // Only a player caller gets this line. A gate is usable when the state is active and
            // either a trip or a visit is running, and the line shows each of the three flags.
            DreamState st = DreamState.get(sp);
            boolean can = st.active && (st.trip || st.visiting);
            src.m_288197_(() -> Component.m_237110_("commands.shadowslave.dream.gates.you",
                    Component.m_237115_(can ? "commands.shadowslave.dream.gates.can"
                            : "commands.shadowslave.dream.gates.cannot"),
                    yes(st.active), yes(st.trip), yes(st.visiting)), false);
        }

        // broken counts built gates that are missing opening blocks, and repaired counts the heal
        // calls that returned true.
        int broken = 0, repaired = 0;
        for (Region r : Regions.ALL) {
            for (Waygate g : r.waygates()) {
                // built is read before any healing, so the listing shows the build state from
                // before the repair. The block count below is taken after it.
                boolean built = Regions.gateBuilt(dream, r, g);
                // heal is only called when repair was requested, because the && stops it
                // otherwise.
                if (repair && Regions.heal(dream, r, g, true)) {
                    repaired++;
                }
                // Unbuilt gates report 0 blocks and never count as broken.
                int have = built ? Regions.gateBlocks(dream, g) : 0;
                int want = g.opening().size();
                if (built && have < want) broken++;

                // A gate leads somewhere only if its target region exists and has the target gate.
                Region to = Regions.byId(g.target());
                boolean leads = to != null && Regions.gate(to, g.targetGate()) != null;

                Component status = !built
                        ? Component.m_237115_("commands.shadowslave.dream.gates.unbuilt")
                        : Component.m_237110_("commands.shadowslave.dream.gates.opening", have, want);
                // A gate that leads somewhere shows its target as region path/gate name, and any
                // other gate shows the "nowhere" label.
                src.m_288197_(() -> Component.m_237110_("commands.shadowslave.dream.gates.gate",
                        g.key(r), g.portal().m_123344_(), status,
                        leads ? g.target().m_135815_() + "/" + g.targetGate()
                              : Component.m_237115_("commands.shadowslave.dream.gates.nowhere")), false);
            }
        }
        // The repair total is sent to operators too, and only when a repair pass ran.
        if (repair) {
            int n = repaired;
            src.m_288197_(() -> Component.m_237110_("commands.shadowslave.dream.gates.repaired", n), true);
        }
        // Returns 1 only when no built gate has fewer blocks than its opening needs, whether or
        // not repair ran.
        return broken == 0 ? 1 : 0;
    }

    /**
     * Only acts on players whose dream state is active. Others return false and are not counted.
     * The warden flag is saved before the warden is removed.
     */
    private static boolean openGateway(ServerPlayer sp) {
        DreamState st = DreamState.get(sp);
        if (!st.active) return false;
        st.wardenSlain = true;
        DreamState.save(sp, st);
        DreamRealm.removeWarden(sp);
        return true;
    }

    /**
     * A player without soul data gets no lines and result 0. Each shrine line shows its 1-based
     * number, its memory name, the point one block above its ground, and whether it is claimed.
     */
    private static int shards(CommandContext<CommandSourceStack> ctx, ServerPlayer target) {
        SoulData data = SoulDataHelper.get(target).orElse(null);
        if (data == null) return 0;
        for (var s : ShoreShards.SHRINES) {
            ctx.getSource().m_288197_(() -> Component.m_237110_(
                    "commands.shadowslave.dream.shard", s.index() + 1,
                    Component.m_237115_(MemoryDef.nameKey(s.memory())),
                    s.x(), s.ground() + 1, s.z(), yes(ShoreShards.has(data, s))), false);
        }
        // The result is the claimed count, so a player with four shards returns 4. The 7 shown is
        // the fixed shrine total, next to required().
        int have = ShoreShards.claimed(data);
        ctx.getSource().m_288197_(() -> Component.m_237110_(
                "commands.shadowslave.dream.shards", target.m_5446_(),
                have, 7, ShoreShards.required()), false);
        return have;
    }

    /**
     * Gives every shrine shard the player has not claimed yet, marking each one claimed and
     * handing over its item. Claimed shrines are left alone.
     */
    private static boolean giveShards(ServerPlayer sp) {
        boolean any = false;
        SoulData data = SoulDataHelper.get(sp).orElse(null);
        if (data == null) return false;
        for (var s : ShoreShards.SHRINES) {
            if (ShoreShards.has(data, s)) continue;
            // For shrine index 2 the mask is ORed with 4, so a mask of 1 becomes 5. Bits that are
            // already set stay as they are.
            any = true;
            // Set this shrine's bit in the claimed-shards mask.
            SoulDataHelper.modify(sp, d ->
                    d.setShoreShards(d.getShoreShards() | (1 << s.index())));
            ItemStack shard = new ItemStack(s.item());
            // As with the sigil, an item the inventory cannot take is dropped by the player.
            if (!sp.m_150109_().m_36054_(shard)) sp.m_36176_(shard, false);
        }
        // Refresh runs once after all changes, and only if something changed. A player who already
        // had every shard returns false and is not counted.
        if (any) SoulDataHelper.refresh(sp);
        return any;
    }

    /**
     * Reports the target's state, not the caller's. Tiles is the built count of the shore region,
     * or 0 when the dream level is not loaded. The tide is derived from the day time of the
     * target's current level.
     */
    private static int status(CommandContext<CommandSourceStack> ctx, ServerPlayer target) {
        DreamState st = DreamState.get(target);
        ServerLevel dream = target.f_8924_.m_129880_(DreamDimensions.DREAM_REALM);
        int tiles = dream == null ? 0 : RegionWorld.get(dream, Regions.SHORE).builtCount();
        ShoreLayout.Tide tide = ShoreLayout.tide(target.m_9236_().m_46468_());
        ctx.getSource().m_288197_(() -> Component.m_237110_(
                "commands.shadowslave.dream.status", target.m_5446_(),
                yes(st.active), yes(st.hubFound), yes(st.wardenSlain), yes(st.escaped),
                st.stash.size(), tide.name().toLowerCase(Locale.ROOT),
                tiles, DreamRealm.daysLeft(target)), false);
        return 1;
    }

    /**
     * Turns a flag into the localized yes or no text, used by the status, gates and shards lines.
     */
    private static Component yes(boolean b) {
        return Component.m_237115_(b
                ? "commands.shadowslave.dream.yes" : "commands.shadowslave.dream.no");
    }

    /**
     * Always moves the command's own player into the dream level, whatever dimension the player is
     * in now, and fails with result 0 if that level is missing.
     */
    private static int teleport(CommandContext<CommandSourceStack> ctx, Vec3 to, float yaw)
            throws CommandSyntaxException {
        ServerPlayer sp = ctx.getSource().m_81375_();
        ServerLevel dream = sp.f_8924_.m_129880_(DreamDimensions.DREAM_REALM);
        if (dream == null) {
            ctx.getSource().m_81352_(Component.m_237115_("commands.shadowslave.dream.missing"));
            return 0;
        }
        // Build the terrain around the destination before arriving.
        Regions.buildNow(dream, to.f_82479_, to.f_82481_, 24);
        // Pitch is always 0, so only the yaw given by the caller varies.
        sp.m_8999_(dream, to.f_82479_, to.f_82480_, to.f_82481_, yaw, 0f);
        return 1;
    }

    /**
     * Moves every level's day time forward to the given tick-of-day, in the current day or,
     * if that has already passed, the next one.
     */
    private static int setTime(CommandContext<CommandSourceStack> ctx, int timeOfDay) {
        // The overworld's day time is the reference, and every level is then set to the same
        // absolute value.
        ServerLevel overworld = ctx.getSource().m_81377_().m_129783_();
        // Example: at day time 30000, day is 1 and rise gives 24000 + 12900 = 36900. At 40000 the
        // same sum falls behind, so it moves on to 60900.
        long day = Math.floorDiv(overworld.m_46468_(), 24000L);
        long target = day * 24000L + timeOfDay;
        if (target < overworld.m_46468_()) target += 24000L; // never rewind into "yesterday"
        // Each level is set to the same absolute day time, including the dream level.
        for (ServerLevel level : ctx.getSource().m_81377_().m_129785_()) {
            level.m_8615_(target);
        }
        ctx.getSource().m_288197_(
                () -> Component.m_237110_("commands.shadowslave.dream.tide", timeOfDay), true);
        return 1;
    }

    /** Schedules a rebuild of the ground around you, within the given radius. */
    private static int rebuild(CommandContext<CommandSourceStack> ctx, int radius)
            throws CommandSyntaxException {
        // Rebuilding only applies to a player inside the dream.
        ServerPlayer sp = ctx.getSource().m_81375_();
        if (!DreamRealm.isInDream(sp)) {
            ctx.getSource().m_81352_(Component.m_237115_("commands.shadowslave.dream.not_in_dream"));
            return 0;
        }
        // Only the region you are standing in is rebuilt.
        var region = Regions.at(sp.m_20185_(), sp.m_20189_());
        // Positions outside every region get the same not-in-dream message.
        if (region == null) {
            ctx.getSource().m_81352_(Component.m_237115_("commands.shadowslave.dream.not_in_dream"));
            return 0;
        }
        // The scheduled count is both shown and returned, so a rebuild that schedules nothing has
        // result 0.
        int n = RegionWorld
                .get(sp.m_284548_(), region).scheduleRebuild(sp.m_20185_(), sp.m_20189_(), radius);
        ctx.getSource().m_288197_(
                () -> Component.m_237110_("commands.shadowslave.dream.rebuild", n), true);
        return n;
    }

    /**
     * Only the static members are used, so no instance is ever created.
     */
    private DreamCommands() {}
}
