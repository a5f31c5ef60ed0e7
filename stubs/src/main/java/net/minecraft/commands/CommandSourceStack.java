// Stand-in for Minecraft's net.minecraft.commands.CommandSourceStack: who runs a command, where, with which
// permission level. Messages sent back are kept, in order, so a console or a test can read them.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public class CommandSourceStack {
    /** One message sent back to the source; failure tells sendFailure from sendSuccess. */
    public record Message(boolean failure, String text) {
        @Override public String toString() { return (failure ? "[failure] " : "") + text; }
    }

    private final MinecraftServer server;
    private final ServerLevel level;
    private final ServerPlayer player;
    private final int permission;
    private final List<Message> messages = new CopyOnWriteArrayList<>();

    public CommandSourceStack(MinecraftServer server, ServerLevel level, ServerPlayer player, int permission) {
        this.server = server;
        this.level = level;
        this.player = player;
        this.permission = permission;
    }

    /** hasPermission(level) */
    public boolean m_6761_(int level) { return permission >= level; }
    /** getServer() */
    public MinecraftServer m_81377_() { return server; }
    /** getLevel() */
    public ServerLevel m_81372_() { return level; }

    /** getPlayerOrException() */
    public ServerPlayer m_81375_() throws CommandSyntaxException {
        if (player == null) throw new CommandSyntaxException("A player is required to run this command here");
        return player;
    }

    /** sendFailure(message) */
    public void m_81352_(Component message) { messages.add(new Message(true, message.getString())); }

    /** sendSuccess(message, allowLogging) */
    public void m_288197_(Supplier<Component> message, boolean allowLogging) {
        messages.add(new Message(false, message.get().getString()));
    }

    public List<Message> messages() { return messages; }

    /** Returns and forgets the messages sent so far. */
    public List<Message> takeMessages() {
        List<Message> taken = List.copyOf(messages);
        messages.removeAll(taken);
        return taken;
    }
}
