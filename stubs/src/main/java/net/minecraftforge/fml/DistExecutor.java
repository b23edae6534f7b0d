// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.fml;

import java.util.concurrent.Callable;
import java.util.function.Supplier;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.loading.FMLEnvironment;

/** Runs code for a dist; the stand-in's dist is FMLEnvironment.dist (CLIENT), so client code runs. */
public class DistExecutor {
    public interface SafeRunnable extends Runnable, java.io.Serializable {}
    public interface SafeCallable<T> extends Callable<T>, java.io.Serializable {}
    public interface SafeSupplier<T> extends Supplier<T>, java.io.Serializable {}

    public static void unsafeRunWhenOn(Dist dist, Supplier<Runnable> toRun) { if (dist == FMLEnvironment.dist) toRun.get().run(); }
    /**
     * Both safe methods here run the supplied code as given, without the development-time check
     * Forge makes that it is a method reference.
     */
    public static void safeRunWhenOn(Dist dist, Supplier<SafeRunnable> toRun) { if (dist == FMLEnvironment.dist) toRun.get().run(); }
    public static <T> T unsafeCallWhenOn(Dist dist, Supplier<Callable<T>> toRun) { return dist == FMLEnvironment.dist ? call(toRun.get()) : null; }
    public static <T> T safeCallWhenOn(Dist dist, Supplier<SafeCallable<T>> toRun) { return dist == FMLEnvironment.dist ? call(toRun.get()) : null; }
    public static <T> T unsafeRunForDist(Supplier<Supplier<T>> clientTarget, Supplier<Supplier<T>> serverTarget) {
        return (FMLEnvironment.dist == Dist.CLIENT ? clientTarget : serverTarget).get().get();
    }
    public static <T> T safeRunForDist(Supplier<SafeSupplier<T>> clientTarget, Supplier<SafeSupplier<T>> serverTarget) {
        return (FMLEnvironment.dist == Dist.CLIENT ? clientTarget : serverTarget).get().get();
    }
    @Deprecated
    public static <T> T runForDist(Supplier<Supplier<T>> clientTarget, Supplier<Supplier<T>> serverTarget) { return unsafeRunForDist(clientTarget, serverTarget); }

    private static <T> T call(Callable<T> c) {
        try { return c.call(); }
        catch (RuntimeException e) { throw e; }
        catch (Exception e) { throw new RuntimeException(e); }
    }
}
