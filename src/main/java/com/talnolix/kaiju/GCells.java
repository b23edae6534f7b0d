/*
 * Tracks a G-cell infection as a tick countdown stored in a mob's persistent data, turns the
 * carrier into a GMutant when the countdown runs out, and later fuses crowds of mutants into a
 * single leader. canInfect and spreadsTo decide who may take a dose, infect writes the countdown
 * and the strain key, and onLivingTick decrements that countdown on every living tick before
 * calling mutate at the end. lookToMerge picks a brood and stamps each member with a shared UUID
 * and gathering point through joinMerge. finishMerge takes that UUID and point, gathers the brood
 * again and spawns either an AtomicSovereign for strain G or the strain's CellTitan. The INFECTED
 * and STRAIN keys are the state that carries a dose from infect to the turn.
 */
package com.talnolix.kaiju;

import com.talnolix.TalnoLix;
import com.talnolix.config.SoulConfig;
import com.talnolix.entity.AtomicSovereign;
import com.talnolix.entity.AzureEikon;
import com.talnolix.entity.DragonEmperor;
import com.talnolix.entity.EclipseTyrant;
import com.talnolix.entity.FrenzyHeraldBoss;
import com.talnolix.entity.GMutant;
import com.talnolix.entity.HauntBoss;
import com.talnolix.entity.LanternHost;
import com.talnolix.registry.ModEntities;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.monster.ElderGuardian;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.joml.Vector3f;

/**
 * G-Cells: infection of mobs, incubation, mutation into G-Mutants, and the
 * merging of crowded mutants into an Atomic Sovereign (G strain) or a
 * Cell Titan (any other strain).
 */
@Mod.EventBusSubscriber(modid = "shadowslave")
public final class GCells {

    private GCells() {}

    /**
     * The int stored under this key is the remaining incubation in ticks, and the key's presence
     * alone is what infected() tests.
     */
    public static final String INFECTED = "shadowslave_gcells";
    /**
     * Shared radius in blocks for the crowd count in roomToSpread and for the leader lookups in
     * sovereignNear and titanNear.
     */
    public static final double CROWD_RADIUS = 48.0;
    /**
     * lookToMerge refuses to start a merge while a same-strain leader passing the m_6084_ filter
     * is within this many blocks of the origin's box.
     */
    public static final double SOVEREIGN_SPACING = 128.0;
    /**
     * GLOW is the base strain's colour for the dose burst, for even countdown pulses and for the
     * turning flash, and RED alternates with it during incubation.
     */
    private static final DustParticleOptions GLOW =
            new DustParticleOptions(new Vector3f(0.62F, 0.35F, 1.0F), 1.0F);
    private static final DustParticleOptions RED =
            new DustParticleOptions(new Vector3f(1.0F, 0.3F, 0.15F), 1.0F);

    /** Persistent-data key of a carrier's strain; absent for the base G strain. */
    public static final String STRAIN = "shadowslave_gcells_strain";

    /**
     * Any entity type in this tag is refused by canInfect, whatever namespace it comes from.
     */
    public static final TagKey<EntityType<?>> IMMUNE =
            TagKey.m_203882_(Registries.f_256939_, TalnoLix.id("cell_immune"));

    // ---- who can the cell take -------------------------------------------------------------

    public static boolean canInfect(LivingEntity e) {
        // Non-Mob entities are refused outright because infect and mutate both take a Mob.
        if (!(e instanceof Mob mob) || !e.m_6084_()) return false;
        // Anything the cells already produced is refused, so a mutant or leader never incubates a
        // second time.
        if (e instanceof GMutant || e instanceof AtomicSovereign || e instanceof CellTitan) {
            return false;
        }
        // Vanilla bosses and tagged types are excluded before the namespace test below could let
        // them through.
        if (e instanceof WitherBoss
                || e instanceof EnderDragon
                || e instanceof ElderGuardian
                || e instanceof Warden
                || mob.m_6095_().m_204039_(IMMUNE)) {
            return false;
        }
        // This mod's own bosses are excluded by class, because the namespace test below would
        // otherwise admit them if their category is MONSTER or CREATURE.
        if (e instanceof HauntBoss
                || e instanceof EclipseTyrant
                || e instanceof AzureEikon
                || e instanceof DragonEmperor
                || e instanceof FrenzyHeraldBoss
                || e instanceof LanternHost) {
            return false;
        }
        // Any entity tag that starts with "shadowslave" blocks infection, and that prefix also
        // covers the "shadowslave_sovereign_brood" marker used by the merge code.
        for (String tag : e.m_19880_()) {
            if (tag.startsWith("shadowslave")) return false;
        }
        // A type without a registry key can't be judged by namespace, so it is refused.
        ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(mob.m_6095_());
        if (id == null) return false;
        // Types in this mod's own namespace qualify only in the MONSTER or CREATURE category,
        // while types from every other namespace that got this far pass.
        if ("shadowslave".equals(id.m_135827_())) {
            MobCategory cat = mob.m_6095_().m_20674_();
            return cat == MobCategory.MONSTER || cat == MobCategory.CREATURE;
        }
        return true;
    }

    /** The strain a carrier carries — G when none is stored. */
    public static CellStrain strainOf(LivingEntity e) {
        // This is the same lookup onLivingTick does at the turn, so the strain reported here is
        // the strain the mutant will get.
        return CellStrain.of(e.getPersistentData().m_128461_(STRAIN));
    }

    /** Whether a carrier's dose may take this mob. */
    public static boolean spreadsTo(LivingEntity e) {
        // Already-infected mobs are refused because infect would otherwise restart their countdown
        // and overwrite their strain.
        if (!canInfect(e) || infected(e)) return false;
        // Tamed allies of the player are not for dosing.
        if (e instanceof TamableAnimal tamed && tamed.m_21824_()) {
            return false;
        }
        return !e.m_8077_(); // named mobs are spared
    }

    /**
     * Only presence is checked, so a mob counts as infected from the dose until onLivingTick
     * removes the key at the turn.
     */
    public static boolean infected(LivingEntity e) {
        return e.getPersistentData().m_128441_(INFECTED);
    }

    /**
     * Counts GMutants passing m_6084_ in the origin's box grown by CROWD_RADIUS, the origin itself
     * included when it passes, and needs that count to be strictly below the configured cap, so a
     * cap of 6 with 6 found gives false.
     */
    public static boolean roomToSpread(GMutant origin) {
        if (!SoulConfig.G_CELL_SPREAD.get()) return false;
        return origin.m_9236_().m_6443_(GMutant.class,
                origin.m_20191_().m_82400_(CROWD_RADIUS), LivingEntity::m_6084_).size()
                < SoulConfig.G_CELL_NEARBY_CAP.get();
    }

    // ---- infection -------------------------------------------------------------------------

    /** Doses a mob with the base G strain. */
    public static void infect(Mob victim) {
        infect(victim, CellStrain.G);
    }

    /** Doses a mob with the given strain and starts its incubation. */
    public static void infect(Mob victim, CellStrain strain) {
        // Incubation is configured in seconds and stored in ticks, so a setting of 30 becomes 600.
        victim.getPersistentData().m_128405_(INFECTED,
                SoulConfig.G_CELL_INCUBATION.get() * 20);
        // The base strain is stored as an absent key, so removing it here keeps a strain left by
        // an earlier dose from surviving a G re-dose.
        if (strain == CellStrain.G) {
            victim.getPersistentData().m_128473_(STRAIN);
        } else {
            victim.getPersistentData().m_128359_(STRAIN, strain.id());
        }
        victim.m_21530_();
        // Persistent data is written on either side, but sound and particles only come from a
        // ServerLevel.
        if (victim.m_9236_() instanceof ServerLevel level) {
            level.m_5594_(null, victim.m_20183_(),
                    SoundEvents.f_12644_, SoundSource.HOSTILE, 0.8F, 0.6F);
            // The burst of 20 particles is spread over half the width and a third of the height,
            // centred at mid-body.
            level.m_8767_(strain == CellStrain.G ? GLOW : strain.dust,
                    victim.m_20185_(), victim.m_20186_() + victim.m_20206_() / 2.0F,
                    victim.m_20189_(), 20, victim.m_20205_() / 2.0F,
                    victim.m_20206_() / 3.0F, victim.m_20205_() / 2.0F, 0.0);
        }
    }

    // ---- incubation and the turn -----------------------------------------------------------

    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        LivingEntity living = event.getEntity();
        // Returning here for the first test is what the unchecked cast to ServerLevel a few lines
        // down depends on.
        if (living.m_9236_().f_46443_ || !(living instanceof Mob victim)) return;
        CompoundTag data = living.getPersistentData();
        if (!data.m_128441_(INFECTED)) return;

        ServerLevel level = (ServerLevel) living.m_9236_();
        // One tick is taken off per call, so a stored 600 turns the mob on the 600th tick, and a
        // stored value of 1 or less turns it at once.
        int left = data.m_128451_(INFECTED) - 1;
        if (left > 0) {
            data.m_128405_(INFECTED, left);
            // Every fifth remaining tick gives two particles: multiples of 10 glow and the others
            // show red, so 600 glows, 595 is red and 590 glows.
            if (left % 5 == 0) {
                level.m_8767_(left % 10 == 0 ? GLOW : RED,
                        living.m_20185_(), living.m_20186_() + living.m_20206_() * 0.6,
                        living.m_20189_(), 2, living.m_20205_() / 2.0F,
                        living.m_20206_() / 3.0F, living.m_20205_() / 2.0F, 0.0);
            }
            // Every 30 remaining ticks the carrier gets a random sideways nudge with a fixed 0.15
            // upward part and a quiet sound with a slightly random pitch.
            if (left % 30 == 0) {
                // Something alive under the skin.
                living.f_19864_ = true;
                living.m_5997_((living.m_217043_().m_188500_() - 0.5) * 0.3, 0.15,
                        (living.m_217043_().m_188500_() - 0.5) * 0.3);
                level.m_5594_(null, living.m_20183_(),
                        SoundEvents.f_12616_, SoundSource.HOSTILE, 0.4F,
                        0.5F + living.m_217043_().m_188501_() * 0.3F);
            }
            // While ticks remain the method stops here, so the turn below runs only once, on the
            // tick the countdown runs out.
            return;
        }
        // Incubation complete — the carrier turns, keeping its strain.
        data.m_128473_(INFECTED);
        // The strain has to be read before the next line removes it, or every carrier would turn
        // as G.
        CellStrain strain = CellStrain.of(data.m_128461_(STRAIN));
        data.m_128473_(STRAIN);
        mutate(level, victim, strain);
    }

    /** Turn a carrier into a mutant of the base strain. */
    public static GMutant mutate(ServerLevel level, Mob from) {
        return mutate(level, from, CellStrain.G);
    }

    /**
     * Returns null and leaves the carrier untouched if the mutant can't be created; otherwise the
     * new mutant takes the carrier's position and yaw with zero pitch, and the carrier is
     * discarded only after the spawn has been finalized.
     */
    public static GMutant mutate(ServerLevel level, Mob from, CellStrain strain) {
        GMutant mutant = ModEntities.G_MUTANT.get().m_20615_(level);
        if (mutant == null) return null;
        mutant.setStrain(strain);
        mutant.becomeOf(from);
        mutant.m_7678_(from.m_20185_(), from.m_20186_(), from.m_20189_(), from.m_146908_(), 0.0F);
        mutant.m_5616_(from.m_6080_());
        mutant.m_21530_();
        // The finalize step runs as a CONVERSION spawn at the local difficulty of the mutant's new
        // position.
        mutant.m_6518_(level, level.m_6436_(mutant.m_20183_()),
                MobSpawnType.CONVERSION, null, null);
        // becomeOf runs a second time after the finalize step, so whatever it copies overrides
        // anything that step set.
        mutant.becomeOf(from);
        if (from.m_21523_()) {
            from.m_21455_(true, true);
        }

        from.m_146870_();
        level.m_7967_(mutant);
        level.m_8767_(ParticleTypes.f_123813_,
                mutant.m_20185_(), mutant.m_20186_() + mutant.m_20206_() / 2.0F, mutant.m_20189_(), 1, 0, 0, 0, 0);
        level.m_8767_(GLOW, mutant.m_20185_(), mutant.m_20186_() + mutant.m_20206_() / 2.0F,
                mutant.m_20189_(), 30, mutant.m_20205_() / 2.0F, mutant.m_20206_() / 2.0F,
                mutant.m_20205_() / 2.0F, 0.0);
        // Pitch drops with the mutant's size as 1.9 − 0.5·size, so size 2 gives 0.9.
        level.m_5594_(null, mutant.m_20183_(),
                SoundEvents.f_12363_, SoundSource.HOSTILE, 1.2F, 1.9F - 0.5F * mutant.size());
        return mutant;
    }

    // ---- leaders and merging ---------------------------------------------------------------

    /** The Sovereign a strain-G mutant answers to, if any is near. */
    public static AtomicSovereign sovereignNear(GMutant origin) {
        // Only G mutants answer to a Sovereign; for any other strain this returns null and
        // titanNear applies instead.
        if (origin.strain() != CellStrain.G) return null;
        List<AtomicSovereign> found = origin.m_9236_().m_6443_(AtomicSovereign.class,
                origin.m_20191_().m_82400_(CROWD_RADIUS), LivingEntity::m_6084_);
        // The nearest match by m_20280_ from the origin wins, and the result is null when the box
        // holds none.
        return found.stream().min(Comparator.comparingDouble(origin::m_20280_)).orElse(null);
    }

    /** The nearest living Titan of the mutant's own strain, for any strain other than G. */
    public static CellTitan titanNear(GMutant origin) {
        if (origin.strain() == CellStrain.G) return null;
        List<CellTitan> found = origin.m_9236_().m_6443_(CellTitan.class,
                origin.m_20191_().m_82400_(CROWD_RADIUS),
                e -> e.m_6084_() && e.strain() == origin.strain());
        // The result is null when no same-strain Titan passing m_6084_ is in range.
        return found.stream().min(Comparator.comparingDouble(origin::m_20280_)).orElse(null);
    }

    /**
     * If enough same-strain mutants crowd around, gather them for rising.
     */
    public static void lookToMerge(ServerLevel level, GMutant origin) {
        // Nothing happens when merging is off, when the origin is already in a merge, or when it
        // carries the brood tag.
        if (!SoulConfig.G_CELL_MERGE.get() || origin.merging()
                || origin.m_19880_().contains("shadowslave_sovereign_brood")) {
            return;
        }
        double radius = SoulConfig.G_CELL_MERGE_RADIUS.get();
        int need = SoulConfig.G_CELL_MERGE_COUNT.get();
        CellStrain strain = origin.strain();
        // The spacing check looks for an AtomicSovereign for G and for a same-strain CellTitan for
        // any other strain.
        if (strain == CellStrain.G) {
            if (!level.m_6443_(AtomicSovereign.class,
                    origin.m_20191_().m_82400_(SOVEREIGN_SPACING), LivingEntity::m_6084_).isEmpty()) {
                return;
            }
        } else if (!level.m_6443_(CellTitan.class,
                origin.m_20191_().m_82400_(SOVEREIGN_SPACING),
                e -> e.m_6084_() && e.strain() == strain).isEmpty()) {
            return;
        }
        // Candidates must pass m_6084_, be free of any merge, share the origin's strain and lack
        // the brood tag, and they are searched in the configured merge radius, not CROWD_RADIUS.
        List<GMutant> crowd = new ArrayList<>(level.m_6443_(GMutant.class,
                origin.m_20191_().m_82400_(radius),
                e -> e.m_6084_() && !e.merging() && e.strain() == strain
                        && !e.m_19880_().contains("shadowslave_sovereign_brood")));
        // At least the configured count is needed, and the brood then takes the nearest ones up to
        // that count plus three, so a count of 5 with 11 found takes the 8 nearest.
        if (crowd.size() < need) return;
        crowd.sort(Comparator.comparingDouble(origin::m_20280_));
        // subList gives a view of crowd, which stays valid because crowd is not changed after this
        // point.
        List<GMutant> brood = crowd.subList(0, Math.min(crowd.size(), need + 3));

        // The gathering point is the average of the brood members' positions.
        Vec3 cell = Vec3.f_82478_;
        for (GMutant member : brood) {
            cell = cell.m_82549_(member.m_20182_());
        }
        cell = cell.m_82490_(1.0 / brood.size());
        BlockPos ground = level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                BlockPos.m_274446_(cell));
        // The point snaps to the heightmap surface only within 6 blocks vertically, so an average
        // at y 70.4 over ground at 68 drops to 68, while one deep underground keeps its height.
        if (Math.abs(ground.m_123342_() - cell.f_82480_) < 6.0) {
            cell = new Vec3(cell.f_82479_, ground.m_123342_(), cell.f_82481_);
        }
        // A fresh UUID names this merge, and finishMerge later finds members by comparing it with
        // each mutant's mergeId.
        UUID id = UUID.randomUUID();
        for (GMutant member : brood) {
            // Only the origin gets true as the third argument.
            member.joinMerge(id, cell, member == origin);
        }
        level.m_5594_(null, BlockPos.m_274446_(cell), SoundEvents.f_11880_,
                SoundSource.HOSTILE, 3.0F, 0.5F);
        // Players within 64 blocks of the gathering point receive the warning.
        for (ServerPlayer near : level.m_45976_(ServerPlayer.class,
                new AABB(cell, cell).m_82400_(64.0))) {
            near.m_213846_(Component.m_237115_("message.shadowslave.g_cells.merging")
                    .m_130940_(ChatFormatting.LIGHT_PURPLE));
        }
    }

    /** The gathered rise — one Sovereign for G, one Titan for any other strain. */
    public static void finishMerge(ServerLevel level, GMutant herald, UUID id, Vec3 cell) {
        // The search grows the merge radius by 8 blocks and keeps only mutants that pass m_6084_
        // and carry this merge's UUID.
        List<GMutant> brood = level.m_6443_(GMutant.class,
                new AABB(cell, cell)
                        .m_82400_(SoulConfig.G_CELL_MERGE_RADIUS.get() + 8),
                e -> e.m_6084_() && id.equals(e.mergeId()));
        // If too few remain, each found member leaves the merge and nothing spawns, so a count of
        // 5 with only 4 left cancels the merge.
        if (brood.size() < SoulConfig.G_CELL_MERGE_COUNT.get()) {
            for (GMutant member : brood) member.leaveMerge();
            return;
        }
        // The strain comes from the herald alone, and the members match it because lookToMerge
        // only grouped same-strain mutants.
        CellStrain strain = herald.strain();
        if (strain != CellStrain.G) {
            // If the strain's Titan can't be created, the method returns before any member is
            // discarded, and the members keep their merge UUID.
            CellTitan crowned = CellTitan.typeOf(strain).m_20615_(level);
            if (crowned == null) return;
            for (GMutant member : brood) {
                level.m_8767_(ParticleTypes.f_123813_,
                        member.m_20185_(), member.m_20186_() + 0.5, member.m_20189_(), 2, 0.3, 0.3, 0.3, 0.0);
                member.m_146870_();
            }
            // The Titan takes the gathering point, the herald's yaw and zero pitch, and its
            // finalize step runs as an EVENT spawn.
            crowned.m_7678_(cell.f_82479_, cell.f_82480_, cell.f_82481_, herald.m_146908_(), 0.0f);
            crowned.m_6518_(level, level.m_6436_(crowned.m_20183_()),
                    MobSpawnType.EVENT, null, null);
            level.m_7967_(crowned);
            crowned.rise(level);
            level.m_8767_(ParticleTypes.f_123812_,
                    cell.f_82479_, cell.f_82480_ + 1, cell.f_82481_, 2, 1.0, 1.0, 1.0, 0.0);
            level.m_5594_(null, BlockPos.m_274446_(cell),
                    SoundEvents.f_11913_, SoundSource.HOSTILE, 4.0F, 0.5F);
            BlockPos at = crowned.m_20183_();
            // Players within 128 blocks get a bold message carrying the Titan's name and block
            // position, coloured in the strain's colour.
            for (ServerPlayer near : level.m_45976_(ServerPlayer.class,
                    new AABB(cell, cell).m_82400_(128.0))) {
                near.m_213846_(Component.m_237110_("message.shadowslave.cells.risen",
                                crowned.m_5446_(), at.m_123341_(), at.m_123342_(), at.m_123343_())
                        .m_130940_(ChatFormatting.BOLD)
                        .m_130938_(style -> style.m_178520_(strain.color)));
            }
            return;
        }
        // The G path repeats the same order with an AtomicSovereign, again returning before any
        // member is discarded if creation fails, and its message carries only the block position.
        AtomicSovereign sovereign = ModEntities.ATOMIC_SOVEREIGN.get().m_20615_(level);
        if (sovereign == null) return;
        for (GMutant member : brood) {
            level.m_8767_(ParticleTypes.f_123813_,
                    member.m_20185_(), member.m_20186_() + 0.5, member.m_20189_(), 2, 0.3, 0.3, 0.3, 0.0);
            member.m_146870_();
        }
        sovereign.m_7678_(cell.f_82479_, cell.f_82480_, cell.f_82481_, herald.m_146908_(), 0.0f);
        sovereign.m_6518_(level, level.m_6436_(sovereign.m_20183_()),
                MobSpawnType.EVENT, null, null);
        level.m_7967_(sovereign);
        sovereign.rise(level);
        level.m_8767_(ParticleTypes.f_123812_,
                cell.f_82479_, cell.f_82480_ + 1, cell.f_82481_, 2, 1.0, 1.0, 1.0, 0.0);
        level.m_5594_(null, BlockPos.m_274446_(cell),
                SoundEvents.f_11913_, SoundSource.HOSTILE, 4.0F, 0.5F);
        BlockPos at = sovereign.m_20183_();
        for (ServerPlayer near : level.m_45976_(ServerPlayer.class,
                new AABB(cell, cell).m_82400_(128.0))) {
            near.m_213846_(Component.m_237110_("message.shadowslave.g_cells.risen", at.m_123341_(), at.m_123342_(), at.m_123343_())
                    .m_130944_(ChatFormatting.DARK_PURPLE, ChatFormatting.BOLD));
        }
    }
}
