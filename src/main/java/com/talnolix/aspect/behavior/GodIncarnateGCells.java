/*
 * tickSecond turns a time value into a day number and keeps the last day seen in the caller's tag,
 * rolling once per new day for a chance to call spread. spread gives G-Cell items to other players
 * in range, then infects mobs from the nearest outward up to a cap, and reports both counts. The
 * caller must pass the same tag on every call, because the day record lives only there.
 */
package com.talnolix.aspect.behavior;

import com.talnolix.aspect.AspectTuning;
import com.talnolix.kaiju.GCells;
import com.talnolix.registry.ModItems;
import com.talnolix.spell.Spell;

import java.util.List;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;

import org.joml.Vector3f;

/**
 * God-Incarnate G-Cell shedding: once per in-game day there is a chance to
 * hand G-Cell items to nearby players and infect nearby mobs.
 */
public final class GodIncarnateGCells {
    private GodIncarnateGCells() {}

    private static final String LAST_DAY = "shadowslave_god_incarnate_gcell_day";
    private static final DustParticleOptions GREEN =
            new DustParticleOptions(new Vector3f(0.45f, 1.0f, 0.55f), 1.4f);

    /** Called once per second. */
    public static void tickSecond(ServerPlayer sp, AspectTuning.Params flaw, CompoundTag persisted) {
        // Integer division by 24000: a time of 50000 gives day 2.
        long day = sp.f_8924_.m_129783_().m_46468_() / 24000L;
        if (!persisted.m_128441_(LAST_DAY)) {
            persisted.m_128356_(LAST_DAY, day); // start tracking; the first roll comes on the next day
            return;
        }
        long last = persisted.m_128454_(LAST_DAY);
        // Still the same day, so there is no roll.
        if (day == last) return;
        // The new day is recorded before the player check and the roll, so a skipped or failed
        // roll still uses up that day.
        persisted.m_128356_(LAST_DAY, day);
        if (sp.m_5833_()) return;
        float chance = flaw.getFloat("gcell_chance", 0.05f);
        // The roll succeeds only when the drawn value is below gcell_chance; the default 0.05
        // gives one chance in twenty per day.
        if (sp.m_217043_().m_188501_() >= chance) return;
        spread(sp, flaw);
    }

    /** Shed G-Cells around the body now. Returns how many players and mobs received them. */
    public static int spread(ServerPlayer sp, AspectTuning.Params flaw) {
        ServerLevel level = sp.m_284548_();
        Item gcell = gcellItem();
        // Radius and item count are at least 1 even if tuning gives 0 or less; maxMobs of 0 or
        // less means no cap.
        double radius = Math.max(1, flaw.getInt("gcell_radius", 16));
        int items = Math.max(1, flaw.getInt("gcell_items", 1));
        int maxMobs = flaw.getInt("gcell_max_mobs", 0);
        AABB box = sp.m_20191_().m_82400_(radius);
        double r2 = radius * radius;

        // Players first.
        int players = 0;
        // Each player passing the filter gets a new stack, and the squared-distance test trims the
        // box to a sphere.
        for (Player p : level.m_6443_(Player.class, box,
                o -> o != sp && o.m_6084_() && !o.m_5833_() && o.m_20280_(sp) <= r2)) {
            ItemStack stack = new ItemStack(gcell, items);
            // The second call is made only when the first returns false.
            if (!p.m_150109_().m_36054_(stack)) p.m_36176_(stack, false);
            if (p instanceof ServerPlayer other)
                Spell.whisper(other, "aspect.shadowslave.god_incarnate.gcells.received");
            players++;
        }

        // Then mobs, nearest first, up to the cap (0 = unlimited).
        int mobs = 0;
        List<Mob> nearby = level.m_6443_(Mob.class, box,
                m -> m.m_6084_() && m.m_20280_(sp) <= r2);
        // Sorting by squared distance makes the cap keep the closest mobs.
        nearby.sort((a, b) -> Double.compare(a.m_20280_(sp), b.m_20280_(sp)));
        for (Mob mob : nearby) {
            // Mobs that infect rejects do not count toward the cap.
            if (maxMobs > 0 && mobs >= maxMobs) break;
            if (infect(sp, mob, gcell)) mobs++;
        }

        level.m_8767_(GREEN, sp.m_20185_(), sp.m_20186_() + 1, sp.m_20189_(),
                80, radius / 3, 1, radius / 3, 0.0);
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_215740_,
                SoundSource.PLAYERS, 1.2f, 0.6f);
        Spell.whisper(sp, "aspect.shadowslave.god_incarnate.gcells.shed", players, mobs);
        // The return value is the same total that the shed message reports, split into players and
        // mobs.
        return players + mobs;
    }

    private static Item gcellItem() {
        return ModItems.G_CELL.get();
    }

    private static boolean infect(ServerPlayer source, Mob mob, Item gcell) {
        // Returns true only for a mob that GCells allows and that is not infected yet, so a
        // repeated shed never counts the same mob twice.
        if (GCells.canInfect(mob)
                && !GCells.infected(mob)) {
            GCells.infect(mob);
            return true;
        }
        return false;
    }
}
