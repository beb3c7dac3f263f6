/*
 * Accepts a File only when it is equal, by File.equals, to the one given at construction.
 */
package app.depot.storage;

import java.io.File;
import java.io.FileFilter;

final class ExactFileFilter implements FileFilter {
    
    private File file;
    
    ExactFileFilter(File file) {
        this.file = file;
    }
    
    @Override
    public final boolean accept(File f) {
        return f.equals(file);
    }
}
