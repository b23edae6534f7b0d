package com.talnolix.untethered;

import com.talnolix.TalnoLix;
import com.talnolix.aspect.Abilities;
import com.talnolix.balance.HealthCap;
import com.talnolix.creature.CreatureDef;
import com.talnolix.creature.CreatureRank;
import com.talnolix.creature.Creatures;
import com.talnolix.dream.DreamDimensions;
import com.talnolix.economy.Wallet;
import com.talnolix.hope.OldGods;
import com.talnolix.memory.Memories;
import com.talnolix.memory.MemoryDef;
import com.talnolix.memory.MemoryEntry;
import com.talnolix.registry.ModEntities;
import com.talnolix.registry.ModItems;
import com.talnolix.soul.Rank;
import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;
import com.talnolix.spell.Spell;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

/**
 * The patron's trials at the shrine: an offering, a hunt for a quarry, then a duel with the
 * patron's avatar. Each trial passed raises the player's rank by one step.
 */
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class Trials {
    /** Trial progress data inside the player's Untethered record. */
    static final String KEY = "shadowslave_trial";
    /** On a trial's quarry or avatar: the UUID of the player whose trial it belongs to. */
    static final String FOR = "shadowslave_trial_for";
    /** On a trial's avatar: the id of the patron it stands for. */
    static final String AVATAR = "shadowslave_trial_avatar";
    private static final UUID AVATAR_HEALTH = UUID.fromString("5a1e7f02-8c3d-4b9e-a6f1-2d3c4b5a6e01");
    public static final int OFFER = 0;
    public static final int HUNT = 1;
    public static final int DUEL = 2;
    /** On the patron's voice: marks the mob that follows the last avatar. */
    static final String VOICE = "shadowslave_patron_voice";

    private Trials() {
    }

    /**
     * Returns the trial sub-tag of the player's Untethered record. Edits to the returned tag
     * change the record in place.
     */
    static CompoundTag state(ServerPlayer sp) {
        CompoundTag root = Untethered.record(sp);
        // Creates an empty sub-tag on first use, so callers never get a missing tag.
        if (!root.m_128441_(KEY)) root.m_128365_(KEY, new CompoundTag());
        return root.m_128469_(KEY);
    }

    /** Which trial (1-6) the player walks next; 0 when no trial applies to the current rank. */
    public static int next(ServerPlayer sp) {
        // A player with no soul data counts as Rank.NONE. That falls to the default branch, so no
        // trial applies.
        return switch (SoulDataHelper.get(sp).map(SoulData::getRank).orElse(Rank.NONE)) {
            case SLEEPER -> 1;
            case AWAKENED -> 2;
            case ASCENDED -> 3;
            case TRANSCENDENT -> 4;
            case SUPREME -> 5;
            case SACRED -> 6;
            // Returns 0 for NONE and for every rank past SACRED. atShrine then reports that all
            // trials are done.
            default -> 0;
        };
    }

    /** The rank won on clearing a trial. */
    static Rank rewardRank(int trial) {
        // Counts forward from SLEEPER in the Rank enum. Trial 1 gives the rank one step after
        // SLEEPER, and trial 3 gives the rank three steps after it. This only works while the Rank
        // constants are declared in the same order as the cases in next(), with at least six after
        // SLEEPER.
        return Rank.values()[Rank.SLEEPER.ordinal() + trial];
    }

    /** The offering asks four items per trial number. */
    static int offeringCount(int trial) {
        // For example, trial 3 asks for 12 items and trial 6 asks for 24.
        return 4 * trial;
    }

    /** The highest creature rank the trial's quarry may have. */
    static CreatureRank quarryRank(int trial) {
        return switch (trial) {
            case 1 -> CreatureRank.DORMANT;
            case 2 -> CreatureRank.AWAKENED;
            case 3 -> CreatureRank.FALLEN;
            // Trials 4 and above all cap the quarry at CORRUPTED.
            default -> CreatureRank.CORRUPTED;
        };
    }

    /** The id of a patron's boon Memory, the trial's reward. */
    public static ResourceLocation boon(OldGods.Patron patron) {
        return TalnoLix.id("boon_" + patron.id());
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onUse(PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getEntity() instanceof ServerPlayer sp) || !Untethered.is(sp)) return;
        OldGods.Patron patron = Untethered.patron(sp);
        BlockPos altar = OldGods.altar(sp.f_8924_, patron);
        if (altar == null || sp.m_9236_() != OldGods.levelOf(sp.f_8924_, patron)) return;
        // A click on the altar block or on the block directly above it both count.
        if (!event.getPos().equals(altar) && !event.getPos().equals(altar.m_7494_())) return;
        // The event is cancelled before the hand check, so an off-hand click does nothing at the
        // altar. Only the main-hand click advances the trial, which keeps one click from counting
        // twice.
        event.setCanceled(true);
        if (event.getHand() != InteractionHand.MAIN_HAND) return;

        atShrine(sp, patron, altar);
    }

    /** Advances the player's current trial by one step at the patron's altar. */
    static void atShrine(ServerPlayer sp, OldGods.Patron patron, BlockPos altar) {
        // Remember that the player has visited the shrine.
        Untethered.record(sp).m_128379_("q_shrine", true);
        int trial = next(sp);
        if (trial == 0) {
            sp.m_213846_(Component.m_237110_("trial.shadowslave.done", patron.title()).m_130940_(ChatFormatting.GOLD));
            return;
        }
        CompoundTag trialState = state(sp);
        // "n" records which trial the stored stage belongs to. When the rank has changed, the old
        // stage and entity ids are no longer trusted, and the trial starts again at the offering.
        if (trialState.m_128451_("n") != trial) {
            trialState.m_128405_("n", trial); // a new level: begin it clean
            trialState.m_128405_("stage", 0);
        }
        // The stages are 0 for the offering, 1 for the hunt and 2 for the duel. onDeath and passed
        // move the stage forward.
        switch (trialState.m_128451_("stage")) {
            case 0 -> offer(sp, patron, altar, trial, trialState);
            case 1 -> {
                Entity quarry = trialState.m_128403_("quarry")
                        ? sp.m_284548_().m_8791_(trialState.m_128342_("quarry")) : null;
                // While the quarry is alive, a visit only repeats its name and position.
                if (quarry != null && quarry.m_6084_()) {
                    sp.m_213846_(Component.m_237110_("trial.shadowslave.hunting", quarry.m_7755_(),
                            (int) quarry.m_20185_(), (int) quarry.m_20189_()).m_130940_(ChatFormatting.GRAY));
                } else {
                    spawnQuarry(sp, altar, trial, trialState); // missing or dead: summon another
                }
            }
            case 2 -> {
                Entity avatar = trialState.m_128403_("avatar")
                        ? sp.m_284548_().m_8791_(trialState.m_128342_("avatar")) : null;
                // While the avatar is alive, a visit does nothing, so a second avatar is never
                // summoned.
                if (avatar != null && avatar.m_6084_()) return; // the duel is still on
                spawnAvatar(sp, patron, altar, trial, trialState); // first visit, or the avatar was lost
            }
            default -> trialState.m_128405_("stage", 0); // stale state: start over cleanly
        }
    }

    /** Takes the patron's offering from the main hand and starts the hunt. */
    static void offer(ServerPlayer sp, OldGods.Patron patron, BlockPos altar, int trial,
                      CompoundTag trialState) {
        ItemStack hand = sp.m_21205_();
        ItemStack want = new ItemStack(patron.offeringItem(), offeringCount(trial));
        // The item must match and the stack must hold at least the asked count. A larger stack
        // only loses the asked count.
        if (!hand.m_150930_(want.m_41720_()) || hand.m_41613_() < want.m_41613_()) {
            sp.m_213846_(Component.m_237110_("trial.shadowslave.offer", trial, patron.title(),
                    want.m_41613_(), want.m_41786_()).m_130940_(ChatFormatting.GOLD));
            return;
        }
        // Players in creative mode keep their offering.
        if (!sp.m_7500_()) hand.m_41774_(want.m_41613_());
        sp.m_284548_().m_8767_(ParticleTypes.f_123810_, altar.m_123341_() + 0.5,
                altar.m_123342_() + 1.5, altar.m_123343_() + 0.5, 30, 0.4, 0.8, 0.4, 0.05);
        sp.m_284548_().m_5594_(null, altar, SoundEvents.f_11739_, SoundSource.BLOCKS, 1.5F, 0.6F);
        Spell.say(sp, "trial.shadowslave.accepted", patron.title());
        // The stage is set before spawning. If no quarry can be placed, the next visit sees stage
        // 1 with no live quarry and tries again, without taking a second offering.
        trialState.m_128405_("stage", 1);
        spawnQuarry(sp, altar, trial, trialState);
    }

    /** Spawns a random creature of at most the trial's rank away from the altar as the quarry. */
    static void spawnQuarry(ServerPlayer sp, BlockPos altar, int trial, CompoundTag trialState) {
        var level = sp.m_284548_();
        RandomSource random = sp.m_217043_();
        CreatureRank rank = quarryRank(trial);
        List<CreatureDef> options = new ArrayList<>();
        for (CreatureDef d : Creatures.all()) {
            String path = d.entity().m_135815_();
            // Bosses are skipped, and so is anything ranked above the trial's cap.
            if (d.boss() || d.rank().ordinal() > rank.ordinal()) continue;
            // These creatures are never chosen as quarry.
            if (path.equals("lake_lurker") || path.equals("dark_sea_wretch")
                    || path.equals("sunken_sentinel") || path.equals("abyss_crawler")) continue;
            // The later registry lookup relies on this filter, which is why the type there is
            // never null.
            if (ForgeRegistries.ENTITY_TYPES.getValue(d.entity()) == null) continue; // not registered
            options.add(d);
        }
        // The stage stays at 1 here, so a later visit repeats the search.
        if (options.isEmpty()) return; // nothing to hunt; the next shrine visit tries again
        // A stable order before the random pick.
        options.sort(Comparator.comparing(d -> d.id().toString()));

        // Try up to 20 spots 40-70 blocks from the altar.
        Mob quarry = null;
        for (int attempt = 0; attempt < 20 && quarry == null; attempt++) {
            double angle = random.m_188500_() * Math.PI * 2;
            // The distance ranges from 40 up to 70 blocks. The angle covers the full circle.
            double distance = 40 + random.m_188500_() * 30;
            int x = (int) Math.floor(altar.m_123341_() + Math.cos(angle) * distance);
            int z = (int) Math.floor(altar.m_123343_() + Math.sin(angle) * distance);
            // Only the column is checked for being loaded, so y = 0 is only a probe.
            if (!level.m_46805_(new BlockPos(x, 0, z))) continue; // only loaded chunks
            int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            if (!level.m_6425_(new BlockPos(x, y, z)).m_76178_()) continue; // not in fluid
            // Spots within two blocks of the world's minimum build height are rejected.
            if (y <= level.m_141937_() + 2) continue; // not at the bottom of the world
            EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(
                    options.get(random.m_188503_(options.size())).entity());
            // Only a mob can take the quarry setup below. Other entity types use up the attempt
            // and are dropped.
            if (type.m_20615_(level) instanceof Mob mob) {
                mob.m_7678_(x + 0.5, y, z + 0.5, random.m_188501_() * 360.0F, 0.0F);
                quarry = mob;
            }
        }
        if (quarry == null) {
            sp.m_213846_(Component.m_237115_("trial.shadowslave.no_quarry").m_130940_(ChatFormatting.GRAY));
            return;
        }
        // The quarry is given the trial's cap rank, even when the chosen creature is normally
        // lower.
        Creatures.assign(quarry, rank);
        quarry.m_6593_(Component.m_237110_("trial.shadowslave.quarry_name", quarry.m_6095_().m_20676_())
                .m_130940_(ChatFormatting.GOLD));
        quarry.m_20340_(true);
        quarry.m_146915_(true);
        quarry.m_21530_(); // never despawns
        // Tag the quarry with the player whose trial it is.
        quarry.getPersistentData().m_128362_(FOR, sp.m_20148_());
        level.m_7967_(quarry);
        // For example, a 30-health mob goes to 60, or to 90 from trial 5 on, unless the health cap
        // is lower.
        double times = trial >= 5 ? 3.0 : 2.0; // from the fifth trial on, three times the health
        // The boost runs after the mob is added to the level.
        boost(quarry, times, AVATAR_HEALTH);
        trialState.m_128362_("quarry", quarry.m_20148_());
        sp.m_213846_(Component.m_237110_("trial.shadowslave.hunt", quarry.m_7755_(),
                (int) quarry.m_20185_(), (int) quarry.m_20189_()).m_130940_(ChatFormatting.GOLD));
    }

    /** Raises maximum health to a multiple of the mob's own, capped at the hard health cap. */
    private static void boost(Mob mob, double times, UUID id) {
        AttributeInstance health = mob.m_21051_(Attributes.f_22276_);
        // The fixed modifier id makes the boost idempotent. A mob that already carries it is left
        // unchanged.
        if (health == null || health.m_22111_(id) != null) return; // at most once per mob
        double max = mob.m_21233_();
        // If the cap is at or below the mob's current maximum, no modifier is added, but the mob
        // is still healed to full.
        double want = Math.min(HealthCap.cap(), max * times);
        if (want > max) {
            health.m_22125_(new AttributeModifier(id, "Patron's trial", want - max,
                    AttributeModifier.Operation.ADDITION));
        }
        // Without this, the mob would keep its old current health under the raised maximum.
        mob.m_21153_(mob.m_21233_());
    }

    /** Summons the patron's avatar, a Gate Lord, beside the altar for the duel. */
    static void spawnAvatar(ServerPlayer sp, OldGods.Patron patron, BlockPos altar, int trial,
                            CompoundTag trialState) {
        var level = sp.m_284548_();
        Mob avatar = (Mob) ModEntities.GATE_LORD.get().m_20615_(level);
        if (avatar == null) return;
        // The avatar stands 4.5 blocks south of the altar's centre and faces north toward it.
        avatar.m_7678_(altar.m_123341_() + 0.5, altar.m_123342_() + 1, altar.m_123343_() + 4.5, 180.0F, 0.0F);
        avatar.m_6593_(Component.m_237110_("trial.shadowslave.avatar_name", patron.title())
                .m_130940_(ChatFormatting.LIGHT_PURPLE));
        avatar.m_20340_(true);
        avatar.m_21530_();
        avatar.getPersistentData().m_128362_(FOR, sp.m_20148_());
        avatar.getPersistentData().m_128359_(AVATAR, patron.id());
        avatar.m_20049_("shadowslave.gate_called");
        level.m_7967_(avatar);

        AttributeInstance health = avatar.m_21051_(Attributes.f_22276_);
        if (health != null) { // capped at the hard health cap
            // For example, trial 1 gives 320, trial 3 gives 660 and trial 5 gives 1000. Trial 6 is
            // fixed at 1600, and every value is clamped to the cap.
            health.m_22100_(Math.min(HealthCap.cap(), trial >= 6 ? 1600.0 : 150 + 170 * trial));
            avatar.m_21153_(avatar.m_21233_());
        }
        AttributeInstance attack = avatar.m_21051_(Attributes.f_22281_);
        // For example, trial 1 gives 9 and trial 5 gives 21.
        if (attack != null) attack.m_22100_(6 + 3 * trial);
        avatar.m_6710_(sp);
        trialState.m_128362_("avatar", avatar.m_20148_());
        // The stamp uses overworld game time, the same clock that onServerTick compares against.
        trialState.m_128356_("avatarSeen", sp.f_8924_.m_129783_().m_46467_());
        level.m_8767_(ParticleTypes.f_123747_, avatar.m_20185_(), avatar.m_20186_() + 2,
                avatar.m_20189_(), 2, 0.0, 0.0, 0.0, 0.0);
        level.m_5594_(null, altar, SoundEvents.f_12563_, SoundSource.HOSTILE, 1.0F, 0.8F);
        Spell.say(sp, "trial.shadowslave.duel", patron.title());
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        LivingEntity dead = event.getEntity();
        // Only server-side deaths of entities tagged with FOR are handled.
        if (dead.m_9236_().m_5776_() || !dead.getPersistentData().m_128403_(FOR)) return;
        var server = dead.m_20194_();
        ServerPlayer sp = server == null ? null
                : server.m_6846_().m_11259_(dead.getPersistentData().m_128342_(FOR));
        // If the owner is offline, the kill does not advance the trial.
        if (sp == null) return;
        CompoundTag t = state(sp);
        if (dead.getPersistentData().m_128441_(AVATAR)) {
            // The stage and the stored UUID must both match, so a stale avatar from an earlier
            // attempt cannot pass the trial.
            if (t.m_128451_("stage") == 2 && t.m_128403_("avatar")
                    && t.m_128342_("avatar").equals(dead.m_20148_())) {
                // From the sixth trial on, the patron's voice must be beaten after the avatar.
                if (t.m_128451_("n") >= 6 && !dead.getPersistentData().m_128471_(VOICE)) {
                    voice(sp, dead, t);
                } else {
                    passed(sp, t.m_128451_("n"));
                }
            }
        } else if (t.m_128451_("stage") == 1 && t.m_128403_("quarry")
                && t.m_128342_("quarry").equals(dead.m_20148_())) {
            // The kill only moves the trial to stage 2. The avatar appears on the next altar
            // visit.
            t.m_128405_("stage", 2); // quarry slain: on to the duel
            OldGods.Patron patron = Untethered.patron(sp);
            Spell.say(sp, "trial.shadowslave.hunted", patron == null ? Component.m_237119_() : patron.title());
        }
    }

    /**
     * Where the last avatar fell, the patron's voice appears: a Gate Lord at the hard health cap
     * that must be beaten to pass the trial.
     */
    static void voice(ServerPlayer sp, LivingEntity fallen, CompoundTag t) {
        OldGods.Patron patron = Untethered.patron(sp);
        if (patron == null) return;
        var level = sp.m_284548_();
        Mob voice = (Mob) ModEntities.GATE_LORD.get().m_20615_(level);
        if (voice == null) return;
        // The voice appears where the avatar died and takes over its yaw.
        voice.m_7678_(fallen.m_20185_(), fallen.m_20186_(), fallen.m_20189_(), fallen.m_146908_(), 0.0F);
        voice.m_6593_(Component.m_237110_("trial.shadowslave.voice_name", patron.title())
                .m_130940_(ChatFormatting.GOLD));
        voice.m_20340_(true);
        voice.m_21530_();
        voice.getPersistentData().m_128362_(FOR, sp.m_20148_());
        voice.getPersistentData().m_128359_(AVATAR, patron.id());
        voice.getPersistentData().m_128379_(VOICE, true);
        voice.m_20049_("shadowslave.gate_called");
        level.m_7967_(voice);
        AttributeInstance health = voice.m_21051_(Attributes.f_22276_);
        if (health != null) {
            health.m_22100_(HealthCap.cap()); // the full hard health cap
            voice.m_21153_(voice.m_21233_());
        }
        AttributeInstance attack = voice.m_21051_(Attributes.f_22281_);
        if (attack != null) attack.m_22100_(30.0);
        voice.m_6710_(sp);
        // The voice's UUID replaces the avatar's under "avatar", while the stage stays at 2.
        // onDeath then accepts the voice's death as the duel's end.
        t.m_128362_("avatar", voice.m_20148_());
        t.m_128356_("avatarSeen", sp.f_8924_.m_129783_().m_46467_());
        level.m_8767_(ParticleTypes.f_123747_, voice.m_20185_(), voice.m_20186_() + 2, voice.m_20189_(),
                3, 0.0, 0.0, 0.0, 0.0);
        level.m_5594_(null, voice.m_20183_(), SoundEvents.f_12563_, SoundSource.HOSTILE, 1.5F, 0.5F);
        Spell.say(sp, "trial.shadowslave.voice", patron.title());
    }

    static void passed(ServerPlayer sp, int trial) {
        OldGods.Patron patron = Untethered.patron(sp);
        if (patron == null) return;
        // The rank is read from the trial that was just passed, not from the player's current
        // rank.
        Rank target = rewardRank(trial);
        SoulDataHelper.modify(sp, d -> {
            d.setRank(target);
            d.setFragments(0); // fragments start over at the new rank
        });
        Abilities.refill(sp);
        CompoundTag t = state(sp);
        // Setting "n" to trial + 1 matches what next() returns for the new rank, so the next visit
        // does not reset the stage a second time.
        t.m_128405_("n", trial + 1);
        t.m_128405_("stage", 0);
        t.m_128473_("quarry");
        t.m_128473_("avatar");
        // The boon Memory rises one tier per trial, up to tier 7.
        int tier = Math.min(7, trial + 1);
        ResourceLocation boon = boon(patron);
        if (!Memories.grant(sp, boon, true, tier)) {
            // Already owned: raise its tier instead.
            SoulDataHelper.modify(sp, d -> {
                MemoryEntry e = d.ownedMemory(boon);
                // The tier is only ever raised here. A Memory already at or above this tier keeps
                // its own.
                if (e != null && e.tier < tier) e.tier = tier;
            });
            Spell.say(sp, "trial.shadowslave.boon_grows", Component.m_237115_(MemoryDef.nameKey(boon)));
        }
        if (trial >= 6) {
            Wallet.give(sp, new ItemStack(ModItems.DIVINE_SOUL_SHARD.get(), 5));
        } else {
            // The shard kind follows the quarry cap of the trial. For trials 4 and 5 that is the
            // CORRUPTED shard.
            Item item = switch (quarryRank(trial)) {
                case DORMANT -> ModItems.DORMANT_SOUL_SHARD.get();
                case AWAKENED -> ModItems.AWAKENED_SOUL_SHARD.get();
                case FALLEN -> ModItems.FALLEN_SOUL_SHARD.get();
                default -> ModItems.CORRUPTED_SOUL_SHARD.get();
            };
            Wallet.give(sp, new ItemStack(item, 4));
        }
        // The effect lasts 200 ticks, which is 10 seconds, at amplifier 2, which is level III.
        sp.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 200, 2));
        sp.m_284548_().m_5594_(null, sp.m_20183_(), SoundEvents.f_12496_, SoundSource.PLAYERS, 1.0F, 1.0F);
        Spell.say(sp, "trial.shadowslave.passed", patron.title(), Component.m_237115_(target.translationKey()));

        Component announce = Component.m_237110_("trial.shadowslave.passed_all", sp.m_5446_(), patron.title(),
                Component.m_237115_(target.translationKey())).m_130940_(ChatFormatting.DARK_PURPLE);
        for (var other : sp.f_8924_.m_6846_().m_11314_()) {
            // The player who passed gets their own message above, so they are left out of the
            // broadcast.
            if (other != sp) other.m_213846_(announce);
        }
        TalnoLix.LOGGER.info("Shadow Slave: {} passed trial {} of {} and is now {}",
                sp.m_36316_().getName(), trial, patron.id(), target.id());
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // This runs once every 100 ticks, at the end of the tick, when the tick count modulo 100
        // is 13.
        if (event.phase != TickEvent.Phase.END || event.getServer().m_129921_() % 100 != 13) return;
        var server = event.getServer();
        // Avatars are checked in the overworld and in the dream realm.
        for (var level : Arrays.asList(server.m_129783_(),
                server.m_129880_(DreamDimensions.DREAM_REALM))) {
        // The dream realm level is null when that dimension is not loaded.
        if (level == null) continue;
        // The avatars are collected into a list first, so entities are not removed while the
        // level's entity iterator is still in use.
        List<Mob> avatars = new ArrayList<>();
        for (Entity e : level.m_8583_()) {
            if (e instanceof Mob am && am.getPersistentData().m_128441_(AVATAR)) avatars.add(am);
        }
        for (Mob avatar : avatars) {
            // An avatar with its player away (not within 48 blocks) for over 1200 ticks is removed.
            ServerPlayer who = server.m_6846_().m_11259_(avatar.getPersistentData().m_128342_(FOR));
            // Squared distance is compared with 48 squared, which is 2304.
            boolean near = who != null && who.m_6084_() && who.m_9236_() == level
                    && who.m_20280_(avatar) < 48.0 * 48.0;
            // A value of 0 means the avatar has never been stamped.
            long seen = avatar.getPersistentData().m_128454_("shadowslave_trial_seen");
            long now = server.m_129783_().m_46467_();
            if (near) {
                avatar.getPersistentData().m_128356_("shadowslave_trial_seen", now);
            } else if (seen > 0 && now - seen > 1200L) {
                avatar.m_146870_();
            } else if (seen == 0) {
                // The first check on an avatar whose player is away starts its countdown instead
                // of removing it at once.
                avatar.getPersistentData().m_128356_("shadowslave_trial_seen", now);
            }
        }
        } // one level of the loop
    }

    /** Players of different gods deal each other 10% more damage. */
    @SubscribeEvent
    public static void onHurt(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer victim)) return;
        if (!(event.getSource().m_7639_() instanceof ServerPlayer attacker)) return;
        OldGods.Patron a = Untethered.patron(attacker);
        OldGods.Patron v = Untethered.patron(victim);
        // For example, 10 damage becomes 11. Players without a patron deal and take normal damage.
        if (a != null && v != null && a.god != v.god) event.setAmount(event.getAmount() * 1.1F);
    }

    @Nullable
    static Integer stage(ServerPlayer sp) {
        CompoundTag t = state(sp);
        // Returns null when no stage has been stored yet. A stored 0 is returned as 0.
        return t.m_128441_("stage") ? t.m_128451_("stage") : null;
    }
}
