/*
 * Prints three fingerprints of the file named by the first argument, each as lower-case hex: the
 * MD5 and Adler-32 of its bytes, which are read into memory once, and the CRC32 of its zip central
 * directory.
 */
package example;

import app.depot.storage.FormatUtil;
import app.depot.storage.Md5Digest;
import app.depot.storage.MultiDexUtils;

import java.io.File;
import java.io.IOException;

/**
 * Prints what an installer compares to tell whether an archive changed: its MD5, its Adler-32
 * and the CRC32 of its zip central directory.
 */
public final class ArchiveFingerprint {

    public static void main(String[] args) throws IOException {
        File file = new File(args[0]);
        byte[] bytes = MultiDexUtils.readFileBytes(file);

        Md5Digest md5 = new Md5Digest();
        md5.update(bytes);
        StringBuilder hex = new StringBuilder();
        for (byte b : md5.digest()) {
            // As with String.format, %02x prints a negative byte as its unsigned value, so -1
            // gives ff.
            hex.append(FormatUtil.format("%02x", b));
        }

        System.out.println("md5:     " + hex);
        System.out.println("adler32: " + FormatUtil.format("%08x", MultiDexUtils.checksum(bytes)));
        // Throws a ZipException for a file that is not a zip, after the first two lines have
        // already printed.
        System.out.println("zip crc: " + FormatUtil.format("%08x", MultiDexUtils.computeZipCrc(file)));
    }
}
