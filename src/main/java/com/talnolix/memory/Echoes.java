package com.talnolix.memory;

import com.talnolix.aspect.Allies;
import com.talnolix.aspect.Aspects;
import com.talnolix.aspect.behavior.Anubis;
import com.talnolix.aspect.behavior.BlizzardOwl;
import com.talnolix.aspect.behavior.HeraldOfTheGrandfather;
import com.talnolix.aspect.behavior.ShadowKing;
import com.talnolix.aspect.behavior.Twinbound;
import com.talnolix.booktwo.NameWords;
import com.talnolix.creature.Creatures;
import com.talnolix.nightmare.FirstNightmare;
import com.talnolix.notice.Notices;
import com.talnolix.quest.Quests;
import com.talnolix.rift.RiftHooks;
import com.talnolix.soul.Rank;
import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;
import com.talnolix.spell.Spell;
import com.talnolix.trait.Traits;
import com.talnolix.util.Guide;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.AbstractSkeleton;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

/**
 * Soul echoes: hostile creatures captured on a kill, which can later be summoned to fight beside
 * their owner. A summoned echo picks targets near its owner and returns to the owner when idle.
 * When an echo dies, it returns to the book and reforms after a delay.
 */
public final class Echoes
{
    /** Tag on summoned echo mobs; the entity's persistentData holds its book index. */
    public static final String ECHO_TAG = "shadowslave.echo";
    private static final String INDEX_KEY = "shadowslave_echo_index";

    private static final float CAPTURE_CHANCE = 0.04f;       // ~25 kills per capture
    private static final int REFORM_TICKS = 1200;            // 1 minute
    private static final double PACK_BOND_HEALTH = 1.25;

    private Echoes() {}

    /** Called on a kill. Possibly archives the victim as an echo. */
    public static void tryCapture(ServerPlayer sp, Mob victim)
    {
        SoulData data = SoulDataHelper.get(sp).orElse(null);
        if (data == null || !data.getRank().atLeast(Rank.SLEEPER))
        {
            return;
        }

        if (!(victim instanceof PathfinderMob) || !Allies.isHostile(victim))
        {
            return;
        }

        // Bosses, other players' echoes, nightmare mobs and anything already bound to a player are
        // never captured.
        if (victim.m_19880_().contains("shadowslave.nightmare_boss")
            || victim.m_19880_().contains(ECHO_TAG)
            || victim.m_19880_().contains("shadowslave.nightmare_mob")
            || Allies.allyOf(victim) != null)
        {
            return;
        }

        // The book holds at most six echoes, so a kill at six captures nothing.
        if (data.getEchoes().size() >= 6)
        {
            return;
        }

        // BEAST_SPEAKER captures at double chance; traits and the Herald scale it further.
        float chance = CAPTURE_CHANCE
            * (Aspects.BEAST_SPEAKER.equals(data.getAspect()) ? 2 : 1)
            * Traits.multiplier(data, "echo_chance")
            * HeraldOfTheGrandfather.captureMultiplier(sp, victim);
        // The roll is uniform in [0,1). At the base 0.04 a Beast Speaker has 0.08, before traits
        // and the Herald multiplier.
        if (sp.m_217043_().m_188501_() >= chance)
        {
            return;
        }

        ResourceLocation type = ForgeRegistries.ENTITY_TYPES.getKey(victim.m_6095_());

        if (type == null)
        {
            return;
        }

        // At DIVINE, a Nameless creature is captured already at stage 6.
        boolean divineEcho = data.getRank().atLeast(Rank.DIVINE)
            && Creatures.NAMELESS.contains(type.m_135815_());

        SoulDataHelper.modify(sp, d ->
        {
            EchoEntry fresh = new EchoEntry(type, false, 0L);

            if (divineEcho)
            {
                fresh.stage = 6;
            }

            d.getEchoes().add(fresh);
        });
        // The sound goes to the capturing player, while the particles are sent to everyone in that
        // level.
        sp.m_6330_(SoundEvents.f_12404_, SoundSource.PLAYERS, 1.5f, 0.7f);
        sp.m_284548_().m_8767_(ParticleTypes.f_123746_, victim.m_20185_(),
            victim.m_20186_() + 1.0, victim.m_20189_(), 20, 0.3, 0.5, 0.3, 0.05);
        Spell.say(sp, "echo.shadowslave.received", victim.m_6095_().m_20676_());
        Notices.echo(sp, type);
        Guide.grant(sp, "first_echo");
        Quests.event(sp, "echo_captured");
    }

    /** How many echoes may walk at once: the aspect's base plus any rift bonus. */
    public static int maxActive(SoulData data)
    {
        return maxActiveBase(data) + RiftHooks.extraEchoes(data);
    }

    private static int maxActiveBase(SoulData data)
    {
        if (Aspects.HERALD_OF_THE_GRANDFATHER.equals(data.getAspect()))
        {
            return HeraldOfTheGrandfather.maxEchoes(data);
        }
        if (Aspects.SHADOW_KING.equals(data.getAspect()))
        {
            return ShadowKing.maxEchoes(data);
        }
        if (Aspects.TWINBOUND.equals(data.getAspect()))
        {
            return 2;
        }
        // BEAST_SPEAKER controls 2 once AWAKENED.
        return Aspects.BEAST_SPEAKER.equals(data.getAspect()) && data.getRank().atLeast(Rank.AWAKENED) ? 2 : 1;
    }

    /** Is this creature bound to a paired aspect (it can never be released)? */
    public static boolean bound(ResourceLocation type)
    {
        return Twinbound.boundEcho(type)
            || Anubis.boundEcho(type)
            || BlizzardOwl.boundEcho(type);
    }

    /** Summon the echo at {@code index} next to the player. */
    public static void summon(ServerPlayer sp, int index)
    {
        summon(sp, index, false);
    }

    /** Summon, optionally past the active limit. */
    public static void summon(ServerPlayer sp, int index, boolean ignoreLimit)
    {
        SoulData data = SoulDataHelper.get(sp).orElse(null);
        if (data == null || index < 0 || index >= data.getEchoes().size())
        {
            return;
        }

        EchoEntry entry = data.getEchoes().get(index);
        ServerLevel level = sp.m_284548_();

        if (entry.summoned)
        {
            return;
        }

        // Echoes cannot be summoned inside the First Nightmare.
        if (FirstNightmare.isInFirstNightmare(sp))
        {
            Spell.whisper(sp, "echo.shadowslave.nightmare_blocked");
            return;
        }

        if (level.m_46467_() < entry.reformAt)
        {
            // The remaining ticks are rounded up to whole seconds. For example, 21 ticks left
            // shows 2 seconds, not 1.
            Spell.whisper(sp, "echo.shadowslave.reforming", (entry.reformAt - level.m_46467_() + 19L) / 20L);
            return;
        }

        // Summoned flags are counted from the book, not from live entities, so an echo that left
        // the level still takes a slot.
        long active = data.getEchoes().stream().filter(e -> e.summoned).count();
        // ignoreLimit skips the active-echo cap.
        if (active >= maxActive(data) && !ignoreLimit)
        {
            Spell.whisper(sp, "echo.shadowslave.limit", maxActive(data));
            return;
        }

        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(entry.type);
        Entity created = type == null ? null : type.m_20615_(level);

        // A type that can't be created, or that isn't a PathfinderMob, is refused. An entity that
        // was created but is the wrong kind is discarded so it never lingers unadded.
        if (!(created instanceof PathfinderMob echo))
        {
            if (created != null)
            {
                created.m_146870_();
            }
            Spell.whisper(sp, "echo.shadowslave.cannot");
            return;
        }

        // Spawn on a circle around the player.
        double angle = sp.m_217043_().m_188500_() * Math.PI * 2;
        echo.m_7678_(sp.m_20185_() + Math.cos(angle) * 1.5, sp.m_20186_(),
            sp.m_20189_() + Math.sin(angle) * 1.5, sp.m_146908_(), 0);
        // Keep the echo from despawning.
        echo.m_21530_();
        // Name the echo after its current form, prefixed by its growth stage if any.
        Component creature = EchoForms.formed(entry.form, type.m_20676_());

        echo.m_6593_(entry.stage > 0
            ? Component.m_237110_("echo.shadowslave.name_stage",
                Component.m_237115_(EchoGrowth.stageKey(entry.stage)), creature)
            : Component.m_237110_("echo.shadowslave.name", creature));

        // True-named echoes carry their true name ahead of the formed name.
        if (NameWords.echoNamed(entry))
        {
            // This wraps the name just set, stage prefix included, so the true name comes first.
            echo.m_6593_(Component.m_237110_("echo.shadowslave.true_named",
                NameWords.echoName(sp.m_20148_(), entry.type), echo.m_7770_()));
        }
        // The effect has infinite duration (-1), and its particles and icon are hidden.
        echo.m_7292_(new MobEffectInstance(MobEffects.f_19607_, -1, 0, false, false));

        // Skeleton echoes get a bow that never drops.
        if (echo instanceof AbstractSkeleton)
        {
            echo.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42411_));
            // A drop chance of 0 keeps the bow from being dropped when the skeleton dies.
            echo.m_21409_(EquipmentSlot.MAINHAND, 0);
        }

        // Pack bond: when more than one echo may walk, each gets a little harder to bring down.
        if (maxActive(data) > 1)
        {
            AttributeInstance hp = echo.m_21051_(Attributes.f_22276_);
            if (hp != null)
            {
                // The base max health is multiplied by 1.25; for example, 20 becomes 25. Current
                // health isn't raised here.
                hp.m_22100_(hp.m_22115_() * PACK_BOND_HEALTH);
            }
        }

        // Apply form, growth stats and gear.
        EchoForms.onSummon(echo, entry, sp);
        EchoGrowth.applyStats(echo, entry);

        EchoGear.equip(sp, echo, entry);
        Allies.bind(echo, sp);
        // The tag, index and owner binding are all set before the entity joins the world, so
        // findEchoes and the death handler can identify it from its first tick.
        echo.m_20049_(ECHO_TAG);
        echo.getPersistentData().m_128405_(INDEX_KEY, index);
        level.m_7967_(echo);
        // The entry is flagged only after the entity is added, so any earlier return leaves the
        // book unchanged.
        entry.summoned = true;

        level.m_8767_(ParticleTypes.f_123746_, echo.m_20185_(), echo.m_20186_() + 0.5,
            echo.m_20189_(), 20, 0.3, 0.5, 0.3, 0.03);
        level.m_6263_(null, echo.m_20185_(), echo.m_20186_(), echo.m_20189_(),
            SoundEvents.f_12404_, SoundSource.PLAYERS, 1.0f, 1.2f);
        SoulDataHelper.refresh(sp);
    }

    /** The book index of a summoned echo entity. */
    public static int indexOf(Mob mob)
    {
        return mob.getPersistentData().m_128451_(INDEX_KEY);
    }

    /** Dismiss one echo back into the book. */
    public static void dismiss(ServerPlayer sp, int index)
    {
        SoulData data = SoulDataHelper.get(sp).orElse(null);
        if (data == null || index < 0 || index >= data.getEchoes().size())
        {
            return;
        }

        // Every live entity with that index is removed, and the flag is cleared even if none was
        // found.
        for (Mob echo : findEchoes(sp))
        {
            if (echo.getPersistentData().m_128451_(INDEX_KEY) == index)
            {
                poof(echo);
            }
        }
        data.getEchoes().get(index).summoned = false;
        EchoGear.returned(sp, data.getEchoes().get(index));
        SoulDataHelper.refresh(sp);
    }

    /** Release an echo from the book. Bound echoes cannot be released. */
    public static void release(ServerPlayer sp, int index)
    {
        SoulData bd = SoulDataHelper.get(sp).orElse(null);

        // Out-of-range indexes and missing data fall through to remove, which returns null, so no
        // message is sent.
        if (bd != null && index >= 0 && index < bd.getEchoes().size()
            && bound(bd.getEchoes().get(index).type))
        {
            Spell.whisper(sp, "echo.shadowslave.bound", EchoGrowth.name(bd.getEchoes().get(index)));
            return;
        }

        EchoEntry removed = remove(sp, index);

        if (removed != null)
        {
            Spell.whisper(sp, "echo.shadowslave.released", EchoGrowth.name(removed));
        }
    }

    /** Remove an echo from the book for good. Returns the removed entry, or null. */
    @Nullable
    public static EchoEntry remove(ServerPlayer sp, int index)
    {
        SoulData data = SoulDataHelper.get(sp).orElse(null);
        if (data == null || index < 0 || index >= data.getEchoes().size())
        {
            return null;
        }
        // Entities in other levels aren't found by findEchoes, so their stored index is not
        // shifted here.
        for (Mob echo : findEchoes(sp))
        {
            int i = echo.getPersistentData().m_128451_(INDEX_KEY);
            if (i == index)
            {
                poof(echo);
            }
            else if (i > index)
            {
                // Live echoes past the removed slot keep pointing at the same entry. For example,
                // removing index 1 from a book of four turns a stored 3 into 2 and a stored 2 into
                // 1.
                echo.getPersistentData().m_128405_(INDEX_KEY, i - 1); // book shifts left
            }
        }
        // Removal happens after the live entities are renumbered, so every index stored in
        // persistentData still matches its entry once the list closes the gap.
        EchoEntry removed = data.getEchoes().remove(index);
        SoulDataHelper.refresh(sp);
        return removed;
    }

    /** The summon key: summon all ready echoes, or dismiss all if any are out. */
    public static void toggle(ServerPlayer sp)
    {
        SoulData data = SoulDataHelper.get(sp).orElse(null);

        if (data == null)
        {
            return;
        }

        if (data.getEchoes().isEmpty())
        {
            Spell.whisper(sp, "echo.shadowslave.none");
            return;
        }

        // If even one echo is out, the key dismisses every echo instead of topping up the rest.
        if (data.getEchoes().stream().anyMatch(e -> e.summoned))
        {
            dismissAll(sp);
            return;
        }

        long now = sp.m_284548_().m_46467_();
        int summoned = 0;

        // The loop condition rereads maxActive every time. It stops after the cap is reached, even
        // if more echoes are ready.
        for (int i = 0; i < data.getEchoes().size() && summoned < maxActive(data); i++)
        {
            if (data.getEchoes().get(i).reformAt <= now)
            {
                summon(sp, i);
                // summon can refuse quietly or with a whisper, for example inside the First
                // Nightmare or for an unspawnable type, so only entries actually marked summoned
                // count toward the cap.
                if (data.getEchoes().get(i).summoned)
                {
                    summoned++;
                }
            }
        }

        if (summoned == 0)
        {
            Spell.whisper(sp, "echo.shadowslave.none_ready");
        }
    }

    public static void dismissAll(ServerPlayer sp)
    {
        for (Mob echo : findEchoes(sp))
        {
            poof(echo);
        }
        // Flags are cleared for the whole book, including echoes whose entities are in other
        // levels.
        SoulDataHelper.get(sp).ifPresent(data -> data.getEchoes()
            .forEach(e -> { e.summoned = false; EchoGear.returned(sp, e); }));
        SoulDataHelper.refresh(sp);
    }

    /** Empower all summoned echoes (bond boost): heal, speed, strength for {@code ticks}. */
    public static int empower(ServerPlayer sp, int ticks)
    {
        List<Mob> echoes = findEchoes(sp);

        for (Mob e : echoes)
        {
            // Each echo is healed to full before the effects start. The return value is the number
            // of echoes reached, which may be zero.
            e.m_21153_(e.m_21233_());
            e.m_7292_(new MobEffectInstance(MobEffects.f_19600_, ticks, 1));
            e.m_7292_(new MobEffectInstance(MobEffects.f_19596_, ticks, 0));
            sp.m_284548_().m_8767_(ParticleTypes.f_123750_, e.m_20185_(),
                e.m_20188_() + 0.3, e.m_20189_(), 5, 0.3, 0.2, 0.3, 0.0);
        }

        return echoes.size();
    }

    /** Called on an echo's death: shatter back into the book, reforming after a delay. */
    public static void onEchoDeath(Mob echo)
    {
        UUID ownerId = Allies.allyOf(echo);
        if (ownerId == null || echo.m_20194_() == null)
        {
            return;
        }

        ServerPlayer owner = echo.m_20194_().m_6846_().m_11259_(ownerId);
        if (owner == null)
        {
            return;
        }

        // A missing INDEX_KEY reads as 0, so an echo without the key would reset entry 0. The
        // range check below only guards against an index past the end of a shrunken book.
        int index = echo.getPersistentData().m_128451_(INDEX_KEY);
        SoulDataHelper.get(owner).ifPresent(data ->
        {
            if (index >= 0 && index < data.getEchoes().size())
            {
                EchoEntry entry = data.getEchoes().get(index);
                entry.summoned = false;
                // The reform delay starts from REFORM_TICKS and the form may change it. The
                // whisper shows whole seconds rounded down, so 1200 ticks reads as 60.
                int reform = EchoForms.reformTicks(entry, REFORM_TICKS);
                entry.reformAt = owner.m_284548_().m_46467_() + reform;
                EchoGear.returned(owner, entry);
                Spell.whisper(owner, "echo.shadowslave.shattered",
                    EchoGrowth.name(entry), reform / 20);
            }
        });
        SoulDataHelper.refresh(owner);
    }

    /**
     * Per-tick behavior for a summoned echo: fight hostile mobs near its owner (preferring the
     * owner's own fights), and return to the owner when idle, teleporting if far behind.
     */
    public static void tickEcho(Mob echo, ServerLevel level, UUID ownerId)
    {
        ServerPlayer owner = level.m_7654_().m_6846_().m_11259_(ownerId);

        // An echo is discarded once its owner is offline, in another level or dead. It is not
        // marked unsummoned here.
        if (owner == null || owner.m_9236_() != level || !owner.m_6084_())
        {
            echo.m_146870_();
            return;
        }

        // While carrying its owner, the echo only runs its form behavior.
        if (EchoMounts.carrying(echo, owner))
        {
            EchoForms.tick(echo, owner, level);
            return;
        }

        // Drop dead/friendly targets and anything far from the owner.
        LivingEntity target = echo.m_5448_();
        // Targets more than 20 blocks from the owner are dropped. New picks must be within 16
        // blocks, so a target held between 16 and 20 blocks is kept.
        if (target != null && (!target.m_6084_() || Allies.isFriendly(ownerId, target)
            || target.m_20270_(owner) > 20))
        {
            echo.m_6710_(null);
            target = null;
        }

        // Pick a new target: what the owner last hit, what last hit the owner, or the nearest hostile.
        if (target == null)
        {
            target = pick(owner.m_21214_(), owner, ownerId);
            if (target == null)
            {
                target = pick(owner.m_21188_(), owner, ownerId);
            }
            if (target == null)
            {
                double best = Double.MAX_VALUE;
                // The search box is the owner's bounding box grown by 8 blocks each way, and the
                // nearest hostile to the owner wins.
                for (Mob h : level.m_6443_(Mob.class, owner.m_20191_().m_82400_(8),
                    m -> m.m_6084_() && Allies.isHostile(m) && !Allies.isFriendly(ownerId, m)))
                {
                    double d = h.m_20280_(owner);
                    if (d < best)
                    {
                        best = d;
                        target = h;
                    }
                }
            }
            if (target != null)
            {
                echo.m_6710_(target);
            }
        }

        // Not fighting: return to the owner — path when near, teleport when far.
        if (echo.m_5448_() == null)
        {
            double dist = echo.m_20280_(owner);
            // Squared distances are used: beyond 24 blocks the echo teleports, and between 6 and
            // 24 it paths back at 1.2 speed.
            if (dist > 24 * 24)
            {
                echo.m_7678_(owner.m_20185_(), owner.m_20186_(), owner.m_20189_(), echo.m_146908_(), echo.m_146909_());
                // Navigation is stopped after the teleport so the old path doesn't pull the echo
                // back.
                echo.m_21573_().m_26573_();
            }
            else if (dist > 6 * 6)
            {
                // Hurry back when trailing behind.
                echo.m_21573_().m_5624_(owner, 1.2);
            }
        }

        EchoForms.tick(echo, owner, level);
    }

    /** {@code candidate} is a valid fight for {@code owner} — alive, not friendly, in reach — else null. */
    @Nullable
    private static LivingEntity pick(@Nullable LivingEntity candidate, ServerPlayer owner, UUID ownerId)
    {
        // Players are never picked, even if they hit the owner or the owner hit them.
        return candidate == null || !candidate.m_6084_()
            || candidate instanceof Player || candidate == owner
            || Allies.isFriendly(ownerId, candidate)
            || candidate.m_20270_(owner) > 16
            ? null : candidate;
    }

    /** The player's summoned echo entities currently in the world. */
    public static List<Mob> findEchoes(ServerPlayer sp)
    {
        // Only living tagged mobs whose ally is this player and that are in the player's current
        // level are returned. The result is a fresh copy, so callers can discard entries while
        // iterating.
        return new ArrayList<>(
            sp.m_284548_().m_143280_(EntityTypeTest.m_156916_(Mob.class),
                m -> m.m_6084_() && m.m_19880_().contains(ECHO_TAG)
                    && sp.m_20148_().equals(Allies.allyOf(m))));
    }

    private static void poof(Mob echo)
    {
        if (echo.m_9236_() instanceof ServerLevel sl)
        {
            sl.m_8767_(ParticleTypes.f_123746_, echo.m_20185_(), echo.m_20186_() + 0.5,
                echo.m_20189_(), 12, 0.3, 0.4, 0.3, 0.02);
        }
        echo.m_146870_();
    }
}
