// Stand-in for Forge's net.minecraftforge.network.NetworkEvent: the context a packet handler runs in.
package net.minecraftforge.network;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.server.level.ServerPlayer;
import org.jetbrains.annotations.Nullable;

public class NetworkEvent {
    public static class Context {
        private final NetworkDirection direction;
        private final Executor mainThread;
        private final ServerPlayer sender;
        private boolean handled;

        public Context(NetworkDirection direction, Executor mainThread, @Nullable ServerPlayer sender) {
            this.direction = direction;
            this.mainThread = mainThread;
            this.sender = sender;
        }

        public NetworkDirection getDirection() { return direction; }

        /** Queues work for the receiving side's main thread; a failure is reported there as well. */
        public CompletableFuture<Void> enqueueWork(Runnable work) {
            CompletableFuture<Void> done = new CompletableFuture<>();
            mainThread.execute(() -> {
                try {
                    work.run();
                    done.complete(null);
                } catch (RuntimeException failure) {
                    done.completeExceptionally(failure);
                    throw failure;
                }
            });
            return done;
        }

        /** The player who sent a packet to the server; null on the client. */
        public @Nullable ServerPlayer getSender() { return sender; }

        public void setPacketHandled(boolean handled) { this.handled = handled; }

        public boolean getPacketHandled() { return handled; }
    }
}
