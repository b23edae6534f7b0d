package com.talnolix.dream;

import com.talnolix.dream.region.RegionWorld;
import com.talnolix.dream.region.Regions;
import com.talnolix.item.SoulShardItem;
import com.talnolix.spell.Spell;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

/**
 * BLOOD TIDE — every 24,000 ticks the shore rolls for it against the
 * {@code BLOOD_TIDE_CHANCE} config; it only counts while the tide is at flood.
 */
@Mod.EventBusSubscriber(modid = "shadowslave", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class BloodTide {
    private static final DustParticleOptions RED = new DustParticleOptions(new Vector3f(0.7f, 0.05f, 0.08f), 1.4f);

    /** Night we last warned each dreamer in — warn once a night. */
    private static final Map<UUID, Long> ANNOUNCED = new HashMap<>();

    private BloodTide() {}

    /** DREAM-world blood tide: a flood night rolling under the chance knob. */
    public static boolean active(Level level) {
        // Only the server dream realm can have a blood tide; anywhere else is always false.
        if (!(level instanceof ServerLevel sl) || level.m_46472_() != DreamDimensions.DREAM_REALM) return false;
        long time = level.m_46468_();
        if (ShoreLayout.tide(time) != ShoreLayout.Tide.FLOOD) return false;
        double chance = DreamConfig.BLOOD_TIDE_CHANCE.get();
        if (chance <= 0) return false;
        // floorDiv keeps negative times on a whole night, e.g. -1 becomes night -1, not 0.
        long night = Math.floorDiv(time, 24_000L);
        // The roll is a hash of the shore seed and night number, so every call in the same night
        // gets the same answer on any tick or player.
        long h = Math.floorMod(ShoreBuilder.hash(RegionWorld.get(sl, Regions.SHORE).seed(),
                (int) night, 0, 919), 10_000L);
        // Chance is a fraction; 0.25 gives h below 2500 of 10000, so about a quarter of flood
        // nights.
        return h < chance * 10_000.0;
    }

    static void tick(ServerPlayer sp) {
        ServerLevel level = sp.m_284548_();
        if (!active(level)) return;
        long night = Math.floorDiv(level.m_46468_(), 24_000L);
        Long told = ANNOUNCED.get(sp.m_20148_());
        // A different stored night means this dreamer has not been warned yet tonight.
        if (told == null || told != night) {
            ANNOUNCED.put(sp.m_20148_(), night);
            sp.m_6330_(SoundEvents.f_12554_, SoundSource.AMBIENT, 0.6f, 0.4f);
            Spell.say(sp, "dream.shadowslave.blood_tide");
        }
        // Red dust in the air around the dreamer.
        level.m_8624_(sp, RED, false, sp.m_20185_(), sp.m_20186_() + 1.0, sp.m_20189_(),
                12, 6.0, 2.0, 6.0, 0.0);
    }

    /**
     * Drops the stored night so the map does not keep entries for dreamers who are gone.
     */
    static void forget(ServerPlayer sp) {
        ANNOUNCED.remove(sp.m_20148_());
    }

    /**
     * A shore mob killed under a blood tide drops double soul shards.
     * The double drops as its own stack.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDrops(LivingDropsEvent event) {
        if (!event.getEntity().m_19880_().contains("shadowslave.shore_mob")) return;
        if (Regions.of(event.getEntity()) != Regions.SHORE || !active(event.getEntity().m_9236_())) return;
        List<ItemEntity> extra = new ArrayList<>();
        for (ItemEntity drop : event.getDrops()) {
            if (drop.m_32055_().m_41720_() instanceof SoulShardItem) {
                // Each shard stack is copied at the same spot, so a stack of 3 adds another 3.
                extra.add(new ItemEntity(drop.m_9236_(), drop.m_20185_(), drop.m_20186_(), drop.m_20189_(),
                        drop.m_32055_().m_41777_()));
            }
        }
        // Extra stacks are gathered first and added after the loop, so the drop list is never
        // changed while it is being iterated.
        event.getDrops().addAll(extra);
    }
}
