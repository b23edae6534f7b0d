// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world;

public enum InteractionResult {
    SUCCESS, CONSUME, CONSUME_PARTIAL, PASS, FAIL;
    public boolean m_19077_() { return this == SUCCESS || this == CONSUME || this == CONSUME_PARTIAL; } // consumes action
    public boolean m_19080_() { return this == SUCCESS; } // should swing
    public boolean m_146666_() { return this == SUCCESS || this == CONSUME; } // should award stats
    public static InteractionResult m_19078_(boolean clientSide) { return clientSide ? SUCCESS : CONSUME; }
}
