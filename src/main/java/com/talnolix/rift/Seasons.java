/*
 * Tracks which of seven seasons is active and applies each season's effects. The season comes from
 * real elapsed time since a stored start instant plus a stored offset, both saved in the
 * overworld's saved data. The static readers turn the current index into multipliers or flags for
 * other systems. The two event handlers apply two seasons directly: Carding adds extra drops, and
 * Fulling and Spinning put attribute modifiers on monsters as they join a level.
 */
package com.talnolix.rift;

import com.talnolix.rift.entity.FrontMonster;
import com.talnolix.rift.entity.RealmBoss;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Server-wide rotation of seven seasons, each lasting seven real days.
 * The rotation start and offset are kept as overworld saved data.
 */
@Mod.EventBusSubscriber(modid = "shadowslave")
public final class Seasons extends SavedData {

    /**
     * Length of one season in days; index() and daysLeft() both divide elapsed days by it.
     */
    public static final int DAYS = 7;
    public static final String[] NAMES = {
            "The Carding", "The Spinning", "The Dyeing", "The Warping",
            "The Weaving", "The Fulling", "The Unravelling"
    };
    /** Short description of each season's effects. */
    public static final String[] SUMMARY = {
            "+25% thread and shard drops from Front mobs, +10% bounty coins",
            "Active skill cooldowns 15% shorter, Front mobs 10% faster",
            "Loomcraft spell mastery grows 50% faster",
            "Boss kills give double War Score",
            "No Thread Exchange listing limit",
            "Bosses +25% health and +15% damage; coins +50%; skill XP doubled",
            "The year ends: one more relic counts at once (four instead of three); roaming bosses are not built yet"
    };

    /**
     * Fixed modifier ids let apply() see that a modifier is already present and skip it, so a
     * monster that joins a level more than once never stacks the bonus.
     */
    private static final UUID HP = UUID.fromString("6c1e0a52-7a11-4d3c-9b1e-5a0c3f2d7e01");
    private static final UUID DMG = UUID.fromString("6c1e0a52-7a11-4d3c-9b1e-5a0c3f2d7e02");
    private static final UUID SPD = UUID.fromString("6c1e0a52-7a11-4d3c-9b1e-5a0c3f2d7e03");

    private static final String NAME = "ssriftbound_seasons";
    /**
     * Defaults to construction time, so a fresh instance, or saved data with no start entry,
     * begins its rotation now.
     */
    private long startMs = System.currentTimeMillis();
    private int offset = 0;

    /**
     * Loads the shared instance from the overworld's data storage, or creates one and marks it
     * dirty so it is written on the next save.
     */
    public static Seasons get(MinecraftServer s) {
        ServerLevel over = s.m_129783_();
        return over.m_8895_().m_164861_(Seasons::load, () -> {
            Seasons n = new Seasons();
            n.m_77762_();
            return n;
        }, NAME);
    }

    private static Seasons load(CompoundTag t) {
        Seasons m = new Seasons();
        if (t.m_128441_("start")) m.startMs = t.m_128454_("start");
        m.offset = t.m_128451_("offset");
        return m;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag t) {
        t.m_128356_("start", startMs);
        t.m_128405_("offset", offset);
        return t;
    }

    /** Current season index, 0..6. */
    public int index() {
        // Whole real days since the start, clamped at zero in case the clock is earlier than the
        // stored start.
        long days = Math.max(0, (System.currentTimeMillis() - startMs) / 86_400_000L);
        // Example: 10 days elapsed with offset 2 gives 10 / 7 = 1, then (1 + 2) mod 7 = 3, which
        // is The Warping in NAMES.
        return (int) Math.floorMod(days / DAYS + offset, 7L);
    }

    public int daysLeft() {
        long days = Math.max(0, (System.currentTimeMillis() - startMs) / 86_400_000L);
        // Ranges from 1 to 7. On the first day of a season it is 7; 10 days elapsed gives 7 - 3 =
        // 4.
        return (int) (DAYS - days % DAYS);
    }

    /** Makes season idx (1-based) start now. */
    public void set(int idx) {
        startMs = System.currentTimeMillis();
        // Resetting the start makes elapsed days 0, so index() returns offset. Input 1 gives
        // offset 0, 8 wraps to 0, and 0 wraps to 6.
        offset = Math.floorMod(idx - 1, 7);
        this.m_77762_();
    }

    // ---- readers ----------------------------------------------------------

    public static int now(MinecraftServer s) {
        // Gives -1 when there is no server, so every reader below falls back to its neutral value.
        return s == null ? -1 : get(s).index();
    }

    /** Spinning: active skill cooldowns 15% shorter. */
    public static double cooldownMul(MinecraftServer s) {
        return now(s) == 1 ? 0.85 : 1.0;
    }

    /** Fulling: +50% coins; Carding: +10% coins. */
    public static double coinMul(MinecraftServer s) {
        int y = now(s);
        if (y == 5) return 1.50;
        if (y == 0) return 1.10;
        return 1.0;
    }

    /** Warping: double War Score for boss kills. */
    public static int warMul(MinecraftServer s) {
        return now(s) == 3 ? 2 : 1;
    }

    /** Fulling: skill XP doubled. */
    public static double xpMul(MinecraftServer s) {
        return now(s) == 5 ? 2.0 : 1.0;
    }

    /** Dyeing: faster spell mastery. */
    public static boolean weaveFast(MinecraftServer s) {
        return now(s) == 2;
    }

    /** Weaving: no listing limit. */
    public static boolean noListingLimit(MinecraftServer s) {
        return now(s) == 4;
    }

    /** Carding: chance of an extra copy of each thread or shard drop. */
    public static double dropBonus(MinecraftServer s) {
        return now(s) == 0 ? 0.25 : 0.0;
    }

    // ---- application ------------------------------------------------------

    private static void apply(AttributeInstance inst, UUID id, String nm, double amt) {
        // Skips a missing attribute and any modifier already carrying this id.
        if (inst == null || inst.m_22111_(id) != null) return;
        // MULTIPLY_BASE adds amt times the base value; 0.25 on a base of 100 health adds 25.
        inst.m_22118_(new AttributeModifier(id, nm, amt, AttributeModifier.Operation.MULTIPLY_BASE));
    }

    /** Carding: front mobs may drop extra copies of thread and shard items. */
    @SubscribeEvent
    public static void drops(LivingDropsEvent e) {
        if (!(e.getEntity() instanceof FrontMonster m) || !(m.m_9236_() instanceof ServerLevel sl)) return;
        double bonus = dropBonus(sl.m_7654_());
        if (bonus <= 0) return;
        List<ItemEntity> extra = new ArrayList<>();
        // Extra drops go into a separate list and are added after the loop, so the drop list is
        // not changed while it is being iterated.
        for (ItemEntity de : e.getDrops()) {
            ItemStack st = de.m_32055_();
            ResourceLocation key = ForgeRegistries.ITEMS.getKey(st.m_41720_());
            // Matches against the full registry key text, namespace included. A drop with no key
            // becomes the text null and never matches.
            String p = String.valueOf(key);
            // Each matching drop rolls once, so with a 0.25 bonus each thread or shard stack has a
            // one-in-four chance of a single copy.
            if ((p.contains("thread") || p.contains("shard")) && m.m_217043_().m_188500_() < bonus) {
                extra.add(new ItemEntity(sl, de.m_20185_(), de.m_20186_(), de.m_20189_(), st.m_41777_()));
            }
        }
        e.getDrops().addAll(extra);
    }

    /** Fulling strengthens realm bosses; Spinning makes front mobs faster. */
    @SubscribeEvent
    public static void joined(EntityJoinLevelEvent e) {
        // Only server-side joins of front monsters are handled.
        if (e.getLevel().m_5776_() || !(e.getLevel() instanceof ServerLevel sl)) return;
        if (!(e.getEntity() instanceof FrontMonster m)) return;
        int y = now(sl.m_7654_());
        // Fulling strengthens realm bosses only; the Spinning speed bonus below applies to every
        // front monster.
        if (y == 5 && m instanceof RealmBoss) {
            apply(m.m_21051_(Attributes.f_22276_), HP, "Fulling health", 0.25);
            apply(m.m_21051_(Attributes.f_22281_), DMG, "Fulling damage", 0.15);
            // Only an entity not loaded from disk is topped up to the new maximum; an entity
            // reloaded from save keeps its stored health.
            if (!e.loadedFromDisk()) m.m_21153_(m.m_21233_());
        }
        if (y == 1) apply(m.m_21051_(Attributes.f_22279_), SPD, "Spinning speed", 0.10);
    }
}
