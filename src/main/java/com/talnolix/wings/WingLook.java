/*
 * Holds a player's wing style, two colours, size and glow flag, and converts them to and from NBT
 * tags and network buffers. load and read both pass their result through clean(), so what they
 * return is always within range: colours are cut to 24 bits, size stays between 0.6 and 1.6, and a
 * missing style falls back to FEATHERED.
 */
package com.talnolix.wings;

import java.util.Locale;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;

/** The shape, colours and size a player's wings are drawn with. */
public record WingLook(Style style, int primary, int secondary, float size, boolean glow) {

    /** The wing shapes on offer. */
    public enum Style {
        FEATHERED, DRACONIC, CRYSTAL, SHADOW, GOSSAMER;

        public String id() {
            return name().toLowerCase(Locale.ROOT);
        }

        /** The nth style, wrapping around. */
        public static Style byIndex(int i) {
            Style[] all = values();
            // floorMod keeps negative indices in range, so -1 maps to GOSSAMER and 7 maps to
            // CRYSTAL.
            return all[Math.floorMod(i, all.length)];
        }
    }

    public static final float MIN_SIZE = 0.6F;
    public static final float MAX_SIZE = 1.6F;

    /** The look used when nothing valid is stored. */
    public static final WingLook DEFAULT = new WingLook(Style.FEATHERED, 0xF2F0EA, 0xD4A63A, 1.0F, false);

    /** Keep every field inside what the renderer can safely draw. */
    public WingLook clean() {
        // A size that is NaN or infinite becomes 1.0; any other size is clamped, so 2.0 becomes
        // 1.6.
        float s = Float.isFinite(size) ? Math.max(MIN_SIZE, Math.min(MAX_SIZE, size)) : 1.0F;
        // Masking keeps only the RGB bits, so 0xFF123456 becomes 0x123456.
        return new WingLook(style == null ? Style.FEATHERED : style, primary & 0xFFFFFF, secondary & 0xFFFFFF, s, glow);
    }

    /**
     * Both save and write call methods on style, so style must be non-null; clean() makes sure of
     * that.
     */
    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.m_128359_("style", style.id());
        t.m_128405_("primary", primary);
        t.m_128405_("secondary", secondary);
        t.m_128350_("size", size);
        t.m_128379_("glow", glow);
        return t;
    }

    public static WingLook load(CompoundTag t) {
        if (t == null || t.m_128456_()) {
            return DEFAULT;
        }
        Style style = Style.FEATHERED;
        // A missing or unknown style id leaves FEATHERED.
        for (Style s : Style.values()) {
            if (s.id().equals(t.m_128461_("style"))) {
                style = s;
            }
        }
        return new WingLook(style, t.m_128451_("primary"), t.m_128451_("secondary"),
                t.m_128441_("size") ? t.m_128457_("size") : 1.0F,
                t.m_128471_("glow")).clean();
    }

    public void write(FriendlyByteBuf buf) {
        // The style is sent as its ordinal and read back through byIndex, so the enum order must
        // match on both ends.
        buf.m_130130_(style.ordinal());
        buf.writeInt(primary);
        buf.writeInt(secondary);
        buf.writeFloat(size);
        buf.writeBoolean(glow);
    }

    public static WingLook read(FriendlyByteBuf buf) {
        return new WingLook(Style.byIndex(buf.m_130242_()), buf.readInt(), buf.readInt(),
                buf.readFloat(), buf.readBoolean()).clean();
    }
}
