/*
 * Runs the Spell's offer to an Aspirant at the first Gateway and turns a run of refusals into a
 * binding to one of the Old Gods. Every piece of state lives in one tag compound inside the
 * player's persisted data, reached through record: an "accepted" flag, a "refusing" counter, the
 * chosen "patron" id and "claimedAt". intercept shows the choice with clickable buttons, which run
 * /spell accept or /spell refuse. Accepting starts the First Nightmare, and the third refusal
 * calls claim with a random patron. claim resets the old path, records the patron, promotes the
 * player to Sleeper and grants the follower Aspect, which login grants again. Admin commands can
 * set, reroll or clear a patron.
 */
package com.talnolix.untethered;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.talnolix.TalnoLix;
import com.talnolix.aspect.Abilities;
import com.talnolix.aspect.Aspects;
import com.talnolix.command.AdminCommands;
import com.talnolix.config.SoulConfig;
import com.talnolix.dream.DreamRealm;
import com.talnolix.hope.OldGods.Patron;
import com.talnolix.nightmare.FirstGate;
import com.talnolix.nightmare.FirstNightmare;
import com.talnolix.soul.Rank;
import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;
import com.talnolix.spell.Spell;
import com.talnolix.untethered.paths.Soulhunger;

import java.util.Arrays;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * The Spell's offer. At an Aspirant's first Gateway the system offers: accept → begin a
 * nightmare; refuse three times, and it stops asking and binds them to one of the Old
 * Gods instead. The patron is recorded in the player's persisted data, and the follower
 * path that patron implies is handed over as an ordinary Aspect.
 */
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class Untethered {

    /**
     * Only static members are used, so the class is never instantiated.
     */
    private Untethered() {}

    /**
     * Key of this feature's compound inside the "PlayerPersisted" compound.
     */
    public static final String TAG = "shadowslave_untethered";

    /**
     * Returns the live nested compound, creating "PlayerPersisted" and then the TAG compound when
     * they are absent, so that writes to the result stay in the player's data. Every reader and
     * writer here except clear goes through this, so a player seen for the first time gets an
     * empty record instead of a detached tag.
     */
    static CompoundTag record(Player p) {
        CompoundTag root = p.getPersistentData();
        if (!root.m_128441_("PlayerPersisted")) root.m_128365_("PlayerPersisted", new CompoundTag());
        CompoundTag persisted = root.m_128469_("PlayerPersisted");
        if (!persisted.m_128441_(TAG)) persisted.m_128365_(TAG, new CompoundTag());
        return persisted.m_128469_(TAG);
    }

    /**
     * Reads the stored patron id and matches it against each Patron's id. It returns null when
     * nothing is stored or the stored id no longer names a patron.
     */
    @Nullable
    public static Patron patron(Player p) {
        String id = record(p).m_128461_("patron");
        for (Patron patron : Patron.values()) if (patron.id().equals(id)) return patron;
        return null;
    }

    /**
     * A player counts as bound exactly when their record resolves to a patron. This check gates
     * the offer, the commands and the login hook.
     */
    public static boolean is(Player p) {
        return patron(p) != null;
    }

    // ---------------------------------------------------------------
    // The gift an oath lines its follower's path with — always an Aspect.
    // ---------------------------------------------------------------
    @Nullable
    public static ResourceLocation pathAspect(Patron p) {
        // The switch expression has no default branch, so it must name every Patron constant to
        // compile. Adding a patron therefore forces a choice of path Aspect here, and also in
        // colour.
        return switch (p) {
            case SUN -> Aspects.DAWNBEARER;
            case WAR -> Aspects.OATHBLADE;
            case STORM -> Aspects.TEMPESTBORN;
            case HEART -> Aspects.SOULHUNGER;
            case BEAST -> Aspects.WILDHEART;
            case SHADOW -> Aspects.SHADEBOUND;
            case WEAVER -> Aspects.THREADWOVEN;
            case NETHER -> Aspects.CROSSROADS;
            case HOPE -> Aspects.BRIGHT_CHAINS;
            case OBLIVION -> Aspects.UNREMEMBERED;
            case ARIEL -> Aspects.DREADMANTLE;
            case MIRAGE -> Aspects.DAYDREAM;
            case RIME -> Aspects.STILLWINTER;
        };
    }

    /**
     * Give the follower path. Idempotent; skipped if the player already walks that path.
     */
    public static boolean grantPath(ServerPlayer sp) {
        // Returns false when the player has no patron, has no soul data, or already holds the path
        // Aspect. That last check is what makes repeated calls, such as one on every login,
        // harmless. It returns true only after the Aspect was actually changed.
        Patron p = patron(sp);
        ResourceLocation path = p == null ? null : pathAspect(p);
        if (path == null) return false;
        SoulData data = SoulDataHelper.get(sp).orElse(null);
        if (data == null || path.equals(data.getAspect())) return false;
        Abilities.changeAspect(sp, path);
        // The message argument is the Aspect's translation key, built from the path part of its
        // resource id.
        Spell.say(sp, "untethered.shadowslave.path_awakes",
                Component.m_237115_("aspect.shadowslave." + path.m_135815_()));
        return true;
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Restricted to server players who already have a patron. A follower whose Aspect was
        // changed elsewhere gets the path back on the next login.
        if (event.getEntity() instanceof ServerPlayer sp && is(sp)) grantPath(sp);
    }

    // ---------------------------------------------------------------
    // The offer. Every Aspirant is asked; the first accept sends them to the Nightmare, the
    // first REFUSE_STEPS refusals bind them to a patron instead.
    // ---------------------------------------------------------------
    private static final int REFUSE_STEPS = 3;

    /** Clickable offer button; its hover text lives under the key's ".hover" suffix. */
    private static MutableComponent button(String key, String command, ChatFormatting color) {
        // Bold text in the given colour that runs the command when clicked. Its hover tooltip is
        // the key with ".hover" appended, so every button key needs both entries in the language
        // file.
        return Component.m_237115_(key).m_130938_(s -> s.m_131140_(color).m_131136_(true)
                .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, command))
                .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_,
                        Component.m_237115_(key + ".hover"))));
    }

    /**
     * Returns false, without showing anything, when the feature is disabled in config or the
     * player has already accepted or been bound. It returns true when the offer was shown. The
     * refusal counter is reset to zero on each showing, so refusals always count from a fresh
     * offer.
     */
    public static boolean intercept(ServerPlayer sp) {
        if (!SoulConfig.UNTETHERED_ENABLED.get()) return false;
        CompoundTag r = record(sp);
        if (r.m_128471_("accepted") || is(sp)) return false;
        r.m_128405_("refusing", 0);
        Spell.say(sp, "untethered.shadowslave.choice.1");
        Spell.say(sp, "untethered.shadowslave.choice.2");
        // The two buttons sit on one line, three spaces apart, and run the /spell subcommands
        // registered in onRegisterCommands.
        sp.m_213846_(Component.m_237119_()
                .m_7220_(button("untethered.shadowslave.accept", "/spell accept", ChatFormatting.AQUA))
                .m_130946_("   ")
                .m_7220_(button("untethered.shadowslave.refuse", "/spell refuse", ChatFormatting.DARK_RED)));
        return true;
    }

    private static boolean atGateway(ServerPlayer sp) {
        // FirstGate.at may yield null, meaning no gate exists, which counts as not at the gateway.
        // The player must also be in the overworld. The distance compared against 64 is the
        // squared block distance, so the real radius is 8 blocks.
        BlockPos gate = FirstGate.at(sp.f_8924_);
        return gate != null && sp.m_9236_() == sp.f_8924_.m_129783_()
                && sp.m_20183_().m_123331_(gate) <= 64;
    }

    /**
     * True only for an Aspirant with soul data, no patron, no earlier accept and no active
     * nightmare. Both /spell commands check this, so clicking an old button after deciding only
     * produces the "not now" message.
     */
    private static boolean undecidedAspirant(ServerPlayer sp) {
        SoulData data = SoulDataHelper.get(sp).orElse(null);
        return data != null && data.getRank() == Rank.ASPIRANT && !is(sp)
                && !record(sp).m_128471_("accepted") && !data.getNightmare().active;
    }

    static int accept(ServerPlayer sp) {
        // Both conditions are needed: the commands are ordinary slash commands, so a player could
        // type them anywhere.
        if (!undecidedAspirant(sp) || !atGateway(sp)) return fail(sp, "untethered.shadowslave.not_now");
        // The flag is written before the nightmare starts. From here on intercept and
        // undecidedAspirant both treat the player as decided, and the counter is dropped because
        // it no longer matters.
        record(sp).m_128379_("accepted", true);
        record(sp).m_128473_("refusing");
        Spell.say(sp, "untethered.shadowslave.accepted");
        FirstNightmare.start(sp);
        return 1;
    }

    static int refuse(ServerPlayer sp) {
        if (!undecidedAspirant(sp) || !atGateway(sp)) return fail(sp, "untethered.shadowslave.not_now");
        CompoundTag r = record(sp);
        // An absent counter reads as 0. For example, after intercept stores 0, the first refusal
        // gives step 1 and the reply refuse_ask.1, the second gives 2 and refuse_ask.2, and the
        // third gives 3, which is not below REFUSE_STEPS, so the player is claimed.
        int step = r.m_128451_("refusing") + 1;
        r.m_128405_("refusing", step);
        if (step < REFUSE_STEPS) {
            Spell.say(sp, "untethered.shadowslave.refuse_ask." + step);
            sp.m_213846_(Component.m_237119_()
                    .m_7220_(button("untethered.shadowslave.accept", "/spell accept", ChatFormatting.AQUA))
                    .m_130946_("   ")
                    .m_7220_(button("untethered.shadowslave.refuse", "/spell refuse", ChatFormatting.DARK_RED)));
            return 1;
        }
        // Stubborn enough: the Spell gives up asking and binds them to a random patron.
        Patron[] all = Patron.values();
        // The index is drawn from the player's own random source in the range 0 to length minus 1,
        // so each patron is equally likely.
        claim(sp, all[sp.m_217043_().m_188503_(all.length)]);
        return 1;
    }

    /**
     * Sends the key as grey text and returns 0, which is the command's failure result.
     */
    private static int fail(ServerPlayer sp, String key) {
        sp.m_213846_(Component.m_237115_(key).m_130940_(ChatFormatting.GRAY));
        return 0;
    }

    // ---------------------------------------------------------------
    // The binding. Recorded in persisted player data, and the path's Aspect given.
    // ---------------------------------------------------------------
    static Vector3f colour(Patron p) {
        // RGB components from 0 to 1 for the dust ring drawn in claim, one colour per patron.
        return switch (p) {
            case SUN -> new Vector3f(1.0f, 0.8f, 0.2f);
            case WAR -> new Vector3f(0.75f, 0.75f, 0.8f);
            case STORM -> new Vector3f(0.2f, 0.6f, 0.9f);
            case HEART -> new Vector3f(0.85f, 0.1f, 0.2f);
            case BEAST -> new Vector3f(0.55f, 0.75f, 0.3f);
            case SHADOW -> new Vector3f(0.15f, 0.1f, 0.2f);
            case WEAVER -> new Vector3f(0.95f, 0.95f, 0.95f);
            case NETHER -> new Vector3f(0.7f, 0.25f, 0.1f);
            case HOPE -> new Vector3f(1.0f, 0.9f, 0.6f);
            case OBLIVION -> new Vector3f(0.3f, 0.3f, 0.35f);
            case ARIEL -> new Vector3f(0.3f, 0.75f, 0.85f);
            case MIRAGE -> new Vector3f(0.75f, 0.45f, 0.95f);
            case RIME -> new Vector3f(0.75f, 0.9f, 1.0f);
        };
    }

    /**
     * The Aspect, Soulhunger state and servants are cleared first, so nothing from an earlier path
     * survives a reroll or set. The record then gets the patron id and the overworld game time,
     * and the refusal and accept entries are removed. The rank becomes Sleeper with no pending
     * Aspect.
     */
    public static void claim(ServerPlayer sp, Patron p) {
        Abilities.changeAspect(sp, null);
        Soulhunger.clear(sp);
        Servants.dismiss(sp);
        CompoundTag r = record(sp);
        r.m_128359_("patron", p.id());
        r.m_128356_("claimedAt", sp.f_8924_.m_129783_().m_46467_());
        r.m_128473_("refusing");
        r.m_128473_("accepted");
        SoulDataHelper.modify(sp, d -> {
            d.setRank(Rank.SLEEPER);
            d.setPendingAspect(null);
        });

        // Two effects lasting 140 and 40 ticks, at amplifier 0, with their particles hidden.
        sp.m_7292_(new MobEffectInstance(MobEffects.f_216964_, 140, 0, false, false));
        sp.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 40, 0, false, false));
        DustParticleOptions dust = new DustParticleOptions(colour(p), 2.0f);
        // 48 points, each 7.5 degrees apart, where i times pi over 24 reaches 2 pi at i = 48.
        // Together they form a full ring of radius 1.6 blocks, 2.6 blocks above the feet. For
        // example, i = 12 gives an angle of pi over 2, placing the point 1.6 blocks along positive
        // z.
        for (int i = 0; i < 48; i++) {
            double a = i * Math.PI / 24.0;
            sp.m_284548_().m_8767_(dust, sp.m_20185_() + Math.cos(a) * 1.6, sp.m_20186_() + 2.6,
                    sp.m_20189_() + Math.sin(a) * 1.6, 1, 0, 0, 0, 0);
        }
        // One burst of 40 particles spread over 0.6, 1.0 and 0.6 around the body's middle.
        sp.m_284548_().m_8767_(ParticleTypes.f_123746_, sp.m_20185_(), sp.m_20186_() + 1.0,
                sp.m_20189_(), 40, 0.6, 1.0, 0.6, 0.02);
        sp.m_284548_().m_5594_(null, sp.m_20183_(), SoundEvents.f_12563_, SoundSource.PLAYERS, 0.6f, 0.5f);

        // The timing packet (fade in 10, stay 80, fade out 30 ticks) goes first, so the title and
        // subtitle that follow use it.
        sp.f_8906_.m_9829_(new ClientboundSetTitlesAnimationPacket(10, 80, 30));
        sp.f_8906_.m_9829_(new ClientboundSetTitleTextPacket(
                Component.m_237115_("untethered.shadowslave.claimed_title")
                        .m_130940_(ChatFormatting.GOLD)));
        sp.f_8906_.m_9829_(new ClientboundSetSubtitleTextPacket(title(p)));
        Spell.say(sp, "untethered.shadowslave.claimed", p.title());
        Spell.say(sp, "untethered.shadowslave.claimed_2");
        Component all = Component.m_237110_("untethered.shadowslave.claimed_all",
                sp.m_5446_(), p.title()).m_130940_(ChatFormatting.DARK_PURPLE);
        // Every online player except the claimed one hears of the binding.
        for (ServerPlayer o : sp.f_8924_.m_6846_().m_11314_())
            if (o != sp) o.m_213846_(all);

        if (DreamRealm.isEnabled(sp)) DreamRealm.schedule(sp, true);

        // Must run after the patron is written, because grantPath reads the patron back from the
        // record.
        grantPath(sp);

        TalnoLix.LOGGER.info("Shadow Slave: {} refused the Spell and was claimed by {}",
                sp.m_36316_().getName(), p.id());
    }

    /**
     * Shared by the claim subtitle and the /patron command.
     */
    public static Component title(Patron p) {
        return Component.m_237110_("untethered.shadowslave.title", p.title());
    }

    /** Test/admin reset: forget the patron and the Aspect of the path, return to the offer. */
    static void clear(ServerPlayer sp) {
        // Removing the whole TAG compound erases patron, accepted, refusing and claimedAt at once.
        // Resetting the rank to Aspirant lets undecidedAspirant pass again, so the player can be
        // offered the choice anew.
        Servants.dismiss(sp);
        Abilities.changeAspect(sp, null);
        Soulhunger.clear(sp);
        CompoundTag root = sp.getPersistentData().m_128469_("PlayerPersisted");
        root.m_128473_(TAG);
        SoulDataHelper.modify(sp, d -> d.setRank(Rank.ASPIRANT));
    }

    // ---------------------------------------------------------------
    // Commands.
    // ---------------------------------------------------------------
    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // /spell accept | refuse — the offer's buttons.
        event.getDispatcher().register(Commands.m_82127_("spell")
                .then(Commands.m_82127_("accept")
                        .executes(ctx -> accept(ctx.getSource().m_81375_())))
                .then(Commands.m_82127_("refuse")
                        .executes(ctx -> refuse(ctx.getSource().m_81375_()))));

        // /patron has no permission requirement. It shows the patron's title in gold plus its
        // italic grey lore, or the "none" message when the player is unbound.
        event.getDispatcher().register(Commands.m_82127_("patron").executes(ctx -> {
            ServerPlayer sp = ctx.getSource().m_81375_();
            Patron p = patron(sp);
            sp.m_213846_(p == null
                    ? Component.m_237115_("untethered.shadowslave.none")
                    : title(p).m_6881_().m_130940_(ChatFormatting.GOLD));
            if (p != null)
                sp.m_213846_(Component.m_237115_("patron.shadowslave." + p.id() + ".lore")
                        .m_130944_(ChatFormatting.ITALIC, ChatFormatting.GRAY));
            return 1;
        }));

        // /ss patron set | reroll | clear — admin, permission level 2.
        String[] ids = Arrays.stream(Patron.values()).map(Patron::id).toArray(String[]::new);
        // The entire /ss patron tree requires permission level 2.
        AdminCommands.register(event.getDispatcher(), Commands.m_82127_("ss")
                .requires(s -> s.m_6761_(2))
                .then(Commands.m_82127_("patron")
                        .then(Commands.m_82127_("set")
                                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                        .then(Commands.m_82129_("patron", StringArgumentType.word())
                                                .suggests((c, b) -> SharedSuggestionProvider.m_82967_(ids, b))
                                                .executes(ctx -> {
                                                    ServerPlayer p = EntityArgument.m_91474_(ctx, "player");
                                                    // The input is lower-cased, so the match against ids
                                                    // ignores case. On a match the player is claimed,
                                                    // and the feedback is broadcast to admins.
                                                    String id = StringArgumentType.getString(ctx, "patron")
                                                            .toLowerCase(Locale.ROOT);
                                                    for (Patron x : Patron.values()) if (x.id().equals(id)) {
                                                        claim(p, x);
                                                        ctx.getSource().m_288197_(() -> Component
                                                                .m_237110_("commands.shadowslave.patron.set",
                                                                        p.m_5446_(), x.title()), true);
                                                        return 1;
                                                    }
                                                    // When no id matched, the error lists every valid id
                                                    // and the command returns 0.
                                                    ctx.getSource().m_81352_(Component.m_237110_(
                                                            "commands.shadowslave.patron.unknown",
                                                            id, String.join(", ", ids)));
                                                    return 0;
                                                }))))
                        .then(Commands.m_82127_("reroll")
                                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                        .executes(ctx -> {
                                            ServerPlayer p = EntityArgument.m_91474_(ctx, "player");
                                            Patron[] all = Patron.values();
                                            // Draws any patron, possibly the current one; claim
                                            // runs either way and restarts the binding.
                                            Patron x = all[p.m_217043_().m_188503_(all.length)];
                                            claim(p, x);
                                            ctx.getSource().m_288197_(() -> Component
                                                    .m_237110_("commands.shadowslave.patron.set",
                                                            p.m_5446_(), x.title()), true);
                                            return 1;
                                        })))
                        .then(Commands.m_82127_("clear")
                                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                        .executes(ctx -> {
                                                    ServerPlayer p = EntityArgument.m_91474_(ctx, "player");
                                                    // Resets the player to the undecided Aspirant state,
                                                    // ready for the offer again.
                                                    clear(p);
                                                    ctx.getSource().m_288197_(() -> Component
                                                            .m_237110_("commands.shadowslave.patron.cleared",
                                                                    p.m_5446_()), true);
                                                    return 1;
                                                })))));
    }
}
