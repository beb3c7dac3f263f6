/*
 * Tests that AppLoaderInfo reads an enabled flag and then a name from a DataReader, and finds a
 * PathClassLoader in its own class's loader chain. Under the normal test loader there is none, so
 * construction fails. The second test defines this package's classes again through a child-first
 * loader whose parent is a PathClassLoader. Those are different classes from the ones the test was
 * compiled against, so the test reaches their constructors and fields by reflection.
 */
package app.depot.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.pm.ApplicationInfo;

import dalvik.system.PathClassLoader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.net.URLClassLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppLoaderInfoTest {

    /**
     * Writes the record as DataOutputStream does, boolean first and then the modified-UTF-8
     * string, which is the order DataReader reads back.
     */
    private static DataInput record(boolean enabled, String name) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBoolean(enabled);
        out.writeUTF(name);
        return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    }

    @Test
    public void withoutAPathClassLoaderTheConstructorFails() throws IOException {
        DataReader reader = new DataReader(record(true, "main"));
        RuntimeException e = assertThrows(RuntimeException.class,
                () -> new AppLoaderInfo(reader, new ApplicationInfo()));
        // Compared exactly, so rewording the message in AppLoaderInfo breaks this test.
        assertEquals("Can not find PathClassLoader.", e.getMessage());
    }

    /** Loads this package's own classes first, and everything else through its parent. */
    private static final class ChildFirstLoader extends URLClassLoader {
        ChildFirstLoader(URL classes, ClassLoader parent) {
            super(new URL[] {classes}, parent);
        }

        @Override
        protected synchronized Class<?> loadClass(String name, boolean resolve)
                throws ClassNotFoundException {
            // Other names, such as android and JUnit classes, come from the parent, so
            // ApplicationInfo is one type on both sides.
            if (!name.startsWith("app.depot.storage.")) {
                return super.loadClass(name, resolve);
            }
            // Reusing a class already defined here avoids a LinkageError from defining the same
            // name twice.
            Class<?> loaded = findLoadedClass(name);
            return loaded != null ? loaded : findClass(name);
        }
    }

    @Test
    public void readsTheRecordAndFindsThePathClassLoaderAbove() throws Exception {
        PathClassLoader pathLoader = new PathClassLoader("", getClass().getClassLoader());
        // target/classes is relative to the working directory, so the test must run from the
        // module root.
        ClassLoader child = new ChildFirstLoader(new File("target/classes").toURI().toURL(), pathLoader);
        // DataReader must come from the child too, because the child's AppLoaderInfo constructor
        // takes the child's DataReader type.
        Class<?> readerType = child.loadClass(DataReader.class.getName());
        Constructor<?> newReader = readerType.getDeclaredConstructor(DataInput.class);
        newReader.setAccessible(true);
        Class<?> infoType = child.loadClass(AppLoaderInfo.class.getName());
        Constructor<?> newInfo = infoType.getDeclaredConstructor(readerType, ApplicationInfo.class);
        newInfo.setAccessible(true);
        ApplicationInfo appInfo = new ApplicationInfo();

        Object info = newInfo.newInstance(newReader.newInstance(record(true, "main")), appInfo);

        assertTrue(infoType.getField("enabled").getBoolean(info));
        assertEquals("main", infoType.getField("name").get(info));
        assertSame(appInfo, infoType.getField("appInfo").get(info));
        assertSame(pathLoader, infoType.getField("pathLoader").get(info));
    }
}
