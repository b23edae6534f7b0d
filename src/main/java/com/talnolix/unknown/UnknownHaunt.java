/*
 * Runs a per-player haunting cycle of STALK + REST overworld days, stored in a compound nested
 * inside Madness's PlayerPersisted tag. For eligible players the tick handler first seeds a start
 * day that places them in the resting half. While they are in the stalking half, it triggers a
 * scare on every fifth cycle day during a dark hour and otherwise rolls for random whispers.
 * Scares and whispers add madness through Madness.add, so its immunity, resistance and
 * breaking-point rules apply. Admin commands force a scare or whisper, restart the cycle today, or
 * report cycle and madness state.
 */
package com.talnolix.unknown;

import com.talnolix.command.AdminCommands;
import com.talnolix.config.SoulConfig;
import com.talnolix.network.HauntFlashPacket;
import com.talnolix.network.ModNetwork;
import com.talnolix.soul.Rank;
import com.talnolix.soul.SoulDataHelper;
import com.talnolix.worldboss.HauntDread;
import com.talnolix.worldboss.HauntFx;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Haunting by the Unknowable. Each player runs through a repeating cycle of
 * days: stalked for {@link #STALK} days, then left alone for {@link #REST}.
 * While stalked, every few days a scare comes in a dark hour, and random
 * whispers of her name may come at any time.
 *
 * <p>All of it adds Madness.
 */
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class UnknownHaunt {

    /**
     * Nested compound holding start, the day the cycle began, and scared, the day of the last
     * scare plus one.
     */
    static final String KEY = "shadowslave_unknown";

    /** Day-cycle: stalked for 27 days, then resting for 27. */
    public static final int STALK = 27;
    public static final int REST = 27;
    /**
     * Over the 27 stalking days this puts scares on cycle days 5, 10, 15, 20 and 25.
     */
    public static final int SCARE_EVERY = 5;

    public static final float SCARE_MADNESS = 10f;
    public static final float WHISPER_MADNESS = 2f;
    public static final float LIKENESS_MADNESS = 4f;

    private UnknownHaunt() {}

    /** Her name, with the name itself obfuscated. */
    public static MutableComponent name() {
        return Component.m_237113_("The ").m_7220_(Component.m_237113_("Unknowable")
                .m_130940_(ChatFormatting.OBFUSCATED));
    }

    /**
     * Creates the nested compound on first use inside the shared PlayerPersisted tag.
     */
    static CompoundTag state(ServerPlayer sp) {
        CompoundTag p = Madness.persisted(sp);
        if (!p.m_128441_(KEY)) {
            p.m_128365_(KEY, new CompoundTag());
        }
        return p.m_128469_(KEY);
    }

    /** Overworld day number (day time / 24000). */
    static long day(ServerPlayer sp) {
        return sp.f_8924_.m_129783_().m_46468_() / 24000L;
    }

    /** Where the player sits in her current cycle; -1 if not yet begun. */
    public static int cycleDay(ServerPlayer sp) {
        CompoundTag s = state(sp);
        if (!s.m_128441_("start")) {
            return -1;
        }
        // floorMod keeps the result in 0..53 even if start lies after today; with start 100 and
        // day 130, the result is 30, which falls in the resting half.
        return Math.floorMod(day(sp) - s.m_128454_("start"), STALK + REST);
    }

    public static boolean stalking(ServerPlayer sp) {
        int d = cycleDay(sp);
        // Returns false before the cycle is seeded, because cycleDay returns -1.
        return d >= 0 && d < STALK;
    }

    /** Only Awakened and above, outside Creative and Spectator, are haunted. */
    static boolean eligible(ServerPlayer sp) {
        // A player with no soul data is never eligible.
        return SoulConfig.UNKNOWN_HAUNT.get()
                && !sp.m_7500_() && !sp.m_5833_()
                && SoulDataHelper.get(sp).map(d -> d.getRank().atLeast(Rank.AWAKENED)).orElse(false);
    }

    /** Night time, or standing somewhere dark. */
    static boolean darkHour(ServerPlayer sp) {
        // Uses the player's own level time, while day uses the overworld's; dark means night ticks
        // 13000 to 22999 or a light value below 8 at the player's block position.
        long t = sp.m_9236_().m_46468_() % 24000L;
        boolean night = t >= 13000L && t < 23000L;
        int light = sp.m_284548_().m_46803_(sp.m_20183_());
        return night || light < 8;
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Runs at remainder 7 of f_19797_ modulo 20, so it never runs in the same tick as
        // Madness's handler, which runs at remainder 0.
        if (event.phase != TickEvent.Phase.END
                || !(event.player instanceof ServerPlayer sp)
                || sp.f_19797_ % 20 != 7) {
            return;
        }
        if (!eligible(sp)) {
            return;
        }
        CompoundTag s = state(sp);
        long today = day(sp);

        if (!s.m_128441_("start")) {
            // Begin at a random point of the resting half.
            s.m_128356_("start", today - STALK - sp.m_217043_().m_188503_(STALK));
            return;
        }
        if (!stalking(sp)) {
            return;
        }

        int d = cycleDay(sp);
        // Storing today + 1 keeps a missing key, which reads 0, from matching day 0, so at most
        // one scare fires per day; if the hour is not dark, later runs that day try again.
        if (d > 0 && d % SCARE_EVERY == 0 && s.m_128454_("scared") != today + 1 && darkHour(sp)) {
            s.m_128356_("scared", today + 1);
            scare(sp);
            return;
        }

        // A whisper now and then while stalked.
        if (sp.m_217043_().m_188503_(SoulConfig.UNKNOWN_WHISPER_ODDS.get()) == 0) {
            whisper(sp);
        }
    }

    /** The scare: white flash, sounds, particles, her title, darkness, dread and madness. */
    public static void scare(ServerPlayer sp) {
        // The flash colour is white.
        ModNetwork.sendToPlayer(new HauntFlashPacket(0xFFFFFF), sp);
        HauntFx.sound(sp, sp.m_20182_(), SoundEvents.f_11880_, 1.0f, 0.5f);
        HauntFx.sound(sp, sp.m_20182_(), SoundEvents.f_215772_, 0.7f, 0.6f);

        // Particles a few blocks ahead of where the player looks.
        Vec3 ahead = sp.m_146892_().m_82549_(sp.m_20154_().m_82490_(4.0));
        HauntFx.particles(sp, ParticleTypes.f_123790_, ahead, 200, 1.0, 0.02);
        HauntFx.particles(sp, ParticleTypes.f_123810_, ahead, 20, 0.6, 0.01);

        // Sets title timing before the title and subtitle texts are sent.
        sp.f_8906_.m_9829_(new ClientboundSetTitlesAnimationPacket(2, 30, 20));
        sp.f_8906_.m_9829_(new ClientboundSetTitleTextPacket(
                name().m_130940_(ChatFormatting.WHITE)));
        sp.f_8906_.m_9829_(new ClientboundSetSubtitleTextPacket(
                Component.m_237115_("unknown.shadowslave.scare_sub")
                        .m_130940_(ChatFormatting.GRAY)));

        sp.m_7292_(new MobEffectInstance(MobEffects.f_216964_, 80, 0, false, false));
        // Madness.add can add nothing, for example for immune players, but the flash, sounds,
        // title and effect above still happen.
        HauntDread.add(sp, 5f);
        Madness.add(sp, SCARE_MADNESS);
    }

    /** The whisper: one of six lines carrying her name. */
    public static void whisper(ServerPlayer sp) {
        // Picks a whisper key from 1 to 6.
        int n = 1 + sp.m_217043_().m_188503_(6);
        sp.m_213846_(Component.m_237110_("unknown.shadowslave.whisper." + n, new Object[]{name()})
                .m_130944_(new ChatFormatting[]{ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC}));
        Madness.add(sp, WHISPER_MADNESS);
    }

    /** A glimpse of her likeness; adds Madness. */
    public static void likeness(ServerPlayer sp) {
        // Only adds madness, with the same gates as any Madness.add.
        Madness.add(sp, LIKENESS_MADNESS);
    }

    @SubscribeEvent
    public static void onCommands(RegisterCommandsEvent event) {
        // Admin subcommands under ss unknown, behind the same level-2 check as the madness
        // commands.
        AdminCommands.register(event.getDispatcher(), Commands.m_82127_("ss")
                .requires(s -> s.m_6761_(2))
                .then(Commands.m_82127_("unknown")
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .then(Commands.m_82127_("scare").executes(ctx -> {
                            scare(EntityArgument.m_91474_(ctx, "player"));
                            return 1;
                        }))
                        .then(Commands.m_82127_("whisper").executes(ctx -> {
                            whisper(EntityArgument.m_91474_(ctx, "player"));
                            return 1;
                        }))
                        .then(Commands.m_82127_("start").executes(ctx -> {
                            ServerPlayer sp = EntityArgument.m_91474_(ctx, "player");
                            // Sets cycle day 0 today, so stalking begins now, but the first scare
                            // waits until day 5.
                            state(sp).m_128356_("start", day(sp));
                            return 1;
                        }))
                        .then(Commands.m_82127_("status").executes(ctx -> {
                            ServerPlayer sp = EntityArgument.m_91474_(ctx, "player");
                            // Shows -1 and resting for a player whose cycle has not been seeded.
                            int d = cycleDay(sp);
                            ctx.getSource().m_243053_(Component.m_237110_(
                                            "unknown.shadowslave.status",
                                            new Object[]{sp.m_5446_(), d,
                                            stalking(sp) ? "stalking" : "resting",
                                            Math.round(Madness.get(sp))}));
                            return 1;
                        })))));
    }
}
