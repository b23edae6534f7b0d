// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraftforge.client.settings.KeyModifier;
import net.minecraftforge.fml.loading.FMLPaths;

public class Options {
    public boolean f_92062_;  // hideGui
    public boolean f_92063_;  // renderDebug
    public final KeyMapping f_92091_ = new KeyMapping("key.sprint", 341, "key.categories.movement"); // keySprint
    /** keyMappings: the vanilla ones above plus every mapping registered through RegisterKeyMappingsEvent. */
    public final List<KeyMapping> keyMappings = new ArrayList<>(List.of(f_92091_));
    /**
     * Always first person here; in Minecraft the camera type can be changed.
     */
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
    /** save: writes each key mapping to options.txt in the run folder ({@code key_<name>:<key>}, then {@code :<modifier>} when one is held). */
    public void m_92169_() {
        // Only key mappings are written, and they replace the whole file; Minecraft writes every
        // option to options.txt.
        StringBuilder out = new StringBuilder();
        for (KeyMapping k : keyMappings)
            out.append("key_").append(k.m_90860_()).append(':').append(k.m_90865_())
                    .append(k.getKeyModifier() == KeyModifier.NONE ? "" : ":" + k.getKeyModifier()).append('\n');
        // A failed write throws here; Minecraft logs the failure and carries on.
        try { Files.writeString(file(), out); } catch (IOException e) { throw new UncheckedIOException(e); }
    }
    /** load: the key mappings options.txt names take its keys (the host loads it once the mappings are registered). */
    public void load() {
        if (!Files.exists(file())) return;
        try {
            for (String line : Files.readAllLines(file())) {
                String[] p = line.split(":");
                if (!p[0].startsWith("key_") || p.length < 2) continue;
                KeyMapping k = KeyMapping.byName(p[0].substring(4));
                if (k != null && keyMappings.contains(k))
                    k.setKeyModifierAndCode(p.length > 2 ? KeyModifier.valueOf(p[2]) : KeyModifier.NONE, InputConstants.m_84851_(p[1]));
            }
        } catch (IOException e) { throw new UncheckedIOException(e); }
    }
    private static Path file() { return FMLPaths.GAMEDIR.get().resolve("options.txt"); }
}
