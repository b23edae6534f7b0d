/*
 * Connects lore books to the game: it registers the lore-book loot modifier codec, adds the
 * LoreBooks data as a reload listener, records reading when a player uses a book, and builds the
 * /lore commands. Per-player progress lives in LoreBooks under two id sets:
 * "shadowslave_lore_seen" grows on every use, while "shadowslave_lore_read" gates the once-only
 * effects and feeds the counts the commands show. The loot modifier entry appears only after
 * register(IEventBus) has handed LOOT_MODIFIERS to the mod bus. The static @SubscribeEvent methods
 * are picked up through the EventBusSubscriber annotation.
 */
package com.talnolix.lore;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.serialization.Codec;
import com.talnolix.booktwo.NameWords;
import com.talnolix.command.AdminCommands;
import com.talnolix.oblivion.Oblivion;
import com.talnolix.spell.SpellGlitches;
import com.talnolix.unknown.Madness;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.loot.IGlobalLootModifier;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

@Mod.EventBusSubscriber(modid = "shadowslave")
public final class LoreEvents {

    private LoreEvents() {}

    /**
     * Holds global loot modifier codecs under the "shadowslave" namespace; nothing in it is
     * registered until register(modBus) attaches it to the mod bus.
     */
    public static final DeferredRegister<Codec<? extends IGlobalLootModifier>> LOOT_MODIFIERS =
            DeferredRegister.create(ForgeRegistries.Keys.GLOBAL_LOOT_MODIFIER_SERIALIZERS, "shadowslave");
    /**
     * The supplier is deferred, so LoreBookModifier.CODEC is read only when the registry event
     * fires.
     */
    public static final RegistryObject<Codec<LoreBookModifier>> LORE_BOOKS =
            LOOT_MODIFIERS.register("lore_books", () -> LoreBookModifier.CODEC);

    /**
     * Until this runs, LORE_BOOKS cannot resolve to a registered codec.
     */
    public static void register(IEventBus modBus) {
        LOOT_MODIFIERS.register(modBus);
    }

    @SubscribeEvent
    public static void onReload(AddReloadListenerEvent event) {
        // LoreBooks.INSTANCE is re-added on each reload event, so the book set that get and all
        // read comes from the latest data reload.
        event.addListener(LoreBooks.INSTANCE);
    }

    @SubscribeEvent
    public static void onUse(PlayerInteractEvent.RightClickItem event) {
        // Anything that isn't a ServerPlayer returns here, so every state change below happens
        // only on the server side.
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;

        // A null id means the held stack is not a lore book; a non-null id without a loaded book
        // also stops at the next check.
        ResourceLocation id = LoreBooks.idOf(event.getItemStack());
        if (id == null) return;

        LoreBooks.Book book = LoreBooks.get(id);
        if (book == null) return;

        // Record discovery.
        LoreBooks.add(sp, "shadowslave_lore_seen", id);
        // Only some books carry madness.
        if (LoreBooks.madness(id) > 0) {
            // Only a positive madness value is applied; zero or negative values add nothing.
            Madness.add(sp, LoreBooks.madness(id));
        }

        // These two calls run on every use, rereads included, because they come before the
        // first-read check.
        Oblivion.read(sp, id);
        SpellGlitches.read(sp, id);

        // The knowledge counts only the first time.
        if (!LoreBooks.add(sp, "shadowslave_lore_read", id)) return;

        // Reached once per player and book, because add returned true only for an id not yet in
        // the read set.
        NameWords.loreRead(sp, id);

        // The count is taken after the add, so it includes this book: with 12 books loaded and
        // this the fifth new one, the message shows 5 of 12.
        int read = LoreBooks.readCount(sp);
        int total = LoreBooks.all().size();
        sp.m_213846_(Component.m_237110_("lore.shadowslave.recorded",
                book.title(), read, total).m_130940_(ChatFormatting.DARK_AQUA));
        sp.m_9236_().m_5594_(null, sp.m_20183_(), SoundEvents.f_11713_,
                SoundSource.PLAYERS, 1.0F, 0.8F);

        // Equality holds only on the read that reaches the loaded total; later rereads leave
        // earlier at the add check, so this message is sent at most once per completion.
        if (read == total) {
            sp.m_213846_(Component.m_237115_("lore.shadowslave.all_found")
                    .m_130940_(ChatFormatting.DARK_PURPLE));
        }
    }

    @SubscribeEvent
    public static void onCommands(RegisterCommandsEvent event) {
        register(event.getDispatcher());
    }

    /**
     * The bare /lore form lists the caller's own progress; every other branch carries the same
     * requires check with argument 2.
     */
    private static void register(CommandDispatcher<CommandSourceStack> d) {
        d.register(Commands.m_82127_("lore")
                .executes(c -> list(c, c.getSource().m_81375_()))
                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .requires(s -> s.m_6761_(2))
                        .executes(c -> list(c, EntityArgument.m_91474_(c, "player"))))
                .then(Commands.m_82127_("give")
                        .requires(s -> s.m_6761_(2))
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .then(Commands.m_82129_("book", ResourceLocationArgument.m_106984_())
                                        .suggests((c, b) -> SharedSuggestionProvider.m_82957_(
                                                LoreBooks.all().stream().map(LoreBooks.Book::id), b))
                                        .executes(LoreEvents::give))))
                .then(giveAll(Commands.m_82127_("giveall")))
                .then(Commands.m_82127_("reset")
                        .requires(s -> s.m_6761_(2))
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .executes(c -> {
                                    // Clears the player's stored progress through LoreBooks.clear
                                    // and reports it with the player's name.
                                    ServerPlayer p = EntityArgument.m_91474_(c, "player");
                                    LoreBooks.clear(p);
                                    c.getSource().m_288197_(() ->
                                            Component.m_237110_("lore.shadowslave.reset", p.m_5446_()), true);
                                    return 1;
                                })))
                .then(Commands.m_82127_("books")
                        .requires(s -> s.m_6761_(2))
                        .executes(c -> {
                            // One line per loaded book: id, quoted title, areas, "w" plus weight,
                            // and "since" only when that field is non-empty; the book count is the
                            // command result.
                            for (LoreBooks.Book b : LoreBooks.all()) {
                                c.getSource().m_288197_(() -> Component.m_237113_(
                                        b.id() + "  \"" + b.title() + "\"  " + b.areas()
                                                + "  w" + b.weight()
                                                + (b.since().isEmpty() ? "" : "  since " + b.since())), false);
                            }
                            return LoreBooks.all().size();
                        })));

        // `/ss lore giveall` as an admin command.
        AdminCommands.register(d, Commands.m_82127_("ss")
                .requires(s -> s.m_6761_(2))
                .then(Commands.m_82127_("lore").then(giveAll(Commands.m_82127_("giveall")))));
    }

    /** `giveall [<players> [<namespace>]]` — every loaded lore book, to the given players. */
    private static LiteralArgumentBuilder<CommandSourceStack> giveAll(
            LiteralArgumentBuilder<CommandSourceStack> node) {
        // Three forms: no arguments gives to the caller, "players" gives to each chosen player,
        // and "from" limits the books to those whose id part equals it. The builder is called once
        // per parent, so /lore and /ss lore each get their own node tree.
        return node
                .requires(s -> s.m_6761_(2))
                .executes(c -> giveAll(c, List.of(c.getSource().m_81375_()), null))
                .then(Commands.m_82129_("players", EntityArgument.m_91470_())
                        .executes(c -> giveAll(c, EntityArgument.m_91477_(c, "players"), null))
                        .then(Commands.m_82129_("from", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.m_82981_(
                                        LoreBooks.all().stream().map(bk -> bk.id().m_135827_()).distinct(), b))
                                .executes(c -> giveAll(c, EntityArgument.m_91477_(c, "players"),
                                        StringArgumentType.getString(c, "from")))));
    }

    /** Every loaded lore book to every player, in a deterministic order; what doesn't fit is dropped. */
    private static int giveAll(CommandContext<CommandSourceStack> c,
                               Collection<ServerPlayer> players, @Nullable String from) {
        // A null from keeps every loaded book.
        List<LoreBooks.Book> books = new ArrayList<>();
        for (LoreBooks.Book b : LoreBooks.all()) {
            if (from == null || b.id().m_135827_().equals(from)) books.add(b);
        }
        // Sorting by both id parts fixes the hand-out order no matter how LoreBooks.all()
        // iterates: a:b comes before a:c, and a:c before b:a.
        books.sort(Comparator.comparing((LoreBooks.Book b) -> b.id().m_135827_())
                .thenComparing(b -> b.id().m_135815_()));
        // An empty selection sends an error and returns 0, with a separate message when a from
        // filter matched nothing.
        if (books.isEmpty()) {
            c.getSource().m_81352_(from == null
                    ? Component.m_264568_("lore.shadowslave.giveall.none", "There are no lore books loaded")
                    : Component.m_264642_("lore.shadowslave.giveall.none_from", "There are no lore books from %s",
                            from));
            return 0;
        }
        // given counts every book handed over, dropped ones included: 2 players and 10 books give
        // 20 whatever was dropped.
        int given = 0;
        for (ServerPlayer p : players) {
            int dropped = 0;
            for (LoreBooks.Book b : books) {
                // A new stack is built for each player and book instead of being reused between
                // them.
                ItemStack stack = LoreBooks.stack(b);
                // When the first call returns false, the stack goes to the second call instead and
                // counts as dropped.
                if (!p.m_150109_().m_36054_(stack)) {
                    p.m_36176_(stack, false);
                    dropped++;
                }
            }
            given += books.size();
            // Effectively final copies of the loop values for the feedback lambda.
            int n = books.size();
            int d = dropped;
            c.getSource().m_288197_(() -> d == 0
                    ? Component.m_264642_("lore.shadowslave.giveall", "Gave %1$s lore books to %2$s",
                            n, p.m_5446_())
                    : Component.m_264642_("lore.shadowslave.giveall.dropped",
                            "Gave %1$s lore books to %2$s (%3$s didn't fit and were dropped at their feet)",
                            n, p.m_5446_(), d), true);
        }
        return given;
    }

    /**
     * Gives one named book to one player.
     */
    private static int give(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer p = EntityArgument.m_91474_(c, "player");
        ResourceLocation id = ResourceLocationArgument.m_107011_(c, "book");
        LoreBooks.Book b = LoreBooks.get(id);
        // An id with no loaded book reports an error and returns 0.
        if (b == null) {
            c.getSource().m_81352_(Component.m_237110_("lore.shadowslave.no_book", id.toString()));
            return 0;
        }
        ItemStack stack = LoreBooks.stack(b);
        // Same fallback as giveAll, but the dropped case gets no separate message.
        if (!p.m_150109_().m_36054_(stack)) p.m_36176_(stack, false);
        c.getSource().m_288197_(() -> Component.m_237110_("lore.shadowslave.given", b.title(), p.m_5446_()), true);
        return 1;
    }

    /**
     * Returns the player's read count as the command result.
     */
    private static int list(CommandContext<CommandSourceStack> c, ServerPlayer p) {
        // Ids are stored as strings, so each book is matched with b.id().toString().
        Set<String> read = LoreBooks.ids(p, "shadowslave_lore_read");
        int total = LoreBooks.all().size();
        int n = LoreBooks.readCount(p);
        c.getSource().m_288197_(() -> Component.m_237110_("lore.shadowslave.list.header",
                p.m_5446_(), n, total).m_130940_(ChatFormatting.DARK_AQUA), false);

        // Found books grouped by their first area; unfound ones only counted.
        Map<String, List<LoreBooks.Book>> byArea = new LinkedHashMap<>();
        Map<String, Integer> missing = new LinkedHashMap<>();
        for (LoreBooks.Book b : LoreBooks.all()) {
            // Expects every book to have at least one area; a book is filed only under the first
            // area its areas collection yields.
            String area = b.areas().iterator().next();
            if (read.contains(b.id().toString())) {
                byArea.computeIfAbsent(area, k -> new ArrayList<>()).add(b);
            } else {
                missing.merge(area, 1, Integer::sum);
            }
        }
        // Areas with found books come first, in the order their first found book appears, then
        // areas with only unfound books. Example: A (area x, read), B (area y, unread), C (area x,
        // unread) gives line x "A" plus one unfound, then line y with one unfound and no titles.
        Set<String> areas = new LinkedHashSet<>(byArea.keySet());
        areas.addAll(missing.keySet());

        for (String area : areas) {
            List<LoreBooks.Book> got = byArea.getOrDefault(area, List.of());
            int left = missing.getOrDefault(area, 0);
            MutableComponent line = Component.m_237113_("  ")
                    .m_7220_(areaName(area).m_6881_().m_130940_(ChatFormatting.GRAY))
                    .m_7220_(Component.m_237113_(": "));
            // Titles are separated by commas, with none before the first.
            for (int i = 0; i < got.size(); i++) {
                if (i > 0) line.m_7220_(Component.m_237113_(", "));
                line.m_7220_(Component.m_237113_(got.get(i).title()).m_130940_(ChatFormatting.WHITE));
            }
            if (left > 0) {
                // The separator is added only when titles come before the unfound count.
                if (!got.isEmpty()) line.m_7220_(Component.m_237113_(", "));
                line.m_7220_(Component.m_237110_("lore.shadowslave.list.unfound", left)
                        .m_130940_(ChatFormatting.DARK_GRAY));
            }
            c.getSource().m_288197_(() -> line, false);
        }
        return n;
    }

    /** Display name of an area token; the wildcard and boss areas get their own keys. */
    private static Component areaName(String area) {
        // "*" and any "boss:" token each get one fixed key. Other tokens become "lore.area." with
        // colons turned into dots, so "minecraft:plains" becomes lore.area.minecraft.plains.
        if ("*".equals(area)) return Component.m_237115_("lore.shadowslave.area.anywhere");
        if (area.startsWith("boss:")) return Component.m_237115_("lore.shadowslave.area.boss");
        return Component.m_237115_("lore.area." + area.replace(':', '.'));
    }
}
