/*
 * Lets a player bind one ability slot to a worn belt and cast it on demand, even after switching
 * aspects. Sneak-using a bound belt in the main hand, or running /belt, shows a clickable picker.
 * /belt imprint spends dormant soul shards and writes the aspect and slot onto the belt's
 * MemoryEntry and its lore. /belt use finds the worn belt through worn(). It then either casts
 * through the normal ability path or runs the donor aspect's behavior, with cost and cooldown
 * scaled by borrowScale. The hook can also be copied onto a writ's tag and restored from it.
 */
package com.talnolix.memory;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.talnolix.TalnoLix;
import com.talnolix.aspect.Abilities;
import com.talnolix.aspect.AbilityFx;
import com.talnolix.aspect.AspectBehavior;
import com.talnolix.aspect.AspectTuning;
import com.talnolix.aspect.AspectTuningLoader;
import com.talnolix.aspect.Aspects;
import com.talnolix.compat.CuriosCompat;
import com.talnolix.registry.ModItems;
import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;
import com.talnolix.spell.Spell;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.Commands;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * Belt imprints: a worn, bound belt can hold one ability, borrowed from the
 * aspect the player had when imprinting it, and cast it with
 * {@code /belt use}.
 *
 * <p>A borrowed ability runs on the donor aspect's tuning. Its essence cost
 * and cooldown are scaled by the belt, and the cooldown is kept in the
 * player's persistent data.
 */
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class BeltImprints {

    public static final int SLOT = 21;

    /**
     * The three belt ids; grade() ranks them 0, 1 and 2 by their path.
     */
    public static final Set<ResourceLocation> BELTS = Set.of(
            TalnoLix.id("weavers_sash"),
            TalnoLix.id("echo_girdle"),
            TalnoLix.id("sovereigns_cincture"));

    /**
     * Persistent-data key holding the game time at which a borrowed ability may next be cast; one
     * value shared by every borrowed ability.
     */
    private static final String COOLDOWN = "shadowslave_belt_cooldown";
    /**
     * Tag keys under which toWrit stores the hook on a writ and fromWrit and writLine read it
     * back.
     */
    private static final String WRIT_ASPECT = "ImprintAspect";
    private static final String WRIT_SLOT = "ImprintSlot";

    private BeltImprints() {}

    public static boolean isBelt(@Nullable ResourceLocation memory) {
        // Null-safe membership test, so callers can pass MemoryDef.memoryId results directly.
        return memory != null && BELTS.contains(memory);
    }

    /** Belt grade: 0 for the sash, 1 for the girdle, 2 for the cincture. */
    static int grade(ResourceLocation belt) {
        // Any path outside the two named cases, including weavers_sash, falls to grade 0.
        return switch (belt.m_135815_()) {
            case "echo_girdle" -> 1;
            case "sovereigns_cincture" -> 2;
            default -> 0;
        };
    }

    /**
     * Scale applied to the wearer's own imprinted ability while the belt is
     * worn. It drops with the belt's grade and tier and never goes below 0.45.
     */
    public static float boostScale(ResourceLocation belt, int tier) {
        // Example: a grade-0 sash at tier 1 gives off 0.25 and scale 0.75. A grade-2 cincture at
        // tier 12 gives off 0.25 + 0.20 + 0.11 = 0.56, so 0.44, which the floor lifts to 0.45.
        float off = 0.25f + 0.10f * grade(belt) + 0.01f * Math.max(0, tier - 1);
        return Math.max(0.45f, 1.0f - off);
    }

    /** Cost and cooldown multiplier for a borrowed ability, by belt. */
    public static float borrowScale(ResourceLocation belt) {
        // Sash 1.75, girdle 1.50, cincture 1.25; a borrowed ability always costs more than the
        // base.
        return 1.75f - 0.25f * grade(belt);
    }

    static int shardCost(ResourceLocation belt) {
        // Sash 4, girdle 8, cincture 12 shards.
        return 4 + 4 * grade(belt);
    }

    /** The worn, fully bound belt whose hooks are set, or null. */
    @Nullable
    public static MemoryEntry worn(Player player) {
        // Players without soul data cannot have a bound belt.
        SoulData data = SoulDataHelper.get(player).orElse(null);
        if (data == null) return null;

        List<ItemStack> stacks = new ArrayList<>();
        // With Curios present only its belt slots are searched; otherwise two of the inventory's
        // stack lists are scanned instead.
        if (CuriosCompat.isLoaded()) {
            stacks.addAll(CuriosCompat.stacksIn(player, "belt"));
        } else {
            stacks.addAll(player.m_150109_().f_35974_);
            stacks.addAll(player.m_150109_().f_35976_);
        }

        // Returns the first match in scan order. A stack counts only if the player owns that
        // memory, the stored nonce is non-zero and equals the stack's nonce, and a hook is set.
        // Callers may therefore rely on imprintAspect being non-null.
        for (ItemStack s : stacks) {
            ResourceLocation id = MemoryDef.memoryId(s);
            if (!isBelt(id)) continue;
            MemoryEntry e = data.findMemory(id);
            if (e != null && e.nonce != 0 && e.nonce == MemoryDef.nonce(s)
                    && e.imprintAspect != null) return e;
        }
        return null;
    }

    /** The bound belt in the main hand, or null. */
    @Nullable
    static MemoryEntry inHand(ServerPlayer sp) {
        // Unlike worn(), an unset hook is accepted here, since this is where the hook gets set.
        // Only nonce equality with the owned entry is required.
        ItemStack s = sp.m_21205_();
        ResourceLocation id = MemoryDef.memoryId(s);
        if (!isBelt(id)) return null;
        MemoryEntry e = SoulDataHelper.get(sp).map(d -> d.findMemory(id)).orElse(null);
        return e != null && e.nonce == MemoryDef.nonce(s) ? e : null;
    }

    /**
     * Scale for the wearer's own ability: reduced only when the worn belt's
     * imprint matches this aspect and slot.
     */
    public static float ownScale(ServerPlayer sp, @Nullable ResourceLocation aspect, int slot) {
        // 1.0 means no change; a reduced scale applies only when the worn belt's hook names this
        // exact aspect and slot.
        if (aspect == null) return 1.0f;
        MemoryEntry e = worn(sp);
        if (e == null || !aspect.equals(e.imprintAspect) || e.imprintSlot != slot) return 1.0f;
        return boostScale(e.id, e.tier);
    }

    // ---- Setting a hook --------------------------------------------------

    @SubscribeEvent
    public static void onUse(PlayerInteractEvent.RightClickItem event) {
        // Runs only on the server, for the main hand and when sp.m_6144_() is true, so ordinary
        // right-clicks on the belt are left alone.
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        if (event.getHand() != InteractionHand.MAIN_HAND || !sp.m_6144_()) return;
        if (inHand(sp) == null) return;

        // Cancelling stops the item's normal right-click use once the picker is shown.
        event.setCanceled(true);
        offer(sp);
    }

    /** The picker: one row with a clickable entry per ability slot of the player's aspect. */
    static void offer(ServerPlayer sp) {
        // Both the soul data and the held belt are looked up again so /belt with no arguments gets
        // the same checks as the right-click.
        SoulData data = SoulDataHelper.get(sp).orElse(null);
        MemoryEntry belt = inHand(sp);
        if (data == null || belt == null) return;

        if (data.getAspect() == null || Abilities.behavior(data.getAspect()) == null) {
            Spell.whisper(sp, "belt.shadowslave.no_aspect");
            return;
        }

        sp.m_213846_(Component.m_237110_(
                "belt.shadowslave.choose", belt.displayName(), shardCost(belt.id),
                new ItemStack(ModItems.DORMANT_SOUL_SHARD.get()).m_41786_())
                .m_130940_(ChatFormatting.GOLD));

        // If a hook is already set, the current one is shown before the choices, since choosing
        // again replaces it.
        if (belt.imprintAspect != null) {
            sp.m_213846_(Component.m_237110_("belt.shadowslave.holds", describe(belt))
                    .m_130940_(ChatFormatting.GRAY));
        }

        MutableComponent row = Component.m_237119_();
        // Slots 0 to 4 are offered; any slot the aspect has no key for is skipped. The button
        // shows slot+1 because the /belt imprint argument is 1 to 5 and is converted back by
        // subtracting one.
        for (int slot = 0; slot < 5; slot++) {
            String key = Aspects.abilityKey(data.getAspect(), slot);
            if (key == null) continue;
            boolean open = data.getRank().atLeast(Abilities.requiredRank(slot));
            int n = slot + 1;
            MutableComponent b = Component.m_237113_("[" + n + " ")
                    .m_7220_(Component.m_237115_(key)).m_130946_("]");
            // Only slots the player's rank unlocks get a click action and hover text; locked ones
            // are grey and inert.
            if (open) {
                b = b.m_130938_(st -> st.m_131140_(ChatFormatting.GREEN)
                        .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND,
                                "/belt imprint " + n))
                        .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_,
                                Component.m_237115_("belt.shadowslave.imprint_hover"))));
            } else {
                b = b.m_130940_(ChatFormatting.DARK_GRAY);
            }
            row.m_7220_(b).m_130946_(" ");
        }
        sp.m_213846_(row);
    }

    /**
     * Brigadier result: 1 on success, 0 on any refusal. Every check runs before shards are taken,
     * so a refused imprint costs nothing.
     */
    static int imprint(ServerPlayer sp, int slot) {
        SoulData data = SoulDataHelper.get(sp).orElse(null);
        MemoryEntry belt = inHand(sp);
        if (data == null) return 0;
        if (belt == null) {
            Spell.whisper(sp, "belt.shadowslave.hold_it");
            return 0;
        }

        ResourceLocation aspect = data.getAspect();
        if (aspect == null || Abilities.behavior(aspect) == null
                || Aspects.abilityKey(aspect, slot) == null) {
            Spell.whisper(sp, "belt.shadowslave.no_aspect");
            return 0;
        }
        if (!data.getRank().atLeast(Abilities.requiredRank(slot))) {
            Spell.whisper(sp, "ability.shadowslave.locked",
                    Component.m_237115_(Abilities.requiredRank(slot).translationKey()));
            return 0;
        }

        // Higher-grade belts cost more shards to imprint.
        int cost = shardCost(belt.id);
        // When sp.m_150110_().f_35937_ is set, both the shard count check and the removal are
        // skipped.
        if (!sp.m_150110_().f_35937_
                && sp.m_150109_().m_18947_(ModItems.DORMANT_SOUL_SHARD.get()) < cost) {
            Spell.whisper(sp, "belt.shadowslave.no_shards", cost,
                    new ItemStack(ModItems.DORMANT_SOUL_SHARD.get()).m_41786_());
            return 0;
        }
        if (!sp.m_150110_().f_35937_) take(sp, cost);

        // The entry is changed in place, then the held stack's lore is updated and the soul data
        // is refreshed so the stored hook and the visible text agree.
        belt.imprintAspect = aspect;
        belt.imprintSlot = slot;
        lore(sp.m_21205_(), belt);
        SoulDataHelper.refresh(sp);

        sp.m_284548_().m_5594_(null, sp.m_20183_(),
                SoundEvents.f_11887_, SoundSource.PLAYERS, 1.0f, 0.8f);
        Spell.say(sp, "belt.shadowslave.imprinted", belt.displayName(), describe(belt));
        return 1;
    }

    /**
     * Walks inventory slots in order and shrinks shard stacks until n is used up. For example, n=8
     * with stacks of 5 and 10 takes 5 and then 3. The caller has already checked that enough
     * exist.
     */
    private static void take(ServerPlayer sp, int n) {
        for (int i = 0; i < sp.m_150109_().m_6643_() && n > 0; i++) {
            ItemStack s = sp.m_150109_().m_8020_(i);
            if (!s.m_150930_(ModItems.DORMANT_SOUL_SHARD.get())) continue;
            int t = Math.min(n, s.m_41613_());
            s.m_41774_(t);
            n -= t;
        }
    }

    static Component describe(MemoryEntry e) {
        // An aspect without a key for the slot still yields a line, with "?" as the ability name.
        String key = Aspects.abilityKey(e.imprintAspect, e.imprintSlot);
        return Component.m_237110_("belt.shadowslave.imprint_line",
                key == null ? Component.m_237113_("?") : Component.m_237115_(key),
                Component.m_237115_(Aspects.translationKey(e.imprintAspect)));
    }

    /** Mirror the hook into the belt's own lore. */
    public static void lore(ItemStack stack, MemoryEntry e) {
        // Lore is a list of string tags (NBT type 8), each holding a serialized text component.
        if (e.imprintAspect == null || !isBelt(e.id)) return;
        CompoundTag display = stack.m_41698_("display");
        ListTag lore = display.m_128437_("Lore", 8);
        // Lines from an earlier hook are found by their translation key and removed, so
        // re-imprinting replaces the line instead of stacking another.
        lore.removeIf(t -> t.m_7916_().contains("belt.shadowslave.imprint_line"));
        // Copied before styling so the component describe returns is left unchanged. Italic is
        // turned off because lore text is shown in italics by default.
        lore.add(StringTag.m_129297_(
                Component.Serializer.m_130703_(
                describe(e).m_6881_().m_130938_(st -> st.m_131140_(ChatFormatting.LIGHT_PURPLE)
                        .m_131155_(false)))));
        display.m_128365_("Lore", lore);
    }

    // ---- Using the hook --------------------------------------------------

    /** {@code /belt use}. */
    public static void use(ServerPlayer sp) {
        SoulData data = SoulDataHelper.get(sp).orElse(null);
        if (data == null) return;

        MemoryEntry belt = worn(sp);
        if (belt == null) {
            Spell.whisper(sp, "belt.shadowslave.none_worn");
            return;
        }
        // worn() only returns entries with a hook set, so imprintAspect is non-null below.
        int slot = belt.imprintSlot;

        // An imprint of the player's own aspect is cast through the normal ability path.
        if (belt.imprintAspect.equals(data.getAspect())) {
            // The own-aspect path returns before the borrow scale and COOLDOWN key are used; that
            // path applies its own rules.
            Abilities.tryUse(sp, slot);
            return;
        }

        // A borrowed ability runs on the donor aspect's behavior and tuning.
        AspectBehavior behavior = Abilities.behavior(belt.imprintAspect);
        if (behavior == null) {
            Spell.whisper(sp, "belt.shadowslave.unknown");
            return;
        }
        // The rank check uses the caster's own rank against the slot's requirement, not anything
        // about the donor.
        if (!data.getRank().atLeast(Abilities.requiredRank(slot))) {
            Spell.whisper(sp, "ability.shadowslave.locked",
                    Component.m_237115_(Abilities.requiredRank(slot).translationKey()));
            return;
        }

        // Cooldowns are absolute game times from the level returned by m_129783_; a missing key
        // reads as 0, so the first borrow is always ready.
        long now = sp.f_8924_.m_129783_().m_46467_();
        long ready = sp.getPersistentData().m_128454_(COOLDOWN);
        if (now < ready) {
            // Remaining ticks are rounded up to whole seconds: 21 ticks gives (21 + 19) / 20 = 2.
            Spell.whisper(sp, "ability.shadowslave.cooldown", (ready - now + 19) / 20);
            return;
        }

        AspectTuning tuning = AspectTuningLoader.get(belt.imprintAspect);
        AspectTuning.Ability ability = tuning.ability(slot);
        // A donor tuning with no entry for this slot ends the cast silently.
        if (ability == null) return;

        float scale = borrowScale(belt.id);
        float cost = Abilities.cost(data, ability) * scale;
        // Essence is only checked here and is charged after the behavior reports success, so a
        // failed or refused cast costs nothing.
        if (data.getEssence() < cost) {
            Spell.whisper(sp, "ability.shadowslave.no_essence",
                    (int) Math.ceil(cost), (int) data.getEssence());
            return;
        }

        // Capture the cast before the behavior runs.
        AbilityFx.Cast cast = AbilityFx.capture(sp);

        boolean done;
        try {
            done = behavior.use(sp, data, slot, ability, tuning);
        } catch (RuntimeException ex) {
            TalnoLix.LOGGER.warn(
                    "A borrowed {} ability {} failed for {}: {}",
                    belt.imprintAspect, slot, sp.m_36316_().getName(), ex.toString());
            Spell.whisper(sp, "belt.shadowslave.failed");
            done = false;
        }
        if (!done) return;

        // Play the donor aspect's ability effects.
        AbilityFx.ability(sp, cast, belt.imprintAspect, slot, ability);

        // Example: ability cooldown 100 with a sash (1.75) sets ready to now + 175. A cooldown of
        // 10 with a cincture rounds 12.5 to 13, which the minimum raises to 20.
        data.setEssence(data.getEssence() - cost);
        // The cooldown is scaled by the belt and never shorter than one second.
        sp.getPersistentData().m_128356_(COOLDOWN,
                now + Math.max(20, Math.round(ability.cooldown() * scale)));
        // Pushes the changed essence to the client after the deduction.
        Abilities.sync(sp, true);
    }

    // ---- Inscribed on paper ----------------------------------------------

    /** A writ written from a hooked belt carries the hook. */
    public static void toWrit(MemoryEntry e, ItemStack writ) {
        // Only a hooked belt writes anything, so a writ without these keys means there is no hook
        // to restore.
        if (e.imprintAspect == null || !isBelt(e.id)) return;
        writ.m_41784_().m_128359_(WRIT_ASPECT, e.imprintAspect.toString());
        writ.m_41784_().m_128405_(WRIT_SLOT, e.imprintSlot);
    }

    /** Restores a belt's hook from a writ onto the owned memory. */
    public static void fromWrit(ServerPlayer sp, ResourceLocation memory, ItemStack writ) {
        CompoundTag t = writ.m_41783_();
        // The slot is read with getInt, so a missing slot key restores slot 0.
        if (t == null || !t.m_128441_(WRIT_ASPECT) || !isBelt(memory)) return;
        ResourceLocation aspect = ResourceLocation.m_135820_(t.m_128461_(WRIT_ASPECT));
        int slot = t.m_128451_(WRIT_SLOT);
        SoulDataHelper.modify(sp, d -> {
            MemoryEntry e = d.ownedMemory(memory);
            // An unparsable aspect string or a memory the player does not own leaves the soul data
            // unchanged.
            if (e == null || aspect == null) return;
            e.imprintAspect = aspect;
            e.imprintSlot = slot;
        });
    }

    @Nullable
    public static Component writLine(ItemStack writ) {
        // Builds the same line as describe, but straight from the writ's tag, for a writ whose
        // belt entry may not be at hand.
        CompoundTag t = writ.m_41783_();
        if (t == null || !t.m_128441_(WRIT_ASPECT)) return null;
        ResourceLocation aspect = ResourceLocation.m_135820_(t.m_128461_(WRIT_ASPECT));
        if (aspect == null) return null;
        String key = Aspects.abilityKey(aspect, t.m_128451_(WRIT_SLOT));
        return Component.m_237110_("belt.shadowslave.imprint_line",
                key == null ? Component.m_237113_("?") : Component.m_237115_(key),
                Component.m_237115_(Aspects.translationKey(aspect))).m_130940_(ChatFormatting.LIGHT_PURPLE);
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // /belt opens the picker, /belt imprint <1-5> sets a hook from the held belt, and /belt
        // use casts the worn one. Each needs a player as the command source.
        event.getDispatcher().register(Commands.m_82127_("belt")
                .executes(ctx -> {
                    offer(ctx.getSource().m_81375_());
                    return 1;
                })
                .then(Commands.m_82127_("imprint")
                        .then(Commands.m_82129_("ability", IntegerArgumentType.integer(1, 5))
                                .executes(ctx -> imprint(ctx.getSource().m_81375_(),
                                        IntegerArgumentType.getInteger(ctx, "ability") - 1))))
                .then(Commands.m_82127_("use")
                        .executes(ctx -> {
                            use(ctx.getSource().m_81375_());
                            return 1;
                        })));
    }
}
