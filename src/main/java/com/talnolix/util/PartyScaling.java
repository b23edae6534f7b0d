package com.talnolix.util;

import com.talnolix.party.Parties;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Party-aware monster health scaling and loot credit.
 *
 * <p>Contribution is <b>tracked</b> — every player who hurts a tracked entity is recorded —
 * rather than proximity-checked at death.
 */
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class PartyScaling {

    /** Opt-in entity tag: entities carrying it have their damage contributors tracked. */
    public static final String TRACK_TAG = "shadowslave.track_contributors";

    private static final String KEY = "shadowslave_contributors";
    private static final UUID HEALTH_ID = UUID.fromString("6f0c8a52-7a2e-4b8e-9b1e-5a1d2c3e4f60");

    /**
     * Grow {@code entity}'s max health by {@code perExtra} per player beyond the first, keeping
     * its current health fraction. Idempotent and proximity-agnostic — pass the final count.
     */
    public static void scaleHealth(LivingEntity entity, int players, double perExtra) {
        AttributeInstance hp = entity.m_21051_(Attributes.f_22276_);
        if (hp == null) return;
        // The divisor is floored at 1 to avoid dividing by zero; e.g. 15 of 20 health gives 0.75.
        float frac = entity.m_21223_() / Math.max(1f, entity.m_21233_());
        // Dropping the old modifier first makes repeat calls replace the bonus instead of stacking
        // it.
        hp.m_22120_(HEALTH_ID);
        // The count is clamped at zero: 1 player adds nothing, and 4 players at 0.5 add +150% base
        // health.
        double bonus = perExtra * Math.max(0, players - 1);
        if (bonus > 0) {
            hp.m_22125_(new AttributeModifier(HEALTH_ID, "Party scaling",
                    bonus, AttributeModifier.Operation.MULTIPLY_BASE));
        }
        // Restores the same fraction of the new maximum, with at least 1 health: 0.75 of 50 gives
        // 37.5.
        entity.m_21153_(Math.max(1f, frac * entity.m_21233_()));
    }

    /** Record each player who damages a {@link #TRACK_TAG}-tagged entity. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onHurt(LivingHurtEvent event) {
        LivingEntity victim = event.getEntity();
        // Client-side levels and untagged entities are ignored.
        if (victim.m_9236_().m_5776_() || !victim.m_19880_().contains(TRACK_TAG)) return;
        // Credit goes to the causing entity, so a player's projectiles count too.
        ServerPlayer player = event.getSource().m_7639_() instanceof ServerPlayer sp ? sp : null;
        if (player == null) return;
        ListTag list = victim.getPersistentData().m_128437_(KEY, Tag.TAG_INT_ARRAY);
        // Each player is recorded once, however many hits they land.
        for (Tag t : list) if (NbtUtils.m_129233_(t).equals(player.m_20148_())) return;
        list.add(NbtUtils.m_129226_(player.m_20148_()));
        // Written back so a newly created list is actually stored in the entity data.
        victim.getPersistentData().m_128365_(KEY, list);
    }

    /** The players who damaged a tracked entity, widened by their nearby party members. */
    public static List<UUID> contributors(LivingEntity entity) {
        List<UUID> out = new ArrayList<>();
        CompoundTag data = entity.getPersistentData();
        for (Tag t : data.m_128437_(KEY, Tag.TAG_INT_ARRAY)) out.add(NbtUtils.m_129233_(t));
        if (entity.m_20194_() != null && !out.isEmpty()) {
            // Expanded by nearby party members only when someone is recorded and the entity is on
            // a server.
            return new ArrayList<>(Parties.withNearbyParty(out, entity.m_20194_(), entity));
        }
        return out;
    }

    private PartyScaling() {}
}
