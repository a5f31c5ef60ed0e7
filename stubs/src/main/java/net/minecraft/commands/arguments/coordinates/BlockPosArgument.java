// Stand-in for Minecraft's net.minecraft.commands.arguments.coordinates.BlockPosArgument: three whole coordinates.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;

public class BlockPosArgument implements ArgumentType<BlockPos> {
    /** blockPos() */
    public static BlockPosArgument m_118239_() { return new BlockPosArgument(); }

    /** getLoadedBlockPos(context, name) */
    public static BlockPos m_118242_(CommandContext<CommandSourceStack> context, String name) {
        // Minecraft throws here for an unloaded or out-of-world position; this stub does no check.
        return context.getArgument(name, BlockPos.class);
    }

    /**
     * No ~ or ^ coordinates here, unlike Minecraft.
     */
    @Override public BlockPos parse(StringReader reader) throws CommandSyntaxException {
        int x = reader.readInt();
        int y = skip(reader).readInt();
        int z = skip(reader).readInt();
        return new BlockPos(x, y, z);
    }

    private static StringReader skip(StringReader reader) throws CommandSyntaxException {
        if (!reader.canRead() || reader.peek() != ' ') throw new CommandSyntaxException("Incomplete (expected 3 coordinates)");
        reader.setCursor(reader.getCursor() + 1);
        return reader;
    }
}
