/*
 * Keeps a config list of per-player aspect locks stored as "uuid=aspect" strings, and exposes it
 * through a permission-gated /fixedaspect command and a panel packet. Reads go through entries(),
 * which parses the list raw so unrecognised aspects still show up. set and clear both funnel into
 * assign, which clears a conflicting second-aspect choice, rewrites the config via write, and then
 * reports to the command source and the player. For a set on an online player, assign calls
 * FixedAspects.enforce right after writing and checks the result to pick its message. The config
 * list is the only shared state; it is re-read on every call and written back in full on every
 * change.
 */
package com.talnolix.aspect;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.talnolix.config.SoulConfig;
import com.talnolix.network.FixedAspectStatePacket;
import com.talnolix.network.ModNetwork;
import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;
import com.talnolix.spell.Spell;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.GameProfileArgument;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.GameProfileCache;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * Aspect'i sabitlenmiş oyuncular ({@code fixed_aspects}) ve bunları okuyan,
 * veren, kaldıran {@code /fixedaspect} komutu.
 */
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class FixedAspectAdmin {

    /** Komut ve panel için gereken yetki seviyesi. */
    public static final int PERMISSION = 2;

    /**
     * Thrown by set before any player is handled, so an unknown aspect id changes nothing for any
     * of the named players.
     */
    private static final SimpleCommandExceptionType UNKNOWN_ASPECT =
            new SimpleCommandExceptionType(Component.m_237115_("commands.shadowslave.error.unknown_aspect"));

    private FixedAspectAdmin() {
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        register(event.getDispatcher());
    }

    /**
     * One permission requirement on the root covers every subcommand. The bare command and gui
     * both run openScreen, and only set's aspect argument gets suggestions, which come from all().
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.m_82127_("fixedaspect")
                .requires(src -> src.m_6761_(PERMISSION))
                .executes(ctx -> openScreen(ctx.getSource().m_81375_()))
                .then(Commands.m_82127_("gui")
                        .executes(ctx -> openScreen(ctx.getSource().m_81375_())))
                .then(Commands.m_82127_("list")
                        .executes(FixedAspectAdmin::list))
                .then(Commands.m_82127_("get")
                        .then(Commands.m_82129_("player", GameProfileArgument.m_94584_())
                                .executes(FixedAspectAdmin::get)))
                .then(Commands.m_82127_("set")
                        .then(Commands.m_82129_("players", GameProfileArgument.m_94584_())
                                .then(Commands.m_82129_("aspect", ResourceLocationArgument.m_106984_())
                                        .suggests((ctx, b) -> SharedSuggestionProvider.m_82957_(all().stream(), b))
                                        .executes(FixedAspectAdmin::set))))
                .then(Commands.m_82127_("clear")
                        .then(Commands.m_82129_("players", GameProfileArgument.m_94584_())
                                .executes(FixedAspectAdmin::clear))));
    }

    /**
     * Returns the number of profiles given, not the number whose lock changed; assign's result is
     * ignored here because with a non-null aspect it always returns true.
     */
    private static int set(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ResourceLocation aspect = ResourceLocationArgument.m_107011_(ctx, "aspect");
        if (!Aspects.isKnown(aspect)) {
            throw UNKNOWN_ASPECT.create();
        }
        Collection<GameProfile> players = GameProfileArgument.m_94590_(ctx, "players");
        for (GameProfile p : players) {
            assign(ctx.getSource(), p.getId(), p.getName(), aspect);
        }
        return players.size();
    }

    private static int clear(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        Collection<GameProfile> players = GameProfileArgument.m_94590_(ctx, "players");
        int n = 0;
        // Kilidi zaten olmayan oyuncular sayılmaz.
        for (GameProfile p : players) {
            // assign returns false only when there was no lock to remove. For example, clearing
            // three players of whom one had a lock returns 1.
            if (assign(ctx.getSource(), p.getId(), p.getName(), null)) n++;
        }
        return n;
    }

    /**
     * The return value counts only the given profiles that have a stored entry.
     */
    private static int get(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        int n = 0;
        for (GameProfile p : GameProfileArgument.m_94590_(ctx, "player")) {
            // Ham kayıt: tanınmayan aspect de gösterilir.
            ResourceLocation fixed = rawOf(p.getId());
            Component name = Component.m_237113_(p.getName());
            if (fixed == null) {
                ctx.getSource().m_288197_(() -> Component.m_237110_(
                        "commands.shadowslave.fixedaspect.get.none", name), false);
            } else {
                n++;
                ctx.getSource().m_288197_(() -> Component.m_237110_(
                        "commands.shadowslave.fixedaspect.get", name, aspectName(fixed)), false);
            }
        }
        return n;
    }

    /**
     * Lines come out in config order because entries() fills a LinkedHashMap. Names resolve
     * through nameOf, so an offline player unknown to the profile cache shows as a raw UUID.
     */
    private static int list(CommandContext<CommandSourceStack> ctx) {
        Map<UUID, ResourceLocation> entries = entries(); // ham: tanınmayan aspect de satır olarak kalsın
        CommandSourceStack src = ctx.getSource();
        if (entries.isEmpty()) {
            src.m_288197_(() -> Component.m_237115_("commands.shadowslave.fixedaspect.list.none"), false);
            return 0;
        }
        src.m_288197_(() -> Component.m_237110_("commands.shadowslave.fixedaspect.list", entries.size()), false);
        entries.forEach((id, aspect) -> {
            Component line = Component.m_237113_(" - " + nameOf(src.m_81377_(), id) + ": ")
                    .m_130940_(ChatFormatting.GRAY)
                    .m_7220_(aspectName(aspect));
            src.m_288197_(() -> line, false);
        });
        return entries.size();
    }

    /** Yetkili oyuncuya panel durumunu gönderir; yetki yoksa 0 döner. */
    public static int openScreen(ServerPlayer op) {
        // The permission is checked again on the player itself, so a caller outside the command
        // tree also needs the level.
        if (!op.m_20310_(PERMISSION)) return 0;
        // Sends a one-off snapshot built from the config and player list as they are now.
        ModNetwork.sendToPlayer(new FixedAspectStatePacket(rows(op.f_8924_)), op);
        return 1;
    }

    /**
     * Sonuç mesajı + etki. {@code aspect == null} ⇒ kilidi kaldır; aktif
     * aspect'e dokunulmaz.
     *
     * @return kaldırılacak kilit yoksa {@code false}, aksi hâlde {@code true}.
     */
    public static boolean assign(CommandSourceStack src, UUID id, String name, @Nullable ResourceLocation aspect) {
        MinecraftServer server = src.m_81377_();
        Component who = Component.m_237113_(name);
        // The lock before the change, read raw, so an unrecognised entry still counts as a lock
        // that clear can remove and that set compares against.
        ResourceLocation before = rawOf(id);

        // Clearing a player who has no entry writes nothing to config and returns false, which is
        // what clear counts on.
        if (aspect == null && before == null) {
            src.m_81352_(Component.m_237110_("commands.shadowslave.fixedaspect.get.none", who));
            return false;
        }

        // A null result means the player is offline; then only the config changes, and the
        // second-aspect choice and soul data are left alone.
        ServerPlayer sp = server.m_6846_().m_11259_(id);
        // Kayıt yazılmadan önce çakışan ikinci aspect seçimini temizle.
        if (sp != null) secondAspectBefore(sp, aspect);

        // Written and saved before enforce runs, because enforce reads the lock back from config
        // through FixedAspects.of.
        write(id, aspect);

        if (aspect == null) {
            // Kilit kalktı; oyuncunun şu anki aspect'i bilinmiyorsa genel metin gösterilir.
            Component kept = Component.m_237115_("commands.shadowslave.fixedaspect.kept_unknown");
            if (sp != null) {
                SoulData d = SoulDataHelper.get(sp).orElse(null);
                if (d != null && d.getAspect() != null) kept = aspectName(d.getAspect());
                // Only an online player is told that the lock was removed.
                Spell.whisper(sp, "fixedaspect.shadowslave.unbound");
            }
            Component keptFinal = kept;
            src.m_288197_(() -> Component.m_237110_("commands.shadowslave.fixedaspect.clear", who, keptFinal), true);
            return true;
        }
        String key;
        if (sp == null) {
            key = "commands.shadowslave.fixedaspect.set.offline";
        } else {
            // enforce replaces a differing pending aspect. It also switches the active aspect
            // unless that aspect equals the allowed second aspect, so the check below sees the
            // outcome.
            FixedAspects.enforce(sp);
            SoulData d = SoulDataHelper.get(sp).orElse(null);
            // Aspect hemen uygulanmadıysa "sonra" mesajı seçilir.
            boolean now = d != null && aspect.equals(d.getAspect());
            // For example, a player with no active aspect keeps a null aspect after enforce, so
            // the later message is chosen.
            key = now ? "commands.shadowslave.fixedaspect.set" : "commands.shadowslave.fixedaspect.set.later";
            // Kilit değişmediyse oyuncuya tekrar haber verme.
            if (!aspect.equals(before)) Spell.say(sp, "fixedaspect.shadowslave.bound", aspectName(aspect));
        }
        String keyFinal = key;
        // Passes true as the flag, unlike get and list, which pass false for their read-only
        // output.
        src.m_288197_(() -> Component.m_237110_(keyFinal, who, aspectName(aspect)), true);
        return true;
    }

    /**
     * Kilit kaldırılıyorsa ya da ikinci aspect sabit aspect'le aynıysa
     * ikinci aspect seçimini temizler.
     */
    private static void secondAspectBefore(ServerPlayer sp, @Nullable ResourceLocation aspect) {
        // Example: with second aspect A and new lock A, the choice is cleared; with lock B it is
        // kept; on a clear (null), any choice is cleared.
        ResourceLocation second = SecondAspect.chosen(sp);
        if (second != null && (aspect == null || second.equals(aspect))) SecondAspect.clear(sp);
    }

    /** Girişte, kilit uygulanmadan önce çakışan ikinci aspect seçimini temizler. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // HIGH priority runs this before FixedAspects.onLogin at normal priority, so the clearing
        // is done before that handler calls enforce.
        if (event.getEntity() instanceof ServerPlayer sp) {
            // FixedAspects.of yields null for an unrecognised aspect, so such a lock never clears
            // the second aspect here.
            ResourceLocation fixed = FixedAspects.of(sp.m_20148_());
            if (fixed != null) secondAspectBefore(sp, fixed);
        }
    }

    /** Config'den ham okuma (tanınmayan aspect de listede durur). */
    public static Map<UUID, ResourceLocation> entries() {
        // Skips lines with no '=' or with '=' first (eq <= 0), bad UUIDs, and aspect ids that fail
        // to parse. For example, "=mod:x" and "mod:x" are dropped, while a valid UUID with an
        // unknown aspect is kept.
        Map<UUID, ResourceLocation> out = new LinkedHashMap<>();
        for (String entry : SoulConfig.FIXED_ASPECTS.get()) {
            int eq = entry.indexOf('=');
            if (eq <= 0) continue;
            UUID id = parseUuid(entry.substring(0, eq).trim());
            ResourceLocation aspect = ResourceLocation.m_135820_(entry.substring(eq + 1).trim());
            // Aynı UUID birden çok kez geçerse ilki geçerlidir.
            if (id != null && aspect != null && !out.containsKey(id)) out.put(id, aspect);
        }
        return out;
    }

    @Nullable
    private static ResourceLocation rawOf(UUID id) {
        return entries().get(id);
    }

    private static void write(UUID id, @Nullable ResourceLocation aspect) {
        List<String> out = new ArrayList<>();
        // Bu oyuncunun eski kayıtlarını at, diğer satırları olduğu gibi koru.
        for (String entry : SoulConfig.FIXED_ASPECTS.get()) {
            int eq = entry.indexOf('=');
            // Compares parsed UUIDs, so differences in case or spacing still match. Every line for
            // this UUID is removed, duplicates included.
            if (eq > 0 && id.equals(parseUuid(entry.substring(0, eq).trim()))) continue; // eski kayıt
            out.add(entry);
        }
        // A null aspect appends nothing, which is how a clear deletes the lock. A new or changed
        // line goes at the end, so that player is listed last afterwards.
        if (aspect != null) out.add(id + "=" + aspect);
        // Replaces the whole list and saves it right away, and other players' lines keep their
        // text and order.
        SoulConfig.FIXED_ASPECTS.set(out);
        SoulConfig.FIXED_ASPECTS.save();
    }

    @Nullable
    private static UUID parseUuid(String s) {
        try {
            return UUID.fromString(s);
        } catch (IllegalArgumentException ignored) {
            return null; // geçersiz UUID
        }
    }

    /** Tab tamamlaması için: havuzdaki tanınan aspect'ler. */
    public static List<ResourceLocation> all() {
        // distinct removes ids that appear in several pool entries, and the filter keeps only ids
        // that set will accept.
        return Aspects.POOL.stream().map(Aspects.Entry::id).distinct().filter(Aspects::isKnown).toList();
    }

    /**
     * Unrecognised ids show as their raw text in red instead of as a translation.
     */
    private static Component aspectName(ResourceLocation aspect) {
        return Aspects.isKnown(aspect)
                ? Component.m_237115_(Aspects.translationKey(aspect))
                : Component.m_237113_(aspect.toString()).m_130940_(ChatFormatting.RED);
    }

    /**
     * Falls back from the online player to the server's profile cache, then to the UUID text when
     * neither gives a name.
     */
    private static String nameOf(MinecraftServer server, UUID id) {
        ServerPlayer sp = server.m_6846_().m_11259_(id);
        if (sp != null) return sp.m_36316_().getName();
        GameProfileCache cache = server.m_129927_();
        if (cache != null) {
            GameProfile p = cache.m_11002_(id).orElse(null);
            if (p != null && p.getName() != null) return p.getName();
        }
        return id.toString();
    }

    // -----------------------------------------------------------------
    // Panel satırları: önce çevrimiçi oyuncular, sonra kaydı olan
    // çevrimdışı oyuncular; her grup ada göre sıralı.
    // -----------------------------------------------------------------

    public static List<FixedAspectStatePacket.Row> rows(MinecraftServer server) {
        // Config is read once here so both groups are built from the same snapshot.
        Map<UUID, ResourceLocation> entries = entries();
        List<FixedAspectStatePacket.Row> online = new ArrayList<>();
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            // Online rows carry the lock (null if none) and the live aspect from soul data, which
            // is null if there is no soul data.
            ResourceLocation current = SoulDataHelper.get(p).map(SoulData::getAspect).orElse(null);
            online.add(new FixedAspectStatePacket.Row(p.m_20148_(), p.m_36316_().getName(), true,
                    entries.get(p.m_20148_()), current));
        }
        // Case-insensitive sort under a fixed locale, e.g. "alice" before "Bob".
        online.sort(Comparator.comparing(r -> r.name().toLowerCase(Locale.ROOT)));
        List<FixedAspectStatePacket.Row> offline = new ArrayList<>();
        // Offline rows come only from entries, so an offline player without a lock is absent, and
        // their current aspect is sent as null.
        entries.forEach((id, aspect) -> {
            if (server.m_6846_().m_11259_(id) == null) {
                offline.add(new FixedAspectStatePacket.Row(id, nameOf(server, id), false, aspect, null));
            }
        });
        offline.sort(Comparator.comparing(r -> r.name().toLowerCase(Locale.ROOT)));
        // All offline rows are placed after all online ones.
        online.addAll(offline);
        return online;
    }
}
