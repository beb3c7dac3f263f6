/*
 * Looks for a method declared on exactly the given class, not on its superclasses, and turns any
 * failure into null, errors included since Throwable is caught; the method is not made accessible.
 */
package app.depot.storage;

import java.lang.reflect.Method;

final class ReflectionUtil {
    
    /** The declared method of the class, or null when the class has none. Never throws. */
    static Method findMethodQuietly(Class<?> type, String name, Class<?>... parameterTypes) {
        try {
            return type.getDeclaredMethod(name, parameterTypes);
        } catch (Throwable e) {
            return null;
        }
    }
}
