// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.effect;

import javax.annotation.Nullable;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public class MobEffectInstance implements Comparable<MobEffectInstance> {
    public static final int INFINITE_DURATION = -1;
    private final MobEffect effect;
    private int duration, amplifier;
    private boolean ambient, visible, showIcon;
    @Nullable private MobEffectInstance hiddenEffect; // a weaker, longer effect that resumes when this one ends

    public MobEffectInstance(MobEffect effect) { this(effect, 0, 0); }
    public MobEffectInstance(MobEffect effect, int duration) { this(effect, duration, 0); }
    public MobEffectInstance(MobEffect effect, int duration, int amplifier) { this(effect, duration, amplifier, false, true); }
    public MobEffectInstance(MobEffect effect, int duration, int amplifier, boolean ambient, boolean visible) { this(effect, duration, amplifier, ambient, visible, visible); }
    public MobEffectInstance(MobEffect effect, int duration, int amplifier, boolean ambient, boolean visible, boolean showIcon) {
        this(effect, duration, amplifier, ambient, visible, showIcon, null);
    }
    public MobEffectInstance(MobEffect effect, int duration, int amplifier, boolean ambient, boolean visible, boolean showIcon, @Nullable MobEffectInstance hidden) {
        this.effect = effect; this.duration = duration; this.amplifier = amplifier;
        this.ambient = ambient; this.visible = visible; this.showIcon = showIcon; this.hiddenEffect = hidden;
    }
    public MobEffectInstance(MobEffectInstance other) { this.effect = other.effect; setDetailsFrom(other); }

    private void setDetailsFrom(MobEffectInstance o) {
        duration = o.duration; amplifier = o.amplifier; ambient = o.ambient; visible = o.visible; showIcon = o.showIcon;
    }

    public MobEffect m_19544_() { return effect; }
    public MobEffect getEffect() { return m_19544_(); }
    public int m_19557_() { return duration; }
    public int getDuration() { return m_19557_(); }
    public int m_19564_() { return amplifier; }
    public int getAmplifier() { return m_19564_(); }
    public boolean m_19571_() { return ambient; }
    public boolean m_19572_() { return visible; }
    public boolean m_19575_() { return showIcon; }
    public boolean m_267577_() { return duration == INFINITE_DURATION; }
    public boolean m_267633_(int ticks) { return !m_267577_() && duration <= ticks; } // ends within
    public String m_19576_() { return effect.m_19481_(); }

    private boolean isShorterDurationThan(MobEffectInstance o) { return !m_267577_() && (duration < o.duration || o.m_267577_()); }

    // Merges a newly applied instance into this one; true when something changed.
    public boolean m_19558_(MobEffectInstance o) {
        // The game only logs a warning when the effects differ and merges anyway; here nothing
        // changes and false is returned.
        if (effect != o.effect) return false;
        boolean changed = false;
        if (o.amplifier > amplifier) {
            if (o.isShorterDurationThan(this)) {
                MobEffectInstance old = hiddenEffect;
                hiddenEffect = new MobEffectInstance(this);
                hiddenEffect.hiddenEffect = old;
            }
            amplifier = o.amplifier; duration = o.duration; changed = true;
        } else if (isShorterDurationThan(o)) {
            if (o.amplifier == amplifier) { duration = o.duration; changed = true; }
            else if (hiddenEffect == null) hiddenEffect = new MobEffectInstance(o);
            else hiddenEffect.m_19558_(o);
        }
        if (!o.ambient && ambient || changed) { ambient = o.ambient; changed = true; }
        if (o.visible != visible) { visible = o.visible; changed = true; }
        if (o.showIcon != showIcon) { showIcon = o.showIcon; changed = true; }
        return changed;
    }

    // One entity tick: runs the effect when due, counts down; false once it has run out.
    public boolean m_19552_(LivingEntity entity, Runnable onHiddenResumed) {
        // The game also advances the effect's factor data here, which darkness uses for its fade;
        // this stub keeps no factor data.
        if (hasRemainingDuration()) {
            int d = m_267577_() ? entity.f_19797_ : duration;
            if (effect.m_6584_(d, amplifier)) m_19550_(entity);
            tickDownDuration();
            if (duration == 0 && hiddenEffect != null) {
                setDetailsFrom(hiddenEffect);
                hiddenEffect = hiddenEffect.hiddenEffect;
                onHiddenResumed.run();
            }
        }
        return hasRemainingDuration();
    }
    private boolean hasRemainingDuration() { return m_267577_() || duration > 0; }
    private void tickDownDuration() {
        if (hiddenEffect != null) hiddenEffect.tickDownDuration();
        if (!m_267577_()) duration--;
    }
    public void m_19550_(LivingEntity entity) { if (hasRemainingDuration()) effect.m_6742_(entity, amplifier); }

    public CompoundTag m_19555_(CompoundTag t) {
        ResourceLocation id = BuiltInRegistries.f_256974_.m_7981_(effect);
        if (id != null) t.m_128359_("forge:id", id.toString());
        t.m_128344_("Amplifier", (byte) amplifier);
        t.m_128405_("Duration", duration);
        t.m_128379_("Ambient", ambient);
        t.m_128379_("ShowParticles", visible);
        t.m_128379_("ShowIcon", showIcon);
        if (hiddenEffect != null) t.m_128365_("HiddenEffect", hiddenEffect.m_19555_(new CompoundTag()));
        return t;
    }
    @Nullable public static MobEffectInstance m_19560_(CompoundTag t) {
        // Only the forge:id string names the effect here; the game also writes and reads the
        // numeric Id, so a tag holding just that gives null in this stub.
        ResourceLocation id = ResourceLocation.m_135820_(t.m_128461_("forge:id"));
        MobEffect e = id == null ? null : BuiltInRegistries.f_256974_.m_7745_(id);
        if (e == null) return null;
        MobEffectInstance hidden = t.m_128425_("HiddenEffect", 10) ? m_19560_(t.m_128469_("HiddenEffect")) : null;
        boolean visible = !t.m_128425_("ShowParticles", 1) || t.m_128471_("ShowParticles");
        return new MobEffectInstance(e, t.m_128451_("Duration"), Math.max(0, t.m_128445_("Amplifier")), t.m_128471_("Ambient"),
                visible, t.m_128425_("ShowIcon", 1) ? t.m_128471_("ShowIcon") : visible, hidden);
    }

    @Override public boolean equals(Object o) {
        return this == o || (o instanceof MobEffectInstance m && duration == m.duration && amplifier == m.amplifier
                && ambient == m.ambient && effect.equals(m.effect));
    }
    @Override public int hashCode() { return 31 * (31 * (31 * effect.hashCode() + duration) + amplifier) + (ambient ? 1 : 0); }
    @Override public String toString() {
        // The game's text also notes hidden particles and a hidden icon; here those flags are left
        // out.
        return m_19576_() + (amplifier > 0 ? " x " + (amplifier + 1) : "") + ", Duration: " + (m_267577_() ? "infinite" : duration);
    }
    @Override public int compareTo(MobEffectInstance o) {
        if ((duration <= 32147 && o.duration <= 32147) || ambient && o.ambient)
            return Boolean.compare(ambient, o.ambient) != 0 ? Boolean.compare(ambient, o.ambient) : Integer.compare(effect.m_19484_(), o.effect.m_19484_());
        return Boolean.compare(ambient, o.ambient) != 0 ? Boolean.compare(ambient, o.ambient) : Integer.compare(duration, o.duration);
    }
}
