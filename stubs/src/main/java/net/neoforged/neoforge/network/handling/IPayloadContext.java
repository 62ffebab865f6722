// Stand-in for NeoForge's IPayloadContext: where a received payload's work runs.
package net.neoforged.neoforge.network.handling;

@FunctionalInterface
public interface IPayloadContext {

    /** Runs task on the receiving side's main thread. */
    void enqueueWork(Runnable task);
}
