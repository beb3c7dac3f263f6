/*
 * Creates threads through a wrapped factory and then renames each one with FormatUtil.format
 * applied to the prefix and the next counter value. A null prefix leaves the delegate's name
 * unchanged. Factories given the same AtomicLong take numbers from one shared sequence.
 */
package app.depot.storage;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Wrap a ThreadFactory to apply a String to each Thread's name as it is constructed.
 */
public final class NamedThreadFactory implements ThreadFactory {
    
    private ThreadFactory delegate;
    private String namePrefix;
    private AtomicLong threadCounter;
    
    public NamedThreadFactory(ThreadFactory delegate, String namePrefix, AtomicLong counter) {
        this.delegate = delegate;
        this.namePrefix = namePrefix;
        this.threadCounter = counter;
    }
    
    @Override
    public final Thread newThread(Runnable r) {
        Thread thread = delegate.newThread(r);
        if (namePrefix != null) {
            // getAndIncrement gives the first thread the counter's current value and advances it
            // atomically, so threads created at the same time get different numbers.
            thread.setName(FormatUtil.format(namePrefix, threadCounter.getAndIncrement()));
        }
        return thread;
    }
}
