package com.talnolix.creature;

import com.talnolix.config.SoulConfig;
import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;
import com.talnolix.spell.Spell;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Decides which creatures hunt by day for the current rotation window. Same seed + same window =
 *  same roster; the window is driven by the overworld day count. */
@Mod.EventBusSubscriber(modid = "shadowslave")
public final class DayRoster {

    private static long cachedWindow = Long.MIN_VALUE;
    private static List<CreatureDef> cached = List.of();
    private static long announced = Long.MIN_VALUE;

    /** Which rotation window this day belongs to. */
    public static long window(ServerLevel overworld) {
        // Integer division floors twice: with a 3-day span, days 0-2 are window 0 and days 3-5
        // window 1. A span config below 1 is treated as 1 to avoid division by zero.
        return (overworld.m_46468_() / 24000L) / Math.max(1, SoulConfig.DAY_ROTATION_DAYS.get());
    }

    /** How many in-world days are left before the roster turns over. */
    public static long daysLeft(ServerLevel overworld) {
        long span = Math.max(1, SoulConfig.DAY_ROTATION_DAYS.get());
        // Always between 1 and span; on the first day of a window it returns the full span.
        return span - ((overworld.m_46468_() / 24000L) % span);
    }

    /**
     * The creatures out for the current day window — stable for several days at a time. Re-seeds
     * when the window changes or when a cached creature is no longer in the live pool.
     */
    public static List<CreatureDef> current(ServerLevel overworld) {
        long w = window(overworld);
        List<CreatureDef> pool = Creatures.daySpawns();
        // A datapack reload swaps the pool, so the cache is also dropped when one of its entries is gone.
        if (w == cachedWindow && cached.stream().allMatch(pool::contains)) {
            return cached;
        }

        // Weighted draw without replacement, from a deterministic seed: the world's seed, the
        // window, and a fixed salt.
        List<CreatureDef> left = new java.util.ArrayList<>(pool);
        List<CreatureDef> picked = new java.util.ArrayList<>();
        net.minecraft.util.RandomSource r = new net.minecraft.world.level.levelgen.LegacyRandomSource(
                overworld.m_7328_() ^ (w * 0x9E3779B97F4A7C15L) ^ 0xDA7L);
        int size = Math.min(left.size(), SoulConfig.DAY_ROSTER_SIZE.get());
        for (int i = 0; i < size; i++) {
            // Weights are recomputed each round because the chosen entry leaves the pool. If only
            // zero-weight entries remain, the roster ends short.
            int total = left.stream().mapToInt(CreatureDef::dayWeight).sum();
            if (total <= 0) break;
            int roll = r.m_188503_(total);
            for (CreatureDef d : left) {
                roll -= d.dayWeight();
                if (roll < 0) {
                    picked.add(d);
                    // Removing inside the loop is fine only because of the break that follows.
                    left.remove(d);
                    break;
                }
            }
        }
        cachedWindow = w;
        // These statics are not synchronized, so callers are expected on the server thread.
        cached = List.copyOf(picked);
        return cached;
    }

    /** Whether this creature is on the current roster. */
    public static boolean onRoster(ServerLevel overworld, net.minecraft.resources.ResourceLocation entity) {
        for (CreatureDef d : current(overworld)) if (d.entity().equals(entity)) return true;
        return false;
    }

    /** The roster in words, for the whisper. */
    public static net.minecraft.network.chat.Component names(ServerLevel overworld) {
        List<CreatureDef> list = current(overworld);
        if (list.isEmpty()) {
            return net.minecraft.network.chat.Component.m_237115_("creature.shadowslave.day_roster.none");
        }
        net.minecraft.network.chat.MutableComponent out =
                net.minecraft.network.chat.Component.m_237119_();
        for (int i = 0; i < list.size(); i++) {
            if (i > 0) out.m_7220_(net.minecraft.network.chat.Component.m_237115_(
                    i == list.size() - 1 ? "creature.shadowslave.day_roster.and"
                                         : "creature.shadowslave.day_roster.comma"));
            net.minecraft.world.entity.EntityType<?> type =
                    net.minecraftforge.registries.ForgeRegistries.ENTITY_TYPES
                            .getValue(list.get(i).entity());
            // The locale's own name, so the roster reads the same in any language.
            out.m_7220_(type == null
                    ? net.minecraft.network.chat.Component.m_237113_(list.get(i).entity().toString())
                    : type.m_20676_());
        }
        return out;
    }

    /** Every 100 ticks, tells the players the new roster when the window turns over. */
    @SubscribeEvent
    public static void onServerTick(net.minecraftforge.event.TickEvent.ServerTickEvent event) {
        if (event.phase != net.minecraftforge.event.TickEvent.Phase.END) return;
        if (event.getServer().m_129921_() % 100 != 0) return;
        if (!SoulConfig.DAY_SPAWNS.get()) return;

        ServerLevel overworld = event.getServer().m_129783_();
        long w = window(overworld);
        if (w == announced) return;
        boolean first = announced == Long.MIN_VALUE;
        announced = w;
        // Records the startup window without announcing it, so a restart does not whisper a roster
        // that did not change.
        if (first) return;      // the first window seen after startup is not a turnover
        for (net.minecraft.server.level.ServerPlayer sp
                : event.getServer().m_6846_().m_11314_()) tell(sp, overworld);
    }

    @SubscribeEvent
    public static void onLogin(net.minecraftforge.event.entity.player.PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof net.minecraft.server.level.ServerPlayer sp
                && SoulConfig.DAY_SPAWNS.get()) tell(sp, sp.f_8924_.m_129783_());
    }

    private static void tell(net.minecraft.server.level.ServerPlayer sp, ServerLevel overworld) {
        SoulData data = SoulDataHelper.get(sp).orElse(null);
        if (data == null || !data.getRank().isInfected() || current(overworld).isEmpty()) return;
        Spell.whisper(sp, "creature.shadowslave.day_roster", names(overworld), daysLeft(overworld));
    }

    private DayRoster() {}
}
