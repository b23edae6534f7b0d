/*
 * Runs one shared trial dimension. A Seal raised in the Dreams starts a run: begin resets a single
 * static Run and teleports the group in. After that, a once-per-second server tick spawns tagged
 * waves on two fields, opens a gate between them and finally spawns a boss whose health drives a
 * boss bar. The boss's death calls won, which rewards the players still inside. If every player is
 * gone, fail stamps a cooldown on each starter. Both paths finish in end, which clears the Run and
 * discards tagged mobs, while other handlers set rules for death, portals and block breaking in
 * the dimension.
 */
package com.talnolix.sixth;

import com.talnolix.TalnoLix;
import com.talnolix.aspect.Abilities;
import com.talnolix.balance.HealthCap;
import com.talnolix.command.AdminCommands;
import com.talnolix.config.SoulConfig;
import com.talnolix.domain.WarBattles;
import com.talnolix.dream.DreamDimensions;
import com.talnolix.economy.Wallet;
import com.talnolix.memory.Memories;
import com.talnolix.nightmare.second.NightmareCall;
import com.talnolix.registry.ModEntities;
import com.talnolix.registry.ModItems;
import com.talnolix.soul.Rank;
import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;
import com.talnolix.spell.Spell;
import com.talnolix.untethered.Untethered;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Registered on the Forge event bus, so every handler below is static and all state lives in the
 * static RUN and bar.
 */
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SixthNightmare
{
    /**
     * Key of the trial dimension. It is compared by identity against entity and level dimension
     * keys throughout.
     */
    public static final ResourceKey<Level> DIMENSION = ResourceKey.m_135785_(Registries.f_256858_,
            TalnoLix.id("godfall"));

    /**
     * Entity tag put on every trial mob. The tick, the death handler and the cleanup loops only
     * consider entities that carry it.
     */
    public static final String MOB_TAG = "shadowslave_sixth_mob";
    /**
     * Name of the per-player compound that holds the failedAt and cleared entries.
     */
    public static final String RECORD = "shadowslave_sixth";

    /**
     * Y coordinate used for player arrival and wave spawns; the boss is placed one block above it.
     */
    public static final int GROUND = 0;
    /**
     * Base Z of each of the three fields, indexed by Run.field. Waves spawn 30 to 35 blocks past
     * the base, and the boss stands at 140 + 45.5 = 185.5.
     */
    public static final int[] FIELD_Z = { 0, 70, 140 };
    /**
     * Waves per field on the first two fields.
     */
    static final int WAVES = 3;
    /**
     * Cooldown after a failure, in game ticks. At 20 ticks a second this is 20 minutes.
     */
    static final int FAIL_WAIT = 24_000;

    /** Only one run exists at a time. */
    private static final Run RUN = new Run();
    /**
     * Boss bar, created lazily at the first boss tick and then reused. end and the boss death only
     * remove its viewers.
     */
    private static ServerBossEvent bar;

    /**
     * Mutable state of the current run. begin resets it, the tick and won read it, and end clears
     * it.
     */
    static final class Run
    {
        /**
         * True from begin until end. While false, the tick casts every non-exempt player out of
         * the dimension.
         */
        boolean on;
        /**
         * Players still taking part. The tick prunes anyone who went offline or left the
         * dimension, and the run fails once this set is empty.
         */
        final Set<UUID> inside = new LinkedHashSet<>();
        /**
         * Everyone who started the run. Unlike inside it is not pruned, so fail can put a cooldown
         * on players who already dropped out.
         */
        final Set<UUID> began = new LinkedHashSet<>();
        /**
         * Current field index, 0 to 2. Reaching 2 leads to the boss.
         */
        int field;
        /**
         * Last wave spawned on the current field, 0 before the first. It is reset on each gate
         * opening.
         */
        int wave;
        /**
         * Once true, the tick only updates the boss bar and leaves the wave logic.
         */
        boolean boss;
        long startedAt;
    }

    /**
     * Not instantiable; everything is static.
     */
    private SixthNightmare() { }

    /**
     * Returns null when the server has no such dimension loaded, which every caller checks.
     */
    public static ServerLevel level(MinecraftServer server)
    {
        return server.m_129880_(DIMENSION);
    }

    public static boolean in(Entity e)
    {
        return e.m_9236_().m_46472_() == DIMENSION;
    }

    public static boolean running() { return RUN.on; }
    public static int field() { return RUN.field; }

    /**
     * Returns the live compound nested under the player's persisted data and creates missing
     * levels on the way, so writes to the result land directly in the player's saved data.
     */
    public static CompoundTag record(Player p)
    {
        CompoundTag root = p.getPersistentData();
        if (!root.m_128441_(Player.PERSISTED_NBT_TAG))
        {
            root.m_128365_(Player.PERSISTED_NBT_TAG, new CompoundTag());
        }
        CompoundTag per = root.m_128469_(Player.PERSISTED_NBT_TAG);
        if (!per.m_128441_(RECORD)) per.m_128365_(RECORD, new CompoundTag());
        return per.m_128469_(RECORD);
    }

    /**
     * Players with no soul data count as Rank.NONE, so they fail any rank check.
     */
    static Rank rankOf(ServerPlayer sp)
    {
        return SoulDataHelper.get(sp).map(SoulData::getRank).orElse(Rank.NONE);
    }

    /**
     * Checks in order: untethered, rank below SACRED, then an active failure cooldown. The first
     * failing check decides, and its message is whispered only when tell is set.
     */
    public static boolean eligible(ServerPlayer sp, boolean tell)
    {
        if (Untethered.is(sp))
        {
            if (tell) Spell.whisper(sp, "sixth.shadowslave.untethered");
            return false;
        }
        if (!rankOf(sp).atLeast(Rank.SACRED))
        {
            if (tell) Spell.whisper(sp, "sixth.shadowslave.too_weak");
            return false;
        }
        // Reading a missing long yields 0, so wait can be computed before the key check, but it
        // only counts when failedAt exists.
        long wait = record(sp).m_128454_("failedAt") + FAIL_WAIT
                - sp.f_8924_.m_129783_().m_46467_();
        if (record(sp).m_128441_("failedAt") && wait > 0)
        {
            // Rounds the remaining ticks up to whole minutes of 1200 ticks. For example, 1201
            // ticks left shows 2 and 1200 shows 1.
            if (tell) Spell.whisper(sp, "sixth.shadowslave.cooldown", (wait + 1199) / 1200);
            return false;
        }
        return true;
    }

    /** Where the Sixth Seal stands in the Dreams: offset from the war standard. */
    public static BlockPos sealSpot()
    {
        // Thirty blocks along +X from the war standard. Only X and Z matter, because sealAt takes
        // the height from the terrain.
        return WarBattles.standard().m_7918_(30, 0, 0);
    }

    /**
     * Loads the column's chunk first (block coordinates shifted right by 4 give chunk
     * coordinates), so the heightmap query sees real terrain. The result is the first open
     * position above the surface, and the Seal block goes one below it.
     */
    static BlockPos sealAt(ServerLevel dream)
    {
        BlockPos s = sealSpot();
        dream.m_6325_(s.m_123341_() >> 4, s.m_123343_() >> 4);
        return new BlockPos(s.m_123341_(),
                dream.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, s.m_123341_(), s.m_123343_()),
                s.m_123343_());
    }

    /** Raises the Seal: a 5x5 floor, the Seal block at its center and three-high corner pillars. */
    static void placeSeal(ServerLevel dream)
    {
        // Does nothing if the spot is not loaded or the surface is within two blocks of the build
        // floor. It also does nothing if the Seal already stands there, which keeps the repeated
        // calls from the tick idempotent.
        BlockPos s = sealSpot();
        if (!dream.m_46805_(s)) return;
        BlockPos at = sealAt(dream);
        if (at.m_123342_() <= dream.m_141937_() + 2) return;
        if (dream.m_8055_(at.m_7495_()).m_60713_(Blocks.f_50724_)) return;
        // Notify clients, skip neighbour shape updates.
        int flags = 18;
        // The 5x5 floor is laid one block down, at the same level as the Seal, and the Seal block
        // then replaces its centre.
        for (int dx = -2; dx <= 2; dx++)
        {
            for (int dz = -2; dz <= 2; dz++)
            {
                dream.m_7731_(at.m_7918_(dx, -1, dz), Blocks.f_50706_.m_49966_(), flags);
            }
        }
        dream.m_7731_(at.m_7495_(), Blocks.f_50724_.m_49966_(), flags);
        // Each corner pillar rises three blocks from the open position, standing on the floor's
        // corner blocks.
        for (int[] c : new int[][] { { -2, -2 }, { 2, -2 }, { -2, 2 }, { 2, 2 } })
        {
            for (int y = 0; y < 3; y++)
            {
                dream.m_7731_(at.m_7918_(c[0], y, c[1]), Blocks.f_50723_.m_49966_(), flags);
            }
        }
        TalnoLix.LOGGER.info("Shadow Slave: raised the Sixth Seal at {}", at.m_7495_().m_123344_());
    }

    // --- the call ---

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onUse(PlayerInteractEvent.RightClickBlock event)
    {
        // Reacts only when a server player clicks a Seal block in the Dreams within two blocks, on
        // X and Z, of the Seal spot.
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        if (sp.m_9236_().m_46472_() != DreamDimensions.DREAM_REALM) return;
        if (!event.getLevel().m_8055_(event.getPos()).m_60713_(Blocks.f_50724_)) return;
        if (Math.abs(event.getPos().m_123341_() - sealSpot().m_123341_()) > 2
                || Math.abs(event.getPos().m_123343_() - sealSpot().m_123343_()) > 2) return;
        // The click is cancelled for both hands, but only the main hand goes on. This way one
        // click triggers the Seal once and no item use leaks through.
        event.setCanceled(true);
        if (event.getHand() != InteractionHand.MAIN_HAND) return;
        useSeal(sp, event.getPos());
    }

    /**
     * Does nothing when the trial is disabled in config. The shared call logic receives the
     * position above the Seal, a running check that blocks a second run, and begin as the callback
     * for the gathered group.
     */
    public static void useSeal(ServerPlayer sp, BlockPos at)
    {
        if (!SoulConfig.SIXTH_ENABLED.get()) return;
        NightmareCall.use(sp, at.m_7494_(), 23, SixthNightmare::running,
                group -> begin(sp.f_8924_, group));
    }

    // --- the run ---

    static void begin(MinecraftServer server, List<ServerPlayer> group)
    {
        // If the trial dimension is unavailable, no state changes and nobody moves.
        ServerLevel g = level(server);
        if (g == null) return;
        GodfallBuilder.ensure(g);

        RUN.on = true;
        RUN.inside.clear();
        RUN.began.clear();
        RUN.field = 0;
        RUN.wave = 0;
        RUN.boss = false;
        // Time comes from the overworld game time, the same clock that fail and eligible use.
        RUN.startedAt = server.m_129783_().m_46467_();

        GodfallBuilder.closeGates(g);
        // Remove any leftover trial mobs.
        List<Entity> all = new ArrayList<>();
        // Entities are copied to a list first, because discarding them while walking the level's
        // live entity iterable would modify it.
        g.m_8583_().forEach(all::add);
        for (Entity e : all)
        {
            if (e.m_19880_().contains(MOB_TAG)) e.m_146870_();
        }

        int i = 0;
        for (ServerPlayer sp : group)
        {
            RUN.inside.add(sp.m_20148_());
            RUN.began.add(sp.m_20148_());
            // Lines the group up two blocks apart around x = 0.5. With 3 players, i - 1.5 gives x
            // = -2.5, -0.5 and 1.5, all at z = -20.5.
            sp.m_8999_(g, 0.5 + (i++ - group.size() / 2.0) * 2.0, GROUND, -20.5,
                    0.0F, 0.0F);
            // Clears accumulated fall distance so the teleport causes no fall damage.
            sp.f_19789_ = 0.0F;
            Spell.say(sp, "sixth.shadowslave.enter");
        }
        TalnoLix.LOGGER.info("Shadow Slave: {} entered the Sixth Nightmare", group.size());
    }

    /** Takes a player out of the trial and back beside the Seal in the Dreams. */
    public static void out(ServerPlayer sp, String key)
    {
        // Removed from inside first, so even if the Dreams are missing the player no longer counts
        // toward the run.
        RUN.inside.remove(sp.m_20148_());
        ServerLevel dream = sp.f_8924_.m_129880_(DreamDimensions.DREAM_REALM);
        if (dream == null) return;
        // Four blocks south of the Seal, on the surface.
        BlockPos at = sealAt(dream).m_7918_(0, 0, 4);
        sp.m_8999_(dream, at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, 0.0F, 0.0F);
        sp.f_19789_ = 0.0F;
        Spell.say(sp, key);
    }

    /**
     * Every starter still online gets failedAt set to now, which starts the FAIL_WAIT cooldown
     * checked in eligible. Offline starters are skipped and get no cooldown. Starters still in the
     * dimension are sent out, and the rest are told in red chat.
     */
    static void fail(MinecraftServer server)
    {
        long now = server.m_129783_().m_46467_();
        for (UUID u : RUN.began)
        {
            ServerPlayer p = server.m_6846_().m_11259_(u);
            if (p == null) continue;
            record(p).m_128356_("failedAt", now);
            if (in(p))
            {
                out(p, "sixth.shadowslave.failed");
            }
            else
            {
                p.m_213846_(Component.m_237115_("sixth.shadowslave.failed")
                        .m_130940_(ChatFormatting.RED));
            }
        }
        end(server);
        TalnoLix.LOGGER.info("Shadow Slave: the Sixth Nightmare was failed");
    }

    /**
     * Clears the run and hides the bar from all viewers. It keeps the bar object itself, and
     * discards every tagged mob in the trial dimension.
     */
    static void end(MinecraftServer server)
    {
        RUN.on = false;
        RUN.inside.clear();
        RUN.began.clear();
        if (bar != null) bar.m_7706_();
        ServerLevel g = level(server);
        if (g != null)
        {
            List<Entity> all = new ArrayList<>();
            g.m_8583_().forEach(all::add);
            for (Entity e : all)
            {
                if (e.m_19880_().contains(MOB_TAG)) e.m_146870_();
            }
        }
    }

    /**
     * Only players in inside who are online are rewarded. Starters who already dropped out get
     * nothing.
     */
    static void won(MinecraftServer server)
    {
        List<ServerPlayer> winners = new ArrayList<>();
        for (UUID u : RUN.inside)
        {
            ServerPlayer p = server.m_6846_().m_11259_(u);
            if (p != null) winners.add(p);
        }
        for (ServerPlayer sp : winners)
        {
            SoulDataHelper.modify(sp, d ->
            {
                // Promotes to DIVINE and resets fragments only when the player is below DIVINE, so
                // higher ranks are untouched.
                if (!d.getRank().atLeast(Rank.DIVINE))
                {
                    d.setRank(Rank.DIVINE);
                    d.setFragments(0);
                }
            });
            Abilities.refill(sp);
            // When the grant reports false, the player gets a whisper instead.
            if (!Memories.grant(sp, TalnoLix.id("heart_of_the_last_god"), true, 7))
            {
                Spell.whisper(sp, "sixth.shadowslave.heart_again");
            }
            Wallet.give(sp, new ItemStack(ModItems.DIVINE_SOUL_SHARD.get(), 5));
            record(sp).m_128379_("cleared", true);
            // Clearing failedAt lifts any cooldown, and cleared marks the win on the player's
            // record.
            record(sp).m_128473_("failedAt");
            Spell.say(sp, "sixth.shadowslave.won");
        }
        // Names are joined through List.toString, so two winners appear as "[A, B]". The message
        // goes to every online player.
        Component all = Component.m_237110_("sixth.shadowslave.won_all",
                winners.stream().map(pp -> pp.m_36316_().getName()).toList().toString())
                .m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD);
        for (ServerPlayer p : server.m_6846_().m_11314_())
        {
            p.m_213846_(all);
        }
        TalnoLix.LOGGER.info("Shadow Slave: the Sixth Nightmare was conquered by {}",
                winners.size());

        // Deferred to a later server task: send the winners home, then close the run.
        server.execute(() ->
        {
            // Winners still in the dimension go back to the Seal, and then end closes the run and
            // removes any remaining tagged mobs.
            for (ServerPlayer winner : winners)
            {
                if (in(winner)) out(winner, "sixth.shadowslave.wake");
            }
            end(server);
        });
    }

    // --- waves ---

    static void spawnWave(ServerLevel g, int field, int wave)
    {
        // Wave size grows with the wave number and the party size. For example, wave 2 with 3
        // players spawns 3 + 2 + 3 = 8 mobs.
        int z0 = FIELD_Z[field] + 30;
        int n = 3 + wave + RUN.inside.size();
        for (int i = 0; i < n; i++)
        {
            // On field 0, every third mob (i = 2, 5, ...) is a husk and the rest are godspawn. On
            // later fields the two types alternate, starting with a husk.
            EntityType<SixthMob> type = field == 0
                    ? (i % 3 == 2 ? ModEntities.DIVINE_HUSK.get() : ModEntities.GODSPAWN.get())
                    : (i % 2 == 0 ? ModEntities.DIVINE_HUSK.get() : ModEntities.GODSPAWN.get());
            SixthMob m = type.m_20615_(g);
            if (m == null) continue;
            // Spreads the mobs evenly from x = -11.5 to 12.5, with a random 0 to 5 added to Z.
            // With n = 5 the step is 6, giving -11.5, -5.5, 0.5, 6.5 and 12.5. The max(1, ...)
            // only guards n = 1, which this formula never reaches.
            m.m_7678_(-12.0 + i * 24.0 / Math.max(1, n - 1) + 0.5, GROUND,
                    z0 + g.f_46441_.m_188503_(6), 180.0F, 0.0F);
            m.m_20049_(MOB_TAG);
            // Persistent, so the mobs do not despawn and silently complete a wave.
            m.m_21530_();
            g.m_7967_(m);
        }
        for (UUID u : RUN.inside)
        {
            ServerPlayer p = g.m_7654_().m_6846_().m_11259_(u);
            if (p != null)
            {
                p.m_213846_(Component.m_237110_("sixth.shadowslave.wave",
                        Component.m_237115_("sixth.shadowslave.field_" + field), wave, WAVES)
                        .m_130940_(ChatFormatting.YELLOW));
            }
        }
    }

    static void spawnGod(ServerLevel g)
    {
        SixthMob god = ModEntities.LAST_GOD.get().m_20615_(g);
        if (god == null) return;
        // Spawns facing back toward the fields, 45.5 blocks past the third field's base.
        god.m_7678_(0.5, GROUND + 1.0, FIELD_Z[2] + 45.5, 180.0F, 0.0F);
        god.m_20049_(MOB_TAG);
        god.m_21530_();
        god.m_6593_(Component.m_237115_("entity.shadowslave.last_god")
                .m_130940_(ChatFormatting.GOLD));
        g.m_7967_(god);
        AttributeInstance hp = god.m_21051_(Attributes.f_22276_);
        // Health scales with the party and is capped by HealthCap. For example, 3 players give
        // 1200 + 900 = 2100 unless the cap is lower.
        if (hp != null) hp.m_22100_(Math.min(HealthCap.cap(), 1200 + 300 * RUN.inside.size()));
        // Health is set after the new maximum, so the god starts at full health.
        god.m_21153_(god.m_21233_());
        g.m_5594_(null, god.m_20183_(), SoundEvents.f_12563_, SoundSource.HOSTILE,
                3.0F, 0.4F);
        for (UUID u : RUN.inside)
        {
            ServerPlayer p = g.m_7654_().m_6846_().m_11259_(u);
            if (p != null)
            {
                p.m_213846_(Component.m_237115_("sixth.shadowslave.god_rises")
                        .m_130940_(ChatFormatting.GOLD));
            }
        }
    }

    // --- ticking ---

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event)
    {
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        // Runs once a second, on ticks that end in 19. Because 200 is a multiple of 20, the t %
        // 200 == 19 test below falls on one of those ticks.
        int t = server.m_129921_();
        if (t % 20 != 19) return;

        // Every ten seconds, raise the Seal if a player in the Dreams is within 96 blocks of it.
        ServerLevel dream = server.m_129880_(DreamDimensions.DREAM_REALM);
        if (dream != null && t % 200 == 19)
        {
            for (ServerPlayer p : dream.m_6907_())
            {
                // Distance is squared and uses the player's own Y, so only horizontal distance to
                // the Seal counts.
                if (p.m_20275_(sealSpot().m_123341_(), p.m_20186_(), sealSpot().m_123343_()) < 96.0 * 96.0)
                {
                    placeSeal(dream);
                    break;
                }
            }
        }

        ServerLevel g = level(server);
        if (g == null) return;
        // Outsiders are cast back out.
        for (ServerPlayer p : new ArrayList<>(g.m_6907_()))
        {
            // Spectators and creative players may stay whether or not a run is on.
            if (p.m_5833_() || p.m_7500_()) continue;
            if (!RUN.on || !RUN.inside.contains(p.m_20148_()))
            {
                out(p, "sixth.shadowslave.cast_out");
            }
        }
        if (!RUN.on) return;

        // Drop players who logged off or left the dimension; the run fails once nobody is left.
        RUN.inside.removeIf(id ->
        {
            ServerPlayer p = server.m_6846_().m_11259_(id);
            return p == null || !in(p);
        });
        if (RUN.inside.isEmpty())
        {
            fail(server);
            return;
        }

        List<SixthMob> mobs = new ArrayList<>();
        for (Entity e : g.m_8583_())
        {
            if (e instanceof SixthMob m && m.m_6084_() && m.m_19880_().contains(MOB_TAG))
            {
                mobs.add(m);
            }
        }
        // The first living tagged mob whose kind is a boss. It is null before the boss spawns and
        // after it dies.
        SixthMob god = mobs.stream().filter(m -> m.kind().boss).findFirst().orElse(null);

        // Boss fight: keep the bar in step with the god.
        if (RUN.boss)
        {
            if (god != null)
            {
                if (bar == null)
                {
                    bar = new ServerBossEvent(Component.m_237115_("entity.shadowslave.last_god"),
                            BossEvent.BossBarColor.YELLOW, BossEvent.BossBarOverlay.NOTCHED_10);
                }
                bar.m_6456_(Component.m_237110_("sixth.shadowslave.bar",
                        Component.m_237115_("entity.shadowslave.last_god"), god.phase()));
                // Progress is health over max health, from 0 to 1.
                bar.m_142711_(god.m_21223_() / god.m_21233_());
                for (UUID u : RUN.inside)
                {
                    ServerPlayer p = server.m_6846_().m_11259_(u);
                    // Players are re-added every second, which keeps the bar shown to current
                    // participants.
                    if (p != null) bar.m_6543_(p);
                }
            }
            // onDeath ends the run when the god falls.
            return;
        }

        // Trial phase: three waves on each of the first two fields with a gate opening
        // between them; the third field holds the last god.
        if (!mobs.isEmpty()) return;
        // Each wave spawns only after the previous one is cleared. The order is waves 1 to 3 on
        // field 0, then the gate opens, then waves 1 to 3 on field 1, then the second gate. On
        // field 2 both tests fail and the boss spawns. Each step takes at least one tick, because
        // this branch returns after acting.
        if (RUN.wave < WAVES && RUN.field < 2)
        {
            RUN.wave++;
            spawnWave(g, RUN.field, RUN.wave);
        }
        else if (RUN.field < 2)
        {
            // Opens the gate of the field just cleared. The field index then moves on, and the
            // next tick spawns wave 1 there.
            GodfallBuilder.openGate(g, RUN.field);
            RUN.field++;
            RUN.wave = 0;
            for (UUID u : RUN.inside)
            {
                ServerPlayer p = server.m_6846_().m_11259_(u);
                if (p != null)
                {
                    p.m_213846_(Component.m_237110_("sixth.shadowslave.way_opens",
                            Component.m_237115_("sixth.shadowslave.field_" + RUN.field))
                            .m_130940_(ChatFormatting.AQUA));
                }
            }
        }
        else
        {
            RUN.boss = true;
            spawnGod(g);
        }
    }

    // --- combat rules ---

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onDeath(LivingDeathEvent event)
    {
        // A tagged boss death during a run counts as the win. The bar is hidden first, and then
        // won rewards and closes the run.
        if (event.getEntity() instanceof SixthMob m && m.kind().boss
                && m.m_19880_().contains(MOB_TAG) && RUN.on && m.m_20194_() != null)
        {
            if (bar != null) bar.m_7706_();
            won(m.m_20194_());
            return;
        }
        // Applies to any player in the trial dimension, run or not. The player does not die:
        // health is set to half, fire and all effects are cleared, and the player is sent back to
        // the Seal with the died message, which also removes them from inside.
        if (event.getEntity() instanceof ServerPlayer sp && in(sp))
        {
            // Death here is cancelled: the player is sent out at half health.
            event.setCanceled(true);
            sp.m_21153_(sp.m_21233_() * 0.5F);
            sp.m_20095_();
            sp.m_21219_();
            sp.f_8924_.execute(() -> out(sp, "sixth.shadowslave.died"));
        }
    }

    @SubscribeEvent
    public static void onPortal(BlockEvent.PortalSpawnEvent event)
    {
        // No portal can form inside the trial dimension.
        if (event.getLevel() instanceof ServerLevel serverLevel
                && serverLevel.m_46472_() == DIMENSION)
        {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onBreak(BlockEvent.BreakEvent event)
    {
        // Players not in creative cannot break blocks in the trial dimension.
        if (event.getPlayer() != null && event.getPlayer().m_9236_().m_46472_() == DIMENSION
                && !event.getPlayer().m_7500_())
        {
            event.setCanceled(true);
        }
    }

    // --- admin ---

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event)
    {
        // Registers /ss sixth with permission level 2. go starts a run for the caller alone
        // without the eligibility or Seal checks and resets any run already going. end goes
        // through fail, so every starter gets the failure cooldown. seal raises the Seal at once.
        AdminCommands.register(event.getDispatcher(),
                Commands.m_82127_("ss")
                        .requires(s -> s.m_6761_(2))
                        .then(Commands.m_82127_("sixth")
                                .then(Commands.m_82127_("go").executes(ctx ->
                                {
                                    begin(ctx.getSource().m_81377_(),
                                            List.of(ctx.getSource().m_81375_()));
                                    return 1;
                                }))
                                .then(Commands.m_82127_("end").executes(ctx ->
                                {
                                    fail(ctx.getSource().m_81377_());
                                    return 1;
                                }))
                                .then(Commands.m_82127_("seal").executes(ctx ->
                                {
                                    ServerLevel dream = ctx.getSource().m_81377_()
                                            .m_129880_(DreamDimensions.DREAM_REALM);
                                    if (dream != null) placeSeal(dream);
                                    return 1;
                                }))));
    }
}
