/*
 * Tests MultiDexUtils' static helpers one at a time under Robolectric: the central-directory CRC
 * of a zip, Adler-32, zip validation and its logging, the VM version check, file reading, writing,
 * directory creation and recursive deletion, and two Context helpers. Zips are written here with
 * ZipOutputStream so that each test controls the entry names and the archive comment.
 */
package app.depot.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MultiDexUtilsTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Each entry holds its own name as bytes, so zips with the same names hold the same data; the
     * comment goes into the end record.
     */
    private File zip(String name, String comment, String... entries) throws IOException {
        File file = temp.newFile(name);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (String entry : entries) {
                out.putNextEntry(new ZipEntry(entry));
                out.write(entry.getBytes(StandardCharsets.UTF_8));
            }
            out.setComment(comment);
        }
        return file;
    }

    /**
     * Written through MultiDexUtils.writeBytes, so these tests also depend on writeBytes.
     */
    private File text(String name) throws IOException {
        File file = temp.newFile(name);
        MultiDexUtils.writeBytes("no zip at all, just some text".getBytes(StandardCharsets.UTF_8), file);
        return file;
    }

    @Test
    public void zipCrcCoversTheCentralDirectoryOnly() throws IOException {
        // The same entries with a different comment give the same CRC, so the comment lies outside
        // the checked range; changing one entry name changes the CRC.
        long crc = MultiDexUtils.computeZipCrc(zip("a.zip", "first", "x.txt", "y.txt"));
        assertEquals(crc, MultiDexUtils.computeZipCrc(zip("b.zip", "another comment", "x.txt", "y.txt")));
        assertNotEquals(crc, MultiDexUtils.computeZipCrc(zip("c.zip", "first", "x.txt", "z.txt")));
        // Plain text has no end-of-central-directory record, and that surfaces as a ZipException.
        assertThrows(ZipException.class, () -> MultiDexUtils.computeZipCrc(text("d.txt")));
    }

    @Test
    public void adler32OfWikipedia() {
        // Worked example: the bytes of Wikipedia sum to 919, so a = 920 (0x398); the running
        // values of a sum to b = 4582 (0x11E6); the result is b << 16 | a.
        assertEquals(0x11E60398L, MultiDexUtils.checksum("Wikipedia".getBytes(StandardCharsets.US_ASCII)));
    }

    @Test
    public void isValidZipAcceptsOnlyZips() throws IOException {
        assertTrue(MultiDexUtils.isValidZip(zip("a.zip", null, "x.txt")));
        assertFalse(MultiDexUtils.isValidZip(text("b.txt")));
        assertFalse(MultiDexUtils.isValidZip(new File(temp.getRoot(), "missing.zip")));
        // Three calls produce two entries under the tag test_fuse; the count is exact, so adding
        // or dropping a log line there breaks this test.
        assertEquals(2, ShadowLog.getLogsForTag("test_fuse").size());
    }

    @Test
    public void vmVersionFromTwoPointOne() {
        // java.vm.version is global, so it is restored in finally for other tests.
        String saved = System.getProperty("java.vm.version");
        try {
            String[] supported = {"2.1.0", "3.0"};
            for (String version : supported) {
                System.setProperty("java.vm.version", version);
                assertTrue(version, MultiDexUtils.isVmSupportedVersion());
            }
            // 17.0.15+6-Debian fails although 17 exceeds 2, so the check needs more than a larger
            // leading number.
            String[] unsupported = {"2.0.0", "17.0.15+6-Debian"};
            for (String version : unsupported) {
                System.setProperty("java.vm.version", version);
                assertFalse(version, MultiDexUtils.isVmSupportedVersion());
            }
        } finally {
            System.setProperty("java.vm.version", saved);
        }
    }

    @Test
    public void fileHelpers() throws IOException {
        // The values 0 and -1 check that every byte, sign bit included, round-trips unchanged.
        byte[] bytes = {1, 2, 3, 0, -1};
        File file = temp.newFile("bytes");
        MultiDexUtils.writeBytes(bytes, file);
        assertTrue(MultiDexUtils.areEqual(bytes, MultiDexUtils.readFileBytes(file)));

        File nested = new File(temp.getRoot(), "a/b/c");
        MultiDexUtils.mkdirsOrThrow(nested);
        assertTrue(nested.isDirectory());
        // A directory under a regular file can't be made, and that must surface as an IOException.
        assertThrows(IOException.class, () -> MultiDexUtils.mkdirsOrThrow(new File(file, "d")));
    }

    @Test
    public void deleteRecursivelyRemovesALinkButNotItsTarget() throws IOException {
        File kept = temp.newFolder("kept");
        File keptFile = new File(kept, "keep.txt");
        MultiDexUtils.writeBytes(new byte[] {1}, keptFile);
        File tree = temp.newFolder("tree");
        File nested = new File(tree, "x/y");
        MultiDexUtils.mkdirsOrThrow(nested);
        MultiDexUtils.writeBytes(new byte[] {2}, new File(nested, "f.bin"));
        // A link inside the tree that points to a folder outside it.
        Files.createSymbolicLink(new File(tree, "x/link").toPath(), kept.toPath());

        // Returns true, the tree is gone and keep.txt is still there: deletion removes the link
        // without following it.
        assertTrue(MultiDexUtils.deleteRecursively(tree));
        assertFalse(tree.exists());
        assertTrue(keptFile.isFile());
    }

    @Test
    public void appInfoAndBaseContext() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ApplicationInfo info = MultiDexUtils.getAppInfo(context);
        assertEquals(context.getPackageName(), info.packageName);

        // A new Application has no base context until injection sets it to exactly the given one.
        Application bare = new Application();
        MultiDexUtils.injectBaseContext(context, bare);
        assertSame(context, bare.getBaseContext());
    }
}
