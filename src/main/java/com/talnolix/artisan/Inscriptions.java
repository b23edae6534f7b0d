/*
 * Burns inscriptions onto the stack a player holds and fires them from Forge events. inscribe and
 * erase check the player's aspect or hearth access and memory ownership; inscribe also checks
 * rank-scaled caps and costs. Both then rewrite the stack's inscription list, mirror it into the
 * matching MemoryEntry for an owned memory, and refresh soul data. Each event handler picks a
 * stack, a trigger and a cooldown gap, and fire walks that stack's inscriptions. Each one passes
 * through ready, which records proc times per bearer UUID in the shared static LAST_PROC map,
 * before act applies its effect.
 */
package com.talnolix.artisan;

import com.talnolix.artisan.Inscription.Effect;
import com.talnolix.artisan.Inscription.Trigger;
import com.talnolix.aspect.Abilities;
import com.talnolix.aspect.AspectTuning;
import com.talnolix.aspect.AspectTuningLoader;
import com.talnolix.aspect.Aspects;
import com.talnolix.aspect.Transformations;
import com.talnolix.aspect.behavior.MemoryArtisan;
import com.talnolix.memory.MemoryDef;
import com.talnolix.memory.MemoryEntry;
import com.talnolix.rift.RiftHooks;
import com.talnolix.soul.Rank;
import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * The inscription triggers: burning inscriptions onto held items and firing them from game events.
 *
 * Notes:
 *  - slot and level caps scale with the Artisan's Rank (plus hearth bonuses) and are enforced at burn time
 *  - proc cooldowns are keyed per slot, inscription name and effect, so several inscriptions can coexist
 *  - melee procs fire only when the attacker is also the direct source of the damage
 *  - another master's memory cannot be inscribed or erased
 */
@Mod.EventBusSubscriber(modid = "shadowslave")
public final class Inscriptions {
    /**
     * Holds only static members and event handlers, so it is never instantiated.
     */
    private Inscriptions() {}

    /**
     * Built-in catalogue of levels 1 and 2, each with an empty author, whereas inscribe always
     * stores the inscribing player's name as author; List.of makes it unmodifiable.
     */
    public static final List<Inscription> PATTERNS = List.of(
            new Inscription("Lifesteal", Trigger.ON_HIT, Effect.LIFESTEAL, 2, ""),
            new Inscription("Ember Kiss", Trigger.ON_HIT, Effect.IGNITE, 2, ""),
            new Inscription("Frostbite", Trigger.ON_HIT, Effect.SLOW, 2, ""),
            new Inscription("Venom", Trigger.ON_HIT, Effect.POISON, 1, ""),
            new Inscription("Stormcaller", Trigger.ON_HIT, Effect.LIGHTNING, 2, ""),
            new Inscription("Spite", Trigger.WHEN_HURT, Effect.WEAKEN, 2, ""),
            new Inscription("Second Wind", Trigger.WHEN_HURT, Effect.SPEED, 2, ""),
            new Inscription("Hearty", Trigger.ON_EAT, Effect.ABSORPTION, 2, ""),
            new Inscription("Feast", Trigger.ON_EAT, Effect.REGEN, 2, ""),
            new Inscription("Night Eye", Trigger.WHILE_HELD, Effect.NIGHT_VISION, 1, ""),
            new Inscription("Swiftfoot", Trigger.WHILE_WORN, Effect.SPEED, 1, ""),
            new Inscription("Gills", Trigger.WHILE_WORN, Effect.GILLS, 1, ""),
            new Inscription("Emberward", Trigger.WHILE_WORN, Effect.FIRE_WARD, 1, ""),
            new Inscription("Prospector", Trigger.ON_MINE, Effect.HASTE, 2, ""),
            new Inscription("Bounty", Trigger.ON_KILL, Effect.WISDOM, 2, ""),
            new Inscription("Soul Harvest", Trigger.ON_KILL, Effect.SOULFIRE, 1, ""));

    // ---- Rank scaling -----------------------------------------------------

    /** Inscription slots per item for the given Rank. */
    public static int maxSlots(Rank rank) {
        // Ranks are tested from highest down and the first match wins, so a TRANSCENDENT rank
        // fails the SUPREME test and gets 3; inscribe adds hearthSlots on top.
        if (rank.atLeast(Rank.SUPREME)) return 4;
        if (rank.atLeast(Rank.TRANSCENDENT)) return 3;
        if (rank.atLeast(Rank.ASCENDED)) return 2;
        return 1;
    }

    /** Highest inscription level the given Rank may burn. */
    public static int maxLevel(Rank rank) {
        // Base cap only; inscribe adds RiftHooks.hearthLevels to it before comparing.
        if (rank.atLeast(Rank.SUPREME)) return 5;
        if (rank.atLeast(Rank.TRANSCENDENT)) return 4;
        if (rank.atLeast(Rank.ASCENDED)) return 3;
        return 2;
    }

    /** Custom inscriptions require at least ASCENDED. */
    public static boolean canCraftOwn(Rank rank) {
        return rank.atLeast(Rank.ASCENDED);
    }

    // ---- Inscribing -------------------------------------------------------

    public enum Result { OK, NOT_ARTISAN, NO_ITEM, NOT_YOURS, FULL, INVALID, TOO_STRONG, LOCKED,
        NO_XP, NO_ESSENCE, COOLDOWN }

    /**
     * Burns {@code wanted} into the held item. {@code custom} marks a self-made inscription, which
     * requires {@link #canCraftOwn}. Charges essence, XP levels and the ability cooldown of slot 1.
     */
    public static Result inscribe(ServerPlayer sp, Inscription wanted, boolean custom) {
        // A player without soul data becomes null here and is reported as NOT_ARTISAN.
        SoulData data = SoulDataHelper.get(sp).orElse(null);
        // Access needs the MEMORY_ARTISAN aspect or hearth permission, and in both cases a rank of
        // at least AWAKENED.
        if (data == null || (!Aspects.MEMORY_ARTISAN.equals(data.getAspect())
                && !RiftHooks.hearthInscribe(sp)) || !data.getRank().atLeast(Rank.AWAKENED)) {
            return Result.NOT_ARTISAN;
        }
        // Checked before the item, so a below-ASCENDED custom request yields LOCKED even with an
        // empty hand.
        if (custom && !canCraftOwn(data.getRank())) return Result.LOCKED;
        ItemStack held = sp.m_21205_();
        if (held.m_41619_()) return Result.NO_ITEM;
        MemoryEntry memory = ownMemory(sp, data, held);
        // A memory stack that is not this player's own entry is refused; ordinary stacks continue
        // with memory left null.
        if (MemoryDef.isMemory(held) && memory == null) return Result.NOT_YOURS;
        if (!Inscription.valid(wanted.trigger(), wanted.effect())) return Result.INVALID;
        // Allowed levels run from 1 to maxLevel plus hearth levels; an ASCENDED artisan with one
        // hearth level may burn 1 to 4, while 0 or 5 gives TOO_STRONG.
        if (wanted.level() > maxLevel(data.getRank()) + RiftHooks.hearthLevels(sp)
                || wanted.level() < 1) return Result.TOO_STRONG;

        // Built as a new ArrayList so the add below works on a list this method owns.
        List<Inscription> current = new ArrayList<>(Inscription.read(held));
        // A TRANSCENDENT artisan with no hearth slots whose item already carries 3 inscriptions
        // gets FULL.
        if (current.size() >= maxSlots(data.getRank()) + RiftHooks.hearthSlots(sp)) return Result.FULL;
        // Shares ability slot 1's cooldown and essence cost.
        if (data.getCooldown(1) > 0) return Result.COOLDOWN;
        // With no slot 1 ability tuned, a flat 30 essence is charged and no cooldown is set
        // afterwards.
        AspectTuning.Ability ability = AspectTuningLoader.get(data.getAspect()).ability(1);
        float essence = ability == null ? 30f : Abilities.cost(data, ability) * Transformations.costScale(sp);
        if (data.getEssence() < essence) return Result.NO_ESSENCE;
        int xp = wanted.xpCost();
        // When the f_35937_ flag of m_150110_() is set, XP is neither checked here nor deducted
        // below.
        if (!sp.m_150110_().f_35937_ && sp.f_36078_ < xp) return Result.NO_XP;

        // The written inscription records the inscribing player as its author.
        Inscription written = new Inscription(Inscription.cleanName(wanted.name()),
                wanted.trigger(), wanted.effect(), wanted.level(), sp.m_36316_().getName());
        // Every check above runs before any state changes, so any non-OK result leaves the stack,
        // XP, essence and cooldown untouched.
        current.add(written);
        Inscription.write(held, current);
        // Keeps the memory entry's stored inscriptions matching what was just written to the
        // stack.
        if (memory != null) memory.inscriptions = Inscription.write(current);
        if (!sp.m_150110_().f_35937_) sp.m_6749_(-xp);
        data.setEssence(data.getEssence() - essence);
        if (ability != null) {
            // The scaled cooldown is floored at 1; a base of 40 at scale 0.5 gives 20, and a base
            // of 1 at scale 0.3 rounds to 0 and becomes 1.
            data.setCooldown(1, Math.max(1, Math.round(ability.cooldown() * Transformations.cooldownScale(sp))));
        }
        // Refresh and sync come last, after every field has been changed.
        SoulDataHelper.refresh(sp);
        Abilities.sync(sp, true);
        return Result.OK;
    }

    /**
     * Removes the inscription at index from the held stack. The access gate matches inscribe but
     * has no rank check and charges nothing; it returns false on a bad index or someone else's
     * memory.
     */
    public static boolean erase(ServerPlayer sp, int index) {
        SoulData data = SoulDataHelper.get(sp).orElse(null);
        if (data == null || (!Aspects.MEMORY_ARTISAN.equals(data.getAspect())
                && !RiftHooks.hearthInscribe(sp))) return false;
        ItemStack held = sp.m_21205_();
        List<Inscription> current = new ArrayList<>(Inscription.read(held));
        if (index < 0 || index >= current.size()) return false;
        MemoryEntry memory = ownMemory(sp, data, held);
        if (MemoryDef.isMemory(held) && memory == null) return false;
        current.remove(index);
        Inscription.write(held, current);
        // An emptied list clears the memory entry to null rather than storing an empty
        // serialization.
        if (memory != null) memory.inscriptions = current.isEmpty() ? null : Inscription.write(current);
        SoulDataHelper.refresh(sp);
        return true;
    }

    /** The bearer's own memory entry for this stack, or null if it is not one of theirs. */
    @org.jetbrains.annotations.Nullable
    static MemoryEntry ownMemory(ServerPlayer sp, SoulData data, ItemStack stack) {
        // Ownership needs three things: a memory id on the stack, an owner UUID equal to the
        // player's, and a stored entry whose nonce equals the stack's.
        ResourceLocation id = MemoryDef.memoryId(stack);
        if (id == null || !sp.m_20148_().equals(MemoryDef.owner(stack))) return null;
        MemoryEntry e = data.findMemory(id);
        // A stack whose nonce differs from the stored entry's counts as not owned, which makes
        // inscribe and erase refuse it.
        return e != null && e.nonce == MemoryDef.nonce(stack) ? e : null;
    }

    // ---- Triggering and acting -------------------------------------------

    private static final Map<UUID, Map<String, Long>> LAST_PROC = new HashMap<>();

    /** Extra effective levels: two for a masterwork, one more for a transformed Memory Artisan. */
    static int bonus(@org.jetbrains.annotations.Nullable Player p) {
        // A null or non-server player gets no bonus; the largest total is 3, that is masterwork 2
        // plus 1 for a transformed Memory Artisan.
        if (!(p instanceof ServerPlayer sp)) return 0;
        int b = MemoryArtisan.masterwork(sp) ? 2 : 0;
        SoulData d = SoulDataHelper.get(sp).orElse(null);
        if (d != null && Aspects.MEMORY_ARTISAN.equals(d.getAspect()) && Transformations.active(sp)) b++;
        return b;
    }

    /** Per-bearer proc cooldown keyed by slot, inscription name and effect; masterwork bearers skip it.
     *  Entries are dropped at logout. */
    private static boolean ready(LivingEntity bearer, Inscription i, String slot, int gap) {
        // A gap of 0 or less, as ON_KILL, ON_EAT and the tick triggers pass, never records
        // anything in LAST_PROC.
        if (gap <= 0 || (bearer instanceof ServerPlayer sp && MemoryArtisan.masterwork(sp))) return true;
        long now = bearer.m_9236_().m_46467_();
        Map<String, Long> mine = LAST_PROC.computeIfAbsent(bearer.m_20148_(), k -> new HashMap<>());
        // Including the slot lets the same inscription on two slots proc independently; name and
        // effect keep different inscriptions on one item from sharing a timer.
        String key = slot + '|' + i.name() + '|' + i.effect().id();
        Long last = mine.get(key);
        // With gap 10 and a last proc at 100, a call at 105 is refused and leaves 100 stored; a
        // call at 110 passes and stores 110.
        if (last != null && now - last < gap) return false;
        mine.put(key, now);
        return true;
    }

    /** Applies one inscription. {@code other} is the victim or attacker as the trigger implies, else null. */
    static void act(LivingEntity bearer, Inscription i, @org.jetbrains.annotations.Nullable LivingEntity other) {
        // Effective level is capped at 7; a level 5 inscription with masterwork 2 and
        // transformation 1 would be 8 and becomes 7.
        int level = Math.min(7, i.level() + bonus(bearer instanceof Player p ? p : null));
        Effect e = i.effect();
        if (e.onTarget) {
            // Target effects need a non-null other that passes m_6084_ and is not the bearer;
            // otherwise nothing happens, including no self effect.
            if (other == null || !other.m_6084_() || other == bearer) return;
            switch (e) {
                case IGNITE -> other.m_20254_(Inscription.burnSeconds(level));
                case LIGHTNING -> {
                    // The strike happens only when a roll under 100 falls below
                    // lightningChance(level), and only in a ServerLevel.
                    if (bearer.m_217043_().m_188503_(100) < Inscription.lightningChance(level)
                            && bearer.m_9236_() instanceof ServerLevel sl) {
                        LightningBolt bolt = EntityType.f_20465_.m_20615_(sl);
                        if (bolt != null) {
                            bolt.m_6027_(other.m_20185_(), other.m_20186_(), other.m_20189_());
                            bolt.m_20874_(true); // visual only
                            sl.m_7967_(bolt);
                        }
                        other.f_19802_ = 0; // reset invulnerability so the strike lands
                        // Damage is 3 plus level, so a level 4 strike deals 7.
                        other.m_6469_(bearer.m_269291_().m_269548_(), 3f + level);
                        other.m_20254_(2);
                    }
                }
                case KNOCKUP -> {
                    // Adds 0.3 + 0.15 * level upward, so level 2 adds 0.6 to the current velocity.
                    other.m_20256_(other.m_20184_().m_82520_(0.0, 0.3 + 0.15 * level, 0.0));
                    other.f_19864_ = true;
                }
                default -> {
                    // Other target effects apply their status with level-based duration and
                    // amplifier; an effect with no status does nothing.
                    MobEffect status = e.status();
                    if (status != null) {
                        other.m_147207_(new MobEffectInstance(status,
                                Inscription.debuffTicks(level), Inscription.amplifier(level)), bearer);
                    }
                }
            }
            return;
        }
        switch (e) {
            case LIFESTEAL, HEAL -> bearer.m_5634_(Inscription.healAmount(e, level));
            case NOURISH -> { if (bearer instanceof Player hp) hp.m_36324_().m_38707_(level, 0.5f); }
            // Both grant 2 * level, so a level 3 Bounty gives 6 via m_6756_ and a level 3 Soul
            // Harvest gives 6 essence.
            case WISDOM -> { if (bearer instanceof Player sp) sp.m_6756_(2 * level); }
            case SOULFIRE -> { if (bearer instanceof ServerPlayer tsp)
                SoulDataHelper.get(tsp).ifPresent(d -> Abilities.giveEssence(tsp, d, 2 * level)); }
            default -> {
                MobEffect status = e.status();
                if (status == null) break;
                // Continuous triggers are re-applied every 20 ticks by onPlayerTick, so durations
                // of 60 or 260 ticks outlast the interval; the amplifier is capped at 1.
                if (i.trigger().continuous) {
                    bearer.m_7292_(new MobEffectInstance(status,
                            status == MobEffects.f_19611_ ? 260 : 60,
                            Math.min(1, Inscription.amplifier(level)), true, false, true));
                } else {
                    // One-shot triggers use the level's full buff duration and amplifier.
                    bearer.m_7292_(new MobEffectInstance(status, Inscription.buffTicks(level),
                            Inscription.amplifier(level)));
                }
            }
        }
    }

    private static void fire(LivingEntity bearer, ItemStack stack, Trigger trigger,
                             @org.jetbrains.annotations.Nullable LivingEntity other, String slot, int gap) {
        // Empty stacks are skipped; each matching inscription is gated and applied on its own, so
        // several can proc from one stack.
        if (stack.m_41619_()) return;
        for (Inscription i : Inscription.read(stack)) {
            if (i.trigger() == trigger && ready(bearer, i, slot, gap)) act(bearer, i, other);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onHurt(LivingHurtEvent event) {
        LivingEntity victim = event.getEntity();
        // Skips levels where m_5776_ is true and hits of zero or negative damage.
        if (victim.m_9236_().m_5776_() || event.getAmount() <= 0f) return;
        // ON_HIT fires only when m_7639_ and m_7640_ of the source are the same living entity, so
        // damage dealt through another entity does not proc.
        if (event.getSource().m_7639_() instanceof LivingEntity attacker
                && event.getSource().m_7640_() == attacker) {
            fire(attacker, attacker.m_21205_(), Trigger.ON_HIT, victim, "hand", 10);
        }
        // Null when the source has no living m_7639_; WHEN_HURT target effects then do nothing.
        LivingEntity striker = event.getSource().m_7639_() instanceof LivingEntity l ? l : null;
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            // Every equipment slot, hands included, is checked with a 20-tick gap keyed by that
            // slot's name.
            fire(victim, victim.m_6844_(slot), Trigger.WHEN_HURT, striker, slot.m_20751_(), 20);
        }
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        if (event.getSource().m_7639_() instanceof LivingEntity killer && !killer.m_9236_().m_5776_()) {
            // Gap 0 lets every kill proc; other is null, so only self effects such as WISDOM and
            // SOULFIRE apply.
            fire(killer, killer.m_21205_(), Trigger.ON_KILL, null, "hand", 0);
        }
    }

    @SubscribeEvent
    public static void onFinishUsing(LivingEntityUseItemEvent.Finish event) {
        if (event.getEntity().m_9236_().m_5776_()) return;
        ItemStack used = event.getItem();
        // Only stacks that Provisions.isConsumable accepts fire ON_EAT.
        if (!Provisions.isConsumable(used)) return;
        fire(event.getEntity(), used, Trigger.ON_EAT, null, "eat", 0);
    }

    @SubscribeEvent
    public static void onBreak(BlockEvent.BreakEvent event) {
        if (event.getPlayer() instanceof ServerPlayer sp) {
            fire(sp, sp.m_21205_(), Trigger.ON_MINE, null, "mine", 20);
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer sp)) return;
        // Runs once every 20 values of f_19797_, which also sets the refresh rate for continuous
        // effects in act.
        if (sp.f_19797_ % 20 != 0) return;
        fire(sp, sp.m_21205_(), Trigger.WHILE_HELD, null, "held", 0);
        // Separate slot keys for the two hands keep their inscriptions independent.
        fire(sp, sp.m_21206_(), Trigger.WHILE_HELD, null, "held_off", 0);
        for (EquipmentSlot slot : new EquipmentSlot[]{
                EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
            fire(sp, sp.m_6844_(slot), Trigger.WHILE_WORN, null, slot.m_20751_(), 0);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Drops every cooldown the player built up; their next proc starts with no record.
        LAST_PROC.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onTooltip(ItemTooltipEvent event) {
        List<Component> lines = Inscription.tooltip(event.getItemStack());
        if (!lines.isEmpty()) {
            // Inserts after the first line, or at 0 if the tooltip is empty; [name, a] with lines
            // [x, y] becomes [name, x, y, a].
            event.getToolTip().addAll(Math.min(1, event.getToolTip().size()), lines);
        }
        Component empowered = Provisions.empoweredLine(event.getItemStack());
        if (empowered != null) {
            // Uses the same index, so the empowered line lands above the inscription lines: [name,
            // E, x, y, a].
            event.getToolTip().add(Math.min(1, event.getToolTip().size()), empowered);
        }
    }
}
