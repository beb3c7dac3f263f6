/*
 * Opens a dex file through DexFile.loadDex, which writes its optimized form into the given output
 * directory under a name ending in .dex. findClass resolves a class by reflectively calling one of
 * up to three DexFile loader methods. It remembers which method last worked and tries that one
 * first. Listing entries, toString and close all pass straight through to the same DexFile.
 */
package app.depot.storage;

import dalvik.system.DexFile;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.List;

/**
 * Handle the cache and lookup for a DexFile.
 */
final class DexClassFinder extends DexExtractor {
    
    private final DexFile dexFile;
    
    /**
     * Index into loaders of the method that last returned a class; threads share it and read or
     * write it only while holding this object's lock.
     */
    private int lastLoaderIndex = 0;

    DexClassFinder(File sourcePath, File outputPath) throws IOException {
        String sourceName = sourcePath.getPath();
        
        // The output name is taken from the source's file name only, without its directory; its
        // extension is replaced, e.g. "base.apk" becomes "base.dex", "a.b.jar" becomes "a.b.dex"
        // (last dot), and "classes" becomes "classes.dex".
        String outputName = sourcePath.getName();
        
        // The optimized output file gets a .dex extension.
        if (!outputName.endsWith(".dex")) {
            
            int dotIndex = outputName.lastIndexOf("."); 
            if (dotIndex < 0) {
                outputName = outputName + ".dex";
            } else {
                // Capacity dotIndex + 4 is exactly the stem plus the four characters of ".dex".
                outputName = new StringBuilder(dotIndex + 4)
                        .append(outputName, 0, dotIndex)
                        .append(".dex")
                        .toString();
            }
        }
        
        String outputFullPath = new File(outputPath, outputName).getPath();

        // Flags 0 asks for no special options; an IOException from the load leaves the object
        // unconstructed.
        dexFile = DexFile.loadDex(sourceName, outputFullPath, 0);
    }
    
    /*
     * Tries the loader method that worked last time first, then each DexFile
     * loader method in turn. Failures are collected in 'error' when it is given.
     */
    @Override
    public final Class findClass(ClassLoader loader, String dotForm, List<Throwable> error) {
        Class result;
        int n;
        // Loader indexes 0 and 1 take the slash form and index 2 takes the dot form, e.g. "a.b.C"
        // and "a/b/C".
        String slashForm = dotForm.replace('.', '/');
        int currentLoaderIndex;
        
        // The remembered index is copied under the lock so the rest of the lookup works from one
        // consistent value.
        synchronized(this) {
            currentLoaderIndex = lastLoaderIndex;
        }

        n = currentLoaderIndex;
        result = invokeLoader(n, dexFile, loader, dotForm, slashForm, error);
        // If the remembered method returns null, every index is tried from 0 in order until one
        // returns a class; n follows the index that produced it.
        for (int i = 0; result == null && i < loaders.length; i++) {
            result = invokeLoader(i, dexFile, loader, dotForm, slashForm, error);
            n = i;
        }
        
        // Only a successful index is stored, so a failed lookup leaves the preference as it was.
        if (null != result) {
            synchronized(this) {
                lastLoaderIndex = n;
            }
        }

        return result;
    }
    
    /**
     * Array order fixes the index that invokeLoader's switch uses for each method's argument list;
     * an entry may be null, and invokeLoader then counts that index as a miss.
     */
    private static final Method[] loaders = {
        ReflectionUtil.findMethodQuietly(DexFile.class, "loadClassBinaryName", String.class, ClassLoader.class, List.class),
        ReflectionUtil.findMethodQuietly(DexFile.class, "loadClassBinaryName", String.class, ClassLoader.class),
        ReflectionUtil.findMethodQuietly(DexFile.class, "loadClass", String.class, ClassLoader.class)
    };
    
    private static Class invokeLoader(int n, DexFile dexFile, ClassLoader loader, String dotForm, String slashForm, List<Throwable> error) {
        Method m = loaders[n];
        if (m == null) {
            return null;
        }
        
        switch(n) {
            case 0:
                try {
                    return (Class)m.invoke(dexFile, slashForm, loader, error);
                } catch (Throwable e) {
                    // Any throwable from the reflective call, including the wrapped exception of a
                    // failed load, is recorded when a list is given and turned into a null result.
                    if (null != error) {
                        error.add(e);
                    }
                    return null;
                }
            case 1:
                try {
                    return (Class)m.invoke(dexFile, slashForm, loader);
                } catch (Throwable e) {
                    if (null != error) {
                        error.add(e);
                    }
                    return null;
                }
            case 2:
                try {
                    return (Class)m.invoke(dexFile, dotForm, loader);
                } catch (Throwable e) {
                    if (null != error) {
                        error.add(e);
                    }
                    return null;
                }
            default:
                return null;
        }
    }
            
    
    @Override
    public final Enumeration<String> entryNames() {
        return dexFile.entries();
    }
    
    @Override
    public final String toString() {
        return dexFile.toString();
    }

    @Override
    public final void close() throws IOException {
        dexFile.close();
    }
    
}
