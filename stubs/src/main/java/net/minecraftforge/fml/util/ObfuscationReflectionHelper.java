// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.fml.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/** Reflection by SRG name; the stand-in's fields and methods carry those names. */
public class ObfuscationReflectionHelper {
    public static class UnableToFindFieldException extends RuntimeException {
        public UnableToFindFieldException(Exception e) { super(e); }
    }
    public static class UnableToFindMethodException extends RuntimeException {
        public UnableToFindMethodException(Throwable e) { super(e); }
    }
    public static class UnableToAccessFieldException extends RuntimeException {
        public UnableToAccessFieldException(Exception e) { super(e); }
    }

    public static Field findField(Class<?> clazz, String fieldName) {
        try {
            // The name is used exactly as passed, while Forge first maps an SRG name to the
            // runtime name.
            Field f = clazz.getDeclaredField(fieldName);
            f.setAccessible(true);
            return f;
        } catch (Exception e) {
            throw new UnableToFindFieldException(e);
        }
    }
    public static Method findMethod(Class<?> clazz, String methodName, Class<?>... parameterTypes) {
        try {
            Method m = clazz.getDeclaredMethod(methodName, parameterTypes);
            m.setAccessible(true);
            return m;
        } catch (Exception e) {
            throw new UnableToFindMethodException(e);
        }
    }
    @SuppressWarnings("unchecked")
    public static <T, E> T getPrivateValue(Class<? super E> classToAccess, E instance, String fieldName) {
        // Failures are rethrown without the error log that Forge writes first.
        try { return (T) findField(classToAccess, fieldName).get(instance); }
        catch (IllegalAccessException e) { throw new UnableToAccessFieldException(e); }
    }
    public static <T, E> void setPrivateValue(Class<? super T> classToAccess, T instance, E value, String fieldName) {
        try { findField(classToAccess, fieldName).set(instance, value); }
        catch (IllegalAccessException e) { throw new UnableToAccessFieldException(e); }
    }
}
