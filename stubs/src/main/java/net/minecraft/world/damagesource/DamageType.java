// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.damagesource;

// Kind of damage; its id lives in the Registries.DAMAGE_TYPE registry (tags: DamageTypeTags).
public class DamageType {
    private final String msgId;
    private final float exhaustion;

    /**
     * Minecraft's DamageType also holds scaling, effects and a death message type.
     */
    public DamageType(String msgId, float exhaustion) {
        this.msgId = msgId;
        this.exhaustion = exhaustion;
    }

    public String msgId() { return msgId; }
    public float exhaustion() { return exhaustion; }
}
