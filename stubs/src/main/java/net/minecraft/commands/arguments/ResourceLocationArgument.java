// Stand-in for Minecraft's net.minecraft.commands.arguments.ResourceLocationArgument: a namespace:path id.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.resources.ResourceLocation;

public class ResourceLocationArgument implements ArgumentType<ResourceLocation> {
    /** id() */
    public static ResourceLocationArgument m_106984_() { return new ResourceLocationArgument(); }

    /** getId(context, name) */
    public static ResourceLocation m_107011_(CommandContext<CommandSourceStack> context, String name) {
        return context.getArgument(name, ResourceLocation.class);
    }

    @Override public ResourceLocation parse(StringReader reader) throws CommandSyntaxException {
        // Minecraft reads the id with ResourceLocation.read, which takes only id characters; this
        // stub reads an unquoted string.
        String text = reader.readUnquotedString();
        if (!text.matches("([a-z0-9_.-]+:)?[a-z0-9_./-]+")) throw new CommandSyntaxException("Invalid resource location '" + text + "'");
        return new ResourceLocation(text);
    }
}
