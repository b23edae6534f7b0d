/*
 * Decides when a player may join or leave a clan and keeps the record of past leaves.
 * onQuartermaster checks origin and per-clan reputation and sends a clickable offer that runs
 * /clan join; the /clan command tree, registered on the Forge command event, routes to status,
 * join, askLeave and leave. leave stamps the wall-clock time into the PlayerPersisted tag, and
 * hasLeft, cooldownLeft and the rejoin counter all read that tag. join counts against the rejoin
 * limit only when such a stamp exists.
 */
package com.talnolix.clan;

import com.mojang.brigadier.CommandDispatcher;
import com.talnolix.config.SoulConfig;
import com.talnolix.entity.Quartermaster;
import com.talnolix.memory.Memories;
import com.talnolix.soul.Origin;
import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;
import com.talnolix.spell.Clans;
import com.talnolix.spell.Spell;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * Joining and leaving clans. A Commoner with enough reputation with a clan is
 * offered membership by its Quartermaster and joins with /clan join while
 * standing near that Quartermaster; joining makes the player a Legacy of the
 * clan.
 *
 * Leaving (/clan leave) has a price: a cooldown before any clan can be
 * joined again, and a limited number of rejoins.
 */
@Mod.EventBusSubscriber(modid = "shadowslave")
public final class Recruitment {

    /** Keys in the PlayerPersisted tag, which survives death. */
    private static final String LEFT_AT = "shadowslave_clan_left_at";
    /**
     * REJOINS counts joins made after a leave; LEFT_AT holds the milliseconds time of the latest
     * leave, and nothing here ever clears it.
     */
    private static final String REJOINS = "shadowslave_clan_rejoins";

    /**
     * Each of these three getters reads the config and falls back to a fixed default if the config
     * throws IllegalStateException; the reputation fallback is HONORED's 300 points.
     */
    private static int threshold() {
        try { return SoulConfig.CLAN_RECRUIT_REPUTATION.get(); }
        catch (IllegalStateException notLoaded) { return Reputation.HONORED.threshold; }
    }
    private static long cooldownMs() {
        // Days become milliseconds at 86,400,000 per day, so the 7-day fallback is 604,800,000 ms;
        // the long literal keeps the product from overflowing int.
        try { return SoulConfig.CLAN_LEAVE_COOLDOWN_DAYS.get() * 86_400_000L; }
        catch (IllegalStateException notLoaded) { return 7L * 86_400_000L; }
    }
    private static int maxRejoins() {
        try { return SoulConfig.CLAN_MAX_REJOINS.get(); }
        catch (IllegalStateException notLoaded) { return 3; }
    }

    /** Blocks - how close the clan's Quartermaster must be to join. */
    private static final double NEAR = 8.0;

    private static CompoundTag persisted(ServerPlayer sp) {
        // The player data is read through this inner compound, so join and leave put the edited
        // tag back under the same key after writing to it.
        return sp.getPersistentData().m_128469_("PlayerPersisted");
    }
    private static boolean hasLeft(ServerPlayer sp) {
        // A missing key reads as 0, so a player who never left counts as not having left.
        return persisted(sp).m_128454_(LEFT_AT) != 0L;
    }
    /** Rejoins the player still has. */
    public static int rejoinsLeft(ServerPlayer sp) {
        // Clamped at zero so that a lowered limit cannot give a negative count; with a limit of 3
        // and 4 recorded rejoins this returns 0.
        return Math.max(0, maxRejoins() - persisted(sp).m_128451_(REJOINS));
    }
    private static boolean outOfRejoins(ServerPlayer sp) {
        // The limit only applies after a leave, so a player who never left is never out of
        // rejoins, even if the limit is 0.
        return hasLeft(sp) && rejoinsLeft(sp) <= 0;
    }
    /** Remaining cooldown in milliseconds (0 = may join). */
    public static long cooldownLeft(ServerPlayer sp) {
        long left = sp.getPersistentData().m_128469_("PlayerPersisted").m_128454_(LEFT_AT);
        // With a 7-day cooldown and a leave at time T, a check at T plus 6 days returns one day in
        // milliseconds; from T plus 7 days on it returns 0, because the stamp itself stays in the
        // tag.
        return left == 0L ? 0L : Math.max(0L, left + cooldownMs() - System.currentTimeMillis());
    }

    // ---- the offer ----

    /**
     * If the player is a Commoner with enough reputation with the clan, sends a
     * clickable join offer, or says why they can't join yet (no rejoins left,
     * or the cooldown is still running).
     */
    public static void onQuartermaster(ServerPlayer sp, ResourceLocation clan) {
        SoulData data = SoulDataHelper.get(sp).orElse(null);
        // Non-Commoners and players below the threshold for this particular clan get no message at
        // all.
        if (data == null || data.getOrigin() != Origin.COMMONER
                || data.getReputation(clan) < threshold()) return;
        // Here the out-of-rejoins message takes precedence over the cooldown message.
        if (outOfRejoins(sp)) {
            Spell.whisper(sp, "clan.shadowslave.recruit.no_rejoins", maxRejoins());
            return;
        }
        long left = cooldownLeft(sp);
        if (left > 0) {
            Spell.whisper(sp, "clan.shadowslave.recruit.wait",
                    Component.m_237115_(Clans.translationKey(clan)),
                    duration(left));
            return;
        }
        Component name = Component.m_237115_(Clans.translationKey(clan));
        // Clicking the button runs /clan join as the player, so every check in join is applied
        // again, including standing near this clan's Quartermaster.
        sp.m_213846_(Component.m_237110_("clan.shadowslave.recruit.offer", name)
                .m_130940_(ChatFormatting.GOLD)
                .m_130946_(" ")
                .m_7220_(Component.m_237115_("clan.shadowslave.recruit.join_button")
                        .m_130938_(style -> style.m_131140_(ChatFormatting.GREEN)
                                .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/clan join " + clan))
                                .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_,
                                        Component.m_237110_("clan.shadowslave.recruit.join_hover", name))))));
    }

    // ---- the commands ----

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        register(event.getDispatcher());
    }

    private static void register(CommandDispatcher<CommandSourceStack> d) {
        // A bare /clan shows status, join takes a clan id suggested from Clans.ALL, and a bare
        // leave only warns; only leave confirm actually leaves.
        d.register(Commands.m_82127_("clan")
                .executes(ctx -> status(ctx.getSource().m_81375_()))
                .then(Commands.m_82127_("join")
                        .then(Commands.m_82129_("clan", ResourceLocationArgument.m_106984_())
                                .suggests((ctx, b) -> SharedSuggestionProvider.m_82957_(
                                        Clans.ALL.stream().map(Clans.Clan::id), b))
                                .executes(ctx -> join(ctx.getSource().m_81375_(),
                                        ResourceLocationArgument.m_107011_(ctx, "clan")))))
                .then(Commands.m_82127_("leave")
                        .executes(ctx -> askLeave(ctx.getSource().m_81375_()))
                        .then(Commands.m_82127_("confirm")
                                .executes(ctx -> leave(ctx.getSource().m_81375_())))));
    }

    private static int status(ServerPlayer sp) {
        SoulData data = SoulDataHelper.get(sp).orElse(null);
        if (data == null) return 0;
        ResourceLocation clan = ClanPerks.clanOf(data);
        sp.m_213846_((clan != null
                ? Component.m_237110_("clan.shadowslave.status.member",
                        Component.m_237115_(Clans.translationKey(clan)))
                : Component.m_237115_("clan.shadowslave.status.commoner"))
                .m_130940_(ChatFormatting.GOLD));
        for (Clans.Clan c : Clans.ALL) {
            int rep = data.getReputation(c.id());
            // A clan's line is green only when the player has no clan and meets the recruit
            // threshold with it.
            sp.m_213846_(Component.m_237113_(" \u2022 ")
                    .m_7220_(Component.m_237115_(c.translationKey()))
                    .m_7220_(Component.m_237110_("clan.shadowslave.status.rep",
                            rep, Component.m_237115_(Reputation.of(rep).translationKey())))
                    .m_130940_(rep >= threshold() && clan == null ? ChatFormatting.GREEN : ChatFormatting.GRAY));
        }
        long left = cooldownLeft(sp);
        if (hasLeft(sp)) {
            sp.m_213846_(Component.m_237110_("clan.shadowslave.status.rejoins",
                    rejoinsLeft(sp), maxRejoins())
                    .m_130940_(ChatFormatting.GRAY));
        }
        // At most one trailing hint is sent: nothing when out of rejoins and clanless, else the
        // cooldown, else how to join.
        if (outOfRejoins(sp) && clan == null) {
            // Out of rejoins: no cooldown line and no hint on how to join.
            return 1;
        } else if (left > 0) {
            sp.m_213846_(Component.m_237110_("clan.shadowslave.status.cooldown", duration(left))
                    .m_130940_(ChatFormatting.GRAY));
        } else if (clan == null) {
            sp.m_213846_(Component.m_237110_("clan.shadowslave.status.how", threshold())
                    .m_130940_(ChatFormatting.GRAY));
        }
        return 1;
    }

    private static int join(ServerPlayer sp, ResourceLocation clan) {
        SoulData data = SoulDataHelper.get(sp).orElse(null);
        // An unknown clan id fails without a message.
        if (data == null || !Clans.isKnown(clan)) return 0;
        Component name = Component.m_237115_(Clans.translationKey(clan));
        // The checks run in a fixed order and the first failure whispers its reason and returns 0,
        // so, for example, a Legacy is told they are already in a clan before reputation is looked
        // at.
        if (data.getOrigin() == Origin.LEGACY) {
            Spell.whisper(sp, "clan.shadowslave.recruit.already");
            return 0;
        }
        if (data.getOrigin() != Origin.COMMONER) {
            Spell.whisper(sp, "clan.shadowslave.recruit.not_yet");
            return 0;
        }
        if (data.getReputation(clan) < threshold()) {
            Spell.whisper(sp, "clan.shadowslave.recruit.low_rep", name,
                    data.getReputation(clan), threshold());
            return 0;
        }
        long left = cooldownLeft(sp);
        if (left > 0) {
            Spell.whisper(sp, "clan.shadowslave.recruit.wait", name, duration(left));
            return 0;
        }
        if (outOfRejoins(sp)) {
            Spell.whisper(sp, "clan.shadowslave.recruit.no_rejoins", maxRejoins());
            return 0;
        }
        // Proximity is checked last, so the player is sent to the hall only once everything else
        // allows the join.
        if (nearQuartermaster(sp, clan) == null) {
            Spell.whisper(sp, "clan.shadowslave.recruit.go_to_hall", name);
            return 0;
        }
        // SoulData changes only after every check has passed.
        SoulDataHelper.modify(sp, d -> {
            // Joining makes the player a Legacy of this clan.
            d.setOrigin(Origin.LEGACY);
            d.setClan(clan);
            d.setLegacyGranted(true);
        });
        // Only a rejoin after leaving counts against the limit; the first
        // join does not.
        if (hasLeft(sp)) {
            CompoundTag tag = persisted(sp);
            tag.m_128405_(REJOINS, tag.m_128451_(REJOINS) + 1);
            sp.getPersistentData().m_128365_("PlayerPersisted", tag);
        }
        // The clan's starting memory, if it has one.
        ResourceLocation memory = ClanPerks.startingMemory(clan);
        // The true argument is passed on to Memories.grant with the clan's starting memory.
        if (memory != null) Memories.grant(sp, memory, true);
        // Refreshed after both the clan change and the memory grant, so a single refresh carries
        // both.
        SoulDataHelper.refresh(sp);
        sp.m_6330_(SoundEvents.f_12496_, SoundSource.PLAYERS, 1f, 1f);
        Spell.say(sp, "clan.shadowslave.recruit.joined", name);
        return 1;
    }

    private static int askLeave(ServerPlayer sp) {
        SoulData data = SoulDataHelper.get(sp).orElse(null);
        ResourceLocation clan = data == null ? null : ClanPerks.clanOf(data);
        if (clan == null) {
            Spell.whisper(sp, "clan.shadowslave.leave.none");
            return 0;
        }
        // The warning shows the configured cooldown days and the rejoins the player has left now;
        // its button runs /clan leave confirm.
        sp.m_213846_(Component.m_237110_("clan.shadowslave.leave.warning",
                        Component.m_237115_(Clans.translationKey(clan)),
                        SoulConfig.CLAN_LEAVE_COOLDOWN_DAYS.get(), rejoinsLeft(sp))
                .m_130940_(ChatFormatting.RED)
                .m_130946_(" ")
                .m_7220_(Component.m_237115_("clan.shadowslave.leave.button")
                        .m_130938_(style -> style.m_131140_(ChatFormatting.DARK_RED)
                                .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/clan leave confirm")))));
        return 1;
    }

    private static int leave(ServerPlayer sp) {
        SoulData data = SoulDataHelper.get(sp).orElse(null);
        ResourceLocation clan = data == null ? null : ClanPerks.clanOf(data);
        if (clan == null) {
            Spell.whisper(sp, "clan.shadowslave.leave.none");
            return 0;
        }
        // Only origin and clan are reset here; the legacy-granted flag set on joining is left as
        // it was.
        SoulDataHelper.modify(sp, d -> {
            d.setOrigin(Origin.COMMONER);
            d.setClan(null);
        });
        CompoundTag tag = sp.getPersistentData().m_128469_("PlayerPersisted");
        // Overwrites any earlier stamp, so the cooldown restarts from the latest leave.
        tag.m_128356_(LEFT_AT, System.currentTimeMillis());
        sp.getPersistentData().m_128365_("PlayerPersisted", tag);
        SoulDataHelper.refresh(sp);
        sp.m_6330_(SoundEvents.f_144242_, SoundSource.PLAYERS, 1f, 0.6f);
        Spell.say(sp, "clan.shadowslave.leave.done",
                Component.m_237115_(Clans.translationKey(clan)), SoulConfig.CLAN_LEAVE_COOLDOWN_DAYS.get());
        return 1;
    }

    // ---- shared ----

    @Nullable
    private static Quartermaster nearQuartermaster(ServerPlayer sp, ResourceLocation clan) {
        // Searches the player's bounding box grown by NEAR blocks on every side and takes the
        // first Quartermaster whose clan equals the requested one.
        return sp.m_9236_().m_6443_(Quartermaster.class,
                sp.m_20191_().m_82400_(NEAR),
                q -> clan.equals(q.getClan())).stream()
                .findFirst().orElse(null);
    }

    private static Component duration(long ms) {
        // Whole minutes are rounded down, with a floor of 1. For 90,061,000 ms that gives 1501
        // minutes, 25 hours and 1 day, so the days key gets 1 day and 1 hour; 30,000 ms reports 1
        // minute.
        long minutes = Math.max(1, ms / 60_000);
        long hours = minutes / 60;
        long days = hours / 24;
        if (days > 0) return Component.m_237110_("clan.shadowslave.time.days", days, hours % 24);
        if (hours > 0) return Component.m_237110_("clan.shadowslave.time.hours", hours, minutes % 60);
        return Component.m_237110_("clan.shadowslave.time.minutes", minutes);
    }

    private Recruitment() {}
}
