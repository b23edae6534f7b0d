// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.client;

/** One option value. */
public class OptionInstance<T> {
    private T value;
    public OptionInstance(T initial) { this.value = initial; }
    public T m_231551_() { return value; }            // get
    /**
     * Stored as given, unlike Minecraft, which validates the value and runs the option's callback.
     */
    public void m_231514_(T value) { this.value = value; } // set
}
