// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.event;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.Vec3;

/** A vanilla game event (step, block change, ...) is about to be dispatched; cancelling stops it. */
@net.minecraftforge.eventbus.api.Cancelable
public class VanillaGameEvent extends net.minecraftforge.eventbus.api.Event {
    private final Level level;
    private final GameEvent vanillaEvent;
    private final Vec3 position;
    private final GameEvent.Context context;
    public VanillaGameEvent(Level level, GameEvent vanillaEvent, Vec3 position, GameEvent.Context context) {
        this.level = level; this.vanillaEvent = vanillaEvent; this.position = position; this.context = context;
    }
    public Level getLevel() { return level; }
    public Entity getCause() { return context.f_223711_(); }
    public GameEvent getVanillaEvent() { return vanillaEvent; }
    public Vec3 getEventPosition() { return position; }
    public GameEvent.Context getContext() { return context; }
}
