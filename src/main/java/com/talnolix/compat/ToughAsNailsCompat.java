/*
 * Hooks into Tough As Nails by reflection only, so none of its classes are linked at compile time.
 * setup() must run first. It looks up the helper methods, stores them in static fields, and
 * registers a Proxy as a player temperature modifier. Only after all of that succeeds does it set
 * loaded. When the mod calls the proxy, modify() turns the player's armor and chill() into a new
 * temperature level. restInSafePlace() uses the same stored handles to top up thirst.
 */
package com.talnolix.compat;

import com.talnolix.TalnoLix;
import com.talnolix.dream.DreamRealm;
import com.talnolix.dream.bastion.BastionLayout;
import com.talnolix.dream.bastion.MirrorLake;
import com.talnolix.dream.frontier.FrontierRegion;
import com.talnolix.dream.isles.IslesLayout;
import com.talnolix.dream.region.Region;
import com.talnolix.dream.region.Regions;
import com.talnolix.dream.steppe.SteppeLayout;
import com.talnolix.dream.steppe.Whitewind;
import com.talnolix.forge.FallenSet;
import com.talnolix.memory.ArmorSets;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.fml.ModList;

/**
 * Optional hook into Tough As Nails — registered only when the mod is loaded, with all
 * Tough As Nails types reached through reflection so the mod still runs without it.
 *
 * <p>The Dream Realm's regions adjust the player's temperature level through a registered
 * temperature modifier, and resting in a safe place slowly restores thirst.
 */
public final class ToughAsNailsCompat {
    public static final String MOD_ID = "toughasnails";

    /**
     * Stays false unless setup() reaches the end of its try block. handlesCold() and
     * restInSafePlace() test it before touching the reflected handles.
     */
    private static boolean loaded = false;
    /**
     * Method handles remain null until setup() fills them.
     */
    private static Method isTemperatureEnabled, isThirstEnabled, getThirst, addThirst, thirstValue;
    private static Method decrement, levelOrdinal;
    /**
     * The enum constants in declaration order. modify() picks from them by index, so levels[2] is
     * the third constant.
     */
    private static Object[] levels;

    private ToughAsNailsCompat() {
    }

    public static void setup() {
        // Without the mod, setup() returns quietly and loaded stays false.
        if (!ModList.get().isLoaded(MOD_ID)) return;
        try {
            // Any missing class or method throws here and is caught below, so a mismatched API
            // only disables the hook.
            Class<?> helper = Class.forName("toughasnails.api.temperature.TemperatureHelper");
            Class<?> modifierIf = Class.forName("toughasnails.api.temperature.IPlayerTemperatureModifier");
            Class<?> level = Class.forName("toughasnails.api.temperature.TemperatureLevel");
            Class<?> thirstHelper = Class.forName("toughasnails.api.thirst.ThirstHelper");
            Class<?> thirstIf = Class.forName("toughasnails.api.thirst.IThirst");
            isTemperatureEnabled = helper.getMethod("isTemperatureEnabled");
            isThirstEnabled = thirstHelper.getMethod("isThirstEnabled");
            getThirst = thirstHelper.getMethod("getThirst", Player.class);
            addThirst = thirstIf.getMethod("addThirst", int.class);
            thirstValue = thirstIf.getMethod("getThirst");
            decrement = level.getMethod("decrement", int.class);
            levelOrdinal = level.getMethod("ordinal");
            levels = level.getEnumConstants();

            // The proxy answers the two-argument modify call by delegating. It gives
            // identity-based answers for hashCode, equals and toString, and returns null for any
            // other call.
            Object modifier = Proxy.newProxyInstance(modifierIf.getClassLoader(),
                    new Class<?>[]{modifierIf}, (proxy, method, args) -> {
                        if (method.getName().equals("modify") && args != null && args.length == 2) {
                            // The first argument is taken as the player and the second as the
                            // current temperature level.
                            return modify((Player) args[0], args[1]);
                        }
                        if (method.getName().equals("hashCode")) return System.identityHashCode(proxy);
                        if (method.getName().equals("equals")) return proxy == args[0];
                        if (method.getName().equals("toString")) return "ShadowSlaveDreamRealmTemperature";
                        return null;
                    });
            // Static registration, hence the null receiver on invoke.
            helper.getMethod("registerPlayerTemperatureModifier", modifierIf).invoke(null, modifier);

            loaded = true;
            TalnoLix.LOGGER.info(
                    "Shadow Slave: Tough As Nails found; the Dream Realm's regions now affect temperature and thirst.");
        } catch (Throwable t) {
            TalnoLix.LOGGER.warn(
                    "Shadow Slave: Tough As Nails is present but its API didn't match; compatibility is off ({})",
                    t.toString());
            loaded = false;
        }
    }

    public static boolean loaded() {
        return loaded;
    }

    /** Whether Tough As Nails is hooked and has its temperature system enabled. */
    public static boolean handlesCold() {
        if (!loaded) return false;
        try {
            // Any failure while asking the mod is treated as temperature being disabled.
            return (boolean) isTemperatureEnabled.invoke(null);
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * The Dream Realm's chill at the player's position: {@code >0} lowers the temperature
     * level by that many steps, {@code 0} leaves it be, {@code -99} marks sheltered ground
     * where cold levels are raised.
     */
    static int chill(Player player) {
        // Returns 0 outside the dream realm or outside any region.
        if (!DreamRealm.isInDream(player)) return 0;
        Region region = Regions.at(player.m_20185_(), player.m_20189_());
        if (region == null) return 0;
        // The day time drives the Whitewind gale phase and the night checks below.
        long dayTime = player.m_9236_().m_46468_();

        // In the Pale Steppe, STEPPEWALKER level 2 or above, or standing in the hold, counts as
        // shelter. A gale chills by 2 steps only if the player lacks wind protection and is
        // exposed.
        if (region == Regions.PALE_STEPPE) {
            if (FallenSet.STEPPEWALKER.level(player) >= 2) return -99;
            if (SteppeLayout.inHold(player.m_20185_(), player.m_20186_(), player.m_20189_())) return -99;
            if (Whitewind.phase(dayTime) == Whitewind.Phase.GALE
                    && !Whitewind.windProof(player)
                    && Whitewind.exposed(player.m_9236_(), player)) return 2;
            return 0;
        }
        if (region == Regions.BASTION) {
            if (BastionLayout.inWalls(player.m_20185_(), player.m_20186_(), player.m_20189_())) return -99;
            // On the Mirror Lake the charm cancels the chill. Otherwise the chill is 2 steps at
            // night and 1 by day.
            if (MirrorLake.inLake(player)) {
                if (MirrorLake.charmed(player)) return 0;
                return MirrorLake.night(dayTime) ? 2 : 1;
            }
            return 0;
        }
        if (region == Regions.CHAINED_ISLES) {
            if (IslesLayout.inCamp(player.m_20185_(), player.m_20186_(), player.m_20189_())) return -99;
            // In the Chained Isles, nights chill by one step unless SKYCHAIN is worn.
            return MirrorLake.night(dayTime) && !FallenSet.SKYCHAIN.worn(player) ? 1 : 0;
        }
        if (region instanceof FrontierRegion frontier) {
            if (frontier.isSafe(player.m_20185_(), player.m_20186_(), player.m_20189_())) return -99;
            // In the Hollow Mountains, wearing DEEPDELVER gives 0. Otherwise the chill is 2 at
            // night and 1 by day.
            if (region == Regions.HOLLOW_MOUNTAINS) {
                return FallenSet.DEEPDELVER.worn(player) ? 0 : (MirrorLake.night(dayTime) ? 2 : 1);
            }
            // Frontier regions other than the two named ones fall through to 0 once their safe
            // check fails.
            if (region == Regions.GODGRAVE) {
                return MirrorLake.night(dayTime) && !FallenSet.GRAVEWARDEN.worn(player) ? 1 : 0;
            }
        } else if (region == Regions.SHORE) {
            if (region.isSafe(player.m_20185_(), player.m_20186_(), player.m_20189_())) return -99;
        }
        return 0;
    }

    /** The proxy's answer: the temperature level adjusted for the player's armor and region. */
    private static Object modify(Player player, Object level) {
        try {
            // The red_wake bonus returns levels[2] before any region check, but only for
            // server-side players.
            if (player instanceof ServerPlayer sp && ArmorSets.wearsBonus(sp, "red_wake")) {
                return levels[2];
            }
            int c = chill(player);
            // For sheltered ground, ordinals 0 and 1 become levels[2], and ordinal 2 or higher is
            // returned unchanged.
            if (c == -99) {
                int ord = (int) levelOrdinal.invoke(level);
                return ord < 2 ? levels[2] : level;       // only raises levels below index 2
            }
            // A chill of 2 calls decrement(2) on the level. A chill of 0 returns the level
            // unchanged.
            return c > 0 ? decrement.invoke(level, c) : level;
        } catch (Throwable t) {
            // On any reflection failure the mod's own level passes through untouched.
            return level;
        }
    }

    /** Every 160 ticks, adds one thirst point while thirst is below 14. */
    public static void restInSafePlace(ServerPlayer sp) {
        // Runs only when sp.f_19797_ is a multiple of 160, for example 320 but not 321.
        if (!loaded || sp.f_19797_ % 160 != 0) return;
        try {
            // Nothing is added while the mod's thirst system is disabled.
            if (!(boolean) isThirstEnabled.invoke(null)) return;
            Object thirst = getThirst.invoke(null, sp);
            if (thirst == null) return;
            // A value of 13 rises to 14. At 14 or above nothing is added, so this path never lifts
            // thirst past 14.
            if ((int) thirstValue.invoke(thirst) < 14) {
                addThirst.invoke(thirst, 1);
            }
        } catch (Throwable ignored) {
        }
    }
}
