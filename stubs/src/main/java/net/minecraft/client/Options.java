// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.entity.HumanoidArm;

public class Options {
    public boolean f_92062_;  // hideGui
    public boolean f_92063_;  // renderDebug
    public final KeyMapping f_92091_ = new KeyMapping("key.sprint", 341, "key.categories.movement"); // keySprint
    /** keyMappings: the vanilla ones above plus every mapping registered through RegisterKeyMappingsEvent. */
    public final List<KeyMapping> keyMappings = new ArrayList<>(List.of(f_92091_));
    private final CameraType cameraType = CameraType.FIRST_PERSON;
    private final OptionInstance<Double> screenEffectScale = new OptionInstance<>(1.0);
    private final OptionInstance<Double> textBackgroundOpacity = new OptionInstance<>(0.5);
    private final OptionInstance<ParticleStatus> particles = new OptionInstance<>(ParticleStatus.ALL);
    private final OptionInstance<HumanoidArm> mainHand = new OptionInstance<>(HumanoidArm.RIGHT);

    public CameraType m_92176_() { return cameraType; }          // getCameraType
    public OptionInstance<Double> m_231924_() { return screenEffectScale; }
    public OptionInstance<ParticleStatus> m_231929_() { return particles; }
    public OptionInstance<HumanoidArm> m_232107_() { return mainHand; }
    /** getBackgroundOpacity(fallback) */
    public float m_92141_(float fallback) { return textBackgroundOpacity.m_231551_().floatValue(); }
    /** save: the stand-in keeps options in memory only. */
    public void m_92169_() {}
}
