/*
 * Keeps two per-player currency balances in the capability data and moves money between those
 * balances, item stacks and other players. Every balance change goes through add or take, which
 * both write through set, so each stored balance stays between 0 and MAX. Currency items enter the
 * balance on pickup, through the deposit paths and in a one-time login sweep. They leave only
 * through withdraw, which debits the balance before it builds the item stacks. The /wallet and
 * /pay commands registered at the end wrap these methods and report the results in chat.
 */
package com.talnolix.economy;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.talnolix.config.SoulConfig;
import com.talnolix.notice.Notices;
import com.talnolix.registry.ModItems;
import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;
import com.talnolix.spell.Spell;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.player.EntityItemPickupEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * Per-player currency balances, kept in the {@code SoulData} capability.
 *
 * <p>Currency items picked up are credited straight to the balance; items are
 * only handed out again on an explicit withdraw ({@code /wallet withdraw}).
 * Players can pay each other from balance to balance with {@code /pay}.
 */
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class Wallet {

    /**
     * Only static members exist here, so no instance is ever created.
     */
    private Wallet() {}

    /** Hard cap per currency. */
    public static final long MAX = 1_000_000_000_000L;

    /** Most that can be withdrawn as items at once. */
    private static final int MAX_WITHDRAW = 6 * 384;

    // ---- queries ----------------------------------------------------------------

    public static long balance(SoulData data, Currency currency) {
        // Any value other than COINS is read from the marks field; set splits the currencies the
        // same way.
        return currency == Currency.COINS ? data.getCoins() : data.getMarks();
    }

    /** Balance of the given player, or 0 when the capability is missing. */
    public static long balance(ServerPlayer player, Currency currency) {
        return SoulDataHelper.get(player).map(d -> balance(d, currency)).orElse(0L);
    }

    private static void set(SoulData data, Currency currency, long amount) {
        // Clamping examples: a balance of 999,999,999,990 plus 50 stores exactly MAX
        // (1,000,000,000,000), and the excess is discarded rather than kept anywhere; a negative
        // result stores 0.
        long clamped = Math.max(0, Math.min(MAX, amount));
        if (currency == Currency.COINS) {
            data.setCoins(clamped);
        } else {
            data.setMarks(clamped);
        }
    }

    // ---- balance changes --------------------------------------------------------

    /** Credit the balance; non-positive amounts are ignored. */
    public static void add(ServerPlayer player, Currency currency, long amount) {
        // Without this guard, a negative amount would lower the balance by the back door,
        // bypassing the shortfall check in take.
        if (amount <= 0) {
            return;
        }
        // The sum may pass MAX; set clamps it, so anything above the cap is lost.
        SoulDataHelper.modify(player, d -> set(d, currency, balance(d, currency) + amount));
    }

    /**
     * Subtract from the balance, failing without taking when short. Returns false
     * (and changes nothing) when the balance cannot cover the full amount.
     */
    public static boolean take(ServerPlayer player, Currency currency, long amount) {
        // Non-positive amounts report success without touching the balance, so a caller that
        // treats true as paid gets that result for free.
        if (amount <= 0) {
            return true;
        }
        SoulData data = SoulDataHelper.get(player).orElse(null);
        // Missing data counts as short; this check is what keeps the subtraction below from ever
        // going negative.
        if (data == null || balance(data, currency) < amount) {
            return false;
        }
        // The balance is read again inside modify instead of reusing the value checked above.
        SoulDataHelper.modify(player, d -> set(d, currency, balance(d, currency) - amount));
        return true;
    }

    // ---- the physical boundary --------------------------------------------------

    /** The currency an item represents, or null when it is not money. */
    @Nullable
    public static Currency currencyOf(ItemStack stack) {
        if (stack.m_41619_()) {
            return null;
        }
        // Only these two mod items count as money; every other item falls through to null.
        if (stack.m_150930_(ModItems.FATE_WEAVE_COIN.get())) {
            return Currency.COINS;
        }
        if (stack.m_150930_(ModItems.CLAN_MARK.get())) {
            return Currency.MARKS;
        }
        return null;
    }

    /** Hand a stack to a player: straight into the balance when it is money,
     * into the inventory (or dropped when full) otherwise. */
    public static void give(ServerPlayer player, ItemStack stack) {
        Currency currency = currencyOf(stack);
        if (currency != null) {
            // The credit uses the stack's count alone; this method does not change the stack it
            // was given.
            add(player, currency, stack.m_41613_());
        } else if (!stack.m_41619_() && !player.m_150109_().m_36054_(stack)) {
            player.m_36176_(stack, false);
        }
    }

    /** Deposit a whole stack of held currency straight into the balance. */
    public static void depositStack(ServerPlayer player, ItemStack stack) {
        Currency currency = currencyOf(stack);
        if (currency == null) {
            return;
        }
        // The count is saved before the stack is changed on the next line, because the credit must
        // use the original count.
        int count = stack.m_41613_();
        stack.m_41764_(0);
        add(player, currency, count);
        player.m_6330_(SoundEvents.f_12019_, SoundSource.PLAYERS, 0.4f, 1.4f);
        player.m_5661_(
                Component.m_237110_("wallet.shadowslave.deposited", currency.amount(count))
                        .m_130940_(ChatFormatting.GOLD), true);
    }

    /** Deposit every coin and mark in the inventory. Returns the total banked. */
    public static long depositAll(ServerPlayer player) {
        var inv = player.m_150109_();
        // Accumulate locally and apply both currencies in a single modify.
        long coins = 0;
        long marks = 0;
        // Every slot index up to the size the inventory reports is visited, and each money slot is
        // replaced once it is counted, so no stack is credited twice.
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack stack = inv.m_8020_(i);
            Currency currency = currencyOf(stack);
            if (currency != null) {
                if (currency == Currency.COINS) {
                    coins += stack.m_41613_();
                } else {
                    marks += stack.m_41613_();
                }
                inv.m_6836_(i, ItemStack.f_41583_);
            }
        }
        // Effectively final copies are needed because the lambda below captures them.
        long finalCoins = coins;
        long finalMarks = marks;
        // When nothing is found, both the write and the sound are skipped, and 0 is returned.
        if (finalCoins + finalMarks > 0) {
            SoulDataHelper.modify(player, d -> {
                set(d, Currency.COINS, d.getCoins() + finalCoins);
                set(d, Currency.MARKS, d.getMarks() + finalMarks);
            });
            player.m_6330_(SoundEvents.f_12019_, SoundSource.PLAYERS, 0.5f, 1.2f);
        }
        // The return adds the two currencies together, e.g. 30 coins and 5 marks give 35.
        return finalCoins + finalMarks;
    }

    /** Withdraw into the inventory. Returns the amount actually drawn. */
    public static long withdraw(ServerPlayer player, Currency currency, long amount) {
        // MAX_WITHDRAW is 2304; asking for 5000 with a balance of 1000 gives min(5000, 2304) =
        // 2304, then min(2304, 1000) = 1000.
        long withdrawable = Math.min(Math.min(amount, MAX_WITHDRAW), balance(player, currency));
        // take checks the balance again, and if it fails no items are created.
        if (withdrawable <= 0 || !take(player, currency, withdrawable)) {
            return 0;
        }
        long left = withdrawable;
        // Items are built in stacks of at most 64, so the int cast cannot overflow; 1000 becomes
        // fifteen stacks of 64 (960) and one stack of 40.
        while (left > 0) {
            ItemStack stack = new ItemStack(currency.item(), (int) Math.min(64, left));
            left -= stack.m_41613_();
            // A stack the inventory does not accept goes to the same fallback that give uses.
            if (!player.m_150109_().m_36054_(stack)) {
                player.m_36176_(stack, false);
            }
        }
        player.m_6330_(SoundEvents.f_12019_, SoundSource.PLAYERS, 0.5f, 0.9f);
        return withdrawable;
    }

    /**
     * One player pays another, balance to balance. Returns false when paying is
     * disabled, the target is the sender, the amount is not positive, or the
     * sender cannot cover it.
     */
    public static boolean pay(ServerPlayer from, ServerPlayer to, Currency currency, long amount) {
        // The config check runs first, so a disabled setting answers even a self-payment with the
        // disabled message.
        if (!SoulConfig.ECON_PAY.get()) {
            Spell.whisper(from, "wallet.shadowslave.pay.disabled");
            return false;
        }
        // These cases send no message here; payCmd reports self-payment, and its argument already
        // requires at least 1.
        if (from == to || amount <= 0) {
            return false;
        }
        // The sender is debited before the receiver is credited, so a failed take leaves both
        // balances unchanged.
        if (!take(from, currency, amount)) {
            Spell.whisper(from, "wallet.shadowslave.short", currency.title());
            return false;
        }
        add(to, currency, amount);
        from.m_213846_(Component.m_237110_("wallet.shadowslave.paid",
                currency.amount(amount), to.m_5446_()).m_130940_(ChatFormatting.GOLD));
        to.m_213846_(Component.m_237110_("wallet.shadowslave.received",
                currency.amount(amount), from.m_5446_()).m_130940_(ChatFormatting.GOLD));
        to.m_6330_(SoundEvents.f_11871_, SoundSource.PLAYERS, 0.8f, 1.1f);
        Notices.payment(to, currency, amount, from.m_5446_());
        return true;
    }

    // ---- pickup -----------------------------------------------------------------

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onPickup(EntityItemPickupEvent event) {
        // Any other entity is left to the normal pickup handling.
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        ItemEntity item = event.getItem();
        Currency currency = currencyOf(item.m_32055_());
        // Both the money check and the state check on the entity must pass before anything is
        // credited.
        if (currency == null || !item.m_6084_()) {
            return;
        }
        // Play the pickup animation, remove the entity and credit the balance
        // instead of moving the items into the inventory.
        int count = item.m_32055_().m_41613_();
        player.m_7938_(item, count);
        item.m_146870_();
        add(player, currency, count);
        player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SoundEvents.f_12019_, SoundSource.PLAYERS, 0.2f,
                ((player.m_217043_().m_188501_() - player.m_217043_().m_188501_()) * 1.4f) + 2.0f);
        // The handler runs at HIGH priority, and cancelling here stops the normal pickup from also
        // putting the same items in the inventory.
        event.setCanceled(true);
    }

    // ---- the one-time migration -------------------------------------------------

    /**
     * Once per player, sweeps held {@code clan_mark} items from the inventory
     * into the balance and marks the wallet as migrated.
     */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        SoulData data = SoulDataHelper.get(player).orElse(null);
        // The flag makes the sweep run once per player; when the capability is missing, the method
        // returns without setting anything.
        if (data == null || data.isWalletMigrated()) {
            return;
        }
        var inv = player.m_150109_();
        long marks = 0;
        for (int i = 0; i < inv.m_6643_(); i++) {
            // Only clan marks are swept, so coins stay in the inventory.
            if (inv.m_8020_(i).m_150930_(ModItems.CLAN_MARK.get())) {
                marks += inv.m_8020_(i).m_41613_();
                inv.m_6836_(i, ItemStack.f_41583_);
            }
        }
        long migratedMarks = marks;
        // The flag is set even when no marks were found, so later logins skip the sweep.
        SoulDataHelper.modify(player, d -> {
            d.setWalletMigrated(true);
            set(d, Currency.MARKS, d.getMarks() + migratedMarks);
        });
        // The chat message appears only when something was actually moved.
        if (marks > 0) {
            player.m_213846_(Component.m_237110_("wallet.shadowslave.migrated",
                    Currency.MARKS.amount(marks)).m_130940_(ChatFormatting.GOLD));
        }
    }

    // ---- commands ---------------------------------------------------------------

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        register(event.getDispatcher());
    }

    private static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The tree is /wallet (show), /wallet deposit, and /wallet withdraw <amount>
        // [coins|marks]; coins are used when no currency word is given, and the amount must be at
        // least 1.
        dispatcher.register(Commands.m_82127_("wallet")
                .executes(ctx -> show(ctx.getSource().m_81375_()))
                .then(Commands.m_82127_("deposit")
                        .executes(ctx -> {
                            ServerPlayer player = ctx.getSource().m_81375_();
                            long total = depositAll(player);
                            player.m_213846_(Component.m_237110_(
                                    "wallet.shadowslave.deposited_all", total).m_130940_(ChatFormatting.GOLD));
                            // The total is a long, so it is capped at Integer.MAX_VALUE for the
                            // command's int result.
                            return (int) Math.min(Integer.MAX_VALUE, total);
                        }))
                .then(Commands.m_82127_("withdraw")
                        .then(Commands.m_82129_("amount", IntegerArgumentType.integer(1))
                                .executes(ctx -> withdrawCmd(ctx, Currency.COINS))
                                .then(Commands.m_82127_("coins")
                                        .executes(ctx -> withdrawCmd(ctx, Currency.COINS)))
                                .then(Commands.m_82127_("marks")
                                        .executes(ctx -> withdrawCmd(ctx, Currency.MARKS))))));
        // The tree is /pay <player> <amount> [coins|marks], with coins as the default and an
        // amount of at least 1.
        dispatcher.register(Commands.m_82127_("pay")
                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .then(Commands.m_82129_("amount", IntegerArgumentType.integer(1))
                                .executes(ctx -> payCmd(ctx, Currency.COINS))
                                .then(Commands.m_82127_("coins")
                                        .executes(ctx -> payCmd(ctx, Currency.COINS)))
                                .then(Commands.m_82127_("marks")
                                        .executes(ctx -> payCmd(ctx, Currency.MARKS))))));
    }

    private static int show(ServerPlayer player) {
        player.m_213846_(Component.m_237110_("wallet.shadowslave.show",
                Currency.COINS.amount(balance(player, Currency.COINS)),
                Currency.MARKS.amount(balance(player, Currency.MARKS)))
                .m_130940_(ChatFormatting.GOLD));
        // The command always counts as one success.
        return 1;
    }

    private static int withdrawCmd(CommandContext<CommandSourceStack> ctx, Currency currency)
            throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().m_81375_();
        // The int argument is widened to long and is at least 1.
        long amount = IntegerArgumentType.getInteger(ctx, "amount");
        long drawn = withdraw(player, currency, amount);
        // A result of 0 covers both an empty balance and a failed take, and either one gets the
        // shortfall message.
        if (drawn <= 0) {
            Spell.whisper(player, "wallet.shadowslave.short", currency.title());
        } else {
            player.m_213846_(Component.m_237110_("wallet.shadowslave.withdrawn",
                    currency.amount(drawn)).m_130940_(ChatFormatting.GOLD));
        }
        // The result is at most 2304, so it always fits in an int.
        return (int) drawn;
    }

    private static int payCmd(CommandContext<CommandSourceStack> ctx, Currency currency)
            throws CommandSyntaxException {
        ServerPlayer from = ctx.getSource().m_81375_();
        ServerPlayer to = EntityArgument.m_91474_(ctx, "player");
        // Self-payment is caught here only to give it its own message; pay would otherwise return
        // false silently.
        if (from == to) {
            Spell.whisper(from, "wallet.shadowslave.pay.self");
            return 0;
        }
        long amount = IntegerArgumentType.getInteger(ctx, "amount");
        // Disabled-payment and shortfall messages come from pay itself, so this line only maps the
        // result to 1 or 0.
        return pay(from, to, currency, amount) ? 1 : 0;
    }
}
