/*
 * Static file, zip and reflection helpers. computeZipCrc opens an archive,
 * readEndOfCentralDirectory scans back from its end for the End Of Central Directory record to
 * learn the central directory's size and offset, and computeCrc runs CRC32 over exactly that byte
 * range. Deletion runs from deleteRecursively through deleteDirectoryContents, which recurses via
 * directoryConfirmDelete and fileConfirmDelete; a symlinked directory has only its link removed.
 * Many methods pass checked exceptions through rethrowUnchecked, which rethrows the original
 * throwable unwrapped, so callers can see an undeclared IOException.
 */
package app.depot.storage;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Adler32;
import java.util.zip.CRC32;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

@TargetApi(9)
public final class MultiDexUtils {

  private static Charset utf8Charset = Charset.forName("utf-8");

  public static final BufferWriter reporter = new DefaultReporter();

  private static volatile String cachedValue = null;

  /**
   * The CRC covers only the central directory region named by the EOCD record, not the whole file;
   * zip format errors and IOExceptions reach the caller undeclared.
   */
  public static long computeZipCrc(File apk) {
    try {
      RandomAccessFile file = null;
      try {
        file = new RandomAccessFile(apk, "r");
        LongPair locations = readEndOfCentralDirectory(file);
        return computeCrc(file, locations);
      } finally {
        // Runs even when the scan throws, so the descriptor is released on every path.
        closeQuietly(file);
      }
    } catch (Throwable t) {
      throw rethrowUnchecked(t);
    }
  }

  /**
   * A {@link File#lastModified()} wrapper that never returns -1.
   */
  public static long getLastModifiedSafe(File file) {
    long timestampMillis = file.lastModified();
    if (timestampMillis == -1) {
      // -1 is shifted down by one so that callers never see -1.
      return timestampMillis - 1;
    } else {
      return timestampMillis;
    }
  }

  public static boolean isVmSupportedVersion() {
    String vmVersion = System.getProperty("java.vm.version");
    if (vmVersion == null) {
      return false;
    } else {
      // The whole string must match: "2.1.0" gives major 2, minor 1 and true, "2.0" and "1.6.0"
      // give false, "3.0" gives true, and "2.1.0-beta" fails the match and gives false.
      Pattern vmVersionPattern = Pattern.compile("(\\d+)\\.(\\d+)(\\.\\d+)?");
      Matcher matcher = vmVersionPattern.matcher(vmVersion);
      if (!matcher.matches()) {
        return false;
      } else {
        try {
          int majorVersion = Integer.parseInt(matcher.group(1));
          int minVersion = Integer.parseInt(matcher.group(2));
          if (majorVersion > 2 || majorVersion == 2 && minVersion > 0) {
            return true;
          }
        } catch (NumberFormatException e) {
          // Reached when a digit group is too large for an int.
          return false;
        }
      }
    }
    return false;
  }

  public static boolean isValidZip(File file) {
    try {
      // Opening the archive is the validity test; if closing it then fails, the file is still
      // reported as invalid.
      ZipFile zipFile = new ZipFile(file);
      try {
        zipFile.close();
        return true;
      } catch (IOException e) {
        Log.w("test_fuse", "Failed to close zip file: " + file.getAbsolutePath());
      }
    } catch (ZipException e) {
      Log.w("test_fuse", "File " + file.getAbsolutePath() + " is not a valid zip file.", e);
    } catch (IOException e) {
      Log.w("test_fuse", "Got an IOException trying to open zip file: " + file.getAbsolutePath(), e);
    }
    return false;
  }

  public static long checksum(byte[] buffer) {
    // Covers the whole buffer; a null buffer throws NullPointerException.
    Adler32 checkSum = new Adler32();
    checkSum.update(buffer, 0, buffer.length);
    return checkSum.getValue();
  }

  public static String toUtf8String(byte[] bytes) {
    return bytes == null ? null : new String(bytes, utf8Charset);
  }

  /**
   * delete the input directory (recursively) or file.
   */
  public static boolean deleteRecursively(File file) {
    if (file == null) {
      return false;
    }
    // Errors while emptying a directory are swallowed; the delete below then fails if anything
    // remains, so the result tells only whether the top file itself is gone.
    try {
      if (file.isDirectory()) {
        deleteDirectoryContents(file);
      }
    } catch (Exception e) {
      // ignore
    }
    boolean ok;
    try {
      ok = file.delete();
    } catch (Exception e) {
      ok = false;
    }
    return ok;
  }

  public static void deleteFiles(File[] subfiles) {
    for (File partDexZip : subfiles) {
      // Each delete's result is ignored, so files that cannot be removed are skipped silently.
      partDexZip.delete();
    }
  }

  static void injectBaseContext(Context baseContext, Application application) {
    // A failed lookup or access is ignored, leaving the application without the context, while an
    // exception thrown by attachBaseContext itself is wrapped and thrown.
    try {
      Method attachBaseContextMethod = Reflection.findMethodOn(application,
          "attachBaseContext", Context.class);
      attachBaseContextMethod.invoke(application, baseContext);
    } catch (NoSuchMethodException | IllegalAccessException ignored) {
    } catch (InvocationTargetException e) {
      throw new RuntimeException(e);
    }
  }

  public static void mkdirsOrThrow(File directory) {
    try {
      // The mkdirs result is ignored because it is also false for a directory that already exists;
      // the isDirectory check covers both cases.
      directory.mkdirs();
      if (!directory.isDirectory()) {
        throw new IOException("Failed to create directory " + directory.getPath());
      }
    } catch (Throwable t) {
      throw rethrowUnchecked(t);
    }
  }

  public static ApplicationInfo getAppInfo(Context context) throws
      PackageManager.NameNotFoundException {
    PackageManager pm;
    String packageName;
    // A null manager, a null package name or a RuntimeException from the context gives null; only
    // NameNotFoundException from the lookup reaches the caller.
    try {
      pm = context.getPackageManager();
      packageName = context.getPackageName();
      if (pm == null || packageName == null) {
        return null;
      }
    } catch (RuntimeException e) {
      return null;
    }
    return pm.getApplicationInfo(
        packageName, PackageManager.GET_META_DATA);
  }

  /** closes quietly. */
  public static void closeQuietly(Closeable closeable) {
    try {
      if (closeable != null) {
        closeable.close();
      }
    } catch (IOException ignore) {
    }
  }

  /** closes quietly. */
  public static void closeZipQuietly(ZipFile zip) {
    try {
      if (zip != null) {
        zip.close();
      }
    } catch (IOException ignore) {
    }
  }

  /** returns whether the file exists and is readable. */
  public static boolean isReadableFile(File file) {
    return (file != null && file.exists()) && file.isFile() && file.canRead();
  }

  public static void writeBytes(byte[] bytes, File target) {
    try {
      FileOutputStream fos = null;
      try {
        fos = new FileOutputStream(target);
        fos.write(bytes);
        fos.flush();
        // sync forces the bytes to the storage device before returning, so the written content
        // does not stay only in buffers.
        fos.getFD().sync();
      } finally {
        closeQuietly(fos);
      }
    } catch (Throwable t) {
      throw rethrowUnchecked(t);
    }
  }

  public static byte[] readFileBytes(File file) throws IOException {
    ByteArrayOutputStream bao = null;
    InputStream input = null;
    try {
      input = new BufferedInputStream(new FileInputStream(file));
      bao = new ByteArrayOutputStream();
      byte[] buffer = new byte[16 * 1024];
      int numRead;
      while ((numRead = input.read(buffer)) >= 0) {
        bao.write(buffer, 0, numRead);
      }
      return bao.toByteArray();
    } finally {
      closeQuietly(input);
      closeQuietly(bao);
    }
  }

  /** returns whether both arrays are non-null and hold the same bytes. */
  public static boolean areEqual(byte[] bytes1, byte[] bytes2) {
    // Two null arrays give false, not true.
    if (bytes1 == null || bytes2 == null || bytes1.length != bytes2.length) {
      return false;
    }
    for (int i = 0; i < bytes1.length; i++) {
      if (bytes1[i] != bytes2[i]) {
        return false;
      }
    }
    return true;
  }

  /** throws the given throwable without declaring it. */
  private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {
    // The cast is erased, so the original exception propagates unchanged; the RuntimeException
    // return type lets callers write "throw rethrowUnchecked(t)" so the compiler sees that path
    // end.
    throw (T) t;
  }

  /**
   * delete the contents of the directory.
   */
  private static void deleteDirectoryContents(File directory) {
    try {
      if (!directory.exists()) {
        String message = directory + " does not exist";
        throw new IllegalArgumentException(message);
      }
      if (!directory.isDirectory()) {
        String message = directory + " is not a directory";
        throw new IllegalArgumentException(message);
      }
      File[] files = directory.listFiles();
      if (files == null) {
        throw new IOException("Failed to list contents of " + directory);
      }
      IOException exception = null;
      for (File file : files) {
        try {
          if (file.isDirectory()) {
            directoryConfirmDelete(file);
          } else {
            fileConfirmDelete(file);
          }
        } catch (IOException ioe) {
          // remember the last exception but continue deleting
          exception = ioe;
        }
      }
      // Children that failed with an IOException do not stop the others from being deleted, and
      // only the last such failure is thrown.
      if (null != exception) {
        throw exception;
      }
    } catch (Throwable t) {
      throw rethrowUnchecked(t);
    }
  }

  /**
   * A missing directory counts as already deleted.
   */
  private static void directoryConfirmDelete(File file) throws IOException {
    if (!file.exists()) {
      return;
    }
    boolean isSymlink;
    if (file == null) {
      throw new NullPointerException("File must not be null");
    } else {
      // Only the parent is resolved canonically, so the canonical and absolute forms differ just
      // when the last component is a link: for /data/x/link pointing to /data/y, the canonical
      // /data/y differs from /data/x/link, its contents are not entered, and only the link is
      // deleted.
      File fileInCanonicalParent;
      if (file.getParent() == null) {
        fileInCanonicalParent = file;
      } else {
        File canonicalParent = file.getParentFile().getCanonicalFile();
        fileInCanonicalParent = new File(canonicalParent, file.getName());
      }
      isSymlink = !fileInCanonicalParent.getCanonicalFile()
          .equals(fileInCanonicalParent.getAbsoluteFile());
    }
    if (!isSymlink) {
      boolean listedInParent = false;
      if (!file.exists()) {
        File canonicalFile = file.getCanonicalFile();
        File parentFile = canonicalFile.getParentFile();
        if (parentFile != null && parentFile.exists()) {
          File[] matches = parentFile.listFiles(new ExactFileFilter(canonicalFile));
          listedInParent = (matches != null) && matches.length > 0;
        }
      }
      // Contents are entered only for a real directory whose canonical name did not turn up in its
      // parent's listing after it vanished.
      if (!listedInParent) {
        deleteDirectoryContents(file);
      }
    }
    if (!file.delete()) {
      String message =
          "Unable to delete directory " + file + ".";
      throw new IOException(message);
    }
  }

  /**
   * delete file.
   * @param file file to be deleted
   */
  private static void fileConfirmDelete(File file) throws IOException {
    // Existence is recorded before deleting so that a missing file (FileNotFoundException) can be
    // told apart from one that could not be removed.
    boolean fileExisted = file.exists();
    if (!file.delete()) {
      if (!fileExisted) {
        throw new FileNotFoundException("File does not exist: " + file);
      }
      throw new IOException("Unable to delete file: " + file);
    }
  }

  public static byte[] longToBytes(long v) {
    // Big-endian, most significant byte first: 258 gives seven bytes 0,0,0,0,0,0,1 followed by 2.
    return new byte[]{(byte) (v >>> 56), (byte) (v >>> 48), (byte) (v >>> 40),
        (byte) (v >>> 32), (byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8),
        (byte) v};
  }

  private static long computeCrc(RandomAccessFile file, LongPair locations) {
    try {
      CRC32 crc = new CRC32();
      // The field named end holds the central directory's size, so this counts bytes to read from
      // start rather than marking an end offset.
      long bytesLeft = locations.end;
      file.seek(locations.start);

      // Reads at most 16 KiB per pass and never beyond the region: a 40,000-byte directory is read
      // as 16384, 16384 and 7232 bytes, then bytesLeft reaches 0; an early end of file stops with
      // a partial CRC.
      int readSize =
          (int) Math.min(16384L, bytesLeft);
      byte[] buffer = new byte[16384];

      int length = file.read(buffer, 0, readSize);
      while (length != -1) {
        crc.update(buffer, 0, length);
        bytesLeft -= length;
        if (bytesLeft == 0) {
          break;
        }
        readSize =
            (int) Math.min(16384L, bytesLeft);
        length = file.read(buffer, 0, readSize);
      }
      return crc.getValue();
    } catch (Throwable t) {
      throw rethrowUnchecked(t);
    }
  }

  /**
   * Reads the End Of Central Directory location within the passed file.
   *
   * @param file Random access file descriptor for input file.
   * @return the size and the start offset of the central directory.
   * @throws ZipException If the End of Central Directory cannot be found.
   */
  private static LongPair readEndOfCentralDirectory(RandomAccessFile file)
      throws ZipException {
    try {
      // ENDHDR is the fixed size of the EOCD record, so the scan starts at the last offset where a
      // whole record fits and moves back one byte at a time.
      long scanOffset = file.length() - ZipFile.ENDHDR;
      if (scanOffset < 0) {
        throw new ZipException("File too short to be a zip file: " + file.length());
      }

      // A trailing archive comment is at most 65535 bytes, so the search window is bounded; for a
      // 1,000-byte file the scan runs from 978 down to 0.
      long stopOffset = scanOffset - 65536L;
      if (stopOffset < 0) {
        stopOffset = 0;
      }

      // readInt reads big-endian while zip fields are little-endian, so the signature is
      // byte-reversed for comparison, and the values read below are reversed back.
      int REVERSE_ENDSIG = Integer.reverseBytes((int) ZipFile.ENDSIG);

      while (true) {
        file.seek(scanOffset);
        if (file.readInt() == REVERSE_ENDSIG) {
          break;
        }
        scanOffset--;
        if (scanOffset < stopOffset) {
          throw new ZipException("End Of Central Directory signature not found");
        }
      }
      // The signature bytes have already been read.

      // Pull out the information we need.
      file.skipBytes(2); // diskNumber
      file.skipBytes(2); // diskWithCentralDir
      file.skipBytes(2); // numEntries
      file.skipBytes(2); // totalNumEntries
      LongPair locations = new LongPair();
      // The central directory size comes before its offset in the record; masking with 0xFFFFFFFFL
      // keeps values of 2 GiB or more positive instead of sign-extended.
      locations.end = Integer.reverseBytes(file.readInt()) & 0xFFFFFFFFL;
      locations.start = Integer.reverseBytes(file.readInt()) & 0xFFFFFFFFL;
      return locations;
    } catch (Throwable t) {
      throw rethrowUnchecked(t);
    }
  }
}
