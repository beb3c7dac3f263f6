/*
 * Checks that SkippingDataInput keeps calling skipBytes until the count is met or the input ends,
 * using a wrapper that skips at most 3 bytes a call.
 */
package app.depot.storage;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import org.junit.Test;

public class SkippingDataInputTest {

    @Test
    public void skipsAllRequestedBytesUntilTheEnd() throws IOException {
        byte[] data = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11};
        // An input that skips at most 3 bytes a call.
        DataInputWrapper stingy = new DataInputWrapper(
                new DataInputStream(new ByteArrayInputStream(data))) {
            @Override
            public int skipBytes(int n) throws IOException {
                return super.skipBytes(Math.min(n, 3));
            }
        };
        SkippingDataInput in = new SkippingDataInput(stingy);
        // Skipping 10 takes calls of 3, 3, 3 and 1; the next byte read is then 10.
        assertEquals(10, in.skipBytes(10));
        assertEquals(10, in.readByte());
        // Only byte 11 is left, so asking for 5 gives 1, and the loop stops once the input skips
        // 0.
        assertEquals(1, in.skipBytes(5));
    }
}
