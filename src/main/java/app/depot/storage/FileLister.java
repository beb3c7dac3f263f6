/*
 * Declares a single call that yields an array of files for a DepotWorkspace.
 */
package app.depot.storage;

import java.io.File;

public interface FileLister {
    
    public File[] listFiles(DepotWorkspace workspace);
}
