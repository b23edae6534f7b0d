/*
 * Tops up a soul's rank-slot and legacy traits whenever fewer are held than owed. fill runs from
 * TraitEvents.grant after the starting roll and again from a player tick, so slots owed later are
 * filled when the soul next qualifies. It reads the SoulConfig toggles and works out the owed
 * count with earned. It then rolls each missing trait through Traits.roll, excluding everything
 * held, writes all picks in one SoulDataHelper.modify call, and announces each in chat.
 */
package com.talnolix.trait;

import com.talnolix.config.SoulConfig;
import com.talnolix.seventh.Rebirth;
import com.talnolix.soul.Rank;
import com.talnolix.soul.SoulData;
import com.talnolix.soul.SoulDataHelper;
import com.talnolix.spell.Spell;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Automatic Attribute growth: one slot per rank reached (and per rebirth), plus a
 * separately rolled legacy Attribute.
 */
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class TraitSlots {

    /** The ranks that grant a slot, in order of promotion. */
    public static final Rank[] RANK_SLOTS = {Rank.SLEEPER, Rank.AWAKENED, Rank.ASCENDED,
            Rank.TRANSCENDENT, Rank.SUPREME, Rank.SACRED, Rank.DIVINE, Rank.GODSLAYER};

    public static final int BASE = 3;

    static boolean rankSlots() {
        // If reading the config throws IllegalStateException, both slot kinds count as enabled.
        try { return SoulConfig.ATTRIBUTE_RANK_SLOTS.get(); }
        catch (IllegalStateException notLoaded) { return true; }
    }
    static boolean legacySlot() {
        try { return SoulConfig.ATTRIBUTE_LEGACY_SLOT.get(); }
        catch (IllegalStateException notLoaded) { return true; }
    }

    /** Slots owed for the rank reached. */
    public static int earned(Rank rank) {
        // Counts the RANK_SLOTS entries for which rank.atLeast holds; a rank passing only SLEEPER
        // and AWAKENED owes 2.
        int n = 0;
        for (Rank r : RANK_SLOTS) {
            if (rank.atLeast(r)) n++;
        }
        return n;
    }

    /** Slots owed including rebirths, which grind uncapped. */
    public static int earned(Rank rank, int rebirths) {
        // Any rebirth owes every rank slot plus one per rebirth, whatever the current rank: 2
        // rebirths give 8 + 2 = 10.
        if (rebirths <= 0) return earned(rank);
        return RANK_SLOTS.length + rebirths;
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer sp)
                || sp.f_19797_ % 40 != 7) return;
        fill(sp);
    }

    /** Fills every owed slot in one pass. */
    public static void fill(ServerPlayer sp) {
        SoulData data = SoulDataHelper.get(sp).orElse(null);
        // Does nothing until starting traits exist, so grant must run first.
        if (data == null || !data.getRank().isInfected() || data.getTraits().isEmpty()) return;

        // With rank slots off nothing is owed, and rank traits already held are kept.
        int want = rankSlots() ? earned(data.getRank(), Rebirth.count(sp)) : 0;
        boolean wantLegacy = legacySlot() && data.getLegacyTrait() == null;
        // Owed slots are measured against rankTraits, so a soul at or past its quota gets no more.
        if (data.getRankTraits().size() >= want && !wantLegacy) return;

        // Each pick excludes what is already held (this pass included), so nothing is granted twice.
        List<ResourceLocation> have = new ArrayList<>(data.getTraits());
        List<ResourceLocation> rankRolls = new ArrayList<>();
        List<Rank> rankFor = new ArrayList<>(); // null = rebirth slot
        // Starts at the first unfilled slot; a pool that runs dry stops early and leaves the rest
        // for a later call.
        for (int slot = data.getRankTraits().size(); slot < want; slot++) {
            var r = Traits.roll(sp.getRandom(), 1, have, false);
            if (r.isEmpty()) break;
            have.add(r.get(0));
            rankRolls.add(r.get(0));
            // Slots past the eight ranks are rebirth slots, marked null and announced with the
            // rebirth message.
            rankFor.add(slot < RANK_SLOTS.length ? RANK_SLOTS[slot] : null);
        }
        ResourceLocation legacy = null;
        if (wantLegacy) {
            // The legacy roll also excludes the rank picks just made in this pass.
            var r = Traits.roll(sp.getRandom(), 1, have, true);
            if (!r.isEmpty()) legacy = r.get(0);
        }
        if (rankRolls.isEmpty() && legacy == null) return;

        ResourceLocation legacyRoll = legacy;
        // The contains checks keep the main trait list free of duplicates when a pick is already
        // there.
        SoulDataHelper.modify(sp, d -> {
            for (ResourceLocation t : rankRolls) {
                d.getRankTraits().add(t);
                if (!d.getTraits().contains(t)) d.getTraits().add(t);
            }
            if (legacyRoll != null) {
                d.setLegacyTrait(legacyRoll);
                if (!d.getTraits().contains(legacyRoll)) d.getTraits().add(legacyRoll);
            }
        });
        for (int i = 0; i < rankRolls.size(); i++) {
            if (rankFor.get(i) == null) {
                Spell.say(sp, "soul_attribute.shadowslave.rebirth_slot", Traits.name(rankRolls.get(i)));
            } else {
                Spell.say(sp, "soul_attribute.shadowslave.rank_slot",
                        Component.translatable(rankFor.get(i).translationKey()),
                        Traits.name(rankRolls.get(i)));
            }
        }
        if (legacyRoll != null) {
            Spell.say(sp, "soul_attribute.shadowslave.legacy_slot", Traits.name(legacyRoll));
        }
    }

    private TraitSlots() {}
}
