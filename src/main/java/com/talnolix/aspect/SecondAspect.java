/*
 * Keeps an optional second Aspect for players who have a fixed Aspect, stored as a small compound
 * under the player's persisted data that holds the chosen id, five stashed ability cooldowns and
 * the game time they were stashed. choose and set write that record. swap toggles the active
 * Aspect and trades the live cooldowns for the stashed ones, aged by the game time elapsed since
 * stashing. clear and release return the player to the fixed Aspect before deleting the record.
 * Two in-memory sets of per-player state, the last swap tick and who has been prompted, are
 * dropped at logout, and a tick handler plus /secondaspect and an admin subtree drive the same
 * operations.
 */
package com.talnolix.aspect;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.talnolix.command.AdminCommands;
import com.talnolix.config.SoulConfig;
import com.talnolix.soul.Rank;
import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;
import com.talnolix.spell.Spell;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * Optional second Aspect for players with a fixed Aspect. A key or command swaps the active Aspect between the fixed one
 * and the chosen second one; the inactive side keeps its ability cooldowns stashed in the player's persisted data.
 */
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SecondAspect {

    public static final int SLOT = 12;
    /**
     * Name of the sub-compound inside "PlayerPersisted" holding this record; clear deletes it as a
     * whole.
     */
    private static final String KEY = "shadowslave_second_aspect";
    private static final String ASPECT = "aspect";
    /**
     * Int array of five entries, one per ability slot, for the side that is not active; swap
     * subtracts game-time ticks from these values.
     */
    private static final String COOLDOWNS = "cooldowns";
    /**
     * Game time in ticks when COOLDOWNS was last written, used to age the stash on the next swap.
     */
    private static final String STASHED_AT = "stashed_at";

    /**
     * Server tick count of each player's last successful swap; kept only in memory, so logout or a
     * restart lifts the swap cooldown.
     */
    private static final Map<UUID, Integer> LAST_SWAP = new HashMap<>();
    /**
     * Players already shown the choice list, which keeps onTick from re-prompting; clear and
     * logout remove the entry, so a release or a relog prompts again.
     */
    private static final Set<UUID> PROMPTED = new HashSet<>();

    /** The chosen second Aspect, independent of whether it is currently active. */
    @Nullable
    public static ResourceLocation chosen(ServerPlayer sp) {
        // tag(sp) creates any missing compounds, so even this read leaves an empty record in the
        // persisted data.
        CompoundTag tag = tag(sp);
        // A malformed stored string parses to null, and an id Aspects no longer knows is treated
        // the same way, so stale data reads as no choice.
        ResourceLocation id = tag.m_128441_(ASPECT) ? ResourceLocation.m_135820_(tag.m_128461_(ASPECT)) : null;
        return id != null && Aspects.isKnown(id) ? id : null;
    }

    /** The chosen second Aspect, or null while the feature is disabled. */
    @Nullable
    public static ResourceLocation allowed(ServerPlayer sp) {
        // The stored choice survives while the config switch is off; only this accessor hides it.
        return SoulConfig.SECOND_ASPECT.get() ? chosen(sp) : null;
    }

    /** Second Aspects a fixed Aspect can pair with: any of the others, secrets only behind their config. */
    public static List<ResourceLocation> options(ResourceLocation fixed) {
        boolean secrets = SoulConfig.SECOND_ASPECT_SECRETS.get();
        // distinct drops ids listed more than once in the pool. The filter removes the fixed
        // Aspect itself and, unless the secrets config is on, every id in Aspects.SECRET.
        return Aspects.POOL.stream().map(Aspects.Entry::id).distinct()
                .filter(id -> Aspects.isKnown(id) && !id.equals(fixed) && (secrets || !Aspects.SECRET.contains(id)))
                .toList();
    }

    public static boolean canChoose(ServerPlayer sp) {
        // An existing choice blocks choosing, so a player must release before picking another.
        if (!SoulConfig.SECOND_ASPECT.get() || chosen(sp) != null) {
            return false;
        }
        ResourceLocation fixed = FixedAspects.of(sp.m_20148_());
        SoulData data = SoulDataHelper.get(sp).orElse(null);
        // Requires a fixed Aspect, loaded soul data with an Aspect set, and at least Sleeper rank.
        return fixed != null && data != null && data.getAspect() != null && data.getRank().atLeast(Rank.SLEEPER);
    }

    public static boolean choose(ServerPlayer sp, ResourceLocation aspect) {
        ResourceLocation fixed = FixedAspects.of(sp.m_20148_());
        // Repeats the askConfirm checks because the confirm command can be typed directly without
        // going through the prompt.
        if (!canChoose(sp) || fixed == null || !options(fixed).contains(aspect)) {
            return false;
        }
        set(sp, aspect);
        Spell.say(sp, "aspect.shadowslave.second.chosen", Component.m_237115_(Aspects.translationKey(aspect)), swapKeyHint());
        effects(sp);
        return true;
    }

    /** Overwrites any previous choice, clearing it first. */
    public static void set(ServerPlayer sp, ResourceLocation aspect) {
        // Clearing first moves the player back to the fixed Aspect if the old second one is
        // active, so the fresh record below always describes an inactive side.
        clear(sp);
        CompoundTag tag = tag(sp);
        tag.m_128359_(ASPECT, aspect.toString());
        // Zeroed stash, so the new second Aspect starts with every ability ready.
        tag.m_128385_(COOLDOWNS, new int[5]);
        tag.m_128356_(STASHED_AT, now(sp));
    }

    /** Forgets the second Aspect, switching back to the fixed one first if the second is active. */
    public static void clear(ServerPlayer sp) {
        ResourceLocation second = chosen(sp);
        ResourceLocation fixed = FixedAspects.of(sp.m_20148_());
        SoulData data = SoulDataHelper.get(sp).orElse(null);
        // The switch back only happens when the second Aspect is the active one; otherwise the
        // record is simply deleted.
        if (second != null && fixed != null && data != null && second.equals(data.getAspect())) {
            // Any transformation ends before the Aspect changes underneath it.
            if (Transformations.active(sp)) {
                Transformations.end(sp, false);
            }
            // The live cooldown values stay as they are here; they are not exchanged with the
            // stash.
            SoulDataHelper.modify(sp, d -> d.setAspect(fixed));
            SoulDataHelper.refresh(sp);
            // refresh and sync run only after modify has stored the fixed Aspect.
            Abilities.sync(sp, true);
        }
        sp.getPersistentData().m_128469_("PlayerPersisted").m_128473_(KEY);
        // Lets the prompt appear again once the player becomes eligible.
        PROMPTED.remove(sp.m_20148_());
    }

    /** Gives up the second Aspect and prompts for a new choice. Returns false if there was none. */
    public static boolean release(ServerPlayer sp) {
        ResourceLocation old = chosen(sp);
        if (old == null) {
            return false;
        }
        // clear runs before prompt, because prompt's canChoose check fails while a choice is still
        // stored.
        clear(sp);
        Spell.say(sp, "aspect.shadowslave.second.released", Component.m_237115_(Aspects.translationKey(old)));
        prompt(sp);
        return true;
    }

    /**
     * The swap key: switches the active Aspect between the fixed and the second one, exchanging the stashed cooldowns.
     * Refused while a transformation is active or the swap cooldown is running.
     */
    public static boolean swap(ServerPlayer sp) {
        // A disabled feature refuses without sending any message.
        if (!SoulConfig.SECOND_ASPECT.get()) {
            return false;
        }
        ResourceLocation fixed = FixedAspects.of(sp.m_20148_());
        SoulData data = SoulDataHelper.get(sp).orElse(null);
        if (fixed == null || data == null || data.getAspect() == null || !data.getRank().atLeast(Rank.SLEEPER)) {
            Spell.whisper(sp, "aspect.shadowslave.second.not_fixed");
            return false;
        }
        ResourceLocation second = chosen(sp);
        if (second == null) {
            Spell.whisper(sp, "aspect.shadowslave.second.none");
            // Having no choice yet also shows the choice list.
            prompt(sp);
            return false;
        }
        if (Transformations.active(sp)) {
            Spell.whisper(sp, "aspect.shadowslave.second.transformed");
            return false;
        }
        // Config seconds converted to ticks at 20 per second.
        int wait = SoulConfig.SECOND_ASPECT_SWAP_SECONDS.get() * 20;
        Integer last = LAST_SWAP.get(sp.m_20148_());
        int tick = sp.m_20194_().m_129921_();
        if (last != null && tick - last < wait) {
            // Remaining seconds round up: with a 100-tick wait and 37 ticks gone, (100 - 37 + 19)
            // / 20 = 4.
            Spell.whisper(sp, "aspect.shadowslave.second.cooldown", (wait - (tick - last) + 19) / 20);
            return false;
        }

        // Toggles, so if the second Aspect is active the target is the fixed one and the other way
        // round.
        ResourceLocation target = second.equals(data.getAspect()) ? fixed : second;
        CompoundTag tag = tag(sp);
        // A missing array reads as empty, which the loop below treats as all zeros.
        int[] stashed = tag.m_128465_(COOLDOWNS);           // cooldowns of the inactive Aspect, aged by the time stashed
        // Clamped at zero so a stash time later than the current game time never adds cooldown.
        long elapsed = Math.max(0, now(sp) - tag.m_128454_(STASHED_AT));
        // Live cooldowns are copied before modify replaces them, because they become the new
        // stash.
        int[] current = new int[5];
        for (int i = 0; i < current.length; i++) {
            current[i] = data.getCooldown(i);
        }

        SoulDataHelper.modify(sp, d -> {
            d.setAspect(target);
            for (int i = 0; i < 5; i++) {
                int left = i < stashed.length ? stashed[i] : 0;
                // Aging example: a stashed 200 with 150 ticks elapsed becomes 50, and with 300
                // elapsed it becomes 0.
                d.setCooldown(i, (int) Math.max(0, left - elapsed));
            }
        });
        // The outgoing side is stashed un-aged with a fresh timestamp; aging happens only when it
        // is swapped back in.
        tag.m_128385_(COOLDOWNS, current);
        tag.m_128356_(STASHED_AT, now(sp));
        // The swap cooldown starts only after a successful swap; refused attempts don't reset it.
        LAST_SWAP.put(sp.m_20148_(), tick);
        SoulDataHelper.refresh(sp);
        Abilities.sync(sp, true);
        Spell.whisper(sp, "aspect.shadowslave.second.swapped", Component.m_237115_(Aspects.translationKey(target)));
        effects(sp);
        return true;
    }

    /** Called when the player is forced back to the fixed Aspect: the stashed cooldowns and their timer reset. */
    static void onForcedBack(ServerPlayer sp) {
        CompoundTag tag = tag(sp);
        // A player with no chosen Aspect gets no COOLDOWNS written, though tag(sp) has already
        // created the empty record.
        if (!tag.m_128441_(ASPECT)) {
            return;
        }
        // Zeroes the stash and restarts its timer, so no cooldown carries over from before the
        // forced return.
        tag.m_128385_(COOLDOWNS, new int[5]);
        tag.m_128356_(STASHED_AT, now(sp));
    }

    /** Lists the selectable second Aspects as clickable chat. */
    public static void prompt(ServerPlayer sp) {
        ResourceLocation fixed = FixedAspects.of(sp.m_20148_());
        // Does nothing once a choice is stored, since canChoose then fails.
        if (fixed == null || !canChoose(sp)) {
            return;
        }
        // Marked before sending, so onTick won't prompt this player again this session.
        PROMPTED.add(sp.m_20148_());
        MutableComponent list = Component.m_237119_();
        boolean first = true;
        for (ResourceLocation id : options(fixed)) {
            if (!first) {
                list.m_7220_(Component.m_237113_(", ").m_130940_(ChatFormatting.GRAY));
            }
            first = false;
            // Each entry runs the choose command without "confirm", which leads to askConfirm.
            // Aspects.isLost entries show in gold with an extra line in the hover.
            list.m_7220_(Component.m_237115_(Aspects.translationKey(id))
                    .m_130938_(s -> s.m_131140_(Aspects.isLost(id) ? ChatFormatting.GOLD : ChatFormatting.LIGHT_PURPLE)
                            .m_131162_(true)
                            .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/secondaspect choose " + id))
                            .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_,
                                    Aspects.isLost(id)
                                            ? Component.m_237110_("aspect.shadowslave.second.hover",
                                                            Component.m_237115_(Aspects.translationKey(id)))
                                                    .m_7220_(Component.m_237113_("\n"))
                                                    .m_7220_(Component.m_237115_("screen.shadowslave.aspect.lost")
                                                            .m_130940_(ChatFormatting.GOLD))
                                            : Component.m_237110_("aspect.shadowslave.second.hover",
                                                    Component.m_237115_(Aspects.translationKey(id)))))));
        }
        // The header naming the fixed Aspect goes first, then the clickable list as a separate
        // message.
        Spell.say(sp, "aspect.shadowslave.second.prompt", Component.m_237115_(Aspects.translationKey(fixed)));
        sp.m_213846_(list);
    }

    @SubscribeEvent
    public static void onTick(TickEvent.PlayerTickEvent event) {
        // Acts only once per tick, in the END phase, and only for server-side players.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer sp)) {
            return;
        }
        // Checked every three seconds until the player has been prompted once.
        if (sp.f_19797_ % 60 == 30 && !PROMPTED.contains(sp.m_20148_()) && canChoose(sp)) {
            prompt(sp);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Both in-memory maps are cleared, so the next login prompts again and has no swap
        // cooldown.
        PROMPTED.remove(event.getEntity().m_20148_());
        LAST_SWAP.remove(event.getEntity().m_20148_());
    }

    // Commands

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        register(event.getDispatcher());
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // /secondaspect shows status; "swap" toggles; "choose <aspect>" asks for confirmation;
        // "choose <aspect> confirm" applies the choice. Each returns 1 on success and 0 otherwise.
        dispatcher.register(Commands.m_82127_("secondaspect")
                .executes(ctx -> status(ctx.getSource().m_81375_()))
                .then(Commands.m_82127_("swap")
                        .executes(ctx -> swap(ctx.getSource().m_81375_()) ? 1 : 0))
                .then(Commands.m_82127_("choose")
                        .then(Commands.m_82129_("aspect", ResourceLocationArgument.m_106984_())
                                .suggests((ctx, b) -> {
                                    // getPlayer is null for non-player sources such as the
                                    // console, which get no suggestions.
                                    ResourceLocation fixed = ctx.getSource().m_230896_() == null
                                            ? null : FixedAspects.of(ctx.getSource().m_230896_().m_20148_());
                                    return SharedSuggestionProvider.m_82957_(
                                            fixed == null ? java.util.stream.Stream.empty() : options(fixed).stream(), b);
                                })
                                .executes(ctx -> askConfirm(ctx.getSource().m_81375_(), ResourceLocationArgument.m_107011_(ctx, "aspect")))
                                .then(Commands.m_82127_("confirm")
                                        .executes(ctx -> pick(ctx.getSource().m_81375_(), ResourceLocationArgument.m_107011_(ctx, "aspect")))))));

        // The admin subtree requires permission level 2 and allows set and clear on any selection
        // of players.
        AdminCommands.register(dispatcher, Commands.m_82127_("ss").requires(src -> src.m_6761_(2))
                .then(Commands.m_82127_("secondaspect")
                        .then(Commands.m_82127_("set")
                                .then(Commands.m_82129_("targets", EntityArgument.m_91470_())
                                        .then(Commands.m_82129_("aspect", ResourceLocationArgument.m_106984_())
                                                .suggests((ctx, b) -> SharedSuggestionProvider.m_82957_(Aspects.POOL.stream().map(Aspects.Entry::id), b))
                                                .executes(SecondAspect::adminSet))))
                        .then(Commands.m_82127_("clear")
                                .then(Commands.m_82129_("targets", EntityArgument.m_91470_())
                                        .executes(SecondAspect::adminClear)))));
    }

    private static int status(ServerPlayer sp) {
        ResourceLocation second = chosen(sp);
        // A stored choice only counts as status when the player still has a fixed Aspect.
        if (second != null && FixedAspects.of(sp.m_20148_()) != null) {
            Spell.say(sp, "aspect.shadowslave.second.status", Component.m_237115_(Aspects.translationKey(second)), swapKeyHint());
            return 1;
        }
        // Eligible players without a choice get the list; everyone else is told they have no fixed
        // Aspect.
        if (canChoose(sp)) {
            prompt(sp);
            return 1;
        }
        Spell.whisper(sp, "aspect.shadowslave.second.not_fixed");
        return 0;
    }

    /** Asks for confirmation with a clickable button that runs the confirm command. */
    private static int askConfirm(ServerPlayer sp, ResourceLocation aspect) {
        ResourceLocation fixed = FixedAspects.of(sp.m_20148_());
        // pick repeats these checks through choose, so a stale confirm button still fails cleanly.
        if (!canChoose(sp) || fixed == null || !options(fixed).contains(aspect)) {
            Spell.whisper(sp, "aspect.shadowslave.second.cannot");
            return 0;
        }
        Component name = Component.m_237115_(Aspects.translationKey(aspect));
        // The green button runs the same choose command with "confirm" appended, which routes to
        // pick.
        sp.m_213846_(Spell.message("aspect.shadowslave.second.confirm", name).m_130946_(" ")
                .m_7220_(Component.m_237115_("aspect.shadowslave.second.confirm_button")
                        .m_130938_(s -> s.m_131140_(ChatFormatting.GREEN).m_131136_(true).m_131155_(false)
                                .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/secondaspect choose " + aspect + " confirm")))));
        return 1;
    }

    private static int pick(ServerPlayer sp, ResourceLocation aspect) {
        if (choose(sp, aspect)) {
            return 1;
        }
        Spell.whisper(sp, "aspect.shadowslave.second.cannot");
        return 0;
    }

    /**
     * Skips canChoose: no rank or config check, and set replaces any existing choice. Returns how
     * many targets succeeded.
     */
    private static int adminSet(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ResourceLocation id = ResourceLocationArgument.m_107011_(ctx, "aspect");
        Collection<ServerPlayer> targets = EntityArgument.m_91477_(ctx, "targets");
        int done = 0;
        for (ServerPlayer p : targets) {
            // Unknown Aspects and the player's own fixed Aspect are refused.
            ResourceLocation fixed = FixedAspects.of(p.m_20148_());
            if (!Aspects.isKnown(id) || fixed == null || fixed.equals(id)) {
                // The failure is reported per player and the loop continues with the remaining
                // targets.
                ctx.getSource().m_81352_(Component.m_237110_("commands.shadowslave.second.set_failed", p.m_5446_()));
                continue;
            }
            set(p, id);
            done++;
            // Passing true also broadcasts the message to other operators.
            ctx.getSource().m_288197_(() -> Component.m_237110_("commands.shadowslave.second.set", p.m_5446_(), Component.m_237115_(Aspects.translationKey(id))), true);
        }
        return done;
    }

    private static int adminClear(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        Collection<ServerPlayer> targets = EntityArgument.m_91477_(ctx, "targets");
        for (ServerPlayer p : targets) {
            clear(p);
            ctx.getSource().m_288197_(() -> Component.m_237110_("commands.shadowslave.second.clear", p.m_5446_()), true);
        }
        // Counts every target, since clear has no failure case.
        return targets.size();
    }

    // Plumbing

    private static Component swapKeyHint() {
        // A keybind component, so each client shows its own key bound to the swap.
        return Component.m_237117_("key.shadowslave.swap_aspect");
    }

    private static void effects(ServerPlayer sp) {
        // 40 particles spread around the player's body, centred one block above the feet.
        sp.m_284548_().m_8767_(ParticleTypes.f_123789_, sp.m_20185_(), sp.m_20186_() + 1.0, sp.m_20189_(), 40, 0.4, 0.8, 0.4, 0.05);
        sp.m_9236_().m_6263_(null, sp.m_20185_(), sp.m_20186_(), sp.m_20189_(), SoundEvents.f_12052_, SoundSource.PLAYERS, 0.8f, 1.2f);
    }

    private static long now(ServerPlayer sp) {
        // Overworld game time, so stash aging runs on one clock whatever dimension the player is
        // in.
        return sp.m_20194_().m_129783_().m_46467_();
    }

    private static CompoundTag tag(ServerPlayer sp) {
        CompoundTag root = sp.getPersistentData();
        // Get-or-create at both levels, so callers can write into the returned compound without
        // null checks.
        if (!root.m_128441_("PlayerPersisted")) {
            root.m_128365_("PlayerPersisted", new CompoundTag());
        }
        CompoundTag persisted = root.m_128469_("PlayerPersisted");
        if (!persisted.m_128441_(KEY)) {
            persisted.m_128365_(KEY, new CompoundTag());
        }
        return persisted.m_128469_(KEY);
    }

    /**
     * Static-only holder; never instantiated.
     */
    private SecondAspect() {
    }
}
