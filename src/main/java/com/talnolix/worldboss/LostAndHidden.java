/*
 * Keeps a persisted flag in the player's data that records whether the Lost and Hidden guide page
 * is open. Whenever the flag changes, and at every login, the flag is sent to the client together
 * with a flag derived from the player's rank. grant, revoke and the admin commands all change the
 * flag and then call sync; only grant whispers the unlock message. Login runs at low priority,
 * after the rename handler has already moved the offered key, so players who met the Lantern Host
 * before are unlocked silently. The admin commands sit under ss guide lostandhidden, need
 * permission level 2, and report the resulting state.
 */
package com.talnolix.worldboss;

import com.talnolix.aspect.Aspects;
import com.talnolix.aspect.behavior.LightsBeyond;
import com.talnolix.command.AdminCommands;
import com.talnolix.network.GuideUnlockPacket;
import com.talnolix.network.ModNetwork;
import com.talnolix.soul.Rank;
import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;
import com.talnolix.spell.Spell;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Tracks whether a player has the "Lost and Hidden" guide page unlocked,
 * syncs that state to the client, credits players who already met the
 * Lantern Host on login, and registers admin commands to grant, revoke or
 * query it.
 */
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class LostAndHidden {

    /**
     * The unlock state lives only under this key; revoke removes the key instead of writing false.
     */
    private static final String KEY = "shadowslave_lost_hidden_unlocked";

    /** Persisted flag recording that the Lantern Host was offered. */
    private static final String LANTERN_HOST_OFFERED = "shadowslave_lantern_host_offered";

    private LostAndHidden() {}

    public static boolean unlocked(ServerPlayer sp) {
        return HauntDread.persisted(sp).m_128471_(KEY);
    }

    public static void sync(ServerPlayer sp) {
        boolean sacred = SoulDataHelper.get(sp)
                .map(d -> d.getRank().atLeast(Rank.SUPREME)).orElse(false);
        ModNetwork.sendToPlayer(new GuideUnlockPacket(unlocked(sp), sacred), sp);
    }

    public static void grant(ServerPlayer sp) {
        // The early return keeps a second grant from syncing or whispering again.
        if (unlocked(sp)) return;
        HauntDread.persisted(sp).m_128379_(KEY, true);
        sync(sp);
        Spell.whisper(sp, "guide.shadowslave.lost_and_hidden.unlocked");
    }

    public static void revoke(ServerPlayer sp) {
        HauntDread.persisted(sp).m_128473_(KEY);
        sync(sp);
    }

    /**
     * Whether the player already met the Lantern Host: it was offered to
     * them, their aspect is Lights Beyond, or they own the lantern Memory.
     */
    static boolean metBefore(ServerPlayer sp) {
        // The offered flag is checked first because it needs no soul data lookup.
        if (HauntDread.persisted(sp).m_128471_(LANTERN_HOST_OFFERED)) return true;
        SoulData data = SoulDataHelper.get(sp).orElse(null);
        // Without soul data, only the offered flag can count as a meeting.
        return data != null && (Aspects.LIGHTS_BEYOND.equals(data.getAspect())
                || data.ownedMemory(LightsBeyond.LANTERN) != null);
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        // Credits earlier encounters without the whisper that grant sends; sync runs regardless,
        // so the client receives the current state at every login.
        if (!unlocked(sp) && metBefore(sp)) {
            HauntDread.persisted(sp).m_128379_(KEY, true);
        }
        sync(sp);
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // The permission check is attached to the ss literal itself, so every subcommand built
        // below it needs level 2.
        AdminCommands.register(event.getDispatcher(), Commands.m_82127_("ss")
            .requires(src -> src.m_6761_(2))
            .then(Commands.m_82127_("guide")
                .then(Commands.m_82127_("lostandhidden")
                    .then(Commands.m_82127_("grant")
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                            .executes(ctx -> {
                                ServerPlayer p = EntityArgument.m_91474_(ctx, "player");
                                // Sets the flag directly instead of calling grant, so the target
                                // gets no whisper; an already unlocked player is left unchanged
                                // and only reported.
                                if (!unlocked(p)) {
                                    HauntDread.persisted(p).m_128379_(KEY, true);
                                    sync(p);
                                }
                                return answer(ctx.getSource(), p);
                            })))
                    .then(Commands.m_82127_("revoke")
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                            .executes(ctx -> {
                                ServerPlayer p = EntityArgument.m_91474_(ctx, "player");
                                revoke(p);
                                return answer(ctx.getSource(), p);
                            })))
                    .then(Commands.m_82127_("status")
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                            .executes(ctx -> answer(ctx.getSource(),
                                    EntityArgument.m_91474_(ctx, "player"))))))));
    }

    private static int answer(CommandSourceStack src, ServerPlayer p) {
        boolean open = unlocked(p);
        src.m_288197_(() -> Component.m_237110_(
                "commands.shadowslave.guide.lost_and_hidden." + (open ? "open" : "closed"),
                p.m_5446_()), true);
        // The command result mirrors the state, 1 when open and 0 when closed, so callers can test
        // status by its return value.
        return open ? 1 : 0;
    }
}
