/*
 * Stand-in for the device's dex runtime: on a device DexFile's work is done natively, and on
 * Robolectric those natives do nothing. This shadow treats an archive as holding JVM .class
 * files in place of classes.dex, and replaces only the DexFile members that the library reaches.
 */
package app.depot.stubs;

import dalvik.system.DexFile;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(DexFile.class)
public class ShadowDexFile {

    @RealObject
    private DexFile realDexFile;

    /** One class loader over the archive for each parent it is asked with. */
    private final Map<ClassLoader, ClassLoader> archiveLoaders = new HashMap<>();

    @Implementation
    protected static DexFile loadDex(String sourcePathName, String outputPathName, int flags)
            throws IOException {
        // A missing file or one that is no archive fails, as it does on a device.
        new ZipFile(sourcePathName).close();
        return new DexFile(sourcePathName);
    }

    @Implementation
    protected Enumeration<String> entries() {
        List<String> names = new ArrayList<>();
        try (ZipFile zip = new ZipFile(realDexFile.getName())) {
            for (ZipEntry entry : Collections.list(zip.entries())) {
                String name = entry.getName();
                if (name.endsWith(".class")) {
                    names.add(name.substring(0, name.length() - 6).replace('/', '.'));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return Collections.enumeration(names);
    }

    @Implementation
    protected Class loadClassBinaryName(String name, ClassLoader loader,
            List<Throwable> suppressed) {
        try {
            // Here the class is defined by a URLClassLoader kept per parent, so its
            // getClassLoader() is not 'loader' and classes the parent can see win; on a device
            // DexFile defines it in 'loader' from this dex only.
            return archiveLoader(loader).loadClass(name.replace('/', '.'));
        } catch (ClassNotFoundException | NoClassDefFoundError e) {
            if (suppressed != null) {
                suppressed.add(e);
            }
            return null;
        }
    }

    private synchronized ClassLoader archiveLoader(ClassLoader parent) {
        ClassLoader archiveLoader = archiveLoaders.get(parent);
        if (archiveLoader == null) {
            try {
                URL archive = new File(realDexFile.getName()).toURI().toURL();
                archiveLoader = new URLClassLoader(new URL[] {archive}, parent);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            archiveLoaders.put(parent, archiveLoader);
        }
        return archiveLoader;
    }
}
