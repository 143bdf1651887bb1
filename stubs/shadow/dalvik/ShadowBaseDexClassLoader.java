/*
 * Stand-in for Android's dex loading (dalvik.system.BaseDexClassLoader, so DexClassLoader too) on
 * the Robolectric host, where no dex runs: a Robolectric shadow that defines each class from the
 * .class entry of the loader's jar. Listed in src/test/resources/robolectric.properties.
 */
package shadow.dalvik;

import dalvik.system.BaseDexClassLoader;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Defines each requested class from the matching .class entry in the jars listed in the dex path,
 * where Android's BaseDexClassLoader would load dex code instead.
 */
@Implements(BaseDexClassLoader.class)
public class ShadowBaseDexClassLoader {
    @RealObject
    private BaseDexClassLoader realObject;
    private String dexPath;

    @Implementation
    protected void __constructor__(String dexPath, File optimizedDirectory, String librarySearchPath, ClassLoader parent) {
        this.dexPath = dexPath;
    }

    @Implementation
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        for (String path : dexPath.split(File.pathSeparator)) {
            try (ZipFile zip = new ZipFile(path)) {
                ZipEntry entry = zip.getEntry(name.replace('.', '/') + ".class");
                if (entry == null) continue;
                byte[] bytes;
                try (InputStream in = zip.getInputStream(entry)) {
                    bytes = in.readAllBytes();
                }
                Method define = ClassLoader.class.getDeclaredMethod("defineClass", String.class, byte[].class, int.class, int.class);
                define.setAccessible(true);
                return (Class<?>) define.invoke(realObject, name, bytes, 0, bytes.length);
            } catch (Exception e) {
                throw new ClassNotFoundException(name, e);
            }
        }
        throw new ClassNotFoundException("Didn't find class " + name + " in " + dexPath);
    }
}
