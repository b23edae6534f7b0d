/*
 * Runs server-wide glitch episodes and defines the Spell's Archive arena floor. A server tick
 * handler checks once a second: with no episode running, it may start a random one while players
 * are online and the config allows it. During an episode it sends a line to every online player
 * every five seconds. The static `running` and `until` fields are shared by `start`, `running` and
 * the tick handler. A SILENT episode also sets `Spell.silentUntil`, so `say` and `whisper` drop
 * their lines until it ends.
 */
package com.talnolix.spell;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.talnolix.TalnoLix;
import com.talnolix.arena.ArenaContent;
import com.talnolix.arena.ArenaDef;
import com.talnolix.arena.Arenas;
import com.talnolix.command.AdminCommands;
import com.talnolix.config.SoulConfig;
import com.talnolix.creature.CreatureRank;
import com.talnolix.economy.Wallet;
import com.talnolix.lore.LoreBooks;
import com.talnolix.registry.ModItems;
import com.talnolix.soul.Rank;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Spell Glitches — timed episodes in which the Spell's lines break, repeat or
 * fall silent — and The Spell's Archive, the arena floor whose reward is the
 * answer book and two Divine Soul Shards.
 */
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SpellGlitches {
    /** The persisted tag holding the story flags. */
    public static final String STORY = "shadowslave_spell_story";
    /** The answer lore book. */
    public static final ResourceLocation ANSWER =
            TalnoLix.id("spell/what_the_spell_is");

    /**
     * The current episode kind, or null; one value for the whole server, not per player, and left
     * set until the tick handler sees the end time pass.
     */
    private static Kind running;
    /**
     * Overworld game time at which the current episode ends.
     */
    private static long until;

    /**
     * BROKEN sends garbled system lines, REPEAT sends the same line each time, and SILENT sends
     * none while muting the Spell's voice.
     */
    public enum Kind { BROKEN, REPEAT, SILENT }

    private SpellGlitches() {}

    /** Sets a story flag in the player's persisted data. */
    public static void story(ServerPlayer sp, String flag) {
        // Each missing level is put into its parent before it is fetched, so the flag is written
        // into a tag held by the player's persistent data; flags accumulate and are never cleared
        // here.
        CompoundTag root = sp.getPersistentData();
        if (!root.m_128441_("PlayerPersisted")) {
            root.m_128365_("PlayerPersisted", new CompoundTag());
        }
        CompoundTag per = root.m_128469_("PlayerPersisted");
        if (!per.m_128441_(STORY)) per.m_128365_(STORY, new CompoundTag());
        per.m_128469_(STORY).m_128379_(flag, true);
    }

    /** One broken system line, with some words obfuscated. */
    static MutableComponent broken(RandomSource r) {
        String[] lines = {"You have been chosen.", "Prepare yourself.",
                "You have reached a new rank.", "Your soul grows stronger.",
                "Welcome to the Nightmare Spell."};
        String s = lines[r.m_188503_(lines.length)];
        MutableComponent out = Component.m_237113_("[")
                .m_130940_(ChatFormatting.DARK_AQUA);
        for (String w : s.split(" ")) {
            out.m_7220_(r.m_188503_(3) == 0
                    ? Component.m_237113_(w).m_130940_(ChatFormatting.OBFUSCATED)
                    : Component.m_237113_(w));
            out.m_130946_(" ");
        }
        return out.m_130946_("]");
    }

    /** Begins an episode: 60 seconds, arrival beats, and (SILENT) the silence. */
    public static void start(MinecraftServer server, Kind kind) {
        running = kind;
        // 1200 ticks is 60 seconds at 20 ticks per second, measured on overworld game time;
        // starting while another episode runs replaces it and restarts the timer.
        until = server.m_129783_().m_46467_() + 1200;
        // Only SILENT moves `silentUntil`; the other kinds leave any earlier silence in place.
        if (kind == Kind.SILENT) Spell.silentUntil = until;
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            story(p, "glitch");
            p.m_6330_(SoundEvents.f_11738_, SoundSource.MASTER, 1.0f, 0.5f);
            if (kind == Kind.SILENT) {
                p.m_213846_(Component.m_237115_("spell.shadowslave.glitch_silent")
                        .m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
            }
        }
        TalnoLix.LOGGER.info("Shadow Slave: the Spell glitches ({})", kind);
    }

    /**
     * Both checks matter: `running` can still hold an expired kind until the next tick clears it,
     * and `until` alone is stale after an episode ends.
     */
    public static boolean running(MinecraftServer server) {
        return running != null && server.m_129783_().m_46467_() < until;
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Handles only the END phase, so each server tick is counted once.
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        // Uses the server's tick counter rather than game time, so the once-a-second cadence is
        // unaffected by changes to world time.
        int t = server.m_129921_();
        // Runs once a second.
        if (t % 20 != 5) return;
        RandomSource r = server.m_129783_().m_213780_();

        if (!running(server)) {
            // Clears an expired kind so the switch below never sees a finished episode.
            running = null;
            // A rare chance to start a new episode while players are online.
            if (!server.m_6846_().m_11314_().isEmpty()
                    && SoulConfig.SPELL_GLITCHES.get() && r.m_188503_(6000) == 0) {
                start(server, Kind.values()[r.m_188503_(Kind.values().length)]);
            }
            return;
        }
        // Ticks where t % 100 == 5 are a subset of those where t % 20 == 5, so every fifth check
        // sends a line; for example tick 105 sends and tick 125 does not.
        if (t % 100 != 5) return; // episode lines every 5 seconds
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            // `running` is non-null here because `running(server)` returned true above.
            switch (running) {
                case BROKEN -> p.m_213846_(broken(r));
                case REPEAT -> p.m_213846_(Component
                        .m_237113_("[Prepare yourself.]")
                        .m_130940_(ChatFormatting.DARK_AQUA));
                // SILENT sends nothing here; its silence works through `Spell.silentUntil`.
                default -> { }
            }
        }
    }

    static void flashes(Arenas.Run run, List<ServerPlayer> in) {
        // Titles show only during the first 20 ticks of each 200-tick cycle of the first player's
        // level time: time 4005 gives 5 and passes, while 4025 gives 25 and returns.
        if (in.isEmpty() || in.get(0).m_9236_().m_46467_() % 200 >= 20) return;
        // One random source serves the whole group, but `broken` is called once per player, so
        // players can see different lines.
        RandomSource r = in.get(0).m_217043_();
        for (ServerPlayer p : in) {
            // The timing packet (4 ticks fade in, 26 stay, 10 fade out) is sent before the title
            // and subtitle text.
            p.f_8906_.m_9829_(new ClientboundSetTitlesAnimationPacket(4, 26, 10));
            p.f_8906_.m_9829_(new ClientboundSetTitleTextPacket(broken(r)));
            p.f_8906_.m_9829_(new ClientboundSetSubtitleTextPacket(
                    Component.m_237115_("spell.shadowslave.archive_sub")
                            .m_130940_(ChatFormatting.GRAY)));
        }
    }

    /** Completion: the story flag, two Divine Soul Shards and the answer book. */
    static void reward(ServerPlayer p, Arenas.Run run) {
        story(p, "spells_archive");
        // Unlike `onServerTick` and `start`, this writes a flag for just the finishing player.
        Wallet.give(p, new ItemStack(ModItems.DIVINE_SOUL_SHARD.get(), 2));
        LoreBooks.Book b = LoreBooks.get(ANSWER);
        // The book is given only if `LoreBooks` holds an entry for `ANSWER`; the shards are given
        // either way.
        if (b != null) Wallet.give(p, LoreBooks.stack(b));
    }

    /** The Spell's Archive floor. */
    public static final ArenaDef SPELLS_ARCHIVE = new ArenaDef(
            "spells_archive", 5, Rank.DIVINE, null, CreatureRank.UNHOLY,
            List.of(
                    new ArenaDef.Wave(List.of(TalnoLix.id("frozen_dead"),
                            TalnoLix.id("barrow_wight"),
                            TalnoLix.id("shadow_stalker")), 8, 2),
                    new ArenaDef.Wave(List.of(TalnoLix.id("hollow_seraph"),
                            TalnoLix.id("throne_hound")), 8, 2),
                    new ArenaDef.Wave(List.of(TalnoLix.id("unnamed_shade"),
                            TalnoLix.id("faceless_seraph")), 10, 2)),
            TalnoLix.id("gate_lord"),
            1.4, 10.0, 1.4, 0.5, 24000L,
            Blocks.f_50472_, Blocks.f_50283_, BossEvent.BossBarColor.BLUE,
            SpellGlitches::reward, SpellGlitches::flashes, null);

    @SubscribeEvent
    public static void onAboutToStart(ServerAboutToStartEvent event) {
        // Adding the floor before the server starts makes it part of the arena content from the
        // first load.
        ArenaContent.add(SPELLS_ARCHIVE);
    }

    @SubscribeEvent
    public static void onCommands(RegisterCommandsEvent event) {
        // This command has no permission requirement, unlike the `/ss` tree below, which needs
        // level 2.
        event.getDispatcher().register(Commands.m_82127_("spellarchive")
                .executes(ctx -> {
                    CommandSourceStack source = ctx.getSource();
                    // A null result means the run started; otherwise it is a translation key,
                    // filled with the maximum group size and the minimum rank's name.
                    String why = Arenas.start(source.m_81375_(), SPELLS_ARCHIVE);
                    if (why != null) {
                        source.m_81352_(Component.m_237110_(why,
                                SPELLS_ARCHIVE.maxGroup(),
                                Component.m_237115_(SPELLS_ARCHIVE.minRank().translationKey())));
                        return 0;
                    }
                    return 1;
                }));
        // Admin commands live under /ss.
        AdminCommands.register(event.getDispatcher(),
                Commands.m_82127_("ss").requires(s -> s.m_6761_(2))
                .then(Commands.m_82127_("spell")
                .then(Commands.m_82127_("glitch")
                .then(Commands.m_82129_("kind", StringArgumentType.word())
                .suggests((c, b) -> SharedSuggestionProvider.m_82970_(
                        List.of("broken", "repeat", "silent"), b))
                .executes(ctx -> {
                    try {
                        // The word is uppercased with `Locale.ROOT`, so "silent" maps to SILENT
                        // whatever the server locale; an unknown word makes `valueOf` throw, and
                        // the command returns 0.
                        start(ctx.getSource().m_81377_(), Kind.valueOf(
                                StringArgumentType.getString(ctx, "kind").toUpperCase(Locale.ROOT)));
                        return 1;
                    } catch (IllegalArgumentException e) { return 0; }
                })))));
    }

    /** Sets the answer flag when the answer book is read. */
    public static void read(ServerPlayer sp, ResourceLocation book) {
        // Any other book is ignored; reading the answer book more than once just sets the same
        // flag again.
        if (book.equals(ANSWER)) story(sp, "answer");
    }
}
