package com.talnolix.entity.gcell;

/**
 * A mob that goes through the Atomic Sovereign's evolution. The core
 * ({@link SovereignEvolution}) does the work; this interface is how it
 * stores the chosen stage, and the one hook a carrier may react to a
 * transformation through.
 */
public interface EvolvingSovereign {

    /**
     * The carrier owns this core. The core reads and writes the stage only through the two methods
     * below.
     */
    SovereignEvolution evolution();

    int sovereignStage();

    void setSovereignStage(int stage);

    /** Called once, after a transformation has been applied. */
    default void onSovereignStageChanged(SovereignStage stage) {
    }
}
