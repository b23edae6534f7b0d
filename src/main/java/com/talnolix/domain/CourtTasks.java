/*
 * Tracks one daily task per player in a "task" compound inside the record that Domains.record
 * returns. today rolls a random Kind whenever the stored day is not the current overworld day or
 * no kind is stored, and resets have and paid. progress counts only when the stored day is
 * current, the task is unpaid and the kind matches, so steps taken on a new day before today has
 * run for it are not counted. Kills and gate closings feed progress, herald turns a full task in
 * for rewards, and show reports the task.
 */
package com.talnolix.domain;

import com.talnolix.TalnoLix;
import com.talnolix.registry.ModItems;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The court's daily tasks: each player gets one randomly chosen kind per day, counted up by
 * play and turned in at a herald of their own domain.
 */
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CourtTasks {
    private CourtTasks() {
    }

    /** What a domain's task can ask. */
    public enum Kind {
        /**
         * need is the count have must reach before the task can be turned in.
         */
        SLAY(12),   // slay creatures
        GATE(1),    // be inside a gate when it closes
        SHARDS(8),  // hand in awakened soul shards
        SOUTH(6);   // slay southern mobs

        public final int need;

        Kind(int need) {
            this.need = need;
        }
    }

    static {
        // A closed gate counts towards the task of every player inside it.
        com.talnolix.gate.Gates.LISTENERS.add(new com.talnolix.gate.Gates.Listener() {
            // Registered in the static initializer, so it is only active once this class is
            // initialized. Each player inside gets one GATE step per closing; id and chain are not
            // read.
            @Override
            public void closedWith(net.minecraft.server.MinecraftServer server, int id, int chain,
                                   List<net.minecraft.server.level.ServerPlayer> inside) {
                for (net.minecraft.server.level.ServerPlayer p : inside) {
                    progress(p, Kind.GATE, 1);
                }
            }
        });
    }

    /**
     * Integer division by 24000, e.g. day time 50000 gives day 2. If the time goes back, the
     * number changes too and a new task is rolled.
     */
    static long day(MinecraftServer server) {
        return server.overworld().getDayTime() / 24000L;
    }

    /**
     * getCompound returns the stored tag itself, so writes to the result stay in the record.
     */
    public static CompoundTag task(ServerPlayer sp) {
        CompoundTag r = Domains.record(sp);
        if (!r.contains("task")) r.put("task", new CompoundTag());
        return r.getCompound("task");
    }

    /** Today's task, generated on first touch. */
    static CompoundTag today(ServerPlayer sp) {
        CompoundTag t = task(sp);
        long d = day(sp.server);
        // The empty-kind test catches a fresh compound on day 0, where a missing "day" already
        // reads as 0 and equals d.
        if (t.getLong("day") != d || t.getString("kind").isEmpty()) {
            // Uniform pick over the four kinds, using the player's random source.
            Kind k = Kind.values()[sp.getRandom().nextInt(Kind.values().length)];
            t.putString("kind", k.name());
            t.putInt("have", 0);
            t.putBoolean("paid", false);
            t.putLong("day", d);
        }
        return t;
    }

    /**
     * Any string that names no constant, including the empty one, reads as SLAY.
     */
    static Kind kind(CompoundTag t) {
        try {
            return Kind.valueOf(t.getString("kind"));
        } catch (IllegalArgumentException e) {
            return Kind.SLAY;
        }
    }

    /** Called from kill/gate/etc sites: add to today's task if it is the matching kind. */
    public static void progress(ServerPlayer sp, Kind k, int n) {
        // Players without a domain are ignored entirely.
        if (Domains.of(sp).isEmpty()) return;
        CompoundTag t = task(sp);
        if (t.getLong("day") != day(sp.server) || t.getBoolean("paid") || kind(t) != k) return;
        int before = t.getInt("have");
        // Clamped at need, e.g. SLAY with have 11 and n 3 stores 12.
        t.putInt("have", Math.min(k.need, before + n));
        // The ready message fires only on the step that crosses need, never again once have sits
        // at need.
        if (before < k.need && t.getInt("have") >= k.need) {
            sp.sendSystemMessage(Component.translatable("domain.shadowslave.task_ready").withStyle(ChatFormatting.GREEN));
        }
    }

    static Component describe(CompoundTag t) {
        Kind k = kind(t);
        // The key is task.slay, task.gate and so on, with need and the clamped count as arguments.
        return Component.translatable("domain.shadowslave.task." + k.name().toLowerCase(java.util.Locale.ROOT),
                k.need, Math.min(k.need, t.getInt("have")));
    }

    public static int show(ServerPlayer sp) {
        if (Domains.of(sp).isEmpty()) return Domains.fail(sp, "domain.shadowslave.none");
        CompoundTag t = today(sp);
        sp.sendSystemMessage(t.getBoolean("paid") ? Component.translatable("domain.shadowslave.task_paid").withStyle(ChatFormatting.GRAY)
                : describe(t).copy().withStyle(ChatFormatting.YELLOW));
        // 1 reports success to the caller; the no-domain path returns whatever Domains.fail
        // returns.
        return 1;
    }

    /** A herald meeting turns in (or reminds about) today's task. */
    static void herald(ServerPlayer sp, String domain) {
        // The greeting goes to every visitor, before the domain check.
        sp.sendSystemMessage(Component.translatable("domain.shadowslave.herald_hello." + domain).withStyle(ChatFormatting.GOLD));
        // Only an exact match with the herald's domain string can turn anything in.
        if (!Domains.of(sp).equals(domain)) {
            sp.sendSystemMessage(Component.translatable("domain.shadowslave.herald_not_yours").withStyle(ChatFormatting.GRAY));
            return;
        }
        CompoundTag t = today(sp);
        if (t.getBoolean("paid")) {
            sp.sendSystemMessage(Component.translatable("domain.shadowslave.task_paid").withStyle(ChatFormatting.GRAY));
            return;
        }
        Kind k = kind(t);
        // Shards are paid up front — take them from the pack.
        if (k == Kind.SHARDS && t.getInt("have") < k.need) {
            // Taking only the missing amount lets a player pay in several visits. For example,
            // need 8 with have 3 gives want 5; stacks of 2 and 4 lose 2 and then 3.
            int want = k.need - t.getInt("have");
            int took = 0;
            for (int i = 0; i < sp.getInventory().getContainerSize() && took < want; i++) {
                ItemStack s = sp.getInventory().getItem(i);
                if (s.is(ModItems.AWAKENED_SOUL_SHARD.get())) {
                    int n = Math.min(want - took, s.getCount());
                    s.shrink(n);
                    took += n;
                }
            }
            // Shards taken are kept as progress even when the total is still short.
            if (took > 0) t.putInt("have", t.getInt("have") + took);
        }
        // Short tasks only repeat the description, and nothing is granted.
        if (t.getInt("have") < k.need) {
            sp.sendSystemMessage(describe(t).copy().withStyle(ChatFormatting.YELLOW));
            return;
        }
        // paid is set before the rewards, so a later visit the same day only gets the paid
        // message.
        t.putBoolean("paid", true);
        Domains.story(sp, "task");
        War.score(sp, 10);
        // The first standing gives 40 rep, and each later standing adds 10, e.g. ordinal 2 gives
        // 60.
        int rep = 40 + 10 * Domains.standing(sp).ordinal();
        Domains.addRep(sp, rep);
        com.talnolix.economy.Wallet.add(sp, com.talnolix.economy.Currency.COINS, 100);
        sp.sendSystemMessage(Component.translatable("domain.shadowslave.task_done", rep,
                com.talnolix.economy.Currency.COINS.amount(100)).withStyle(ChatFormatting.GOLD));
        TalnoLix.LOGGER.info("Shadow Slave: {} finished a {} court task", sp.getGameProfile().getName(), domain);
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        // getEntity is the responsible entity, so a player's projectile kills count for that
        // player.
        if (!(event.getSource().getEntity() instanceof ServerPlayer sp)) return;
        if (!(event.getEntity() instanceof net.minecraft.world.entity.Mob target)) return;
        // Ranked or defined creatures count towards slaying.
        if (target instanceof com.talnolix.south.SouthMob) progress(sp, Kind.SOUTH, 1);
        if (com.talnolix.creature.Creatures.rankOf(target) != null
                || com.talnolix.creature.Creatures.def(target) != null) {
            progress(sp, Kind.SLAY, 1);
        }
    }
}
