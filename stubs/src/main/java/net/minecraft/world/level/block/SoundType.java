// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.level.block;

// A block's sound set; the stand-in plays no sound, so it keeps only its volume and pitch.
public class SoundType {
    public final float f_56731_, f_56732_; // volume, pitch
    public SoundType(float volume, float pitch) { f_56731_ = volume; f_56732_ = pitch; }

    public static final SoundType f_56736_ = new SoundType(1f, 1f); // WOOD
    public static final SoundType f_56742_ = new SoundType(1f, 1f); // STONE
    public static final SoundType f_56743_ = new SoundType(1f, 1.5f); // METAL
    public static final SoundType f_56744_ = new SoundType(1f, 1f); // GLASS
    public static final SoundType f_56725_ = new SoundType(1f, 1f); // NETHERITE_BLOCK
    public static final SoundType f_56728_ = new SoundType(1f, 1f); // CHAIN
    public static final SoundType f_56730_ = new SoundType(1f, 1f); // GILDED_BLACKSTONE
    public static final SoundType f_56753_ = new SoundType(1f, 1f); // CORAL_BLOCK
    public static final SoundType f_56757_ = new SoundType(1f, 1f); // SWEET_BERRY_BUSH
    public static final SoundType f_154654_ = new SoundType(1f, 1f); // AMETHYST
    public static final SoundType f_154655_ = new SoundType(1f, 1f); // AMETHYST_CLUSTER
    public static final SoundType f_154677_ = new SoundType(1f, 1f); // DEEPSLATE
}
