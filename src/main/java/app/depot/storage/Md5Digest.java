/*
 * Streaming MD5 digest. Input bytes enter through the update methods, which all reach updateState.
 * updateState runs each complete 64-byte block through processBlock and keeps a partial block in
 * the state buffer. digest() pads a copy of the running state, appends the bit length, and caches
 * the finished copy until more input arrives. Public methods lock on the instance. A static flag
 * set once by initClass selects native block processing; because computeNativeAvailable returns
 * false, processBlock does the work.
 */
package app.depot.storage;

/**
 * MD5 hash function, with an optional native block transform.
 */
public final class Md5Digest {
    
    /**
     * Running state: the four chaining words, the total byte count, and up to 63 buffered bytes
     * that do not yet form a block.
     */
    private DigestState state;
    /**
     * Finished state from the last digest() call; any update sets it to null, so the padding work
     * is repeated only after new input.
     */
    private DigestState cachedDigest;
    
    public Md5Digest() {
        // initPending is read without the lock; initClass() checks it again under the class lock,
        // so computeNativeAvailable() runs at most once.
        if (initPending) {
            // The first instance runs class setup; later constructors skip the lock once
            // initPending is false.
            initClass();
        }
        // Each new digest starts from a fresh DigestState, with no input counted.
        reset();
    }

    /** MD5 padding: 0x80 followed by zeros. See digest() for usage. */
    private static byte[] PADDING = {
        (byte) 128, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };
    
    /** Whether blocks go through the native transform instead of processBlock(). */
    private static boolean nativeAvailable = false;
    
    /** True until initClass() has run once. */
    private static boolean initPending = true;
    
    private static final synchronized void initClass() {
        // A second check under the lock stops two threads that both saw initPending as true from
        // both running the setup.
        if (initPending) {
            nativeAvailable = computeNativeAvailable();
            initPending = false;
        }
    }
    
    /**
     * Always returns false, so nativeAvailable stays false and every block goes through
     * processBlock().
     */
    private static final synchronized boolean computeNativeAvailable() {
        return false;
    }
    
    private synchronized void reset() {
        state = new DigestState();
        // Cleared along with the new state so no result from earlier input survives a reset.
        cachedDigest = null;
    }

    /**
     * The MD5 compression of one 64-byte block starting at baseIndex, added into state.words.
     * workCopy receives the sixteen little-endian message words.
     */
    private static void processBlock(DigestState state, byte[] b, int baseIndex, int[] workCopy) {
        // Works on local copies of the four chaining words and adds them back into state.words
        // only at the end.
        int buf0 = state.words[0];
        int buf1 = state.words[1];
        int buf2 = state.words[2];
        int buf3 = state.words[3];

        // Bytes are assembled little-endian, e.g. bytes 01 02 03 04 become 0x04030201; the & 0xff
        // masks stop sign extension of negative bytes, and the top byte needs no mask because
        // shifting it left by 24 pushes its extended bits out.
        workCopy[0] = ((int) b[baseIndex] & 0xff)
            | (((int) b[baseIndex + 1] & 0xff) <<  8)
            | (((int) b[baseIndex + 2] & 0xff) << 16)
            | ((int) b[baseIndex + 3]          << 24);
            
        workCopy[1] = ((int) b[baseIndex + 4] & 0xff)
            | (((int) b[baseIndex + 5] & 0xff) <<  8)
            | (((int) b[baseIndex + 6] & 0xff) << 16)
            | ((int) b[baseIndex + 7]          << 24);

        workCopy[2] = ((int) b[baseIndex +  8] & 0xff)
            | (((int) b[baseIndex +  9] & 0xff) <<  8)
            | (((int) b[baseIndex + 10] & 0xff) << 16)
            | ((int) b[baseIndex + 11]          << 24);

        workCopy[3] = ((int) b[baseIndex + 12] & 0xff)
            | (((int) b[baseIndex + 13] & 0xff) <<  8)
            | (((int) b[baseIndex + 14] & 0xff) << 16)
            | ((int) b[baseIndex + 15]          << 24);

        workCopy[4] = ((int) b[baseIndex + 16] & 0xff)
            | (((int) b[baseIndex + 17] & 0xff) <<  8)
            | (((int) b[baseIndex + 18] & 0xff) << 16)
            | ((int) b[baseIndex + 19]          << 24);

        workCopy[5] = ((int) b[baseIndex + 20] & 0xff)
            | (((int) b[baseIndex + 21] & 0xff) <<  8)
            | (((int) b[baseIndex + 22] & 0xff) << 16)
            | ((int) b[baseIndex + 23]          << 24);

        workCopy[6] = ((int) b[baseIndex + 24] & 0xff)
            | (((int) b[baseIndex + 25] & 0xff) <<  8)
            | (((int) b[baseIndex + 26] & 0xff) << 16)
            | ((int) b[baseIndex + 27]          << 24);

        workCopy[7] = ((int) b[baseIndex + 28] & 0xff)
            | (((int) b[baseIndex + 29] & 0xff) <<  8)
            | (((int) b[baseIndex + 30] & 0xff) << 16)
            | ((int) b[baseIndex + 31]          << 24);

        workCopy[8] = ((int) b[baseIndex + 32] & 0xff)
            | (((int) b[baseIndex + 33] & 0xff) <<  8)
            | (((int) b[baseIndex + 34] & 0xff) << 16)
            | ((int) b[baseIndex + 35]          << 24);

        workCopy[9] = ((int) b[baseIndex + 36] & 0xff)
            | (((int) b[baseIndex + 37] & 0xff) <<  8)
            | (((int) b[baseIndex + 38] & 0xff) << 16)
            | ((int) b[baseIndex + 39]          << 24);

        workCopy[10] = ((int) b[baseIndex + 40] & 0xff)
            | (((int) b[baseIndex + 41] & 0xff) <<  8)
            | (((int) b[baseIndex + 42] & 0xff) << 16)
            | ((int) b[baseIndex + 43]          << 24);

        workCopy[11] = ((int) b[baseIndex + 44] & 0xff)
            | (((int) b[baseIndex + 45] & 0xff) <<  8)
            | (((int) b[baseIndex + 46] & 0xff) << 16)
            | ((int) b[baseIndex + 47]          << 24);

        workCopy[12] = ((int) b[baseIndex + 48] & 0xff)
            | (((int) b[baseIndex + 49] & 0xff) <<  8)
            | (((int) b[baseIndex + 50] & 0xff) << 16)
            | ((int) b[baseIndex + 51]          << 24);

        workCopy[13] = ((int) b[baseIndex + 52] & 0xff)
            | (((int) b[baseIndex + 53] & 0xff) <<  8)
            | (((int) b[baseIndex + 54] & 0xff) << 16)
            | ((int) b[baseIndex + 55]          << 24);

        workCopy[14] = ((int) b[baseIndex + 56] & 0xff)
            | (((int) b[baseIndex + 57] & 0xff) <<  8)
            | (((int) b[baseIndex + 58] & 0xff) << 16)
            | ((int) b[baseIndex + 59]          << 24);

        workCopy[15] = ((int) b[baseIndex + 60] & 0xff)
                     | (((int) b[baseIndex + 61] & 0xff) << 8)
                     | (((int) b[baseIndex + 62] & 0xff) << 16)
                     | ((int) b[baseIndex + 63] << 24);


        // Round 1
        buf0 += workCopy[0] + 0xd76aa478 + ((buf1 & buf2) | (~buf1 & buf3));
        // A 32-bit left rotation; >>> is needed so the bits moved in from the top are zeros rather
        // than copies of the sign bit, and int addition wraps modulo 2^32 as MD5 requires.
        buf0 = (buf0 << 7) | (buf0 >>> 25);
        buf0 += buf1;
        
        // Each step follows one pattern, a = b + rotl(a + F(b, c, d) + message word + constant,
        // shift), with the roles of the four registers moving round by one each step; round 1 uses
        // message words 0 to 15 in order and shifts 7, 12, 17, 22.
        buf3 += workCopy[1] + 0xe8c7b756 + ((buf0 & buf1) | (~buf0 & buf2));
        buf3 = (buf3 << 12) | (buf3 >>> 20);
        buf3 += buf0;

        buf2 += workCopy[2] + 0x242070db + ((buf3 & buf0) | (~buf3 & buf1));
        buf2 = (buf2 << 17) | (buf2 >>> 15);
        buf2 += buf3;
        
        buf1 += workCopy[3] + 0xc1bdceee + ((buf2 & buf3) | (~buf2 & buf0));
        buf1 = (buf1 << 22) | (buf1 >>> 10);
        buf1 += buf2;
        
        buf0 += workCopy[4] + 0xf57c0faf + ((buf1 & buf2) | (~buf1 & buf3));
        buf0 = (buf0 << 7) | (buf0 >>> 25);
        buf0 += buf1;
        
        buf3 += workCopy[5] + 0x4787c62a + ((buf0 & buf1) | (~buf0 & buf2));
        buf3 = (buf3 << 12) | (buf3 >>> 20);
        buf3 += buf0;
        
        buf2 += workCopy[6] + 0xa8304613 + ((buf3 & buf0) | (~buf3 & buf1));
        buf2 = (buf2 << 17) | (buf2 >>> 15);
        buf2 += buf3;
        
        buf1 += workCopy[7] + 0xfd469501 + ((buf2 & buf3) | (~buf2 & buf0));
        buf1 = (buf1 << 22) | (buf1 >>> 10);
        buf1 += buf2;
        
        buf0 += workCopy[8] + 0x698098d8 + ((buf1 & buf2) | (~buf1 & buf3));
        buf0 = (buf0 << 7) | (buf0 >>> 25);
        buf0 += buf1;
        
        buf3 += workCopy[9] + 0x8b44f7af + ((buf0 & buf1) | (~buf0 & buf2));
        buf3 = (buf3 << 12) | (buf3 >>> 20);
        buf3 += buf0;
        
        buf2 += workCopy[10] + 0xffff5bb1 + ((buf3 & buf0) | (~buf3 & buf1));
        buf2 = (buf2 << 17) | (buf2 >>> 15);
        buf2 += buf3;
        
        buf1 += workCopy[11] + 0x895cd7be + ((buf2 & buf3) | (~buf2 & buf0));
        buf1 = (buf1 << 22) | (buf1 >>> 10);
        buf1 += buf2;
        
        buf0 += workCopy[12] + 0x6b901122 + ((buf1 & buf2) | (~buf1 & buf3));
        buf0 = (buf0 << 7) | (buf0 >>> 25);
        buf0 += buf1;
        
        buf3 += workCopy[13] + 0xfd987193 + ((buf0 & buf1) | (~buf0 & buf2));
        buf3 = (buf3 << 12) | (buf3 >>> 20);
        buf3 += buf0;
        
        buf2 += workCopy[14] + 0xa679438e + ((buf3 & buf0) | (~buf3 & buf1));
        buf2 = (buf2 << 17) | (buf2 >>> 15);
        buf2 += buf3;
        
        buf1 += workCopy[15] + 0x49b40821 + ((buf2 & buf3) | (~buf2 & buf0));
        buf1 = (buf1 << 22) | (buf1 >>> 10);
        buf1 += buf2;

        // Round 2
        buf0 += workCopy[1] + 0xf61e2562 + ((buf1 & buf3) | (buf2 & ~buf3));
        // Round 2 uses the function (b & d) | (c & ~d), message words at index (1 + 5i) mod 16,
        // e.g. 1, 6, 11, 0, and shifts 5, 9, 14, 20.
        buf0 = (buf0 << 5) | (buf0 >>> 27);
        buf0 += buf1;
        
        buf3 += workCopy[6] + 0xc040b340 + ((buf0 & buf2) | (buf1 & ~buf2));
        buf3 = (buf3 << 9) | (buf3 >>> 23);
        buf3 += buf0;
        
        buf2 += workCopy[11] + 0x265e5a51 + ((buf3 & buf1) | (buf0 & ~buf1));
        buf2 = (buf2 << 14) | (buf2 >>> 18);
        buf2 += buf3;
        
        buf1 += workCopy[0] + 0xe9b6c7aa + ((buf2 & buf0) | (buf3 & ~buf0));
        buf1 = (buf1 << 20) | (buf1 >>> 12);
        buf1 += buf2;
        
        buf0 += workCopy[5] + 0xd62f105d + ((buf1 & buf3) | (buf2 & ~buf3));
        buf0 = (buf0 << 5) | (buf0 >>> 27);
        buf0 += buf1;
        
        buf3 += workCopy[10] + 0x02441453 + ((buf0 & buf2) | (buf1 & ~buf2));
        buf3 = (buf3 << 9) | (buf3 >>> 23);
        buf3 += buf0;
        
        buf2 += workCopy[15] + 0xd8a1e681 + ((buf3 & buf1) | (buf0 & ~buf1));
        buf2 = (buf2 << 14) | (buf2 >>> 18);
        buf2 += buf3;
        
        buf1 += workCopy[4] + 0xe7d3fbc8 + ((buf2 & buf0) | (buf3 & ~buf0));
        buf1 = (buf1 << 20) | (buf1 >>> 12);
        buf1 += buf2;
        
        buf0 += workCopy[9] + 0x21e1cde6 + ((buf1 & buf3) | (buf2 & ~buf3));
        buf0 = (buf0 << 5) | (buf0 >>> 27);
        buf0 += buf1;
        
        buf3 += workCopy[14] + 0xc33707d6 + ((buf0 & buf2) | (buf1 & ~buf2));
        buf3 = (buf3 << 9) | (buf3 >>> 23);
        buf3 += buf0;
        
        buf2 += workCopy[3] + 0xf4d50d87 + ((buf3 & buf1) | (buf0 & ~buf1));
        buf2 = (buf2 << 14) | (buf2 >>> 18);
        buf2 += buf3;
        
        buf1 += workCopy[8] + 0x455a14ed + ((buf2 & buf0) | (buf3 & ~buf0));
        buf1 = (buf1 << 20) | (buf1 >>> 12);
        buf1 += buf2;
        
        buf0 += workCopy[13] + 0xa9e3e905 + ((buf1 & buf3) | (buf2 & ~buf3));
        buf0 = (buf0 << 5) | (buf0 >>> 27);
        buf0 += buf1;
        
        buf3 += workCopy[2] + 0xfcefa3f8 + ((buf0 & buf2) | (buf1 & ~buf2));
        buf3 = (buf3 << 9) | (buf3 >>> 23);
        buf3 += buf0;
        
        buf2 += workCopy[7] + 0x676f02d9 + ((buf3 & buf1) | (buf0 & ~buf1));
        buf2 = (buf2 << 14) | (buf2 >>> 18);
        buf2 += buf3;
        
        buf1 += workCopy[12] + 0x8d2a4c8a + ((buf2 & buf0) | (buf3 & ~buf0));
        buf1 = (buf1 << 20) | (buf1 >>> 12);
        buf1 += buf2;

        // Round 3
        buf0 += workCopy[5] + 0xfffa3942 + (buf1 ^ buf2 ^ buf3);
        // Round 3 uses b ^ c ^ d, message words at index (5 + 3i) mod 16, e.g. 5, 8, 11, 14, and
        // shifts 4, 11, 16, 23.
        buf0 = (buf0 << 4) | (buf0 >>> 28);
        buf0 += buf1;
        
        buf3 += workCopy[8] + 0x8771f681 + ((buf0 ^ buf1) ^ buf2);
        buf3 = (buf3 << 11) | (buf3 >>> 21);
        buf3 += buf0;
        
        buf2 += workCopy[11] + 0x6d9d6122 + ((buf3 ^ buf0) ^ buf1);
        buf2 = (buf2 << 16) | (buf2 >>> 16);
        buf2 += buf3;
        
        buf1 += workCopy[14] + 0xfde5380c + ((buf2 ^ buf3) ^ buf0);
        buf1 = (buf1 << 23) | (buf1 >>> 9);
        buf1 += buf2;
        
        buf0 += workCopy[1] + 0xa4beea44 + ((buf1 ^ buf2) ^ buf3);
        buf0 = (buf0 << 4) | (buf0 >>> 28);
        buf0 += buf1;
        
        buf3 += workCopy[4] + 0x4bdecfa9 + ((buf0 ^ buf1) ^ buf2);
        buf3 = (buf3 << 11) | (buf3 >>> 21);
        buf3 += buf0;
        
        buf2 += workCopy[7] + 0xf6bb4b60 + ((buf3 ^ buf0) ^ buf1);
        buf2 = (buf2 << 16) | (buf2 >>> 16);
        buf2 += buf3;
        
        buf1 += workCopy[10] + 0xbebfbc70 + ((buf2 ^ buf3) ^ buf0);
        buf1 = (buf1 << 23) | (buf1 >>> 9);
        buf1 += buf2;
        
        buf0 += workCopy[13] + 0x289b7ec6 + ((buf1 ^ buf2) ^ buf3);
        buf0 = (buf0 << 4) | (buf0 >>> 28);
        buf0 += buf1;
        
        buf3 += workCopy[0] + 0xeaa127fa + ((buf0 ^ buf1) ^ buf2);
        buf3 = (buf3 << 11) | (buf3 >>> 21);
        buf3 += buf0;
        
        buf2 += workCopy[3] + 0xd4ef3085 + ((buf3 ^ buf0) ^ buf1);
        buf2 = (buf2 << 16) | (buf2 >>> 16);
        buf2 += buf3;
        
        buf1 += workCopy[6] + 0x04881d05 + ((buf2 ^ buf3) ^ buf0);
        buf1 = (buf1 << 23) | (buf1 >>> 9);
        buf1 += buf2;
        
        buf0 += workCopy[9] + 0xd9d4d039 + ((buf1 ^ buf2) ^ buf3);
        buf0 = (buf0 << 4) | (buf0 >>> 28);
        buf0 += buf1;
        
        buf3 += workCopy[12] + 0xe6db99e5 + ((buf0 ^ buf1) ^ buf2);
        buf3 = (buf3 << 11) | (buf3 >>> 21);
        buf3 += buf0;
        
        buf2 += workCopy[15] + 0x1fa27cf8 + ((buf3 ^ buf0) ^ buf1);
        buf2 = (buf2 << 16) | (buf2 >>> 16);
        buf2 += buf3;
        
        buf1 += workCopy[2] + 0xc4ac5665 + ((buf2 ^ buf3) ^ buf0);
        buf1 = (buf1 << 23) | (buf1 >>> 9);
        buf1 += buf2;

        // Round 4
        buf0 += workCopy[0] + 0xf4292244 + (buf2 ^ (buf1 | ~buf3));
        // Round 4 uses c ^ (b | ~d), message words at index 7i mod 16, e.g. 0, 7, 14, 5, and
        // shifts 6, 10, 15, 21.
        buf0 = (buf0 << 6) | (buf0 >>> 26);
        buf0 += buf1;
        
        buf3 += workCopy[7] + 0x432aff97 + (buf1 ^ (buf0 | ~buf2));
        buf3 = (buf3 << 10) | (buf3 >>> 22);
        buf3 += buf0;
        
        buf2 += workCopy[14] + 0xab9423a7 + (buf0 ^ (buf3 | ~buf1));
        buf2 = (buf2 << 15) | (buf2 >>> 17);
        buf2 += buf3;
        
        buf1 += workCopy[5] + 0xfc93a039 + (buf3 ^ (buf2 | ~buf0));
        buf1 = (buf1 << 21) | (buf1 >>> 11);
        buf1 += buf2;
        
        buf0 += workCopy[12] + 0x655b59c3 + (buf2 ^ (buf1 | ~buf3));
        buf0 = (buf0 << 6) | (buf0 >>> 26);
        buf0 += buf1;
        
        buf3 += workCopy[3] + 0x8f0ccc92 + (buf1 ^ (buf0 | ~buf2));
        buf3 = (buf3 << 10) | (buf3 >>> 22);
        buf3 += buf0;
        
        buf2 += workCopy[10] + 0xffeff47d + (buf0 ^ (buf3 | ~buf1));
        buf2 = (buf2 << 15) | (buf2 >>> 17);
        buf2 += buf3;
        
        buf1 += workCopy[1] + 0x85845dd1 + (buf3 ^ (buf2 | ~buf0));
        buf1 = (buf1 << 21) | (buf1 >>> 11);
        buf1 += buf2;
        
        buf0 += workCopy[8] + 0x6fa87e4f + (buf2 ^ (buf1 | ~buf3));
        buf0 = (buf0 << 6) | (buf0 >>> 26);
        buf0 += buf1;
        
        buf3 += workCopy[15] + 0xfe2ce6e0 + (buf1 ^ (buf0 | ~buf2));
        buf3 = (buf3 << 10) | (buf3 >>> 22);
        buf3 += buf0;
        
        buf2 += workCopy[6] + 0xa3014314 + (buf0 ^ (buf3 | ~buf1));
        buf2 = (buf2 << 15) | (buf2 >>> 17);
        buf2 += buf3;
        
        buf1 += workCopy[13] + 0x4e0811a1 + (buf3 ^ (buf2 | ~buf0));
        buf1 = (buf1 << 21) | (buf1 >>> 11);
        buf1 += buf2;
        
        buf0 += workCopy[4] + 0xf7537e82 + (buf2 ^ (buf1 | ~buf3));
        buf0 = (buf0 << 6) | (buf0 >>> 26);
        buf0 += buf1;
        
        buf3 += workCopy[11] + 0xbd3af235 + (buf1 ^ (buf0 | ~buf2));
        buf3 = (buf3 << 10) | (buf3 >>> 22);
        buf3 += buf0;
        
        buf2 += workCopy[2] + 0x2ad7d2bb + (buf0 ^ (buf3 | ~buf1));
        buf2 = (buf2 << 15) | (buf2 >>> 17);
        buf2 += buf3;
        
        buf1 += workCopy[9] + 0xeb86d391 + (buf3 ^ (buf2 | ~buf0));
        buf1 = (buf1 << 21) | (buf1 >>> 11);
        buf1 += buf2;

        // The block's result is added to the chaining words it started from, so every block
        // depends on all earlier blocks.
        state.words[0] = buf0 + state.words[0];
        state.words[1] = buf1 + state.words[1];
        state.words[2] = buf2 + state.words[2];
        state.words[3] = buf3 + state.words[3];
    }

    /**
     * Update digest with some bytes from an input buffer. The input buffer might come from
     * the client or it might come from padding. Whole 64-byte chunks are hashed here, and the 
     * remainder will go to the temporary storage, current.buffer.
     *
     * @param current The digest state to update.
     * @param input A subset of some input buffer. It may come from padding.
     * @param length Number of bytes from input buffer to consume.
     */
    private synchronized void updateState(DigestState current, byte[] input, int length) {
        // Index in input of the first byte not yet hashed or buffered.
        int destPos = 0;

        // Any new input makes an earlier digest() result out of date.
        cachedDigest = null;
        // Clamping means a length past the array's end consumes only the bytes the array holds.
        if (length > input.length) {
            length = input.length;
        }

        // Bytes already waiting in the buffer, taken from the count before this call's bytes are
        // added; e.g. a count of 70 gives pos 6.
        int pos = (int) (current.count & 0x3f);
        current.count += length;

        // Bytes still needed to fill the buffer to one 64-byte block.
        int left = 64 - pos;
        
        // Block processing runs only when this call's input fills the buffer at least once;
        // shorter input is only appended to the buffer.
        if (length >= left) {
            
            if (nativeAvailable) {
                
                // pos 0 means the buffer is empty, so whole blocks can be read straight from input
                // without copying.
                if (left == 64) {
                    destPos = 0;
                } else {
                    for (int i = 0; i < left; i++) {
                        current.buffer[pos + i] = input[i];
                    }
                    this.nativeTransform(current.words, current.buffer, 0, 64);
                    destPos = left;
                }

                // blockEnd is the input index just past the last whole block, e.g. destPos 10 and
                // length 150 give 10 + 128 = 138.
                int blockEnd = (((length - destPos) / 64) << 6) + destPos;
                int remaining = length - destPos;
                // Input is handed to the native transform in pieces of at most 65536 bytes, with
                // whatever is left passed in one final call.
                while (remaining > 65536) {
                    this.nativeTransform(current.words, input, destPos, 65536);
                    remaining -= 65536;
                    destPos += 65536;
                }
                this.nativeTransform(current.words, input, destPos, remaining);
                // Jumping to blockEnd leaves only the bytes past the last whole block for the tail
                // copy.
                destPos = blockEnd;
                
            } else {
                
                // One scratch array serves every block in this call.
                int[] workCopy = new int[16];
                if (left == 64) {
                    destPos = 0;
                } else {
                    for (int i = 0; i < left; i++) {
                        // Tops up the partial buffer from the front of input, hashes it as one
                        // block, then continues from input index left.
                        current.buffer[pos + i] = input[i];
                    }
                    processBlock(current, current.buffer, 0, workCopy);
                    destPos = left;
                }

                // destPos + 63 < length holds only while a full 64 bytes remain; e.g. with pos 10
                // and length 100, the buffer block takes input 0 to 53, no further block fits, and
                // 46 bytes remain.
                for (; destPos + 63 < length; destPos += 64) {
                    processBlock(current, input, destPos, workCopy);
                }
                
            }
            
            // The buffer has been emptied by the block work, so the tail is written from its
            // start.
            pos = 0;
        }

        // Keep the remaining tail bytes in the buffer
        if (destPos < length) {
            // The tail goes at buffer offset pos; after block work pos is 0, otherwise the bytes
            // are appended after those already waiting. Either way, count mod 64 again equals the
            // bytes buffered.
            for (int i = destPos; i < length; i++) {
                current.buffer[pos + i - destPos] = input[i];
            }
        }
    }
    
    /**
     * Update the digest with a user-supplied buffer using only a portion of it.
     */
    public final synchronized void update(byte[] b, int length) {
        // Hashes the first length bytes of b, or all of b when length exceeds its size.
        updateState(state, b, length);
    }

    /**
     * Update the digest with a user-supplied buffer using only a portion of it.
     */
    private synchronized void updateInternal(byte[] b, int length) {
        updateState(state, b, length);
    }
    
    /**
     * Update the digest with a user-supplied buffer.
     */
    public final synchronized void update(byte[] b) {
        // Consumes the whole array.
        update(b, b.length);
    }
    
    /**
     * Update the digest with a user-supplied string.
     */
    public final void updateString(String byteStr) {
        // getBytes() uses the platform's default charset, so the bytes hashed for a given string
        // depend on that charset.
        byte[] asBytes = byteStr.getBytes();
        updateInternal(asBytes, asBytes.length);
    }

    /**
     * Update the digest with a single byte
     */
    public final void updateByte(int singleByte) {
        // The cast keeps only the low 8 bits, e.g. 0x1FF is hashed as the single byte 0xFF.
        updateInternal(new byte[]{(byte) singleByte}, 1);
    }

    /**
     * Convert a word[] representation of MD5 into a byte[] representation.
     */
    private static byte[] wordsToBytes(int[] words, int byteCount) {
        // Writes each word as four little-endian bytes; byteCount is 8 or 16 in this class, so
        // whole words are always used.
        byte[] digestBits = new byte[byteCount];
        for (int w = 0, d = 0; d < digestBits.length; w++, d += 4) {
            digestBits[d    ] = (byte)  words[w];
            digestBits[d + 1] = (byte) (words[w] >>> 8);
            digestBits[d + 2] = (byte) (words[w] >>> 16);
            // A signed shift here gives the same byte as >>>, since the cast keeps only the low 8
            // bits.
            digestBits[d + 3] = (byte) (words[w] >> 24);
        }
        return digestBits;
    }
    
    /**
     * Complete the digest computation and return the 16-byte result. Padding is applied to a
     * copy of the running state, so more input may still follow.
     */
    public final synchronized byte[] digest() {
        // A cached result is reused until an update or reset clears it.
        if (cachedDigest == null) {
            // Make a temporary deep copy of our internal state
            DigestState temp = new DigestState(state);
            
            // Message length in bits, little-endian
            int[] bitCountWords = {(int) (temp.count << 3), (int) (temp.count >> 29)};
            // E.g. 100 bytes of input give 800 bits, 0x320, stored as 20 03 00 00 00 00 00 00.
            byte[] bitCount = wordsToBytes(bitCountWords, 8);
    
            int lastBytes = (int) (temp.count & 0x3f);
            // The pad brings the byte count to 56 mod 64, leaving exactly 8 bytes for the length;
            // e.g. 0 buffered bytes need 56, 56 need 64, 63 need 57. So the pad is always 1 to 64
            // bytes, within the PADDING array.
            int padLength = (lastBytes < 56) ? (56 - lastBytes) : (120 - lastBytes);
            
            // Pad the rest of the buffer
            updateState(temp, PADDING, padLength);
            
            // Append the message length
            updateState(temp, bitCount, bitCount.length);
            
            // After padding and the length, temp holds only whole blocks, so its words are the
            // final hash.
            cachedDigest = temp;
        }
        
        // wordsToBytes builds a new array on each call, so changes to the returned bytes do not
        // touch the cached state.
        return wordsToBytes(cachedDigest.words, 16);
    }

    /**
     * Native block transform used when nativeAvailable is set.
     */
    private native void nativeTransform(int[] words, byte[] b, int offset, int length);
}
