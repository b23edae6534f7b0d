/*
 * the shore dream region covers x and z from -288 to 288 and gives the region framework its
 * bounds, seed salt, clearing heights, builder and one tide hazard. Safety, protection and
 * placement rules are box tests around fixed coordinates, combined with the layout and site
 * helpers. Once a second, a player standing somewhere safe rests through the Tough As Nails
 * compat. Unless the state marks a trip, the hub, warden, shard, site and blood tide ticks then
 * run in that order.
 */
package com.talnolix.dream;

import com.talnolix.TalnoLix;
import com.talnolix.compat.ToughAsNailsCompat;
import com.talnolix.dream.region.Region;
import com.talnolix.dream.region.RegionBuilder;
import com.talnolix.dream.region.RegionHazard;
import com.talnolix.dream.region.RegionSpawns;
import com.talnolix.dream.region.RegionWorld;

import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

public final class ShoreRegion extends Region {

    private static final int EDGE = 64;
    private final List<RegionHazard> hazards;

    public ShoreRegion() {
        super(TalnoLix.id("forgotten_shore"));
        this.hazards = List.of(new TideHazard());
    }

    @Override public int minX() { return -288; }
    @Override public int minZ() { return -288; }
    @Override public int maxX() { return 288; }
    @Override public int maxZ() { return 288; }
    @Override public String saveName() { return "shadowslave_shore"; }

    @Override public long seedSalt() { return 92401489180425L; }
    @Override public int clearFromY() { return 50; }
    @Override public int clearToY() { return 130; }

    @Override
    public RegionBuilder builder(ServerLevel level, RegionWorld world) {
        return new ShoreBuilder(this, level, world);
    }

    @Override
    public boolean isSafe(double x, double y, double z) {
        // the hub counts as safe only at or above y 85, while the spire and lighthouse checks
        // ignore height.
        boolean inRoom = ShoreLayout.inHub(x, z) && y >= 85.0;
        return inRoom || ShoreLayout.nearSpire(x, z)
            || ShoreSites.nearLighthouse(x, z, 14.0);
    }

    @Override public boolean banishesCreatures() { return true; }

    @Override
    public String zone(int x, int z) {
        ShoreLayout.Zone zone = ShoreLayout.zoneAt(x, z);
        // any non-sea zone within 40 blocks of the lighthouse reports "headland" instead of its
        // own lowercased name, so SEA there still gives "sea".
        if (zone != ShoreLayout.Zone.SEA && ShoreSites.nearLighthouse(x, z, 40.0)) {
            return "headland";
        }
        return zone.name().toLowerCase(Locale.ROOT);
    }

    @Override public boolean spawnEvent(ServerLevel level) { return BloodTide.active(level); }

    @Override
    public String area(double x, double y, double z) {
        return ShoreSites.inSunkenQuarter(x, y, z) ? "sunken_quarter" : null;
    }

    @Override
    public boolean inArea(String area, int x, int z) {
        // a 43-block square centred on (-80, -30), so x passes from -101 to -59.
        return "sunken_quarter".equals(area)
            && Math.abs(x - -80) <= 21
            && Math.abs(z - -30) <= 21;
    }

    // the castle footprint and the spire surroundings can't be altered
    @Override
    public boolean isProtected(BlockPos pos) {
        int x = pos.m_123341_();
        int z = pos.m_123343_();
        // a 29-block square centred on (0, -150), so z from -164 to -136 counts as castle.
        boolean castle = Math.abs(x - 0) <= 14
                && Math.abs(z - -150) <= 14;
        return castle
            || ShoreLayout.nearSpire(x, z);
    }

    // no placing blocks in this small high column
    @Override
    public boolean blocksPlacement(BlockPos pos) {
        // a 5 by 3 column around (0, -208), blocked only above y 118, so y 119 is refused and y
        // 118 is not.
        return Math.abs(pos.m_123341_() - 0) <= 2
            && Math.abs(pos.m_123343_() - -208) <= 1
            && pos.m_123342_() > 118;
    }

    /**
     * both caps ignore the spawn table and read the shared config values.
     */
    @Override public int dayCap(RegionSpawns.Table spawns) { return DreamConfig.DAY_CREATURES.get(); }
    @Override public int nightCap(RegionSpawns.Table spawns) { return DreamConfig.NIGHT_CREATURES.get(); }

    @Override public Vec3 arrival() { return ShoreLayout.arrivalPoint(); }
    @Override public float arrivalYaw() { return 180.0F; }

    @Override public List<RegionHazard> hazards() { return hazards; }

    @Override
    public void secondTick(ServerPlayer player, DreamState state) {
        // resting runs before the trip check, so players on a trip still rest in safe spots.
        if (isSafe(player.m_20185_(), player.m_20186_(), player.m_20189_())) {
            ToughAsNailsCompat.restInSafePlace(player);
        }
        if (state.trip) return;
        DreamRealm.tickHub(player, state);
        DreamRealm.tickWarden(player);
        ShoreShards.tick(player);
        ShoreSites.tick(player);
        BloodTide.tick(player);
    }
}
