/*
 * Hands out the seven weaves to infected players and shows them through chat commands. A weave
 * reaches a player when its boss dies nearby (a roll that grows more likely after each miss), when
 * they log in with that boss already marked slain in their dream record, or by an operator
 * command. grant is the single path that sets the weave bit, clears its miss counter and plays the
 * effects and notices. Holding the full set turns on a once-per-cooldown rescue from death. The
 * cooldown stamp lives in the player's persisted tag and is shared by onPlayerDeath and
 * unbrokenWait.
 */
package com.talnolix.trait;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.talnolix.dream.DreamState;
import com.talnolix.notice.Notices;
import com.talnolix.registry.ModItems;
import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;
import com.talnolix.spell.Spell;
import com.talnolix.stats.WeaveStatLines;
import com.talnolix.trait.WeaveLineage.Weave;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class WeaveEvents {

    /**
     * Distance is tested as a square against RANGE * RANGE, so players count within 48 blocks.
     */
    public static final double RANGE = 48.0;
    /**
     * The roll chance is this value times one plus the stored misses, so 1.0 with two misses gives
     * 3.0.
     */
    public static final float BASE_CHANCE = 1.0f;
    /**
     * The key under the "PlayerPersisted" sub-tag that holds the game time of the last rescue,
     * where 0 means none yet.
     */
    private static final String UNBROKEN_KEY = "shadowslave_thread_unbroken";

    private WeaveEvents() {}

    @SubscribeEvent
    public static void onServerAboutToStart(ServerAboutToStartEvent event) {
        WeaveStatLines.register();
    }

    @SubscribeEvent
    public static void onBossDeath(LivingDeathEvent event) {
        LivingEntity dead = event.getEntity();
        // Player deaths are left to onPlayerDeath, and only deaths on a server level can reward
        // anyone.
        if (dead instanceof ServerPlayer || !(dead.m_9236_() instanceof ServerLevel level)) return;

        // The entity's registry key, as a string, is matched against each weave's bossId, and the
        // first match picks the weave.
        ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(dead.m_6095_());
        if (id == null) return;
        Weave weave = null;
        for (Weave w : Weave.values()) {
            if (w.bossId.equals(id.toString())) { weave = w; break; }
        }
        if (weave == null) return;

        // Each player in that level within RANGE rolls on their own, so one kill can reward
        // several players.
        for (ServerPlayer sp : level.m_6907_()) {
            if (sp.m_5833_()) continue;
            if (sp.m_20280_(dead) > RANGE * RANGE) continue;
            roll(sp, weave);
        }
    }

    /**
     * Rolls only for infected players who lack the weave, and either grants it or adds one to that
     * weave's miss counter, indexed by ordinal.
     */
    private static void roll(ServerPlayer sp, Weave weave) {
        SoulData data = SoulDataHelper.get(sp).orElse(null);
        if (data == null || !data.getRank().isInfected()) return;
        if (WeaveLineage.has(data, weave)) return;

        // Shadow can only be rolled once the other six are held; each miss raises the next chance.
        float chance;
        if (weave == Weave.SHADOW) {
            if (!WeaveLineage.hasFirstSix(data)) return;
            chance = BASE_CHANCE;
        } else {
            // One miss gives 1.0 * (1 + 1) = 2.0, which the random float must fall below to grant
            // the weave.
            chance = BASE_CHANCE * (1 + data.getWeaveTries(weave.ordinal()));
        }
        if (sp.m_217043_().m_188501_() < chance) {
            WeaveEvents.grant(sp, weave);
        } else {
            // The counter is read inside modify, so the increment works on the stored data rather
            // than the copy read above.
            SoulDataHelper.modify(sp, d -> d.setWeaveTries(weave.ordinal(), d.getWeaveTries(weave.ordinal()) + 1));
            Spell.whisper(sp, "weave.shadowslave.missed", weave.displayName());
        }
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        SoulData data = SoulDataHelper.get(sp).orElse(null);
        if (data == null || !data.getRank().isInfected()) return;
        DreamState dream = DreamState.get(sp);
        if (dream == null) return;
        for (Weave w : Weave.values()) {
            if (WeaveLineage.has(data, w)) continue;
            boolean slain = switch (w) {
                case BLOOD -> dream.wardenSlain;
                case BONE -> dream.bossSlain("barrow_king");
                case SOUL -> dream.bossSlain("drowned_champion");
                case FLESH -> dream.bossSlain("hollow_king");
                case SPIRIT -> dream.bossSlain("crow_mother");
                default -> false;
            };
            // grant returns early for held weaves, so logging in again never repeats the effects.
            if (slain) grant(sp, w);
        }
    }

    /**
     * Returns without effects when soul data is missing or the weave is already held, which lets
     * the grant-all command and login call it freely.
     */
    public static void grant(ServerPlayer sp, Weave weave) {
        SoulData before = SoulDataHelper.get(sp).orElse(null);
        if (before == null || WeaveLineage.has(before, weave)) return;

        SoulDataHelper.modify(sp, d -> {
            // The bit is ORed in, so other weaves stay set, and the miss counter is zeroed for
            // that weave.
            d.setWeaves(d.getWeaves() | weave.bit());
            d.setWeaveTries(weave.ordinal(), 0);
        });
        // Soul data is read again so that count and hasLegacy see the new bit. It falls back to
        // the older copy only if the second read finds nothing.
        SoulData data = SoulDataHelper.get(sp).orElse(before);

        effects(sp, weave.color, false);
        Spell.say(sp, "weave.shadowslave.inherit." + weave.id());
        int n = WeaveLineage.count(data);
        ItemStack icon = new ItemStack(ModItems.FATE_WEAVE_COIN.get());
        // This is true only on the grant that completes all seven bits. It adds the larger effects
        // and a gold broadcast to every player on the server in place of the progress notice.
        if (WeaveLineage.hasLegacy(data)) {
            effects(sp, 0xFFD27A, true);
            Spell.say(sp, "weave.shadowslave.legacy");
            Notices.quest(sp, icon, Component.m_237115_("notice.shadowslave.weave_legacy"),
                    Component.m_237115_("weave.shadowslave.legacy.name"));
            sp.f_8924_.m_6846_().m_240416_(
                    Component.m_237110_("weave.shadowslave.legacy.broadcast", new Object[]{sp.m_5446_()})
                            .m_130940_(ChatFormatting.GOLD),
                    false);
        } else {
            // The progress notice shows the weave name as n out of seven, where seven is the
            // number of enum constants.
            Notices.quest(sp, icon, Component.m_237115_("notice.shadowslave.weave"),
                    Component.m_237110_("weave.shadowslave.progress",
                            new Object[]{weave.displayName(), n, Weave.values().length}));
        }
    }

    /**
     * Unpacks 0xRRGGBB into 0–1 floats, so 0xFF0000 becomes (1, 0, 0). big raises the dust count
     * from 50 to 120 and the second burst from 60 to 160, and adds a second sound.
     */
    private static void effects(ServerPlayer sp, int rgb, boolean big) {
        Vector3f colour = new Vector3f(((rgb >> 16) & 0xFF) / 255f, ((rgb >> 8) & 0xFF) / 255f, (rgb & 0xFF) / 255f);
        ServerLevel level = sp.m_284548_();
        level.m_8767_(new DustParticleOptions(colour, 1.4f), sp.m_20185_(), sp.m_20186_() + 1.0, sp.m_20189_(),
                big ? 120 : 50, 0.6, 0.9, 0.6, 0.02);
        level.m_8767_(ParticleTypes.f_123809_, sp.m_20185_(), sp.m_20186_() + 1.2, sp.m_20189_(),
                big ? 160 : 60, 0.5, 0.8, 0.5, 0.6);
        sp.m_6330_(SoundEvents.f_144243_, SoundSource.PLAYERS, 1.0f, 0.6f);
        if (big) sp.m_6330_(SoundEvents.f_11739_, SoundSource.PLAYERS, 0.8f, 0.6f);
    }

    /**
     * LOWEST priority lets earlier listeners handle the death first. Cancelling a LivingDeathEvent
     * keeps the player alive.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPlayerDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        SoulData data = SoulDataHelper.get(sp).orElse(null);
        if (data == null || !WeaveLineage.hasLegacy(data)) return;

        CompoundTag persisted = sp.getPersistentData().m_128469_("PlayerPersisted");
        long now = sp.m_284548_().m_46467_();
        long last = persisted.m_128454_(UNBROKEN_KEY);
        // Still on cooldown; a stamp from the future (game time went back) does not block.
        if (last != 0 && now - last < WeaveLineage.UNBROKEN_COOLDOWN_TICKS && now >= last) return;

        persisted.m_128356_(UNBROKEN_KEY, now);
        // The sub-tag is put back so the new stamp is stored even when the sub-tag did not exist
        // before.
        sp.getPersistentData().m_128365_("PlayerPersisted", persisted);

        event.setCanceled(true);
        // Health is set to 40% of the maximum but never below 1, so a maximum of 20 gives 8.
        sp.m_21153_(Math.max(1f, sp.m_21233_() * WeaveLineage.UNBROKEN_HEALTH));
        sp.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 60, 2));
        sp.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 100, 1));
        // Hostile living entities, other than the player, within 8 blocks of the player's bounding
        // box get the two effects below for 100 ticks.
        List<LivingEntity> near = sp.m_284548_().m_6443_(LivingEntity.class,
                sp.m_20191_().m_82400_(8.0),
                e -> e != sp && e.m_6084_() && e instanceof Enemy);
        for (LivingEntity e : near) {
            e.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 100, 2));
            e.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 100, 1));
        }
        effects(sp, 0xFFD27A, true);
        sp.m_6330_(SoundEvents.f_12513_, SoundSource.PLAYERS, 0.8f, 0.8f);
        Spell.say(sp, "weave.shadowslave.unbroken");
    }

    /**
     * Returns the ticks left on the rescue cooldown, or 0 if there is no stamp. With last = 1000
     * and now = 5000, left = 20000. A stamp ahead of the current time gives left above the
     * cooldown, which is reported as 0, matching the check in onPlayerDeath.
     */
    public static long unbrokenWait(ServerPlayer sp) {
        long last = sp.getPersistentData().m_128469_("PlayerPersisted").m_128454_(UNBROKEN_KEY);
        if (last == 0) return 0L;
        long left = last + WeaveLineage.UNBROKEN_COOLDOWN_TICKS - sp.m_284548_().m_46467_();
        return left > WeaveLineage.UNBROKEN_COOLDOWN_TICKS ? 0L : Math.max(0L, left);
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        var d = event.getDispatcher();
        // The bare /weaves form shows the caller's own weaves. Looking at another player, grant
        // and clear each need permission level 2.
        d.register(Commands.m_82127_("weaves")
                .executes(c -> show(c.getSource(), c.getSource().m_81375_()))
                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .requires(s -> s.m_6761_(2))
                        .executes(c -> show(c.getSource(), EntityArgument.m_91474_(c, "player"))))
                .then(Commands.m_82127_("grant").requires(s -> s.m_6761_(2))
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .then(Commands.m_82129_("weave", StringArgumentType.word())
                                        .suggests((c, b) -> {
                                            for (Weave w : Weave.values()) b.suggest(w.id());
                                            b.suggest("all");
                                            return b.buildFuture();
                                        })
                                        .executes(c -> {
                                            ServerPlayer target = EntityArgument.m_91474_(c, "player");
                                            String which = StringArgumentType.getString(c, "weave");
                                            // "all" is accepted in any letter case and loops every
                                            // weave. Held weaves are skipped inside grant.
                                            if (which.equalsIgnoreCase("all")) {
                                                for (Weave w : Weave.values()) grant(target, w);
                                            } else {
                                                Weave w = Weave.byId(which);
                                                if (w == null) {
                                                    c.getSource().m_81352_(Component.m_237110_("weave.shadowslave.unknown", new Object[]{which}));
                                                    // An unknown id reports an error and returns 0, so
                                                    // the command counts as failed.
                                                    return 0;
                                                }
                                                grant(target, w);
                                            }
                                            c.getSource().m_288197_(() -> Component.m_237110_("weave.shadowslave.granted", new Object[]{target.m_5446_()}), true);
                                            return 1;
                                        }))))
                .then(Commands.m_82127_("clear").requires(s -> s.m_6761_(2))
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .executes(c -> {
                                    ServerPlayer target = EntityArgument.m_91474_(c, "player");
                                    // Clears the weave mask and every miss counter in one modify
                                    // call.
                                    SoulDataHelper.modify(target, data -> {
                                        data.setWeaves(0);
                                        for (int i = 0; i < Weave.values().length; i++) data.setWeaveTries(i, 0);
                                    });
                                    c.getSource().m_288197_(() -> Component.m_237110_("weave.shadowslave.cleared", new Object[]{target.m_5446_()}), true);
                                    return 1;
                                }))));
    }

    /**
     * Returns 0 with no output when the target has no soul data. Otherwise it prints a header with
     * count out of seven, one line per weave, and a line for the full-set state.
     */
    private static int show(CommandSourceStack source, ServerPlayer target) {
        SoulData data = SoulDataHelper.get(target).orElse(null);
        if (data == null) return 0;
        source.m_243053_(Component.m_237110_("weave.shadowslave.header",
                new Object[]{target.m_5446_(), WeaveLineage.count(data), Weave.values().length}).m_130940_(ChatFormatting.GOLD));
        for (Weave w : Weave.values()) {
            boolean has = WeaveLineage.has(data, w);
            // Held weaves get a gold ✦ and their ".desc" text. Missing ones get a dark gray ✧ and
            // their ".hint" text.
            Component line = Component.m_237113_(has ? " ✦ " : " ✧ ").m_130940_(has ? ChatFormatting.GOLD : ChatFormatting.DARK_GRAY)
                    .m_7220_(w.displayName())
                    .m_7220_(Component.m_237113_(" - ").m_130940_(ChatFormatting.DARK_GRAY))
                    .m_7220_(Component.m_237115_(has ? w.key() + ".desc" : w.key() + ".hint")
                            .m_130940_(has ? ChatFormatting.GRAY : ChatFormatting.DARK_GRAY));
            source.m_243053_(line);
        }
        source.m_243053_(Component.m_237115_(WeaveLineage.hasLegacy(data) ? "weave.shadowslave.legacy.desc" : "weave.shadowslave.legacy.locked")
                .m_130940_(WeaveLineage.hasLegacy(data) ? ChatFormatting.GOLD : ChatFormatting.DARK_GRAY));
        return 1;
    }
}
