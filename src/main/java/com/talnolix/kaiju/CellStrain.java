/*
 * Enumerates the four cell strains, each with a message and particle color, a body tint, a dust
 * particle built from that color, and the cell item it maps to; of() turns a lowercase id back
 * into a strain.
 */
package com.talnolix.kaiju;

import com.talnolix.registry.ModItems;

import java.util.Locale;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.world.item.Item;

import org.joml.Vector3f;

/** The four strains: colors, dust particles and the cell item each one drops. */
public enum CellStrain {
    G(0xB070FF, 0xFFFFFF),
    KG(0xFFD040, 0xFFE38A),
    D(0xFF3020, 0xFF8A80),
    BIO(0x7CFF40, 0x9EE07A);

    public final int color;   // particle / message color
    public final int tint;    // body tint
    public final DustParticleOptions dust;

    CellStrain(int color, int tint) {
        this.color = color;
        this.tint = tint;
        // Splits 0xRRGGBB into 0..1 floats at dust size 1.2; for example, KG's 0xFFD040 gives 1.0,
        // 0.816 and 0.251.
        this.dust = new DustParticleOptions(new Vector3f(
                ((color >> 16) & 0xFF) / 255f, ((color >> 8) & 0xFF) / 255f, (color & 0xFF) / 255f), 1.2f);
    }

    public String id() { return name().toLowerCase(Locale.ROOT); }

    /**
     * Null, empty and unknown ids all fall back to G; the match is exact against the lowercase
     * name, so "KG" does not match.
     */
    public static CellStrain of(String id) {
        if (id == null || id.isEmpty()) return G;
        for (CellStrain s : values()) if (s.id().equals(id)) return s;
        return G;
    }

    public Item item() {
        return switch (this) {
            case G -> ModItems.G_CELL.get();
            case KG -> ModItems.KG_CELL.get();
            case D -> ModItems.D_CELL.get();
            case BIO -> ModItems.BIO_CELL.get();
        };
    }
}
