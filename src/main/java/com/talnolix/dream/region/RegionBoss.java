package com.talnolix.dream.region;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * A boss bound to an arena in a region.
 *
 * @param key       the boss's id, used in its lang keys
 * @param type      the entity type to spawn
 * @param spawn     where it spawns
 * @param arena     the arena centre
 * @param radius    arena radius, blocks
 * @param height    maximum vertical distance from the arena centre
 * @param leash     leash distance
 * @param bar       boss-bar colour
 * @param color     text colour
 * @param rewards   reward ids
 * @param guideStep the guide step this boss belongs to, or null
 */
public record RegionBoss(
        String key,
        Supplier<? extends EntityType<? extends Mob>> type,
        Vec3 spawn,
        Vec3 arena,
        double radius,
        double height,
        double leash,
        BossEvent.BossBarColor bar,
        ChatFormatting color,
        List<ResourceLocation> rewards,
        @Nullable String guideStep) {

    /** Inside the arena's disc and within height of its centre. */
    public boolean inArena(double x, double y, double z) {
        // The arena is a vertical cylinder. Distance is horizontal and squared, and height is
        // checked separately. Example: radius 10 and height 5 admit (6, 4, 8) offsets from the
        // centre, since 36 + 64 = 100.
        double dx = x - arena.f_82479_, dz = z - arena.f_82481_;
        return dx * dx + dz * dz <= radius * radius && Math.abs(y - arena.f_82480_) <= height;
    }

    /** Lang key boss.shadowslave.<key>.<part>. */
    public String langKey(String part) {
        // Example: key "x" with part "name" gives boss.shadowslave.x.name.
        return "boss.shadowslave." + key + "." + part;
    }

    /** The guide step this boss belongs to, or null. */
    @Nullable
    public String guideStep() {
        return guideStep;
    }
}
