/*
 * Builds one DexExtractor per input file by submitting each file as a DexExtractTask to the shared
 * executor, then waiting for the results in submission order and keeping the non-null ones.
 * createExtractorFor picks a numeric kind from the file name (names ending in ".dex" get 101, all
 * others 100), and createDexExtractor maps that kind to a concrete class. Creation failures are
 * appended to the caller's throwables list instead of being thrown, while a task that fails
 * outright aborts the whole load.
 */
package app.depot.storage;

import android.annotation.TargetApi;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/**
 * A closeable dex source that can enumerate its entry names.
 */
@TargetApi(9)
abstract class DexExtractor implements ClassFinder, Closeable {

  public abstract Enumeration<String> entryNames();

  /** load multiple dexes asynchronously, which may be of multiple types */
  static DexExtractor[] loadDexExtractors(File[] dex,
      File destFolder, List<Throwable> throwables) {
    ExecutorService executor = DepotManager.getExecutor();
    List<Future<DexExtractor>> futures = new ArrayList<>();
    for (File dexFile : dex) {
      futures.add(executor.submit(new DexExtractTask(dexFile, destFolder, throwables)));
    }
    List<DexExtractor> extractors = new ArrayList<>();
    boolean interrupted = false;
    // Futures are drained in submission order, so the result array follows the input array even
    // though the tasks run concurrently.
    for (Future<DexExtractor> dexOrJar : futures) {
      while (true) {
        try {
          DexExtractor extractor = dexOrJar.get();
          if (extractor != null) {
            extractors.add(extractor);
          }
          break;
        } catch (InterruptedException e) {
          // An interrupted wait still takes this file's result; the interrupt is restored below.
          interrupted = true;
        } catch (ExecutionException ete) {
          // One failed task aborts the whole load, and the extractors already gathered are
          // dropped.
          throw new RuntimeException(ete);
        }
      }
    }
    // The interrupt is restored only after all waits, because restoring it inside the loop would
    // make the next get() throw again at once and the loop would never end.
    if (interrupted) {
      Thread.currentThread().interrupt();
    }
    return extractors.toArray(new DexExtractor[extractors.size()]);
  }

  /** create a relevant dex extractor for the input file */
  static DexExtractor createExtractorFor(File dex, File dest,
      List<Throwable> throwables) {
    // The suffix test is case-sensitive, so "a.DEX" takes the 100 branch.
    if (dex.getName().endsWith(".dex")){
      try {
        return createDexExtractor(dex, dest, 101);
      } catch (Throwable t) {
        throwables.add(t);
      }
    } else {
      try {
        return createDexExtractor(dex, dest, 100);
      } catch (Throwable t) {
        throwables.add(t);
      }
    }
    // Reached only when creation threw, and that throwable is now in the caller's list.
    return null;
  }

  private static DexExtractor createDexExtractor(File dex, File dest, int type)
      throws IOException {
    DexExtractor extractor;
    switch (type) {
    case 100:
      extractor = new DexClassFinder(dex, dest);
      break;

    case 101:
      extractor = new UnsupportedDexFile();
      break;

    default:
      // Not reachable from createExtractorFor, which passes only 100 or 101.
      throw new IOException("Unsupported dex type");
    }
    return extractor;
  }
}
