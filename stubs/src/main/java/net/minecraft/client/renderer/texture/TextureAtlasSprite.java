// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

/** One image on a texture atlas (only its name here). */
public class TextureAtlasSprite {
    private final ResourceLocation name;
    public TextureAtlasSprite(ResourceLocation name) { this.name = name; }
    @Override public String toString() { return "TextureAtlasSprite{" + name + "}"; }
}
