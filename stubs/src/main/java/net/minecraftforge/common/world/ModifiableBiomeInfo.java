// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.common.world;

/** A biome's settings as biome modifiers change them. */
public class ModifiableBiomeInfo {
    private final BiomeInfo original;
    private BiomeInfo modified;
    public ModifiableBiomeInfo(BiomeInfo original) { this.original = original; }
    public BiomeInfo get() { return modified != null ? modified : original; }
    public BiomeInfo getOriginalBiomeInfo() { return original; }
    public BiomeInfo getModifiedBiomeInfo() { return modified; }
    void setModified(BiomeInfo info) { modified = info; }

    public record BiomeInfo(BiomeGenerationSettingsBuilder generationSettings) {
        public static class Builder {
            private final BiomeGenerationSettingsBuilder generationSettings;
            public Builder(BiomeGenerationSettingsBuilder generationSettings) { this.generationSettings = generationSettings; }
            /**
             * The copy shares the original's builder, so edits through it change the original too;
             * Forge's copyOf copies the settings.
             */
            public static Builder copyOf(BiomeInfo original) { return new Builder(original.generationSettings()); }
            public BiomeGenerationSettingsBuilder getGenerationSettings() { return generationSettings; }
            public BiomeInfo build() { return new BiomeInfo(generationSettings); }
        }
    }
}
