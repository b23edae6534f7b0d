// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world;

public class InteractionResultHolder<T> {
    private final InteractionResult result;
    private final T object;
    public InteractionResultHolder(InteractionResult result, T object) { this.result = result; this.object = object; }
    public InteractionResult m_19089_() { return result; }
    public T m_19095_() { return object; }
    public static <T> InteractionResultHolder<T> m_19090_(T t) { return new InteractionResultHolder<>(InteractionResult.SUCCESS, t); }
    public static <T> InteractionResultHolder<T> m_19096_(T t) { return new InteractionResultHolder<>(InteractionResult.CONSUME, t); }
    public static <T> InteractionResultHolder<T> m_19098_(T t) { return new InteractionResultHolder<>(InteractionResult.PASS, t); }
    public static <T> InteractionResultHolder<T> m_19100_(T t) { return new InteractionResultHolder<>(InteractionResult.FAIL, t); }
    public static <T> InteractionResultHolder<T> m_19092_(T t, boolean clientSide) { return clientSide ? m_19090_(t) : m_19096_(t); }
}
