package app.depot.storage;

import android.content.pm.ApplicationInfo;

import dalvik.system.PathClassLoader;

public final class AppLoaderInfo {
    public final boolean enabled;
    
    public final String name;
    
    public final ApplicationInfo appInfo;
    
    /** The first PathClassLoader found above this code's class loader. */
    public final PathClassLoader pathLoader;
    
    AppLoaderInfo(DataReader in, ApplicationInfo appInfo) {
        // Fields are read in this order, enabled and then name, and the data must have been
        // written in the same order.
        this.enabled = in.readBoolean();
        this.name = in.readUTF();
        this.appInfo = appInfo;
        this.pathLoader = findPathClassLoader();
    }
    
    /**
     * Walk up the parent chain from this code's class loader to the first
     * PathClassLoader.
     */
    private static PathClassLoader findPathClassLoader() {
        // The search starts at ContextHolder's loader, not at the thread's context loader.
        ClassLoader rootLoader = ContextHolder.class.getClassLoader();
        
        for (ClassLoader cl = rootLoader; cl != null; cl = cl.getParent()) {
            if (cl instanceof PathClassLoader) {
                return (PathClassLoader) cl;
            }
        }
        
        // With no PathClassLoader in the chain, the constructor fails.
        throw new RuntimeException("Can not find PathClassLoader.");
    }
}
