package com.talnolix.rift.monarch;

import com.talnolix.aspect.Abilities;
import com.talnolix.aspect.Aspects;
import com.talnolix.memory.EchoEntry;
import com.talnolix.memory.Memories;
import com.talnolix.rift.RiftConfig;
import com.talnolix.rift.dream.ReliquaryGate;
import com.talnolix.soul.Rank;
import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The conversation flow every {@link MonarchNpc} shares:
 *
 * <ul>
 *   <li><b>Greet</b> — a plain right-click: the Monarch blesses the player and states the
 *       tribute and, on a first meeting, the echo and relic it will grant.</li>
 *   <li><b>Warn</b> — if you already hold a different Aspect, the first sneak-click only warns;
 *       a second sneak-click within {@link #CONFIRM_TICKS} goes through.</li>
 *   <li><b>Sealed</b> — the tribute is taken, the Aspect changes, the echo and the relic are
 *       granted (first time only), a title confirms it, and the Monarch leaves.</li>
 * </ul>
 *
 * The one-time gifts are keyed in the player's persisted data, so each Monarch gives them once.
 */
public final class MonarchCovenant {

    private static final String PERSIST = "PlayerPersisted";
    private static final String CLAIMED = "ssriftbound_monarchs";
    /** Echo count at which a first covenant is refused. */
    private static final int MAX_ECHOES = 6;
    /** Ticks within which asking again confirms a warned Aspect swap (~10s). */
    private static final long CONFIRM_TICKS = 200L;

    private MonarchCovenant() {}

    // ===== Persistent vows =====

    private static CompoundTag claims(ServerPlayer player) {
        CompoundTag root = player.getPersistentData();
        // Both levels are created when absent or not compound tags (type 10), so the returned tag
        // is always a live child that writes persist into.
        if (!root.m_128425_(PERSIST, 10)) root.m_128365_(PERSIST, new CompoundTag());
        CompoundTag persisted = root.m_128469_(PERSIST);
        if (!persisted.m_128425_(CLAIMED, 10)) persisted.m_128365_(CLAIMED, new CompoundTag());
        return persisted.m_128469_(CLAIMED);
    }

    /** Whether this Monarch has already sworn to you (gifts not to be given twice). */
    public static boolean hasClaimed(ServerPlayer player, Monarch m) {
        return claims(player).m_128471_(m.key);
    }

    public static void resetClaims(ServerPlayer player) {
        CompoundTag root = player.getPersistentData();
        // Removes only the claims tag, leaving the rest of the persisted data, so every Monarch
        // offers its first-time gifts again.
        if (root.m_128425_(PERSIST, 10)) root.m_128469_(PERSIST).m_128473_(CLAIMED);
    }

    // ===== Tuning read out of config, guarded for mistyped ids =====

    public static Rank minRank() {
        Rank rank = Rank.byId(RiftConfig.MONARCH_RANK.get());
        // An unknown id or NONE falls back to AWAKENED, so a mistyped config value never lets
        // rankless players in.
        return rank == null || rank == Rank.NONE ? Rank.AWAKENED : rank;
    }

    private static Item tributeItem() {
        Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation("shadowslave", "awakened_soul_shard"));
        // Air counts as a missing lookup as well as null, so the tribute never becomes an item
        // nobody can hold.
        return item != null && item != Items.f_41852_ ? item : Items.f_42419_;
    }

    private static int tributeCount() {
        return RiftConfig.MONARCH_TRIBUTE.get();
    }

    // ===== Inventory =====

    private static int count(ServerPlayer player, Item item) {
        int total = 0;
        for (ItemStack stack : player.m_150109_().f_35974_) {
            if (stack.m_150930_(item)) total += stack.m_41613_();
        }
        return total;
    }

    private static void take(ServerPlayer player, Item item, int amount) {
        // Walks the main inventory in slot order and stops once the amount is met; callers check
        // count first, so the full cost is available.
        for (ItemStack stack : player.m_150109_().f_35974_) {
            if (amount <= 0) return;
            if (stack.m_150930_(item)) {
                int t = Math.min(amount, stack.m_41613_());
                stack.m_41774_(t);
                amount -= t;
            }
        }
    }

    // ===== Chat lines =====

    private static net.minecraft.network.chat.MutableComponent speaker(Monarch m) {
        return Component.m_237115_("entity.ssriftbound." + m.key + "_monarch")
                .m_130938_(s -> s.m_178520_(m.color).m_131136_(true));
    }

    /** An italic line in a Monarch's voice. */
    private static void say(ServerPlayer player, Monarch m, String key, Object... args) {
        player.m_213846_(Component.m_237119_()
                .m_7220_(speaker(m))
                .m_7220_(Component.m_237113_(": ").m_130940_(ChatFormatting.DARK_GRAY))
                .m_7220_(Component.m_237110_(key, args).m_130944_(ChatFormatting.GRAY, ChatFormatting.ITALIC)));
    }

    /** A plain colored system line — for the offers and consequences. */
    private static void note(ServerPlayer player, String key, ChatFormatting color, Object... args) {
        player.m_213846_(Component.m_237110_(key, args).m_130940_(color));
    }

    // ===== The conversation =====

    public static void interact(MonarchNpc npc, ServerPlayer player) {
        Monarch m = npc.monarch();
        SoulData data = SoulDataHelper.get(player).orElse(null);
        // A player without soul data is refused the same way as one below the minimum rank.
        if (data == null || !data.getRank().atLeast(minRank())) {
            say(player, m, "monarch.ssriftbound.reject.rank",
                    Component.m_237115_(minRank().translationKey()));
            return;
        }
        // Offering the Aspect already held is refused before any tribute or warning logic runs.
        if (m.aspect().equals(data.getAspect())) {
            say(player, m, "monarch.ssriftbound.already");
            return;
        }

        boolean first = !hasClaimed(player, m);
        Item tribute = tributeItem();
        int cost = tributeCount();

        // ----- Sneak: the deal itself. -----
        if (player.m_6144_()) {
            // Tribute is checked first, so a player who cannot pay is never warned about losing an
            // Aspect.
            if (count(player, tribute) < cost) {
                say(player, m, "monarch.ssriftbound.reject.tribute", cost, tribute.m_41466_());
                return;
            }
            // The echo cap applies only on a first covenant, because a repeat covenant adds no
            // echo; six or more echoes refuse it before anything is taken.
            if (first && data.getEchoes().size() >= MAX_ECHOES) {
                say(player, m, "monarch.ssriftbound.reject.echoes");
                return;
            }
            // Swapping away an Aspect already held needs a second ask within CONFIRM_TICKS.
            ResourceLocation current = data.getAspect();
            // An Aspect counts as held only when its path is non-empty and the rank is not NONE,
            // so an unranked player or a blank Aspect id switches without the warning step.
            boolean losingAnAspect = current != null && !current.m_135815_().isEmpty()
                    && !Rank.NONE.equals(data.getRank());
            long now = player.m_9236_().m_46467_();
            if (losingAnAspect) {
                Long warnedAt = npc.warned().get(player.m_20148_());
                // The map holds an expiry tick, not the warning time: a sneak-click before it
                // passes confirms, and a missing or expired entry re-warns and restarts the
                // 200-tick window. For example, warned at tick 1000, a second ask is accepted
                // through tick 1200.
                if (warnedAt == null || warnedAt < now) {
                    npc.warned().put(player.m_20148_(), now + CONFIRM_TICKS);
                    say(player, m, "monarch.ssriftbound.warn");
                    note(player, "monarch.ssriftbound.warn.detail", ChatFormatting.RED,
                            Component.m_237115_(Aspects.translationKey(current)));
                    return;
                }
            }
            // Tribute is taken only after every refusal check has returned, so a refused or merely
            // warned attempt never costs items.
            take(player, tribute, cost);
            Abilities.changeAspect(player, m.aspect());
            if (first) {
                SoulDataHelper.modify(player, sd -> sd.getEchoes().add(new EchoEntry(m.echo(), false, 0L)));
                Memories.grant(player, m.relic(), true);
                // The claim is written after the gifts are granted, so hasClaimed turns true only
                // once the echo and relic have both been given.
                claims(player).m_128379_(m.key, true);
            }
            // Clearing the expiry stops a later swap from reusing this confirmation without a
            // fresh warning.
            npc.warned().remove(player.m_20148_());
            celebrate(npc, player, m, first);
            npc.leaveSoon();
            return;
        }

        // ----- The bare right-click: a free greeting. -----
        npc.bless();
        say(player, m, "monarch.ssriftbound." + m.key + ".greet");
        say(player, m, "monarch.ssriftbound." + m.key + ".offer");
        note(player, "monarch.ssriftbound.terms", ChatFormatting.GOLD,
                cost, tribute.m_41466_(),
                Component.m_237115_("aspect.ssriftbound." + m.aspect().m_135815_()));
        // The echo and relic are offered only while this Monarch has not yet been claimed,
        // matching what a sneak-click would grant.
        if (first) {
            note(player, "monarch.ssriftbound.terms.first", ChatFormatting.GOLD,
                    Component.m_237115_("entity.ssriftbound." + m.key + "_echo"),
                    Component.m_237115_("memory.ssriftbound." + m.relic().m_135815_()));
        }
        note(player, "monarch.ssriftbound.terms.accept", ChatFormatting.DARK_GRAY);
    }

    // ===== The confirmation =====

    private static void celebrate(MonarchNpc npc, ServerPlayer player, Monarch m, boolean first) {
        npc.bless();
        say(player, m, "monarch.ssriftbound." + m.key + ".sealed");

        ReliquaryGate.title(player,
                Component.m_237115_("aspect.ssriftbound." + m.aspect().m_135815_())
                        .m_130938_(s -> s.m_178520_(m.color).m_131136_(true)),
                Component.m_237110_("monarch.ssriftbound.sealed.sub", Component.m_237115_("entity.ssriftbound." + m.key + "_monarch")));

        if (first) {
            note(player, "monarch.ssriftbound.gifts", ChatFormatting.GREEN,
                    Component.m_237115_("entity.ssriftbound." + m.key + "_echo"),
                    Component.m_237115_("memory.ssriftbound." + m.relic().m_135815_()));
        }

        // Effects play only on a server level; a client-side level gets the chat lines and title
        // without particles or sounds.
        if (player.m_9236_() instanceof ServerLevel level) {
            level.m_8767_(ParticleTypes.f_123810_, player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(),
                    80, 0.6, 1.0, 0.6, 0.15);
            level.m_5594_(null, player.m_20183_(), SoundEvents.f_11736_, SoundSource.PLAYERS, 1.2F, 0.7F);
            level.m_5594_(null, player.m_20183_(), SoundEvents.f_12563_, SoundSource.PLAYERS, 0.4F, 1.8F);
        }
    }
}
