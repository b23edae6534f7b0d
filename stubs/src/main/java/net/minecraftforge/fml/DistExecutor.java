// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.fml;

public class DistExecutor {

    public interface SafeRunnable extends java.lang.Runnable {
    }
}
