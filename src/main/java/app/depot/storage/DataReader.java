/*
 * Reads a boolean and a modified-UTF-8 string from a DataInput, rethrowing any IOException wrapped
 * in a RuntimeException so callers need not declare it.
 */
package app.depot.storage;

import java.io.DataInput;
import java.io.IOException;

/**
 * Reads fields from a DataInput; an IOException comes back unchecked.
 */
final class DataReader {
    
    private final DataInput in;
    
    DataReader(DataInput in) {
        this.in = in;
    }
    
    boolean readBoolean() {
        try {
            return in.readBoolean();
        } catch (IOException e) {
            // The cause keeps the original exception, for example EOFException when the record
            // ends early.
            throw new RuntimeException(e);
        }
    }
    
    String readUTF() {
        try {
            return in.readUTF();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
