// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.client.resources.language;

public class I18n {
}
