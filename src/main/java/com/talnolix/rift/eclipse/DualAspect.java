/*
 * Holds a player's second Aspect and runs its abilities apart from the first Aspect's cooldowns,
 * while drawing on the same Essence. All state lives in one compound under the player's persistent
 * data: the bound id, a selection in 0..4, five absolute cooldown times, ecl and chg. cycle moves
 * the selection, and cast checks rank, cooldown and Essence before handing off to the
 * SecondAspects behavior. Forge event handlers forward damage, kills and a once-per-second tick to
 * that behavior, drive EclipseBehavior and Kit each server tick and clear them on stop. The
 * /riftbound second command tree exposes info, cast, next, grant and clear.
 */
package com.talnolix.rift.eclipse;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.talnolix.aspect.Abilities;
import com.talnolix.aspect.AspectBehavior;
import com.talnolix.aspect.AspectTuning;
import com.talnolix.aspect.AspectTuningLoader;
import com.talnolix.rift.Riftbound;
import com.talnolix.soul.Rank;
import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;

import java.util.ArrayList;
import java.util.Arrays;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The Dual Aspect — a player carries TWO Aspects; their first is the soul's own, their second is bound here.
 *
 * <p>Storage is written to {@code PlayerPersisted.ssr_dual}: the binding, a 5-slot selector, and the second
 * Aspect's OWN cooldowns — independent of, and never touching, the first Aspect's {@link Abilities} cooldowns.
 * Essence, however, remains a single shared pool.
 *
 * <p>The second Aspect's behaviour is resolved against {@link SecondAspects}; its numbers come from
 * {@link AspectTuningLoader}.
 *
 * <p>The input model mirrors {@link Abilities}: CYCLE moves the selection, CAST fires it.
 */
@Mod.EventBusSubscriber(modid = "shadowslave")
public final class DualAspect {

    /**
     * Key of the compound under PlayerPersisted that holds id, sel, cd, ecl and chg.
     */
    private static final String TAG = "ssr_dual";

    /** A second Aspect needs at least this station to hold it. */
    public static final Rank BIND_RANK = Rank.AWAKENED;

    private DualAspect() {}

    // ---- persistence

    private static CompoundTag tag(Player player) {
        // Returns the live nested compound, replacing either level with a fresh compound when it
        // is missing or of another type. Every getter and setter below therefore writes straight
        // into the player's persistent data, with no separate save step.
        CompoundTag data = player.getPersistentData();
        if (!data.m_128425_("PlayerPersisted", 10)) {
            data.m_128365_("PlayerPersisted", new CompoundTag());
        }
        CompoundTag persisted = data.m_128469_("PlayerPersisted");
        if (!persisted.m_128425_(TAG, 10)) {
            persisted.m_128365_(TAG, new CompoundTag());
        }
        return persisted.m_128469_(TAG);
    }

    /** The second Aspect's id, or {@code null} when none is bound. */
    public static ResourceLocation second(Player player) {
        // A missing id reads as the empty string, which this method treats as unbound.
        String id = tag(player).m_128461_("id");
        return id.isEmpty() ? null : ResourceLocation.m_135820_(id);
    }

    public static boolean has(Player player) {
        return second(player) != null;
    }

    // ---- binding

    /**
     * Binds {@code aspect} as this player's second Aspect. Refused when the player has no soul data, the
     * Aspect is unknown, or it is the player's OWN first Aspect: duality means two different gifts.
     */
    public static boolean bind(ServerPlayer player, ResourceLocation aspect) {
        // Checks run in order: no soul data or the same id as the first Aspect, then an id unknown
        // to SecondAspects. Any refusal returns before the tag is touched.
        SoulData soul = SoulDataHelper.get(player).orElse(null);
        if (soul == null || aspect.equals(soul.getAspect())) {
            return false;
        }
        if (SecondAspects.get(aspect) == null) {
            return false;
        }
        CompoundTag tag = tag(player);
        // The presence of id before the write marks a rebind. clear removes every key, so a bind
        // after clear counts as fresh.
        boolean rebind = tag.m_128441_("id");
        tag.m_128359_("id", aspect.toString());
        // Every bind resets the selection to the first slot.
        tag.m_128405_("sel", 0);

        // A rebind starts the new Aspect COLD — the previous pact must not hand its cooldowns to the next.
        long[] cooldowns = new long[5];
        // A fresh bind leaves all five cooldowns at zero, so they are ready at once. A rebind sets
        // each to now + 6000, which status shows as 300s.
        if (rebind) {
            Arrays.fill(cooldowns, player.m_9236_().m_46467_() + 6000L);
        }
        tag.m_128388_("cd", cooldowns);
        // ecl and chg start at zero on every bind, fresh or rebind.
        tag.m_128356_("ecl", 0L);
        tag.m_128405_("chg", 0);
        return true;
    }

    /** Removes the binding and all second-Aspect state. */
    public static void clear(Player player) {
        CompoundTag tag = tag(player);
        // The keys are copied first, so removing them does not alter the set being iterated.
        for (String key : new ArrayList<>(tag.m_128431_())) {
            tag.m_128473_(key);
        }
    }

    // ---- state

    private static long[] cooldowns(Player player) {
        long[] cd = tag(player).m_128467_("cd");
        // A missing array, or one of any length other than 5, reads as five zeros, so every slot
        // is ready. cast writes the full array back, which repairs the entry.
        return cd.length == 5 ? cd : new long[5];
    }

    public static long ultEnd(Player player) {
        return tag(player).m_128454_("ecl");
    }

    public static void setUltEnd(Player player, long tick) {
        tag(player).m_128356_("ecl", tick);
    }

    public static int charges(Player player) {
        return tag(player).m_128451_("chg");
    }

    public static void setCharges(Player player, int value) {
        // Negative values are stored as 0.
        tag(player).m_128405_("chg", Math.max(0, value));
    }

    // ---- routing

    public static long eclipseEnd(Player player) {
        // Eclipse end is an alias for the same ecl entry that ultEnd reads.
        return ultEnd(player);
    }

    public static void setEclipseEnd(Player player, long tick) {
        setUltEnd(player, tick);
    }

    private static AspectTuning tuning(ResourceLocation secondId) {
        return AspectTuningLoader.get(secondId);
    }

    private static AspectBehavior behavior(ResourceLocation secondId) {
        SecondAspects.Def def = SecondAspects.get(secondId);
        // Returns null when the id is not registered in SecondAspects.
        return def == null ? null : def.behavior();
    }

    // ---- input

    /** CYCLE — moves the selection by {@code direction}. A player without a second Aspect is told so. */
    public static void cycle(ServerPlayer player, int direction) {
        ResourceLocation secondId = second(player);
        if (secondId == null) {
            player.m_5661_(Component.m_237115_("ssriftbound.eclipse.none")
                    .m_130940_(ChatFormatting.GRAY), true);
            return;
        }
        CompoundTag tag = tag(player);
        // floorMod keeps the selection in 0..4 in both directions: from 0 with direction -1 it
        // becomes 4, and from 4 with +1 it becomes 0.
        int sel = Math.floorMod(tag.m_128451_("sel") + direction, 5);
        tag.m_128405_("sel", sel);
        status(player, secondId, sel);
    }

    private static void status(ServerPlayer player, ResourceLocation secondId, int sel) {
        SecondAspects.Def def = SecondAspects.get(secondId);
        if (def == null) {
            return;
        }
        String[] names = def.abilities();
        // Cooldown entries are absolute level times, so remaining is how far the slot's entry lies
        // ahead of now.
        long remaining = cooldowns(player)[sel] - player.m_9236_().m_46467_();
        // Rounds up to whole seconds at 20 ticks each, so 21 remaining shows 2s and 20 shows 1s.
        // Nothing is appended once remaining reaches zero.
        Component cd = remaining > 0L
                ? Component.m_237113_(" (" + ((remaining + 19L) / 20L) + "s)").m_130940_(ChatFormatting.RED)
                : Component.m_237119_();
        // The ability name key is built from def.abilities at the selected index; the slot number
        // shown to the player is one-based.
        player.m_5661_(Component.m_237110_("ssriftbound.eclipse.selected",
                Component.m_237115_("ability.ssriftbound." + names[sel]), sel + 1)
                .m_130940_(ChatFormatting.AQUA).m_7220_(cd), true);
    }

    /**
     * CAST — fires the selected ability on its own cooldown. The shared Essence pool is charged; the first
     * Aspect's cooldowns are never consulted.
     */
    public static void cast(ServerPlayer player) {
        ResourceLocation secondId = second(player);
        if (secondId == null) {
            player.m_5661_(Component.m_237115_("ssriftbound.eclipse.none")
                    .m_130940_(ChatFormatting.GRAY), true);
            return;
        }

        // Missing soul data, behavior or tuning ends the cast with no message.
        SoulData soul = SoulDataHelper.get(player).orElse(null);
        AspectBehavior beh = behavior(secondId);
        AspectTuning t = tuning(secondId);
        if (soul == null || beh == null || t == null) {
            return;
        }

        // floorMod maps any stored selection outside 0..4 back into range.
        int slot = Math.floorMod(tag(player).m_128451_("sel"), 5);

        // The same rank gates Abilities uses.
        Rank need = Abilities.requiredRank(slot);
        // Below the required rank, the player is shown the rank they need, and nothing is charged.
        if (!soul.getRank().atLeast(need)) {
            player.m_5661_(Component.m_237110_("ssriftbound.eclipse.locked",
                    Component.m_237115_(need.translationKey()))
                    .m_130940_(ChatFormatting.GRAY), true);
            return;
        }

        long now = player.m_9236_().m_46467_();
        long[] cooldowns = cooldowns(player);
        // A slot still on cooldown only re-shows the status line with its remaining seconds.
        if (cooldowns[slot] > now) {
            status(player, secondId, slot);
            return;
        }

        AspectTuning.Ability a = t.ability(slot);
        if (a == null) {
            return;
        }
        // The cost is checked against the single Essence pool that the first Aspect also draws on.
        float cost = Abilities.cost(soul, a);
        if (soul.getEssence() < cost) {
            player.m_5661_(Component.m_237110_("ssriftbound.eclipse.essence", (int) Math.ceil(cost))
                    .m_130940_(ChatFormatting.GRAY), true);
            return;
        }
        // Cooldown and Essence are charged only after use returns true. A behavior that finds
        // nothing, such as Coil slots 0 and 1 with no target, costs neither.
        if (!beh.use(player, soul, slot, a, t)) {
            player.m_5661_(Component.m_237115_("ssriftbound.eclipse.nothing")
                    .m_130940_(ChatFormatting.GRAY), true);
            return;
        }

        // Math.max turns a tuned cooldown of 0 or less into one tick, so the slot cannot fire
        // twice within the same tick.
        cooldowns[slot] = now + Math.max(1, a.cooldown());
        tag(player).m_128388_("cd", cooldowns);
        // Essence is lowered with a floor of zero, then Abilities.sync runs after both the
        // cooldown and Essence have been written.
        SoulDataHelper.modify(player, s -> s.setEssence(Math.max(0.0F, s.getEssence() - cost)));
        Abilities.sync(player, false);
    }

    // ---- behaviour hooks

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void hurt(LivingHurtEvent event) {
        // LOW priority runs this after handlers at default priority. The attacker branch skips
        // self-inflicted damage. The defender branch then sees the amount the attacker's behavior
        // already changed, so when both sides carry second Aspects the two changes compound.
        if (event.getSource().m_7639_() instanceof ServerPlayer attacker && event.getEntity() != attacker) {
            AspectBehavior beh = behaviorOf(attacker);
            AspectTuning t = tuningOf(attacker);
            if (beh != null && t != null) {
                event.setAmount(beh.onDealDamage(attacker, event.getEntity(), event.getSource(), event.getAmount(), t));
            }
        }
        if (event.getEntity() instanceof ServerPlayer defender) {
            AspectBehavior beh = behaviorOf(defender);
            AspectTuning t = tuningOf(defender);
            if (beh != null && t != null) {
                event.setAmount(beh.onTakeDamage(defender, event.getSource(), event.getAmount(), t));
            }
        }
    }

    /**
     * Both lookups return null for an unbound player, and each hook acts only when every lookup it
     * needs is non-null.
     */
    private static AspectBehavior behaviorOf(Player player) {
        ResourceLocation id = second(player);
        return id == null ? null : behavior(id);
    }

    private static AspectTuning tuningOf(Player player) {
        ResourceLocation id = second(player);
        return id == null ? null : tuning(id);
    }

    @SubscribeEvent
    public static void death(LivingDeathEvent event) {
        // Kills by non-players, and a player's own death caused by themselves, are ignored.
        if (!(event.getSource().m_7639_() instanceof ServerPlayer attacker) || event.getEntity() == attacker) {
            return;
        }
        AspectBehavior beh = behaviorOf(attacker);
        SoulData soul = SoulDataHelper.get(attacker).orElse(null);
        AspectTuning t = tuningOf(attacker);
        if (beh != null && soul != null && t != null) {
            beh.onKill(attacker, soul, event.getEntity(), t);
        }
    }

    @SubscribeEvent
    public static void playerTick(TickEvent.PlayerTickEvent event) {
        // Runs once every 20 ticks, at the END phase for server players only, on ticks where the
        // player's counter mod 20 is 9: 9, 29, 49 and so on.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)
                || player.f_19797_ % 20 != 9) {
            return;
        }
        AspectBehavior beh = behaviorOf(player);
        SoulData soul = SoulDataHelper.get(player).orElse(null);
        AspectTuning t = tuningOf(player);
        if (beh != null && soul != null && t != null) {
            beh.tickSecond(player, soul, t);
        }
    }

    @SubscribeEvent
    public static void serverTick(TickEvent.ServerTickEvent event) {
        // Once per server tick, at the END phase, EclipseBehavior's suns are advanced before Kit's
        // zones.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        EclipseBehavior.tickSuns();
        Kit.tickZones();
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // Clears the EclipseBehavior and Kit state when the server stops.
        EclipseBehavior.clearSuns();
        Kit.clear();
    }

    // ---- commands

    @SubscribeEvent
    public static void commands(RegisterCommandsEvent event) {
        // Builds /riftbound second (info), cast, next (cycle +1), and the grant and clear
        // subcommands, which need permission level 3. grant suggests the key of every entry in
        // SecondAspects.ALL.
        event.getDispatcher().register(Commands.m_82127_("riftbound")
                .then(Commands.m_82127_("second")
                        .executes(ctx -> info(ctx.getSource()))
                        .then(Commands.m_82127_("cast").executes(ctx -> {
                            cast(ctx.getSource().m_81375_());
                            return 1;
                        }))
                        .then(Commands.m_82127_("next").executes(ctx -> {
                            cycle(ctx.getSource().m_81375_(), 1);
                            return 1;
                        }))
                        .then(Commands.m_82127_("grant").requires(src -> src.m_6761_(3))
                                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                        .then(Commands.m_82129_("aspect", StringArgumentType.word())
                                                .suggests((ctx, builder) -> SharedSuggestionProvider.m_82981_(
                                                        SecondAspects.ALL.stream().map(SecondAspects.Def::key), builder))
                                                .executes(ctx -> grant(ctx.getSource(), EntityArgument.m_91474_(ctx, "player"),
                                                        StringArgumentType.getString(ctx, "aspect"))))))
                        .then(Commands.m_82127_("clear").requires(src -> src.m_6761_(3))
                                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                        .executes(ctx -> {
                                            ServerPlayer p = EntityArgument.m_91474_(ctx, "player");
                                            clear(p);
                                            ctx.getSource().m_288197_(() -> Component.m_237113_("Cleared the second Aspect of "
                                                    + p.m_7755_().getString()), true);
                                            return 1;
                                        })))
                )
        );
    }

    private static int info(CommandSourceStack source) {
        // Any exception while reading the source's player is reported as "Players only." with
        // result 0.
        try {
            ServerPlayer p = source.m_81375_();
            ResourceLocation second = second(p);
            // The command result is 0 when no second Aspect is bound and 1 when one is.
            if (second == null) {
                source.m_288197_(() -> Component.m_237115_("ssriftbound.eclipse.none"), false);
                return 0;
            }
            source.m_288197_(() -> Component.m_237110_("ssriftbound.eclipse.has",
                    Component.m_237115_("aspect.ssriftbound." + second.m_135815_())), false);
            return 1;
        } catch (Exception e) {
            source.m_81352_(Component.m_237113_("Players only."));
            return 0;
        }
    }

    private static int grant(CommandSourceStack source, ServerPlayer target, String key) {
        // The bare key goes through Riftbound.id before lookup, matching the keys the grant
        // suggestions offer.
        SecondAspects.Def def = SecondAspects.get(Riftbound.id(key));
        if (def == null) {
            source.m_81352_(Component.m_237113_("Unknown second Aspect: " + key));
            return 0;
        }
        // After a successful bind, the target gets an italic message and the source a confirmation
        // naming the key and the player.
        if (!bind(target, def.id())) {
            source.m_81352_(Component.m_237113_("That player carries it as their first Aspect."));
            return 0;
        }
        target.m_213846_(Component.m_237110_("ssriftbound.eclipse.bound",
                Component.m_237115_("aspect.ssriftbound." + def.key()))
                .m_130944_(ChatFormatting.DARK_AQUA, ChatFormatting.ITALIC));
        source.m_288197_(() -> Component.m_237113_(
                "Bound " + def.key() + " to " + target.m_7755_().getString()), true);
        return 1;
    }
}
