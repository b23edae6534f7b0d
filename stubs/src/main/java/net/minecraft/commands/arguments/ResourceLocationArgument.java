// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.Collection;
import java.util.List;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/** A resource id, "namespace:path" or "path" (the minecraft namespace). */
public class ResourceLocationArgument implements com.mojang.brigadier.arguments.ArgumentType<ResourceLocation> {
    private static final SimpleCommandExceptionType INVALID = new SimpleCommandExceptionType(Component.m_264568_("argument.id.invalid", "Invalid ID"));

    public static ResourceLocationArgument m_106984_() { return new ResourceLocationArgument(); }     // id
    public static ResourceLocation m_107011_(CommandContext<CommandSourceStack> ctx, String name) {   // getId
        return ctx.getArgument(name, ResourceLocation.class);
    }

    @Override public ResourceLocation parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        while (reader.canRead() && isAllowed(reader.peek())) reader.skip();
        String text = reader.getString().substring(start, reader.getCursor());
        try {
            return new ResourceLocation(text);
        } catch (RuntimeException e) {
            reader.setCursor(start);
            throw INVALID.createWithContext(reader);
        }
    }

    private static boolean isAllowed(char c) {
        return c >= '0' && c <= '9' || c >= 'a' && c <= 'z' || c == '_' || c == ':' || c == '/' || c == '.' || c == '-';
    }

    @Override public Collection<String> getExamples() { return List.of("foo", "foo:bar", "012"); }
}
