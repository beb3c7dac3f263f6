/*
 * Checks Md5Digest against a known MD5 value and against the JDK's MessageDigest. The input is fed
 * in pieces that cross the 64-byte block boundary, more input is added after digest(), and
 * updateByte is passed a value above 255.
 */
package app.depot.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Random;

import org.junit.Test;

public class Md5DigestTest {

    /**
     * %032x keeps leading zeros, and signum 1 stops a high first bit from reading as negative.
     */
    private static String hex(byte[] digest) {
        return String.format("%032x", new BigInteger(1, digest));
    }

    private static byte[] jdkMd5(byte[] data, int length) throws Exception {
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        md5.update(data, 0, length);
        return md5.digest();
    }

    @Test
    public void abcGivesTheStandardValue() {
        Md5Digest md5 = new Md5Digest();
        md5.updateString("abc");
        assertEquals("900150983cd24fb0d6963f7d28e17f72", hex(md5.digest()));
    }

    @Test
    public void inputInPiecesAndAfterDigestMatchesTheJdk() throws Exception {
        byte[] data = new byte[5000];
        new Random(7).nextBytes(data);
        Md5Digest md5 = new Md5Digest();
        // Pieces of 1, 63, 66 and 2870 bytes: the first two fill one block exactly and the third
        // leaves 2 bytes pending. A total of 3000 leaves 56 bytes pending, too many for the 9
        // bytes of padding and length to fit in the same block.
        md5.update(new byte[] {data[0]});
        md5.update(Arrays.copyOfRange(data, 1, 64));
        md5.update(Arrays.copyOfRange(data, 64, 130));
        md5.update(Arrays.copyOfRange(data, 130, 3000));
        assertArrayEquals(jdkMd5(data, 3000), md5.digest());

        // More input after digest() gives the new digest, not the cached one.
        md5.update(Arrays.copyOfRange(data, 3000, 5000));
        assertArrayEquals(jdkMd5(data, 5000), md5.digest());
    }

    @Test
    public void updateByteTakesTheLow8Bits() {
        Md5Digest md5 = new Md5Digest();
        // 0x161 keeps only 0x61 after masking to 8 bits, which is the single byte 'a'.
        md5.updateByte(0x161);
        assertEquals("0cc175b9c0f1b6a831c399e269772661", hex(md5.digest()));
    }
}
