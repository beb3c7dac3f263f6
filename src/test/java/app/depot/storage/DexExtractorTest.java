/*
 * Tests DexExtractor on real archives built here: small sources are compiled with the system Java
 * compiler, their .class files are zipped, and ShadowDexFile serves them as if they were dex. It
 * covers turning a list of files into extractors, a load that starts with the caller already
 * interrupted, and class lookup including the failure path.
 */
package app.depot.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.Supplier;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DexExtractorTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** Compiles the sources, each "pkg.Name" followed by its code, and zips the classes. */
    private File archive(String name, String... namesAndSources) throws IOException {
        Path src = temp.newFolder(name + "-src").toPath();
        Path classes = temp.newFolder(name + "-classes").toPath();
        List<String> args = new ArrayList<>(List.of("-d", classes.toString()));
        for (int i = 0; i < namesAndSources.length; i += 2) {
            // The dotted name gives the path, p.q.Alpha to p/q/Alpha.java, which javac requires
            // for a public class.
            Path file = src.resolve(namesAndSources[i].replace('.', '/') + ".java");
            Files.createDirectories(file.getParent());
            Files.writeString(file, namesAndSources[i + 1]);
            args.add(file.toString());
        }
        // 0 means every source compiled; on a runtime without a compiler getSystemJavaCompiler
        // gives null and this line throws.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])));
        File archive = new File(temp.getRoot(), name);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(archive));
                Stream<Path> files = Files.walk(classes)) {
            // The method-reference cast lets a Stream feed an enhanced for loop, so readAllBytes
            // can throw IOException without a lambda wrapper.
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                // Entry names are relative to the classes folder, like p/q/Alpha.class.
                out.putNextEntry(new ZipEntry(classes.relativize(file).toString()));
                out.write(Files.readAllBytes(file));
            }
        }
        return archive;
    }

    private File alphaBetaArchive() throws IOException {
        return archive("ab.jar",
                "p.q.Alpha", "package p.q; public class Alpha {}",
                "p.q.Beta", "package p.q; public class Beta implements java.util.function.Supplier<String> {"
                        + " public String get() { return \"beta\"; } }");
    }

    @Test
    public void loadGivesAnExtractorForEachFileInOrder() throws IOException {
        // An empty file named classes.dex, which the load turns into an UnsupportedDexFile.
        File rawDex = temp.newFile("classes.dex");
        File[] files = {
            alphaBetaArchive(), rawDex, new File(temp.getRoot(), "missing.jar"),
            archive("g.zip", "p.r.Gamma", "package p.r; public class Gamma {}")
        };
        // Synchronized because the per-file work may add errors from several executor threads.
        List<Throwable> errors = Collections.synchronizedList(new ArrayList<>());
        DexExtractor[] extractors =
                DexExtractor.loadDexExtractors(files, temp.newFolder("out"), errors);

        // Four files give three extractors: the missing archive yields none but adds one
        // IOException, and the others keep their input order.
        assertEquals(3, extractors.length);
        assertTrue(extractors[0] instanceof DexClassFinder);
        assertTrue(extractors[1] instanceof UnsupportedDexFile);
        assertTrue(extractors[2] instanceof DexClassFinder);
        assertEquals(List.of("p.r.Gamma"), Collections.list(extractors[2].entryNames()));
        assertEquals(1, errors.size());
        assertTrue(errors.get(0) instanceof IOException);
    }

    @Test
    public void interruptedLoadKeepsEachResultAndTheInterrupt() throws Exception {
        File[] files = {alphaBetaArchive(), temp.newFile("classes.dex")};
        // The executor's four threads are held, so the load waits and is interrupted while waiting.
        CountDownLatch release = new CountDownLatch(1);
        // Holds all four pool threads on the latch, so the load's own tasks queue up and the
        // caller must wait for them.
        for (int i = 0; i < 4; i++) {
            DepotManager.getExecutor().submit(() -> { release.await(); return null; });
        }
        Thread caller = Thread.currentThread();
        // Releases the pool only once the caller is parked in WAITING, that is, blocked inside the
        // load.
        new Thread(() -> {
            while (caller.getState() != Thread.State.WAITING) {
                Thread.onSpinWait();
            }
            release.countDown();
        }).start();
        // Interrupted before the load starts, so its first wait sees the interrupt at once;
        // getting both results shows that the load keeps waiting instead of giving up.
        caller.interrupt();
        DexExtractor[] extractors;
        try {
            extractors = DexExtractor.loadDexExtractors(files, temp.newFolder("out"), new ArrayList<>());
        } finally {
            // Thread.interrupted both checks and clears the flag: the load must leave it set, and
            // clearing it keeps the interrupt from leaking into later tests on this thread.
            assertTrue(Thread.interrupted());
        }
        assertEquals(2, extractors.length);
        extractors[0].close();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void findClassLoadsFromTheArchive() throws Exception {
        DexExtractor finder = DexExtractor.createExtractorFor(
                alphaBetaArchive(), temp.newFolder("out"), new ArrayList<>());
        // With the test's loader as parent, Beta's Supplier is the same interface as the one cast
        // to below.
        ClassLoader loader = getClass().getClassLoader();
        List<Throwable> errors = new ArrayList<>();
        try {
            Class<?> beta = finder.findClass(loader, "p.q.Beta", errors);
            assertEquals("beta", ((Supplier<String>) beta.getDeclaredConstructor().newInstance()).get());
            assertTrue(errors.isEmpty());
            assertEquals(List.of("p.q.Alpha", "p.q.Beta"), Collections.list(finder.entryNames()));

            // A missing class gives null, not an exception, and a ClassNotFoundException is added
            // to the list.
            assertNull(finder.findClass(loader, "p.q.Missing", errors));
            assertFalse(errors.isEmpty());
            assertTrue(errors.get(0) instanceof ClassNotFoundException);
            // A null list is allowed; the failure then shows only as the null result.
            assertNull(finder.findClass(loader, "p.q.Missing", null));
        } finally {
            finder.close();
        }
    }
}
