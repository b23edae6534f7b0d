// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;

public abstract class AbstractSoundInstance implements net.minecraft.client.resources.sounds.SoundInstance {
    protected final ResourceLocation f_119570_; // location
    protected final SoundSource f_119569_;      // source
    protected float f_119573_ = 1.0F;           // volume
    protected float f_119574_ = 1.0F;           // pitch
    protected boolean f_119578_;                // looping

    protected AbstractSoundInstance(ResourceLocation location, SoundSource source) { this.f_119570_ = location; this.f_119569_ = source; }
    @Override public ResourceLocation m_7904_() { return f_119570_; }
}
