package com.talnolix.gate;

import com.talnolix.TalnoLix;
import com.talnolix.config.SoulConfig;
import com.talnolix.creature.CreatureDef;
import com.talnolix.creature.CreatureRank;
import com.talnolix.guard.Garrisons;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityMobGriefingEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * What a broken Gate does: it spills its keeper and an escort into the world.
 *
 * <p>Spilled mobs march toward an explicit target, the nearest garrison post
 * or village in the overworld, or the world spawn, using the {@link March}
 * goal. They hunt villagers and iron golems, expire after a configured time
 * when no player is near, and leave blocks intact unless the config allows
 * block damage.
 */
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class GateBreaks {

    /** Persistent-data key holding a spilled mob's destination and expiry. */
    static final String SPILL = "shadowslave_gate_spill";

    private GateBreaks() {}

    /** Arrival radius: spilled mobs stop marching within this many blocks. */
    private static final int ARRIVED = 10;
    /** Longest horizontal stride toward the destination, in blocks. */
    private static final int STEP = 24;

    // ---------------------------------------------------------------- spill

    /**
     * Spills the Gate's creatures into the world: the keeper first, then an
     * escort scaled by rank, config and nearby players.
     *
     * @return how many creatures were spawned.
     */
    static int spill(MinecraftServer server, Gate g) {
        if (!SoulConfig.GATE_SPILL.get()) return 0;
        ServerLevel level = server.m_129880_(g.dim);
        if (level == null || !level.m_46749_(g.pos)) return 0;
        RandomSource r = level.m_213780_();

        // Only the overworld has garrison posts to head for.
        Map.Entry<BlockPos, Boolean> post = level.m_46472_() == Level.f_46428_
                ? Garrisons.nearestPost(server, g.pos) : null;
        // An explicit target wins, then the post, then the world spawn.
        BlockPos dest = g.target != null ? g.target
                : post != null ? post.getKey()
                : level.m_220360_();
        // Minutes become ticks at 1200 per minute (20 ticks per second). For example, 5 minutes
        // gives the overworld game time plus 6000.
        long until = server.m_129783_().m_46467_()
                + SoulConfig.GATE_SPILL_MINUTES.get() * 1200L;

        int players = 0;
        for (ServerPlayer p : level.m_6907_()) {
            // Spectators don't count, and the 64-block radius is compared squared to avoid a
            // square root.
            if (!p.m_5833_() && p.m_20238_(Vec3.m_82512_(g.pos)) < 64.0 * 64.0) players++;
        }
        // Each player in range past the first adds one creature, to at most four. For example,
        // base 3, 2 per rank, rank ordinal 2 and 6 players gives 3 + 4 + 4 = 11, and 22 for a
        // great Gate.
        int count = SoulConfig.GATE_SPILL_BASE.get()
                + SoulConfig.GATE_SPILL_PER_RANK.get() * g.rank.ordinal()
                + Math.min(4, Math.max(0, players - 1));
        if (g.great) count *= 2;

        List<CreatureDef> options = Gates.pool(g.rank);
        if (options.isEmpty()) return 0;

        int made = 0;

        // The keeper walks out first, as its own type if the pool has it.
        CreatureDef leaderDef = options.stream()
                .filter(d -> d.entity().equals(g.keeperType))
                .findFirst()
                .orElseGet(() -> {
                    List<CreatureDef> best = options.stream().filter(d -> d.rank() == g.rank).toList();
                    // With no def of the Gate's exact rank, any pool entry is picked uniformly.
                    return best.isEmpty() ? options.get(r.m_188503_(options.size()))
                            : best.get(r.m_188503_(best.size()));
                });
        // A Gate Lord keeper spills as a Gate Lord even when the pool holds no def for it.
        ResourceLocation leaderType = Gates.GATE_LORD.equals(g.keeperType)
                ? Gates.GATE_LORD : leaderDef.entity();

        Mob leader = make(level, g, leaderType, g.rank, dest, until, 0);
        if (leader != null) {
            leader.m_6593_(Component.m_237110_("gate.shadowslave.keeper",
                    leader.m_6095_().m_20676_(), Gates.rankName(g.rank))
                    .m_130940_(ChatFormatting.GOLD));
            leader.m_20340_(true);
            leader.m_146915_(true);
            level.m_7967_(leader);

            // Keeper health boost, capped; boss-kind Gate mobs keep their own.
            AttributeInstance hp = leader.m_21051_(Attributes.f_22276_);
            // The modifier check stops the bonus from stacking if the mob already has it.
            if (hp != null && hp.m_22111_(Gates.KEEPER_HEALTH) == null
                    && !(leader instanceof GateMob walking && walking.kind().boss)) {
                double base = leader.m_21233_();
                double target = Math.min(Gates.healthCap(),
                        base * SoulConfig.GATE_KEEPER_HEALTH.get());
                // When the cap is at or below the base health, no modifier is added, but the mob
                // is still healed to full.
                if (target > base) {
                    hp.m_22125_(new AttributeModifier(Gates.KEEPER_HEALTH,
                            "Gate Keeper", target - base, AttributeModifier.Operation.ADDITION));
                }
                // This heals to the new maximum, since adding a modifier raises max health but not
                // current health.
                leader.m_21153_(leader.m_21233_());
            }
            made++;
        }

        // The escort: half may be one rank lower, but never below their own def's rank.
        for (int i = 0; i < count; i++) {
            CreatureDef d = Gates.pick(options, r);
            // Rank ordinal 0 is never lowered. Otherwise a coin flip picks one rank lower.
            CreatureRank rank = g.rank.ordinal() > 0 && r.m_188499_()
                    ? CreatureRank.values()[g.rank.ordinal() - 1] : g.rank;
            // The def's own rank is a floor, so the roll can never make a creature weaker than its
            // definition.
            if (d.rank().ordinal() > rank.ordinal()) rank = d.rank();
            Mob m = make(level, g, d.entity(), rank, dest, until, i + 1);
            if (m != null) { level.m_7967_(m); made++; }
        }

        // An explicit target is always announced as a post, even when it is a village.
        Component where = g.target != null
                ? Component.m_237110_("gate.shadowslave.toward_post", dest.m_123341_(), dest.m_123343_())
                : post == null ? Component.m_237115_("gate.shadowslave.toward_spawn")
                : post.getValue()
                ? Component.m_237110_("gate.shadowslave.toward_village", dest.m_123341_(), dest.m_123343_())
                : Component.m_237110_("gate.shadowslave.toward_post", dest.m_123341_(), dest.m_123343_());
        Component msg = Component.m_237110_("gate.shadowslave.spilled", made, where)
                .m_130940_(ChatFormatting.RED);
        for (ServerPlayer p : level.m_6907_()) {
            // The owner, and anyone near the Gate or the destination.
            if (p.m_20238_(Vec3.m_82512_(g.pos)) < 256.0 * 256.0
                    || p.m_20238_(Vec3.m_82512_(dest)) < 160.0 * 160.0
                    || p.m_20148_().equals(g.owner)) p.m_213846_(msg);
        }
        TalnoLix.LOGGER.info("Shadow Slave: Gate #{} spilled {} creatures toward {}",
                g.id, made, dest.m_123344_());
        return made;
    }

    /** Builds one spilled creature within 3 blocks of the Gate; index 0 (the
     * keeper) stands on the Gate itself. */
    @Nullable
    private static Mob make(ServerLevel level, Gate g, ResourceLocation type, CreatureRank rank,
                            BlockPos dest, long until, int index) {
        RandomSource r = level.m_213780_();
        int x = g.pos.m_123341_() + (index == 0 ? 0 : r.m_188503_(7) - 3);
        int z = g.pos.m_123343_() + (index == 0 ? 0 : r.m_188503_(7) - 3);
        int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        // If the surface is more than 4 blocks from the Gate's height, the mob spawns on the Gate
        // block instead of on a cliff or in a pit.
        if (Math.abs(y - g.pos.m_123342_()) > 4) { x = g.pos.m_123341_(); z = g.pos.m_123343_(); y = g.pos.m_123342_(); }

        Mob m = Gates.create(level, type, rank, g, new BlockPos(x, y, z));
        if (m == null) return null;
        // No longer bound to the Gate itself.
        m.getPersistentData().m_128473_("shadowslave_gate");
        CompoundTag t = new CompoundTag();
        t.m_128405_("x", dest.m_123341_()); t.m_128405_("y", dest.m_123342_()); t.m_128405_("z", dest.m_123343_());
        t.m_128356_("until", until);
        // The destination and expiry go into persistent data so they survive chunk unload and are
        // read again by onJoin and onTick.
        m.getPersistentData().m_128365_(SPILL, t);

        // Fall back to the Gate's own block if the chosen spot doesn't fit.
        if (!level.m_45786_(m)) m.m_6027_(g.pos.m_123341_() + 0.5, g.pos.m_123342_(), g.pos.m_123343_() + 0.5);
        return m;
    }

    static boolean spilled(Entity e) {
        return e.getPersistentData().m_128441_(SPILL);
    }

    // ----------------------------------------------------------------- AI

    /** Once, on join: give a spilled mob its march and villager/golem targets. */
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        // This runs on every join, including reloads from disk, so the goals are added again each
        // time the entity enters a level.
        if (event.getLevel().m_5776_() || !(event.getEntity() instanceof PathfinderMob mob)
                || !spilled(mob)) return;
        CompoundTag t = mob.getPersistentData().m_128469_(SPILL);
        BlockPos dest = new BlockPos(t.m_128451_("x"), t.m_128451_("y"), t.m_128451_("z"));
        // Priority 4 lets higher-priority movement goals such as attacking run first. The target
        // goals make villagers outrank golems.
        mob.f_21345_.m_25352_(4, new March(mob, dest));
        mob.f_21346_.m_25352_(3, new NearestAttackableTargetGoal<>(mob, AbstractVillager.class, false));
        mob.f_21346_.m_25352_(4, new NearestAttackableTargetGoal<>(mob, IronGolem.class, false));
    }

    /**
     * Walks a spilled mob toward its destination in short strides while it
     * has no target.
     */
    public static final class March extends Goal {
        private final PathfinderMob mob;
        private final BlockPos dest;
        private int repath;

        public March(PathfinderMob mob, BlockPos dest) {
            this.mob = mob;
            this.dest = dest;
            m_7021_(EnumSet.of(Flag.MOVE));
        }

        private boolean far() {
            // Squared distance against the arrival radius.
            return mob.m_20183_().m_123331_(dest) > ARRIVED * (double) ARRIVED;
        }

        /**
         * The march yields as soon as the mob has a target, and resumes after it loses one.
         */
        @Override public boolean m_8036_() { return mob.m_5448_() == null && far(); }
        @Override public boolean m_8045_() { return mob.m_5448_() == null && far(); }
        @Override public boolean m_183429_() { return true; }

        @Override public void m_8056_() { repath = 0; }

        @Override public void m_8037_() {
            // Re-aim every 40 ticks, or sooner once the current path is done.
            if (--repath > 0 && !mob.m_21573_().m_26571_()) return;
            repath = 40;
            Vec3 here = mob.m_20182_();
            Vec3 to = Vec3.m_82539_(dest);
            Vec3 step = to.m_82546_(here);
            // Only long legs are clamped. The stride is flattened to horizontal and cut to STEP
            // blocks, so the path target stays near loaded ground.
            if (step.m_165924_() > STEP) {
                step = step.m_82542_(1, 0, 1).m_82541_().m_82490_(STEP);
            }
            // Wait while the next stride lands in an unloaded chunk.
            int x = (int) Math.floor(here.f_82479_ + step.f_82479_);
            int z = (int) Math.floor(here.f_82481_ + step.f_82481_);
            // The y of 0 is only used to find the chunk. The real height comes from the heightmap
            // next.
            if (!mob.m_9236_().m_46805_(new BlockPos(x, 0, z))) return;
            int y = mob.m_9236_().m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            mob.m_21573_().m_26519_(x + 0.5, y, z + 0.5, 1.0);
        }

        @Override public void m_8041_() { mob.m_21573_().m_26573_(); }
    }

    /** Expire spilled mobs past their time once no player is within 48 blocks. */
    @SubscribeEvent
    public static void onTick(LivingEvent.LivingTickEvent event) {
        Entity e = event.getEntity();
        // Checking every 100 ticks, offset by each entity's own age, spreads the cost across mobs.
        if (e.m_9236_().m_5776_() || (e.f_19797_ % 100) != 0 || !spilled(e)) return;
        MinecraftServer server = e.m_20194_();
        if (server != null && server.m_129783_().m_46467_()
                >= e.getPersistentData().m_128469_(SPILL).m_128454_("until")) {
            // An expired mob stays alive while a player is within 48 blocks, and is removed only
            // once unwatched.
            if (e.m_9236_().m_45930_(e, 48.0) == null) e.m_146870_();
        }
    }

    // ------------------------------------------------------------- sparing

    /** Spilled mobs don't break blocks unless the config allows it. */
    @SubscribeEvent
    public static void onGrief(EntityMobGriefingEvent event) {
        if (event.getEntity() != null && spilled(event.getEntity())
                && !SoulConfig.GATE_BLOCK_DAMAGE.get()) {
            event.setResult(Event.Result.DENY);
        }
    }

    /** Explosions caused by spilled mobs spare the blocks too, unless the
     * config allows block damage. */
    @SubscribeEvent
    public static void onExplode(ExplosionEvent.Detonate event) {
        Entity source = event.getExplosion().m_252906_();
        Entity direct = event.getExplosion().m_253049_();
        // The config is checked before the spill lookup, so allowed block damage skips the
        // persistent-data reads.
        if (SoulConfig.GATE_BLOCK_DAMAGE.get()) return;
        if ((source != null && spilled(source)) || (direct != null && spilled(direct))) {
            // Only the block list is cleared. Entities in range still take damage.
            event.getAffectedBlocks().clear();
        }
    }
}
