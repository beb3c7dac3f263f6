/*
 * Defers one DexExtractor.createExtractorFor call until some thread runs call(), so the work can
 * be done on an executor; the file, output folder and error list are fixed at construction and
 * passed through unchanged.
 */
package app.depot.storage;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;

/** Creates the extractor for one file on the executor. */
final class DexExtractTask implements Callable<DexExtractor> {
    
    private final File dex;
    private final File destFolder;
    private final List<Throwable> throwables;
    
    DexExtractTask(File dex, File destFolder, List<Throwable> throwables) {
        this.dex = dex;
        this.destFolder = destFolder;
        this.throwables = throwables;
    }
    
    @Override
    public final DexExtractor call() {
        return DexExtractor.createExtractorFor(dex, destFolder, throwables);
    }
}
