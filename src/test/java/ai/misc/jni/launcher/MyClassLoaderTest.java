/*
 * Tests MyClassLoader both as a class loader and as a compiler file manager. It must read a class
 * name from raw class file bytes, refuse files whose contents name a different class, and list
 * platform, workspace-jar and workspace-folder entries by location, kind and recursion. Each test
 * gets a new loader whose parent is the test's own loader, and setWorkspace is called before any
 * workspace lookup or listing.
 */
package ai.misc.jni.launcher;

import static ai.misc.jni.launcher.LauncherTest.jar;
import static ai.misc.jni.launcher.LauncherTest.javac;
import static ai.misc.jni.launcher.LauncherTest.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.tools.JavaFileObject;
import javax.tools.JavaFileObject.Kind;
import javax.tools.JavaFileManager.Location;
import javax.tools.StandardLocation;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MyClassLoaderTest {

    @TempDir
    Path ws;

    /**
     * JUnit creates a test instance for each method by default, so each test gets its own loader
     * and workspace.
     */
    MyClassLoader loader = new MyClassLoader(getClass().getClassLoader());

    /**
     * Binary names from inferBinaryName go into a sorted set, so comparisons ignore listing order
     * and duplicates.
     */
    Set<String> names(Location location, String packageName, Set<Kind> kinds, boolean recurse) throws IOException {
        Set<String> names = new TreeSet<>();
        for (JavaFileObject file : loader.list(location, packageName, kinds, recurse)) {
            names.add(loader.inferBinaryName(location, file));
        }
        return names;
    }

    @Test
    void classNameIsReadPastEveryConstantKind() throws IOException {
        // These fields put long, double, float, integer, string and invokedynamic constants into
        // the pool, so the reader must skip each kind, including eight-byte entries, to reach the
        // class name.
        javac(ws, "", write(ws.resolve("p/Q.java"), "package p; public class Q { long l = System.nanoTime() + 1234567890123L;"
                + " double d = 2.5 * l; float f = 1.5f * l; int i = 123456789 * (int) l; Runnable r = () -> {}; String s = \"s\" + l; }"));
        try (InputStream in = Files.newInputStream(ws.resolve("p/Q.class"))) {
            assertEquals("p.Q", loader.getClassNameFromStream(in));
        }
        // Four bytes that are not a class file must raise IOException rather than return a wrong
        // name.
        assertThrows(IOException.class, () -> loader.getClassNameFromStream(new ByteArrayInputStream(new byte[] {1, 2, 3, 4})));
    }

    @Test
    void filesThatHoldAnotherClassAreNotFound() throws IOException {
        // The file's path says p.Odd but its source declares Other, so lookup by path alone is not
        // enough.
        write(ws.resolve("src/p/Odd.java"), "package p; class Other { }");
        LauncherTest.dynamicConstantClass(ws.resolve("src/C.class"));
        loader.setWorkspace(List.of(ws.resolve("src").toFile()), List.of());
        assertThrows(ClassNotFoundException.class, () -> loader.loadClass("p.Odd"));
        // C.class sits directly under src and not in a q folder, so nothing matches q.C.
        assertThrows(ClassNotFoundException.class, () -> loader.loadClass("q.C"));
    }

    @Test
    void listsPlatformPackageAndSubpackagesOnlyWhenRecursive() throws IOException {
        Set<String> flat = names(StandardLocation.PLATFORM_CLASS_PATH, "java.util", EnumSet.of(Kind.CLASS), false);
        assertTrue(flat.contains("java.util.Map$Entry"));
        // Without recursion, subpackages such as java.util.concurrent stay out of the list.
        assertFalse(flat.contains("java.util.concurrent.ConcurrentHashMap"));
        assertTrue(names(StandardLocation.PLATFORM_CLASS_PATH, "java.util", EnumSet.of(Kind.CLASS), true)
                .contains("java.util.concurrent.ConcurrentHashMap"));
    }

    @Test
    void listsWorkspaceJarsAndCompiledClassesByLocationAndKind() throws IOException {
        // Empty files are enough, since listing goes by names and paths, not contents.
        write(ws.resolve("src/demo/A.class"), "");
        write(ws.resolve("src/demo/B.java"), "");
        write(ws.resolve("src/demo/sub/C.class"), "");
        write(ws.resolve("jar/demo/J.class"), "");
        jar(ws.resolve("x.jar"), ws.resolve("jar"));
        loader.setWorkspace(List.of(ws.resolve("src").toFile()), List.of(ws.resolve("x.jar").toFile()));
        // Asking for output of demo.M registers it, so CLASS_PATH lists it beside the folder's A
        // and the jar's J.
        loader.getJavaFileForOutput(StandardLocation.CLASS_OUTPUT, "demo.M", Kind.CLASS, null);

        assertEquals(Set.of("demo.A", "demo.J", "demo.M"), names(StandardLocation.CLASS_PATH, "demo", EnumSet.of(Kind.CLASS), false));
        assertEquals(Set.of("demo.A", "demo.J", "demo.M", "demo.sub.C"), names(StandardLocation.CLASS_PATH, "demo", EnumSet.of(Kind.CLASS), true));
        assertEquals(Set.of("demo.B"), names(StandardLocation.SOURCE_PATH, "demo", EnumSet.of(Kind.SOURCE), false));
        // Workspace-folder sources also show under CLASS_PATH when the SOURCE kind is asked for.
        assertEquals(Set.of("demo.B"), names(StandardLocation.CLASS_PATH, "demo", EnumSet.of(Kind.SOURCE), false));
        // CLASS_OUTPUT lists nothing, even after demo.M was registered for output.
        assertEquals(Set.of(), names(StandardLocation.CLASS_OUTPUT, "demo", EnumSet.of(Kind.CLASS), false));
    }
}
