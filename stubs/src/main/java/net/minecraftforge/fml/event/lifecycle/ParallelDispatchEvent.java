// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.fml.event.lifecycle;

import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

/** A setup event; work enqueued here runs at once, in order, on the calling thread. */
public class ParallelDispatchEvent extends net.minecraftforge.eventbus.api.Event implements net.minecraftforge.fml.event.IModBusEvent {
    public ParallelDispatchEvent() {}
    public CompletableFuture<Void> enqueueWork(Runnable work) {
        work.run();
        return CompletableFuture.completedFuture(null);
    }
    public <T> CompletableFuture<T> enqueueWork(Supplier<T> work) { return CompletableFuture.completedFuture(work.get()); }
}
