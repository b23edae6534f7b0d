// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.level.gameevent;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;

// A kind of world event that listeners (sculk, wardens) may hear within its radius.
public class GameEvent {
    public static final GameEvent f_157785_ = register("step"); // STEP
    public static final GameEvent f_157770_ = register("hit_ground");
    public static final GameEvent f_157786_ = register("swim");
    public static final GameEvent f_157784_ = register("splash");
    public static final GameEvent f_157778_ = register("eat");
    public static final GameEvent f_157793_ = register("block_change");
    public static final GameEvent f_157794_ = register("block_place");
    public static final GameEvent f_157796_ = register("block_destroy");
    public static final GameEvent f_157797_ = register("block_close");
    public static final GameEvent f_157806_ = register("container_open");
    public static final GameEvent f_157812_ = register("explode");
    public static final GameEvent f_223696_ = register("shriek", 32);
    public static final GameEvent f_223699_ = register("entity_roar");
    public static final GameEvent f_223704_ = register("entity_die");
    public static final GameEvent f_223706_ = register("projectile_shoot");
    public static final GameEvent f_223709_ = register("item_interact_start");
    public static final GameEvent f_223710_ = register("item_interact_finish");

    private final String name;
    private final int notificationRadius;

    public GameEvent(String name, int notificationRadius) { this.name = name; this.notificationRadius = notificationRadius; }
    private static GameEvent register(String name) { return register(name, 16); }
    private static GameEvent register(String name, int radius) { return Registry.register(BuiltInRegistries.GAME_EVENT, name, new GameEvent(name, radius)); }

    @Override public String toString() { return "Game Event{ " + name + " , " + notificationRadius + "}"; }

    /** What caused a game event: the source entity and the affected block state, either may be null. */
    public record Context(net.minecraft.world.entity.Entity f_223711_, net.minecraft.world.level.block.state.BlockState f_223712_) {}
}
