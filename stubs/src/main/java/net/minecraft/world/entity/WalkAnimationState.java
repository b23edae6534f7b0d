// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.entity;

/** Limb swing of a walking entity: a speed that follows movement and a position that advances with it. */
public class WalkAnimationState {
    private float speedOld, speed, position;

    public void m_267771_(float speed) { this.speed = speed; }                   // setSpeed
    public float m_267731_() { return speed; }                                   // speed
    public float m_267711_(float partial) { return speedOld + (speed - speedOld) * partial; } // speed(partial)
    public float m_267756_() { return position; }                                // position

    public void m_267566_(float target, float rate) {                            // update
        speedOld = speed;
        speed += (target - speed) * rate;
        position += speed;
    }
}
