/*
 * Registers the /riftbound command tree when commands are registered and sends each subcommand to
 * a static handler that reads the command source (server, entity, position) and answers in chat.
 * Several branches are wrapped in requires(...) with a level-2 check on the source, so only
 * sources passing it see or run them. Handlers that need a player return 0 with no output when the
 * source entity is not a ServerPlayer. diag and balance first collect all their lines into a list,
 * then write each line to both the log and chat.
 */
package com.talnolix.rift;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.logging.LogUtils;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * {@code /riftbound diag} - dumps Riftbound's loaded state to the chat and the
 * log: versions of Riftbound/Shadow Slave/Forge/Minecraft/Java, GeckoLib,
 * Curios, loaded trees and active skills, registered dream regions, the Court
 * gates, region overlaps, and the player's own status (region, skill levels,
 * unlocked actives, cooldowns, mastery).
 */
@Mod.EventBusSubscriber(modid = "shadowslave")
public final class DiagCommand {

    private DiagCommand() {}

    /** Version string of a loaded mod, or a clear "not loaded". */
    private static String version(String id) {
        // An id with no loaded mod container gives "not loaded" instead of failing, so the diag
        // version lines can always be built.
        return net.minecraftforge.fml.ModList.get().getModContainerById(id)
                .map(c -> c.getModInfo().getVersion().toString())
                .orElse("not loaded");
    }

    /**
     * Forge calls this only because the class carries the EventBusSubscriber annotation, which is
     * also why the method must stay static.
     */
    @SubscribeEvent
    public static void commands(RegisterCommandsEvent e) {
        // Under exchange, the sell, buy, cancel and collect branches map to op codes 0, 1, 2 and 3
        // for ex; collect passes 0 as n, which ex ignores. The parser already limits price to
        // 1..2000 and ids to 1 or more, so ex never gets values outside those ranges.
        e.getDispatcher().register(Commands.m_82127_("riftbound")
                .then(Commands.m_82127_("diag")
                        .executes(DiagCommand::run))
                .then(Commands.m_82127_("records").executes(DiagCommand::records))
                .then(Commands.m_82127_("exchange")
                        .executes(c -> { return exchangeList(c); })
                        .then(Commands.m_82127_("sell")
                                .then(Commands.m_82129_("price", IntegerArgumentType.integer(1, 2000))
                                        .executes(c -> ex(c, 0, IntegerArgumentType.getInteger(c, "price")))))
                        .then(Commands.m_82127_("buy")
                                .then(Commands.m_82129_("id", IntegerArgumentType.integer(1))
                                        .executes(c -> ex(c, 1, IntegerArgumentType.getInteger(c, "id")))))
                        .then(Commands.m_82127_("cancel")
                                .then(Commands.m_82129_("id", IntegerArgumentType.integer(1))
                                        .executes(c -> ex(c, 2, IntegerArgumentType.getInteger(c, "id")))))
                        .then(Commands.m_82127_("collect").executes(c -> ex(c, 3, 0))))
                .then(Commands.m_82127_("court").requires(src -> src.m_6761_(2))
                        .then(Commands.m_82127_("fix").executes(c -> {
                            // A non-empty note from the fix replaces the built/cleared count
                            // message entirely; the true flag on this reply differs from the false
                            // used by the read-only subcommands.
                            var r = com.talnolix.rift.dream.court.CourtFix
                                    .run(c.getSource().m_81377_());
                            c.getSource().m_288197_(() -> net.minecraft.network.chat.Component.m_237113_(
                                    r.note().isEmpty()
                                            ? "Gate Court: " + r.built() + " gates built, "
                                                    + r.cleared() + " old Steppe gates cleared."
                                            : r.note())
                                    .m_130940_(net.minecraft.ChatFormatting.GOLD), true);
                            return 1;
                        })))
                .then(Commands.m_82127_("bounty").executes(c -> {
                    // Only a player has a bounty board; any other source gets result 0 and no
                    // reply.
                    if (c.getSource().m_81373_() instanceof net.minecraft.server.level.ServerPlayer p) {
                        for (var l : com.talnolix.rift.Bounties.board(p))
                            c.getSource().m_288197_(() -> l, false);
                        return 1;
                    }
                    return 0;
                }))
                .then(Commands.m_82127_("mythic").executes(c -> {
                    // A null front means none is Mythic, reported as switched off in the config;
                    // otherwise the front's key becomes the translation key
                    // region.ssriftbound.<key>.
                    var m = com.talnolix.rift.relic.MythicFront
                            .current(c.getSource().m_81377_());
                    c.getSource().m_288197_(() -> m == null
                            ? net.minecraft.network.chat.Component.m_237113_("No Front is Mythic (switched off in the config).")
                                    .m_130940_(net.minecraft.ChatFormatting.GRAY)
                            : net.minecraft.network.chat.Component.m_237113_("This week's Mythic Front: ")
                                    .m_130940_(net.minecraft.ChatFormatting.LIGHT_PURPLE)
                                    .m_7220_(net.minecraft.network.chat.Component
                                            .m_237115_("region.ssriftbound." + m.key)), false);
                    return 1;
                }))
                .then(Commands.m_82127_("balance").requires(src -> src.m_6761_(2))
                        .executes(DiagCommand::balance))
                .then(Commands.m_82127_("season")
                        .executes(c -> {
                            Seasons se = Seasons.get(c.getSource().m_81377_());
                            // index() is zero-based and is used directly on NAMES and SUMMARY but
                            // shown plus one, so index 2 prints as "Season 3/7" with NAMES[2].
                            int i = se.index();
                            c.getSource().m_288197_(() -> net.minecraft.network.chat.Component.m_237113_(
                                    "Season " + (i + 1) + "/7: " + Seasons.NAMES[i]
                                    + " (" + se.daysLeft() + " days left)")
                                    .m_130940_(net.minecraft.ChatFormatting.GOLD), false);
                            c.getSource().m_288197_(() -> net.minecraft.network.chat.Component
                                    .m_237113_(Seasons.SUMMARY[i])
                                    .m_130940_(net.minecraft.ChatFormatting.GRAY), false);
                            return 1;
                        })
                        .then(Commands.m_82127_("set").requires(src -> src.m_6761_(2))
                                .then(Commands.m_82129_("n", IntegerArgumentType.integer(1, 7))
                                        .executes(c -> {
                                            // The argument is limited to 1..7 by the parser before
                                            // set receives it.
                                            Seasons.get(c.getSource().m_81377_())
                                                    .set(IntegerArgumentType.getInteger(c, "n"));
                                            c.getSource().m_288197_(() -> net.minecraft.network.chat.Component
                                                    .m_237113_("Season set.").m_130940_(net.minecraft.ChatFormatting.GOLD), true);
                                            return 1;
                                        }))))
                .then(Commands.m_82127_("home")
                        .executes(DiagCommand::home))
                .then(Commands.m_82127_("summon").requires(src -> src.m_6761_(2))
                        .then(Commands.m_82127_("unspooled")
                                .executes(c -> summon(c, RiftRegistry.UNSPOOLED.get())))
                        .then(Commands.m_82127_("ember_magistrate")
                                .executes(c -> summon(c, RiftRegistry.EMBER_MAGISTRATE.get())))
                        .then(Commands.m_82127_("rift_warden")
                                .executes(c -> summon(c, RiftRegistry.RIFT_WARDEN.get())))
                        .then(Commands.m_82127_("ashen_warden")
                                .executes(c -> summon(c, RiftRegistry.ASHEN_WARDEN.get())))
                        .then(Commands.m_82127_("banner_eater")
                                .executes(c -> summon(c, RiftRegistry.BANNER_EATER.get())))
                        .then(Commands.m_82127_("whitewind_matriarch")
                                .executes(c -> summon(c, RiftRegistry.WHITEWIND_MATRIARCH.get())))));
    }

    /**
     * The header line with usage is sent every time; "No listings." is added only when the
     * exchange is empty, then one line per listing with id, thread label, price and seller name.
     */
    private static int exchangeList(CommandContext<CommandSourceStack> c) {
        com.talnolix.rift.weave.ThreadExchange x =
                com.talnolix.rift.weave.ThreadExchange.get(c.getSource().m_81377_());
        c.getSource().m_288197_(() -> net.minecraft.network.chat.Component.m_237113_(
                "Thread Exchange | /riftbound exchange sell <price> (holding a Thread Scroll), buy <id>, cancel <id>, collect")
                .m_130940_(net.minecraft.ChatFormatting.GOLD), false);
        if (x.all().isEmpty()) c.getSource().m_288197_(() ->
                net.minecraft.network.chat.Component.m_237113_("No listings.")
                        .m_130940_(net.minecraft.ChatFormatting.GRAY), false);
        for (var l : x.all())
            c.getSource().m_288197_(() -> net.minecraft.network.chat.Component.m_237113_(
                    "#" + l.id() + "  " + com.talnolix.rift.weave.Weave.label(l.thread()).getString()
                            + "  " + l.price() + " coins  (" + l.sellerName() + ")")
                    .m_130940_(net.minecraft.ChatFormatting.GRAY), false);
        return 1;
    }

    /** op 0=sell(price) 1=buy(id) 2=cancel(id) 3=collect. */
    private static int ex(CommandContext<CommandSourceStack> c, int op, int n) {
        // Non-player sources stop here before the exchange is loaded. The default branch covers op
        // 3 and any other value, and the result is 1 whatever the exchange call did.
        if (!(c.getSource().m_81373_() instanceof net.minecraft.server.level.ServerPlayer p)) return 0;
        com.talnolix.rift.weave.ThreadExchange x =
                com.talnolix.rift.weave.ThreadExchange.get(c.getSource().m_81377_());
        switch (op) {
            case 0 -> x.sell(p, n);
            case 1 -> x.buy(p, n);
            case 2 -> x.cancel(p, n);
            default -> x.collect(p);
        }
        return 1;
    }

    /** Set your respawn point here - Haven only. */
    private static int home(CommandContext<CommandSourceStack> c) {
        if (!(c.getSource().m_81373_() instanceof net.minecraft.server.level.ServerPlayer p)) return 0;
        com.talnolix.dream.region.Region here =
                com.talnolix.dream.region.Regions.of(p);
        // A null region from Regions.of also fails this instanceof test, so being outside any
        // region is refused the same way as being in a non-Haven region.
        if (!(here instanceof com.talnolix.rift.dream.haven.HavenRegion)) {
            c.getSource().m_81352_(net.minecraft.network.chat.Component
                    .m_237113_("You can only set a home inside a Haven."));
            return 0;
        }
        // Stores the player's current dimension, block position and yaw as the respawn point.
        p.m_9158_(p.m_9236_().m_46472_(), p.m_20183_(), p.m_146908_(), true, true);
        c.getSource().m_288197_(() -> net.minecraft.network.chat.Component
                .m_237113_("Respawn point set here in the Haven.").m_130940_(net.minecraft.ChatFormatting.GOLD), false);
        return 1;
    }

    /** Print a balance-sheet table: the base BalanceReport rows plus a Riftbound summary. */
    private static int balance(CommandContext<CommandSourceStack> c) {
        java.util.List<String> out = new java.util.ArrayList<>();
        // Catching Throwable keeps the Riftbound section printing even when the base report cannot
        // be produced at all.
        try {
            out.addAll(com.talnolix.balance.BalanceReport.rows());
        } catch (Throwable t) {
            out.add("(base balance rows unavailable)");
        }
        out.add("--- Riftbound (health / damage / armour -> suggested tier; bosses first) ---");
        java.util.List<String[]> rows = new java.util.ArrayList<>();
        for (var en : net.minecraftforge.registries.ForgeRegistries.ENTITY_TYPES.getEntries()) {
            // Only entity types in the ssriftbound namespace are listed.
            if (!"ssriftbound".equals(en.getKey().m_135782_().m_135827_())) continue;
            net.minecraft.world.entity.EntityType<?> type = en.getValue();
            try {
                @SuppressWarnings("unchecked")
                var lt = (net.minecraft.world.entity.EntityType<? extends net.minecraft.world.entity.LivingEntity>) type;
                if (!net.minecraft.world.entity.ai.attributes.DefaultAttributes.m_22301_(lt)) continue;
                var sup = net.minecraft.world.entity.ai.attributes.DefaultAttributes.m_22297_(lt);
                // Health is read unconditionally, while damage and armour fall back to 0 for mobs
                // whose attribute set lacks them.
                double hp = sup.m_22253_(net.minecraft.world.entity.ai.attributes.Attributes.f_22276_);
                double dmg = sup.m_22258_(net.minecraft.world.entity.ai.attributes.Attributes.f_22281_)
                        ? sup.m_22253_(net.minecraft.world.entity.ai.attributes.Attributes.f_22281_) : 0;
                double ar = sup.m_22258_(net.minecraft.world.entity.ai.attributes.Attributes.f_22284_)
                        ? sup.m_22253_(net.minecraft.world.entity.ai.attributes.Attributes.f_22284_) : 0;
                // Thresholds are checked from the top down, so 800 health is CORRUPTED+, 450 is
                // FALLEN, 120 is AWAKENED and 119.9 is DORMANT.
                String tier = hp >= 800 ? "CORRUPTED+" : hp >= 400 ? "FALLEN" : hp >= 120 ? "AWAKENED" : "DORMANT";
                // Sort key: descending health, so the bosses come first
                rows.add(new String[]{ String.format("%08.1f", 99999.0 - hp), en.getKey().m_135782_().m_135815_()
                        + ": " + (int) hp + " / " + (int) dmg + " / " + (int) ar + " -> " + tier });
            } catch (Throwable ignored) {}
        }
        // List.sort is stable, so mobs with equal health keep their registry iteration order.
        rows.sort((a, b) -> a[0].compareTo(b[0]));
        for (String[] r : rows) out.add(r[1]);
        for (String line : out) {
            LogUtils.getLogger().info("[Riftbound balance] {}", line);
            c.getSource().m_288197_(() -> net.minecraft.network.chat.Component
                    .m_237113_(line).m_130940_(net.minecraft.ChatFormatting.GRAY), false);
        }
        return 1;
    }

    /** Spawn one of our mobs at the command source's position. */
    private static int summon(CommandContext<CommandSourceStack> c, net.minecraft.world.entity.EntityType<?> type) {
        net.minecraft.server.level.ServerLevel lvl = c.getSource().m_81372_();
        // Creating the entity can yield null, in which case nothing is spawned and the result is
        // 0.
        net.minecraft.world.entity.Entity en = type.m_20615_(lvl);
        if (en == null) return 0;
        net.minecraft.world.phys.Vec3 v = c.getSource().m_81371_();
        // Places the entity at the source's exact position with zero yaw and pitch before adding
        // it to the level; the summon branches are all behind the level-2 check.
        en.m_7678_(v.f_82479_, v.f_82480_, v.f_82481_, 0, 0);
        lvl.m_7967_(en);
        c.getSource().m_288197_(() -> net.minecraft.network.chat.Component
                .m_237113_("Summoned " + type.m_20676_().getString() + ".")
                .m_130940_(net.minecraft.ChatFormatting.GOLD), true);
        return 1;
    }

    private static int records(CommandContext<CommandSourceStack> c) {
        // Mastery and boss kills are per player, so other sources get 0 and no output.
        if (!(c.getSource().m_81373_() instanceof net.minecraft.server.level.ServerPlayer p)) return 0;
        c.getSource().m_288197_(() -> net.minecraft.network.chat.Component
                .m_237113_("Hall of Records | Mastery level "
                        + com.talnolix.rift.skill.Mastery.level(p))
                .m_130940_(net.minecraft.ChatFormatting.GOLD), false);
        // Boss keys are shown with underscores turned into spaces, each followed by its kill
        // count; an empty record prints a placeholder line instead.
        if (com.talnolix.rift.Records.bosses(p).isEmpty())
            c.getSource().m_288197_(() -> net.minecraft.network.chat.Component
                    .m_237113_("No bosses recorded yet.").m_130940_(net.minecraft.ChatFormatting.GRAY), false);
        for (String b : com.talnolix.rift.Records.bosses(p))
            c.getSource().m_288197_(() -> net.minecraft.network.chat.Component
                    .m_237113_(b.replace('_', ' ') + ": " + com.talnolix.rift.Records.kills(p, b))
                    .m_130940_(net.minecraft.ChatFormatting.GRAY), false);
        return 1;
    }

    private static int run(CommandContext<CommandSourceStack> c) {
        java.util.List<String> out = new java.util.ArrayList<>();

        // --- Versions ---
        out.add("Riftbound " + version("ssriftbound")
                + " | Shadow Slave " + version("shadowslave")
                + " | Forge " + version("forge")
                + " | Minecraft " + version("minecraft"));
        out.add("GeckoLib " + version("geckolib") + " | Curios " + version("curios"));
        // The side label distinguishes a dedicated server from the integrated server of a
        // single-player game.
        out.add("Java " + System.getProperty("java.version")
                + " | side: " + (c.getSource().m_81377_().m_6982_()
                        ? "dedicated server" : "integrated server"));

        // --- Our trees and their active skills ---
        int actives = 0;
        // Counts effects whose type is exactly "active" across every node of every tree, so a node
        // with two active effects adds two.
        for (com.talnolix.rift.skill.SkillTree t : com.talnolix.rift.skill.SkillData.all())
            for (com.talnolix.rift.skill.SkillTree.Node n : t.nodes())
                for (com.talnolix.rift.skill.SkillTree.Effect fx : n.effects())
                    if ("active".equals(fx.type())) actives++;
        out.add("Skill trees loaded: " + com.talnolix.rift.skill.SkillData.all().size()
                + " | active skills defined: " + actives);

        // --- Our dream regions ---
        int ours = 0;
        StringBuilder names = new StringBuilder();
        for (com.talnolix.dream.region.Region r : com.talnolix.dream.region.Regions.ALL) {
            if ("ssriftbound".equals(r.id().m_135827_())) {
                ours++;
                // Names are appended only while the builder is under 400 characters, so the last
                // name can push it past 400 and later names are dropped; the count still includes
                // every ssriftbound region.
                if (names.length() < 400) names.append(r.id().m_135815_()).append(' ');
            }
        }
        out.add("Riftbound regions registered: " + ours + " (" + names.toString().trim() + ")");
        out.add("Gate Court gates: " + com.talnolix.rift.dream.front.HubGates.courtGates().size()
                + " | Steppe entry gate at " + com.talnolix.rift.dream.front.HubGates.entry()
                        .portal().m_123344_());

        // --- Overlaps anywhere ---
        java.util.List<String> ov = com.talnolix.rift.dream.RegionCheck.overlaps();
        // Each overlap description from RegionCheck is joined with "; " after the count.
        out.add("Region overlaps: " + (ov.isEmpty() ? "none" : ov.size()
                + " (" + String.join("; ", ov) + ")"));

        // --- The commander, if a player ran it ---
        if (c.getSource().m_81373_() instanceof net.minecraft.server.level.ServerPlayer p) {
            com.talnolix.dream.region.Region here = com.talnolix.dream.region.Regions.of(p);
            // A null region is reported as "no Dream Realm region" rather than dereferenced.
            out.add("You are in: " + (here == null ? "no Dream Realm region" : here.id().toString())
                    + " at " + p.m_20183_().m_123344_()
                    + " in " + p.m_9236_().m_46472_().m_135782_());
            StringBuilder sb = new StringBuilder();
            for (com.talnolix.rift.skill.SkillTree t : com.talnolix.rift.skill.SkillData.all())
                sb.append(t.id()).append(' ').append(com.talnolix.rift.skill.SkillState.level(p, t))
                        .append("/").append(t.maxLevel()).append("  ");
            out.add("Your trees: " + sb.toString().trim());
            StringBuilder ac = new StringBuilder();
            for (com.talnolix.rift.skill.SkillActives.Entry en
                    : com.talnolix.rift.skill.SkillActives.unlocked(p))
                ac.append(en.ability()).append(" L").append(en.level()).append(" (")
                        .append(com.talnolix.rift.skill.SkillActives.secondsLeft(p, en.ability()))
                        .append("s)  ");
            out.add("Your active skills: " + (ac.length() == 0 ? "none" : ac.toString().trim()));
            out.add("Mastery level: " + com.talnolix.rift.skill.Mastery.level(p));
        }

        // --- Emit to chat and to the log ---
        for (String line : out) {
            // Every line is logged before it is sent, so the log keeps the full dump even when the
            // chat reply goes to a console source.
            LogUtils.getLogger().info("[Riftbound diag] {}", line);
            c.getSource().m_288197_(() -> net.minecraft.network.chat.Component
                    .m_237113_(line).m_130940_(net.minecraft.ChatFormatting.GRAY), false);
        }
        return 1;
    }
}
