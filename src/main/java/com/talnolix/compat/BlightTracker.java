/*
 * Reads Riftbound's Blight by reflection and shows it in two ways. Every 40 server ticks, each
 * online player gets a waypoint pointing at the Blight entrance, or a null position when it
 * shouldn't show. An op-level "ss blight" command reports the location, the player's distance, the
 * spread radius and the time left until overrun. resolve looks up the reflection handles once. Any
 * lookup or read failure sets broken, after which state returns null and the tick handler exits
 * early for the rest of the run. state copies the foreign object's fields into the State record,
 * so callers never use reflection themselves.
 */
package com.talnolix.compat;

import com.mojang.brigadier.CommandDispatcher;
import com.talnolix.TalnoLix;
import com.talnolix.command.AdminCommands;
import com.talnolix.config.SoulConfig;
import com.talnolix.waypoint.Waypoints;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

@Mod.EventBusSubscriber(modid = "shadowslave")
public final class BlightTracker {

    /**
     * Fixed waypoint id, so each tick's set call targets the same marker for each player.
     */
    public static final String WAYPOINT = "blight";
    /**
     * Colour packed as 0xRRGGBB.
     */
    private static final int COLOR = 0xD8343E;

    /**
     * fissure is built from the sx/sy/sz fields. entrance is the portal position, falling back to
     * fissure. overrunAt is a game time compared against a level's clock in report.
     */
    public record State(boolean active, boolean cleansing, boolean overrun,
                        BlockPos fissure, BlockPos entrance, double radius,
                        long overrunAt) {
    }

    /**
     * Reflection handles filled by resolve; they stay null until its first successful run.
     */
    private static Method get;
    private static Method portalPos;
    private static Field active;
    private static Field located;
    private static Field cleansing;
    private static Field overrun;
    private static Field sx;
    private static Field sy;
    private static Field sz;
    private static Field radius;
    private static Field overrunAt;
    /**
     * resolved means a lookup was attempted. broken means a lookup or a later read failed, and it
     * is never reset.
     */
    private static boolean resolved;
    private static boolean broken;

    /**
     * True until the first failure, including before resolve has run, so it doesn't prove that
     * Riftbound is present.
     */
    static boolean loaded() {
        return !broken;
    }

    private static boolean resolve() {
        // Only one attempt is made; a failed lookup is not retried.
        if (resolved) return !broken;
        resolved = true;
        try {
            Class<?> world = Class.forName("com.talnolix.rift.dream.blight.BlightWorld");
            get = world.getMethod("get", MinecraftServer.class);
            portalPos = Class.forName("com.talnolix.rift.dream.blight.BlightSite")
                    .getMethod("portalPos", world);
            active = world.getField("active");
            located = world.getField("located");
            cleansing = world.getField("cleansing");
            overrun = world.getField("overrun");
            sx = world.getField("sx");
            sy = world.getField("sy");
            sz = world.getField("sz");
            radius = world.getField("radius");
            overrunAt = world.getField("overrunAt");
            return true;
        } catch (ReflectiveOperationException | LinkageError e) {
            broken = true;
            TalnoLix.LOGGER.warn(
                    "Shadow Slave: Riftbound is installed but its Blight couldn't be read; Blight tracking is off", e);
            return false;
        }
    }

    @Nullable
    public static State state(MinecraftServer server) {
        // loaded is tested first, so after a failure resolve isn't consulted again.
        if (!loaded() || !resolve()) return null;
        try {
            Object w = get.invoke(null, server);
            // A missing world object or a Blight that isn't located yet gives null, which report
            // shows as "none".
            if (w == null || !located.getBoolean(w)) return null;
            BlockPos fissure = new BlockPos(sx.getInt(w), sy.getInt(w), sz.getInt(w));
            // The portal result is used only when it is a BlockPos; null or any other type falls
            // back to the fissure.
            Object entrance = portalPos.invoke(null, w);
            return new State(active.getBoolean(w), cleansing.getBoolean(w), overrun.getBoolean(w),
                    fissure,
                    entrance instanceof BlockPos p ? p : fissure,
                    radius.getDouble(w), overrunAt.getLong(w));
        } catch (ReflectiveOperationException | RuntimeException e) {
            broken = true;
            TalnoLix.LOGGER.warn("Shadow Slave: reading Riftbound's Blight failed; Blight tracking is off", e);
            return null;
        }
    }

    /** Keep players pointed at the Blight entrance while the Blight stands. */
    @SubscribeEvent
    public static void onTick(TickEvent.ServerTickEvent event) {
        // Only the END phase is handled, so the body runs once per tick.
        if (event.phase != TickEvent.Phase.END || !loaded()) return;
        MinecraftServer server = event.getServer();
        // Runs on ticks divisible by 40: tick 80 runs, and ticks 81 to 119 return here.
        if (server.m_129921_() % 40 != 0) return;
        State s = state(server);
        // Shown only while the Blight is active, not cleansing, and the config allows it. In every
        // other case, including a null state, each player is given a null position.
        boolean show = s != null && s.active() && !s.cleansing() && SoulConfig.BLIGHT_WAYPOINT.get();
        // Every online player is updated on each run, whatever dimension they are in.
        for (ServerPlayer sp : server.m_6846_().m_11314_()) {
            Waypoints.set(sp, WAYPOINT, Level.f_46428_, show ? s.entrance() : null,
                    "waypoint.shadowslave.blight", COLOR);
        }
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> d = event.getDispatcher();
        // The command requires permission level 2.
        AdminCommands.register(d, Commands.m_82127_("ss")
                .requires(s -> s.m_6761_(2))
                .then(Commands.m_82127_("blight")
                        .executes(ctx -> report(ctx.getSource()))), Set.of("blight"));
    }

    private static int report(CommandSourceStack src) {
        State s = state(src.m_81377_());
        // A cleansing Blight is still reported even if it is no longer active. Only inactive and
        // not cleansing counts as "none", which returns 0.
        if (s == null || !(s.active() || s.cleansing())) {
            src.m_288197_(() -> Component.m_237115_("blight.shadowslave.none")
                    .m_130940_(ChatFormatting.GRAY), false);
            return 0;
        }
        BlockPos at = s.entrance();
        src.m_288197_(() -> Component.m_237110_(
                s.cleansing() ? "blight.shadowslave.cleansing" : "blight.shadowslave.where",
                at.m_123341_(), at.m_123342_(), at.m_123343_()).m_130940_(ChatFormatting.RED), false);
        // Distance lines are only for player sources; a console or command block gets only the
        // location.
        if (src.m_81373_() instanceof ServerPlayer sp) {
            if (sp.m_9236_().m_46472_() == Level.f_46428_) {
                // Square root of the squared block distance, rounded. A player 30 blocks east and
                // 40 north of the entrance at the same height gets 2500, so 50.
                int dist = (int) Math.round(Math.sqrt(sp.m_20183_().m_123331_(at)));
                src.m_288197_(() -> Component.m_237110_("blight.shadowslave.distance", dist)
                        .m_130940_(ChatFormatting.GRAY), false);
            } else {
                src.m_288197_(() -> Component.m_237115_("blight.shadowslave.elsewhere")
                        .m_130940_(ChatFormatting.GRAY), false);
            }
        }
        // Radius rounded to whole blocks: 12.5 becomes 13 and 12.4 becomes 12.
        int spread = (int) Math.round(s.radius());
        // An overrun Blight reports its spread; a cleansing one that isn't overrun reports nothing
        // more.
        if (s.overrun()) {
            src.m_288197_(() -> Component.m_237110_("blight.shadowslave.overrun", spread)
                    .m_130940_(ChatFormatting.DARK_RED), false);
        } else if (!s.cleansing()) {
            // Ticks left until overrun, measured against the game time of the level returned by
            // m_129783_.
            long left = s.overrunAt() - src.m_81377_().m_129783_().m_46467_();
            // 24000 ticks make one day, and a past overrunAt is clamped to 0. For example, 36000
            // ticks left gives 1.5.
            double days = Math.max(0, left) / 24000.0;
            // Locale.ROOT keeps "." as the decimal separator whatever the server locale is.
            String shown = String.format(Locale.ROOT, "%.1f", days);
            src.m_288197_(() -> Component.m_237110_("blight.shadowslave.spread", spread, shown)
                    .m_130940_(ChatFormatting.GRAY), false);
        }
        return 1;
    }

    private BlightTracker() {
    }
}
