/*
 * Tests Launcher end to end: each case writes sources, class files or jars into a fresh temporary
 * directory, calls Launcher.launch with the file to run and its arguments, then checks the
 * returned status and, where caught, standard error. The helpers compile with the system Java
 * compiler and pack with the jar tool, and both assert exit code 0, so a broken fixture fails
 * before the launcher runs. The launch helper swaps System.err around a single call and always
 * restores it. The last tests call PackageFilter and Launcher.walk directly.
 */
package ai.misc.jni.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LauncherTest {

    /**
     * A new directory for each test, so fixture files from one test never reach another.
     */
    @TempDir
    Path ws;

    /**
     * Parent folders are created first, so nested paths such as src/demo/Hello.java take one call;
     * the written path is returned so it can be passed straight to javac or launch.
     */
    static Path write(Path file, String text) throws IOException {
        Files.createDirectories(file.getParent());
        return Files.writeString(file, text);
    }

    /** Compiles one source into the directory out, against the class path cp. */
    static void javac(Path out, String cp, Path source) {
        // A nonzero compiler result means the fixture source itself is broken, so the test stops
        // here instead of blaming the launcher.
        assertEquals(0, javax.tools.ToolProvider.getSystemJavaCompiler().run(null, null, null,
                "-d", out.toString(), "-cp", cp, source.toString()));
    }

    /** Packs the directory classes into the jar file. */
    static void jar(Path jar, Path classes) throws IOException {
        Files.createDirectories(jar.getParent());
        // "-C classes ." puts the directory's contents at the jar root, so lib/X.class keeps its
        // package path inside the jar.
        assertEquals(0, java.util.spi.ToolProvider.findFirst("jar").get().run(System.out, System.err,
                "cf", jar.toString(), "-C", classes.toString(), "."));
    }

    /** Writes lib.X, whose n() gives 5, into ws/src/lib/x.jar, two levels below the root ws/src. */
    Path libJar() throws IOException {
        // The class is compiled into ws/jar, outside ws/src, so the launcher can reach it only
        // through the jar and never as a loose class file beside the sources.
        javac(ws.resolve("jar"), "", write(ws.resolve("jsrc/lib/X.java"),
                "package lib; public class X { public static int n() { return 5; } }"));
        jar(ws.resolve("src/lib/x.jar"), ws.resolve("jar"));
        return ws.resolve("src/lib/x.jar");
    }

    /** Compiles a class of the default package into ws and gives its class file. */
    Path compiled(String name, String body) throws IOException {
        // The source has no package and sits directly in ws, so the compiled class lands at
        // ws/name.class.
        javac(ws, "", write(ws.resolve(name + ".java"), "public class " + name + " { " + body + " }"));
        return ws.resolve(name + ".class");
    }

    /** Writes a class file whose first constant is a dynamic constant (tag 17). */
    static Path dynamicConstantClass(Path file) throws IOException {
        Files.createDirectories(file.getParent());
        return Files.write(file, new byte[] {(byte) 0xCA, (byte) 0xFE, (byte) 0xBA, (byte) 0xBE, 0, 0, 0, 61, 0, 3, 17, 0, 0, 0, 0, 1, 0, 1, 'C'});
    }

    /** Runs launch with standard error caught into err. */
    static int launch(ByteArrayOutputStream err, Object... args) {
        // Saved before the swap so the finally block can restore it even when launch throws;
        // otherwise later tests would write into a dropped buffer.
        PrintStream old = System.err;
        // Autoflush makes each printed line reach err before the assertions read it.
        System.setErr(new PrintStream(err, true));
        try {
            String[] strings = new String[args.length];
            // Each argument becomes text through toString, so callers may mix Path and String
            // values.
            for (int i = 0; i < args.length; i++) strings[i] = args[i].toString();
            return Launcher.launch(strings);
        } finally {
            System.setErr(old);
        }
    }

    @Test
    void launchesSourceWithWorkspaceJarAndJdkClasses() throws IOException {
        libJar();
        write(ws.resolve("src/demo/Util.java"), "package demo; class Util { static int twice(int n) { return 2 * n; } }");
        Path hello = write(ws.resolve("src/demo/Hello.java"), "package demo; import java.util.*;\n"
                + "public class Hello { public static Integer main(String[] a) {"
                + " List<String> l = new ArrayList<>(Arrays.asList(a)); return Util.twice(l.size()) + lib.X.n(); } }");
        // Two arguments give a list of size 2, Util.twice makes 4, and lib.X.n() adds 5, so main
        // returns 9. This shows that the sibling source, the jar two levels below ws/src and
        // java.util all resolve, and that an Integer result becomes the status.
        assertEquals(9, Launcher.launch(new String[] {hello.toString(), "a", "b"}));
    }

    @Test
    void reportsCompileErrorOfSource() throws IOException {
        Path bad = write(ws.resolve("src/demo/Bad.java"), "package demo; public class Bad { public static void main(String[] a) { int x = \"s\"; } }");
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        // Status 1 marks a compile failure, with the compiler's message on standard error.
        assertEquals(1, launch(err, bad));
        assertTrue(err.toString().contains("incompatible types"), err.toString());
    }

    @Test
    void launchesClassFileWithJarBelowPackageRoot() throws IOException {
        Path jar = libJar();
        javac(ws.resolve("src"), jar.toString(), write(ws.resolve("src/demo/Tool.java"),
                "package demo; public class Tool { public static int main(String[] a) { return lib.X.n() + a.length; } }"));
        // Tool sits in ws/src/demo, matching its package, and returns 5 from the jar plus 2
        // arguments, giving 7.
        assertEquals(7, Launcher.launch(new String[] {ws.resolve("src/demo/Tool.class").toString(), "a", "b"}));

        // A directory that does not match the package drops the root, so the jar is not reached.
        Path moved = Files.createDirectories(ws.resolve("src/wrong")).resolve("Tool.class");
        Files.copy(ws.resolve("src/demo/Tool.class"), moved);
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        // -1 is the status when the launched code throws, here NoClassDefFoundError.
        assertEquals(-1, launch(err, moved));
        assertTrue(err.toString().contains("NoClassDefFoundError: lib/X"), err.toString());
    }

    @Test
    void choosesMainFormInOrderAndReturnsNumberAsStatus() throws IOException {
        // The (String, String[]) form receives the class file path first, so F0 returns 10 plus
        // two arguments, 12, and is preferred over main(String[]).
        String path = ws.resolve("F0.class").toString();
        assertEquals(12, Launcher.launch(new String[] {compiled("F0",
                "public static long main(String p, String[] a) { return p.equals(\"" + path + "\") ? 10 + a.length : 0; }"
                + " public static int main(String[] a) { return 0; }").toString(), "x", "y"}));
        path = ws.resolve("F1.class").toString();
        // A List may replace the array in the two-parameter form: 20 plus a list size of 2 gives
        // 22, ahead of the no-argument main.
        assertEquals(22, Launcher.launch(new String[] {compiled("F1",
                "public static Integer main(String p, java.util.List<String> a) { return p.equals(\"" + path + "\") ? 20 + a.size() : 0; }"
                + " public static int main() { return 0; }").toString(), "x", "y"}));
        // F2's two-parameter main is not static, so it is passed over; main(String[]) then wins
        // over main(List), giving 30 + 2.
        assertEquals(32, Launcher.launch(new String[] {compiled("F2",
                "public int main(String p, String[] a) { return 0; } public static int main(String[] a) { return 30 + a.length; }"
                + " public static int main(java.util.List<String> a) { return 0; }").toString(), "x", "y"}));
        // main(List) is chosen before main(), and its double result 42.0 becomes status 42.
        assertEquals(42, Launcher.launch(new String[] {compiled("F3",
                "public static double main(java.util.List<String> a) { return 40 + a.size(); } public static int main() { return 0; }").toString(), "x", "y"}));
        // With no extra arguments only the file is passed; the short result 50 is returned as the
        // status.
        assertEquals(50, Launcher.launch(new String[] {compiled("F4", "public static short main() { return 50; }").toString()}));
        // A String result is not a number, so the status is 0 even though the text reads 7.
        assertEquals(0, Launcher.launch(new String[] {compiled("F5", "public static String main(String[] a) { return \"7\"; }").toString()}));
    }

    @Test
    void errorPaths() throws IOException {
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        // The same err buffer is reused, so each later contains check searches all output so far;
        // with no arguments at all the launcher returns 1.
        assertEquals(1, launch(err));
        assertTrue(err.toString().contains("Provide class to launch"));
        assertEquals(1, launch(err, ws.resolve("Missing.class")));
        assertTrue(err.toString().contains("not found"));
        // A file that is neither a source nor a class file also gives 1.
        assertEquals(1, launch(err, write(ws.resolve("notes.txt"), "text")));
        // A main without public counts as not found and gives 1, unlike a thrown exception.
        assertEquals(1, launch(err, compiled("NoMain", "static int main(String[] a) { return 2; }")));
        assertTrue(err.toString().contains("Method main is not found or is not static"));
        assertEquals(-1, launch(err, compiled("Throws", "public static void main() { throw new IllegalStateException(\"boom\"); }")));
        assertTrue(err.toString().contains("IllegalStateException: boom"));
        // A class file whose constant pool the launcher cannot read gives 1, not -1.
        assertEquals(1, launch(err, dynamicConstantClass(ws.resolve("C.class"))));
    }

    @Test
    void commandLineExitsWithFailedStatus() throws Exception {
        // A separate JVM is started with the same JVM options and class path, so the real
        // command-line entry point and its process exit code can be seen; output is discarded and
        // only exit code 1 for a missing source is checked.
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString()));
        command.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
        command.addAll(List.of("-cp", System.getProperty("java.class.path"), Launcher.class.getName(), ws.resolve("Missing.java").toString()));
        assertEquals(1, new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor());
    }

    @Test
    void packageFilterAcceptsJavacClassesOnly() {
        PackageFilter filter = new PackageFilter();
        // Only names below com.sun.tools.javac with a further segment pass; the bare package name,
        // the javadoc package and java.lang names are refused.
        assertTrue(filter.apply("com.sun.tools.javac.code.Symtab"));
        assertFalse(filter.apply("com.sun.tools.javac"));
        assertFalse(filter.apply("com.sun.tools.javadoc.Main"));
        assertFalse(filter.apply("java.lang.String"));
    }

    @Test
    void walkReachesTwoLevelsBelowBase() throws IOException {
        write(ws.resolve("a/b/c/d.jar"), "");
        // walk returns the base itself and directories down to depth 2; a/b/c is at depth 3, so it
        // is left out even though it holds a jar.
        List<File> files = Launcher.walk(ws.toFile(), 2);
        assertTrue(files.contains(ws.toFile()));
        assertTrue(files.contains(ws.resolve("a/b").toFile()));
        assertFalse(files.contains(ws.resolve("a/b/c").toFile()));
    }
}
