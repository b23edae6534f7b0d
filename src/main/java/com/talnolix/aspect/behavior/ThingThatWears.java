/*
 * Gives a player a horror form with five abilities, hunger, fire weakness and disguises. Kills of
 * ordinary mobs leave timed remains in memory; assimilate eats the nearest of them and stores its
 * entity id in the player's persisted skin list, which slot 2 either cycles through or puts on as
 * a timed disguise. The static sets IN_SKIN and IN_WHOLE mirror the timed WEARING and WHOLE buffs:
 * tick drops the state once a buff has ended, and taking or dealing fire damage, attacking or
 * going whole ends a skin early. onLogout and onServerStopping clear the shared static state so no
 * stale player ids remain.
 */
package com.talnolix.aspect.behavior;

import com.talnolix.TalnoLix;
import com.talnolix.aspect.Abilities;
import com.talnolix.aspect.AspectBehavior;
import com.talnolix.aspect.AspectTuning;
import com.talnolix.aspect.Buffs;
import com.talnolix.aspect.HorrorSync;
import com.talnolix.aspect.Transformations;
import com.talnolix.soul.SoulData;
import com.talnolix.spell.Spell;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

/**
 * The Thing That Wears: takes the look of what it killed and walks about in that skin,
 * lashes, splits off parts of itself and can take its whole form.
 */
@Mod.EventBusSubscriber(modid = "shadowslave")
public class ThingThatWears implements AspectBehavior {

    /** The item it is gifted; carrying it makes meals and skins last longer. */
    public static final ResourceLocation DISH = TalnoLix.id("blood_test_dish");

    /**
     * Flag key passed to HorrorKit.gift along with DISH.
     */
    private static final String GRANTED = "shadowslave_thing_that_wears";
    /**
     * Meter key for the hunger value; tickSecond raises it, assimilate lowers it, and
     * essenceRegenMultiplier reads it.
     */
    private static final String HUNGER = "shadowslave_thing_that_wears_hunger";
    /** The skins it has, as entity ids, newest last. */
    private static final String SKINS = "shadowslave_thing_that_wears_skins";
    /**
     * Position in the SKINS list of the chosen skin; store sets it to the newest entry and
     * nextSkin advances it.
     */
    private static final String SKIN_INDEX = "shadowslave_thing_that_wears_skin_index";

    /**
     * Buff name whose timer bounds a worn skin; IN_SKIN must be cleared whenever it ends.
     */
    private static final String WEARING = "thing_that_wears_skin";
    /**
     * Buff name whose timer bounds the whole form, paired with IN_WHOLE.
     */
    private static final String WHOLE = "thing_that_wears_whole";

    /**
     * Slot that both picks and wears skins; tick also uses it to clear that slot's cooldown.
     */
    private static final int SKIN_SLOT = 2;

    /**
     * Flesh-coloured dust used for lines and bursts.
     */
    private static final DustParticleOptions FLESH = new DustParticleOptions(new Vector3f(0.55f, 0.20f, 0.22f), 1.2f);
    /**
     * Darker red dust used for split-offs, the whole form and idle tentacle lines.
     */
    private static final DustParticleOptions RED = new DustParticleOptions(new Vector3f(0.75f, 0.08f, 0.10f), 1.0f);

    /**
     * What is left of a kill: which entity it was, where it died, and until which game
     * time it can still be taken.
     */
    private record Remains(ResourceLocation type, Vec3 at, long until) {
    }

    /**
     * Kills per player, held only in memory; expired entries are pruned only when assimilate runs,
     * and the whole list is dropped on logout.
     */
    private static final Map<UUID, List<Remains>> REMAINS = new HashMap<>();
    /** Who is wearing a skin right now, so the disguise can be dropped from anywhere. */
    private static final Set<UUID> IN_SKIN = new HashSet<>();
    /**
     * Players in whole form; tick uses it to spot the end of the WHOLE buff and to drive
     * tentacles.
     */
    private static final Set<UUID> IN_WHOLE = new HashSet<>();

    /** Players who just chose a skin; the skin slot's cooldown is cleared on their next tick. */
    private static final Set<UUID> NO_REST = new HashSet<>();

    /**
     * Each slot maps to one ability, and the result is passed back to the caller.
     */
    @Override
    public boolean use(ServerPlayer sp, SoulData data, int slot, AspectTuning.Ability ability, AspectTuning tuning) {
        // Any slot outside 0 to 4 falls to default and returns false.
        return switch (slot) {
            case 0 -> lash(sp, data, ability);
            case 1 -> assimilate(sp, ability, tuning);
            // The skin slot has two uses: when the player check is true it cycles the chosen skin,
            // otherwise it puts the chosen skin on.
            case SKIN_SLOT -> sp.m_6144_() ? nextSkin(sp, data, ability) : wearSkin(sp, ability, tuning);
            case 3 -> splitOff(sp, data, ability);
            case 4 -> whole(sp, ability);
            default -> false;
        };
    }

    /**
     * Runs the slower checks: the gift, low-health regeneration, hunger growth and starvation.
     */
    @Override
    public void tickSecond(ServerPlayer sp, SoulData data, AspectTuning tuning) {
        // Called every time; the GRANTED key is passed in alongside the dish.
        HorrorKit.gift(sp, data, GRANTED, DISH, "aspect.shadowslave.thing_that_wears.granted");

        // The flaw parameters supply every threshold and rate used below, each with its own
        // default.
        AspectTuning.Params flaw = tuning.flaw();

        /* Regenerates while badly hurt; a 40-tick effect refreshed every second never lapses. */
        if (sp.m_21223_() < sp.m_21233_() * flaw.getFloat("every_cell_below", 0.3F)) {
            sp.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 40,
                    flaw.getInt("every_cell_regen", 1), false, false, true));
        }

        // Hunger rises by hunger_per_15s divided by 15 per call, so at the default 1.0 it gains
        // about 0.067 each call. Going from 0 to 100 takes 1500 calls.
        float hunger = HorrorKit.meter(sp, HUNGER) + flaw.getFloat("hunger_per_15s", 1.0F) / 15.0F;
        HorrorKit.setMeter(sp, HUNGER, hunger);
        // The meter is shown from 30 onward and counts as starving from 70; the same 70 is read
        // again by essenceRegenMultiplier.
        HorrorKit.showMeter(sp, "aspect.shadowslave.thing_that_wears.hunger", hunger,
                flaw.getFloat("hunger_shown_from", 30.0F), flaw.getFloat("hunger_starving", 70.0F));

        // At full hunger, damage only lands when the tick count falls in the first 20 ticks of
        // each 20 * starve_every window. With the default of 5 that is 20 of every 100 ticks, so a
        // once-per-second call hits about every fifth call.
        if (hunger >= 100 && sp.f_19797_ % (20 * Math.max(1, flaw.getInt("starve_every", 5))) < 20) {
            // Starvation stops once the value is 2 or less, so it never finishes the player off.
            if (sp.m_21223_() > 2) {
                sp.m_6469_(sp.m_269291_().m_269064_(), flaw.getFloat("starve_damage", 1.0F));
            }
        }
    }

    /**
     * Runs each tick and keeps the static sets in step with the buffs.
     */
    @Override
    public void tick(ServerPlayer sp, SoulData data, AspectTuning tuning) {
        // The same id keys NO_REST, IN_SKIN and IN_WHOLE.
        UUID id = sp.m_20148_();

        /* Choosing a skin leaves no cooldown behind. */
        if (NO_REST.remove(id)) {
            // nextSkin returns true, so the slot may be put on cooldown; one tick later it is
            // reset to 0 and synced.
            data.setCooldown(SKIN_SLOT, 0);
            Abilities.sync(sp, true);
        }

        // The WEARING buff may have run out by its timer; in that case dropSkin clears the set,
        // the look and the flag.
        if (IN_SKIN.contains(id)) {
            if (!Buffs.active(sp, WEARING)) {
                dropSkin(sp, "aspect.shadowslave.thing_that_wears.skin_slipped");
            } else if (sp.f_19797_ % 4 == 0) {
                /* Nearby mobs keep losing track of it while it wears a skin. */
                HorrorKit.loseTrack(sp, tuning.tertiary() == null ? 32 : tuning.tertiary().getFloat("radius", 32.0F), false);
            }
        }

        // Same pattern for the whole form, except there is no flag to undo and the look scale goes
        // back to 1.
        if (IN_WHOLE.contains(id)) {
            if (!Buffs.active(sp, WHOLE)) {
                // The set entry is removed before the look is reset, so this branch runs only once
                // per whole form.
                IN_WHOLE.remove(id);
                HorrorSync.look(sp, null, 1.0F);
            } else if (sp.f_19797_ % 20 == 0) {
                tentacles(sp, data, tuning.fifth());
            }
        }
    }

    /**
     * Returns a multiplier on essence regeneration, chosen from hunger alone.
     */
    @Override
    public float essenceRegenMultiplier(ServerPlayer sp, SoulData data, AspectTuning tuning) {
        // With the defaults, hunger of 70 or more gives 0.5 and anything below gives 1.0.
        AspectTuning.Params flaw = tuning.flaw();
        /* Starving slows essence regeneration. */
        return HorrorKit.meter(sp, HUNGER) >= flaw.getFloat("hunger_starving", 70.0F)
                ? flaw.getFloat("starving_regen", 0.5F) : 1.0F;
    }

    /**
     * Only damage in the checked tag is changed; all other damage passes through untouched.
     */
    @Override
    public float onTakeDamage(ServerPlayer sp, DamageSource source, float amount, AspectTuning tuning) {
        if (!source.m_269533_(DamageTypeTags.f_268745_)) {
            return amount;
        }
        /* The skin does not survive fire, and fire hurts it more. */
        if (IN_SKIN.contains(sp.m_20148_())) {
            // The skin is dropped before the scaled amount is returned.
            dropSkin(sp, "aspect.shadowslave.thing_that_wears.skin_burned");
        }
        // With the default fire_damage of 2.0, a 5-point hit becomes 10.
        return amount * tuning.flaw().getFloat("fire_damage", 2.0F);
    }

    /**
     * The damage itself is never changed; this hook exists only to end a worn skin.
     */
    @Override
    public float onDealDamage(ServerPlayer sp, LivingEntity target, DamageSource source, float amount, AspectTuning tuning) {
        /* Attacking sheds the skin. */
        if (IN_SKIN.contains(sp.m_20148_())) {
            dropSkin(sp, "aspect.shadowslave.thing_that_wears.skin_shed");
        }
        return amount;
    }

    /**
     * Records a kill so that assimilate can take it later.
     */
    @Override
    public void onKill(ServerPlayer sp, SoulData data, LivingEntity victim, AspectTuning tuning) {
        // Non-mob victims and mighty ones leave nothing behind.
        if (!(victim instanceof Mob) || Hellbreaker.mighty(victim)) {
            return;
        }
        ResourceLocation type = BuiltInRegistries.f_256780_.m_7981_(victim.m_6095_());
        // Expiry is the current game time plus remains_ticks; at 20 ticks per second the default
        // 300 lasts 15 seconds.
        long until = sp.m_9236_().m_46467_() + tuning.secondary().getInt("remains_ticks", 300);
        // The per-player list is created on first use, and kills are appended in order.
        REMAINS.computeIfAbsent(sp.m_20148_(), id -> new ArrayList<>())
                .add(new Remains(type, victim.m_20182_(), until));
        // The puff is seen only by this player, slightly above where the victim died.
        sp.m_284548_().m_8624_(sp, FLESH, false, victim.m_20185_(), victim.m_20186_() + 0.3, victim.m_20189_(), 10, 0.3, 0.1, 0.3, 0.0);
    }

    /* === Its own ground === */

    private boolean lash(ServerPlayer sp, SoulData data, AspectTuning.Ability ability) {
        // length sets both the drawn line and the hit line, so the two always match.
        float length = ability.getFloat("length", 8.0F);
        ServerLevel level = sp.m_284548_();
        // The origin sits 0.4 blocks below the start point, and the line runs length blocks along
        // the view direction.
        Vec3 from = sp.m_146892_().m_82520_(0, -0.4, 0);
        Ascended.line(level, from, from.m_82549_(sp.m_20154_().m_82490_(length)), FLESH);

        List<LivingEntity> hit = HorrorKit.inLine(sp, length, ability.getFloat("width", 1.2F), ability.getInt("max_targets", 6));
        // A lash with no targets returns false after the whisper.
        if (hit.isEmpty()) {
            Spell.whisper(sp, "aspect.shadowslave.horror.no_target");
            return false;
        }
        // Base damage is scaled by rank through HorrorKit.rankScale.
        float damage = ability.getFloat("damage", 7.0F) * HorrorKit.rankScale(data, ability);
        for (LivingEntity e : hit) {
            Ascended.hit(sp, e, damage);
            // Players are always pulled; other targets are pulled only when they are not mighty.
            if (e instanceof Player || !Hellbreaker.mighty(e)) {
                // The pull runs from the target toward the player, normalised and then scaled; a
                // target 5 blocks east moves at 0.7 west.
                Vec3 pull = sp.m_20182_().m_82546_(e.m_20182_()).m_82541_().m_82490_(ability.getFloat("pull", 0.7F));
                // The vertical part is a fixed 0.25 hop rather than the pull's own y.
                e.m_20334_(pull.f_82479_, 0.25, pull.f_82481_);
                e.f_19864_ = true;
            }
        }
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_12384_, SoundSource.PLAYERS, 1.4F, 0.5F);
        return true;
    }

    /**
     * Eats the nearest thing that died close enough, and takes its look.
     */
    private boolean assimilate(ServerPlayer sp, AspectTuning.Ability ability, AspectTuning tuning) {
        // mine stays null until this player has made a qualifying kill.
        List<Remains> mine = REMAINS.get(sp.m_20148_());
        long now = sp.m_9236_().m_46467_();
        if (mine != null) {
            // Expired remains are pruned here first, so they can never be chosen.
            mine.removeIf(r -> r.until() <= now);
        }
        Remains best = null;
        // Remains farther than range (default 8) are skipped even when they are the only ones.
        double reach = ability.getFloat("range", 8.0F);
        if (mine != null) {
            for (Remains r : mine) {
                double d = r.at().m_82554_(sp.m_20182_());
                // The nearest entry wins, and on equal distance the earlier kill is kept. The best
                // entry's distance is worked out again for each comparison.
                if (d <= reach && (best == null || d < best.at().m_82554_(sp.m_20182_()))) {
                    best = r;
                }
            }
        }
        if (best == null) {
            Spell.whisper(sp, "aspect.shadowslave.thing_that_wears.nothing_to_take");
            return false;
        }
        // mine cannot be null here, because best is only set when it is not. The remains are used
        // up.
        mine.remove(best);
        // Stores the skin and makes it the chosen one, capped at max_skins.
        store(sp, best.type(), ability.getInt("max_skins", 5));

        /* Carrying the dish makes a meal ease more hunger. */
        boolean dish = HorrorKit.carrying(sp, DISH);
        // A default meal eases 35 hunger, or 52.5 with the dish at the default multiplier of 1.5.
        float eased = ability.getFloat("hunger", 35.0F) * (dish ? tuning.flaw().getFloat("dish_hunger", 1.5F) : 1);
        // The result is written without a lower bound in this code.
        HorrorKit.setMeter(sp, HUNGER, HorrorKit.meter(sp, HUNGER) - eased);
        sp.m_5634_(ability.getFloat("heal", 4.0F));

        ServerLevel level = sp.m_284548_();
        Ascended.line(level, best.at().m_82520_(0, 0.3, 0), sp.m_20182_().m_82520_(0, 1.0, 0), FLESH);
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_12321_, SoundSource.PLAYERS, 0.8F, 0.5F);
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_12388_, SoundSource.PLAYERS, 1.4F, 0.6F);
        Spell.whisper(sp, "aspect.shadowslave.thing_that_wears.took", nameOf(best.type()));
        return true;
    }

    /* === The skins === */

    private static ListTag skins(ServerPlayer sp) {
        // Reads the skin list out of the player's persisted tag.
        return HorrorKit.persisted(sp).m_128437_(SKINS, 8);
    }

    /**
     * Keeps the list unique, ordered oldest to newest and no longer than max, then points
     * SKIN_INDEX at the newest entry.
     */
    private static void store(ServerPlayer sp, ResourceLocation type, int max) {
        ListTag list = skins(sp);
        /* One of each: an older copy of the same skin is removed. */
        for (int i = list.size() - 1; i >= 0; i--) {
            if (list.m_128778_(i).equals(type.toString())) {
                list.remove(i);
            }
        }
        list.add(StringTag.m_129297_(type.toString()));
        // Trimming happens from the front, dropping the oldest; with 5 stored and a max of 5,
        // adding a sixth removes index 0.
        while (list.size() > max) {
            list.remove(0);
        }
        CompoundTag tag = HorrorKit.persisted(sp);
        tag.m_128365_(SKINS, list);
        // If max is 0 or less, the list ends up empty and the index becomes -1.
        tag.m_128405_(SKIN_INDEX, list.size() - 1);
    }

    private static Component nameOf(ResourceLocation type) {
        // The id is looked up in the entity type registry to get the display name.
        EntityType<?> e = BuiltInRegistries.f_256780_.m_7745_(type);
        return e.m_20676_();
    }

    /**
     * Moves the choice on by one without wearing anything.
     */
    private boolean nextSkin(ServerPlayer sp, SoulData data, AspectTuning.Ability ability) {
        ListTag list = skins(sp);
        if (list.isEmpty()) {
            Spell.whisper(sp, "aspect.shadowslave.thing_that_wears.no_skins");
            return false;
        }
        CompoundTag tag = HorrorKit.persisted(sp);
        // Wraps around the list; with 3 skins and a stored index of 2, the next is (2 + 1) % 3 =
        // 0.
        int index = (tag.m_128451_(SKIN_INDEX) + 1) % list.size();
        tag.m_128405_(SKIN_INDEX, index);
        Spell.whisper(sp, "aspect.shadowslave.thing_that_wears.chose",
                nameOf(new ResourceLocation(list.m_128778_(index))));
        /* Choosing a skin refunds its essence cost. */
        data.setEssence(data.getEssence() + Abilities.cost(data, ability) * Transformations.costScale(sp));
        // The marker is read by tick on this player's next tick.
        NO_REST.add(sp.m_20148_());
        return true;
    }

    /**
     * Puts on the chosen skin as a timed disguise.
     */
    private boolean wearSkin(ServerPlayer sp, AspectTuning.Ability ability, AspectTuning tuning) {
        ListTag list = skins(sp);
        if (list.isEmpty()) {
            Spell.whisper(sp, "aspect.shadowslave.thing_that_wears.no_skins");
            return false;
        }
        // Refused during the whole form; whole in turn sheds a skin.
        if (IN_WHOLE.contains(sp.m_20148_())) {
            Spell.whisper(sp, "aspect.shadowslave.thing_that_wears.too_much");
            return false;
        }
        // The stored index may be stale or -1. Clamping it to 0 through size - 1 always gives a
        // valid entry.
        int index = Math.min(HorrorKit.persisted(sp).m_128451_(SKIN_INDEX), list.size() - 1);
        ResourceLocation type = new ResourceLocation(list.m_128778_(Math.max(0, index)));

        // The default is 1200 ticks, or 1800 ticks when the dish is carried.
        int duration = ability.getInt("duration", 1200)
                + (HorrorKit.carrying(sp, DISH) ? tuning.flaw().getInt("dish_ticks", 600) : 0);
        Buffs.start(sp, WEARING, duration);
        // The buff and the set entry are added together; dropSkin and onLogout remove both.
        IN_SKIN.add(sp.m_20148_());

        HorrorSync.look(sp, type, 1.0F);
        sp.m_20225_(true);
        // The first loss of tracking happens at once; tick repeats it every 4 ticks while worn.
        HorrorKit.loseTrack(sp, ability.getFloat("radius", 32.0F), false);

        ServerLevel level = sp.m_284548_();
        level.m_8767_(FLESH, sp.m_20185_(), sp.m_20186_() + 1, sp.m_20189_(), 40, 0.4, 0.8, 0.4, 0.0);
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_12389_, SoundSource.PLAYERS, 1.0F, 0.5F);
        Spell.whisper(sp, "aspect.shadowslave.thing_that_wears.wearing", nameOf(type));
        return true;
    }

    /**
     * Undoes everything wearSkin set up, then tells the player why through the given message key.
     */
    private static void dropSkin(ServerPlayer sp, String why) {
        IN_SKIN.remove(sp.m_20148_());
        Buffs.end(sp, WEARING);
        HorrorSync.look(sp, null, 1.0F);
        sp.m_20225_(false);
        sp.m_284548_().m_8767_(FLESH, sp.m_20185_(), sp.m_20186_() + 1, sp.m_20189_(), 30, 0.4, 0.8, 0.4, 0.0);
        Spell.whisper(sp, why);
    }

    /* === Its own remains === */

    private boolean splitOff(ServerPlayer sp, SoulData data, AspectTuning.Ability ability) {
        // The cost is paid directly out of the value that is checked.
        float price = ability.getFloat("health_cost", 4.0F);
        // The value must be above price + 1, so more than 5 at the default of 4; afterwards more
        // than 1 is left.
        if (sp.m_21223_() <= price + 1) {
            Spell.whisper(sp, "aspect.shadowslave.thing_that_wears.too_little");
            return false;
        }
        sp.m_21153_(sp.m_21223_() - price);

        // The spawn point is 1.5 blocks ahead along the view direction with its vertical part
        // zeroed.
        Vec3 at = sp.m_20182_().m_82549_(sp.m_20154_().m_82542_(1, 0, 1).m_82541_().m_82490_(1.5));
        // The minion lasts duration ticks (default 800), and its damage is scaled by rank like the
        // player's own.
        HorrorKit.minion(sp, EntityType.f_20554_, at, ability.getInt("duration", 800),
                ability.getFloat("health", 30.0F),
                ability.getFloat("minion_damage", 6.0F) * HorrorKit.rankScale(data, ability),
                "entity.shadowslave.crawling_chunk");
        ServerLevel level = sp.m_284548_();
        level.m_8767_(RED, at.f_82479_, at.f_82480_ + 0.3, at.f_82481_, 24, 0.3, 0.3, 0.3, 0.0);
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_12388_, SoundSource.PLAYERS, 1.5F, 0.4F);
        return true;
    }

    /* === Its own whole === */

    private boolean whole(ServerPlayer sp, AspectTuning.Ability ability) {
        /* Taking its whole form sheds any worn skin. */
        if (IN_SKIN.contains(sp.m_20148_())) {
            dropSkin(sp, "aspect.shadowslave.thing_that_wears.skin_shed");
        }
        // One duration drives the buff, the resistance effect and, through the buff, the end of
        // the larger look.
        int ticks = ability.getInt("duration", 300);
        Buffs.start(sp, WHOLE, ticks);
        IN_WHOLE.add(sp.m_20148_());
        // The look scale goes to 1.4 by default; tick or onLogout set it back to 1.0.
        HorrorSync.look(sp, null, ability.getFloat("scale", 1.4F));
        // The resistance amplifier defaults to 0, which is the first level.
        sp.m_7292_(new MobEffectInstance(MobEffects.f_19606_, ticks, ability.getInt("resistance", 0)));

        ServerLevel level = sp.m_284548_();
        level.m_8767_(RED, sp.m_20185_(), sp.m_20186_() + 1, sp.m_20189_(), 80, 1.0, 1.0, 1.0, 0.0);
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_12563_, SoundSource.PLAYERS, 0.8F, 1.6F);
        return true;
    }

    /**
     * Hits every enemy within radius, draws a line to each and heals for each hit.
     */
    private static void tentacles(ServerPlayer sp, SoulData data, AspectTuning.Ability ability) {
        ServerLevel level = sp.m_284548_();
        float r = ability.getFloat("radius", 6.0F);
        // Damage scales by rank like lash.
        float damage = ability.getFloat("damage", 6.0F) * HorrorKit.rankScale(data, ability);
        int hits = 0;
        Vec3 chest = sp.m_20182_().m_82520_(0, 1.2, 0);
        for (LivingEntity e : Ascended.enemies(sp, sp.m_20182_(), r)) {
            Ascended.hit(sp, e, damage);
            // Each line ends at the middle of the target's height.
            Ascended.line(level, chest, e.m_20182_().m_82520_(0, e.m_20206_() / 2.0F, 0), FLESH);
            hits++;
        }
        /* Reaching whether anything stands there or not. */
        for (int i = 0; i < 6; i++) {
            // The six decoration lines use random angles and reach 0.7 of the radius horizontally.
            double ang = sp.m_217043_().m_188500_() * Math.PI * 2;
            // The vertical offset is random within -0.8 to 1.2 of the chest.
            Vec3 tip = chest.m_82520_(Math.cos(ang) * r * 0.7, sp.m_217043_().m_188500_() * 2.0 - 0.8, Math.sin(ang) * r * 0.7);
            Ascended.line(level, chest, tip, RED);
        }
        if (hits > 0) {
            // Healing counts only enemies hit; three hits at the default 1.0 give 3.
            sp.m_5634_(hits * ability.getFloat("heal_per_hit", 1.0F));
            level.m_8767_(ParticleTypes.f_123750_, sp.m_20185_(), sp.m_20188_() + 0.4, sp.m_20189_(), 1, 0.2, 0.1, 0.2, 0.0);
            level.m_5594_(null, sp.m_20183_(), SoundEvents.f_12384_, SoundSource.PLAYERS, 1.0F, 0.5F);
        }
    }

    /**
     * Ends both timed forms and drops every per-player entry, so nothing stale stays in the static
     * state.
     */
    @Override
    public void onLogout(ServerPlayer sp) {
        UUID id = sp.m_20148_();
        // remove returns true only when the player was in a skin, which avoids redundant cleanup.
        if (IN_SKIN.remove(id)) {
            Buffs.end(sp, WEARING);
            HorrorSync.look(sp, null, 1.0F);
            sp.m_20225_(false);
        }
        if (IN_WHOLE.remove(id)) {
            Buffs.end(sp, WHOLE);
            HorrorSync.look(sp, null, 1.0F);
        }
        // Remains are lost on logout, and minions are dismissed.
        REMAINS.remove(id);
        NO_REST.remove(id);
        HorrorKit.dismissMinions(sp);
    }

    /**
     * The static maps outlive a single server in the same process, so they are emptied when it
     * stops.
     */
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        REMAINS.clear();
        IN_SKIN.clear();
        IN_WHOLE.clear();
        NO_REST.clear();
    }
}
