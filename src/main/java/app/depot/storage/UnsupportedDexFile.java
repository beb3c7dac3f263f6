/*
 * The extractor given for a raw .dex file, as DexExtractorTest expects for classes.dex: it finds
 * no class, lists no entries and holds nothing to release.
 */
package app.depot.storage;

import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/**
 * A raw .dex file, which this loader does not support: it holds no class and no entry.
 */
final class UnsupportedDexFile extends DexExtractor {
    
    @Override
    public final Class findClass(ClassLoader loader, String dotForm, List<Throwable> error) {
        // Adds nothing to 'error', so a miss here leaves no trace.
        return null;
    }
    
    @Override
    public final Enumeration<String> entryNames() {
        return Collections.emptyEnumeration();
    }
    
    @Override
    public final void close() {
    }
}
