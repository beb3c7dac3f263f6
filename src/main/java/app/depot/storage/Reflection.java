/*
 * Finds a method by name and exact parameter types on an object's runtime class or on the nearest
 * superclass that declares it, private ones included, and makes it callable.
 */
package app.depot.storage;

import java.lang.reflect.Method;

final class Reflection {
    
    /**
     * Looks in the target's class and then up its superclasses for a declared method of any
     * access, and makes it accessible.
     */
    static Method findMethodOn(Object target, String name, Class<?>... parameterTypes)
            throws NoSuchMethodException {
        // Only the superclass chain is walked, so interface default methods are never found.
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Method method = type.getDeclaredMethod(name, parameterTypes);
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException e) {
                // keep looking in the superclass
            }
        }
        // The message names the runtime class the search began from.
        throw new NoSuchMethodException(name + " not found on " + target.getClass());
    }
}
