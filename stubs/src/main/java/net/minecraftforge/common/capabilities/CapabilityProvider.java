// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.common.capabilities;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.INBTSerializable;
import net.minecraftforge.common.util.LazyOptional;

/**
 * Base for objects that carry capabilities (entities, stacks, ...): gatherCapabilities() posts
 * AttachCapabilitiesEvent for the base class; getCapability asks the attached providers in order.
 */
public abstract class CapabilityProvider<B> implements ICapabilityProvider {
    private final Class<B> baseClass;
    private Map<ResourceLocation, ICapabilityProvider> caps = Map.of();
    private boolean valid = true;

    protected CapabilityProvider(Class<B> baseClass) { this.baseClass = baseClass; }

    @SuppressWarnings("unchecked")
    protected final void gatherCapabilities() {
        AttachCapabilitiesEvent<B> event = new AttachCapabilitiesEvent<>(baseClass, (B) this);
        MinecraftForge.EVENT_BUS.post(event);
        caps = new LinkedHashMap<>(event.getCapabilities());
    }

    @Override public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
        if (!valid) return LazyOptional.empty();
        for (ICapabilityProvider p : caps.values()) {
            LazyOptional<T> r = p.getCapability(cap, side);
            if (r.isPresent()) return r;
        }
        return LazyOptional.empty();
    }

    public void invalidateCaps() { valid = false; }
    public void reviveCaps() { valid = true; }

    /** The NBT of every attached provider that is INBTSerializable, by its id; null when there are none. */
    @SuppressWarnings("unchecked")
    protected final CompoundTag serializeCaps() {
        CompoundTag tag = new CompoundTag();
        caps.forEach((id, p) -> { if (p instanceof INBTSerializable<?> s) tag.m_128365_(id.toString(), ((INBTSerializable<Tag>) s).serializeNBT()); });
        // This stub always returns a tag, empty when no provider serializes, while Forge returns
        // null when no capabilities were attached.
        return tag;
    }
    @SuppressWarnings("unchecked")
    protected final void deserializeCaps(CompoundTag tag) {
        caps.forEach((id, p) -> {
            if (p instanceof INBTSerializable<?> s && tag.m_128441_(id.toString())) ((INBTSerializable<Tag>) s).deserializeNBT(tag.m_128423_(id.toString()));
        });
    }
}
