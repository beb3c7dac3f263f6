package app.depot.storage;

import java.io.DataInput;
import java.io.IOException;

/**
 * DataInput.skipBytes() may skip fewer bytes than requested. This class wraps a
 * DataInput object, intercepts skipBytes(), and attempts repeatedly to skip all
 * requested bytes until it either does so or a skip makes no progress.
 */
public final class SkippingDataInput extends DataInputWrapper {
    
    public SkippingDataInput(DataInput din) {
        super(din);
    }
    
    /**
     * Skip at most 'skipLength' bytes of data. Return the number of bytes actually skipped,
     * in case we reach end of file before the planned length.
     */
    @Override
    public final int skipBytes(int skipLength) throws IOException {
        // A negative or zero skipLength returns 0 without calling the wrapped input.
        int bytesSkipped = 0;
        while (bytesSkipped < skipLength) {
            int skipped = super.skipBytes(skipLength - bytesSkipped);
            // A skip of zero, as at end of input, stops the loop. The count returned can then be
            // less than skipLength.
            if (skipped <= 0) {
                break;
            }
            bytesSkipped += skipped;
        }
        return bytesSkipped;
    }
}
