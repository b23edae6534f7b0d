/*
 * Builds the built-in arenas as ArenaDef values in a static initializer and stores them by id in
 * ALL, then registers the commands that launch them. The reprise and remnant factories fix the
 * shared tuning numbers for each family and attach the reward callbacks. wave turns short creature
 * names into ids under this mod's namespace. Every launch path goes through start, which looks the
 * id up in ALL, hands the def to Arenas.start and turns a refusal key into an error message. add
 * lets other code put further arenas into the same map, which makes them reachable through /ss
 * arena start.
 */
package com.talnolix.arena;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.talnolix.creature.CreatureRank;
import com.talnolix.economy.Currency;
import com.talnolix.economy.Wallet;
import com.talnolix.registry.ModItems;
import com.talnolix.soul.Rank;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/// The built-in arenas: six Nightmare **Reprises** (1–6) and six **God Remnants**
/// (sun, war, storm, heart, beast, shadow), plus the commands that start them.
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ArenaContent {

    /**
     * Used as an ArenaDef cooldown: reprises take DAY (24000) and remnants take DAY * 3 (72000).
     */
    public static final long DAY = 24000L;

    /**
     * Insertion order is kept, so /ss arena start suggests reprise_1 through reprise_6 first and
     * the remnants after them; putting an existing id again replaces the earlier def.
     */
    public static final Map<String, ArenaDef> ALL = new LinkedHashMap<>();

    static {
        // The twelve ids are reprise_1 to reprise_6 and remnant_ plus a god name; the god names
        // match GODS so that /raid can resolve them.
        for (final ArenaDef d : List.of(
                // Nightmare reprises
                reprise(1, "horned_beast",
                        wave(6, "starving_hound", "shadow_stalker"),
                        wave(8, "starving_hound", "shadow_stalker", "frozen_dead")),
                reprise(2, "barrow_king",
                        wave(6, "carapace_scavenger", "frozen_dead"),
                        wave(8, "barrow_wight", "carapace_scavenger")),
                reprise(3, "frozen_general",
                        wave(6, "barrow_wight", "cliff_gaunt"),
                        wave(8, "frozen_legionnaire", "cliff_gaunt")),
                reprise(4, "carrion_queen",
                        wave(6, "hellhound", "frost_carrion"),
                        wave(8, "frost_carrion", "hoarfang")),
                reprise(5, "unwritten_king",
                        wave(6, "unwritten_scribe", "throne_hound"),
                        wave(8, "hollow_seraph", "throne_hound", "unwritten_scribe")),
                reprise(6, "southern_titan",
                        wave(6, "godspawn", "divine_husk"),
                        wave(8, "godspawn", "divine_husk", "hoarfang")),

                // God remnants, one per entry in GODS
                remnant("sun", "eclipse_tyrant", Blocks.f_50471_, Blocks.f_50613_, BossEvent.BossBarColor.YELLOW,
                        wave(8, "hellhound", "fallen_devil"),
                        wave(10, "fallen_devil", "hellhound_triple"),
                        wave(12, "fallen_devil", "godspawn")),
                remnant("war", "frozen_general", Blocks.f_50222_, Blocks.f_50609_, BossEvent.BossBarColor.RED,
                        wave(8, "frozen_legionnaire"),
                        wave(10, "frozen_legionnaire", "rime_captain"),
                        wave(12, "rime_captain", "divine_husk")),
                remnant("storm", "argent_emperor", Blocks.f_50378_, Blocks.f_50605_, BossEvent.BossBarColor.BLUE,
                        wave(8, "gale_strider", "cliff_gaunt"),
                        wave(10, "gale_strider", "chained_wyrm"),
                        wave(12, "chained_wyrm", "godspawn")),
                remnant("heart", "carrion_queen", Blocks.f_50452_, Blocks.f_50612_, BossEvent.BossBarColor.PINK,
                        wave(8, "frost_carrion", "hoarfang"),
                        wave(10, "hoarfang", "frost_carrion"),
                        wave(12, "hoarfang", "divine_husk")),
                remnant("beast", "horned_beast", Blocks.f_50079_, Blocks.f_50275_, BossEvent.BossBarColor.GREEN,
                        wave(8, "starving_hound", "hellhound"),
                        wave(10, "hellhound_triple", "starving_hound"),
                        wave(12, "hellhound_triple", "throne_hound")),
                remnant("shadow", "vermilion_emperor", Blocks.f_50735_, Blocks.f_50740_, BossEvent.BossBarColor.PURPLE,
                        wave(8, "shadow_stalker", "fog_stalker"),
                        wave(10, "fog_stalker", "shadow_stalker"),
                        wave(12, "fog_stalker", "divine_husk")))) {
            // All ids here are distinct, so none of the twelve overwrites another.
            ALL.put(d.id(), d);
        }
    }

    private ArenaContent() {
    }

    static ResourceLocation ss(final String path) {
        return com.talnolix.TalnoLix.id(path);
    }

    /**
     * The first argument is the count, and perFighter is always 2. Example: wave(6,
     * "starving_hound", "shadow_stalker") gives types [shadowslave:starving_hound,
     * shadowslave:shadow_stalker], count 6, perFighter 2.
     */
    static ArenaDef.Wave wave(final int count, final String... types) {
        return new ArenaDef.Wave(Arrays.stream(types).map(ArenaContent::ss).toList(), count, 2);
    }

    /**
     * Every reward stack from both factories goes through Wallet.give rather than being placed by
     * this class.
     */
    static void give(final ServerPlayer p, final ItemStack s) {
        Wallet.give(p, s);
    }

    /**
     * Positional ArenaDef values for every reprise: maxGroup 5, minRank DIVINE, creature rank
     * UNHOLY, mobHealth 1.6, bossHealth 6.0, damageMult 1.4, perFighter 0.5 and cooldown DAY. The
     * floor, wall and purple bar are fixed, and onSecond and onEnd are null.
     */
    static ArenaDef reprise(final int n, final String boss, final ArenaDef.Wave... waves) {
        return new ArenaDef(
                "reprise_" + n, 5, Rank.DIVINE,
                // Only players holding key `n` may start this reprise; checked live.
                p -> com.talnolix.keys.Keys.has(p, n),
                CreatureRank.UNHOLY,
                List.of(waves), ss(boss), 1.6, 6.0, 1.4, 0.5, DAY,
                Blocks.f_152555_, Blocks.f_152592_, BossEvent.BossBarColor.PURPLE,
                (p, run) -> {
                    // Winning powers up key `n` rather than granting anything new.
                    com.talnolix.keys.Keys.powerUp(p, n);
                    // Two shards go out on every win, on top of the key power-up.
                    give(p, new ItemStack(ModItems.DIVINE_SOUL_SHARD.get(), 2));
                    // This runs after powerUp, so the power it reads back is the value that has
                    // just been raised.
                    p.m_213846_(Component.m_237110_("arena.shadowslave.reprise.powered",
                            com.talnolix.keys.Keys.name(p, n),
                            com.talnolix.keys.Keys.power(p, n)).m_130940_(ChatFormatting.AQUA));
                },
                null, null);
    }

    /// One random piece of the Godslayer set, or an empty stack if that item isn't registered.
    public static ItemStack godslayerPiece(final RandomSource r) {
        // The index drawn from r picks one of these five ids with equal weight.
        final String[] pieces = {"godslayer_helmet", "godslayer_chestplate",
                "godslayer_leggings", "godslayer_boots", "godslayer_blade"};
        final Item it = ForgeRegistries.ITEMS.getValue(ss(pieces[r.m_188503_(pieces.length)]));
        return it == null ? ItemStack.f_41583_ : new ItemStack(it);
    }

    /**
     * Remnant values: maxGroup 10, no admission check beyond rank (allowed is null), mobHealth
     * 2.0, bossHealth 12.0, damageMult 1.6, perFighter 0.4 and cooldown DAY * 3. Floor, wall and
     * bar colour vary by god.
     */
    static ArenaDef remnant(final String god, final String boss, final Block floor, final Block wall,
                            final BossEvent.BossBarColor color, final ArenaDef.Wave... waves) {
        return new ArenaDef(
                "remnant_" + god, 10, Rank.DIVINE, null, CreatureRank.UNHOLY,
                List.of(waves), ss(boss), 2.0, 12.0, 1.6, 0.4, DAY * 3,
                floor, wall, color,
                (p, run) -> {
                    // One random Godslayer piece, never the full set.
                    give(p, godslayerPiece(p.m_217043_()));
                    // The stack size is 1 plus a value drawn from the player's random source.
                    give(p, new ItemStack(ModItems.GOD_REMNANT.get(), 1 + p.m_217043_().m_188503_(2)));
                    give(p, com.talnolix.gathering.Unnamed.book(p.m_217043_()));
                    // The 5000 coins are added straight to the coin balance instead of being given
                    // as an item stack.
                    Wallet.add(p, Currency.COINS, 5000L);
                },
                null, null);
    }

    /**
     * Same-id rule as the static block: add with id "reprise_1" replaces the built-in reprise_1.
     */
    public static void add(final ArenaDef d) {
        ALL.put(d.id(), d);
    }

    /// Shared by `/reprise <1-6>`, `/raid <god>` and `/ss arena start`: reports the
    /// [Arenas#start] refusal message to the caller.
    static int start(final CommandSourceStack src, final String id) throws CommandSyntaxException {
        final ServerPlayer sp = src.m_81375_();
        final ArenaDef def = ALL.get(id);
        // An id with no def is reported and returns 0; for example, /raid moon reaches this point
        // because word() accepts any word.
        if (def == null) {
            src.m_81352_(Component.m_237115_("arena.shadowslave.unknown"));
            return 0;
        }
        // A null result means the run started; otherwise the result is a translation key for the
        // reason it was refused.
        final String why = Arenas.start(sp, def);
        if (why != null) {
            // the refusal key is filled with the group size and the minimum rank's name
            src.m_81352_(Component.m_237110_(why, def.maxGroup(),
                    Component.m_237115_(def.minRank().translationKey())));
            // Both failures return 0 so the command reports failure, while 1 marks success.
            return 0;
        }
        return 1;
    }

    // The god names accepted by /raid.
    public static final String[] GODS = {"sun", "war", "storm", "heart", "beast", "shadow"};

    /**
     * Runs on the FORGE bus through the class annotation whenever commands are registered; it adds
     * /reprise, /raid and /arena leave, and passes the /ss subtree on.
     */
    @SubscribeEvent
    public static void onCommands(final RegisterCommandsEvent event) {
        // integer(1, 6) makes the parser reject other numbers before start runs, so only reprise_1
        // to reprise_6 can be requested here.
        event.getDispatcher().register(Commands.m_82127_("reprise")
                .then(Commands.m_82129_("nightmare", IntegerArgumentType.integer(1, 6))
                        .executes(ctx -> start(ctx.getSource(),
                                "reprise_" + IntegerArgumentType.getInteger(ctx, "nightmare")))));
        // Suggestions list only GODS, but any other word is still passed on and ends in the
        // unknown-arena message.
        event.getDispatcher().register(Commands.m_82127_("raid")
                .then(Commands.m_82129_("god", StringArgumentType.word())
                        .suggests((ctx, sb) -> SharedSuggestionProvider.m_82967_(GODS, sb))
                        .executes(ctx -> start(ctx.getSource(),
                                "remnant_" + StringArgumentType.getString(ctx, "god")))));
        event.getDispatcher().register(Commands.m_82127_("arena")
                .then(Commands.m_82127_("leave").executes(ctx -> {
                    Arenas.leave(ctx.getSource().m_81375_());
                    return 1;
                })));
        // The ss node is given to AdminCommands.register instead of being registered here. Its
        // start subcommand accepts any key in ALL, including ids put there through add.
        com.talnolix.command.AdminCommands.register(event.getDispatcher(),
                Commands.m_82127_("ss").requires(s -> s.m_6761_(2))
                        .then(Commands.m_82127_("arena")
                                .then(Commands.m_82127_("stop").executes(ctx -> {
                                    // Stops every running arena on the source's server; nothing
                                    // here checks whether any arena is active.
                                    Arenas.stopAll(ctx.getSource().m_81377_());
                                    return 1;
                                }))
                                .then(Commands.m_82127_("start")
                                        .then(Commands.m_82129_("id", StringArgumentType.word())
                                                .suggests((ctx, sb) -> SharedSuggestionProvider.m_82970_(ALL.keySet(), sb))
                                                .executes(ctx -> start(ctx.getSource(),
                                                        StringArgumentType.getString(ctx, "id")))))));
    }
}
