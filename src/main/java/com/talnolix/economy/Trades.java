/*
 * Runs player-to-player trades entirely on the server. The /trade command stores a request keyed
 * by the target player that expires after one minute of game time. Accepting it opens a Session,
 * registered under both players' UUIDs, and a TradeMenu for each player showing the same two offer
 * containers in swapped roles. Items sit in the session containers, and coin and mark offers are
 * numbers clamped to the offerer's wallet. Any change clears both confirmations, and once both
 * players confirm, complete rechecks validity and balances before swapping everything. Closing a
 * window, logging out or failing validity at completion cancels the trade and returns each offer
 * to its owner.
 */
package com.talnolix.economy;

import com.mojang.brigadier.CommandDispatcher;
import com.talnolix.config.SoulConfig;
import com.talnolix.network.ModNetwork;
import com.talnolix.network.TradeStatePacket;
import com.talnolix.quest.Quests;
import com.talnolix.spell.Spell;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.Nullable;

/**
 * Der Handel zwischen zwei Spielern: ein Gesuch, ein gemeinsames Fenster, zwei
 * Angebote — erst wenn beide bestaetigen, wird getauscht.
 *
 * <p>Die Sitzung gehoert dem Server. Die Gegenstaende liegen in den Kisten der
 * Sitzung, die Guthaben in der Wallet; beim Abschluss werden die Guthaben
 * erneut geprueft.
 */
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class Trades {

    /** Wie lange ein Gesuch gilt, in Ticks (eine Minute). */
    private static final int REQUEST_TICKS = 60 * 20;

    /**
     * until is an absolute game time in ticks, compared against the target's level time when the
     * request is answered.
     */
    private record Request(UUID from, UUID to, long until) {
    }

    /**
     * Only one pending request is kept per target, so a newer request to the same player replaces
     * the older one.
     */
    private static final Map<UUID, Request> REQUESTS = new HashMap<>();
    /**
     * Both participants' UUIDs map to the same Session object, so a lookup works from either side.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();

    /** Ein offener Handel zwischen zwei Spielern. */
    public static final class Session {
        /**
         * A is the player who sent the request and B the one who accepted. Money offers and
         * confirmation flags are stored per side and mirrored to each player from their own point
         * of view.
         */
        final ServerPlayer playerA;
        final ServerPlayer playerB;
        final SimpleContainer offerA = new SimpleContainer(TradeMenu.OFFER);
        final SimpleContainer offerB = new SimpleContainer(TradeMenu.OFFER);
        long coinsA;
        long marksA;
        long coinsB;
        long marksB;
        boolean acceptedA;
        boolean acceptedB;
        /**
         * Once done is set, changed, offer, accept, cancel and closed all return early, so a
         * finished or cancelled session cannot be modified or cancelled twice.
         */
        boolean done;

        Session(ServerPlayer playerA, ServerPlayer playerB) {
            this.playerA = playerA;
            this.playerB = playerB;
            // A slot change in either offer container runs changed, so editing items clears both
            // confirmations.
            this.offerA.m_19164_(c -> changed());
            this.offerB.m_19164_(c -> changed());
        }

        boolean isA(Player p) {
            // Players are compared by UUID, not by object identity.
            return p.m_20148_().equals(playerA.m_20148_());
        }

        ServerPlayer other(Player p) {
            return isA(p) ? playerB : playerA;
        }

        boolean valid(Player p) {
            if (done) return false;
            ServerPlayer o = other(p);
            // The allowed distance is four blocks beyond the range needed to open a trade, so
            // small movement does not end it. With a range of 8, up to 12 blocks is allowed,
            // compared squared against 144.
            int range = SoulConfig.ECON_TRADE_RANGE.get() + 4;
            return p.m_6084_() && o.m_6084_() && !o.m_9232_()
                    && p.m_9236_() == o.m_9236_()
                    && p.m_20280_(o) <= (double) range * range;
        }

        /** Jede Aenderung am Angebot hebt beide Bestaetigungen auf. */
        void changed() {
            if (done) return;
            acceptedA = false;
            acceptedB = false;
            sendState();
        }

        /**
         * Each packet lists the receiver's own amounts and flag first and the partner's second, so
         * the client never needs to know whether it is A or B.
         */
        void sendState() {
            ModNetwork.sendToPlayer(
                    new TradeStatePacket(coinsA, marksA, coinsB, marksB, acceptedA, acceptedB), playerA);
            ModNetwork.sendToPlayer(
                    new TradeStatePacket(coinsB, marksB, coinsA, marksA, acceptedB, acceptedA), playerB);
        }
    }

    // ── Gesuch und Antwort ──────────────────────────────────────────────────

    /** {@code /trade <player>} — sendet ein Handelsgesuch. */
    public static int request(ServerPlayer from, ServerPlayer to) {
        // The checks run in order: trading enabled, not targeting oneself, neither player already
        // trading, then distance. Only the first failure is reported to the sender.
        if (!SoulConfig.ECON_TRADE.get()) {
            Spell.whisper(from, "trade.shadowslave.disabled");
            return 0;
        }
        if (from == to) {
            Spell.whisper(from, "trade.shadowslave.self");
            return 0;
        }
        if (SESSIONS.containsKey(from.m_20148_()) || SESSIONS.containsKey(to.m_20148_())) {
            Spell.whisper(from, "trade.shadowslave.busy");
            return 0;
        }
        if (!near(from, to)) {
            Spell.whisper(from, "trade.shadowslave.too_far", (int) SoulConfig.ECON_TRADE_RANGE.get());
            return 0;
        }
        // The deadline is the sender's level time plus 1200 ticks.
        REQUESTS.put(to.m_20148_(),
                new Request(from.m_20148_(), to.m_20148_(), from.m_284548_().m_46467_() + REQUEST_TICKS));

        // The sender's profile name is embedded in the clickable accept and decline commands, so
        // the answer finds the sender by name.
        String name = from.m_36316_().getName();
        MutableComponent line = Component.m_237110_("trade.shadowslave.asked", from.m_5446_())
                .m_130940_(ChatFormatting.GOLD);
        line.m_130946_(" ").m_7220_(button("trade.shadowslave.accept_button",
                "/trade accept " + name, ChatFormatting.GREEN));
        line.m_130946_(" ").m_7220_(button("trade.shadowslave.decline_button",
                "/trade decline " + name, ChatFormatting.RED));
        to.m_213846_(line);
        to.m_6330_(SoundEvents.f_12211_.m_203334_(), SoundSource.PLAYERS, 0.8F, 1.2F);
        from.m_213846_(Component.m_237110_("trade.shadowslave.sent", to.m_5446_())
                .m_130940_(ChatFormatting.GRAY));
        return 1;
    }

    /**
     * Builds a bold, coloured text that runs the command when clicked and shows that command on
     * hover.
     */
    private static Component button(String key, String command, ChatFormatting color) {
        return Component.m_237115_(key).m_130938_(s -> s
                .m_131140_(color).m_131136_(true)
                .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, command))
                .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, Component.m_237113_(command))));
    }

    /** {@code /trade accept|decline <player>} — beantwortet ein offenes Gesuch. */
    public static int respond(ServerPlayer to, ServerPlayer from, boolean accept) {
        Request r = REQUESTS.get(to.m_20148_());
        // The request must exist, must come from the named player and must not be past its
        // deadline in the target's level time.
        if (r == null || !r.from().equals(from.m_20148_())
                || to.m_284548_().m_46467_() > r.until()) {
            Spell.whisper(to, "trade.shadowslave.no_request");
            return 0;
        }
        // The request is consumed before the busy and distance checks below, so if either fails a
        // new request has to be sent.
        REQUESTS.remove(to.m_20148_());
        if (!accept) {
            from.m_213846_(Component.m_237110_("trade.shadowslave.declined", to.m_5446_())
                    .m_130940_(ChatFormatting.GRAY));
            to.m_213846_(Component.m_237110_("trade.shadowslave.you_declined", from.m_5446_())
                    .m_130940_(ChatFormatting.GRAY));
            return 1;
        }
        // Busy and distance are checked again because either may have changed since the request
        // was sent.
        if (SESSIONS.containsKey(from.m_20148_()) || SESSIONS.containsKey(to.m_20148_())) {
            Spell.whisper(to, "trade.shadowslave.busy");
            return 0;
        }
        if (!near(from, to)) {
            Spell.whisper(to, "trade.shadowslave.too_far", (int) SoulConfig.ECON_TRADE_RANGE.get());
            return 0;
        }
        open(from, to);
        return 1;
    }

    private static boolean near(ServerPlayer from, ServerPlayer to) {
        int range = SoulConfig.ECON_TRADE_RANGE.get();
        return from.m_9236_() == to.m_9236_()
                && from.m_20280_(to) <= (double) range * range
                && from.m_6084_() && to.m_6084_();
    }

    private static void open(ServerPlayer from, ServerPlayer to) {
        // The requester becomes side A. Both UUIDs are registered before either window opens.
        Session s = new Session(from, to);
        SESSIONS.put(from.m_20148_(), s);
        SESSIONS.put(to.m_20148_(), s);
        // Each player gets their own offer as the editable container and the partner's as the
        // display one, so the two screens show the same containers swapped.
        openFor(from, s, s.offerA, s.offerB, to);
        openFor(to, s, s.offerB, s.offerA, from);
        // Sending the initial state lets both clients show zero amounts and no confirmations from
        // the start.
        s.sendState();
    }

    private static void openFor(ServerPlayer sp, Session s,
                                SimpleContainer mine, SimpleContainer theirs, ServerPlayer partner) {
        String name = partner.m_36316_().getName();
        // The partner name is written into the open-screen buffer with a 64-character limit,
        // matching what TradeMenu.client reads.
        NetworkHooks.openScreen(sp, new SimpleMenuProvider(
                        (id, inv, p) -> new TradeMenu(id, inv, mine, theirs, s, name),
                        Component.m_237110_("trade.shadowslave.title", partner.m_5446_())),
                buf -> buf.m_130072_(name, 64));
    }

    /** Setzt das eigene Geldangebot. */
    public static void offer(ServerPlayer sp, long coins, long marks) {
        Session s = SESSIONS.get(sp.m_20148_());
        if (s == null || s.done) return;
        // Nie mehr anbieten als das eigene Guthaben.
        coins = Math.max(0L, Math.min(coins, Wallet.balance(sp, Currency.COINS)));
        marks = Math.max(0L, Math.min(marks, Wallet.balance(sp, Currency.MARKS)));
        if (s.isA(sp)) {
            s.coinsA = coins;
            s.marksA = marks;
        } else {
            s.coinsB = coins;
            s.marksB = marks;
        }
        // A money change clears both confirmations just as an item change does, and resends the
        // state.
        s.changed();
    }

    /** Bestaetigung oder Zuruecknehmen — der Tausch wartet auf beide. */
    public static void accept(ServerPlayer sp) {
        Session s = SESSIONS.get(sp.m_20148_());
        if (s == null || s.done) return;
        // A second call withdraws the player's confirmation. The swap runs only when both flags
        // are true after the toggle.
        if (s.isA(sp)) s.acceptedA = !s.acceptedA;
        else s.acceptedB = !s.acceptedB;
        if (s.acceptedA && s.acceptedB) complete(s);
        else s.sendState();
    }

    private static void complete(Session s) {
        // If either player fails the session's validity check at this point, the trade is
        // cancelled rather than completed.
        if (!s.valid(s.playerA) || !s.valid(s.playerB)) {
            cancel(s, "trade.shadowslave.cancelled", null);
            return;
        }
        // Guthaben erneut pruefen: wer inzwischen ausgegeben hat, hebt beide
        // Bestaetigungen auf.
        if (Wallet.balance(s.playerA, Currency.COINS) < s.coinsA
                || Wallet.balance(s.playerA, Currency.MARKS) < s.marksA
                || Wallet.balance(s.playerB, Currency.COINS) < s.coinsB
                || Wallet.balance(s.playerB, Currency.MARKS) < s.marksB) {
            s.acceptedA = false;
            s.acceptedB = false;
            Spell.whisper(s.playerA, "trade.shadowslave.short");
            Spell.whisper(s.playerB, "trade.shadowslave.short");
            s.sendState();
            return;
        }
        // done is set before any transfer, so the window closes triggered below reach closed,
        // which returns early instead of cancelling the finished trade.
        s.done = true;
        // All four withdrawals run before the deposits, and each player receives the partner's
        // amounts: A's coins and marks go to B, and B's go to A.
        Wallet.take(s.playerA, Currency.COINS, s.coinsA);
        Wallet.take(s.playerA, Currency.MARKS, s.marksA);
        Wallet.take(s.playerB, Currency.COINS, s.coinsB);
        Wallet.take(s.playerB, Currency.MARKS, s.marksB);
        Wallet.add(s.playerB, Currency.COINS, s.coinsA);
        Wallet.add(s.playerB, Currency.MARKS, s.marksA);
        Wallet.add(s.playerA, Currency.COINS, s.coinsB);
        Wallet.add(s.playerA, Currency.MARKS, s.marksB);
        // Items cross over as well: A's offer goes to B and B's offer goes to A.
        handOver(s.offerA, s.playerB);
        handOver(s.offerB, s.playerA);
        // The session is unregistered before the windows close and messages go out.
        end(s);
        for (ServerPlayer p : new ServerPlayer[]{s.playerA, s.playerB}) {
            p.m_6915_();
            p.m_213846_(Component.m_237110_("trade.shadowslave.done", s.other(p).m_5446_())
                    .m_130940_(ChatFormatting.GOLD));
            p.m_6330_(SoundEvents.f_12509_, SoundSource.PLAYERS, 0.8F, 1.2F);
            // Each player gets a quest event for the completed trade.
            Quests.event(p, "player_trade");
        }
    }

    /** Leert ein Angebot ins Inventar des Empfaengers; lebt er nicht, wird es fallen gelassen. */
    private static void handOver(SimpleContainer offer, ServerPlayer to) {
        // Each slot's stack is taken out of the offer container, which leaves the offer empty
        // after the loop.
        for (int i = 0; i < offer.m_6643_(); i++) {
            ItemStack stack = offer.m_8016_(i);
            if (stack.m_41619_()) continue;
            if (!to.m_6084_()) {
                to.m_36176_(stack, false);
            } else {
                to.m_150109_().m_150079_(stack);
            }
        }
    }

    private static void end(Session s) {
        // The two-argument remove only deletes an entry that still points at this session, leaving
        // any other mapping for that UUID untouched.
        SESSIONS.remove(s.playerA.m_20148_(), s);
        SESSIONS.remove(s.playerB.m_20148_(), s);
    }

    /** Bricht den Handel ab; jeder erhaelt sein eigenes Angebot zurueck. */
    private static void cancel(Session s, String why, @Nullable ServerPlayer closing) {
        if (s.done) return;
        s.done = true;
        // On cancel, each player's own offer goes back to them; money was never taken, so nothing
        // else needs to be undone.
        handOver(s.offerA, s.playerA);
        handOver(s.offerB, s.playerB);
        end(s);
        for (ServerPlayer p : new ServerPlayer[]{s.playerA, s.playerB}) {
            // The player whose window is already closing is skipped. The other player's window is
            // closed only if it is still a trade menu, and that close reaches closed, which
            // returns early because done is set.
            if (p != closing && p.f_36096_ instanceof TradeMenu) p.m_6915_();
            if (!p.m_9232_()) {
                p.m_213846_(Component.m_237115_(why).m_130940_(ChatFormatting.GRAY));
            }
        }
    }

    /** Das Fenster wurde geschlossen: der Handel wird abgebrochen. */
    static void closed(ServerPlayer sp, Session s) {
        if (s.done) return;
        // Passing the closing player tells cancel not to close that player's window again.
        cancel(s, "trade.shadowslave.cancelled", sp);
    }

    @Nullable
    public static Session sessionOf(ServerPlayer sp) {
        // Returns null when the player has no open trade.
        return SESSIONS.get(sp.m_20148_());
    }

    // ── Kleines ─────────────────────────────────────────────────────────────

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        // A pending request addressed to the leaving player is dropped.
        REQUESTS.remove(sp.m_20148_());
        Session s = SESSIONS.get(sp.m_20148_());
        // The leaving player is passed as the closing player, so cancel does not close that
        // player's window.
        if (s != null) cancel(s, "trade.shadowslave.cancelled", sp);
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        register(event.getDispatcher());
    }

    private static void register(CommandDispatcher<CommandSourceStack> d) {
        // The literals accept and decline are registered before the bare player argument, giving
        // the forms /trade accept <player>, /trade decline <player> and /trade <player>.
        d.register(Commands.m_82127_("trade")
                .then(Commands.m_82127_("accept")
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .executes(ctx -> respond(ctx.getSource().m_81375_(),
                                        EntityArgument.m_91474_(ctx, "player"), true))))
                .then(Commands.m_82127_("decline")
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .executes(ctx -> respond(ctx.getSource().m_81375_(),
                                        EntityArgument.m_91474_(ctx, "player"), false))))
                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .executes(ctx -> request(ctx.getSource().m_81375_(),
                                EntityArgument.m_91474_(ctx, "player")))));
    }

    private Trades() {
    }
}
