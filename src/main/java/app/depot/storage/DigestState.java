/*
 * Holds mutable MD5 working state; the copy constructor copies both arrays element by element, so
 * the copy and its source can then change independently.
 */
package app.depot.storage;

/**
 * Md5Digest's running state: the four chaining words, the pending block and the byte count.
 */
final class DigestState {
    
    /**
     * The standard MD5 initial values of A, B, C and D.
     */
    final int[] words = {0x67452301, 0xefcdab89, 0x98badcfe, 0x10325476};
    
    final byte[] buffer = new byte[64];
    
    long count = 0;
    
    DigestState() {
    }
    
    /** A deep copy of 'from'. */
    DigestState(DigestState from) {
        System.arraycopy(from.words, 0, words, 0, words.length);
        System.arraycopy(from.buffer, 0, buffer, 0, buffer.length);
        count = from.count;
    }
}
