package app.depot.storage;

import java.util.List;

/**
 * Finds a class by its dot name in a dex source.
 */
interface ClassFinder {
    
    /**
     * Returns the class, or null when it can't be found; failures are added to 'error' when it
     * is given.
     */
    Class findClass(ClassLoader loader, String dotForm, List<Throwable> error);
}
