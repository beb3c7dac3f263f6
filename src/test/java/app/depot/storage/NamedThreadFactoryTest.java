/*
 * Checks that NamedThreadFactory fills its pattern with the next value of a counter that factories
 * may share, and keeps the delegate's name when the pattern is null. Also checks that
 * FormatUtil.format ignores the default locale.
 */
package app.depot.storage;

import static org.junit.Assert.assertEquals;

import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.Test;

public class NamedThreadFactoryTest {

    private static final Runnable NOTHING = () -> { };

    @Test
    public void namesFollowThePatternAndTheSharedCounter() {
        AtomicLong counter = new AtomicLong();
        ThreadFactory delegate = Executors.defaultThreadFactory();
        // One counter serves both factories, so the numbers run 0, 1, 2 across them.
        NamedThreadFactory first = new NamedThreadFactory(delegate, "depot-%d", counter);
        NamedThreadFactory second = new NamedThreadFactory(delegate, "io-%d", counter);
        assertEquals("depot-0", first.newThread(NOTHING).getName());
        assertEquals("io-1", second.newThread(NOTHING).getName());
        assertEquals("depot-2", first.newThread(NOTHING).getName());

        ThreadFactory named = r -> new Thread(r, "kept");
        assertEquals("kept", new NamedThreadFactory(named, null, counter).newThread(NOTHING).getName());
        // Three, not four: the null-pattern thread did not take a number.
        assertEquals(3, counter.get());
    }

    @Test
    public void formatIgnoresTheDefaultLocale() {
        Locale saved = Locale.getDefault();
        // Germany writes 1,5, so that result would mean the default locale leaked in.
        Locale.setDefault(Locale.GERMANY);
        try {
            assertEquals("1.5", FormatUtil.format("%.1f", 1.5));
        } finally {
            Locale.setDefault(saved);
        }
    }
}
